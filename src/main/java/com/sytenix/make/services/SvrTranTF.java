/*
 * Manages transfer documents of type TF, stored as a header row in transferh and body lines in
 * transferb. search, download and searchOPDetail only read, adding department and process names
 * from batch caches. append, modify and scanQrcode create or edit drafts; scanQrcode builds its
 * lines from confirmed ProDayB rows not yet flagged ToTF_. update_status runs one status handler
 * inside a transaction. Each handler first loads the document through openTranDetail, then posts
 * signed quantities to UpdateProcStock and UpdateLineStock and flips ProDayB.ToTF_ and the
 * WPProcDetailEntity counters, so confirming and undoing mirror each other.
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
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.make.entity.TranTFHEntity;
import com.sytenix.stock.entity.WPProcDetailEntity;
import com.sytenix.stock.services.UpdateLineStock;
import com.sytenix.stock.services.UpdateProcStock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.pdm.entity.BomProcessEntity;

/**
 * Spring-managed service; apart from the injected userList it keeps no state between calls, so
 * every method builds its own queries from the handle it is given.
 */
@Component
public class SvrTranTF implements IService {
    /**
     * Turns AppUser_ and UpdateUser_ codes into display names in download.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists TF headers of the current corp between TBDate_From and TBDate_To, ordered by date and
     * number; DeptCode_ and TransferDept_ are matched from headIn through setDataRow, and each row
     * gets four name columns resolved from cached department and process entities.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // 构建sql语句
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "transferh");

        // 单据过滤
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        // 日期过滤
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To")).eq("TB_",
                TBType.TF.name());
        // 部门条件过滤
        where.eq("DeptCode_").eq("TransferDept_");

        // 状态过滤
        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 is matched exactly; -2 or lower becomes Status_ > -1, which
            // returns every status except voided (-1).
            if (headIn.getInt("Status_") > -2) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else
                where.gt("Status_", -1);
        }

        // 关键字过滤
        if (headIn.hasValue("SearchText_")) {
            // The keyword matches anywhere inside either Remark_ or ManageNo_.
            String searchText = headIn.getString("SearchText_");
            where.AND().like("Remark_", searchText, SqlWhere.LinkOptionEnum.All).or().like("ManageNo_", searchText,
                    SqlWhere.LinkOptionEnum.All).or();
        }
        where.build();

        // 设置最大记录数
        if (headIn.hasValue("MaxRecord_")) {
            // Without MaxRecord_ the query keeps its default row limit.
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // 排序
        ds.add("order by TBDate_,TBNo_");

        // 打开游标
        ds.openReadonly().disableStorage();

        // 增加部门及制程名称
        BatchCache<DeptEntity> dl = EntityQuery.findBatch(handle, DeptEntity.class);
        // Both caches are built once before the loop so each row's four name lookups go through
        // them; getOrDefault supplies a fallback when a code has no entity.
        BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(handle, BomProcessEntity.class);

        // The names are written only into the returned rows; the query was opened read-only.
        while (ds.fetch()) {
            ds.setValue("DeptName", dl.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_")));
            ds.setValue("ProcName", bp.getOrDefault(BomProcessEntity::getName_, ds.getString("ProcCode_")));
            ds.setValue("TransferDeptName", dl.getOrDefault(DeptEntity::getName_, ds.getString("TransferDept_")));
            ds.setValue("TransferProcName", bp.getOrDefault(BomProcessEntity::getName_, ds.getString("TransferProc_")));
        }
        // State 1 is the result every public method here sets on normal completion.
        return ds.setState(1);
    }

    /**
     * Both codes are required because a header without a receiving department or process cannot
     * later be confirmed.
     */
    @DataValidates({
            @DataValidate(value = "DeptCode_", message = "接收部门不允许为空！"),
            @DataValidate(value = "ProcCode_", message = "接收制程不允许为空！")
    })
    public DataSet append(IHandle handle, DataRow headIn) {
        String deptCode = headIn.getString("DeptCode_");
        String procCode = headIn.getString("ProcCode_");

        // 创建单头
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.TF);
        // The number is freshly built, so orElseInsert takes its insert branch; the new header is
        // a draft (Status_ 0, Final_ false) dated today with no body lines, which modify or
        // scanQrcode add later.
        EntityOne.open(handle, TranTFHEntity.class, tbNo).orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setTBNo_(tbNo);
            item.setTBDate_(new FastDate());
            item.setTB_(TBType.TF.name());
            item.setDeptCode_(deptCode);
            item.setProcCode_(procCode);
            item.setStatus_(0);
            item.setFinal_(false);
        });

        // Only the new number is returned; callers use it for download and modify.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        // Throws TBNoNotFindException when the header is missing and otherwise leaves the header
        // cursor on its single row, which the getString calls below read.
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        // 增加相关的栏位
        cdsTranH.setValue("AppName_", userList.getName(cdsTranH.getString("AppUser_")));
        cdsTranH.setValue("UpdateName_", userList.getName(cdsTranH.getString("UpdateUser_")));

        // 填充部门和制程名称
        BatchCache<DeptEntity> dl = EntityQuery.findBatch(handle, DeptEntity.class);
        // Department names for both the receiving and the transfer side come from one cache; the
        // process names below follow the same pattern.
        cdsTranH.setValue("DeptName_", dl.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_")));
        cdsTranH.setValue("TransferDeptName_", dl.getOrDefault(DeptEntity::getName_, cdsTranH.getString("TransferDept_")));

        BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(handle, BomProcessEntity.class);
        cdsTranH.setValue("ProcName_", bp.getOrDefault(BomProcessEntity::getName_, cdsTranH.getString("ProcCode_")));
        cdsTranH.setValue("TransferProcName_", bp.getOrDefault(BomProcessEntity::getName_, cdsTranH.getString("TransferProc_")));

        cdsTranB.disableStorage();
        // The body dataset carries the header values in its head, so one result holds both levels;
        // storage is disabled first so the added columns stay local.
        cdsTranB.head().copyValues(cdsTranH.current());

        return cdsTranB.setState(1);
    }

    /**
     * Saves a draft: updates header fields, deletes stored lines missing from dataIn, edits or
     * appends the rest, then renumbers It_ from 1.
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        DataRow headIn = dataIn.head();

        // 读取单头资料
        String tbNo = headIn.getString("TBNo_");
        // Opens the header by number and throws TBNoNotFindException when it does not exist.
        EntityOne<TranTFHEntity> entityOne = EntityOne.open(handle, TranTFHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        TranTFHEntity cdsTranH = entityOne.get();

        // Only a confirmed header (Status_ 1) is refused here.
        if (cdsTranH.getStatus_() == 1) {
            throw new WorkingException(Lang.as("已确认的单据不可以进行修改保存！"));
        }

        // TBDate_, DeptCode_ and ProcCode_ change only when supplied, while the four fields from
        // TransferDept_ to Remark_ are always taken from headIn.
        if (headIn.hasValue("TBDate_"))
            cdsTranH.setTBDate_(headIn.getFastDate("TBDate_"));
        if (headIn.hasValue("DeptCode_"))
            cdsTranH.setDeptCode_(headIn.getString("DeptCode_"));
        if (headIn.hasValue("ProcCode_"))
            cdsTranH.setProcCode_(headIn.getString("ProcCode_"));
        cdsTranH.setTransferDept_(headIn.getString("TransferDept_"));
        cdsTranH.setTransferProc_(headIn.getString("TransferProc_"));
        cdsTranH.setManageNo_(headIn.getString("ManageNo_"));
        cdsTranH.setRemark_(headIn.getString("Remark_"));
        // The header is posted before the body is touched.
        cdsTranH.post();

        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "transferb");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        // Loads every stored line of this document so each can be matched against dataIn by It_.
        cdsTranB.open();

        // 删除明细资料
        while (cdsTranB.fetch()) {
            //判断dataset中是否有此行
            if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                // 处理仓库资料
                UpdateLineStock updateLineStock = Application.getBean(handle, UpdateLineStock.class);
                // For a stored line whose It_ no longer appears in dataIn, the stock record keyed
                // by tbNo and It_ is removed through UpdateLineStock before the row itself is
                // deleted.
                updateLineStock.setTbNo(tbNo);
                updateLineStock.setIt(cdsTranB.getInt("It_"));
                updateLineStock.delete();

                cdsTranB.delete();
            }
        }

        // 更新明细表
        dataIn.first();
        // The cursor is reset because the locate calls above moved it.
        while (dataIn.fetch()) {
            //判断单身是否有此行
            int it = dataIn.getInt("It_");
            if (cdsTranB.locate("It_", it)) {
                cdsTranB.edit();
            } else {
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
            // Applied to both edited and appended lines.
            cdsTranB.setValue("OutNum_", dataIn.getDouble("OutNum_"));
            cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
            cdsTranB.post();
        }

        // 重排单身序号
        cdsTranB.first();
        // Renumbers lines by position, so stored It_ values 1, 3, 4 become 1, 2, 3.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
        cdsTranB.disableStorage();
        // Returns the saved body with the header entity's values in its head.
        cdsTranB.head().copyValues(entityOne.current());
        return cdsTranB.setState(1);
    }

    /**
     * Lists confirmed ProDayB lines with a non-empty WPNo_ whose ToTF_ flag is still false,
     * meaning they have not been put on a confirmed transfer, joined with ProDayH header fields
     * and PartInfo descriptions.
     */
    public DataSet searchOPDetail(IHandle handle, DataRow headIn) {
        // 明细
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select ph.TBDate_,ph.TBNo_,pb.PartCode_,pb.ProcCode_,pb.WPNo_,pb.OutNum_,");
        ds.add("p.Desc_,p.Spec_,p.Unit_");
        ds.add("from %s ph", "ProDayH");
        ds.add("inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "ProDayB");
        ds.add("inner join %s p on p.CorpNo_=pb.CorpNo_ and p.Code_=pb.PartCode_", "PartInfo");

        // Unlike search, the date range applies only when both bounds are given; TakeDept_,
        // ProcCode_ and WPNo_ filter from headIn.
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("ph.CorpNo_", handle.getCorpNo());

        // 日期过滤
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To"))
            where.between("ph.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // 部门及状态过滤
        where.eq("ph.TakeDept_", headIn.getString("TakeDept_"))
                .eq("ph.Status_", 1);
        // 制程条件过滤
        where.eq("pb.ProcCode_").eq("pb.WPNo_");
        // 未移转且有派工单号
        where.eq("pb.ToTF_", false).neq("pb.WPNo_", "").isNull("pb.WPNo_", false);

        // 關鍵字搜索
        if (headIn.hasValue("SearchText_")) {
            // The keyword matches part code, description, spec or PYCode_.
            String searchText = headIn.getString("SearchText_");
            where.AND().like("p.Code_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.PYCode_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();

        // Ordered by source document date and number.
        ds.add("order by ph.TBDate_,ph.TBNo_");
        ds.openReadonly();

        // Adds ProcName_ from the cached process entities.
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (ds.fetch()) {
            ds.setValue("ProcName_", procBatch.getOrDefault(BomProcessEntity::getName_, ds.getString("ProcCode_")));
        }
        // Storage is disabled so the added ProcName_ column is not written back.
        return ds.setState(1).disableStorage();
    }

    /**
     * Both fields are required because the new status picks the handler and the number picks the
     * document.
     */
    @DataValidates({
            @DataValidate(value = "TBNo_", message = "单号不允许为空！"),
            @DataValidate(value = "Status_", message = "状态不允许为空！")
    })
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        // All stock, flag and status writes of the chosen handler share this transaction; it is
        // committed only when the handler returns true, and every handler either returns true or
        // throws, so a thrown check leaves nothing committed.
        try (Transaction tx = new Transaction(handle)) {
            boolean result = true;
            String tbNo = headIn.getString("TBNo_");
            int status = headIn.getInt("Status_");
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            // -1 voids a draft, 0 undoes a confirmation and 1 confirms; any other value throws
            // WorkingException.
            switch (status) {
                case -1:
                    result = updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    result = updateStatus0(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    result = updateStatus1(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            if (result)
                tx.commit();
        }

        // The result carries no data, only the success state.
        return new DataSet().setState(1);
    }

    // 撤销已生效的单据
    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        //判断权限及单据是否可以取消
        PassportRecord ps = new PassportRecord(handle, "make.process.record");
        // Undoing needs the cancel right on make.process.record.
        DataValidateException.stopRun(Lang.as("您没有移转单撤销权限，不允许撤销！"), !ps.isCancel());

        // Must run before the status checks, which read the loaded header.
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        // 检查单据状态是否已经取消
        if (cdsTranH.getInt("Status_") == 0) {
            // Drafts (0) and voided documents (-1) are refused, so this path reverses a
            // confirmation.
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        }

        if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }

        // The header goes back to draft and Final_ is cleared so void and modify accept it again.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        cdsTranB.first();
        // Each line reverses what updateStatus1 posted by sending the same quantities negated.
        // Example: a line with OutNum_ 10 and SrcapNum_ 2 that added InNum 10 and scrap 2 on
        // confirm now sends -10 and -2.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            // 更新接收制程资料
            UpdateProcStock dept = Application.getBean(handle, UpdateProcStock.class);
            dept.setTBDate(cdsTranH.getFastDate("TBDate_"));
            dept.setDetpCode(cdsTranH.getString("DeptCode_"));
            dept.setProcCode(cdsTranH.getString("ProcCode_"));
            dept.setPartCode(cdsTranB.getString("PartCode_"));
            dept.setInNum(cdsTranB.getDouble("OutNum_") * -1);
            dept.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
            dept.update();

            // 更新部门配货信息
            UpdateLineStock upDept = Application.getBean(handle, UpdateLineStock.class);
            upDept.setTbNo(cdsTranB.getString("TBNo_"));
            upDept.setIt(cdsTranB.getInt("It_"));
            upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
            // The first 12 characters are the department and the full code is the line code;
            // confirmation required a 16-character code, so the split always yields both parts.
            upDept.setDeptCode(cdsTranH.getString("DeptCode_").substring(0, 12));
            if (cdsTranH.getString("DeptCode_").length() > 12)
                upDept.setLineCode(cdsTranH.getString("DeptCode_"));
            upDept.setPartCode(cdsTranB.getString("PartCode_"));
            upDept.setInNum(cdsTranB.getDouble("OutNum_") * -1);
            upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
            upDept.exec();

            // 更新转入制程资料
            if (!"".equals(cdsTranH.getString("TransferDept_"))) {
                UpdateProcStock transferDept = Application.getBean(handle, UpdateProcStock.class);
                transferDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                transferDept.setDetpCode(cdsTranH.getString("TransferDept_"));
                transferDept.setProcCode(cdsTranH.getString("TransferProc_"));
                transferDept.setPartCode(cdsTranB.getString("PartCode_"));
                transferDept.setOutNum(cdsTranB.getDouble("OutNum_") * -1);
                transferDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
                transferDept.update();

                // 处理部门配货资料  
                UpdateLineStock upTransfer = Application.getBean(handle, UpdateLineStock.class);
                upTransfer.setTbNo(cdsTranB.getString("TBNo_"));
                upTransfer.setIt(cdsTranB.getInt("It_"));
                upTransfer.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upTransfer.setDeptCode(cdsTranH.getString("TransferDept_").substring(0, 12));
                if (cdsTranH.getString("TransferDept_").length() > 12)
                    upTransfer.setLineCode(cdsTranH.getString("TransferDept_"));
                upTransfer.setPartCode(cdsTranB.getString("PartCode_"));
                upTransfer.setOutNum(cdsTranB.getDouble("OutNum_") * -1);
                upTransfer.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
                upTransfer.exec();

                // 标记过账资料没有移转至后段
                updateOP(handle, cdsTranB.getString("WPNo_"), cdsTranH.getString("TransferProc_"), false);

                // 更新工单流程表状态
                EntityOne.open(handle, WPProcDetailEntity.class, cdsTranB.getString("WPNo_"), cdsTranH.getString("TransferProc_"))
                        .update(item -> {
                            // The flow step returns to 已报工 and TFNum_ drops by this line's
                            // quantity, for example 30 - 10 = 20.
                            item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已报工);
                            item.setTFNum_(item.getTFNum_() - cdsTranB.getDouble("OutNum_")); // 扣除移转量
                        });
            }
        }

        // Each successful undo leaves a history entry with the user name and number.
        String tempStr = String.format(Lang.as("%s 撤消了已生效的移转单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 单据核准 
    private boolean updateStatus1(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        //判断权限及单据是否可以生效
        PassportRecord ps = new PassportRecord(handle, "make.process.record");
        // Confirming needs the finish right on make.process.record.
        DataValidateException.stopRun(Lang.as("您没有移转单生效权限，不允许生效单据！"), !ps.isFinish());

        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        //检查单头状态
        if (cdsTranH.getInt("Status_") == 1) {
            // Already confirmed and voided documents are refused.
            throw new WorkingException(Lang.as("不可以重复生效单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException(Lang.as("不可以确认已作废单据！"));
        }

        //检查单身是否有资料
        if (cdsTranB.eof()) {
            // eof right after open means the document has no lines.
            throw new WorkingException(Lang.as("单身记录为空，不允许确认单据！"));
        }

        //检查转入制程是否选择
        if (!Utils.isEmpty(cdsTranH.getString("TransferDept_"))) {
            // A transfer department is useless to the stock updates without its process, so both
            // must be set together.
            if (Utils.isEmpty(cdsTranH.getString("TransferProc_"))) {
                throw new WorkingException(Lang.as("转入制程不允许为空！"));
            }
        }

        //检查接收部门级别
        if (cdsTranH.getString("DeptCode_").length() != 16) {
            // Exactly 16 characters are required; this guarantees the substring(0, 12) department
            // split below and in updateStatus0.
            throw new WorkingException(Lang.as("接收部门必须为三级部门！"));
        }

        //检查转入部门级别
        if (!Utils.isEmpty(cdsTranH.getString("TransferDept_"))) {
            if (cdsTranH.getString("TransferDept_").length() != 16) {
                throw new WorkingException(Lang.as("转入部门必须为三级部门！"));
            }
        }

        //设置生效单头
        cdsTranH.edit();
        // Final_ is set with Status_ because updateStatus3 checks Final_ to refuse voiding
        // confirmed documents.
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);

        //如果生效转为异动日期
        if (UpdateTBDateToEffectiveDate.isOn(handle)) {
            // With this option the document date becomes today; it is set before the loop because
            // every stock update below reads TBDate_ from the header.
            cdsTranH.setValue("TBDate_", new FastDate());
        }

        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // Also stamps the user and time that updateStatus0 later quotes.
        cdsTranH.post();

        //设置生效单身
        cdsTranB.first();
        // For each line the receiving process and line stock gain OutNum_ as incoming quantity,
        // and when a transfer department is set its process and line stock lose the same amount as
        // outgoing, both with SrcapNum_ as scrap.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();

            // 更新接收制程资料
            UpdateProcStock dept = Application.getBean(handle, UpdateProcStock.class);
            dept.setTBDate(cdsTranH.getFastDate("TBDate_"));
            dept.setDetpCode(cdsTranH.getString("DeptCode_"));
            dept.setProcCode(cdsTranH.getString("ProcCode_"));
            dept.setPartCode(cdsTranB.getString("PartCode_"));
            dept.setInNum(cdsTranB.getDouble("OutNum_"));
            dept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
            dept.update();

            // 处理部门配货资料
            UpdateLineStock upDept = Application.getBean(handle, UpdateLineStock.class);
            upDept.setTbNo(cdsTranB.getString("TBNo_"));
            upDept.setIt(cdsTranB.getInt("It_"));
            upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
            // Same 12-character department and full line code split as in updateStatus0.
            upDept.setDeptCode(cdsTranH.getString("DeptCode_").substring(0, 12));
            if (cdsTranH.getString("DeptCode_").length() > 12)
                upDept.setLineCode(cdsTranH.getString("DeptCode_"));
            upDept.setPartCode(cdsTranB.getString("PartCode_"));
            upDept.setInNum(cdsTranB.getDouble("OutNum_"));
            upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
            upDept.exec();

            // 更新转入制程资料
            if (!"".equals(cdsTranH.getString("TransferDept_"))) {
                UpdateProcStock transferDept = Application.getBean(handle, UpdateProcStock.class);
                transferDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                transferDept.setDetpCode(cdsTranH.getString("TransferDept_"));
                transferDept.setProcCode(cdsTranH.getString("TransferProc_"));
                transferDept.setPartCode(cdsTranB.getString("PartCode_"));
                transferDept.setOutNum(cdsTranB.getDouble("OutNum_"));
                transferDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                transferDept.update();

                // 处理部门配货资料 
                UpdateLineStock upTransfer = Application.getBean(handle, UpdateLineStock.class);
                upTransfer.setTbNo(cdsTranB.getString("TBNo_"));
                upTransfer.setIt(cdsTranB.getInt("It_"));
                upTransfer.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upTransfer.setDeptCode(cdsTranH.getString("TransferDept_").substring(0, 12));
                if (cdsTranH.getString("TransferDept_").length() > 12)
                    upTransfer.setLineCode(cdsTranH.getString("TransferDept_"));
                upTransfer.setPartCode(cdsTranB.getString("PartCode_"));
                upTransfer.setOutNum(cdsTranB.getDouble("OutNum_"));
                upTransfer.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                upTransfer.exec();

                // 标记过账资料已移转至后段
                updateOP(handle, cdsTranB.getString("WPNo_"), cdsTranH.getString("TransferProc_"), true);

                // 更新工单流程表状态
                EntityOne.open(handle, WPProcDetailEntity.class, cdsTranB.getString("WPNo_"),
                                cdsTranH.getString("TransferProc_"))
                        .update(item -> {
                            // The flow step becomes 已移转 and TFNum_ accumulates, for example 20 +
                            // 10 = 30.
                            item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已移转);
                            item.setTFNum_(item.getTFNum_() + cdsTranB.getDouble("OutNum_")); // 累加移转量
                        });
            }
        }

        // Logged in history like the other status changes.
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的移转单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Sets ToTF_ on every confirmed ProDayB row of the given work number and process for the
     * current corp; when none match, nothing changes.
     */
    private void updateOP(IHandle handle, String wpNo, String procCode, boolean toTF) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "ProDayB");
        ds.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("WPNo_", wpNo)
                .eq("ProcCode_", procCode)
                .eq("Final_", true)
                .build();
        ds.open();
        while (ds.fetch()) {
            // 更新过账资料的移转标记
            ds.edit();
            ds.setValue("ToTF_", toTF);
            ds.post();
        }
    }

    // 确认作废
    private boolean updateStatus3(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        //判断权限及单据是否可以直接作废
        PassportRecord ps = new PassportRecord(handle, "make.process.record");
        // Voiding needs the recycle right on make.process.record.
        DataValidateException.stopRun(Lang.as("您没有移转单作废权限，不允许作废单据！"), !ps.isRecycle());

        // Loads the header whose Status_ and Final_ are checked next.
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        //检查单头状态
        if (cdsTranH.getInt("Status_") == -1) {
            // Voided documents are refused, and any document with Final_ set must be undone first.
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        // Removes every line stock record tied to this number before the header is marked voided.
        UpdateLineStock updateStock = Application.getBean(handle, UpdateLineStock.class);
        updateStock.setTbNo(tbNo);
        updateStock.deleteAll();

        //设置单头为作废
        cdsTranH.edit();
        // The body lines are left as they are; only the header status changes.
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的移转单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Loads the header and then all body lines of one number for the current corp, throwing when
     * the header is missing; the body may be empty. Because add appends to the query text, callers
     * pass fresh query objects.
     */
    private void openTranDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.add("select * From %s", "transferh");
        cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        cdsTranB.add("select * From %s", "transferb");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.open();
    }

    // 扫描工单二维码，生成移转单
    @DataValidates({
            // Creates or extends a draft transfer from confirmed ProDayB rows of one work number,
            // taken from headers whose TakeDept_ equals the receiving department.
            @DataValidate(value = "WPNo_", message = "派工单号不允许为空！"),
            @DataValidate(value = "DeptCode_", message = "接收部门不允许为空！"),
            @DataValidate(value = "ProcCode_", message = "接收制程不允许为空！")
    })
    public DataSet scanQrcode(IHandle handle, DataRow headIn) throws WorkingException {
        // The receiving department also selects the source rows through TakeDept_.
        String wpNo = headIn.getString("WPNo_");
        String deptCode = headIn.getString("DeptCode_");
        String procCode = headIn.getString("ProcCode_");

        // Only confirmed source rows not yet flagged ToTF_ qualify, so rows already on a confirmed
        // transfer are skipped.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.DeptCode_,b.PartCode_,b.ProcCode_,b.OutNum_,b.SrcapNum_,p.Desc_,p.Spec_,p.Unit_");
        ds.add("from %s h", "ProDayH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");

        ds.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .eq("h.TakeDept_", deptCode) // 按接收部门查找过账单
                .eq("b.WPNo_", wpNo)
                .eq("b.Final_", true)
                .eq("ToTF_", false)
                .build();
        ds.openReadonly();
        // No qualifying row means nothing can be transferred.
        if (ds.eof())
            throw new WorkingException(String.format(Lang.as("派工单 %s 还没有转至部门为 %s 的报工单"), wpNo, deptCode));

        // Header creation and line changes commit together or not at all.
        try (Transaction tx = new Transaction(handle)) {
            // The transfer department and process come from the first source row, using the source
            // header's DeptCode_ and the line's ProcCode_.
            String transferDept = ds.getString("DeptCode_");
            String transferProc = ds.getString("ProcCode_");

            MysqlQuery dsH = new MysqlQuery(handle);
            dsH.add("select * from %s", "transferh");
            // A draft with the same receiving and transfer department and process pair is reused,
            // so repeated scans fill one document.
            dsH.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("DeptCode_", deptCode)
                    .eq("ProcCode_", procCode)
                    .eq("TransferDept_", transferDept)
                    .eq("TransferProc_", transferProc)
                    .eq("Status_", 0)
                    .build();
            dsH.open();
            String tbNo;
            // No such draft exists, so a new one is created with a fresh number.
            if (dsH.eof()) {
                tbNo = BuildTBNo.CreateOfTB(handle, TBType.TF);
                dsH.append();
                dsH.setValue("CorpNo_", handle.getCorpNo());
                dsH.setValue("TBNo_", tbNo).setValue("TB_", TBType.TF.name());
                dsH.setValue("TBDate_", new FastDate());
                dsH.setValue("DeptCode_", deptCode).setValue("TransferDept_", transferDept);
                dsH.setValue("ProcCode_", procCode).setValue("TransferProc_", transferProc);
                dsH.setValue("Status_", 0).setValue("Final_", false);
                dsH.setValue("AppUser_", handle.getUserCode()).setValue("AppDate_", new Datetime());
                dsH.setValue("UpdateUser_", handle.getUserCode()).setValue("UpdateDate_", new Datetime());
                dsH.post();
            } else {
                tbNo = dsH.getString("TBNo_");
            }

            // Existing lines are loaded so a work number already on the draft is updated instead
            // of duplicated.
            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add("select * from %s", "transferb");
            dsB.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", tbNo)
                    .build();
            dsB.open();
            // Lets the first source row replace a stored quantity, while later rows add to it.
            boolean firstRow = true;
            // All source rows fold into one line per work number. Example: a stored line with
            // OutNum_ 5 and source rows 8 and 4 gives 0 + 8 = 8, then 8 + 4 = 12; without a stored
            // line the first row appends 8 and the second makes it 12.
            while (ds.fetch()) {
                if (!dsB.locate("WPNo_", wpNo)) {
                    dsB.append();
                    dsB.setValue("CorpNo_", handle.getCorpNo());
                    // The new line's It_ is its position in the body dataset.
                    dsB.setValue("TBNo_", tbNo).setValue("It_", dsB.recNo());
                    dsB.setValue("PartCode_", ds.getString("PartCode_")).setValue("Unit_", ds.getString("Unit_"));
                    dsB.setValue("Desc_", ds.getString("Desc_")).setValue("Spec_", ds.getString("Spec_"));
                    dsB.setValue("WPNo_", wpNo);
                    dsB.setValue("OutNum_", ds.getDouble("OutNum_")).setValue("SrcapNum_", ds.getDouble("SrcapNum_"));
                    dsB.setValue("Final_", false);
                } else {
                    dsB.edit();
                    // Only OutNum_ changes on an existing line; SrcapNum_ keeps the value set when
                    // the line was appended.
                    dsB.setValue("OutNum_", (firstRow ? 0 : dsB.getDouble("OutNum_")) + ds.getDouble("OutNum_"));
                }
                dsB.post();
                firstRow = false;
            }
            // Commits before the number is returned.
            tx.commit();

            // The caller receives only the document number it can download.
            DataSet data = new DataSet();
            data.head().setValue("TBNo_", tbNo);
            return data.setState(1);
        }
    }

}
