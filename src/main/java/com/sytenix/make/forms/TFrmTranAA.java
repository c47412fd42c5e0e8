/*
 * Web form for outsourced receipt documents of type AA. It lists receipts through a search service
 * and builds the pages that create, edit, price, print and sign them off, plus import pages that
 * fill body lines from purchase or outsourced orders, upstream supplier sales documents, shopping
 * selections, barcode scans and negative-stock parts. Actions pass state to one another through
 * per-user MemoryBuffer entries keyed by page name: "TFrmTranAA.modify" holds the receipt being
 * edited under "tbNo" and a one-shot "msg" shown after a redirect. Body changes generally load the
 * document (the download service or TranAARecord.open), change rows in memory, recompute amounts,
 * save in one call and then update the shopping-cart line count. Print actions fill the
 * "FrmSendPrint" buffer and redirect there.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.stock.forms.IqcCreateTB;
import com.sytenix.stock.forms.TranAACustomReport;
import com.sytenix.stock.forms.TranAAReport;
import com.sytenix.stock.forms.lotNo.LotNo_AB;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableLotNoCanModify;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.make.other.BatchGetPDPrice;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.trade.api.ApiPartInfo;

/**
 * Outsourced receipt form. Lines are imported from outsourced purchase orders into the receipt
 * currently open on the modify page.
 *
 * Prototype scope gives each lookup its own form instance.
 *
 * Prototype scope gives each request its own instance, so fields are not shared between users.
 *
 * Outsourced inbound form page; it also takes part in the shopping flow.
 */
