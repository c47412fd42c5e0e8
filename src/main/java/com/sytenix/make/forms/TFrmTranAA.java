package com.sytenix.make.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.stock.forms.IqcCreateTB;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TOut", name = "委外入库单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAA extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("委外入库单"));
        PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
        ReportOptions report = new ReportOptions(this);

        UIFooter footer = jspPage.getFooter();
        // 增加按钮
        footer.addButton(Lang.as("增加单据"), "TFrmTranAA.appendStep1");

        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA");
        // The finally block closes the buffer on every path, including the early return after a
        // failed search.
        try {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.println("setFocusSelect('TBNo_');");
            });
            // These are the default filters: the AA* number pattern, today as both date bounds,
            // status -2 and at most 500 rows.
            DataRow dataRow = new DataRow();
            dataRow.setValue("SearchText_", "AA*");
            dataRow.setValue("TBNo_", "AA*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmTranAA");
            // Optional filters stay hidden by default on phone. On PC they are selectable and use
            // the _pc template. The date range is always forced visible.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                // 重新设置模板
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_")
                    .autofocus(true));
            search.addBlock(style.getString(Lang.as("委外入库单号"), "TBNo_")).display(display);
            search.addBlock(style.getDateRange(Lang.as("日期"), "TBDate_From", "TBDate_To")
                            .pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_",
                            new String[]{DialogConfig.showSupDialog()}))
                    .display(display);
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_",
                                new String[]{DialogConfig.showUserDialog()}))
                        .display(display);
                search.addBlock(style.getCodeName(Lang.as("更新人员"), "UpdateUser_",
                                new String[]{DialogConfig.showUserDialog()}))
                        .display(display);
            }
            SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
            // getHeadOutElseThrow throws if the workflow lookup fails, so the page fails instead
            // of guessing. The status filter gains option "2" only when sign-off is enabled for
            // the AA document type.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.AA.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                statusMap.toMap("2", Lang.as("签核状态"));
            }

            search.addBlock(style.getString(Lang.as("采购单号"), "PurNo_")).display(display);
            search.addBlock(style.getString(Lang.as("销售单号"), "SupBCNo_")).display(display);
            // Saved settings are loaded before the request is read.
            search.loadConfig(this);
            // 檢查條件是否合法
            search.readAll(this.getRequest(),"submit");
            // 訪問服務推送數據
            ServiceSign svr = ManufactureServices.TAppTranAA.search.callLocal(this, search.dataRow());

            // 返回服务执行结果
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Any price setting other than upHide shows the amount and cash columns and the amount
            // total.
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The URL lambda reads the current record of dataOut. It only yields the right
                // number while the chunk is rendering that row.
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAA.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block = new VuiBlock3201(chunk);
                block.slot0(chunkStyle.getString(Lang.as("供应商"), "SupName_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));
                block.slot1(chunkStyle.getString(Lang.as("入库日期"), "TBDate_"));
                block.slot2(chunkStyle.getString(Lang.as("印数"), "PrintTimes_"));

                var block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getNumber(Lang.as("税金"), "Tax_"));
                if (showInUP) {
                    block2.slot1(chunkStyle.getNumber(Lang.as("金额"), "TOriAmount_"));
                    block2.slot2(chunkStyle.getNumber(Lang.as("现金付款"), "CashAmount_"));
                    var block3 = new VuiBlock2201(chunk);
                    block3.slot0(chunkStyle2.getUserField(Lang.as("建档人员"), "AppUser_","AppName"));
                    block3.slot1(chunkStyle2.getUserField(Lang.as("更新人员"), "UpdateUser_","UpdateName"));
                    block3.ratio(1,2);
                } else {
                    // With amounts hidden, the user fields take block2's free slots, so no extra
                    // block is needed.
                    block2.slot1(chunkStyle2.getUserField(Lang.as("建档人员"), "AppUser_","AppName"));
                    block2.slot2(chunkStyle2.getUserField(Lang.as("更新人员"), "UpdateUser_","UpdateName"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The empty short name leaves this column without an abbreviated caption.
                var col1 = new TBNoField(grid, Lang.as("委外入库单号"), "TBNo_","Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranAA.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("入库日期"), "TBDate_");
                new SupField(grid, Lang.as("供应商"), "SupCode_", "SupName_");
                if (showInUP) {
                    new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 4);
                    new DoubleField(grid, Lang.as("现金付款"), "CashAmount_", 4);
                }
                new DoubleField(grid, Lang.as("税金"), "Tax_", 4);
                new StringField(grid, Lang.as("送货单号"), "SupBCNo_", 6);
                new StringField(grid, Lang.as("印数"), "PrintTimes_", 3).setAlign("center");

                var col7 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                var col9 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
                var col10 = new DoubleField(grid, Lang.as("合计数量"), "SumNum_", 4);
                var col12 = new StringField(grid, Lang.as("仓别"), "WHCode_", 4).setAlign("center");
                UserField col13 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName");
                var col14 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName");

                var line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");

                var line3 = grid.getLine(2);
                new StringField(line3, "", "blank");
                new StringField(line3, Lang.as("签核进度"), "CheckRecord");

                // Only these columns go to GridColumnsManager for per-user layout. Number, date,
                // supplier, amount, tax, delivery and print columns stay fixed.
                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col9);
                items.add(col10);
                items.add(col12);
                items.add(col13);
                items.add(col14);
                var gcm = new GridColumnsManager(this, grid);
                // The last argument is true only when the search returned rows.
                gcm.loadFromMongo("TFrmTranAA", items, grid.dataSet().size() > 0);

                // The two extra lines are told apart only by whether their field list's text
                // contains Remark_. Any other line is treated as the sign-off line, and each line
                // is hidden when its value is an empty string.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                // Cell 1 of the remark line spans one column fewer than the master line, so
                // together with the blank cell at index 0 the line is exactly as wide as the
                // master line.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The sign-off cell spans the full master column count on top of the blank cell,
                // so this line is one column wider than the remark line above.
                line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            // 获取合计数据
            double totalToriAmount = 0;
            double totalNum = 0;
            double totalTax = 0;
            // The totals stay zero for an empty result, but they are only shown when dataOut has
            // rows. TOriAmount_ is summed even when amounts are hidden.
            for (dataOut.first(); dataOut.fetch(); ) {
                totalToriAmount += dataOut.getDouble("TOriAmount_");
                totalNum += dataOut.getDouble("SumNum_");
                totalTax += dataOut.getDouble("Tax_");
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("委外入库单会根据导入的委外采购单不同，在生效的时候走不同的流程："));
            help.addLine(Lang.as(
                    "1.委外制程流程，在生效后会自动生成制程移转，移交给对应的部门进行签收"));
            help.addLine(
                    Lang.as("2.委外制令流程，在生效后会自动生成完工入库单，给仓库确认后入库"));
            help.addLine(Lang.as("点击单号可进行单据维护。"));
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName(Lang.as("委外采购订单"))
                    .setSite("FrmTranDB");
            // Grid customization is offered only off phone, because only that path builds a
            // DataGrid.
            if (!this.getClient().isPhone()) {
                section1.addUrl().setName(Lang.as("表格自定义"))
                        .setSite("TFrmTranAA.setExecuteCustomGrid");
            }
            // Export links appear only when there are rows and the user has output permission.
            // Both links carry this search's service id and export key.
            if (dataOut.size() > 0) {
                if (ps.isOutput()) {
                    var section2 = new UISheetExportUrl(toolbar);
                    UrlRecord url = section2.addUrl();
                    url.setName(Lang.as("导出所有的委外入库单明细"))
                            .setSite("TFrmTranAA.exportDetail");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());

                    UrlRecord url2 = section2.addUrl();
                    url2.setName(Lang.as("导出所有的委外入库单清单"))
                            .setSite("TFrmTranAA.exportList");
                    url2.putParam("service", svr.id());
                    url2.putParam("exportKey", svr.getExportKey());
                }
                var section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                if (showInUP) {
                    new StrongItem(section3).setName(Lang.as("合计金额")).setValue(totalToriAmount);
                }
                new StrongItem(section3).setName(Lang.as("合计数量")).setValue(totalNum);
                new StrongItem(section3).setName(Lang.as("合计税金")).setValue(totalTax);
            }

            // The message is one-shot: it is shown once and then cleared in the buffer.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * Only the detail export names its own download service. exportList sets none.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(ManufactureServices.TAppTranAA.GetDetailData1)
                .export(TFrmTranAA.class.getSimpleName(), "TFrmTranAA.exportDetail");

    }

    /**
     * exportList builds the queue without setDownloadService, unlike exportDetail.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmTranAA.class.getSimpleName(), "TFrmTranAA.exportList");
    }

    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));

        // Owner and page must be set before execute. The three service names set the download,
        // save and status endpoints of this document type.
        TFrmTranAA_modify_document tab = Application.getBean(this, TFrmTranAA_modify_document.class);
        tab.setOwner(this);
        tab.setJspPage(jspPage);
        tab.setServiceDownload("TAppTranAA.download");
        tab.setServiceModify("TAppTranAA.modify");
        tab.setServiceUpdateStatus("TAppTranAA.update_status");
        return tab.execute();
    }

    /**
     * This uses the buffer of the modify page. tbNo comes from there, while the line number it
     * comes from the request.
     */
    public IPage copy() {
        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAA.modify");
        try {
            String it = this.getRequest().getParameter("it");
            String tbNo = buff.getString("tbNo");
            var svr = ManufactureServices.TAppTranAA.copyBody.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            // The page always redirects back to modify. The outcome reaches the user only through
            // this msg, which is written under the modify page's buffer key.
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("复制成功"));
            return new RedirectPage(this, "TFrmTranAA.modify");
        } finally {
            buff.close();
        }
    }

    public IPage submission() throws DataException {
        // tbNo is taken from the request as is and passed on to the inspection submission.
        String tbNo = getRequest().getParameter("tbNo");
        IqcCreateTB iqcCreateTB = SpringBean.get(IqcCreateTB.class);
        return iqcCreateTB.frmSubmission(this, TFrmTranAA.class.getSimpleName(), tbNo);
    }
}
