/*
 * Keeps rework documents, stored as a head row in transferh and body lines in transferb, and moves
 * them through the draft (0), confirmed (1) and voided (-1) states. Clients create a blank head
 * with append, fill lines by scanning work plans or through modify, and then change status through
 * update_status. update_status runs one transaction, and its private helpers post stock movements
 * through UpdateProcStock and UpdateLineStock. Confirming and undoing apply the same movements
 * with opposite signs. openTranDetail loads the head and the lines into queries that the caller
 * creates and then keeps using. Other methods list candidate work plans, generate an OP document
 * from the lines, and assemble print data.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.make.entity.TranTFBEntity;
import com.sytenix.make.entity.TranTFHEntity;
import com.sytenix.stock.entity.WPProcDetailEntity;
import com.sytenix.stock.services.UpdateLineStock;
import com.sytenix.stock.services.UpdateProcStock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.ManufactureServices;

/**
 * Spring-managed service with no per-request fields, so one instance can serve every call. Each
 * method gets its company and user context from the IHandle it is passed.
 */
@Component
public class SvrTranRW implements IService {
    /**
     * Used only by download, to turn the stored AppUser_ and UpdateUser_ codes into display names.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists rework heads for the caller's company within the TBDate_From..TBDate_To range.
     * Optional department, status, process and keyword filters narrow the list. Each row gains
     * display-only DeptName and ProcName columns, resolved from cached master data.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "transferh");
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        // 日期
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"))
                .eq("TB_", TBType.RW.name());
        // 部门（直接等于）
        where.eq("DeptCode_");
        // 状态（-2及以下表示全部未作废单据）
        if (headIn.hasValue("Status_")) {
            // A positive or zero status, or -1, filters on that exact value. A value of -2 or
            // lower becomes Status_ > -1, which keeps drafts and confirmed documents and drops
            // voided (-1) ones.
            if (headIn.getInt("Status_") > -2)
                where.eq("Status_", headIn.getInt("Status_"));
            else
                where.gt("Status_", -1);
        }
        // 制程模糊匹配
        SqlWhere likeSearch = where.AND();
        // likeSearch is a nested AND group, so the process match and the keyword match below both
        // narrow the outer conditions.
        if (headIn.hasValue("ProcCode_")) {
            likeSearch.like("ProcCode_", headIn.getString("ProcCode_"));
        }
        // 根据关键查询
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            // The keyword matches a document when it appears in either Remark_ or ManageNo_.
            likeSearch.like("Remark_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("ManageNo_", searchText, SqlWhere.LinkOptionEnum.All).or();
        }
        where.build();

        // 根据需求增加最大查询记录数
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));

        // 打开数据集、关闭缓存
        ds.add("order by TBDate_,TBNo_");
        // The result is opened read-only with storage disabled before the DeptName and ProcName
        // values are written into its rows.
        ds.openReadonly().disableStorage();

        // Both caches are created once, before the loop, so each row is looked up against the same
        // department and process caches.
        BatchCache<DeptEntity> dl = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (ds.fetch()) {
            ds.setValue("DeptName", dl.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_")));
            String procName = "";
            // ProcCode_ may hold several comma-separated process codes, and each one is mapped to
            // its name.
            String[] split = ds.getString("ProcCode_").split(",");
            for (String proc : split) {
                procName = String.join(",", procName, bp.getOrDefault(BomProcessEntity::getName_, proc));
            }
            // String.join always adds a leading comma, because procName starts empty. For example,
            // "P1,P2" builds ",Name1,Name2", and substring(1) removes the first comma.
            ds.setValue("ProcName", procName.substring(1, procName.length()));
        }
        // State 1 marks the call as successful to the service caller.
        return ds.setState(1);
    }

    // 追加一张空白的返工单
    @DataValidate(value = "DeptCode_", message = "返工部门不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        // The validation annotation guarantees that DeptCode_ is present. No process or transfer
        // data is needed at creation time.
        String deptCode = headIn.getString("DeptCode_");

        // A fresh number for the RW document type. It is also used as the head key and is returned
        // to the caller.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.RW);

        // orElseInsert writes the row only when no head with this number exists. The new head is a
        // draft (Status_ 0, Final_ false) dated today, with empty process and transfer fields that
        // later calls fill in.
        EntityOne.open(handle, TranTFHEntity.class, tbNo)
                .orElseInsert((item) -> {
                    item.setCorpNo_(handle.getCorpNo());
                    item.setTBNo_(tbNo);
                    item.setTBDate_(new FastDate());
                    item.setTB_(TBType.RW.name());
                    item.setDeptCode_(deptCode);
                    item.setProcCode_("");
                    item.setTransferDept_("");
                    item.setTransferProc_("");
                    item.setStatus_(0);
                    item.setFinal_(false);
                });

        // Only the new document number is returned, so callers reload through download to see the
        // full head.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    // 下载单头资料
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        // openTranDetail throws TBNoNotFindException when the head is missing, so the code after
        // it can assume cdsTranH is on the found row.
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        // Adds user and department names as extra head values for display only.
        cdsTranH.setValue("AppName_", userList.getName(cdsTranH.getString("AppUser_")));
        cdsTranH.setValue("UpdateName_", userList.getName(cdsTranH.getString("UpdateUser_")));
        BatchCache<DeptEntity> dl = EntityQuery.findBatch(handle, DeptEntity.class);
        cdsTranH.setValue("DeptName_", dl.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_")));

        // Resolves the comma-separated process codes to names the same way search does, including
        // removing the leading comma.
        BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(handle, BomProcessEntity.class);
        String[] split = cdsTranH.getString("ProcCode_").split(",");
        String procName = "";
        for (String proc : split) {
            procName = String.join(",", procName, bp.getOrDefault(BomProcessEntity::getName_, proc));
        }
        cdsTranH.setValue("ProcName_", procName.substring(1, procName.length()));        // 转至表体
        // The head values are copied into the body dataset's head, so a single DataSet carries
        // both the header (in head()) and the lines (as rows).
        cdsTranB.disableStorage();
        cdsTranB.head().copyValues(cdsTranH.current());
        return cdsTranB.setState(1);
    }

    @DataValidates({@DataValidate(value = "TBNo_", message = "单号允许为空！"),
            @DataValidate(value = "ProcCode_", message = "返工制程允许为空！")})
    public boolean updateProc(IHandle handle, DataRow headIn) throws DataValidateException {
        // Replaces the head's ProcCode_ whatever its status, and throws DataValidateException when
        // the document does not exist. The value may be a comma-separated list, which confirmation
        // later splits into one stock movement per code.
        String tbNo = headIn.getString("TBNo_"), procCode = headIn.getString("ProcCode_");
        EntityOne.open(handle, TranTFHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataValidateException(Lang.as("返工单不存在")))
                .update((item) -> {
                    item.setProcCode_(procCode);
                });
        return true;
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        EntityOne<TranTFHEntity> entityOne = EntityOne.open(handle, TranTFHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        TranTFHEntity cdsTranH = entityOne.get();
        if (cdsTranH.getStatus_() == 1)
            throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));

        // TBDate_ and DeptCode_ change only when the caller supplies them. The four fields after
        // them are always overwritten with whatever getString returns for the input, even when the
        // input left them out.
        if (headIn.hasValue("TBDate_"))
            cdsTranH.setTBDate_(headIn.getFastDate("TBDate_"));
        if (headIn.hasValue("DeptCode_"))
            cdsTranH.setDeptCode_(headIn.getString("DeptCode_"));
        cdsTranH.setTransferDept_(headIn.getString("TransferDept_"));
        cdsTranH.setTransferProc_(headIn.getString("TransferProc_"));
        cdsTranH.setManageNo_(headIn.getString("ManageNo_"));
        cdsTranH.setRemark_(headIn.getString("Remark_"));
        // The head is saved before the lines are touched, so a failure in the line merge leaves
        // the new head values saved.
        cdsTranH.post();

        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "transferb");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.open();

        // Removes every stored line whose It_ is missing from the input. Its line-stock record is
        // cleared through UpdateLineStock.delete before the row itself is deleted.
        while (cdsTranB.fetch()) {
            if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                UpdateLineStock updateLineStock = Application.getBean(handle, UpdateLineStock.class);
                updateLineStock.setTbNo(tbNo);
                updateLineStock.setIt(cdsTranB.getInt("It_"));
                updateLineStock.delete();
                cdsTranB.delete();
            }
        }

        // 合并表身
        dataIn.first();
        // Lines that already exist only get new OutNum_ and Remark_ values. The part, description,
        // spec, unit, Final_ and WPNo_ fields are copied only when a line is appended, so an
        // existing line's part cannot be changed here.
        while (dataIn.fetch()) {
            int it = dataIn.getInt("It_");
            if (cdsTranB.locate("It_", it))
                cdsTranB.edit();
            else {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", handle.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.setValue("It_", it);
                cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
                cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                cdsTranB.setValue("WPNo_", dataIn.getString("WPNo_"));
            }
            cdsTranB.setValue("OutNum_", dataIn.getDouble("OutNum_"));
            cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
            cdsTranB.post();
        }

        // 重设It
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
        // 转至表体
        cdsTranB.disableStorage();
        // The response carries the saved head values from the entity, with the merged lines as its
        // rows.
        cdsTranB.head().copyValues(entityOne.current());
        return cdsTranB.setState(1);
    }

    /**
     * Lists work plan lines that can be reworked, joined with their order body and head. Only
     * effective order lines (b.Final_ true) qualify, and only work plans with at least one
     * effective ProDayB report.
     */
    public DataSet searchWP(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("pp.CorpNo_", handle.getCorpNo());
        // The date range is applied only when TBDate_From is supplied. TBDate_To is read in the
        // same call.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("pp.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("pp.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("OrdNo_")) {
            f.byField("pp.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("PartCode_")) {
            // PartCode_ is matched loosely against the part code, description and spec.
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("ToBA_")) {
            f.byField("pp.ToBA_", headIn.getInt("ToBA_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            f.byField("pp.ProcCode_", headIn.getString("ProcCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        // 订单明细已生效
        f.byField("b.Final_", true);
        // 必须已报工完成
        f.byParam(String.format("exists(select WPNo_ from %s where CorpNo_='%s' and WPNo_=pp.TBNo_ and Final_=1)", "ProDayB", handle.getCorpNo()));
        f.add("select pp.TBNo_,pp.DeptCode_,pp.TBDate_,pp.OrdNo_,pp.OrdIt_,pp.It_,b.PartCode_,");
        f.add("b.MakeNum_,pp.Num_,b.Desc_,b.Spec_,b.Unit_,pp.Remark_,h.ManageNo_,pp.ProcCode_");
        f.add("from %s pp", "WorkPlan");
        f.add("inner join %s b on pp.CorpNo_=b.CorpNo_ and pp.OrdNo_=b.TBNo_ and pp.OrdIt_=b.It_", "OrdB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");

        // Rows are ordered by order number and order line, not by work plan number.
        f.setOrderText("order by b.TBNo_,b.It_");
        DataSet ds = f.openReadonly().disableStorage();
        BatchCache<BomProcessEntity> batchCache = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // Adds each row's process name from the process cache.
        for (ds.first(); ds.fetch(); ) {
            ds.setValue("ProcName_", batchCache.getOrDefault(BomProcessEntity::getName_, ds.getString("ProcCode_")));
        }
        return ds.setState(1);
    }

    // 更新状态
    @DataValidates({@DataValidate(value = "TBNo_", message = "单号不允许为空！"),
            @DataValidate(value = "Status_", message = "状态不允许为空！")})
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        // Runs the status change in a single transaction. Each helper either returns true, which
        // commits, or throws, which leaves the transaction uncommitted when the try block closes
        // it. Stock movements, head changes and line changes therefore stay together.
        try (Transaction tx = new Transaction(handle)) {
            boolean result = false;
            String tbNo = headIn.getString("TBNo_");
            int status = headIn.getInt("Status_");
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);

            // Status_ selects the action: 0 undoes a confirmation, 1 confirms and -1 voids. Any
            // other value throws WorkingException before the database is touched.
            switch (status) {
                case 0 -> // 撤消单据
                        result = updateStatus0(handle, cdsTranH, cdsTranB, tbNo);
                case 1 -> // 确认单据
                        result = updateStatus1(handle, cdsTranH, cdsTranB, tbNo);
                case -1 -> // 作废单据
                        result = updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                default ->
                        throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }

            if (result)
                tx.commit();
        }

        // The result carries no data, and success is signalled by state 1 alone.
        return new DataSet().setState(1);
    }

    // 将单据撤销为草稿状态
    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws
            DataException {
        // Undo requires the cancel right on the make.process.record permission, checked before the
        // document is read.
        PassportRecord ps = new PassportRecord(handle, "make.process.record");
        DataValidateException
                .stopRun(Lang.as("您没有返工单撤销权限，不允许撤销！"), !ps.isCancel());
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        // Drafts and voided documents are rejected, so only a document in another status, normally
        // a confirmed one, goes on to have its stock reversed.
        if (cdsTranH.getInt("Status_") == 0)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));

        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(String
                    .format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"),
                            cdsTranH.getString("UpdateUser_")));

        // The head goes back to draft and loses Final_. The updating user and the time are
        // recorded.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // Undoes each line's confirmation movements with every sign flipped. If confirmation added
        // OutNum_ 5 to the rework department, removed 5 from the transfer department and lowered
        // TFNum_ by 5, undo removes 5, adds 5 and raises TFNum_ by 5.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            // 更新库存
            // 扣除本单指定工单的返工制程数
            String[] procCodes = cdsTranH.getString("ProcCode_").split(",");
            // One reversal is made for each comma-separated process code, matching the one
            // movement per code that confirmation made.
            for (String procCode : procCodes) {
                UpdateProcStock dept = Application.getBean(handle, UpdateProcStock.class);
                dept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                dept.setDetpCode(cdsTranH.getString("DeptCode_"));
                dept.setProcCode(procCode);
                dept.setPartCode(cdsTranB.getString("PartCode_"));
                // 反向操作
                dept.setInNum(cdsTranB.getDouble("OutNum_") * -1);
                dept.update();
            }

            UpdateLineStock upDept = Application.getBean(handle, UpdateLineStock.class);
            upDept.setTbNo(cdsTranB.getString("TBNo_"));
            upDept.setIt(cdsTranB.getInt("It_"));
            upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
            // The first 12 characters are passed as the department code, and the full code is
            // passed as the line when it is longer. Confirmation requires a 16-character code, so
            // a confirmed document always goes through the longer branch.
            upDept.setDeptCode(cdsTranH.getString("DeptCode_").substring(0, 12));
            if (cdsTranH.getString("DeptCode_").length() > 12)
                upDept.setLineCode(cdsTranH.getString("DeptCode_"));
            upDept.setPartCode(cdsTranB.getString("PartCode_"));
            // 反向操作
            upDept.setInNum(cdsTranB.getDouble("OutNum_") * -1);
            upDept.exec();

            // Transfer movements happen only when a transfer department is set, because
            // confirmation skipped them otherwise.
            if (!"".equals(cdsTranH.getString("TransferDept_"))) {
                // 更新转入部门库存
                UpdateProcStock transferDept = Application.getBean(handle, UpdateProcStock.class);
                transferDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                transferDept.setDetpCode(cdsTranH.getString("TransferDept_"));
                // 因为已确认当前制程只有一的那个，所有直接抓取即可
                transferDept.setProcCode(cdsTranH.getString("TransferProc_"));
                transferDept.setPartCode(cdsTranB.getString("PartCode_"));
                transferDept.setInNum(cdsTranB.getDouble("OutNum_"));
                transferDept.update();

                UpdateLineStock upTransfer = Application.getBean(handle, UpdateLineStock.class);
                upTransfer.setTbNo(cdsTranB.getString("TBNo_"));
                upTransfer.setIt(cdsTranB.getInt("It_"));
                upTransfer.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upTransfer.setDeptCode(cdsTranH.getString("TransferDept_").substring(0, 12));
                if (cdsTranH.getString("TransferDept_").length() > 12)
                    upTransfer.setLineCode(cdsTranH.getString("TransferDept_"));
                upTransfer.setPartCode(cdsTranB.getString("PartCode_"));
                upTransfer.setInNum(cdsTranB.getDouble("OutNum_"));
                upTransfer.exec();

                // The work-plan process detail row is keyed by the line's WPNo_ and the head's
                // DeptCode_. Its TFNum_ gets back the quantity that confirmation subtracted.
                EntityOne.open(handle, WPProcDetailEntity.class, cdsTranB.getString("WPNo_"),
                        cdsTranH.getString("DeptCode_")).update(item ->
                            item.setTFNum_(item.getTFNum_() + cdsTranB.getDouble("OutNum_"))
                        );
            }
        }

        // Writes a one-year history entry naming the user and the document.
        String tempStr = String.format(Lang.as("%s 撤消了已生效的返工单 %s"),
                handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 将单据确定
    private boolean updateStatus1(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws
            DataException {
        // Confirmation requires the finish right on make.process.record. The head checks that
        // follow all run before anything is written.
        PassportRecord ps = new PassportRecord(handle, "make.process.record");
        DataValidateException.stopRun(Lang.as("您没有返工单生效权限，不允许生效单据！"), !ps.isFinish());
        // 获取表头 表身数据
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        // 确定的单据就无法再次确定，除非撤单
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException(Lang.as("不可以重复生效单据！"));

        // 作废的单据无法确定，只能恢复允许为草稿
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));

        // 如果为空单身的单不允许生效
        if (cdsTranB.eof())
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));

        // A process code is required, because every line moves stock once per code in ProcCode_.
        if (Utils.isEmpty(cdsTranH.getString("ProcCode_")))
            throw new DataValidateException(Lang.as("返工制程不允许为空！"));

        // A transfer department without a transfer process is rejected, since the transfer
        // movement needs exactly one process.
        if (!Utils.isEmpty(cdsTranH.getString("TransferDept_")))
            if (Utils.isEmpty(cdsTranH.getString("TransferProc_")))
                throw new DataValidateException(Lang.as("转入制程不允许为空！"));

        // The rework department must be exactly 16 characters long. This also guarantees that
        // substring(0, 12) below cannot go past the end of the string.
        if (cdsTranH.getString("DeptCode_").length() != 16)
            throw new DataValidateException(Lang.as("返工部门必须为三级部门！"));

        // The same 16-character rule applies to the transfer department when one is set.
        if (!Utils.isEmpty(cdsTranH.getString("TransferDept_")))
            if (cdsTranH.getString("TransferDept_").length() != 16)
                throw new DataValidateException(Lang.as("转入部门必须为三级部门！"));

        // 生效单头
        cdsTranH.edit();
        // The head is posted before the lines are checked. If a later line has a zero quantity,
        // the exception leaves the transaction uncommitted, so this head change and any earlier
        // line movements are not kept.
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        // When the company option is on, the document date becomes today. The stock updates below
        // read TBDate_ after the post, so they use the new date.
        if (UpdateTBDateToEffectiveDate.isOn(handle)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        // Records who confirmed the document and when.
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 处理表身
        cdsTranB.first();
        // The lines are processed in stored It_ order, and each one is marked final before its
        // stock is moved.
        while (cdsTranB.fetch()) {
            // Zero quantities are refused line by line, and the error message names the offending
            // It_. Scanned lines start at 0, so they must be edited before confirmation.
            if (cdsTranB.getDouble("OutNum_") == 0)
                throw new DataValidateException(String
                        .format(Lang.as("序 %s 返工数量不允许为0"), cdsTranB.getInt("It_")));
            // 修改状态
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();

            // 更新库存
            // 扣除本单指定工单的返工制程数
            String[] procCodes = cdsTranH.getString("ProcCode_").split(",");
            // Adds OutNum_ to the rework department's stock once per process code. For example,
            // ProcCode_ "P1,P2" with OutNum_ 3 makes two updates of +3 each.
            for (String procCode : procCodes) {
                UpdateProcStock dept = Application.getBean(handle, UpdateProcStock.class);
                dept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                dept.setDetpCode(cdsTranH.getString("DeptCode_"));
                dept.setProcCode(procCode);
                dept.setPartCode(cdsTranB.getString("PartCode_"));
                dept.setInNum(cdsTranB.getDouble("OutNum_"));
                dept.update();
            }

            // Adds the same quantity at line level, keyed by document number and It_ so that undo,
            // modify and void can address the record.
            UpdateLineStock upDept = Application.getBean(handle, UpdateLineStock.class);
            upDept.setTbNo(cdsTranB.getString("TBNo_"));
            upDept.setIt(cdsTranB.getInt("It_"));
            upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
            upDept.setDeptCode(cdsTranH.getString("DeptCode_").substring(0, 12));
            if (cdsTranH.getString("DeptCode_").length() > 12)
                upDept.setLineCode(cdsTranH.getString("DeptCode_"));
            upDept.setPartCode(cdsTranB.getString("PartCode_"));
            upDept.setInNum(cdsTranB.getDouble("OutNum_"));
            upDept.exec();

            // With a transfer department, the quantity leaves that department's transfer process
            // and its line stock, as the mirror of the additions above.
            if (!"".equals(cdsTranH.getString("TransferDept_"))) {
                // 更新转入部门库存
                UpdateProcStock transferDept = Application.getBean(handle, UpdateProcStock.class);
                transferDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                transferDept.setDetpCode(cdsTranH.getString("TransferDept_"));
                // 因为已确认当前制程只有一的那个，所有直接抓取即可
                transferDept.setProcCode(cdsTranH.getString("TransferProc_"));
                transferDept.setPartCode(cdsTranB.getString("PartCode_"));
                transferDept.setInNum(cdsTranB.getDouble("OutNum_") * -1);
                transferDept.update();

                UpdateLineStock upTransfer = Application.getBean(handle, UpdateLineStock.class);
                upTransfer.setTbNo(cdsTranB.getString("TBNo_"));
                upTransfer.setIt(cdsTranB.getInt("It_"));
                upTransfer.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upTransfer.setDeptCode(cdsTranH.getString("TransferDept_").substring(0, 12));
                if (cdsTranH.getString("TransferDept_").length() > 12)
                    upTransfer.setLineCode(cdsTranH.getString("TransferDept_"));
                upTransfer.setPartCode(cdsTranB.getString("PartCode_"));
                upTransfer.setInNum(cdsTranB.getDouble("OutNum_") * -1);
                upTransfer.exec();

                // Lowers TFNum_ on the work plan's process detail for the rework department by the
                // line quantity. Undo adds it back.
                EntityOne.open(handle, WPProcDetailEntity.class, cdsTranB.getString("WPNo_"),
                        cdsTranH.getString("DeptCode_")).update(item ->
                            item.setTFNum_(item.getTFNum_() - cdsTranB.getDouble("OutNum_"))
                        );
            }
        }

        // Logs the confirmation in the one-year history.
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的返工单 %s"),
                handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 将单据作废
    private boolean updateStatus3(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws
            DataException {
        // Voiding requires the recycle right. It is allowed only for documents that are not voided
        // and not final, so a confirmed document must be undone first.
        PassportRecord ps = new PassportRecord(handle, "make.process.record");
        DataValidateException.stopRun(Lang.as("您没有返工单作废权限，不允许作废单据！"), !ps.isRecycle());
        // 获取表头 表身数据
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        // Final_ is checked rather than Status_, because undo clears Final_ when it returns a
        // document to draft.
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));

        // Clears all line-stock records for this document before marking it voided. The voided
        // head keeps its lines and its Final_ value.
        UpdateLineStock updateStock = Application.getBean(handle, UpdateLineStock.class);
        updateStock.setTbNo(tbNo);
        updateStock.deleteAll();

        // 作废单头
        cdsTranH.edit();
        // Status -1 blocks a later confirm or undo and is excluded from search's "all" filter.
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // Logs the void in the one-year history.
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的返工单 %s"),
                handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 获取表头 表身数据
    private void openTranDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws
            TBNoNotFindException {
        // Both queries must be fresh, because SQL is appended to them. After the call, the head
        // query sits on the found row, and the body query is open on all lines of the document,
        // possibly none.
        cdsTranH.add("select * From %s", "transferh");
        cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        // A missing head throws TBNoNotFindException before the body is queried.
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        cdsTranB.add("select * From %s", "transferb");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.open();
    }

    //根据派工单或返工单扫描二维码 生成返工单表身
    @DataValidates({@DataValidate(value = "WPNo_", message = "派工单号不允许为空！"),
            @DataValidate(value = "TBNo_", message = "返工单号不允许为空！")})
    public DataSet scanQrcode(IHandle handle, DataRow headIn) throws DataValidateException {
        // Adds a line for a scanned work plan after three checks: the work plan exists, it has at
        // least one ProDayB report, and it is not already on this rework document. The part comes
        // from that report, and its description, spec and unit come from the part master.
        String wpNo = headIn.getString("WPNo_"), tbNo = headIn.getString("TBNo_");

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "WorkPlan");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", wpNo).build();
        ds.openReadonly();
        if (ds.eof())
            throw new DataValidateException(String.format(Lang.as("派工单 %s 不存在，请确认扫描是否有误"), wpNo));

        MysqlQuery query2 = new MysqlQuery(handle);
        query2.add("select * from %s", "ProDayB");
        query2.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("WPNo_", wpNo).build();
        query2.openReadonly();
        if (query2.eof())
            throw new DataValidateException(String.format(Lang.as("派工单 %s 还未报工，不允许返工"), wpNo));

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "transferb");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.add("order by It_");
        dsB.open();
        // Any existing line that already carries this WPNo_ rejects the scan, so each work plan
        // appears at most once per document.
        while (dsB.fetch()) {
            if (dsB.locate("WPNo_", wpNo)) {
                throw new DataValidateException(String.format(Lang.as("派工单 %s 已扫描"), wpNo));
            }
        }
        // Numbering starts at 1. The branch below replaces it with the last stored It_ plus one,
        // and the lines are read ordered by It_.
        int it = 1;
        if (!dsB.eof()) {
            dsB.last();
            it = dsB.getInt("It_") + 1;
        }

        // The part code is taken from the first ProDayB row found for the work plan.
        PartinfoEntity entity = EntityQuery.findOne(handle, PartinfoEntity.class, query2.getString("PartCode_")).get();

        dsB.append();
        dsB.setValue("CorpNo_", handle.getCorpNo());
        dsB.setValue("TBNo_", tbNo).setValue("It_", it);
        dsB.setValue("PartCode_", query2.getString("PartCode_")).setValue("Unit_",
                entity.getUnit_());
        dsB.setValue("Desc_", entity.getDesc_()).setValue("Spec_", entity.getSpec_());
        dsB.setValue("WPNo_", wpNo);
        // The quantity starts at zero, and the user enters it later through modify.
        dsB.setValue("OutNum_", 0).setValue("SrcapNum_", 0);
        dsB.setValue("Final_", false);
        dsB.post();
        DataSet dataSet = new DataSet();
        // Returns the number of lines now on the document, including the one just added.
        dataSet.head().setValue("Size_", dsB.size());
        return dataSet.setState(1);
    }

    @DataValidates({@DataValidate(value = "TBNo_", message = "返工单号不允许为空"), @DataValidate(value = "ProcCode_",
            message = "制程不允许为空")})
    public DataSet createOP(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        // Generates one OP document from the rework lines. It is saved through the
        // TAppODToTB.Append service called locally, and its number is returned as OPNo_. A failure
        // from that service is rethrown with its own message.
        String tbNo = headIn.getString("TBNo_");
        TranTFHEntity entityH = EntityOne.open(handle, TranTFHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();

        var entityMany = EntityMany.open(handle, TranTFBEntity.class, tbNo);

        // 默认的返工制程Code
        String procCode = headIn.getString("ProcCode_"), deptCode = entityH.getDeptCode_();
        // 公司指定的默认仓库
        String whCode = DefaultCWCode.getString(handle);

        // 循环返工单身，依序添加OP工单
        DataSet dataIn = new DataSet();

        // 先将初始资料插入工单单头
        DataRow head = dataIn.head();
        // The OP head is a draft with zero totals and WorkType_ 2. It uses the company's default
        // warehouse and the rework department, and its ManageNo_ points back to the rework
        // document.
        head.setValue("TB_", TBType.OP.name());
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("TBDate_", new Datetime().getDate());
        head.setValue("Status_", 0);
        head.setValue("Final_", false);
        head.setValue("PlanNum_", 0);
        head.setValue("WorkNum_", 0);
        head.setValue("PrintTimes_", 0);
        head.setValue("WorkTime_", 0);
        head.setValue("TAmount_", 0);
        head.setValue("WorkType_", 2);
        head.setValue("WHCode_", whCode);
        head.setValue("DeptCode_", deptCode);
        head.setValue("ManageNo_", tbNo);

        // When the company option is on, Num2_, Technician_ and MachineNo_ are copied from earlier
        // process data. WatchStaff_ is copied in every case.
        boolean enableOP = CorpConfig.enableOPFields(handle);
        ProcDayWithOrder procDay = Application.getBean(ProcDayWithOrder.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);

        for (var entityB : entityMany) {
            // 判断工单是否合法
            String wpNo = entityB.getWPNo_();
            // Each line's work plan must exist, and it supplies the order number and order line
            // used for lookups and pricing.
            WorkplanEntity entity = EntityOne.open(handle, WorkplanEntity.class, wpNo)
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("派工单号 %s 不存在"), wpNo)))
                    .get();
            String ordNo = entity.getOrdNo_();
            int ordIt = entity.getOrdIt_();
            OrdBodyEntity ordBodyEntity = EntityOne.open(handle, OrdBodyEntity.class, ordNo, String.valueOf(ordIt))
                    .isEmptyThrow(() -> new DataValidateException(String.format("", ordNo, ordIt))).get();

            dataIn.append();
            dataIn.setValue("CorpNo_", handle.getCorpNo());
            // It_ takes the record position, so the OP lines are numbered 1..n in rework-line
            // order.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("OrdNo_", ordNo);
            dataIn.setValue("OrdIt_", ordIt);
            dataIn.setValue("ProcCode_", procCode);
            dataIn.setValue("PartCode_", entityB.getPartCode_());
            // The unit price comes from the process-rate lookup for this department, process, part
            // and the order line's MakeNum_.
            double oriUP = withNum.getProcDeputeUP1(handle, deptCode, procCode, entityB.getPartCode_(), ordBodyEntity
                    .getMakeNum_(), 0);
            // Rate1可能为0，正常为1
            if (ordBodyEntity.getRate1_() == 0)
                dataIn.setValue("Rate1_", 1);
            else
                dataIn.setValue("Rate1_", ordBodyEntity.getRate1_());
            // Quantities are negated. A rework quantity of 5 gives OutNum_ -5 and Num_ -5, and
            // with a unit price of 2 the Amount_ is -10.
            dataIn.setValue("OutNum_", -entityB.getOutNum_());      //工单OutNum_为负值，对应返工单OutNum_ 为正值
            dataIn.setValue("SrcapNum_", 0);
            dataIn.setValue("Num_", -(entityB.getOutNum_()));
            dataIn.setValue("OriUP_", oriUP);
            dataIn.setValue("Amount_", dataIn.getDouble("OutNum_") * oriUP);
            dataIn.setValue("Final_", false);
            if (enableOP) {
                dataIn.setValue("Num2_", procDay.getField(handle, procCode, ordNo, ordIt, "Num2_"));
                dataIn.setValue("Technician_", procDay.getField(handle, procCode, ordNo, ordIt,
                        "Technician_"));
                // MachineNo_ is looked up with an empty process code, unlike the other copied
                // fields.
                dataIn.setValue("MachineNo_", procDay.getField(handle, "", ordNo, ordIt, "MachineNo_"));
            }
            dataIn.setValue("WatchStaff_", procDay.getField(handle, procCode, ordNo, ordIt, "WatchStaff_"));
        }

        ServiceSign svr = ManufactureServices.TAppODToTB.Append.callLocal(handle, dataIn);
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
        String opNo = svr.dataOut().head().getString("TBNo_");

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("OPNo_", opNo);
        return dataOut.setOk();
    }

    // 获取打印資料
    @DataValidate(value = "TBNo_", name = "单据编号")
    public DataSet getPrintData(IHandle handle, DataRow headIn) throws DataException {
        // Builds print data with one main row per rework line, filled with order and part
        // attributes. A second dataset holds one row per line per head process code and is stored
        // as JSON in the head field Body2.
        String tbNo = headIn.getString("TBNo_");

        EntityOne<TranTFHEntity> head = EntityOne.open(handle, TranTFHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到返工单号：%s"), tbNo));
        // 来源单头資料
        TranTFHEntity headEntity = head.get();
        // 来源单身資料
        EntityMany<TranTFBEntity> many = EntityMany.open(handle, TranTFBEntity.class, tbNo);

        DataSet dataSet = new DataSet();        // 打印主表
        DataSet dataSet2 = new DataSet();       // 制程从表


        // 赋值master单头參數值(单头共通)
        dataSet.head().setValue("TBNo_", tbNo);
        dataSet.head().setValue("Remark_", headEntity.getRemark_());

        //缓存可能用到的数据资料
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        BatchCache<WorkplanEntity> planList = EntityQuery.findBatch(handle, WorkplanEntity.class);
        BatchCache<OrdHeadEntity> ordhList = EntityQuery.findBatch(handle, OrdHeadEntity.class);
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        for (var entity : many) {
            dataSet.append();
            // 规格字段先置空
            dataSet.setValue(Lang.as("吃铅"), "").setValue(Lang.as("尾径"), "")
                    .setValue(Lang.as("身径"), "").setValue(Lang.as("脚径"), "")
                    .setValue(Lang.as("尾长"), "").setValue(Lang.as("身长"), "")
                    .setValue(Lang.as("脚长"), "").setValue(Lang.as("总长"), "")
                    .setValue(Lang.as("数"), "").setValue(Lang.as("加粗尾"), "")
                    .setValue(Lang.as("漂尾"), "").setValue(Lang.as("配件上部"), "")
                    .setValue(Lang.as("配件下部"), "").setValue(Lang.as("脚尖"), "")
                    .setValue(Lang.as("尾尖"), "").setValue(Lang.as("碳纤"), "")
                    .setValue(Lang.as("钢管规格"), "");

            String wpNo = entity.getWPNo_();
            dataSet.setValue("WPNo_", wpNo);
            dataSet.setValue("OutNum_", entity.getOutNum_());
            dataSet.setValue("RWRemark_", entity.getRemark_());
            //其他信息
            planList.get(wpNo).ifPresent(wkEntity -> {
                String ordNo = wkEntity.getOrdNo_();
                ordhList.get(ordNo).ifPresent(ordhEntity -> {
                    dataSet.setValue("TBDate_", ordhEntity.getTBDate_());
                    dataSet.setValue("OutDate_", ordhEntity.getOutDate_());
                    dataSet.setValue("ManageNo_", ordhEntity.getManageNo_());
                });
            });
            String partCode = entity.getPartCode_();
            partList.get(partCode).ifPresent(partEntity -> {
                dataSet.setValue("PartTypeRemark", partEntity.getPartType_());
                dataSet.setValue("Class2_", partEntity.getClass2_());
                dataSet.setValue("Desc_", partEntity.getDesc_());

                // 规格
                String[] items = partEntity.getSpec_().split(" ");
                for (String item : items) {
                    if (item.contains(":")) {
                        String[] arr = item.split(":");
                        dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                        continue;
                    }

                    if (item.contains("：")) {
                        String[] arr = item.split("：");
                        dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                        continue;
                    }
                }
                // 备注
                String[] arrs = partEntity.getRemark_().split(" ");
                // The part remark is parsed with the same name:value rule, skipping empty tokens
                // left by repeated spaces.
                for (int i = 0; i < arrs.length; i++) {
                    if (Utils.isEmpty(arrs[i])) continue;

                    if (arrs[i].contains(":")) {
                        String[] arr = arrs[i].split(":");
                        if (arr.length > 0)
                            dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                    } else if (arrs[i].contains("：")) {
                        String[] arr = arrs[i].split("：");
                        if (arr.length > 0)
                            dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                    }
                }
                // 英文规格
                if (partEntity.getEnSpec_().contains("：")) {
                    String[] arr = partEntity.getEnSpec_().split("：");
                    if (arr.length > 0)
                        dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                    else
                        dataSet.setValue(Lang.as("型号"), "");
                } else
                    dataSet.setValue(Lang.as("型号"), "");
                // 英文描述
                if (partEntity.getEnDesc_().contains("：")) {
                    String[] arr = partEntity.getEnDesc_().split("：");
                    if (arr.length > 0)
                        dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                    else
                        dataSet.setValue(Lang.as("编号"), "");
                } else
                    dataSet.setValue(Lang.as("编号"), "");
                // 材质
                if (partEntity.getClass3_().contains(":")) {
                    String[] arr = partEntity.getClass3_().split(":");
                    if (arr.length > 0)
                        dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                    else
                        dataSet.setValue(Lang.as("材质"), "");
                } else
                    dataSet.setValue(Lang.as("材质"), "");
            });

            // 计算头径 脚径
            if (!Utils.isEmpty(dataSet.getString(Lang.as("尾径"))) && !Utils.isEmpty(dataSet.getString(Lang.as("尾长")))
                    && !Utils.isEmpty(dataSet.getString(Lang.as("身长")))) {
                // The head size is the tail diameter text, then "*", then tail length plus half
                // the body length, then "cm". For example, 尾长 "12cm" and 身长 "40" give 12 + 20 =
                // 32, so the value reads "<diameter>*32cm".
                dataSet.setValue(Lang.as("头"), dataSet.getString(Lang.as("尾径")) + "*" + Utils.formatFloat(
                        "#.##", getNumber(dataSet, Lang.as("尾长")) + (getNumber(dataSet, Lang.as("身长")) / 2)) + "cm");
            } else {
                dataSet.setValue(Lang.as("头"), "");
            }
            if (!Utils.isEmpty(dataSet.getString(Lang.as("脚径"))) && !Utils.isEmpty(dataSet.getString(Lang.as("脚长")))
                    && !Utils.isEmpty(dataSet.getString(Lang.as("身长")))) {
                // The foot size adds 2 more. For example, 脚长 10 and 身长 40 give 10 + 20 + 2 = 32.
                dataSet.setValue(Lang.as("脚"), dataSet.getString(Lang.as("脚径")) + "*" + Utils.formatFloat(
                        "#.##", getNumber(dataSet, Lang.as("脚长")) + (getNumber(dataSet, Lang.as("身长")) / 2) + 2) +
                        "cm");
            } else {
                dataSet.setValue(Lang.as("脚"), "");
            }

            // The rework head's process codes are repeated for every line, with WPNo_ linking each
            // process row to its main row.
            for (String procCode : headEntity.getProcCode_().split(",")) {
                dataSet2.append().setValue("ProcCode_", procCode);
                dataSet2.setValue("WPNo_", wpNo);
                dataSet2.setValue("ProcName_", processList.getOrDefault(BomProcessEntity::getName_, procCode));
            }
        }
        // The second dataset travels inside the main dataset's head as JSON, so the result stays a
        // single DataSet.
        dataSet.head().setValue("Body2", dataSet2.json());

        return dataSet.setOk();
    }

    /**
     * Reads the first decimal number in a field's text, or 0 when there is none. For example,
     * "12.5cm" gives 12.5 and "1.2.3" gives 1.2.
     */
    private double getNumber(DataSet DataOut, String field) {
        Matcher matcher = Pattern.compile("\\d+(\\.\\d+)?").matcher(DataOut.getString(field));
        return Double.valueOf(matcher.find() ? matcher.group() : "0");
    }

    /**
     * Passes this class to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranRW.class);
    }


}
