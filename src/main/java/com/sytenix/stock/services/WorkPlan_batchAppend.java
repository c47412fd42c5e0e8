/*
 * Plans every line of one production order at once. The order number comes from the head, each
 * order line's still-unplanned quantity is worked out, and a plan is appended for each line that
 * has a positive quantity. The new plan numbers are collected as the output rows. The whole batch
 * runs in one transaction that is committed only after the order is updated, and the QC notice is
 * sent after that transaction closes.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;

/**
 * Gives every line of a production order a work plan for the quantity it still has to plan
 * (MakeNum_ - PlanNum_ + BackNum_). The head carries OrdNo_, DeptCode_ and TBDate_.
 */
public class WorkPlan_batchAppend extends WorkPlan_append {

    public WorkPlan_batchAppend(IHandle handle) {
        super(handle);
    }

    @Override
    public DataSet execute(DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), Utils.isEmpty(ordNo));
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsOrdH = openOrdH(ordNo);
            MysqlQuery cdsOrdB = new MysqlQuery(this);
            cdsOrdB.add("select It_,MakeNum_,PlanNum_,BackNum_ from %s", "OrdB");
            cdsOrdB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ordNo).build();
            cdsOrdB.add("order by It_");
            cdsOrdB.openReadonly();
            while (cdsOrdB.fetch()) {
                // Rounding to 4 decimals keeps float noise from leaving a tiny positive rest. For
                // example, MakeNum_ 10, PlanNum_ 6 and BackNum_ 1 give 5, and PlanNum_ 10 with
                // BackNum_ 0 gives 0, so that line is skipped.
                double num = Utils.roundTo(cdsOrdB.getDouble("MakeNum_") - cdsOrdB.getDouble("PlanNum_")
                        + cdsOrdB.getDouble("BackNum_"), -4);
                if (num <= 0)
                    continue;
                String wkNo = append(cdsOrdH, cdsOrdB.getInt("It_"), headIn.getString("DeptCode_"),
                        headIn.getFastDate("TBDate_"), num);
                dataOut.append().setValue("TBNo_", wkNo);
            }
            // This throws inside the transaction block when every line was skipped, so the commit
            // is never reached and sendQC never runs.
            DataValidateException.stopRun(Lang.as("该订单没有需要派工的明细！"), dataOut.size() == 0);
            updateToWK(ordNo);
            tx.commit();
        }
        // It is called after the try block, so it runs only once the commit has succeeded.
        sendQC();
        return dataOut.setOk();
    }
}
