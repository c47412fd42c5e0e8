/*
 * Updates one work plan row, found by company and upper-cased number, from the request head, then
 * recalculates the planned quantity on its order line. execute first loads the WorkPlan row and,
 * through the order store, the order head and body. A missing plan or order line returns a
 * message-only DataSet from fail, while a missing order head stops with a validation error. The
 * edit, the per-process regrouping and the store save share one transaction, so the order line's
 * PlanNum_ already counts the edited row. Success returns state 1.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.make.other.TranMKStore;

/**
 * 修改派工单
 *
 */
public class WorkPlan_modify extends Handle {

    public WorkPlan_modify(IHandle handle) {
        super(handle);
    }

    /**
     * Builds a message-only result with no state set; String.format runs only when items are
     * given, so a plain message containing % is left as written.
     */
    public DataSet fail(String str, Object... items) {
        DataSet dataOut = new DataSet();
        if (items.length > 0)
            dataOut.setMessage(String.format(str, items));
        else
            dataOut.setMessage(str);
        return dataOut;
    }

    public DataSet execute(DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();

        DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), !headIn.hasValue("TBNo_"));
        // The number is upper-cased before the lookup and is used in that form in the not-found
        // message.
        String TBNo = headIn.getString("TBNo_").toUpperCase();
        MysqlQuery work = new MysqlQuery(this);
        work.add("select * from %s", "WorkPlan");
        work.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", TBNo).build();
        work.open();
        if (work.eof())
            return fail(Lang.as("派工单 %s 没有找到，或其内容为空！"), TBNo);
        // The plan's order number and line choose the order the store opens and the body line that
        // later receives PlanNum_.
        String OrdNo = work.getString("OrdNo_");
        int OrdIt = work.getInt("OrdIt_");
        TranMKStore store = SpringBean.get(TranMKStore.class);
        store.setSession(this.getSession());
        store.open(OrdNo);
        MysqlQuery cdsOrdH = store.getQuery(0);
        MysqlQuery cdsOrdB = store.getQuery(1);
        DataValidateException.stopRun(String.format(Lang.as("没有找到生产订单：%s"), OrdNo), cdsOrdH.eof());
        // locate leaves cdsOrdB positioned on the line, and the later reads of TBNo_ and It_ and
        // the edit depend on that position.
        if (!cdsOrdB.locate("It_", OrdIt))
            return fail(Lang.as("订单项 %s-%s 没有找到，或其内容为空！"), OrdNo, OrdIt);

        try (Transaction tx = new Transaction(this)) {
            work.edit();
            work.setValue("Num_", headIn.getDouble("Num_")); // 派工数量
            work.setValue("TBDate_", headIn.getFastDate("TBDate_")); // 制作日期
            work.setValue("DeptCode_", headIn.getString("DeptCode_")); // 派工部门
            work.setValue("ProcCode_", headIn.getString("ProcCode_")); // 派工流程代码
            // The remark is read from WPRemark, the alias the search service gives to Remark_.
            work.setValue("Remark_", headIn.getString("WPRemark"));// 补充说明
            work.post();

            // 校正派工数量
            MysqlQuery planQuery = new MysqlQuery(this);
            // Sums planned quantity per process over the whole order line, including the row just
            // posted; e.g. process A with plans of 30 and 20 and process B with 40 give 50 and 40.
            planQuery.add("select ProcCode_,sum(Num_) as PlanNum_ from %s", "WorkPlan");
            planQuery.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_", cdsOrdB.getString("TBNo_"))
                    .eq("OrdIt_", cdsOrdB.getInt("It_"))
                    .build();
            planQuery.add("group by ProcCode_");
            planQuery.open();
            // PlanNum_ takes the largest per-process sum, so 50 and 40 give 50; with no rows it
            // becomes 0.
            double maxNum = planQuery.records().stream().mapToDouble(item -> item.getDouble("PlanNum_")).max().orElse(0);
            cdsOrdB.edit();
            cdsOrdB.setValue("PlanNum_", maxNum);
            cdsOrdB.post();
            // save writes the edited body line back before the commit.
            store.save();
            tx.commit();
            return new DataSet().setState(1);
        }
    }

}
