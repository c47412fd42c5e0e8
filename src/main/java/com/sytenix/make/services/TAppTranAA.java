/*
 * Serves outsourcing receipts held in TranA2H and TranA2B: searching and reading them, creating
 * and saving drafts, changing their status, copying lines and preparing print, import and barcode
 * data. Most methods load the receipt through OpenTranDetail, check its Status_ (0 draft, 1
 * confirmed, 2 in sign-off, -1 voided) and then edit the two queries it filled. Confirmation is
 * handed to TranAAProcess, while undoing it is done here: it reverses the stock entries and the
 * received quantities on purchase and production-order lines and removes the completion receipts,
 * lots and order mark that go with them. Side services create requisitions from the receipt's BOM
 * materials, scan security codes into receipt lines and manage the box detail rows. Multi-row
 * changes run inside a Transaction that is committed last.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.services.TAppTranAD;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.LotNoDetailEntity;

/**
 * Outsourcing receipts (委外入库单, AA) in TranA2H/TranA2B: search, append, download, save and
 * status changes (confirmation in TranAAProcess), line copies, print data and the requisition of
 * the materials; and the quantities their confirmation carries back to the purchase lines (PurB)
 * and the production orders (OrdB, OrdH).
 */
@Component
@Scope("prototype")
public class TAppTranAA extends CustomService {

