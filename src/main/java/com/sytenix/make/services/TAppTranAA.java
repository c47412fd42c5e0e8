package com.sytenix.make.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.exception.TBNoNotFindException;

/**
 * Outsourcing receipts (委外入库单, AA) in TranA2H/TranA2B, and the quantities their confirmation
 * carries back to the purchase lines (PurB) and the production orders (OrdB, OrdH).
 */
@Component
@Scope("prototype")
public class TAppTranAA extends CustomService {

    /** Opens head and lines of receipt tbNo for editing; a missing head throws. */
    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "TranA2H");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        cdsTranB.clear();
        cdsTranB.add("select * from %s", "TranA2B");
        cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.add("order by It_");
        cdsTranB.open();
    }

    /**
     * Marks the supplier's delivery note bcNo (TranB1H of the supplier's own account, supinfo's
     * VineCorp_) as received or not. Suppliers without an account here are left alone.
     */
    public void UpdateSupBC(String supCode, String bcNo, boolean received) {
        MysqlQuery cdsSup = new MysqlQuery(this);
        cdsSup.add("select VineCorp_ from %s", "supinfo");
        cdsSup.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", supCode).build();
        cdsSup.openReadonly();
        if (cdsSup.eof() || Utils.isEmpty(cdsSup.getString("VineCorp_")))
            return;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranB1H");
        ds.addWhere().eq("CorpNo_", cdsSup.getString("VineCorp_")).eq("TBNo_", bcNo).build();
        ds.open();
        if (ds.eof())
            return;
        ds.edit();
        ds.setValue("Received_", received);
        ds.post();
    }

    /** Marks production notice odNo (OrdH) as received by an outsourcing receipt (ToAB_). */
    public static void updateODToAB(IHandle handle, String odNo, int toAB) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "OrdH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", odNo).build();
        ds.open();
        if (ds.eof())
            return;
        ds.edit();
        ds.setValue("ToAB_", toAB);
        ds.post();
    }

    /** Adds num to the received quantity (InNum_) of purchase line purNo-purIt. */
    public static void UpdatePurB_InNum1(IHandle handle, String supCode, String purNo, int purIt, String partCode,
            double num) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "PurB");
        ds.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", purNo)
                .eq("It_", purIt)
                .eq("PartCode_", partCode)
                .build();
        ds.open();
        if (ds.eof())
            return;
        ds.edit();
        ds.setValue("InNum_", Utils.roundTo(ds.getDouble("InNum_") + num, -4));
        ds.post();
    }

    /**
     * Adds num to the received quantity (InNum_) of the production order line that outsourcing
     * purchase line purNo-purIt was written for (PurB.ODNo_, ODIt_).
     */
    public static void updateMKInNum(UpdateManager um, IHandle handle, String purNo, int purIt, String partCode,
            double num) {
        MysqlQuery pur = new MysqlQuery(handle);
        pur.add("select ODNo_,ODIt_ from %s", "PurB");
        pur.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", purNo).eq("It_", purIt).build();
        pur.openReadonly();
        if (pur.eof() || Utils.isEmpty(pur.getString("ODNo_")))
            return;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "OrdB");
        ds.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", pur.getString("ODNo_"))
                .eq("It_", pur.getInt("ODIt_"))
                .eq("PartCode_", partCode)
                .build();
        ds.open();
        if (ds.eof())
            return;
        ds.edit();
        ds.setValue("InNum_", Utils.roundTo(ds.getDouble("InNum_") + num, -4));
        ds.post();
    }
}
