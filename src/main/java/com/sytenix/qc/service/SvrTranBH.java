/*
 * Manages an unqualified-parts document, a head row plus numbered body rows keyed by tb_no_,
 * through the lifecycle search, create, import, edit, confirm, revert and void. batchAppend fills
 * body rows from QC check registers and links each register back through its do_no_. updateStatus
 * dispatches on the requested status. Confirming marks rows final and, for rows whose suggestion
 * is 让步接收, follows each QC register to its purchase receipt and writes the quantity into
 * TAppTranAB documents, one per supplier per confirmation. Reverting voids those generated
 * documents and clears the links, so confirm and revert must stay mirror images of each other.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.Transaction;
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

import com.sytenix.qc.entity.UnqualifiedPartBEntity;
import com.sytenix.qc.entity.UnqualifiedPartHEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Component
public class SvrTranBH implements IService {

    /**
     * Used only by appendToAB, to supply the default currency when the FrmCurrencyRate menu is not
     * ordered.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Resolves user codes stored on heads to display names for search, download and the report.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the corporation short name printed on the report head.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Both dates are required before search runs, because the query below dereferences them
     * without a null check.
     */
    @DataValidates({
            @DataValidate(value = "start_date_", name = "起始时间"),
            @DataValidate(value = "end_date_", name = "截止时间")
    })
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {

        // The range runs from the start of the first day to the end of the last, so passing the
        // same date twice returns every head dated on that day.
        DataSet ds = EntityQuery
                .findDataSet(handle, UnqualifiedPartHEntity.class, where -> where
                        .between("tb_date_",
                                headIn.getDatetime("start_date_").toDayStart(),
                                headIn.getDatetime("end_date_").toDayEnd()))
                .disableStorage();

        // Each returned head gets creator and updater names resolved from the cached user list.
        while (ds.fetch()) {
            String createUser = ds.getString("create_user_");
            ds.setValue("create_name_", userList.getName(createUser));
            String updateUser = ds.getString("update_user_");
            ds.setValue("update_name_", userList.getName(updateUser));
            // Status 2 is the value updateStatus1 sets when the workflow check holds a document,
            // so only those rows carry an audit record.
            if (ds.getInt("status_") == 2) {
                // getHeadOutElseThrow turns a failed workflow-service call into an exception, so
                // one bad record aborts the whole search.
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                                DataRow.of("TBNo_", ds.getString("tb_no_"), "data", ""))
                        .getHeadOutElseThrow().getString("result");
                // HTML line breaks in the audit text become non-breaking spaces, which keeps the
                // record on one line in the output cell.
                ds.setValue("check_record_", result.replace("<br>", "&nbsp;"));
            }
        }
        return ds.setOk();
    }

    public DataSet appendHead(IHandle handle, DataRow headIn) throws DataException {
        // The number comes from the BH sequence, and its two-character prefix is what
        // updateStatus0 later uses to look up the document title.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.BH);
        // A generated number that already exists is rejected rather than overwritten. Otherwise a
        // head is inserted with status 0, today's date and final_ false.
        EntityOne.open(handle, UnqualifiedPartHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException(Lang.as("单据编号：%s 已存在"), tbNo))
                .orElseInsert(item -> {
                    item.setTb_no_(tbNo);
                    item.setStatus_(0);
                    item.setTb_date_(new FastDate());
                    item.setFinal_(false);
                });

        // Only the new number is returned, so the caller can load or fill the document next.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException {
        DataSet dataOut = new DataSet();
        String tbNo = headIn.getString("tb_no_");
        Optional<UnqualifiedPartHEntity> cdsTmpH = EntityQuery.findOne(handle, UnqualifiedPartHEntity.class, tbNo);
        if (cdsTmpH.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        }
        UnqualifiedPartHEntity head = cdsTmpH.get();
        DataRow headOut = dataOut.head();
        headOut.loadFromEntity(head);
        headOut.setValue("create_name_", userList.getName(head.getCreate_user_()));
        headOut.setValue("update_name_", userList.getName(head.getUpdate_user_()));
        Set<UnqualifiedPartBEntity> cdsTmpB = EntityQuery.findMany(handle, UnqualifiedPartBEntity.class, tbNo);
        for (UnqualifiedPartBEntity entity : cdsTmpB) {
            // append() moves the cursor to the new row, so the setValue below writes into that
            // same row.
            dataOut.append().current().loadFromEntity(entity);
            UnqualifiedPartBEntity.BhHSuggestion suggestion = entity.getSuggestion_();
            // A row without a suggestion yet is sent as an empty string, while others carry the
            // enum constant name that modify accepts back.
            dataOut.setValue("suggestion_", suggestion == null ? "" : suggestion.name());
        }
        return dataOut.setOk();
    }

    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "status_", name = "单据状态")
    })
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");

        DataSet set;
        switch (status) {
            case -1 -> // 单据确认作废
                    set = updateStatus3(handle, tbNo);
            case 0 -> // 单据生效，退回草稿
                    set = updateStatus0(handle, tbNo);
            case 1 -> // 单据生效
                    set = updateStatus1(handle, tbNo);
            default -> throw new DataValidateException(Lang.as("单据状态不存在"));
        }
        return set;
    }

    // 单据作废
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        EntityOne<UnqualifiedPartHEntity> cdsTmpH = EntityOne.open(handle, UnqualifiedPartHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));

        UnqualifiedPartHEntity head = cdsTmpH.get();
        if (head.getStatus_() == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (head.getStatus_() == 1) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsTmpH.update(item -> item.setStatus_(-1));
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    // 更新并生效
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException {
        // 确认单据状态
        EntityOne<UnqualifiedPartHEntity> cdsTmpH = EntityOne.open(handle, UnqualifiedPartHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        UnqualifiedPartHEntity head = cdsTmpH.get();
        if (head.getStatus_() == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }
        if (head.getStatus_() == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }

        //验证是否启用工作流
        TBType tb = TBType.BH;
        DataSet dataSet = new DataSet();
        // When workflow is enabled for BH and the configured flow bean's check returns false, the
        // head is parked at status 2 and the method returns state 1 with WorkFlow_ set. Nothing
        // else is written, and no history entry is added.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", tb.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(handle, tb);
            WorkflowImpl obj = Application.getBean(handle, flowClass);
            if (!obj.check(new DataRow().loadFromEntity(head))) {
                cdsTmpH.update(item -> item.setStatus_(2));
                dataSet.head().setValue("WorkFlow_", true);
                return dataSet.setState(1);
            }
        }
        // Everything from the head update to the body posts sits inside this transaction, and
        // commit is only reached at the end, so any exception in the loop or the helper service
        // calls leaves it uncommitted.
        try (Transaction tx = new Transaction(handle)) {
            // 更新单头状态
            cdsTmpH.update(item -> item.setStatus_(1));
            // A document with no body rows cannot be confirmed. This check runs after the head
            // update but inside the same transaction.
            EntityMany<UnqualifiedPartBEntity> cdsTmpB = EntityMany.open(handle, UnqualifiedPartBEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("单身为空，不允许生效！")));

            // Batch caches look up purchase-receipt heads and QC registers by number while the
            // loop below runs.
            BatchCache<Trana2h> trana2hList = EntityQuery.findBatch(handle, Trana2h.class);
            BatchCache<QCCheckRegisterHEntity> qcList = EntityQuery.findBatch(handle, QCCheckRegisterHEntity.class);

            // 将让步接收的数据按供应商合并到同一张单据
            HashMap<String, String> map = new HashMap<>();
            for (UnqualifiedPartBEntity entity : cdsTmpB) {
                // 检查处理意见
                DataValidateException.stopRun(String.format(Lang.as("序 %s 处理意见不能为空"), entity.getIt_()), entity.getSuggestion_() == null);
                entity.setFinal_(true);
                // 处理意见是让步接收的，生成单据
                UnqualifiedPartBEntity.BhHSuggestion suggestion = entity.getSuggestion_();
                // Only 让步接收 rows produce downstream documents. Other suggestions are just marked
                // final and posted.
                if (suggestion == UnqualifiedPartBEntity.BhHSuggestion.让步接收) {
                    // 有质检单据编号
                    Optional<QCCheckRegisterHEntity> checkOption = qcList.get(entity.getSrc_no_());
                    if (checkOption.isEmpty()) {
                        continue;
                    }
                    // 有采购入库单据编号
                    QCCheckRegisterHEntity checkEntity = checkOption.get();
                    Optional<Trana2h> trana2h = trana2hList.get(checkEntity.getSrc_no_());
                    if (trana2h.isEmpty()) {
                        continue;
                    }

                    Trana2h trana2hEntity = trana2h.get();
                    String supCode = trana2hEntity.getSupCode_();
                    // The supplier comes from the purchase receipt, not the QC register, so
                    // grouping follows the receipt that delivered the parts.
                    if (map.containsKey(supCode)) {
                        // 已创建同供应商的单据
                        appendABBody(handle, map.get(supCode), entity, checkEntity);
                    } else { // 创建单据
                        map.put(supCode, appendToAB(handle, trana2hEntity, entity, checkEntity));
                    }
                }
                // Posting saves final_ and the do_no_ that appendABBody or appendToAB set on the
                // entity.
                cdsTmpB.post(entity);
            }

            tx.commit();
        }

        // 记录日志
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return dataSet.setOk();
    }

    // 让步接收追加到已生成单据的单身
    private void appendABBody(IHandle handle, String tbNo, UnqualifiedPartBEntity entity, QCCheckRegisterHEntity checkEntity) throws DataException {
        ServiceSign svr = StockServices.TAppTranAB.download.callLocal(handle, DataRow.of("TBNo_", tbNo));
        // The download must succeed, or the confirmation stops and the enclosing transaction is
        // not committed.
        DataValidateException.stopRun(svr.message(), svr.isFail());
        DataSet dataOut = svr.dataOut();
        // 从来源单身找到料号
        Optional<Trana2b> bodyOption = EntityQuery.findMany(handle, Trana2b.class, where -> where
                        .eq("TBNo_", checkEntity.getSrc_no_())
                        .eq("PartCode_", entity.getPart_code_()))
                .stream().findFirst();
        // When no receipt line matches the part, the document is left unchanged but do_no_ is
        // still set below.
        if (bodyOption.isPresent()) {
            Trana2b trana2b = bodyOption.get();
            // 有无赠品
            boolean isFree = trana2b.getSpareNum_() > 0;
            // 找到赠品也有当前料号则数量累加
            if (dataOut.locate("PartCode_;IsFree_", trana2b.getPartCode_(), isFree)) {
                // Quantities accumulate. For example, an existing Num_ of 5 plus a row of 3 gives
                // 8, and SpareNum_ is then 8 for a free line or 0 otherwise.
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + entity.getNum_());
                dataOut.setValue("SpareNum_", isFree ? dataOut.getDouble("Num_") : 0);
            } else { //新增
                dataOut.append();
                dataOut.setValue("TBNo_", tbNo);
                // The new line is numbered by its position in the body, so appending to a document
                // with four lines gives It_ 5.
                dataOut.setValue("It_", dataOut.recNo());
                dataOut.setValue("PartCode_", entity.getPart_code_());
                dataOut.setValue("SupPart_", trana2b.getSupPart_());
                dataOut.setValue("Desc_", trana2b.getDesc_());
                dataOut.setValue("Spec_", trana2b.getSpec_());
                dataOut.setValue("Unit_", trana2b.getUnit_());
                dataOut.setValue("Num_", entity.getNum_());
                dataOut.setValue("SpareNum_", isFree ? entity.getNum_() : 0);
                dataOut.setValue("LastUP_", trana2b.getLastUP_());
                dataOut.setValue("GoodUP_", trana2b.getGoodUP_());
                dataOut.setValue("Discount_", trana2b.getDiscount_());
                dataOut.setValue("OriUP_", trana2b.getOriUP_());
                // Free lines carry no amount. Otherwise the amount is unit price times quantity,
                // for example 2.5 times 4 gives 10.
                dataOut.setValue("OriAmount_", isFree ? 0 : trana2b.getOriUP_() * entity.getNum_());
                dataOut.setValue("UPControl_", trana2b.getUPControl_());
                dataOut.setValue("CWCode_", trana2b.getCWCode_());
                dataOut.setValue("Rate1_", trana2b.getRate1_());
                dataOut.setValue("Num1_", entity.getNum_());
                dataOut.setValue("Final_", false);
            }
            // 更新单据
            ServiceSign svr2 = StockServices.TAppTranAB.modify.callLocal(handle, dataOut);
            DataValidateException.stopRun(svr2.message(), svr2.isFail());
        }
        entity.setDo_no_(tbNo);
    }

    // 让步接收生成新单据
    private String appendToAB(IHandle handle, Trana2h trana2h, UnqualifiedPartBEntity entity, QCCheckRegisterHEntity checkEntity) throws DataException, WorkingException, ServiceExecuteException {
        DataRow headIn = new DataRow();
        headIn.setValue("WHCode_", trana2h.getWHCode_());
        String supCode = trana2h.getSupCode_();
        headIn.setValue("SupCode_", supCode);
        headIn.setValue("PayType_", trana2h.getPayType_());
        // 供应商
        SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode).orElseThrow(
                () -> new DataQueryException(Lang.as("找不到供应商代码：%s"), supCode));

        // The supplier's own currency is used only when the currency-rate menu is ordered.
        // Otherwise the default currency applies.
        if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", supInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
        }
        headIn.setValue("TaxRate_", supInfo.getTaxRate_());
        // The exchange rate is the currency's latest rate, falling back to 1 when the currency has
        // no record.
        headIn.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1d));

        // The totals start at zero. The new document is a non-return draft, and the line-level
        // amounts are added through modify.
        headIn.setValue("Tax_", 0);
        headIn.setValue("TOriAmount_", 0);
        headIn.setValue("Status_", 0);
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("IsReturn_", false);
        headIn.setValue("Final_", false);
        // 创建对应单据
        ServiceSign svr = StockServices.TAppTranAB.append.callLocal(handle, headIn);
        DataValidateException.stopRun(svr.message(), svr.isFail());
        // The append service's output head carries the generated TBNo_, and its dataset is reused
        // as the body sent to modify.
        DataSet dataOut = svr.dataOut();
        // 从来源单身找到料号
        Set<Trana2b> bodySet = EntityQuery.findMany(handle, Trana2b.class, where -> where
                .eq("TBNo_", trana2h.getTBNo_())
                .eq("PartCode_", entity.getPart_code_()));
        Optional<Trana2b> bodyOption = bodySet.stream().findFirst();
        String tbNo = dataOut.head().getString("TBNo_");
        if (bodyOption.isPresent()) {
            Trana2b trana2b = bodyOption.get();
            dataOut.append();
            dataOut.setValue("TBNo_", tbNo);
            // The body from append is expected to be empty here, so this line normally gets It_ 1.
            dataOut.setValue("It_", dataOut.recNo());
            dataOut.setValue("PartCode_", entity.getPart_code_());
            dataOut.setValue("SupPart_", trana2b.getSupPart_());
            dataOut.setValue("Desc_", trana2b.getDesc_());
            dataOut.setValue("Spec_", trana2b.getSpec_());
            dataOut.setValue("Unit_", trana2b.getUnit_());
            dataOut.setValue("Num_", entity.getNum_());
            boolean isFree = trana2b.getSpareNum_() > 0;
            dataOut.setValue("SpareNum_", isFree ? entity.getNum_() : 0);
            dataOut.setValue("LastUP_", trana2b.getLastUP_());
            dataOut.setValue("GoodUP_", trana2b.getGoodUP_());
            dataOut.setValue("Discount_", trana2b.getDiscount_());
            dataOut.setValue("OriUP_", trana2b.getOriUP_());
            dataOut.setValue("OriAmount_", isFree ? 0 : trana2b.getOriUP_() * entity.getNum_());
            dataOut.setValue("UPControl_", trana2b.getUPControl_());
            dataOut.setValue("CWCode_", trana2b.getCWCode_());
            dataOut.setValue("Rate1_", trana2b.getRate1_());
            dataOut.setValue("Num1_", entity.getNum_());
            dataOut.setValue("Final_", false);
            // 更新单据
            ServiceSign svr2 = StockServices.TAppTranAB.modify.callLocal(handle, dataOut);
            DataValidateException.stopRun(svr2.message(), svr2.isFail());
        }
        // The row is linked to the new number even when no receipt line matched and the document
        // has no lines.
        entity.setDo_no_(tbNo);
        return tbNo;
    }


    // 单据回退，草稿状态
    private DataSet updateStatus0(IHandle handle, String tbNo) throws DataException {
        // 检查原单状态
        EntityOne<UnqualifiedPartHEntity> cdsTmpH = EntityOne.open(handle, UnqualifiedPartHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        UnqualifiedPartHEntity head = cdsTmpH.get();
        // The title is looked up from the first two characters of the number, as BuildTBNo
        // produced them for TBType.BH.
        String tbName = TBType.of(tbNo.substring(0, 2)).title();
        if (head.getStatus_() == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }
        if (head.getStatus_() == -1) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), head.getUpdate_time_(), head.getUpdate_user_()));
        }

        // 撤销
        try (Transaction tx = new Transaction(handle)) {
            // 单头
            cdsTmpH.update(item -> item.setStatus_(0));
            // 单身
            EntityMany<UnqualifiedPartBEntity> cdsTmpB = EntityMany.open(handle, UnqualifiedPartBEntity.class, tbNo);
            // Rows of the same supplier share one generated document, so this set makes sure each
            // do_no_ is voided only once. For example, rows 1 and 2 both pointing at X give a
            // single void call.
            HashSet<String> tbNoSet = new HashSet<>();
            for (UnqualifiedPartBEntity entity : cdsTmpB) {
                // 作废生成的单据
                if (!tbNoSet.contains(entity.getDo_no_())) {
                    // Voiding is done through the TAppTranAB status service with status -1, and
                    // any failure stops the revert before commit.
                    ServiceSign svr = StockServices.TAppTranAB.update_status
                            .callLocal(handle, DataRow.of("TBNo_", entity.getDo_no_(), "Status_", -1));
                    DataValidateException.stopRun(svr.message(), svr.isFail());
                    tbNoSet.add(entity.getDo_no_());
                }
                // Clearing final_ and do_no_ puts every row back into its pre-confirmation state,
                // so a later confirm generates fresh documents.
                entity.setFinal_(false);
                entity.setDo_no_(null);
                cdsTmpB.post(entity);
            }

            tx.commit();
        }
        String tempStr = String.format(Lang.as("%s 撤消了已生效的%s %s"), handle.getSession().getUserName(), tbName, tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean modify(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");

        EntityOne<UnqualifiedPartHEntity> cdsTmpH = EntityOne.open(handle, UnqualifiedPartHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        cdsTmpH.update(item -> item.setRemark_(headIn.getString("remark_")));

        EntityMany<UnqualifiedPartBEntity> cdsTmpB = EntityMany.open(handle, UnqualifiedPartBEntity.class, tbNo);
        // Body rows are indexed by it_, so incoming rows whose it_ is not on this document are
        // ignored rather than added.
        LinkedHashMap<Integer, UnqualifiedPartBEntity> map = cdsTmpB.map(UnqualifiedPartBEntity::getIt_);

        while (dataIn.fetch()) {
            int it = dataIn.getInt("it_");
            if (map.containsKey(it)) {
                UnqualifiedPartBEntity entity = map.get(it);
                entity.setLot_no_(dataIn.getString("lot_no_"));
                entity.setNum_(dataIn.getDouble("num_"));
                entity.setSubject_(dataIn.getString("subject_"));
                entity.setRemark_(dataIn.getString("remark_"));

                // A suggestion is changed only when the incoming row has a value for it, so
                // omitting the field keeps the current one.
                if (dataIn.current().hasValue("suggestion_")) {
                    try {
                        // valueOf requires the exact enum constant name. Any other text, including
                        // an empty one, is reported as the validation error below.
                        UnqualifiedPartBEntity.BhHSuggestion suggestion = Enum.valueOf(UnqualifiedPartBEntity.BhHSuggestion.class, dataIn.getString("suggestion_"));
                        entity.setSuggestion_(suggestion);
                    } catch (Exception e) {
                        throw new DataValidateException(Lang.as("处理意见请输入退货、让步接收"));
                    }
                }
                cdsTmpB.post(entity);
            }
        }

        return true;
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean batchAppend(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");

        EntityMany<UnqualifiedPartBEntity> cdsTmpB = EntityMany.open(handle, UnqualifiedPartBEntity.class, tbNo);
        // Existing rows are indexed by src_no_, which holds the QC number they came from, so the
        // same register cannot be imported twice onto this document.
        LinkedHashMap<String, UnqualifiedPartBEntity> map = cdsTmpB.map(UnqualifiedPartBEntity::getSrc_no_);

        // All requested QC numbers are fetched in one query. Numbers with no register are silently
        // skipped in the loop.
        Set<String> qcNos = dataIn.records().stream().map(item -> item.getString("qc_no_")).collect(Collectors.toSet());
        EntityMany<QCCheckRegisterHEntity> qcCheckMany = EntityMany.open(handle, QCCheckRegisterHEntity.class, where -> where
                .in("tb_no_", qcNos));
        LinkedHashMap<String, QCCheckRegisterHEntity> checkList = qcCheckMany.map(QCCheckRegisterHEntity::getTb_no_);

        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                String qcNo = dataIn.getString("qc_no_");
                // A repeated QC number aborts the whole batch, and since commit comes last,
                // earlier imports in the batch are not committed.
                if (map.containsKey(qcNo)) {
                    throw new DataQueryException(Lang.as("质检单号：%s 已存在"), qcNo);
                }
                if (checkList.containsKey(qcNo)) {
                    QCCheckRegisterHEntity entity = checkList.get(qcNo);
                    UnqualifiedPartBEntity body = new UnqualifiedPartBEntity();
                    body.setTb_no_(tbNo);
                    // The new row is numbered from the current row count of this document plus
                    // one.
                    body.setIt_(cdsTmpB.size() + 1);
                    body.setPart_code_(entity.getPart_code_());
                    body.setDesc_(entity.getDesc_());
                    body.setSpec_(entity.getSpec_());
                    body.setLot_no_(entity.getLot_no_());
                    // The imported quantity is the register's failed quantity.
                    body.setNum_(entity.getFail_num_());
                    body.setSubject_(String.format(Lang.as("由质检单 %s 导入"), entity.getTb_no_()));
                    body.setSrc_no_(entity.getTb_no_());
                    cdsTmpB.post(body);
                    entity.setDo_no_(tbNo);
                    qcCheckMany.post(entity);
                }
            }
            tx.commit();
        }

        return true;
    }

    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")
    })
    public boolean deleteBody(IHandle handle, DataRow headIn) throws DataException {
        EntityOne<UnqualifiedPartBEntity> body = EntityOne.open(handle, UnqualifiedPartBEntity.class,
                        headIn.getString("tb_no_"), headIn.getString("it_"))
                .isEmptyThrow(() -> new DataQueryException(Lang.as("该数据不存在")));

        String qcNo = body.get().getSrc_no_();
        // The row's source register must still exist, otherwise the delete is refused before
        // anything is changed.
        EntityOne<QCCheckRegisterHEntity> qc = EntityOne.open(handle, QCCheckRegisterHEntity.class, body.get().getSrc_no_())
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), qcNo));

        try (Transaction tx = new Transaction(handle)) {
            qc.update(item -> item.setDo_no_(null));
            body.delete();
            tx.commit();
        }
        return true;
    }

    /**
     * Builds print data with body rows as records and the head enriched with corporation, creator
     * and printer names. The printer is the calling user.
     */
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("tb_no_");
        // 检查单号是否有效
        DataValidateException.stopRun(Lang.as("传入的单号不允许为空！"), "".equals(tbNo));
        Optional<UnqualifiedPartHEntity> headOne = EntityQuery.findOne(handle, UnqualifiedPartHEntity.class, tbNo);
        if (headOne.isEmpty()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 读取单身
        DataSet dataOut = EntityQuery.findDataSet(handle, UnqualifiedPartBEntity.class,
                where -> where.eq("tb_no_", tbNo)).disableStorage();
        // 整理单头
        DataRow headOut = dataOut.head();
        headOut.loadFromEntity(headOne.get());
        headOut.setValue("corp_name_", ourInfoList.getShortName(handle.getCorpNo()))
                .setValue("create_name_", userList.getName(headOut.getString("create_user_")))
                .setValue("print_name_", userList.getName(handle.getUserCode()));
        // 替换单身中类型
        dataOut.first();
        while (dataOut.fetch()) {
            // The stored suggestion is converted to its enum constant name for display.
            dataOut.setValue("suggestion_", dataOut.getEnum(
                    "suggestion_", UnqualifiedPartBEntity.BhHSuggestion.class).name());
        }
        return dataOut.setOk();
    }

    /**
     * Standalone entry point that passes this class to ServiceSign.buildSourceCode. The service
     * methods never call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranBH.class);
    }
}
