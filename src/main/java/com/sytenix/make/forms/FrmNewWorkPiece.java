/*
 * Runs the pages and AJAX endpoints for employee piece-work sheets. They cover listing sheets,
 * creating a sheet from chosen order lines, editing its lines and its employees, wage summaries
 * per employee, and turning checked lines into a work-report sheet. Each public method answers a
 * "FrmNewWorkPiece.<method>" address and builds its view from DataSets returned by SvrNewWorkPiece
 * and related local services. Pages share state through per-user MemoryBuffers named after pages.
 * The "FrmNewWorkPiece.modify" buffer holds the current tbNo, which the edit, save, delete and
 * report endpoints read. Short "msg" texts travel through these buffers across redirects and are
 * shown once, then cleared.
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
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableWorkPieceToOP;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.make.form.Plugins;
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
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.HrServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;

/**
 * Registered as a web form of module TMake and guarded by the make.plan.manage permission.
 * Prototype scope makes Spring create a new instance for each lookup instead of sharing one.
 */
@Webform(module = "TMake", name = "员工计件录入(新)", group = MenuGroupEnum.选购菜单)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmNewWorkPiece extends CustomForm {

    /**
     * Supplies the search-icon URL printed beside each picker in the hidden work-report panel that
     * modify writes into the page.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Sheet list page. It builds a search form, sends its row to SvrNewWorkPiece.search and shows
     * the sheets as cards on phones or as a grid elsewhere. Each sheet number links to modify, and
     * the toolbar shows the summed quantity and amount.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("员工计件录入(新)"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("员工每日生产计件管理"));

        // 底部按钮如下：
        final UIFooter footer = jspPage.getFooter();
        // Starts the creation flow: appendStep1 picks order lines, appendHead creates the sheet,
        // and modify opens it.
        footer.addButton(Lang.as("新增员工计件"), "FrmNewWorkPiece.appendStep1");

        // Per-user buffer named after this list page; it is handed to the search form below and
        // also carries a one-time msg read at the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece")) {
            // 条件查询
            final VuiForm search = new VuiForm(jspPage.getContent());

            // Initial search row. Both date bounds start at today, so a first view lists only
            // today's sheets unless other values are read in. Status_ starts at "-2".
            DataRow dataIn = new DataRow();
            dataIn.setValue("DateFrom_", new FastDate()).setValue("DateTo_", new FastDate())
                .setValue("Status_", "-2");
            search.action("FrmNewWorkPiece").buffer(buff).dataRow(dataIn).strict(false);

            // Phones start with the secondary search blocks hidden and use the "_execute_search"
            // template. Other clients get ViewDisplay.选择显示 and the "_execute_search_pc" template,
            // so each device family keeps its own layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            SsrFormStyleExtends formStyle2 = new SsrFormStyleExtends();

            // 查询按钮
            search.addBlock(formStyle2.getCustomSearchButton(formStyle.getString(Lang.as("商品查询"), "SearchText_")));
            search.addBlock(formStyle.getString(Lang.as("单号"), "TBNo_")).display(display);
            // The range is required and must match yyyy-MM-dd, so an empty or free-text date fails
            // on the client before any query runs.
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "DateFrom_", "DateTo_")
                .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));
            // Empty means any shift. "0" and "1" are the codes that the card list and the grid
            // display by position as day and night shift.
            search.addBlock(formStyle.getString(Lang.as("班次"), "Shift_")
                .toMap("", Lang.as("全部"))
                .toMap("0", Lang.as("白班"))
                .toMap("1", Lang.as("夜班"))).display(display);
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())).display(display);

            // All blocks must be added before readAll, because readAll only fills the blocks that
            // already exist; "submit" is the name of the submit parameter it watches.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole search row, with dates, shift, status, sheet number, creator and search
            // text, is the service input. On failure only the message is shown and no list is
            // built.
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phones get stacked card blocks built over dataOut; other clients fall through to a
            // DataGrid with the same fields.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getIt());
                // The link lambda reads TBNo_ from dataOut's current record when each card is
                // rendered, so every card points at its own sheet.
                block3.slot1(chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    // 计件单号超链
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmNewWorkPiece.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("计件日期"), "TBDate_"));
                // toList maps Shift_ by position: 0 shows the first label (day shift), 1 the
                // second (night shift).
                block11.slot1(blockStyle.getRowNumber(Lang.as("班次"), "Shift_")
                    .toList(Lang.as("白班"), Lang.as("夜班")));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getRowNumber(Lang.as("总数量"), "TNum_"));
                block21.slot1(blockStyle.getRowNumber(Lang.as("总金额"), "Amount_"));

                new VuiBlock1101(chunk).slot0(chunkStyle.getUserField(Lang.as("制单人员"), "AppUser_", "AppName_").row());
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                // 序号
                new ItField(grid);

                // 计件单号
                AbstractField col1 = new TBNoField(grid, Lang.as("计件单号"), "TBNo_", "Status_")
                    .setShortName("");
                // Each grid row links to modify with its own TBNo_ as the tbNo parameter, which
                // modify then reads through its buffer.
                col1.createUrl((record, url) -> {
                    url.setSite("FrmNewWorkPiece.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                // 计件日期
                new DateField(grid, Lang.as("计件日期"), "TBDate_");

                // 班次
                RadioField col3 = new RadioField(grid, Lang.as("班次"), "Shift_", 3);
                // Labels are matched to Shift_ values by position: 0 is day shift, 1 is night
                // shift.
                col3.add(Lang.as("白班"), Lang.as("夜班"));

                // 总数量
                new DoubleField(grid, Lang.as("总数量"), "TNum_", 4);
                // 总金额
                new DoubleField(grid, Lang.as("总金额"), "Amount_", 4);

                // 备注
                new StringField(grid, Lang.as("备注"), "Remark_", 10);

                // 制单人员
                new UserField(grid, Lang.as("制单人员"), "AppUser_", "AppName_");
            }

            // Totals run over every record of dataOut, not just the page shown. For example,
            // sheets with TNum_ 10 and 5 give a toolbar quantity of 15.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("TNum_", "Amount_");
            sum.run();

            // 合计项
            UISheetLine section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("TNum_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));

            // 右上角超链接
            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Links to the line-detail and per-employee summary pages. Plugins.attachMenu may add
            // further links registered for the "execute" entry.
            section3.addUrl().setSite("FrmNewWorkPiece.wpDetail").setName(Lang.as("计件明细"));
            section3.addUrl().setSite("FrmNewWorkPiece.hrDetail").setName(Lang.as("员工统计"));
            Plugins.attachMenu(this, section3, "execute");

            // Shown once: the message is displayed, then the buffer value is blanked so a reload
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Per-employee wage summary. It filters by date range, worker, department and process, calls
     * searchHRData, and lists name, department, coefficient-hours and wage. Each row drills down
     * to detailByHCode, and an export link is offered.
     */
    public IPage hrDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", Lang.as("员工计件录入(新)"));
        header.setPageTitle(Lang.as("员工统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按员工统计计件工资"));

        // Named "FrmNewWorkPiece.hrDetail". detailByHCode reads DateFrom_ and DateTo_ from this
        // same buffer, so the range chosen here carries into the drill-down.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.hrDetail")) {
            // 构造js
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            // 条件查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.hrDetail");
            // 起始日期
            DateField fdStartDate = new DateField(search, Lang.as("起始日期"), "DateFrom_");
            fdStartDate.setPlaceholder("yyyy-MM-dd");
            fdStartDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both bounds are preset to today on the current row; readAll below can replace them
            // with submitted or buffered values.
            search.current().setValue(fdStartDate.getField(), new FastDate());
            // 结束日期
            DateField fdEndDate = new DateField(search, Lang.as("截止日期"), "DateTo_");
            fdEndDate.setPlaceholder("yyyy-MM-dd");
            fdEndDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdEndDate.getField(), new FastDate());
            // 员工
            CodeNameField fdWorker = new CodeNameField(search, Lang.as("员工名称"), "WorkerCode_");
            fdWorker.setDialog("showWorker");
            fdWorker.setPlaceholder(Lang.as("请点击选择获取员工"));
            // 部门
            CodeNameField fdDept = new CodeNameField(search, Lang.as("所属部门"), "DeptCode_");
            // Read-only, so the department can be filled only through showDepartmentDialog.
            fdDept.setReadonly(true);
            fdDept.setPlaceholder(Lang.as("请点击选择获取部门"));
            fdDept.setDialog("showDepartmentDialog");
            // 制程
            CodeNameField fdProc = new CodeNameField(search, Lang.as("制程查询"), "ProcCode_");
            fdProc.setDialog("showBOMProcessDialogDialog");
            fdProc.setPlaceholder(Lang.as("点击选择获取制程"));

            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // search.current() holds DateFrom_, DateTo_, WorkerCode_, DeptCode_ and ProcCode_ as
            // read from the request or buffer.
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.searchHRData.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            ItField it = new ItField(grid);
            // 员工姓名
            StringField col1 = new StringField(grid, Lang.as("姓名"), "WorkerName_", 4);
            col1.setShortName("");
            // 所属部门
            StringField col2 = new StringField(grid, Lang.as("部门"), "DeptName_", 4);
            // 工时
            DoubleField col3 = new DoubleField(grid, Lang.as("工时"), "CoeffHour_", 4);
            // 金额
            DoubleField col4 = new DoubleField(grid, Lang.as("金额"), "Wage_", 4);

            // Operation column linking to the detail page with the row's HCode_, the employee code
            // detailByHCode looks up.
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("FrmNewWorkPiece.detailByHCode");
                url.putParam("hCode", record.getString("HCode_"));
            });

            // Phones regroup the columns into three stacked lines. Other clients keep the default
            // single-row layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            // The 工时 total shows the summed CoeffHour_ column, not raw working hours. The 金额 total
            // sums Wage_.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("CoeffHour_", "Wage_");
            sum.run();

            // 合计项
            UISheetLine section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName(Lang.as("工时")).setValue(sum.getDouble("CoeffHour_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Wage_"));

            // 导出Excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export URL carries the service id and the export key of this search, so exportHR
            // can repeat the same query through ExportExcelQueue.
            var url = section3.addUrl();
            url.setName(Lang.as("导出Excel")).setSite("FrmNewWorkPiece.exportHR");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the hrDetail result. The first name is the page whose query is
     * exported, the second is this action.
     */
    public IPage exportHR() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmNewWorkPiece.hrDetail",
            "FrmNewWorkPiece.exportHR");
    }

    /**
     * Lists one employee's piece-work lines with hours, coefficient, coefficient-hours and wage
     * per sheet. The employee comes from hCode, and the default date range comes from the hrDetail
     * buffer.
     */
    public IPage detailByHCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader toheader = jspPage.getHeader();
        toheader.addLeftMenu("FrmNewWorkPiece", Lang.as("员工计件录入(新)"));
        toheader.addLeftMenu("FrmNewWorkPiece.hrDetail", Lang.as("员工统计"));
        toheader.setPageTitle(Lang.as("员工统计明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("员工统计计件工资明细，总系数栏位为系数*工时得到"));

        String dateFrom = null;
        String dateTo = null;

        // Only reads dates from the summary page's buffer. An empty value falls back to the first
        // day of the current month for the start and today for the end, so on the 15th the range
        // becomes the 1st to the 15th.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.hrDetail")) {
            dateFrom = jspPage.getValue(buff, "DateFrom_");
            dateTo = jspPage.getValue(buff, "DateTo_");
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
            }

            if ("".equals(dateTo)) {
                dateTo = new Datetime().getDate();
            }
        }

        // This page's own buffer, from which hCode is taken through getValue and in which its
        // search values and msg live.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.detailByHCode")) {
            String hCode = jspPage.getValue(buff, "hCode");
            // Batch lookup of employee records, used only to turn hCode into the display name for
            // the read-only 员工 field.
            BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);

            // 条件查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.detailByHCode");
            // 起始日期
            DateField fdStartDate = new DateField(search, Lang.as("起始日期"), "DateFrom_");
            fdStartDate.setPlaceholder("yyyy-MM-dd");
            fdStartDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Dates seeded from the summary page go onto the current row first; readAll later may
            // replace them with submitted values.
            search.current().setValue(fdStartDate.getField(), dateFrom);
            // 结束日期
            DateField fdEndDate = new DateField(search, Lang.as("截止日期"), "DateTo_");
            fdEndDate.setPlaceholder("yyyy-MM-dd");
            fdEndDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdEndDate.getField(), dateTo);

            // 员工姓名
            StringField fdStaffName = new StringField(search, Lang.as("员工"), "HName");
            fdStaffName.setReadonly(true);
            // 设置员工姓名
            search.current().setValue(fdStaffName.getField(),
                    phrBatch.getOrDefault(PhrEntity::getName_, hCode));

            // 同时写入缓存
            search.getBuffer().setValue(fdStaffName.getField(),
                    phrBatch.getOrDefault(PhrEntity::getName_, hCode));

            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // HCode_ comes from the buffer, not from the search row. copyValues then adds the
            // dates and HName from the current row.
            DataRow headIn = new DataRow().setValue("HCode_", hCode);
            headIn.copyValues(search.current());

            // searchHRDetail returns one record per sheet line of this employee. Failure ends the
            // page with the service message.
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.searchHRDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            ItField it = new ItField(grid);
            // 日期
            DateField col1 = new DateField(grid, Lang.as("日期"), "TBDate_");
            // 计件单号
            TBLinkField col2 = new TBLinkField(grid, Lang.as("计件单号"), "TBNo_");
            col1.setShortName("");
            // 总工时
            DoubleField col3 = new DoubleField(grid, Lang.as("总工时"), "THour_", 4);
            // 总金额
            DoubleField col4 = new DoubleField(grid, Lang.as("总金额"), "Amount_", 4);
            // 工时
            DoubleField col5 = new DoubleField(grid, Lang.as("工时"), "WorkHour_", 4);
            // 系数
            DoubleField col6 = new DoubleField(grid, Lang.as("系数"), "Coefficient_", 4);
            // 总系数
            DoubleField col7 = new DoubleField(grid, Lang.as("总系数"), "CoeffHour_", 4);
            // 工资
            DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "Wage_", 4);

            // Phone layout: five stacked lines pairing the eight columns. Other clients show them
            // in one row.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // The 工时 total sums CoeffHour_, the coefficient times hours value. For example, rows
            // of 9.6 and 8 give 17.6.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("CoeffHour_", "Wage_");
            sum.run();

            // 合计项
            UISheetLine section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName(Lang.as("工时")).setValue(sum.getDouble("CoeffHour_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Wage_"));

            // 导出excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // Same export pattern as hrDetail: the service id and export key let exportHRDetail
            // replay this exact query.
            var url = section3.addUrl();
            url.setName(Lang.as("导出Excel")).setSite("FrmNewWorkPiece.exportHRDetail");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the detailByHCode result, identified by that page name and this
     * action name.
     */
    public IPage exportHRDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmNewWorkPiece.detailByHCode",
            "FrmNewWorkPiece.exportHRDetail");
    }

    /**
     * Line-level query across sheets. It filters by process, date range, product text, order
     * number and line, status, transfer state and worker. It also links to column customisation,
     * bulk price update and export. The process list is loaded first, and its failure throws
     * WorkingException out of this method.
     */
    public IPage wpDetail() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", Lang.as("员工计件录入(新)"));
        header.setPageTitle(Lang.as("计件明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询计件商品明细，并可勾选进行工价更新"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.wpDetail")) {
            // 构造js
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("clearNearHidden();");
            });

            // 条件查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.wpDetail");
            // 制程
            OptionField fdProName = new OptionField(search, Lang.as("制程选择"), "ProcCode_");
            fdProName.put("", Lang.as("全部"));
            Map<String, String> items = new LinkedHashMap<>();
            getProcessList(items);
            for (String code : items.keySet()) {
                fdProName.put(code, items.get(code));
            }

            // 起始日期
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Defaults cover the current month so far: from the first of the month to today.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof());

            // 结束日期
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            // 查询项
            StringField fdProcCode = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdProcCode.setAutofocus(true);
            // 订单单号
            new StringField(search, Lang.as("订单编号"), "OrdNo_");
            // 订序
            new StringField(search, Lang.as("订序"), "OrdIt_");
            // 单据状态
            OptionField fdFinal = new OptionField(search, Lang.as("单据状态"), "Status_");
            // There is no "all" option, so every query is limited to 草稿 ("0") or 生效 ("1"), with
            // "1" preset.
            fdFinal.put("0", Lang.as("草稿"));
            fdFinal.put("1", Lang.as("生效"));
            search.current().setValue(fdFinal.getField(), "1");
            // 转单状态
            OptionField fdToOP = new OptionField(search, Lang.as("转单状态"), "ToOP_");
            // ToOP_ codes 0, 1 and 2 are the same values the 转单 column shows as its three labels.
            // "0", not yet generated, is preset.
            fdToOP.put("", Lang.as("请选择"));
            fdToOP.put("0", Lang.as("未生成"));
            fdToOP.put("1", Lang.as("已生成"));
            fdToOP.put("2", Lang.as("不需生成"));

            search.current().setValue(fdToOP.getField(), "0");
            // 员工
            CodeNameField fdWorker = new CodeNameField(search, Lang.as("员工名称"), "WorkerCode_");
            fdWorker.setDialog("showWorker");
            fdWorker.setPlaceholder(Lang.as("请点击选择获取员工"));

            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The export key of this call identifies a stored copy of the query input.
            // batchUpdateOriUP later reads it back and reruns the same search.
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.searchWPDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            ItField it = new ItField(grid);
            // 计件日期、计件单号
            DateField col0 = new DateField(grid, Lang.as("计件日期"), "TBDate_");
            // The sheet link carries It_ as well as TBNo_, so it points at the line and not just
            // the sheet.
            TBLinkField col1 = new TBLinkField(grid, Lang.as("计件单号"), "TBNo_", "It_");
            // 商品编号
            StringField col11 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 4);
            // 品名规格
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            // 制程名称
            StringField col3 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            // 工序名称
            StringField col4 = new StringField(grid, Lang.as("工序"), "StepName_", 5);
            // 数量
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            // 报废
            DoubleField col6 = new DoubleField(grid, Lang.as("报废"), "SrcapNum_", 4);
            // 工价
            DoubleField col7 = new DoubleField(grid, Lang.as("工价"), "OriUP_", 4);
            // 金额
            DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            // 订单销售单号
            TBLinkField col9 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_", "OrdIt_");
            // 转单
            RadioField col10 = new RadioField(grid, Lang.as("转单"), "ToOP_", 3)
                    .add(Lang.as("未转"), Lang.as("已转"), Lang.as("不需转"));

            // Phones get six stacked lines. Other clients get columns arranged by
            // GridColumnsManager from settings saved under "FrmNewWorkPiece.wpDetail", the owner
            // name setCustomGrid edits.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col0, col10).setTable(true);
            } else {
                // 加载表格自定义字段
                List<AbstractField> customItems = new ArrayList<>();
                // The part-code column is passed as a custom item; the last argument to
                // loadFromMongo tells whether the grid has any rows.
                customItems.add(col11);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmNewWorkPiece.wpDetail", customItems, grid.dataSet().size() > 0);
            }

            // 更新工价 carries this query's service id and export key, so the bulk price update
            // applies to exactly the lines this search returned.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // 表格自定义
            section2.addUrl().setName(Lang.as("表格自定义"))
                    .setSite("FrmNewWorkPiece.setCustomGrid");
            // 批量更新工价
            section2.addUrl().setName(Lang.as("更新工价"))
                    .setSite("FrmNewWorkPiece.batchUpdateOriUP")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Export link replaying the same query through wpDetailExport.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            var url = section3.addUrl();
            url.setName(Lang.as("导出计件明细")).setSite("FrmNewWorkPiece.wpDetailExport");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 表格自定义页面
    public IPage setCustomGrid() {
        // Column-customisation page for the wpDetail grid. The owner page name matches the key
        // wpDetail passes to loadFromMongo, so saved choices apply there.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("FrmNewWorkPiece", Lang.as("员工计件录入(新)"));
        page.addMenuPath("FrmNewWorkPiece.wpDetail", Lang.as("计件明细"));
        page.setOwnerPage("FrmNewWorkPiece.wpDetail");
        page.setAction("FrmNewWorkPiece.setCustomGrid");
        page.call();
        return page;
    }

    // 计件明细表格 建议取价(运营层)
    public IPage batchUpdateOriUP() {
        // Bulk price update. It reads the wpDetail query stored under exportKey, reruns
        // searchWPDetail, and collects TBNo_ and It_ of every returned line. It then hands those
        // pairs to batchUpdateOriUP, and the outcome is left as msg in the wpDetail buffer before
        // redirecting there.
        String exportKey = getRequest().getParameter("exportKey");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.wpDetail");
                MemoryBuffer buffSearch = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            // 取service中的dataSet
            DataSet dataIn = new DataSet();
            // The stored "data" is the JSON of the original query input, so the rerun uses the
            // same filters as the page the user saw.
            dataIn.setJson(buffSearch.getString("data"));

            ServiceSign svr1 = ManufactureServices.SvrNewWorkPiece.searchWPDetail.callLocal(this, dataIn);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmNewWorkPiece.wpDetail");
            }

            DataSet dataOut = svr1.dataOut();
            DataSet dataIn2 = new DataSet();
            // One input record per returned line, carrying only the keys. For example, lines A/1
            // and A/2 give two records (A,1) and (A,2). An empty result sends an empty set.
            while (dataOut.fetch()) {
                dataIn2.append();
                dataIn2.setValue("TBNo_", dataOut.getString("TBNo_"));
                dataIn2.setValue("It_", dataOut.getString("It_"));
            }

            // 调用服务，获取dataSet
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.batchUpdateOriUP.callLocal(this,
                    dataIn2);
            // Success and failure both end in a redirect to wpDetail, which shows this msg once
            // from its buffer.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("更新工价完成！"));
            }
            return new RedirectPage(this, "FrmNewWorkPiece.wpDetail");
        }
    }

    /**
     * First step of creating a sheet: search order lines and tick those to register. Results
     * appear only after a search submit or a page change. The checked lines post to appendHead
     * through the "append" form.
     */
    public IPage appendStep1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", Lang.as("员工计件录入(新)"));
        header.setPageTitle(Lang.as("选择订单"));

        final UIFooter footer = jspPage.getFooter();
        // 选择所有
        footer.setCheckAllTargetId("checkBoxName");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("选择生产订单，销售订单的商品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.appendStep1")) {
            // 3*24*60*60 = 259,200, the number of seconds in three days, set as the lifetime of
            // this page's buffered search values.
            buff.setExpires(3 * 24 * 60 * 60L);
            // 构造js
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("clearNearHidden();");
            });

            // 条件查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.appendStep1");
            // 起始日期
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The default start is 30 days back and the end is today, so a first search covers the
            // last month.
            search.current().setValue(fdDateFrom.getField(), new Datetime().inc(Datetime.DateType.Day, -30));

            // 结束日期
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);
            // 制程
            CodeNameField fdProcCode = new CodeNameField(search, Lang.as("制程名称"), "ProcCode_");
            fdProcCode.setNameField("ProcName_");
            fdProcCode.setDialog("showBOMProcessDialogDialog");
            // 单号
            new StringField(search, Lang.as("订单单号"), "TBNo_");
            new StringField(search, Lang.as("管理编号"), "ManageNo_");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // A plain first visit carries neither "submit" nor "pageno". The order query and grid
            // are then skipped and only the search form appears.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.current());
                // 164003 需要屏蔽已关闭以外的订单
                if ("164003".equals(getCorpNo()))
                    headIn.setValue("MKFinish_", 0);
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // The grid sits inside this form, so its checkboxes are posted to appendHead when
                // the 下一步 button calls submitForm with its id.
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("append");
                acform.setAction("FrmNewWorkPiece.appendHead");

                // 添加提交按钮
                footer.addButton(Lang.as("下一步"),
                        String.format("javascript:submitForm('%s')", acform.getId()));

                DataGrid grid = jspPage.createGrid(acform, dataOut);
                // 选择列
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                        .setShortName("");
                // Checkbox value is TBNo_, It_, PartCode_ and ProcCode_ joined by backticks, the
                // format appendHead splits apart.
                select.createText((record, html) -> html.println(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"),
                        record.getString("PartCode_"), record.getString("ProcCode_")));

                // 序号
                ItField it = new ItField(grid);

                DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                TBLinkField col2 = new TBLinkField(grid, Lang.as("订单"), "TBNo_", "It_");
                // 品名规格
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                // 生产交期
                DateField col5 = new DateField(grid, Lang.as("生产交期"), "OutDate_");
                // 订单数量
                DoubleField col6 = new DoubleField(grid, Lang.as("订单数量"), "Num_");
                // 生产数量
                DoubleField col7 = new DoubleField(grid, Lang.as("生产数量"), "MakeNum_");
                StringField col8 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);

                // Phone layout stacks the columns in five lines; other clients keep one row per
                // order line.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates a sheet from the lines checked in appendStep1: one input record per checkbox with
     * order number, order line, part code and, when present, process code. On success it redirects
     * to modify with the new TBNo_ read from the service's head row.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.appendStep1")) {
            // 取出选中的各品号
            String[] checkBoxes = getRequest().getParameterValues("checkBoxName");
            // No checked lines sends the user back with a message. The message is written to the
            // buffer of appendStep1, the order selection that posted here, and the redirect goes there.
            if (checkBoxes == null) {
                buff.setValue("msg", Lang.as("请选择需要登记的商品"));
                return new RedirectPage(this, "FrmNewWorkPiece.appendStep1");
            }

            // 申请单头
            DataSet dataIn = new DataSet();

            // 创建单身
            for (String checkBox : checkBoxes) {
                dataIn.append();
                // Java's split drops trailing empty strings, so "A`1`P`" with no process gives
                // three parts, not four. That is why the process code is only read when more than
                // three parts exist.
                String[] values = checkBox.split("`");
                String ordNo = values[0];
                dataIn.setValue("OrdNo_", ordNo);
                String it = values[1];
                dataIn.setValue("OrdIt_", it);
                String partCode = values[2];
                dataIn.setValue("PartCode_", partCode);
                // 生产订单可能无制程
                if (values.length > 3) {
                    dataIn.setValue("ProcCode_", values[3]);
                }
            }

            // 服务
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.append.callLocal(this, dataIn);
            // Failure goes back to appendStep1 with the service message in that page's buffer.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmNewWorkPiece.appendStep1");
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            // tbNo travels as a request parameter; modify reads it through getValue on its own
            // buffer, where later endpoints find it.
            return new RedirectPage(this, String.format("FrmNewWorkPiece.modify?tbNo=%s", tbNo));
        }
    }

    // 修改
    public IPage modify() {
        // Edit and view page for one sheet, chosen by tbNo. Any submitted status button is applied
        // first, then the sheet is downloaded again and shown. Draft (0) is editable with add,
        // delete and price update. Other statuses are read-only, and 生效 (1) can generate work
        // reports when EnableWorkPieceToOP is on. The shopping record for the sheet is kept in
        // step with its state.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", Lang.as("员工计件录入(新)"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("员工每日生产计件管理"));

        final UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.modify")) {
            // 获取订单单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到单号，请重试！"));
                return jspPage;
            }

            // 生成报工单
            jspPage.appendContent(html -> {
                html.println("<div id='appendToOP' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='TBDate' name='TBDate' readonly='readonly' placeholder='%s'",
                        Lang.as("报工日期："), Lang.as("请选择报工日期"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('TBDate')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div>");
                html.println("%s<input id='DeptCode' type='hidden' name='DeptCode' />",
                        Lang.as("报工部门："));
                html.println("<input id='DeptName' name='DeptName' readonly='readonly' placeholder='%s'",
                        Lang.as("请选择报工部门"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('DeptCode,DeptName')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 0'>");
                html.println("%s<input id='TakeDept' type='hidden' name='TakeDept' />",
                        Lang.as("转至部门："));
                html.println("<input id='TakeName' name='TakeName' readonly='readonly' placeholder='%s'",
                        Lang.as("请选择转至部门"));
                html.print("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('TakeDept,TakeName')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("%s<select id='WorkType' name='WorkType' style='width:13em'>",
                        Lang.as("类　　别："));
                // Work type codes: 0 初始登记, 1 制程移转 (preselected), 2 最终制程. "2" is the value
                // appendToOP accepts without a receiving department.
                html.println("<option value='0'>%s</option>", Lang.as("初始登记"));
                html.println("<option value='1' selected='selected'>%s</option>",
                        Lang.as("制程移转"));
                html.println("<option value='2'>%s</option>", Lang.as("最终制程"));
                html.println("</select>");
                html.println("</div>");
                html.println("<div>");
                html.println("%s<input id='WHCode' name='WHCode' readonly='readonly' placeholder='%s'",
                        Lang.as("仓　　别："), Lang.as("请选择仓别"));
                html.print("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showWHCodeDialog('WHCode')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAppendToOP()'>%s</button>",
                        Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 调用服务，获取dataSet
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // The header form uses the modify buffer, so field values and msg share the same
            // buffer as tbNo.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 单号
            new StringField(search, Lang.as("计件单号"), "TBNo_").setReadonly(true);
            // 单据日期
            DateField fdDateFrom = new DateField(search, Lang.as("计件日期"), "TBDate_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // 班次
            OptionField fdShift = new OptionField(search, Lang.as("班次"), "Shift_");
            fdShift.put("0", Lang.as("白班"));
            fdShift.put("1", Lang.as("夜班"));
            // 备注
            new StringField(search, Lang.as("备注"), "Remark_");
            // 总金额
            new DoubleField(search, Lang.as("总金额"), "Amount_").setReadonly(true);
            // 总工时
            new DoubleField(search, Lang.as("总工时"), "THour_").setReadonly(true);
            // 更新人员
            new StringField(search, Lang.as("更新人员"), "UpdateName_").setReadonly(true);
            // 制单人员
            new StringField(search, Lang.as("制单人员"), "AppName_").setReadonly(true);
            // 按钮
            // 保存
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status",
                "save");
            bt0.setType("button").setOnclick("saveTran('FrmNewWorkPiece.saveData',this)");
            // 生效
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            // 作废
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // 撤销
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // 构建工具栏
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.valueOf(submit.getData());

                LocalService svr2 = new LocalService(this, "SvrNewWorkPiece.updateStatus");
                svr2.dataIn().head().setValue("Status_", updateStatus);
                svr2.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr2.exec()) {
                    jspPage.setMessage(String.format(Lang.as("员工计件%s失败，原因：%s"), submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("员工计件%s成功！"), submit.getName()));
                }
            }

            // 重新调用更新
            svr = ManufactureServices.SvrNewWorkPiece.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            dataOut = svr.dataOut();
            search.setRecord(dataOut.head());

            // The rest of the page depends on this value: 0 is draft, 1 effective and -1 voided,
            // matching the button codes above.
            int status = dataOut.head().getInt("Status_");

            // 增加按钮
            if (status == 0) {
                // Lines can only be added to a draft; 增加 goes to selectProduct.
                footer.addButton(Lang.as("增加"), "FrmNewWorkPiece.selectProduct");
            }

            // Only an effective sheet with EnableWorkPieceToOP on gets line checkboxes and the
            // 生成报工单 button that opens the hidden panel.
            if (status == 1 && EnableWorkPieceToOP.isOn(this)) {
                // 生成报工单
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                });
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton(Lang.as("生成报工单"), "javascript:appendToOP();");
            }

            jspPage.addScriptFile("js/make/mk/FrmNewWorkPiece.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                // The page script gets the status and the auto-save interval from TranAutoSave, in
                // seconds as its name says.
                html.println("page_main('%s');", status);
                // 开盘自动保存
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Status 0 keeps 保存, 生效 and 作废 and drops 撤销. Status 1, and any other status except -1,
            // keeps only 撤销. Status -1 keeps no button.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改员工计件"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看员工计件"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // The hidden fields use the lowercase names appendToOP reads: deptCode, takeDept,
            // workType, whCode and tbDate.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmNewWorkPiece.deleteBody");
            acform.addHidden("deptCode", "");
            acform.addHidden("takeDept", "");
            acform.addHidden("workType", "");
            acform.addHidden("whCode", "");
            acform.addHidden("tbDate", "");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");

            // 不支持分页
            grid.getPages().setPageSize(10000);

            // 已生效时展示报工选项
            StringField select = null;
            // The checkbox value is the line's It_. appendToOP receives these as checkBoxName and
            // turns each into one report line.
            if (status == 1) {
                // 选择列
                select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
                select.createText(
                        (record, html) -> html.print(
                                "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                                record.getString("It_")))
                        .setAlign("center");
            }

            // 序号
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");
            // 品号
            new StringField(grid, Lang.as("商品编号"), "PartCode_", 0);

            // 品名规格-特殊处理
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");

            // 制程代码
            StringField col2 = new StringField(grid, Lang.as("制程代码"), "ProcCode_", 0);
            col2.setReadonly(status != 0);
            // 制程名称
            StringField col3 = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
            col3.setReadonly(status != 0);
            // 工序代码
            StringField col4 = new StringField(grid, Lang.as("工序代码"), "StepCode_", 0);
            col4.setReadonly(status != 0);
            // 工序名称
            StringField col5 = new StringField(grid, Lang.as("工序"), "StepName_", 5);
            col5.setReadonly(status != 0);
            // 点击制程或工序显示制程、工序
            col3.setOnclick(String.format("selectProcStep(this, '%s', '%s', '%s', '%s')",
                    col2.getField(), col3.getField(), col4.getField(), col5.getField()));
            col5.setOnclick(String.format("selectProcStep(this, '%s', '%s', '%s', '%s')",
                    col2.getField(), col3.getField(), col4.getField(), col5.getField()));
            // 包装量
            new DoubleField(grid, Lang.as("包装"), "Rate1_", 4).setReadonly(status != 0);
            // 数量
            DoubleField col6 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col6.setReadonly(status != 0);
            // Edits to quantity, scrap, times, price or yield call onTotal in the page script. On
            // save, saveData recomputes OriAmount_ as Num_ × OriUP_, e.g. 120 × 0.35 = 42.
            col6.getEditor().setOnUpdate("onTotal(this)");
            // 报废
            DoubleField col7 = new DoubleField(grid, Lang.as("报废"), "SrcapNum_", 4);
            col7.setReadonly(status != 0);
            col7.getEditor().setOnUpdate("onTotal(this)");
            // 次数
            DoubleField col8 = new DoubleField(grid, Lang.as("次数"), "StepTimes_", 3);
            col8.setReadonly(status != 0);
            col8.getEditor().setOnUpdate("onTotal(this)");
            // 工价
            DoubleField col9 = new DoubleField(grid, Lang.as("工价"), "OriUP_", 4);
            col9.setReadonly(status != 0);
            col9.getEditor().setOnUpdate("onTotal(this)");
            // 良品率
            DoubleField col10 = new DoubleField(grid, Lang.as("成品率"), "FinishPartRate_", 4);
            col10.setReadonly(status != 0);
            col10.getEditor().setOnUpdate("onTotal(this)");
            // 金额
            DoubleField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

            // 订单单号
            StringField col12 = new StringField(grid, Lang.as("订单号"), "OrdNo_", 6);
            StringField col13 = new StringField(grid, Lang.as("订序"), "OrdIt_", 3);
            // ToOP_ 0, 1 and 2 show as 未转, 已转 and 不需转, the same codes wpDetail filters on.
            RadioField col15 = new RadioField(grid, Lang.as("转单"), "ToOP_", 3)
                    .add(Lang.as("未转"), Lang.as("已转"), Lang.as("不需转"));
            OperaField fdDelete = null;
            // Delete links exist only for drafts. deleteAlter gets the deleteBody address and the
            // row's It_.
            if (status == 0) {
                // 删除字段
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3).setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmNewWorkPiece.deleteBody',%s)",
                            record.getInt("It_")));
                });
            }

            // 创建操作字段: 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注")).setName(Lang.as("备注")).setShortName("");
            // Toggles the row with id tr<recNo>_1, the second grid line that holds the remark.
            opera2.createUrl((record, url) -> url.setSite(
                    String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            // 第二行存入备注
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col14 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
            col14.setReadonly(status != 0);
            // A blank cell plus the remark fill the row. The remark spans all master fields but
            // one, e.g. 19 when the master line has 20 fields.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Sums cover every line. For example, quantities 100 and 20 give a 数量 total of 120.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SrcapNum_", "OriAmount_");
            sum.run();

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdDelete);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col15).setTable(true);
            } else {
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmNewWorkPiece.modify", null, grid.dataSet().size() > 0);
                // Non-phone grids load column settings saved under "FrmNewWorkPiece.modify". The
                // before-output hook sets each line passed to it visible only when its record's
                // Remark_ is not empty.
                grid.setBeforeOutput(line -> line
                        .setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            // 合计
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"))
                    .setId("totalNum");
            new StrongItem(section2).setName(Lang.as("报废")).setValue(sum.getDouble("SrcapNum_"))
                    .setId("totalSrcapNum");
            // The amount total goes through Utils.roundTo with -2. The ids totalNum, totalSrcapNum
            // and totalAmount give the page script handles to these three totals.
            new StrongItem(section2).setName(Lang.as("金额"))
                    .setValue(Utils.roundTo(sum.getDouble("OriAmount_"), -2)).setId("totalAmount");

            // 右上角超链接
            UISheetUrl section = new UISheetUrl(toolbar);
            final UrlRecord url1 = section.addUrl();
            // The employee list always opens for this sheet; price update and column customisation
            // are offered only in draft.
            url1.setSite("FrmNewWorkPiece.hrList").setName(Lang.as("员工列表")).putParam("tbNo", tbNo);
            if (status == 0) {
                final UrlRecord url2 = section.addUrl();
                url2.setSite("FrmNewWorkPiece.updateOriUP").setName(Lang.as("更新工价"))
                        .putParam("tbNo", tbNo);
                section.addUrl().setName(Lang.as("表格自定义")).setSite("FrmNewWorkPiece.setModifyCustomGrid");
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // A draft is written to the shopping record with its line count; any other status
            // removes it. appendBody writes the count again after adding lines.
            if (status == 0) {
                shop.write(TBType.WP, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.WP, tbNo);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 修改表格自定义
    public IPage setModifyCustomGrid() {
        // Column-customisation page for the modify grid; its owner name matches the key modify
        // passes to loadFromMongo.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("FrmNewWorkPiece", Lang.as("员工计件录入(新)"));
        page.addMenuPath("FrmNewWorkPiece.modify", Lang.as("修改"));
        page.setOwnerPage("FrmNewWorkPiece.modify");
        page.setAction("FrmNewWorkPiece.setModifyCustomGrid");
        page.call();
        return page;
    }

    /**
     * Builds a work-report sheet from checked lines of an effective sheet. It validates the panel
     * inputs and creates the sheet through appendToOP, then tries to set its status to 1. Every
     * outcome ends as msg in the modify buffer and a redirect back to modify.
     */
    public IPage appendToOP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.modify")) {
            // The sheet number comes from the modify buffer, not the request, so the report uses
            // the sheet last held there.
            String tbNo = buff.getString("tbNo");
            String deptCode = getRequest().getParameter("deptCode");
            String takeDept = getRequest().getParameter("takeDept");
            String workType = getRequest().getParameter("workType");
            String whCode = getRequest().getParameter("whCode");
            String tbDate = getRequest().getParameter("tbDate");

            String[] items = getRequest().getParameterValues("checkBoxName");
            // Checks run in order: lines checked, department, date, receiving department unless
            // final process, and the two departments differing. The first failing check sets msg
            // and redirects.
            if (items == null) {
                buff.setValue("msg", Lang.as("请先勾选需要生成报工单的商品！"));
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            if (deptCode == null || "".equals(deptCode)) {
                buff.setValue("msg", Lang.as("报工部门不允许为空！"));
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            if (tbDate == null || "".equals(tbDate)) {
                buff.setValue("msg", Lang.as("报工日期不允许为空！"));
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            // A receiving department is needed unless workType is "2" (最终制程). For example, type
            // "1" with no takeDept is refused, while type "2" with none passes.
            if (!"2".equals(workType) && (takeDept == null || "".equals(takeDept))) {
                buff.setValue("msg", Lang.as("非最终制程，转出部门不允许为空！"));
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            // deptCode is non-null here after the earlier check. A null takeDept compares unequal,
            // so final-process reports without one pass.
            if (deptCode.equals(takeDept)) {
                buff.setValue("msg", Lang.as("报工部门与转出部门不允许相同"));
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            // No warehouse given: use the user's LocalDefaultWHOut value, and when that is empty
            // the corporation's DefaultCWCode.
            if (whCode == null || "".equals(whCode)) {
                String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
                whCode = "".equals(localWHCode) ? DefaultCWCode.getString(this) : localWHCode;
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("DeptCode_", deptCode)
                    .setValue("TakeDept_", takeDept)
                    .setValue("WorkType_", workType)
                    .setValue("WHCode_", whCode)
                    .setValue("TBDate_", tbDate)
                    .setValue("TBNo_", tbNo);

            // One body record per checked It_; the head carries the panel values and the sheet
            // number.
            for (var it : items) {
                dataIn.append();
                dataIn.setValue("It_", it);
            }

            // 调用营运层 静默生成
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.appendToOP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            // The new report number is wrapped in a link to TFrmBOMDayProduce.modify that opens in
            // a new tab, for use in either message.
            final String opNo = svr.dataOut().head().getString("TBNo_");
            final String url =
                    String.format("<a href=\"TFrmBOMDayProduce.modify?tbNo=%s\" target=\"_blank\">%s</a>",
                            opNo, opNo);

            // 生效报工单
            ServiceSign svr2 = ManufactureServices.TAppODToTB.update_status
                    .callLocal(this, DataRow.of("TBNo_", opNo, "Status_", 1));

            if (svr2.isFail()) {
                buff.setValue("msg",
                        String.format(Lang.as("报工单 %s 生效失败，失败原因：%s"), url, svr2.message()));
            } else {
                buff.setValue("msg", String.format(Lang.as("已成功生成报工单，报工单号：%s"), url));
            }
            return new RedirectPage(this, "FrmNewWorkPiece.modify");
        }
    }

    // 员工列表页面
    public IPage hrList() {
        // Employee list of the sheet held in the modify buffer. It shows code, name, coefficient,
        // hours, coefficient-hours and wage, editable only in draft, with 保存 posting through
        // saveHR. Adding goes to selectHR and deleting to deleteBodyHR.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", Lang.as("员工计件录入(新)"));
        header.addLeftMenu("FrmNewWorkPiece.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("员工列表"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("计件员工维护"));

        final UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.modify")) {

            // 获取订单单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到单号，请重试！"));
                return jspPage;
            }

            // 调用服务，获取dataSet
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.downloadHR.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            final DataSet dataOut = svr.dataOut();

            // The head of downloadHR carries Status_, which decides editing rights here just as in
            // modify.
            DataRow headOut = svr.dataOut().head();
            int status = headOut.getInt("Status_");

            // 构造js
            jspPage.addScriptFile("js/make/mk/FrmNewWorkPiece_HR.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main('%s');", status);

                // 开盘自动保存
                html.println("initTran('%s');", TranAutoSave.getSecond(this));

                // Non-draft sheets lose every form image and button in the browser, which strips
                // the picker icons and 保存.
                if (status != 0) {
                    html.println("$(\"form img\").remove();");
                    html.println("$(\"button\").remove();");
                }
            });

            if (status == 0) {
                // 增加按钮
                footer.addButton(Lang.as("增加"), "FrmNewWorkPiece.selectHR");
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // The header is filled from downloadHR's head and every header field is read-only;
            // only the grid can be edited.
            search.setRecord(headOut);

            // 单号
            new StringField(search, Lang.as("计件单号"), "TBNo_").setReadonly(true);
            // 单据日期
            DateField fdDateFrom = new DateField(search, Lang.as("计件日期"), "TBDate_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(true);
            // 班次
            OptionField fdShift = new OptionField(search, Lang.as("班次"), "Shift_");
            fdShift.put("0", Lang.as("白班"));
            fdShift.put("1", Lang.as("夜班"));
            fdShift.setReadonly(true);
            // 备注
            new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);
            // 总金额
            new DoubleField(search, Lang.as("总金额"), "Amount_").setReadonly(true);
            // 总工时
            new DoubleField(search, Lang.as("总工时"), "THour_").setReadonly(true);
            // 更新人员
            new StringField(search, Lang.as("更新人员"), "UpdateName_").setReadonly(true);
            // 制单人员
            new StringField(search, Lang.as("制单人员"), "AppName_").setReadonly(true);
            // 按钮
            // 保存
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status",
                "save");
            bt0.setType("button").setOnclick("saveTran('FrmNewWorkPiece.saveHR',this)");
            // 构建工具栏
            ButtonField submit = search.readAll();
            // A submitted status button is applied through updateStatus, then the user is sent
            // back to modify instead of this list.
            if (submit != null) {
                int updateStatus = Integer.valueOf(submit.getData());

                LocalService svr2 = new LocalService(this, "SvrNewWorkPiece.updateStatus");
                svr2.dataIn().head().setValue("Status_", updateStatus);
                svr2.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr2.exec()) {
                    jspPage.setMessage(String.format(Lang.as("员工计件%s失败，原因：%s"), submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("员工计件%s成功！"), submit.getName()));
                }
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmNewWorkPiece.deleteBodyHR");

            // The grid sits inside the deleteBody form, whose action here is deleteBodyHR.
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // 不支持分页
            grid.getPages().setPageSize(10000);

            // 序号
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");
            // 员工代码
            StringField col1 = new StringField(grid, Lang.as("员工代码"), "HCode_", 0);
            col1.setReadonly(status != 0);
            // 员工姓名
            StringField col2 = new StringField(grid, Lang.as("员工姓名"), "WorkderName_", 4);
            col2.setReadonly(status != 0);
            col2.setOnclick(String.format("selectWorker(this, '%s')", col1.getField()));
            // 系数
            DoubleField col3 = new DoubleField(grid, Lang.as("系数"), "Coefficient_", 4);
            col3.setReadonly(status != 0);
            // Coefficient and hours edits call onTotal; the coefficient-hours and wage columns are
            // not given editing rules.
            col3.getEditor().setOnUpdate("onTotal(this)");
            // 工时
            DoubleField col4 = new DoubleField(grid, Lang.as("工时"), "WorkHour_", 4);
            col4.setReadonly(status != 0);
            col4.getEditor().setOnUpdate("onTotal(this)");
            // 系数*工时
            DoubleField col6 = new DoubleField(grid, Lang.as("系数*工时"), "CoeffHour_", 4);
            // 工资
            DoubleField col5 = new DoubleField(grid, Lang.as("工资"), "Wage_", 4);

            OperaField fdDelete = null;
            if (status == 0) {
                // 删除字段
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3).setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                // Delete links exist only in draft and call deleteBody in the script with the
                // row's It_.
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteBody('FrmNewWorkPiece.deleteBodyHR',%s)",
                            record.getInt("It_")));
                });
            }

            // Phones regroup the columns in three lines; elsewhere they stay in one row.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdDelete);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col5).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 添加员工界面
    public IPage selectHR() {
        // Employee picker for the current sheet. It searches staff by text and department, limited
        // to WorkStatus_ 1, and posts the checked employee codes to appendHR.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", Lang.as("员工计件录入(新)"));
        header.addLeftMenu("FrmNewWorkPiece.modify", Lang.as("修改"));
        header.addLeftMenu("FrmNewWorkPiece.hrList", Lang.as("员工列表"));
        header.setPageTitle(Lang.as("选择员工"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp secion1 = new UISheetHelp(toolbar);
        secion1.addLine(Lang.as("选择员工信息"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("员工管理")).setSite("FrmStaffMan");

        // 全选按钮
        final UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.selectHR")) {
            // 259,200 seconds, three days, for this page's buffered search values.
            buff.setExpires(3 * 24 * 60 * 60L);
            // 构造js
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            // 条件查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.selectHR");

            // 查询项
            StringField fdSearchText = new StringField(search, Lang.as("搜索条件"), "SearchText_");
            fdSearchText.setAutofocus(true);
            // 部门
            CodeNameField fdDept = new CodeNameField(search, Lang.as("所属部门"), "DeptCode_");
            fdDept.setReadonly(true);
            fdDept.setPlaceholder(Lang.as("请点击选择获取部门"));
            fdDept.setDialog("showDepartmentDialog");

            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // WorkStatus_ is set first; the search row has no field of that name, so copyValues
            // keeps it while adding the text and department.
            DataRow headIn = new DataRow().setValue("WorkStatus_", 1);
            headIn.copyValues(search.current());

            ServiceSign svr = HrServices.SvrStaffMan.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("append");
            acform.setAction("FrmNewWorkPiece.appendHR");

            // 添加员工
            footer.addButton(Lang.as("添加"),
                    String.format("javascript:submitForm('%s')", acform.getId()));

            DataGrid grid = jspPage.createGrid(acform, dataOut);
            // 选择列
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                    .setShortName("");
            // Each checkbox carries only the employee Code_, which appendHR stores as HCode_.
            select.createText(
                    (record, html) -> html.println(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            record.getString("Code_")));
            // 序号
            ItField it = new ItField(grid);
            // 员工代码
            StringField col6 = new StringField(grid, Lang.as("员工代码"), "Code_", 4);
            // 员工姓名
            StringField col1 = new StringField(grid, Lang.as("姓名"), "Name_", 4);
            // 职位
            StringField col2 = new StringField(grid, Lang.as("职位"), "Position_", 6);
            // 部门
            StringField col3 = new StringField(grid, Lang.as("部门"), "DeptName_", 6);
            // 手机
            StringField col4 = new StringField(grid, Lang.as("手机"), "Mobile_", 6);
            // 系数
            DoubleField col5 = new DoubleField(grid, Lang.as("系数"), "Coefficient_", 4);

            // Phone layout puts the checkbox, number and name on the first line; other clients
            // keep one row.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 员工列表的确认添加
    public IPage appendHR() {
        // Adds the checked employees to the sheet in the modify buffer. Errors go to the selectHR
        // buffer with a redirect there. Success writes msg to the modify buffer, which hrList also
        // reads, and redirects to hrList.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.selectHR");
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), "FrmNewWorkPiece.modify")) {
            // 取出选中的员工
            String[] checkBoxes = getRequest().getParameterValues("checkBoxName");
            if (checkBoxes == null) {
                buff.setValue("msg", Lang.as("请选择计件的员工"));
                return new RedirectPage(this, "FrmNewWorkPiece.selectHR");
            }

            String tbNo = buffModify.getString("tbNo");

            // 申请单头
            DataSet dataIn = new DataSet();

            // 创建单身
            for (String checkBox : checkBoxes) {
                dataIn.append();
                dataIn.setValue("HCode_", checkBox);
                // New records are numbered by their position in dataIn.
                dataIn.setValue("It_", dataIn.recNo());
            }

            dataIn.head().setValue("TBNo_", tbNo);

            // 服务
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.appendHR.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmNewWorkPiece.selectHR");
            }

            buffModify.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "FrmNewWorkPiece.hrList");
        }
    }

    // 获取工价
    public IPage getOriUP() {
        // JSON endpoint returning the step wage for a part, step and pack rate, or 0 when the
        // service fails. A missing or non-numeric rate1 becomes 0.0, so "abc" is sent as 0.0.
        String partCode = getRequest().getParameter("partCode");
        String stepCode = getRequest().getParameter("stepCode");
        double rate1 = Utils.strToDoubleDef(getRequest().getParameter("rate1"), 0.0);

        DataRow dataIn = new DataRow().setValue("StepCode_", stepCode)
                .setValue("PartCode_", partCode).setValue("Rate1_", rate1);

        ServiceSign svr = ManufactureServices.SvrNewWorkPiece.getStepWage.callLocal(this, dataIn);
        double stepWage = 0;
        if (svr.isOk()) {
            stepWage = svr.dataOut().head().getDouble("StepWage_");
        }

        return new JsonPage(this).setData(stepWage);
    }

    // 更新工价
    public IPage updateOriUP() {
        // Updates prices of one sheet. Unlike the other sheet endpoints, it takes tbNo from the
        // request. The result goes to the modify buffer as msg before redirecting there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.modify")) {
            String tbNo = getRequest().getParameter("tbNo");

            // 服务
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.updateOriUP.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("工价更新完成！"));
            }
            return new RedirectPage(this, "FrmNewWorkPiece.modify");
        }
    }

    // 保存前端表格
    public IPage saveData() {
        // AJAX save for the modify grid. It downloads the stored sheet and copies the posted head
        // over it. Only whitelisted columns of each posted line are copied onto the line with the
        // same It_, and OriAmount_ is recomputed before SvrNewWorkPiece.modify. The reply is a
        // ResultMessage as JSON.
        ResultMessage rm = new ResultMessage();

        // 序列化json
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.modify")) {
            String tbNo = buff.getString("tbNo");

            // 调用服务，获取dataSet
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                return new JsonPage(this).setData(rm);
            }

            DataSet dataOut = svr.dataOut();

            // 头表更新
            dataOut.head().copyValues(dataSet.head());

            // 将白名单字段转入
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Num_", "OriUP_", "Remark_", "SrcapNum_",
                    "FinishPartRate_", "StepTimes_", "ProcCode_", "StepCode_", "Rate1_")) {
                defs.add(code);
            }

            // 单身更新
            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    return new JsonPage(this).setData(rm);
                }
                dataOut.copyRecord(dataSet.current(), defs);

                // 成产数量乘以工价等于总金额
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataSet.getDouble("OriUP_"));
            }

            // 调用修改服务
            ServiceSign svr2 = ManufactureServices.SvrNewWorkPiece.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
        }

        return new JsonPage(this).setData(rm);
    }

    /**
     * AJAX save of the employee grid. It writes the ResultMessage straight to the response and
     * returns null. Only HCode_, WorkHour_ and Coefficient_ are taken from posted lines matched by
     * It_, and the merged lines go to modifyHR with TBNo_ in the head.
     */
    public String saveHR() throws IOException {
        ResultMessage rm = new ResultMessage();
        String tbNo = "";

        // 序列化json
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 未取到单号，返回错误信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.modify")) {
            tbNo = buff.getString("tbNo");
            // Without a sheet number in the modify buffer, nothing is downloaded and the error is
            // written at once.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 查询已保存
        ServiceSign svr = ManufactureServices.SvrNewWorkPiece.downloadHR.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            rm.setMessage(svr.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = svr.dataOut();
        // 将白名单字段转入
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("HCode_", "WorkHour_", "Coefficient_")) {
            defs.add(code);
        }

        dataSet.first();
        // 作序号校验
        while (dataSet.fetch()) {
            // An unknown It_ stops the whole save with a message naming it; earlier matched lines
            // are not sent either.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }

        // 交给服务更新
        final DataSet dataIn = new DataSet().appendDataSet(dataOut);
        dataIn.head().setValue("TBNo_", tbNo);
        svr = ManufactureServices.SvrNewWorkPiece.modifyHR.callLocal(this, dataIn);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.message());
        }

        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Like appendStep1, but for adding lines to an existing draft. The checkbox values use the
     * same backtick format under the name chkPartCode. The footer's 添加 passes them, with the type
     * names MK and WP, to the page script shop_addTBNo.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", Lang.as("员工计件录入(新)"));
        header.addLeftMenu("FrmNewWorkPiece.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择订单"));

        // 添加
        final UIFooter footer = jspPage.getFooter();
        // 选择所有
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("添加"),
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                        TBType.MK.name(), TBType.WP.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("选择生产订单，销售订单的商品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.selectProduct")) {
            // 259,200 seconds, three days, for this page's buffered search values.
            buff.setExpires(3 * 24 * 60 * 60L);
            // 构造js
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("clearNearHidden();");
            });

            // 条件查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.selectProduct");
            // 起始日期
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The default range is the last 30 days to today, as in appendStep1.
            search.current().setValue(fdDateFrom.getField(), new Datetime().inc(Datetime.DateType.Day, -30));

            // 结束日期
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);
            // 制程
            CodeNameField fdProcCode = new CodeNameField(search, Lang.as("制程名称"), "ProcCode_");
            fdProcCode.setNameField("ProcName_");
            fdProcCode.setDialog("showBOMProcessDialogDialog");
            // 单号
            new StringField(search, Lang.as("订单单号"), "TBNo_");
            new StringField(search, Lang.as("管理编号"), "ManageNo_");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // Without "submit" or "pageno" the order query is skipped and only the search form is
            // shown.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.current());
                // 164003 需要屏蔽已关闭以外的订单
                if ("164003".equals(getCorpNo()))
                    headIn.setValue("MKFinish_", 0);
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 选择列
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                        .setShortName("");
                // Same value format as appendStep1, TBNo_`It_`PartCode_`ProcCode_, read back by
                // appendBody from its "products" parameter.
                select.createText((record, html) -> html.println(
                        "<input type=\"checkbox\" id=\"chkPartCode\" name=\"chkPartCode\" value=\"%s`%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"),
                        record.getString("PartCode_"), record.getString("ProcCode_")));

                // 序号
                ItField it = new ItField(grid);

                DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                TBLinkField col2 = new TBLinkField(grid, Lang.as("订单"), "TBNo_", "It_");
                // 品名规格
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                // 生产交期
                DateField col5 = new DateField(grid, Lang.as("生产交期"), "OutDate_");
                // 订单数量
                DoubleField col6 = new DoubleField(grid, Lang.as("订单数量"), "Num_");
                // 生产数量
                DoubleField col7 = new DoubleField(grid, Lang.as("生产数量"), "MakeNum_");
                StringField col8 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * AJAX endpoint adding order lines to the sheet in the modify buffer. Each "products" value is
     * split like a checkbox value, appended with StepTimes_ 1 and FinishPartRate_ 1, and the whole
     * sheet goes to SvrNewWorkPiece.modify. The JSON reply carries msg and, on success, the new
     * line count and a rebuilt menu bar.
     */
    public IPage appendBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.modify")) {
            String tbNo = buff.getString("tbNo");

            // 调用服务，获取dataSet
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            DataSet dsWP = svr.dataOut();

            String[] products = getRequest().getParameterValues("products");
            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            for (String item : products) {
                // Values are split on backticks. A missing process code leaves only three parts,
                // because split drops the trailing empty string, so ProcCode_ is set only when a
                // fourth part exists.
                String ordNo = item.split("`")[0];
                String ordit = item.split("`")[1];
                String partCode = item.split("`")[2];
                dsWP.append();
                // Each new line takes its record position as It_, following the lines already on
                // the sheet.
                dsWP.setValue("It_", dsWP.recNo());
                dsWP.setValue("OrdNo_", ordNo);
                dsWP.setValue("OrdIt_", ordit);
                dsWP.setValue("PartCode_", partCode);
                if (item.split("`").length > 3) {
                    dsWP.setValue("ProcCode_", item.split("`")[3]);
                }
                // New lines start with one repetition and a yield of 1, so their amount depends
                // only on quantity and price.
                dsWP.setValue("StepTimes_", 1);
                dsWP.setValue("FinishPartRate_", 1);
            }

            ServiceSign svr2 = ManufactureServices.SvrNewWorkPiece.modify.callLocal(this, dsWP);
            if (svr2.isFail()) {
                map.put("msg", svr2.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            // The shopping record count is refreshed to the new line total, matching what modify
            // writes for drafts.
            Application.getBean(this, ShoppingImpl.class).write(TBType.WP, tbNo, dsWP.size());
            map.put("msg", Lang.as("添加成功！"));
            map.put("num", dsWP.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }

        return null;
    }

    /**
     * AJAX delete of sheet lines. Each "it" value found among the downloaded lines is removed,
     * then the remaining set is sent to SvrNewWorkPiece.modify. setResult(true) is applied on
     * every path; only the message differs.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();

            // 调用服务，获取dataSet
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dsWP = svr.dataOut();

            String[] its = getRequest().getParameterValues("it");
            // A missing "it" parameter deletes nothing, and the unchanged sheet is still sent to
            // modify.
            if (its != null) {
                for (String it : its) {
                    if (dsWP.locate("It_", it)) {
                        dsWP.delete();
                    }
                }
            }

            ServiceSign svr2 = ManufactureServices.SvrNewWorkPiece.modify.callLocal(this, dsWP);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Same delete flow as deleteBody, applied to the employee lines from downloadHR and saved
     * through modifyHR.
     */
    public IPage deleteBodyHR() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();

            // 调用服务，获取dataSet
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.downloadHR.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dsWP = svr.dataOut();

            String[] its = getRequest().getParameterValues("it");
            // A missing "it" parameter removes nothing; the employee set is still resubmitted.
            if (its != null) {
                for (String it : its) {
                    if (dsWP.locate("It_", it)) {
                        dsWP.delete();
                    }
                }
            }

            ServiceSign svr2 = ManufactureServices.SvrNewWorkPiece.modifyHR.callLocal(this, dsWP);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Fills the caller's map with process Code_ to Name_ in the order the service returns them. A
     * repeated code keeps its first position but takes the later name. A failed call throws
     * WorkingException.
     */
    private void getProcessList(Map<String, String> items) throws WorkingException {
        ServiceSign svr = PdmServices.SvrWorkStep.getProcess.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }

        DataSet dataSet = svr.dataOut();
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            String name = dataSet.getString("Name_");
            items.put(code, name);
        }
    }

    /**
     * Queues an Excel export of the wpDetail result, named by that page and this action.
     */
    public IPage wpDetailExport() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmNewWorkPiece.wpDetail",
            "FrmNewWorkPiece.wpDetailExport");
    }

    /**
     * Each request's function id is passed to the base class's callDefault, which picks the
     * handler.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
