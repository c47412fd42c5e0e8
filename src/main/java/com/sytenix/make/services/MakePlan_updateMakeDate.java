/*
 * Sets the production due date MakeDate_ on the header of an existing, confirmed order after
 * checking that both order number and date are given. The date string is stored as supplied, and
 * every failed check stops by exception rather than by returning a message.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.tools.DataUpdateException;

/**
 * 修改生产交期
 */
public class MakePlan_updateMakeDate extends Handle {

    public MakePlan_updateMakeDate(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataValidateException, DataUpdateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("生产订单编号不允许为空！"), !headIn.hasValue("TBNo_"));
        String ordNo = headIn.getString("TBNo_");

        DataValidateException.stopRun(Lang.as("生产交期不允许为空！"), !headIn.hasValue("MakeDate_"));
        String makeDate = headIn.getString("MakeDate_");

        BuildQuery builder = new BuildQuery(this);
        builder.byField("CorpNo_", getCorpNo());
        builder.byField("TBNo_", ordNo);
        builder.add("select * from %s", "OrdH");
        MysqlQuery cdsTranH = builder.open();
        DataValidateException.stopRun(String.format(Lang.as("订单 %s 没有找到！"), ordNo), cdsTranH.eof());
        // The order type is not checked here, so any confirmed order found for this corporation
        // can have its date changed.
        DataValidateException.stopRun(String.format(Lang.as("订单 %s 未生效！"), ordNo), !cdsTranH.getBoolean("Final_"));

        cdsTranH.edit();
        cdsTranH.setValue("MakeDate_", makeDate);
        cdsTranH.post();
        return new DataSet().setState(1);
    }

}
