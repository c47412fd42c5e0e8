/*
 * Converts the bought-in and customer-supplied lines of a sales order into purchase requisitions
 * and keeps stock demand figures in step. execute reads the order head and its lines joined with
 * PartInfo, removes each converted line's production quantity from the make-number book, marks
 * those lines, and derives the order's ToMK_ from all line states. The copied lines are flagged in
 * the order-body extension, sorted by supplier and lead days, and written through DaStore
 * documents. A new document opens whenever the resolved supplier or lead days change; appendPurH
 * fills its head, and appendPurB adds or merges detail rows while queuing purchase-quantity
 * entries in a second UpdateManager.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.CountRecord;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.Optional;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.DADefaultSupCode;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.entity.OrdBodyExtendEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.services.DaStore;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.StockCWListEntity;

public class MakePlan_createDA extends Handle {
    /**
     * Read once in the constructor from the DADefaultSupCode option; used only when a part has
     * neither SupCode_ nor LastSupCode_.
     */
    private String defaultSupCode;
    private CurrencyRate currencyRate = new CurrencyRate();

    /**
     * Returns an empty DataSet that carries only a message; String.format is applied only when
     * args are given, e.g. fail("order %s", "A1") gives "order A1".
     */
    public DataSet fail(String msg, Object... args) {
        DataSet ds = new DataSet();
        if (args.length > 0) {
            ds.setMessage(String.format(msg, args));
        } else {
            ds.setMessage(msg);
        }
        return ds;
    }

    public MakePlan_createDA(IHandle handle) {
        super(handle);
        defaultSupCode = Application.getBean(DADefaultSupCode.class).getValue(this);
    }

    /**
     * The head must carry a non-empty TBNo_, and a missing order head throws TBNoNotFindException;
     * the result lists each created requisition number with state 1.
     */
    public DataSet execute(DataSet dataIn) throws DataException {
        String ordNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("订单号不允许为空"), Utils.isEmpty(ordNo));

        MysqlQuery cdsOrd = new MysqlQuery(this);
        cdsOrd.add("select * from %s", "OrdH");
        cdsOrd.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), sqlString(ordNo));
        cdsOrd.open();
        if (cdsOrd.eof()) {
            throw new TBNoNotFindException(ordNo);
        }

        // An empty ManageNo_ falls back to the order number, e.g. ManageNo_ "" on order "OD01"
        // yields "OD01" on every requisition head.
        String manageNo = "".equals(cdsOrd.getString("ManageNo_")) ? ordNo : cdsOrd.getString("ManageNo_");
        MysqlQuery ds = new MysqlQuery(this);
        // The inner join drops order lines whose part code has no PartInfo row, so they are
        // neither converted nor counted for the order status.
        ds.add("select b.*,pi.SupCode_,pi.LastSupCode_,pi.PurFrontDay_,pi.CWCode_,pi.PartSource_,pi.Class2_");
        ds.add("from %s b", "OrdB");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), sqlString(ordNo));
        ds.open();
        if (ds.eof()) {
            return fail(Lang.as("单身记录为空！"));
        }

        // 准备更新缺料数
        UpdateManager um = new UpdateManager(this);
        // Entries queued here are applied only at um.execute, after the check that something was
        // converted.
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());
        // 产生采购单
        DataSet data = new DataSet();
        while (ds.fetch()) {
            // 只处理外购件(0)与客供件(3)
            if (ds.getInt("PartSource_") == 0 || ds.getInt("PartSource_") == 3) {
                // 特定客户：床头柜类不转采购
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)
                        && Lang.as("床头柜").equals(ds.getString("Class2_"))) {
                    continue;
                }
                // 当有生产数量时才需要转外购请购单
                if (ds.getDouble("MakeNum_") > 0) {
                    // The copy is taken before MakeNum_ is zeroed below, so data keeps the
                    // original quantity that later becomes the requested Num_.
                    data.append();
                    data.copyRecord(ds.current());

                    // 冲减生产数
                    MrpNumStockData mns = um.add(new MrpNumStockData());
                    mns.setDate(new Datetime());
                    mns.setCwCode(ds.getString("CWCode_"));
                    mns.setPartCode(ds.getString("PartCode_"));
                    // The negative value reverses production demand, e.g. MakeNum_ 30 posts -30
                    // for that part and CWCode_.
                    mns.setMakeNum(-ds.getDouble("MakeNum_"));

                    // 将已转外购的数量改为零，以做为可转外购数的判断依据
                    ds.edit();
                    ds.setValue("ToMK_", 2);
                    ds.setValue("MakeNum_", 0);
                    ds.post();
                }
            }
        }
        // Nothing was appended when no line qualified, so the order and stock books are left
        // untouched.
        if (data.eof()) {
            return fail(Lang.as("订单中没有外购件、客供件需要转采购单"));
        }

        um.execute();

        // 更新订单状态
        CountRecord count = new CountRecord(ds).run((record) -> {
            return record.getString("ToMK_");
        });
        if (count.getCount("0") > 0) {
            cdsOrd.edit();
            cdsOrd.setValue("ToMK_", 0);
            cdsOrd.post();
        } else if (count.getCount("1") > 0) {
            // 部份转采购
            cdsOrd.edit();
            cdsOrd.setValue("ToMK_", 1);
            cdsOrd.post();
        } else {
            cdsOrd.edit();
            cdsOrd.setValue("ToMK_", 2);
            cdsOrd.post();
        }

        // 更新采购缺料数
        UpdateManager um2 = new UpdateManager(this);
        um2.setBookMonth(new Datetime().getYearMonth());
        um2.addBook(new StockTotalBook());
        DataSet dataSet = new DataSet();
        // Rewinds data, which was left on its last appended record.
        data.first();
        while (data.fetch()) {
            double num = data.getDouble("MakeNum_");
            if (num > 0) {
                dataSet.append();
                //复制PartCode_,SupCode_,LastSupCode_,PurFrontDay_,CWCode_
                dataSet.copyRecord(data.current(),
                        "PartCode_", "SupCode_", "LastSupCode_", "PurFrontDay_", "CWCode_");
                dataSet.setValue("Num_", num);
                // 设置订单明细的生产转采购标记
                EntityOne.open(this, OrdBodyExtendEntity.class, new String[]{
                        data.getString("TBNo_"), data.getString("It_")
                }).update(dest -> {
                    // 生产转采购标记
                    dest.setTo_da_(true);
                }).orElseInsert(dest -> {
                    dest.setTb_no_(data.getString("TBNo_"));
                    dest.setIt_(data.getInt("It_"));
                    // 生产转采购标记
                    dest.setTo_da_(true);
                });
            }
        }
        // Sorting puts rows of the same supplier and lead days next to each other, so the loop
        // below opens one document per run rather than per row.
        dataSet.setSort("SupCode_", "LastSupCode_", "PurFrontDay_");

        // 开始生成请购单
        // 仓别默认取系统预设仓，用户设有默认入库仓时优先使用
        String whCode = DefaultCWCode.getString(this);
        String temp = Application.getBean(LocalDefaultWHIn.class).getValue(this, this.getUserCode());
        if (!Utils.isEmpty(temp)) {
            whCode = temp;
        }
        // Both start empty, and an empty supplier stops the loop, so the first row always opens a
        // document.
        String lastSupCode = "";
        String lastPurFrontDay = "";
        DaStore store = null;
        //是否为订货系统
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        //是否开启了多单位
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        DataSet dataOut = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String partCode = dataSet.getString("PartCode_");
            double reqNum = dataSet.getDouble("Num_");
            String cwCode = dataSet.getString("CWCode_");
            String purFrontDay = dataSet.getString("PurFrontDay_");
            // Supplier order of choice is SupCode_, then LastSupCode_, then the default option;
            // all three empty stops the whole job.
            String curSupCode;
            if (!"".equals(dataSet.getString("SupCode_"))) {
                curSupCode = dataSet.getString("SupCode_");
            } else if (!"".equals(dataSet.getString("LastSupCode_"))) {
                curSupCode = dataSet.getString("LastSupCode_");
            } else {
                curSupCode = defaultSupCode;
            }
            if ("".equals(curSupCode)) {
                throw new WorkingException(String.format(Lang.as("商品编号 %s 没有找到可下单的供应商，作业停止！"), partCode));
            }

            EntityQuery.findOne(this, SupInfoEntity.class, new String[]{curSupCode})
                    .orElseThrow(() -> new SupNotFindException(curSupCode));

            // When not linked to the ordering system, every supplier gets the default currency.
            String currency;
            //是否与订货、采购系统进行互联
            if (isOrderMenu) {
                SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, new String[]{curSupCode})
                        .orElseThrow(() -> new SupNotFindException(curSupCode));
                currency = supInfo.getCurrency_();
            } else {
                currency = currencyRate.getDefaultCurrency(this);
            }

            if (Utils.isEmpty(currency)) {
                currency = currencyRate.DefaultCurrency();
            }
            // The rate comes from the currency's NewRate_, or 1.0 when no currency row exists.
            double exRate = EntityQuery.findOne(this, CurrencyHeadEntity.class, new String[]{currency})
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0);

            // The previous document is saved before a new one opens; e.g. rows (S1,5), (S1,5),
            // (S1,7) produce two documents.
            if (!lastSupCode.equals(curSupCode) || !lastPurFrontDay.equals(purFrontDay)) {
                if (store != null) {
                    store.save();
                }

                store = SpringBean.get(DaStore.class);
                store.setSession(this.getSession());
                String newTBNo = BuildTBNo.CreateOfTB(this, TBType.DA);
                store.open(newTBNo);

                MysqlQuery cdsTranH = store.getQuery(0);  // 0；主档
                appendPurH(cdsTranH, newTBNo, curSupCode, manageNo, whCode);
                cdsTranH.edit();
                // Receive date is the document date plus the lead days, e.g. PurFrontDay_ "7"
                // gives seven days after TBDate_; Integer.parseInt throws on an empty or
                // non-numeric value.
                cdsTranH.setValue("ReceiveDate_", cdsTranH.getFastDate("TBDate_")
                        .inc(Datetime.DateType.Day, Integer.parseInt(purFrontDay)).getDate());
                cdsTranH.setValue("Currency_", currency);
                cdsTranH.setValue("ExRate_", exRate);
                cdsTranH.post();
            }
            lastSupCode = curSupCode;
            lastPurFrontDay = purFrontDay;

            //获取采购单价
            double inUP = 0;

            //读取该供应商的产品单价
            GetSupProductPrice price = new GetSupProductPrice(this, lastSupCode);

            price.prepare(partCode);
            //根据币别来获取报价单价
            if (!currency.equals(currencyRate.DefaultCurrency())) {//外币处理
                inUP = price.of(partCode).orGetCDPrice(currency, reqNum).get();
            } else {//本币处理
                inUP = price.of(partCode).orGetCDPrice(reqNum).orGetBasePrice().orElse(inUP);
            }
            //如果没有找到采购报价单，则取出系统的预设单价
            if (inUP == 0 && !isOrderMenu) {
                PartinfoEntity part = new GetPartInfo(this).lookup(partCode);
                inUP = part != null ? part.getInUP_().doubleValue() : 0;
            }

            // The head is read back so detail rows get the current document's number and receive
            // date.
            MysqlQuery cdsHead = store.getQuery(0);
            String tbNo = cdsHead.getString("TBNo_");
            FastDate receiveDate = cdsHead.getFastDate("ReceiveDate_");
            MysqlQuery cdsTranB = store.getQuery(1);  // 1；明细档
            Optional<StockCWListEntity> entity = EntityQuery.findOne(this, StockCWListEntity.class, new String[]{cwCode});
            // The line's own CWCode_ is used only when it is non-empty and exists in the warehouse
            // list; otherwise the default or user warehouse is used.
            if (!"".equals(cwCode) && !entity.isEmpty()) {
                appendPurB(cdsTranB, um2, tbNo, partCode, reqNum, inUP, false, receiveDate, "", cwCode);
            } else {
                appendPurB(cdsTranB, um2, tbNo, partCode, reqNum, inUP, false, receiveDate, "", whCode);
            }
            //是否需要显示多单位
            if (multiQuote) {
                cdsTranB.edit();
                if (!currency.equals(currencyRate.DefaultCurrency())) {//外币处理
                    // The package price falls back to unit price times Rate1_, e.g. inUP 2.5 and
                    // Rate1_ 12 give 30.
                    cdsTranB.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCDPrice(currency, reqNum, cdsTranB.getString("Unit1_"), false)
                            .orElse(inUP * cdsTranB.getDouble("Rate1_")));
                    cdsTranB.setValue("BoxOriAmount_",
                            currencyRate.formatAmount(this, currency,
                                    cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_")));
                } else {//本币处理
                    cdsTranB.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCDPrice(reqNum, cdsTranB.getString("Unit1_"), false)
                            .orElse(inUP * cdsTranB.getDouble("Rate1_")));
                    // Local amounts are rounded to two decimals, while foreign ones go through the
                    // currency's formatting.
                    cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_"), -2));
                }
                cdsTranB.post();
            }

            // dataOut keeps one row per distinct document number.
            if (!dataOut.locate("TBNo_", new Object[]{tbNo})) {
                dataOut.append();
                dataOut.setValue("TBNo_", tbNo);
            }
        }
        // Only the last document is still unsaved here, since the loop saves a document only when
        // the next one opens.
        um2.execute();

        store.save();

        return dataOut.setState(1);
    }

    /**
     * Doubles backslashes and single quotes so the value can be placed inside a quoted SQL
     * literal; null stays null.
     */
    private static String sqlString(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Appends an open, non-final head dated today; the CNY currency and 1.0 rate are defaults that
     * execute replaces right after.
     */
    private void appendPurH(MysqlQuery cdsTranH, String tbNo, String supCode, String manageNo, String whCode) {
        cdsTranH.append();
        cdsTranH.setValue("ID_", Utils.newGuid());
        cdsTranH.setValue("CorpNo_", getCorpNo());
        cdsTranH.setValue("TB_", TBType.DA.name());
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("PayType_", 1);
        cdsTranH.setValue("TOriAmount_", 0.00);
        cdsTranH.setValue("Tax_", 0);

        cdsTranH.setValue("SupCode_", supCode);
        cdsTranH.setValue("RecCode_", supCode);
        cdsTranH.setValue("ManageNo_", manageNo);
        cdsTranH.setValue("SalesCode_", getUserCode());
        //转生产中有可能没输入仓库编号, 需要补默认值
        cdsTranH.setValue("WHCode_", whCode);
        cdsTranH.setValue("Remark_", "");

        cdsTranH.setValue("Currency_", "CNY");
        cdsTranH.setValue("ExRate_", 1.0);

        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("IsReturn_", false);
        //0:从进、销、存中生成, 1:从其它系统生成
        cdsTranH.setValue("ERPControl_", 0);

        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("AppUser_", getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
        cdsTranH.post();
    }

    /**
     * A missing PartInfo row throws WorkingException. A part already on the document is merged:
     * quantities add up and OriAmount_ is recomputed from the total, e.g. Num_ 10 plus 5 at inUP 2
     * gives 15 and 30. Otherwise a new row is appended with It_ equal to its position.
     */
    private void appendPurB(MysqlQuery cdsTranB, UpdateManager um,
                            String tbNo,                // 生产采购前请求单号
                            String partCode,            // 所转采购单的外购件物料代码
                            double num,                 // 生产前转采购单数量
                            double inUP,                // 转采购单时约定单价
                            boolean OrdToPurFinal,      // 标记生产转请购单为己核准单据
                            Datetime receiveDate,       //到货日期
                            String Remark,              //生产单的备注
                            String CWCode_)             //默认仓别
            throws WorkingException {
        // 读取商品资料
        MysqlQuery cdsPartInfo = new MysqlQuery(this);
        cdsPartInfo.add("select * from %s where CorpNo_='%s' and Code_='%s'",
                "PartInfo", getCorpNo(), sqlString(partCode));
        cdsPartInfo.open();
        if (cdsPartInfo.eof()) {
            throw new WorkingException(String.format(Lang.as(" %s 商品编号不存在,禁止作业！"), partCode));
        }
        // locate searches only rows already in this document, so the same part within one document
        // always lands on a single row.
        if (cdsTranB.locate("PartCode_", new Object[]{partCode})) {
            cdsTranB.edit();
            cdsTranB.setValue("ReqNum_", cdsTranB.getDouble("ReqNum_") + num);
            cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") + num);
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * inUP);
            cdsTranB.setValue("Approval_", OrdToPurFinal);
            cdsTranB.setValue("ReceiveDate_", receiveDate);
            if (!"".equals(cdsTranB.getString("Remark_"))) {
                // Merged remarks are joined with a comma, e.g. "A" then "B" becomes "A,B".
                cdsTranB.setValue("Remark_", cdsTranB.getString("Remark_") + "," + Remark);
            } else {
                cdsTranB.setValue("Remark_", Remark);
            }
            // A zero package rate is treated as 1 so Num1_ equals Num_; otherwise Num1_ is Num_
            // divided by BoxNum_, e.g. 24 / 12 = 2 packages.
            if (cdsTranB.getDouble("Rate1_") == 0) {
                cdsTranB.setValue("Rate1_", 1.0);
                cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_"));
            } else {
                cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsPartInfo.getDouble("BoxNum_"));// 包装数
            }
        } else {
            cdsTranB.append();
            // 本身属性
            cdsTranB.setValue("CorpNo_", getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            // 商品属性
            cdsTranB.setValue("It_", cdsTranB.size());
            cdsTranB.setValue("PartCode_", partCode);
            cdsTranB.setValue("Desc_", cdsPartInfo.getString("Desc_"));
            cdsTranB.setValue("Spec_", cdsPartInfo.getString("Spec_"));
            cdsTranB.setValue("Rate1_", cdsPartInfo.getDouble("BoxNum_"));
            cdsTranB.setValue("Unit1_", cdsPartInfo.getString("BoxUnit_"));
            cdsTranB.setValue("Num_", num);
            cdsTranB.setValue("ReqNum_", num);
            if (cdsTranB.getDouble("Rate1_") == 0) {
                cdsTranB.setValue("Rate1_", 1.0);
                cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_"));
            } else {
                cdsTranB.setValue("Num1_", num / cdsPartInfo.getDouble("BoxNum_"));// 包装数
            }
            cdsTranB.setValue("SpareNum_", 0);
            cdsTranB.setValue("Unit_", cdsPartInfo.getString("Unit_"));
            // 金额属性
            cdsTranB.setValue("Discount_", 1);
            cdsTranB.setValue("GoodUP_", inUP);
            cdsTranB.setValue("OriUP_", inUP);
            cdsTranB.setValue("OriAmount_", num * inUP);
            cdsTranB.setValue("Remark_", Remark);
            cdsTranB.setValue("ReceiveDate_", receiveDate);
            // 是否完成采购作业
            cdsTranB.setValue("InNum_", 0.00);
            cdsTranB.setValue("SpareIn_", 0.00);
            cdsTranB.setValue("RetNum_", 0.00);
            cdsTranB.setValue("Finish_", 0);
            cdsTranB.setValue("SupAccept_", 0);
            cdsTranB.setValue("Final_", false);
            cdsTranB.setValue("UPControl_", 0);

            if (cdsTranB.getDouble("Discount_") == 0) {
                cdsTranB.setValue("Discount_", 1.0);
                cdsTranB.setValue("GoodUP_", cdsTranB.getDouble("OriUP_"));
            }
            cdsTranB.setValue("Approval_", OrdToPurFinal);
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());

            cdsTranB.setValue("CWCode_", CWCode_);
        }

        // 更新请购数量
        MrpNumStockData mns = um.add(new MrpNumStockData());
        mns.setDate(new FastDate());
        mns.setCwCode(cdsTranB.getString("CWCode_"));
        mns.setPartCode(cdsTranB.getString("PartCode_"));
        mns.setPurNum(num);

        cdsTranB.post();
    }
}
