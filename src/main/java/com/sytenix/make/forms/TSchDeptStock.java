/*
 * Builds the pages of a monthly work-in-process stock report by department and part, with
 * drill-down detail pages, a per-process list and its detail, a per-line list, an Excel export and
 * an Excel import that adjusts stock. Most pages keep their query in a per-user MemoryBuffer named
 * after the page, fetch a DataSet from TAppDeptStock or a manufacture service, and render it as a
 * 50-row scrolling chunk on phones or as a paged DataGrid otherwise, with a totals bar built by
 * SumRecord. In the main list, the closing stock of a row with any movement links to detail or to
 * lineStock, depending on the EnableScanWPQRCode option, and passes ym, partCode and deptCode.
 * procStock links the same way to procStockDetail and also passes procCode. The import checks that
 * each row's department exists and that only one department is used, then hands the rows to
 * TAppDeptStock.importExcel.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.sytenix.make.services.TAppDeptStock;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;

/**
 * Spring registers this form in prototype scope, so it creates a new instance each time one is
 * requested. The only field is the injected service, so no query state is held on the instance
 * between requests.
 */
@Webform(module = "TMake", name = "部门在制库存表", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@Scope("prototype")
@Component
public class TSchDeptStock extends CustomForm {

    /**
     * Service behind every list in this form: download for the main list, searchProcStock and
     * searchProcStockDetail for the process pages, searchLineStock for the line page, and
     * importExcel for stock adjustments.
     */
    @Autowired
    private TAppDeptStock appDeptStock;

    /**
     * Main report. It builds defaults and the search form, reads the user's input, downloads the
     * stock rows, and then lays out the rows, toolbar links, totals and export link. It returns
     * early with only a message if the download fails.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("部门在制库存表"));
        // Read once and captured by both link builders below. When the option is on, closing-stock
        // links open lineStock; otherwise they open detail.
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        // 搜索条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDeptStock")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // Holds the search defaults before the user's input is read. oneDeptCode is the first
            // production department returned, and YM_ is the current year-month.
            DataRow dataIn = new DataRow();
            // Only departments flagged MakeDept_ become tabs. LinkedHashMap keeps the service's
            // order, so the tab order matches the download and the first tab is the default. For
            // example, departments A then B give tabs A, B and a default oneDeptCode of A.
            DataSet deptSet = PdmServices.TAppDept.Download.callLocal(this, DataRow.of("MakeDept_", true)).dataOut();
            Map<String, String> map = new LinkedHashMap<>();
            if (deptSet.size() > 0) {
                deptSet.forEach(item5 -> {
                    // Without this check every later department would overwrite the default, and
                    // the last department would become the default instead of the first.
                    if (!dataIn.hasValue("oneDeptCode")) {
                        dataIn.setValue("oneDeptCode", item5.getString("Code_"));
                    }
                    map.put(item5.getString("Code_"), item5.getString("Name_"));
                });
            }
            VuiForm search = new VuiForm(jspPage.getContent());
            dataIn.setValue("YM_", new FastDate().getYearMonth());
            search.action("TSchDeptStock").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 生产部门切换
            search.addBlock(formStyle.getTabsButton("oneDeptCode")).toMap(map);
            // 搜索框
            search.addBlock(formStyle.getString(Lang.as("查询条件"), "SearchText_").autofocus(true));
            // 部门
            SsrBlock deptBlock = search.addBlock(formStyle
                    .getCodeName(Lang.as("部门名称"), "DeptCode_", new String[]{DialogConfig.showDepartmentDialog()})
                    .placeholder(Lang.as("点击选择获取部门")));
            // The year-month is required and must be six digits, a four-digit year followed by a
            // two-digit month, as the pattern expects.
            search.addBlock(
                            formStyle.getDatetime(Lang.as("查询年月"), "YM_").setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").required(true))
                    .display(0);
            // 将搜索条件与buffer连接，并给url赋值
            search.loadConfig(this);
            // 将用户点击的数据写入buffer中
            search.readAll(this.getRequest(), "submit");
            deptBlock.option("_dialog", String.format("showDepartmentDialog('DeptCode_,DeptCode__name', '%s')", escapeJsString(search.dataRow().getString("oneDeptCode"))));
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("在制库存表"));
            // With no production department configured there are no tabs. This help line links to
            // the department settings page instead.
            if (map.size() == 0) section1.addLine("生产部门：<a href='TFrmDeptInfo'>(去设置)</a>");
            // The export is built from the same search row and names the same service method. The
            // export link below therefore reproduces exactly the query that fed this page.
            DataSet dataOut = appDeptStock.download(this, search.dataRow());
            ServiceExport export = new ServiceExport(this, search.dataRow());
            export.setService(TAppDeptStock.class.getSimpleName() + ".download");
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            } else {
                // Phones get a stacked card layout. Other clients get a grid with the same
                // columns.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    // 第一行， 商品规格
                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(chunkStyle.getIt());
                    block3.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    // 第二行
                    VuiBlock1101 block11 = new VuiBlock1101(chunk);
                    block11.slot0(chunkStyle.getRowString(Lang.as("部门名称"), "DeptName_"));
                    // 第三行
                    VuiBlock2101 block21 = new VuiBlock2101(chunk);
                    block21.slot0(chunkStyle.getRowNumber(Lang.as("期初库存"), "Init_"));
                    block21.slot1(chunkStyle.getRowNumber(Lang.as("本期增加"), "InNum_"));
                    // 第四行
                    VuiBlock2101 block31 = new VuiBlock2101(chunk);
                    block31.slot0(chunkStyle.getRowNumber(Lang.as("本期减少"), "OutNum_"));
                    block31.slot1(chunkStyle.getRowNumber(Lang.as("本期报废"), "SrcapNum_"));
                    // 第五行
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    // The callback runs for the current record of dataOut while the chunk renders.
                    // A row with no increase, decrease or scrap shows its stock as plain text. Any
                    // non-zero movement turns it into a link that opens in a new tab. For example,
                    // InNum_ 0, OutNum_ 0 and SrcapNum_ 3 produce a link.
                    block4.slot0(
                            chunkStyle2.getCustomRowString(Lang.as("期末库存"), "Stock_", () -> {
                            //判断是否有数量
                            if (dataOut.getDouble("InNum_") == 0 && dataOut.getDouble("OutNum_") == 0 && dataOut.getDouble("SrcapNum_") == 0) {
                                return dataOut.getDouble("Stock_",-2) + "";
                            }
                            UrlRecord url1 = new UrlRecord();
                            if(!scanQrcode) {
                                url1.setSite("TSchDeptStock.detail");
                            }else{
                                url1.setSite("TSchDeptStock.lineStock");
                            }
                            // ym comes from the search row, not the record, so the detail page
                            // covers the month being viewed.
                            url1.putParam("ym", search.dataRow().getString("YM_"));
                            url1.putParam("partCode", dataOut.getString("PartCode_"));
                            url1.putParam("deptCode", dataOut.getString("DeptCode_"));
                            return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url1.getUrl(), dataOut.getDouble("Stock_", -2));
                        }));
                    block4.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                    // 第六行
                    VuiBlock1101 block5 = new VuiBlock1101(chunk);
                    block5.addBlock(chunkStyle.getRowString(Lang.as("变更日期"), "UpdateDate_"));
                } else {
                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    grid.setPage(new FlipMutiPage());

                    new ItField(grid);
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new StringField(grid, Lang.as("部门名称"), "DeptName_", 6);
                    new DoubleField(grid, Lang.as("期初库存"), "Init_", 4);
                    new DoubleField(grid, Lang.as("本期增加"), "InNum_", 4);
                    new DoubleField(grid, Lang.as("本期减少"), "OutNum_", 4);
                    new DoubleField(grid, Lang.as("本期报废"), "SrcapNum_", 4);
                    DoubleField col8 = new DoubleField(grid, Lang.as("期末库存"), "Stock_", 4);
                    // Desktop counterpart of the phone link. For rows whose three movement columns
                    // are all zero, the url is left untouched.
                    col8.createUrl((record, url) -> {
                        if (!(record.getDouble("InNum_") == 0 && record.getDouble("OutNum_") == 0 && record.getDouble("SrcapNum_") == 0)) {
                            if(!scanQrcode) {
                                url.setSite("TSchDeptStock.detail");
                            }else{
                                url.setSite("TSchDeptStock.lineStock");
                            }
                            url.putParam("ym", search.dataRow().getString("YM_"));
                            url.putParam("partCode", record.getString("PartCode_"));
                            url.putParam("deptCode", record.getString("DeptCode_"));
                            url.setTarget("_blank");
                        }
                    });
                    new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    new DateField(grid, Lang.as("变更日期"), "UpdateDate_");
                }
            }
            // These links are added whether the client is a phone or not. They lead to
            // recalculation, to the Excel adjustment import, and to the per-process report.
            UISheetUrl section4 = new UISheetUrl(toolbar);
            section4.addUrl().setName(Lang.as("回算在制库存")).setSite("TWebSysDataCheck.callDeptStock");
            section4.addUrl().setName(Lang.as("在制库存调整")).setSite("TSchDeptStock.importExcel");
            section4.addUrl().setName(Lang.as("制程在制库存表")).setSite("TSchDeptStock.procStock");
            // 数据统计
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Init_", "InNum_", "OutNum_", "SrcapNum_", "Stock_");
            sum.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("期初库存")).setValue(sum.getDouble("Init_"));
            new StrongItem(section2).setName(Lang.as("本期增加")).setValue(sum.getDouble("InNum_"));
            new StrongItem(section2).setName(Lang.as("本期减少")).setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName(Lang.as("本期报废")).setValue(sum.getDouble("SrcapNum_"));
            new StrongItem(section2).setName(Lang.as("期末库存")).setValue(sum.getDouble("Stock_"));
            // 导出档
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export route receives the service name and export key from ServiceExport.
            // export() hands the request to ExportExcelQueue under the form id "TSchDeptStock".
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出XLS档")).setSite("TSchDeptStock.export");
            url.putParam("service", export.getService());
            url.putParam("exportKey", export.getExportKey());
            // 显示提示讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Queues an Excel export under the form id "TSchDeptStock" and this route. The service and
     * exportKey parameters come from the link built in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchDeptStock", "TSchDeptStock.export");
    }

    /**
     * Drill-down for one part and department over one month. The query comes from the link
     * parameters ym, partCode and deptCode, read through its own buffer.
     */
    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchDeptStock", Lang.as("部门在制库存表"));
        header.setPageTitle(Lang.as("在制明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDeptStock.detail")) {
            String ym = jspPage.getValue(buff, "ym");
            // With no ym, the page falls back to the current year-month rather than sending an
            // empty date range.
            if (Utils.isEmpty(ym)) {
                ym = new Datetime().getYearMonth();
            }
            String partCode = jspPage.getValue(buff, "partCode");
            String deptCode = jspPage.getValue(buff, "deptCode");
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("商品部门在制库存明细"));
            section.addLine(Lang.as("报工年月：") + ym);
            // The department name is looked up through a batch entity cache keyed by deptCode, for
            // the help panel.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
            section.addLine(Lang.as("部门：") + deptName);

            // The year-month becomes the first and last day of that month, which form the
            // DateFrom_ and DateTo_ range sent to getDeptStockDetail.
            String dateFrom = new Datetime(ym).toMonthBof().getDate();
            String dateTo = new Datetime(ym).toMonthEof().getDate();
            DataRow headIn = new DataRow().setValue("DateFrom_", dateFrom).setValue("DateTo_", dateTo).setValue("PartCode_", partCode).setValue("DeptCode_", deptCode);
            ServiceSign svr = ManufactureServices.TAppODToTB.getDeptStockDetail.callLocal(this, headIn);

            // On failure only the message is shown. No rows, columns or totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            } else {
                DataSet dataOut = svr.dataOut();
                if (this.isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);
                    SsrBlockStyleDefault style = chunk.defaultStyle();
                    SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                    // 第一行， 序号与商品规格
                    VuiBlock2101 line1 = new VuiBlock2101(chunk);
                    line1.slot0(style.getIt());
                    line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    // 第二行， 单据编号/单序/制程
                    VuiBlock3101 line2 = new VuiBlock3101(chunk);
                    // The document number links to its edit form. Documents of type OP open the
                    // day-production form, and every other type opens the BA form.
                    line2.slot0(style.getRowString(Lang.as("单据编号"), "TBNo_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        String tb = dataOut.getString("TB_");
                        if (TBType.OP.name().equals(tb)) {
                            url.setSite("TFrmBOMDayProduce.modify");
                        } else {
                            url.setSite("TFrmTranBA.modify");
                        }
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                    line2.slot1(style.getRowString(Lang.as("单序"), "It_"));
                    line2.slot2(style.getRowString(Lang.as("制程"),"ProcName_"));
                    // 第三行,本期增加/本期减少
                    VuiBlock2101 line3 = new VuiBlock2101(chunk);
                    line3.slot0(style.getRowNumber(Lang.as("本期增加"), "InNum_"));
                    line3.slot1(style.getRowNumber(Lang.as("本期减少"), "OutNum_"));
                    VuiBlock1101 line4 = new VuiBlock1101(chunk);
                    line4.slot0(style.getRowNumber(Lang.as("本期报废"), "SrcapNum_"));
                } else {
                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    grid.setPage(new FlipMutiPage());

                    new ItField(grid);
                    StringField col7 = new StringField(grid, Lang.as("单据编号"), "TBNo_", 5);
                    col7.createUrl((record, url) -> {
                        String tb = record.getString("TB_");
                        if (TBType.OP.name().equals(tb)) {
                            url.setSite("TFrmBOMDayProduce.modify");
                        } else {
                            url.setSite("TFrmTranBA.modify");
                        }
                        url.putParam("tbNo", record.getString("TBNo_"));
                    });
                    StringField col1 = new StringField(grid, Lang.as("单序"), "It_", 3);
                    col1.setAlign("center");

                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    StringField col6 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                    DoubleField col2 = new DoubleField(grid, Lang.as("本期增加"), "InNum_", 4);
                    DoubleField col3 = new DoubleField(grid, Lang.as("本期减少"), "OutNum_", 4);
                    DoubleField col4 = new DoubleField(grid, Lang.as("本期报废"), "SrcapNum_", 4);
                    // Each row gets a "备注" action. It calls displaySwitchID with the id tr
                    // followed by the record number and "_1", which toggles that row's remark line
                    // built below.
                    OperaField opera2 = new OperaField(grid);
                    opera2.setWidth(3);
                    opera2.setField("opera2");
                    opera2.setValue(Lang.as("备注"));
                    opera2.setName(Lang.as("备注"));
                    opera2.setShortName("");
                    opera2.createUrl((record,url) -> {
                        // recNo is read while the grid renders each record, so each link targets
                        // its own row's second line.
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });

                    // The second grid line has an empty first cell, then the remark. The remark
                    // cell spans as many columns as the master line has fields, so it runs across
                    // the whole row.
                    new StringField(grid.getLine(1), "", "_blank");
                    StringField col9 = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
                    col9.setReadonly(true);
                    grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                    // 备注有内容才显示
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }
                // 数据统计
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                // Only the three movement columns are summed. This list has no opening or closing
                // stock.
                sum.addField("InNum_", "OutNum_", "SrcapNum_").run();
                new StrongItem(section2).setName(Lang.as("本期增加")).setValue(sum.getDouble("InNum_"));
                new StrongItem(section2).setName(Lang.as("本期减少")).setValue(sum.getDouble("OutNum_"));
                new StrongItem(section2).setName(Lang.as("本期报废")).setValue(sum.getDouble("SrcapNum_"));
            }
            return jspPage;
        }

    }

    /**
     * Shows the upload form and handles both buttons in the same request. Downloading the template
     * writes straight to the response and returns null. Importing reads the uploaded file and
     * passes its rows to excelAppend.
     */
    public IPage importExcel() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchDeptStock", Lang.as("部门在制库存表"));
        header.setPageTitle(Lang.as("从Excel导入"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        // The 500-row limit is shown to the user as help text.
        section.addLine(Lang.as("注：导入数据一次不能超过500笔！"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // 上传文件
        {
            new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
            UITextBox input = new UITextBox(form);
            input.setType("file");
            input.setId("file1");
            input.setName("file1");
            // 下载模板与导入
            ButtonField btn1 = new ButtonField(null, null, null);
            btn1.setOwner(form);
            btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
            ButtonField btn2 = new ButtonField(null, null, null);
            btn2.setOwner(form);
            btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

            // Clicking the import button writes a progress note into spanMsg, which the group box
            // below creates. Until the response returns, the user sees that the import is running.
            jspPage.addScriptCode(html -> {
                html.println("$('#file1').css('margin','1em');");
                html.println("$('button[name=%s]').click(function(){", btn2.getId());
                html.println("  $('#spanMsg').html('系统正在导入您的数据....');");
                html.println("});");
            });
        }
        {
            UIGroupBox box2 = new UIGroupBox(form);
            new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        }
        try {
            // Parses the multipart request against the "TSchDeptStock.importExcel" template. Its
            // head holds the submitted button values, and its current record points at the
            // uploaded file.
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TSchDeptStock.importExcel");
            imp.init(this);

            // 按下导出模版
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written to the response, so returning null tells the framework
                // there is no page to render.
                imp.exportTemplate();
                return null;
            }
            // 按下载入按钮
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                imp.setTemplateId("TSchDeptStock.importExcel");
                DataSet dataSet = imp.dataSet();
                // An empty dataset means no file was submitted. The user is asked to choose one
                // instead of running an import.
                if (!dataSet.eof()) {
                    DataSet data = imp.readFileData(dataSet.current());
                    excelAppend(data);
                    new UIText(form).setText("<p>导入完成！</p>");
                } else {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                }
            }
        } catch (ColumnValidateException err) {
            // The exception's row and column are zero-based, so both are shown plus one. Row 0,
            // column 2 is reported as row 1, column 3.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Other failures, including the WorkingException thrown by excelAppend for a missing
            // department, a mixed department or a failed service call, show only their message on
            // the same page.
            new UIText(form).setText(String.format("<p>%s</p>",
                    e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Checks every row before anything is saved. Each DeptCode_ must exist, and every row must use
     * the same department as the rows before it. The first failure throws, so no rows reach the
     * service. For example, departments D1, D1, D2 fail on the third row. An empty sheet sends an
     * empty dataset to the service.
     */
    private void excelAppend(DataSet dataSet) throws WorkingException {
        String oldDept = "";
        DataSet dataIn = new DataSet();
        for (dataSet.first(); dataSet.fetch(); ) {
            String deptCode = dataSet.getString("DeptCode_");
            EntityQuery.findOne(this, DeptEntity.class, deptCode).orElseThrow(() -> new WorkingException(Lang.as("部门代码不存在：") + deptCode));
            // oldDept starts empty, so the first row only records its department. Each later row
            // is compared with the previous one.
            if (!"".equals(oldDept) && !oldDept.equals(deptCode)) {
                throw new WorkingException(Lang.as("一次只能导入一个部门的数据"));
            }
            dataIn.append();
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
            dataIn.setValue("Num_", dataSet.getDouble("Num_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            oldDept = deptCode;
        }
        // A failed import result becomes a WorkingException, which importExcel catches and prints.
        DataSet svr = appDeptStock.importExcel(this, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());

    }

    /**
     * Monthly work-in-process stock per department, process and part. The stock of each row opens
     * procStockDetail.
     */
    public IPage procStock() {
        // The search has year-month, department and part text fields. It uses its own buffer key,
        // "TSchDeptStock.procStock", which procStockDetail also opens.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchDeptStock", Lang.as("部门在制库存表"));
        header.setPageTitle(Lang.as("制程在制库存表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDeptStock.procStock")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("查询年月"), "YM_").setPattern("\\d{4}\\d{2}").setRequired(true);
            // The current year-month is set as the default before readAll, so values read from the
            // request or buffer can replace it.
            search.current().setValue("YM_", new FastDate().getYearMonth());
            new CodeNameField(search, Lang.as("部门名称"), "DeptCode_").setDialog(DialogConfig.showDepartmentDialog());
            new StringField(search, Lang.as("商品编号"), "SearchText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            DataSet dataOut = appDeptStock.searchProcStock(this, search.current());
            // isFail passes the failure message to the page, which is then returned with no grid
            // or totals.
            if (dataOut.isFail(jspPage::setMessage))
                return jspPage;
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setPage(new FlipMutiPage());
            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col2 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 6);
            StringField col3 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("期初库存"), "Init_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("本期增加"), "InNum_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("本期减少"), "OutNum_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("本期报废"), "SrcapNum_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("期末库存"), "Stock_", 4);
            // procCode is added to the link so procStockDetail can narrow the detail to one
            // process.
            col8.createUrl((record, url) -> {
                // As in the department list, only rows with movements link to their documents.
                if (!(record.getDouble("InNum_") == 0 && record.getDouble("OutNum_") == 0 && record.getDouble("SrcapNum_") == 0)) {
                    url.setSite("TSchDeptStock.procStockDetail");
                    url.putParam("ym", search.current().getString("YM_"));
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.putParam("deptCode", record.getString("DeptCode_"));
                    url.putParam("procCode", record.getString("ProcCode_"));
                }
            });
            StringField col9 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            // On phones the grid is regrouped into two-field lines, with every line after the
            // first drawn as a table.
            if (isPhone()) {
                grid.addLine().addItem(col0, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
            // 数据统计
            SumRecord sum = new SumRecord(dataOut).addField("Init_", "InNum_", "OutNum_", "SrcapNum_", "Stock_");
            sum.run();
            UISheetLine section = new UISheetLine(jspPage.getToolBar(this));
            section.setCaption(Lang.as("数据合计"));
            new StrongItem(section).setName(Lang.as("期初库存")).setValue(sum.getDouble("Init_"));
            new StrongItem(section).setName(Lang.as("本期增加")).setValue(sum.getDouble("InNum_"));
            new StrongItem(section).setName(Lang.as("本期减少")).setValue(sum.getDouble("OutNum_"));
            new StrongItem(section).setName(Lang.as("本期报废")).setValue(sum.getDouble("SrcapNum_"));
            new StrongItem(section).setName(Lang.as("期末库存")).setValue(sum.getDouble("Stock_"));
            return jspPage;
        }
    }

    /**
     * Detail for one part, department and process over one month, read from ym, partCode, deptCode
     * and procCode. It opens the same buffer key as procStock, so both pages share that buffer's
     * stored values.
     */
    public IPage procStockDetail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchDeptStock", Lang.as("部门在制库存表"));
        header.addLeftMenu("TSchDeptStock.procStock", Lang.as("制程在制库存表"));
        header.setPageTitle(Lang.as("在制明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDeptStock.procStock")) {
            String ym = jspPage.getValue(buff, "ym");
            // A missing ym falls back to the current year-month, as in detail.
            if (Utils.isEmpty(ym)) {
                ym = new Datetime().getYearMonth();
            }
            String partCode = jspPage.getValue(buff, "partCode");
            String deptCode = jspPage.getValue(buff, "deptCode");
            String procCode = jspPage.getValue(buff, "procCode");
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // Separate batch caches resolve the department name and the process name shown in the
            // help panel.
            BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(this, BomProcessEntity.class);
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("商品制程在制库存明细"));
            section.addLine(Lang.as("年月：") + ym);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
            section.addLine(Lang.as("部门：") + deptName);
            section.addLine(Lang.as("制程：") + bp.getOrDefault(BomProcessEntity::getName_, procCode));

            // Same month-to-range conversion as in detail, with ProcCode_ added to the request
            // row.
            String dateFrom = new Datetime(ym).toMonthBof().getDate();
            String dateTo = new Datetime(ym).toMonthEof().getDate();
            DataRow headIn = new DataRow();
            headIn.setValue("DateFrom_", dateFrom);
            headIn.setValue("DateTo_", dateTo);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("ProcCode_", procCode);
            DataSet dataOut = appDeptStock.searchProcStockDetail(this, headIn);
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
            } else {
                if (this.isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);
                    SsrBlockStyleDefault style = chunk.defaultStyle();
                    SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                    // 第一行， 序号与商品规格
                    VuiBlock2101 line1 = new VuiBlock2101(chunk);
                    line1.slot0(style.getIt());
                    line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    // 第二行
                    VuiBlock2101 line2 = new VuiBlock2101(chunk);
                    line2.slot0(style.getRowString(Lang.as("单据编号"), "TBNo_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        String tb = dataOut.getString("TB_");
                        // This page routes four document kinds: OP to day production, BA and TF to
                        // their own transfer forms, and any other type to the RW form.
                        if (TBType.OP.name().equals(tb)) {
                            url.setSite("TFrmBOMDayProduce.modify");
                        } else if (TBType.BA.name().equals(tb)) {
                            url.setSite("TFrmTranBA.modify");
                        } else if (TBType.TF.name().equals(tb)) {
                            url.setSite("FrmTranTF.modify");
                        } else {
                            url.setSite("FrmTranRW.modify");
                        }
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                    line2.slot1(style.getRowString(Lang.as("单序"), "It_"));
                    line2.ratio(3, 2);
                    // 第三行
                    VuiBlock2101 line3 = new VuiBlock2101(chunk);
                    // Only the date part of TBDate_ is shown. Any time portion is dropped.
                    line3.slot0(styleCommon.getCustomRowString(Lang.as("单据日期"), "TBDate_", () ->  dataOut.getDatetime("TBDate_").getDate()));
                    line3.slot1(style.getRowNumber(Lang.as("本期增加"), "InNum_"));
                    line3.ratio(3, 2);
                    // 第四行
                    VuiBlock2101 line4 = new VuiBlock2101(chunk);
                    line4.slot0(style.getRowNumber(Lang.as("本期减少"), "OutNum_"));
                    line4.slot1(style.getRowNumber(Lang.as("本期报废"), "SrcapNum_"));
                    line4.ratio(3, 2);
                } else {
                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    grid.setPage(new FlipMutiPage());
                    new ItField(grid);
                    StringField col7 = new StringField(grid, Lang.as("单据编号"), "TBNo_", 5);
                    // Desktop version of the same four-way document routing used on phones.
                    col7.createUrl((record, url) -> {
                        String tb = record.getString("TB_");
                        if (TBType.OP.name().equals(tb)) {
                            url.setSite("TFrmBOMDayProduce.modify");
                        } else if (TBType.BA.name().equals(tb)) {
                            url.setSite("TFrmTranBA.modify");
                        } else if (TBType.TF.name().equals(tb)) {
                            url.setSite("FrmTranTF.modify");
                        } else {
                            url.setSite("FrmTranRW.modify");
                        }
                        url.putParam("tbNo", record.getString("TBNo_"));
                    });
                    StringField col1 = new StringField(grid, Lang.as("单序"), "It_", 3);
                    DateField dateField = new DateField(grid, Lang.as("单据日期"), "TBDate_");

                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    DoubleField col2 = new DoubleField(grid, Lang.as("本期增加"), "InNum_", 4);
                    DoubleField col3 = new DoubleField(grid, Lang.as("本期减少"), "OutNum_", 4);
                    DoubleField col4 = new DoubleField(grid, Lang.as("本期报废"), "SrcapNum_", 4);
                }
                // 数据统计
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                // The totals cover the movement columns of the returned detail rows.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("InNum_", "OutNum_", "SrcapNum_").run();
                new StrongItem(section2).setName(Lang.as("本期增加")).setValue(sum.getDouble("InNum_"));
                new StrongItem(section2).setName(Lang.as("本期减少")).setValue(sum.getDouble("OutNum_"));
                new StrongItem(section2).setName(Lang.as("本期报废")).setValue(sum.getDouble("SrcapNum_"));
            }
            return jspPage;
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Every function code is passed to CustomForm's default dispatch.
        return super.callDefault(funcCode);
    }

    private static String escapeJsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Lists stock movements per production line. Department, part and year-month come straight
     * from the request parameters set by the main list's links, not from the buffer.
     */
    public IPage lineStock() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("线别在制库存"));
        header.addLeftMenu("TSchDeptStock", Lang.as("部门在制库存表"));

        UIToolbar toolBar = jspPage.getToolBar();

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "TSchDeptStock.lineStock")) {
            // 获取点击的部门代码与商品编码
            String deptCode = getRequest().getParameter("deptCode");
            String partCode = getRequest().getParameter("partCode");
            String ym = getRequest().getParameter("ym");
            //查询段
            UIFormHorizontal search = jspPage.createSearch(buff);
            //时间段查询
            DateField fdStart = new DateField(search, Lang.as("起始日期"), "start_date");
            DateField fdEnd = new DateField(search, Lang.as("截止日期"), "end_date");
            // 转为fastDate类型
            FastDate date = new FastDate();
            if (!Utils.isEmpty(ym)) {
                date = new FastDate(ym);
            }
            // 设置初始值
            search.current().setValue(fdStart.getField(), date.toMonthBof());
            // Each default is written to both the current row and the buffer, so the search form
            // and the stored search start from the same values.
            search.getBuffer().setValue(fdStart.getField(), date.toMonthBof());
            search.current().setValue(fdEnd.getField(), date.toMonthEof());
            search.getBuffer().setValue(fdEnd.getField(), date.toMonthEof());
            //查询部门
            CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("部门名称"),
                    "dept_code_");
            // Read-only, so the department can only come from the calling link.
            fdDeptCode.setPlaceholder(Lang.as("点击选择获取部门")).setReadonly(true);
            if (!Utils.isEmpty(deptCode)) {
                search.current().setValue(fdDeptCode.getField(), deptCode);
                search.getBuffer().setValue(fdDeptCode.getField(), deptCode);
                // 获取部门名称
                BatchCache<DeptEntity> dl = EntityQuery.findBatch(this, DeptEntity.class);
                // The department name is resolved by code so the code-name field shows a readable
                // name next to the code.
                String deptName = dl.getOrDefault(DeptEntity::getName_, deptCode);
                search.current().setValue(fdDeptCode.getNameField(), deptName);
                search.getBuffer().setValue(fdDeptCode.getNameField(), deptName);
            }
            //查询线别
            CodeNameField fdLineCode = new CodeNameField(search, Lang.as("线别名称"),
                    "line_code_");
            fdLineCode.setReadonly(true);
            fdLineCode.setDialog(DialogConfig.showDepartmentDialog());
            //查询条件
            StringField fdSearchText = new StringField(search, Lang.as("搜索条件"), "search_text_");
            // The clicked part code fills the free-text search, so the list opens filtered to that
            // part.
            if (!Utils.isEmpty(partCode)) {
                search.current().setValue(fdSearchText.getField(), partCode);
                search.getBuffer().setValue(fdSearchText.getField(), partCode);
            }
            // 增加排序功能
            new OptionField(search, Lang.as("排序"), "sort_option_")
                    .put("", Lang.as("品名规格"))
                    .put("1", Lang.as("变更日期"))
                    .put("2", Lang.as("线别"));
            // 查询
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 获取服务层的数据
            DataSet dataOut = appDeptStock.searchLineStock(this, search.current());
            if (dataOut.isFail(jspPage::setMessage))
                return jspPage;
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField itField = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            StringField col2 = new StringField(grid, Lang.as("变更日期"), "date_", 5);
            StringField col3 = new StringField(grid, Lang.as("部门名称"), "dept_name_", 5);
            StringField col7 = new StringField(grid, Lang.as("线别名称"), "line_name_", 5);
            // The document link is built from the number column tb_no_ and the line column tb_it_.
            TBLinkField col8 = new TBLinkField(grid, Lang.as("单据编号"), "tb_no_", "tb_it_");
            DoubleField col4 = new DoubleField(grid, Lang.as("本期增加"), "in_num_");
            DoubleField col5 = new DoubleField(grid, Lang.as("本期减少"), "out_num_");
            DoubleField col6 = new DoubleField(grid, Lang.as("本期报废"), "srcap_num_");
            //计算合计
            SumRecord sr = new SumRecord(dataOut).addField("in_num_", "out_num_", "srcap_num_");
            sr.run();
            UISheetLine section = new UISheetLine(toolBar);
            new StrongItem(section).setName(Lang.as("本期增加")).setValue(sr.getDouble("in_num_"));
            new StrongItem(section).setName(Lang.as("本期减少")).setValue(sr.getDouble("out_num_"));
            new StrongItem(section).setName(Lang.as("本期报废")).setValue(sr.getDouble("srcap_num_"));
            // 手机端显示
            if (isPhone()) {
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
            // 显示提示讯息
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }
}
