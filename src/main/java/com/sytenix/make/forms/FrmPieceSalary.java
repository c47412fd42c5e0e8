/*
 * Serves the piece-rate salary report pages: a summary per employee and month, a detail page of
 * individual records, a rate-limited recalculation action and an Excel export. execute and detail
 * each read search conditions into a DataRow bound to a per-user MemoryBuffer. Each then calls a
 * SvrPieceSalary service locally and renders the returned DataSet as card blocks on phones or as a
 * grid elsewhere, with a salary total on the toolbar. Summary rows link to detail with
 * staff_code_, staff_name_ and ym_. recalculate and detail share the buffer named
 * "FrmPieceSalary.detail": recalculate stores a message there and redirects, and detail shows that
 * message once and then clears it.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Prototype scope makes Spring build a fresh instance of this form on every lookup rather than
 * sharing one instance.
 */
@Webform(module = "hr", name = "计件薪资结算汇总", group = MenuGroupEnum.管理报表)
@Permission("hr.report.salary.compute")
@Component
@Scope("prototype")
public class FrmPieceSalary extends CustomForm {

    /**
     * Builds the summary page, which is the default submenu entry, and calls the search service
     * with the year-month range from the form.
     */
    @Submenu(order = 0, subname = "汇总", parent = "")
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("计件薪资结算汇总"));
        UIToolbar toolBar = jspPage.getToolBar();

        // The buffer is opened with the user code and the name "FrmPieceSalary", which keeps it
        // apart from the detail page's buffer. try-with-resources closes it before the page is
        // returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPieceSalary")) {
            DataRow dataRow = new DataRow();
            FastDate date = new FastDate();
            // Both bounds start at the current year-month before the form reads buffered or
            // submitted values, so this month is the fallback range.
            dataRow.setValue("start_ym_", date.getYearMonth());
            dataRow.setValue("end_ym_", date.getYearMonth());
            // 查询条件和buff绑定
            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);
            form.templateId(FrmPieceSalary.class.getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = form.defaultStyle();
            // 搜索条件
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getCodeName(Lang.as("员工姓名"), "staff_code_",
                    DialogConfig.showstaffSupDialog())));
            form.addBlock(
                    style.getNumber(Lang.as("起始年月"), "start_ym_").dialog(DialogConfig.showYMDialog()).required(true)).display(0);
            form.addBlock(
                    style.getNumber(Lang.as("截止年月"), "end_ym_").dialog(DialogConfig.showYMDialog()).required(true)).display(0);

            form.loadConfig(this);
            // readAll runs after every block is added and the config is loaded. The dataRow it
            // fills becomes the input of the search service.
            form.readAll(getRequest(), "submit");

            ServiceSign svr = ManufactureServices.SvrPieceSalary.search.callLocal(this, form.dataRow());
            // When the service fails, only the message is returned, and no chunk, grid or total is
            // built.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // Phones get stacked card blocks, and other clients get a configurable grid. Both show
            // ym_, staff_name_, salary_ and create_name_ from the same dataOut, plus a link to the
            // detail page.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString(Lang.as("年月"), "ym_"));
                // The link lambda reads staff_code_, staff_name_ and ym_ from dataOut's current
                // record when it is called, not when it is defined. Its values therefore depend on
                // which record dataOut is positioned on at that moment.
                block1.slot2(blockStyle.getOpera(() -> {
                    UIUrl url = new UIUrl();
                    url.setSite("FrmPieceSalary.detail").putParam("staff_code_", dataOut.getString("staff_code_"))
                            .putParam("staff_name_", dataOut.getString("staff_name_")).putParam("ym_", dataOut.getString("ym_"));

                    return url.getHref();
                }));
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("员工姓名"), "staff_name_"));
                block11.slot1(blockStyle.getRowNumber(Lang.as("薪资"), "salary_"));
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(blockStyle.getRowString(Lang.as("创建人员"), "create_name_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.templateId(FrmPieceSalary.class.getSimpleName() + "_detail_grid");
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getNumber(Lang.as("年月"), "ym_", 5));
                grid.addBlock(gridStyle.getString(Lang.as("员工姓名"), "staff_name_", 5));
                grid.addBlock(gridStyle.getNumber(Lang.as("薪资"), "salary_", 5));
                grid.addBlock(gridStyle.getString(Lang.as("创建人员"), "create_name_", 6));
                // The grid registers the same detail link as the phone card, here as the url
                // callback of the operation column.
                grid.addBlock(gridStyle.getOpera(5)).onCallback("url", () -> {
                    UIUrl url = new UIUrl();
                    url.setSite("FrmPieceSalary.detail").putParam("staff_code_", dataOut.getString("staff_code_"))
                            .putParam("staff_name_", dataOut.getString("staff_name_")).putParam("ym_", dataOut.getString("ym_"));
                    return url.getHref();
                }).display(0);
                grid.loadConfig(this);
            }

            // The total sums salary_ over all records the service returned, and it appears on the
            // toolbar for both layouts.
            SumRecord sumRecord = new SumRecord(dataOut);
            sumRecord.addField("salary_").run();
            UISheetLine sheetHelp = new UISheetLine(toolBar);
            sheetHelp.setCaption(Lang.as("数据合计"));
            new StrongItem(sheetHelp).setName(Lang.as("总薪资")).setValue(
                    sumRecord.getDouble("salary_"));
        }
        return jspPage;
    }

    /**
     * Builds the detail page for one employee and one month, offers a recalculate button, and
     * shows any message left by recalculate.
     */
    @Submenu(order = 1, subname = "明细", parent = "")
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("计件薪资结算明细"));
        header.addLeftMenu("FrmPieceSalary", Lang.as("计件薪资结算汇总"));
        UIToolbar toolBar = jspPage.getToolBar();
        UIFooter footer = jspPage.getFooter();

        // The button posts form1 to FrmPieceSalary.recalculate, which takes start_time_ and
        // end_time_ from the submitted parameters.
        footer.addButton(Lang.as("重新计算"),
                "javascript:submitForm('form1','','FrmPieceSalary.recalculate')");
        // recalculate opens this same buffer name and writes a one-time message into it before
        // redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPieceSalary.detail")) {
            // Staff code and name are looked up through this page's buffer, and they fill the
            // read-only staff field below.
            String staffCode = jspPage.getValue(buff, "staff_code_");
            String staffName = jspPage.getValue(buff, "staff_name_");

            // ym_ normally arrives from a summary link. Without it the current date is used, so
            // the range falls on the current month.
            String ym = getRequest().getParameter("ym_");
            FastDate date;
            if (!Utils.isEmpty(ym)) {
                date = new FastDate(ym);
            } else {
                date = new FastDate();
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataRow = new DataRow();
            // Both range bounds come from the month of date, whether date came from ym_ or from
            // today.
            dataRow.setValue("start_time_", date.toMonthBof());
            dataRow.setValue("end_time_", date.toMonthEof().toFastDate());
            dataRow.setValue("staff_code_", staffCode);
            dataRow.setValue("staff_name_", staffName);
            dataRow.setValue("staff_code__name", staffName);
            search.dataRow(dataRow);
            search.buffer(buff);
            search.strict(false);
            // Phones use the _detail_search template, with the department and product fields
            // hidden by default. Other clients switch to _detail_search_pc, where those fields can
            // be chosen for display. The staff field is forced visible either way.
            int display = ViewDisplay.默认隐藏.ordinal();
            // phone search
            search.templateId(this.getClass().getSimpleName() + "_detail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                // pc search
                search.templateId(this.getClass().getSimpleName() + "_detail_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // 搜索条件
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getDateRange(Lang.as("日期范围"), "start_time_", "end_time_").required(true)));
            // All three code-name conditions are marked read-only, so staff, department and
            // product come from the page state rather than from typing.
            search.addBlock(style.getCodeName(Lang.as("员工姓名"), "staff_code_", DialogConfig.showstaffSupDialog()).readonly(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName(Lang.as("部门名称"), "dept_code_", DialogConfig.showDepartmentDialog()).readonly(true))
                    .display(display);
            search.addBlock(style.getCodeName(Lang.as("商品名称"), "part_code_", DialogConfig.showProductDialog()).readonly(true))
                    .display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = ManufactureServices.SvrPieceSalary.searchDetail.callLocal(this, search.dataRow());
            // A failure returns before the buffer's msg is read. Any pending recalculation message
            // stays stored until a later successful load shows it.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();

            UIForm detailForm = new UIForm(jspPage.getContent());
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(detailForm);
                ScrollMutiPage muti = new ScrollMutiPage();
                // Phone cards scroll in pages of 50 records. The PC grid at the else branch uses
                // FlipMutiPage paging instead.
                muti.setPageSize(50);
                chunk.setPage(muti);
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString(Lang.as("日期"), "date_"));
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getTBLinkField(Lang.as("报工单号"), "tb_no_").row());
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot1(blockStyle.getRowString(Lang.as("部门名称"), "dept_name_"));
                block2.slot0(blockStyle.getRowString(Lang.as("员工姓名"), "staff_name_"));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(
                        chunkStyle.getDescSpecField(dataOut, Lang.as("商品名称"), "descSpec", "part_code_")
                                .row());
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot1(blockStyle.getRowNumber(Lang.as("单价"), "ori_up_"));
                block4.slot0(blockStyle.getRowNumber(Lang.as("数量"), "num_"));
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot1(blockStyle.getRowNumber(Lang.as("薪资"), "salary_"));
                block5.slot0(blockStyle.getRowNumber(Lang.as("职位系数"), "post_coefficient_"));
                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot1(blockStyle.getRowNumber(Lang.as("合格系数"), "qualitya_"));
                block6.slot0(blockStyle.getRowNumber(Lang.as("让步系数"), "qualityb_"));
                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                block7.slot1(blockStyle.getRowNumber(Lang.as("不合格系数"), "qualityc_"));
                block7.slot0(blockStyle.getRowNumber(Lang.as("产能系数"), "flow_capacity_"));
            } else {
                DataGrid grid = new DataGrid(detailForm).setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid).setAlign("center");
                new StringField(grid, Lang.as("日期"), "date_", 5);
                new TBLinkField(grid, Lang.as("报工单号"), "tb_no_");
                new StringField(grid, Lang.as("部门名称"), "dept_name_", 5);
                new StringField(grid, Lang.as("员工姓名"), "staff_name_", 5);
                new DescSpecField(grid, Lang.as("商品名称"), "part_code_");

                new DoubleField(grid, Lang.as("单价"), "ori_up_");
                new DoubleField(grid, Lang.as("数量"), "num_");
                new DoubleField(grid, Lang.as("薪资"), "salary_");

                new DoubleField(grid, Lang.as("职位系数"), "post_coefficient_");
                new DoubleField(grid, Lang.as("合格系数"), "qualitya_");
                new DoubleField(grid, Lang.as("让步系数"), "qualityb_");
                new DoubleField(grid, Lang.as("不合格系数"), "qualityc_");
                new DoubleField(grid, Lang.as("产能系数"), "flow_capacity_");
            }


            // The total covers every record in dataOut, not only the page that the paged views
            // currently show.
            SumRecord sumRecord = new SumRecord(dataOut);
            sumRecord.addField("salary_").run();
            UISheetLine sheetHelp = new UISheetLine(toolBar);
            sheetHelp.setCaption(Lang.as("数据合计"));
            new StrongItem(sheetHelp).setName(Lang.as("总薪资")).setValue(
                    sumRecord.getDouble("salary_"));
            // The export link carries this search's service id and export key, so it exists only
            // after searchDetail has succeeded.
            new UISheetExportUrl(toolBar).addUrl().setSite("FrmPieceSalary.exportExcel").setName(Lang.as("导出到excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // msg is written by recalculate. It is shown once and then blanked, so reloading the
            // page does not repeat it.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Starts a salary recalculation for the submitted date range, allowing at most one start per
     * lock period, then always redirects back to the detail page.
     */
    public IPage recalculate() {
        // Both bounds are taken directly from the request and passed unchanged to the service. No
        // default is applied if either one is missing.
        String startTime = getRequest().getParameter("start_time_");
        String endTime = getRequest().getParameter("end_time_");
        // The detail page's buffer provides both the place for the result message and the Redis
        // lock key, buff.getKey().
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPieceSalary.detail"); Redis redis = JedisFactory.getRedis()) {
            // 10分钟内只允许重新计算一次
            if (!redis.setnx(buff.getKey(), "lock")) {
                buff.setValue("msg", Lang.as("每10分钟只能点1次"));
                return new RedirectPage(this, "FrmPieceSalary.detail");
            }
            // The lock expires after 600 seconds, which is 10 minutes, and after that setnx can
            // succeed again. Only the caller that created the lock sets its expiry, so refused
            // clicks do not extend the window.
            redis.expire(buff.getKey(), 600L);

            ServiceSign svr = ManufactureServices.SvrPieceSalary.recalculate
                    .callLocal(this, DataRow.of("start_time_", startTime, "end_time_", endTime));
            // Either the service error or a "recalculating" notice goes into the buffer. The lock
            // is not removed on failure, so a retry still waits out the remaining time.
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("重新计算中，请等待"));
            return new RedirectPage(this, "FrmPieceSalary.detail");
        }
    }

    /**
     * Passes the detail page and this method's names to ExportExcelQueue, which produces the file
     * from the link's parameters.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPieceSalary.detail", "FrmPieceSalary.exportExcel");
    }

    /**
     * Hands every funcId to CustomForm's default dispatch, because this form defines no functions
     * of its own.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
