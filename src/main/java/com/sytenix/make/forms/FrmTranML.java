/*
 * Maintains requirement documents whose numbers match the "ML*" search pattern. execute lists
 * them, appendStep1 and appendHead create one, modify edits its header, status and lines, and
 * partDetail with updateFinish closes or reopens individual lines. The document number is shared
 * through the user's "FrmTranML.modify" MemoryBuffer. modify, deleteBody, appendBody and
 * importExcel resolve it through getValue on that buffer, while saveData reads the buffer
 * directly. Line-changing actions download the full document, change it in memory and send the
 * whole set back to SvrTranML.modify. Actions that redirect leave a "msg" value in a buffer, and
 * the target page shows it once and then clears it.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

/**
 * Registers the form under the purchase-manage permission. Prototype scope makes the container
 * build a new instance on each lookup, so anything carried between requests lives only in the
 * MemoryBuffer entries. Implementing ShoppingForm is what lets cart items arrive through
 * appendBody.
 */
@Webform(module = "TStock", name = "杂项需求单", group = MenuGroupEnum.选购菜单)
@Permission("make.purchase.manage")
@Component
@Scope("prototype")
public class FrmTranML extends CustomForm implements ShoppingForm {

    /**
     * Lists documents. A search form is seeded with defaults, request values are merged over them,
     * SvrTranML.search runs with the result, and each row is drawn as a phone card or a PC grid
     * row. Every row links to modify with its number in the tbNo parameter.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("杂项需求单"));

        UIFooter footer = jspPage.getFooter();

        // The add-document button, which starts the appendStep1 chain, is shown only to users with
        // append rights on make.purchase.manage.
        var ps = new PassportRecord(this, "make.purchase.manage");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "FrmTranML.appendStep1");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("杂项需求单"));
        // This buffer has the same user and "FrmTranML" key that appendHead writes its failure
        // message into, so that message appears on this page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranML");) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // Initial search values: the number pattern, today as both ends of the date range, the
            // Status_ filter code and a 500-row cap. search.readAll later overlays whatever the
            // request submits.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBNo_", "ML*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("FrmTranML");

            // On phones the department and maker filters start hidden; on PC they become
            // user-selectable. Each layout also gets its own template id.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var style = search.defaultStyle();

            search.addBlock(//
                    new SsrFormStyleExtends()//
                            .getCustomSearchButton(//
                                    style.getString(Lang.as("需求单号"), "TBNo_"), //
                                    "MaxRecord_"));
            search.addBlock(style.getDateRange(//
                            Lang.as("单号日期"), "TBDate_From", "TBDate_To")//
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getCodeName(Lang.as("部门名称"), //
                            "DeptCode_", "showDepartmentDialog")) //
                    .display(display);

            // The maker filter is added only when the ShowAllCus option is on for this user.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), //
                                "AppUser_", DialogConfig.showUserDialog())) //
                        .display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The service receives the merged search row. On failure the page returns with just
            // the error, so neither the list nor any pending msg is rendered.
            var svr = ManufactureServices.SvrTranML.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // Phones get stacked card blocks and other clients a grid. Both read the same dataOut
            // and point each row's number at modify.
            if (this.getClient().isPhone()) {

                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                var block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getIt());
                // The URL lambda reads dataOut's current record when each card is drawn, so every
                // card gets its own row's number.
                block4.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranML.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString(Lang.as("部门名称"), "DeptName_"));
                block21.slot1(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"));
                block21.slot2(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));

                var block31 = new VuiBlock1101(chunk);
                block31.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                var col1 = new TBNoField(grid, Lang.as("需求单号"), "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("FrmTranML.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                new StringField(grid, Lang.as("部门名称"), "DeptName_", 6);
                new DateField(grid, Lang.as("订单日期"), "TBDate_");
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new StringField(grid, Lang.as("备注"), "Remark_", 10);

            }

            // Toolbar link to the line-level close/reopen page.
            var section2 = new UISheetUrl(toolbar);
            section2.addUrl().setSite("FrmTranML.partDetail").setName(Lang.as("杂项需求明细"));

            // Shows a message left by a redirecting action once, then blanks it so a refresh does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Lists individual document lines for closing or reopening. The query runs only when the
     * request carries submit or pageno. Each row gets a checkbox whose value combines number and
     * line, and these checkboxes are posted to updateFinish.
     */
    public IPage partDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranML", Lang.as("杂项需求单"));
        header.setPageTitle(Lang.as("杂项需求明细"));

