package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOut", name = "委外入库单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAA extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    /** 删除单笔 **/
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // This buffer also holds tbNo for appendBody, and the message stored here is shown after
        // the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ServiceSign svr1 = ManufactureServices.TAppTranAA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            DataSet dataOut = svr1.dataOut();
            String it = this.getRequest().getParameter("it");
            // If no row has this It_, the unchanged set is still saved and success is reported.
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
            // The user's default warehouse is stored before the supplier is chosen, because
            // appendHead reads it back from this buffer.
            String userDefault = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", userDefault);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectSupInfo")) {
            // After a supplier is picked, the selection page returns to appendHead.
            buff.setValue("selectTarget", "TFrmTranAA.appendHead");
            buff.setValue("proirPage", "TFrmTranAA");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /** 添加数据-2 自动增加数据 **/
    public IPage appendHead() throws SupNotFindException, WorkingException, DataValidateException {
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
            // The supplier is also the receiving party.
            headIn.setValue("RecCode_", supCode);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("PayType_", 1);
            // 供应商单头信息
            SupInfoEntity supInfo = EntityQuery
                    .findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));

            // The supplier's currency is used only when the currency-rate menu is ordered.
            // Otherwise the head uses the default currency.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                headIn.setValue("Currency_", supInfo.getCurrency_());
            else
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            headIn.setValue("TaxRate_", supInfo.getTaxRate_());

            // The exchange rate is the currency's newest rate, or 1 when that currency has no
            // record.
            headIn.setValue("ExRate_", EntityQuery
                    .findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1d));

            headIn.setValue("CostCorpNo_", corpCode);
            // A new head starts with zero totals, status 0, not a return and not final.
            headIn.setValue("Tax_", 0);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("IsReturn_", false);
            headIn.setValue("Final_", false);

            ServiceSign svr = ManufactureServices.TAppTranAA.append.callLocal(this, headIn);
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAA");
            }
            // The new document number comes from the append service and opens the edit page.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranAA.modify?tbNo=%s", tbNo));
        }
    }

    /** 选择供应商商品添加 **/
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAA.selectProduct");
        ReportOptions report = new ReportOptions(this);
        // Prices are hidden on the picker when the user's price control is upHide.
        if (report.getShowInUP() == UserPriceControlEnum.upHide) {
            gather.setShowPrice(false);
        }
        // Supplier and warehouse come from the buffer keyed by the picker's owner page.
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("SupCode_", buff.getString("supCode"), "CWCode_", buff.getString("cwCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // An empty cart returns without a message and without opening the document.
        if (items.size() == 0) {
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify");
                TranAARecord obj = new TranAARecord(this)) {
            String tbNo = buff.getString("tbNo");
            // Without a document number in the edit buffer there is nothing to add to.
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
            // Every part code is registered with the price lookup before the loop asks it for any
            // price.
            items.forEach(item -> price.prepare(item.getPartCode()));
            for (ShopRecord item : items) {
                boolean isSpare = item.isSpare();
                String partCode = item.getPartCode();
                // 判断当前仓库是否存在该库存商品
                ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                        DataRow.of("SupCode_", supCode, "CWCode_", cwCode, "PartCode_", partCode));
                // One failed product lookup ends the batch without saving anything.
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
                            // The row appended above stays in dsAB with only copied fields, but
                            // the check before saving keeps it from being stored.
                            continue;
                        }
                        dsAB.setValue("GoodUP_", oriUP);
                        dsAB.setValue("OriUP_", oriUP);
                        dsAB.setValue("Discount_", 1);
                        // Without a quote for the package unit, the box price is the unit price
                        // times the package rate (2.5 × 12 gives 30).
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

                    // A positive price carried by the cart item wins over any quoted or default
                    // price.
                    if (item.getOriup() > 0)
                        dsAB.setValue("OriUP_", item.getOriup());

                    // Discount is the agreed price over the list price, rounded to two decimals
                    // (8.5 / 12 gives 0.71). A zero on either side gives 1 instead of dividing by
                    // zero.
                    if (dsAB.getDouble("OriUP_") != 0 && dsAB.getDouble("GoodUP_") != 0)
                        dsAB.setValue("Discount_", Utils.roundTo(dsAB.getDouble("OriUP_") / dsAB.getDouble("GoodUP_"), -2));
                    else
                        dsAB.setValue("Discount_", 1);

                    // It_ takes the row's position after append, so new lines are numbered after
                    // the existing ones.
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", tbNo);
                    dsAB.setValue("Num_", item.getNum());
                    dsAB.setValue("SpareNum_", isSpare ? dsAB.getDouble("Num_") : 0);
                    if (cwctrl)
                        dsAB.setValue("CWCode_", dataSource.getString("CWCode_"));
                    else
                        dsAB.setValue("CWCode_", headAB.getString("WHCode_"));
                    dsAB.setValue("Final_", false);
                    // IsFree_ comes from SpareNum_, so a spare item with zero quantity is not
                    // marked free.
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
                    dsAB.setValue("OriAmount_", 0);
                } else {
                    // With the currency menu, amounts are formatted for the document currency.
                    // Otherwise they are rounded to two decimals (2.5 × 3 gives 7.50).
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

            // Any collected message stops the whole batch before saving, so rows left half filled
            // by the skip above are never written.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            sh.setNum(dsAB.size());
            // The shop count is written only after the document is saved.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AA, tbNo, dsAB.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }
}
