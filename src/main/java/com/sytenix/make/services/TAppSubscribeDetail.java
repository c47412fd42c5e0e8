/*
 * Serves the material-requirement lines of manufacturing orders stored in MakeListB. search lists
 * the lines with part, order and supplier data, then adds stock and planning figures and, when an
 * order is tied to an outsourcing warehouse, that warehouse's spare stock and the quantity still
 * to transfer. updateStock refreshes each line's CurStock_ from PartStock, and updateFinish closes
 * or reopens lines while posting the matching plan-quantity change in one transaction. createAH
 * groups chosen lines by the part's default warehouse and creates one transfer document per
 * warehouse. search calls checkDepute, which calls getDepStock, and both of these also write
 * values into dataOut's head.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.stock.forms.TAppTranAH;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.make.utils.ManufactureTools;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.GetMrpNum;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.StockCWListEntity;

/**
 * Prototype scope makes Spring build a new instance for every bean request, so each caller gets
 * its own dataIn and dataOut.
 */
@Component
@Scope("prototype")
public class TAppSubscribeDetail extends CustomService {

    /**
     * Used only by search, to turn each line's AppUser_ code into a display name.
     */
    @Autowired
    private UserList userList;

    /**
     * Extension hook: search collects every registered implementation and calls search_addSelect
     * right after the base column list and search_addJoin right after the OrdH join, so plugins
     * can use the ml, pi and h aliases. Added columns follow the last base column directly and so
     * need their own leading comma.
     */
    public interface Plugin_TAppSubscribeDetail_search extends Plugin {
        void search_addSelect(BuildQuery f);

        void search_addJoin(BuildQuery f);
    }

