/*
 * Builds the web pages of a processing-fee report: a summary by department and process, a line
 * summary and line detail, views by reporting staff, operator and technician, and a scrap report,
 * plus Excel-export actions and two actions that change unit prices. Most page methods follow one
 * order: create a UICustomPage, open a per-user MemoryBuffer named after a page, build a search
 * form with current-month defaults, read the request into it, call a local manufacture service
 * with the form row, then bind the returned DataSet to a grid, a toolbar and totals. Pages hand
 * values to each other through URL parameters and these buffers. The two update actions leave a
 * "msg" in the buffer of the page they redirect to, and that page shows it once and clears it.
 * Nested plugin interfaces let other modules add toolbar links, grid columns and totals.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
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
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * Registers the form under the TMake module and requires the acc.product.cost permission.
 * Prototype scope makes Spring create a new instance on each lookup, so request-specific state
 * held by the form is not shared between requests.
 */
@Webform(module = "TMake", name = "加工费统计", group = MenuGroupEnum.选购菜单)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class TSchProcCost extends CustomForm {

    /**
     * Extension point for the main page. execute looks it up with PluginFactory.getPlugin, so at
     * most one implementation is used. If none is present, the operator link is shown and no extra
     * links are added.
     */
    public interface Plugin_TSchProcCost_execute extends Plugin {

        /**
         * 返回 true 时，不显示作业员统计菜单，但依然可以访问本功能
         */
        boolean execute_notShowUrl();

        /**
         * Called only when a plugin is present, after the built-in operator and technician links
         * have been added to the same section. Links added here therefore follow them, and they
         * come before any menu that Plugins.attachMenu appends.
         */
        void execute_addUrl(UISheetUrl sheet);
    }

    /**
     * Extension point for the staff detail grid. Unlike the main page's plugin, every
     * implementation returned by PluginFactory.getPlugins is called. Each one creates its own
     * fields on the grid it receives and returns them.
     */
    public interface Plugin_TSchProcCost_produceStaffDetail extends Plugin {
        Collection<? extends AbstractField> produceStaffDetail_attachGrid(DataGrid grid);
    }

    /**
     * Main summary page. It filters by department, date range and process, then lists the total
     * quantity and fee per department/process row. Each row links to lineCost, and the toolbar
     * links to export, operator and technician statistics. A failed service call leaves the page
     * with only the search form and the error message.
     */
    @Override
    public IPage execute() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("加工费统计"));

        // getPlugin returns an Optional here; the isPresent checks below mean that having no
        // plugin is a normal case, not an error.
        var plugins = PluginFactory.getPlugin(this,
                Plugin_TSchProcCost_execute.class);

        // The buffer name "TSchProcCost" is also opened by lineCost, lineCostDetail and
        // updateOriUP. These pages therefore share one per-user store: the msg key, the procCode
        // read by lineCostDetail, and the last search values.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost")) {

            // These client-side helpers are emitted on every load of this page, whatever the
            // search result, before any content is added.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");// 清除隐藏域相邻的空格
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 搜索窗口
            VuiForm search = new VuiForm(jspPage.getContent());
            // Initial search values. TBDate_From is the first day of the current month, TBDate_To
            // is the last day (getDate drops the time part), and MaxRecord_ limits the load to 500
            // rows. On any day of a month the default range therefore covers that whole month.
            var dataIn = new DataRow() //
                    .setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate().toMonthEof().getDate()) //
                    .setValue("MaxRecord_", 500);
            // Binding the form to the buffer and the default row lets previous searches and the
            // defaults fill the fields. The template id, built from the class's simple name, names
            // this search form for the loadConfig call below.
            search.action("TSchProcCost").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The department code/name picker and the MaxRecord_ field share one custom
            // search-button block. Choosing a department opens the showDepartmentDialog dialog.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle
                            .getCodeName(Lang.as("部门名称"), "DeptCode_", "showDepartmentDialog")
                            .placeholder(Lang.as("点击选择获取部门")), "MaxRecord_"));
            // Both dates are required and must match four digits, two digits, two digits separated
            // by dashes, the same format the placeholder shows.
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));
            search.addBlock(formStyle
                    .getCodeName(Lang.as("制程查询"), "Proc_", "showBOMProcessDialogDialog")
                    .placeholder(Lang.as("点击选择获取制程")));
            // Configuration is loaded after every block is added and before the request is read,
            // so the loaded settings apply to the complete form.
            search.loadConfig(this);
            // Reads the submitted values into the form's dataRow. The reads below must come after
            // this call to see what the user entered.
            search.readAll(getRequest(), "submit");

            String deptCode = search.dataRow().getString("DeptCode_");
            String proc = search.dataRow().getString("Proc_");
            if ("18402016".equals(this.getUserCode())) {
                proc = "WJ-08";
                deptCode = "100500011004";
            }

            // The service request starts as a copy of the whole search row. The process picked in
            // the Proc_ field is then also sent as ProcCode_, and only when it is non-empty, so an
            // empty choice adds no process filter.
            var head = new DataRow();
            head.copyValues(search.dataRow());
            if (!"".equals(proc)) {
                head.setValue("ProcCode_", proc);
            }
            if (!"".equals(deptCode)) {
                head.setValue("DeptCode_", deptCode);
            }

            // 子系统 service
            var svr = ManufactureServices.TAppProcDepute.Search_ProcCost.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            // The grid is bound to the service output, and each field below reads one column of it
            // by name. The trailing number passed to the field constructors is a width value.
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("部门简称"), "DeptName_", 6).setShortName("");
            var col2 = new StringField(grid, Lang.as("制程简称"), "ProcName_", 4);
            var col3 = new DoubleField(grid, Lang.as("总生产量"), "Num_", 3);
            DoubleField col5 = null;
            var col4 = new DoubleField(grid, Lang.as("总加工费"), "Amount_", 3);
            // Row link to the line summary. It passes the row's department code, process name and
            // process code. lineCost reads procCode and procName back through jspPage.getValue to
            // fix the process filter and show its name.
            var opera = new OperaField(grid).setName(Lang.as("线别汇总"));
            opera.setShortName("").createUrl((record, url) -> {
                url.setSite("TSchProcCost.lineCost");
                url.putParam("deptCode", record.getString("DeptCode_"));
                url.putParam("procName", record.getString("ProcName_"));
                url.putParam("procCode", record.getString("ProcCode_"));
            });

            // 实现手机界面的自适应浏览
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            buff.setValue("deptCode_name", "");
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TSchProcCost");
            // The export link carries the id and export key of the service call just made, so
            // exportExcel can queue an export of the same query result.
            var section = new UISheetExportUrl(toolbar);
            var url = section.addUrl();
            url.setName(Lang.as("导出到XLS档")).setSite("TSchProcCost.exportExcel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            var section2 = new UISheetUrl(toolbar);
            // The operator link is hidden only when a plugin exists and its execute_notShowUrl
            // returns true. Without a plugin the link is always shown.
            if (!plugins.isPresent() || !plugins.get().execute_notShowUrl()) {
                var url1 = section2.addUrl();
                url1.setName(Lang.as("作业员统计")).setSite("TSchProcCost.statsByWatchStaff");
            }
            // The technician statistics link appears only when the corporation configuration
            // enables the OP fields. staffDetail and lineCostDetail use the same check to show
            // their extra columns.
            if (CorpConfig.enableOPFields(this)) {
                var url2 = section2.addUrl();
                url2.setName(Lang.as("技术员统计")).setSite("TSchProcCost.statsByTechnician");
            }
            if (plugins.isPresent()) {
                plugins.get().execute_addUrl(section2);
            }
            // Lets registered plugins append menu entries under the "execute" key, after the
            // built-in and plugin links above.
            Plugins.attachMenu(this, section2, "execute");

            // 展示错误消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Summary by reporting staff. The search form defaults the staff field to the logged-in user,
     * found through the CSP user-info API. Search_ProduceStaff returns totals per staff,
     * department and process, and each row links to produceStaffDetail with those keys.
     */
    public IPage statsByProduceStaff() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", Lang.as("加工费统计"));
        header.setPageTitle(Lang.as("报工人员统计"));

        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("当前统计为报工人员统计"));

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost.statsByProduceStaff")) {

            // 搜索窗口
            var search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.statsByProduceStaff");

            var fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Defaults are put into the form row before search.readAll(), so values read
            // afterwards can replace them. The same order is used on every page below.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            var fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            // Fetches the current user's record by Code_. A failure stops the page with the API
            // message before any service query runs, so the page cannot be used while the user
            // lookup fails.
            DataSet dataSet = CspServer.target(ApiUserInfo.class)
                    .search(this, DataRow.of("Code_", this.getUserCode()).toDataSet());
            if (dataSet.isFail()) {
                jspPage.setMessage(dataSet.message());
                return jspPage;
            }
            var fdStaff = new CodeNameField(search, Lang.as("报工人员"), "StaffCode_");
            fdStaff.setDialog("showWorker");
            fdStaff.setPlaceholder(Lang.as("点击选择报工人员"));
            fdStaff.setReadonly(true);
            // When the user record exists, its HR name and person code fill the staff field's name
            // and code parts. When no record comes back, the field stays empty and the query is
            // not narrowed by staff.
            if (!dataSet.eof()) {
                search.current().setValue("StaffCode__name", dataSet.getString("HrName_")); // 名称反显
                search.current().setValue(fdStaff.getField(), dataSet.getString("PersonCode_")); // 代码反显
            }

            var fdDept = new CodeNameField(search, Lang.as("部门查询"), "DeptCode_");
            fdDept.setDialog("showDepartmentDialog");
            fdDept.setPlaceholder(Lang.as("点击选择部门"));
            fdDept.setReadonly(true);

            // 制程
            var fdProc = new CodeNameField(search, Lang.as("制程查询"), "ProcCode_");
            fdProc.setDialog("showBOMProcessDialogDialog");
            fdProc.setPlaceholder(Lang.as("点击选择获取制程"));
            fdProc.setReadonly(true);

            var fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            var svr = ManufactureServices.TAppProcDepute.Search_ProduceStaff.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 5);
            var col2 = new StringField(grid, Lang.as("报工人员"), "StaffName_", 5);
            var col3 = new DoubleField(grid, Lang.as("总生产量"), "Num_", 3);
            var col4 = new DoubleField(grid, Lang.as("总加工费"), "Amount_", 3);
            var col5 = new StringField(grid, Lang.as("制程简称"), "ProcName_", 3);
            var opera = new OperaField(grid).setName(Lang.as("查看")).setValue(Lang.as("明细"));
            // Passes each code together with its "__name" companion (StaffCode__name,
            // DeptCode__name, ProcCode__name), so the detail page's code/name fields can show both
            // the code and the readable name. The staff code comes from the row's StaffCodes_
            // column.
            opera.createUrl((record, url) -> {
                url.setSite("TSchProcCost.produceStaffDetail");
                url.putParam("StaffCode_", record.getString("StaffCodes_"));
                url.putParam("DeptCode_", record.getString("DeptCode_"));
                url.putParam("DeptCode__name", record.getString("DeptName_"));
                url.putParam("StaffCode__name", record.getString("StaffName_"));
                url.putParam("ProcCode_", record.getString("ProcCode_"));
                url.putParam("ProcCode__name", record.getString("ProcName_"));
            });

            // 实现手机界面的自适应浏览
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            // 设置工具条的内容
            var section2 = new UISheetExportUrl(toolbar);
            // The export link goes to exportProduceStaff with this call's service id and export
            // key.
            section2.addUrl().setSite("TSchProcCost.exportProduceStaff").setName(Lang.as("导出excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues an Excel export for the staff summary. The first argument names the page whose search
     * produced the data, and the second names this action.
     */
    public IPage exportProduceStaff() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.statsByProduceStaff",
                "TSchProcCost.exportProduceStaff");
    }

    /**
     * Detail rows for one reporting staff, usually reached from statsByProduceStaff with staff,
     * department and process already in the URL. Search_produceStaffDetail returns report lines,
     * and the toolbar shows quantity and amount totals summed over the returned rows.
     */
    public IPage produceStaffDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost.statsByProduceStaff", Lang.as("报工人员统计"));
        header.setPageTitle(Lang.as("报工人员统计明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("当前统计为该报工人员统计明细"));

        // All implementations are collected here, before the buffer is opened. They are called
        // later, once the grid exists.
        var pluginsList = PluginFactory.getPlugins(this,
                Plugin_TSchProcCost_produceStaffDetail.class);

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost.produceStaffDetail")) {

            // 搜索窗口
            var search = jspPage.createSearch(buff);

            search.setAction("TSchProcCost.produceStaffDetail");

            var fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            var fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            // 报工人员
            var fdStaff = new CodeNameField(search, Lang.as("报工人员"), "StaffCode_");
            fdStaff.setDialog("showWorker");
            fdStaff.setPlaceholder(Lang.as("点击选择报工人员"));
            fdStaff.setReadonly(true);

            // 部门
            var fdDept = new CodeNameField(search, Lang.as("部门查询"), "DeptCode_");
            fdDept.setDialog("showDepartmentDialog");
            fdDept.setPlaceholder(Lang.as("点击选择派工部门"));
            fdDept.setReadonly(true);

            // 制程
            var proc = new CodeNameField(search, Lang.as("制程"), "ProcCode_");
            proc.setDialog("showBOMProcessDialogDialog");
            proc.setPlaceholder(Lang.as("点击选择制程"));
            proc.setReadonly(true);

            var fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // The search row after readAll is passed to the service directly; there is no head
            // copy or renaming as on the main page.
            search.readAll();

            var svr = ManufactureServices.TAppProcDepute.Search_produceStaffDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("报工部门"), "DeptName_", 4);
            var col2 = new StringField(grid, Lang.as("转至部门"), "TakeDeptName_", 4);
            var col3 = new DateField(grid, Lang.as("报工日期"), "TBDate_");
            var col13 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6).setAlign("center");
            var col4 = new TBLinkField(grid, Lang.as("报工单号"), "TBNo_");
            var col5 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_", "OrdIt_");
            var col6 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            var col7 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            var col8 = new StringField(grid, Lang.as("报工人员"), "StaffName_", 4);
            List<AbstractField> list = new ArrayList<>();
            // Calling the plugins at this point places their columns after the staff name column
            // and before the process, quantity, price and amount columns, because grid columns
            // follow creation order.
            pluginsList.forEach(item -> list.addAll(item.produceStaffDetail_attachGrid(grid)));
            var col9 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            var col10 = new DoubleField(grid, Lang.as("数量"), "OutNum_", 3);
            var col11 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            var col12 = new DoubleField(grid, Lang.as("金额"), "Amount_", 3);

            // 实现手机界面的自适应浏览
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col6);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
            }

            // 设置工具条的内容
            var section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("TSchProcCost.exportProduceStaffDetail").setName(Lang.as("导出excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // SumRecord adds up OutNum_ and Amount_ over every row of dataOut. For example, two
            // rows with amounts 10.5 and 4.5 give a total amount of 15.0.
            var sum = new SumRecord(dataOut);
            sum.addField("OutNum_", "Amount_").run();
            var section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            new StrongItem(section3).setName(Lang.as("总数量")).setValue(sum.getDouble("OutNum_"));
            new StrongItem(section3).setName(Lang.as("总金额")).setValue(sum.getDouble("Amount_"));
        }
        return jspPage;
    }

    /**
     * Queues the export for the staff detail page, named by its page id and this action id.
     */
    public IPage exportProduceStaffDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.produceStaffDetail",
                "TSchProcCost.exportProduceStaffDetail");
    }

    /**
     * Queues the export for the main summary page. The link built in execute supplies the service
     * id and export key this relies on.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost", "TSchProcCost.exportExcel");
    }

    /**
     * Summary by technician, reached from the main page's link when OP fields are enabled.
     * Search_Technician returns totals per technician. Each row's link passes the technician code
     * as "code" to technicianDetail, which uses it as a fixed filter.
     */
    public IPage statsByTechnician() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", Lang.as("加工费统计"));
        header.setPageTitle(Lang.as("技术员统计"));

        // 工具栏
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("当前统计为技术员统计"));

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost.statsByTechnician")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");// 清除隐藏域相邻的空格
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 搜索窗口
            var search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.statsByTechnician");

            var fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            var fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            // 技术员输入
            var fdWatchStaff = new CodeNameField(search, Lang.as("技术员"), "Technician_");
            fdWatchStaff.setDialog("showDepartmentDialog");
            fdWatchStaff.setPlaceholder(Lang.as("点击选择获取技术员"));

            var fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // Runs Search_Technician with the search row. On failure the page returns with the
            // message and no grid.
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_Technician.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("技术员"), "TechnicianName_", 6);
            var col2 = new DoubleField(grid, Lang.as("总生产量"), "Num_", 3);
            var col3 = new DoubleField(grid, Lang.as("总加工费"), "Amount_", 3);
            var opera = new OperaField(grid).setName(Lang.as("查看")).setValue(Lang.as("明细"));
            // The link carries only the technician code. technicianDetail reads it through
            // jspPage.getValue and applies it after readAll, so the detail search form cannot
            // change it.
            opera.createUrl((record, url) -> {
                url.setSite("TSchProcCost.technicianDetail");
                url.putParam("code", record.getString("Technician_"));
            });

            // 实现手机界面的自适应浏览
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(opera).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Summary by operator. Search_WatchStaff returns totals per operator, and each row links to
     * staffDetail with the operator code as watchStaff. The toolbar also links to
     * watchStaffDetail, which lists report lines for any operator.
     */
    public IPage statsByWatchStaff() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", Lang.as("加工费统计"));
        header.setPageTitle(Lang.as("作业员统计"));

        // 工具栏
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("当前统计为作业员统计"));

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost.statsByWatchStaff")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");// 清除隐藏域相邻的空格
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 搜索窗口
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.statsByWatchStaff");

            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            // 作业员输入
            CodeNameField fdWatchStaff = new CodeNameField(search, Lang.as("作业员"), "WatchStaff_");
            fdWatchStaff.setDialog("showDepartmentDialog");
            fdWatchStaff.setPlaceholder(Lang.as("点击选择获取作业员"));

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The WatchStaff_ picker value in search.current() is the operator filter for the
            // service.
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_WatchStaff.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("作业员"), "WatchStaffName_", 6);
            var col2 = new DoubleField(grid, Lang.as("总生产量"), "Num_", 3);
            var col3 = new DoubleField(grid, Lang.as("总加工费"), "Amount_", 3);
            var opera = new OperaField(grid).setName(Lang.as("查看")).setValue(Lang.as("明细"));
            // staffDetail reads watchStaff through jspPage.getValue and forces it into the query
            // after readAll.
            opera.createUrl((record, url) -> {
                url.setSite("TSchProcCost.staffDetail");
                url.putParam("watchStaff", record.getString("WatchStaff_"));
            });

            // 设置工具条的内容
            var section2 = new UISheetUrl(toolbar);
            // This toolbar link carries no parameters, so watchStaffDetail opens with its own
            // saved or default search.
            section2.addUrl().setSite("TSchProcCost.watchStaffDetail").setName(Lang.as("员工生产统计"));

            // 实现手机界面的自适应浏览
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(opera).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Report lines searched by date range, department, process, product text and operator text.
     * Search runs through the watchStaffDetail service and shows quantity and amount totals.
     * Unlike staffDetail, no operator is fixed from a link; the operator is typed into
     * SearchWatchStaff.
     */
    public IPage watchStaffDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", Lang.as("加工费统计"));
        header.addLeftMenu("TSchProcCost.statsByWatchStaff", Lang.as("作业员统计"));
        header.setPageTitle(Lang.as("员工生产统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按作业员查询报工明细"));

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost.watchStaffDetail")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });

            // 搜索窗口
            var search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.watchStaffDetail");

            var fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("报工部门"), "DeptCode_");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setPlaceholder(Lang.as("点击选择获取部门"));

            var fdProc = new CodeNameField(search, Lang.as("制程查询"), "ProcCode_");
            fdProc.setDialog("showBOMProcessDialogDialog");
            fdProc.setPlaceholder(Lang.as("点击选择获取制程"));

            // 输入查询的商品
            var fdSearchText = new StringField(search, Lang.as("商品查询"), "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(search, Lang.as("作业员"), "SearchWatchStaff");

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The search row is sent as is. SearchText_ and SearchWatchStaff travel with the other
            // fields for the service to interpret.
            ServiceSign svr = ManufactureServices.TAppProcDepute.watchStaffDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            DateField col0 = new DateField(grid, Lang.as("报工日期"), "TBDate_");
            StringField col1 = new StringField(grid, Lang.as("报工单位"), "DeptName_", 5);
            StringField col2 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "OutNum_");
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "Amount_");
            StringField col8 = new StringField(grid, Lang.as("作业员"), "WatchStaffName", 4);

            // 实现手机界面的自适应浏览
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col0, col8).setTable(true);
            }

            // Totals cover every returned row, and so are limited by MaxRecord_ (500 by default)
            // like the grid.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OutNum_", "Amount_").run();
            var section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            new StrongItem(section3).setName(Lang.as("总数量")).setValue(sum.getDouble("OutNum_"));
            new StrongItem(section3).setName(Lang.as("总金额")).setValue(sum.getDouble("Amount_"));

            // The export link passes the service id and export key from this call to
            // exportWatchStaffDetaill.
            var section4 = new UISheetExportUrl(toolbar);
            var url = section4.addUrl();
            url.setName(Lang.as("导出到XLS档")).setSite("TSchProcCost.exportWatchStaffDetaill");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues the export for the operator-detail page.
     */
    public IPage exportWatchStaffDetaill() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost", "TSchProcCost.exportWatchStaffDetaill");
    }

    /**
     * Report lines for one technician, whose code arrives as "code" from statsByTechnician. The
     * dates are reset to the current month on every visit, and the technician is shown read-only.
     * The service receives the code as Technician_ whatever the form holds, and the toolbar shows
     * quantity and amount totals.
     */
    public IPage technicianDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", Lang.as("加工费统计"));
        header.addLeftMenu("TSchProcCost.statsByTechnician", Lang.as("技术员统计"));
        header.setPageTitle(Lang.as("技术员明细"));

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost.technicianDetail")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");// 清除隐藏域相邻的空格
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // Read before the search form is built, so the code is available both for the display
            // name and for the service filter set after readAll.
            String code = jspPage.getValue(buff, "code");
            // 搜索窗口
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.technicianDetail");

            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // The month defaults are written to the buffer as well as the form row on every
            // request, so a previously stored range is replaced each time. Submitted dates read by
            // readAll afterwards can still change them.
            search.getBuffer().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());
            search.getBuffer().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            // 报工单位
            CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("报工单位"), "DeptCode_");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setPlaceholder(Lang.as("点击选择报工单位"));

            // Loads a batch lookup of DeptEntity records for the current context. It is used once
            // below to turn the code into a display name.
            var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

            StringField fdWatchStaff = new StringField(search, Lang.as("技术员"), "TechnicianName_");
            fdWatchStaff.setReadonly(true);
            // The resolved name is shown in a read-only field and also stored in the buffer, so
            // the form displays it even though the user cannot edit it.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, code);
            search.current().setValue(fdWatchStaff.getField(), deptName);
            search.getBuffer().setValue(fdWatchStaff.getField(), deptName);

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // setValue on the current row returns that row, so the technician code from the link
            // overrides anything read into Technician_ and the row itself is sent to
            // Search_TechnicianDetail.
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_TechnicianDetail.callLocal(this,
                    search.current().setValue("Technician_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The grid is placed inside a form with id "form2", not directly in the page content.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("报工单位"), "DeptName_", 4);
            var col2 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            AbstractField col3 = new DateField(grid, Lang.as("报工日期"), "TBDate_");
            AbstractField col4 = new TBLinkField(grid, Lang.as("报工单号"), "TBNo_");
            AbstractField col5 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_", "OrdIt_");
            AbstractField col7 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            AbstractField col8 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            AbstractField col9 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "Amount_", 3);
            AbstractField col12 = new DoubleField(grid, Lang.as("公斤数"), "Kilograms_", 3);
            AbstractField col13 = new DoubleField(grid, Lang.as("小目"), "Num2_", 3);
            AbstractField col15 = new StringField(grid, Lang.as("技术员"), "TechnicianName_", 4);
            AbstractField col16 = new StringField(grid, Lang.as("线材"), "MachineNo_", 4);
            AbstractField col14 = new StringField(grid, Lang.as("作业员"), "WatchStaffName_", 4);

            // 实现手机界面的自适应浏览
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col7);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            }

            // 设置工具条的内容
            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("作业员统计详情"));

            var section2 = new UISheetExportUrl(toolbar);
            var url = section2.addUrl();
            url.setName(Lang.as("导出到XLS档")).setSite("TSchProcCost.technicianDetail_exportExcel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // Sums Num_ and Amount_ over all returned rows. Each total is placed in its own
            // UIComponent inside the totals section, so they render as separate entries.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_").run();
            var section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));

            var line1 = new UIComponent(section3);
            new StrongItem(line1).setName(Lang.as("数量合计")).setValue(sum.getDouble("Num_"));

            var line2 = new UIComponent(section3);
            new StrongItem(line2).setName(Lang.as("金额合计")).setValue(sum.getDouble("Amount_"));

            // Shows and then clears any message left in this page's own buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage technicianDetail_exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.technicianDetail",
                "TSchProcCost.technicianDetail");
    }

    /**
     * Operator detail page with a unit-price change workflow. Footer buttons come from plugins.
     * When any exist, each row gets a checkbox whose value is "TBNo_`It_". A hidden panel collects
     * the new price and a remark, and form2 carries hidden newOriUP and oriUPRemark fields, the
     * parameter names changeOriUP reads.
     */
    public IPage staffDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", Lang.as("加工费统计"));
        header.addLeftMenu("TSchProcCost.statsByWatchStaff", Lang.as("作业员统计"));
        header.setPageTitle(Lang.as("作业员明细"));

        var footer = jspPage.getFooter();
        // Plugin footer buttons must be attached before the grid is built, because the checkbox
        // column below is created only when the footer already has buttons.
        Plugins.attachFooter(this, footer, "staffDetail");

        // The buffer name "TSchProcCost.staffDetail" is also opened by changeOriUP, which leaves
        // its result message here for this page to show.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost.staffDetail")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");// 清除隐藏域相邻的空格
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // The page script holds submitOriUP, which the confirm button in the hidden panel
            // below calls.
            jspPage.addScriptFile("js/make/op/TSchProcCost.js");
            // Hidden panel markup with the new unit price input (NewOriUP_) and a required remark
            // input (Remark_). Labels and the placeholder are localized through Lang.as.
            jspPage.appendContent(html -> {
                html.println("<div id='changeOriUP' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='NewOriUP_' name='NewOriUP_' />",
                        Lang.as("变更单价："));
                html.println("</div>");

                html.println("<div>");
                html.println("%s<input id='Remark_' name='Remark_'",
                        Lang.as("变更备注："));
                html.println("placeholder='%s' required />",
                        Lang.as("请输入变更备注"));
                html.println("</div>");

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitOriUP()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // The operator code comes from the link in statsByWatchStaff and is read before the
            // form is built, so it can be resolved to a name and forced into the query.
            String watchStaff = jspPage.getValue(buff, "watchStaff");
            // 搜索窗口
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.staffDetail");

            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            // 报工单位
            CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("报工单位"), "DeptCode_");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setPlaceholder(Lang.as("点击选择报工单位"));

            var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

            StringField fdWatchStaff = new StringField(search, Lang.as("作业员"), "WatchStaffName_");
            fdWatchStaff.setReadonly(true);
            // The resolved name is written to both the form row and the buffer for the read-only
            // operator field.
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, watchStaff);
            search.current().setValue(fdWatchStaff.getField(), watchDeptName);
            search.getBuffer().setValue(fdWatchStaff.getField(), watchDeptName);

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // WatchStaff_ is set after readAll, so the operator from the link always filters
            // Search_WatchStaffDetail, whatever the form submitted.
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_WatchStaffDetail.callLocal(this,
                    search.current().setValue("WatchStaff_", watchStaff));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // 隐藏域存放变更后的单价与备注
            form2.addHidden("newOriUP", "");
            form2.addHidden("oriUPRemark", "");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = null;
            // 当底部按钮存在的时候
            if (jspPage.getFooter().getButtons().size() != 0) {
                select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                select.createText(((record, html) -> {
                    html.print(
                            "<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                            record.getString("TBNo_"),
                            record.getString("It_"));
                }));
            }
            AbstractField it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("报工单位"), "DeptName_", 4);
            var col2 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            AbstractField col3 = new DateField(grid, Lang.as("报工日期"), "TBDate_");
            AbstractField col4 = new TBLinkField(grid, Lang.as("报工单号"), "TBNo_");
            AbstractField col5 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_", "OrdIt_");
            AbstractField col7 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            AbstractField col8 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            AbstractField col9 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "Amount_", 3);
            AbstractField col12 = null;
            AbstractField col13 = null;
            AbstractField col15 = null;
            AbstractField col16 = null;
            // The weight, secondary quantity, technician and wire columns are created only when OP
            // fields are enabled for the corporation; otherwise the variables stay null.
            if (CorpConfig.enableOPFields(this)) {
                col12 = new DoubleField(grid, Lang.as("公斤数"), "Kilograms_", 3);
                col13 = new DoubleField(grid, Lang.as("小目"), "Num2_", 3);
                col15 = new StringField(grid, Lang.as("技术员"), "TechnicianName_", 4);
                col16 = new StringField(grid, Lang.as("线材"), "MachineNo_", 4);
            }
            AbstractField col14 = new StringField(grid, Lang.as("作业员"), "WatchStaffName_", 4);

            // 实现手机界面的自适应浏览
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col7);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            }

            // 设置工具条的内容
            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("作业员统计详情"));

            var section2 = new UISheetExportUrl(toolbar);
            var url = section2.addUrl();
            url.setName(Lang.as("导出到XLS档")).setSite("TSchProcCost.staffDetail_exportExcel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // Totals of Num_ and Amount_ over every returned row, each shown in its own line
            // within the totals section.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_").run();
            var section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));

            var line1 = new UIComponent(section3);
            new StrongItem(line1).setName(Lang.as("数量合计")).setValue(sum.getDouble("Num_"));

            var line2 = new UIComponent(section3);
            new StrongItem(line2).setName(Lang.as("金额合计")).setValue(sum.getDouble("Amount_"));

            // Shows the result left by changeOriUP, then clears it so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the export for the operator detail page.
     */
    public IPage staffDetail_exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.staffDetail",
                "TSchProcCost.staffDetail");
    }

    // 修改单价
    public IPage changeOriUP() {
        // Opens staffDetail's buffer so the message written here is the one staffDetail shows and
        // clears after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost.staffDetail")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要变更单价的记录！"));
                return new RedirectPage(this, "TSchProcCost.staffDetail");
            }

            // A missing or non-numeric price becomes 0. For example, "12.5" gives 12.5 and "abc"
            // gives 0.
            double oriUP = Utils.strToDoubleDef(getRequest().getParameter("newOriUP"), 0);
            String remark = getRequest().getParameter("oriUPRemark");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OriUP_", oriUP).setValue("Remark_", remark);

            // Each checkbox value, such as "WK001`3", becomes one row with TBNo_ "WK001" and It_
            // "3".
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }

            // Success or failure is only recorded as the buffer message; either way the request
            // ends with the same redirect.
            var svr = ManufactureServices.TAppProcDepute.changeOriUP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("变更单价执行完成！"));
            }
        }

        return new RedirectPage(this, "TSchProcCost.staffDetail");
    }

    // 线别汇总
    public IPage lineCost() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", Lang.as("加工费统计"));
        header.setPageTitle(Lang.as("线别汇总"));

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");// 清除隐藏域相邻的空格
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // The process code is taken through jspPage.getValue on the shared buffer.
            // lineCostDetail later reads procCode straight from that buffer instead of from its
            // own URL.
            String procCode = jspPage.getValue(buff, "procCode");
            // 搜索窗口
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.lineCost");

            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            // The field name "deptCode" matches the parameter sent by the main page's link and by
            // lineCostDetail's back link, so readAll can fill it from those URLs.
            var fdDeptCode = new CodeNameField(search, Lang.as("派工部门"), "deptCode");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setPlaceholder(Lang.as("点击选择派工部门"));

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            // The process name is display-only. It comes from the link parameter and is made
            // read-only, and the filter that takes effect is procCode.
            var fdProcName = new StringField(search, Lang.as("制程名称"), "procName");
            fdProcName.setValue(jspPage.getValue(buff, "procName")).setReadonly(true);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // Read after readAll so it reflects the submitted or linked department.
            String deptCode = fdDeptCode.getString();
            if ("18402016".equals(this.getUserCode())) {
                deptCode = "100500011004";
            }

            // ProcCode_ is always set from procCode, even when empty, unlike the main page, which
            // adds it only when non-empty. DeptCode_ is added only when a department is present.
            var head = new DataRow();
            head.copyValues(search.current());
            head.setValue("ProcCode_", procCode);
            if (!"".equals(deptCode)) {
                head.setValue("DeptCode_", deptCode);
            }

            // 子系统 service
            var svr = ManufactureServices.TAppProcDepute.Search_LineCost.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("派工部门"), "DeptName_", 4).setShortName("");
            var col2 = new DoubleField(grid, Lang.as("总生产量"), "Num_", 3);
            var col3 = new DoubleField(grid, Lang.as("总加工费"), "Amount_", 3);
            var opera = new OperaField(grid).setName(Lang.as("线别汇总"));
            // The link passes only the department. lineCostDetail takes the process from the
            // shared buffer and its dates from its own search form.
            opera.setShortName("").createUrl((record, url) -> {
                url.setSite("TSchProcCost.lineCostDetail");
                url.putParam("planDeptCode", record.getString("DeptCode_"));
            });

            // 实现手机界面的自适应浏览
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            // Blanks the stored department display name in the shared buffer.
            buff.setValue("planDeptCode_name", "");
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TSchProcCost.lineCost");
            var section = new UISheetExportUrl(toolbar);
            var url = section.addUrl();
            url.setName(Lang.as("导出到XLS档")).setSite("TSchProcCost.lineCost_exportExcel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 展示错误消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues the export for the line summary, passing its page id, the main page id and this
     * action id.
     */
    public IPage lineCost_exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.lineCost",
                "TSchProcCost", "TSchProcCost.lineCost_exportExcel");
    }

    /**
     * Line detail with bulk price update. The footer's check-all controls the "items" checkboxes,
     * and its button submits form2 to updateOriUP. The search fields have their own names
     * (dateFrom, dateTo, planDeptCode), so the service head is built field by field, not copied.
     * The process comes from the shared buffer.
     */
    public IPage lineCostDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", Lang.as("加工费统计"));

        var footer = jspPage.getFooter();
        // Check-all targets the checkbox name "items", the same name the select column writes and
        // updateOriUP reads.
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("更新单价"), "javascript:submitForm('form2')");

        // Same shared buffer as execute, lineCost and updateOriUP. procCode and the messages
        // written by updateOriUP are read from it.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");// 清除隐藏域相邻的空格
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 搜索窗口
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.lineCostDetail");

            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            var fdDeptCode = new CodeNameField(search, Lang.as("派工部门"), "planDeptCode");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setPlaceholder(Lang.as("点击选择派工部门"));

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            String deptCode = fdDeptCode.getString();
            // The back link to lineCost passes the department in the deptCode parameter, which is
            // the name of lineCost's department field. It is added only after readAll, when the
            // chosen department is known.
            header.addLeftMenu("TSchProcCost.lineCost?deptCode=" + deptCode, Lang.as("线别汇总"));
            header.setPageTitle(Lang.as("线别明细"));

            // The head maps the form's dateFrom and dateTo onto the service's TBDate_From and
            // TBDate_To. MaxRecord_ falls back to 500 when the field cannot be read as an integer.
            var head = new DataRow();
            head.setValue("TBDate_From", fdDateFrom.getDate());
            head.setValue("TBDate_To", fdDateTo.getDate());
            // The process filter is whatever procCode lineCost last stored in the shared buffer.
            // If lineCost has not set it, the value is empty.
            head.setValue("ProcCode_", buff.getString("procCode"));
            head.setValue("MaxRecord_", fdMaxRecord.getInt(500));
            if (!"".equals(deptCode)) {
                head.setValue("DeptCode_", deptCode);
            }

            // 子系统 service
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_LineCostDetail.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            var form2 = new UIForm(jspPage.getContent());
            // Submitting form2 posts the checked items to updateOriUP.
            form2.setAction("TSchProcCost.updateOriUP");
            form2.setId("form2");
            var grid = jspPage.createGrid(form2, dataOut);
            var fdSelect = new StringField(grid, Lang.as("选择"), "select", 2).setAlign("center");
            fdSelect.setShortName("").createText(((record, html) -> {
                // Six backtick-separated parts in the order ProcCode_, PartCode_, DeptCode_, Num_,
                // TBNo_, It_, which updateOriUP reads by position. Example:
                // "P01`A100`D1`25.0`WK001`2", where Num_ printed from a double appears as 25.0.
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s`%s`%s`%s\"/>",
                        record.getString("ProcCode_"),
                        record.getString("PartCode_"),
                        record.getString("DeptCode_"),
                        record.getDouble("Num_"),
                        record.getString("TBNo_"),
                        record.getString("It_"));
            }));
            AbstractField it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("报工部门"), "DeptName_", 4);
            var col18 = new StringField(grid, Lang.as("转至部门"), "TakeDeptName_", 4);
            var col2 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            AbstractField col3 = new DateField(grid, Lang.as("报工日期"), "TBDate_");

            DateField col21 = null;
            StringField col22 = null;
            // Dispatch date and management number columns appear only for one specific corporation
            // number.
            if ("214011".equals(this.getCorpNo())) {
                col21 = new DateField(grid, Lang.as("派工日期"), "WKDate_");
                col22 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            }

            AbstractField col4 = new TBLinkField(grid, Lang.as("报工单号"), "TBNo_");
            AbstractField col5 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_", "OrdIt_");
            AbstractField col7 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col7.setShortName("");
            AbstractField col8 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            AbstractField col9 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "Amount_", 3);

            AbstractField col19 = null;
            AbstractField col20 = null;
            AbstractField col23 = null;
            // Dispatch quantity, overdue days and overdue amount columns are also limited to that
            // same corporation number.
            if ("214011".equals(this.getCorpNo())) {
                col23 = new DoubleField(grid, Lang.as("派工数量"), "WKNum_", 3);
                col19 = new DoubleField(grid, Lang.as("逾期天数"), "OverDays_", 3);
                col20 = new DoubleField(grid, Lang.as("逾期金额"), "OverAmount", 3);
            }

            AbstractField col12 = null;
            AbstractField col13 = null;
            AbstractField col14 = null;
            AbstractField col15 = null;
            AbstractField col16 = null;
            if (CorpConfig.enableOPFields(this)) {
                col12 = new DoubleField(grid, Lang.as("公斤数"), "Kilograms_", 3);
                col13 = new DoubleField(grid, Lang.as("小目"), "Num2_", 3);
                col14 = new StringField(grid, Lang.as("作业员"), "WatchStaffName_", 3);
                col15 = new StringField(grid, Lang.as("技术员"), "TechnicianName_", 3);
                col16 = new StringField(grid, Lang.as("线材"), "MachineNo_", 3);
            }

            // 实现手机界面的自适应浏览
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col7);
                grid.addLine().addItem(col1, col18).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                // The phone lines for the optional columns repeat the same conditions used when
                // creating them, so only created fields are placed.
                if (CorpConfig.enableOPFields(this)) {
                    grid.addLine().addItem(col12, col13).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                    grid.addLine().addItem(col15, col16).setTable(true);
                }
                if ("214011".equals(this.getCorpNo())) {
                    grid.addLine().addItem(col21, col22, col23).setTable(true);
                    grid.addLine().addItem(col19, col20).setTable(true);
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TSchProcCost.lineCostDetail");
            var section2 = new UISheetExportUrl(toolbar);
            var url = section2.addUrl();
            url.setName(Lang.as("导出到XLS档")).setSite("TSchProcCost.lineCostDetail_exportExcel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // first() moves the cursor back to the first row before fetch() walks every row, so
            // the total covers all rows whatever position earlier code left. Example: amounts 100,
            // 50.5 and 0 give 150.5.
            double amount = 0d;
            dataOut.first();
            while (dataOut.fetch()) {
                amount += dataOut.getDouble("Amount_");
            }

            var section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            new StrongItem(section3).setName(Lang.as("总金额")).setValue(amount);
            // After the built-in total, every lineCostDetail plugin and then
            // Plugins.attachDataTotal can add their own totals to the same section, using the full
            // dataOut.
            PluginFactory.getPlugins(this, Plugin_TSchProcCost_lineCostDetail.class)
                    .forEach(item -> item.lineCostDetail_attachDataTotal(section3, dataOut));
            Plugins.attachDataTotal(this, section3, dataOut, "lineCostDetail");

            // Shows the outcome message left by updateOriUP, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the export for the line detail, passing its page id, the main page id and this action
     * id.
     */
    public IPage lineCostDetail_exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.lineCostDetail",
                "TSchProcCost", "TSchProcCost.lineCostDetail_exportExcel");
    }

    /**
     * Extension point for extra totals on the line detail page. Every implementation receives the
     * totals section and the full result set.
     */
    public interface Plugin_TSchProcCost_lineCostDetail extends Plugin {
        void lineCostDetail_attachDataTotal(UISheetLine section, DataSet ds);
    }

    // 更新单价
    public IPage updateOriUP() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost")) {
            String[] items = getRequest().getParameterValues("items");
            // With no box checked, the service is not called. Only the prompt is stored before
            // redirecting.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要更新单价的报工明细！"));
                return new RedirectPage(this, "TSchProcCost.lineCostDetail");
            }

            DataSet dataIn = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("ProcCode_", arr[0]);
                dataIn.setValue("PartCode_", arr[1]);
                dataIn.setValue("DeptCode_", arr[2]);
                // The quantity is parsed back from its text form. "25.0" gives 25.0, and
                // non-numeric text gives 0.
                dataIn.setValue("Num_", Utils.strToDoubleDef(arr[3], 0d));
                dataIn.setValue("TBNo_", arr[4]);
                dataIn.setValue("It_", arr[5]);
            }

            // Either outcome ends with the same redirect; only the stored message differs.
            ServiceSign svr = ManufactureServices.TAppProcDepute.updateOriUP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("更新单价完成！"));
            }
        }
        return new RedirectPage(this, "TSchProcCost.lineCostDetail");
    }

    /**
     * Scrap statistics page. It filters by report dates, department, incoming-goods dates,
     * management number, product text and process, and calls TAppProcDepute.searchSrcap through a
     * LocalService addressed by name instead of a ManufactureServices sign. The grid shows
     * dispatch, return, incoming, scrap and loss quantities with prices and overdue figures.
     */
    public IPage searchSrcap() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", Lang.as("加工费统计"));
        header.setPageTitle(Lang.as("电镀报废统计"));

        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("电镀报废统计"));

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TSchProcCost.searchSrcap")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });

            // 搜索窗口
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.searchSrcap");

            var fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // 设置默认值为上个月的月初
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1).toMonthBof());

            var fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            // 部门
            var fdDeptCode = new CodeNameField(search, Lang.as("部门名称"), "DeptCode_");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setPlaceholder(Lang.as("点击选择获取部门"));

            // The incoming-goods dates are neither required nor defaulted, so they stay empty
            // unless the user enters them.
            var fdOutDateFrom = new DateField(search, Lang.as("来货起始"), "OPDate_From");
            fdOutDateFrom.setPlaceholder("yyyy-MM-dd");
            fdOutDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");

            var fdOutDateTo = new DateField(search, Lang.as("来货截止"), "OPDate_To");
            fdOutDateTo.setPlaceholder("yyyy-MM-dd");
            fdOutDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");

            new StringField(search, Lang.as("管理编号"), "ManageNo_");

            // 输入查询的商品
            var fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);

            // 制程
            var fdProc = new CodeNameField(search, Lang.as("制程查询"), "ProcCode_");
            fdProc.setDialog("showBOMProcessDialogDialog");
            fdProc.setPlaceholder(Lang.as("点击选择获取制程"));

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            // 查询数据
            LocalService svr = new LocalService(this, "TAppProcDepute.searchSrcap");
            // The whole search row becomes the service head, so every field name above is sent as
            // written.
            svr.dataIn().head().copyValues(search.current());
            // exec returns false on failure. The page then shows the service message and stops
            // before building the grid.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            var col2 = new StringField(grid, Lang.as("派工单号"), "TBNo_", 5);
            var col3 = new DateField(grid, Lang.as("派工日期"), "TBDate_");
            var col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("").setWidth(8);

            var col5 = new DoubleField(grid, Lang.as("派工"), "Num_", 3);
            var col6 = new DoubleField(grid, Lang.as("退料"), "BackNum_", 3);

            var col14 = new DateField(grid, Lang.as("来货日期"), "OPDate_");
            var col15 = new TBLinkField(grid, Lang.as("来货单号"), "OPNo_");
            var col7 = new DoubleField(grid, Lang.as("来货"), "OutNum_", 3);

            var col16 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            var col17 = new DoubleField(grid, Lang.as("金额"), "Amount_", 3);

            var col8 = new DoubleField(grid, Lang.as("报废"), "SrcapNum_", 3);
            // These headers are literal text with an HTML line break and are not passed through
            // Lang.as.
            var col9 = new DoubleField(grid, "实际<br/>损耗", "LoseNum_", 3);
            var col10 = new DoubleField(grid, "允许<br/>损耗", "AvaiNum_", 3);
            var col11 = new DoubleField(grid, "应扣<br/>损耗", "ReduceNum_", 3);

            var col18 = new DoubleField(grid, "素材<br/>单价", "InUP_", 3);

            var col19 = new DoubleField(grid, "电镀<br/>用时", "UseDay", 3);

            var col20 = new DoubleField(grid, "逾期<br/>天数", "OverDays_", 3);
            var col21 = new DoubleField(grid, "逾期<br/>金额", "OverAmount", 3);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16, col17).setTable(true);
                grid.addLine().addItem(col18, col19).setTable(true);
                grid.addLine().addItem(col20, col21).setTable(true);
            }

            var section2 = new UISheetExportUrl(toolbar);
            var url = section2.addUrl();
            url.setName(Lang.as("导出到XLS")).setSite("TSchProcCost.exportSrcap");
            // This LocalService supplies its name through service() where the other pages pass a
            // ServiceSign id. Together with the export key, it lets exportSrcap queue the same
            // query.
            url.putParam("service", svr.service());
            url.putParam("exportKey", svr.getExportKey());

            // 展示错误消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues the export for the scrap page.
     */
    public IPage exportSrcap() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.searchSrcap",
                "TSchProcCost.exportSrcap");
    }

    /**
     * Every function id is handed to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
