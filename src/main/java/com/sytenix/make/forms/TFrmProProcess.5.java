package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Permission("make.plan.manage")
@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
public class TFrmProProcess extends CustomForm {
    public IPage exportSrcap() throws WorkingException {
        String templateId = "TFrmProProcess.exportSrcap";
        // This customer gets its own export template. The data source
        // "TFrmProProcess.detailSrcapAll" stays the same for every customer.
        if (StdCommon.CUSTOMER_HengWang(this)) {
            templateId = "TFrmProProcess.exportSrcap_184013";
        }
        return new ExportExcelQueue(this)//
                .export("TFrmProProcess.detailSrcapAll", templateId);
    }

    public IPage detailOP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("报工明细"));

        // Order number, order line and process are read from the "TFrmProProcess.detail" buffer
        // key, not from the search buffer used by showDetail.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess.detail")) {
            String procCode = jspPage.getValue(buff, "procCode");
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 说明
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("商品报工单明细"));

            section.addLine(Lang.as("订单号：") + ordNo);
            section.addLine(Lang.as("订序：") + ordIt);

            ServiceSign svr = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this, //
                    DataRow.of("ProcCode_", procCode, "OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phones get stacked card blocks; other clients get a grid with an expandable remark
            // line.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent()).dataSet(dataOut).strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                // 行1
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                }
                // 行2
                {
                    VuiBlock1101 block11 = new VuiBlock1101(chunk);
                    block11.slot0(chunkStyle.getRowString(Lang.as("单据编号"), "TBNo_")//
                            .url(() -> {
                                UIUrl url = new UIUrl();
                                // The document type comes from the first two characters of TBNo_,
                                // so a number shorter than two characters makes substring throw.
                                // The lambda reads the chunk's current row, so each card links to
                                // its own document.
                                TBLinkField.buildUrl(url, TBType.of(dataOut.getString("TBNo_").substring(0, 2)));
                                url.putParam("tbNo", dataOut.getString("TBNo_"));
                                return url.getHref();
                            }));
                }
                // 行3
                {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getRowString(Lang.as("单序"), "It_"));
                    block2.slot1(chunkStyle.getRowString(Lang.as("制程"), "ProcName_"));
                }
                // 行4
                {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getRowNumber(Lang.as("投产数量"), "Num_"));
                    block2.slot1(chunkStyle.getRowNumber(Lang.as("转出数量"), "OutNum_"));

                }
                // 行5
                {
                    VuiBlock2101 block6 = new VuiBlock2101(chunk);
                    block6.slot0(chunkStyle.getRowNumber(Lang.as("报废数量"), "SrcapNum_"));

                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
                    block4.slot1(chunkStyle.getRowString(Lang.as("部门名称"), "DeptName"));

                    // With this plugin the reporting staff (StaffCodesName_) is shown instead of
                    // the operator (WatchStaffName_). With OP fields enabled the technician takes
                    // the second slot, and the staff name moves to a row of its own.
                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        if (CorpConfig.enableOPFields(this)) {
                            block6.slot1(chunkStyle.getRowString(Lang.as("技术员"), "TechnicianName_"));

                            VuiBlock1101 block3 = new VuiBlock1101(chunk);
                            block3.slot0(chunkStyle.getRowString(Lang.as("报工人员"), "StaffCodesName_"));
                        } else {
                            block6.slot1(chunkStyle.getRowString(Lang.as("报工人员"), "StaffCodesName_"));
                        }
                    } else {
                        if (CorpConfig.enableOPFields(this)) {
                            block6.slot1(chunkStyle.getRowString(Lang.as("技术员"), "TechnicianName_"));

                            VuiBlock1101 block3 = new VuiBlock1101(chunk);
                            block3.slot0(chunkStyle.getRowString(Lang.as("作业员"), "WatchStaffName_"));
                        } else {
                            block6.slot1(chunkStyle.getRowString(Lang.as("作业员"), "WatchStaffName_"));
                        }
                    }
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                col2.setAlign("center");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                // In the grid the technician column depends only on OP fields. The plugin adds the
                // staff column next to the operator instead of replacing it.
                if (CorpConfig.enableOPFields(this)) {
                    new StringField(grid, Lang.as("技术员"), "TechnicianName_", 4);
                }
                new StringField(grid, Lang.as("作业员"), "WatchStaffName_", 4);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    new StringField(grid, Lang.as("报工人员"), "StaffCodesName_", 4);
                }
                new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("转出数量"), "OutNum_", 4);
                new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new StringField(grid, Lang.as("部门名称"), "DeptName", 4);

                var opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                // An empty short name leaves the remark toggle without a short caption.
                opera2.setShortName("");

                // 切换备注行的显示
                opera2.createUrl((record, url) -> {
                    // Builds the row id of the remark line from the record number. For example,
                    // record 3 toggles 'tr3_1', the remark line (line 1) belonging to that record.
                    String site = String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo());
                    url.setSite(site);
                });

                // 明细数据
                new StringField(grid.getLine(1), "", "_blank");
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(true);

                // Spans the remark cell across as many columns as the master line has fields, so
                // the remark fills the whole row width.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                grid.setBeforeOutput(line -> {
                    // A remark line is shown only when Remark_ is not an empty string; rows
                    // without a remark render just the master line.
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // 数据合计
            var section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            // Totals run over every row the service returned and appear on the toolbar for phone
            // and grid alike.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OutNum_", "SrcapNum_").run();
            new StrongItem(section3).setName(Lang.as("投产数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section3).setName(Lang.as("转出数量")).setValue(sum.getDouble("OutNum_"));
            new StrongItem(section3).setName(Lang.as("报废数量")).setValue(sum.getDouble("SrcapNum_"));
        }
        return jspPage;
    }

    public IPage showDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        String manageNo = getRequest().getParameter("manageNo");

        String dateFrom, dateTo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            dateFrom = jspPage.getValue(buff, "TBDate_From");
            dateTo = jspPage.getValue(buff, "TBDate_To");
        }

        // manageNo comes straight from the request, while the date range comes from the buffer of
        // the main form key "TFrmProProcess".
        ServiceSign smReady = ManufactureServices.TAppODToTB.SearchProPeocess.callLocal(this, DataRow.of("ManageNo_", manageNo, "TBDate_From", dateFrom, "TBDate_To", dateTo));

        if (smReady.isFail()) {
            jspPage.setMessage(smReady.message());
            return jspPage;
        }
        DataSet dataOut = smReady.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(grid);
        new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        new DoubleField(grid, Lang.as("订单数"), "Num_", 4);

        // The head field "set" holds the process columns as a bracketed, comma-separated list of
        // code`name pairs. For example, "[P01`Cut, P02`Sew]" yields columns P01 titled "Cut" and
        // P02 titled "Sew".
        String str = dataOut.head().getString("set");
        str = str.replace("[", "");
        str = str.replace("]", "");
        String[] set = str.split(",");

        for (String item : set) {
            if (Utils.isEmpty(item)) {
                continue;
            }
            // Trimming comes before splitting, so the blank after each comma does not end up in
            // the code. An item without a backtick has no arr[1] and throws.
            String[] arr = item.trim().split("`");
            String procCode = arr[0];
            String procName = arr[1];
            // Pairs with an empty name get no column. The code before the backtick is used as the
            // field name of each row.
            if (Utils.isEmpty(procName)) {
                continue;
            }
            new DoubleField(grid, procName, procCode, 4);
        }

        // Process columns always sit between the order quantity and the stock-in quantity, in the
        // order given by "set".
        new DoubleField(grid, Lang.as("入库数"), "ADNum_", 4);
        return jspPage;
    }

    // 订单用料分析
    public IPage makeListAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("订单用料分析"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询订单用料分析及领料明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess.makeListAnalysis")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            var search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            search.action("TFrmProProcess.makeListAnalysis").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(getClass().getSimpleName() + "_makeListAnalysis_search");

            // On phones the over-take filter starts hidden; on other clients it can be shown by
            // choice. The date range is fixed to display 0.
            int display = ViewDisplay.默认隐藏.ordinal();
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                // The PC template id replaces the phone one set just above.
                search.templateId(getClass().getSimpleName() + "_makeListAnalysis_search_pc");
            }

            {
                var formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
                // Defaults go into dataIn before loadConfig and readAll run, so the search starts
                // with 500 records and the current month.
                dataIn.setValue("MaxRecord_", 500);

                search.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_"));

                search.addBlock(formStyle.getDateRange(Lang.as("单据日期"), "DateFrom_", "DateTo_")//
                        .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(0);
                // The default range runs from the first day of the current month to today.
                dataIn.setValue("DateFrom_", new Datetime().toMonthBof().getDate());
                dataIn.setValue("DateTo_", new FastDate());

                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                // An empty value means no over-take filter; "1" and "2" select over-taken or not
                // over-taken orders.
                search.addBlock(formStyle.getString(Lang.as("超领否"), "OverTake")//
                        .toMap("", Lang.as("所有"))//
                        .toMap("1", Lang.as("已超领"))//
                        .toMap("2", Lang.as("未超领"))//
                ).display(display);
            }
            // Must run after all blocks and defaults are added, so the request values land in the
            // fields defined above.
            search.loadConfig(this).readAll(getRequest(), "submit");

            // The service receives the whole search row, including MaxRecord_ and the date range.
            ServiceSign svr = ManufactureServices.TAppODToTB.searchMakeListAnalysis.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent()).dataSet(dataOut).strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                // 行1
                {
                    VuiBlock310101 block3 = new VuiBlock310101(chunk);
                    block3.slot0(chunkStyle.getIt());
                    // The order link is built from the chunk's current row at render time.
                    block3.slot1(chunkStyle2.getCustomString(Lang.as("订单单号"), "OrdNo_", //
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_")));
                    block3.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmProProcess.analysisDetail");
                        // The detail link passes the order number as tbNo, the same as the grid's
                        // operation column below.
                        url.putParam("tbNo", dataOut.getString("OrdNo_"));
                        return url.getUrl();
                    }).text(Lang.as("明细")));
                }
                // 行2
                {
                    VuiBlock3201 block11 = new VuiBlock3201(chunk);
                    block11.slot0(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                    block11.slot1(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"));
                    block11.slot2(chunkStyle.getNumber(Lang.as("标准材料成本"), "CostAmount1"));
                }
                // 行3
                {
                    VuiBlock3201 block21 = new VuiBlock3201(chunk);
                    block21.slot0(chunkStyle.getString(Lang.as("实际领料成本"), "CostAmount2"));
                    block21.slot1(chunkStyle.getString(Lang.as("完成否"), "FinishName"));
                    block21.slot2(chunkStyle.getString(Lang.as("超领否"), "TakeName"));
                }
                // 行4
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    {
                        VuiBlock3201 block31 = new VuiBlock3201(chunk);
                        block31.slot0(chunkStyle.getString(Lang.as("客户名称"), "CusName_"));
                        block31.slot1(chunkStyle.getString(Lang.as("产品型号"), "PartModel_"));
                        block31.slot2(chunkStyle.getString(Lang.as("面料"), "ConfigML_"));
                    }

                    {
                        VuiBlock1101 block4 = new VuiBlock1101(chunk);
                        block4.slot0(chunkStyle.getRowString(Lang.as("规格"), "ConfigGG_"));
                    }
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_");
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new DateField(grid, Lang.as("订单日期"), "TBDate_");
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    new StringField(grid, Lang.as("客户名称"), "CusName_", 6);
                    new StringField(grid, Lang.as("产品型号"), "PartModel_", 6);
                    new StringField(grid, Lang.as("面料"), "ConfigML_", 6);
                    new StringField(grid, Lang.as("规格"), "ConfigGG_", 6);
                }
                new DoubleField(grid, Lang.as("标准材料成本"), "CostAmount1", 6);
                new DoubleField(grid, Lang.as("实际领料成本"), "CostAmount2", 6);
                new StringField(grid, Lang.as("完成否"), "FinishName", 4);
                new StringField(grid, Lang.as("超领否"), "TakeName", 4);
                OperaField opera = new OperaField(grid, Lang.as("内容"), 3);
                opera.setValue(Lang.as("明细"));
                // Each row's detail link carries that row's OrdNo_.
                opera.createUrl((rd, url) -> {
                    url.setSite("TFrmProProcess.analysisDetail");
                    url.putParam("tbNo", rd.getString("OrdNo_"));
                });
            }
        }
        return jspPage;
    }

}
