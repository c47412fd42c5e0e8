package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Production progress form: shipment, scrap, rework and scrap-summary detail pages for one order
 * line or for a saved search. Prototype scope gives a new instance each time the form is looked
 * up, since it holds per-request state.
 */
@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class TFrmProProcess extends CustomForm {

    /**
     * Shipment detail for one order line. tbNo and it come straight from the request and both are
     * required.
     */
    public IPage detailOut() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("出货明细"));

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");

        // Each parameter is checked twice, once for null and once for an empty string, so neither
        // reaches the service call.
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);
        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this, DataRow.of(
                "OrdNo_", tbNo,
                "OrdIt_", it
        ));
        // On a failed service call the page returns with only the message and no grid.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        DataGrid grid = jspPage.createGrid( jspPage.getContent(), dataOut);
        ItField itCol = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, Lang.as("出库单号"), "TBNo_");
        StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");
        DoubleField col5 = new DoubleField(grid, Lang.as("出库数量"), "Num_", 4);

        // Extra lines are added only on phones; other clients use the grid's default
        // one-line-per-record layout.
        if (getClient().isPhone()) {
            grid.addLine().addItem(itCol, col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("出库明细列表！"));
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName(Lang.as("销售单"));
        url.setSite("TFrmTranBC");
        return jspPage;
    }

    /**
     * Scrap detail for one order line. The order number and line are read through a per-user
     * buffer for this page.
     */
    public IPage detailSrcap() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("报废明细"));

        // The buffer is keyed by user and by this method's name, so the remembered order number
        // and line don't mix with those of the other detail pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProProcess.detailSrcap")) {
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");

            UIToolbar toolbar = jspPage.getToolBar(this);
            {// 帮助说明
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("商品报废明细"));
                section.addLine(Lang.as("订单号：") + ordNo);
                section.addLine(Lang.as("订序：") + ordIt);
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.getSrcapDetail.callLocal(this, DataRow.of(
                    "OrdNo_", ordNo,
                    "OrdIt_", ordIt
            ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get a block-based chunk and other clients get a grid; the totals below are
            // built the same way for both.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                }

                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle2.getCustomString(Lang.as("入库单号"), "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                    block.slot1(chunkStyle.getString(Lang.as("单序"), "It_"));
                    block.slot2(chunkStyle.getString(Lang.as("制程"), "ProcName_"));
                }

                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("投产数量"), "Num_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("转出数量"), "OutNum_"));
                    block.slot2(chunkStyle.getNumber(Lang.as("报废数量"), "SrcapNum_"));
                }

                {
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("进货价"), "InUP_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("报废金额"), "SrcapAmount"));
                    // Sets the width ratio of the two slots to 1:2.
                    block.ratio(1, 2);
                }
            } else {
                DataGrid grid = jspPage.createGrid( jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("报工单号"), "TBNo_", 5);
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmBOMDayProduce.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                col2.setAlign("center");
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                StringField col4 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("转出数量"), "OutNum_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("进货价"), "InUP_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("报废金额"), "SrcapAmount", 4);
                // This blank field takes cell 0 of the second line, so the remark lands in cell 1,
                // the cell given the wide span below.
                StringField col10 = new StringField(grid.getLine(1), "", "_blank");
                StringField col11 = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
                col11.setReadonly(true);
                // The remark row spans as many cells as the master line has fields, so every
                // master column must be added before this line; a column added later would stick
                // out past the remark.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // Hides a line when the current record's Remark_ is exactly empty, so rows without
                // a remark don't show an empty second line.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            {// 结尾数据
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                // Totals are summed over every row of dataOut, whichever layout was used for
                // display.
                sum.addField("Num_", "OutNum_", "SrcapNum_", "SrcapAmount").run();
                new StrongItem(section2).setName(Lang.as("投产数量")).setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName(Lang.as("转出数量")).setValue(sum.getDouble("OutNum_"));
                new StrongItem(section2).setName(Lang.as("报废数量")).setValue(sum.getDouble("SrcapNum_"));
                new StrongItem(section2).setName(Lang.as("报废金额")).setValue(sum.getDouble("SrcapAmount"));
            }
        }
        return jspPage;
    }

    /**
     * Rework detail for one order line, built like the scrap detail but always with a grid, using
     * rework quantity and amount.
     */
    public IPage detailRework() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("返工明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProProcess.detailRework")) {
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");
            UIToolbar toolbar = jspPage.getToolBar(this);
            {// 帮助说明
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("商品返工明细"));
                section.addLine(Lang.as("订单号：") + ordNo);
                section.addLine(Lang.as("订序：") + ordIt);
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.getReworkDetail.callLocal(this, DataRow.of(
                    "OrdNo_", ordNo,
                    "OrdIt_", ordIt
            ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The grid columns are built for every client; phones only get extra lines that
            // regroup these same fields.
            DataGrid grid = jspPage.createGrid( jspPage.getContent(),dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("报工单号"), "TBNo_", 5);
            col1.createUrl((record, url) -> {
                url.setSite("TFrmBOMDayProduce.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col2.setAlign("center");
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("转出数量"), "OutNum_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("进货价"), "InUP_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("返工数量"), "ReworkNum_", 4);
            DoubleField col9 = new DoubleField(grid, Lang.as("返工金额"), "ReworkAmount", 4);
            StringField col10 = new StringField(grid.getLine(1), "", "_blank");
            StringField col11 = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
            col11.setReadonly(true);
            // As in the scrap detail, this span relies on all master fields already being added
            // above.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            } else {
                // The empty-remark hiding is set only for non-phone clients; on phones every line
                // is output.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            {// 结尾数据
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OutNum_", "ReworkNum_", "ReworkAmount").run();
                new StrongItem(section2).setName(Lang.as("投产数量")).setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName(Lang.as("转出数量")).setValue(sum.getDouble("OutNum_"));
                new StrongItem(section2).setName(Lang.as("返工数量")).setValue(sum.getDouble("ReworkNum_"));
                new StrongItem(section2).setName(Lang.as("返工金额")).setValue(sum.getDouble("ReworkAmount"));
            }
        }
        return jspPage;
    }

    /**
     * Scrap summary across the saved search conditions of the progress list, narrowed by procCode,
     * with an Excel export link.
     */
    public IPage detailSrcapAll() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("报废汇总明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 帮助说明
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("商品报废汇总明细"));
        }

        // Both buffers are closed by try-with-resources on every return path, including the early
        // return on service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProProcess.detailSrcapAll")) {
            // A second buffer under the class's simple name holds the searchField JSON, so this
            // detail reuses the search conditions of the progress list rather than its own.
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmProProcess.class.getSimpleName())) {
                String procCode = jspPage.getValue(buff, "procCode");
                String str = buffSearch.getString("searchField");

                DataRow headIn = new DataRow();
                // The order matters: the search JSON is loaded first and ProcCode_ is set after
                // it, so the procCode from this page's buffer always overrides any ProcCode_ in
                // the saved search.
                headIn.setJson(str).setValue("ProcCode_", procCode);

                ServiceSign svr = ManufactureServices.TAppODToTB.getSrcapDetailAll.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid( jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("报工单号"), "TBNo_", 5);
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmBOMDayProduce.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                col2.setAlign("center");
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
                // An empty procCode labels OutNum_ as transferred-out, any other code as assembly
                // scrap. The same label is reused in the totals so the grid and the sum agree.
                String field3 = "".equals(procCode) ? Lang.as("转出数量") : Lang.as("组装报废");
                DoubleField col6 = new DoubleField(grid, field3, "OutNum_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("进货价"), "InUP_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("报废金额"), "SrcapAmount", 4);
                DoubleField col10 = null;
                if (!StdCommon.CUSTOMER_HengWang(this)) {
                    col10 = new DoubleField(grid, Lang.as("报废率"), "SrcapRate_", 4);
                    col10.createText((record, html) -> {
                        // SrcapRate_ is printed as stored with a percent sign appended, so it must
                        // already be in percent units: 2.5 renders as "2.5%", not "250%".
                        html.println(record.getDouble("SrcapRate_") + "%");
                    });
                }
                StringField col11 = new StringField(grid.getLine(1), "", "_blank");

                StringField col12 = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
                col12.setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }

                {// 结尾数据
                    UISheetLine section2 = new UISheetLine(toolbar);
                    section2.setCaption(Lang.as("数据合计"));
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_", "OutNum_", "SrcapNum_", "SrcapAmount").run();
                    new StrongItem(section2).setName(Lang.as("投产数量")).setValue(sum.getDouble("Num_"));
                    new StrongItem(section2).setName(field3).setValue(sum.getDouble("OutNum_"));
                    new StrongItem(section2).setName(Lang.as("报废数量")).setValue(sum.getDouble("SrcapNum_"));
                    new StrongItem(section2).setName(Lang.as("报废金额")).setValue(sum.getDouble("SrcapAmount"));
                }
                // The export link carries the service id and its export key instead of the filter
                // values.
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                section3.addUrl()
                        .setSite("TFrmProProcess.exportSrcap")
                        .setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());
                // The message is shown once and then cleared in the buffer, so a refresh doesn't
                // show it again.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

}
