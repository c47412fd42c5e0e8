package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.qc.service.SvrWorkStepProgress;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Production progress form with drill-down pages for one order line. Prototype scope gives every
 * Spring lookup a fresh instance, so per-request state is never shared.
 */
@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class TFrmProProcess extends CustomForm {

    /**
     * Lists the completion warehouse receipts (AD documents) for one order number and line. The
     * "tb" parameter decides which page the back menu returns to.
     */
    public IPage detailAD() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        String tb = getRequest().getParameter("tb");
        // Only an MK source returns to this form; any other or missing value returns to the order
        // progress query.
        if (TBType.MK.name().equals(tb)) {
            header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        } else {
            header.addLeftMenu("TSchOrdPlan", Lang.as("订单进度查询"));
        }
        header.setPageTitle(Lang.as("入库明细"));

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        // Each parameter is checked twice, against null and against the empty string, so a missing
        // or blank value stops the request before any service call.
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);
        // TB_ is fixed to AD, so only receipt documents for this order line are returned.
        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this,
                DataRow.of("TB_", TBType.AD.name(), "TBNo_", tbNo, "It_", it));
        // A service failure is shown as a page message, and the page is returned without grid or
        // toolbar.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        if (getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut);
            chunk.strict(false);
            SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
            SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
            var block = new VuiBlock2101(chunk);
            block.slot0(chunkStyle.getIt());
            block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
            var block1 = new VuiBlock3201(chunk);
            block1.slot0(chunkStyle2.getCustomString(Lang.as("入库单号"), "TBNo_",
                    () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
            block1.slot1(chunkStyle.getString(Lang.as("单序"), "It_"));
            block1.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));
            var block2 = new VuiBlock3201(chunk);
            block2.slot0(chunkStyle.getNumber(Lang.as("入库数量"), "Num_"));
            block2.slot1(chunkStyle.getString(Lang.as("部门代码"), "DeptCode_"));
            block2.slot2(chunkStyle.getString(Lang.as("部门名称"), "DeptName_"));
        } else {
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new TBLinkField(grid, Lang.as("入库单号"), "TBNo_");
            new StringField(grid, Lang.as("单序"), "It_", 3);
            new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            col4.setAlign("center");
            new DoubleField(grid, Lang.as("入库数量"), "Num_", 4);
            new StringField(grid, Lang.as("部门代码"), "DeptCode_", 4);
            new StringField(grid, Lang.as("部门名称"), "DeptName_", 4);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("入库明细列表！"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName(Lang.as("完工入库单"));
        url.setSite("TFrmTranAD");

        return jspPage;
    }

    /**
     * Builds three sections for one order line: dispatch rows with a total, report rows, and step
     * progress. A failure in a later section keeps the sections already built.
     */
    public IPage detailPlan() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("派工明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("派工明细列表"));

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);

        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailPlan.callLocal(this,
                DataRow.of("OrdNo_", tbNo, "OrdIt_", it));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        // Read from the head before the grid is filled, because the step progress query at the end
        // needs the part code.
        String partCode = dataOut.head().getString("PartCode_");
        new UIDiv(jspPage.getContent()).setText(Lang.as("派工详情:") + dataOut.head().getString("procInfo"));
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        var procIt = new ItField(grid);
        var col1 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_", "OrdIt_");
        StringField col2 = new StringField(grid, Lang.as("派工单号"), "TBNo_", 5);
        col2.createUrl((ds, url) -> {
            url.setSite("TFrmWorkPlan.updateWorkNum");
            url.putParam("tbNo", ds.getString("TBNo_"));
            url.putParam("isMRToWK", "true");
        });
        var col3 = new StringField(grid, Lang.as("派工单序"), "It_", 3);
        var col9 = new StringField(grid, Lang.as("制程"), "ProcName_", 3);
        var col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col4.setShortName("");
        var col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col5.setAlign("center");
        var col10 = new DoubleField(grid, Lang.as("生产数量"), "MakeNum_", 4);
        var col6 = new DoubleField(grid, Lang.as("派工数量"), "Num_", 4);
        var col7 = new DoubleField(grid, Lang.as("退料数量"), "BackNum_", 4);
        var col8 = new DoubleField(grid, Lang.as("实际派工数量"), "RealNum_", 4);
        // On phones the declared columns are regrouped into stacked lines. On desktop they appear
        // in declaration order.
        if (getClient().isPhone()) {
            grid.addLine().addItem(new AbstractField[]{procIt, col4, col9});
            grid.addLine().addItem(new AbstractField[]{col1, col10}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col7, col8}).setTable(true);
        }

        // 填写总计
        double totalNum = 0;
        // Rewinds first so the total covers every row, whatever cursor position earlier use left
        // behind.
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }
        UISheetLine section2 = new UISheetLine(toolbar);
        section2.setCaption(Lang.as("数据合计"));
        new StrongItem(section2).setName(Lang.as("数量")).setValue(totalNum);

        UISheetUrl section3 = new UISheetUrl(toolbar);
        UrlRecord url1 = section3.addUrl();
        url1.setName(Lang.as("生产订单"));
        url1.setSite("TFrmTranMK");
        UrlRecord url2 = section3.addUrl();
        url2.setName(Lang.as("销售订单"));
        url2.setSite("TFrmTranOD");

        // When the cursor reports end of data, the page stops with only dispatch rows and totals,
        // and the report and step queries are skipped.
        if (dataOut.eof()) {
            return jspPage;
        }

        // 报工
        ServiceSign opSvr = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this,
                DataRow.of("OrdNo_", tbNo, "OrdIt_", it));
        // On failure the dispatch section stays on the page and the message is added.
        if (opSvr.isFail()) {
            jspPage.setMessage(opSvr.message());
            return jspPage;
        }

        // The full-width space gives the div visible content, so it renders as a blank separator
        // line.
        new UIDiv(jspPage.getContent()).setText("　");
        new UIDiv(jspPage.getContent()).setText(Lang.as("报工详情"));
        DataSet opDs = opSvr.dataOut();
        if (getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(opDs);
            chunk.strict(false);
            SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
            SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
            var block = new VuiBlock2101(chunk);
            block.slot0(chunkStyle.getIt());
            block.slot1(chunkStyle2.getDescSpecField(opDs, "PartCode_").hideTitle());
            var block12 = new VuiBlock1101(chunk);
            block12.slot0(chunkStyle.getRowString(Lang.as("派工单号"), "WPNo_").url(() -> {
                UIUrl url = new UIUrl();
                url.setSite("TFrmWorkPlan.updateWorkNum");
                url.putParam("tbNo", opDs.getString("WPNo_"));
                url.putParam("isMRToWK", "true");
                return url.getHref();
            }));
            var block11 = new VuiBlock1101(chunk);
            block11.slot0(chunkStyle.getRowString(Lang.as("单据编号"), "TBNo_").url(() -> {
                UIUrl url = new UIUrl();
                // The first two characters of the document number choose the document type for the
                // link. A number shorter than two characters throws here.
                TBLinkField.buildUrl(url, TBType.of(opDs.getString("TBNo_").substring(0, 2)));
                url.putParam("tbNo", opDs.getString("TBNo_"));
                return url.getHref();
            }));
            var block1 = new VuiBlock2101(chunk);
            block1.slot0(chunkStyle.getRowString(Lang.as("单序"), "It_"));
            block1.slot1(chunkStyle.getRowString(Lang.as("制程"), "ProcName_"));
            var block2 = new VuiBlock2101(chunk);
            block2.slot0(chunkStyle.getRowNumber(Lang.as("投产数量"), "Num_"));
            block2.slot1(chunkStyle.getRowNumber(Lang.as("转出数量"), "OutNum_"));
            var block6 = new VuiBlock2101(chunk);
            block6.slot0(chunkStyle.getRowNumber(Lang.as("报废数量"), "SrcapNum_"));
            var block4 = new VuiBlock2101(chunk);
            block4.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
            block4.slot1(chunkStyle.getRowString(Lang.as("部门名称"), "DeptName"));
            // With OP fields enabled, the technician takes block6's second slot, so the person
            // name moves to its own full-width block. Otherwise the person name fills that slot.
            // The plugin swaps the operator for the reporting staff.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                if (CorpConfig.enableOPFields(this)) {
                    block6.slot1(chunkStyle.getRowString(Lang.as("技术员"), "TechnicianName_"));
                    var block3 = new VuiBlock1101(chunk);
                    block3.slot0(chunkStyle.getRowString(Lang.as("报工人员"), "StaffCodesName_"));
                } else {
                    block6.slot1(chunkStyle.getRowString(Lang.as("报工人员"), "StaffCodesName_"));
                }
            } else {
                if (CorpConfig.enableOPFields(this)) {
                    block6.slot1(chunkStyle.getRowString(Lang.as("技术员"), "TechnicianName_"));
                    var block3 = new VuiBlock1101(chunk);
                    block3.slot0(chunkStyle.getRowString(Lang.as("作业员"), "WatchStaffName_"));
                } else {
                    block6.slot1(chunkStyle.getRowString(Lang.as("作业员"), "WatchStaffName_"));
                }
            }
        } else {
            DataGrid grid2 = jspPage.createGrid(jspPage.getContent(), opDs);
            new ItField(grid2);
            new StringField(grid2, Lang.as("派工单号"), "WPNo_", 6).createUrl((ds, url) -> {
                url.setSite("TFrmWorkPlan.updateWorkNum");
                url.putParam("tbNo", ds.getString("WPNo_"));
                url.putParam("isMRToWK", "true");
            });
            new TBLinkField(grid2, Lang.as("单据编号"), "TBNo_", "It_");
            new DescSpecField(grid2, Lang.as("品名规格"), "PartCode_");
            new StringField(grid2, Lang.as("制程"), "ProcName_", 4);
            // Unlike the phone layout, the desktop grid always shows the operator and adds the
            // reporting staff as an extra column when the plugin is enabled.
            if (CorpConfig.enableOPFields(this)) {
                new StringField(grid2, Lang.as("技术员"), "TechnicianName_", 4);
            }
            new StringField(grid2, Lang.as("作业员"), "WatchStaffName_", 4);
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                new StringField(grid2, Lang.as("报工人员"), "StaffCodesName_", 4);
            }
            new DoubleField(grid2, Lang.as("投产数量"), "Num_", 4);
            new DoubleField(grid2, Lang.as("转出数量"), "OutNum_", 4);
            new DoubleField(grid2, Lang.as("报废数量"), "SrcapNum_", 4);
            new DateField(grid2, Lang.as("单据日期"), "TBDate_");
            new StringField(grid2, Lang.as("部门名称"), "DeptName", 4);
        }

        // 显示工序进度
        new UIDiv(jspPage.getContent()).setText("　");
        new UIDiv(jspPage.getContent()).setText(Lang.as("工序进度"));
        // Request shape: the part code in the head and one row per dispatch number. Rows are
        // copied from the dispatch dataset as they are, so a repeated dispatch number is sent once
        // per row.
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("part_code_", partCode);
        dataOut.forEach(row -> dataIn.append().setValue("tb_no_", row.getString("TBNo_")));// 派工单号
        DataSet dataOutStep = SpringBean.get(SvrWorkStepProgress.class).getStepProgress(this, dataIn);
        // A failure keeps the dispatch and report sections and adds the message.
        if (dataOutStep.isFail()) {
            return jspPage.setMessage(dataOutStep.message());
        }
        DataGrid gridStep = jspPage.createGrid(jspPage.getContent(), dataOutStep);
        var stepIt = new ItField(gridStep);
        StringField stepCol0 = new StringField(gridStep, Lang.as("派工单号"), "TBNo_", 5);
        stepCol0.createUrl((ds, url) -> {
            url.setSite("TFrmWorkPlan.updateWorkNum");
            url.putParam("tbNo", ds.getString("TBNo_"));
            url.putParam("isMRToWK", "true");
        });
        var stepCol1 = new StringField(gridStep, Lang.as("制程"), "ProcName_", 5);
        var stepCol2 = new StringField(gridStep, Lang.as("工序"), "StepName_", 4);
        var stepCol3 = new DoubleField(gridStep, Lang.as("完成数"), "finish_num_", 4);
        var stepCol5 = new RadioField(gridStep, Lang.as("检测类型"), "QualityInspection_", 4);
        // The radio options are every value of the inspection enum, in declaration order.
        stepCol5.add(WorkStepEntity.QualityInspectionEnum.values());
        stepCol5.setAlign("center");
        var stepCol4 = new StringField(gridStep, Lang.as("备注"), "Remark_", 8);
        if (getClient().isPhone()) {
            gridStep.addLine().addItem(new AbstractField[]{stepIt, stepCol0}).setTable(true);
            gridStep.addLine().addItem(new AbstractField[]{stepCol1, stepCol2}).setTable(true);
            gridStep.addLine().addItem(new AbstractField[]{stepCol3, stepCol5}).setTable(true);
            gridStep.addLine().addItem(new AbstractField[]{stepCol4}).setTable(true);
        }
        return jspPage;
    }

}
