/*
 * Creates and removes AL documents that mirror finished-goods receipts (AD). AppendTranAL works
 * out the AL number from the receipt number. It writes a TranC2H head from the caller's open
 * receipt head, then copies every TranC2B line of the receipt and links each copy back through
 * SrcNo_ and SrcIt_. DeleteAL goes from a work report to its receipts through ManageNo_, and from
 * each receipt to its AL documents the same way. It deletes lines before heads.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.other.TBType;

/**
 * Draft follow-up documents (AL, in TranC2H/TranC2B) of the finished-goods receipts of a work
 * report. Each AL copies the lines of one receipt, keeps its number in ManageNo_, and is numbered
 * after it (ADxxxx gives ALxxxx).
 */
public class TAppTranAL {
    /**
     * Serves as the TB_ value of the heads written here and as the prefix put in front of the
     * receipt number.
     */
    private static final String TB = "AL";

    public static void AppendTranAL(IHandle handle, MysqlQuery cdsTranH, String adNo) {
        // An empty receipt number writes nothing at all.
        if (Utils.isEmpty(adNo))
            return;
        // Cuts as many leading characters as the AD type name has and puts AL in front; the cut
        // characters are not checked, so whatever the first two characters of adNo are, they are
        // replaced.
        String alNo = TB + adNo.substring(TBType.AD.name().length());
        MysqlQuery src = new MysqlQuery(handle);
        src.add("select * from %s", "TranC2B");
        src.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", adNo).build();
        src.openReadonly();

        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "TranC2H");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", alNo).build();
        // An existing AL head ends the call before anything is written, so a second call for the
        // same receipt adds neither a head nor lines.
        head.open();
        if (!head.eof())
            return;
        head.append();
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("TB_", TB);
        head.setValue("TBNo_", alNo);
        head.setValue("ID_", Utils.newGuid());
        // Date, department and warehouse come from the current record of cdsTranH, not from the
        // receipt lines, so the caller must have that cursor on the receipt's head.
        head.setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
        head.setValue("DeptCode_", cdsTranH.getString("DeptCode_"));
        head.setValue("WHCode_", cdsTranH.getString("WHCode_"));
        head.setValue("ManageNo_", adNo);
        head.setValue("Status_", 0);
        head.setValue("Final_", false);
        head.setValue("AppUser_", handle.getUserCode());
        head.setValue("AppDate_", new Datetime());
        head.setValue("UpdateUser_", handle.getUserCode());
        head.setValue("UpdateDate_", new Datetime());
        head.post();

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "TranC2B");
        // Opened on the new number only to get a dataset that the copied lines can be appended to.
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", alNo).build();
        body.open();
        while (src.fetch()) {
            body.append();
            body.setValue("CorpNo_", handle.getCorpNo());
            body.setValue("TBNo_", alNo);
            // Line numbers are kept, so each copy's It_ equals its SrcIt_.
            body.setValue("It_", src.getInt("It_"));
            body.setValue("PartCode_", src.getString("PartCode_"));
            body.setValue("Desc_", src.getString("Desc_"));
            body.setValue("Spec_", src.getString("Spec_"));
            body.setValue("Unit_", src.getString("Unit_"));
            body.setValue("Num_", src.getDouble("Num_"));
            body.setValue("CWCode_", src.getString("CWCode_"));
            body.setValue("SrcNo_", adNo);
            body.setValue("SrcIt_", src.getInt("It_"));
            body.setValue("OrdNo_", src.getString("OrdNo_"));
            body.setValue("OrdIt_", src.getInt("OrdIt_"));
            body.setValue("Final_", false);
            body.setValue("UpdateKey_", Utils.newGuid());
            body.post();
        }
    }

    /** Removes the AL documents of the receipts of work report opNo. */
    public static void DeleteAL(IHandle handle, String opNo) {
        MysqlQuery ad = new MysqlQuery(handle);
        ad.add("select TBNo_ from %s", "TranC2H");
        // Finds the receipts whose ManageNo_ holds the work report number; if there are none,
        // nothing is deleted.
        ad.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.AD.name()).eq("ManageNo_", opNo).build();
        ad.openReadonly();
        while (ad.fetch()) {
            MysqlQuery al = new MysqlQuery(handle);
            al.add("select * from %s", "TranC2H");
            al.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TB).eq("ManageNo_", ad.getString("TBNo_")).build();
            al.open();
            // Each delete removes the current record, so the loop ends once every AL head of this
            // receipt is gone; the head's lines are deleted before the head itself.
            while (!al.eof()) {
                MysqlQuery body = new MysqlQuery(handle);
                body.add("select * from %s", "TranC2B");
                body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", al.getString("TBNo_")).build();
                body.open();
                while (!body.eof())
                    body.delete();
                al.delete();
            }
        }
    }
}
