/*
 * Manages a batch purchase request document kept in tran_na_h (header) and tran_na_b (lines that
 * point at production order lines in OrdB/OrdH), and turns its tran_na_total rows into purchase,
 * outsourced-purchase and production orders. Callers create a header with append, add lines with
 * appendBody, and move the status with update_status. Approval is allowed only when every
 * referenced order line has been scheduled and has an effective BOM. turnFA sorts the total rows,
 * splits them by part source, and groups consecutive rows into one new document each time the
 * supplier or department, the lead time or the date changes. It then writes the new document
 * number back into each total's fa_no_, and revoking approval is refused while any fa_no_ is set.
 * createNA and createNAByMakePlan run append, appendBody and the approval step in sequence,
 * starting from a sales order or from production plans.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.make.entity.MakePlanEntity;
import com.sytenix.make.entity.TranNaBEntity;
import com.sytenix.make.entity.TranNaDetailEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DADefaultSupCode;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.ord.entity.TranNaHEntity;
import site.diteng.common.ord.entity.TranNaTotalEntity;
import site.diteng.common.pdm.entity.PartAssemblyHEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.entity.PurLogType;
import site.diteng.common.pur.services.PurLog;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.utils.MRPAutoLocker;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

/**
 * Holds no request state of its own, only the two injected beans, so one instance serves every
 * call. Every query filters by sl.getCorpNo(), so data never crosses companies.
 */
@Component
public class SvrTranNA implements IService {

    /**
     * Turns user codes into display names for the update and create columns in search and
     * download.
     */
    @Autowired
    private UserList userList;
    /**
     * createDAorDB uses this to record every quantity it adds to a generated purchase or
     * outsourced-purchase line.
     */
    @Autowired
    private PurLog purLog;

    //批次申请单查询服务
    public DataSet search(IHandle sl, DataRow headIn) throws DataValidateException {
        // Read-only header list. Callers filter on the header fields that addWhere(headIn) picks
        // up from the input row, plus the date range and search text handled below.
        MysqlQuery ds = new MysqlQuery(sl);
        ds.add("select corp_no_,tb_no_,tb_date_,manage_no_,mode_,remark_,final_,finish_,");
        ds.add("status_,update_user_,update_date_,create_user_,create_date_");
        ds.add("from %s", "tran_na_h");
        // Corp and tb_date_ range are always applied. The range bounds come from TBDate_From and
        // TBDate_To rather than from fields named like the column.
        SqlWhere where = ds.addWhere(headIn);
        where.eq("corp_no_", sl.getCorpNo())
                .between("tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        //状态单独做处理
        if (headIn.hasValue("status_")) {
            // -2 is a filter value meaning "everything except 已作废". For example, status_ = -2
            // becomes status_ <> ordinal of 已作废, while status_ = 1 matches exactly 1.
            if (headIn.getInt("status_") == Integer.parseInt("-2"))
                where.neq("status_", TBStatusEnum.已作废.ordinal());
            else
                where.eq("status_", headIn.getInt("status_"));
        }

        //结案单独做处理
        if (headIn.hasValue("finish_"))
            where.eq("finish_", headIn.getInt("finish_"));

        //单号或摘要
        SqlWhere whereSearch = where.AND();
        // The search text is tried against manage_no_, remark_ and tb_no_ joined by OR inside its
        // own AND block. This keeps the ORs from loosening the corp and date conditions. The text
        // is trimmed first, so surrounding blanks do not stop a match.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_").trim();
            whereSearch.like("manage_no_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("remark_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("tb_no_", searchText, SqlWhere.LinkOptionEnum.All);
        }

        //条件结束
        where.build();

        //设置多取的笔数
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));

        //查询数据
        ds.openReadonly();

        // Loads assembly headers into a batch cache once, so the per-row lookups below do not each
        // hit the database.
        BatchCache<PartAssemblyHEntity> partAssembly = EntityQuery.findBatch(sl, PartAssemblyHEntity.class);

        //其它处理
        while (ds.fetch()) {
            // Only rows in 已送签 status fetch their workflow audit record. If that service call
            // fails, stopRun aborts the whole search instead of returning a partial list.
            if (ds.getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                String tbNo = ds.getString("tb_no_");
                ServiceSign svr = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(sl, DataRow.of("TBNo_", tbNo));
                DataValidateException.stopRun(svr.message(), svr.isFail());
                String result = svr.dataOut().head().getString("result");
                // The audit text's <br> breaks become &nbsp; so the record shows on a single line
                // in the list.
                ds.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
            Optional<PartAssemblyHEntity> assembly = partAssembly.get(ds.getString("src_code_"));
            if (assembly.isPresent())
                ds.setValue("srcCodeName", assembly.get().getName_());
            // Names are looked up per row in the injected user cache. Rows are decorated in place,
            // so the returned set carries these extra columns.
            ds.setValue("update_name", userList.getName(ds.getString("update_user_")));
            ds.setValue("create_name", userList.getName(ds.getString("create_user_")));
        }
        // The read-only query set is returned directly as the service result, with only the
        // success flag set.
        return ds.setOk();
    }

    //新增申请单服务
    public DataSet append(IHandle sl, DataRow headIn) throws DataQueryException {
        //申请单单号
        String tbNo = BuildTBNo.CreateOfTB(sl, TBType.NA);

        //创建主档
        EntityOne.open(sl, TranNaHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException(Lang.as("批次申购单号已存在，请重新尝试新增")))
                .orElseInsert(item -> {
                    // A new request starts dated today, in 未生效 status, not final, and with mode
                    // 按MRP量计算. The department, multistage_ (false when absent) and management
                    // number come from the input only when present.
                    item.setTb_date_(new FastDate());
                    item.setTb_no_(tbNo);
                    item.setStatus_(TBStatusEnum.未生效);
                    item.setFinal_(false);
                    if(headIn.hasValue("dept_code_")) item.setDept_code_(headIn.getString("dept_code_"));
                    if(headIn.hasValue("multistage_")) item.setMultistage_(headIn.getBoolean("multistage_"));
                    else item.setMultistage_(false);
                    item.setMode_(TranNaHEntity.NaMode.按MRP量计算);
                    // The management number is read from the key ManageNo_, unlike the snake_case
                    // keys above. createNA sets exactly this key before calling here.
                    if(headIn.hasValue("ManageNo_")) item.setManage_no_(headIn.getString("ManageNo_"));
                });

        // Only the new number is returned. createNA and createNAByMakePlan read tb_no_ from this
        // head to continue with appendBody and approval.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_",tbNo);
        return dataOut.setOk();
    }

    //查询申请单服务
    @DataValidate(value = "tb_no_", message = "批次申购单号不允许为空！")
    public DataSet download(IHandle sl, DataRow headIn) throws DataQueryException {
        // The @DataValidate annotation guarantees tb_no_ is present. A missing header still throws
        // at the open below.
        String tbNo = headIn.getString("tb_no_");

        // disableStorage detaches the header row, so the display-only name columns added next can
        // never be posted back to tran_na_h.
        DataRow dsH = EntityOne.open(sl, TranNaHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("批次申购单 %s 不存在！"), tbNo))
                .dataSet().disableStorage().current();
        dsH.setValue("update_name_",userList.getName(dsH.getString("update_user_")));
        dsH.setValue("create_name_",userList.getName(dsH.getString("create_user_")));

        // The department name is resolved through a batch cache keyed by dept_code_.
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(sl, DeptEntity.class);
        dsH.setValue("dept_name_",deptList.getOrDefault(DeptEntity::getName_,dsH.getString("dept_code_")));

        //单身资料
        MysqlQuery dsB = new MysqlQuery(sl);
        // Each line is enriched with its order line quantity, unit, the order header's MakeDate_
        // (shown as OutDate_), and part attributes. All three joins are inner, so a line whose
        // order line, order header or part row is missing does not appear.
        dsB.add("select b.tb_no_,b.it_,b.mk_no_,b.mk_it_,b.cal_num_,b.final_,db.PartCode_,db.MakeNum_,");
        dsB.add("db.Unit_,db.Num_,dh.MakeDate_ as OutDate_,");
        dsB.add("pi.Volume_,pi.Weight_,pi.EnDesc_,pi.EnSpec_,pi.Desc_,pi.Spec_");
        dsB.add("from %s b", "tran_na_b");
        dsB.add("inner join %s db on b.corp_no_=db.CorpNo_ and b.mk_no_=db.TBNo_ and b.mk_it_=db.It_", "OrdB");
        dsB.add("inner join %s dh on db.CorpNo_=dh.CorpNo_ and db.TBNo_=dh.TBNo_", "OrdH");
        dsB.add("inner join %s pi on pi.CorpNo_=db.CorpNo_ and pi.Code_=db.PartCode_", "PartInfo");
        dsB.addWhere().eq("b.corp_no_",sl.getCorpNo())
                .eq("b.tb_no_",tbNo).build();
        dsB.open();

