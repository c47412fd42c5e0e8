/*
 * Deletes the work plans listed in dataIn for one production order inside a transaction. Each
 * listed plan must exist for the order and must have no non-voided daily report and no valid
 * material requisition. For each deleted plan, the code releases its lot number when no other plan
 * of the order uses it and recomputes the order line PlanNum_. It also removes scan details when
 * dispatch scanning is on and clears the plan number from the planning table. After commit, one
 * IPQC queue entry is sent per deleted plan when automatic IPQC is enabled.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.make.entity.MakePlanEntity;
import com.sytenix.make.entity.WorkPlanLotNoEntity;
import com.sytenix.qc.QcCommon;
import com.sytenix.qc.queue.GenerateQCData;
import com.sytenix.qc.queue.QueueGenerateQC;
import com.sytenix.stock.entity.WPProcDetailEntity;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.make.other.TranMKStore;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

public class WorkPlan_delete extends Handle {

    public WorkPlan_delete(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataException {

        DataRow headIn = dataIn.head();
        // OrdNo_ in the head is required; each detail row supplies a TBNo_ to delete.
        DataValidateException.stopRun(Lang.as("生产订单号不允许为空！"), !headIn.hasValue("OrdNo_"));
        String ordNo = headIn.getString("OrdNo_");

        MysqlQuery dsPlan = new MysqlQuery(this);
        dsPlan.add("select * from %s", "WorkPlan");
        dsPlan.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_", ordNo).build();
        // All plans of the order are loaded once, so locate can find each listed plan and
        // deleteLotNo can count shared lots.
        dsPlan.open();

        TranMKStore store = SpringBean.get(TranMKStore.class);
        store.setSession(this.getSession());
        store.open(ordNo);

        MysqlQuery cdsOrdH = store.getQuery(0);
        MysqlQuery cdsOrdB = store.getQuery(1);
        // Query 0 of the store is the order head and query 1 its lines; a missing head stops the
        // run before any deletion.
        DataValidateException.stopRun(String.format(Lang.as("没有找到生产订单：%s"), ordNo), cdsOrdH.eof());

        // 用于IPQC快检的数据
        List<DataRow> queueData = new ArrayList<>();

        // 是否启用派工扫码
        boolean isScanWP = EnableScanWPQRCode.isOn(this);

        // Any exception thrown in the loop skips commit, so the plans are deleted together or not
        // at all.
        try (Transaction tx = new Transaction(this)) {
            for (DataRow rs : dataIn) {
                String tbNo = rs.getString("TBNo_");
                // locate also moves dsPlan to that plan, which the steps below read and delete.
                if (!dsPlan.locate("TBNo_", tbNo))
                    throw new DataValidateException(String.format(Lang.as("找不到派工单号 %s"), tbNo));

                MysqlQuery proDay = new MysqlQuery(this);
                proDay.add("select b.*,h.TBDate_,h.Status_");
                proDay.add("from %s h", "ProDayH");
                proDay.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
                proDay.addWhere().eq("h.CorpNo_", this.getCorpNo()).neq("h.Status_", -1).eq("b.WPNo_", tbNo).build();
                // Daily reports with status -1 are voided and do not block deletion.
                proDay.openReadonly();
                // 存在未作废的报工单时不允许删除
                if (proDay.size() > 0)
                    throw new DataValidateException(String.format(Lang.as("派工单 %s 存在报工单，不允许删除！"), tbNo));

                MysqlQuery dsBA = new MysqlQuery(this);
                dsBA.add("select distinct(h.TBNo_) from %s b", "TranC2B");
                dsBA.add("inner join %s h", "TranC2H");
                dsBA.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
                // Requisitions with status greater than -1 for this order and plan block deletion.
                dsBA.addWhere()
                        .eq("b.CorpNo_", this.getCorpNo())
                        .gt("h.Status_", -1)
                        .eq("b.OrdNo_", ordNo)
                        .eq("b.WKNo_", tbNo)
                        .build();
                dsBA.open();

                // Requisition numbers are joined with commas, for example "C01,C02", in the error
                // message.
                if (dsBA.size() > 0) {
                    StringBuffer errorMsg = new StringBuffer();
                    dsBA.first();
                    while (dsBA.fetch()) {
                        if (errorMsg.length() > 0)
                            errorMsg.append(",");
                        errorMsg.append(dsBA.getString("TBNo_"));
                    }

                    throw new DataValidateException(
                            String.format(Lang.as("派工单 %s 存在有效的领料单 %s 不允许删除！"), dsPlan.getString("TBNo_"),
                                    errorMsg.toString()));
                }

                // The plan number and order line are read before the row is deleted.
                String wpNo = dsPlan.getString("TBNo_");
                int ordIt = dsPlan.getInt("OrdIt_");

                // This must run before the delete, because deleteLotNo counts the current row
                // among the plans sharing the lot.
                deleteLotNo(this, dsPlan);

                dsPlan.delete();

                // The order line must be located so its planned quantity can be recomputed.
                if (!cdsOrdB.locate("It_", ordIt))
                    throw new DataValidateException(String.format(Lang.as("订序 %s 没有找到！"), ordIt));

                // 修改订单计划数
                MysqlQuery query14 = new MysqlQuery(this);
                // Plans are summed per procedure and the largest sum becomes PlanNum_; for example
                // procedure totals of 100 and 80 give 100, and no remaining plans give 0.
                query14.add("select sum(Num_) as PlanNum_ from %s", "WorkPlan");
                query14.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_", cdsOrdB.getString("TBNo_"))
                        .eq("OrdIt_", cdsOrdB.getInt("It_")).build();
                query14.add("group by ProcCode_");
                query14.open();

                double planNum = query14.open().records().stream().mapToDouble(item -> item.getDouble("PlanNum_"))
                        .max().orElse(0);
                cdsOrdB.edit();
                cdsOrdB.setValue("PlanNum_", planNum);
                cdsOrdB.post();

                // Scan details keyed by the plan number exist only when dispatch scanning is
                // enabled.
                if (isScanWP)
                    EntityMany.open(this, WPProcDetailEntity.class, wpNo).deleteAll();

                // Each queue row records part, customer, document type MK and the deleted plan
                // number as source.
                queueData.add(DataRow.of("part_code_", cdsOrdB.getString("PartCode_"), "obj_code_",
                        cdsOrdH.getString("CusCode_"), "tb_", TBType.MK.name(), "src_no_", tbNo));

                // 派工单删除时清空企划排产表里写好的派工单号
                EntityOne.open(this, MakePlanEntity.class, where -> where.eq("work_no_", tbNo)).update(item -> {
                    // The planning row that held this plan number gets an empty plan number.
                    item.setWork_no_("");
                });
            }

            // Saving the store writes the edited order lines inside the same transaction.
            store.save();
            tx.commit();
        }

        // 启用IPQC时使用
        if (QcCommon.autoSubmissionIPQC(this) && QcCommon.isEnabled(this)) {
            // IPQC entries are queued only after commit, so only deletions that succeeded are
            // sent.
            QueueGenerateQC queue = SpringBean.get(QueueGenerateQC.class);
            for (DataRow dataRow : queueData) {
                GenerateQCData data = new GenerateQCData();
                data.setDataIn(List.of(dataRow));
                data.setType(QCCheckRegisterHEntity.QCCheckRegisterType.派工检验);
                data.setStatus(-1);
                queue.appendToLocal(this, data);
            }
        }

        // The result carries only state 1.
        return new DataSet().setState(1);
    }

    /**
     * Deletes the lot record for the current plan's order, order line and lot number when that
     * plan is the only row in dsPlan using them.
     */
    private void deleteLotNo(IHandle handle, MysqlQuery dsPlan) {
        String ordNo = dsPlan.getString("OrdNo_");
        String ordIt = dsPlan.getString("OrdIt_");
        String lotNo = dsPlan.getString("LotNo_");

        // 判断是否还有相同的批次记录，有的话不删除
        long count = dsPlan.records().stream().filter(item -> String.join("-", ordNo, ordIt, lotNo).equals(
                String.join("-", item.getString("OrdNo_"), item.getString("OrdIt_"), item.getString("LotNo_")))).count();
        // A count of 1 means only the plan being deleted uses this lot; a count of 2 or more
        // leaves the lot record in place.
        if (count == 1)
            EntityOne.open(handle, WorkPlanLotNoEntity.class, ordNo, ordIt, lotNo).delete();
    }
}
