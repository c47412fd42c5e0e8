/*
 * Runs the production handover document ("交接单") screens, where a department receives process
 * report output from an upstream department. The list page searches documents. Creation runs
 * appendStep1 → SelectDeptInfo → appendStep2 → SelectProcess → appendHead → modify. The edit page
 * changes status and posts line edits to saveData by script; deleteBody removes lines,
 * selectProduct feeds appendBody through the shopping handle, and scanQrcode creates or fills a
 * document from a scan. The steps share per-user MemoryBuffer entries: "FrmTranTF" carries
 * one-shot messages to the list, "FrmTranTF.modify" holds tbNo, deptCode and msg for the edit
 * actions, and "FrmTranTF.appendHead" keeps the chosen department between creation steps.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.admin.services.options.user.LineDepartment;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Registers the form under module TMake in the shopping menu group, behind the make.process.record
 * permission; prototype scope makes Spring build a new instance each time the bean is requested.
 */
@Webform(module = "TMake", name = "生产交接单", group = MenuGroupEnum.选购菜单)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class FrmTranTF extends CustomForm implements ShoppingForm {
    // 交接单主页面
    public IPage execute() throws Exception {
        // Builds the list page: help text, footer actions that depend on the append right, the
        // search form, the result grid, and any message left in the buffer by another action.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("交接单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("生产交接单，用于接收上部门制程报工数据"));

        UIFooter footer = jspPage.getFooter();
        // Only users with the append right on the same permission code get the add button and, on
        // phones, the scan button.
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加"), "FrmTranTF.appendStep1");

            // 手机端显示扫码按钮
            if (this.getClient().isPhone()) {
                // The script file is loaded only on phones here, because the scanQrcode button
                // below is the only list-page control that calls into it.
                jspPage.addScriptFile("js/make/tf/FrmTranTF_modify.js");
                // Looks up display names for the user's configured line department and default
                // process; the two codes and the two names go into the scanQrcode script call as
                // four quoted arguments, in that order.
                BatchCache<DeptEntity> dl = EntityQuery.findBatch(this, DeptEntity.class);
                String deptCode = LineDepartment.value(this);
                String deptName = dl.getOrDefault(DeptEntity::getName_, deptCode);
                BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                String procCode = BAOPDefaultProcCode.value(this);
                String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                footer.addButton(Lang.as("接收"),
                        String.format("javascript:scanQrcode('%s','%s','%s','%s');", deptCode, deptName, procCode, procName));
            }
        }
        // The "FrmTranTF" buffer keeps the search conditions between visits and also holds the
        // "msg" that appendHead and scanQrcode write before redirecting back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranTF")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            {
                // Default conditions: both dates set to today, at most 500 rows and Status_ "-2";
                // readAll later overrides them with submitted or buffered values.
                DataRow dataIn = new DataRow();
                dataIn.setValue("TBDate_From", new FastDate());
                dataIn.setValue("TBDate_To", new FastDate());
                dataIn.setValue("MaxRecord_", 500);
                dataIn.setValue("Status_", "-2");
                search.action("FrmTranTF").buffer(buff).dataRow(dataIn).strict(false);
                // On phones the department filters start hidden under the mobile template; on PC
                // they can be chosen for display and the PC template is used.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
                search.addBlock(formStyle.getString(Lang.as("交接单号"), "TBNo_"));
                search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                        .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));
                search.addBlock(formStyle.getCodeName(Lang.as("接收部门"), "DeptCode_", "showDepartmentDialog")
                        .placeholder(Lang.as("请点击获取报工单位"))).display(display);
                search.addBlock(formStyle.getCodeName(Lang.as("转入部门"), "TransferDept_", "showDepartmentDialog")).display(display);
                search.addBlock(StatusField.get("Status_"));
                search.loadConfig(this); // 自定义字段
                // Merges the request into the form's data row; "submit" is the request parameter
                // that marks a search submission.
                search.readAll(this.getRequest(), "submit");
                // The merged search row is sent to the search service as it is; on failure only
                // the message is shown and the page returns without a grid.
                ServiceSign svr = ManufactureServices.SvrTranTF.search.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                // TBNo_,Status_,TBDate_,DeptName,ProcName,TransferDeptName,TransferProcName,ManageNo_,Remark_;
                TBNoField col1 = new TBNoField(grid, Lang.as("交接单号"), "TBNo_", "Status_");
                col1.setShortName("");
                // Each document number links to the edit page, passing the number as the tbNo
                // parameter.
                col1.createUrl((record, url) -> {
                    url.setSite("FrmTranTF.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                StringField col3 = new StringField(grid, Lang.as("接收部门"), "DeptName", 6);
                StringField col6 = new StringField(grid, Lang.as("接收制程"), "ProcName", 6);
                StringField col4 = new StringField(grid, Lang.as("转入部门"), "TransferDeptName", 6);
                StringField col7 = new StringField(grid, Lang.as("转入制程"), "TransferProcName", 6);
                StringField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);

                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                StringField blank = new StringField(line1, "", "blank");
                StringField col8 = new StringField(line1, Lang.as("备注"), "Remark_");
                // The remark cell spans every master-line column except the first, which holds the
                // blank field; with 9 master fields the span is 8.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 依据不同的屏幕,决定如何显示
                if (this.getClient().isPhone()) {
                    // Phones regroup the columns into four stacked lines; the last three are drawn
                    // as small tables.
                    grid.addLine().addItem(new AbstractField[]{it, col1});
                    grid.addLine().addItem(new AbstractField[]{col2, col5}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
                } else {
                    // On PC the second, remark line of a row is shown only when that row's Remark_
                    // is not empty.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }

                // Shows a pending buffer message once, then clears it so it does not appear again
                // on the next visit.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 新增第一步，选择接收部门
    public IPage appendStep1() {
        // Fills the buffer read by the SelectDeptInfo page with its title, its back link and the
        // target that receives the chosen department, which is appendStep2.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("选择接收部门"));
            buff.setValue("proirPage", "FrmTranTF");
            buff.setValue("selectTarget", "FrmTranTF.appendStep2");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    // 选择工序资料
    public IPage appendStep2() {
        // The department comes in as a request parameter here but would be lost after the next
        // redirect, so it is kept in the appendHead buffer until appendHead runs.
        try (MemoryBuffer buffH = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranTF.appendHead")) {
            buffH.setValue("deptCode", this.getRequest().getParameter("deptCode"));
        }
        // Configures the SelectProcess page to send the chosen process to appendHead and to go
        // back to appendStep1.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectProcess")) {
            buff.setValue("selectTarget", "FrmTranTF.appendHead");
            buff.setValue("proirPage", "FrmTranTF.appendStep1");
            buff.setValue("selectTitle", Lang.as("选择接收制程"));
        }
        return new RedirectPage(this, "SelectProcess");
    }

    /**
     * Creates the document head from the buffered department and the process code in the request,
     * then opens the new document for editing.
     */
    public IPage appendHead() {
        try (MemoryBuffer buffH = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranTF.appendHead");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranTF")) {
            String deptCode = buffH.getString("deptCode");
            String procCode = this.getRequest().getParameter("procCode");
            DataRow param = DataRow.of("DeptCode_", deptCode, "ProcCode_", procCode);
            ServiceSign svr = ManufactureServices.SvrTranTF.append.callLocal(this, param);
            // On failure the message is left in the list buffer, so execute shows it after the
            // redirect.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranTF");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new document number is taken from the head returned by the append service.
            return new RedirectPage(this, "FrmTranTF.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Edit page for one document. Status 0 (draft, per the code's own comments) allows editing;
     * any other status is view-only. The footer, the shopping record and the status buttons all
     * follow the status loaded here.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranTF", Lang.as("交接单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranTF.modify")) {
            // Every later step uses tbNo, so without it the page shows only an error message.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }
            // The search form works as the head editor; its id lets the page show a waiting state
            // while it submits.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            StringField fdTbNo = new StringField(search, Lang.as("交接单号"), "TBNo_");
            fdTbNo.setReadonly(true);
            DateField fdTBDate = new DateField(search, Lang.as("单据日期"), "TBDate_");
            fdTBDate.setDialog(DialogConfig.showDateDialog());
            fdTBDate.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("接收部门"), "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setPlaceholder(Lang.as("请点击获取接收部门"));
            fdDeptCode.setDialog("showDepartmentDialog");
            CodeNameField fdProcCode = new CodeNameField(search, Lang.as("接收制程"), "ProcCode_");
            fdProcCode.setNameField("ProcName_");
            fdProcCode.setPlaceholder(Lang.as("请点击获取接收制程"));
            fdProcCode.setDialog("showBOMProcessDialogDialog");
            CodeNameField fdTakeDept = new CodeNameField(search, Lang.as("转入部门"), "TransferDept_");
            fdTakeDept.setNameField("TransferDeptName_");
            fdTakeDept.setPlaceholder(Lang.as("请点击获取转入部门"));
            fdTakeDept.setDialog("showDepartmentDialog");
            CodeNameField fdTakeProc = new CodeNameField(search, Lang.as("转入制程"), "TransferProc_");
            fdTakeProc.setNameField("TransferProcName_");
            fdTakeProc.setPlaceholder(Lang.as("请点击获取转入制程"));
            fdTakeProc.setDialog("showBOMProcessDialogDialog");
            StringField fdManageNo = new StringField(search, Lang.as("管理编号"), "ManageNo_");
            StringField fdRemark = new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
            // 操作选项
            {
                // All four buttons share the parameter name "status" and differ in their data:
                // save, 1, -1 and 0. Save is a plain script button that posts to saveData, so the
                // form does not submit for it.
                ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
                bt0.setType("button").setOnclick("saveTran('FrmTranTF.saveData',this)");
                ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
                bt1.setOnclick("updateStatus()");
                ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
                bt2.setType("button").setOnclick("cancelAlter(this)");
                ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
                bt3.setOnclick("updateStatus()");
                bt3.setCSSClass_phone("revoke");

                // The first download confirms that the document exists before any status change is
                // attempted.
                ServiceSign svr1 = ManufactureServices.SvrTranTF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (!svr1.isOk()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr1.dataOut();
                // readAll returns the pressed submit button, or null when the request did not come
                // from one of the status buttons.
                ButtonField submit = search.readAll();

                if (submit != null) {
                    // The button data is parsed as the target status (1, -1 or 0) and sent with
                    // tbNo to update_status; the button name is used in the success or failure
                    // message.
                    int updateStatus = Integer.parseInt(submit.getData());
                    DataRow headIn = DataRow.of("TBNo_", tbNo, "Status_", updateStatus);
                    ServiceSign svr2 = ManufactureServices.SvrTranTF.update_status.callLocal(this, headIn);
                    if (!svr2.isOk()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.dataOut().message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }

                // Reloads the document after any status change, so the head and lines shown match
                // the server; this also replaces the Status_ value set on the previous dataOut.
                ServiceSign svr3 = ManufactureServices.SvrTranTF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (!svr3.isOk()) {
                    jspPage.setMessage(svr3.dataOut().message());
                    return jspPage;
                }
                dataOut = svr3.dataOut();
                search.setRecord(dataOut.head());
                // The reloaded status controls the page title, the buttons, which fields can be
                // edited and the shopping record.
                int status = dataOut.head().getInt("Status_");
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/make/tf/FrmTranTF_modify.js");
                // Page-start script: passes the status to page_main, positions rows and starts the
                // auto-save timer with the user's TranAutoSave seconds.
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
                // Button rules: a draft keeps save, make-effective and void; any other status
                // keeps only revoke, and status -1 (void) keeps none.
                if (status == 0) {
                    header.setPageTitle(Lang.as("修改交接单"));
                    // 草稿状态时，移除撤销按钮
                    search.getButtons().remove(bt3);
                } else {
                    header.setPageTitle(Lang.as("查看交接单"));
                    search.getButtons().remove(bt0);
                    search.getButtons().remove(bt1);
                    search.getButtons().remove(bt2);
                    // 已作废单据不显示撤销按钮
                    if (status == -1) {
                        search.getButtons().remove(bt3);
                    }
                }
                // The grid sits in a form posting to deleteBody; a page size of 10000 keeps all
                // lines of the document on one page.
                UIForm acForm = new UIForm(jspPage.getContent());
                acForm.setId("deleteBody");
                acForm.setAction("FrmTranTF.deleteBody");
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                grid.getPages().setPageSize(10000);
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center").setShortName("");
                // 品名规格
                AbstractField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("").setReadonly(true);

                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                col2.setReadonly(true);
                StringField col3 = new StringField(grid, Lang.as("派工单号"), "WPNo_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("移转数量"), "OutNum_", 4);
                col5.getEditor().setOnUpdate("onGridEdit()");
                // Transfer quantity is editable only in draft; edits call onGridEdit so the script
                // can update totals or save.
                col5.setReadonly(status != 0);
                // 删除按钮
                OperaField fdDelete = null;
                // The delete action exists only in draft; its link passes the line's It_ to the
                // deleteAlter script, which targets deleteBody.
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmTranTF.deleteBody',%s)", record.getInt("It_")));
                    });
                }
                // 备注按钮
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((record, url) -> {
                    // The remark action toggles the row's second line, whose element id is "tr" +
                    // record number + "_1", for example tr3_1 for the third record.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                StringField blank = new StringField(line1, "", "blank");
                StringField col8 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                col8.setReadonly(status != 0);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // 依据不同的屏幕,决定如何显示
                if (this.getClient().isPhone()) {
                    // 手机端移转数量使用文本输入框
                    col5.createText((record, html) -> {
                        // The phone quantity input stores the current value and a JSON object of
                        // It_ and Remark_ in single-quoted attributes. Both are escaped, so a
                        // remark such as a'b becomes a&#39;b and the JSON quotes become &quot;,
                        // and neither can close the attribute early.
                        String input = "<input type='text' role='OutNum_' value='%s' data-out_num_='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        map.put("Remark_", record.getString("Remark_"));
                        html.println(input, escapeAttribute(record.getString(col5.getField())),
                                escapeAttribute(JsonTool.toJson(map)));
                    });
                    if (status == 0) {
                        // fdDelete is built only for drafts, so only the draft layout includes it.
                        grid.addLine().addItem(new AbstractField[]{it, col1, fdDelete});
                    } else {
                        grid.addLine().addItem(new AbstractField[]{it, col1});
                    }
                    grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col5}).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }
                // 收货功能按钮
                UIFooter footer = jspPage.getFooter();

                {
                    UISheetHelp section = new UISheetHelp(toolbar);
                    section.addLine(Lang.as("维护交接单的内容"));

                    // The quantity total appears only when the document has lines; lines of 5 and
                    // 7.5 give 12.5, shown in the element with id totalOutNum.
                    if (dataOut.size() > 0) {
                        UISheetLine section2 = new UISheetLine(toolbar);
                        section2.setCaption(Lang.as("数据合计"));
                        SumRecord sum = new SumRecord(dataOut);
                        sum.addField("OutNum_");
                        sum.run();
                        StrongItem totalOutNum = new StrongItem(section2);
                        totalOutNum.setName(Lang.as("数量汇总")).setValue(sum.getDouble("OutNum_"));
                        totalOutNum.setId("totalOutNum");
                    }
                    if (status == 0) {
                        // 选择产品按钮
                        footer.addButton(Lang.as("增加"), String.format("FrmTranTF.selectProduct?deptCode=%s&tbNo=%s", dataOut.head().getString("DeptCode_"), tbNo));
                        if (this.getClient().isPhone()) {
                            BatchCache<DeptEntity> dl = EntityQuery.findBatch(this, DeptEntity.class);
                            String deptCode = LineDepartment.value(this);
                            String deptName = dl.getOrDefault(DeptEntity::getName_, deptCode);
                            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                            String procCode = BAOPDefaultProcCode.value(this);
                            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                            footer.addButton(Lang.as("接收"),
                                    String.format("javascript:scanQrcode('%s','%s','%s','%s');", deptCode, deptName, procCode, procName));
                        }
                    }
                }


                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                // 选购菜单
                {
                    // A draft is recorded in the shopping menu with its line count; any other
                    // status removes the record, so only drafts can take new items.
                    ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                    if (status == 0) {
                        shop.write(TBType.TF, tbNo, dataOut.size());
                    } else {
                        shop.delete(TBType.TF, tbNo);
                    }
                }
                // Stores the head's receiving department in the modify buffer; appendBody reads it
                // back as TakeDept_ when querying upstream output.
                buff.setValue("deptCode", dataOut.head().getString("DeptCode_"));
            }
            return jspPage;
        }
    }

    /**
     * Script endpoint: prints a ResultMessage to the response and returns null, so no page is
     * rendered. The "data" parameter is JSON whose head holds edited head fields and whose rows
     * hold edited lines.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranTF.modify")) {
            // tbNo is read directly from the modify buffer, so this depends on modify having
            // stored it for the same user.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataRow headIn = DataRow.of("TBNo_", tbNo);
            ServiceSign svr1 = ManufactureServices.SvrTranTF.download.callLocal(this, headIn);
            if (!svr1.isOk()) {
                rm.setMessage(svr1.dataOut().message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Downloads the stored document and copies the posted head values over it; fields not
            // posted keep their stored values.
            dataOut.head().copyValues(dataSet.head());

            // Only It_ and Remark_ are copied from each posted line, plus OutNum_ below; all other
            // line fields come from the stored document.
            final FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Remark_")) {
                defs.add(code);
            }
            // 额外装载指定值
            dataSet.first();
            // Every posted line must match a stored line by It_; one unmatched It_ stops the whole
            // save before the modify service is called.
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // OutNum_ is read from the posted row as a double and written to the located
                // stored line.
                dataOut.setValue("OutNum_", dataSet.getDouble("OutNum_"));
            }
            // Sends the whole merged document to the modify service; the result flag is set only
            // when that call succeeds.
            ServiceSign svr = ManufactureServices.SvrTranTF.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.dataOut().message());
            }
            this.getResponse().getWriter().print(rm);
            // Refreshes the buffered department from the saved head for later appendBody calls.
            buff.setValue("deptCode", dataOut.head().getString("DeptCode_"));
        }
        return null;
    }

    // 删除交接单行
    public IPage deleteBody() throws IOException {
        // Downloads the document, deletes each line whose It_ matches one of the "it" request
        // values, and saves the rest with the modify service. Values with no matching line are
        // skipped.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranTF.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = ManufactureServices.SvrTranTF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (!svr1.isOk()) {
                rm.setMessage(svr1.dataOut().message());
                // Here and after the save the result flag is set to true whether or not the call
                // succeeded; only the message text tells the outcome.
                rm.setResult(true);
                this.getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dsTF = svr1.dataOut();
            // 删除选中的行
            String[] its = this.getRequest().getParameterValues("it");
            // With no "it" values nothing is deleted, but the unchanged document is still sent to
            // the modify service.
            if (its != null) {
                for (String it : its) {
                    if (dsTF.locate("It_", it)) {
                        dsTF.delete();
                    }
                }
            }

            // 保存修改结果
            ServiceSign svr2 = ManufactureServices.SvrTranTF.modify.callLocal(this, dsTF);
            if (!svr2.isOk()) {
                rm.setMessage(svr2.dataOut().message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
        }

        return null;
    }

    // 选择商品
    public IPage selectProduct() {
        // Lets the user search upstream process report lines waiting to be transferred into the
        // buffered department and pick them for the shopping handle.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranTF", Lang.as("交接单"));
        header.addLeftMenu("FrmTranTF.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择移转商品"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询上部门报工待转入的产品"));
        }

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all targets the chkPartCode boxes, and its join button passes the
        // checked values to the shopping script with type TF.
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入"), "javascript:addShopping('TF')");

        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranTF.selectProduct")) {
            // deptCode comes from the request or the buffer and is sent as TakeDept_ to limit
            // results to output waiting for this department.
            String deptCode = jspPage.getValue(buff, "deptCode");
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // 添加查询框
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranTF.selectProduct");
            DateField fdDateFrom = new DateField(search, Lang.as("报工起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The date range defaults to the first day of the current month through today, and
            // both dates are required.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, Lang.as("报工截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            CodeNameField fdProcCode = new CodeNameField(search, Lang.as("制程名称"), "ProcCode_");
            fdProcCode.setNameField("ProcName_").setReadonly(true);
            fdProcCode.setDialog("showBOMProcessDialogDialog");

            new StringField(search, Lang.as("商品搜索"), "SearchText_").setAutofocus(true);
            new StringField(search, Lang.as("派工单号"), "WPNo_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // Results appear only after a search submit or a page change, so opening the page does
            // not run a query.
            if (this.getRequest().getParameter("submit") != null
                    || this.getRequest().getParameter("pageno") != null) {
                // 显示查询结果
                DataRow headIn = search.current();
                headIn.setValue("TakeDept_", deptCode);
                ServiceSign svr = ManufactureServices.SvrTranTF.searchOPDetail.callLocal(this, headIn);
                if (svr.isOk()) {
                    DataSet dataOut = svr.dataOut();
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    CustomField select = new CustomField(grid, Lang.as("选择"), 2);
                    select.setAlign("center").setShortName("");
                    select.createText((record, html) -> {
                        // Each checkbox value joins the work order and process code with a
                        // backtick, for example WP001`P02; appendBody splits the value on that
                        // character.
                        html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>", record.getString("WPNo_"), record.getString("ProcCode_"));
                    });
                    ItField it = new ItField(grid);
                    TBLinkField col1 = new TBLinkField(grid, Lang.as("报工单号"), "TBNo_");
                    DateField col2 = new DateField(grid, Lang.as("报工日期"), "TBDate_");
                    DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    col3.setShortName("");
                    StringField col4 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                    DoubleField col6 = new DoubleField(grid, Lang.as("转出数量"), "OutNum_");
                    StringField col5 = new StringField(grid, Lang.as("派工单号"), "WPNo_", 5);

                    // 依据不同的屏幕,决定如何显示
                    if (this.getClient().isPhone()) {
                        grid.addLine().addItem(new AbstractField[]{select, it, col3});
                        grid.addLine().addItem(new AbstractField[]{col1, col2}).setTable(true);
                        grid.addLine().addItem(new AbstractField[]{col4, col6}).setTable(true);
                        grid.addLine().addItem(new AbstractField[]{col5}).setTable(true);
                    }
                } else {
                    jspPage.setMessage(svr.dataOut().message());
                }
            }
        }
        return jspPage;
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranTF.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String deptCode = jspPage.getValue(buff, "deptCode");
            // The "products" request attribute holds the checkbox values built by selectProduct,
            // one "WPNo`ProcCode" string per entry.
            String[] products = (String[]) this.getRequest().getAttribute("products");
            StringBuilder msg = new StringBuilder();
            // Starts from the stored lines of the buffered document number; nothing is written
            // until the modify call after the loop.
            DataSet dsTF = ManufactureServices.SvrTranTF.download.callLocal(this, DataRow.of("TBNo_", tbNo)).dataOut();
            for (String item : products) {
                String[] items2 = item.split("`");
                String wpNo = items2[0];
                String procCode = items2[1];
                DataRow param = DataRow.of("WPNo_", wpNo, "ProcCode_", procCode, "TakeDept_", deptCode);
                ServiceSign svr = ManufactureServices.SvrTranTF.searchOPDetail.callLocal(this, param);
                // A failed lookup returns before the modify call, so the merges and appends
                // already done in this loop are not saved.
                if (!svr.isOk()) {
                    sh.addMessage(svr.dataOut().message());
                    return;
                }
                DataSet data = svr.dataOut();
                // 已有相同派工单号，数量进行叠加
                if (dsTF.locate("WPNo_", wpNo)) {
                    dsTF.edit();
                    dsTF.setValue("OutNum_", dsTF.getDouble("OutNum_") + data.getDouble("OutNum_"));
                } else {
                    // 没有该派工单号，新增数据
                    dsTF.append();
                    dsTF.setValue("TBNo_", tbNo);
                    // It_ takes the new record's position after append; with 3 existing lines the
                    // new line gets It_ 4.
                    dsTF.setValue("It_", dsTF.recNo());
                    dsTF.setValue("Final_", false);
                    // Part code, description, specification and unit come from the current row of
                    // the lookup result, and the quantity comes from the same row.
                    dsTF.copyRecord(data.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_"});
                    dsTF.setValue("WPNo_", wpNo);
                    dsTF.setValue("OutNum_", data.getDouble("OutNum_"));
                }
            }
            // 保存修改结果
            ServiceSign svr = ManufactureServices.SvrTranTF.modify.callLocal(this, dsTF);
            if (!svr.isOk()) {
                sh.addMessage(svr.dataOut().message());
                return;
            } else {
                if (!"".equals(msg.toString())) {
                    sh.addMessage(msg + Lang.as("添加成功!"));
                } else {
                    sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                }
            }
            // Reports success and the document's line count to the handle, and updates the
            // shopping record with the same count.
            sh.setResult(true);
            sh.setNum(dsTF.size());
            // 更新购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.TF, tbNo, dsTF.size());
        }
    }

    // 扫码接收
    public IPage scanQrcode() {
        // Receives a scanned work order for the given department and process. Missing department
        // or process, or a service failure, sends a message back to the list. On success the scan
        // service's document is opened for editing.
        try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranTF.modify");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranTF")) {
            String deptCode = this.getRequest().getParameter("deptCode");
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", Lang.as("接收部门不允许为空"));
                return new RedirectPage(this, "FrmTranTF");
            }
            String procCode = this.getRequest().getParameter("procCode");
            if (Utils.isEmpty(procCode)) {
                buff.setValue("msg", Lang.as("接收制程不允许为空"));
                return new RedirectPage(this, "FrmTranTF");
            }
            String wpNo = this.getRequest().getParameter("wpNo");
            DataRow param = DataRow.of("WPNo_", wpNo, "DeptCode_", deptCode, "ProcCode_", procCode);
            ServiceSign svr = ManufactureServices.SvrTranTF.scanQrcode.callLocal(this, param);
            if (!svr.isOk()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranTF");
            }
            // The success message goes into the modify buffer so the edit page shows it once after
            // the redirect.
            buffM.setValue("msg", Lang.as("扫描完成！"));
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // tbNo is added to the redirect as a parameter so the edit page opens the document
            // returned by the scan service.
            return new RedirectPage(this, "FrmTranTF.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Passes the function id to the default dispatcher of the base form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes text for an HTML attribute; null gives an empty string. Each character is read once,
     * so the & that starts an entity made here is never escaped again; a<b'c becomes a&lt;b&#39;c.
     */
    private static String escapeAttribute(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