    /** Opens head and lines of receipt tbNo for editing; a missing head throws. */
    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        // clear() drops any earlier SQL so the same query objects can be reloaded; the head is
        // matched by company and number only.
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "TranA2H");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        cdsTranB.clear();
        cdsTranB.add("select * from %s", "TranA2B");
        cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        // Lines come back in It_ order, so the renumbering in modify follows their stored order.
        cdsTranB.add("order by It_");
        cdsTranB.open();
    }

    /**
     * Marks the supplier's delivery note bcNo (TranB1H of the supplier's own account, supinfo's
     * VineCorp_) as received or not. Suppliers without an account here are left alone.
     */
    public void UpdateSupBC(String supCode, String bcNo, boolean received) {
        // The supplier's VineCorp_ names the company account that owns the delivery note.
        MysqlQuery cdsSup = new MysqlQuery(this);
        cdsSup.add("select VineCorp_ from %s", "supinfo");
        cdsSup.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", supCode).build();
        cdsSup.openReadonly();
        // A supplier that is unknown, or has no VineCorp_, ends the call without a change.
        if (cdsSup.eof() || Utils.isEmpty(cdsSup.getString("VineCorp_")))
            return;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranB1H");
        // The note is looked up in the supplier's own company rows (CorpNo_ = VineCorp_), not in
        // the caller's.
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
        // A production notice that does not exist is skipped silently; updateStatus0 passes 0 to
        // clear the mark.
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
        // The line must match on number, line number and part code; a mismatch on any of them
        // leaves InNum_ as it is.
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
        // num can be negative: undoing a receipt passes -Num_, e.g. InNum_ 10 with num -4 becomes
        // 6.
        ds.setValue("InNum_", Utils.roundTo(ds.getDouble("InNum_") + num, -4));
        ds.post();
    }

    /**
     * Adds num to the received quantity (InNum_) of the production order line that outsourcing
     * purchase line purNo-purIt was written for (PurB.ODNo_, ODIt_).
     */
    public static void updateMKInNum(UpdateManager um, IHandle handle, String purNo, int purIt, String partCode,
            double num) {
        // The purchase line holds the production order number and line (ODNo_, ODIt_) that it was
        // written for.
        MysqlQuery pur = new MysqlQuery(handle);
        pur.add("select ODNo_,ODIt_ from %s", "PurB");
        pur.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", purNo).eq("It_", purIt).build();
        pur.openReadonly();
        // Purchase lines without an order number end the call, as do order lines that do not match
        // the part code below.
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

    /**
     * Lists receipts by number pattern or text (SearchText_, AA* for all), number, date range,
     * supplier, creator, updater, status (-2 all but voided), purchase number and supplier's
     * delivery number; each row gets the supplier and user names.
     */
    public boolean search() {
        // Conditions come from the input head; the supplier's short name is joined in as SupName_.
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.*,s.ShortName_ as SupName_ from %s h", "TranA2H");
        ds.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", TBType.AA.name());
        String text = headIn.getString("SearchText_");
        // A trailing asterisk gives a prefix match on the number, e.g. "AA*" passes "AA"; any
        // other non-empty text is matched as a fragment of number, manage number or remark, joined
        // by OR.
        if (text.endsWith("*"))
            where.like("h.TBNo_", text.substring(0, text.length() - 1));
        else if (!text.isEmpty())
            where.AND().like("h.TBNo_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.ManageNo_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.Remark_", text, SqlWhere.LinkOptionEnum.All);
        String tbNo = headIn.getString("TBNo_");
        // TBNo_ follows the same rule, but without an asterisk it must match exactly.
        if (tbNo.endsWith("*"))
            where.like("h.TBNo_", tbNo.substring(0, tbNo.length() - 1));
        else if (!tbNo.isEmpty())
            where.eq("h.TBNo_", tbNo);
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // Each of these four fields becomes an equality filter only when it has a value.
        for (String field : new String[] { "SupCode_", "AppUser_", "UpdateUser_", "SupBCNo_" })
            if (headIn.hasValue(field))
                where.eq("h." + field, headIn.getString(field));
        if (headIn.hasValue("Status_")) {
            // Status_ -2 or lower becomes Status_ > -1, so drafts, confirmed and in sign-off
            // receipts are listed and voided ones are not.
            if (headIn.getInt("Status_") > -2)
                where.eq("h.Status_", headIn.getInt("Status_"));
            else
                where.gt("h.Status_", -1);
        }
        if (headIn.hasValue("PurNo_")) {
            // Receipts are found through their lines: the distinct receipt numbers whose lines
            // name the purchase number.
            MysqlQuery pur = new MysqlQuery(this);
            pur.add("select distinct TBNo_ from %s", "TranA2B");
            pur.addWhere().eq("CorpNo_", getCorpNo()).eq("PurNo_", headIn.getString("PurNo_")).build();
            pur.openReadonly();
            // The list starts with an empty string, so the IN list has at least one entry even
            // when no line names the purchase.
            java.util.List<String> tbNos = new java.util.ArrayList<>(java.util.List.of(""));
            pur.forEach(row -> tbNos.add(row.getString("TBNo_")));
            where.in("h.TBNo_", tbNos);
        }
        where.build();
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.add("order by h.TBDate_,h.TBNo_");
        // The rows are opened read-only with storage disabled, so the names written below only go
        // into the output.
        ds.openReadonly().disableStorage();
        UserList users = SpringBean.get(UserList.class);
        while (ds.fetch()) {
            ds.setValue("AppName", users.getName(ds.getString("AppUser_")));
            ds.setValue("UpdateName", users.getName(ds.getString("UpdateUser_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /** Appends a draft receipt with the head fields given; the head of the output has TBNo_. */
    public boolean append() throws DataException {
        DataRow headIn = dataIn().head();
        // A supplier code is required before a number is issued.
        DataValidateException.stopRun(Lang.as("供应商不允许为空！"), !headIn.hasValue("SupCode_"));
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.AA);
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranA2H");
        // Maximum 0 opens the table's fields without rows, just enough to append one.
        ds.setMaximum(0);
        ds.open();
        ds.append();
        // Every head field that is also a column is copied from the input, except UID_.
        for (String field : headIn.fields().names())
            if (ds.fields().exists(field) && !"UID_".equals(field))
                ds.setValue(field, headIn.getValue(field));
        // The key, status and user fields are set after the copy, so input values for them are
        // overwritten.
        ds.setValue("CorpNo_", getCorpNo()).setValue("TB_", TBType.AA.name()).setValue("TBNo_", tbNo);
        ds.setValue("ID_", Utils.newGuid()).setValue("Status_", 0).setValue("Final_", false);
        ds.setValue("AppUser_", getUserCode()).setValue("AppDate_", new Datetime());
        ds.setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
        ds.post();
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * Head of receipt TBNo_ with the supplier (SupName_, Depute_: materials sent out are
     * controlled), receiver and user names and the requisition made from it (BANo_); its lines with
     * the manage number of their purchase order (BManageNo) and the part's source.
     */
    public boolean download() throws DataException {
        // The number is checked here, as this method is also called from GetDetailData1.
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), tbNo.isEmpty());
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        DataRow head = dataOut().head();
        head.copyValues(cdsTranH.current());
        MysqlQuery sup = new MysqlQuery(this);
        sup.add("select Code_,ShortName_,Depute_ from %s", "supinfo");
        // Supplier and receiver are read in one query and picked out with locate; a code that is
        // not found leaves its name fields unset.
        sup.addWhere().eq("CorpNo_", getCorpNo()).in("Code_", java.util.List.of(cdsTranH.getString("SupCode_"),
                cdsTranH.getString("RecCode_"))).build();
        sup.openReadonly();
        if (sup.locate("Code_", cdsTranH.getString("SupCode_"))) {
            head.setValue("SupName_", sup.getString("ShortName_"));
            head.setValue("Depute_", sup.getBoolean("Depute_"));
        }
        if (sup.locate("Code_", cdsTranH.getString("RecCode_")))
            head.setValue("RecName_", sup.getString("ShortName_"));
        UserList users = SpringBean.get(UserList.class);
        head.setValue("AppName", users.getName(cdsTranH.getString("AppUser_")));
        head.setValue("UpdateName", users.getName(cdsTranH.getString("UpdateUser_")));
        // The requisition is the first non-voided BA whose ManageNo_ is this receipt, which is the
        // link createBA writes.
        MysqlQuery ba = new MysqlQuery(this);
        ba.add("select TBNo_ from %s", "TranC2H");
        ba.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", TBType.BA.name()).eq("ManageNo_", tbNo).gt("Status_", -1)
                .build();
        ba.openReadonly();
        head.setValue("BANo_", ba.eof() ? "" : ba.getString("TBNo_"));
        // Each line is copied into the output; BManageNo is only set for lines that name a
        // purchase order.
        while (cdsTranB.fetch()) {
            dataOut().append().current().copyValues(cdsTranB.current());
            if (!cdsTranB.getString("PurNo_").isEmpty()) {
                MysqlQuery pur = new MysqlQuery(this);
                pur.add("select ManageNo_ from %s", "PurH");
                pur.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", cdsTranB.getString("PurNo_")).build();
                pur.openReadonly();
                dataOut().setValue("BManageNo", pur.eof() ? "" : pur.getString("ManageNo_"));
            }
            MysqlQuery part = new MysqlQuery(this);
            part.add("select PartSource_ from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", cdsTranB.getString("PartCode_")).build();
            part.openReadonly();
            // PartSource_ falls back to 0 when the part is missing from PartInfo.
            dataOut().setValue("PartSource_", part.eof() ? 0 : part.getInt("PartSource_"));
        }
        // The cursor goes back to the first line for the caller.
        dataOut().first();
        return true;
    }

    /**
     * Saves a draft: the head fields given, and the lines of dataIn (stored lines not in it are
     * removed, the others take every field given); the lines are then numbered 1, 2, 3 in order
     * and the head totals follow them.
     */
    public boolean modify() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // A transaction wraps the save; a validation failure means the commit is never reached.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), tbNo.isEmpty());
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            // Only drafts can be saved.
            DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以修改保存！"), cdsTranH.getInt("Status_") != 0);
            // The head stays in edit from here until the post below, which also stores the totals
            // worked out from the lines.
            cdsTranH.edit();
            // Head fields are copied from input except the keys, Status_ and Final_, so a save
            // cannot change the status.
            for (String field : headIn.fields().names())
                if (cdsTranH.fields().exists(field) && !KEYS.contains(field) && !"Status_".equals(field)
                        && !"Final_".equals(field))
                    cdsTranH.setValue(field, headIn.getValue(field));
            // Stored lines whose It_ does not appear in the input are deleted first.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (!dataIn().locate("It_", cdsTranB.getInt("It_")))
                    cdsTranB.delete();
            }
            double amount = 0, boxAmount = 0, num = 0;
            for (DataRow row : dataIn()) {
                DataValidateException.stopRun(String.format(Lang.as("序 %s 的料号不允许为空！"), row.getInt("It_")),
                        row.getString("PartCode_").isEmpty());
                // A line is matched to a stored one by It_; unmatched lines are appended with the
                // company, receipt number and Final_ false.
                if (cdsTranB.locate("It_", row.getInt("It_")))
                    cdsTranB.edit();
                else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", getCorpNo()).setValue("TBNo_", tbNo).setValue("Final_", false);
                }
                // Line fields are copied except the keys and Final_; It_ is one of the keys, so it
                // is set explicitly after the copy.
                for (String field : row.fields().names())
                    if (cdsTranB.fields().exists(field) && !KEYS.contains(field) && !"Final_".equals(field))
                        cdsTranB.setValue(field, row.getValue(field));
                cdsTranB.setValue("It_", row.getInt("It_"));
                cdsTranB.post();
                // The totals add up the input rows, e.g. OriAmount_ 100 and 50 give 150, which
                // goes into both TOriAmount_ and Amount_.
                amount += row.getDouble("OriAmount_");
                boxAmount += row.getDouble("BoxOriAmount_");
                num += row.getDouble("Num_");
            }
            // Renumbers It_ to the row position, e.g. remaining lines 1, 3 become 1, 2.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }
            cdsTranH.setValue("TOriAmount_", amount).setValue("Amount_", amount).setValue("BoxAmount_", boxAmount);
            cdsTranH.setValue("SumNum_", num);
            cdsTranH.setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            tx.commit();
            // The result has the saved head in its head and the renumbered lines as rows.
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
        }
        return true;
    }

    /**
     * Status_ 1 confirms a draft (TranAAProcess.updateFinal: stock, purchase and order quantities,
     * or a sign-off when the workflow is on), 0 takes a confirmed receipt back to draft, -1 voids a
     * draft.
     */
    public boolean update_status() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), tbNo.isEmpty());
        DataValidateException.stopRun(Lang.as("状态不允许为空！"), !headIn.hasValue("Status_"));
        // The status is read only after both checks above have passed.
        int status = headIn.getInt("Status_");
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            switch (status) {
            case 1 -> {
                // Confirmation is handed to a TranAAProcess bean, which gets this session and
                // input and works on the two queries created here.
                TranAAProcess process = Application.getBean(this, TranAAProcess.class);
                process.setSession(getSession());
                process.setDataIn(dataIn());
                DataSet result = process.updateFinal(cdsTranH, cdsTranB, tbNo);
                // On failure the process's message is returned and the method leaves the try block
                // without committing.
                if (result.isFail())
                    return fail(process.dataOut().message());
                dataOut().head().copyValues(process.dataOut().head());
                dataOut().appendDataSet(result);
            }
            case 0 -> updateStatus0(cdsTranH, cdsTranB, tbNo);
            case -1 -> {
                // Voiding needs the isRecycle permission of the "purchase.stock.in" passport.
                DataValidateException.stopRun(Lang.as("您没有委外入库单作废权限，不允许作废单据！"),
                        !new PassportRecord(this, "purchase.stock.in").isRecycle());
                OpenTranDetail(cdsTranH, cdsTranB, tbNo);
                // A voided receipt reports the repeat first; any other non-draft status, such as 1
                // or 2, is refused by the next check.
                DataValidateException.stopRun(Lang.as("不可以重复作废单据！"), cdsTranH.getInt("Status_") == -1);
                DataValidateException.stopRun(Lang.as("您不可以直接作废已生效的单据！"), cdsTranH.getInt("Status_") != 0);
                cdsTranH.edit();
                cdsTranH.setValue("Status_", -1).setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                HistoryLevel.Year1.append(this,
                        String.format(Lang.as("%s 作废了草稿状态的委外入库单 %s"), getSession().getUserName(), tbNo));
            }
            // Statuses other than 1, 0 or -1 are refused inside the transaction before anything is
            // written.
            default -> throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + status);
            }
            tx.commit();
        }
        return true;
    }

    // Takes back what the confirmation booked: stock, the purchase line's and order line's received quantities, the AD receipts, the lots.
    private void updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Undoing needs the isCancel permission of the same passport that voiding checks.
        DataValidateException.stopRun(Lang.as("您没有委外入库单撤销权限，不允许撤销！"),
                !new PassportRecord(this, "purchase.stock.in").isCancel());
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // Only a confirmed receipt (Status_ 1) can be undone.
        DataValidateException.stopRun(Lang.as("只有已生效的单据才可以撤销！"), cdsTranH.getInt("Status_") != 1);
        // The receipt date's month (yyyyMM) is checked by TAppACLockedSet.checkBusinessColse
        // before any book is touched.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // The UpdateManager collects the reversing stock entries for the receipt's month and the
        // two stock books, and applies them together in execute().
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook());
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            double num = cdsTranB.getDouble("Num_");
            String partCode = cdsTranB.getString("PartCode_");
            StockData stock = um.add(new StockData());
            stock.setDate(cdsTranH.getFastDate("TBDate_"));
            stock.setPartCode(partCode);
            stock.setCwCode(cdsTranB.getString("CWCode_"));
            // Stock and received quantity go down by Num_, while the amount only counts the part
            // that is not spare: Num_ 10, SpareNum_ 2, OriUP_ 3 gives InAmount -24.
            stock.setStock(-num);
            stock.setInNum(-num).setInAmount(-(num - cdsTranB.getDouble("SpareNum_")) * cdsTranB.getDouble("OriUP_"));
            MrpNumStockData mrp = um.add(new MrpNumStockData());
            mrp.setDate(cdsTranH.getFastDate("TBDate_"));
            mrp.setPartCode(partCode);
            mrp.setCwCode(cdsTranB.getString("CWCode_"));
            // The MRP entry takes PurNum as +num, the opposite sign of the stock entries.
            mrp.setPurNum(num);
            String purNo = cdsTranB.getString("PurNo_");
            if (!purNo.isEmpty()) {
                // The purchase line's received quantity is reduced by the line's quantity.
                UpdatePurB_InNum1(this, cdsTranH.getString("SupCode_"), purNo, cdsTranB.getInt("PurIt_"), partCode, -num);
                // Purchase numbers starting with DB also give the received quantity back on the
                // production order line they point to.
                if (purNo.startsWith(TBType.DB.name()))
                    updateMKInNum(um, this, purNo, cdsTranB.getInt("PurIt_"), partCode, -num);
            }
            // Each line's Final_ is cleared as it is reversed.
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }
        // The collected stock entries are only applied here, after every line has been added.
        um.execute();
        // the completion receipts (AD) that the confirmation wrote for the outsourced make orders
        TAppTranAD.DeleteAD(this, tbNo);
        // and the lot rows that it wrote (LotNo_AB.save)
        MysqlQuery lots = new MysqlQuery(this);
        lots.add("select * from %s", "t_lotno_detail");
        lots.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo)
                .eq("Type_", LotNoDetailEntity.LotNoTypeEnum.入库.ordinal()).build();
        lots.open();
        // Rows are deleted until the query is empty; none found means nothing to do.
        while (!lots.eof())
            lots.delete();
        // A ManageNo_ starting with OD names a production notice whose ToAB_ mark is reset to 0.
        if (cdsTranH.getString("ManageNo_").startsWith(TBType.OD.name()))
            updateODToAB(this, cdsTranH.getString("ManageNo_"), 0);
        // The head goes back to draft last, after every reversal above has run.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0).setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        HistoryLevel.Year1.append(this,
                String.format(Lang.as("%s 撤消了已生效的委外入库单 %s"), getSession().getUserName(), tbNo));
    }

    /** Takes a receipt in sign-off (Status_ 2) back to draft, dropping its pending sign-off steps. */
    public boolean updateFlowH_B() throws DataException {
        // The number is not checked for empty here; OpenTranDetail then throws for a receipt that
        // cannot be found.
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // Only receipts in sign-off (Status_ 2) are accepted; the check runs before the
        // transaction opens.
        DataValidateException.stopRun(Lang.as("只有签核中的单据才可以撤销签核！"), cdsTranH.getInt("Status_") != 2);
        try (Transaction tx = new Transaction(this)) {
            // Every s_workflow_h row of this number in the company is deleted.
            MysqlQuery flow = new MysqlQuery(this);
            flow.add("select * from %s", "s_workflow_h");
            flow.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            flow.open();
            while (!flow.eof())
                flow.delete();
            cdsTranH.edit();
            cdsTranH.setValue("Status_", 0).setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            tx.commit();
        }
        return true;
    }

    /** Appends a copy of line It_ of draft TBNo_ as its last line; the head totals take it in. */
    public boolean copyBody() throws DataException {
        // The copy is written without a Transaction, as a line append and then a head update.
        String tbNo = dataIn().head().getString("TBNo_");
        int it = dataIn().head().getInt("It_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以复制！"), cdsTranH.getInt("Status_") != 0);
        // The draft check and the line lookup both stop the copy before anything is written.
        DataValidateException.stopRun(String.format(Lang.as("找不到序号为 %s 的记录"), it), !cdsTranB.locate("It_", it));
        // The source values are kept in a separate row before append moves the cursor to the new
        // line.
        DataRow source = new DataRow();
        source.copyValues(cdsTranB.current());
        cdsTranB.append();
        for (String field : source.fields().names())
            if (!"UID_".equals(field))
                cdsTranB.setValue(field, source.getValue(field));
        // The new line is numbered with the line count after the append, e.g. a fourth line gets
        // It_ 4, so it becomes the last line when numbers run 1, 2, 3.
        cdsTranB.setValue("It_", cdsTranB.size());
        cdsTranB.post();
        cdsTranH.edit();
        // The head totals are raised by the copied line's values instead of being summed again,
        // e.g. TOriAmount_ 150 plus a copied 50 becomes 200.
        cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") + source.getDouble("OriAmount_"));
        cdsTranH.setValue("Amount_", cdsTranH.getDouble("Amount_") + source.getDouble("OriAmount_"));
        cdsTranH.setValue("BoxAmount_", cdsTranH.getDouble("BoxAmount_") + source.getDouble("BoxOriAmount_"));
        cdsTranH.setValue("SumNum_", cdsTranH.getDouble("SumNum_") + source.getDouble("Num_"));
        cdsTranH.post();
        return true;
    }

    /**
     * Receipt TBNo_ for printing: head with the company, supplier and user names; its lines. With the
     * list's search input (SearchText_, as the detail export sends it): the lines of the receipts found.
     */
    public boolean GetDetailData1() throws DataException {
        // The presence of SearchText_, even empty, chooses the detail export path instead of the
        // single receipt.
        if (dataIn().head().exists("SearchText_"))
            return searchDetail();
        // The print head is built on download's result and then given the company and printing
        // user.
        if (!download())
            return false;
        DataRow head = dataOut().head();
        MysqlQuery our = new MysqlQuery(this);
        our.add("select Name_ from %s", "ourinfo");
        our.addWhere().eq("CorpNo_", getCorpNo()).build();
        our.openReadonly();
        head.setValue("OurCorpName_", our.eof() ? "" : our.getString("Name_"));
        // AppUser_ is replaced by the creator's display name that download put into AppName.
        head.setValue("AppUser_", head.getString("AppName"));
        head.setValue("PrintUser_", SpringBean.get(UserList.class).getName(getUserCode()));
        return true;
    }

    /** The lines of every receipt that search finds with the same input, each with its date and supplier. */
    private boolean searchDetail() throws DataException {
        // search fills dataOut with the matching heads, whose numbers are collected before the
        // output is cleared.
        search();
        // Starting with an empty string keeps the IN list non-empty when search finds nothing.
        java.util.List<String> tbNos = new java.util.ArrayList<>(java.util.List.of(""));
        dataOut().forEach(row -> tbNos.add(row.getString("TBNo_")));
        dataOut().clear();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,h.TBDate_,h.SupCode_,s.ShortName_ as SupName_ from %s b", "TranA2B");
        ds.add("join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        ds.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        // The lines come back sorted by receipt date, receipt number and line number.
        ds.addWhere().eq("b.CorpNo_", getCorpNo()).in("b.TBNo_", tbNos).build();
        ds.add("order by h.TBDate_,b.TBNo_,b.It_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** Deletes the box detail (t_proday_detail) of line PartCode_ / OrdNo_ of receipt TBNo_. */
    public boolean deleteProdayDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_proday_detail");
        // Rows are matched on receipt number, part code and order number; when none match, nothing
        // is deleted.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", headIn.getString("TBNo_"))
                .eq("PartCode_", headIn.getString("PartCode_")).eq("OrdNo_", headIn.getString("OrdNo_")).build();
        ds.open();
        while (!ds.eof())
            ds.delete();
        return true;
    }

    /**
     * A draft requisition (BA) for department DeptCode_ of the materials (BOM, SvrExportBOM) of the
     * lines of confirmed receipt TBNo_, from its warehouse; out: a row with the requisition's TBNo_.
     */
    public boolean createBA() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // A requisition can only be made from a confirmed receipt.
        DataValidateException.stopRun(Lang.as("只有已生效的单据才可以生成领料单！"), cdsTranH.getInt("Status_") != 1);
        MysqlQuery exists = new MysqlQuery(this);
        exists.add("select TBNo_ from %s", "TranC2H");
        exists.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", TBType.BA.name()).eq("ManageNo_", tbNo).gt("Status_", -1)
                .build();
        exists.openReadonly();
        // A receipt with a non-voided BA whose ManageNo_ is this receipt already has one, and that
        // requisition's number is reported.
        DataValidateException.stopRun(String.format(Lang.as("已生成领料单 %s"), exists.getString("TBNo_")), !exists.eof());
        DataSet ba = new DataSet();
        // The requisition head takes the department from the input, the warehouse from the receipt
        // and the receipt number as ManageNo_, which download uses to find it.
        ba.head().setValue("DeptCode_", headIn.getString("DeptCode_")).setValue("WHCode_", cdsTranH.getString("WHCode_"))
                .setValue("ManageNo_", tbNo).setValue("TBDate_", new FastDate())
                .setValue("Remark_", String.format(Lang.as("由委外入库单 %s 生成"), tbNo));
        for (DataRow line : cdsTranB) {
            // Each line's product is exploded for its own quantity through SvrExportBOM; elseThrow
            // stops the whole call when the call fails.
            DataSet bom = PdmServices.SvrExportBOM.execute.callLocal(this, DataRow.of("product", line.getString("PartCode_"),
                    "makeNum", line.getDouble("Num_"), "cusCode", "")).elseThrow();
            // Every material row becomes one requisition line sourced from the receipt line
            // (SrcNo_, SrcIt_), e.g. two lines with 3 and 0 materials give 3 lines.
            for (DataRow material : bom) {
                ba.append();
                for (String field : new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "Num_" })
                    ba.setValue(field, material.getValue(field));
                ba.setValue("CWCode_", cdsTranH.getString("WHCode_")).setValue("Rate1_", 1)
                        .setValue("SrcNo_", tbNo).setValue("SrcIt_", line.getInt("It_"));
            }
        }
        // No material rows at all means no requisition is created.
        DataValidateException.stopRun(Lang.as("委外入库单的商品没有BOM表，不能生成领料单"), ba.eof());
        // The draft requisition is created by TAppTranBA_append, and its number is taken from that
        // call's output head.
        String baNo = ManufactureServices.TAppTranBA_append.execute.callLocal(this, ba).getHeadOutElseThrow()
                .getString("TBNo_");
        dataOut().append().setValue("TBNo_", baNo);
        return true;
    }

    /** The box detail (t_proday_detail) of receipt TBNo_, with the fields of the plugins' search. */
    public boolean searchProdayDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_proday_detail");
        // A query with maximum 0 on the same table is used only to learn which input fields are
        // real columns.
        MysqlQuery meta = new MysqlQuery(this);
        meta.add("select * from %s", "t_proday_detail");
        meta.setMaximum(0);
        meta.openReadonly();
        SqlWhere where = ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", headIn.getString("TBNo_"));
        // Every other input field with a value that is a column becomes an equality filter.
        for (String field : headIn.fields().names())
            if (!"TBNo_".equals(field) && headIn.hasValue(field) && meta.fields().exists(field))
                where.eq(field, headIn.getValue(field));
        where.build();
        ds.add("order by OrdNo_,OrdIt_,BoxNo_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** The lines of receipt TBNo_ with the part's purchase (InUP_), factory, wholesale and retail prices. */
    public boolean Search_ABOutUP() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(this);
        // PartInfo is a left join, so lines whose part is missing still come back, without price
        // fields.
        ds.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.OriUP_,b.Remark_,");
        ds.add("p.InUP_,p.OutUP_,p.OutUP2_,p.ListUP_ from %s b", "TranA2B");
        ds.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).build();
        ds.add("order by b.It_");
        ds.openReadonly();
        // No lines, or no receipt, is reported as a missing document number.
        DataValidateException.stopRun(Lang.as("找不到您要的单据编号，请确认是否存在！"), ds.eof());
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * The lines of an earlier receipt TBNo_ as a pattern for a new one: the part, quantities, prices, warehouse
     * and remark of each, without the order or delivery lines it received.
     */
    public boolean CopyFromHistoryAB() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), tbNo.isEmpty());
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // The copied fields leave out the purchase and delivery links such as PurNo_ and PurIt_,
        // so the new lines start unlinked; the receipt's status is not checked.
        String[] fields = { "PartCode_", "Desc_", "Spec_", "Unit_", "CWCode_", "Num_", "SpareNum_", "Rate1_", "Num1_",
                "Unit1_", "GoodUP_", "Discount_", "OriUP_", "OriAmount_", "BoxOriUP_", "BoxOriAmount_", "UPControl_",
                "IsFree_", "Remark_" };
        for (DataRow line : cdsTranB) {
            dataOut().append();
            for (String field : fields)
                dataOut().setValue(field, line.getValue(field));
        }
        dataOut().first();
        return true;
    }

    /**
     * The lines of effective delivery TBNo_ (TranB1H/B) of supplier SupCode_'s company CorpNo_ as receipt lines:
     * the supplier's part (SupBCPartCode_) and ours mapped to it (part_cus; empty when not mapped) with our
     * part's units and warehouse, the delivered quantities at the delivery's price, and our purchase line that
     * the supplier's order line names (PurNo_, PurIt_). Head PartError lists mapped parts that we do not have.
     */
    public boolean Search_ImportFromSupBC() throws DataException {
        DataRow headIn = dataIn().head();
        String supCorpNo = headIn.getString("CorpNo_");
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("上游销售单号不允许为空！"), tbNo.isEmpty());
        MysqlQuery sup = new MysqlQuery(this);
        sup.add("select Code_ from %s", "supinfo");
        // The given company must be the VineCorp_ of one of the caller's suppliers.
        sup.addWhere().eq("CorpNo_", getCorpNo()).eq("VineCorp_", supCorpNo).build();
        sup.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("公司 %s 不是本公司的供应商"), supCorpNo), sup.eof());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.PartCode_ as SupBCPartCode_,b.TBNo_ as SupBCNo_,b.It_ as SupBCIt_,");
        // Description, spec, unit and warehouse come from our part when the mapping finds one, and
        // otherwise from the supplier's line.
        ds.add("ifnull(pc.CusPart_,'') as PartCode_,p.Code_ as OwnCode,ifnull(p.Desc_,b.Desc_) as Desc_,");
        ds.add("ifnull(p.Spec_,b.Spec_) as Spec_,ifnull(p.Unit_,b.Unit_) as Unit_,p.BoxNum_,p.BoxUnit_ as Unit1_,");
        ds.add("ifnull(p.UPControl_,0) as UPControl_,ifnull(p.CWCode_,b.CWCode_) as CWCode_,b.Num_,b.SpareNum_,b.OriUP_,");
        ds.add("b.Remark_,ifnull(ob.CusPurNo_,'') as PurNo_,ifnull(ob.CusPurIt_,0) as PurIt_ from %s b", "TranB1B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        // part_cus is read in the supplier's company for the caller as customer, and our part is
        // read in the caller's company; both ? take the caller's company.
        ds.sqlText().addParams(String.format("left join %s pc on pc.CorpNo_=b.CorpNo_ and pc.CusCorpNo_=? and "
                + "pc.PartCode_=b.PartCode_ left join %s p on p.CorpNo_=? and p.Code_=pc.CusPart_", "part_cus", "PartInfo"),
                java.util.List.of(getCorpNo(), getCorpNo()));
        // The supplier's order line gives our purchase number and line (CusPurNo_, CusPurIt_) that
        // the delivery answers.
        ds.add("left join %s ob on ob.CorpNo_=b.CorpNo_ and ob.TBNo_=b.OrdNo_ and ob.It_=b.OrdIt_", "OrdB");
        // Only lines of the supplier's delivery with head Status_ 1 are read.
        ds.addWhere().eq("b.CorpNo_", supCorpNo).eq("b.TBNo_", tbNo).eq("h.Status_", 1).build();
        ds.add("order by b.It_");
        ds.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("找不到上游销售单 %s"), tbNo), ds.eof());
        StringBuilder partError = new StringBuilder();
        for (DataRow line : ds) {
            // A mapped part code with no matching part of ours adds one line to PartError.
            if (!line.getString("PartCode_").isEmpty() && line.getString("OwnCode").isEmpty())
                partError.append(String.format(Lang.as("上游商品 %s 对照的商品 %s 不存在"), line.getString("SupBCPartCode_"),
                        line.getString("PartCode_"))).append("\r\n");
            // The box quantity is the unit rate, or 1 when it is zero or missing: Num_ 24 with
            // BoxNum_ 12 gives Num1_ 2, and without a box quantity Num1_ stays 24.
            double rate = line.getDouble("BoxNum_") == 0 ? 1 : line.getDouble("BoxNum_");
            dataOut().append().current().copyValues(line);
            dataOut().setValue("Rate1_", rate).setValue("Num1_", line.getDouble("Num_") / rate);
            // The delivery's price becomes the list price at no discount (Discount_ 1).
            dataOut().setValue("GoodUP_", line.getDouble("OriUP_")).setValue("Discount_", 1);
        }
        dataOut().head().setValue("PartError", partError.toString());
        dataOut().first();
        return true;
    }

    /**
     * The parts of receipt TBNo_ for their barcode labels: one row a part with the quantity of its lines (Num_),
     * its inner and outer box barcodes (IDCode_, BoxCode_), box quantity (BoxNum_) and retail price (ListUP_).
     */
    public boolean PrintPartBarCode() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), tbNo.isEmpty());
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // A receipt without lines has nothing to print and is refused.
        DataValidateException.stopRun(Lang.as("单身记录为空，没有可打印的条码！"), cdsTranB.eof());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.PartCode_,max(b.Desc_) as Desc_,max(b.Spec_) as Spec_,max(b.Unit_) as Unit_,");
        ds.add("sum(b.Num_) as Num_,p.IDCode_,p.BoxCode_,p.BoxNum_,p.ListUP_ from %s b", "TranA2B");
        ds.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).build();
        // Lines are grouped per part and their quantities summed, e.g. part A 5, part B 3 and part
        // A 2 give A 7 and B 3.
        ds.add("group by b.PartCode_,p.IDCode_,p.BoxCode_,p.BoxNum_,p.ListUP_");
        // Parts keep the order of their first line.
        ds.add("order by min(b.It_)");
        ds.openReadonly();
        dataOut().head().setValue("TBNo_", tbNo);
        dataOut().appendDataSet(ds);
        dataOut().first();
        return true;
    }

    /**
     * Scans security code SecurityCode_ (partsecurity, of the line's part) into line ABIt_ of draft receipt ABNo_:
     * a scan row (transecurity) and the code's receipt line and outer box (OutBoxCode_, when given). A code goes
     * into one receipt line once, and a line takes no more codes than its quantity.
     */
    public boolean appendSecurityAB() throws DataException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("SecurityCode_");
        String abNo = headIn.getString("ABNo_");
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), code.isEmpty());
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), abNo.isEmpty());
        DataValidateException.stopRun(Lang.as("单序不允许为空！"), !headIn.hasValue("ABIt_"));
        int abIt = headIn.getInt("ABIt_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, abNo);
        // Codes can only be scanned into draft receipts, and the line must exist.
        DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以扫描防伪码！"), cdsTranH.getInt("Status_") != 0);
        DataValidateException.stopRun(String.format(Lang.as("找不到序号为 %s 的记录"), abIt), !cdsTranB.locate("It_", abIt));
        String partCode = cdsTranB.getString("PartCode_");
        MysqlQuery security = new MysqlQuery(this);
        security.add("select * from %s", "partsecurity");
        security.addWhere().eq("CorpNo_", getCorpNo()).eq("SecurityCode_", code).build();
        security.open();
        DataValidateException.stopRun(String.format(Lang.as("防伪码 %s 不存在"), code), security.eof());
        // The code must belong to the line's part and must not be linked to any receipt yet.
        DataValidateException.stopRun(String.format(Lang.as("防伪码 %s 不属于商品 %s"), code, partCode),
                !partCode.equals(security.getString("PartCode_")));
        DataValidateException.stopRun(String.format(Lang.as("防伪码 %s 已扫描至委外入库单 %s"), code,
                security.getString("ABNo_")), !security.getString("ABNo_").isEmpty());
        MysqlQuery scans = new MysqlQuery(this);
        scans.add("select * from %s", "transecurity");
        scans.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", abNo).eq("It_", abIt).build();
        scans.open();
        // A line takes as many codes as its Num_, e.g. Num_ 3 with three scan rows refuses the
        // fourth.
        DataValidateException.stopRun(String.format(Lang.as("已扫描数量已达入库数量 %s，不允许再扫描！"),
                cdsTranB.getDouble("Num_")), scans.size() >= cdsTranB.getDouble("Num_"));
        // The scan row and the code's link are written together, after all checks have passed.
        try (Transaction tx = new Transaction(this)) {
            scans.append();
            scans.setValue("CorpNo_", getCorpNo()).setValue("TBNo_", abNo).setValue("It_", abIt);
            scans.setValue("TBDate_", cdsTranH.getFastDate("TBDate_")).setValue("PartCode_", partCode);
            scans.setValue("SecurityCode_", code).setValue("CWCode_", cdsTranB.getString("CWCode_"));
            scans.setValue("Final_", false).setValue("AppUser_", getUserCode()).setValue("AppDate_", new Datetime());
            scans.post();
            security.edit();
            security.setValue("ABNo_", abNo).setValue("ABIt_", abIt);
            // The outer box code is only changed when the input gives one.
            if (headIn.hasValue("OutBoxCode_"))
                security.setValue("OutBoxCode_", headIn.getString("OutBoxCode_"));
            security.setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
            security.post();
            tx.commit();
        }
        return true;
    }

    /**
     * Takes security code SecurityCode_ (of part PartCode_ when given) back out of the draft receipt line that
     * scanned it: its scan row (transecurity) goes and the code is free for another scan.
     */
    public boolean deleteSecurityAB() throws DataException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("SecurityCode_");
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), code.isEmpty());
        MysqlQuery security = new MysqlQuery(this);
        security.add("select * from %s", "partsecurity");
        SqlWhere where = security.addWhere().eq("CorpNo_", getCorpNo()).eq("SecurityCode_", code);
        // The part code narrows the lookup only when it is given.
        if (headIn.hasValue("PartCode_"))
            where.eq("PartCode_", headIn.getString("PartCode_"));
        where.build();
        security.open();
        DataValidateException.stopRun(String.format(Lang.as("防伪码 %s 不存在"), code), security.eof());
        String abNo = security.getString("ABNo_");
        // Only a code linked to a receipt can be taken back, and that receipt must still be a
        // draft.
        DataValidateException.stopRun(String.format(Lang.as("防伪码 %s 还未扫描，不允许退回！"), code), abNo.isEmpty());
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, abNo);
        DataValidateException.stopRun(String.format(Lang.as("委外入库单 %s 不是草稿状态，不允许删除防伪码！"), abNo),
                cdsTranH.getInt("Status_") != 0);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery scans = new MysqlQuery(this);
            scans.add("select * from %s", "transecurity");
            // Only the scan rows of this code on the line it was linked to are removed.
            scans.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", abNo).eq("It_", security.getInt("ABIt_"))
                    .eq("SecurityCode_", code).build();
            scans.open();
            while (!scans.eof())
                scans.delete();
            security.edit();
            // Clearing ABNo_ and ABIt_ frees the code for appendSecurityAB.
            security.setValue("ABNo_", "").setValue("ABIt_", 0);
            security.setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
            security.post();
            tx.commit();
        }
        return true;
    }

    /**
     * Fields that modify never copies from the input, whether head or line; It_ among them is set
     * explicitly.
     */
    private static final java.util.Set<String> KEYS = java.util.Set.of("UID_", "CorpNo_", "TB_", "TBNo_", "It_");
}