        UIFooter footer = jspPage.getFooter();
        // The footer check-all toggles every checkbox named chkPartCode, which are the row
        // selectors rendered below.
        footer.setCheckAllTargetId("chkPartCode");
        // Both buttons submit form2 to updateFinish, one with '2' and one with '0', matching the
        // MLFinish_ codes the status filter maps to closed and open.
        footer.addButton(Lang.as("结案"), "javascript:submitForm('form2','2','FrmTranML.updateFinish')");
        footer.addButton(Lang.as("反结案"), "javascript:submitForm('form2','0','FrmTranML.updateFinish')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可勾选杂项需求明细进行结案/反结案操作"));
        // The key "FrmTranML.partDetail" is shared with updateFinish, which leaves its result
        // message here before redirecting back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranML.partDetail");) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());

            var dataIn = new DataRow();

            search.action("FrmTranML.partDetail");
            search.buffer(buff);
            search.dataRow(dataIn);
            search.strict(false);

            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_partDetail_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_partDetail_search_pc");
            }
            var formStyle = search.defaultStyle();

            // Defaults cover the current calendar month, show only lines with MLFinish_ "0"
            // (open), cap rows at 500 and use the same number pattern as the list page.
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate()) //
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate()) //
                    .setValue("MLFinish_", "0") //
                    .setValue("MaxRecord_", 500) //
                    .setValue("TBNo_", "ML*");

            search.addBlock(//
                    new SsrFormStyleExtends()//
                            .getCustomSearchButton(//
                                    formStyle.getString(Lang.as("商品搜索"),
                                            "SearchText_").autofocus(true),
                                    "MaxRecord_")//
            );

            // The date range is required and must look like yyyy-MM-dd before the form submits.
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")//
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.addBlock(formStyle.getString(Lang.as("需求单号"), "TBNo_")).display(display);
            search.addBlock(//
                    formStyle.getString(Lang.as("结案状态"), "MLFinish_")//
                            .toMap("", Lang.as("所有状态"))//
                            .toMap("0", Lang.as("未结案"))//
                            .toMap("2", Lang.as("已结案"))).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Without a submit or pageno parameter the page shows only the search form.
            // updateFinish redirects back with submit=true so the results come back after an
            // update.
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                var svr = StockServices.SvrTranBI.searchML.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                var dataOut = svr.dataOut();

                // The grid sits inside form2 so the checked chkPartCode boxes are posted with the
                // form's action to updateFinish.
                var aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                aform.setAction("FrmTranML.updateFinish");
                DataGrid grid = jspPage.createGrid(aform, dataOut);

                ItField it = new ItField(grid);

                var select = new CustomField(grid, Lang.as("选择"), 3) //
                        .setAlign("center") //
                        .setShortName("");
                select.setField("selectField");

                // The checkbox value joins number and line with a backtick; for TBNo_ "A1" and It_
                // 3 it is "A1`3", which updateFinish splits back into the two fields.
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>", record.getString("TBNo_"),
                            record.getInt("It_"));
                });

                var col1 = new StringField(grid, Lang.as("需求单号"), "TBNo_", 6);
                var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                col2.setAlign("center");

                var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");

                var col4 = new DoubleField(grid, Lang.as("需求数量"), "Num_");
                var col5 = new DoubleField(grid, Lang.as("已领数量"), "TakeNum_");
                var col6 = new DoubleField(grid, Lang.as("未领数量"), "DiffNum");
                var col11 = new RadioField(grid, Lang.as("结案状态"), "MLFinish_", 5);
                col11.add(Lang.as("未结案"), Lang.as("已结案"), Lang.as("已结案"));

                // The second grid line holds the remark under each record. Its second cell spans
                // as many columns as the master line has fields.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_", 12);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // On phones the same field objects are regrouped into stacked lines, and an empty
                // result shows the no-data panel.
                if (this.getClient().isPhone()) {
                    if (dataOut.eof()) {
                        new UINoData(jspPage.getContent());
                    }
                    grid.addLine().addItem(it, select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);

                } else {
                    // On PC the remark line is hidden for rows whose Remark_ is empty; sender is
                    // that line and its dataSet is positioned on the row being drawn.
                    grid.setBeforeOutput((sender) -> {
                        sender.setVisible(!"".equals(sender.dataSet().getString("Remark_")));
                    });
                }

            }

            // Displays and clears the message updateFinish stored before its redirect.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds one row per checked box, each with TBNo_, It_ and the same MLFinish_ value taken from
     * the opera parameter, and sends them all to SvrTranML.updateFinish in one call. Success or
     * failure is reported through the partDetail buffer.
     */
    public IPage updateFinish() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranML.partDetail");) {
            String[] items = getRequest().getParameterValues("chkPartCode");
            // With nothing checked, no service call is made; the user is sent back with a prompt
            // stored as msg.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要标识的商品！"));
                return new RedirectPage(this, "FrmTranML.partDetail");
            }
            String status = getRequest().getParameter("opera");
            DataSet dataIn = new DataSet();
            // The row index is split off the same backtick-joined value the partDetail checkbox
            // renders.
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("TBNo_", item.split("`")[0]);
                dataIn.setValue("It_", item.split("`")[1]);
                dataIn.setValue("MLFinish_", status);
            }
            var svr = ManufactureServices.SvrTranML.updateFinish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("操作成功！"));
            }
            // submit=true makes partDetail run its query again so the updated close states are
            // visible.
            return new RedirectPage(this, "FrmTranML.partDetail?submit=true");
        }
    }

    /**
     * Starts creating a document. It fills the SelectDeptInfo buffer with a title, the page to
     * return to and the target to continue to, then redirects to the department picker. The target
     * is appendHead, which reads the chosen code from the deptCode parameter.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SelectDeptInfo");) {
            buff.setValue("selectTitle", Lang.as("第1步：选择部门"));
            buff.setValue("proirPage", "FrmTranML");
            buff.setValue("selectTarget", "FrmTranML.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Creates the document header through SvrTranML.append for the chosen department. On success
     * it goes straight to modify with the new number taken from the head of the service output.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranML");) {
            var deptCode = getRequest().getParameter("deptCode");
            LocalService svr = new LocalService(this, "SvrTranML.append");
            // On failure the message goes into the "FrmTranML" buffer that execute reads, and the
            // user lands back on the list.
            if (!svr.exec(this, DataRow.of("DeptCode_", deptCode)).isOk()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranML");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmTranML.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Edits one document. It resolves the number, downloads the document, applies any status
     * button that was pressed, then downloads again. The final Status_ decides the title, the
     * buttons, whether grid cells are editable, the footer and toolbar actions, and whether the
     * document is registered with the shopping cart.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranML", Lang.as("杂项需求单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranML.modify");) {
            // Every later step depends on this number. When it cannot be resolved the page shows
            // only a prompt to re-enter.
            var tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, Lang.as("需求单号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_") //
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);
            new CodeNameField(search, Lang.as("需求部门"), "DeptCode_") //
                    .setNameField("DeptName_").setDialog("showDepartmentDialog")
                    .setReadonly(true);
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_") //
                    .setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_")//
                    .setReadonly(true);

            // 按钮
            var bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Save is a plain button, so it does not submit the form; its onclick calls saveTran
            // with the FrmTranML.saveData URL.
            bt0.setType("button").setOnclick("saveTran('FrmTranML.saveData',this)");
            // Confirm (1) and revoke (0) leave the type unset and carry their status value. When
            // one is pressed, search.readAll returns it below and the value is sent to
            // update_status.
            var bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            var bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            // Void (-1) is also a plain button and hands off to the cancelAlter script instead of
            // submitting.
            bt2.setType("button").setOnclick("cancelAlter(this)");
            var bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // This first download fails the page early if the number does not resolve to a
            // document, before any status change is attempted. Its result is replaced by the
            // second download further down.
            LocalService svr1 = new LocalService(this, "SvrTranML.download");
            DataRow headIn1 = svr1.dataIn().head();
            headIn1.setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            // 更改单据状态
            ButtonField submit = search.readAll();
            // search.readAll returns the pressed ButtonField, or null when the request came from
            // plain navigation. Its data string is parsed as the target status.
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());

                LocalService svr2 = new LocalService(this, "SvrTranML.update_status");
                DataRow headIn2 = svr2.dataIn().head();
                headIn2.setValue("Status_", updateStatus);
                headIn2.setValue("TBNo_", tbNo);
                if (!svr2.exec()) {
                    // The button's caption fills the message, so a failed confirm reads as the
                    // confirm action having failed, followed by the service reason.
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(),
                            svr2.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Downloads again so the header and lines reflect the status the service now holds.
            LocalService svr3 = new LocalService(this, "SvrTranML.download");
            DataRow headIn3 = svr3.dataIn().head();
            headIn3.setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            dataOut = svr3.dataOut();

            search.setRecord(dataOut.head());
            // Example: status 0 (draft) keeps save, confirm and void and drops revoke. Status 1
            // keeps only revoke. Status -1 removes all four buttons.
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/stock/ml/FrmTranML_modify.js");
            // The client scripts receive the status and the auto-save interval from the user's
            // TranAutoSave option.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            if (status == 0) {
                header.setPageTitle(Lang.as("修改需求单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看需求单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1)
                    search.getButtons().remove(bt3);

            }

            // 单据明细
            UIForm acForm = new UIForm(jspPage.getContent());
            // Row deletions go through this form's deleteBody action, called from the deleteAlter
            // script.
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranML.deleteBody");

            if (this.getClient().isPhone()) {
                // A separate local is needed because dataOut is reassigned above, so it is not
                // effectively final and cannot be captured by the lambdas below.
                var dataOut1 = dataOut;

                VuiChunk chunk = new VuiChunk(acForm);
                chunk.dataSet(dataOut1);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                var block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getDescSpecField(dataOut1, "PartCode_").hideTitle());
                // Each card's delete link carries the It_ of the row being drawn, which deleteBody
                // matches against the downloaded lines.
                block.slot2(chunkStyle.getOpera(//
                        () -> String.format("javascript:deleteAlter(\"FrmTranML.deleteBody\",%s)",
                                dataOut1.getInt("It_")))//
                        .text(Lang.as("删除")));

                var block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                block1.slot1(chunkStyle.getString(Lang.as("仓别"), "CWCode_"));
                block1.slot2(chunkStyle.getNumber(Lang.as("数量"), "Num_"));

                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // The page size of 10000 keeps all lines of a document on one page so they are
                // edited and saved together.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                var col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                // The warehouse picker is opened by selectCWCode, and the editor also carries
                // PartCode_ so the picker knows which product the row holds.
                col3.setOnclick("selectCWCode(this)");
                col3.getEditor().getDataField().add("PartCode_");
                // Warehouse, quantity and remark cells are editable only while the document is a
                // draft (status 0).
                col3.setReadonly(status != 0);
                var col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0);

                // 删除
                if (status == 0) {
                    // The per-row delete column exists only for drafts.
                    OperaField fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除"))
                            .setShortName("");
                    fdDelete.createUrl(
                            (record, url) -> url
                                    .setSite(String.format("javascript:deleteAlter('FrmTranML.deleteBody',%s)",
                                            record.getInt("It_"))));
                }

                // The remark toggle targets the row id built from the record number; recNo 3 gives
                // displaySwitchID('tr3_1'), the remark line of that record.
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((record, url) -> url
                        .setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                // 备注
                new StringField(grid.getLine(1), "", "").createText((record, html) -> {
                });
                // The remark editor sits on the second line, and the next statement makes its
                // second cell span all master columns.
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2) //
                        .setReadonly((status != 0));
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // Empty remark lines start hidden; the remark toggle above can reveal them for
                // entry.
                grid.setBeforeOutput((sender) -> {
                    sender.setVisible(!"".equals(sender.dataSet().getString("Remark_")));
                });
            }

            UIFooter footer = jspPage.getFooter();

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护杂项需求单的内容"));

            // The quantity total is added only when there are lines. The element id totalNum gives
            // the page scripts a fixed handle on it.
            if (dataOut.size() > 0) {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_");
                sum.run();
                new StrongItem(section2).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_"))
                        .setId("totalNum");
            }

            // Drafts get an add button leading to the product picker with the number attached.
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "FrmTranML.selectProduct?tbNo=" + tbNo);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The Excel import link is offered only for drafts, since importExcel adds lines to
            // the document in the buffer.
            if (status == 0) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName(Lang.as("从Excel导入"));
                url.setSite("FrmTranML.importExcel");
            }
            // A draft is written to the shopping cart under type ML with its current line count;
            // any other status removes the entry.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.ML, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.ML, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Saves grid edits posted as JSON in the data parameter. The stored document is downloaded,
     * the posted head values are copied over its head, and for each posted row only Num_ and
     * Remark_ are copied onto the line with the same It_. The whole set then goes to
     * SvrTranML.modify.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        boolean cwctrl = EnableTranDetailCW.isOn(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranML.modify")) {
            // The number comes only from the modify page's buffer, not from the request.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                // Early failures write the message straight to the response and return null. Only
                // the final path returns a JsonPage.
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svr1 = new LocalService(this, "SvrTranML.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();

            // Posted head fields overwrite the downloaded head before any line changes are
            // applied.
            dataOut.head().copyValues(dataSet.head());

            // 待更新字段
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Num_", "Remark_")) {
                defs.add(code);
            }

            dataSet.first();
            while (dataSet.fetch()) {
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    dataOut.copyRecord(dataSet.current(), defs);
                    // The warehouse column is taken from the post only when EnableTranDetailCW is
                    // on for the company and the posted data includes CWCode_.
                    if (cwctrl) {
                        if (dataSet.fields().exists("CWCode_"))
                            dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                    }
                } else {
                    // Any posted row whose It_ is not in the stored document stops the save before
                    // the service is called, so no row is saved.
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }

            var svr = ManufactureServices.SvrTranML.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * The product picker is built by SelectPageFactory under this form's selectProduct key.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "FrmTranML.selectProduct");
        return gather.exec();
    }

    /**
     * Deletes lines by number. It downloads the document, removes each row whose It_ matches an
     * "it" request parameter, and sends what remains to SvrTranML.modify. The outcome is written
     * to the response as a ResultMessage and the method returns null.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranML.modify");) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();

            var svr1 = ManufactureServices.SvrTranML.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            var dsAF = svr1.dataOut();

            // With no "it" parameters nothing is removed, and the unchanged document is still sent
            // to modify. Values that match no line are skipped.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                    }
                }
            }

            var svr = ManufactureServices.SvrTranML.modify.callLocal(this, dsAF);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Receives cart items for the document in the modify buffer. Each product is looked up, its
     * quantity is merged into an existing line for the same product or used for a new line, and
     * the whole document is saved once. The new line count goes to both the handle and the
     * shopping cart.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // An empty item list leaves the document and the handle untouched.
        if (items.size() == 0)
            return;

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranML.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage(Lang.as("缓存出错，找不到您的需求单号！"));
                return;
            }

            // 获取主单
            var svr = ManufactureServices.SvrTranML.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                sh.addMessage(svr.message());
                return;
            }

            var dsML = svr.dataOut();
            var headML = dsML.head();
            String WHCode = headML.getString("WHCode_");

            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // The two arrays pair by position, so the lookup's Stock_ lands in the line's
            // CurStock_ and the other names copy across unchanged.
            String[] sourceFields = {"Desc_", "Spec_", "Unit_", "Stock_", "UPControl_"};
            String[] targetFields = {"Desc_", "Spec_", "Unit_", "CurStock_", "UPControl_"};
            for (ShopRecord item : items) {
                var partCode = item.getPartCode();
                var svr2 = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("TB_", TBType.ML.name(), "PartCode_", partCode));
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    // A failed lookup returns before the final save, so none of the items in this
                    // batch are added.
                    return;
                }
                double num = item.getNum();
                var data = svr2.dataOut();
                // Merge example: a line already holding the product with Num_ 2, plus a cart
                // quantity of 3, ends with Num_ 5 and no new line.
                if (dsML.locate("PartCode_", partCode)) {
                    dsML.setValue("Num_", dsML.getDouble("Num_") + num);
                } else {
                    dsML.append();
                    dsML.copyRecord(data.current(), sourceFields, targetFields);
                    dsML.setValue("Num_", num);
                    dsML.setValue("SpareNum_", 0);
                    dsML.setValue("CorpNo_", this.getCorpNo());
                    // It_ is set from the appended row's record number, so it matches the row's
                    // position in the set right after the append.
                    dsML.setValue("It_", dsML.recNo());
                    dsML.setValue("TBNo_", tbNo);
                    dsML.setValue("PartCode_", partCode);
                    // With per-line warehouses enabled the product's own CWCode_ is used;
                    // otherwise every new line takes the header's WHCode_.
                    if (cwctrl) {
                        dsML.setValue("CWCode_", data.getString("CWCode_")); // 仓位
                    } else {
                        dsML.setValue("CWCode_", WHCode);
                    }
                    dsML.setValue("CostUP_", 0);
                    dsML.setValue("Final_", false);
                }

            }

            var svr2 = ManufactureServices.SvrTranML.modify.callLocal(this, dsML);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }

            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            sh.setNum(dsML.size());

            // The cart entry is refreshed with the saved line count, matching what modify writes
            // for drafts.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.ML, tbNo, dsML.size());

        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Serves the Excel import page and handles both of its buttons. ImportExcel parses the
     * request. A true exportTemplate value streams the template and returns null. A true
     * importFile value passes each uploaded sheet to excelModify for the document in the modify
     * buffer, then redirects to modify.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranML", Lang.as("杂项需求单"));
        header.addLeftMenu("FrmTranML.modify", Lang.as("修改需求单"));
        header.setPageTitle(Lang.as("从Excel文件导入"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(
                String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(String.format("<p>%s</p>",
                Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        var box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        // Clicking the import button shows an in-progress note in spanMsg while the upload runs.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("FrmTranML.importExcel");
            imp.init(this);

            // Both buttons carry data "true" under their ids, so whichever was pressed shows up as
            // that field in the parsed head.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSrc = imp.dataSet();
                // An import request without file rows stops here with a prompt, before any
                // document is touched.
                if (dataSrc.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                    return jspPage;
                }
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "FrmTranML.modify");) {
                    String tbNo = jspPage.getValue(buff, "tbNo");
                    // Each source row is read and saved separately, so when a later one throws,
                    // the earlier ones are already saved on the document.
                    while (dataSrc.fetch()) {
                        DataSet dataSet = imp.readFileData(dataSrc.current());
                        excelModify(dataSet, tbNo);
                    }
                    buff.setValue("msg", Lang.as("批次导入商品修改成功！"));
                    return new RedirectPage(this, "FrmTranML.modify");
                }
            }

        } catch (ColumnValidateException err) {
            // getCol is zero-based and the message adds one; a failure in the first column reads
            // as column 1.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }

        return jspPage;
    }

    /**
     * Merges one sheet of rows into the document and saves it. The document is copied into a new
     * DataSet with its head, each row's product is looked up and merged by PartCode_ the same way
     * appendBody does, and the result goes to SvrTranML.modify. Any failure throws
     * WorkingException before the save, so that sheet adds nothing.
     */
    private void excelModify(DataSet dataSet, String tbNo) throws WorkingException {
        var svr1 = ManufactureServices.SvrTranML.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        var head1 = svr1.dataOut().head();
        var dataOut1 = svr1.dataOut();
        String WHCode = head1.getString("WHCode_");

        DataSet dsML = new DataSet();
        // Lines and head are both copied, so the set sent to modify carries the full document plus
        // the merged rows.
        dsML.appendDataSet(dataOut1);
        dsML.head().copyValues(head1);

        boolean cwctrl = EnableTranDetailCW.isOn(this);
        String[] sourceFields = {"Desc_", "Spec_", "Unit_", "Stock_", "UPControl_"};
        String[] targetFields = {"Desc_", "Spec_", "Unit_", "CurStock_", "UPControl_"};

        dataSet.first();
        while (dataSet.fetch()) {
            var partCode = dataSet.getString("PartCode_");
            var svr3 = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                    DataRow.of("TB_", TBType.ML.name(), "PartCode_", partCode));
            if (svr3.isFail()) {
                throw new WorkingException(svr3.message());
            }
            var data = svr3.dataOut();
            // An empty lookup result, which the message attributes to a stopped product, aborts
            // the whole sheet.
            if (data.eof()) {
                throw new WorkingException(String.format(
                        Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
            } else {
                double num = dataSet.getDouble("Num_");
                if (dsML.locate("PartCode_", partCode)) {
                    dsML.setValue("Num_", dsML.getDouble("Num_") + num);
                } else {
                    dsML.append();
                    dsML.copyRecord(data.current(), sourceFields, targetFields);
                    dsML.setValue("Num_", num);
                    dsML.setValue("SpareNum_", 0);
                    dsML.setValue("CorpNo_", this.getCorpNo());
                    dsML.setValue("It_", dsML.recNo());
                    dsML.setValue("TBNo_", tbNo);
                    dsML.setValue("PartCode_", partCode);
                    if (cwctrl) {
                        dsML.setValue("CWCode_", data.getString("CWCode_")); // 仓位
                    } else {
                        dsML.setValue("CWCode_", WHCode);
                    }
                    dsML.setValue("CostUP_", 0);
                    dsML.setValue("Final_", false);
                }
            }
            // The sheet's remark is written to whichever line is current, found or appended. A
            // later row for the same product therefore replaces the remark from an earlier one.
            dsML.setValue("Remark_", dataSet.getString("Remark_"));
        }

        var svr2 = ManufactureServices.SvrTranML.modify.callLocal(this, dsML);
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
    }

    /**
     * Any function code is resolved by the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