    // 查询用料明细
    public boolean search() throws PartNotFindException, ServiceExecuteException {
        BuildQuery f = new BuildQuery(this);

        DataRow headIn = this.dataIn().head();

        List<Plugin_TAppSubscribeDetail_search> plugins =
                PluginFactory.getPlugins(this, Plugin_TAppSubscribeDetail_search.class);

        // Every filter is limited to the caller's company, and the applicant filter is always
        // applied: with ShowAllCus on it uses the AppUser_ sent in, otherwise the current user's
        // code, so a user sees only their own lines.
        f.byField("ml.CorpNo_", this.getCorpNo());
        // 查询单据日期
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("ml.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        // The order-number text is matched against both the line's order number and the order
        // head's FreightWay_ column.
        if (headIn.hasValue("OrdNo_"))
            f.byLink(new String[]{"ml.OrdNo_", "h.FreightWay_"}, headIn.getString("OrdNo_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("ml.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("OrdIt_"))
            f.byField("ml.OrdIt_", headIn.getInt("OrdIt_"));
        // 申请人
        if (ShowAllCus.isOn(this))
            f.byField("ml.AppUser_", headIn.getString("AppUser_"));
        else
            f.byField("ml.AppUser_", this.getUserCode());
        // 快速查询
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"ml.OrdNo_", "ml.PartCode_", "pi.Desc_", "pi.Spec_", "ml.Remark_"},
                    headIn.getString("SearchText_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("Finish_")) {
            f.byField("ml.Finish_", headIn.getInt("Finish_"));
        }
        // Keeps only lines whose outstanding need exceeds stock; e.g. NeedNum_ 10, TakeNum_ 3 and
        // Stock_ 5 give 2 > 0, so the line stays. The ps alias comes from the join added further
        // down under the same condition.
        if (headIn.hasValue("IsShortage"))
            f.byParam("ml.NeedNum_-ml.TakeNum_-ps.Stock_>0");
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select ml.OrdNo_,ml.PartCode_,ml.NeedNum_,ml.TakeNum_,ml.ReqNum_,pi.BomLevel_,h.ManageNo_,ml.OrdIt_,");
        f.add("ml.CurStock_,ml.DullAdd_,ml.DullDel_,ml.Final_,ml.Remark_,ml.AppUser_,ml.AppDate_,ml.TransNum_,pi.InUP_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.SupCode_,ml.PurStatus_,ml.Finish_,pi.Class1_,pi.Class2_,pi.Class3_,h.WHCode_,");
        f.add("ml.OrdNum_ as MlOrdNum");
        // 附加字段
        plugins.forEach(plugin -> plugin.search_addSelect(f));
        f.add("from %s ml", "MakeListB");
        f.add("inner join %s pi on ml.CorpNo_=pi.CorpNo_ and ml.PartCode_=pi.Code_ ",
                "PartInfo");
        f.add("inner join %s h on h.CorpNo_=ml.CorpNo_ and h.TBNo_=ml.OrdNo_", "OrdH");
        plugins.forEach(plugin -> plugin.search_addJoin(f));
        // 只查缺货明细
        if (headIn.hasValue("IsShortage")) {
            f.add("inner join %s ps on ml.CorpNo_=ps.CorpNo_ and ml.PartCode_=ps.Code_",
                    "PartStock");
        }
        f.setOrderText("order by pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");

        MysqlQuery ds = f.open();

        DataSet dataOut = this.dataOut();

        // 供应商缓存
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

        // 成本选项设置
        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

        // 计划数量计算类
        GetMrpNum mrp = new GetMrpNum(this);
        // Only lines with PurStatus_ 0 are registered with mrp.prepare. The loop below calls
        // lookup for every line to fill Stock_, but copies the planning fields only for PurStatus_
        // 0.
        for (DataRow rs : ds) {
            if (rs.getInt("PurStatus_") == 0) {
                mrp.prepare(rs.getString("PartCode_"));
            }
        }

        // 委外仓库存
        DataSet stockQuery = checkDepute(ds, headIn);
        // checkDepute has just iterated ds, so the cursor is reset before the copy loop.
        ds.first();
        while (ds.fetch()) {
            dataOut.append().current().copyValues(ds.current());

            // it is a 1-based sequence taken from dataOut's record number.
            dataOut.setValue("it", dataOut.recNo());

            // 抓申请人姓名
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", userList.getName(appUser));

            //供应商简称
            dataOut.setValue("SupName", sl.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));

            // Amount is InUP_ times ReqNum_, e.g. 2.5 × 4 = 10. When costs are hidden, InUP_ is
            // set to 0 first, so Amount is also 0.
            if (!showInUP) {
                dataOut.setValue("InUP_", 0);
            }
            // 金额
            dataOut.setValue("Amount", dataOut.getDouble("InUP_") * dataOut.getDouble("ReqNum_"));
            // 库存
            String partCode = ds.getString("PartCode_");
            DataRow rs = mrp.lookup(partCode);
            dataOut.setValue("Stock_", rs.getDouble("Stock_"));
            if (ds.getInt("PurStatus_") == 0) {
                dataOut.setValue("PurNum_", rs.getDouble("PurNum_"));
                dataOut.setValue("SumMakeNum_", rs.getDouble("MakeNum_"));
                dataOut.setValue("WarnNum_", rs.getDouble("WarnNum_"));
                dataOut.setValue("OrdNum_", rs.getDouble("OrdNum_"));
                dataOut.setValue("PlanNum_", rs.getDouble("PlanNum_"));
                dataOut.setValue("BoxNum_", rs.getDouble("BoxNum_"));
                dataOut.setValue("MaxStock_", rs.getDouble("MaxStock_"));
                dataOut.setValue("ReqNum", mrp.getReqNum(partCode));
                dataOut.setValue("BalanceNum", mrp.getBalanceNum(partCode));
            }

            //委外仓数据
            if (stockQuery.locate("PartCode_", ds.getString("PartCode_"))) {
                // DStock_ keeps the raw outsourcing-warehouse stock before any adjustment.
                dataOut.setValue("DStock_", stockQuery.getDouble("DStock_"));
                // When the stock rows belong to this order's own warehouse, this line's
                // outstanding need is also taken off; e.g. DepStock_ 30, NeedNum_ 20 and TakeNum_
                // 5 leave 15.
                if (stockQuery.head().getString("whcCode").equals(ds.getString("WHCode_"))) {
                    dataOut.setValue("DepStock_", stockQuery.getDouble("DepStock_")
                            - (dataOut.getDouble("NeedNum_") - dataOut.getDouble("TakeNum_")));
                } else {
                    dataOut.setValue("DepStock_", stockQuery.getDouble("DepStock_"));
                }
                // TransNum is the need not covered by usable outsourcing stock, floored at 0:
                // NeedNum_ 20 and DepStock_ 15 give 5, while DepStock_ 25 gives -5, stored as 0.
                // ReqNum then grows by that amount, e.g. 5 + 5 = 10.
                double transNum = dataOut.getDouble("NeedNum_") - dataOut.getDouble("DepStock_");
                dataOut.setValue("TransNum", transNum < 0 ? 0 : transNum);
                dataOut.setValue("ReqNum", dataOut.getDouble("TransNum") + dataOut.getDouble("ReqNum"));
            }
        }
        //返回订单采购日期
        if (headIn.hasValue("OrdNo_")) {
            // Only for a single-order search: the head gets that order's PurDate_.
            MysqlQuery ds2 = new MysqlQuery(this);
            ds2.add("select PurDate_,ManageNo_ from %s", "OrdH");
            ds2.addWhere()
                    .eq("CorpNo_", this.getCorpNo())
                    .eq("TBNo_", headIn.getString("OrdNo_"))
                    .build();
            ds2.open();
            if (!ds2.eof()) {
                dataOut.head().setValue("PurDate_", ds2.getFastDate("PurDate_"));
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    if (!Utils.isEmpty(ds2.getString("ManageNo_"))) {
                        MysqlQuery mq = new MysqlQuery(this);
                        mq.add("select b.Desc_,b.Spec_,b.Remark_ from %s h", "OrdH");
                        mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
                        mq.addWhere()
                                .eq("h.CorpNo_", this.getCorpNo())
                                .eq("h.ManageNo_", ds2.getString("ManageNo_"))
                                .eq("b.It_", 1)
                                .build();
                        mq.openReadonly();
                        if (!mq.eof()) {
                            dataOut.head().setValue("DescSpec", mq.getString("Desc_") + " " + mq.getString("Spec_"));
                            dataOut.head().setValue("Remark_", mq.getString("Remark_"));
                        }
                    }
                }
            }
        }
        dataOut.first();
        //替代料
        if (headIn.hasValue("IsShortage")) {
            while (dataOut.fetch()) {
                String ordNo = dataOut.getString("OrdNo_");
                String ordIt = dataOut.getString("OrdIt_");
                String partCode = dataOut.getString("PartCode_");
                DataSet replaceParts = PdmServices.SvrMaterialReplace.searchReplacePart.callLocal(this, DataRow.of(
                                "OrdNo_", ordNo,
                                "OrdIt_", ordIt,
                                "PartCode_", partCode))
                        .elseThrow();
                if (replaceParts.eof()) {
                    dataOut.delete();
                }
            }
        }
        return true;
    }

    //获取委外仓数据
    private DataSet checkDepute(MysqlQuery ds, DataRow headIn) {
        // Returns an empty set when there are no lines, when no DB-type purchase document with
        // Status_ 1 refers to any listed order, or when no supplier warehouse qualifies.
        DataSet dataSet = new DataSet();
        if (ds.eof())
            return dataSet;

        // Sets remove duplicate order numbers and part codes before they feed the IN lists.
        Set<String> ordNos = new HashSet<>();
        Set<String> partList = new HashSet<>();
        ds.forEach(item -> {
            ordNos.add(item.getString("OrdNo_"));
            partList.add(item.getString("PartCode_"));
        });
        //查询是否委外，是则显示对应的委外仓
        MysqlQuery ordH = new MysqlQuery(this);
        ordH.add("select h.SupCode_,b.ODNo_ from %s h", "PurH");
        ordH.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurB");
        var where = ordH.addWhere();
        where.eq("h.CorpNo_", this.getCorpNo()).eq("h.TB_", TBType.DB.name());
        where.eq("h.Status_", 1).in("b.ODNo_", ordNos).build();
        // setMaximum(1) reads only the first matching purchase row, so the loop below sees at most
        // one supplier.
        ordH.setMaximum(1).openReadonly();
        if (ordH.eof())
            return dataSet;

        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
        BatchCache<StockCWListEntity> cwBatch = EntityQuery.findBatch(this, StockCWListEntity.class);
        // A supplier qualifies only if it has a CWCode_ and that warehouse's RepairedCW_ is 委外仓.
        // The head's WHCode_ then becomes that warehouse, and getDepStock appends its stock rows,
        // with the order number passed so that order is excluded.
        for (DataRow h : ordH) {
            supBatch.get(h.getString("SupCode_"))
                    .filter(item -> {
                        if (item.getCWCode_().isEmpty()) {
                            return false;
                        }
                        Optional<StockCWListEntity> cwOP = cwBatch.get(item.getCWCode_().get());
                        return cwOP.isPresent() && cwOP.get().getRepairedCW_() == StockCWListEntity.RepairedCWEnum.委外仓;
                    }).ifPresent(item -> {
                        dataOut().head().setValue("WHCode_", item.getCWCode_().get());
                        getDepStock(dataSet, partList, item.getCWCode_().get(), h.getString("ODNo_"));
                    });
        }
        // fromDB flags the head when outsourcing stock rows were found.
        if (!dataSet.eof()) {
            dataOut().head().setValue("fromDB", true);
        }
        return dataSet;
    }

    // 刷新缺料表
    public boolean updateStock() throws DataValidateException {
        // Only an empty order number is rejected; an order with no lines returns true without any
        // change.
        String ordNo = dataIn().head().getString("OrdNo_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "".equals(ordNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "MakeListB");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("OrdNo_", ordNo).build();
        ds.open();
        if (ds.eof())
            return true;

        Set<String> partList = new HashSet<>();
        ds.forEach(item -> partList.add(item.getString("PartCode_")));

        // Stock for all the order's parts is read in one query, then matched to each line with
        // locate.
        MysqlQuery stock = new MysqlQuery(this);
        stock.add("select Code_,Stock_ from %s", "PartStock");
        stock.addWhere().eq("CorpNo_", getCorpNo()).in("Code_", partList).build();
        stock.openReadonly();

        ds.first();
        while (ds.fetch()) {
            // Lines whose part has no PartStock row keep their old CurStock_. Each edited line is
            // posted on its own, with no transaction around the loop.
            if (stock.locate("Code_", ds.getString("PartCode_"))) {
                ds.edit();
                ds.setValue("CurStock_", stock.getDouble("Stock_"));
                ds.post();
            }
        }
        return true;
    }

    //手动结案
    public boolean updateFinish() throws DataException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入数据为空，无法执行！"), dataIn.eof());

        // Plan changes are collected in the UpdateManager for the current year-month and applied
        // by um.execute before commit. Any exception thrown earlier leaves the try block without
        // reaching commit.
        try (Transaction tx = new Transaction(this)) {
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            // Finish_ is read once from the head and applies to every input line. The log text
            // treats 2 as a manual close and any other value as a reopen.
            int finish = dataIn.head().getInt("Finish_");
            // One query object serves all input lines and is cleared before each lookup.
            MysqlQuery ds = new MysqlQuery(this);
            while (dataIn.fetch()) {
                String ordNo = dataIn.getString("OrdNo_");
                String partCode = dataIn.getString("PartCode_");
                int ordIt = dataIn.getInt("OrdIt_");
                //更新用料的完成状态
                ds.clear();
                ds.add("select * from %s", "MakeListB");
                ds.addWhere()
                        .eq("CorpNo_", this.getCorpNo())
                        .eq("OrdNo_", ordNo)
                        .eq("PartCode_", partCode)
                        .eq("OrdIt_", ordIt)
                        .build();
                ds.open();
                // A single missing line aborts the whole batch.
                if (ds.eof())
                    throw new WorkingException(String.format(Lang.as("订单%s料号%s不存在用料记录！"), ordNo, partCode));

                // 加回欠料
                var data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(ds.getString("PartCode_"));
                data.setCwCode(Lang.as("仓库"));
                // Outstanding quantity is NeedNum_ minus TakeNum_. Closing posts it as a negative
                // plan quantity and reopening posts it as positive; e.g. need 10 and taken 4 give
                // -6 on close and +6 on reopen.
                double num = ds.getDouble("NeedNum_") - ds.getDouble("TakeNum_");
                if (finish == 2) {
                    data.setPlanNum(num * -1);
                } else {
                    data.setPlanNum(num);
                }

                ds.edit();
                ds.setValue("Finish_", finish);
                ds.post();
                //记录日志
                var tempStr = String.format(Lang.as("%s 在 %s %s 了订单 %s，料号 %s 的用料"),
                        this.getSession().getUserName(), new Datetime(),
                        finish == 2 ? Lang.as("手动结案") : Lang.as("反结案"), ordNo, partCode);
                // Each input line writes one log entry at the Year1 history level.
                HistoryLevel.Year1.append(this, tempStr);
            }
            um.execute();
            tx.commit();
        }
        return true;
    }

    /**
     * For each part, sums NeedNum_ and TakeNum_ over lines of final (Final_=1) orders stored in
     * warehouse whcCode, excluding order ordNo. The dates run from the start of the month six
     * months back to the end of the current month, and stock comes from StockNum for the current
     * year-month.
     */
    private void getDepStock(DataSet ds, Set<String> list, String whcCode, String ordNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select ml.PartCode_,sum(ml.NeedNum_) as needNum,sum(ml.TakeNum_) as takeNum");
        query.add("from %s ml", "MakeListB");
        query.add("inner join %s oh on ml.CorpNo_=oh.CorpNo_ and ml.OrdNo_=oh.TBNo_ and oh.Final_=1", "OrdH");
        SqlWhere queryWhere = query.addWhere();
        queryWhere.eq("ml.CorpNo_", this.getCorpNo());
        queryWhere.between("ml.TBDate_",
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof(),
                new Datetime().toMonthEof());
        queryWhere.neq("oh.TBNo_", ordNo);
        queryWhere.in("ml.PartCode_", list);
        queryWhere.eq("oh.WHCode_", whcCode);
        queryWhere.build();
        query.add("group by ml.PartCode_");
        query.openReadonly();

        MysqlQuery depQuery = new MysqlQuery(this);
        depQuery.add("select PartCode_,Stock_ from %s", "StockNum");
        var depWhere = depQuery.addWhere();
        depWhere.eq("CorpNo_", this.getCorpNo());
        depWhere.eq("YM_", new Datetime().getYearMonth());
        depWhere.in("PartCode_", list);
        depWhere.eq("CWCode_", whcCode);
        depWhere.build();
        depQuery.openReadonly();

        // The head records the warehouse, so search can compare it with each order's WHCode_.
        query.head().setValue("whcCode", whcCode);
        // When no other order uses these parts, one row per part is built. Parts with no stock row
        // get neither DStock_ nor DepStock_.
        if (query.eof()) {
            for (String partCode : list) {
                query.append();
                query.setValue("PartCode_", partCode);

                //抓委外仓库存
                if (depQuery.locate("PartCode_", partCode)) {
                    query.setValue("DStock_", depQuery.getDouble("Stock_"));
                    query.setValue("DepStock_", depQuery.getDouble("Stock_"));
                }
            }
            ds.appendDataSet(query);
            return;
        }
        query.first();
        while (query.fetch()) {
            //抓委外仓库存
            if (depQuery.locate("PartCode_", query.getString("PartCode_"))) {
                // DepStock_ is stock minus other orders' outstanding need, e.g. 50 − (30 − 10) =
                // 30. Without a stock row it is just the negative outstanding, e.g. −20, and
                // DStock_ stays unset.
                query.setValue("DepStock_", depQuery.getDouble("Stock_") - (query.getDouble("needNum")
                        - query.getDouble("takeNum")));
                query.setValue("DStock_", depQuery.getDouble("Stock_"));
            } else {
                query.setValue("DepStock_", -(query.getDouble("needNum")
                        - query.getDouble("takeNum")));
            }
        }
        // Rows are appended to the caller's set, so repeated calls add to it.
        ds.appendDataSet(query);
    }

    // 根据用料明细按来源仓库拆分生成多张调拨单
    public DataSet createAH(IHandle handle, DataSet dataIn) throws PartNotFindException,
            TBNoNotFindException, DataException {
        DataRow headIn = dataIn.head();
        //调入仓
        String tarWHCode = headIn.getString("tarWHCode");
        DataValidateException.stopRun(Lang.as("调入仓为空，无法创建调拨单"), Utils.isEmpty(tarWHCode));
        //关联订料明细
        List<String> partCodes = dataIn.records().stream().map(item -> item.getString("PartCode_")).toList();
        DataValidateException.stopRun(Lang.as("需要生成调拨单的明细为空！"), Utils.isEmpty(partCodes));
        ManufactureTools.checkManageNo(handle, headIn.getString("TBNo_"), partCodes);

        // Reads the chosen lines of order TBNo_, with each one's TransNum_ and its part's default
        // warehouse CWCode_.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ml.PartCode_,ml.TransNum_,pi.CWCode_,");
        query.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,BoxNum_");
        query.add("from %s ml", "MakeListB");
        query.add("inner join %s pi on ml.CorpNo_=pi.CorpNo_ and ml.PartCode_=pi.Code_", "PartInfo");
        var where = query.addWhere();
        where.eq("ml.CorpNo_", this.getCorpNo());
        where.eq("ml.OrdNo_", headIn.getString("TBNo_"));
        where.in("ml.PartCode_", partCodes);
        where.build();
        query.openReadonly();
        // Each distinct source warehouse becomes one transfer document; e.g. parts stored in A, A
        // and B give two documents.
        var cwCodeMap = query.records().stream().collect(Collectors.groupingBy(i -> i.getString("CWCode_")));

        // For the JiangShan customer plugin, the chosen receive/dispatch category must exist
        // before anything is created.
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            EntityOne.open(handle, ReceiveDispatchEntity.class, new String[]{headIn.getString("RDCode")})
                    .isEmptyThrow(() -> new DataValidateException(Lang.as("选择的收发类别不存在！请重新选择！")));
        }
        DataSet dataOut = new DataSet();
        for (List<DataRow> group : cwCodeMap.values()) {
            DataValidateException.stopRun(Lang.as("没有可生成调拨单的明细！"),
                    group.stream().noneMatch(r -> r.getDouble("TransNum_") > 0));
        }
        for (String cwCode : cwCodeMap.keySet()) {
            List<DataRow> rows = cwCodeMap.get(cwCode);
            // Fields shared by every new document: ManageNo_ carries the source order number, and
            // each document starts with Status_ 0 and Final_ false.
            DataRow head = new DataRow();
            head.setValue("Status_", 0);
            head.setValue("SrcWHCode_", cwCode);
            head.setValue("TarWHCode_", tarWHCode);
            head.setValue("RDCode_", headIn.getString("RDCode"));
            head.setValue("TBDate_", new FastDate());
            head.setValue("ManageNo_", headIn.getString("TBNo_"));
            head.setValue("Final_", false);
            //备注 料号 品名 规格 单位 单位1 单位换算率 来源仓库 调入仓库 调拨量 库存 调拨量(整)
            DataSet dataSet = new DataSet();
            for (DataRow row : rows) {
                String partCode = row.getString("PartCode_");
                String srcWHCode = row.getString("CWCode_");
                double transNum = row.getDouble("TransNum_");
                // Lines with nothing to transfer are skipped. If every line of one warehouse group
                // is skipped, the whole call throws before any document is created.
                if (transNum <= 0) {
                    continue;
                }
                dataSet.append();
                dataSet.setValue("CorpNo_", this.getCorpNo());
                dataSet.setValue("PartCode_", partCode);
                // It_ numbers the kept lines from 1 with no gaps, since skipped lines are never
                // appended.
                dataSet.setValue("It_", dataSet.recNo());
                dataSet.setValue("Desc_", row.getString("Desc_"));
                dataSet.setValue("Spec_", row.getString("Spec_"));
                dataSet.setValue("Unit_", row.getString("Unit_"));
                dataSet.setValue("Unit1_", row.getString("BoxUnit_"));
                dataSet.setValue("Rate1_", row.getString("BoxNum_"));
                dataSet.setValue("SrcCWCode_", srcWHCode);
                dataSet.setValue("TarCWCode_", tarWHCode);
                dataSet.setValue("Remark_", "");
                dataSet.setValue("Final_", false);
                dataSet.setValue("Num_", transNum);
                // Stock_ is the part's current stock in the source warehouse.
                dataSet.setValue("Stock_", GetStockDetail.getStockNum(this, partCode, srcWHCode));
                // Num1_ is the quantity in box units, Num_ divided by Rate1_, with a rate of 0
                // treated as 1; e.g. 24 with 12 per box gives 2, and with a rate of 0 gives 24.
                if (dataSet.getDouble("Rate1_") == 0) {
                    dataSet.setValue("Rate1_", 1);
                }
                dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            }
            if (dataSet.eof()) {
                throw new DataValidateException(Lang.as("没有可生成调拨单的明细！"));
            }
            //生成调拨单
            TAppTranAH obj = Application.getBean(this, TAppTranAH.class);
            obj.dataIn().head().copyValues(head);
            obj.dataIn().appendDataSet(dataSet);
            obj.append();
            String tbNo = obj.dataOut().head().getString("TBNo_");
            dataOut.append();
            dataOut.setValue("TBNo_", tbNo);
        }
        // The result holds one TBNo_ row for each created document.
        return dataOut.setOk();
    }
}
