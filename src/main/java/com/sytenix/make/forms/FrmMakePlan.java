/*
 * Builds the production plan schedule pages and the actions behind them. execute draws a search
 * form, asks SvrMakePlan for plans in a window around today, and renders a grid that adds one
 * column per date field returned in the result head, each cell colour-coded by plan level. The
 * action methods call services or queues and then redirect. Each action leaves its result in a
 * per-user MemoryBuffer under "msg", and the page it redirects to shows that message once and then
 * clears it. execute and purDelivery first check SqlmqContainer for a queue group with a matching
 * project name, and while one is running they show its progress page instead.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import com.sytenix.make.entity.MakePlanEntity.PlanLevel;
import com.sytenix.make.queue.QueueMakePlanCalculate;
import com.sytenix.make.services.SvrMakeCenter;
import com.sytenix.make.services.SvrMakePlan;
import com.sytenix.make.services.SvrTranNA;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.ErrorCodeEnum;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.service.CallCreateMakePlan;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.NoSortFullMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.other.UIComboBox;
import site.diteng.common.my.forms.ui.parts.UIDialogForm;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * A prototype-scoped bean, so each lookup gets a fresh form instance. The annotations register it
 * in the module's daily-operations menu and tie it to the plan-manage permission.
 */
@Webform(module = "TMake", name = "生产计划表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmMakePlan extends CustomForm {

    /**
     * Used to look up in-progress queue groups by project name, so execute and purDelivery can
     * show queue progress instead of stale data.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;
    /**
     * Backs the plan search, recalculation, plan change, history search and material shortage
     * queries used across this form.
     */
    @Autowired
    private SvrMakePlan svrMakePlan;
    /**
     * Supplies the production center list for the search dropdown in execute.
     */
    @Autowired
    private SvrMakeCenter center;

    /**
     * Renders the plan schedule in this order: legend, search form, queue check, detail bar, grid
     * of plans with per-date cells, footer actions, side links, and the two dialogs. A pending
     * buffered message is shown last. The footer button depends on the resolved plan level.
     */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/make/FrmMakePlan.css");
        page.addScriptFile("js/make/FrmMakePlan.js");
        page.getHeader().setPageTitle(Lang.as("生产计划表"));
        // The legend classes titleA, titleB and titleC describe the same plan levels that grid
        // cells mark with planA, planB and planC.
        UISheetHelp sheetHelp = (UISheetHelp) page.aside().getSheet(UISheetHelp.class);
        sheetHelp.addLine(Lang.as("生产计划表颜色说明："));
        sheetHelp.addLine("<span class='planText'>%s：</span><span class='titleA'></span>", Lang.as("日计划(A)"));
        sheetHelp.addLine("<span class='planText'>%s：</span><span class='titleB'></span>", Lang.as("周计划(B)"));
        sheetHelp.addLine("<span class='planText'>%s：</span><span class='titleC'></span>", Lang.as("月计划(C)"));
        sheetHelp.addLine("<span class='planText'>%s：</span><span class='titleDef'></span>", Lang.as("未设置"));
        sheetHelp.addLine("重新计算是将所选线别下未设置、月计划、周计划的全部订单，从当天重新计划生成新的计划表");

        // The buffer key "FrmMakePlan" is shared with recalPlan, updatePlan, updatePage and
        // createNA, so the messages they store appear on this page. try-with-resources closes the
        // buffer on every return path, including the early queue-page return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakePlan")) {
            /* 创建搜索 */
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("search");
            search.setId("search");
            search.setSearchTitle(Lang.as("查询条件"));
            page.setSearchWaitingId(search.getId());
            {
                // Tab keys are the values posted as level_: "1", "2" and "3" select daily, weekly
                // and monthly plans, and "-1" selects all. The insertion-ordered map keeps the
                // tabs in this order.
                LinkedHashMap<String, String> levels = new LinkedHashMap<>();
                levels.put("1", Lang.as("日计划(A)"));
                levels.put("2", Lang.as("周计划(B)"));
                levels.put("3", Lang.as("月计划(C)"));
                levels.put("-1", Lang.as("全计划"));
                search.addTabs(levels).setTabField("level_");
            }
            // A level taken from the request or the buffer is written back to the buffer so it
            // persists across visits. When none is found, both the search row and the local
            // variable default to "1", so a first visit shows daily plans and offers the dispatch
            // button.
            String level = page.getValue(buff, "level_");
            if (!Utils.isEmpty(level)) {
                buff.setValue("level_", level);
            } else {
                search.current().setValue("level_", "1");
                level = "1";
            }

            {
                /* 查询参数 */
                DataSet dataSet = center.getMakeCenter(this, DataRow.of("corp_no_", this.getCorpNo())).elseThrow();
                var fdDept = new OptionField(search, Lang.as("生产中心"), "dept_code_");
                // When no centers are returned, the option field stays empty and no default
                // dept_code_ is set.
                if (!dataSet.eof()) {
                    // Codes keep the service's order. A repeated code keeps its first position but
                    // takes the last name seen.
                    LinkedHashMap<String, String> depts = new LinkedHashMap<>();
                    while (dataSet.fetch()) {
                        depts.put(dataSet.getString("Code_"), dataSet.getString("Name_"));
                    }
                    List<String> list = new ArrayList<>(depts.keySet());
                    fdDept.copyValues(depts);
                    // The first center becomes the default dept_code_ on the search row. This is
                    // set before search.readAll runs at the end of the block.
                    search.current().setValue("dept_code_", list.get(0));
                }
                new StringField(search, Lang.as("制令单号"), "make_no_");
                // submit
                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            }
            search.readAll();
            // The project name combines a localized label with the current user code. If a queue
            // group with that exact name is still in progress, the progress page replaces the
            // whole schedule.
            String project = String.format("%s(%s)", Lang.as("创建生产计划"), this.getUserCode());
            Optional<SqlmqGroupData> group = sqlmqContainer.inProgress(project);
            if (group.isPresent()) {
                return SpringBean.get(QueueGroupPage.class).execute(page, group.get());
            }
            // Each span holds an empty em element whose id is the map key. Nothing in this class
            // fills them, so they act as targets for the page script.
            var sheet = new UISheetLine(page.getToolBar());
            sheet.setId("detail");
            sheet.setCaption(Lang.as("详情"));
            Map<String, String> infoMap = new LinkedHashMap<>();
            infoMap.put("make_no_-make_it_", Lang.as("订单号"));
            infoMap.put("num_", Lang.as("数量"));
            infoMap.put("work_times_", Lang.as("可用工时"));
            infoMap.put("used_times_", Lang.as("已排工时"));
            infoMap.put("left_times_", Lang.as("空闲工时"));
            infoMap.put("personnum_", Lang.as("人(机)数"));
            infoMap.put("work_no_", Lang.as("派工单号"));
            infoMap.put("op_num_", Lang.as("报工数量"));
            infoMap.keySet().forEach(code -> //
                    new UISpan(sheet).setText(String.format("%s：<em id='%s'></em>", infoMap.get(code), code))
            );
            // 查询数据
            DataRow headIn = search.current();
            // The window runs from yesterday to 30 days ahead. For example, a visit on 1 June
            // queries 31 May through 1 July.
            headIn.setValue("date_from_", new FastDate().inc(Datetime.DateType.Day, -1));
            headIn.setValue("date_to_", new FastDate().inc(Datetime.DateType.Day, 30));
            // The search row carries level_, dept_code_, make_no_ and the date window. A service
            // failure throws instead of drawing an empty grid.
            DataSet dataOut = svrMakePlan.search(this, headIn).elseThrow();
            /* 工单列表 */
            page.addScriptCode(html -> html.println("removeSearchAsync();initGridEvent();"));
            DataGrid grid = new DataGrid(page.getContent());
            // 下面一行为重写覆盖
            grid.setPage(new NoSortFullMutiPage());
            grid.setDataSet(dataOut);
            // The checkbox is named "items" and its value is the row's It_. The footer check-all
            // control targets this same name.
            new BooleanField(grid, Lang.as("选择"), "items", 3)//
                    .setCustomValue(() -> dataOut.getString("It_")).setReadonly(false);
            new ItField(grid);
            new StringField(grid, Lang.as("客户"), "CusName_", 8);
            new StringField(grid, Lang.as("源头单号"), "CusPurNo_", 8);
            new StringField(grid, Lang.as("生产线别"), "line_name_", 8);

            // The order number links to the work order modify page in a new tab. The link text
            // joins the order number and line, for example "MK001-2".
            new StringField(grid, Lang.as("制令单号"), "make_no_", 8).createText((record, html) -> {
                html.println("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s-%s</a>", record.getString("make_no_"), record.getString("make_no_"), record.getString("make_it_"));
            });
            new StringField(grid, Lang.as("管理编号"), "ManageNo_", 8);
            new StringField(grid, Lang.as("品名"), "desc_", 16);
            new StringField(grid, Lang.as("标准人力"), "manpower_", 5);
            new DateField(grid, Lang.as("排产时间"), "create_time_", 8);
            new DateField(grid, Lang.as("开始日期"), "start_date_", 8);
            new DateField(grid, Lang.as("结束日期"), "end_date_", 8);

            new StringField(grid, Lang.as("生产天数"), "days_", 5);
            new DoubleField(grid, Lang.as("标准工时"), "std_hour_", 5);
            new DoubleField(grid, Lang.as("订单数"), "MakeNum_");
            new DoubleField(grid, Lang.as("入库数"), "InNum_");
            new DoubleField(grid, Lang.as("未完数"), "NotFNum");

            // The head row's fields define the date columns. Every head field becomes a column,
            // with its code used as both title and key, and each record stores a JSON object under
            // that key.
            DataRow dataRow = dataOut.head();
            dataRow.fields().forEach(meta ->
                    new StringField(grid, meta.code(), meta.code(), 5).createText((record, html) -> {
                        String dateJson = record.getString(meta.code());
                        // Each cell's JSON may carry num_ (planned quantity), work_no_ and
                        // err_code_. Only these three keys are read here.
                        DataRow dateRow = new DataRow().setJson(dateJson);
                        double num = dateRow.getDouble("num_");
                        UIDiv div = new UIDiv(null);
                        String cssClass = "empty";
                        // A cell gets a plan class only when its quantity is positive. Zero or
                        // negative quantities keep the "empty" class whatever the order's level
                        // is.
                        if (num > 0) {
                            // Level A adds "wked" when the cell already has a work_no_. Levels B
                            // and C get their own colour, and any other level gets plain "plan".
                            switch ((PlanLevel) record.getEnum("level_", PlanLevel.class)) {
                                case A级:
                                    cssClass = "plan planA";
                                    if (dateRow.hasValue("work_no_")) {
                                        cssClass = cssClass + " wked";
                                    }
                                    break;
                                case B级:
                                    cssClass = "plan planB";
                                    break;
                                case C级:
                                    cssClass = "plan planC";
                                    break;
                                default:
                                    cssClass = "plan";
                                    break;
                            }
                        }
                        /*出错码设置*/
                        if (num > 0 && dateRow.getInt("err_code_") > 0) {
                            int errCode = dateRow.getInt("err_code_");
                            ErrorCodeEnum errorCodeEnum = ErrorCodeEnum.of(errCode);
                            div.setCssProperty("title", errorCodeEnum.name());
                            div.setText(String.format("%02d", errCode));
                        }
                        div.setCssClass(cssClass);
                        // These data attributes hold the order, line, process and level keys that
                        // the page script needs to fill the change dialog and build dispatches
                        // from a clicked cell.
                        div.setCssProperty("data-dept_code_", record.getString("dept_code_"));
                        div.setCssProperty("data-line_code_", record.getString("line_code_"));
                        div.setCssProperty("data-proc_code_", record.getString("proc_code_"));
                        div.setCssProperty("data-make_no_", record.getString("make_no_"));
                        div.setCssProperty("data-make_it_", record.getString("make_it_"));
                        div.setCssProperty("data-level_", record.getString("level_"));
                        // The online date comes from the head row, not from the record, so every
                        // cell in a column carries the same value.
                        div.setCssProperty("data-online_date_", dataRow.getString(meta.code()));
                        div.output(html);
                    })
            );

            page.getFooter().setCheckAllTargetId("items");

            {
                // The combo values mirror the tab codes but use "0" for unset plans. The empty
                // first entry is only a prompt, and setChangeScript makes a selection trigger the
                // page script.
                var box = new UIComboBox(page.getFooter());
                box.add("", Lang.as("标识为:"));
                box.add("1", Lang.as("日计划(A)"));
                box.add("2", Lang.as("周计划(B)"));
                box.add("3", Lang.as("月计划(C)"));
                box.add("0", Lang.as("未设置"));
                box.setId("level");
                box.setChangeScript(true);
            }

            // Side links lead to the capacity page, the purchase-request generators, the shortage
            // report, the history import and the recalculation dialog.
            UISheetUrl section = (UISheetUrl) page.aside().getSheet(UISheetUrl.class);
            // 产能分析页面
            section.addUrl().setSite("FrmMakeLineCapacity").setName("产能负荷表");

            // The level parameter is the enum ordinal of PlanLevel, not the tab code. deptCode is
            // the center on the search row when the page was rendered, which createNA passes on to
            // SvrTranNA.
            section.addUrl().setSite("FrmMakePlan.createNA").setName(Lang.as("按周计划生成批次申购单")).putParam("level", String.valueOf(PlanLevel.B级.ordinal()))
                    .putParam("deptCode", headIn.getString("dept_code_"));
            section.addUrl().setSite("FrmMakePlan.createNA").setName(Lang.as("按月计划生成批次申购单")).putParam("level", String.valueOf(PlanLevel.C级.ordinal()))
                    .putParam("deptCode", headIn.getString("dept_code_"));
            section.addUrl().setSite("FrmMakePlan.purDelivery").setName(Lang.as("分批交货及欠料明细表"));
            section.addUrl().setSite("FrmMakePlan.searchHistory").setName(Lang.as("导入历史未完成生产订单"));
            // This link runs the page script recalPlan() instead of navigating.
            section.addUrl().setSite("javascript:recalPlan();").setName(Lang.as("重新计算"));
            {
                // 更改计划的弹出数据框
                var dateFormDialog = new UIDialogForm(page.getContent());
                dateFormDialog.setAction("FrmMakePlan.updatePlan");
                dateFormDialog.setId("updateForm");
                new DateField(dateFormDialog, Lang.as("上线日期"), "online_date_");
                new CodeNameField(dateFormDialog, Lang.as("生产线别"), "line_code_")//
                        .setNameField("line_name_")//
                        .setDialog(DialogConfig.showDepartmentDialog(), "", "16");
                dateFormDialog.addHidden("old_line_code_", "");
                dateFormDialog.addHidden("start_date_", "");
                dateFormDialog.addHidden("end_date_", "");
                dateFormDialog.addHidden("make_no_", "");
                dateFormDialog.addHidden("make_it_", "");
            }
            {
                // 重新计划的弹出数据框
                var recalForm = new UIDialogForm(page.getContent());
                recalForm.setAction("FrmMakePlan.recalPlan");
                recalForm.setId("recalMakePlan");
                new CodeNameField(recalForm, Lang.as("生产线别"), "lineCode")//
                        .setNameField("lineName")//
                        .setDialog(DialogConfig.showDepartmentDialog(), "", "16");
                // 加载进度条调用
                page.addScriptCode(html ->
                        html.print("formAddLoading('recalMakePlan');"));
            }

            // Shows a message left by a previous action once, then blanks it so a refresh does not
            // show it again.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            // Daily plans offer dispatch creation, and every other level offers changing the plan.
            // The choice follows the level used by the search, including the daily default set on
            // the search row.
            if ("1".equals(level)) {
                page.getFooter().addButton(Lang.as("生成派工单"), "javascript:createWK();");
            } else {
                page.getFooter().addButton(Lang.as("变更计划"), "javascript:updatePlan();");
            }
            return page;
        }
    }

    /**
     * Recalculates the plans of one line through SvrMakePlan, then returns to the schedule.
     * Without a line code it stores a prompt and redirects without calling the service. Only
     * DataQueryException becomes a message; any other failure propagates.
     */
    public IPage recalPlan() {
        String lineCode = this.getRequest().getParameter("lineCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakePlan")) {
            if (Utils.isEmpty(lineCode)) {
                buff.setValue("msg", Lang.as("请先选择线别！"));
                return new RedirectPage(this).setUrl("FrmMakePlan");
            }
            try {
                svrMakePlan.recalPlan(this, DataRow.of("line_code_", lineCode));
                buff.setValue("msg", "重新计算完成！");
            } catch (DataQueryException e) {
                buff.setValue("msg", e.getMessage());
            }
            return new RedirectPage(this).setUrl("FrmMakePlan");
        }
    }

    /**
     * Lists past orders that are still unfinished so the user can select lines and send them to
     * createHistoryMake. Results are queried only after an explicit submit or a page change.
     */
    public IPage searchHistory() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMakePlan", Lang.as("生产计划表"));
        header.setPageTitle(Lang.as("导入历史未完成生产订单"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        {
            UISheetHelp section1 = new UISheetHelp(toolBar);
            section1.addLine(Lang.as("查询历史未完成的生产订单，生成生产计划表"));
        }
        jspPage.getFooter().setCheckAllTargetId("items");
        jspPage.getFooter().addButton(Lang.as("创建生产计划表"), "javascript:submitForm('form2');");

        // This buffer key differs from the main page's key and is shared with createHistoryMake,
        // whose message this page displays.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakePlan.searchHistory");) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            DataRow dataRow = new DataRow();
            // Default filters cover the first day of the month four months back through today,
            // capped at 500 records. For example, a visit on 15 August starts at 1 April.
            dataRow.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("MaxRecord_", 500);

            {
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff);
                search.dataRow(dataRow);
                search.action("FrmMakePlan.searchHistory");
                // On phones, optional blocks are hidden by default and use the phone template.
                // Other clients get selectable blocks and the PC template. The document-date range
                // always uses display 0.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId("FrmMakePlan.searchHistory_search_phone");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId("FrmMakePlan.searchHistory_search_pc");
                }

                SsrFormStyleDefault style = search.defaultStyle();
                search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
                search.addBlock(style.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
                search.addBlock(style.getCodeName(Lang.as("搜索客户"), "CusCode_", DialogConfig.showCusDialog())).display(display);
                search.addBlock(style.getDateRange(Lang.as("生产交期"), "MakeDate_From", "MakeDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
                search.addBlock(style.getCodeName(Lang.as("部门名称"), "DeptCode_", "showDepartmentDialog")).display(display);
                search.addBlock(style.getString(Lang.as("商品类别"), "partClass").dialog("showProductClassDialog").readonly(true));
                search.addBlock(style.getString(Lang.as("品名查询"), "Desc_"));
                search.addBlock(style.getString(Lang.as("规格查询"), "Spec_"));
                search.addBlock(style.getString(Lang.as("订单编号"), "TBNo_"));
                search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));

                search.loadConfig(this);
                search.strict(false);
                search.readAll(getRequest(), "submit", "search");

                // The product class path is split on "->" into up to three levels. For example,
                // "A->B" sets Class1_ to "A" and Class2_ to "B", and leaves Class3_ unset.
                String[] partClass = dataRow.getString("partClass").split("->");

                // 是否需要显示数据
                String submit = getRequest().getParameter("submit");
                String pageNo = getRequest().getParameter("pageno");
                DataSet dataOut = new DataSet();
                // Without a submit or pageno parameter, dataOut stays an empty DataSet, so the
                // first visit renders an empty grid without querying.
                if ((submit != null && !"".equals(submit)) //
                        || (pageNo != null && !"".equals(pageNo))) {
                    DataRow headIn = search.dataRow();
                    if (partClass.length > 0) {
                        headIn.setValue("Class1_", partClass[0]);
                    }
                    if (partClass.length > 1) {
                        headIn.setValue("Class2_", partClass[1]);
                    }
                    if (partClass.length > 2) {
                        headIn.setValue("Class3_", partClass[2]);
                    }

                    dataOut = svrMakePlan.searchHistoyMake(this, headIn);
                    // A failed search returns the page with only the error message and skips the
                    // grid.
                    if (dataOut.isFail()) {
                        return jspPage.setMessage(dataOut.message());
                    }
                }
                /* 查询结果区 */
                var uiForm = new UIForm(jspPage.getContent());
                uiForm.setAction("FrmMakePlan.createHistoryMake");
                uiForm.setId("form2");
                DataGrid grid = jspPage.createGrid(uiForm, dataOut);
                // 操作
                AbstractField selectField = new CustomField(grid, Lang.as("选择"), 3);
                selectField.setShortName("").setAlign("center");
                selectField.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"items\" name=\"items\" value=\"%s`%s\"/>", record.getString("TBNo_"), record.getString("It_"));
                });
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("订单单号"), "TBNo_", "It_");
                CusField col2 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                DateField col3 = new DateField(grid, Lang.as("生产交期"), "MakeDate_");
                StringField col4 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                DescSpecField col5 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col5.setShortName("");
                StringField col6 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                DoubleField col7 = new DoubleField(grid, Lang.as("生产周期"), "MakeCycle_");
                DoubleField col8 = new DoubleField(grid, Lang.as("生产数量"), "MakeNum_");
                DoubleField col9 = new DoubleField(grid, Lang.as("入库数量"), "InNum_");
                DoubleField col10 = new DoubleField(grid, Lang.as("未完数量"), "NotFNum");
                StringField col11 = new StringField(grid, Lang.as("错误码"), "ErrorCode_", 4);
                col11.setAlign("center").createText((record, html) -> {
                    // A zero error code prints nothing. A non-zero code prints its two-digit form,
                    // underlined, with the enum name as the tooltip.
                    if (record.getInt("ErrorCode_") == 0) {
                        html.print("");
                    } else {
                        int errCode = record.getInt("ErrorCode_");
                        ErrorCodeEnum errorCodeEnum = ErrorCodeEnum.of(errCode);
                        html.println("<span title=\"%s\" style=\"text-decoration: underline;\">%s</span>", errorCodeEnum.name(), String.format("%02d", errCode));
                    }
                });

                // On phones, the columns are regrouped into stacked lines. Other clients keep the
                // grid's default one-row layout.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col5);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10).setTable(true);
                }
            }
            // Shows once the message that createHistoryMake left in the shared buffer, then clears
            // it.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 新增做成生产计划表
    public IPage createHistoryMake() {
        // Turns the checked rows into a DataSet of order and line pairs and hands it to
        // CallCreateMakePlan. It then redirects back to the history search with submit=true so the
        // results reload along with the message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakePlan.searchHistory");) {
            String[] items = this.getRequest().getParameterValues("items");
            // An absent or empty selection stores a prompt and redirects without calling the
            // creator.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细，再执行此操作"));
                return new RedirectPage(this, "FrmMakePlan.searchHistory").put("submit", "true");
            }
            CallCreateMakePlan bean = SpringBean.get(CallCreateMakePlan.class);
            DataSet data = new DataSet();
            for (String item : items) {
                data.append();
                // An item such as "SO001`3" becomes TBNo_ "SO001" and It_ "3".
                data.setValue("TBNo_", item.split("`")[0]);
                data.setValue("It_", item.split("`")[1]);
            }
            // 调用队列创建生产的各计划流水
            bean.create(this, data);
            // The creator's outcome is not checked here. The stored text only tells the user that
            // creation is under way.
            buff.setValue("msg", Lang.as("系统正在执行生产计划创建，请稍后查看！"));
            return new RedirectPage(this, "FrmMakePlan.searchHistory").put("submit", "true");
        }
    }

    //修改计划
    public IPage updatePlan() {
        // Moves one order's plan to a new line and online date. The original line and start-to-end
        // range identify what to move, and the order number and line identify the order.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakePlan")) {
            String makeNo = this.getRequest().getParameter("make_no_");
            String makeIt = this.getRequest().getParameter("make_it_");
            String old_line_code = this.getRequest().getParameter("old_line_code_");
            String old_start_date = this.getRequest().getParameter("start_date_");
            String old_end_date = this.getRequest().getParameter("end_date_");
            String new_online_date = this.getRequest().getParameter("online_date_");
            String new_line_code = this.getRequest().getParameter("line_code_");
            // Both target fields are checked before the service call. A missing value stores a
            // message and returns without changing anything.
            if (Utils.isEmpty(new_online_date)) {
                buff.setValue("msg", Lang.as("目标上线日期不能为空"));
                return new RedirectPage(this).setUrl("FrmMakePlan");
            }
            if (Utils.isEmpty(new_line_code)) {
                buff.setValue("msg", Lang.as("目标线别不能为空"));
                return new RedirectPage(this).setUrl("FrmMakePlan");
            }
            try {
                svrMakePlan.changeMakePlan(this, new DataRow()
                        .setValue("ori_line_code_", old_line_code)
                        .setValue("new_line_code_", new_line_code)
                        .setValue("date_from_", old_start_date)
                        .setValue("date_to_", old_end_date)
                        .setValue("new_date_", new_online_date)
                        .setValue("make_no_", makeNo)
                        .setValue("make_it_", makeIt)
                );
                buff.setValue("msg", Lang.as("变更成功"));
            } catch (DataException e) {
                buff.setValue("msg", e.getMessage());
            }
            return new RedirectPage(this).setUrl("FrmMakePlan");
        }
    }

    // 记录提示信息并返回计划表
    public IPage updatePage() {
        // Lets a client script hand a message to the schedule page. An empty msg leaves any
        // pending buffered message untouched.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakePlan")) {
            String msg = this.getRequest().getParameter("msg");
            if (Utils.isNotEmpty(msg)) {
                buff.setValue("msg", msg);
            }
            return new RedirectPage(this).setUrl("FrmMakePlan");
        }
    }

    // 根据当前生产计划表自动生成 生产计划申购单
    public IPage createNA() {
        // Asks SvrTranNA to build a purchase request from plans of the given level and center. On
        // success it redirects to that request's modify page, using the tb_no_ from the result
        // head.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakePlan")) {
            String level = this.getRequest().getParameter("level");
            String deptCode = this.getRequest().getParameter("deptCode");

            DataSet svr = SpringBean.get(SvrTranNA.class)
                    .createNAByMakePlan(this, DataRow.of("level_", level, "dept_code_", deptCode));
            if (!svr.isFail()) {
                String naNo = svr.head().getString("tb_no_");
                return new RedirectPage(this, "FrmTranNA.modify").put("tbNo", naNo);
            }
            // On failure, the message is stored and control falls through after the buffer closes,
            // redirecting back to the schedule.
            buff.setValue("msg", svr.message());
        }

        return new RedirectPage(this, "FrmMakePlan");
    }

    /**
     * 分批交货及欠料明细表
     */
    public IPage purDelivery() {
        // Shows the batch-delivery list from the serchPurDelivery service and, on non-phone
        // clients, a material shortage list, filtered by demand date. While a recalculation group
        // for this corporation is queued, the progress page is shown instead.
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("分批交货及欠料明细表"));
        UIToolbar toolBar = page.getToolBar();
        {
            UISheetHelp section1 = new UISheetHelp(toolBar);
            section1.addLine(Lang.as("查询需要分批交货的明细与欠料明细"));
            section1.addLine(Lang.as("重新计算只计算周计划（B）的生产计划"));
        }
        {
            UISheetUrl section = new UISheetUrl(toolBar);
            section.addUrl().setSite("FrmMakePlan.reCalPurDelivery").setName(Lang.as("重新计算"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakePlan.purDelivery")) {
            DataRow dataRow = new DataRow();
            // The default demand range runs from today to 30 days ahead.
            dataRow.setValue("DateFrom", new FastDate());
            dataRow.setValue("DateTo", new FastDate().inc(Datetime.DateType.Day, 30).toFastDate());

            // This project name is built the same way in reCalPurDelivery, which is what lets this
            // check find a recalculation started there.
            String project = String.format("%s(%s)", Lang.as("分批交货与欠料明细重新计算"), this.getCorpNo());
            Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
            if (groupRecordOpt.isPresent()) {
                return SpringBean.get(QueueGroupPage.class).execute(page, groupRecordOpt.get());
            }

            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff).dataRow(dataRow).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // The template id is built from the class's simple name, so it becomes
            // "FrmMakePlan_execute_search".
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDateRange(Lang.as("需求日期"), "DateFrom", "DateTo")));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            // 分批交货明细表
            ServiceSign svr = ManufactureServices.SvrMakePlan.serchPurDelivery.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }

            DataSet dataOut = svr.dataOut();
            //欠料明细
            DataSet dataOut2 = svrMakePlan.searchOweData(this, search.dataRow());
            // Phones get a scrolling card list of the delivery data only, 50 rows per page. The
            // shortage data is queried but not displayed there.
            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(chunkStyle.getIt());
                    line.slot1(styleCommon.getDescSpecField(dataOut, "", "", "PartCode_"));
                }
                {
                    VuiBlock2201 line = new VuiBlock2201(chunk);
                    line.slot0(chunkStyle.getString(Lang.as("制程名称"), "proc_name_"));
                }
                {
                    VuiBlock2201 line = new VuiBlock2201(chunk);
                    line.slot0(chunkStyle.getString(Lang.as("需求日期"), "online_date_"));
                    line.slot1(chunkStyle.getString(Lang.as("供应商"), "obj_name_"));
                }
                {
                    VuiBlock2201 line = new VuiBlock2201(chunk);
                    line.slot0(styleCommon.getTBLinkField(Lang.as("订单号"), "obj_no_", "obj_it_"));
                    line.slot1(chunkStyle.getString(Lang.as("预定交期"), "ReceiveDate_"));
                }
                {
                    VuiBlock2201 line = new VuiBlock2201(chunk);
                    line.slot0(chunkStyle.getNumber(Lang.as("检验周期"), "QCCycle_"));
                    line.slot1(chunkStyle.getNumber(Lang.as("送料日期"), "send_date_"));
                }
                {
                    VuiBlock2201 line = new VuiBlock2201(chunk);
                    line.slot0(chunkStyle.getNumber(Lang.as("待交数量"), "DANum"));
                    line.slot1(chunkStyle.getNumber(Lang.as("需求数量"), "need_num_"));
                }
            } else {
                {
                    DataGrid grid = new DataGrid(page.getContent());
                    grid.setDataSet(dataOut);
                    new ItField(grid);
                    new StringField(grid, Lang.as("制程名称"), "proc_name_", 5);
                    new DateField(grid, Lang.as("需求日期"), "online_date_");
                    new StringField(grid, Lang.as("供应商"), "obj_name_", 6);
                    new TBLinkField(grid, Lang.as("订单号"), "obj_no_", "obj_it_");
                    new DateField(grid, Lang.as("预定交期"), "ReceiveDate_");
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new StringField(grid, Lang.as("单位"), "Unit_");
                    new DoubleField(grid, Lang.as("检验周期"), "QCCycle_");
                    new DateField(grid, Lang.as("送料日期"), "send_date_");
                    new DoubleField(grid, Lang.as("待交数量"), "DANum");
                    new DoubleField(grid, Lang.as("需求数量"), "need_num_");
                }
                {
                    //欠料明细
                    if (!dataOut2.eof()) {

                        new UIDiv(page.getContent()).setText(Lang.as("欠料明细"));
                        DataGrid grid = new DataGrid(page.getContent());
                        grid.setDataSet(dataOut2);
                        new ItField(grid);
                        new StringField(grid, Lang.as("生产中心"), "dept_name_", 5);
                        new StringField(grid, Lang.as("线别名称"), "line_name_", 5);
                        new StringField(grid, Lang.as("制程"), "proc_name_", 4);
                        new TBLinkField(grid, Lang.as("订单号"), "make_no_", "make_it_");
                        new DateField(grid, Lang.as("需求日期"), "online_date_");
                        DescSpecField descSpecField = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
                        descSpecField.setDescField("desc_");
                        descSpecField.setSpecField("sesc_");
                        new DoubleField(grid, Lang.as("需求数量"), "use_num_");
                        new DoubleField(grid, Lang.as("欠料数量"), "owe_num_");
                    }
                }
            }

            UISheetExportUrl section3 = new UISheetExportUrl(toolBar);
            // The export link carries the service id and export key from the delivery query, so
            // exportPurDelicery can rerun the same query.
            section3.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmMakePlan.exportPurDelicery").putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

        }
        return page;
    }

    /**
     * Queues an Excel export, passing the page name and this export handler's name to
     * ExportExcelQueue.
     */
    public IPage exportPurDelicery() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmMakePlan.purDelivery", "FrmMakePlan.exportPurDelicery");
    }

    // 重新计算
    public IPage reCalPurDelivery() {
        // Starts a message group with one item for QueueMakePlanCalculate, named with the
        // corporation code, then returns to purDelivery. That page shows queue progress until the
        // group finishes.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakePlan.purDelivery")) {
            QueueMakePlanCalculate queue = SpringBean.get(QueueMakePlanCalculate.class);
            MessageGroup group = new MessageGroup(this, String.format("%s(%s)", Lang.as("分批交货与欠料明细重新计算"), this.getCorpNo()));
            group.addItem(queue.getToLocal(this, DataRow.of()));
            group.start();

            return new RedirectPage(this, "FrmMakePlan.purDelivery");
        }
    }

    /**
     * Delegates the function call to the base form's default dispatch by function id.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
