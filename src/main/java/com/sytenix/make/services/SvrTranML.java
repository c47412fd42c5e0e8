/*
 * Serves the miscellaneous requirement documents: listing, creating an empty draft, reading one
 * with its lines, saving a draft, moving it between draft, confirmed and voided, and closing or
 * reopening single lines of confirmed documents. Every method that reads or changes one document
 * goes through openTranDetail, which loads the head and its lines into two queries that the caller
 * then edits. Changes that touch several rows run inside one Transaction and are committed only at
 * the end.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.utils.BuildTBNo;

/**
 * Service for miscellaneous requirement documents (杂项需求单, TB_ ML). The head is stored in
 * TranC2H and the lines in TranC2B, like the other requisition documents; a line is closed with
 * Finish_ 2 (MLFinish_ on the pages). All queries are scoped to the caller's CorpNo_.
 */
@Component
public class SvrTranML implements IService {
    /**
     * Turns user codes into display names for the head that download returns.
     */
    @Autowired
    private UserList userList;

    /** Lists requirement documents by number (ML* for all), date range, department, creator, status and manage number. */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Every condition below is added to one SqlWhere, and build() closes it before the sort
        // order is appended.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranC2H");
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.ML.name());
        // A trailing asterisk turns the number into a like match on the text before it, e.g. "ML*"
        // passes "ML"; any other value must match exactly.
        if (headIn.hasValue("TBNo_")) {
            String tbNo = headIn.getString("TBNo_");
            if (tbNo.endsWith("*"))
                where.like("TBNo_", tbNo.substring(0, tbNo.length() - 1));
            else
                where.eq("TBNo_", tbNo);
        }
        if (headIn.hasValue("TBDate_From"))
            where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("DeptCode_");
        where.eq("AppUser_");
        // Status_ -2 or lower selects every document that is not voided.
        if (headIn.hasValue("Status_")) {
            // For example, Status_ 1 selects only confirmed documents, while -2 or -5 becomes
            // Status_ > -1, i.e. drafts and confirmed ones.
            if (headIn.getInt("Status_") > -2)
                where.eq("Status_", headIn.getInt("Status_"));
            else
                where.gt("Status_", -1);
        }
        // LinkOptionEnum.All is passed to like, so the manage number is matched as a fragment
        // rather than as a whole value.
        if (headIn.hasValue("ManageNo_"))
            where.like("ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        // MaxRecord_ caps the number of rows returned; without it the query is not limited here.
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.add("order by TBDate_,TBNo_");
        // The result is opened read-only and with storage disabled, so the DeptName_ written in
        // the loop below only goes into the returned rows.
        ds.openReadonly().disableStorage();

        // One batch cache of departments serves every row, and each DeptCode_ is looked up in it
        // for its name.
        BatchCache<DeptEntity> dl = EntityQuery.findBatch(handle, DeptEntity.class);
        while (ds.fetch())
            ds.setValue("DeptName_", dl.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_")));
        return ds.setState(1);
    }

    /** Appends an empty draft for the department; the head of the output carries the new TBNo_. */
    @DataValidate(value = "DeptCode_", message = "需求部门不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) {
        // The document number is issued before the head row is written, and the same number is
        // returned to the caller.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.ML);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranC2H");
        // A maximum of 0 opens the table with its fields but no rows, which is all append needs.
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("ID_", Utils.newGuid());
        ds.setValue("TB_", TBType.ML.name());
        ds.setValue("TBNo_", tbNo);
        ds.setValue("TBDate_", new FastDate());
        ds.setValue("DeptCode_", headIn.getString("DeptCode_"));
        // The warehouse comes from the company's DefaultCWCode option, not from the input.
        ds.setValue("WHCode_", DefaultCWCode.getString(handle));
        // A new document always starts as a draft (Status_ 0, Final_ false); only update_status
        // changes this.
        ds.setValue("Status_", 0);
        ds.setValue("Final_", false);
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("UpdateUser_", handle.getUserCode());
        ds.post();

        // The output has no rows, only the new number in its head.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    /** Head (with department and user names) and lines of document TBNo_. */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        // Throws TBNoNotFindException when the number has no ML head in the caller's company, so
        // the reads below always have a head row.
        openTranDetail(handle, cdsTranH, cdsTranB, headIn.getString("TBNo_"));
        BatchCache<DeptEntity> dl = EntityQuery.findBatch(handle, DeptEntity.class);
        cdsTranH.setValue("DeptName_", dl.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_")));
        cdsTranH.setValue("AppName_", userList.getName(cdsTranH.getString("AppUser_")));
        cdsTranH.setValue("UpdateName_", userList.getName(cdsTranH.getString("UpdateUser_")));
        // Storage is disabled before the names are copied in, so copying the head onto the lines'
        // result writes nothing back.
        cdsTranB.disableStorage();
        cdsTranB.head().copyValues(cdsTranH.current());
        return cdsTranB.setState(1);
    }

    /**
     * Saves a draft: head TBDate_, ManageNo_ and Remark_; stored lines missing from dataIn are
     * removed, kept lines take Num_, CWCode_ and Remark_, new lines take every field; the lines are
     * then numbered 1, 2, 3 in order.
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        // Everything up to tx.commit() runs in one transaction; a validation exception thrown
        // midway means the commit is never reached.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
            // Only drafts (Status_ 0) can be saved, so confirmed and voided documents are rejected
            // here.
            if (cdsTranH.getInt("Status_") != 0)
                throw new DataValidateException(Lang.as("只有草稿状态的单据才可以修改保存！"));

            cdsTranH.edit();
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            // ManageNo_ and Remark_ are always written, even when missing from the input, whereas
            // TBDate_ is only changed when given.
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", handle.getUserCode());
            cdsTranH.post();

            cdsTranB.first();
            // Stored lines whose It_ does not appear in dataIn are deleted before the incoming
            // lines are applied.
            while (cdsTranB.fetch()) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_")))
                    cdsTranB.delete();
            }

            // TNum_ is the sum of the incoming Num_, e.g. lines of 5 and 2.5 give 7.5.
            double total = 0;
            dataIn.first();
            // Each incoming line must have a part code; the first one without it stops the save.
            while (dataIn.fetch()) {
                if (Utils.isEmpty(dataIn.getString("PartCode_")))
                    throw new DataValidateException(String.format(Lang.as("序 %s 的料号不允许为空！"), dataIn.getInt("It_")));
                // A stored line with the same It_ only takes the quantity, warehouse and remark
                // below; the part fields set for new lines are left as they are.
                if (cdsTranB.locate("It_", dataIn.getInt("It_")))
                    cdsTranB.edit();
                else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", handle.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", dataIn.getInt("It_"));
                    for (String field : new String[] { "PartCode_", "Desc_", "Spec_", "Unit_" })
                        cdsTranB.setValue(field, dataIn.getString(field));
                    cdsTranB.setValue("CurStock_", dataIn.getDouble("CurStock_"));
                    cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                    cdsTranB.setValue("CostUP_", dataIn.getDouble("CostUP_"));
                    // Rate1_ is fixed at 1, which is why Num1_ is written with the same value as
                    // Num_ below.
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Final_", false);
                }
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                // CWCode_ is only overwritten when the incoming row has that field at all, so a
                // client that leaves it out keeps the stored warehouse.
                if (dataIn.current().exists("CWCode_"))
                    cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.post();
                total += dataIn.getDouble("Num_");
            }

            // Renumbers It_ to the row position, e.g. remaining lines 1, 3 become 1, 2.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }
            // The head is edited again after the lines so that TNum_ holds the total computed from
            // the incoming rows.
            cdsTranH.edit();
            cdsTranH.setValue("TNum_", total);
            cdsTranH.post();
            tx.commit();

            // The result is the saved lines with the head copied into their head, built the same
            // way download builds it.
            cdsTranB.disableStorage();
            cdsTranB.head().copyValues(cdsTranH.current());
            return cdsTranB.setState(1);
        }
    }

    /** Status_ 1 confirms a draft, 0 returns a confirmed document to draft, -1 voids a draft. */
    @DataValidates({ @DataValidate(value = "TBNo_", message = "单号不允许为空！"),
            @DataValidate(value = "Status_", message = "状态不允许为空！") })
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        // Permissions are read from the "make.purchase.manage" passport: isFinish for confirming,
        // isCancel for undoing, isRecycle for voiding.
        PassportRecord ps = new PassportRecord(handle, "make.purchase.manage");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
            // The requested status is checked against the stored one before anything is written.
            int current = cdsTranH.getInt("Status_");
            String log;
            switch (status) {
            case 1 -> {
                DataValidateException.stopRun(Lang.as("您没有杂项需求单生效权限，不允许生效单据！"), !ps.isFinish());
                if (current == 1)
                    throw new DataValidateException(Lang.as("不可以重复生效单据！"));
                if (current == -1)
                    throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
                // Confirming needs at least one line, and every line must then pass the quantity
                // check below.
                if (cdsTranB.eof())
                    throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
                // Each line's Num_ must be above zero, e.g. a line with 0 or -1 stops the
                // confirmation and names its It_.
                while (cdsTranB.fetch()) {
                    if (cdsTranB.getDouble("Num_") <= 0)
                        throw new DataValidateException(
                                String.format(Lang.as("序 %s 需求数量必须大于0"), cdsTranB.getInt("It_")));
                }
                log = Lang.as("%s 确认了草稿状态的杂项需求单 %s");
            }
            case 0 -> {
                DataValidateException.stopRun(Lang.as("您没有杂项需求单撤销权限，不允许撤销！"), !ps.isCancel());
                if (current == 0)
                    throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
                if (current == -1)
                    throw new DataValidateException(Lang.as("已作废的单据不允许撤销！"));
                log = Lang.as("%s 撤消了已生效的杂项需求单 %s");
            }
            case -1 -> {
                DataValidateException.stopRun(Lang.as("您没有杂项需求单作废权限，不允许作废单据！"), !ps.isRecycle());
                if (current == -1)
                    throw new DataValidateException(Lang.as("不可以重复作废单据！"));
                if (current == 1)
                    throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
                log = Lang.as("%s 作废了草稿状态的杂项需求单 %s");
            }
            // Any requested status other than 1, 0 or -1 is refused before a row is touched.
            default -> throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + status);
            }
            // All three transitions share this write: Final_ is true only when confirming, and the
            // same flag is copied to every line.
            cdsTranH.edit();
            cdsTranH.setValue("Status_", status);
            cdsTranH.setValue("Final_", status == 1);
            cdsTranH.setValue("UpdateUser_", handle.getUserCode());
            cdsTranH.post();
            // first() rewinds the lines, because the confirmation check above has already fetched
            // through them.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("Final_", status == 1);
                cdsTranB.post();
            }
            // The log text chosen in the switch is filled with the session user's name and the
            // document number and kept for a year's history level.
            HistoryLevel.Year1.append(handle, String.format(log, handle.getSession().getUserName(), tbNo));
            tx.commit();
        }
        // On success the caller gets an empty result with state 1.
        return new DataSet().setState(1);
    }

    /** Closes (MLFinish_ 2) or reopens (0) the lines TBNo_, It_ of confirmed documents. */
    public DataSet updateFinish(IHandle handle, DataSet dataIn) throws DataException {
        // An empty selection is rejected before any query runs.
        if (dataIn.eof())
            throw new DataValidateException(Lang.as("请选择要标识的商品！"));
        // All selected lines are updated in one transaction, so one bad line stops the whole
        // batch.
        try (Transaction tx = new Transaction(handle)) {
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                int it = dataIn.getInt("It_");
                int finish = dataIn.getInt("MLFinish_");
                // Only 0 (open) and 2 (closed) are accepted as MLFinish_ values.
                if (finish != 0 && finish != 2)
                    throw new DataValidateException(Lang.as("错误的结案状态：") + finish);
                // The join on the head limits the change to lines of ML documents in the caller's
                // company whose head is confirmed (Status_ 1).
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select b.* from %s b", "TranC2B");
                ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
                ds.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.ML.name()).eq("b.TBNo_", tbNo)
                        .eq("b.It_", it).eq("h.Status_", 1).build();
                ds.open();
                // A line that does not exist, or whose document is not confirmed, stops the batch
                // with its number and It_.
                if (ds.eof())
                    throw new DataValidateException(String.format(Lang.as("找不到需求单 %s 序 %s"), tbNo, it));
                ds.edit();
                ds.setValue("Finish_", finish);
                ds.post();
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Loads head and lines of document tbNo into the two given queries; callers rely on the head
     * being positioned on its row afterwards.
     */
    private void openTranDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException {
        cdsTranH.add("select * from %s", "TranC2H");
        cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.ML.name()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        // A missing head throws, so callers never see an empty head query.
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        cdsTranB.add("select * from %s", "TranC2B");
        // Lines are selected by company and number only and sorted by It_, so recNo order follows
        // the line numbers.
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.add("order by It_");
        cdsTranB.open();
    }
}
