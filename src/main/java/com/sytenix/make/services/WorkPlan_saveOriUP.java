/*
 * Applies a batch of edits to existing work plan rows, one input record per plan number given in
 * WKNo_. For each record it reloads the WorkPlan row, always overwrites remark and planned worker,
 * sets unit price and date only when supplied, and writes three more fields only when the customer
 * plugin is enabled. Numbers with no matching row are skipped without error. A supplied MakeDate_
 * is written to the order head the plan points to. Returns state 1 after every record is
 * processed.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import site.diteng.common.admin.config.CustomerList;

public class WorkPlan_saveOriUP extends Handle {

    public WorkPlan_saveOriUP(IHandle session) {
        super(session);
    }

    public DataSet execute(DataSet dataIn) throws DataValidateException {
        // An empty input stops with a validation error before any query runs.
        DataValidateException.stopRun(Lang.as("更新数据不允许为空"), dataIn.eof());

        MysqlQuery ds = new MysqlQuery(this);
        for (dataIn.first(); dataIn.fetch(); ) {
            // The query object is reused across records, so clear drops the previous record's SQL
            // before the new select is built.
            ds.clear();
            ds.add("select * from %s", "WorkPlan");
            ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", dataIn.getString("WKNo_")).build();
            ds.open();

            if (!ds.eof()) {
                ds.edit();
                // OriUP_ and WKDate_ change only when present, while Remark_ and PlanWorker_ are
                // written from every record, even when empty.
                if (dataIn.current().hasValue("OriUP_"))
                    ds.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                ds.setValue("Remark_", dataIn.getString("Remark_"));
                if (dataIn.current().hasValue("WKDate_"))
                    ds.setValue("TBDate_", dataIn.getFastDate("WKDate_"));
                ds.setValue("PlanWorker_", dataIn.getString("PlanWorker_"));
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    ds.setValue("PlanCar_", dataIn.getString("PlanCar_"));
                    ds.setValue("Carpenter_", dataIn.getString("Carpenter_"));
                    ds.setValue("Tailor_", dataIn.getString("Tailor_"));
                }
                ds.post();
                // 修改订单的生产排期日
                if (dataIn.current().hasValue("MakeDate_")) {
                    // The order number is read from the plan row just posted, not from the input
                    // record.
                    String ordNo = ds.getString("OrdNo_");

                    // The order head is updated by a direct SQL statement rather than through the
                    // query's edit buffer.
                    BatchScript bs = new BatchScript(this);
                    bs.add("update %s set MakeDate_='%s' where CorpNo_='%s' and TBNo_='%s'",
                            "OrdH", dataIn.getFastDate("MakeDate_"), this.getCorpNo(), ordNo);
                    bs.exec();
                }
            }
        }
        return new DataSet().setState(1);
    }
}
