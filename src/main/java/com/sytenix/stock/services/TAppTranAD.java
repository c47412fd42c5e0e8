/*
 * Handles finished-goods receipt documents from creation to removal. The public service methods
 * appendTranAD, update_status and deleteBody each open their own Transaction and commit only after
 * every step passes. The static AppendTranAD and DeleteAD open none and run in whatever
 * transaction the caller holds. Creation is always append followed by setStatus(1). Every state
 * change, including the undo before a delete, goes through setStatus, the only caller of
 * addPartStock. openHead is the shared lookup, and it stops when the number is not an AD head.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

/**
 * Finished-goods receipts (完工入库单, AD) in TranC2H/TranC2B. A receipt written for a source
 * document (a work report OP, or an outsourcing receipt) keeps the source number in ManageNo_ and
 * each line keeps its source line in SrcNo_/SrcIt_. Confirming a receipt adds its quantities to
 * PartStock, undoing it takes them back; one written for an outsourcing receipt (AA), which books the
 * goods itself, books no PartStock.
 */
@Component
public class TAppTranAD implements IService {

    /**
     * Writes and confirms the receipt of the finished lines of a source document. The head holds
     * TBNo_ (the source), TBDate_, DeptCode_, WHCode_; each row PartCode_, OutNum_, and optionally
     * OriUP_, OrdNo_, OrdIt_, Rate1_, Num1_, WPNo_, Remark_. Returns the receipt number in TBNo_.
     */
    @DataValidate(value = "TBNo_", name = "来源单号")
    public DataSet appendTranAD(IHandle handle, DataSet dataIn) throws DataException {
        // Writing and confirming share one transaction. The commit is reached only when both
        // succeed, so an unknown part or a refused status change leaves nothing committed.
        String adNo;
        try (Transaction tx = new Transaction(handle)) {
            adNo = append(handle, dataIn.head(), dataIn);
            setStatus(handle, adNo, 1);
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        // TBDate_ is echoed from the input rather than read back from the stored head.
        dataOut.head().setValue("TBNo_", adNo).setValue("TBDate_", dataIn.head().getFastDate("TBDate_"));
        return dataOut.setOk();
    }

    /** Changes the state of a receipt: 1 confirms it, 0 sets it back to draft, -1 voids a draft. */
    @DataValidate(value = "TBNo_", name = "单据编号")
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        // For example, Status_ 0 on a confirmed receipt takes its quantities back out of stock,
        // and Status_ -1 on that same receipt is refused.
        try (Transaction tx = new Transaction(handle)) {
            setStatus(handle, headIn.getString("TBNo_"), headIn.getInt("Status_"));
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** Removes one line of a draft receipt, and the receipt when it has no line left. */
    @DataValidate(value = "TBNo_", name = "单据编号")
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        try (Transaction tx = new Transaction(handle)) {
            // Stops with an error when the number is missing or is not an AD receipt.
            MysqlQuery cdsTranH = openHead(handle, tbNo);
            DataValidateException.stopRun(String.format(Lang.as("单据 %s 不是草稿状态，不允许删除单身"), tbNo),
                    cdsTranH.getInt("Status_") != 0);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from %s", "TranC2B");
            cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();
            // The header total is rebuilt from the lines that remain.
            double amount = 0;
            while (!cdsTranB.eof()) {
                // No next() follows delete. The loop relies on delete leaving the cursor on the
                // following row. When It_ matches no line, nothing is removed and only the total
                // is recomputed.
                if (cdsTranB.getInt("It_") == headIn.getInt("It_")) {
                    cdsTranB.delete();
                    continue;
                }
                amount += cdsTranB.getDouble("OriAmount_");
                cdsTranB.next();
            }
            // Removing the last line removes the receipt head too.
            if (cdsTranB.size() == 0) {
                cdsTranH.delete();
            } else {
                cdsTranH.edit();
                cdsTranH.setValue("TOriAmount_", amount);
                cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Receipt of the lines of work report cdsTranH reported as final (OutNum_ over 0), confirmed at
     * once. Returns its number, or an empty string when no line qualifies.
     */
    public static String AppendTranAD(IHandle handle, DataRow opHead, MysqlQuery cdsTranB) throws DataException {
        // Copies only the qualifying rows into a fresh set, so append sees nothing else. The
        // copied It_ becomes each line's SrcIt_.
        DataSet lines = new DataSet();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (cdsTranB.getDouble("OutNum_") <= 0)
                continue;
            lines.append().current().copyValues(cdsTranB.current());
        }
        // An empty set is at eof, meaning no row qualified.
        if (lines.eof())
            return "";
        // No Transaction is opened here; the caller's transaction covers both steps.
        String adNo = append(handle, opHead, lines);
        setStatus(handle, adNo, 1);
        return adNo;
    }

    /** Takes back and removes the receipts written for work report opNo. */
    public static void DeleteAD(IHandle handle, String opNo) throws DataException {
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select TBNo_,Status_ from %s", "TranC2H");
        cdsTranH.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("TB_", TBType.AD.name())
                .eq("ManageNo_", opNo)
                .gt("Status_", -1)
                .build();
        cdsTranH.openReadonly();
        while (cdsTranH.fetch()) {
            String adNo = cdsTranH.getString("TBNo_");
            // The receipt is returned to draft first so its stock is taken back; a draft has
            // booked none.
            if (cdsTranH.getInt("Status_") == 1)
                setStatus(handle, adNo, 0);
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "TranC2B");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", adNo).build();
            ds.open();
            // Relies on delete moving to the next row; the loop ends once the set is empty.
            while (!ds.eof())
                ds.delete();
            // The head is re-read, since setStatus may have just changed it.
            openHead(handle, adNo).delete();
            // and what the AD booked into the work-in-process stock of the department
            UpdateLineStock lineStock = Application.getBean(handle, UpdateLineStock.class);
            lineStock.setTbNo(adNo);
            lineStock.deleteAll();
        }
    }

    /**
     * The head row is appended but posted only after all lines, because TOriAmount_ is known only
     * then.
     */
    private static String append(IHandle handle, DataRow head, DataSet lines) throws DataException {
        String adNo = BuildTBNo.CreateOfTB(handle, TBType.AD);
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select * from %s", "TranC2H");
        cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", adNo).build();
        cdsTranH.open();
        cdsTranH.append();
        cdsTranH.setValue("CorpNo_", handle.getCorpNo());
        cdsTranH.setValue("TB_", TBType.AD.name());
        cdsTranH.setValue("TBNo_", adNo);
        cdsTranH.setValue("ID_", Utils.newGuid());
        // A missing TBDate_ defaults to today.
        cdsTranH.setValue("TBDate_", head.hasValue("TBDate_") ? head.getFastDate("TBDate_") : new Datetime().toFastDate());
        cdsTranH.setValue("DeptCode_", head.getString("DeptCode_"));
        cdsTranH.setValue("WHCode_", head.getString("WHCode_"));
        // The source number is stored here; setStatus checks its prefix to decide whether stock is
        // booked.
        cdsTranH.setValue("ManageNo_", head.getString("TBNo_"));
        cdsTranH.setValue("SalesCode_", handle.getUserCode());
        // Fixed values: currency CNY at rate 1, no tax, pay type 1.
        cdsTranH.setValue("Currency_", "CNY");
        cdsTranH.setValue("ExRate_", 1);
        cdsTranH.setValue("Tax_", 0);
        cdsTranH.setValue("PayType_", 1);
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("AppUser_", handle.getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());

        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "TranC2B");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", adNo).build();
        cdsTranB.open();
        MysqlQuery part = new MysqlQuery(handle);
        double amount = 0;
        int it = 0;
        lines.first();
        while (lines.fetch()) {
            String partCode = lines.getString("PartCode_");
            // One part query is reused for every line.
            part.clear();
            part.add("select Desc_,Spec_,Unit_,InUP_,CostUP_ from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
            part.openReadonly();
            // An unknown part throws, which aborts the whole call before the head is posted.
            DataValidateException.stopRun(String.format(Lang.as("商品编号 %s 不存在"), partCode), part.eof());
            double num = lines.getDouble("OutNum_");
            // A missing OriUP_ falls back to the part's InUP_.
            double oriUP = lines.hasValue("OriUP_") ? lines.getDouble("OriUP_") : part.getDouble("InUP_");
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", handle.getCorpNo());
            cdsTranB.setValue("TBNo_", adNo);
            cdsTranB.setValue("It_", ++it);
            cdsTranB.setValue("PartCode_", partCode);
            cdsTranB.setValue("Desc_", part.getString("Desc_"));
            cdsTranB.setValue("Spec_", part.getString("Spec_"));
            cdsTranB.setValue("Unit_", part.getString("Unit_"));
            cdsTranB.setValue("Num_", num);
            cdsTranB.setValue("SpareNum_", 0);
            cdsTranB.setValue("CostUP_", part.getDouble("CostUP_"));
            cdsTranB.setValue("OriUP_", oriUP);
            // For example, 3 × 12.5 = 37.5.
            cdsTranB.setValue("OriAmount_", Utils.roundTo(num * oriUP, -2));
            cdsTranB.setValue("CurStock_", 0);
            // Every line takes the head's warehouse.
            cdsTranB.setValue("CWCode_", head.getString("WHCode_"));
            cdsTranB.setValue("SrcNo_", head.getString("TBNo_"));
            // Without a source It_, the line's own sequence number is used.
            cdsTranB.setValue("SrcIt_", lines.hasValue("It_") ? lines.getInt("It_") : it);
            cdsTranB.setValue("OrdNo_", lines.getString("OrdNo_"));
            cdsTranB.setValue("OrdIt_", lines.getInt("OrdIt_"));
            cdsTranB.setValue("Rate1_", lines.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", lines.getDouble("Num1_"));
            cdsTranB.setValue("WKNo_", lines.getString("WPNo_"));
            cdsTranB.setValue("Remark_", lines.getString("Remark_"));
            cdsTranB.setValue("Final_", false);
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
            cdsTranB.post();
            // The total adds the stored, rounded line amounts.
            amount += cdsTranB.getDouble("OriAmount_");
        }
        cdsTranH.setValue("TOriAmount_", amount);
        cdsTranH.post();
        return adNo;
    }

    /**
     * Also requires TB_ AD, so other document types with the same number are not found.
     */
    private static MysqlQuery openHead(IHandle handle, String tbNo) throws DataValidateException {
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select * from %s", "TranC2H");
        cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("TB_", TBType.AD.name()).build();
        cdsTranH.open();
        DataValidateException.stopRun(String.format(Lang.as("找不到单据编号：%s"), tbNo), cdsTranH.eof());
        return cdsTranH;
    }

    // Confirming books the quantities into PartStock (unless an AA booked them); leaving the confirmed state takes them back.
    private static void setStatus(IHandle handle, String tbNo, int status) throws DataException {
        MysqlQuery cdsTranH = openHead(handle, tbNo);
        int old = cdsTranH.getInt("Status_");
        // Setting the current state again is a no-op.
        if (old == status)
            return;
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 已作废，不允许变更状态"), tbNo), old == -1);
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 已生效，请先撤销"), tbNo), old == 1 && status == -1);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "TranC2B");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.open();
        // Only a move into or out of the confirmed state touches stock and line flags. For
        // example, 0 to -1 changes the head only.
        if (status == 1 || old == 1) {
            int sign = status == 1 ? 1 : -1;
            // Receipts whose source number begins with the AA type name skip stock but still flip
            // the line flags.
            boolean booksStock = !cdsTranH.getString("ManageNo_").startsWith(TBType.AA.name());
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (booksStock)
                    addPartStock(handle, cdsTranB.getString("PartCode_"), sign * cdsTranB.getDouble("Num_"));
                cdsTranB.edit();
                cdsTranB.setValue("Final_", status == 1);
                cdsTranB.post();
            }
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", status);
        cdsTranH.setValue("Final_", status == 1);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
    }

    /**
     * Keeps one row per corp and part code, with no warehouse in the key. A missing row starts at
     * 0, so taking back 5 with no row yields Stock_ -5.
     */
    private static void addPartStock(IHandle handle, String partCode, double num) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "PartStock");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("Code_", partCode);
            ds.setValue("Stock_", 0);
        } else {
            ds.edit();
        }
        ds.setValue("Stock_", ds.getDouble("Stock_") + num);
        ds.post();
    }
}
