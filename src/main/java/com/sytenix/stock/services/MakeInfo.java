package com.sytenix.stock.services;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Quantities of one order line (OrdB) for the production screens: what is to be made, what came
 * into stock, and what the confirmed work reports of a process turned out.
 */
public class MakeInfo extends Handle {

    public MakeInfo(IHandle handle) {
        super(handle);
    }

    /** The quantity to make of order line ordNo-ordIt; 0 when the line is not found. */
    public double getMakeNum(String ordNo, int ordIt) {
        return getOrdField(ordNo, ordIt, "MakeNum_");
    }

    /** The quantity of order line ordNo-ordIt already taken into stock. */
    public double getInNum(String ordNo, int ordIt) {
        return getOrdField(ordNo, ordIt, "InNum_");
    }

    /**
     * The output of the confirmed work reports of order line ordNo-ordIt; with a process code, of
     * that process only.
     */
    public double getOPEffectNum(String ordNo, int ordIt, String procCode) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select sum(b.OutNum_) as OutNum_ from %s b", "ProDayB");
        var where = query.addWhere()
                .eq("b.CorpNo_", getCorpNo())
                .eq("b.OrdNo_", ordNo)
                .eq("b.OrdIt_", ordIt)
                .eq("b.Final_", true);
        if (!Utils.isEmpty(procCode))
            where.eq("b.ProcCode_", procCode);
        where.build();
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("OutNum_");
    }

    private double getOrdField(String ordNo, int ordIt, String field) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select %s from %s", field, "OrdB");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ordNo).eq("It_", ordIt).build();
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble(field);
    }
}
