/*
 * Manages production daily report documents, stored as a ProDayH header table and a ProDayB detail
 * table and always filtered by the session's corporation. Search lists headers and download
 * returns one header with its detail lines, each adding user and department display names.
 * SearchODToOP lists final order lines that still have MakeNum_ above zero, joined with process
 * codes from the BOM. Append and Modify write the header and its lines inside a transaction.
 * update_status sends one document to one of three private status changers, which all load it
 * through OpenTranDetail. Every write path then flushes the OPFinishNum, ProcDeputeWithNum and
 * ProcDayWithOrder beans.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;

@Component
@Scope("prototype")
public class TAppTranOP extends CustomService {

    /**
     * Turns the user codes in AppUser_ and UpdateUser_ into display names for Search and download.
     */
    @Autowired
    private UserList userList;

    /**
     * Doubles each backslash and each single quote so that a value can sit inside a quoted SQL
     * literal; for example a'b\ becomes a''b\\. A null value is returned unchanged.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Loads the header, then the detail rows of one document into the two queries that the caller
     * passes in. Every caller passes AllowEof as false, so a missing document raises
     * TBNoNotFindException before the detail query runs. The detail query takes CorpNo_ from the
     * loaded header row, which matches the session corporation because of the header filter.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "ProDayH", getCorpNo(), escapeSql(ATBNo));
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);
        cdsTranB.clear();
        cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "ProDayB",
                escapeSql(cdsTranH.getString("CorpNo_")), escapeSql(ATBNo));
        cdsTranB.open();
    }

    /**
     * Each filter is added only when its key is in the input head. The AppUser_ filter is always
     * applied: with ShowAllCus on it uses the requested AppUser_, otherwise only the caller's own
     * documents match.
     */
    public boolean Search() {
        var f = new BuildQuery(this);
        f.byField("ph.CorpNo_", this.getCorpNo());
        if (dataIn().head().exists("DeptCode_"))
            f.byField("ph.DeptCode_", dataIn().head().getString("DeptCode_"));
        if (dataIn().head().exists("TBNo_"))
            f.byField("ph.TBNo_", dataIn().head().getString("TBNo_"));
        // 客户化：是否显示所有客户
        if (ShowAllCus.isOn(this))
            f.byField("ph.AppUser_", dataIn().head().getString("AppUser_"));
        else
            f.byField("ph.AppUser_", this.getUserCode());

        if (dataIn().head().exists("Status_")) {
            // A Status_ of -2 or lower means every non-voided document, so it matches status 0 and
            // status 1. Any higher value, including -1, must match exactly.
            if (dataIn().head().getInt("Status_") > -2)
                f.byField("ph.Status_", dataIn().head().getInt("Status_"));
            else
                f.byParam("ph.Status_>-1");
        }
        // The range is applied only when TBDate_From is present, and TBDate_To is read along with
        // it.
        if (dataIn().head().exists("TBDate_From")) {
            f.byBetween("ph.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        }

        if (dataIn().head().exists("MaxRecord_"))
            f.setMaximum(dataIn().head().getInt("MaxRecord_"));

        f.add("select ph.* ");
        f.add("from %s ph ", "ProDayH");

        MysqlQuery cdsTmp = f.open();
        // appendDataSet returns the output dataset, so the loop below adds the name columns to the
        // rows the client receives.
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);

        // 查询部门資料
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Moves back to the first row, so that fetch visits every appended row once.
        dataOut.first();
        while (dataOut.fetch()) {
            // 部门名称
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            // Search writes the department name to DeptName, while download writes it to
            // DeptName_. Clients of each method read that method's key.
            dataOut.setValue("DeptName", deptName);
            // 下发人员名称
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", userList.getName(appUser));
            // 更新人员名称
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", userList.getName(updateUser));
        }
        return true;
    }

    /**
     * Returns one document: the header goes into the output head and the detail lines into the
     * output body. A TBNo_ that does not exist raises WorkingException.
     */
    public boolean download() throws WorkingException {
        var TBNo = dataIn().head().getString("TBNo_");
        var cdsTranH = new MysqlQuery(this);
        var cdsTranB = new MysqlQuery(this);
        cdsTranH.add("select ph.* from %s ph where ph.CorpNo_='%s' and ph.TBNo_='%s'", "ProDayH", this.getCorpNo(),
                escapeSql(TBNo));
        cdsTranH.setMaximum(1);
        cdsTranH.open();
        // 找不到主档
        if (cdsTranH.eof())
            throw new WorkingException(String.format(Lang.as("单据编号 %s 不存在！"), TBNo));
        // HEAD
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Copies the header first; the three name fields set next are added on top of the copied
        // columns.
        dataOut().head().copyValues(cdsTranH.current());
        // 下发人员名称
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", userList.getName(appUser));
        // 更新人员名称
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));
        // 部门名称
        var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName_", deptName);
        // The inner join with PartInfo returns only those detail lines whose PartCode_ has a
        // matching part record, and it adds Desc_, Spec_, ReadmeUrl_ and Unit_ from that record.
        cdsTranB.add(
                "select P.Desc_,P.Spec_,P.ReadmeUrl_,P.Unit_,B.* from %s B inner join %s P on B.PartCode_=P.Code_ and B.CorpNo_=P.CorpNo_ where B.CorpNo_='%s' and B.TBNo_='%s' ",
                "ProDayB", "PartInfo", this.getCorpNo(), escapeSql(TBNo));
        cdsTranB.open();
        // DATA
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Lists the lines of final orders that still have quantity to make, so that production reports
     * can be raised against them. The optional filters apply only when their keys are present. The
     * process filter tests s.ProcCode_, so order lines without BOM data drop out when it is given.
     */
    public boolean SearchODToOP() {
        boolean Result = false;
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", 1);
        f.byParam("b.MakeNum_>0");
        // 客户编号
        if (dataIn().head().exists("CusCode_"))
            f.byField("h.CusCode_", dataIn().head().getString("CusCode_"));
        // 订单编号
        if (dataIn().head().exists("TBNo_"))
            f.byField("b.TBNo_", dataIn().head().getString("TBNo_"));
        // 产品编号
        if (dataIn().head().exists("PartCode_"))
            f.byField("b.PartCode_", dataIn().head().getString("PartCode_"));
        // 工艺编号
        if (dataIn().head().exists("ProcCode_"))
            f.byField("s.ProcCode_", dataIn().head().getString("ProcCode_"));
        // 单据日期
        if (dataIn().head().exists("TBDate_From")) {
            f.byBetween("h.TBDate_", dataIn().head().getFastDate("TBDate_From"),
                    dataIn().head().getFastDate("TBDate_To"));
        }
        // SELECT
        f.add("select h.TBDate_,h.TBNo_,h.WHCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("b.Num_,b.OutDate_,b.Remark_,s.ProcCode_,s.ProcUP_,b.MakeNum_ ");
        // FROM
        f.add("from %s h", "OrdH");
        // JOIN
        f.add("inner join %s b On h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        // The subquery s yields one row for each part and process, taken from final BOM headers
        // and their BOML2 rows whose BomType_ is empty or MBOM. A part with three such processes
        // therefore gives three output rows for each order line.
        f.add("left join (" //
                + "select bb.CorpNo_,bb.partCode_,l2.ProcCode_,l2.ProcUP_ " //
                + "from %s bb ", "BOMB");
        f.add("left join %s l2 on bb.CorpNo_=l2.CorpNo_ and ", "BOML2");
        f.add("bb.TBNo_=l2.TBNo_ where bb.CorpNo_='%s' and bb.Final_=1", this.getCorpNo());
        f.add("and l2.Final_=1 and (l2.BomType_='' or l2.BomType_='%s'))s", "MBOM");
        // This is a left join, so an order line with no BOM process data still appears, with
        // ProcCode_ and ProcUP_ left null.
        f.add("on s.CorpNo_='%s' and b.CorpNo_=s.CorpNo_ and b.PartCode_=s.PartCode_ ", this.getCorpNo());

        // ORDER BY
        f.setOrderText("order By b.TBNo_,b.It_,h.TBDate_");

        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);

        Result = true;
        return Result;
    }

    /**
     * Returns an effective document to draft by clearing Final_ on the header and on every detail
     * line. Status 0 and status -1 are rejected; any other stored status continues.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, WorkingException, DataValidateException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
        // Checks whether the accounting period of the document date, formatted as year then
        // two-digit month, is closed. This check runs before any status test, so a closed period
        // rejects the change first.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        if (cdsTranH.getInt("Status_") == 0)
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException(
                    String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"),
                            cdsTranH.getString("UpdateUser_")));

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        cdsTranB.first();
        // Walks every detail row with first, edit, post and next, so that each line's Final_
        // matches the header.
        while (!cdsTranB.eof()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            cdsTranB.next();
        }

        // 刷新订单进度累计表
        Application.getBean(OPFinishNum.class).flush(this);
        // 刷新工序累计表
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        // 刷新日报与生产订单关联表
        Application.getBean(ProcDayWithOrder.class).flush(this);

        // Writes an audit entry kept at the Year1 history level, naming the session user and the
        // document number.
        String tempStr = String.format(Lang.as("%s 撤消了已生效的报工单 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * Mirrors UpdateStatus0: it sets status 1 and sets Final_ to true on the header and on every
     * line. It rejects a document that is already effective or voided, and it runs the same
     * period-closed check.
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, WorkingException, DataValidateException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        if (cdsTranH.getInt("Status_") == 1)
            throw new WorkingException(Lang.as("不可以重复生效单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException(Lang.as("不可以确认已作废单据！"));

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        cdsTranB.first();
        while (!cdsTranB.eof()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            cdsTranB.next();
        }

        // 刷新订单进度累计表
        Application.getBean(OPFinishNum.class).flush(this);
        // 刷新工序累计表
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        // 刷新日报与生产订单关联表
        Application.getBean(ProcDayWithOrder.class).flush(this);

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的报工单 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * Voids a document by setting status -1 on the header only; the detail rows are not changed,
     * and no period check is made. A header with Final_ true is refused, so an effective document
     * must first be returned to draft through status 0.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, WorkingException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        if (cdsTranH.getBoolean("Final_"))
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 刷新订单进度累计表
        Application.getBean(OPFinishNum.class).flush(this);
        // 刷新工序累计表
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        // 刷新日报与生产订单关联表
        Application.getBean(ProcDayWithOrder.class).flush(this);

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的报工单 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Creates a document under a newly generated number. The input head fills the header, and each
     * input body row becomes one detail line.
     */
    public boolean Append() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            String TBNo = BuildTBNo.CreateOfTB(this, TBType.OP);
            var cdsTranH = new MysqlQuery(this);
            var cdsTranB = new MysqlQuery(this);

            // 检查单据是否存在
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayH", this.getCorpNo(), TBNo);
            cdsTranH.setMaximum(1);
            cdsTranH.open();

            // Guards against a generated number that is already used by an existing header.
            if (!cdsTranH.eof())
                throw new WorkingException(String.format(Lang.as("单据编号 %s 已存在，不允许重复添加！"), TBNo));

            cdsTranH.append();
            // Copies only the fields that ProDayH has. The lines that follow overwrite any TBNo_,
            // AppUser_, AppDate_, UpdateUser_ or UpdateDate_ sent by the client.
            cdsTranH.copyRecord(dataIn().head(), cdsTranH.fields());
            cdsTranH.setValue("TBNo_", TBNo);
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // B
            cdsTranB.add("select * from %s", "ProDayB");
            // A maximum of zero opens the table with its field structure but no rows, so that new
            // lines can be appended.
            cdsTranB.setMaximum(0);
            cdsTranB.open();

            dataIn().first();
            while (!dataIn().eof()) {
                cdsTranB.append();
                cdsTranB.copyRecord(dataIn().current(), cdsTranB.fields());
                cdsTranB.setValue("TBNo_", TBNo);
                cdsTranB.post();
                dataIn().next();
            }

            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);

            // The flushes below run only after the commit succeeds and the transaction block has
            // closed.
            tx.commit();
        }

        // 刷新订单进度累计表
        Application.getBean(OPFinishNum.class).flush(this);
        // 刷新工序累计表
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        // 刷新日报与生产订单关联表
        Application.getBean(ProcDayWithOrder.class).flush(this);
        return true;
    }

    /**
     * Replaces a draft document: it updates the header from the input head, deletes all stored
     * detail lines, and inserts the input body rows as the new lines.
     */
    public boolean Modify() throws TBNoNotFindException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            String TBNo = dataIn().head().getString("TBNo_");
            var cdsTranH = new MysqlQuery(this);
            var cdsTranB = new MysqlQuery(this);

            if ("".equals(TBNo))
                throw new WorkingException(Lang.as("单据编号不允许为空！"));
            // The effective flag is checked twice: on the incoming head here, and on the stored
            // header after it is loaded.
            if (dataIn().head().getBoolean("Final_"))
                throw new WorkingException(Lang.as("不能保存已生效的单据！"));

            // 检查单据是否存在
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayH", this.getCorpNo(),
                    escapeSql(TBNo));
            cdsTranH.setMaximum(1);
            cdsTranH.open();
            if (cdsTranH.eof())
                throw new TBNoNotFindException(TBNo);
            if (cdsTranH.getBoolean("Final_"))
                throw new WorkingException(Lang.as("不能保存已生效的单据！"));

            // H
            cdsTranH.edit();
            cdsTranH.copyRecord(dataIn().head(), cdsTranH.fields());
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // B
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' ", "ProDayB", getCorpNo(),
                    escapeSql(TBNo));
            cdsTranB.open();

            cdsTranB.first();
            // Deletes every stored line before the input rows are inserted, so that the final set
            // of lines is exactly the input body.
            while (!cdsTranB.eof()) {
                cdsTranB.delete();
            }

            dataIn().first();
            while (!dataIn().eof()) {
                cdsTranB.append();
                cdsTranB.copyRecord(dataIn().current(), cdsTranB.fields());
                cdsTranB.setValue("TBNo_", TBNo);
                cdsTranB.post();
                dataIn().next();
            }

            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);

            // Unlike Append, the three flushes here run after the commit but inside the
            // transaction block.
            tx.commit();

            // 刷新订单进度累计表
            Application.getBean(OPFinishNum.class).flush(this);
            // 刷新工序累计表
            Application.getBean(ProcDeputeWithNum.class).flush(this);
            // 刷新日报与生产订单关联表
            Application.getBean(ProcDayWithOrder.class).flush(this);
        }
        return true;
    }

    /**
     * @description 更新单据状态（作废、撤销、生效）
     */
    public boolean update_status() throws TBNoNotFindException, WorkingException, DataValidateException {
        // Both queries are created here and filled by the chosen helper through OpenTranDetail.
        // The commit is reached only when the helper returns without throwing.
        try (Transaction tx = new Transaction(this)) {
            var cdsTranH = new MysqlQuery(this);
            var cdsTranB = new MysqlQuery(this);
            // The switch unboxes Status, so only -1, 0 and 1 reach a helper.
            Integer Status = dataIn().head().getInt("Status_");
            String TBNo = dataIn().head().getString("TBNo_");

            switch (Status) {
                case -1:
                    // 作废此张生产日报
                    UpdateStatus3(cdsTranH, cdsTranB, TBNo);
                    break;
                case 0:
                    // 撤消此张生产日报
                    UpdateStatus0(cdsTranH, cdsTranB, TBNo);
                    break;
                case 1:
                    // 生效此张生产日报
                    UpdateStatus1(cdsTranH, cdsTranB, TBNo);
                    break;
                default:
                    // Any other value is rejected with the number appended to the message; for
                    // example, 2 gives a message that ends in NewStatus = 2.
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(Status));
            }
            tx.commit();
        }
        return true;
    }
}
