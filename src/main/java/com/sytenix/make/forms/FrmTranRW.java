/*
 * Runs the production rework document web form: a search list, creation of a new document after a
 * department is chosen, editing of the head and body lines, status changes, choice of rework
 * processes, adding dispatch orders by shopping selection or by scanning, deleting lines, and
 * printing. Pages pass state through per-user MemoryBuffer entries named after the page. Handlers
 * that redirect write a "msg" value into the target page's buffer, and that page shows it once and
 * then clears it. Several handlers read the document number from the "FrmTranRW.modify" buffer
 * instead of the request. Every handler that saves body changes first downloads the whole
 * document, merges its edits, and sends the full DataSet to the modify service.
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
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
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
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.LineDepartment;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;

/**
 * Registered as a prototype-scoped Spring bean, so each bean lookup gets a fresh instance. It
 * implements ShoppingForm so the shopping flow can call appendBody to add dispatch orders to the
 * rework document that modify registered as the current one.
 */
@Webform(module = "TMake", name = "生产返工单", group = MenuGroupEnum.选购菜单)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class FrmTranRW extends CustomForm implements ShoppingForm {
    /**
     * Used only for the search icon in the hidden process chooser that modify writes into the
     * page.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the list page. The search form posts back to this same page, and its criteria persist
     * in the "FrmTranRW" buffer. The search service runs on every visit, so a first visit lists
     * with the defaults set below. The same buffer also carries failure messages left by
     * appendHead.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产返工单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("生产返工单，登记需要进行返工的制程与产品"));

        UIFooter footer = jspPage.getFooter();
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        // The add button appears only when the passport for make.process.record allows appending,
        // so users without that right never reach appendStep1 from here.
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加"), "FrmTranRW.appendStep1");
        }

        // 数据查询
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // Default criteria apply only when neither the request nor the buffer supplies a
            // value: at most 500 rows, a date range of today only, and status filter "-2".
            DataRow dataIn = new DataRow();
            dataIn.setValue("MaxRecord_", 500)
                    .setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("Status_", "-2");
            // strict(false) lets the form's data row hold fields that have no block on the form.
            search.action("FrmTranRW").buffer(buff).dataRow(dataIn).strict(false);
            {
                // On phones the department, process and status filters start hidden. On PC they
                // switch to the selectable display and use a separate template id, so the two
                // layouts keep separate saved configurations.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    // PC版
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
                search.addBlock(formStyle.getString(Lang.as("返工单号"), "TBNo_"));
                search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").readonly(true));
                search.addBlock(formStyle.getCodeName(Lang.as("返工部门"), "DeptCode_", new String[]{"showDepartmentDialog"}).placeholder(Lang.as("请点击获取报工单位"))).display(display);
                search.addBlock(formStyle.getCodeName(Lang.as("返工制程"), "ProcCode_", new String[]{"showBOMProcessDialogDialog"}).placeholder(Lang.as("请点击获取制程"))).display(display);
                search.addBlock(StatusField.get("Status_")).display(display);
                // Loading the saved configuration before readAll lets request values, read on the
                // "submit" button, override the stored state.
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
            }

            // The search service receives the form's data row, including defaults and buffered
            // values, so the list reflects the last criteria used in this session.
            ServiceSign svr = ManufactureServices.SvrTranRW.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            // 返工单号
            TBNoField col1 = new TBNoField(grid, Lang.as("返工单号"), "TBNo_", "Status_");
            // An empty short name hides this column's caption in the compact layout.
            col1.setShortName("");
            // Each document number links to modify with its tbNo, which is how modify learns which
            // document to open.
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranRW.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            // 单据日期
            DateField col2 = new DateField(grid, Lang.as("返工日期"), "TBDate_");

            // 返工部门
            StringField col3 = new StringField(grid, Lang.as("返工部门"), "DeptName", 4);

            StringField col6 = new StringField(grid, Lang.as("返工制程"), "ProcName", 7);
            // 管理编号
            StringField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);

            // 备注
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 10);

            // Only the phone view groups columns into lines, with date/department and
            // process/manage number shown as small tables. On PC no lines are added and the grid
            // uses its plain column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col7);
            }

            // A message left by a failed appendHead is shown once and cleared at once, so a reload
            // does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * First step of creating a document. It takes the user's line department option, stores it in
     * the "FrmTranRW.appendHead" buffer that appendHead reads, and redirects. The buffer is closed
     * by try-with-resources before the redirect is built.
     */
    public IPage appendStep1() {
        String deptCode;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW.appendHead")) {
            deptCode = Application.getBean(LineDepartment.class).getValue(this);
            buff.setValue("deptCode", deptCode);
        }
        // With no default department, the SelectDeptInfo page is configured through its own buffer
        // with a title, a page to go back to, and appendHead as the target. The user is then sent
        // there to pick one.
        if (Utils.isEmpty(deptCode)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
                buff.setValue("selectTitle", Lang.as("选择返工部门"));
                buff.setValue("proirPage", "FrmTranRW");
                buff.setValue("selectTarget", "FrmTranRW.appendHead");
            }
            return new RedirectPage(this, "SelectDeptInfo");
        } else {
            return new RedirectPage(this, "FrmTranRW.appendHead");
        }
    }

    /**
     * Creates the document head through the append service using the department stored by
     * appendStep1, then opens the new document in modify.
     */
    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buffH = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW.appendHead");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW")) {

            String deptCode = jspPage.getValue(buffH, "deptCode");
            ServiceSign svr = ManufactureServices.SvrTranRW.append.callLocal(this, DataRow.of("DeptCode_", deptCode));
            // On failure the message goes into the list page's buffer, because the redirect lands
            // on execute, which displays and clears it.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranRW");
            }
            // The service returns the new document number in its head. Passing it as tbNo in the
            // URL is what lets modify find the document.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmTranRW.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Edit and view page for one rework document. It handles a status button submitted from its
     * own head form, downloads the document again so the page shows the stored state, and chooses
     * the buttons, editable columns, footer actions and cart registration by the resulting status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranRW", Lang.as("生产返工单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW.modify")) {
            // The document number comes through getValue with the "FrmTranRW.modify" buffer. An
            // empty number stops here with a message and no service call.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }
            // Hidden block shown by the "generate report order" footer action. It holds a
            // document-number field and a process picker that fills newProcCode and newProcName,
            // and its confirm button calls the client function submitOP.
            jspPage.appendContent(html -> {
                html.println("<div id='appendOP' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("<input type='hidden' id='rwNo' name='rwNo'/>");
                html.println("<input type='hidden' id='newProcCode' name='newProcCode'/>");
                html.println("%s<input id='newProcName' name='newProcName' readonly='readonly' placeholder='%s'/>",
                        // 制程
                        Lang.as("制程："),
                        // 点击选择制程
                        Lang.as("点击选择制程"));
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('newProcCode,newProcName')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitOP();'>%s</button>",
                        // 确认
                        Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // First download only checks that the document can be read. On failure the page shows
            // the service message and nothing else is built.
            ServiceSign svr = ManufactureServices.SvrTranRW.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 单头资料
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 返工单号
            new StringField(search, Lang.as("返工单号"), "TBNo_").setReadonly(true);

            // 单据日期
            new DateField(search, Lang.as("单据日期"), "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");

            // 返工部门
            CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("返工部门"), "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            // The department field opens the department dialog and shows the name from DeptName_
            // next to the code.
            fdDeptCode.setPlaceholder(Lang.as("请点击获取接收部门"));
            fdDeptCode.setDialog("showDepartmentDialog");

            // 返工制程
            new StringField(search, String.format("<a href=\"FrmTranRW.selectProcCode\">%s</a>", Lang.as("返工制程")), "ProcName_").setReadonly(true);

            // 管理编号
            new StringField(search, Lang.as("管理编号"), "ManageNo_");

            // 备注
            new StringField(search, Lang.as("备注"), "Remark_");

            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);

            // 相关按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // The save button is a plain button and does not submit the form. It posts the edited
            // data through saveTran to saveData. Its data value "save" is not a number, so it must
            // never reach the integer parse below.
            bt0.setType("button")
                    .setOnclick("saveTran('FrmTranRW.saveData',this)");
            // The status buttons submit the head form and carry the target status as data: 1 to
            // confirm, -1 to void (after the cancelAlter prompt), and 0 to revoke.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 按按钮更变状态
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr2 = ManufactureServices.SvrTranRW.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", updateStatus));
                if (!svr2.isOk()) {
                    // Both outcomes report the button's caption together with the service result,
                    // so the user sees which action failed or succeeded.
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // A second download after any status change shows what the service stored. Its DataSet
            // replaces the earlier one for the rest of the page, and its id and export key feed
            // the print link.
            ServiceSign svr3 = ManufactureServices.SvrTranRW.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (!svr3.isOk()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }

            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");
            // page_main receives the status so the client script can act on it, and initTran
            // receives the auto-save interval taken from the TranAutoSave option.
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/make/tf/FrmTranRW_modify.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // Status 0 is the editable draft: every button except revoke stays. Any other status
            // is view-only: save, confirm and void are removed, and status -1 also loses revoke.
            // For example, status 1 leaves only revoke, and status -1 leaves no buttons.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // The body grid sits inside a form that posts to deleteBody, which is where the delete
            // links send the selected line numbers.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranRW.deleteBody");

            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps every body line on one page, so client scripts and the
            // total see all rows together.
            grid.getPages().setPageSize(10000);

            // 项次
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");

            // 品名、规格
            AbstractField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("").setReadonly(true);

            // 单位
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            col2.setReadonly(true);

            // 派工单号
            StringField col3 = new StringField(grid, Lang.as("派工单号"), "WPNo_", 4);

            // 返工数量
            DoubleField col5 = new DoubleField(grid, Lang.as("返工数量"), "OutNum_", 4);
            // Editing a quantity calls onGridEdit on the client. Quantity and remark are editable
            // only while the status is 0, matching the buttons above.
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != 0);

            // 备注
            StringField col12 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
            col12.setReadonly(status != 0);

            // 增加删除按钮
            OperaField fdDelete = null;
            // The delete column exists only for drafts. Each link calls deleteAlter with the row's
            // It_, so deletion is by line number, not by position.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                // 删除
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmTranRW.deleteBody',%s)", record.getInt("It_")));
                });
            }

            // On phones the quantity cell becomes a raw input. Its data-out_num_ attribute holds a
            // JSON object of It_ and Remark_ so the phone edit handler can tell which line
            // changed.
            if (getClient().isPhone()) {
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='OutNum_' value='%s' data-out_num_='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    map.put("Remark_", record.getString("Remark_"));
                    html.println(input, record.getString(col5.getField()), JsonTool.toJson(map));
                });
                // fdDelete is null unless the status is 0, so it joins the phone line only in that
                // case.
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("维护返工单的内容"));


            // The total is built only when there are body lines. SumRecord adds OutNum_ over all
            // rows, for example 2.5 and 4 give 6.5, and the id totalOutNum lets page scripts find
            // the value.
            if (dataOut.size() > 0) {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                // 数量合计
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("OutNum_");
                sum.run();
                new StrongItem(section2).setName(Lang.as("数量汇总")).setValue(sum.getDouble("OutNum_")).setId("totalOutNum");
            }
            // Drafts can take new lines: selectProduct is always offered. Phones get a link to
            // scanWKNo carrying tbNo, and PC gets a hidden barcode field holding tbNo and a
            // visible one with id wpNo for scanning dispatch codes.
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "FrmTranRW.selectProduct?tbNo=" + tbNo);
                if (getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranRW.scanWKNo");
                    url.putParam("tbNo", tbNo);
                    footer.addButton(Lang.as("扫一扫"), url.getUrl());
                } else {
                    BarcodeScan bs2 = new BarcodeScan();
                    bs2.setOwner(footer);
                    bs2.setHidden(true);
                    bs2.setValue(tbNo);
                    bs2.setId("tbNo");

                    BarcodeScan bs = new BarcodeScan();
                    bs.setOwner(footer);
                    bs.setId("wpNo");
                    bs.setPlaceholder(Lang.as("请扫描派工二维码"));
                }
            }
            // Only a confirmed document (status 1) offers generating a report order. The client
            // appendOP receives tbNo and uses the hidden process block written above.
            if (status == 1) {
                footer.addButton(Lang.as("生成报工单"), String.format("javascript:appendOP('%s')", tbNo));
            }
            // The print link gives sendPrint the download service id and export key from the
            // second download, the document number, the status as text, and the export and print
            // class names.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("打印单据")).setSite("FrmTranRW.sendPrint")
                    .putParam("service", svr3.id())
                    .putParam("key", svr3.getExportKey())
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status))
                    .putParam("class", "TExportTranRW")
                    .putParam("printClassName", "TRptTranRW");
            // Messages left by createOP, selectProcCode, scanQrcode or sendPrint in this buffer
            // are shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // A draft is registered as the current rework cart with its line count, so shopping
            // additions go into it. Any other status removes the registration, so a confirmed or
            // voided document stops receiving items.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.RW, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.RW, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Generates a report order from a confirmed rework document using the tbNo and procCode
     * request parameters. It reports the outcome through the modify buffer and returns to modify.
     */
    public IPage createOP() {
        String tbNo = getRequest().getParameter("tbNo");
        String procCode = getRequest().getParameter("procCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW.modify")) {
            ServiceSign svr = ManufactureServices.SvrTranRW.createOP.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "ProcCode_", procCode));

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // On success the message embeds a link to the new report order, opened in a new
                // window, with the order number used both in the URL and as the link text.
                String opNo = svr.dataOut().head().getString("OPNo_");
                buff.setValue("msg",
                        String.format("%s<a href=\"TFrmBOMDayProduce.modify?tbNo=%s\" target=\"_blank\">%s</a>",
                                // 生成报工单完成，单号：
                                Lang.as("生成报工单完成，单号："),
                                opNo,
                                opNo));
            }
            return new RedirectPage(this, "FrmTranRW.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Works in two modes on one URL. A request with the "opera" parameter saves the ticked
     * processes to the document and returns to modify. Otherwise it lists the BOM processes to
     * choose from. The document number comes only from the modify buffer, so modify must have been
     * opened in this session first.
     */
    public IPage selectProcCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranRW.modify", Lang.as("修改返工单"));
        header.setPageTitle(Lang.as("选择返工制程"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("制程基本资料选择"));

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form2','1')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW.selectProcCode");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW.modify")) {

            // 数据查询
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.buffer(buff).dataRow(dataIn).strict(false);
            search.action("FrmTranRW.selectProcCode").templateId(this.getClass().getSimpleName() + "_selectProcCode_search");

            // 追加checkbox js脚本，勾选后数据不丢失
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            String tbNo = buffM.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                // 单号为空，请重新打开此单据
                jspPage.setMessage(Lang.as("单号为空，请重新打开此单据"));
                return jspPage;
            }

            // A save with nothing ticked records a message in this page's own buffer and reloads
            // the page, where the message is shown and cleared.
            if (getRequest().getParameter("opera") != null) {
                String[] items = getRequest().getParameterValues("checkBoxName");
                if (items == null || items.length == 0) {
                    buff.setValue("msg", Lang.as("请先勾选制程"));
                    return new RedirectPage(this, "FrmTranRW.selectProcCode");
                }
                // 制程编码
                String procCode = "";
                for (String proc : items) {
                    procCode = String.join(",", procCode, proc);
                }
                procCode = procCode.substring(1, procCode.length());

                ServiceSign svr = ManufactureServices.SvrTranRW.updateProc.callLocal(this,
                        DataRow.of("ProcCode_", procCode, "TBNo_", tbNo));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmTranRW.selectProcCode");
                } else {
                    // On success the message goes into the modify buffer, because the redirect
                    // lands on modify, which displays it.
                    buffM.setValue("msg", Lang.as("修改成功！"));
                    return new RedirectPage(this, "FrmTranRW.modify");
                }
            }

            {
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
            }

            // Disable_ is set to false before the search values are copied in, so the list is
            // limited to processes that are not disabled unless the search row supplies its own
            // Disable_.
            DataRow headIn = new DataRow();
            headIn.setValue("Disable_", false);
            headIn.copyValues(search.dataRow());
            ServiceSign svr = PdmServices.TAppBOM.SearchBOMProcess.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The sort is by Disable_ and then It_, keeping rows in their defined order within
            // each flag.
            dataOut.setSort(new String[]{"Disable_", "It_"});

            // The footer's save button submits this form by its id "form2".
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction("FrmTranRW.selectProcCode");
            form1.setId("form2");

            // Phone and PC layouts both render checkboxes named checkBoxName whose value is the
            // process Code_. That name is what the save mode reads and what the footer's check-all
            // button targets.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form1);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getCheckboxIt("checkBoxName", "Code_"));
                block1.slot1(chunkStyle.getRowString(Lang.as("制程名称"), "Name_"));

                VuiBlock2101 block1_1 = new VuiBlock2101(chunk);
                block1_1.slot0(chunkStyle.getRowNumber(Lang.as("加工单价"), "ProcUP_"));
                block1_1.slot1(chunkStyle.getRowNumber(Lang.as("制费单价"), "MakeUP_"));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                StringField it = new StringField(grid, Lang.as("序"), "It_", 3);
                it.setAlign("center");
                // 选择
                StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
                fdSelect.setShortName("").createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            record.getString("Code_"));
                }).setAlign("center");
                // 制程名称
                new StringField(grid, Lang.as("制程名称"), "Name_", 6);
                // 加工单价
                new DoubleField(grid, Lang.as("加工单价"), "ProcUP_", 4);
                // 制费单价
                new DoubleField(grid, Lang.as("制费单价"), "MakeUP_", 4);
                // 备注
                new StringField(grid, Lang.as("备注"), "Remark_", 12);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 保存单据体到返工单
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW.modify")) {
            String tbNo = buff.getString("tbNo");
            // The document number comes from the modify buffer, not from the posted data. An empty
            // number stops the save before any service call.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign svr1 = ManufactureServices.SvrTranRW.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (!svr1.isOk()) {
                rm.setMessage(svr1.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();

            // All head values posted by the client overwrite the downloaded head. Body lines are
            // merged selectively below.
            dataOut.head().copyValues(dataSet.head());

            // From each posted line only It_ and Remark_ are copied through these definitions.
            // OutNum_ is then set as a double, so other posted fields never reach the stored line.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Remark_")) {
                defs.add(code);
            }
            // Posted lines are matched to stored ones by It_. A line number that does not exist
            // aborts the whole save with an error naming it, and the modify service is never
            // called, so partial edits are not stored.
            for (dataSet.first(); dataSet.fetch(); ) {
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    dataOut.copyRecord(dataSet.current(), defs);
                    dataOut.setValue("OutNum_", dataSet.getDouble("OutNum_"));
                } else {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }
            // The result flag is set to true only when the modify service succeeds. Otherwise the
            // service message is returned with the flag unchanged.
            ServiceSign svr = ManufactureServices.SvrTranRW.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.dataOut().message());
            }
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    // 删除返工单内容，非所有
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = ManufactureServices.SvrTranRW.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (!svr1.isOk()) {
                rm.setMessage(svr1.dataOut().message());
                // The result flag is true on every path, including a failed download. The outcome
                // is carried only by the message text.
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsTF = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsTF.locate("It_", it)) {
                        dsTF.delete();
                    }
                }
            }
            ServiceSign svr2 = ManufactureServices.SvrTranRW.modify.callLocal(this, dsTF);
            if (!svr2.isOk()) {
                rm.setMessage(svr2.dataOut().message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }

            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 选购页面
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranRW.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择派工单号"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("根据派工单选择产品导入到返工单中"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入"), "javascript:addShopping('RW')");

        // 数据查询
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW.selectProduct")) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // 查询字段
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The date range defaults to today only unless the request or this page's buffer
            // supplies other dates.
            dataIn.setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
            search.action("FrmTranRW.selectProduct").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");
            {
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_")));
                search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_"));
                search.addBlock(formStyle.getString(Lang.as("派工单号"), "WPNo_"));
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                search.addBlock(formStyle.getCodeName(Lang.as("制程查询"), "ProcCode_", new String[]{"showBOMProcessDialogDialog"}).placeholder(Lang.as("点击选择获取制程")));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
            }

            // The "pageno" parameter keeps paging through results working without a new submit.
            if (getRequest().getParameter("submit") != null || getRequest().getParameter("pageno") != null) {
                DataRow headIn = search.dataRow();
                ServiceSign svr = ManufactureServices.SvrTranRW.searchWP.callLocal(this, headIn);
                if (svr.isOk()) {
                    DataSet dataOut = svr.dataOut();

                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    // 选择
                    select.createText((record, html) -> {
                        // The checkbox value is the dispatch order's TBNo_, and the footer's
                        // check-all and "join" actions work on these boxes by the name
                        // chkPartCode.
                        html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", record.getString("TBNo_"));
                    });

                    ItField it = new ItField(grid);
                    // 派工单号
                    StringField col1 = new StringField(grid, Lang.as("派工单号"), "TBNo_", 5);
                    // 派工日期
                    DateField col2 = new DateField(grid, Lang.as("派工日期"), "TBDate_");
                    // 品名、规格
                    DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    col3.setShortName("");
                    // 订单号
                    TBLinkField col4 = new TBLinkField(grid, Lang.as("订单号"), "OrdNo_", "OrdIt_");
                    // 制程名称
                    StringField col7 = new StringField(grid, Lang.as("制程名称"), "ProcName_", 5);
                    // 派工数量
                    DoubleField col5 = new DoubleField(grid, Lang.as("派工数量"), "Num_");
                    // 生产数量
                    DoubleField col6 = new DoubleField(grid, Lang.as("生产数量"), "MakeNum_");

                    if (getClient().isPhone()) {
                        grid.addLine().addItem(select, it, col3);
                        grid.addLine().addItem(col1, col2).setTable(true);
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                    }
                    return jspPage;
                } else {
                    jspPage.setMessage(svr.dataOut().message());
                }
            }
        }
        return jspPage;
    }

    /**
     * Shopping callback that turns the chosen dispatch orders into body lines of the document
     * named in the modify buffer. The dispatch numbers are read from the "products" request
     * attribute. Duplicates are reported and skipped, new lines are appended, and the whole
     * document is saved once at the end.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            StringBuilder msg = new StringBuilder();
            DataSet dsRW = ManufactureServices.SvrTranRW.download.callLocal(this, DataRow.of("TBNo_", tbNo)).dataOut();
            String[] products = (String[]) getRequest().getAttribute("products");

            // 逐个判断派工单是否已存在于返工单单身中
            for (String item : products) {
                String wpNo = item;
                // A dispatch order already present on any body line is not added again. Its notice
                // is collected so the rest of the selection can still go in.
                if (dsRW.locate("WPNo_", wpNo)) {
                    // 派工单%s已经存在，不允许添加！
                    msg.append(String.format(Lang.as("派工单 %s 已经存在，不允许添加！") + "<br/>", wpNo));
                } else {
                    // If looking up any dispatch order fails, the method returns at once. The
                    // modify service is not called, so no line from this selection is saved.
                    ServiceSign svr = ManufactureServices.SvrTranRW.searchWP.callLocal(this, DataRow.of("TBNo_", wpNo));
                    if (!svr.isOk()) {
                        sh.addMessage(svr.dataOut().message());
                        return;
                    }
                    DataSet data = svr.dataOut();
                    // After append the new row is the last one, so recNo gives its line number.
                    // For example, with 3 existing lines the new line gets It_ 4. Part,
                    // description, spec and unit come from the looked-up dispatch order, and
                    // quantity starts at 0 to be entered in modify.
                    dsRW.append();
                    dsRW.setValue("TBNo_", tbNo);
                    dsRW.setValue("It_", dsRW.recNo());
                    dsRW.setValue("Final_", false);
                    dsRW.copyRecord(data.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_"});
                    dsRW.setValue("WPNo_", wpNo);
                    dsRW.setValue("OutNum_", 0);
                }
            }
            ServiceSign svr = ManufactureServices.SvrTranRW.modify.callLocal(this, dsRW);
            if (!svr.isOk()) {
                sh.addMessage(svr.dataOut().message());
                return;
            }
            // When some orders were skipped, the duplicate notices are followed by a success note.
            // Otherwise a plain confirmation names the document.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg + Lang.as("添加成功!"));
            } else {
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            }
            sh.setResult(true);
            // The cart count shown to the user and the stored registration both use the size after
            // the save, including the new lines.
            sh.setNum(dsRW.size());
            Application.getBean(this, ShoppingImpl.class).write(TBType.RW, tbNo, dsRW.size());
        }
    }

    // 扫码
    public IPage scanWKNo() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TWebScanBarcode.css");
        jspPage.addScriptCode(html -> {
            html.println("asyncSacn('content #form1');");
        });
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine(Lang.as("扫描派工二维码添加产品"));

        String tbNo = getRequest().getParameter("tbNo");

        UIDiv scanBox = new UIDiv(jspPage.getContent());
        scanBox.setCssClass("scanBox");

        UIForm form = new UIForm(scanBox);
        form.setId("form1");
        form.setAction("FrmTranRW.scanWKNo");
        form.addHidden("tbNo", tbNo);

        // 派工单：
        UIDiv barcodeDiv = new UIDiv(form);
        new UILabel(barcodeDiv).setFor("wpNo").setText(Lang.as("派工单："));
        UIInput barcodeInput = new UIInput(barcodeDiv);
        barcodeInput.setInputType("search");
        barcodeInput.setName("barcode");
        barcodeInput.setCssClass("barcode").setId("wpNo")
                .setCssProperty("autocomplete", "off")
                .setCssProperty("onclick", "select()")
                .setCssProperty("autofocus", "autofoucus");

        UIDiv free = new UIDiv(form);
        free.setCssClass("free");

        new UIButton(form).setName("submit").setText(Lang.as("确定")).setValue("submit").setCssClass("submit");

        // 确认提交
        if (getRequest().getParameter("submit") != null) {
            String wpNo = getRequest().getParameter("barcode");
            // A scanned value containing "http" is accepted only if it also contains "wpInfo". The
            // dispatch number is the text after the first '=', for example a value ending in
            // "?no=AB12" gives "AB12". Values without "http" are used as typed.
            if (wpNo.contains("http")) {
                // 判断是否指定的扫码页面，如果扫了另一个产品的页面则提示异常，目前判断流程码：wpInfo
                if (wpNo.indexOf("wpInfo") != -1) {
                    wpNo = wpNo.substring(wpNo.indexOf('=') + 1, wpNo.length());
                } else {
                    // 您扫描的二维码不是派工单二维码，请重新扫描！
                    jspPage.setMessage(Lang.as("您扫描的二维码不是派工单二维码，请重新扫描"));
                    jspPage.addScriptCode(html -> {
                        html.println("playWarnVoice();");
                    });
                    return jspPage;
                }
            }

            // Empty input gets a warning message and the warning sound, with no service call.
            if (Utils.isEmpty(wpNo)) {
                jspPage.setMessage(Lang.as("派工单号为空，请检查二维码是否正确，或重新扫描"));
                jspPage.addScriptCode(html -> {
                    html.println("playWarnVoice();");
                });
            } else {
                ServiceSign svr = ManufactureServices.SvrTranRW.scanQrcode.callLocal(this, DataRow.of("WPNo_", wpNo, "TBNo_", tbNo));
                if (!svr.isOk()) {
                    jspPage.setMessage(svr.dataOut().message());
                    jspPage.addScriptCode(html -> {
                        html.println("playWarnVoice();");
                    });
                } else {
                    jspPage.setMessage(Lang.as("扫描添加完成！"));
                }
                // The cart count is rewritten from the service's Size_ after both success and
                // failure of the scan.
                Application.getBean(this, ShoppingImpl.class).write(TBType.RW, tbNo, svr.dataOut().head().getInt("Size_"));
            }
        }
        return jspPage;
    }

    // 扫码对应的方法
    public IPage scanQrcode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW.modify")) {
            String wpNo = getRequest().getParameter("wpNo");
            String tbNo = getRequest().getParameter("tbNo");

            ServiceSign svr = ManufactureServices.SvrTranRW.scanQrcode.callLocal(this, DataRow.of("WPNo_", wpNo, "TBNo_", tbNo));

            if (!svr.isOk()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("扫描完成！"));
            }
            return new RedirectPage(this, "FrmTranRW.modify").put("tbNo", tbNo);
        }
    }

    // 打印单据
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranRW.modify?tbNo=%s", tbNo);
            String printClassName = getRequest().getParameter("printClassName");
            // Without a print class name nothing is written to the print buffer. The user is sent
            // back to modify with a message explaining why.
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg", Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
                return new RedirectPage(this, url);
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.RW.name());
            buff.setValue("tableName", "transferh");
            buff.setValue("lastUrl", url);

            // The params JSON holds the service id and export key from the print link, the print
            // class name as a key with an empty value, the document number, the status and the
            // export class name.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Calls are routed through the base class's default dispatch for the given function id.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
