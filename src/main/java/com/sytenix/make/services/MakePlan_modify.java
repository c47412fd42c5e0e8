/*
 * Changes the scheduling state (ToMK_) and scheduled quantity (MakeNum_) of lines on a confirmed
 * sales order, then derives the header's ToMK_ from its lines. execute loads the OrdH header and
 * OrdB lines and walks the input rows against those lines inside one transaction. MRP stock
 * changes are queued in an UpdateManager and applied by um.execute() before commit. Optional
 * Plugin_MakePlan_modify_execute plugins are told when a line is scheduled or unscheduled. After
 * commit, a changed header state triggers the U9 sync plugin, and the affected lines are passed to
 * CallCreateMakePlan to create or delete make plans.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.service.CallCreateMakePlan;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

public class MakePlan_modify extends Handle {

    public MakePlan_modify(IHandle handle) {
        super(handle);
    }

    /**
     * Returns a message-only DataSet with no state set, which tells it apart from the state-1
     * success result at the end of execute; arguments, when given, fill the %s slots of the
     * message.
     */
    public DataSet fail(String met, Object... args) {
        DataSet dataOut = new DataSet();
        if (args.length > 0) {
            dataOut.setMessage(String.format(met, args));
        } else {
            dataOut.setMessage(met);
        }
        return dataOut;
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        Optional<Plugin_MakePlan_modify_execute> plugins = PluginFactory.getPlugin(this, Plugin_MakePlan_modify_execute.class);

        DataRow headIn = dataIn.head();
        String ordNo = headIn.getString("TBNo_");
        // A blank order number stops the run with an exception; ordNo is read first but is not
        // used before this check.
        DataValidateException.stopRun(Lang.as("生产订单编号不允许为空！"), !headIn.hasValue("TBNo_"));

        BuildQuery headBuilder = new BuildQuery(this);
        headBuilder.byField("CorpNo_", getCorpNo());
        headBuilder.byField("TBNo_", ordNo);
        headBuilder.add("select * from %s", "OrdH");
        MysqlQuery cdsTranH = headBuilder.open();
        // Only an existing, confirmed (Final_) order of type OD may be changed; each of these
        // failures is returned as a message rather than thrown.
        if (cdsTranH.eof()) {
            return fail(Lang.as("订单 %s 没有找到！"), ordNo);
        }
        if (!cdsTranH.getBoolean("Final_")) {
            return fail(Lang.as("订单 %s 未生效！"), ordNo);
        }
        if (!TBType.OD.name().equals(cdsTranH.getString("TB_"))) {
            return fail(Lang.as("仅允许修改销售订单的制令数量！"));
        }

        // 判断之前的转MK标识，后面使用，通过判断前后的标识是否发生变化，决定是否同步
        int oldToMk = cdsTranH.getInt("ToMK_");

        BuildQuery bodyBuilder = new BuildQuery(this);
        bodyBuilder.byField("CorpNo_", getCorpNo());
        bodyBuilder.byField("TBNo_", ordNo);
        bodyBuilder.add("select * from %s", "OrdB");
        MysqlQuery cdsTranB = bodyBuilder.open();
        // An order with no lines is rejected before any edit is made.
        if (cdsTranB.eof()) {
            return fail(Lang.as("订单 %s 内容为空！"), ordNo);
        }

        /* 处理生产完成的特注品号 */
        while (cdsTranB.fetch()) {
            // Lines with a negative UPControl_ are set to ToMK_ 2 (no scheduling needed), and this
            // happens before the transaction below is opened.
            if (cdsTranB.getInt("UPControl_") < 0) {
                cdsTranB.edit();
                cdsTranB.setValue("ToMK_", 2);
                cdsTranB.post();
            }
        }

        /* 处理采购明细 */
        EntityMany<Makelistb> makeList = EntityMany.open(this, Makelistb.class, ordNo);
        // Purchase details linked to the order, grouped by purchase status; they are used only
        // when a scheduled line is reverted, and the map is emptied once they are deleted.
        Map<Makelistb.PurStatusEnum, List<Makelistb>> makeMap = makeList.stream().collect(
                Collectors.groupingBy(Makelistb::getPurStatus_));

        // Rights for make.plan.manage; isFinish() is checked only when a line is being scheduled.
        PassportRecord passport = new PassportRecord(this, "make.plan.manage");
        try (Transaction tx = new Transaction(this)) {
            UpdateManager um = new UpdateManager(this);
            // Stock books post to the month of the order date, not the current month.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());

            um.addBook(new StockTotalBook());

            // Rewinds the input so that fetch visits every row from the first; each row names an
            // order line by It_.
            dataIn.first();
            cdsTranB.first();
            while (dataIn.fetch()) {
                DataRow item = dataIn.current();
                int ordIt = item.getInt("It_");

                DataValidateException.stopRun(Lang.as("生产订单序号不允许为空！"), !item.hasValue("It_"));

                if (!cdsTranB.locate("It_", ordIt)) {
                    return fail(Lang.as("订单 %s-%s 没有找到！"), ordNo, ordIt);
                }

                // A finished line (Finish_ 2) or fully made line (MKFinish_ 2) ignores the
                // requested change, and no MRP entry is queued for it.
                if (cdsTranB.getInt("Finish_") == 2 || cdsTranB.getInt("MKFinish_") == 2) {
                    // 已完成的明细，标记为无需排产并清空制令数
                    cdsTranB.edit();
                    cdsTranB.setValue("ToMK_", 2);
                    cdsTranB.setValue("MakeNum_", 0);
                    cdsTranB.post();
                    continue;
                }

                // num is the change in MakeNum_ sent to the MRP book; when the row carries no
                // ToMK_ it stays 0 and the line is only posted.
                double num = 0.0;
                cdsTranB.edit();
                if (item.exists("ToMK_")) {
                    int curStatus = cdsTranB.getInt("ToMK_");
                    int newStatus = item.getInt("ToMK_");
                    // A target of 0 or 2 reverts the line or marks it as not needing scheduling, a
                    // target of 1 schedules it, and any other value is refused.
                    if (!(newStatus == 0 || newStatus == 2)) {
                        if (newStatus != 1) {
                            return fail(Lang.as("不允许把状态由 %s 改为 %s"), curStatus, newStatus);
                        }
                        // 排产
                        if (!passport.isFinish()) {
                            return fail(Lang.as("您没有订单排产的权限，无法排产"));
                        }
                        // A line already carrying MK numbers (MKNos_ not empty) cannot be
                        // scheduled again.
                        DataValidateException.stopRun(String.format(Lang.as("订单 %s-%s 已转MK单进行批次排产，不需要再进行排产！"), ordNo, ordIt),
                                !"".equals(cdsTranB.getString("MKNos_")));
                        // If MRP was disabled for this line, its open quantity is put back into
                        // MRP demand and the flag is cleared; for example, Num_ 100 and OutNum_ 30
                        // add an order quantity of 70.
                        if (cdsTranB.getBoolean("MRPDisable_")) {
                            MrpNumStockData mrpData = um.add(new MrpNumStockData());
                            mrpData.setDate(cdsTranH.getFastDate("TBDate_"));
                            mrpData.setPartCode(cdsTranB.getString("PartCode_"));
                            mrpData.setCwCode(cdsTranB.getString("CWCode_"));
                            mrpData.setOrdNum(cdsTranB.getDouble("Num_") - cdsTranB.getDouble("OutNum_"));
                            cdsTranB.setValue("MRPDisable_", false);
                        }

                        // Keeps the state from before this change so the rule below can be
                        // enforced.
                        int toMK = cdsTranB.getInt("ToMK_");

                        // 更改MakeNum到明细
                        cdsTranB.setValue("ToMK_", newStatus);
                        // Example: a previous MakeNum_ of 40 and a request of 60 give num 20,
                        // while a request of 0 gives num -40 and marks the line ToMK_ 2.
                        if (item.hasValue("MakeNum_")) {
                            // 指定制令数，修改
                            double makeNum = item.getDouble("MakeNum_");
                            // 计算变化后的制令数与变化前的制令数的差额
                            num = makeNum - cdsTranB.getDouble("MakeNum_");
                            DataValidateException.stopRun(Lang.as("制令数据不允许小于零"), makeNum < 0);
                            cdsTranB.setValue("MakeNum_", makeNum);
                            if (makeNum == 0.0) {
                                cdsTranB.setValue("ToMK_", 2);
                            }
                        } else {
                            // 未指定，则使用剩余未排产数
                            num = cdsTranB.getDouble("Num_") - cdsTranB.getDouble("MakeNum_");
                            // Without a requested quantity the whole Num_ is scheduled; with Num_
                            // 100 and MakeNum_ 40, num is 60.
                            cdsTranB.setValue("MakeNum_", cdsTranB.getDouble("Num_"));
                        }

                        // A line that was already scheduled (ToMK_ 1) may be sent again only with
                        // an unchanged quantity, that is, num 0.
                        DataValidateException.stopRun(
                                String.format(Lang.as("订单 %s-%s 已排产状态不允许变更制令数量！"), ordNo, ordIt),
                                (toMK == 1) && (num != 0));

                        // 排产时，做对应处理
                        plugins.ifPresent(items -> items.execute_setMakeNum(this, cdsTranB.current()));
                    } else {
                        // Reverting a scheduled line is stopped if a confirmed requisition exists
                        // for it, and is refused if any linked purchase detail has already been
                        // turned into a purchase.
                        if (curStatus == 1) {
                            // 检查是否存在有效的申购单
                            checkExistsNA(ordNo, ordIt);

                            if (!makeMap.isEmpty()) {
                                // 检查已转采购
                                if (!Utils.isEmpty(makeMap.get(Makelistb.PurStatusEnum.已转采购))) {
                                    return fail(Lang.as("订单 %s 已存在转采购的明细，不允许修改排产状态"), ordNo);
                                }

                                List<Makelistb> waitList = makeMap.get(Makelistb.PurStatusEnum.待转采购);
                                List<Makelistb> noNeedList = makeMap.get(Makelistb.PurStatusEnum.无需采购);
                                // Pending and no-purchase-needed details are taken back out of
                                // planned MRP quantity (negative NeedNum_) in the default
                                // warehouse, dated today, and then all linked details are deleted;
                                // because makeMap is then emptied, this runs at most once per
                                // call.
                                if (!Utils.isEmpty(waitList)) {
                                    String cwCode = DefaultCWCode.getString(this);
                                    if (!Utils.isEmpty(noNeedList)) {
                                        waitList.addAll(noNeedList);
                                    }
                                    waitList.forEach(entity -> {
                                        MrpNumStockData waitData = um.add(new MrpNumStockData());
                                        waitData.setDate(new FastDate());
                                        waitData.setPartCode(entity.getPartCode_());
                                        waitData.setCwCode(cwCode);
                                        waitData.setPlanNum(entity.getNeedNum_() * -1);
                                    });
                                    // 删除关联的采购明细
                                    makeList.deleteAll();
                                    makeMap.clear();
                                }
                            }
                        }

                        // 各组件扩展时，使用如下函数减少MakeNum
                        plugins.ifPresent(items -> items.execute_subMakeNum(this, cdsTranB.current()));

                        // 反排产：扣减原有制令数
                        num = -cdsTranB.getDouble("MakeNum_");

                        // When reverting, the whole old MakeNum_ is withdrawn (40 gives num -40)
                        // and the line is reset to 0 with its new state.
                        cdsTranB.setValue("ToMK_", newStatus);
                        cdsTranB.setValue("MakeNum_", 0);
                    }
                }
                // Queues the MakeNum_ change for the line's part and warehouse at the order date;
                // a row without ToMK_ queues num 0.
                if (TBType.OD.name().equals(cdsTranH.getString("TB_"))) {
                    if (cdsTranB.getDouble("MakeNum_") >= 0) {
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("TBDate_"));
                        data.setCwCode(cdsTranB.getString("CWCode_"));
                        data.setPartCode(cdsTranB.getString("PartCode_"));
                        data.setMakeNum(num);
                    }
                }
                // Posts the line edit that was opened before the state branches, including rows
                // that carried no ToMK_.
                cdsTranB.post();
            }

            // 提交受影响的数据
            um.execute();

            // The department code is changed only when the head supplies one.
            if (headIn.hasValue("DeptCode_")) {
                cdsTranH.edit();
                cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
                cdsTranH.post();
            }

            // The header state is counted over all lines, not only the edited ones: any 0 gives 0,
            // otherwise any 1 gives 1, otherwise 2; for example, line states 1, 2, 2 give 1.
            CountRecord count = new CountRecord(cdsTranB).run(record -> record.getString("ToMK_"));
            if (count.getCount("0") > 0) {
                // 如果有一个明细不转mk，则整单也不转mk
                cdsTranH.edit();
                cdsTranH.setValue("ToMK_", 0);
                cdsTranH.post();
            } else if (count.getCount("1") > 0) {
                // 如果有任何明细转mk，则整单也转mk
                cdsTranH.edit();
                cdsTranH.setValue("ToMK_", 1);
                cdsTranH.post();
            } else {
                // 真正的排产完成
                cdsTranH.edit();
                cdsTranH.setValue("ToMK_", 2);
                cdsTranH.post();
            }

            // Commits before the U9 sync and make-plan events, which run after the transaction.
            tx.commit();
        }

        // 处理同步U9逻辑
        String tb = cdsTranH.getString("TB_");
        int toMK = cdsTranH.getInt("ToMK_");
        // U9 is notified only when the header state changed; state 1 sends 1, and states 0 and 2
        // send 0.
        if (TBType.OD.name().equals(tb) && (oldToMk != toMK)) {
            PluginFactory.getPlugin(this, Plugin_SearchU9.class).ifPresent(item -> {
                if (toMK == 1) {
                    item.syncToU9(this, TBType.MK.name(), ordNo, 1);
                } else {
                    item.syncToU9(this, TBType.MK.name(), ordNo, 0);
                }
            });
        }

        CallCreateMakePlan bean = SpringBean.get(CallCreateMakePlan.class);
        // 抛出事件供各排程插件处理是否排产
        DataSet dataCreate = new DataSet();
        DataSet dataDelete = new DataSet();
        dataIn.first();
        // Events follow the input rows: ToMK_ 1 asks for creation and an explicit ToMK_ 0 asks for
        // deletion, and the exists check keeps rows without ToMK_, which read as 0, out of
        // deletion.
        while (dataIn.fetch()) {
            int toMKB = dataIn.getInt("ToMK_");
            int ordIt = dataIn.getInt("It_");
            if (toMKB == 1) {
                if (cdsTranB.locate("It_", ordIt)) {
                    dataCreate.append().setValue("TBNo_", ordNo).setValue("It_", ordIt);
                }
            } else if (toMKB == 0 && dataIn.current().exists("ToMK_")) {
                if (cdsTranB.locate("It_", ordIt)) {
                    dataDelete.append().setValue("TBNo_", ordNo).setValue("It_", ordIt);
                }
            }
        }
        // Each bean call is made only when it has rows to process.
        if (!dataCreate.eof()) {
            bean.create(this, dataCreate);
        }
        if (!dataDelete.eof()) {
            bean.deleteMakePlan(this, dataDelete);
        }
        return new DataSet().setState(1);
    }

    /**
     * 抛出异常：检查申购单
     *
     * @param tbNo  订单号
     * @param ordIt 订单序号
     * @throws DataException
     */
    private void checkExistsNA(String tbNo, int ordIt) throws DataException {
        // 判断是否存在一张有效的申购单
        BuildQuery builder = new BuildQuery(this);
        builder.byField("corp_no_", getCorpNo());
        builder.byField("mk_no_", tbNo);
        builder.byField("mk_it_", ordIt);
        builder.byField("final_", true);
        builder.add("select tb_no_ from %s", "tran_na_b");
        MysqlQuery ds = builder.openReadonly();
        // A confirmed requisition line for this order line blocks the revert by throwing, unlike
        // the returned failures in execute, and the message names the first requisition number
        // found.
        if (!ds.eof()) {
            throw new DataQueryException("此订单 %s-%s 存在有效的批次申购单 %s，不允许撤销！", tbNo, ordIt, ds.getString("tb_no_"));
        }
    }

    /**
     * Extension point found through PluginFactory; execute calls execute_setMakeNum after a line's
     * new MakeNum_ is set, and execute_subMakeNum before the old MakeNum_ is zeroed, both with the
     * line's current row.
     */
    public interface Plugin_MakePlan_modify_execute extends Plugin {

        // 当修改MakeNum时，执行扣减MakeNum旧值
        void execute_subMakeNum(IHandle handle, DataRow ordData);

        // 排产时，按新的MakeNum执行处理
        void execute_setMakeNum(IHandle handle, DataRow ordData);
    }
}
