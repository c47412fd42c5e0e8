/*
 * Writes new warehouse transfer orders: append checks that both warehouses and at least one line
 * are given, draws a new AH number, then writes one TranC2H head and one TranC2B row per input
 * line in a single transaction and returns the number in TBNo_. The head's WHCode_ and each line's
 * CWCode_ repeat the source values. modify passes every call on to append.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

/**
 * Warehouse transfer orders (调拨单, AH) in TranC2H/TranC2B: the head names the source and target
 * warehouse (SrcWHCode_, TarWHCode_), each line a part, its quantity and both warehouses.
 */
@Component
@Scope("prototype")
public class TAppTranAH extends CustomService {

    /** Saves the transfer order of dataIn; one given without its number is written as a new draft (append). */
    public boolean modify() throws DataException {
        return append();
    }

    /** Writes a draft transfer order from dataIn and returns its number in dataOut's TBNo_. */
    public boolean append() throws DataException {
        DataRow headIn = dataIn().head();
        // All three checks run before a number is drawn, so a rejected request uses up no number.
        DataValidateException.stopRun(Lang.as("调出仓别不允许为空！"), Utils.isEmpty(headIn.getString("SrcWHCode_")));
        DataValidateException.stopRun(Lang.as("调入仓别不允许为空！"), Utils.isEmpty(headIn.getString("TarWHCode_")));
        DataValidateException.stopRun(Lang.as("调拨明细不允许为空！"), dataIn().eof());
        // The number is drawn outside the transaction below.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.AH);
        // Head and lines are written inside one transaction and take effect together at tx.commit.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s", "TranC2H");
            // Filtering on the new number opens an empty set that append and post then fill.
            cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranH.open();
            cdsTranH.append();
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("TB_", TBType.AH.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("ID_", Utils.newGuid());
            // TBDate_ defaults to today when the head has none.
            cdsTranH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new Datetime().toFastDate());
            cdsTranH.setValue("SrcWHCode_", headIn.getString("SrcWHCode_"));
            cdsTranH.setValue("TarWHCode_", headIn.getString("TarWHCode_"));
            // The head's warehouse repeats the source warehouse.
            cdsTranH.setValue("WHCode_", headIn.getString("SrcWHCode_"));
            cdsTranH.setValue("RDCode_", headIn.getString("RDCode_"));
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            // A new order starts at Status_ 0 and not final.
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("AppUser_", getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "TranC2B");
            cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();
            int it = 0;
            // Rewinds dataIn so every line is read from the first.
            dataIn().first();
            while (dataIn().fetch()) {
                DataRow row = dataIn().current();
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // Lines are numbered 1, 2, 3 in input order.
                cdsTranB.setValue("It_", ++it);
                cdsTranB.setValue("PartCode_", row.getString("PartCode_"));
                cdsTranB.setValue("Desc_", row.getString("Desc_"));
                cdsTranB.setValue("Spec_", row.getString("Spec_"));
                cdsTranB.setValue("Unit_", row.getString("Unit_"));
                cdsTranB.setValue("Unit1_", row.getString("Unit1_"));
                cdsTranB.setValue("Rate1_", row.getDouble("Rate1_"));
                cdsTranB.setValue("Num_", row.getDouble("Num_"));
                cdsTranB.setValue("Num1_", row.getDouble("Num1_"));
                cdsTranB.setValue("SrcCWCode_", row.getString("SrcCWCode_"));
                cdsTranB.setValue("TarCWCode_", row.getString("TarCWCode_"));
                // Like WHCode_ on the head, each line's CWCode_ repeats its source warehouse.
                cdsTranB.setValue("CWCode_", row.getString("SrcCWCode_"));
                // The input's Stock_ is stored as CurStock_.
                cdsTranB.setValue("CurStock_", row.getDouble("Stock_"));
                cdsTranB.setValue("Remark_", row.getString("Remark_"));
                cdsTranB.setValue("Final_", false);
                // Each line gets its own new GUID.
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
            }
            tx.commit();
        }
        // The number is returned only after the commit has succeeded.
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }
}
