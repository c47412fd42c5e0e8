package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    /**
     * Pairs a process code with its name, as used for the search defaults.
     */
    public record Proc(String code, String name) {
    }

    /**
     * 查询要下推到报工的订单列表
     *
     */
    public IPage searchODToOP() throws ServiceExecuteException {
        // 使用新的页面委处理
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        header.setPageTitle(Lang.as("查找订单"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmBOMDayProduce.searchODToOP");

        // 其它处理
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        // Adds the checked chkPartCode rows as 'OP' lines. The check-all control uses the same
        // checkbox name.
        footer.addButton(Lang.as("加入"), "javascript:addShopping('OP')");
        // 页面循环中要用到的数据准备
        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce" + ".searchODToOP");
                MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "TFrmBOMDayProduce" + ".modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");// 清除关联资料的隐藏控件

                // For this corp code, "only open orders" starts checked on the client.
                if ("194005".equals(this.getCorpNo())) {
                    html.println("$('#MKFinish_').attr('checked', 'checked');");
                }
            });

            // The buffer expiry is 60 * 60 * 24 = 86400.
            buff.setExpires(60 * 60 * 24L);
            boolean is204017 = "204017".equals(this.getCorpNo());

            // 取参数
            String deptCode = modifyBuff.getString("deptCode");

            // 搜索页的输入区定义
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmBOMDayProduce" + ".searchODToOP").buffer(buff).dataRow(dataIn).strict(false);
            // Optional fields start hidden on phones. On other clients they are selectable, and a
            // separate template id keeps the two layouts apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchODToOP_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchODToOP_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            // The date range is required and shown on every device, whatever the display mode.
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            // By default the search starts 7 days back. For corp 204017 it starts on the first day
            // of the month six months back.
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            if (is204017) {
                dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof().getDate());
            }
            // The end date is always today.
            dataIn.setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_")).display(display);
            search.addBlock(formStyle.getDateRange(Lang.as("交期日期"), "OutDate_From", "OutDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"))
                    .display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("适用客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()})).display(display);

            search.addBlock(formStyle.getString(Lang.as("部门名称"), "DeptName_").readonly(true)).display(display);
            ISupplierBlock fdProc = formStyle.getCodeName(Lang.as("制程名称"), "ProcCode_", new String[]{"showBOMProcessDialogDialog"})
                    .field("ProcCode_,ProcName_");
            // 若有预设部门，就设定其关联的制程
            if (!Utils.isEmpty(deptCode)) {
                // The department comes from the modify page's buffer. Only when it is set and
                // found are the department and its process preset.
                var processList = EntityQuery.findBatch(this, BomProcessEntity.class);
                var optional = EntityQuery.findOne(this, DeptEntity.class, deptCode);
                if (optional.isPresent()) {
                    DeptEntity item = optional.get();
                    // 预设部门代码和名称
                    dataIn.setValue("DeptCode_", deptCode);
                    // Also written to the buffer so the preset survives later requests on this
                    // form.
                    buff.setValue("DeptCode_", deptCode);
                    dataIn.setValue("DeptName_", item.getName_());
                    buff.setValue("DeptName_", item.getName_());
                    // 预设制程代码和名称
                    if (!Utils.isEmpty(item.getProcCode_())) {
                        dataIn.setValue("ProcCode_", item.getProcCode_());
                        buff.setValue("ProcCode_", item.getProcCode_());
                        // The process name is looked up in the process list by the department's
                        // process code.
                        String procName = processList.getOrDefault(BomProcessEntity::getName_, item.getProcCode_());
                        dataIn.setValue("ProcName_", procName);
                        buff.setValue("ProcName_", procName);
                        // 变成唯读
                        fdProc = formStyle.getString(Lang.as("制程名称"), "ProcName_").readonly(true);
                    }
                }
            } else {
                // Without a preset department, the process defaults come from getProcCode().
                Proc proc = this.getProcCode();
                dataIn.setValue("ProcCode_", proc.code());
                dataIn.setValue("ProcName_", proc.name());
            }
            // Added here, after the department check, because fdProc may have been swapped for a
            // read-only name field.
            search.addBlock(fdProc).display(display);

            search.addBlock(formStyle.getString(Lang.as("品名查询"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("规格查询"), "Spec_"));
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true));
            if (is204017) {
                search.addBlock(formStyle.getString(Lang.as("条码查询"), "Barcode_"));
            }
            search.addBlock(formStyle.getBoolean(Lang.as("只查未结案单据"), "MKFinish_")).display(display);
            search.addBlock(formStyle.getBoolean(Lang.as("已投大于生产数量不显示"), "NotFinish")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The service is called only on a search submit or a page change, so the first visit
            // shows just the search form.
            if (getRequest().getParameter("submit") != null || getRequest().getParameter("pageno") != null) {
                // DeptCode_ comes from the modify page's buffer even when the search row lacks it.
                // The search values are copied in afterwards.
                DataRow headIn = new DataRow().setValue("DeptCode_", deptCode);
                headIn.copyValues(search.dataRow());
                // 调用微服务向导入索取数据
                var svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                // On failure only the message is shown, with no list and no custom-grid link.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    // 第一行
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> {
                        // Each checkbox value is "TBNo_=It_=ProcCode_", e.g. "OD001=3=P01". The
                        // grid checkbox below builds the same string, so both layouts feed the
                        // same addShopping('OP') call.
                        return String.format("%s=%s=%s",
                                dataOut.getString("TBNo_"),
                                dataOut.getString("It_"),
                                dataOut.getString("ProcCode_"));
                    }));
                    block4.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    // 第二行
                    VuiBlock1101 block21 = new VuiBlock1101(chunk);
                    block21.slot0(chunkStyle2.getCustomRowString(Lang.as("订单单号"), "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                    // 第三行
                    VuiBlock3201 block11 = new VuiBlock3201(chunk);
                    block11.slot0(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                    block11.slot1(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"));
                    block11.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                    // 第四行
                    VuiBlock3201 block31 = new VuiBlock3201(chunk);
                    block31.slot0(chunkStyle.getString(Lang.as("计划交期"), "OutDate_"));
                    block31.slot1(chunkStyle.getString(Lang.as("制程"), "ProcName_"));
                    block31.slot2(chunkStyle.getNumber(Lang.as("生产数量"), "MakeNum_"));
                    // 第五行
                    VuiBlock3201 block41 = new VuiBlock3201(chunk);
                    block41.slot0(chunkStyle.getNumber(Lang.as("已投"), "FinishNum"));
                    block41.slot1(chunkStyle.getNumber(Lang.as("加工单价"), "OriUP_"));
                    if ("164003".equals(this.getCorpNo()) || "184009".equals(this.getCorpNo())) {
                        block41.slot2(chunkStyle.getString(Lang.as("客户简称"), "CusName").url("_blank", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("CusCode_"));
                            return url.getUrl();
                        }));
                        if ("164003".equals(this.getCorpNo())) {
                            VuiBlock1101 block5 = new VuiBlock1101(chunk);
                            block5.slot0(chunkStyle.getRowNumber(Lang.as("订单数量"), "Num_"));
                        }
                    } else {
                        // Gives the third slot no width, since the customer column is shown only
                        // for the two corps above.
                        block41.ratio(1, 2, 0);
                    }

                } else {
                    var grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                    AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    select.createText((record, html) -> {
                        String ordNo = record.getString("TBNo_");
                        String it = record.getString("It_");
                        // Must match the phone checkbox format and keep the name chkPartCode,
                        // which the footer's check-all targets.
                        html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s=%s=%s\"/>", ordNo, it, record.getString("ProcCode_"));
                    });
                    new ItField(grid);
                    new TBLinkField(grid, Lang.as("订单单号"), "TBNo_", "It_");
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                    new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
                    new DateField(grid, Lang.as("订单日期"), "TBDate_");
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    new DateField(grid, Lang.as("计划交期"), "OutDate_");

                    new StringField(grid, Lang.as("制程"), "ProcName_", 5);
                    if ("164003".equals(this.getCorpNo())) {
                        new DoubleField(grid, Lang.as("订单数量"), "Num_", 4);
                    }
                    new DoubleField(grid, Lang.as("生产数量"), "MakeNum_", 4);
                    new DoubleField(grid, Lang.as("已投"), "FinishNum", 3);
                    new DoubleField(grid, Lang.as("加工单价"), "OriUP_", 4);

                    if ("224005".equals(this.getCorpNo())) {
                        DoubleField col15 = new DoubleField(grid, Lang.as("欠交数量"), "NoPay_", 4);
                        col15.setReadonly(true).setShortName(Lang.as("欠交数量"));
                    }

                    AbstractGridLine line1 = grid.getLine(1);

                    new StringField(line1, "", "_blank");
                    new StringField(line1, Lang.as("备注"), "Remark_");
                    // The remark cell spans every master column but one, because the blank cell
                    // takes the first. With 14 master fields, the span is 13.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    // The remark line is hidden for rows whose Remark_ is empty.
                    grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // This key must match the owner page set in setODCustomGrid, or customized
                    // columns are not applied.
                    gcm.loadFromMongo("TFrmBOMDayProduce.searchODToOP", null, true);
                }
                // The grid customization link appears only after a successful search.
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setSite("TFrmBOMDayProduce.setODCustomGrid")
                        .setName(Lang.as("表格自定义"));
            }
        }
        return jspPage;
    }

    /**
     * Column customization page for the order search grid. It writes settings under the key that
     * searchODToOP loads.
     */
    public IPage setODCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmBOMDayProduce", Lang.as("生产报工单"));
        page.addMenuPath("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        page.addMenuPath("TFrmBOMDayProduce.searchODToOP", Lang.as("查找订单"));

        // Must equal the key passed to loadFromMongo in searchODToOP.
        page.setOwnerPage("TFrmBOMDayProduce.searchODToOP");
        page.setAction("TFrmBOMDayProduce.setODCustomGrid");
        page.call();
        return page;
    }
}
