/*
 * Builds a production statistics report that summarises produced goods either per department or
 * per day, chosen by a search tab. execute reads the search conditions, calls the summary service
 * and shows the result as scrolling cards on phones or a paged grid elsewhere. It then adds totals
 * and an export link to the toolbar. Each quantity links to detail or dailyDetail, which check
 * their drill-down keys, call the matching detail service and render a similar layout. The three
 * page methods share a per-user memory buffer named after the class, and each shows its stored
 * "msg" once and then clears it.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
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

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Registers the form under the TMake module and the management-report menu group, and only users
 * holding the make.process.record permission may open it; prototype scope makes Spring create a
 * new instance each time the bean is requested.
 */
@Webform(module = "TMake", name = "生产商品统计", group = MenuGroupEnum.管理报表)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class FrmProduceCount extends CustomForm {

    /**
     * The two grouping modes; the search tab posts their ordinals ("0" for department, "1" for
     * daily), so reordering the constants would change which mode a stored tab value selects.
     */
    public enum ProduceCountTypeEnum {
        部门, 每日;
    }

    @Override
    public IPage execute() {
        // The page object collects header, content, scripts, toolbar and message, and each path of
        // execute returns it, including the early return on service failure.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产商品统计"));

        // The buffer is keyed by user code and the class's simple name, so execute, detail and
        // dailyDetail all read and write the same per-user store; try-with-resources closes it
        // when the block ends, including on the early return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmProduceCount.class.getSimpleName())) {
            // Emits three client-side calls into the page script; they are written as plain text
            // and are not checked here.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            // The chosen tab is read through the page together with the user buffer, so it can
            // carry over between visits.
            String searchTab = jspPage.getValue(buff, "searchTab");

            VuiForm search = new VuiForm(jspPage.getContent());
            {
                DataRow dataIn = new DataRow();
                // An empty tab value falls back to the department ordinal: empty gives 0, which
                // maps to 部门 and makes isDaily false; a value of "1" maps to 每日 and makes it true.
                dataIn.setValue("searchTab", Utils.isEmpty(searchTab) ? ProduceCountTypeEnum.部门.ordinal() : searchTab);

                // isDaily drives the rest of the page: the first column's caption and field, the
                // drill-down target of each quantity, and which export action the toolbar link
                // calls.
                ProduceCountTypeEnum type = (ProduceCountTypeEnum) dataIn.getEnum("searchTab", ProduceCountTypeEnum.class);
                boolean isDaily = type == ProduceCountTypeEnum.每日;

                // A LinkedHashMap keeps insertion order, so the tabs appear department first, then
                // daily; keys are ordinal strings so they match the value stored in searchTab.
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put(ProduceCountTypeEnum.部门.ordinal() + "", ProduceCountTypeEnum.部门.name());
                map.put(ProduceCountTypeEnum.每日.ordinal() + "", ProduceCountTypeEnum.每日.name());

                // The form posts back to this same action and shares the user buffer, so its
                // search fields can persist between requests.
                search.action("FrmProduceCount").buffer(buff).dataRow(dataIn).strict(false);
                // On phones the department filters start hidden and the phone template is used;
                // elsewhere the display mode switches to 选择显示 and the "_pc" template replaces the
                // default one.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getSearchTabs("searchTab", "SearchText_"))
                        .toMap(Lang.get(ProduceCountTypeEnum.class, map));
                // The pattern restricts the typed dates to four digits, dash, two digits, dash,
                // two digits, matching the placeholder shown.
                search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                        .pattern("\\d{4}-\\d{2}-\\d{2}")
                        .placeholder("yyyy-MM-dd"));
                // Both ends of the date range are first set to the current date in the row handed
                // to the form, ahead of loadConfig and readAll.
                dataIn.setValue("TBDate_From", new FastDate());
                dataIn.setValue("TBDate_To", new FastDate());

                search.addBlock(formStyle.getCodeName(Lang.as("报工单位"), "DeptCode_",
                                new String[]{DialogConfig.showDepartmentDialog()}))
                        .display(display);

                // The empty key stands for all department levels; any other chosen key is sent to
                // the service unchanged in DeptLevel_.
                search.addBlock(
                                formStyle.getString(Lang.as("部门层级"), "DeptLevel_")
                                        .toMap("", Lang.as("所有层级"))
                                        .toMap("8", Lang.as("一级部门"))
                                        .toMap("12", Lang.as("二级部门"))
                                        .toMap("16", Lang.as("三级部门"))
                                        .toMap("20", Lang.as("四级部门"))
                                        .toMap("24", Lang.as("五级部门"))
                                        .toMap("28", Lang.as("六级部门")))
                        .display(display);

                // The order matters: all blocks must be added before loading configuration and
                // reading the request, because readAll fills the form's row that is then passed to
                // the service.
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                // The summary service receives the full search row; on failure its message is
                // shown and the page returns without results, totals or export link.
                ServiceSign svr = ManufactureServices.SvrProduceCount.search.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // Phone layout: a card per row, with up to 50 rows loaded per scroll page.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    {
                        chunk.dataSet(dataOut).strict(false);
                        ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                        scrollMutiPage.setPageSize(50);
                        chunk.setPage(scrollMutiPage);
                        SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                        // 序号 & 商品名称 & 规格
                        VuiBlock310101 block2 = new VuiBlock310101(chunk);
                        block2.slot0(blockStyle.getIt());
                        // 商品编号 & 商品规格
                        block2.slot1(new SsrChunkStyleCommon().getDescSpecField(dataOut, "PartCode_").hideTitle());

                        // 部门名称 | 日期
                        VuiBlock2101 block11 = new VuiBlock2101(chunk);
                        // In daily mode the first value is the document date from TBDate_;
                        // otherwise it is the department name from Name_.
                        block11.slot0(blockStyle.getRowString(isDaily ? Lang.as("单据日期") : Lang.as("部门名称"), isDaily ? "TBDate_" : "Name_"));
                        // 投产数量
                        block11.slot1(blockStyle.getRowNumber(Lang.as("投产数量"), "TotalNum").url(() -> {
                            UrlRecord url = new UrlRecord();
                            if (isDaily) {
                                url.setSite("FrmProduceCount.dailyDetail")
                                        .putParam("date", dataOut.getString("TBDate_"))
                                        .putParam("partCode", dataOut.getString("PartCode_"));
                            } else {
                                url.setSite("FrmProduceCount.detail")
                                        .putParam("deptCode", dataOut.getString("DeptCode_"))
                                        .putParam("partCode", dataOut.getString("PartCode_"));
                            }
                            return url.getUrl();
                        }));

                        // 重量 | 总重量
                        VuiBlock2101 block21 = new VuiBlock2101(chunk);
                        block21.slot0(blockStyle.getRowString(Lang.as("重量"), "Weight_"));
                        block21.slot1(blockStyle.getRowString(Lang.as("总重量"), "TotalWeight"));

                        // 转出数量 | 报废数量
                        VuiBlock2101 block3 = new VuiBlock2101(chunk);
                        block3.slot0(blockStyle.getRowString(Lang.as("转出数量"), "TotalOutNum"));
                        block3.slot1(blockStyle.getRowString(Lang.as("报废数量"), "TotalSrcapNum"));

                        // 线径
                        if ("174003".equals(getCorpNo()))
                            new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("线径"), "Volume_"));

                        // 商品编号
                        new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("商品编号"), "PartCode_"));
                    }
                } else {
                    // Desktop layout: a grid with flip-style paging; columns appear in the order
                    // they are constructed.
                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    grid.setPage(new FlipMutiPage());
                    new ItField(grid);
                    // Same caption and field switch as the phone layout: date column in daily
                    // mode, department name otherwise.
                    new StringField(grid, (isDaily ? Lang.as("单据日期") : Lang.as("部门名称")), (isDaily ? "TBDate_" : "Name_"), 6);
                    new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    // Same corp-number check as the phone layout decides whether the 线径 column
                    // exists.
                    if ("174003".equals(getCorpNo()))
                        new DoubleField(grid, Lang.as("线径"), "Volume_");
                    DoubleField col3 = new DoubleField(grid, Lang.as("投产数量"), "TotalNum", 4);
                    // The callback runs per grid record and opens the drill-down in a new window;
                    // daily mode passes date and partCode to dailyDetail, department mode passes
                    // deptCode and partCode to detail. Example: a department row with DeptCode_
                    // D01 and PartCode_ P1 links to FrmProduceCount.detail with deptCode=D01 and
                    // partCode=P1.
                    col3.createUrl((record6, url1) -> {
                        url1.setTarget("_blank");
                        if (isDaily) {
                            url1.setSite("FrmProduceCount.dailyDetail")
                                    .putParam("date", record6.getString("TBDate_"))
                                    .putParam("partCode", record6.getString("PartCode_"));
                        } else {
                            url1.setSite("FrmProduceCount.detail");
                            url1.putParam("deptCode", record6.getString("DeptCode_"));
                            url1.putParam("partCode", record6.getString("PartCode_"));
                        }
                    });
                    new DoubleField(grid, Lang.as("转出数量"), "TotalOutNum");
                    new DoubleField(grid, Lang.as("报废数量"), "TotalSrcapNum");
                    new DoubleField(grid, Lang.as("重量"), "Weight_", 4);
                    new DoubleField(grid, Lang.as("总重量"), "TotalWeight", 4);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                {
                    /* 标题 */
                    UISheetHelp section = new UISheetHelp(toolbar);
                    section.addLine(Lang.as("生产商品统计"));

                    /* 数据合计 */
                    UISheetLine section2 = new UISheetLine(toolbar);
                    section2.setCaption(Lang.as("数据合计"));

                    // Sums the four total columns over every row of dataOut, not just the visible
                    // page; for example TotalNum values 10 and 5 give a 投产数量 total of 15.
                    SumRecord sr = new SumRecord(dataOut);
                    sr.addField("TotalNum", "TotalWeight", "TotalOutNum", "TotalSrcapNum");
                    sr.run();

                    new StrongItem(new UIComponent(section2)).setName(Lang.as("投产数量")).setValue(sr.getDouble("TotalNum"));
                    new StrongItem(new UIComponent(section2)).setName(Lang.as("转出数量")).setValue(sr.getDouble("TotalOutNum"));
                    new StrongItem(new UIComponent(section2)).setName(Lang.as("报废数量")).setValue(sr.getDouble("TotalSrcapNum"));
                    new StrongItem(new UIComponent(section2)).setName(Lang.as("重量合计")).setValue(sr.getDouble("TotalWeight"));
                    /* 导出 */
                    UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                    {
                        UrlRecord url = section3.addUrl();
                        // The export action follows the mode, and the link carries the summary
                        // service call's id and export key to that action.
                        url.setSite(isDaily ? "FrmProduceCount.exportDaily" : "FrmProduceCount.export")
                                .setName(Lang.as("导出到Excel"));
                        url.putParam("service", svr.id());
                        url.putParam("exportKey", svr.getExportKey());
                    }
                }
            }

            // The message stored in the buffer is shown once and then reset to empty, so a reload
            // does not show it again; an empty value leaves the page message untouched.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export for the department summary under the form name and this action's
     * name.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .export(FrmProduceCount.class.getSimpleName(), "FrmProduceCount.export");
    }

    /**
     * Same as export but registered under the daily export action, which execute's toolbar uses
     * when isDaily is true.
     */
    public IPage exportDaily() throws WorkingException {
        return new ExportExcelQueue(this)
                .export(FrmProduceCount.class.getSimpleName(), "FrmProduceCount.exportDaily");
    }

    /**
     * 下钻明细信息
     */
    public IPage detail() throws DataValidateException {
        // Drill-down for one department and product: the keys come from the links built in
        // execute, and the date range is the one held in the shared buffer.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmProduceCount", Lang.as("生产商品统计"));
        header.setPageTitle(Lang.as("生产商品数量明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmProduceCount.class.getSimpleName())) {

            // deptCode is required; stopRun throws DataValidateException with the given message
            // when the value is empty, so no service call is made.
            String deptCode = jspPage.getValue(buff, "deptCode");
            DataValidateException.stopRun(Lang.as("部门代码不允许为空！"), Utils.isEmpty(deptCode));

            // partCode is likewise required; an empty value stops the method before the service
            // call.
            String partCode = jspPage.getValue(buff, "partCode");
            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));

            // The date range is read straight from the shared buffer rather than the request, so
            // the detail uses whatever range is stored under TBDate_From and TBDate_To for this
            // user.
            DataRow dataIn = new DataRow()
                    .setValue("DeptCode_", deptCode)
                    .setValue("PartCode_", partCode)
                    .setValue("TBDate_From", buff.getString("TBDate_From"))
                    .setValue("TBDate_To", buff.getString("TBDate_To"));

            // On failure the service message is shown and the page returns without results or
            // toolbar.
            ServiceSign svr = ManufactureServices.SvrProduceCount.detail.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone layout mirrors execute's card layout, with 50 rows per scroll page.
            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                // 序号 & 商品名称 & 规格
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(style.getIt());
                // 商品编号 & 商品规格
                line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());

                // 单号 | 单序
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                // Each order number links to the production document's modify page, with the row's
                // TBNo_ put into the query string through String.format.
                line2.slot0(style.getRowString(Lang.as("单号"), "TBNo_")
                        .url(() -> String.format("TFrmBOMDayProduce.modify?tbNo=%s", dataOut.getString("TBNo_"))));
                line2.slot1(style.getRowString(Lang.as("单序"), "It_"));

                // 投产数量 | 重量
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("投产数量"), "Num_"));
                line3.slot1(style.getRowNumber(Lang.as("重量"), "Weight_"));

                // 总重量 | 部门代码
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("总重量"), "TotalWeight"));
                line4.slot1(style.getRowString(Lang.as("部门代码"), "DeptCode_"));

                // 转出数量 | 报废数量
                VuiBlock2101 line5 = new VuiBlock2101(chunk);
                line5.slot0(style.getRowNumber(Lang.as("转出数量"), "OutNum_"));
                line5.slot1(style.getRowNumber(Lang.as("报废数量"), "SrcapNum_"));

                // 部门名称
                new VuiBlock1101(chunk).slot0(style.getRowString(Lang.as("部门名称"), "Name_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());

                // On the desktop grid, the order number column links to the same modify page, with
                // tbNo taken from each record.
                new StringField(grid, Lang.as("单号"), "TBNo_", 6).createUrl((record1, url1) -> {
                    String tbNo = record1.getString("TBNo_");
                    url1.setSite("TFrmBOMDayProduce.modify");
                    url1.putParam("tbNo", tbNo);
                });
                new StringField(grid, Lang.as("单序"), "It_", 3);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("转出数量"), "OutNum_", 4);
                new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);
                new DoubleField(grid, Lang.as("重量"), "Weight_", 4);
                new DoubleField(grid, Lang.as("总重量"), "TotalWeight", 4);
                new StringField(grid, Lang.as("部门代码"), "DeptCode_", 5);
                new StringField(grid, Lang.as("部门名称"), "Name_", 3);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("报工明细列表！"));

                // Totals cover every detail row; the 重量 total is summed from TotalWeight, while
                // the per-row Weight_ column is not summed.
                SumRecord sr = new SumRecord(dataOut);
                sr.addField("Num_", "TotalWeight", "OutNum_", "SrcapNum_");
                sr.run();
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                new StrongItem(section2).setName(Lang.as("投产数量")).setValue(sr.getDouble("Num_"));
                new StrongItem(section2).setName(Lang.as("转出数量")).setValue(sr.getDouble("OutNum_"));
                new StrongItem(section2).setName(Lang.as("报废数量")).setValue(sr.getDouble("SrcapNum_"));
                new StrongItem(section2).setName(Lang.as("重量")).setValue(sr.getDouble("TotalWeight"));
                /* 导出 */
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                {
                    UrlRecord url = section.addUrl();
                    // The export link points to exportDetail and carries this detail service
                    // call's id and export key.
                    url.setSite("FrmProduceCount.exportDetail").setName(Lang.as("导出到Excel"));
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }
            }

            // Same show-once handling of the buffered message as in execute.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Drill-down for one date and product, reached from daily-mode links; unlike detail, it
     * filters by a single date and takes no department or date range.
     */
    public IPage dailyDetail() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmProduceCount", Lang.as("生产商品统计"));
        header.setPageTitle(Lang.as("生产商品数量明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmProduceCount.class.getSimpleName())) {

            // date is required; an empty value makes stopRun throw before the service call.
            String date = jspPage.getValue(buff, "date");
            DataValidateException.stopRun(Lang.as("查询日期不允许为空！"), Utils.isEmpty(date));

            // partCode is required the same way.
            String partCode = jspPage.getValue(buff, "partCode");
            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));

            // Only the part code and single document date go to the service; the range stored in
            // the buffer is not used here.
            DataRow dataIn = new DataRow()
                    .setValue("PartCode_", partCode)
                    .setValue("TBDate_", date);

            // On failure the service message is shown and the page returns early.
            ServiceSign svr = ManufactureServices.SvrProduceCount.dailyDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The phone layout matches detail's, except the department lines are replaced by the
            // document date.
            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                // 序号 & 商品名称 & 规格
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(style.getIt());
                // 商品编号 & 商品规格
                line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());

                // 单号 | 单序
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowString(Lang.as("单号"), "TBNo_")
                        .url(() -> String.format("TFrmBOMDayProduce.modify?tbNo=%s", dataOut.getString("TBNo_"))));
                line2.slot1(style.getRowString(Lang.as("单序"), "It_"));

                // 投产数量 | 重量
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("投产数量"), "Num_"));
                line3.slot1(style.getRowNumber(Lang.as("重量"), "Weight_"));

                // 总重量 | 单据日期
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("总重量"), "TotalWeight"));
                line4.slot1(style.getRowString(Lang.as("单据日期"), "TBDate_"));

                // 转出数量 | 报废数量
                VuiBlock2101 line5 = new VuiBlock2101(chunk);
                line5.slot0(style.getRowNumber(Lang.as("转出数量"), "OutNum_"));
                line5.slot1(style.getRowNumber(Lang.as("报废数量"), "SrcapNum_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());

                // Each order number links to the production document's modify page, as in detail.
                new StringField(grid, Lang.as("单号"), "TBNo_", 6).createUrl((record1, url1) -> {
                    String tbNo = record1.getString("TBNo_");
                    url1.setSite("TFrmBOMDayProduce.modify");
                    url1.putParam("tbNo", tbNo);
                });
                new StringField(grid, Lang.as("单序"), "It_", 3);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("转出数量"), "OutNum_", 4);
                new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);
                new DoubleField(grid, Lang.as("重量"), "Weight_", 4);
                new DoubleField(grid, Lang.as("总重量"), "TotalWeight", 4);
                // The last column shows the document date in place of detail's department columns.
                new StringField(grid, Lang.as("单据日期"), "TBDate_", 5);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("报工明细列表！"));

                // Same four totals as detail, computed over every row of the daily detail set.
                SumRecord sr = new SumRecord(dataOut);
                sr.addField("Num_", "TotalWeight", "OutNum_", "SrcapNum_");
                sr.run();
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                new StrongItem(section2).setName(Lang.as("投产数量")).setValue(sr.getDouble("Num_"));
                new StrongItem(section2).setName(Lang.as("转出数量")).setValue(sr.getDouble("OutNum_"));
                new StrongItem(section2).setName(Lang.as("报废数量")).setValue(sr.getDouble("SrcapNum_"));
                new StrongItem(section2).setName(Lang.as("重量")).setValue(sr.getDouble("TotalWeight"));

                /* 导出 */
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                {
                    UrlRecord url = section.addUrl();
                    // The export link points to exportDailyDetail with this call's service id and
                    // export key.
                    url.setSite("FrmProduceCount.exportDailyDetail").setName(Lang.as("导出到Excel"));
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }
            }

            // Shows the buffered message once, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the detail export, passing the detail action name first, then the form name and this
     * export action.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("FrmProduceCount.detail", FrmProduceCount.class.getSimpleName(), "FrmProduceCount.exportDetail");
    }

    /**
     * Queues the daily-detail export with the daily detail action name and this export action.
     */
    public IPage exportDailyDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("FrmProduceCount.dailyDetail", "FrmProduceCount.exportDailyDetail");
    }

    /**
     * Dispatches any requested function id to the base form's default handler.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
