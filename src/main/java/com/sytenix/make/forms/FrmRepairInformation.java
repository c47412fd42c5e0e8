/*
 * Lists rework and repair settlement records, and lets users create, edit, change the status of,
 * and print one record with its detail lines. The list page sends its filter row to the search
 * service and shows the result as chunks on phones or as a grid otherwise. The append page saves a
 * new record and redirects to modify, identified by reNo. The modify page loads the record and
 * builds its form and detail grid. The saveData, appendBody and deleteBody handlers share one user
 * buffer named FrmRepairInformation.modify with modify: handlers leave a one-shot message under
 * msg there, and appendBody and deleteBody read reNo from it.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.make.reports.FrmRepairInformationReport_A4;
import com.sytenix.make.reports.FrmRepairInformationReport_L3;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

// 返工返修交接结算表
@Webform(module = "TMake", name = "返工返修交接结算表", group = MenuGroupEnum.定制菜单)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmRepairInformation extends CustomForm {

    /**
     * Builds the list page: a search form whose row is sent to the search service, then a result
     * view laid out for phone or desktop. A failed search returns the page with only the service
     * message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        // The footer button opens the append entry point of this same form.
        footer.addButton(Lang.as("新增"), "FrmRepairInformation.append");
        // The buffer is keyed by user code and the simple class name, so filter values can be kept
        // per user for this list only, separate from the modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmRepairInformation.class.getSimpleName())) {
            // 创建搜索条件块
            VuiForm form = new VuiForm(jspPage.getContent());
            // 制定检索条件文本
            DataRow dataRow = new DataRow();
            // Default range is the whole current month: for any day in March, start is March 1 and
            // end is March 31.
            FastDate date = new FastDate();
            dataRow.setValue("start_date_", date.toMonthBof());
            dataRow.setValue("end_date_", date.toMonthEof().toFastDate());
            // The status filter starts at -2 unless the form reads another value. The status field
            // itself comes from StatusField.
            dataRow.setValue("status_", -2);
            // The same dataRow object later goes to the search service, so whatever the form loads
            // into it (defaults, buffer, request) becomes the query.
            form.dataRow(dataRow);
            form.buffer(buff);
            // Phones keep the product and lot number filters hidden by default. Desktops use a
            // selectable display and a separate _pc template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            form.strict(false);
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString(Lang.as("返修单号"), "re_no_")));
            // display(0) keeps the date range visible on every device, unlike the two filters
            // below it.
            form.addBlock(style.getDateRange(Lang.as("起始日期"), "start_date_", "end_date_"))
                    .display(0);
            form.addBlock(style.getCodeName(Lang.as("商品名称"), "part_code_", DialogConfig.showProductDialog()))
                    .display(display);
            form.addBlock(style.getString(Lang.as("下单批号"), "lot_no_")).display(display);
            form.addBlock(StatusField.get("status_"));
            form.loadConfig(this);
            // Reads the form from the request using the submit button; this must run before the
            // service call so the call sees the submitted filters.
            form.readAll(getRequest(), "submit");
            // 查询数据
            ServiceSign svr = ManufactureServices.SvrRepairInformation.search.callLocal(this, dataRow);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // 创建数据内容块
            UIForm uiForm = new UIForm(jspPage.getContent());
            // Phones get one chunk per record built from blocks. Other clients get a table grid
            // with an extra remark line.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(uiForm);
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                // 返修单号
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getIt());
                // The supplier reads re_no_ from dataOut's current record when each chunk is
                // rendered, so each chunk links to its own record's modify page.
                block2.slot1(blockStyle.getRowString(Lang.as("返修单号"), "re_no_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmRepairInformation.modify").putParam("reNo", dataOut.getString("re_no_"));
                    return url.getUrl();
                }));
                // 商品名称
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // Product description and spec are rendered from part_code_ through the shared
                // chunk style helper.
                block4.slot0(chunkStyle.getDescSpecField(dataOut, "part_code_").row());
                // 返修日期
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("返修日期"), "tb_date_"));
                block11.slot1(blockStyle.getRowString(Lang.as("颜色"), "color_"));
                block11.slot1(blockStyle.getRowString(Lang.as("颜色"), "color_"));
                // 数量 材料费用 返工工资
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(blockStyle.getNumber(Lang.as("数量"), "num_"));
                block21.slot1(blockStyle.getNumber(Lang.as("材料费用"), "material_cost_"));
                block21.slot2(blockStyle.getNumber(Lang.as("返工工资"), "lab_cost_"));
                // 运费 返修总费用
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(blockStyle.getNumber(Lang.as("运费"), "freight_cost_"));
                block3.slot1(blockStyle.getNumber(Lang.as("返修总费用"), "amount_"));
                // Ratio 1:2 gives the total cost slot twice the width of freight.
                block3.ratio(1, 2);
                // 返修原因
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getVisibleString(Lang.as("返修原因"), "remark_"));
            } else { // create table
                DataGrid grid = jspPage.createGrid(uiForm, dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("返修单号"), "re_no_", 5)
                        .createUrl((ds, url) -> url.setSite("FrmRepairInformation.modify").putParam("reNo", ds.getString("re_no_")));
                new StringField(grid, Lang.as("返修日期"), "tb_date_", 5);
                // The product column shows desc_ and spec_ from the row rather than the raw part
                // code.
                DescSpecField col1 = new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
                col1.setDescField("desc_");
                col1.setSpecField("spec_");
                new StringField(grid, Lang.as("颜色"), "color_", 5);
                new DoubleField(grid, Lang.as("数量"), "num_");
                new DoubleField(grid, Lang.as("材料费用"), "material_cost_");
                new DoubleField(grid, Lang.as("返工工资"), "lab_cost_");
                new DoubleField(grid, Lang.as("运费"), "freight_cost_");
                new DoubleField(grid, Lang.as("返修总费用"), "amount_");
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("返修原因"), "remark_");
                grid.setBeforeOutput(line -> {
                    // Runs before each record is written, so the remark row appears only for
                    // records whose remark_ is non-empty.
                    line1.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
                // The span is the master line's field count minus one for the blank cell. With the
                // ten columns added above, that is 9.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
        }
        return jspPage;
    }

    /**
     * Shows an entry form for a new record. On submit it calls the append service with the form's
     * current row, then redirects to modify using the re_no_ returned in the result head. Failures
     * stay on this page with the service message.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("新增"));
        header.addLeftMenu("FrmRepairInformation", Lang.as("返工返修交接结算表"));
        // 创建搜索查询条件块
        UIFormHorizontal search = jspPage.createSearch();
        // The placeholder says the number is generated automatically when left empty; the
        // service's returned head carries the final number.
        new StringField(search, Lang.as("返修单号"), "re_no_").setPlaceholder(Lang.as("不填则自动生成"));
        CodeNameField col1 = new CodeNameField(search, Lang.as("商品名称"), "part_code_");
        col1.setNameField("part_name_");
        col1.setDialog(DialogConfig.showProductDialog());
        new StringField(search, Lang.as("下单批号"), "lot_no_");
        new StringField(search, Lang.as("颜色"), "color_");
        new DoubleField(search, Lang.as("数量"), "num_");
        new DoubleField(search, Lang.as("材料费用"), "material_cost_");
        new DoubleField(search, Lang.as("返工工资"), "lab_cost_");
        new DoubleField(search, Lang.as("运费"), "freight_cost_");
        new DoubleField(search, Lang.as("返修总费用"), "amount_");
        new TextAreaField(search, Lang.as("返修原因"), "remark_");
        new ButtonField(search.getButtons(), Lang.as("保存"), "submit", "search");
        // readAll returns the pressed button, or null on first display, so the page only saves
        // when the save button was posted.
        ButtonField submit = search.readAll();
        if (submit != null) {
            ServiceSign svr = ManufactureServices.SvrRepairInformation.append.callLocal(this, search.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            } else {
                DataSet dataOut = svr.dataOut();
                return new RedirectPage(this, "FrmRepairInformation.modify").put("reNo", dataOut.head().getString("re_no_"));
            }
        }
        return jspPage;
    }

    /**
     * Loads one record by reNo and builds its editable header form, status buttons, detail grid
     * and print links. What can be edited depends on status_: only status 0 leaves fields writable
     * and shows save, confirm, and void. A posted status button is applied through updateStatus,
     * and the page then redirects back to itself with the outcome stored in msg.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));
        header.addLeftMenu("FrmRepairInformation", Lang.as("返工返修交接结算表"));
        // 底部按钮功能栏
        UIFooter footer = jspPage.getFooter();
        // Adding a detail line goes through appendBody, which reads reNo from this same buffer and
        // redirects back here.
        footer.addButton(Lang.as("新增"), "FrmRepairInformation.appendBody");
        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmRepairInformation.modify")) {
            // An empty reNo stops the page with an error message, since every later call needs the
            // record number.
            String reNo = jspPage.getValue(buff, "reNo");
            if (Utils.isEmpty(reNo)) {
                return jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), reNo));
            }
            // 获取默认数据
            ServiceSign svr = ManufactureServices.SvrRepairInformation.download.callLocal(this, DataRow.of("re_no_", reNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // 列出建档与更新信息
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine(Lang.as("建档人员：%s"), dataOut.head().getString("create_name_"));
            section.addLine(Lang.as("建档时间：%s"), dataOut.head().getString("create_time_"));
            section.addLine(Lang.as("更新人员：%s"), dataOut.head().getString("update_name_"));
            section.addLine(Lang.as("更新时间：%s"), dataOut.head().getString("update_time_"));
            // status is read once here and drives the buttons, the read-only flags and the page
            // script below.
            int status = dataOut.head().getInt("status_");
            // 查找条件块
            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            search.setRecord(dataOut.head());
            // Hidden Status_ copies status_ into the form for the client script.
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            search.current().setValue("Status_", status);
            // Hidden old_re_no_ is sent back with the form; saveData uses it to reload the stored
            // record, so the number can be edited in re_no_ itself.
            new StringField(search, Lang.as("旧返修单号"), "old_re_no_").setHidden(true);
            new StringField(search, Lang.as("返修单号"), "re_no_").setRequired(true);
            new DateField(search, Lang.as("返修日期"), "tb_date_");
            CodeNameField col1 = new CodeNameField(search, Lang.as("商品名称"), "part_code_");
            col1.setNameField("part_name_");
            col1.setDialog(DialogConfig.showProductDialog());
            new StringField(search, Lang.as("下单批号"), "lot_no_");
            new StringField(search, Lang.as("颜色"), "color_");
            new DoubleField(search, Lang.as("数量"), "num_");
            new DoubleField(search, Lang.as("材料费用"), "material_cost_");
            new DoubleField(search, Lang.as("返工工资"), "lab_cost_");
            new DoubleField(search, Lang.as("运费"), "freight_cost_");
            new DoubleField(search, Lang.as("返修总费用"), "amount_");
            new TextAreaField(search, Lang.as("返修原因"), "remark_");
            // 功能按钮栏
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            if (getClient().isPhone()) {
                bt0.setType("button").setOnclick("saveTran_phone('FrmRepairInformation.saveData',this)");
            } else {
                bt0.setType("button").setOnclick("saveTran('FrmRepairInformation.saveData',this)");
            }
            // Each status button posts its data value, which the handler below parses as the
            // target status: 1 for confirm, -1 for void.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // Undo carries 2 when the record's status is 2, and 0 otherwise.
            if (dataOut.head().getInt("status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // This is where the button values are read; the buttons must all exist before this
            // call for a click on any of them to be recognised.
            ButtonField submit = search.readAll();
            int updateStatus = 0;
            if (submit != null) {
                // For example, clicking the void button gives data "-1", so the service receives
                // status_ -1 for this reNo.
                updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr1 = ManufactureServices.SvrRepairInformation.updateStatus.callLocal(this,
                        DataRow.of("re_no_", reNo, "status_", updateStatus));
                if (svr1.isFail()) {
                    // The outcome is stored in the buffer instead of shown directly, because the
                    // redirect below builds a fresh page that reads and clears msg.
                    buff.setValue("msg", String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr1.message()));
                } else {
                    buff.setValue("msg", String.format(Lang.as("单据%s成功"), submit.getName()));
                }
                return new RedirectPage(this, "FrmRepairInformation.modify");
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/make/repair/FrmRepairInformation.js");
            // 添加业务js
            jspPage.addScriptCode((html) -> {
                // Passes the loaded status and the user's auto-save interval in seconds to the
                // page script.
                html.println("page_main(%s);", status);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // This point is reached only when no button was posted, so updateStatus is still 0 and
            // the stored status alone decides. Status 0 keeps editing and drops undo. Any other
            // status makes the page read-only, and status -1 also loses undo.
            if (status == 0 && (updateStatus == 0 || updateStatus == 2)) {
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
            // 声明明细信息数据
            UIForm form = new UIForm(jspPage.getContent());
            // Detail rows come from dataOut's body, the same DataSet whose head filled the form
            // above.
            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField it = new StringField(grid, Lang.as("序"), "it_", 2).setAlign("center");
            StringField col2 = new StringField(grid, Lang.as("产品名称"), "part_name_", 6);
            StringField col11 = new StringField(grid, Lang.as("制程名称"), "ProcName_", 6);
            StringField col8 = new StringField(grid, Lang.as("工序代码"), "work_code_", 0);
            // Every editable detail column is locked whenever the record is not in status 0.
            col8.setReadonly(status != 0);
            StringField col3 = new StringField(grid, Lang.as("工序名称"), "work_name_", 6);
            col3.setReadonly(status != 0);
            // Clicking the step name opens a picker that also fills the work_code_ column, named
            // here by field.
            col3.setOnclick(String.format("selectWorkStep(this,'%s')", col8.getField()));
            // The untitled operator_ and assignee_ columns hold the codes that the worker pickers
            // fill next to the visible name columns.
            new StringField(grid, "", "operator_").setReadonly(status != 0);
            StringField col4 = new StringField(grid, Lang.as("操作员"), "operator_name_", 6);
            col4.setReadonly(status != 0);
            col4.setOnclick("selectWorker(this,'operator_')");
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "num_");
            col5.setReadonly(status != 0);
            // Changes to quantity or unit price trigger onGridEdit in the page script.
            col5.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "ori_up_");
            col6.setReadonly(status != 0);
            col6.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "amount_");
            col7.setReadonly(status != 0);
            new StringField(grid, "", "assignee_").setReadonly(status != 0);
            StringField col10 = new StringField(grid, Lang.as("责任人"), "assignee_name_", 6);
            col10.setReadonly(status != 0);
            col10.setOnclick("selectWorker(this,'assignee_')");
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            opera2.createUrl((record, url) -> {
                // Builds a script link to the element id tr plus the record number plus _1, for
                // example tr3_1 for recNo 3, which the remark switch toggles.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            OperaField fdDelete = null;
            // The delete column exists only in status 0. Its script calls deleteBody with the
            // line's it_ and the current status.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setValue(Lang.as("删除")).createUrl((ds, url) -> {
                    url.setSite(String.format("javascript:deleteRowAlter('FrmRepairInformation.deleteBody',%s,%s)", ds.getString("it_"), status));
                });
            }
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            StringField col12 = new StringField(line1, Lang.as("备注"), "remark_", 2);
            col12.setReadonly(status != 0);
            // The remark row spans all master columns but the first, so its width follows the
            // number of columns added above, which changes with the delete column.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // Phones regroup the same fields into stacked pairs. The sequence number shares the
            // first line with delete when that column exists.
            if (getClient().isPhone()) {
                // 删除列只在草稿状态下存在
                if (fdDelete != null) {
                    fdDelete.setName("");
                    grid.addLine().addItem(it, fdDelete);
                } else {
                    grid.addLine().addItem(it);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(opera2, col8).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            } else {
                // 设置输出前的隐藏条件
                grid.setBeforeOutput(line -> {
                    line1.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
            }
            // 添加打印选项
            UISheetUrl section2 = new UISheetUrl(toolBar);
            // Both print links pass reNo explicitly, since the export handlers read it from the
            // request and not from the buffer.
            section2.addUrl().setName(Lang.as("打印明细"))
                    .setSite("FrmRepairInformation.exportPdf").putParam("reNo", reNo);
            section2.addUrl().setName(Lang.as("打印明细（1/2三联纸）"))
                    .setSite("FrmRepairInformation.exportPdf_L3").putParam("reNo", reNo);
            // Shows and then clears any message left by a previous handler, so it appears only
            // once.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 保存数据
    public String saveData() throws IOException {
        // Handles the script save. It reads a JSON DataSet from the data parameter, reloads the
        // stored record by old_re_no_, and applies the submitted values to it. It then sends the
        // merged set to the modify service and writes a ResultMessage to the response, returning
        // null.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmRepairInformation.modify")) {
            String reNo = dataSet.head().getString("old_re_no_");
            // Without the old number there is no stored record to merge into, so the handler
            // answers with an error before calling any service.
            if (Utils.isEmpty(reNo)) {
                rm.setMessage(Lang.as("旧返工单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = ManufactureServices.SvrRepairInformation.download.callLocal(this, DataRow.of("re_no_", reNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            // Submitted head values overwrite the loaded head, so fields the client did not send
            // keep their stored values.
            dataOut.head().copyValues(dataSet.head());
            while (dataSet.fetch()) {
                // Detail lines are matched by it_. Submitted lines with no stored match are
                // ignored, and stored lines not submitted are left as they were.
                if (dataOut.locate("it_", dataSet.getString("it_"))) {
                    dataOut.copyRecord(dataSet.current());
                }
            }
            ServiceSign svr2 = ManufactureServices.SvrRepairInformation.modify.callLocal(this, dataOut);
            if (svr2.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
                // The "reload" data tells the client script to reload the page after a successful
                // save.
                rm.setData("reload");
            } else {
                rm.setMessage(svr2.message());
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Adds a blank detail line to the record whose reNo sits in the modify buffer, stores the
     * outcome in msg, and redirects to modify, which shows it.
     */
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmRepairInformation.class.getSimpleName() + ".modify")) {
            String reNo = buff.getString("reNo");
            ServiceSign svr = ManufactureServices.SvrRepairInformation.appendBody.callLocal(this,
                    DataRow.of("re_no_", reNo));
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("新增成功"));
            return new RedirectPage(this, "FrmRepairInformation.modify");
        }
    }

    /**
     * Deletes detail line it, passed as a request parameter, from the record whose reNo is held in
     * the modify buffer. It answers with a ResultMessage instead of a page.
     */
    public IPage deleteBody() throws IOException {
        ResultMessage rm = new ResultMessage();
        String it = getRequest().getParameter("it");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmRepairInformation.modify")) {
            String reNo = buff.getString("reNo");
            ServiceSign svr = ManufactureServices.SvrRepairInformation.deleteBody.callLocal(this,
                    DataRow.of("re_no_", reNo, "it_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        // The result flag is set true in both branches, so the caller tells success from failure
        // only by the message text.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    // 导出pdf
    public void exportPdf() throws DocumentException, IOException {
        String reNo = getRequest().getParameter("reNo");
        ServiceSign svr = ManufactureServices.SvrRepairInformation.searchAll.callLocal(this, DataRow.of("re_no_", reNo));
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }
        FrmRepairInformationReport_A4 export = new FrmRepairInformationReport_A4(getResponse());
        export.export(svr.dataOut());
    }

    // 导出pdf L3模式
    public void exportPdf_L3() throws DocumentException, IOException {
        String reNo = getRequest().getParameter("reNo");
        ServiceSign svr = ManufactureServices.SvrRepairInformation.searchAll.callLocal(this, DataRow.of("re_no_", reNo));
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }
        FrmRepairInformationReport_L3 export = new FrmRepairInformationReport_L3(getResponse());
        export.export(svr.dataOut());
    }

    /**
     * Dispatches the requested function id through the parent's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
