package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.stock.forms.TranAACustomReport;
import com.sytenix.stock.forms.TranAAReport;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.make.other.BatchGetPDPrice;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;

/**
 * Prototype scope gives each lookup its own form instance.
 */
@Webform(module = "TOut", name = "委外入库单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAA extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage updateOriUP() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        // This buffer is shared with the modify page. It supplies the document number, and
        // messages written here are shown there.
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
            // Every part code is registered with prepare before any of() lookup in the loop below.
            dataOut.forEach(ds1 -> price.prepare(ds1.getString("PartCode_")));

            // The forEach above walks the rows, so the cursor is reset before the second pass.
            dataOut.first();
            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");
                double oriUP = ds.getDouble("OriUP_");
                // Only rows without a purchase order number are repriced from the supplier price
                // list. Rows tied to an order keep their stored OriUP_, but their discount and
                // amounts below are still recalculated from it.
                if ("".equals(ds.getString("PurNo_"))) {
                    // In multi-currency mode with a non-default currency, OriUP_ and GoodUP_ are
                    // overwritten only when a currency price is found (non-zero). Otherwise the
                    // old values stay. BoxOriUP_ then falls back to unit price times Rate1_, e.g.
                    // 2.5 * 12 = 30.
                    if (isOrderMenu && !currency.equals(defCurrency)) { // 多币种改币值取币值单价
                        oriUP = price.of(partCode).orGetCDPrice(currency,ds.getDouble("Num_")).get();
                        if (oriUP != 0 ) {
                            ds.setValue("GoodUP_",oriUP);  
                            ds.setValue("OriUP_", oriUP);
                        }
                        ds.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(currency,ds.getDouble("Num_"),ds.getString("Unit1_")).orElse(oriUP * ds.getDouble("Rate1_")));  
                    } else {
                        // The price is chosen in this order: quantity-break price for Num_, then
                        // the base price, then the row's existing OriUP_.
                        oriUP = price.of(partCode).orGetCDPrice(ds.getDouble("Num_")).orGetBasePrice().orElse(ds.getDouble("OriUP_"));  
                        ds.setValue("OriUP_", oriUP);
                        ds.setValue("GoodUP_", price.of(partCode).getGoodPrice());  
                        ds.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(ds.getDouble("Num_"),ds.getString("Unit1_")).orElse(oriUP * ds.getDouble("Rate1_")));  
                    }
                }
                
                // A zero on either side would break the ratio, so it falls back to 1. Example:
                // OriUP_ 8, GoodUP_ 10 gives 0.8. With 2 and 3 the result is rounded to 0.67.
                if (oriUP!=0 && ds.getDouble("GoodUP_")!=0) {
                    ds.setValue("Discount_", Utils.roundTo(oriUP / ds.getDouble("GoodUP_"),-2));
                } else {
                    ds.setValue("Discount_", 1);
                }    
                double num = ds.getDouble("Num_");
                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount;
                if (isOrderMenu) {
                    // Spare quantity is not charged. Example: Num_ 10, SpareNum_ 2, OriUP_ 3.5
                    // gives 28.
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);
                // 多单位报价更新箱价
                if (multiQuote) {
                    // Spare-part rows carry no box amount. Nothing else in the loop runs after
                    // this for such rows.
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

            // The whole edited dataset is written back. The result message goes through the shared
            // buffer, which the modify page reads after the redirect.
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
     * Creates a new, empty document for the same warehouse, receiver and supplier as the one being
     * edited. The user is then sent to the incNegative page for it.
     */
    public IPage reIncNegative() throws SupNotFindException, WorkingException, DataValidateException {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            // An empty number means the modify buffer holds no document, so nothing can be copied.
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
                // The supplier must exist in multi-currency mode. A missing record aborts with
                // SupNotFindException.
                SupInfoEntity supInfo = EntityQuery
                        .findOne(this, SupInfoEntity.class, supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                headIn2.setValue("Currency_", supInfo.getCurrency_());
            } else {
                headIn2.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // The currency's latest rate is used, or 1.0 when no currency record exists.
            headIn2.setValue("ExRate_", EntityQuery
                    .findOne(this, CurrencyHeadEntity.class, headIn2.getString("Currency_"))
                    .map(e -> e.getNewRate_()).orElse(1.0d));
            headIn2.setValue("Tax_", 0);
            headIn2.setValue("TOriAmount_", 0);
            // 0 is the draft status that sendPrint checks before allowing a print.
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
            // Clearing drops the old number and any stale message before the new number is stored.
            buff.clear();
            buff.setValue("tbNo", tbNo);
        }
        return new RedirectPage(this, "TFrmTranAA.incNegative");
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAA", Lang.as("委外入库单"));
        page.setOwnerPage("TFrmTranAA");
        page.setAction("TFrmTranAA.setExecuteCustomGrid");
        page.call();
        return page;
    }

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
     * Returns "" when the buffer holds no number, after removing any "{}", or when the download
     * fails.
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
    
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        return MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
    }
    
    /**
     * Answers with a JSON unit price. The fallback order is quantity-break price, then base price,
     * then the oriUP parameter. A missing numeric parameter counts as 0.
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
        double price = supPrice.of(partCode).orGetCDPrice(num).orGetBasePrice().orElse(oriUP);
        // The currency price replaces it only when both currency parameters are present, non-empty
        // and different.
        if (isOrderMenu && currency != null && !"".equals(currency)
            && defCurrency != null && !"".equals(defCurrency) 
            && !currency.equals(defCurrency)) { // 多币种改币值取币值单价
            price = supPrice.of(partCode).orGetCDPrice(currency, num).get();
        }
        return new JsonPage(this).setData(price);
    }

    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, ManufactureServices.TAppTranAA.GetDetailData1.id());

        // 下载完成后修改抬头名，导出pdf
        if (svr.exec("TBNo_", tbNo)) {
            // The header company name is replaced only in the exported copy, and only when a
            // non-empty title was sent.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranAAReport export = new TranAAReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        // The PDF or error document is written straight to the response, so no page is returned.
        return null;
    }
    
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
    
    public IPage sendPrint() {
        // The print job settings go to the FrmSendPrint buffer. Error messages go to the modify
        // page's buffer, and the user lands back there.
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
                // Kept as text because it is passed on to the print parameters below.
                String status = String.valueOf(svrTB.dataOut().head().getInt("Status_"));
                // 如果单据为草稿状态，获取正式报表打印权限
                if ("0".equals(status)) {
                    if (EnableReportSecurity.isOn(this)) {
                        // With report security on, a draft is always refused, whatever the
                        // per-type option says.
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.AA.name());
                        // A failed option lookup is reported and blocks printing, the same as a
                        // refusal.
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

                // This detail report needs the selected detail lines. With none checked, the user
                // is sent back to the detail page.
                if ("TRptTranOPDetail".equals(printClassName)) {
                    String[] checkBox = getRequest().getParameterValues("checkBoxName");
                    if (checkBox == null || checkBox.length == 0) {
                        buff1.setValue("msg", Lang.as("请先勾选需要打印的明细"));
                        return new RedirectPage(this, "TFrmTranAA.prodayDetail");
                    }
                    String uids = "";
                    for (String uid : checkBox) {
                        uids += uid + ",";
                    }
                    // The trailing comma is removed, so ["a","b"] becomes "a,b".
                    buff.setValue("UIDS", uids.substring(0, uids.length() - 1));
                }
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode params = mapper.createObjectNode();
                params.put("service", getRequest().getParameter("service"));
                params.put("exportKey", getRequest().getParameter("key"));
                // The parameter value of printClassName itself serves as the key, and type is its
                // value.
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
}
