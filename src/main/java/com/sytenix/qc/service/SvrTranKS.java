/*
 * Handles customer complaint documents of type KS. It creates heads and numbered body rows, edits
 * them, and searches and loads them with part, customer, user and reason names filled in. It also
 * moves them between draft (0), confirmed (1), void (-1) and workflow-pending (2) states. Status
 * changes go through updateStatus, which dispatches to one private method per target state;
 * confirming and undoing run their head and body writes in one Transaction and then write a
 * one-year history entry. A separate handle status on the head moves through HandleStatusEnum via
 * modifyBody, modifyHandleStatus and finish.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.qc.entity.QCBadReasonEntity;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.CustomerComplaintBEntity;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.my.utils.sender.MVNoticeSender;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a Spring component so that userList can be injected; the service methods keep no
 * other state between calls.
 */
@Component
@LastModified(main = "王明", name = "王明", date = "2024-03-02")
public class SvrTranKS implements IService {

    /**
     * Injected user cache, used only by getUsersName to turn the comma-separated push_user_ ids
     * into display names.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists complaint heads in a date range with optional filters, then adds display columns row
     * by row: Desc_, Spec_, cus_name_ and, for workflow-pending rows, check_record_.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Only the date range is mandatory; each other filter is added only when headIn has a
        // value for it, so an empty field means no restriction on that column.
        DataSet ds = EntityQuery.findDataSet(handle, CustomerComplaintHEntity.class, where -> {
            where.between("tb_date_", headIn.getDatetime("start_date_").toDayStart(),
                    headIn.getDatetime("end_date_").toDayEnd());
            if (headIn.hasValue("tb_no_")) {
                where.like("tb_no_", headIn.getString("tb_no_"), SqlWhere.LinkOptionEnum.All);
            }
            if (headIn.hasValue("cus_code_")) {
                where.eq("cus_code_", headIn.getString("cus_code_"));
            }
            if (headIn.hasValue("plan_")) {
                where.eq("plan_", headIn.getInt("plan_"));
            }
            if (headIn.hasValue("status_")) {
                where.eq("status_", headIn.getInt("status_"));
            }
            if (headIn.hasValue("handle_status_")) {
                where.eq("handle_status_",
                        headIn.getEnum("handle_status_", CustomerComplaintHEntity.HandleStatusEnum.class));
            }
        }).disableStorage();
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Both BatchCache lookups are created once before the loop and reused for every row.
        while (ds.fetch()) {
            String partCode = ds.getString("part_code_");
            Optional<PartinfoEntity> partInfo = partList.get(partCode);
            // When the part is unknown, Desc_ falls back to the raw part code and Spec_ stays
            // unset; a known part with an empty spec also leaves Spec_ unset.
            if (partInfo.isPresent()) {
                PartinfoEntity entity = partInfo.get();
                ds.setValue("Desc_", entity.getDesc_());
                if (!Utils.isEmpty(entity.getSpec_())) {
                    ds.setValue("Spec_", entity.getSpec_());
                }
            } else {
                ds.setValue("Desc_", partCode);
            }

            String cusCode = ds.getString("cus_code_");
            // The customer code is passed to getOrDefault as the fallback argument for the
            // short-name lookup.
            ds.setValue("cus_name_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));

            // Status 2 is the state updateStatus1 sets when a workflow has not finished, so only
            // those rows get an audit record fetched.
            if (ds.getInt("status_") == 2) {
                // getHeadOutElseThrow makes any failing audit-record call abort the whole search,
                // not just the one row.
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of("TBNo_", ds.getString("tb_no_"), "data", "")).getHeadOutElseThrow().getString("result");
                // HTML line breaks in the audit text are replaced by non-breaking space entities,
                // so the record shows on one line in the list cell.
                ds.setValue("check_record_", result.replace("<br>", "&nbsp;"));
            }
        }
        return ds.setOk();
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException {
        String tbNo = headIn.getString("tb_no_");

        Optional<CustomerComplaintHEntity> head = EntityQuery.findOne(handle, CustomerComplaintHEntity.class, tbNo);
        // A missing head is an error, but a head with no body rows returns a dataset with zero
        // records.
        if (head.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        }

        Set<CustomerComplaintBEntity> body = EntityQuery.findMany(handle, CustomerComplaintBEntity.class, tbNo);
        DataSet dataOut = new DataSet();
        // Body rows are appended before the head is loaded; the head row is independent of the
        // records, so the order does not affect the result.
        for (CustomerComplaintBEntity entity : body) {
            dataOut.append().current().loadFromEntity(entity);
        }

        DataRow headOut = dataOut.head();
        headOut.loadFromEntity(head.get());

        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        String partCode = headOut.getString("part_code_");
        Optional<PartinfoEntity> partInfo = partList.get(partCode);
        if (partInfo.isPresent()) {
            PartinfoEntity entity = partInfo.get();
            // With a spec the name is desc and spec joined by a comma, e.g. desc Bolt and spec M6
            // give Bolt,M6; without a spec it is the desc alone, and an unknown part shows its
            // code.
            if (!Utils.isEmpty(entity.getSpec_())) {
                headOut.setValue("part_name_", String.join(",", entity.getDesc_(), entity.getSpec_()));
            } else {
                headOut.setValue("part_name_", entity.getDesc_());
            }
        } else {
            headOut.setValue("part_name_", partCode);
        }

        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        String cusCode = headOut.getString("cus_code_");
        headOut.setValue("cus_name_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));

        String pushUser = headOut.getString("push_user_");
        // split keeps order, so push_name_ lists names in the same order as the stored ids; an
        // empty push_user_ splits into a single empty id.
        String[] users = pushUser.split(",");
        headOut.setValue("push_name_", this.getUsersName(users));

        BatchCache<QCBadReasonEntity> reasonList = EntityQuery.findBatch(handle, QCBadReasonEntity.class);
        String causeCode = headOut.getString("cause_");
        // cause_ holds a bad-reason code; its name comes from the QCBadReasonEntity cache, with
        // the code passed as the fallback argument.
        headOut.setValue("cause_name_", reasonList.getOrDefault(QCBadReasonEntity::getName_, causeCode));
        return dataOut.setOk();
    }

    /**
     * Maps each id to userList.getName at the same index and joins with commas, e.g. ids a,b give
     * the name for a, then the name for b.
     */
    private String getUsersName(String[] users) {
        String[] usersName = new String[users.length];
        for (int i = 0; i < users.length; i++) {
            String user = users[i];
            usersName[i] = userList.getName(user);
        }
        return String.join(",", usersName);
    }

