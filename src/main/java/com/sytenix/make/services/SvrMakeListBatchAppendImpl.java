/*
 * Rebuilds a production order's material list. Under a Redis lock and a database transaction it
 * first removes the order's material lines, their substitute details and purchase replacement
 * logs, and reverses the MRP stock-up quantities of the removed lines. It then expands each
 * confirmed order line through ExtendBomImpl into new material lines. Stock changes collect in an
 * UpdateManager holding a StockTotalBook and are applied by um.execute() just before commit. With
 * "fromDB", quantities and customers come from confirmed DB-type purchase documents read by
 * searchDbParts.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.custom.plugin.Plugin_MakeList_batchAppend_execute;
import site.diteng.common.make.entity.MakeListBSecondaryEntity;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.service.SvrMakeListBatchAppend;
import site.diteng.common.make.utils.ExtendBomImpl;
import site.diteng.common.make.utils.ManufactureTools;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartreplaceLogEntity;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.utils.MRPAutoLocker;

@Component
public class SvrMakeListBatchAppendImpl implements SvrMakeListBatchAppend {
    private static Logger log = LoggerFactory.getLogger(SvrMakeListBatchAppendImpl.class);

    /**
     * Requires TBNo_ and returns state 1 on success. A failed check either returns a dataset with
     * a message or throws. Either way it leaves before um.execute() and tx.commit() are reached,
     * so no stock changes are applied.
     */
    @DataValidate("TBNo_")
    @Override
    public DataSet execute(IHandle handle, DataRow headIn) {
        // The locker is keyed by MRPAutoLocker's simple name and the corp number plus "DA". The
        // lock itself is only requested further down, after the order number is checked.
        try (Locker locker = new Locker(MRPAutoLocker.class.getSimpleName(), handle.getCorpNo() + "DA")) {
            try (Transaction tx = new Transaction(handle)) {
                DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), !headIn.hasValue("TBNo_"));

                String ordNo = headIn.getString("TBNo_");
                List<Plugin_MakeList_batchAppend_execute> pluginsList = PluginFactory.getPlugins(handle,
                        Plugin_MakeList_batchAppend_execute.class);

                // Waits up to 3000 ms for the lock; on failure the locker's own message is thrown
                // as a validation error.
                if (!locker.requestLock("用料单用料展开", 3000)) {
                    throw new DataValidateException(locker.message());
                }

                EntityMany<Makelistb> openB = EntityMany.open(handle, Makelistb.class, ordNo);
                List<String> partCodes = new ArrayList<String>();
                // Collects the existing lines' part codes for checkManageNo. The whole rebuild is
                // refused as soon as any existing line has already been turned into a purchase.
                for (Makelistb makelistb : openB) {
                    partCodes.add(makelistb.getPartCode_());
                    if (makelistb.getPurStatus_() == Makelistb.PurStatusEnum.已转采购) {
                        return new DataSet().setMessage(Lang.as("此订单存在已转采购的用料明细，不允许重新进行BOM展开！"));
                    }
                }
                // The manage-number check runs only when the order already had material lines.
                if (!Utils.isEmpty(partCodes)) {
                    ManufactureTools.checkManageNo(handle, ordNo, partCodes);
                }

                String cwCode = DefaultCWCode.getString(handle);
                // 建构单据库存管理对象，以便生成MRP备货量
                UpdateManager um = new UpdateManager(handle);
                um.setBookMonth(new Datetime().getYearMonth());
                um.addBook(new StockTotalBook());

                // Reverses stock-up for every old line, dated today, in the default warehouse. For
                // example, a line needing 5 adds a plan quantity of -5. This is skipped when
                // fromDB is set, unless the corp option skipDeputeInventoryControl is on.
                if (!headIn.getBoolean("fromDB") || CorpConfig.skipDeputeInventoryControl(handle)) {
                    // 删除原有备货信息
                    for (Makelistb makelistb : openB) {
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(new FastDate());
                        data.setPartCode(makelistb.getPartCode_());
                        data.setCwCode(cwCode);
                        data.setPlanNum(makelistb.getNeedNum_() * -1);
                    }
                }
                // Deletion must come after the reversal loop, which still reads the old lines.
                // openB is then reused as the target that appendToList fills.
                openB.deleteAll();

                // 删除用料替代明细表
                EntityMany<MakeListBSecondaryEntity> makeSD = EntityMany.open(handle, MakeListBSecondaryEntity.class,
                        ordNo);
                makeSD.deleteAll();

                // 删除全部替代记录
                EntityMany<PartreplaceLogEntity> logs = EntityMany.open(handle, PartreplaceLogEntity.class,
                        String.valueOf(PartreplaceLogEntity.ReplaceType.采购.ordinal()), ordNo);
                logs.deleteAll();

                // An order with no body rows is rejected with a WorkingException.
                EntityMany<OrdBodyEntity> entityOD = EntityMany.open(handle, OrdBodyEntity.class, ordNo)
                        .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("生产订单编号%s不存在，请确认！"), ordNo)));

                // DB 单据中的商品汇总
                DataSet dbParts = new DataSet();
                // dbParts stays empty unless fromDB is set, and an empty dbParts means every line
                // is expanded with its own MakeNum_.
                if (headIn.getBoolean("fromDB")) {
                    dbParts = searchDbParts(handle, ordNo);
                }

                boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);

                // 历遍所有生产制令
                MysqlQuery dsH = new MysqlQuery(handle);
                // Caches the customer code per TBNo_, so OrdH is queried once per distinct order
                // number. An empty result is not treated as cached and is queried again.
                HashMap<String, String> hMap = new HashMap<>();
                DataSet dataSet = new DataSet();

                BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);

                // Rules per line: an unconfirmed line aborts with a message, ToMK_ 0 throws, ToMK_
                // 2 is handed to every plugin and skipped, and a zero MakeNum_ aborts.
                for (OrdBodyEntity item : entityOD) {
                    if (!item.getFinal_()) {
                        return new DataSet().setMessage(String.format(Lang.as("订单 %s 还未确认，不能执行此操作"), ordNo));
                    }
                    if (item.getToMK_() == 0) {
                        throw new DataValidateException(Lang.as("此订单还未全部排产完成，不允许生成用料表！"));
                    }
                    // toMK=2 时交由插件处理
                    if (item.getToMK_() == 2) {
                        for (Plugin_MakeList_batchAppend_execute plugin : pluginsList) {
                            plugin.execute_attachToMK2(handle, partList, item, enableMakelistbByIt, openB);
                        }
                        continue;
                    }

                    double makeNum = item.getMakeNum_();
                    if (makeNum == 0) {
                        return new DataSet().setMessage(Lang.as("生产制令数量不允许为零"));
                    }

                    // 读申请单号（订单）的出货客户编号
                    String cusCode = hMap.get(item.getTBNo_());
                    if (Utils.isEmpty(cusCode)) {
                        dsH.clear();
                        dsH.add("select CusCode_ from %s", "OrdH");
                        SqlWhere whereH = dsH.addWhere();
                        whereH.eq("CorpNo_", handle.getCorpNo());
                        whereH.eq("TBNo_", item.getTBNo_());
                        whereH.build();
                        dsH.openReadonly();
                        cusCode = dsH.getString("CusCode_");
                        hMap.put(item.getTBNo_(), cusCode);
                    }

                    // 若存在 DB 单据明细，则只展开其中有记录的商品，数量及客户取自该明细
                    if (!dbParts.eof()) {
                        // Lines whose part has no DB row are not expanded at all.
                        if (!dbParts.locate("PartCode_", item.getPartCode_())) {
                            continue;
                        }
                        makeNum = dbParts.getDouble("Num_");
                        cusCode = dbParts.getString("SupCode_");
                    }

                    // 取得BOM表记录
                    ExtendBomImpl extendBom = SpringBean.get(ExtendBomImpl.class);
                    extendBom.init(handle, item.getPartCode_());
                    extendBom.setFromDB(headIn.getBoolean("fromDB"));
                    extendBom.setEnableMakelistbByIt(enableMakelistbByIt);
                    DataSet cdsBOM = extendBom.open(cusCode);
                    // An empty BOM throws, naming the part's description and spec looked up
                    // through GetPartInfo.
                    if (cdsBOM.eof()) {
                        GetPartInfo part = new GetPartInfo(handle);
                        PartinfoEntity record = part.lookup(item.getPartCode_());
                        throw new DataValidateException(
                                String.format(Lang.as("商品[%s,%s]%s不存在相应的BOM表，请确认"), record.getDesc_(), record.getSpec_(), item.getPartCode_()));
                    } else {
                        // appendToList adds the new lines to openB, their stock entries to um and
                        // substitute details to makeSD. It also records rows in dataSet, whose
                        // partCode, useNum, makeNum, AssNum_ and BaseNum_ are read by the
                        // corp-specific block below. The order line is then marked done and
                        // posted.
                        extendBom.appendToList(openB, um, makeNum, cwCode, ordNo, dataSet, item.getIt_(), makeSD);
                        item.setStatus_(true);
                        item.post();
                    }
                }
                // 指定帐套需在用料备注中记录单位用量与制令数量
                if ("222019".equals(handle.getCorpNo()) || "194005".equals(handle.getCorpNo())) {
                    // Aggregates dataSet by partCode. makeNum is summed, while useNum, AssNum_ and
                    // BaseNum_ come from the first row of that part. For example, rows for part P
                    // with makeNum 10 and 5 give 15.
                    DataSet data = new DataSet();
                    dataSet.first();
                    while (dataSet.fetch()) {
                        if (data.locate("partCode", dataSet.getString("partCode"))) {
                            data.setValue("makeNum", dataSet.getDouble("makeNum") + data.getDouble("makeNum"));

                        } else {
                            data.append();
                            data.setValue("partCode", dataSet.getString("partCode"));
                            data.setValue("useNum", dataSet.getDouble("useNum"));
                            data.setValue("makeNum", dataSet.getDouble("makeNum"));
                            data.setValue("AssNum_", dataSet.getDouble("AssNum_"));
                            data.setValue("BaseNum_", dataSet.getDouble("BaseNum_"));
                        }

                    }
                    // Writes the remark as useNum, a backtick, then makeNum, each rounded to 4
                    // decimals. For 194005, a useNum that rounds to 0 is shown as AssNum_/BaseNum_
                    // instead.
                    openB.updateAll(item -> {
                        if (data.locate("partCode", item.getPartCode_())) {
                            String useNum = null;
                            if ("194005".equals(handle.getCorpNo())) {
                                useNum = Utils.roundTo(data.getDouble("useNum"), -4) == 0
                                        ? (data.getString("AssNum_") + "/" + data.getString("BaseNum_"))
                                        : String.valueOf(Utils.roundTo(data.getDouble("useNum"), -4));
                            } else {
                                useNum = String.valueOf(Utils.roundTo(data.getDouble("useNum"), -4));
                            }
                            item.setRemark_(useNum + "`" + String.valueOf(Utils.roundTo(data.getDouble("makeNum"), -4)));
                        }
                    });
                }
                // Applies both the reversals and the new stock-up entries inside the same
                // transaction, right before commit.
                um.execute();
                tx.commit();
            }
            return new DataSet().setState(1);
        } catch (DataException e) {
            // Any DataException from the lock, transaction or checks is logged and returned as the
            // dataset message instead of propagating.
            log.warn(e.getMessage(), e);
            return new DataSet().setMessage(e.getMessage());
        }
    }

    /**
     * Returns one row per part code. Num_ is summed over PurB lines whose ODNo_ is this order and
     * whose PurH header is a confirmed DB document of the caller's corp. SupCode_ is taken from
     * the header.
     */
    private DataSet searchDbParts(IHandle handle, String ordNo) throws DataException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.PartCode_,sum(b.Num_) as Num_,h.SupCode_ from %s h", "PurH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.eq("h.TB_", TBType.DB.name());
        where.eq("h.Final_", true);
        where.eq("b.ODNo_", ordNo);
        where.build();
        query.add("group by PartCode_");
        query.openReadonly();
        return query;
    }
}
