/*
 * Builds the piece-work statistics pages for the manufacturing module. The entry page lists
 * per-worker totals from the SvrCountPiece search service. Each row links on to a per-day
 * breakdown, then to the individual piece records. A separate branch runs by order: an order
 * summary links to a per-order detail. The pages are chained through MemoryBuffer entries keyed by
 * user code and a per-page name; later pages read the date range a previous page left in its
 * buffer, or fall back to today. Each list page sums Num_ and Amount_ for the toolbar. Each also
 * offers an Excel export that reuses the service id and export key of the call that filled it.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Web form registered under the TMake module and guarded by the make.plan.manage permission;
 * prototype scope gives every request its own instance, so page state never leaks between
 * requests.
 */
@Webform(module = "TMake", name = "员工计件统计", group = MenuGroupEnum.选购菜单)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmCountPiece extends CustomForm {

    /**
     * Extension point for plugins found by PluginFactory for this form; only execute() calls these
     * hooks, so the other pages cannot be extended through it.
     */
    public interface Plugin_FrmCountPiece_excute extends Plugin {

        /**
         * Called once per plugin right after the built-in help line is added, so plugin help lines
         * appear below it.
         */
        void execute_attachHelp(UISheetHelp helpSide);

        /**
         * PC-only hook, run after the quantity, hours and amount columns and before the operation
         * column, so plugin columns sit just left of the link.
         */
        default void execute_attachGrid(DataGrid grid) {
        }

        /**
         * Phone-only hook, run after the three built-in blocks are added to the chunk; the default
         * does nothing.
         */
        default void execute_attachGrid_phone(VuiChunk chunk, SsrBlockStyleDefault blockStyle) {

        }
    }

    /**
     * Renders the per-worker summary: it reads the search form, calls the search service, then
     * builds the grid or phone chunk, the totals, the links and the pending message, in that
     * order.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("员工计件统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 帮助说明
        UISheetHelp helpSide = new UISheetHelp(toolbar);
        helpSide.addLine(Lang.as(("点击内容链接查看计件明细。")));

        // The plugin list is fetched once and used twice, for help lines here and for grid columns
        // later, so both see the same set of plugins.
        List<Plugin_FrmCountPiece_excute> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmCountPiece_excute.class);
        pluginsList.forEach(plugin -> plugin.execute_attachHelp(helpSide));

        // This buffer key (user code plus "FrmCountPiece") is also opened by detailByHCode to pick
        // up DateFrom_ and DateTo_, so the date range chosen here carries over to the per-day
        // page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCountPiece.class.getSimpleName())) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // 查询窗体
            VuiForm search = new VuiForm(jspPage.getContent());
            // 初始化数据
            DataRow dataIn = new DataRow();
            // Both ends default to today, so a first visit with nothing submitted or buffered
            // queries a single day.
            dataIn.setValue("DateFrom_", new FastDate())
                    .setValue("DateTo_", new FastDate());
            search.action("FrmCountPiece")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            // On phones the department and process filters start hidden and use the plain template
            // id; on PC they become selectable and a "_pc" template id is used, keeping each
            // device's layout configuration separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName(Lang.as("员工名称"), "WorkerCode_", "showWorker")
                            .placeholder(Lang.as("请点击选择获取员工")))
            );
            // The pattern only checks the shape of four digits, two digits and two digits
            // separated by dashes; it does not check that the month or day is in range.
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "DateFrom_", "DateTo_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
            );

            search.addBlock(formStyle.getCodeName(Lang.as("所属部门"), "DeptCode_", "showDepartmentDialog")
                    .placeholder(Lang.as("请点击选择获取部门"))).display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("制程查询"), "ProcCode_", "showBOMProcessDialogDialog")
                    .placeholder(Lang.as("点击选择获取制程"))).display(display);
            // Configuration is loaded before readAll, so the request and buffered values are read
            // into the blocks as configured; readAll is keyed on the "submit" parameter.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 构建datasetIn并执行服务
            DataRow headIn = new DataRow();
            // Values are copied into a fresh row so that adding the FnlDate flag for the service
            // does not alter the form's own data row.
            headIn.copyValues(search.dataRow());
            // 若为true，则按审核日期统计，若为false则按录入日期统计
            if (CorpConfig.workPieceFnlDate(this)) {
                headIn.setValue("FnlDate", true);
            }
            // On failure the page returns at once with the service message, so no grid, totals,
            // export link or buffered message is produced, while the try block still closes the
            // buffer.
            ServiceSign svr = ManufactureServices.SvrCountPiece.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                // 手机端
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock310101 block2 = new VuiBlock310101(chunk);
                block2.slot0(blockStyle.getIt());
                block2.slot1(blockStyle.getRowString(Lang.as("姓名"), "WorkerName_").hideTitle(true));
                // Unlike the PC link, this lambda takes no record argument and reads HCode_ from
                // dataOut's current row, so the value it puts in the link depends on where dataOut
                // is positioned when the link is built.
                block2.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCountPiece.detailByHCode");
                    url.putParam("WorkerCode_", dataOut.getString("HCode_"));
                    return url.getUrl();
                }));
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("部门"), "DeptName_"));
                block11.slot1(blockStyle.getRowNumber(Lang.as("数量"), "Num_"));
                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getRowNumber(Lang.as("金额"), "Amount_"));
                // The hours slot is filled only when the corp number equals this literal; for any
                // other corp the second slot of this block stays empty.
                if ("194005".equals(getCorpNo())) {
                    block21.slot1(blockStyle.getRowNumber(Lang.as("工时"), "WorkHour_"));
                }
                pluginsList.forEach(plugins -> plugins.execute_attachGrid_phone(chunk, blockStyle));

            } else {
                // PC端
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The name is shown, but navigation uses HCode_, so the detail page always
                // receives the worker code, never the display name.
                StringField col1 = new StringField(grid, Lang.as("姓名"), "WorkerName_", 4);
                col1.setShortName("");
                new StringField(grid, Lang.as("部门"), "DeptName_", 4);
                new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                // Same corp check as the phone branch, keeping the hours column between quantity
                // and amount for that corp only.
                if ("194005".equals(getCorpNo())) {
                    new DoubleField(grid, Lang.as("工时"), "WorkHour_", 4);
                }
                new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
                pluginsList.forEach(plugin -> plugin.execute_attachGrid(grid));
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // Each row's link opens detailByHCode with its own HCode_ as WorkerCode_;
                // detailByHCode reads that key back through getValue.
                opera.createUrl((record, url) -> {
                    url.setSite("FrmCountPiece.detailByHCode");
                    url.putParam("WorkerCode_", record.getString("HCode_"));
                });
            }

            // 按汇总计算总数及总金额
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName(Lang.as("数量"))
                    .setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("总金额"))
                    .setValue(sum.getDouble("Amount_"));

            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Opens the order-based statistics page, which keeps its own buffer and date range
            // separate from this page.
            section3.addUrl().setName(Lang.as("按订单统计")).setSite("FrmCountPiece.countByOrder");

            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            // The service id and export key of this call travel with the link, so export() can
            // rebuild the same result set without re-reading the form.
            section4.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmCountPiece.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 若后台程式想返回消息、错误，则执行以下方法
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the export under this page's name and the export action; the service and exportKey
     * parameters come from the link built in execute().
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCountPiece",
                "FrmCountPiece.export");
    }

    /**
     * Shows one worker's totals grouped by day, within the date range last used on the entry page.
     */
    public IPage detailByHCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCountPiece", Lang.as("员工计件统计"));
        header.setPageTitle(Lang.as("员工计件统计[按日统计]"));
        jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 帮助说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("员工计件统计按日统计"));

        String dateFrom = null;
        String dateTo = null;
        // FrmCountPiece窗体的缓存，记录其中的开始日期与截止日期
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCountPiece.class.getSimpleName())) {
            dateFrom = jspPage.getValue(buff, "DateFrom_");
            dateTo = jspPage.getValue(buff, "DateTo_");
            if ("".equals(dateFrom))
                dateFrom = new Datetime().getDate();
            if ("".equals(dateTo))
                dateTo = new Datetime().getDate();
        }

        // 读取FrmCountPiece.detailByHCode窗体的用户参数缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCountPiece.class.getSimpleName() + ".detailByHCode")) {
            String workerCode = jspPage.getValue(buff, "WorkerCode_");
            DataRow headIn = new DataRow();
            headIn.setValue("WorkerCode_", workerCode);
            headIn.setValue("DateFrom_", dateFrom);
            headIn.setValue("DateTo_", dateTo);
            // 按日统计
            headIn.setValue("WorkDate_", true);
            ServiceSign svr = ManufactureServices.SvrCountPiece.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // 若为true，则按审核日期统计，若为false则按录入日期统计
            DateField col1;
            // The date column follows the corp setting: the audit date (FnlDate) when it is on,
            // the entry date (WorkDate_) otherwise.
            if (CorpConfig.workPieceFnlDate(this)) {
                col1 = new DateField(grid, Lang.as("日期"), "FnlDate");
            } else {
                col1 = new DateField(grid, Lang.as("日期"), "WorkDate_");
            }
            col1.setAlign("center");
            StringField col2 = new StringField(grid, Lang.as("姓名"), "WorkerName_", 4);
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col4 = null;
            if ("194005".equals(getCorpNo())) {
                col4 = new DoubleField(grid, Lang.as("工时"), "WorkHour_", 4);
            }
            DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // The link sends the same date field that the column shows under the name WorkDate_,
            // plus HCode_ as WorkerCode_, so detail() opens on that single day for that worker.
            opera.createUrl((record, url) -> {
                url.setSite("FrmCountPiece.detail");
                if (CorpConfig.workPieceFnlDate(this)) {
                    url.putParam("WorkDate_", record.getString("FnlDate"));
                } else {
                    url.putParam("WorkDate_", record.getString("WorkDate_"));
                }
                url.putParam("WorkerCode_", record.getString("HCode_"));
            });
            // Phone layout stacks the row as three lines; the hours field col4 is null unless the
            // corp check above matched.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col5, col4).setTable(true);
            }

            // 按汇总计算总数及总金额
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据汇总"));
            new StrongItem(section2).setName(Lang.as("数量"))
                    .setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("总金额"))
                    .setValue(sum.getDouble("Amount_"));

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // This export link targets exportDetailByHCode and carries this call's service id and
            // export key.
            section3.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmCountPiece.exportDetailByHCode")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 若后台程式想返回消息、错误，则执行以下方法
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Same queued export as export(), but keyed to the per-day page and its own export action.
     */
    public IPage exportDetailByHCode() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCountPiece.detailByHCode",
                "FrmCountPiece.exportDetailByHCode");
    }

    /**
     * Lists individual piece records for one worker. The date range starts as the single day
     * passed from detailByHCode and can be changed through the search form.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCountPiece", Lang.as("员工计件统计"));
        header.addLeftMenu("FrmCountPiece.detailByHCode", Lang.as("员工计件统计[按日统计]"));
        header.setPageTitle(Lang.as("计件明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCountPiece.class.getSimpleName() + ".detail")) {
            // workDate and workerCode come from the link built in detailByHCode, or from this
            // page's buffer when the page is reopened without parameters.
            String workDate = jspPage.getValue(buff, "WorkDate_");
            String workerCode = jspPage.getValue(buff, "WorkerCode_");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmCountPiece.detail");

            DateField fdStartDate = new DateField(search, Lang.as("起始日期"), "DateFrom_");
            fdStartDate.setPlaceholder("yyyy-MM-dd");
            fdStartDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The start date is written into both the current row and the buffer before readAll
            // runs, so a day link opens with that day as the start.
            search.current().setValue(fdStartDate.getField(), workDate);
            search.getBuffer().setValue(fdStartDate.getField(), workDate);

            DateField fdEndDate = new DateField(search, Lang.as("截止日期"), "DateTo_");
            fdEndDate.setPlaceholder("yyyy-MM-dd");
            fdEndDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The end date gets the same day, giving a one-day range such as from X to X by
            // default.
            search.current().setValue(fdEndDate.getField(), workDate);
            search.getBuffer().setValue(fdEndDate.getField(), workDate);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            DataRow headIn = new DataRow();
            // This service takes the range as WorkDate_ and WorkDateTo_, not the DateFrom_ and
            // DateTo_ keys used by the search service.
            headIn.setValue("WorkDate_", fdStartDate.getString());
            headIn.setValue("WorkDateTo_", fdEndDate.getString());
            headIn.setValue("WorkerCode_", workerCode);
            if (CorpConfig.workPieceFnlDate(this)) {
                headIn.setValue("FnlDate", true);
            }
            ServiceSign svr = ManufactureServices.SvrCountPiece.detail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            DateField col1 = new DateField(grid, Lang.as("计件日期"), "WorkDate_");
            StringField col2 = null;
            // col2 stays null when the audit-date setting is off; the phone layout below still
            // passes it to addItem.
            if (CorpConfig.workPieceFnlDate(this)) {
                col2 = new StringField(grid, Lang.as("审核日期"), "FnlDate", 5);
                // Prints only the date part of FnlDate, dropping any time component the field
                // carries.
                col2.createText((record, html) -> {
                    String fnlDate = record.getFastDate("FnlDate").getDate();
                    html.print(fnlDate);
                }).setReadonly(true);
            }
            StringField col3 = new StringField(grid, Lang.as("员工"), "WorkerName_", 4);
            col3.setAlign("center");
            TBLinkField col4 = new TBLinkField(grid, Lang.as("单号"), "TBNo_");
            StringField col5 = new StringField(grid, Lang.as("单序"), "It_", 3);
            DescSpecField col6 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col6.setShortName("");
            StringField col7 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            StringField col8 = new StringField(grid, Lang.as("工序"), "StepName_", 4);
            DoubleField col9 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col10 = new DoubleField(grid, Lang.as("次数"), "StepTimes_", 4);
            DoubleField col11 = new DoubleField(grid, Lang.as("单价"), "StepWage_", 4);
            DoubleField col12 = new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
            DoubleField col13 = null;
            if ("194005".equals(getCorpNo())) {
                col13 = new DoubleField(grid, Lang.as("工时"), "WorkHour_", 4);
            }
            // 第二行显示单身备注与计件备注
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("单身备注"), "RemarkB");
            new StringField(line1, Lang.as("计件备注"), "Remark_");
            line1.getCell(1).setColSpan(4);
            line1.getCell(2).setColSpan(7);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col6);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col2, col13).setTable(true);
            } else {
                // On PC the remark line is hidden for a record whose Remark_ and RemarkB are both
                // empty, so records without remarks take one line.
                grid.setBeforeOutput((line) -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_"))
                            || !"".equals(line.dataSet().getString("RemarkB")));
                });
            }

            // 按汇总计算总数及总金额
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据汇总"));
            new StrongItem(section2).setName(Lang.as("数量"))
                    .setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("总金额"))
                    .setValue(sum.getDouble("Amount_"));

            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Opens setCustomGrid, whose owner page matches the key used by GridColumnsManager
            // below, so saved layouts apply to this grid.
            section3.addUrl().setName(Lang.as("表格自定义")).setSite("FrmCountPiece.setCustomGrid");

            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            section4.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmCountPiece.exportDetail")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 表格自定义
            List<AbstractField> columns = new ArrayList<>();
            columns.add(col1);
            GridColumnsManager gcm = new GridColumnsManager(this, grid);
            gcm.loadFromMongo(FrmCountPiece.class.getSimpleName() + ".detail",
                    columns, grid.dataSet().size() > 0);

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queued export for the piece-record page, using the service id and export key from detail()'s
     * link.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCountPiece.detail",
                "FrmCountPiece.exportDetail");
    }

    /**
     * Column layout editor for the piece-record grid; the owner page name ties the saved settings
     * to the key detail() loads, and the menu path mirrors the navigation chain down to detail().
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("FrmCountPiece", Lang.as("员工计件统计"));
        page.addMenuPath("FrmCountPiece.detailByHCode", Lang.as("员工计件统计[按日统计]"));
        page.addMenuPath("FrmCountPiece.detail", Lang.as("计件明细"));
        page.setOwnerPage("FrmCountPiece.detail");
        page.setAction("FrmCountPiece.setCustomGrid");
        page.call();
        return page;
    }

    // 按订单统计
    public IPage countByOrder() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCountPiece", Lang.as("员工计件统计"));
        header.setPageTitle(Lang.as("按订单统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSide = new UISheetHelp(toolbar);
        helpSide.addLine(Lang.as("根据订单对员工计件进行统计，点击内容可查看该订单分别有哪些工序计件。"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmCountPiece.class.getSimpleName() + ".countByOrder")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmCountPiece.countByOrder");
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "DateFrom_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Both required dates default to today before readAll, so an empty first visit still
            // sends a valid one-day range.
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "DateTo_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            StringField fdProcCode = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdProcCode.setAutofocus(true);
            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();
            // The whole current form row, with DateFrom_, DateTo_ and SearchText_, is passed to
            // the service as is, so any field added to this form reaches the service too.
            ServiceSign svr = ManufactureServices.SvrCountPiece.searchByOrder.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 搜索结果内容显示 datagrid
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 添加数据行号列(行号部件)
            ItField it = new ItField(grid);
            // 添加列
            TBLinkField col1 = new TBLinkField(grid, Lang.as("订单单号"), "TBNo_");
            StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("订单数量"), "MakeNum_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("计件数量"), "Num_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("计件金额"), "Amount_", 3);
            // For the matching corp, an hours column is added after the amount; it is not added to
            // the phone lines below.
            if ("194005".equals(getCorpNo())) {
                new DoubleField(grid, Lang.as("计件工时"), "WorkHour_", 4);
            }
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // The link passes the order number and line number under the lowercase keys tbNo and
            // it, which countByOrderDetail reads back.
            opera.createUrl((record, url) -> {
                url.setSite("FrmCountPiece.countByOrderDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            // 若后台程式想返回消息、错误，则执行以下方法
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 明细
    public IPage countByOrderDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCountPiece", Lang.as("员工计件统计"));
        header.addLeftMenu("FrmCountPiece.countByOrder", Lang.as("按订单统计"));
        header.setPageTitle(Lang.as("统计明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSide = new UISheetHelp(toolbar);
        helpSide.addLine(Lang.as("订单统计明细"));
        // 明细 窗体的缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmCountPiece.class.getSimpleName() + ".countByOrderDetail")) {
            // FrmCountPiece.countByOrder 窗体的缓存
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), FrmCountPiece.class.getSimpleName() + ".countByOrder")) {
                // The order keys come through this page's own buffer, while the dates come from
                // the order summary's buffer; each empty date becomes today.
                String tbNo = jspPage.getValue(buff, "tbNo");
                String ordIt = jspPage.getValue(buff, "it");
                String dateFrom = jspPage.getValue(buffSearch, "DateFrom_");
                if ("".equals(dateFrom)) {
                    dateFrom = new FastDate().getDate();
                }
                String dateTo = jspPage.getValue(buffSearch, "DateTo_");
                if ("".equals(dateTo)) {
                    dateTo = new FastDate().getDate();
                }

                helpSide.addLine(Lang.as("订单单号：") + tbNo);
                helpSide.addLine(Lang.as("单序：") + ordIt);

                // The date range is re-sent so the breakdown matches the period over which the
                // summary row was totalled.
                ServiceSign svr = ManufactureServices.SvrCountPiece.searchByOrderDetail.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "It_", ordIt, "DateFrom_", dateFrom, "DateTo_", dateTo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                // 添加列
                StringField col1 = new StringField(grid, Lang.as("员工"), "WorkderName_", 4);
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                StringField col3 = new StringField(grid, Lang.as("工序"), "StepName_", 5);
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("工价"), "StepWage_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "Amount_", 3);
                if ("194005".equals(getCorpNo())) {
                    new DoubleField(grid, Lang.as("工时"), "WorkHour_", 4);
                }
                // Summing before building the phone layout does not matter here; the totals depend
                // only on dataOut.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "Amount_");
                sum.run();
                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName(Lang.as("数量"))
                        .setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName(Lang.as("金额"))
                        .setValue(sum.getDouble("Amount_"));
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
                // 若后台程式想返回消息、错误，则执行以下方法
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            // The return sits inside the outer try, so both buffers are closed before the page is
            // handed back.
            return jspPage;
        }
    }

    /**
     * Dispatching by funcCode is left to callDefault, which the public page methods above rely on
     * being reachable by name.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