        // The decorated header values travel in the result head, and the body rows are the query
        // records. disableStorage again keeps the caller from saving through this set.
        dsB.head().copyValues(dsH);
        return dsB.setOk().disableStorage();
    }

    //保存申请单服务
    public DataSet save(IHandle sl, DataSet dataIn) throws DataException {
        // Only the head is persisted. Body rows in dataIn are echoed back but not stored; lines
        // change through appendBody and deleteBody.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));

        DataSet dataOut = new DataSet();

        //单头资料
        EntityOne<TranNaHEntity> oneH = EntityOne.open(sl, TranNaHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号%s"), tbNo));
        // Once final_ is set (after approval), header edits are refused until the document is
        // revoked to 未生效.
        DataValidateException.stopRun(Lang.as("单据已生效！保存失败！"), oneH.get().getFinal_());

        // Copying through the entity's own field list drops any input keys that tran_na_h does not
        // define, so stray columns cannot reach the post.
        FieldDefs fields = oneH.dataSet().fields();
        DataRow drH = new DataRow(fields);
        drH.copyValues(headIn, fields);

        TranNaHEntity entityH = drH.asEntity(TranNaHEntity.class);
        entityH.setEntityHome(oneH);
        // A UID_ of 0 from the input is cleared to null before the entity is posted through the
        // opened header.
        entityH.setUID_(entityH.getUID_() == 0 ? null : entityH.getUID_());
        oneH.post(entityH);
        // The saved field values are returned in the head, limited to the entity's fields.
        dataOut.head().copyValues(drH);

        if (!dataIn.eof()) dataOut.appendDataSet(dataIn);

        return dataOut.setOk();
    }

    //更改申请单状态服务
    @DataValidates({
            @DataValidate(value = "tb_no_", message = "批次申购单号不允许为空！"),
            @DataValidate(value = "status_", message = "单据状态不允许为空！"),
    })
    public DataSet update_status(IHandle sl, DataRow headIn) throws DataException {
        // The status arrives as an enum read from status_. 未生效 revokes, 已生效 approves and 已作废
        // voids. Any other value, such as 已送签, hits the default branch and throws.
        String tbNo = headIn.getString("tb_no_");
        TBStatusEnum status = headIn.getEnum("status_", TBStatusEnum.class);
        // All work for one status change runs inside this transaction. It is committed only when
        // the returned state is 1, so an error DataSet from updateStatus1 (unscheduled orders,
        // missing BOM) rolls everything back, and so does any thrown exception.
        try (Transaction tx = new Transaction(sl)) {
            DataSet result = switch (status) {
                case 未生效 -> updateStatus0(sl, tbNo);
                case 已生效 -> updateStatus1(sl, tbNo);
                case 已作废 -> updateStatus3(sl, tbNo);
                default -> throw new IllegalArgumentException("Unexpected value: " + status);
            };
            if (result.state() == 1) tx.commit();
            return result;
        }
    }

    //申请单 - 未生效
    private DataSet updateStatus0(IHandle sl, String tbNo) throws DataException {
        // Revoking requires the cancel right on make.purchase.manage.
        PassportRecord ps = new PassportRecord(sl, "make.purchase.manage");
        DataValidateException.stopRun(Lang.as("您没有批次申购单撤销权限，不允许撤销！"), !ps.isCancel());

        //单头资料
        EntityOne<TranNaHEntity> entityH = EntityOne.open(sl, TranNaHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("批次申购单 %s 不存在！"), tbNo));
        TranNaHEntity dsH = entityH.get();
        // Revoking is refused when the request is already 未生效 or is 已作废. In practice this leaves
        // only approved or in-workflow requests.
        if (dsH.getStatus_() == TBStatusEnum.未生效) {
            throw new DataValidateException(Lang.as("不可以重复撤销单据！"));
        }
        if (dsH.getStatus_() == TBStatusEnum.已作废) {
            throw new DataValidateException(Lang.as("您不可以撤销已作废单据！"));
        }
        // The header and every line drop their final flag, so the document becomes editable again
        // and its lines no longer count in getCalNum.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
        });

        //单身资料
        EntityMany.open(sl, TranNaBEntity.class, tbNo).updateAll(item -> item.setFinal_(false));

        //验证是否已生成下阶料订单
        EntityMany<TranNaTotalEntity> entityMany = EntityMany.open(sl, TranNaTotalEntity.class, tbNo);
        // Distinct non-empty fa_no_ values show that turnFA already generated orders. Throwing
        // here, after the flags were reset, relies on update_status rolling back those earlier
        // updates.
        List<String> faNos = entityMany.stream()
                .filter(item -> !Utils.isEmpty(item.getFa_no_()))
                .map(item -> item.getFa_no_()).distinct().toList();
        if (!faNos.isEmpty()) {//已生成下阶料订单
            throw new DataQueryException(Lang.as("批次申购单 %s 已生成如下订单 %s，请先处理后再撤销！"), tbNo, faNos);
        }

        //删除明细资料
        EntityMany.open(sl, TranNaDetailEntity.class, tbNo).deleteAll();

        //删除汇总资料
        entityMany.deleteAll();

        // No payload is returned; state 1 lets update_status commit.
        return new DataSet().setOk();
    }

    //申请单 - 已生效
    private DataSet updateStatus1(IHandle sl, String tbNo) throws DataException {
        // 验证权限
        PassportRecord ps = new PassportRecord(sl, "make.purchase.manage");
        // Approval requires the finish right on make.purchase.manage.
        DataValidateException.stopRun(Lang.as("您没有料品组件单生效权限，不允许生效！"), !ps.isFinish());

        //单头资料
        EntityOne<TranNaHEntity> entityH = EntityOne.open(sl, TranNaHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("批次申购单 %s 不存在！"), tbNo));
        TranNaHEntity dsH = entityH.get();
        if (dsH.getStatus_() == TBStatusEnum.已生效)
            throw new DataValidateException(Lang.as("不可以重复生效单据！"));
        if (dsH.getStatus_() == TBStatusEnum.已作废)
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));

        //验证单身资料
        EntityMany<TranNaBEntity> entityB = EntityMany.open(sl, TranNaBEntity.class, tbNo);
        // An empty body is rejected, so the mk_no_ set below is never empty.
        if (entityB.isEmpty()) {
            throw new DataValidateException(Lang.as("单身不允许为空！"));
        }

        // 取得制令单号
        Set<String> tbNos = entityB.stream()
                .map(item -> item.getMk_no_()).collect(Collectors.toSet());
        // 验证制令单号是否已经排产
        MysqlQuery ds = new MysqlQuery(sl);
        // Finds referenced order headers with Status_ 1 and ToMK_ 0. These are effective orders
        // that have not been scheduled. For example, if A and B are unscheduled, the error reads
        // with "A,B" and approval stops without throwing.
        ds.add("select * from %s", "OrdH");
        ds.addWhere().eq("CorpNo_", sl.getCorpNo()).eq("Status_", 1)
                .in("TBNo_", tbNos).eq("ToMK_", 0).build();
        ds.openReadonly();
        if (!ds.eof()) {
            String errorMessage = ds.records().stream().map(item -> item.getString("TBNo_"))
                    .collect(Collectors.joining(","));
            return new DataSet().setMessage(String.format(Lang.as("订单号：%s 没有排产，生效失败"), errorMessage)).setError();
        }

        // 判断是否存在有料未存在BOM表的
        Set<String> partInfos = new HashSet<>();
        // Each line is mapped through its order line (mk_no_, mk_it_) to the part being produced.
        // Lines whose order line is not found add nothing to the check.
        BatchCache<OrdBodyEntity> ordBatch = EntityQuery.findBatch(sl, OrdBodyEntity.class);
        entityB.forEach(b ->
                ordBatch.get(b.getMk_no_(), String.valueOf(b.getMk_it_()))
                        .ifPresent(o -> partInfos.add(o.getPartCode_()))
        );
        // checkIsNotExistBOM removes every code that has an effective BOM, so any code still left
        // in the set lacks one and blocks approval.
        checkIsNotExistBOM(sl, partInfos);

        if (partInfos.size() > 0) {
            String message = String.format(Lang.as("料品：%s 不存在BOM表,请核查"), String.join(",", partInfos));
            return new DataSet().setMessage(message).setError();
        }

        // Header and lines are updated together. The header becomes 已生效, final, with calculation
        // status 计算中, and every line becomes final.
        try (Transaction tx = new Transaction(sl)) {
            entityH.update(item -> {
                item.setStatus_(TBStatusEnum.已生效);
                item.setFinal_(true);
                item.setCalculate_status_(TranNaHEntity.CalculateStatus.计算中);
            });
            entityB.updateAll(item -> item.setFinal_(true));
            tx.commit();
        }

        return new DataSet().setOk();
    }

    //申请单 - 已作废
    private DataSet updateStatus3(IHandle sl, String tbNo) throws DataException {
        // Voiding requires the recycle right on make.purchase.manage.
        PassportRecord ps = new PassportRecord(sl, "make.purchase.manage");
        DataValidateException.stopRun(Lang.as("您没有批次申购单作废权限，不允许作废！"), !ps.isRecycle());

        //单头资料
        EntityOne<TranNaHEntity> entityH = EntityOne.open(sl, TranNaHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("批次申购单 %s 不存在！"), tbNo));

        TranNaHEntity dsH = entityH.get();
        if (dsH.getStatus_() == TBStatusEnum.已作废)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        // An approved request must first be revoked to 未生效 before it can be voided.
        if (dsH.getStatus_() == TBStatusEnum.已生效)
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));

        // Only the header status changes; lines, totals and details stay as they are. Voided
        // requests are excluded by selectMK's availability check.
        entityH.update(item -> item.setStatus_(TBStatusEnum.已作废));

        return new DataSet().setOk();
    }


    //申请单删除单身服务
    public DataSet deleteBody(IHandle sl, DataRow headIn) throws DataException {
        //单号
        String tbNo = headIn.getString("tb_no_");
        // Both the document number and the item number are required before anything is touched.
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));

        //序号
        int it = headIn.getInt("it_");
        DataValidateException.stopRun(Lang.as("需要删除的序号不允许为空！"), !headIn.hasValue("it_"));

        try (Transaction tx = new Transaction(sl)) {
            // 查询单身明细
            EntityMany<TranNaBEntity> manyB = EntityMany.open(sl, TranNaBEntity.class, tbNo);

            // Maps the current lines by it_ to confirm the requested item still exists. A stale
            // screen gets a refresh message instead of a silent no-op.
            Map<Integer, TranNaBEntity> map = manyB.map(TranNaBEntity::getIt_);
            DataValidateException.stopRun(String.format(Lang.as("单序 %d 的数据不存在，请刷新后重试！"), it), !map.containsKey(it));

            // After the delete, each remaining line's it_ is rewritten from its record position,
            // so item numbers stay dense with no gap where the deleted line was.
            manyB.deleteIf(item -> item.getIt_() == it);
            manyB.updateAll(item -> item.setIt_(item.findRecNo()));

            tx.commit();
        }
        return new DataSet().setOk();
    }

    //申请单新增单身服务
    public DataSet appendBody(IHandle sl, DataSet dataIn) throws DataException {
        // The head must carry tb_no_, and at least one row with mk_no_ and mk_it_ must be
        // supplied.
        String tbNo = dataIn.head().getString("tb_no_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));
        DataValidateException.stopRun(Lang.as("单身内容不允许为空！"), dataIn.eof());

        try (Transaction tx = new Transaction(sl)) {
            // 查询单身明细
            EntityMany<TranNaBEntity> manyB = EntityMany.open(sl, TranNaBEntity.class, tbNo);

            // 生产订单
            LinkedHashMap<String, TranNaBEntity> map = manyB.map(item -> String.format("%s-%s", item.getMk_no_(), item.getMk_it_()));
            List<TranNaBEntity> list = new ArrayList<>();

            // New item numbers continue from the highest existing it_, or from 0 when the body is
            // empty, so the first added line gets 1.
            int it = manyB.stream().mapToInt(TranNaBEntity::getIt_).max().orElse(0);
            for (dataIn.first(); dataIn.fetch(); ) {
                String key = String.format("%s-%s", dataIn.getString("mk_no_"), dataIn.getString("mk_it_"));
                // A duplicate key throws inside the transaction, so none of the batch is inserted.
                // Putting each new key into the map at the end of the loop also catches the same
                // order line appearing twice in one input.
                if (map.containsKey(key)) {
                    throw new DataValidateException(String.format(Lang.as("制令 %s 已存在，添加失败"), key));
                }

                TranNaBEntity entity = manyB.newEntity();
                entity.setTb_no_(tbNo);
                entity.setIt_(++it);
                entity.setMk_no_(dataIn.getString("mk_no_"));
                entity.setMk_it_(dataIn.getInt("mk_it_"));
                // cal_num_ records how many approved request lines already cover this order line
                // when it is added.
                entity.setCal_num_(getCalNum(sl, dataIn.getString("mk_no_"), dataIn.getInt("mk_it_")));

                list.add(entity);
                map.put(key, entity);
            }

            // 插入单身数据
            manyB.insert(list);
            tx.commit();
        }

        return new DataSet().setOk();
    }

    private int getCalNum(IHandle sl, String mkNo, int mkIt) {
        MysqlQuery ds = new MysqlQuery(sl);
        ds.add("select count(*) as Num from %s", "tran_na_b");
        ds.addWhere().eq("corp_no_", sl.getCorpNo()).eq("mk_no_", mkNo)
                .eq("mk_it_", mkIt).eq("final_", true).build();
        ds.openReadonly();
        return ds.getInt("Num");
    }

    /**
     * Lists order lines that can still be added to a request. They must belong to effective,
     * scheduled headers (Status_ 1, ToMK_ 1) and have a positive MakeNum_. The inner join to
     * PartInfo drops lines whose part is missing.
     */
    public DataSet selectMK(IHandle sl, DataRow headIn) throws DataException {
        // 获取所有已生效的料品制令单
        MysqlQuery ds = new MysqlQuery(sl);
        ds.add("select b.*,h.MakeDate_ from %s b", "OrdB");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = ds.addWhere().eq("b.CorpNo_", sl.getCorpNo())
                .eq("h.Status_", 1).eq("h.ToMK_", 1).gt("MakeNum_", 0);

        // The date range applies only when date_from is given, and then uses date_to as the upper
        // bound.
        if (headIn.hasValue("date_from")) { // 制令日期
            where.between("h.MakeDate_", headIn.getFastDate("date_from"), headIn.getFastDate("date_to"));
        }

        //设置搜索内容
        if (headIn.hasValue("search_text_")) {
            // The trimmed search text is matched against the header management number, the line
            // remark and the order number, ORed inside a separate AND block.
            String searchText = headIn.getString("search_text_").trim();
            where = where.AND().like("h.ManageNo_", searchText, SqlWhere.LinkOptionEnum.All) //订单号
                    .or().like("b.Remark_", searchText, SqlWhere.LinkOptionEnum.All) // 备注
                    .or().like("b.TBNo_", searchText, SqlWhere.LinkOptionEnum.All); // 制令单号
        }

        //条件结束
        where.build();
        //设置多取的笔数
        if (headIn.hasValue("max_record_"))
            ds.setMaximum(headIn.getInt("max_record_"));

        //查询数据
        ds.openReadonly();
        // The (TBNo_, It_) pairs of the candidates feed the grouped IN filter below, which checks
        // them all in one query.
        List<Object[]> mkNos = ds.records().stream()
                .map(m -> new Object[]{m.getString("TBNo_"), m.getString("It_")})
                .collect(Collectors.toList());

        //判断该批制令次明细是否已加入下阶料了
        MysqlQuery tranNA = new MysqlQuery(sl);
        // Finds which candidate lines already sit in a request that is not 已作废. Lines in voided
        // requests can therefore be picked again.
        tranNA.add("select b.mk_no_,b.mk_it_ from %s b", "tran_na_b");
        tranNA.add("inner join %s h on b.corp_no_=h.corp_no_ and b.tb_no_=h.tb_no_", "tran_na_h");
        tranNA.addWhere().neq("h.status_", TBStatusEnum.已作废.ordinal())
                .inGroup(List.of("mk_no_", "mk_it_"), mkNos)
                .build();
        tranNA.openReadonly();

        DataSet dataOut = new DataSet();
        while (ds.fetch()) {
            // Lines whose Finish_ is anything other than 未完成 are left out of the result.
            if (ds.getEnum("Finish_", OrdBodyEntity.MKFinishEnum.class)
                    != OrdBodyEntity.MKFinishEnum.未完成) //跳过非未完成的明细
                continue;
            // A candidate already present in an active request is skipped, so it cannot be offered
            // twice.
            if (tranNA.locate("mk_no_;mk_it_", ds.getString("TBNo_"), ds.getInt("It_"))) //跳过已加入的明细
                continue;

            // The output uses the request line's key names (mk_no_, mk_it_) so the caller can pass
            // rows straight to appendBody.
            dataOut.append();
            dataOut.setValue("mk_no_", ds.getString("TBNo_"));
            dataOut.setValue("mk_it_", ds.getString("It_"));
            dataOut.setValue("PartCode_", ds.getString("PartCode_"));
            dataOut.setValue("Desc_", ds.getString("Desc_"));
            dataOut.setValue("Spec_", ds.getString("Spec_"));
            dataOut.setValue("Unit_", ds.getString("Unit_"));
            dataOut.setValue("Num_", ds.getDouble("MakeNum_"));
            dataOut.setValue("ordNo", ds.getString("MKNos_"));
            dataOut.setValue("OutDate_", ds.getDatetime("MakeDate_"));
        }

        return dataOut.setOk();
    }

    //生成采购单、委外定单 All
    @DataValidate(value = "tb_no_", message = "批次申购单号不允许为空！")
    public DataSet turnFA(IHandle sl, DataSet dataIn) throws DataException {
        // Generates purchase, outsourced-purchase and production orders from this request's total
        // rows. Callers may send edited req_num_ values keyed by UID_.
        String tbNo = dataIn.head().getString("tb_no_");
        DataSet dataSet = new DataSet();

        // 已被下阶料订单偏移后的数据
        SqlText sql = new SqlText(TranNaTotalEntity.class);
        // The sort order matters. createDAorDB and createMK start a new document whenever supplier
        // or department, lead time or date changes from the previous item, so sorting keeps rows
        // with equal keys adjacent. That gives one document per group instead of many small ones.
        sql.add("select t.* from %s t", "tran_na_total");
        sql.add("inner join %s p on t.corp_no_=p.CorpNo_ and t.part_code_=p.Code_", "PartInfo");
        sql.addWhere().eq("t.corp_no_", sl.getCorpNo()).eq("tb_no_", tbNo).build();
        sql.add("order by p.SupCode_,p.LastSupCode_,p.PurFrontDay_,p.BomLevel_,t.out_date_");
        EntityMany<TranNaTotalEntity> naTotal = EntityMany.open(sl, TranNaTotalEntity.class, sql);
        // A request without totals returns success with nothing generated.
        if (naTotal.size() == 0) {
            return dataSet.setOk();
        }
        // A quantity is overwritten only when the input row with the same UID_ carries a different
        // req_num_. The change is persisted through updateAll before classification.
        naTotal.updateAll(item -> {
            if (dataIn.locate("UID_", item.getUID_()) && dataIn.getDouble("req_num_") != item.getReq_num_())
                item.setReq_num_(dataIn.getDouble("req_num_"));
        });

        //分类
        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(sl, PartinfoEntity.class);
        List<TranNaTotalEntity> mkItems = new ArrayList<>();//生产订单
        List<TranNaTotalEntity> dbItems = new ArrayList<>();//委外定单（委外采购单）
        List<TranNaTotalEntity> daItems = new ArrayList<>();//采购单
        //1.按料品来源分类待生成的明细
        for (TranNaTotalEntity item : naTotal) {
            // Totals that already have an fa_no_ or need zero quantity are skipped. Running turnFA
            // again therefore only handles what is still open.
            if (!Utils.isEmpty(item.getFa_no_()) || item.getReq_num_()==0) continue;

            String partCode = item.getPart_code_();
            Optional<PartinfoEntity> partOptional = partBatch.get(partCode);
            if (partOptional.isEmpty()) {
                // A total whose part is missing ends the run with a message and no order created;
                // note that the result is not flagged as an error.
                return dataSet.setMessage(String.format(Lang.as("料号 %s 对应的商品不存在！"), partCode));
            }
            PartinfoEntity partInfo = partOptional.get();

            // Classification by part: outsourced source goes to DB orders, BOM level 1 to 9 goes
            // to production orders, and everything else goes to DA purchase orders. Level 0 and
            // levels 10 or more are bought, not made.
            if (partInfo.getPartSource_() == PartinfoEntity.PartSourceEnum.委外件) {//委外采购单
                dbItems.add(item);
            } else if (partInfo.getBomLevel_() > 0 && partInfo.getBomLevel_() < 10) {//下阶料生成订单
                mkItems.add(item);
            } else {//采购订单
                daItems.add(item);
            }
        }

        if (daItems.isEmpty() && mkItems.isEmpty() && dbItems.isEmpty()) {
            return dataSet.setMessage(Lang.as("没有可供生成单据的明细")).setError();
        }

        // A lock named after MRPAutoLocker and keyed by corp plus "DA" serialises order generation
        // for one company. The request waits up to 3000 ms, then fails with the lock's message.
        try (Transaction tx = new Transaction(sl); Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), sl.getCorpNo() + "DA")) {
            if (!lock.requestLock("MRP分析生成采购、委外订单", 3000)) {
                throw new DataValidateException(lock.message());
            }

            EntityOne<TranNaHEntity> entityH = EntityOne.open(sl, TranNaHEntity.class, tbNo);
            String manageNo = entityH.get().getManage_no_();

            //2.处理采购单
            DataSet daData = createDAorDB(sl, daItems, false, manageNo);

            //3.处理委外定单
            DataSet dbData = createDAorDB(sl, dbItems, true, manageNo);

            //4.处理生产订单
            DataSet mkData = createMK(sl, mkItems);//制令单

            // Each total is matched to a generated document by part and out date, with production
            // orders also matched by request number and item. The checks run in order DA, DB, MK,
            // so a later match overwrites an earlier one.
            naTotal.forEach(item -> {
                //采购单
                if (daData.locate("PartCode_;OutDate_", item.getPart_code_(), item.getOut_date_().getDate()))
                    item.setFa_no_(daData.getString("DANo_"));

                //委外采购
                if (dbData.locate("PartCode_;OutDate_", item.getPart_code_(), item.getOut_date_().getDate()))
                    item.setFa_no_(dbData.getString("DANo_"));

                //生产订单
                if (mkData.locate("PartCode_;OutDate_;NaNo_;NaIt_", item.getPart_code_(),
                        item.getOut_date_().getDate(), item.getTb_no_(), item.getIt_()))
                    item.setFa_no_(mkData.getString("MKNo_"));

                // Every total is posted, changed or not, inside the same transaction as the
                // generated documents.
                item.post();
            });

            // 设置申购单已完成状态
            entityH.update(item -> item.setFinish_(TranNaHEntity.NaFinish.已完成));

            tx.commit();
        }

        return dataSet.setOk();
    }

    //生成生产定单服务
    private DataSet createMK(IHandle sl, List<TranNaTotalEntity> items) throws DataException {
        // With no production items an empty set is returned, and turnFA's locate calls find
        // nothing.
        if (items.size() == 0) {
            return new DataSet();
        }

        // The department default configured for the MK document type is the fallback when a part
        // has no department of its own.
        DataRow tbOptions = AdminServices.TAppTBOptions.DeptDefault.callLocal(sl,
                        DataRow.of("TB_", TBType.MK.name(), "TBName_", Lang.as("生产订单")))
                .getHeadOutElseThrow();

        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(sl, PartinfoEntity.class);

        // These last* values hold the current group's key. The initial "" and -1 make sure the
        // first item always opens a new group.
        String lastDeptCode = "";
        int lastPurFrontDay = -1;
        String lastOrdNo = "";
        String lastOutDate = "";
        String mkNo = "";
        DataSet dataOut = new DataSet();
        DataSet newData = new DataSet();
        String deptCode = "";
        for (TranNaTotalEntity item : items) {
            String partCode = item.getPart_code_();
            // The part is read without a presence check; turnFA has already rejected totals whose
            // part is missing.
            PartinfoEntity partInfo = partBatch.get(partCode).get();
            deptCode = partInfo.getDeptCode_();
            double reqNum = item.getReq_num_();
            int purFrontDay = partInfo.getPurFrontDay_();//采购前置期
            int makeCycle = partInfo.getMakeCycle_();//制程周期
            int qcCycle = partInfo.getQCCycle_();//进料检验
            // Lead time is the sum of make cycle, purchase lead time and inspection time. For
            // example, 5 + 3 + 2 = 10 days before the out date gives makeDate.
            int preDay = makeCycle + purFrontDay + qcCycle;

            //出货日期
            String outDate = item.getOut_date_().getDate();
            String naNo = item.getTb_no_();
            int naIt = item.getIt_();

            // 获取该下阶料料品依据生产明细
            TranNaBEntity naBEntity = EntityOne.open(sl, TranNaBEntity.class, naNo, String.valueOf(naIt)).get();
            String ordNo = naBEntity.getMk_no_();
            int ordIt = naBEntity.getMk_it_();

            // 获取所有订单的客户信息
            OrdHeadEntity ordH = EntityOne.open(sl, OrdHeadEntity.class, ordNo).get();
            OrdBodyEntity ordB = EntityOne.open(sl, OrdBodyEntity.class, ordNo, String.valueOf(ordIt)).get();
            String cusPurNo = ordB.getCusPurNo_();//客户订单号
            int cusPurIt = ordB.getCusPurIt_();//客户订单项次

            String cusCode = ordH.getCusCode_(); // 订单客户
            // When the source order has no management number, the order number itself is used.
            String manageNo = Utils.isEmpty(ordH.getManageNo_()) ? ordNo : ordH.getManageNo_();//管理档号－关联制令单号

            if (Utils.isEmpty(deptCode)) {
                deptCode = tbOptions.getString("DeptCode_");
            }
            // Neither the part nor the document default yielded a department, so generation stops.
            // Because the exception propagates, turnFA's transaction undoes everything.
            if (Utils.isEmpty(deptCode)) {
                throw new DataValidateException(String.format(Lang.as("商品编号 %s 没有找到可生成生产订单的部门，作业停止！"), partCode));
            }

            //计算订单日期
            FastDate makeDate = item.getOut_date_().inc(Datetime.DateType.Day, -preDay).toFastDate();

            // A change of department, lead time, out date or source order closes the collected
            // group. For example, two consecutive items with the same department, lead time, date
            // and order share one production order.
            if (!lastDeptCode.equals(deptCode)
                    || lastPurFrontDay != purFrontDay
                    || !lastOutDate.equals(outDate) || !lastOrdNo.equals(ordNo)) {

                //判断是否有未处理完生产订单，若有则处理
                if (!newData.eof()) {
                    // Flushing a group builds the header and lines, creates the order through the
                    // local append service, and reads back the new number.
                    DataSet dataIn = new DataSet();
                    createMKH(sl, dataIn, newData.head().getString("ManageNo_"), newData.head().getString("DeptCode_"),
                            newData.head().getFastDate("MakeDate_"), naNo, newData.head().getString("CusCode_"));
                    createMKB(sl, dataIn, newData);
                    mkNo = CrmServices.TAppTranOD_append.execute.callLocal(sl, dataIn).getHeadOutElseThrow().getString("TBNo_");

                    // 记录产生的生产订单信息
                    newData.first();
                    // Each flushed line is recorded once per order, part, out date, request number
                    // and item, so that turnFA can write fa_no_ back.
                    while (newData.fetch()) {
                        if (!dataOut.locate("MKNo_;PartCode_;OutDate_;NaNo_;NaIt_",
                                mkNo, newData.getString("PartCode_"),
                                newData.head().getFastDate("OutDate_").getDate(), naNo,
                                newData.getString("NaIt_"))) {
                            dataOut.append();
                            dataOut.setValue("MKNo_", mkNo);// 生产订单号
                            dataOut.setValue("PartCode_", newData.getString("PartCode_"));// 料号
                            dataOut.setValue("OutDate_", newData.head().getFastDate("OutDate_").getDate());// 出货日期
                            dataOut.setValue("NaNo_", naNo);// 批次申购编号
                            dataOut.setValue("NaIt_", newData.getString("NaIt_"));// 批次申购项次
                        }
                    }

                    // The group buffer is emptied before the next group's header values are set.
                    newData.clear();
                }

                // The group header takes the values of the item that opened it. Later items in the
                // group share them because they share the key.
                newData.head().setValue("OutDate_", outDate);
                newData.head().setValue("MakeDate_", makeDate);
                newData.head().setValue("DeptCode_", deptCode);
                newData.head().setValue("ManageNo_", manageNo);
                newData.head().setValue("CusCode_", cusCode);

                //代入申请单号
                newData.head().setValue("NaNo_", naNo);
            }

            lastDeptCode = deptCode;
            lastPurFrontDay = purFrontDay;
            lastOutDate = outDate;
            lastOrdNo = ordNo;

            // Only parts with Used_ below 2 become order lines. Other parts still move the group
            // key but add no line.
            if ((partInfo.getUsed_() < 2)) {
                newData.append();
                newData.setValue("PartCode_", partCode);
                newData.setValue("ReqNum_", reqNum);
                newData.setValue("Desc_", partInfo.getDesc_());
                newData.setValue("Spec_", partInfo.getSpec_());
                newData.setValue("Unit_", partInfo.getUnit_());
                newData.setValue("Unit1_", partInfo.getBoxUnit_());
                newData.setValue("UPControl_", partInfo.getUPControl_());
                newData.setValue("Rate1_", partInfo.getBoxNum_());

                newData.setValue("CWCode_", partInfo.getCWCode_());

                //订单、订单项次
                newData.setValue("CusPurNo_", Utils.isEmpty(cusPurNo) ? ordNo : cusPurNo);
                newData.setValue("CusPurIt_", Utils.isEmpty(cusPurNo) ? ordIt : cusPurIt);
                newData.setValue("NaIt_", naIt);
            }
        }

        //生成剩余的生产订单
        if (!newData.eof()) {
            DataSet dataIn = new DataSet();
            createMKH(sl, dataIn, newData.head().getString("ManageNo_"), newData.head().getString("DeptCode_"),
                    newData.head().getFastDate("MakeDate_"), newData.head().getString("NaNo_"),
                    newData.head().getString("CusCode_"));

            createMKB(sl, dataIn, newData);
            mkNo = CrmServices.TAppTranOD_append.execute.callLocal(sl, dataIn).getHeadOutElseThrow().getString("TBNo_");

            newData.first();
            String outDate = newData.head().getFastDate("OutDate_").getDate();

            while (newData.fetch()) {
                String partCode = newData.getString("PartCode_");

                if (dataOut.locate("MKNo_;PartCode_;OutDate_;NaNo_;NaIt_", mkNo, partCode,
                        outDate, newData.head().getString("NaNo_"), newData.getString("NaIt_"))) {
                    continue;
                }

                // A row is recorded only when the append service returned a non-empty order
                // number.
                if (Utils.isNotEmpty(mkNo)) {
                    dataOut.append();
                    dataOut.setValue("MKNo_", mkNo);
                    dataOut.setValue("PartCode_", partCode);
                    dataOut.setValue("OutDate_", outDate);
                    dataOut.setValue("NaNo_", newData.head().getString("NaNo_"));
                    dataOut.setValue("NaIt_", newData.getString("NaIt_"));
                }
            }

            newData.clear();
        }

        //生产订单生效
        List<String> mkNoList = new ArrayList<>();
        dataOut.first();
        while (dataOut.fetch()) {
            String tbNo = dataOut.getString("MKNo_");
            if (mkNoList.contains(tbNo)) {
                continue;
            }

            ServiceSign svr = TradeServices.TAppTranOD.update_status.callLocal(sl, DataRow.of("TBNo_", tbNo,
                    "Status_", 1, "DelayTime", 25));
            if (svr.isFail()) {
                throw new DataValidateException(String.format(Lang.as("商品 %s 生成的订单生效失败，失败原因：%s！"),
                        dataOut.getString("PartCode_"), svr.message()));
            }
            mkNoList.add(tbNo);
        }

        return dataOut;
    }

    //生产订单主檔
    private void createMKH(IHandle sl, DataSet dataIn, String manageNo, String deptCode, FastDate makeDate, String naNo, String cusCode)
            throws WorkingException, ServiceExecuteException {
        // The company default warehouse becomes the header warehouse. createMKB falls back to it
        // for lines without a valid location.
        String whCode = DefaultCWCode.getString(sl);
        DataRow head = dataIn.head();
        head.setValue("CusCode_", cusCode);
        head.setValue("RecCode_", cusCode);

        // 当制令日期小于当前日期时，制令日期取当前日期
        if (makeDate.before(new FastDate())) {
            makeDate = new FastDate();
        }

        head.setValue("OutDate_", makeDate);
        head.setValue("MakeDate_", makeDate);
        head.setValue("DeptCode_", deptCode);
        head.setValue("SalesCode_", sl.getUserCode());
        head.setValue("SellsName_", sl.getSession().getUserName());
        head.setValue("ID_", Utils.newGuid());
        head.setValue("TB_", TBType.MK.name());
        head.setValue("WHCode_", whCode);
        // New orders are fixed to payment type 1, rate 1, no tax, status 0 and currency CNY, and
        // are not final.
        head.setValue("PayType_", 1);
        head.setValue("ExRate_", 1);
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("Final_", false);

        head.setValue("ManageNo_", manageNo);
        head.setValue("MakeToMK_", true);
        //申请单号
        head.setValue("MakeNo_", naNo);
    }

    //制令单单身
    private void createMKB(IHandle sl, DataSet dataIn, DataSet items) throws
            PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // Source and target names are identical, so copyRecord carries these columns across
        // unchanged.
        String[] sourceFields = new String[]{
                "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_",
                "Rate1_", "CusPurNo_", "CusPurIt_"
        };
        String[] targetFields = new String[]{
                "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_",
                "Rate1_", "CusPurNo_", "CusPurIt_"
        };

        String tbNo = dataIn.head().getString("TBNo_");

        // Reads the group rows from the current cursor position. Rows for the same part and
        // customer PO merge, so 40 and 60 become one line with MakeNum_ 100.
        while (items.fetch()) {
            if (dataIn.locate("PartCode_;CusPurNo_", items.getString("PartCode_"), items.getString("CusPurNo_"))) {
                dataIn.setValue("MakeNum_", dataIn.getDouble("MakeNum_") + items.getDouble("ReqNum_"));
            } else {
                dataIn.append();
                dataIn.copyRecord(items.current(), sourceFields, targetFields);
                dataIn.setValue("MakeNum_", items.getDouble("ReqNum_"));
                dataIn.setValue("SpareNum_", 0);
                dataIn.setValue("Discount_", 1);
                dataIn.setValue("OriAmount_", 0);
                dataIn.setValue("InNum_", 0);

                // Item numbers follow the record position in the new order, and there is no spare
                // quantity, discount or price.
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("Final_", false);
                dataIn.setValue("IsFree_", false);
                // The line out date is set three days after the header's TBDate_, which createMKH
                // sets to today.
                dataIn.setValue("OutDate_", dataIn.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                // Current stock for the part is read per new line and written into the order line.
                dataIn.setValue("CurStock_", GetStockTotal.getStockNum(sl, sl.getCorpNo(), items.getString("PartCode_")));
                dataIn.setValue("OriUP_", 0);
                dataIn.setValue("GoodUP_", 0);

                String cwCode = items.getString("CWCode_");
                Optional<StockCWListEntity> entity = EntityQuery.findOne(sl, StockCWListEntity.class, cwCode);
                // A blank or unknown location falls back to the header warehouse.
                if (Utils.isEmpty(cwCode) || !entity.isPresent()) {
                    dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
                } else {
                    dataIn.setValue("CWCode_", cwCode);
                }
            }
        }
    }

    //生成采购定单或委外采购单服务，
    //isDB = false（采购单）or true（委外采购单）
    private DataSet createDAorDB(IHandle sl, List<TranNaTotalEntity> items, boolean isDB, String manageNo)
            throws DataException {

        // With no items, an empty set is returned and no order number is consumed.
        if (items.size() == 0) {
            return new DataSet();
        }

        // 获取仓库档号
        String whCode = DefaultCWCode.getString(sl);

        // 如果用户选项里有设定接收仓，则采用接收仓，否则采用默认仓
        DataSet svr = CspServer.target(ApiUserOption.class)
                .DownloadOptions(sl, DataRow.of(
                        "UserCode_", sl.getUserCode(),
                        "Code_", Application.getBean(LocalDefaultWHIn.class).getKey()
                ).toDataSet());
        if (svr.isOk() && !svr.eof()) {
            String value = svr.getString("Value_");
            if (!Utils.isEmpty(value)) {
                whCode = value;
            }
        }

        //料品资料缓存
        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(sl, PartinfoEntity.class);
        // The key of the open purchase document: supplier, lead time and out date. Starting values
        // force a new document for the first item.
        String lastSupCode = "";
        int lastPurFrontDay = -1;
        String lastOutDate = "";

        // 采购强制用外币的话，取币别设定档
        boolean isOrderMenu = CusMenus.isOrderMenu(sl, "FrmCurrencyRate");
        // 判断是否开启报价含多单位票功能
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(sl);
        CurrencyRate currencyRate = SpringBean.get(CurrencyRate.class);

        // daNo is the document currently being filled. purbMap holds its lines keyed by part code,
        // so the same part within one document merges into one line.
        String daNo = ""; // 采购订单号
        Map<String, PurBodyEntity> purbMap = new HashMap<>();

        DataSet dataOut = new DataSet();
        for (TranNaTotalEntity item : items) {
            String partCode = item.getPart_code_();
            PartinfoEntity partInfo = partBatch.get(partCode).get();
            String outDate = item.getOut_date_().getDate();
            double reqNum = item.getReq_num_();
            String cwCode = partInfo.getCWCode_();
            int purFrontDay = partInfo.getPurFrontDay_();//采购前置期
            int makeCycle = partInfo.getMakeCycle_();//制程周期
            int qcCycle = partInfo.getQCCycle_();//进料检验
            int preDay = makeCycle + purFrontDay + qcCycle;

            //取主供应商
            String supCode;
            // The supplier is the part's main supplier, else its last supplier, else the company
            // default. If still empty, the run stops.
            if (Utils.isNotEmpty(partInfo.getSupCode_())) {
                supCode = partInfo.getSupCode_();
            } else if (Utils.isNotEmpty(partInfo.getLastSupCode_())) {
                supCode = partInfo.getLastSupCode_();
            } else {
                supCode = Application.getBean(DADefaultSupCode.class).getValue(sl);
            }

            if (Utils.isEmpty(supCode)) {
                throw new DataValidateException(String.format(Lang.as("商品编号 %s 没有找到可下单的供应商，作业停止！"), partCode));
            }

            // The chosen supplier must exist; a SupNotFindException otherwise aborts turnFA's
            // transaction.
            SupInfoEntity supInfo = EntityQuery.findOne(sl, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            String currency;
            if (isOrderMenu) {
                currency = supInfo.getCurrency_();
            } else {
                currency = currencyRate.getDefaultCurrency(sl);
            }

            // A blank currency falls back to the system default. The exchange rate is the
            // currency's NewRate_, or 1 when the currency row is missing.
            if (Utils.isEmpty(currency)) {
                currency = currencyRate.DefaultCurrency();
            }

            double exRate = EntityQuery.findOne(sl, CurrencyHeadEntity.class, currency)
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1D);

            //到货日期
            FastDate receiveDate = item.getOut_date_().inc(Datetime.DateType.Day, -preDay).toFastDate();
            if (receiveDate.before(new FastDate())) {
                receiveDate = new FastDate();
            }

            // 供应商、前置期或出货日期变更时，另建一张单据
            if (!lastSupCode.equals(supCode)
                    || lastPurFrontDay != purFrontDay
                    || !lastOutDate.equals(outDate)) {

                // The open document's lines are inserted together, and their OriAmount_ values
                // summed for the header.
                if (purbMap.size() > 0) {
                    EntityMany<PurBodyEntity> entityPurb = EntityMany.open(sl, PurBodyEntity.class, daNo);
                    List<PurBodyEntity> purbList = purbMap.values().stream().toList();
                    entityPurb.insert(purbList);
                    double toriAmount = purbList.stream().mapToDouble(m -> m.getOriAmount_()).sum();

                    EntityOne<PurHeadEntity> entityPurh = EntityOne.open(sl, PurHeadEntity.class, daNo);
                    PurHeadEntity purHeadEntity = entityPurh.get();
                    // With multiple currencies, Amount_ is formatted in the document currency and
                    // TOriAmount_ is the sum times the exchange rate in the default currency. For
                    // example, 100 at rate 7 gives 700. Otherwise both hold the plain sum.
                    if (isOrderMenu) {//启用多币别
                        // 应付本币金额 = 供应商币别金额 * 汇率 ，并依本位币取位
                        purHeadEntity.setAmount_(currencyRate.formatAmount(sl, purHeadEntity.getCurrency_(), toriAmount));
                        purHeadEntity.setTOriAmount_(currencyRate.formatAmount(sl,
                                currencyRate.getDefaultCurrency(sl), toriAmount * purHeadEntity.getExRate_()));
                    } else {//未启用
                        purHeadEntity.setAmount_(toriAmount);
                        purHeadEntity.setTOriAmount_(toriAmount);
                    }
                    purHeadEntity.post();

                    // A fresh map starts the next document's lines, numbered from 1 again.
                    purbMap = new HashMap<>();
                }

                // DB numbering is used for outsourced orders and DA numbering for purchases. A
                // clash with an existing header throws.
                String newTBNo = BuildTBNo.CreateOfTB(sl, isDB ? TBType.DB : TBType.DA);
                daNo = newTBNo;
                EntityOne<PurHeadEntity> entityPurh = EntityOne.open(sl, PurHeadEntity.class, newTBNo)
                        .isPresentThrow(() -> new DataQueryException(Lang.as("采购订单 %s 已存在！"), newTBNo));

                // The header is posted empty with zero amounts. Totals are filled in when its
                // lines are flushed.
                PurHeadEntity purHeadEntity = new PurHeadEntity();
                purHeadEntity.setTB_(isDB ? TBType.DB.name() : TBType.DA.name());
                purHeadEntity.setTBNo_(newTBNo);
                purHeadEntity.setTBDate_(new FastDate());
                purHeadEntity.setPayType_(1);
                purHeadEntity.setAmount_(0D);
                purHeadEntity.setTOriAmount_(0D);
                purHeadEntity.setTax_(0D);
                purHeadEntity.setSupCode_(supCode);
                purHeadEntity.setRecCode_(supCode);
                purHeadEntity.setSalesCode_(sl.getUserCode());
                purHeadEntity.setWHCode_(whCode);
                purHeadEntity.setCurrency_(currency);
                purHeadEntity.setExRate_(exRate);
                purHeadEntity.setStatus_(0);
                purHeadEntity.setFinal_(false);
                purHeadEntity.setReturn_(false);
                purHeadEntity.setERPControl_(0);

                purHeadEntity.setMakeToDA_(true);
                purHeadEntity.setReceiveDate_(receiveDate);
                purHeadEntity.setDBType_(PurHeadEntity.DBTypeEnum.委外采购);
                purHeadEntity.setMakeNo_(item.getTb_no_());
                purHeadEntity.setManageNo_(manageNo);

                entityPurh.post(purHeadEntity);
            }
            lastSupCode = supCode;
            lastPurFrontDay = purFrontDay;
            lastOutDate = outDate;

            //1.取订货量、入库单位、采购单价
            double inUP = 0;
            // Unit price lookup: foreign currency uses the supplier's price in that currency.
            // Default currency tries the supplier price, then the base price, and keeps 0 when
            // neither exists.
            GetSupProductPrice price = new GetSupProductPrice(sl, lastSupCode);
            price.prepare(partCode);
            if (!currency.equals(currencyRate.DefaultCurrency())) {
                inUP = price.of(partCode).orGetCDPrice(currency, reqNum, isDB).get();
            } else {
                inUP = price.of(partCode).orGetCDPrice(reqNum, isDB)
                        .orGetBasePrice().orElse(inUP);
            }
            // Only without multiple currencies does a zero price fall back to the part's InUP_.
            if (inUP == 0 && !isOrderMenu) {
                PartinfoEntity part = new GetPartInfo(sl).lookup(partCode);
                inUP = part != null ? part.getInUP_() : 0;
            }
            // Each item gets its own update manager for the current month with a stock book.
            // execute below applies the MRP stock record built for this item.
            UpdateManager um = new UpdateManager(sl);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook()); // 更新库存

            //验证库位档号是否存在
            Optional<StockCWListEntity> entityCW = EntityQuery.findOne(sl, StockCWListEntity.class, cwCode);
            // The quantity is rounded to the decimal places configured for the part's unit before
            // it is logged, merged or priced.
            int point = DitengCommon.getPoint(sl, partInfo.getUnit_());
            double num = Utils.roundTo(reqNum, -point);

            //单身
            PurBodyEntity purBodyEntity = new PurBodyEntity();
            //判断采购单单身中是否有相关料号依据 => 有则数量合并，无则新增
            if (purbMap.containsKey(partCode)) {
                purBodyEntity = purbMap.get(partCode);
                if (isDB) {//委外采购
                    purLog.savePurLog(sl, PurLogType.委外采购订单, daNo, partCode,
                            purBodyEntity.getNum_(), purBodyEntity.getNum_() + num
                            , Lang.as("MRP分析生成并修改委外明细"));
                } else {//采购
                    purLog.savePurLog(sl, PurLogType.采购计划, daNo, partCode,
                            purBodyEntity.getNum_(), purBodyEntity.getNum_() + num
                            , Lang.as("MRP分析生成并修改采购明细"));
                }

                purBodyEntity.setReqNum_(purBodyEntity.getNum_() + num);
                purBodyEntity.setNum_(purBodyEntity.getNum_() + num);
                purBodyEntity.setOriAmount_(purBodyEntity.getNum_() * inUP);
                purBodyEntity.setNum1_(purBodyEntity.getNum_() / purBodyEntity.getRate1_());
            } else {
                if (isDB) {//委外采购
                    purLog.savePurLog(sl, PurLogType.委外采购订单, daNo, partCode,
                            0.0, num, Lang.as("MRP分析生成并增加委外明细"));
                } else {//采购
                    purLog.savePurLog(sl, PurLogType.采购计划, daNo, partCode,
                            0.0, num, Lang.as("MRP分析生成并增加采购明细"));
                }

                purBodyEntity.setTBNo_(daNo);
                // New lines are numbered by map size plus one, so a document's items run 1, 2, 3
                // in insertion order.
                purBodyEntity.setIt_(purbMap.size() + 1);
                purBodyEntity.setPartCode_(partCode);
                purBodyEntity.setDesc_(partInfo.getDesc_());
                purBodyEntity.setSpec_(partInfo.getSpec_());
                // A box count of 0 becomes rate 1, so box quantity equals base quantity and the
                // division by Rate1_ never divides by zero.
                if (partInfo.getBoxNum_() == 0) {
                    purBodyEntity.setRate1_(1D);
                    purBodyEntity.setNum1_(num);
                } else {
                    purBodyEntity.setRate1_(partInfo.getBoxNum_());
                    purBodyEntity.setNum1_(num / purBodyEntity.getRate1_());//入库箱数
                }
                purBodyEntity.setUnit1_(partInfo.getBoxUnit_());
                purBodyEntity.setNum_(num);
                purBodyEntity.setReqNum_(num);
                purBodyEntity.setSpareNum_(0D);
                purBodyEntity.setUnit_(partInfo.getUnit_());
                purBodyEntity.setDiscount_(1D);
                purBodyEntity.setGoodUP_(inUP);
                purBodyEntity.setOriUP_(inUP);
                purBodyEntity.setOriAmount_(num * inUP);
                purBodyEntity.setReceiveDate_(receiveDate);
                purBodyEntity.setInNum_(0D);
                purBodyEntity.setSpareIn_(0D);
                purBodyEntity.setRetNum_(0D);
                purBodyEntity.setFinish_(0);
                purBodyEntity.setSupAccept_(0);
                purBodyEntity.setFinal_(false);
                purBodyEntity.setUPControl_(0);
                purBodyEntity.setApproval_(false);

                // 无库位或库位不存在时，采用默认仓
                if (Utils.isNotEmpty(cwCode) && entityCW.isPresent()) {
                    purBodyEntity.setCWCode_(cwCode);
                } else {
                    purBodyEntity.setCWCode_(whCode);
                }
            }

            // 报价含多单位
            if (multiQuote) {
                if (!currency.equals(currencyRate.DefaultCurrency())) {
                    purBodyEntity.setBoxOriUP_(price.of(partCode)
                            .orGetCDPrice(currency, reqNum, purBodyEntity.getUnit1_(), isDB)
                            .orElse(inUP * purBodyEntity.getRate1_()));
                    purBodyEntity.setBoxOriAmount_(currencyRate.formatAmount(sl, currency, purBodyEntity.getBoxOriUP_() * purBodyEntity.getNum1_()));
                } else {
                    purBodyEntity.setBoxOriUP_(price.of(partCode)
                            .orGetCDPrice(reqNum, purBodyEntity.getUnit1_(), isDB)
                            .orElse(inUP * purBodyEntity.getRate1_()));
                    purBodyEntity.setBoxOriAmount_(Utils.roundTo(purBodyEntity.getBoxOriUP_() * purBodyEntity.getNum1_(), -2));
                }
            }

            //保存
            purbMap.put(partCode, purBodyEntity);

            // 记录MRP库存数据
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setCwCode(cwCode);
            data.setPartCode(partCode);
            data.setPurNum(num);

            um.execute();

            //采购单号DANo_;PartCode_;OutDate_
            if (!dataOut.locate("DANo_;PartCode_;OutDate_", daNo, partCode, outDate)) {
                dataOut.append();
                dataOut.setValue("DANo_", daNo);// 采购、委外采购 订单号
                dataOut.setValue("PartCode_", partCode);// 料号
                dataOut.setValue("OutDate_", outDate);// 采购单出货日期
            }
        }

        // The last open document is flushed here, with the same line insert and header totals as
        // the change-of-key branch.
        if (purbMap.size() > 0) {
            EntityMany<PurBodyEntity> entityPurb = EntityMany.open(sl, PurBodyEntity.class, daNo);
            List<PurBodyEntity> purbList = purbMap.values().stream().toList();
            entityPurb.insert(purbList);
            double toriAmount = purbList.stream().mapToDouble(m -> m.getOriAmount_()).sum();

            EntityOne<PurHeadEntity> entityPurh = EntityOne.open(sl, PurHeadEntity.class, daNo);
            PurHeadEntity purHeadEntity = entityPurh.get();
            if (isOrderMenu) {//启用多币别
                // 应付本币金额 = 供应商币别金额 * 汇率 ，并依本位币取位
                purHeadEntity.setAmount_(currencyRate.formatAmount(sl, purHeadEntity.getCurrency_(), toriAmount));
                purHeadEntity.setTOriAmount_(currencyRate.formatAmount(sl,
                        currencyRate.getDefaultCurrency(sl), toriAmount * purHeadEntity.getExRate_()));
            } else {//未启用
                purHeadEntity.setAmount_(toriAmount);
                purHeadEntity.setTOriAmount_(toriAmount);
            }
            purHeadEntity.post();
        }

        return dataOut;
    }

    //明细展示
    @DataValidate(value = "tb_no_", message = "批次申请单号不允许为空")
    public DataSet totalInfo(IHandle sl, DataRow headIn) throws SupNotFindException, ServiceExecuteException, PartNotFindException {
        // Shows the request's totals grouped for review. Half-finished items are grouped by
        // department and date, and materials by supplier.
        String tbNo = headIn.getString("tb_no_");
        EntityMany<TranNaTotalEntity> naTotal = EntityMany.open(sl, TranNaTotalEntity.class, tbNo);
        if (naTotal.size() == 0) {
            return new DataSet().setOk();
        }
        Map<String, List<TranNaTotalEntity>> partGroup = new HashMap<>();
        Map<String, List<TranNaTotalEntity>> makeGroup = new HashMap<>();
        BatchCache<PartinfoEntity> findBatch = EntityQuery.findBatch(sl, PartinfoEntity.class);

        DataRow tbOptions = AdminServices.TAppTBOptions.DeptDefault.callLocal(sl,
                        DataRow.of("TB_", TBType.MK.name(), "TBName_", Lang.as("生产订单")))
                .getHeadOutElseThrow();
        for (TranNaTotalEntity item : naTotal) {
            Optional<PartinfoEntity> partInfo = findBatch.get(item.getPart_code_());
            // Totals whose part is missing are left out of the view instead of failing it.
            if (partInfo.isEmpty()) continue;

            // 半成品 totals use the part department, or the MK document default. The key joins
            // department and date with a backquote, which is split again when the rows are built.
            if (item.getType_() == TranNaTotalEntity.NaTotalType.半成品) {

                String deptCode = partInfo.get().getDeptCode_();
                if(Utils.isEmpty(deptCode)){
                    deptCode = tbOptions.getString("DeptCode_");
                }
                String makeKey = String.format("%s`%s", deptCode, item.getOut_date_().getDate());
                if (makeGroup.get(makeKey) == null) {
                    List<TranNaTotalEntity> list = new ArrayList<>();
                    list.add(item);
                    makeGroup.put(makeKey, list);
                } else {
                    makeGroup.get(makeKey).add(item);
                }
            } else {
                //取主供应商
                String supCode;
                if (!Utils.isEmpty(partInfo.get().getSupCode_())) {
                    supCode = partInfo.get().getSupCode_();
                } else if (!Utils.isEmpty(partInfo.get().getLastSupCode_())) {
                    supCode = partInfo.get().getLastSupCode_();
                } else {
                    supCode = Application.getBean(DADefaultSupCode.class).getValue(sl);
                }

                if (Utils.isEmpty(supCode)) {
                    supCode = Lang.as("(无)");
                } else {
                    String verifySupCode = supCode;
                    EntityQuery.findOne(sl, SupInfoEntity.class, supCode)
                            .orElseThrow(() -> new SupNotFindException(verifySupCode));
                }

                if (partGroup.get(supCode) == null) {
                    partGroup.put(supCode, new ArrayList<>());
                }

                partGroup.get(supCode).add(item);
            }
        }

        // Half-finished rows come first, then material rows. Groups iterate in HashMap order, so
        // their sequence is not fixed between calls.
        DataSet dataSet = new DataSet();
        BatchCache<DeptEntity> dept = EntityQuery.findBatch(sl, DeptEntity.class);
        for (String makeKey : makeGroup.keySet()) {
            String[] makeMainKey = makeKey.split("`");
            String deptCode = makeMainKey[0];

            makeGroup.get(makeKey).forEach(item -> {
                dataSet.append();
                dataSet.current().loadFromEntity(item);
                // Each row carries its group code in type, a kind label in tb, and a name that
                // falls back to the code when no department or supplier name is found.
                dataSet.setValue("type", deptCode)
                        .setValue("OutDate_", makeMainKey[1])
                        .setValue("tb", Lang.as("半成品"));
                dept.get(deptCode).ifPresent(s -> dataSet.setValue("name", s.getName_()));
                if (!dataSet.current().hasValue("name"))
                    dataSet.setValue("name", deptCode);
                findBatch.get(item.getPart_code_()).ifPresent(partInfo -> {
                    dataSet.setValue("Desc_", partInfo.getDesc_());
                    dataSet.setValue("Spec_", partInfo.getSpec_());
                    dataSet.setValue("PartSource_", partInfo.getPartSource_().name());
                    dataSet.setValue("Class1_", partInfo.getClass1_());
                    dataSet.setValue("Class2_", partInfo.getClass2_());
                    dataSet.setValue("Class3_", partInfo.getClass3_());
                });
            });
        }

        BatchCache<SupInfoEntity> supInfo = EntityQuery.findBatch(sl, SupInfoEntity.class);
        for (String key : partGroup.keySet()) {
            partGroup.get(key).forEach(item -> {
                dataSet.append();
                dataSet.current().loadFromEntity(item);
                dataSet.setValue("type", key)
                        .setValue("tb", Lang.as("材料"));
                supInfo.get(key).ifPresent(s -> dataSet.setValue("name", s.getName_()));
                if (!dataSet.current().hasValue("name"))
                    dataSet.setValue("name", key);
                findBatch.get(item.getPart_code_()).ifPresent(partInfo -> {
                    dataSet.setValue("Desc_", partInfo.getDesc_());
                    dataSet.setValue("Spec_", partInfo.getSpec_());
                    dataSet.setValue("PartSource_", partInfo.getPartSource_().name());
                    dataSet.setValue("Class1_", partInfo.getClass1_());
                    dataSet.setValue("Class2_", partInfo.getClass2_());
                    dataSet.setValue("Class3_", partInfo.getClass3_());
                });
            });
        }
        return dataSet.setOk();
    }

    @DataValidates({
            @DataValidate(value = "tb_no_", message = "单号不允许为空"),
            @DataValidate(value = "finish_", message = "结案状态不允许为空")
    })
    public boolean updateFinish(IHandle sl, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        // Changing the finish state requires the request to be 已生效. Otherwise a validation error
        // is thrown and nothing is written.
        EntityOne<TranNaHEntity> entityOne = EntityOne.open(sl, TranNaHEntity.class, headIn.getString("tb_no_"))
                .isEmptyThrow(() -> new TBNoNotFindException(headIn.getString("tb_no_")));

        if (entityOne.get().getStatus_() != TBStatusEnum.已生效) {
            throw new DataValidateException(Lang.as("单据不是生效状态，修改结案状态失败"));
        }
        // The new finish value is read as a NaFinish enum from finish_ and written straight to the
        // header.
        entityOne.update(item -> item.setFinish_(headIn.getEnum("finish_", TranNaHEntity.NaFinish.class)));
        return false;
    }

    /**
     * Changes the caller's set in place. It removes every part code found on a BOMB line whose
     * BOML1 header has Final_ 1 and AtCost_ false or null. Whatever remains are the codes without
     * such a BOM.
     */
    public static void checkIsNotExistBOM(IHandle sl, Set<String> partInfos) {
        MysqlQuery ds = new MysqlQuery(sl);
        ds.add("select distinct a.PartCode_");
        ds.add("from %s a ", "BOMB");
        ds.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        ds.addWhere()
                .eq("a.CorpNo_", sl.getCorpNo())
                .eq("b.Final_", 1).in("a.PartCode_", partInfos)
                .AND().or().eq("b.AtCost_", false).isNull("b.AtCost_", true)
                .build();
        ds.open();
        ds.forEach(item -> {
            partInfos.remove(item.getString("PartCode_"));
        });
    }

    /**
     * Builds an approved batch request from one order, using every line with a MakeNum_ other than
     * zero.
     */
    public DataSet createNA(IHandle sl, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        DataSet dataOut = new DataSet();

        try {
            EntityOne<OrdHeadEntity> entityOrdh = EntityOne.open(sl, OrdHeadEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("订单 %s 不存在！"), tbNo));
            // Only an order with Status_ 1 can be converted. Its management number is copied into
            // headIn for append.
            DataValidateException.stopRun(Lang.as("订单未生效，无法转批次申购单！"),
                    entityOrdh.get().getStatus_() != 1);
            headIn.setValue("ManageNo_", entityOrdh.get().getManageNo_());

            String deptCode = "";
            // 取订单中需生产的明细
            EntityMany<OrdBodyEntity> entityOrdb = EntityMany.open(sl, OrdBodyEntity.class, tbNo);
            for (OrdBodyEntity itemB : entityOrdb) {
                if (itemB.getMakeNum_() == 0) {
                    continue;
                }

                // The department comes from the part of the first qualifying line only. It is used
                // only if it does not start with S, and is cut to 8 characters, so ABCDEFGHIJ
                // becomes ABCDEFGH.
                if(dataOut.eof()){
                    PartinfoEntity partInfo = EntityQuery.findOne(sl, PartinfoEntity.class, itemB.getPartCode_()).get();
                    String makeDept = partInfo.getDeptCode_();
                    if(!Utils.isEmpty(makeDept) && !makeDept.startsWith("S")) {
                        deptCode = makeDept.substring(0, Math.min(8, makeDept.length()));
                    }
                }

                dataOut.append();
                dataOut.setValue("mk_no_", itemB.getTBNo_());
                dataOut.setValue("mk_it_", itemB.getIt_());
            }
            // An order with no producing lines stops the conversion with a message.
            DataValidateException.stopRun(Lang.as("没有可以转批次申购单的明细！"), dataOut.eof());

            headIn.setValue("dept_code_",deptCode);
            headIn.setValue("multistage_",true);
            // append's returned head (tb_no_) becomes the head of the line set, so appendBody
            // knows which request to extend.
            dataOut.head().copyValues(this.append(sl,headIn).head());

            appendBody(sl, dataOut);

            // 审核申购单
            DataSet dataSet = updateStatus1(sl, dataOut.head().getString("tb_no_"));
            if (dataSet.isFail()) throw new DataValidateException(dataSet.message());
        } catch (DataException e) {
            // Any DataException becomes a plain message on the result, without setOk.
            return dataOut.setMessage(e.getMessage());
        }

        return dataOut.setOk();
    }

    //根据计划转请购单
    public DataSet createNAByMakePlan(IHandle sl, DataRow headIn) {
        // Builds request lines from production plans of one department, keeping each plan's order
        // line once.
        DataSet dataOut = new DataSet();

        // Plan level C selects A, B and C plans; any other level selects A and B plans only.
        MakePlanEntity.PlanLevel level = headIn.getEnum("level_",MakePlanEntity.PlanLevel.class);
        String deptCode = headIn.getString("dept_code_");

        // C级取A、B、C级计划，否则取A、B级计划
        EntityMany<MakePlanEntity> entityMany = EntityMany.open(sl, MakePlanEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("dept_code_",deptCode);
            if(level == MakePlanEntity.PlanLevel.C级){
                where.in("level_",List.of(MakePlanEntity.PlanLevel.A级.ordinal(),
                        MakePlanEntity.PlanLevel.B级.ordinal(), MakePlanEntity.PlanLevel.C级.ordinal()));
            }else{
                where.in("level_",List.of(MakePlanEntity.PlanLevel.A级.ordinal(),
                        MakePlanEntity.PlanLevel.B级.ordinal()));
            }
        });
        // Several plans can point at the same order line; locate keeps just one row for each pair.
        entityMany.forEach(entity -> {
            if (!dataOut.locate("mk_no_;mk_it_", entity.getMake_no_(), entity.getMake_it_())) {
                dataOut.append();
                dataOut.setValue("mk_no_", entity.getMake_no_());
                dataOut.setValue("mk_it_", entity.getMake_it_());
            }
        });

        try {
            // The title only changes the wording of the empty-result message.
            String title = (level == MakePlanEntity.PlanLevel.C级 ? "生产月计划" : "生产周计划" );
            DataValidateException.stopRun(String.format(Lang.as("没有可以转批次申购单的%s明细！"), title), dataOut.eof());

            // 新增请购单
            if(!headIn.hasValue("na_no_")) {
                dataOut.head().setValue("tb_no_",
                        this.append(sl, DataRow.of("dept_code_", deptCode)).head().getString("tb_no_"));
            }else{
                dataOut.head().setValue("tb_no_", headIn.getString("na_no_"));
            }

            appendBody(sl, dataOut);    // 新增单身

            // Only a newly created request is approved and has its plans marked To_mrp_ 1. Adding
            // lines to an existing request leaves its status and the plans unchanged.
            if(!headIn.hasValue("na_no_")) {
                // 审核请购单
                DataSet dataSet = updateStatus1(sl, dataOut.head().getString("tb_no_"));
                if (dataSet.isFail()) throw new DataValidateException(dataSet.message());

                // 标记计划已转MRP
                entityMany.updateAll(item -> item.setTo_mrp_(1));
            }
        } catch (DataException e) {
            // As in createNA, a DataException is returned as a message rather than thrown.
            return dataOut.setMessage(e.getMessage());
        }

        return dataOut.setOk();
    }
}