@Webform(module = "TOut", name = "委外入库单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAA extends CustomForm implements ShoppingForm {

    /**
     * Currency helper injected by Spring. When the FrmCurrencyRate menu is active, formatAmount
     * rounds line amounts for the document's currency. getDefaultCurrency gives the base currency
     * that a document's Currency_ is compared with to decide whether supplier quotes must be
     * fetched in a foreign currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page: a search form seeded with defaults, the search service result, help
     * and navigation links, export links, and totals. Phones get one card per receipt; PCs get a
     * grid whose optional columns follow the user's saved layout. Rows, links and totals are only
     * added after the search service succeeds. The buffer opened below is closed in the finally
     * block on every exit path.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("委外入库单"));
        // Permission record for purchase.stock.in. Only its isOutput() flag is read here, and it
        // decides whether the two Excel export links are added.
        PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
        // Report options give the user's unit-price visibility through getShowInUP. When it is
        // upHide, the amount and cash columns and the amount total are left out of the page.
        ReportOptions report = new ReportOptions(this);

        // The add button starts the creation flow at appendStep1, which picks a supplier and hands
        // over to appendHead. If the draft cannot be created, appendHead writes the error into
        // this page's buffer and redirects back here.
        UIFooter footer = jspPage.getFooter();
        // 增加按钮
        footer.addButton(Lang.as("增加单据"), "TFrmTranAA.appendStep1");

        // Per-user buffer named after this page. The search form is bound to it so criteria can
        // persist between visits, and appendHead leaves a one-shot msg in it. That msg is shown
        // and cleared at the end of this method.
        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA");
        try {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            // Client script run on load. Its last call targets the TBNo_ search field by name, so
            // renaming that field also means changing this line.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.println("setFocusSelect('TBNo_');");
            });
            // Starting values for the search row: the number pattern AA*, today as both ends of
            // the date range, status -2 and a 500-row limit. Request values read by readAll
            // further down go into this same row.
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
            // Optional blocks start hidden on phones. On PCs they become user-selectable and a
            // separate "_pc" template id replaces the phone one. The date range below is forced
            // visible on both.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                // 重新设置模板
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The free-text box is bound to SearchText_, and MaxRecord_ is named as its row-limit
            // field, so the seeded 500 travels to the search service with the other criteria.
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_")
                    .autofocus(true));
            search.addBlock(style.getString(Lang.as("委外入库单号"), "TBNo_")).display(display);
            search.addBlock(style.getDateRange(Lang.as("日期"), "TBDate_From", "TBDate_To")
                            .pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_",
                            new String[]{DialogConfig.showSupDialog()}))
                    .display(display);
            // The creator and updater filters are only added when the ShowAllCus user option is
            // on. Otherwise those fields are simply absent from the form and from the row sent to
            // the service.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_",
                                new String[]{DialogConfig.showUserDialog()}))
                        .display(display);
                search.addBlock(style.getCodeName(Lang.as("更新人员"), "UpdateUser_",
                                new String[]{DialogConfig.showUserDialog()}))
                        .display(display);
            }
            // The status selector is a StatusField block. Option "2" (signing state) is added to
            // its map only when workflow is enabled for TB type AA.
            SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
            // getHeadOutElseThrow throws when the options service fails. A broken options call
            // therefore aborts the page rather than silently dropping the signing-state option.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.AA.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                statusMap.toMap("2", Lang.as("签核状态"));
            }

            search.addBlock(style.getString(Lang.as("采购单号"), "PurNo_")).display(display);
            search.addBlock(style.getString(Lang.as("销售单号"), "SupBCNo_")).display(display);
            // The stored form configuration is loaded first. Then request values are read into
            // search.dataRow(), with "submit" naming the submit field. That row, with any defaults
            // not overwritten, is exactly what the search service receives.
            search.loadConfig(this);
            // 檢查條件是否合法
            search.readAll(this.getRequest(),"submit");
            // 訪問服務推送數據
            ServiceSign svr = ManufactureServices.TAppTranAA.search.callLocal(this, search.dataRow());

            // 返回服务执行结果
            if (svr.isFail()) {
                // On a failed search only the service message and the search form reach the user.
                // No grid, toolbar, export links or totals are built.
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Prices are shown for any price-control value other than upHide. The same flag gates
            // the phone card slots, the PC price columns and the amount total in the toolbar.
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
            // Phone layout: a chunk renders one card per returned row, built from blocks with
            // fixed slots instead of grid columns.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The number slot links to TFrmTranAA.modify with tbNo. The lambda reads dataOut's
                // current row when the card renders, so each card gets its own number.
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAA.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block = new VuiBlock3201(chunk);
                // The supplier name opens SupInfo in a new window for the row's SupCode_. Like the
                // number link, this is read when the card is rendered.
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
                // With prices visible, the second row holds tax, amount and cash, and the two user
                // fields move to an extra row split 1:2. With prices hidden, the user fields take
                // the two freed slots, so the card has no price data.
                if (showInUP) {
                    block2.slot1(chunkStyle.getNumber(Lang.as("金额"), "TOriAmount_"));
                    block2.slot2(chunkStyle.getNumber(Lang.as("现金付款"), "CashAmount_"));
                    var block3 = new VuiBlock2201(chunk);
                    block3.slot0(chunkStyle2.getUserField(Lang.as("建档人员"), "AppUser_","AppName"));
                    block3.slot1(chunkStyle2.getUserField(Lang.as("更新人员"), "UpdateUser_","UpdateName"));
                    block3.ratio(1,2);
                } else {
                    block2.slot1(chunkStyle2.getUserField(Lang.as("建档人员"), "AppUser_","AppName"));
                    block2.slot2(chunkStyle2.getUserField(Lang.as("更新人员"), "UpdateUser_","UpdateName"));
                }
            } else {
                // PC layout: a grid bound to the whole result. The first columns below are fixed;
                // the later ones are handed to GridColumnsManager as customizable.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The number column also receives Status_, and its link goes to the modify page of
                // the row's receipt.
                var col1 = new TBNoField(grid, Lang.as("委外入库单号"), "TBNo_","Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranAA.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("入库日期"), "TBDate_");
                new SupField(grid, Lang.as("供应商"), "SupCode_", "SupName_");
                // Amount and cash columns exist only when prices are visible. Tax is shown
                // regardless of the price option.
                if (showInUP) {
                    new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 4);
                    new DoubleField(grid, Lang.as("现金付款"), "CashAmount_", 4);
                }
                new DoubleField(grid, Lang.as("税金"), "Tax_", 4);
                new StringField(grid, Lang.as("送货单号"), "SupBCNo_", 6);
                new StringField(grid, Lang.as("印数"), "PrintTimes_", 3).setAlign("center");

                // These six columns are collected into items so GridColumnsManager can apply the
                // user's saved layout to them. Columns created before them are not in that list.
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

                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col9);
                items.add(col10);
                items.add(col12);
                items.add(col13);
                items.add(col14);
                var gcm = new GridColumnsManager(this, grid);
                // The layout key "TFrmTranAA" is the same one setExecuteCustomGrid uses as its
                // owner page, so layouts saved there apply here. The third argument is true only
                // when the search returned rows.
                gcm.loadFromMongo("TFrmTranAA", items, grid.dataSet().size() > 0);

                // Decides per record whether each extra line prints. A line whose fields include
                // Remark_ shows only when the remark is non-empty; the other line shows only when
                // CheckRecord is non-empty. A record with an empty remark and some sign-off text
                // gets only the progress line.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                // The remark cell spans every master column but one. The progress cell spans the
                // full master-field count. Both are computed after the column manager has set the
                // master line's fields.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            // 获取合计数据
            double totalToriAmount = 0;
            // Totals are summed over every returned row, not just the rendered page.
            double totalNum = 0;
            double totalTax = 0;
            // The loop adds each row's amount, quantity and tax. For two rows with TOriAmount_ 100
            // and 250.5, the amount total shown is 350.5.
            for (dataOut.first(); dataOut.fetch(); ) {
                totalToriAmount += dataOut.getDouble("TOriAmount_");
                totalNum += dataOut.getDouble("SumNum_");
                totalTax += dataOut.getDouble("Tax_");
            }

            // The help text explains that, when a receipt takes effect, the imported order type
            // decides the follow-up: an outsourced process order produces a process transfer, and
            // an outsourced work order produces a completion receipt.
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("委外入库单会根据导入的委外采购单不同，在生效的时候走不同的流程："));
            help.addLine(Lang.as(
                    "1.委外制程流程，在生效后会自动生成制程移转，移交给对应的部门进行签收"));
            help.addLine(
                    Lang.as("2.委外制令流程，在生效后会自动生成完工入库单，给仓库确认后入库"));
            help.addLine(Lang.as("点击单号可进行单据维护。"));
            // Links to the outsourced purchase order list and, on PCs only, to the column
            // customization page for this grid.
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName(Lang.as("委外采购订单"))
                    .setSite("FrmTranDB");
            if (!this.getClient().isPhone()) {
                section1.addUrl().setName(Lang.as("表格自定义"))
                        .setSite("TFrmTranAA.setExecuteCustomGrid");
            }
            // Export links and totals are only added when the search returned at least one row.
            if (dataOut.size() > 0) {
                if (ps.isOutput()) {
                    var section2 = new UISheetExportUrl(toolbar);
                    UrlRecord url = section2.addUrl();
                    url.setName(Lang.as("导出所有的委外入库单明细"))
                            .setSite("TFrmTranAA.exportDetail");
                    // Both export links carry the search call's service id and export key, which
                    // ties each export to this search result rather than to new criteria.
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
                // The amount total follows the same price-visibility rule as the amount column.
                // The quantity and tax totals are always added when rows exist.
                if (showInUP) {
                    new StrongItem(section3).setName(Lang.as("合计金额")).setValue(totalToriAmount);
                }
                new StrongItem(section3).setName(Lang.as("合计数量")).setValue(totalNum);
                new StrongItem(section3).setName(Lang.as("合计税金")).setValue(totalTax);
            }

            // The one-shot message is shown once and then cleared in the buffer, so a page refresh
            // does not repeat it.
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
     * Queues an Excel export of receipt details. GetDetailData1 is named as the download service,
     * and the export is identified by this class name and the exportDetail action.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(ManufactureServices.TAppTranAA.GetDetailData1)
                .export(TFrmTranAA.class.getSimpleName(), "TFrmTranAA.exportDetail");

    }

    /**
     * Queues the list export. No download service is set here, unlike exportDetail.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmTranAA.class.getSimpleName(), "TFrmTranAA.exportList");
    }

    /**
     * Opens the receipt edit page by delegating to the TFrmTranAA_modify_document bean.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));

        // The document tab is a separate bean. It gets this form as owner, the page to draw on,
        // and the service names for loading, saving and status changes, and its execute() builds
        // the whole edit page.
        TFrmTranAA_modify_document tab = Application.getBean(this, TFrmTranAA_modify_document.class);
        tab.setOwner(this);
        tab.setJspPage(jspPage);
        tab.setServiceDownload("TAppTranAA.download");
        tab.setServiceModify("TAppTranAA.modify");
        tab.setServiceUpdateStatus("TAppTranAA.update_status");
        return tab.execute();
    }

    /**
     * Copies one body line of the receipt in the modify buffer. The line number comes from the
     * "it" request parameter, the copy is done by the copyBody service, and the result message is
     * stored for the modify page.
     */
    public IPage copy() {
        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAA.modify");
        try {
            String it = this.getRequest().getParameter("it");
            String tbNo = buff.getString("tbNo");
            var svr = ManufactureServices.TAppTranAA.copyBody.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            // Success and failure both redirect to the modify page. Only the buffered message
            // differs, and the modify page shows it.
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("复制成功"));
            return new RedirectPage(this, "TFrmTranAA.modify");
        } finally {
            buff.close();
        }
    }

    /**
     * Sends the receipt named by the tbNo parameter to inspection through the shared IqcCreateTB
     * bean. This class's simple name is passed so that helper knows the calling form.
     */
    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");
        IqcCreateTB iqcCreateTB = SpringBean.get(IqcCreateTB.class);
        return iqcCreateTB.frmSubmission(this, TFrmTranAA.class.getSimpleName(), tbNo);
    }

    /**
     * Extension point for the box-detail page (prodayDetail). Each registered plugin can add
     * search fields and grid columns.
     */
    public interface Plugin_TFrmTranAA_prodayDetail extends Plugin {

        /**
         * Called for each registered plugin while the top search row is built, after the read-only
         * TBNo_ field. The values it adds travel to searchProdayDetail with the rest of the search
         * row.
         */
        void prodayDetail_attachSearch(IForm frm, UIFormSearch search);

        /**
         * Returns groups of fields to add to the grid. On phones each array becomes one extra grid
         * line. The document status is passed in so a plugin can match the draft-only editing
         * rule.
         */
        List<AbstractField[]> prodayDetail_attachGrid(DataGrid grid, int status);
    }

    /**
     * Column customization page for the prodayDetail grid. Its owner page
     * "TFrmTranAA.prodayDetail" is the same key prodayDetail passes to GridColumnsManager.
     */
    public IPage setExecuteProdayDetail() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmTranAA.prodayDetail", Lang.as("分箱数据维护"));
        page.setOwnerPage("TFrmTranAA.prodayDetail");
        page.setAction("TFrmTranAA.setExecuteProdayDetail");
        page.call();
        return page;
    }

    /**
     * Box-detail maintenance page for the receipt in the modify buffer. It lists per-box lot rows,
     * lets drafts edit, copy and delete them, prints labels through sendPrint, and can make the
     * receipt effective. The receipt number and status must already be in the buffer; otherwise
     * the page only shows an error.
     */
    public IPage prodayDetail() {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        {// 帮助信息
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("维护批号产品分箱数据信息"));
        }

        // Shares the modify page's buffer, which must contain tbNo and status, plus an optional
        // title.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAA.modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            String value = page.getValue(buff, "status");
            // Missing values mean the modify page was not visited first, so the user is told to
            // re-enter rather than query with an empty number.
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存异常，单号为空，请重新进入此页面！"));
                return page;
            }
            if (Utils.isEmpty(value)) {
                page.setMessage(Lang.as("缓存异常，单据状态为空，请重新进入此页面！"));
                return page;
            }
            // status must be an integer string; parseInt throws on anything else. The value 0 is
            // treated as draft throughout this method.
            int status = Integer.parseInt(value);

            {// 底部功能
                UIFooter footer = page.getFooter();
                // Only drafts get the save and make-effective buttons, the barcode input and the
                // autosave script. Non-draft documents are view-only here.
                if (status == 0) {
                    footer.setCheckAllTargetId("checkBoxName");
                    footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmTranAA.saveProdayDetail')");
                    footer.addButton(Lang.as("生效"), "TFrmTranAA.prodayDetail?submit1=true");

                    // The barcode box is attached to the footer. The script selects its content on
                    // load and on click so a new scan replaces the old text, then starts autosave
                    // to saveProdayDetail.
                    BarcodeScan bs = new BarcodeScan();
                    bs.setOwner(footer);
                    page.addScriptCode(html -> {
                        html.print("$('#%s').select();", bs.getId());
                        html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                        html.println("initAutoSave('TFrmTranAA.saveProdayDetail');");
                    });
                }
            }

            UIHeader header = page.getHeader();
            // The back link carries tbNo explicitly, so the modify page reopens the same receipt.
            header.addLeftMenu("TFrmTranAA.modify?tbNo=" + tbNo, Lang.as("修改委外入库单"));
            final var title = page.getValue(buff,"title");
            header.setPageTitle(Utils.isEmpty(title) ? Lang.as("分箱数据维护") : title);

            {// 打印标签 + 送检
                // "Print labels" submits form2, built further down, to sendPrint. "Submit for
                // inspection" calls submission with this receipt number.
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url1 = section.addUrl();
                url1.setName(Lang.as("打印标签"));
                url1.setSite("javascript:" + "submitForm('form2')");
                section.addUrl().setSite("TFrmTranAA.submission").setName(Lang.as("送检")).putParam("tbNo", tbNo);
            }

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            page.addScriptCode(html -> html.print("trCheck();"));

            List<Plugin_TFrmTranAA_prodayDetail> plugins = PluginFactory.getPlugins(this,
                    Plugin_TFrmTranAA_prodayDetail.class);

            // The search row is bound to the same buffer. TBNo_ is forced to the buffered number
            // and made read-only, so plugins cannot switch receipts.
            UIFormHorizontal search = page.createSearch(buff);
            {// 顶部查询
                StringField fdTBNo = new StringField(search, Lang.as("委外入库单号"), "TBNo_");
                fdTBNo.setReadonly(true);
                search.current().setValue("TBNo_", tbNo);
                plugins.forEach(item -> item.prodayDetail_attachSearch(this, search));
            }

            // submit1=true turns the request into "make effective": the update_status service is
            // called with Status_ 1 and nothing else on the page is built.
            String submit = this.getRequest().getParameter("submit1");
            if (submit != null && "true".equals(submit)) {
                // 单据生效操作，status_ = 1
                {
                    DataRow headIn = new DataRow();
                    headIn.setValue("TBNo_", tbNo).setValue("Status_", 1);
                    ServiceSign svr = ManufactureServices.TAppTranAA.update_status.callLocal(this, headIn);
                    if (svr.isFail()) {
                        // On failure the service message goes to the buffer, and the redirect back
                        // here shows it.
                        buff.setValue("msg", (svr.dataOut().message()));
                        return new RedirectPage(this, "TFrmTranAA.prodayDetail");
                    }
                    buff.setValue("msg", Lang.as("单据生效成功！"));
                    // On success the user lands on the modify page with tbNo in the URL.
                    return new RedirectPage(this, "TFrmTranAA.modify").put("tbNo", tbNo);
                }
            }

            // 查询
            DataRow headIn = search.current();
            // The search service gets the whole search row, so plugin-added fields act as filters
            // alongside TBNo_.
            ServiceSign svr = ManufactureServices.TAppTranAA.searchProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                page.setMessage((svr.dataOut().message()));
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // form2 is posted to sendPrint. sendPrint reads tbNo, printClassName and the checked
            // checkBoxName values. With TRptTranOPDetail as the print class, sendPrint refuses the
            // request unless at least one row is checked.
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            form2.addHidden("tbNo", tbNo);
            form2.setAction("TFrmTranAA.sendPrint");
            form2.addHidden("status", "0");
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");
            DataGrid grid = page.createGrid(form2, dataOut);
            {// 表格栏位
                // 选择
                AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // The checkbox value is the row's UID_. sendPrint joins the checked UIDs with
                    // commas for the report, and the footer's check-all button targets the same
                    // name.
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("UID_"));
                });
                // 产品编码
                new StringField(grid, Lang.as("商品编号"), "PartCode_", 0);
                // UID_ is added with width 0, so it exists as a column without taking visible
                // space.
                new StringField(grid, "UID_", "UID_", 0);
                // 序
                ItField it = new ItField(grid);
                // 品名规格
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("").setWidth(10);
                // 说明
                StringField col2 = new StringField(grid, Lang.as("描述"), "EnDesc_", 8);
                // Description, quantity and remark are editable only in drafts.
                col2.setReadonly(status != 0);
                // 批号
                StringField col3 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                // Lot-number editability depends on the EnableLotNoCanModify corp option only, not
                // on document status.
                col3.setReadonly(!EnableLotNoCanModify.isOn(this));
                // 数量
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                col4.setReadonly(status != 0);
                // 采购单号
                TBLinkField col5 = new TBLinkField(grid, Lang.as("采购单号"), "OrdNo_", "OrdIt_");

                List<AbstractField[]> colList = new ArrayList<>();
                // Plugin columns are created here, so on PCs they sit between the order-link
                // column and the remark. Their field groups are kept for the phone layout.
                plugins.forEach(item -> colList.addAll(item.prodayDetail_attachGrid(grid, status)));

                // 备注
                StringField col11 = new StringField(grid, Lang.as("备注"), "Remark_", 9);
                col11.setReadonly(status != 0);

                // 操作栏，仅草稿状态可用
                OperaField opera1 = null;
                OperaField opera2 = null;
                // The copy and delete actions exist only for drafts. Otherwise both stay null and
                // are passed to addItem as null on phones.
                if (status == 0) {
                    // 复制
                    opera1 = new OperaField(grid);
                    opera1.setValue(Lang.as("复制")).setShortName("");
                    opera1.createUrl((record, url) -> {
                        url.setSite("TFrmTranAA.copyDetailItem");
                        url.putParam("uid", record.getString("UID_"));
                    });

                    // 删除
                    opera2 = new OperaField(grid);
                    opera2.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    opera2.createUrl((record, url) -> {
                        url.setSite("TFrmTranAA.deleteDetailItem");
                        url.putParam("uid", record.getString("UID_"));
                    });
                }

                // On phones the layout is built by hand, one addLine per group. On PCs the saved
                // layout under "TFrmTranAA.prodayDetail" decides the columns; no default list is
                // passed.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col1, opera1, opera2);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    colList.forEach(item -> grid.addLine().addItem(item));
                    grid.addLine().addItem(col11).setTable(true);
                } else {
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranAA.prodayDetail", null, true);
                }
            }

            {// 表格自定义
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAA.setExecuteProdayDetail");
            }

            // 提示信息
            String msg = page.getValue(buff, "msg");
            // One-shot message, typically left by saveProdayDetail's siblings or the
            // make-effective branch.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Autosave and save target for the box-detail grid. The posted "data" JSON holds the edited
     * rows. They are sent with the buffered receipt number to TAppODToTB.saveProdayDetail, and a
     * ResultMessage is written straight to the response.
     */
    public void saveProdayDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // A post with no rows is refused with a message instead of calling the service with an
        // empty set.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return;
        }

        // The receipt number comes from the modify buffer, not from the post, so the rows are
        // always saved against the receipt the user opened.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify")) {
            String tbNo = buff.getString("tbNo");

            DataSet dataIn = new DataSet();
            // Each posted row is appended and copied whole into dataIn. The head carries only
            // TBNo_.
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }

            // result keeps its default result flag on failure; only success sets it to true,
            // together with the success message.
            ServiceSign svr = ManufactureServices.TAppODToTB.saveProdayDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        this.getResponse().getWriter().print(result);
    }

    // 复制
    public IPage copyDetailItem() {
        // Copies one box-detail row by UID_ through copyProdayDetail. The outcome goes to the
        // shared modify buffer, which prodayDetail shows after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            ServiceSign svr = ManufactureServices.TAppODToTB.copyProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("复制成功！"));
            }
            return new RedirectPage(this, "TFrmTranAA.prodayDetail");
        }
    }

    // 删除
    public IPage deleteDetailItem() {
        // Deletes one box-detail row by UID_. It follows the same buffer-message and redirect
        // pattern as copyDetailItem.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            ServiceSign svr = ManufactureServices.TAppODToTB.deleteProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmTranAA.prodayDetail");
        }
    }

    /**
     * Saves edited body lines posted as JSON. The stored document is loaded, the posted head is
     * copied over it, and only a fixed set of fields is merged into each posted line. Amounts are
     * recomputed and the whole document is saved through the modify service. Validation errors are
     * written straight to the response and return null; the normal path returns a JsonPage. The
     * receipt's warehouse is then kept for selectProduct.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            // The receipt number comes from the posted head. An empty number is rejected before
            // any service call.
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // Loading the stored document first gives the base that posted values are merged into.
            // A failed load ends the request with its message.
            LocalService svr1 = new LocalService(this, ManufactureServices.TAppTranAA.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // Currency_ is read before the posted head is copied over the stored one, so amounts
            // are formatted with the saved document's currency.
            String currency = dataOut.head().getString("Currency_");

            // dataSet的头档赋值给dataOut
            dataOut.head().copyValues(dataSet.head());

            // With per-line warehouse control, a posted CWCode_ is also taken. Otherwise lines
            // keep their stored warehouse.
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            // Number of decimals for unit prices of TB type AA. Unit prices are rounded with its
            // negation as the scale, the same way amounts use -2 for two places.
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AA);

            // Only these fields are taken from each posted line. Everything else on the stored
            // line, such as part code and order link, stays as loaded.
            FieldDefs defs = new FieldDefs();
            String[] fields = new String[]{
                    "It_", "Num_", "Num1_", "QCRetNum_", "Quality_",
                    "Discount_", "OriUP_", "OriAmount_", "Remark_",
                    "IsFree_", "BoxOriUP_", "ProductionDate_", "RDCode_",
                    "DefaultCW_","InvalidNum_"
            };
            for (String code : Arrays.asList(fields)) {
                defs.add(code);
            }

            // Checks run line by line. The first failing line ends the request, and nothing is
            // saved because the modify call comes after the loop.
            dataSet.first();
            while (dataSet.fetch()) {
                // Num_ and OriUP_ must be numeric strings. The offending value is echoed back in
                // the message.
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                // Posted lines are matched to stored lines by It_. A line number missing from the
                // stored document aborts the save.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                // Lines linked to an order line that was added by barcode scanning may not be
                // edited by hand. The check uses the located stored line's PurNo_ and PurIt_.
                if (SpringBean.get(TradeTools.class).verifyScanAB(this, dataOut.getString("PurNo_"), dataOut.getString("PurIt_"), tbNo)) {
                    rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动修改，请通过扫描方式操作！"));
                    rm.setResult(false);
                    getResponse().getWriter().print(rm);
                    return null;
                }

                // Copies the listed fields from the posted line onto the located stored line.
                dataOut.copyRecord(dataSet.current(), defs);

                // 指定仓别
                if (cwctrl) {
                    if (dataSet.fields().exists("CWCode_")) {
                        dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                    }
                }

                // Unit and box unit prices are rounded after the copy. With oriUPPoint 4, a posted
                // 1.234567 is saved as 1.2346.
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                dataOut.setValue("BoxOriUP_", Utils.roundTo(dataOut.getDouble("BoxOriUP_"), -oriUPPoint));
                // 是否赠品
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    // For paid lines, amounts are formatted by currency under the multi-currency
                    // menu, or rounded to two places otherwise. For example, 12 × 2.5 gives 30.00.
                    if (isOrderMenu) {
                        // For a fixed corp number, or when the CustomerList customer plugin is
                        // enabled, OriAmount_ is not recomputed. The posted OriAmount_, copied
                        // through defs, is kept.
                        if (!"224005".equals(getCorpNo()) &&
                                !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        // Box amount is recomputed only when multi-unit quoting is on, as box
                        // price × Num1_.
                        if (multiQuote) {
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("BoxOriUP_") * dataOut.getDouble("Num1_")));
                        }
                    } else {
                        if (!"224005".equals(getCorpNo()) &&
                                !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                            dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                        }
                        if (multiQuote) {
                            dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                        }
                    }
                }
            }

            // The whole merged document goes to the modify service in one call. Its result decides
            // the message and flag in the JSON reply.
            ServiceSign svr = ManufactureServices.TAppTranAA.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            // The receipt's warehouse is stored as cwCode. selectProduct reads it from this buffer
            // to filter products.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Deletes the body lines listed in the "it" request parameters. For each found line, scanned
     * lines are refused, its box details are deleted, and any receipt-note link back to the order
     * line is undone. The line is then removed from memory, and the remaining document is saved
     * through the modify service. Every outcome is written to the response as a ResultMessage, and
     * the method returns null.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = ManufactureServices.TAppTranAA.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAB = svr1.dataOut();
            // Without any "it" parameter the loop is skipped. The document is still saved
            // unchanged and "deleted" is reported.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // Line numbers not found in the document are ignored silently.
                    if (dsAB.locate("It_", it)) {
                        String purNo = dsAB.getString("PurNo_");
                        String purIt = dsAB.getString("PurIt_");

                        // Lines added by barcode scanning may only be removed by scanning. The
                        // first such line stops the whole request before the save.
                        if (SpringBean.get(TradeTools.class).verifyScanAB(this, purNo, purIt, tbNo)) {
                            rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式删除！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        if (Utils.isEmpty(tbNo)) {
                            rm.setMessage(Lang.as("报工单号不能为空！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        if (dsAB.isNull("PartCode_")) {
                            rm.setMessage(Lang.as("商品编号不能为空！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }

                        // Box details are deleted by receipt number, part code and order number
                        // together.
                        DataRow headIn = DataRow.of("TBNo_", tbNo, "PartCode_", dsAB.getString("PartCode_"));
                        headIn.setValue("OrdNo_", dsAB.getString("PurNo_"));
                        ServiceSign delSvr = ManufactureServices.TAppTranAA.deleteProdayDetail.callLocal(this, headIn);
                        if (delSvr.isFail()) {
                            rm.setMessage(delSvr.message());
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        // The receipt-note update runs only when the line has both an order number
                        // and an order line.
                        if (Utils.isNotEmpty(purNo) && Utils.isNotEmpty(purIt)) {
                            ServiceSign svr = StockServices.SvrTranRN.updateBodyByABDelete
                                    .callLocal(this, DataRow.of("TBNo_", tbNo, "PurNo_", purNo, "PurIt_", purIt));
                            if (svr.isFail()) {
                                rm.setMessage(svr.message());
                                rm.setResult(false);
                                getResponse().getWriter().print(rm);
                                return null;
                            }
                        }
                        // Deleting from dsAB only changes memory. The database changes when the
                        // modify call after the loop saves the whole set.
                        dsAB.delete();
                    }
                }
            }
            // Any earlier return leaves the stored document untouched, but box-detail and
            // receipt-note changes already made for earlier lines remain.
            ServiceSign svr2 = ManufactureServices.TAppTranAA.modify.callLocal(this, dsAB);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else
                rm.setMessage(Lang.as("删除成功！"));
            rm.setResult(svr2.isOk());
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Edit page for one body line, built by the shared BuildModifyRecord helper from the download
     * and modify services. The anonymous subclass adds the line's client script, picks fields
     * according to price visibility and options, and sums line amounts into the head before
     * posting.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("修改委外入库单单身"));

        UISheetHelp section = new UISheetHelp(jspPage.getToolBar());
        section.addLine(Lang.as("修改委外入库单单身信息"));

        var report = new ReportOptions(this);
        var showInUP = report.getShowInUP();
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AA);
        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);

        BuildModifyRecord build = new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                // 当前记录
                var ds = search.current();
                // The page script gets the line's package rate, standard price, price decimals and
                // document status as globals. It recalculates amounts in the browser while the
                // user types.
                jspPage.addScriptFile("js/pur/TFrmTranAB_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    html.println("Application.Rate1_=%s;", ds.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", ds.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", ds.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) throws WorkingException {
                if (isOrderMenu) {
                    new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    // Under the multi-currency menu, the currency's decimal places go into a
                    // hidden Point1_ field for the script. An unknown currency falls back to 0
                    // places.
                    int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, record.getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                }

                new StringField(search, Lang.as("料品编号"), "PartCode_").setReadonly(true);
                new StringField(search, Lang.as("包装量"), "Rate1_").setReadonly(true);
                // Quantity gets focus, and its oninput handler recalculates as the user types. The
                // package count is editable only with EnablePackageNumInput.
                new DoubleField(search, Lang.as("数量"), "Num_")
                        .setAutofocus(true).setOninput("Num_oninput()")
                        .setOnclick("this.select()");
                new DoubleField(search, Lang.as("不合格数量"), "InvalidNum_");
                new DoubleField(search, Lang.as("件数"), "Num1_").setOninput("Num1_oninput()")
                        .setOnclick("this.select()").setReadonly(!showNum1);
                // Each price field exists only when prices are not hidden. Discount and unit price
                // are editable only under upReadWrite; the amount is always read-only.
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("标准价"), "GoodUP_").setReadonly(true);
                }
                if (showInUP != UserPriceControlEnum.upHide) {
                    var discount = new DoubleField(search, Lang.as("折数"), "Discount_").setFormat("0.##")
                            .setOninput("Discount_oninput()");
                    discount.setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                }
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("单价"), "OriUP_").setOninput("OriUP_oninput()")
                            .setOnclick("this.select()").setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                }
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
                }
                // Box fields appear with multi-unit quoting. The box price is editable only under
                // upReadWrite, and both box fields are hidden when prices are hidden.
                if (multiQuote) {
                    var fdUnit1 = new StringField(search, Lang.as("包装单位"), "Unit1_");
                    fdUnit1.setReadonly(true);

                    var fdBoxOriUP = new DoubleField(search, Lang.as("包装单价"), "BoxOriUP_");
                    fdBoxOriUP.setOninput("BoxOriUP_oninput()").setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                    var fdBoxOriAmount = new DoubleField(search, Lang.as("包装金额"), "BoxOriAmount_");
                    fdBoxOriAmount.setReadonly(true);
                    if (showInUP == UserPriceControlEnum.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }
                }
                // The warehouse is read-only text, changed through the part-stock dialog.
                new StringField(search, Lang.as("仓别"), "CWCode_").setReadonly(true)
                        .setDialog(DialogConfig.showPartStockDialog());

                new StringField(search, Lang.as("备注"), "Remark_");
                new BooleanField(search, Lang.as("赠品"), "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(search, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                new StringField(search, Lang.as("采购单号"), "PurNo_").setReadonly(true);
                new StringField(search, Lang.as("采序"), "PurIt_").setReadonly(true);
                new StringField(search, Lang.as("供应商销售单号"), "SupBCNo_").setReadonly(true).setId("");
                new StringField(search, Lang.as("供应商销售单序"), "SupBCIt_").setReadonly(true).setId("");
                //生产日期
                try {
                    // The production date field appears only for parts that use lot numbers. A
                    // missing part surfaces as a WorkingException with the same message.
                    if (bean.isUseLotNo(jspPage.getForm(), record.getString("PartCode_"))) {
                        new StringField(search, Lang.as("生产日期"), "ProductionDate_");
                    }
                } catch (PartNotFindException e) {
                    throw new WorkingException(e.getMessage());
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // Before posting, the head's Amount_ becomes the sum of all lines' OriAmount_. For
                // lines of 100 and 50.5 it is set to 150.5.
                double TOriAmount = 0;
                for (dataIn.first(); dataIn.fetch(); ) {
                    TOriAmount = TOriAmount + dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranAA.modifyBody");
            }
        };

        // Passes the menu key and the service names used to load and save the line.
        return build.build(jspPage, this,
                "TFrmTranAA", "TAppTranAA.download", "TAppTranAA.modify");
    }

    /** 删除单笔 **/
    public IPage contentDeleteBody() throws ServiceExecuteException {
        // Removes the body line named by the "it" parameter from the buffered receipt and saves
        // the rest through the modify service. The result is reported through the buffer on the
        // modify page.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ServiceSign svr1 = ManufactureServices.TAppTranAA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            DataSet dataOut = svr1.dataOut();
            String it = this.getRequest().getParameter("it");
            // If the line number is not found, nothing is removed, but the document is still saved
            // and "deleted" is reported.
            if (dataOut.locate("It_", it))
                dataOut.delete();
            ServiceSign svr2 = ManufactureServices.TAppTranAA.modify.callLocal(this, dataOut);
            if (svr2.isFail())
                buff.setValue("msg", svr2.message());
            else
                buff.setValue("msg", Lang.as("删除成功！"));
        }

        return new RedirectPage(this, "TFrmTranAA.modify");
    }

    /** 添加数据-1 供应商选择 **/
    public IPage appendStep1() {
        // 取默认入库仓库
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.appendHead")) {
            // The user's default inbound warehouse is stored in the appendHead buffer. An empty
            // value makes appendHead fall back to the corp default.
            String userDefault = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", userDefault);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectSupInfo")) {
            // Configures the supplier picker: the chosen supplier goes to TFrmTranAA.appendHead,
            // and cancelling returns to the list. appendHead reads the chosen supplier as "code"
            // from its own buffer.
            buff.setValue("selectTarget", "TFrmTranAA.appendHead");
            buff.setValue("proirPage", "TFrmTranAA");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /** 添加数据-2 自动增加数据 **/
    public IPage appendHead() throws SupNotFindException, WorkingException, DataValidateException {
        // Creates a draft receipt for the chosen supplier and opens it. The head is filled from
        // the buffered supplier and warehouse, the supplier record and the currency table, then
        // the append service creates it. Any failure is reported on the list page.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.appendHead");
                MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA")) {
            String supCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            String corpCode = jspPage.getValue(buff, "corpCode");

            // 使用企业默认仓库
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow headIn = new DataRow();
            headIn.setValue("WHCode_", whCode);
            headIn.setValue("RecCode_", supCode);
            headIn.setValue("SupCode_", supCode);
            // The supplier is both supplier and recipient, and PayType_ is set to 1.
            headIn.setValue("PayType_", 1);
            // 供应商单头信息
            SupInfoEntity supInfo = EntityQuery
                    .findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));

            // Under the multi-currency menu the supplier's currency is used; otherwise the base
            // currency. A missing supplier throws SupNotFindException.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                headIn.setValue("Currency_", supInfo.getCurrency_());
            else
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            headIn.setValue("TaxRate_", supInfo.getTaxRate_());

            // The exchange rate is the currency's latest rate, or 1 when the currency has no
            // record.
            headIn.setValue("ExRate_", EntityQuery
                    .findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1d));

            headIn.setValue("CostCorpNo_", corpCode);
            headIn.setValue("Tax_", 0);
            headIn.setValue("TOriAmount_", 0);
            // The new receipt starts as a draft (Status_ 0) dated today, with zero tax and amount.
            // It is not a return and not final.
            headIn.setValue("Status_", 0);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("IsReturn_", false);
            headIn.setValue("Final_", false);

            ServiceSign svr = ManufactureServices.TAppTranAA.append.callLocal(this, headIn);
            if (svr.isFail()) {
                // The failure message goes to the list page's buffer, and execute shows it there.
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAA");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new number goes in the URL, so the modify page opens this receipt.
            return new RedirectPage(this, String.format("TFrmTranAA.modify?tbNo=%s", tbNo));
        }
    }

    /** 选择供应商商品添加 **/
    public IPage selectProduct() throws TBNotSupportException {
        // Product picker for adding lines. Supplier and warehouse filters come from the picker
        // owner's buffer, and prices are hidden when the user's price control is upHide.
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAA.selectProduct");
        ReportOptions report = new ReportOptions(this);
        if (report.getShowInUP() == UserPriceControlEnum.upHide) {
            gather.setShowPrice(false);
        }
        // RedisRecord is built with the same key MemoryBuffer.buildKey produces, so it reads the
        // owner page's buffered supCode and cwCode, including the cwCode saveData stores.
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("SupCode_", buff.getString("supCode"), "CWCode_", buff.getString("cwCode"));
    }

    /**
     * Shopping-flow entry: merges selected products into the buffered receipt. An item matching an
     * existing line (same part and same free flag) adds to its quantity. Otherwise a new line gets
     * product data and a price: a supplier quote in the document currency, or the base-currency
     * quote chain with the product's price as fallback. Num1_ becomes Num_ / Rate1_ (Num_ when the
     * rate is 0), and amounts are then recomputed. Any price problem cancels the save; exceptions
     * become shopping messages.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // An empty selection returns before any buffer is opened, leaving sh without a message or
        // result.
        if (items.size() == 0) {
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify");
                TranAARecord obj = new TranAARecord(this)) {
            // Without a buffered receipt number nothing can be added, and the user gets a message
            // instead.
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage(Lang.as("缓存出错，找不到您的委外入库单号！"));
                return;
            }
            DataSet dsAB = obj.open(tbNo);
            var headAB = dsAB.head();
            String cwCode = headAB.getString("WHCode_"), supCode = headAB.getString("SupCode_");

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = headAB.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            StringBuilder msg = new StringBuilder();

            boolean cwctrl = EnableTranDetailCW.isOn(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            var price = new GetSupProductPrice(this, supCode);
            // Every part code is registered with the price helper before the loop, and each
            // price.of(part) call inside then answers for a registered part.
            items.forEach(item -> price.prepare(item.getPartCode()));
            for (ShopRecord item : items) {
                boolean isSpare = item.isSpare();
                String partCode = item.getPartCode();
                // 判断当前仓库是否存在该库存商品
                ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                        DataRow.of("SupCode_", supCode, "CWCode_", cwCode, "PartCode_", partCode));
                // Each product is looked up for this supplier and the receipt's warehouse. The
                // first failed lookup ends the call without saving.
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet dataSource = svr.dataOut();
                String[] sourceFields = { "Code_", "Desc_", "Spec_", "Unit_", "GoodUP_", "Discount_",
                        "OriUP_", "Unit1_", "Rate1_", "UPControl_", "DefaultCW_"};
                String[] targetFields = { "PartCode_", "Desc_", "Spec_", "Unit_", "GoodUP_", "Discount_",
                        "OriUP_", "Unit1_", "Rate1_", "UPControl_", "DefaultCW_"};
                // 判断是否存在该商品，有则累计数量
                if (dsAB.locate("PartCode_;IsFree_", item.getPartCode(), isSpare)) {
                    dsAB.setValue("Num_", dsAB.getDouble("Num_") + item.getNum());
                    // For a free line, SpareNum_ follows the new total quantity: adding 3 to a
                    // free line of 5 gives 8 and 8.
                    dsAB.setValue("SpareNum_", isSpare ? dsAB.getDouble("Num_") : 0);
                } else {
                    dsAB.append();
                    dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                    // 如果单据币别与本位币不一样，则按币别获取单价
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        double oriUP = price.of(partCode).orGetCDPrice(currency, item.getNum()).get();
                        if (oriUP == 0) {
                            msg.append(String.format(Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"),
                                    dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"), partCode, currency) + "<br/>");
                            continue;
                        }
                        dsAB.setValue("GoodUP_", oriUP);
                        dsAB.setValue("OriUP_", oriUP);
                        dsAB.setValue("Discount_", 1);
                        // The box price is the supplier's quote for the package unit, or the unit
                        // price × Rate1_ when there is none. For example, 2.5 × 12 gives 30.
                        dsAB.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(currency, item.getNum(), dsAB.getString("Unit1_"))
                                .orElse(oriUP * dsAB.getDouble("Rate1_")));
                    } else {
                        // 获取默认单价（本位币）
                        dsAB.setValue("OriUP_", price.of(partCode).orGetCDPrice(item.getNum())
                                .orGetBasePrice().orElse(dsAB.getDouble("OriUP_")));

                        dsAB.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(item.getNum(), dsAB.getString("Unit1_"))
                                .orElse(dsAB.getDouble("OriUP_") * dsAB.getDouble("Rate1_")));
                    }

                    // A price carried on the shopping item overrides any looked-up price.
                    if (item.getOriup() > 0)
                        dsAB.setValue("OriUP_", item.getOriup());

                    // The discount is the price ratio rounded to two places. With GoodUP_ 10 and
                    // OriUP_ 8.5 it is 0.85; with either one zero it is 1.
                    if (dsAB.getDouble("OriUP_") != 0 && dsAB.getDouble("GoodUP_") != 0)
                        dsAB.setValue("Discount_", Utils.roundTo(dsAB.getDouble("OriUP_") / dsAB.getDouble("GoodUP_"), -2));
                    else
                        dsAB.setValue("Discount_", 1);

                    // New lines are numbered by their position in the data set.
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", tbNo);
                    dsAB.setValue("Num_", item.getNum());
                    dsAB.setValue("SpareNum_", isSpare ? dsAB.getDouble("Num_") : 0);
                    // With per-line warehouse control the product's warehouse is used; otherwise
                    // the receipt's warehouse.
                    if (cwctrl)
                        dsAB.setValue("CWCode_", dataSource.getString("CWCode_"));
                    else
                        dsAB.setValue("CWCode_", headAB.getString("WHCode_"));
                    dsAB.setValue("Final_", false);
                    // The free flag is derived from the spare quantity set just above, so a spare
                    // item becomes a free line.
                    dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                }
                // 备注
                if (!Utils.isEmpty(item.getRemark()))
                    dsAB.setValue("Remark_", item.getRemark());
                // 包装单位数量
                dsAB.setValue("Num1_",
                        dsAB.getDouble("Rate1_") != 0 ?
                                dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                // 标准单价 * 数量 = 标准总金额
                if (dsAB.getBoolean("IsFree_")) {
                    // Free lines carry no amount. Paid lines get unit price × quantity, formatted
                    // by currency or rounded to two places, and a box amount when multi-unit
                    // quoting is on.
                    dsAB.setValue("OriAmount_", 0);
                } else {
                    if (isOrderMenu) {
                        dsAB.setValue("OriAmount_", currencyRate.formatAmount(this,
                                currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                        if (multiQuote) {
                            dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this,
                                    currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                        }
                    } else {
                        dsAB.setValue("OriAmount_", Utils.roundTo(dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"), -2));
                        if (multiQuote) {
                            dsAB.setValue("BoxOriAmount_", Utils.roundTo(dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"), -2));
                        }
                    }
                }
            }

            // Any accumulated price message stops the save. Every skipped or added line in memory
            // is discarded when obj closes.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }
            // The whole receipt is saved in one modify. Only after that are the result, line count
            // and shopping-cart count updated.
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            sh.setNum(dsAB.size());
            Application.getBean(this, ShoppingImpl.class).write(TBType.AA, tbNo, dsAB.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Copies the lines of an earlier receipt, named by the tbNo request parameter, into the
     * buffered receipt. Lines for the same part add to the existing quantity; others are appended
     * with all fields copied. Foreign-currency lines need a supplier quote. The reply is JSON with
     * msg, plus num and menu on success.
     */
    public void AADetailAppendBody() throws IOException, WorkingException, SupNotFindException, PartNotFindException,
            DataValidateException {

        try (TranAARecord obj = new TranAARecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify")) {
                Map<String, Object> map = new HashMap<>();

                // Two numbers are involved: the source receipt comes from the request, and the
                // receipt being filled comes from the modify buffer.
                String tbNo_SupAB = getRequest().getParameter("tbNo");
                String tbNo_AB = buff.getString("tbNo");

                DataSet dsAB = obj.open(tbNo_AB);
                // 供应商编号
                String supCode = dsAB.head().getString("SupCode_");
                // 是否启用财务报价
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // 货币代码
                String currency = dsAB.head().getString("Currency_");
                // 获取默认账套货币
                String defCurrency = currencyRate.getDefaultCurrency(this);
                // 收集没有对应币别报价的商品提示
                StringBuilder msg = new StringBuilder();

                // CopyFromHistoryAB returns the source receipt's lines. A failure is reported as
                // JSON before any change.
                ServiceSign svr = ManufactureServices.TAppTranAA.CopyFromHistoryAB.callLocal(this, DataRow.of("TBNo_", tbNo_SupAB));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dsSupAB = svr.dataOut();

                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                // All source part codes are registered with the price helper before pricing
                // starts.
                dsSupAB.forEach(row -> price.prepare(row.getString("PartCode_")));
                dsSupAB.first();

                while (dsSupAB.fetch()) {
                    // Here lines merge on part code alone, unlike appendBody, so free and paid
                    // lines of the same part combine.
                    if (dsAB.locate("PartCode_", dsSupAB.getString("PartCode_"))) {
                        dsAB.setValue("Num_", dsAB.getDouble("Num_") + dsSupAB.getDouble("Num_"));
                    } else {
                        dsAB.append();
                        dsAB.copyRecord(dsSupAB.current());
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            double oriUP = price.of(dsAB.getString("PartCode_"))
                                    .orGetCDPrice(currency, dsAB.getDouble("Num_"))
                                    .get();
                            if (oriUP == 0) {
                                msg.append(String.format(Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"),
                                        dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"),
                                        dsAB.getString("PartCode_"), currency) + "<br/>");
                                // A missing foreign quote skips the line. Since msg is then
                                // non-empty, nothing is saved.
                                continue;
                            } else {
                                dsAB.setValue("GoodUP_", oriUP);
                                dsAB.setValue("OriUP_", oriUP);
                                dsAB.setValue("Discount_", 1);
                            }
                        }
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("TBNo_", tbNo_AB);
                        if (cwctrl) {
                            dsAB.setValue("CWCode_", dsSupAB.getString("CWCode_"));
                        } else {
                            dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                        }
                        dsAB.setValue("Final_", false);
                    }
                    // 启用该客户插件时不重新计算原币金额
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        // Amounts are recomputed for merged and new lines alike unless the
                        // CustomerList customer plugin is enabled. In the base currency the
                        // product is not rounded here.
                        if (isOrderMenu) {
                            dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                        } else {
                            dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                        }
                    }
                    // Num1_ is Num_ / Rate1_, for example 24 / 12 = 2. With Rate1_ 0 it becomes 0,
                    // unlike appendBody, which falls back to Num_.
                    if (dsAB.getDouble("Rate1_") != 0) {
                        dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                    } else {
                        dsAB.setValue("Num1_", 0);
                    }
                }
                if (!"".equals(msg.toString())) {
                    //覆盖报错
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                } else {
                    // After a successful save the cart count is updated, and the menu bar is
                    // rebuilt so the client can refresh it.
                    ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                    impl.write(TBType.AA, tbNo_AB, dsAB.size()); //更新购物车信息
                    map.put("msg", Lang.as("添加成功！"));
                    map.put("num", dsAB.size());
                    map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
                }
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
        }
    }

    /**
     * Entry point for creating a receipt with a known supplier. Without a "code" parameter it
     * first sends the user to the supplier picker, which returns here. With one, it stores the
     * code for appendHead and redirects there.
     */
    public IPage append() {
        /** 接收进来的供应商代码 */
        String supCode = getRequest().getParameter("code");
        // A null code means the picker has not run yet. An empty string is passed on as a code.
        if (supCode == null) {
            // 请求选择供应商
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectSupInfo")) {
                buff.setValue("selectTarget", "TFrmTranAA.append");
                buff.setValue("proirPage", "TFrmTranAA");
                buff.setValue("selectTitle", Lang.as("选择供应商"));
            }
            return new RedirectPage(this, "SelectSupInfo");
        }
        /** 请求修改 */
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.appendHead")) {
            // appendHead reads "code" from this buffer. ownerPage and priorPage record where the
            // flow started.
            buff.setValue("ownerPage", "TFrmTranAA");
            buff.setValue("priorPage", "TFrmTranAA.append");
            buff.setValue("code", supCode);
        }
        return new RedirectPage(this, "TFrmTranAA.appendHead");
    }

    /**
     * Lists purchase-order lines (TB_ DA) of the buffered receipt's supplier for import. Each
     * row's checkbox value is "TBNo`It`PartCode", the backtick-separated form copyDAToAA splits.
     * The footer script sends the checked values with the DA and AA type names.
     */
    public IPage selectDA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("从采购订单导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(
                Lang.as("加入单据明细"),
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.DA.name(), TBType.AA.name())
        );

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从采购订单导入"));

        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.selectDA")) {
                // 处理浏览器脚本事件
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    html.println("trPosition();");
                });
                // 创建表单查询条件
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAA.selectDA").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectDA_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();// 默认单行样式
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
                // The row limit starts at 500 and is part of the search row sent to the service.
                search.dataRow().setValue("MaxRecord_", 500);
                ReportOptions app = new ReportOptions(this);
                boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
                // The supplier code is read from the modify buffer's "supCode" key. The import
                // therefore depends on the modify page having stored it.
                String supCode = jspPage.getValue(buffModify, "supCode");

                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

                search.addBlock(formStyle.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff.setValue("SupName", supName);

                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                // The date range defaults to the first and last day of the current month, and the
                // number pattern defaults to DA*.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                search.addBlock(formStyle.getString(Lang.as("采购单号"), "TBNo_"));
                search.dataRow().setValue("TBNo_", "DA*");
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                // Name and spec filters are added for one fixed corp number only.
                if ("224005".equals(getCorpNo())) {
                    search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                    search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                }
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // 根据查询参数获取数据源
                DataRow head = new DataRow();

                // The service receives the search values, the buffered supplier and TB_ "DA".
                // Search_DAToAA uses TB_ to tell the order type.
                head.copyValues(search.dataRow());
                head.setValue("SupCode_", supCode);
                head.setValue("TB_", TBType.DA.name());// 采购单号

                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                select.setField("selectField");
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"),
                            record.getInt("It_"),
                            record.getString("PartCode_"));
                });
                TBLinkField col1 = new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
                AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                AbstractField col15 = null;
                // The ship-from column exists for one fixed corp number; otherwise col15 stays
                // null and is still passed to the phone layout.
                if ("184022".equals(getCorpNo())) {
                    col15 = new StringField(grid, Lang.as("发货单位"), "RecName_", 4);
                }
                AbstractField col4 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                AbstractField col5 = new DateField(grid, Lang.as("采购交期"), "ReceiveDate_");
                AbstractField col6 = new DoubleField(grid, String.format(Lang.as("采购%s数量"), "<br/>"), "Num_").setShortName(Lang.as("采购数量"));
                AbstractField col7 = new DoubleField(grid, String.format(Lang.as("赠品%s数量"), "<br/>"), "SpareNum_").setShortName(Lang.as("赠品数量"));
                AbstractField col13 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                AbstractField col8 = new DoubleField(grid, String.format(Lang.as("已入%s库数"), "<br/>"), "InNum_").setShortName(Lang.as("已入库数"));
                AbstractField col9 = new DoubleField(grid, String.format(Lang.as("未入%s库数"), "<br/>"), "NotFNum").setShortName(Lang.as("未入库数"));
                AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                AbstractField col14 = new StringField(grid, String.format(Lang.as("管理%s编号"), "<br/>"), "ManageNo_", 4);
                StringField col16 = new StringField(grid, Lang.as("订单管理编号"), "ODManageNo_", 4);
                // Hidden prices set the price and amount columns to width 0 instead of removing
                // them.
                if (!ShowInUP) {
                    col10.setWidth(0);
                    col11.setWidth(0);
                }

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                AbstractField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
                col12.setReadonly(true);
                // The remark line's cell spans all master columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // Phones get hand-built lines, and the price line is added only when prices are
                // visible.
                if (getClient().isPhone()) {
                    // 手机版
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col13).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    if (ShowInUP) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                    grid.addLine().addItem(col14, col4).setTable(true);
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    // 电脑版
                    grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    items.add(col16);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranAA.selectDA", items, true);
                }
                if (!getClient().isPhone()) {
                    // 设置自定义表格
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAA.setCustomGridByDA");
                }
                return jspPage;
            }
        }
    }

    /**
     * Same import page as selectDA, but for outsourced orders: the number defaults to DB*, TB_ is
     * "DB" and the labels say outsourced. Checked values use the same "TBNo`It`PartCode" form.
     */
    public IPage selectDB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("从委外采购订单导入"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"), //
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.DA.name(), TBType.AA.name()));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从委外采购订单导入"));

        try (var buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.selectDB")) {
                jspPage.addScriptCode(html -> html.println("trCheck();"));
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAA.selectDB") //
                        .buffer(buff) //
                        .dataRow(new DataRow()) //
                        .strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectDB_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // 搜索按钮部件
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "SearchText_")
                                .autofocus(true), "MaxRecord_"));
                search.dataRow().setValue("MaxRecord_", 500);
                ReportOptions app = new ReportOptions(this);
                // 判断权限
                boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
                // The supplier comes from the modify buffer's "supCode", as in selectDA.
                String supCode = jspPage.getValue(buffModify, "supCode");

                // 供应商简称
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.addBlock(formStyle.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff.setValue("SupName", supName);
                // 单号日期
                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To") //
                        .placeholder("yyyy-MM-dd") //
                        .pattern("\\d{4}-\\d{2}-\\d{2}"));
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                // 单号
                search.addBlock(formStyle.getString(Lang.as("委外单号"), "TBNo_"));
                search.dataRow().setValue("TBNo_", "DB*");
                // 管理编号
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                if("224005".equals(getCorpNo())) {
                    search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                    search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                }
                
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // 取出查询条件
                DataRow head = new DataRow();
                head.copyValues(search.dataRow());
                head.setValue("SupCode_", supCode); // 供应商代码
                // The same Search_DAToAA service is used, and TB_ "DB" selects outsourced orders.
                head.setValue("TB_", TBType.DB.name()); // 委外单
                // 根据查询条件取得数据
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 选择
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center")
                        .setShortName("");
                select.setField("selectField");
                select.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", //
                        record.getString("TBNo_"), //
                        record.getInt("It_"), //
                        record.getString("PartCode_") //
                ));
                // 委外单号
                TBLinkField col1 = new TBLinkField(grid, Lang.as("委外单号"), "TBNo_");
                // 单序
                AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                // 发货单位（显示信息为委外采购单中的收货单位）
                AbstractField col15 = null;
                // Ship-from column for one fixed corp number only. It shows the recipient from the
                // outsourced order.
                if("184022".equals(getCorpNo())) {
                    col15 = new StringField(grid, Lang.as("发货单位"), "RecName_", 4);
                }
                // 商品代码
                AbstractField col4 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                // 品名规格
                AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                // 委外交期
                AbstractField col5 = new DateField(grid, Lang.as("委外交期"), "ReceiveDate_");
                // 委外数量
                AbstractField col6 = new DoubleField(grid,
                        String.format(Lang.as("委外%s数量"), "<br/>"), //
                        "Num_").setShortName(Lang.as("委外数量"));

                // 赠品数量
                AbstractField col7 = new DoubleField(grid,
                        String.format(Lang.as("赠品%s数量"), "<br/>"), //
                        "SpareNum_").setShortName(Lang.as("赠品数量"));
                // 仓别
                AbstractField col13 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                // 已入库数
                AbstractField col8 = new DoubleField(grid,
                        String.format(Lang.as("已入%s库数"), "<br/>"), //
                        "InNum_").setShortName(Lang.as("已入库数"));
                // 未入库数
                AbstractField col9 = new DoubleField(grid,
                        String.format(Lang.as("未入%s库数"), "<br/>"), //
                        "NotFNum").setShortName(Lang.as("未入库数"));
                // 单价
                AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                // 金额
                AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                // 管理编号
                AbstractField col14 = new StringField(grid, 
                        String.format(Lang.as("管理%s编号"), "<br/>"), //
                        "ManageNo_", 4);
                // Price columns are set to width 0 when prices are hidden.
                if (!ShowInUP) {
                    col10.setWidth(0);
                    col11.setWidth(0);
                }
                // 带出备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                AbstractField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
                col12.setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // Phone layout by hand. On PCs the remark line is conditional, and the layout key
                // is "TFrmTranAA.selectDB".
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col13).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    if (ShowInUP)
                        grid.addLine().addItem(col10, col11).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    // 自定义栏位
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranAA.selectDB", items, true);
                }
                if (!this.getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);

                    section2.addUrl() //
                            .setName(Lang.as("表格自定义")) //
                            .setSite("TFrmTranAA.setCustomGridByDB");
                }
            }

            return jspPage;
        }
    }

    /**
     * Imports checked order lines, each given as "TBNo`It`PartCode" in the products parameter,
     * into the buffered receipt. Each line is re-read from Search_DAToAA, so current outstanding
     * quantities and prices are used. A line already linked to the same order line is overwritten;
     * otherwise a new one is appended. Currency mismatches cancel the save. The JSON reply carries
     * msg and, on success, the new line count and menu.
     */
    public void copyDAToAA() throws IOException {
        // 向购物车添加委外采购单
        Map<String, Object> map = new HashMap<>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            try (TranAARecord obj = new TranAARecord(this)) {
                String tbNo = buff.getString("tbNo");

                DataSet dsAB = obj.open(tbNo);
                DataRow headAB = dsAB.head();
                String supCode = headAB.getString("SupCode_");
                String currency = headAB.getString("Currency_");// 委外单币别
                // The three backtick-separated parts are the order number, the order line and the
                // part code. Items with fewer parts fail at the split.
                String[] products = getRequest().getParameterValues("products");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");//判断应收应付是否开启多币别
                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this); // 是否启用多单位报价
                // A request without products returns a message before anything changes.
                if (products == null) {
                    map.put("msg", Lang.as("提交的数据为空！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                StringBuilder msg = new StringBuilder();
                // Remembers the previous item's order number, for the single-order rule of certain
                // corps.
                String oldTbNoDA = "";
                for (String item : products) {
                    String tbNoDA = item.split("`")[0], tbNoDA_it = item.split("`")[1],
                            partCode = item.split("`")[2];

                    // 只允许一个委外采购单录入
                    if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo())) {
                        // && binds tighter than ||, so an item is rejected if it comes from a
                        // different order than the previous item, or if the receipt already has
                        // lines and none has this order number. Importing DA002 into a receipt
                        // holding only DA001 lines is rejected on the first item.
                        if (
                            // 已录入过委外采购单
                            !"".equals(oldTbNoDA)
                                    // 录入的委外采购单与上一条记录不匹配
                                    && !oldTbNoDA.equals(tbNoDA)
                                    // 录入的委外采购单不在原有的明细中
                                    || !dsAB.eof() && !dsAB.locate("PurNo_", tbNoDA)) {
                            // The message names the order kind from the number's prefix:
                            // "purchase" for DA numbers, otherwise "outsourced".
                            map.put("msg", String.format(Lang.as("只允许添加同一%s单内容！"), tbNoDA.startsWith(TBType.DA.name())?Lang.as("采购"):Lang.as("委外")));
                            getResponse().getWriter().print(JsonTool.toJson(map));
                            return;
                        }
                    }

                    // 根据委外单号再重新读取数据
                    ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this,
                            DataRow.of("SupCode_", supCode, "TBNo_", tbNoDA, "It_", tbNoDA_it,
                                    "PartCode_", partCode));
                    // The re-read filters by supplier, order, order line and part. A service
                    // failure ends the request without saving.
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    DataSet dataSource = svr.dataOut();
                    // An empty result means the line no longer matches, and the whole import
                    // stops.
                    if (dataSource.eof()) {
                        map.put("msg", String.format(Lang.as("采购单%s-%s不存在，复制失败！"), tbNoDA, tbNoDA_it));
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    // 原委外单字段名列表
                    String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_",
                            "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "NotFNum", "CWCode_", "Remark_",
                            "BoxOriUP_","OriAmount_"};

                    // 目标字段名
                    String[] targetFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_",
                            "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_", "CWCode_", "Remark_","BoxOriUP_",
                            "OriAmount_"};

                    // 先判断数据是否已经存在， 如已存在则覆盖原来的资料，反之直接新增
                    if (!dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, tbNoDA, tbNoDA_it)) {
                            dsAB.append();
                    }

                    // 在开启了多币别的情况下，如果币别不一致，则不能进行导入
                    if (isOrderMenu && !currency.equals(dataSource.getString("Currency_"))) {
                        // A currency mismatch under the multi-currency menu records a message
                        // instead of copying. The non-empty msg later prevents the save.
                        msg.append(String.format(Lang.as("%s订单 %s 序 %s 对应币别与当前委外入库单币别不一致，不允许导入！"),
                                tbNoDA.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外"), tbNoDA, tbNoDA_it) + "<br/>");
                    } else {
                        // 复制字段内容
                        dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                        // Lines are renumbered by position, and the receipt number is set on the
                        // copied line.
                        dsAB.setValue("It_", dsAB.recNo());            // 单序
                        dsAB.setValue("TBNo_", tbNo); // 委外入库单号
                        dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                        // Num1_ is Num_ / Rate1_, or Num_ when the rate is 0. For example, 30 / 12
                        // gives 2.5.
                        dsAB.setValue("Num1_",
                                dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                        // Lines with spare quantity are free and carry zero amounts.
                        if (dsAB.getBoolean("IsFree_")) {
                            dsAB.setValue("OriAmount_", 0);
                            dsAB.setValue("BoxOriAmount_", 0);
                        } else {
                            // 启用该客户插件且数量未变动时，不重算金额
                            var isCorpNo = !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                                    || dataSource.getDouble("Num_") != dsAB.getDouble("Num_");
                                    
                            // The amount is recomputed unless the CustomerList customer plugin is
                            // enabled and the quantity equals the source's. With the plugin on and
                            // both quantities 10, the order's own OriAmount_ is kept.
                            if (isOrderMenu) {
                                if (isCorpNo) {
                                    dsAB.setValue("OriAmount_", currencyRate
                                        .formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                                }
                                if (multiQuote) {
                                    dsAB.setValue("BoxOriAmount_", currencyRate
                                            .formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                                }
                            } else {
                                if (isCorpNo) {
                                    dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                                }
                                if (multiQuote) {
                                    dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                                }
                            }
                        }
                        // Final_ false is set on every imported line.
                        dsAB.setValue("Final_", false);// 终端机入库否

                        // 委外采购单的管理编号字段 复制到 委外入库单的备注字段
                        if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo())
                                || "212017".equals(getCorpNo())) {
                            dsAB.setValue("Remark_", dataSource.getString("ManageNo_"));
                            dsAB.head().setValue("ManageNo_", dataSource.getString("ManageNo_"));
                        }
                        // For one fixed corp, the head recipient is taken from the order line.
                        if ("184022".equals(getCorpNo())) {
                            dsAB.head() // 收货单位
                                    .setValue("RecCode_", dataSource.getString("RecCode_"));
                        }

                        // The previous-order marker advances only for lines actually copied.
                        oldTbNoDA = tbNoDA;
                    }
                }

                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 存档
                if (!obj.modify()) {
                    // A failed save reports its message. The cart and menu are updated only after
                    // a successful save.
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 更新购物车内容
                ShoppingImpl sl = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
                // The cart entry for this receipt is set to the new line count.
                sl.write(TBType.AA, tbNo, dsAB.size());

                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsAB.size());
                IMenuBar menuBar = (IMenuBar) Application.getBean(IMenuBar.class);
                map.put("menu", menuBar.buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    // 上游销售单明细
    public IPage getBCDetail() throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        // Shows the lines of one upstream sales document for the current receipt's supplier. The
        // document number comes from the searchBCToAB buffer. Each checkbox value is
        // "SupPart`PartCode`TBNo`It". The opera parameter turns a post into an import of all lines
        // (importBC), an import of checked lines (appendBC), or a product import for checked
        // supplier parts (pushToCW).
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.addLeftMenu("TFrmTranAA.searchBCToAB", Lang.as("上游销售单"));
        header.setPageTitle(Lang.as("上游销售明细"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2','appendBC')");
        footer.addButton(Lang.as("整单导入"), "javascript:submitForm('form2','importBC')");
        footer.addButton(Lang.as("加入库存"), "javascript:submitForm('form2','pushToCW')");
        footer.setCheckAllTargetId("supPart");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranAA.searchBCToAB")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            // Without a chosen document number the user goes back to the list with a message.
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("上游销售单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranAA.searchBCToAB");
            }

            jspPage.addScriptCode(html -> html.print("trCheck();"));
            // The supplier comes from the receipt in the modify buffer. An empty code means that
            // receipt is missing or could not be loaded.
            var supCode = this.getSupCode();
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }

            DataRow headIn = DataRow.of("TBNo_", tbNo, "SupCode_", supCode);
            // When the buffer's IsReturn_ is "1", the detail search also gets UnChecked_.
            boolean isReturn = "1".equals(jspPage.getValue(buff, "IsReturn_"));
            if (isReturn) {
                headIn.setValue("UnChecked_", true);
            }
            var svr = TradeServices.TAppTranBC.Search_BC_Details.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var bcData = svr.dataOut();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("上游销售单明细"));

            // Quantity and amount totals are summed over all returned lines.
            SumRecord sum = new SumRecord(bcData);
            sum.addField("Num_", "OriAmount_");
            sum.run();

            var section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));

            var form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            DataGrid grid = jspPage.createGrid(form2, bcData);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2)
                    .setAlign("center").setShortName("");
            select.createText((dateSet, html) -> {
                html.print("<input type=\"checkbox\" id=\"supPart\" name=\"supPart\" value=\"%s`%s`%s`%s\"/>",
                        dateSet.getString("SupPart_"),
                        dateSet.getString("PartCode_"),
                        dateSet.getString("TBNo_"), dateSet.getInt("It_"));
            });

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setReadonly(true);
            it.setShortName("");

            StringField col1 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col1.setShortName("").createText((dateSet, html) -> {
                if (!"".equals(dateSet.getString("Spec_"))) {
                    html.println(dateSet.getString("Desc_") + "," + dateSet.getString("Spec_"));
                } else {
                    html.println(dateSet.getString("Desc_"));
                }
            });

            StringField col2 = new StringField(grid, Lang.as("对照关系"), "", 5);
            col2.setAlign("center");
            // The mapping column reads "mapped" only when both the supplier part and the local
            // part code are present. Either way it links to TFrmCollateSup for this supplier part.
            col2.createText((dataSet, html) -> {
                var supPart = dataSet.getString("SupPart_");
                var partCode = dataSet.getString("PartCode_");
                String name;
                if (!"".equals(supPart) && !"".equals(partCode)) {
                    name = Lang.as("已对照");
                } else {
                    name = String.format("<font color=\"red\">%s</font>", Lang.as("未对照"));
                }

                UrlRecord url = new UrlRecord();
                url.setName(name);
                url.setSite("TFrmCollateSup");
                url.putParam("supCode", supCode);
                url.putParam("supPart", supPart);
                html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
            });

            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("赠数"), "SpareNum_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // A plain visit has no opera and just renders.
            String opera_ = getRequest().getParameter("opera");
            if (opera_ != null) {
                // importBC ignores the checkboxes and builds one "SupPart`PartCode`TBNo`It" item
                // per line of the document, then takes the appendBC path.
                if ("importBC".equals(opera_)) {
                    bcData.first();
                    List<String> items = new ArrayList<>();
                    while (bcData.fetch()) {
                        String partCode = bcData.getString("PartCode_");
                        String supPart = bcData.getString("SupPart_");
                        String supBCNo = bcData.getString("TBNo_");
                        String supBCIt = bcData.getString("It_");
                        items.add(supPart + "`" + partCode + "`" + supBCNo + "`" + supBCIt);
                    }
                    return appendBC(jspPage, items.toArray(new String[0]));
                }
                // 每项格式：SupPart_`PartCode_`TBNo_`It_
                String[] partCodes = getRequest().getParameterValues("supPart");
                // The other two operations need at least one checked line; otherwise a message is
                // stored and the page reloads.
                if (partCodes == null || partCodes.length == 0) {
                    buff.setValue("msg", Lang.as("请选择要处理的上游商品！"));
                    return new RedirectPage(this, "TFrmTranAA.getBCDetail");
                }
                if ("appendBC".equals(opera_)) {
                    return appendBC(jspPage, partCodes);
                } else if ("pushToCW".equals(opera_)) {
                    return pushToCW(partCodes);
                }
            }
            // One-shot message left by appendBC or pushToCW failures.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 上游销售单
    public IPage searchBCToAB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("上游销售单"));

        // The detail page reads the chosen number from this buffer and leaves its errors in it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranAA.searchBCToAB")) {
            // Upstream documents are listed for the supplier of the receipt in the modify buffer.
            // An empty supplier ends the page with a message.
            var supCode = this.getSupCode();
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }
            var svr = TradeServices.TAppTranBC.Search_BCToAB.callLocal(this, DataRow.of("SupCode_", supCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            // Each number links to getBCDetail with tbNo. getBCDetail reads that value from this
            // page's buffer under the same key.
            new StringField(grid, Lang.as("上游销售单号"), "TBNo_", 6).createUrl((record, url) -> {
                url.setSite("TFrmTranAA.getBCDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            new DateField(grid, Lang.as("单据日期"), "TBDate_");
            new StringField(grid, Lang.as("物流公司"), "Logistics_", 6);
            new StringField(grid, Lang.as("快递单号"), "FastMail_", 6);

            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds selected upstream sales lines to the buffered receipt. The lines are fetched through
     * Search_ImportFromSupBC for the supplier's corp. Every selected item must be found and mapped
     * to a local part before anything changes. Prices are then set, and lines are merged by part,
     * sales number and sales line. The sales number and shipping data go to the head, and the
     * receipt is saved. Errors return to getBCDetail; success goes to the modify page.
     */
    private IPage appendBC(AbstractPage jspPage, String[] partCodes)
            throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAA.modify"); MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranAA.searchBCToAB"); TranAARecord obj = new TranAARecord(this)) {

            // The upstream document number is the one chosen on searchBCToAB, not a request
            // parameter.
            String tbNo_BC = jspPage.getValue(buff2, "tbNo");
            if (tbNo_BC.trim().isEmpty()) {
                buff2.setValue("msg", Lang.as("找不到上游销售单号，无法导入上游销售单！"));
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            // 缓存记录数据为空，则中断处理
            String tbNo_AB = buff1.getString("tbNo")
                    .replace("{}", "");
            // The "{}" text is stripped from the buffered number before the emptiness test.
            if ("".equals(tbNo_AB)) {
                buff2.setValue("msg", Lang.as("缓存出错，委外入库单号为空！"));
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            // 以缓存单号取得委外入库单数据
            DataSet dsAB = obj.open(tbNo_AB);
            DataRow headAB = dsAB.head();
            String supCode = headAB.getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            var currency = headAB.getString("Currency_");
            var defCurrency = currencyRate.getDefaultCurrency(this);
            var msg = new StringBuilder();

            // The supplier's own corp number tells the import service which corp's sales document
            // to read.
            var supCorpNo = getSupCorpNo(supCode);
            var svr = ManufactureServices.TAppTranAA.Search_ImportFromSupBC.callLocal(this, DataRow.of("SupCode_",
                    supCode, "CorpNo_", supCorpNo, "TBNo_", tbNo_BC));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            DataSet dsBC = svr.dataOut();
            // The service reports unmapped or unknown parts in the head's PartError. Any text
            // there stops the import, with CRLF line breaks turned into <br/>.
            String partError = dsBC.head().getString("PartError");
            if (!partError.trim().isEmpty()) {
                buff2.setValue("msg", partError.replaceAll("\r\n", "<br/>"));
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            dsBC.first();
            // 开始获取上游销售明细，并添加至委外入库单中
            DataSet cdsTmp = new DataSet();
            // Each item must have four backtick-separated parts: supplier part, local part, sales
            // number and sales line.
            for (var item : partCodes) {
                String[] arr = item.split("`");
                String supPart = arr[0];
                String partCode = arr[1];
                String supBCNo = arr[2];
                String supBCIt = arr[3];
                boolean bln = dsBC.locate("SupBCPartCode_;SupBCNo_;SupBCIt_",
                        supPart, supBCNo, supBCIt);
                // An item not found among the import lines, or without a local part code, aborts
                // the whole import before any receipt line is touched.
                if (!bln || "".equals(partCode)) {
                    buff2.setValue("msg", Lang.as("存在未对照商品，不允许直接添加"));
                    return new RedirectPage(this, "TFrmTranAA.getBCDetail");
                }
                // 复制配对记录到临时表
                cdsTmp.append();
                cdsTmp.copyRecord(dsBC.current());
            }
            String[] sourceFiles = new String[]{"PartCode_", "SupBCPartCode_",
                    "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "Rate1_",
                    "Num1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_",
                    "UPControl_", "Remark_", "SupBCNo_", "SupBCIt_", "PurNo_", "PurIt_"};
            String[] targetFiles = new String[]{"PartCode_", "SupPart_", "Desc_",
                    "Spec_", "Unit_", "Num_", "SpareNum_", "Rate1_", "Num1_",
                    "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_",
                    "Remark_", "SupBCNo_", "SupBCIt_", "PurNo_", "PurIt_"};
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            cdsTmp.forEach((record) -> price.prepare(record.getString("PartCode_")));
            cdsTmp.first();
            // Receipt lines are matched by part, sales number and sales line. A repeat import
            // overwrites the matched line instead of appending a duplicate.
            while (cdsTmp.fetch()) {
                if (!dsAB.locate("PartCode_;SupBCNo_;SupBCIt_",
                        cdsTmp.getString("PartCode_"), cdsTmp.getString("SupBCNo_"),
                        cdsTmp.getInt("SupBCIt_"))) {
                    dsAB.append();
                }
                // The mapped fields are copied onto the matched or new line, including quantity,
                // spare quantity and prices from the sales document.
                dsAB.copyRecord(cdsTmp.current(), sourceFiles, targetFiles);

                // 当前单据为非本币，需要取外币单价
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    // A foreign-currency receipt takes the supplier's quote in that currency. A
                    // zero quote records a message and skips the line, which later prevents the
                    // save.
                    double oriUP = price.of(dsAB.getString("PartCode_")).
                            orGetCDPrice(currency, dsAB.getDouble("Num_")).get();
                    if (oriUP == 0) {
                        msg.append(String.format(Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"), dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"), dsAB.getString("PartCode_"), currency) + "<br/>");
                        continue;
                    }

                    dsAB.setValue("GoodUP_", oriUP);    // 将本币的原币单价，转为外币单价
                    dsAB.setValue("OriUP_", oriUP); // 将本币的原币单价，转为外币单价
                    dsAB.setValue("Discount_", 1);  // 折扣归为 1
                    /* 
					 * 取得大包装产品的原币单价，若无则以原币单价，乘以转换率
					 */
                    dsAB.setValue("BoxOriUP_", price.of(dsAB.getString("PartCode_"))
                            .orGetCDPrice(currency, dsAB.getDouble("Num_"), dsAB.getString("Unit1_"))
                            .orElse(oriUP * dsAB.getDouble("Rate1_")));
                } else {
                    // In the base currency the sales document's unit price is kept, and only the
                    // box price is looked up, falling back to unit price × Rate1_.
                    dsAB.setValue("BoxOriUP_", price.of(dsAB.getString("PartCode_"))
                            .orGetCDPrice(dsAB.getDouble("Num_"), dsAB.getString("Unit1_"))
                            .orElse(dsAB.getDouble("OriUP_") * dsAB.getDouble("Rate1_")));
                }

                dsAB.setValue("TBNo_", tbNo_AB);
                // The line number is set after the copy, by position in the data set.
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                // Lines with spare quantity become free with zero amount. Others get unit price ×
                // quantity, formatted by currency or left unrounded.
                if (dsAB.getBoolean("IsFree_")) {
                    dsAB.setValue("OriAmount_", 0);
                } else {
                    if (isOrderMenu) {
                        dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                    } else {
                        dsAB.setValue("OriAmount_",
                                dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                    }
                }
                // The warehouse follows the same per-line control rule as the other import paths.
                if (cwctrl) {
                    dsAB.setValue("CWCode_", cdsTmp.getString("CWCode_"));
                } else {
                    dsAB.setValue("CWCode_", headAB.getString("WHCode_"));
                }

                dsAB.setValue("Final_", false);
            }

            // Price messages return to getBCDetail before the save, so the receipt stays
            // unchanged.
            if (!"".equals(msg.toString())) {
                buff2.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            // 将上游销售单号回写到单头
            // 引入上游销售单头的信息
            svr = TradeServices.TAppTranBC.Search_BCToAB.callLocal(this,
                    DataRow.of("SupCode_", supCode, "TBNo_", tbNo_BC));
            // The upstream document's head is read again to copy its number, courier number and
            // logistics company into the receipt head. This happens only when the document is
            // found.
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            var dsBCofHead = svr.dataOut();
            if (!dsBCofHead.eof()) {
                headAB.setValue("SupBCNo_", tbNo_BC);
                headAB.setValue("FastMail_", dsBCofHead.getString("FastMail_"));
                headAB.setValue("Logistics_", dsBCofHead.getString("Logistics_"));
            }
            // 将修改的内容回写数据库
            if (!obj.modify()) {
                // A save failure is reported on getBCDetail.
                buff2.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            // 返回修改页面
            buff1.setValue("msg", Lang.as("添加成功！"));
            // The success message is stored in the modify buffer, because the redirect goes to the
            // modify page.
            return new RedirectPage(this, "TFrmTranAA.modify");
        }
    }

    /**
     * Sends the supplier part codes, the first backtick part of each checked item, to
     * ApiPartInfo.AppendFromSup to import the supplier's product data. The outcome is reported on
     * getBCDetail.
     */
    private IPage pushToCW(String[] partCodes) {
        // 导入上游商品资料，并返回明细页面
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAA.searchBCToAB"})) {
            DataSet dataIn = new DataSet();
            String supCode = getSupCode();
            // Without a supplier the import is not attempted.
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商代码为空，请重新进入此页面！"));
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }
            dataIn.head().setValue("SupCode_", supCode);
            // Each supplier part becomes one Code_ row under a head carrying the supplier.
            for (String supPart : partCodes) {
                String[] arr = supPart.split("`");
                dataIn.append();
                dataIn.setValue("Code_", arr[0]);
            }

            DataSet svr = SpringBean.get(ApiPartInfo.class).AppendFromSup(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // 导入成功，提示信息
                buff.setValue("msg", Lang.as("上游商品资料已成功导入！"));
            }
            return new RedirectPage(this, "TFrmTranAA.getBCDetail");
        }
    }

    // 打印商品及外箱条码
    public IPage printPartBarCode() throws DataValidateException {
        // Barcode printing page for the receipt number buffered under "TFrmTranAA.print". It lists
        // each part with editable counts for item barcodes and outer-box barcodes and a list
        // price. The print button passes the service id, export key and device to the page script.
        // The form posts to sendPrintBarcode.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("打印商品及外箱条码"));// 网页标题

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAA.print"})) {
            jspPage.addScriptFile("js/TFrmTranAB_printPartBarCode.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('.dbgrid td input').css('border','1px solid #eeeeee');");
            });

            // 获取当前打印的单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when the buffered number is empty, so the page is not built without a
            // receipt.
            DataValidateException.stopRun(Lang.as("找不到您要的单号，请确认是否存在！"), "".equals(tbNo));

            ServiceSign svr = ManufactureServices.TAppTranAA.PrintPartBarCode.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();

            // 打印服务 start
            UIForm form2 = new UIForm(jspPage.getContent());
            // The hidden fields start empty; the print form posts to sendPrintBarcode.
            form2.setId("printBarcode");
            form2.setAction("TFrmTranAA.sendPrintBarcode");
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service", "");
            form2.addHidden("exportKey", "");

            // 数据显示 start
            DataGrid grid = jspPage.createGrid(form2, dataSet);
            // 选择
            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            select.createText(((record, html) -> html.print("<input type=\"checkbox\" id=\"checkCode\" name=\"checkCode\" value=\"%s\">", record.getString("PartCode_"))));
            // 品名规格
            new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            // 数量
            new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            // 内部条码
            StringField col3 = new StringField(grid, Lang.as("内部条码"), "IDCode_", 4);
            col3.setAlign("center");
            // 条码数量
            StringField col4 = new StringField(grid, Lang.as("条码数量"), "Num_", 4);
            // With the CustomerList customer plugin enabled, each item-barcode count defaults to
            // 1. Otherwise it defaults to the line quantity.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                col4.createText((record, html) -> {
                    html.print("<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                            record.getString("PartCode_"), 1);
                });
            } else {
                col4.createText((record, html) -> {
                    html.print("<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                            record.getString("PartCode_"), record.getString("Num_"));
                });
            }
            // 外箱条码
            StringField col5 = new StringField(grid, Lang.as("外箱条码"), "BoxCode_", 4);
            col5.setAlign("center");
            // 外箱数量
            StringField col6 = new StringField(grid, Lang.as("外箱数量"), "Num_", 4);
            col6.createText((record, html) -> {
                // The box-barcode count is the number of full or partial boxes. A line of 25 with
                // 12 per box defaults to 3.
                double boxCodeNum = Math.ceil(record.getDouble("Num_") / record.getDouble("BoxNum_"));
                html.print("<input type=\"text\" id=\"boxCodeNum%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), Utils.formatFloat("#", boxCodeNum));
            });
            // 包装量
            new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 2);

            // 统一售价
            StringField col8 = new StringField(grid, Lang.as("统一售价"), "ListUP_", 4);
            col8.createText((record, html) -> {
                html.print("<input type=\"text\" id=\"listUP%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), record.getString("ListUP_"));
            });
            // 数据显示 end
            footer.addButton(Lang.as("打印"),
                    String.format("javascript:printF('%s', '%s', '%s');", svr.id(), svr.getExportKey(), getClient().getDevice()));
            footer.addButton(Lang.as("重置"), "javascript:location.reload();");
            // 是否全选
            footer.setCheckAllTargetId("checkCode");
            // 打印服务 end
            double totalNum = 0; // 合计数量
            // The box total uses the same rounding up per line as the box column.
            double totalBoxCodeNum = 0;
            while (dataSet.fetch()) {
                totalNum = totalNum + dataSet.getDouble("Num_");
                totalBoxCodeNum = totalBoxCodeNum
                        + Math.ceil(dataSet.getDouble("Num_") / dataSet.getDouble("BoxNum_"));
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("请选择要打印的条码："));
            // The two radio buttons choose between item and box barcode lists. sendPrintBarcode
            // maps "idCode" to the inner-box report and anything else to the outer-box report.
            section1.addLine(
                    String.format("<input id=\"idCode\" type=\"radio\" name=\"barcode\" value=\"idCode\" checked=\"checked\"/><label for=\"idCode\">%s</label>%s：%s",
                            Lang.as("内盒条码清单"), Lang.as("合计数量"), totalNum));
            section1.addLine(
                    String.format("<input id=\"boxCode\" type=\"radio\" name=\"barcode\" value=\"boxCode\"/><label for=\"boxCode\">%s</label>%s：%s",
                            Lang.as("外箱条码清单"), Lang.as("合计数量"), totalBoxCodeNum));
        }

        return jspPage;
    }

    // 查询当前进货单的价格表
    public IPage searchABOutUP() throws DataValidateException {
        // Price-table page for the receipt buffered under "TFrmTranAA.searchABOutUP". It shows
        // purchase, current, ex-factory, wholesale and retail prices per line, with each price
        // column set to width 0 when the user's option for it is upHide.
        UICustomPage jspPage = new UICustomPage(this);
        // 标题菜单部份
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("查询进货价格表"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询委外入库单商品价格表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAA.searchABOutUP"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty buffered number throws before the service is called.
            DataValidateException.stopRun(Lang.as("找不到您要的单据编号，请确认是否存在！"), "".equals(tbNo));
            ReportOptions report = new ReportOptions(this);
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
            boolean showWholesaleUP = report.getShowWholesaleUP() != UserPriceControlEnum.upHide;
            boolean showOutUP = report.getShowOutUP() != UserPriceControlEnum.upHide;
            boolean showBottomUP = report.getShowBottomUP() != UserPriceControlEnum.upHide;

            ServiceSign svr = ManufactureServices.TAppTranAA.Search_ABOutUP.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // 数据显示 start
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            StringField it = new StringField(grid, Lang.as("序号"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            // 品名规格
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");
            // 单位
            StringField col2 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col2.setAlign("center");
            // 进货价
            DoubleField col3 = new DoubleField(grid, Lang.as("进货价 "), "InUP_", 2);
            // 本次进价
            DoubleField col4 = new DoubleField(grid, Lang.as("本次进价 "), "OriUP_", 2);
            // 出厂价
            DoubleField col6 = new DoubleField(grid, Lang.as("出厂价 "), "OutUP_", 2);
            // 批发价
            DoubleField col7 = new DoubleField(grid, Lang.as("批发价 "), "OutUP2_", 2);
            // 零售价
            DoubleField col8 = new DoubleField(grid, Lang.as("零售价 "), "ListUP_", 2);
            // 备注
            StringField col9 = new StringField(grid, Lang.as("备注 "), "Remark_", 8);
            // 数据显示 end
            if (!showInUP) {// 隐藏进货价
                // Purchase and current prices share the unit-price visibility option.
                col3.setWidth(0);
                col4.setWidth(0);
            }
            if (!showBottomUP) {// 隐藏出厂价
                col6.setWidth(0);
            }
            if (!showWholesaleUP) {
                col7.setWidth(0);
            }
            if (!showOutUP) {// 隐藏零售价
                col8.setWidth(0);
            }

            // On phones, hidden price columns still appear in the hand-built lines, with zero
            // width.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3, col8).setTable(true);
                grid.addLine().addItem(col7, col6).setTable(true);
                grid.addLine().addItem(col4, col2).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }
        return jspPage;
    }

    // 临时优惠
    public IPage tempPreferential() throws DataValidateException {
        // Whole-document discount. With the AllowBCCouponInput user option, the user enters an
        // amount and a reason. The reason is recorded as a coupon subject, and a virtual line with
        // part code {03} and a negative price equal to the amount is added. The head total is
        // recomputed and the receipt saved.
        UICustomPage jspPage = new UICustomPage(this);
        // 标题菜单部份
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("临时优惠"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("此项用于整体优惠，常用于去除零头。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAA.modify"})) {

            // Without the option the user goes back to the modify page with a message.
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", Lang.as("对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAA.tempPreferential");
            search.setId("append");

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("单据编号未找到，请确认是否存在！"), "".equals(tbNo));

            ServiceSign svr = ManufactureServices.TAppTranAA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dsAB = svr.dataOut();
            DataRow record = svr.dataOut().head();
            search.setRecord(record);

            // InputCoupon is checked for the {03} product before the form is built. A failure ends
            // the page with its message.
            ServiceSign svr2 = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            // 当前金额
            new DoubleField(search, Lang.as("当前金额"), "TOriAmount_").setReadonly(true);
            // 优惠减扣金额
            StringField fdPreferential = new StringField(search, Lang.as("优惠减扣"), "preferentialAmount");
            // 优惠原因
            StringField fdSubject = new StringField(search, Lang.as("优惠原因"), "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", search.getId()));

            String subject = fdSubject.getString();
            // An amount that is blank or not a number becomes 0 and is refused when saving.
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);
            String submit = getRequest().getParameter("opera");
            if ("append".equals(submit)) {
                if (amount == 0) {
                    jspPage.setMessage(Lang.as("请输入正确的金额！"));
                    return jspPage;
                } else if ("".equals(subject)) {
                    jspPage.setMessage(Lang.as("请填写优惠原因！"));
                    return jspPage;
                }
                // 记录临时优惠原因
                ServiceSign svr3 = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }

                // 创建减扣优惠虚拟物品
                dsAB.append();
                // The discount line has quantity 1 and a unit price, standard price and amount all
                // equal to minus the amount. A discount of 3.5 gives a line of -3.5.
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("PartCode_", "{03}");
                dsAB.setValue("Desc_", Lang.as("减：优惠金额"));
                dsAB.setValue("Spec_", "");
                dsAB.setValue("Unit_", Lang.as("元"));
                dsAB.setValue("Num_", 1);
                dsAB.setValue("SpareNum_", 0);
                dsAB.setValue("LastUP_", 0);
                dsAB.setValue("GoodUP_", -amount); // 优惠值
                dsAB.setValue("Discount_", 1);
                dsAB.setValue("OriUP_", -amount);
                dsAB.setValue("OriAmount_", -amount);
                dsAB.setValue("UPControl_", -3);
                dsAB.setValue("Remark_", subject);
                dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                dsAB.setValue("Rate1_", 1);
                dsAB.setValue("Num1_", 1);
                dsAB.setValue("Final_", false);
                // 重新计算总费用
                SumRecord sum = new SumRecord(dsAB);
                // The head's OriAmount_ becomes the sum over all lines, discount included. Lines
                // of 100 and 20 plus a 3.5 discount give 116.5.
                sum.addField("OriAmount_").run();
                dsAB.head().setValue("OriAmount_", sum.getDouble("OriAmount_"));
                // 重新保存单据
                ServiceSign svr4 = ManufactureServices.TAppTranAA.modify.callLocal(this, dsAB);
                if (svr4.isFail()) {
                    jspPage.setMessage(svr4.message());
                    return jspPage;
                }
                return new RedirectPage(this, "TFrmTranAA.modify");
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
     * Reprices the buffered receipt's lines that have no order link. Foreign-currency lines take
     * the supplier's quote in that currency. Base-currency lines take the quantity-break price,
     * then the base price, then the current price, and their standard price from the supplier.
     * Every line's discount and amounts are recomputed, and the receipt is saved.
     */
    public IPage updateOriUP() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            ServiceSign svr1 = ManufactureServices.TAppTranAA.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();

            String supCode = head.getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            dataOut.forEach(ds1 -> price.prepare(ds1.getString("PartCode_")));

            dataOut.first();
            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");
                double oriUP = ds.getDouble("OriUP_");
                // Lines imported from an order keep their price; only discount and amounts are
                // recomputed for them.
                if ("".equals(ds.getString("PurNo_"))) {
                    if (isOrderMenu && !currency.equals(defCurrency)) { // 多币种改币值取币值单价
                        oriUP = price.of(partCode).orGetCDPrice(currency,ds.getDouble("Num_")).get();
                        // A zero foreign quote leaves the stored prices in place, but the local
                        // oriUP is still 0 for the box price and amount below.
                        if (oriUP != 0 ) {
                            ds.setValue("GoodUP_",oriUP);  
                            ds.setValue("OriUP_", oriUP);
                        }
                        ds.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(currency,ds.getDouble("Num_"),ds.getString("Unit1_")).orElse(oriUP * ds.getDouble("Rate1_")));  
                    } else {
                        oriUP = price.of(partCode).orGetCDPrice(ds.getDouble("Num_")).orGetBasePrice().orElse(ds.getDouble("OriUP_"));  
                        ds.setValue("OriUP_", oriUP);
                        ds.setValue("GoodUP_", price.of(partCode).getGoodPrice());  
                        ds.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(ds.getDouble("Num_"),ds.getString("Unit1_")).orElse(oriUP * ds.getDouble("Rate1_")));  
                    }
                }
                
                // The discount is the price ratio rounded to two places, or 1 when either price is
                // zero. With OriUP_ 9 and GoodUP_ 12 it is 0.75.
                if (oriUP!=0 && ds.getDouble("GoodUP_")!=0) {
                    ds.setValue("Discount_", Utils.roundTo(oriUP / ds.getDouble("GoodUP_"),-2));
                } else {
                    ds.setValue("Discount_", 1);
                }    
                double num = ds.getDouble("Num_");
                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount;
                if (isOrderMenu) {
                    // The amount covers only the paid quantity. With Num_ 10, SpareNum_ 2 and
                    // price 5 it is 40.
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);
                // 多单位报价更新箱价
                if (multiQuote) {
                    // Lines with spare quantity get a zero box amount; continue only skips the box
                    // recomputation for that line.
                    if (ds.getDouble("SpareNum_") != 0) {
                        // 备件金额为0
                        ds.setValue("BoxOriAmount_", 0);
                        continue;
                    }
                    if (isOrderMenu) {
                        ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                    } else {
                        ds.setValue("BoxOriAmount_",
                                Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                    }
                }
            }

            ServiceSign svr2 = ManufactureServices.TAppTranAA.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }
            return new RedirectPage(this, "TFrmTranAA.modify");
        }
    }

    /**
     * Creates a new draft receipt with the current receipt's warehouse, recipient and supplier,
     * the supplier's or base currency, and the matching exchange rate. It then switches the modify
     * buffer to that receipt and goes on to incNegative.
     */
    public IPage reIncNegative() throws SupNotFindException, WorkingException, DataValidateException {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，委外入库单号不允许为空"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }

            ServiceSign svr1 = ManufactureServices.TAppTranAA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAA.modify");
            }

            DataRow record1 = svr1.dataOut().head();
            DataRow headIn2 = new DataRow();
            headIn2.setValue("WHCode_", record1.getString("WHCode_"));
            headIn2.setValue("RecCode_", record1.getString("RecCode_"));
            headIn2.setValue("SupCode_", record1.getString("SupCode_"));
            headIn2.setValue("PayType_", 1);
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // 多币种时币值取供应商档案中的货币单位，否则为默认币值
                String supCode = record1.getString("SupCode_");
                SupInfoEntity supInfo = EntityQuery
                        .findOne(this, SupInfoEntity.class, supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                // Under the multi-currency menu the supplier's currency is used, and a missing
                // supplier throws SupNotFindException.
                headIn2.setValue("Currency_", supInfo.getCurrency_());
            } else {
                headIn2.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // The exchange rate falls back to 1 when the currency has no record.
            headIn2.setValue("ExRate_", EntityQuery
                    .findOne(this, CurrencyHeadEntity.class, headIn2.getString("Currency_"))
                    .map(e -> e.getNewRate_()).orElse(1.0d));
            headIn2.setValue("Tax_", 0);
            headIn2.setValue("TOriAmount_", 0);
            headIn2.setValue("Status_", 0);
            headIn2.setValue("TBDate_", new FastDate()); // 默认今日
            headIn2.setValue("IsReturn_", false);
            headIn2.setValue("Final_", false);

            ServiceSign svr2 = ManufactureServices.TAppTranAA.append.callLocal(this, headIn2);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAA.modify");
            }

            tbNo = svr2.dataOut().head().getString("TBNo_");
            // clear() drops every other value in the modify buffer, such as an old message or the
            // supplier code, before the new number is stored.
            buff.clear();
            buff.setValue("tbNo", tbNo);
        }
        return new RedirectPage(this, "TFrmTranAA.incNegative");
    }

    /**
     * The parts of the receipt's supplier whose stock is below zero become lines of the draft in the modify
     * buffer, each for the quantity that brings its stock back to zero.
     */
    public IPage incNegative() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify");
                TranAARecord obj = new TranAARecord(this)) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，委外入库单号不允许为空"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            // The receipt is opened for editing. Its supplier and warehouse select and fill the
            // new lines.
            DataSet dsAB = obj.open(tbNo);
            DataRow headAB = dsAB.head();
            // Query: the corp's parts of this supplier whose stock is below zero, joined on corp
            // and code and ordered by part code.
            cn.cerc.db.mysql.MysqlQuery ds = new cn.cerc.db.mysql.MysqlQuery(this);
            ds.add("select p.Code_,s.Stock_ from %s p", "PartInfo");
            ds.add("inner join %s s on s.CorpNo_=p.CorpNo_ and s.Code_=p.Code_", "PartStock");
            ds.addWhere().eq("p.CorpNo_", getCorpNo()).eq("p.SupCode_", headAB.getString("SupCode_")).lt("s.Stock_", 0)
                    .build();
            ds.add("order by p.Code_");
            ds.openReadonly();
            // With no such parts the user gets a message and nothing is saved.
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("该供应商没有负库存的商品"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            String[] sourceFields = { "Code_", "Desc_", "Spec_", "Unit_", "GoodUP_", "Discount_", "OriUP_", "Unit1_",
                    "Rate1_", "UPControl_", "DefaultCW_" };
            String[] targetFields = { "PartCode_", "Desc_", "Spec_", "Unit_", "GoodUP_", "Discount_", "OriUP_", "Unit1_",
                    "Rate1_", "UPControl_", "DefaultCW_" };
            // Each part is looked up again in the receipt's warehouse for its description, units
            // and price. The first failed lookup returns before the save.
            for (DataRow part : ds) {
                ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this, DataRow.of("SupCode_",
                        headAB.getString("SupCode_"), "CWCode_", headAB.getString("WHCode_"), "PartCode_", part.getString("Code_")));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAA.modify");
                }
                // The quantity is the shortfall: a stock of -7 gives a line of 7.
                double num = -part.getDouble("Stock_");
                dsAB.append();
                dsAB.copyRecord(svr.dataOut().current(), sourceFields, targetFields);
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("TBNo_", tbNo);
                dsAB.setValue("Num_", num);
                dsAB.setValue("SpareNum_", 0);
                // The package count is the quantity over the package rate, or the quantity when
                // the rate is 0. The amount is rounded to two places.
                dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? num / dsAB.getDouble("Rate1_") : num);
                dsAB.setValue("OriAmount_", Utils.roundTo(dsAB.getDouble("OriUP_") * num, -2));
                dsAB.setValue("CWCode_", headAB.getString("WHCode_"));
                dsAB.setValue("IsFree_", false);
                dsAB.setValue("Final_", false);
            }
            // The message reports the count of negative-stock parts found, after a successful
            // save.
            if (!obj.modify())
                buff.setValue("msg", obj.getMessage());
            else
                buff.setValue("msg", String.format(Lang.as("已添加 %s 个负库存商品"), ds.size()));
        }
        return new RedirectPage(this, "TFrmTranAA.modify");
    }

    /**
     * Column customization for the list grid. The owner page "TFrmTranAA" is the key execute
     * passes to GridColumnsManager.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAA", Lang.as("委外入库单"));
        page.setOwnerPage("TFrmTranAA");
        page.setAction("TFrmTranAA.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Column customization page whose owner is "TFrmTranAA.modify", for the edit page's grid.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAA", Lang.as("委外入库单"));
        page.addMenuPath("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        page.setOwnerPage("TFrmTranAA.modify");
        page.setAction("TFrmTranAA.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Column customization for the purchase-order import grid, keyed "TFrmTranAA.selectDA" like
     * the grid itself.
     */
    public IPage setCustomGridByDA() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAA", Lang.as("委外入库单"));
        page.addMenuPath("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        page.addMenuPath("TFrmTranAA.selectDA", Lang.as("从采购订单导入"));
        page.setOwnerPage("TFrmTranAA.selectDA");
        page.setAction("TFrmTranAA.setCustomGridByDA");
        page.call();
        return page;
    }

    /**
     * Column customization for the outsourced-order import grid, keyed "TFrmTranAA.selectDB".
     */
    public IPage setCustomGridByDB() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAA", Lang.as("委外入库单"));
        page.addMenuPath("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        page.addMenuPath("TFrmTranAA.selectDB", Lang.as("从委外采购订单导入"));
        page.setOwnerPage("TFrmTranAA.selectDB");
        page.setAction("TFrmTranAA.setCustomGridByDB");
        page.call();
        return page;
    }

    /**
     * Supplier of the receipt in the modify buffer. It returns "" when the buffered number is
     * empty after removing "{}", or when the download fails, so callers test for emptiness.
     */
    private String getSupCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            String val = buff.getString("tbNo");
            String tbNo = val.replace("{}", "");
            if ("".equals(tbNo)) {
                return "";
            }
            ServiceSign svr = ManufactureServices.TAppTranAA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                return "";
            }
            DataSet ds = svr.dataOut();
            return ds.head().getString("SupCode_");
        }
    }
    
    /**
     * Looks up the supplier's own corp number for the current corp, as needed by the upstream
     * sales import.
     */
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        return MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
    }
    
    /**
     * Returns a unit price as JSON for the page script. It tries the supplier's quantity-break
     * price, then the base price, then the posted oriUP. If multi-currency applies and both
     * currency parameters are non-empty and differ, the foreign quote in the posted currency
     * replaces it, which may be 0.
     */
    public IPage getSupplyOriUP() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        String supCode = getRequest().getParameter("supCode");
        String partCode = getRequest().getParameter("partCode");

        double oriUP = Utils.strToDoubleDef(getRequest().getParameter("oriUP"), 0);
        double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 0);

        GetSupProductPrice supPrice = new GetSupProductPrice(this, supCode);
        supPrice.prepare(partCode);
        
        BatchGetPDPrice batcGetPDPrice = new BatchGetPDPrice(this,supCode);
        batcGetPDPrice.prepare(partCode);
        // 币种取价
        String currency = getRequest().getParameter("currency");
        String defCurrency = getRequest().getParameter("defCurrency");
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // Missing or non-numeric oriUP and num parameters count as 0.
        double price = supPrice.of(partCode).orGetCDPrice(num).orGetBasePrice().orElse(oriUP);
        if (isOrderMenu && currency != null && !"".equals(currency)
            && defCurrency != null && !"".equals(defCurrency) 
            && !currency.equals(defCurrency)) { // 多币种改币值取币值单价
            price = supPrice.of(partCode).orGetCDPrice(currency, num).get();
        }
        return new JsonPage(this).setData(price);
    }

    /**
     * Writes the receipt as a PDF to the response from GetDetailData1. A non-empty reportRptHead
     * replaces the head's corp name. A failed load produces a PDF carrying the error message. It
     * returns null because the response is already written.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, ManufactureServices.TAppTranAA.GetDetailData1.id());

        // 下载完成后修改抬头名，导出pdf
        if (svr.exec("TBNo_", tbNo)) {
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranAAReport export = new TranAAReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }
    
    /**
     * Custom-layout PDF of the receipt, with the same load and error-PDF handling as exportPdf but
     * no title override.
     */
    public void printCustomPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, ManufactureServices.TAppTranAA.GetDetailData1.id());
        
        // 下载完成后导出pdf
        if (svr.exec("TBNo_", tbNo)) {            
            TranAACustomReport export = new TranAACustomReport(getResponse());
            export.export(svr.dataOut());            
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        
    }
    
    /**
     * Prepares printing of the receipt named by the tbNo parameter. Drafts can be printed only
     * when report security is off and the options service allows draft printing for type AA. The
     * print command, report class, table, return URL, optional label and checked box-detail UIDs
     * are stored in the FrmSendPrint buffer together with a JSON parameter string, and the user is
     * redirected there.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
                String tbNo = getRequest().getParameter("tbNo");
                String url = String.format("TFrmTranAA.modify?tbNo=%s", tbNo);
                ServiceSign svrTB = ManufactureServices.TAppTranAA.download.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (svrTB.isFail()) {
                    buff1.setValue("msg", svrTB.message());
                    return new RedirectPage(this, url);
                }
                // Status is read from the stored document, not from the request.
                String status = String.valueOf(svrTB.dataOut().head().getInt("Status_"));
                // 如果单据为草稿状态，获取正式报表打印权限
                if ("0".equals(status)) {
                    // With EnableReportSecurity on, drafts cannot be printed at all, and
                    // GetAllowDraftPrint is not consulted.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.AA.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }

                String printClassName = getRequest().getParameter("printClassName");
                buff.setValue("command", "printFile");
                buff.setValue("tbNo", tbNo);
                buff.setValue("printClassName", printClassName);
                buff.setValue("tb", TBType.AA.name());
                buff.setValue("tableName", "TranA2H");
                buff.setValue("lastUrl", url);
                String printLabel = getRequest().getParameter("printLabel");
                if (!Utils.isEmpty(printLabel)) {
                    buff.setValue("printLabel", printLabel);
                } else
                    buff.setValue("printLabel", "");

                // The box-detail report needs at least one checked row; without one the user goes
                // back to prodayDetail with a message.
                if ("TRptTranOPDetail".equals(printClassName)) {
                    String[] checkBox = getRequest().getParameterValues("checkBoxName");
                    if (checkBox == null || checkBox.length == 0) {
                        buff1.setValue("msg", Lang.as("请先勾选需要打印的明细"));
                        return new RedirectPage(this, "TFrmTranAA.prodayDetail");
                    }
                    // The UIDs are joined with commas and the trailing comma is dropped: "a", "b"
                    // becomes "a,b".
                    String uids = "";
                    for (String uid : checkBox) {
                        uids += uid + ",";
                    }
                    buff.setValue("UIDS", uids.substring(0, uids.length() - 1));
                }
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode params = mapper.createObjectNode();
                params.put("service", getRequest().getParameter("service"));
                params.put("exportKey", getRequest().getParameter("key"));
                // The report class name itself is used as a JSON key whose value is the print
                // type, next to the fixed keys.
                params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
                params.put("status", status);
                params.put("tbno", tbNo);
                params.put("type", getRequest().getParameter("type"));
                params.put("className", getRequest().getParameter("class"));
                buff.setValue("params", params.toString());
            }
        }
        return new RedirectPage(this, "FrmSendPrint");
    }


    /**
     * 发送打印
     *
     * @return
     */
    public IPage sendPrintBarcode() {

        // Prepares barcode printing from printPartBarCode's form. Type "idCode" selects the
        // inner-box report with type idCode1; any other type selects the outer-box report with
        // type idCode3. The posted codes are stored with a "List:" prefix in the JSON parameters.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            String type = getRequest().getParameter("type");
            if ("idCode".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                type = "idCode1";
            } else {
                buff.setValue("printClassName", "TRptOutBoxBarcode");
                type = "idCode3";
            }
            // 创建ObjectMapper实例
            ObjectMapper mapper = new ObjectMapper();
            // 创建一个空的ObjectNode对象
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            params.put(buff.getString("printClassName"), type);
            params.put("type", type);
            params.put("className", getRequest().getParameter("class"));
            params.put("code", "List" + ":" + getRequest().getParameter("code"));
            // 将ObjectNode转换成JSON字符串
            String jsonStr = params.toString();
            buff.setValue("params", jsonStr);
            buff.setValue("lastUrl", "TFrmTranAA.printPartBarCode");
            buff.setValue("codeAndNum", getRequest().getParameter("code"));
            buff.setValue("codes", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

/**
 *  委外单条码扫描
 * @return
 */
    public IPage scanBarcode() {
        // Scanning page for adding received goods by barcode. It restores the last barcode and
        // direction from the buffer, posts to scanGoods, and plays the warning or success sound
        // once according to the flags scanGoods left.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("条码扫描"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("通过条码扫描添加入库产品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAA.scanBarcode")) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_main('%s');", jsString(num));
                html.println("clearNearHidden();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmTranAA.scanGoods");
            form.setId("form1");

            StringField col2 = new StringField(form, Lang.as("条码"), "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));

            // The two radio options carry 1 for receipt and -1 for return. scanGoods reads the
            // chosen value as num.
            StringField col3 = new StringField(form, Lang.as("入库"), "num1");
            col3.setHtmType("radio").setValue("1");
            StringField col4 = new StringField(form, Lang.as("退回"), "num2");
            col4.setHtmType("radio").setValue("-1");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Each flag is cleared after its sound is queued, so a refresh does not replay it.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> {
                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }
            return jspPage;
        }
    }

    /**
     * Handles one scan. num defaults to 1 when missing, and an empty barcode is refused. The scan
     * is applied through appendToAB. Any exception becomes the message and sets the warning flag
     * before the redirect back to scanBarcode.
     */
    public IPage scanGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAA.scanBarcode")) {
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            try {
                String barcode = jspPage.getValue(buff, "Barcode_");
                if ("".equals(barcode)) {
                    throw new DataValidateException(Lang.as("条码不允许为空！"));
                }
                appendToAB(num, barcode);
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                buff.setValue("warn", true);
            }
            return new RedirectPage(this, "TFrmTranAA.scanBarcode");
        }
    }

    /**
     * 防伪码扫描
     *
     * @return
     */
    public IPage securityCode() {
        // Scanning page for anti-counterfeit codes of one receipt line, with the receipt number,
        // line and part code kept in the buffer as hidden fields. It lists the codes already
        // recorded, shows the last scanned code, and posts to securityGoods. Deleting, exporting
        // and importing are offered according to the buffered status and the device.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码扫描"));
        UIFooter footer = jspPage.getFooter();
        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("扫描：通过扫描增加防伪码"));
            help.addLine(Lang.as("退回：通过扫描减少防伪码"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAA.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            // status must be a numeric string, because parseInt below throws on anything else. 1
            // makes the page read-only, and "0" enables Excel import.
            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_init('%s');", jsString(num));
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");

            });
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranAA.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);

            // 下载防伪码记录
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("PartCode_", partCode);
            svr.dataIn().head().setValue("Sort_", true);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                buff.setValue("warn", true);
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 指定帐套需要显示外箱箱码
            if ("212025".equals(getCorpNo())) {
                StringField col = new StringField(form, Lang.as("外箱箱码"), "OutBoxCode_");
                col.setOnclick("this.select()");
            }

            StringField col1 = new StringField(form, Lang.as("防伪码"), "SecurityCode_");
            col1.setOnclick("this.select()");

            // When nothing is recorded yet, the last-scanned value is cleared so an old code is
            // not shown.
            if (dataOut.eof()) {
                buff.setValue("SecurityCode_", "");
            }

            StringField col = new StringField(form, Lang.as("上次扫描"), "ABLastSecurityCode");
            col.setReadonly(true);
            form.current().setValue(col.getField(), jspPage.getValue(buff, "SecurityCode_"));

            StringField col2 = new StringField(form, Lang.as("扫描"), "num1");
            col2.setHtmType("radio").setValue("1");

            StringField col3 = new StringField(form, Lang.as("退回"), "num2");
            col3.setHtmType("radio").setValue("-1");

            // With status 1 the code field is read-only and the script disables the direction
            // radios and clears the code.
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }

            ButtonField btn = new ButtonField(form.getButtons(), Lang.as("确定"), "submit", "search");
            btn.setHidden(true);

            // Count, grid and export appear only when codes exist. The delete action is added
            // unless status is 1.
            if (!dataOut.eof()) {
                // dataGrid
                AbstractField fdCol = new StringField(form, Lang.as("已扫笔数"), "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.getPages().setPageSize(1000);

                ItField col0 = new ItField(grid);

                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col4.setShortName("");

                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

                StringField col6 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);

                StringField col9 = null;
                // 指定帐套需要显示外箱箱码
                if ("212025".equals(getCorpNo())) {
                    col9 = new StringField(grid, Lang.as("外箱箱码"), "OutBoxCode_", 6);
                }

                StringField col7 = new StringField(grid, Lang.as("委外入库单号"), "TBNo_", 6);

                StringField col8 = new StringField(grid, Lang.as("单序"), "It_", 3);

                OperaField opera = null;
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue(Lang.as("删除")).setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAA.deleteSecurityAB");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                        url.putParam("partCode", record.getString("PartCode_"));
                    });
                }
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);

                    if ("212025".equals(getCorpNo())) {
                        grid.addLine().addItem(col9).setTable(true);
                    }
                }

                // The export link carries the download call's service and export key plus the
                // receipt number and line.
                if (!getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAA.exportSecurityCode")
                            .putParam("service", svr.service())
                            .putParam("exportKey", svr.getExportKey())
                            .putParam("tbNo", tbNo)
                            .putParam("it", it);
                    footer.addButton(Lang.as("导出到Excel"),
                            String.format("javascript:exportExcel('%s')", url.getUrl()));
                }
            }

            if ("0".equals(status) && !getClient().isPhone()) {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranAA.importSecurityCode")
                        .putParam("tbNo", tbNo).putParam("it", it)
                        .putParam("partCode", partCode);
                footer.addButton(Lang.as("从Excel导入"), url.getUrl());
            }
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> {
                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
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
     * Queues the Excel export of the codes under the securityCode page key, using the export
     * template id named after TFrmTranTB.
     */
    public IPage exportSecurityCode() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAA.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    /**
     * 导入防伪码
     *
     * @return
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */

    public IPage importSecurityCode()
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // Excel import of anti-counterfeit codes for the receipt line passed as parameters. The
        // upload form is rebuilt on each request. Once a file is posted with the import button,
        // each row's code is added through excelAppend, and the user returns to the securityCode
        // page. Column errors are shown with 1-based row and column numbers.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA.securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("从Excel导入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：导入文件模板需与导出的文件一致！"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("it", getRequest().getParameter("it"));
        form.addHidden("partCode", getRequest().getParameter("partCode"));

        new UIText(form).setText(String.format("<p style=\"margin:1em 1em 1em 1em\">%s</p>",
                Lang.as("请选择要上传的excel文件：")));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The button's data "true" is what the importFile check below looks for in the posted
        // head.
        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('%s');", Lang.as("系统正在导入您的商品资料..."));
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");// 模板ID
            imp.init(this);
            // 取主档数据
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            String it = imp.dataSet().head().getString("it");
            String partCode = imp.dataSet().head().getString("partCode");
            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
            } else {
                // Only the current file row of the import data set is read, and its data rows are
                // appended one by one.
                DataSet data = imp.readFileData(dataSet.current());
                excelAppend(data, tbNo, it, partCode);
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAA.securityCode")) {
                buff.setValue("msg", Lang.as("导入完成！"));
                return new RedirectPage(this, "TFrmTranAA.securityCode");
            }
        } catch (ColumnValidateException err) {
            // Positions are shown 1-based: an error at row 0, column 2 reads as row 1, column 3.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    /**
     * Replaces &, <, >, " and ' with HTML entities, so "a<b" becomes "a&lt;b". showFlowRecord uses
     * it for the subject and remark.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String jsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '.' || c == '_')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Adds each code row to the receipt line through appendSecurityAB. The first failure throws
     * WorkingException, and rows added before it stay recorded.
     */
    private void excelAppend(DataSet data, String tbNo, String it, String partCode) throws WorkingException {
        data.first();
        while (data.fetch()) {
            ServiceSign svr = ManufactureServices.TAppTranAA.appendSecurityAB.callLocal(this, DataRow
                    .of("SecurityCode_", data.getString("SecurityCode_"), "PartCode_", partCode, "ABNo_", tbNo, "ABIt_",
                            it));
            if (svr.isFail())
                throw new WorkingException(svr.message());
        }
    }

    // 专用条码扫码录入
    public IPage securityGoods() {
        // Handles one anti-counterfeit scan. A scan with only an outer-box code just acknowledges
        // it. A code given as a URL is replaced by its "c" query parameter. A positive direction
        // adds the code to the buffered receipt line; a zero or negative one deletes it. The
        // result sets the message and the warning or success flag.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.securityCode")) {
            // 接收参数
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String partCode = jspPage.getValue(buff, "partCode");
            String abNo = jspPage.getValue(buff, "tbNo");
            String abIt = jspPage.getValue(buff, "it");
            // 只扫了外箱号，需要提示再扫条码
            if (!Utils.isEmpty(outBoxCode) && Utils.isEmpty(securityCode)) {
                buff.setValue("msg", Lang.as("外箱箱号扫描成功！"));
                return new RedirectPage(this, "TFrmTranAA.securityCode");
            }
            // 如果为网址，解析专用条码
            if (securityCode.startsWith("http")) {
                securityCode = (String) TotalSecurityEntity.getQueryParams(securityCode).get("c");
            }
            ServiceSign svr;
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            headIn.setValue("OutBoxCode_", outBoxCode);
            headIn.setValue("PartCode_", partCode);
            // Only adding needs the receipt number and line; deleting identifies the code by code,
            // box and part.
            if (num > 0) {
                headIn.setValue("ABNo_", abNo);
                headIn.setValue("ABIt_", abIt);
                svr = ManufactureServices.TAppTranAA.appendSecurityAB.callLocal(this, headIn);
            } else {
                svr = ManufactureServices.TAppTranAA.deleteSecurityAB.callLocal(this, headIn);
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
            }
            return new RedirectPage(this, "TFrmTranAA.securityCode");
        }
    }

    // 专用条码删除
    public IPage deleteSecurityAB() {
        // Deletes one recorded code given by request parameters and returns to the scanning page,
        // setting the warning flag only on failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.securityCode")) {
            String securityCode = getRequest().getParameter("securityCode");
            String partCode = getRequest().getParameter("partCode");
            LocalService svr = new LocalService(this, ManufactureServices.TAppTranAA.deleteSecurityAB.id());
            if (!svr.exec("SecurityCode_", securityCode, "PartCode_", partCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmTranAA.securityCode");
        }
    }

    // 把已扫描到的条码更新进入库单中
    private void appendToAB(double num, String barcode) throws WorkingException {
        // Applies one scanned barcode to the buffered receipt. The barcode is resolved to an
        // order, order line and part, and its scan state is checked against the direction. The
        // signed quantity is added to the matching line, or a new line is copied from the order.
        // The quantity is capped at the order's outstanding quantity, and the line is removed at
        // zero or below. After the save, the barcode is linked or unlinked and the cart updated.
        // Every failure throws WorkingException.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify");
             TranAARecord obj = new TranAARecord(this)) {
            String abNo = buff.getString("tbNo");
            // num changes below, so the original sign is kept to choose between linking and
            // unlinking the barcode.
            double oldNum = num;
            LocalService svr1 = new LocalService(this, ManufactureServices.SvrPartBarcode.searchBarcode.id());
            if (!svr1.exec("Barcode_", barcode)) {
                throw new WorkingException(svr1.message());
            }
            String purNo = svr1.dataOut().getString("TBNo_");
            int purIt = svr1.dataOut().getInt("It_");
            String partCode = svr1.dataOut().getString("PartCode_");
            LocalService svr2 = new LocalService(this, ManufactureServices.SvrPartBarcode.checkBarcode.id());
            // When checkBarcode fails, only a return (negative) scan may continue. When it
            // succeeds, a return scan is refused with the "not yet scanned" message.
            if (!svr2.exec("Barcode_", barcode)) {
                if (num > 0) {
                    throw new WorkingException(svr2.message());
                }
                //负数通过
            } else {
                if (num < 0) {
                    throw new WorkingException(Lang.as("该条码还未扫描过，不允许做退回扫描！"));
                }
            }
            DataSet dsAB = obj.open(abNo);
            String supCode = dsAB.head().getString("SupCode_");
            String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "CWCode_", "Remark_"};
            String[] targetFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "CWCode_", "Remark_"};
            ServiceSign svr3 = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, DataRow.of("SupCode_", supCode, "TBNo_", purNo, "It_", purIt, "PartCode_", partCode));
            if (svr3.isFail()) {
                throw new WorkingException(svr3.message());
            }
            DataSet data = svr3.dataOut();
            if (data.eof()) {
                throw new WorkingException(Lang.as("未找到该条码对应的订单记录，无法添加！"));
            }
            // An existing line for the same part and order line takes the signed quantity: 5 and a
            // return of -1 give 4. Its amount is recomputed without rounding.
            if (dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, purNo, purIt)) {
                dsAB.edit();
                num += dsAB.getDouble("Num_");
                dsAB.setValue("Num_", num);
                // 重新计算金额
                dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
            } else {
                // A new line copies the order line's fields and takes the scanned quantity. Its
                // amount is zero when it has spare quantity.
                dsAB.append();
                dsAB.copyRecord(data.current(), sourceFields, targetFields);
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("TBNo_", abNo);
                dsAB.setValue("Num_", num);
                // 是否赠送，赠送不计算金额
                dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                dsAB.setValue("OriAmount_", dsAB.getBoolean("IsFree_") ? 0 : dsAB.getDouble("Num_") * dsAB.getDouble("OriUP_"));
                // 重新计算Num1
                if (dsAB.getDouble("Rate1_") != 0) {
                    dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                } else {
                    dsAB.setValue("Num1_", 0);
                }
                dsAB.setValue("Final_", false);
            }
            //如果用户录入的数量 > 未结数量
            if (dsAB.getDouble("Num_") > data.getDouble("NotFNum")) {
                dsAB.edit();
                dsAB.setValue("Num_", data.getDouble("NotFNum"));
            }
            // 委外入库 数量小于等于0 删除该物件
            if (dsAB.getInt("Num_") <= 0) {
                dsAB.delete();

            }
            // The receipt is saved before the barcode link changes. A failed save throws before
            // any link is touched.
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            //条码关联单号
            DataRow headIn = DataRow.of("TBNo_", purNo, "It_", purIt, "Barcode_", barcode, "ABNo_", abNo);
            ServiceSign svr4;
            if (oldNum > 0) {
                svr4 = ManufactureServices.SvrPartBarcode.saveBarcode.callLocal(this, headIn);
            } else {
                svr4 = ManufactureServices.SvrPartBarcode.deleteTranBarcode.callLocal(this, headIn);
            }
            if (svr4.isFail()) {
                throw new WorkingException(svr4.message());
            }
            // 购物车累加数量
            ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
            shopping.write(TBType.AA, abNo, dsAB.size());
        }
    }

    // 委外入库单结账
    public IPage accounts() throws DataValidateException, WorkingException {
        // Settles payment for the buffered receipt. It is refused for foreign-currency documents
        // under the multi-currency menu. On saving, the paid and change amounts are stored and
        // their difference becomes the cash amount. For example, 100 paid with 3.5 change gives
        // 96.5.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/TFrmTranAB.js");
        UIHeader header = jspPage.getHeader();
        // 添加导航菜单
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("委外入库单结账"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("现金付款金额必须输入，若为0，则全部记入应付账款！"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('accFrom','modify')");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify");
             TranAARecord obj = new TranAARecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dataSet = obj.open(tbNo);
            DataValidateException.stopRun(Lang.as("委外入库单单号未找到，请确认是否存在！"), "".equals(tbNo));
            DataRow head = dataSet.head();
            // 存在币别明细表，才校验币别
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // Foreign-currency receipts go back to the modify page with a message before the form
            // is built.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                buff.setValue("msg", Lang.as("当前单据币别不是默认币别，不允许结账！"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAA.accounts");
            search.setId("accFrom");
            search.setRecord(head);
            new StringField(search, Lang.as("本单金额"), "TOriAmount_").setReadonly(true);
            DoubleField PayAmount = new DoubleField(search, Lang.as("现金付款"), "PayAmount_");
            PayAmount.setOninput("payAmount(this);");
            DoubleField GiveAmount = new DoubleField(search, Lang.as("找零金额"), "GiveAmount_");
            search.readAll();
            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                head.setValue("PayAmount_", PayAmount.getDouble());
                head.setValue("GiveAmount_", GiveAmount.getDouble());
                // CashAmount_ is computed here, not entered.
                head.setValue("CashAmount_", PayAmount.getDouble() - GiveAmount.getDouble());
                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
        }
        return jspPage;
    }

    // 显示单据的签核记录
    public IPage showFlowRecord() {
        // Sign-off record page for the receipt number in the TBNo parameter. The workflow head is
        // loaded through SvrMyWorkFlow.download, and its subject and remark are shown escaped,
        // followed by the sign-off text.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode((html) -> html.print("$('header').hide();"));
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入委外入库单号！"));
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // A head with no fields means no workflow exists for this receipt.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("委外入库单号：%s"), tbNo));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    // 审核
    public IPage check() {
        // Records an approve or reject decision for one workflow step. A rejection (isAgree "0")
        // requires a remark. The step's receipt number and line go in a body row, and the
        // decision, remark and type in the head. Success sets the work_flow_ flag in the modify
        // buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                // Errors return to the modify page with the receipt number and the step line, so
                // the same step is shown again.
                return new RedirectPage(this, String.format("TFrmTranAA.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head();
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The document type is the first two characters of the number, for example "AA" from
            // an AA number. The number must have at least two characters.
            headIn.setValue("TB_", tbNo.substring(0, 2));
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAA.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranAA.modify?tbNo=" + tbNo);
        }
    }

    // 单据影音文件-跳转页面
    public IPage uploadFile() throws Exception {
        // Attachment page for the receipt, built by FrmUploadAnnex with form id "TFrmTranAA",
        // security on and the photo option off.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("TPur", Lang.as("进货管理"));
        build.addMenuPath("TFrmTranAA", Lang.as("委外入库单"));
        build.addMenuPath("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        build.setFormId("TFrmTranAA");
        build.enableSecurity(true);
        build.setPhotograph(false);
        return build.execute();
    }

    // 单据影音文件-上传文件的操作
    public IPage upload() throws IOException {
        // Upload handler, configured with the same form id and security setting as uploadFile.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmTranAA");
        build.enableSecurity(true);
        return build.upload();
    }

    // 单据影音文件-删除文件的操作
    public IPage deleteFile() {
        // Delete handler, configured like the upload handler.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmTranAA");
        build.enableSecurity(true);
        return build.deleteFile();
    }

    // 查看云仓中对应本委外入库单的入库申请单
    public IPage searchIW() {
        // Shows the cloud-warehouse inbound request that matches the buffered receipt. The
        // receipt's warehouse must have an access record with status_ 2. The request is fetched
        // remotely from that warehouse's corp by source number, displayed read-only, and can be
        // printed through sendIWPrint.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("查看委外入库单"));
        header.setPageTitle(Lang.as("入库申请单"));

        String function = "TFrmTranAA.modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), function)) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存出错，未找到委外入库单号！"));
                return page;
            }
            ServiceSign sign = ManufactureServices.TAppTranAA.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (sign.isFail(page::setMessage)) {
                return page;
            }

            // The access record is selected by status_ 2 and by the receipt's warehouse code.
            // Without one the user is told to connect to the cloud warehouse first.
            EntityOne<CsmAccessEntity> csmEntity = EntityOne.open(this, CsmAccessEntity.class, where -> where
                    .eq("status_", Integer.valueOf(2))
                    .eq("wh_code_", sign.dataOut().head().getString("WHCode_")));
            if (csmEntity.isEmpty()) {
                page.setMessage(Lang.as("请先接入云仓"));
                return page;
            }

            // The remote call uses a token for the warehouse's corp and passes this corp's number
            // with the receipt as source number.
            ServiceSign svrSign = CsmServices.SvrTranIW.searchIwByAb.callRemote(
                    new RemoteToken(this, csmEntity.get().getCsm_corp_no_()),
                    DataRow.of("src_no_", tbNo, "netCorpNo", this.getCorpNo()));
            if (svrSign.isFail(page::setMessage)) {
                return page;
            }

            // 创建工具栏
            UIToolbar toolbar = page.getToolBar();
            DataSet ds = svrSign.dataOut();

            // 创建搜索栏
            UIFormHorizontal search = page.createSearch();
            search.setId("search");
            new StringField(search, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "status_").setHidden(true);
            CodeNameField entrustCode = new CodeNameField(search, Lang.as("托管企业"), "entrust_code_");
            entrustCode.setNameField("entrustName");
            entrustCode.setReadonly(true);
            CodeNameField supCode = new CodeNameField(search, Lang.as("供应商"), "sup_code_");
            supCode.setNameField("supName");
            supCode.setReadonly(true);
            new StringField(search, Lang.as("单据日期"), "tb_date_").setReadonly(true);
            new StringField(search, Lang.as("数量"), "num_", 3).setReadonly(true);
            new StringField(search, Lang.as("理货费用"), "amount_", 3).setReadonly(true);
            new StringField(search, Lang.as("备注"), "remark_").setReadonly(true);
            search.setRecord(ds.head());

            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode((html) -> {
                html.println("trPosition();");
            });

            UIForm acform = new UIForm(page.getDocument().getContent());
            // 创建入库申请单栏位
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(ds);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);
            AbstractField it = new StringField(grid, Lang.as("序"), "it_", 2).setReadonly(true);
            it.setShortName("");
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col2.createText((record, html) -> {
                // The name cell shows the description, then a hyphen and the spec when a spec
                // exists.
                String spec = Utils.isEmpty(record.getString("spec_")) ? "" : new StringBuffer("-").append(record.getString("spec_")).toString();
                html.print(record.getString("desc_") + spec);
            });
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "num_", 3);
            StringField col4 = new StringField(grid, Lang.as("单位"), "unit_", 3);
            AbstractField col5 = new DoubleField(grid, Lang.as("理货价"), "price_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("理货费用"), "amount_", 3);

            // 创建打印的部件
            UISheetUrl section = new UISheetUrl(toolbar);
            section.setCaption(Lang.as("打印报表"));
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("入库申请单"));
            url.setSite("TFrmTranAA.sendIWPrint");
            // The print link passes the warehouse's corp number as "service" and the local
            // download's export key as "key". sendIWPrint copies both into the print parameters.
            url.putParam("service", csmEntity.get().getCsm_corp_no_());

            url.putParam("key", sign.getExportKey());
            url.putParam("tbNo", ds.head().getString("tb_no_"));
            url.putParam("status", ds.head().getString("status_"));
            url.putParam("type", "TranIW");
            url.putParam("class", "TExportTranIW");
            url.putParam("printClassName", "TRptTranIW");
            url.setTarget("_blank");

            // 兼容手机版
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
        }
        return page;
    }

    // 保存打印参数后跳转到打印页面
    public IPage sendIWPrint() {
        // Stores print parameters for the inbound-request report (type IW, table inbound_apply_h)
        // in the FrmSendPrint buffer and redirects there. The return URL points at
        // FrmTranIW.modify for the given number.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranIW.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.IW.name());
            buff.setValue("tableName", "inbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("service", this.getRequest().getParameter("service"));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Creates a material requisition from the buffered receipt for the chosen department and
     * RDCode. The result message includes a link to the new requisition.
     */
    public IPage createBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            //获取单号和部门
            String tbNo = buff.getString("tbNo");
            String RDCode = this.getRequest().getParameter("RDCode");
            String deptCode = this.getRequest().getParameter("deptCode");
            //判断单号和部门
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到委外入库单单号！"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            // The department is required; RDCode is passed even when empty.
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", Lang.as("选择的领料部门不能为空！"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            ServiceSign sign = ManufactureServices.TAppTranAA.createBA.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "RDCode_", RDCode, "DeptCode_", deptCode));
            if (sign.isFail()) {
                buff.setValue("msg", sign.dataOut().message());
            } else {
                // On success the new requisition's number is read from the service output and used
                // for the link.
                String BANo = sign.dataOut().getString("TBNo_");
                StringBuilder msg = new StringBuilder(Lang.as("领料单生成成功，单号为："));
                msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ",
                        BANo, BANo));
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmTranAA.modify");
        }
    }

    /**
     * Imports lines from receipt notes, each given as "number,line" in the products parameter,
     * into the buffered receipt. Each note line is resolved to its order line, merged by part and
     * order line, and copied with its amount. After a successful save, the note references are
     * passed to appendProdayDetail, and the cart and menu are updated. Currency mismatches cancel
     * the save.
     */
    public void copyRNToAA() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify");
             TranAARecord obj = new TranAARecord(this)) {
            String tbNo = buff.getString("tbNo");
            DataSet dsAB = obj.open(tbNo);
            DataRow headAB = dsAB.head();
            String currency = headAB.getString("Currency_");

            final String[] products = this.getRequest().getParameterValues("products");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            // A request without products returns a message before anything changes.
            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 开始导入每张采购暂收单
            StringBuilder msg = new StringBuilder();
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            for (String item : products) {
                // The separator here is a comma, unlike the backtick used by copyDAToAA.
                String tbNoRN = item.split(",")[0];
                String tbNoRN_it = item.split(",")[1];
                // Every note reference is collected for appendProdayDetail, including references
                // later refused for a currency mismatch.
                dataIn.append();
                dataIn.setValue("tb_no_", tbNoRN);
                dataIn.setValue("it_", tbNoRN_it);
                ServiceSign signIn = StockServices.SvrTranRN.searchRNToAB.callLocal(this,
                        DataRow.of("tb_no_", tbNoRN, "it_", tbNoRN_it));
                if (signIn.isFail()) {
                    map.put("msg", signIn.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dataSource = signIn.dataOut();
                String partCode = dataSource.getString("PartCode_");
                String tbDANo = dataSource.getString("TBNo_");
                String tbDANo_it = dataSource.getString("It_");

                if (dataSource.eof()) {
                    map.put("msg", String.format(Lang.as("采购暂收单%s-%s不存在，复制失败！"), tbNoRN, tbNoRN_it));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                final String[] dataKeys = {
                        "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_",
                        "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "NotFNum",
                        "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"
                };
                final String[] dataKeysAB = {
                        "PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_",
                        "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_",
                        "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"
                };
                // Matching uses the note's order number and order line, so a line already imported
                // from that order line is overwritten.
                if (!dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, tbDANo, tbDANo_it))
                    dsAB.append();

                // Under the multi-currency menu the note's currency must equal the receipt's. A
                // mismatch records a message and cancels the save.
                if (isOrderMenu && !currency.equals(dataSource.getString("Currency_"))) {
                    msg.append(String.format(Lang.as("采购暂收单 %s 序 %s 对应币别与当前委外入库单币别不一致，不允许导入！"), tbNoRN, tbNoRN_it)).append("<br/>");
                } else {
                    // The note's OriAmount_ is copied as is. Only the box amount is recomputed,
                    // and free lines zero both amounts.
                    dsAB.copyRecord(dataSource.current(), dataKeys, dataKeysAB);
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", tbNo);
                    dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                    dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));

                    if (dsAB.getBoolean("IsFree_")) {
                        dsAB.setValue("OriAmount_", 0);
                        dsAB.setValue("BoxOriAmount_", 0);
                    } else if (multiQuote) {
                        if (isOrderMenu)
                            dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                        else
                            dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                    }
                    dsAB.setValue("Final_", false);
                }
            }

            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // The receipt is saved before appendProdayDetail runs. A failure there is reported,
            // but the saved lines remain.
            ServiceSign signIn = StockServices.SvrTranRN.appendProdayDetail.callLocal(this, dataIn);
            if (signIn.isFail()) {
                map.put("msg", signIn.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            Application.getBean(this, ShoppingImpl.class).write(TBType.AA, tbNo, dsAB.size());
            map.put("msg", Lang.as("添加成功！"));
            map.put("num", dsAB.size());
            map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    // 默认方法
    public String _call(String funcId) throws Exception {
        // Default action dispatch, handed to CustomForm's callDefault with the requested function
        // id.
        return super.callDefault(funcId);
    }

    /**
     * Extension point through which a plugin supplies extra grid fields for a receipt-note
     * selection grid.
     */
    public interface Plugin_TFrmTranAA_selectRN extends Plugin {
        Collection<? extends AbstractField> selectRN(DataGrid grid);
    }
}