    @DataValidates({@DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "status_", name = "单据状态")})
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");

        DataSet set = switch (status) {
            case -1 -> this.updateStatus3(handle, tbNo);
            case 0 -> this.updateStatus0(handle, tbNo);
            case 1 -> this.updateStatus1(handle, tbNo);
            default -> throw new DataValidateException(Lang.as("单据状态不存在"));
        };
        return set;
    }

    /**
     * Voids a document. Only non-void, non-confirmed heads get past the checks, so drafts and
     * workflow-pending (2) documents can be voided, but a confirmed one must be undone first.
     */
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        EntityOne<CustomerComplaintHEntity> cdsTmpH = EntityOne.open(handle,
                CustomerComplaintHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        CustomerComplaintHEntity head = cdsTmpH.get();
        if (head.getStatus_() == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (head.getStatus_() == 1) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        // Only the head status changes here; body rows keep their final flag, which stays false
        // for drafts.
        cdsTmpH.update(item -> {
            item.setStatus_(-1);
        });
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的 %s"),
                handle.getSession().getUserName(), tbNo);
        // The history entry is written after the status update and outside any transaction.
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    /**
     * Confirms a document. The checks run in order: already confirmed, voided, missing push users,
     * missing source number. A workflow-pending (2) document passes them, so confirming it again
     * re-runs the workflow check.
     */
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException {
        // 获取顾客投诉登记单头档
        EntityOne<CustomerComplaintHEntity> cdsTmpH = EntityOne.open(handle,
                CustomerComplaintHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        CustomerComplaintHEntity head = cdsTmpH.get();
        if (head.getStatus_() == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }
        if (head.getStatus_() == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }
        // 检查是否有消息推送人员
        if (Utils.isEmpty(head.getPush_user_())) {
            throw new DataQueryException(Lang.as("消息推送人员不能为空"));
        }
        // 检查是否有来源单号
        if (Utils.isEmpty(head.getSrc_no_())) {
            throw new DataQueryException(Lang.as("来源单号不能为空"));
        }
        // 检查是否开启工作流
        TBType tb = TBType.KS;
        DataSet dataSet = new DataSet();
        // The workflow switch is read per document type KS; a failing options call throws before
        // anything is written.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                DataRow.of("tb", tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(handle, tb);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            // 工作流流程未结束
            if (!obj.check(new DataRow().loadFromEntity(head))) {
                cdsTmpH.update(item -> item.setStatus_(2));
                dataSet.head().setValue("WorkFlow_", true);
                return dataSet.setState(1);
            }
        }
        // The links for the notice are built before the transaction opens; the part link text
        // falls back to the part code argument through getOrDefault.
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        String partCode = head.getPart_code_();
        String partName = partList.getOrDefault(PartinfoEntity::getDesc_, partCode);
        UIUrl partUrl = new UIUrl().setSite("TFrmPartInfo.modify")
                .putParam("partCode", partCode).setText(partName);
        UIUrl tbUrl = new UIUrl().setSite("FrmTranKS.modify").putParam("tbNo", tbNo).setText(tbNo);
        // The head status, the body final flags and the notices share one transaction. An empty
        // body throws before commit, so the status change is not committed with it.
        try (Transaction tx = new Transaction(handle)) {
            cdsTmpH.update(item -> {
                item.setStatus_(1);
            });
            // 获得顾客投诉登记单身档
            EntityMany<CustomerComplaintBEntity> cdsTmpB = EntityMany.open(handle,
                    CustomerComplaintBEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("单身为空，不允许生效！")));
            cdsTmpB.updateAll(item -> item.setFinal_(true));

            String[] pushUsers = head.getPush_user_().split(",");
            String msg1 = Lang.as("客诉登记单");
            String msg2 = Lang.as("您有一条客诉登记单待查看，单据编号：%s，商品名称：%s，批号：%s！");
            // One notice is sent to each comma-separated push user, with the document link, part
            // link and lot number filled into the message in that order.
            for (String user : pushUsers) {
                new MVNoticeSender(user, msg1, String.format(msg2, tbUrl, partUrl, head.getLot_no_())
                ).send(handle);
            }
            tx.commit();
        }
        // The history entry is logged only after the transaction block completes, so failed
        // confirmations leave no history line.
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return dataSet.setOk();
    }

    /**
     * Undoes a confirmed or workflow-pending document back to draft. Drafts and voided documents
     * are rejected, and the void message shows who last updated the head and when.
     */
    private DataSet updateStatus0(IHandle handle, String tbNo) throws DataException {
        // 获取顾客投诉登记单头档
        EntityOne<CustomerComplaintHEntity> cdsTmpH = EntityOne.open(handle,
                CustomerComplaintHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        CustomerComplaintHEntity head = cdsTmpH.get();
        // The document type title comes from the first two characters of tbNo; a number shorter
        // than two characters makes substring throw before any check.
        String tbName = TBType.of(tbNo.substring(0, 2)).title();
        if (head.getStatus_() == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }
        if (head.getStatus_() == -1) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    head.getUpdate_time_(), head.getUpdate_user_()));
        }

        // The workflow status reset, the head status change and clearing the body final flags are
        // committed together.
        try (Transaction tx = new Transaction(handle)) {
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                    DataRow.of("tb", TBType.KS.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                WorkflowConfig.updateFlowStatus(handle, tbNo);
            }
            cdsTmpH.update(item -> {
                item.setStatus_(0);
            });
            // 获得顾客投诉登记单身档
            EntityMany<CustomerComplaintBEntity> cdsTmpB = EntityMany.open(handle, CustomerComplaintBEntity.class, tbNo);
            cdsTmpB.updateAll(item -> item.setFinal_(false));
            tx.commit();
        }
        String tempStr = String.format(Lang.as("%s 撤消了已生效的%s %s"),
                handle.getSession().getUserName(), tbName, tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    @DataValidates({@DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")})
    public boolean deleteBody(IHandle handle, DataRow headIn) {
        EntityOne.open(handle, CustomerComplaintBEntity.class,
                headIn.getString("tb_no_"), headIn.getString("it_")).delete();
        EntityMany.open(handle, CustomerComplaintBEntity.class,
                headIn.getString("tb_no_")).updateAll(item -> {
            item.setIt_(item.findRecNo());
        });
        return true;
    }

    @DataValidates({@DataValidate(value = "part_code_", name = "商品编号"),
            @DataValidate(value = "cus_code_", name = "客户代码")})
    public DataSet appendHead(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.KS);
        // isPresentThrow guards against the generated number already existing, so orElseInsert
        // only runs for a new number.
        EntityOne.open(handle, CustomerComplaintHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException(Lang.as("单据编号：%s 已存在"), tbNo))
                .orElseInsert(item -> {
                    item.setTb_no_(tbNo);
                    item.setTb_date_(new FastDate());
                    item.setPart_code_(headIn.getString("part_code_"));
                    item.setCus_code_(headIn.getString("cus_code_"));
                    item.setHandle_status_(CustomerComplaintHEntity.HandleStatusEnum.未回复);
                    item.setStatus_(0);
                });
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("tbNo", tbNo);
        return dataSet.setOk();
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean appendBody(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        EntityMany<CustomerComplaintBEntity> many = EntityMany.open(handle,
                CustomerComplaintBEntity.class, tbNo);
        many.insert(item -> {
            item.setTb_no_(tbNo);
            item.setIt_(many.size() + 1);
            item.setQuestion_(headIn.getString("question_"));
            // cause_improve_ starts as an empty string rather than being left unset.
            item.setCause_improve_("");
        });
        return true;
    }

    /**
     * Overwrites the head from dataIn's head and updates the question and improvement text of body
     * rows matched by it_.
     */
    public boolean modify(IHandle handle, DataSet dataIn) throws DataQueryException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        EntityOne<CustomerComplaintHEntity> cdsTmpH = EntityOne.open(handle,
                CustomerComplaintHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        cdsTmpH.update(item -> {
            item.setTb_date_(headIn.getFastDate("tb_date_"));
            item.setPart_code_(headIn.getString("part_code_"));
            item.setCus_code_(headIn.getString("cus_code_"));
            item.setLot_no_(headIn.getString("lot_no_"));
            item.setExpire_time_(headIn.getFastDate("expire_time_"));
            item.setCause_(headIn.getString("cause_"));
            item.setHandle_status_(headIn.getEnum(
                    "handle_status_", CustomerComplaintHEntity.HandleStatusEnum.class));
            // A missing plan_ clears the stored plan to null instead of keeping the old value.
            if (headIn.hasValue("plan_")) {
                item.setPlan_(headIn.getEnum("plan_", CustomerComplaintHEntity.CustomerComplaintPlanEnum.class));
            } else {
                item.setPlan_(null);
            }
            item.setSrc_no_(headIn.getString("src_no_"));
            item.setPush_user_(headIn.getString("push_user_"));
            item.setRemark_(headIn.getString("remark_"));
        });

        EntityMany<CustomerComplaintBEntity> many = EntityMany.open(handle,
                CustomerComplaintBEntity.class, tbNo);
        // Existing rows are keyed by it_; input records whose it_ is not in the map are skipped,
        // so this method never adds body rows, and rows absent from the input stay as they are.
        LinkedHashMap<Integer, CustomerComplaintBEntity> map = many.map(CustomerComplaintBEntity::getIt_);
        while (dataIn.fetch()) {
            int it = dataIn.getInt("it_");
            if (map.containsKey(it)) {
                CustomerComplaintBEntity entity = map.get(it);
                entity.setQuestion_(dataIn.getString("question_"));
                entity.setCause_improve_(dataIn.getString("cause_improve_"));
                many.post(entity);
            }
        }
        return true;
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowH_B(IHandle handle, DataRow headIn) throws DataException {
        // 获得顾客投诉登记单头档资料
        String tbNo = headIn.getString("tb_no_");
        // Any exception from the workflow update is rewrapped as a DataQueryException with the
        // same message, so callers see one exception type.
        try {
            WorkflowConfig.updateFlowH_B(handle, tbNo);
        } catch (Exception e) {
            throw new DataQueryException(e.getMessage(), e);
        }
        EntityOne<CustomerComplaintHEntity> head = EntityOne.open(handle,
                CustomerComplaintHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        // A head confirmed in the meantime is refused, and the message asks the user to reopen the
        // page.
        if (head.get().getStatus_() == 1) {
            throw new DataValidateException(String.format(Lang.as(
                    "单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        head.update(item -> {
            item.setStatus_(0);
        });
        return true;
    }

    @DataValidates({@DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")})
    public DataSet downloadBody(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");
        return EntityOne.open(handle, CustomerComplaintBEntity.class, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("该数据不存在"))).dataSet().setOk();
    }

    @DataValidates({@DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")})
    public boolean modifyBody(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");

        EntityOne<CustomerComplaintHEntity> cdsTmpH = EntityOne.open(handle, CustomerComplaintHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("该数据不存在")));
        CustomerComplaintHEntity head = cdsTmpH.get();
        try (Transaction tx = new Transaction(handle)) {
            // Any other handle status is left unchanged, so later saves do not move a document
            // back.
            if (head.getHandle_status_() == CustomerComplaintHEntity.HandleStatusEnum.未回复) {
                cdsTmpH.update(item -> {
                    item.setHandle_status_(CustomerComplaintHEntity.HandleStatusEnum.待处理);
                });
            }
            EntityOne.open(handle, CustomerComplaintBEntity.class, tbNo, it)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("该数据不存在")))
                    .update(item -> item.setCause_improve_(headIn.getString("cause_improve_") + " "));
            tx.commit();
        }
        return true;
    }

    /**
     * Closes every listed document by setting its handle status to 结案, whatever its current handle
     * status.
     */
    public boolean finish(IHandle handle, DataSet dataIn) throws DataException {
        // Collecting into a Set drops duplicate document numbers, so each head is matched once by
        // the IN clause.
        Set<String> tbNos = dataIn.records().stream().map(item -> item.getString("tb_no_")).collect(Collectors.toSet());
        if (Utils.isEmpty(tbNos)) {
            throw new DataValidateException(Lang.as("单据编号不能为空"));
        }
        EntityMany.open(handle, CustomerComplaintHEntity.class, where -> {
            where.in("tb_no_", tbNos);
        }).updateAll(item -> {
            item.setHandle_status_(CustomerComplaintHEntity.HandleStatusEnum.结案);
        });
        return true;
    }

    @DataValidates({@DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "handle_status_", name = "处理状态")})
    public boolean modifyHandleStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        EntityOne.open(handle, CustomerComplaintHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo))
                .update(item -> {
                    if (headIn.hasValue("do_no_")) {
                        item.setDo_no_(headIn.getString("do_no_"));
                    }
                    CustomerComplaintHEntity.HandleStatusEnum newHandleStatus = headIn.getEnum("handle_status_",
                            CustomerComplaintHEntity.HandleStatusEnum.class);
                    // Example: with the current status at ordinal 1, only the constant at ordinal
                    // 2 is accepted; skipping ahead or going back is silently ignored, while
                    // do_no_ is still saved.
                    if (newHandleStatus.ordinal() == item.getHandle_status_().ordinal() + 1) {
                        item.setHandle_status_(
                                headIn.getEnum("handle_status_", CustomerComplaintHEntity.HandleStatusEnum.class));
                    }
                });
        return true;
    }

    /**
     * Passes this class to ServiceSign.buildSourceCode; it is not used by the service methods.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranKS.class);
    }
}
