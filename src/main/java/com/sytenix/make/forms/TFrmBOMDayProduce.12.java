package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIUrl;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    public IPage setSearchCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmBOMDayProduce", Lang.as("生产报工单"));
        page.addMenuPath("TFrmBOMDayProduce.searchOPProcess", Lang.as("报工进度查询"));

        // The grid layout is stored against the progress search page, so column changes made here
        // apply to that page.
        page.setOwnerPage("TFrmBOMDayProduce.searchOPProcess");
        page.setAction("TFrmBOMDayProduce.setSearchCustomGrid");
        page.call();
        return page;
    }

    public IPage exportOPProcess() throws WorkingException {
        // The export runs the search from page 1, then hands the result to this export action.
        return new ExportExcelQueue(this)
            .export("TFrmBOMDayProduce.searchOPProcess?pageno=1",
                "TFrmBOMDayProduce.searchOPProcess",
                "TFrmBOMDayProduce.exportOPProcess"
            );
    }

    public IPage detailOP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.addLeftMenu("TFrmBOMDayProduce.searchOPProcess", Lang.as("报工进度查询"));
        header.setPageTitle(Lang.as("报工进度明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
            "TFrmBOMDayProduce.detailOP")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("报工进度明细"));
            section.addLine(Lang.as("订单号：") + ordNo);
            section.addLine(Lang.as("订序：") + ordIt);

            DataRow headIn = DataRow.of("DeptCode", deptCode, "OrdNo_", ordNo, "OrdIt_", ordIt);
            // The service takes DeptCode, OrdNo_ and OrdIt_ as written here; keep these exact
            // field names.
            ServiceSign svr = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            } else {
                // 生成明细信息
                DataSet dataOut = svr.dataOut();

                // Phones get stacked blocks instead of the grid; that layout leaves out the
                // department and the remark.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(chunkStyle.getString(Lang.as("单据编号"), "TBNo_").url(() -> {
                        var url = new UIUrl();
                        // The first two characters of TBNo_ pick the document type for the link,
                        // so any TBNo_ shorter than two characters throws here. The lambda reads
                        // the current record when each row is rendered.
                        TBLinkField.buildUrl(url, TBType.of(dataOut.getString("TBNo_").substring(0, 2)));
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getHref();
                    }));
                    block1.slot1(chunkStyle.getString(Lang.as("单序"), "It_"));
                    block1.slot2(chunkStyle.getString(Lang.as("制程"), "ProcName_"));

                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getNumber(Lang.as("投产数量"), "Num_"));
                    block2.slot1(chunkStyle.getNumber(Lang.as("合格数量"), "OutNum_"));
                    block2.slot2(chunkStyle.getNumber(Lang.as("报废数量"), "SrcapNum_"));
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                    var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                    col2.setAlign("center");
                    new StringField(grid, Lang.as("报工单位"), "DeptName", 6);
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                    new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
                    new DoubleField(grid, Lang.as("合格数量"), "OutNum_", 4);
                    new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);
                    var opera2 = new OperaField(grid);
                    opera2.setWidth(3);
                    opera2.setField("opera2");
                    opera2.setValue(Lang.as("备注"));
                    opera2.setName(Lang.as("备注"));
                    opera2.setShortName("");
                    opera2.createUrl((record, url) -> {
                        // The link toggles the second grid line of this record, whose row id is
                        // built from recNo.
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });

                    // This empty cell fills the first column, so the remark lands in cell 1 and
                    // can be widened below.
                    new StringField(grid.getLine(1), "", "_blank");
                    var col = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
                    col.setReadonly(true);
                    // The remark cell spans as many columns as the master line has fields, so it
                    // covers the full row width.
                    grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                    // 备注为空时隐藏备注行
                    grid.setBeforeOutput((line) -> {
                        // Only an empty-string Remark_ hides the line.
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }
            }
            return jspPage;
        }
    }

    public IPage updateOriUP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String tbNo = buff.getString("tbNo");
            // 下载报工单
            var svr1 = ManufactureServices.TAppODToTB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                // The message travels through the "TFrmBOMDayProduce.modify" user buffer to the
                // page this redirects to.
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }
            DataSet dataOut = svr1.dataOut();
            var deptCode = dataOut.head().getString("DeptCode_");
            // Every line is priced with the head's DeptCode_, not a per-line department.
            for (DataRow ds : dataOut) {
                var partCode = ds.getString("PartCode_");
                // 取制程单价
                DataRow headIn = new DataRow();
                headIn.setValue("DeptCode_", deptCode);
                headIn.setValue("ProcCode_", ds.getString("ProcCode_"));
                headIn.setValue("PartCode_", partCode);
                // Pricing uses the qualified quantity OutNum_, not the production quantity.
                headIn.setValue("Num_", ds.getDouble("OutNum_"));
                headIn.setValue("MakeNum", ds.getDouble("MakeNum"));
                headIn.setValue("OrdNo_", ds.getString("OrdNo_"));
                headIn.setValue("OrdIt_", ds.getString("OrdIt_"));

                var svr3 = ManufactureServices.TAppODToTB.getProcUP.callLocal(this, headIn);
                // One failed price lookup abandons the whole update before Modify runs, so the
                // stored document is never partly repriced. Rows already changed exist only in
                // memory.
                if (svr3.isFail()) {
                    buff.setValue("msg", svr3.message());
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify");
                }
                double oriUP = svr3.dataOut().getDouble("OriUP_");
                // A zero price leaves the line's existing OriUP_ and Amount_ untouched instead of
                // zeroing them.
                if (oriUP != 0) {
                    ds.setValue("OriUP_", oriUP);
                    // Amount_ is recomputed from OutNum_, e.g. 12 at a unit price of 1.5 gives 18.
                    ds.setValue("Amount_", Utils.roundTo(ds.getDouble("OutNum_") * oriUP, -2));
                }
            }
            // The whole downloaded document, head and all lines, is written back in one call.
            var svr2 = ManufactureServices.TAppODToTB.Modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify");
        }
    }

    public IPage getOriUP() {
        var partCode = getRequest().getParameter("partCode");
        var deptCode = getRequest().getParameter("deptCode");
        var procCode = getRequest().getParameter("procCode");
        var num = getRequest().getParameter("num");
        var makeNum = getRequest().getParameter("makeNum");
        var ordNo = getRequest().getParameter("ordNo");
        // The request key here is "OrdIt_", unlike the camel-case keys above.
        var ordIt = getRequest().getParameter("OrdIt_");

        DataRow headIn = new DataRow();
        headIn.setValue("DeptCode_", deptCode)
                .setValue("ProcCode_", procCode)
                .setValue("PartCode_", partCode)
                .setValue("Num_", num)
                .setValue("MakeNum", makeNum)
                .setValue("OrdNo_", ordNo)
                .setValue("OrdIt_", ordIt);
        double oriUP = 0;

        // A failed lookup is not reported; the caller just receives 0.
        var svr3 = ManufactureServices.TAppODToTB.getProcUP.callLocal(this, headIn);
        if (svr3.isOk()) {
            oriUP = svr3.dataOut().getDouble("OriUP_");
        }

        return new JsonPage(this).setData(oriUP);
    }
}
