/*
 * Serves prototype inspection reports keyed by tb_no_. search filters and lists them, adding
 * creator and updater names and, for reports in signing, the workflow audit text; append numbers
 * and inserts a draft; download returns one report as a head row; modify edits a draft.
 * updateStatus moves a report between draft, effective, signing and void, and updateFlowHB sends a
 * report in signing back to draft. append and modify both write the posted values through
 * copyFields, which skips KEEP fields and names the entity does not have. Every method but search
 * and append opens the report by tb_no_ and throws if it is missing, and append throws if its new
 * number already exists.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.qc.entity.PrototypeInspectionReportEntity;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype inspection reports (样机检测单, PIR). status_ is 0 draft, 1 effective, 2 waiting in the
 * workflow, -1 void.
 */
@Component
public class SvrPrototypeInspectionReport implements IService {
    // Fields that the form may not write through append or modify.
    private static final Set<String> KEEP = Set.of("UID_", "corp_no_", "tb_no_", "status_", "version_",
            "create_user_", "create_time_", "update_user_", "update_time_");

    /**
     * Turns the create and update user codes into the create_name_ and update_name_ values shown
     * by search and download.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists reports by tb_no_, or by date range (start_date_, end_date_), status_ (empty for all,
     * -2 for all but void) and search_text_ (number, work order, kit or product model).
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet ds = EntityQuery.findDataSet(handle, PrototypeInspectionReportEntity.class, (SqlWhere where) -> {
            // A given number is the only filter: the return skips the date, status and text
            // conditions.
            if (headIn.hasValue("tb_no_")) {
                where.eq("tb_no_", headIn.getString("tb_no_"));
                return;
            }
            // Only start_date_ is checked, yet end_date_ is also read as the upper bound of the
            // range.
            if (headIn.hasValue("start_date_"))
                where.between("tb_date_", headIn.getFastDate("start_date_"), headIn.getFastDate("end_date_"));
            if (headIn.hasValue("status_")) {
                int status = headIn.getInt("status_");
                // -2 becomes status_ > -1, which keeps drafts (0), effective (1) and signing (2)
                // reports and leaves out void (-1).
                if (status == -2)
                    where.gt("status_", -1);
                else
                    where.eq("status_", status);
            }
            // AND().or() groups the four likes, so a text match in any one column passes while the
            // date and status conditions still apply.
            if (headIn.hasValue("search_text_")) {
                String text = headIn.getString("search_text_");
                where.AND().or()
                        .like("tb_no_", text, SqlWhere.LinkOptionEnum.All)
                        .like("manage_no_", text, SqlWhere.LinkOptionEnum.All)
                        .like("kit_model_", text, SqlWhere.LinkOptionEnum.All)
                        .like("product_model_", text, SqlWhere.LinkOptionEnum.All);
            }
        }).disableStorage();
        // Fills display-only fields on each listed row after the query.
        while (ds.fetch()) {
            ds.setValue("create_name_", userList.getName(ds.getString("create_user_")));
            ds.setValue("update_name_", userList.getName(ds.getString("update_user_")));
            // Only a report waiting in the workflow has a signing record to show.
            if (ds.getInt("status_") == 2) {
                // getHeadOutElseThrow makes one failed audit lookup fail the whole search rather
                // than just that row.
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of("TBNo_", ds.getString("tb_no_"), "data", "")).getHeadOutElseThrow().getString("result");
                // Line breaks in the record become spaces so the record shows on one line.
                ds.setValue("check_record", result.replace("<br>", "&nbsp;"));
            }
        }
        return ds.setOk();
    }

    /** Writes a new draft from the posted fields and returns its number in tb_no_. */
    public DataSet append(IHandle handle, DataRow headIn) throws DataException {
        // The number is drawn before the existence check, and isPresentThrow stops the insert if a
        // row with that number already exists.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.PIR);
        EntityOne.open(handle, PrototypeInspectionReportEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException(Lang.as("单据编号：%s 已存在"), tbNo))
                .orElseInsert(item -> {
                    // Posted values go in first; tb_no_ and status_ are then set here because KEEP
                    // stops copyFields from writing them.
                    copyFields(headIn, item);
                    item.setTb_no_(tbNo);
                    // A report posted without a date is dated today.
                    if (item.getTb_date_() == null)
                        item.setTb_date_(new FastDate());
                    // Every new report starts as a draft (0), whatever status_ was posted.
                    item.setStatus_(0);
                });
        DataSet dataOut = new DataSet();
        // Only the new number is returned; the caller calls download for the full row.
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /** The report as a head row; Status_ repeats status_ for the form. */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        EntityOne<PrototypeInspectionReportEntity> one = EntityOne.open(handle, PrototypeInspectionReportEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        // Copies every entity column, then adds Status_ and the two user names, which are not
        // entity fields.
        head.copyValues(one.dataSet().current());
        head.setValue("Status_", one.get().getStatus_());
        head.setValue("create_name_", userList.getName(one.get().getCreate_user_()));
        head.setValue("update_name_", userList.getName(one.get().getUpdate_user_()));
        return dataOut.setOk();
    }

    /** Saves the posted fields into a draft. */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet modify(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        EntityOne<PrototypeInspectionReportEntity> one = EntityOne.open(handle, PrototypeInspectionReportEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        // Effective (1), signing (2) and void (-1) reports are rejected, so only status 0 reaches
        // the update.
        DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以修改"), one.get().getStatus_() != 0);
        // copyFields leaves status_, key and stamps as they are, so a modify cannot change the
        // report's state.
        one.update(item -> copyFields(headIn, item));
        return new DataSet().setOk();
    }

    /**
     * Sets status_: 1 makes a draft (or a report that passed its workflow) effective, unless the
     * workflow for PIR is on and asks for signing, which sets 2 and returns work_flow_; 0 takes an
     * effective report back; -1 voids a draft.
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");
        EntityOne<PrototypeInspectionReportEntity> one = EntityOne.open(handle, PrototypeInspectionReportEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        // Every transition below is decided from this stored status and the requested one.
        int old = one.get().getStatus_();
        DataSet dataOut = new DataSet();
        switch (status) {
        case 1 -> {
            // With these two guards, status 1 is accepted from draft (0) or signing (2).
            DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), old == 1);
            DataValidateException.stopRun(Lang.as("不可以确认已作废单据！"), old == -1);
            // The workflow is consulted only from draft; a report already in signing (old 2) skips
            // it and becomes effective.
            if (old == 0) {
                // Whether PIR uses the workflow is read on every call.
                boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                        .callLocal(handle, DataRow.of("tb", TBType.PIR.name()))
                        .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
                if (workFlowEnabled) {
                    WorkflowImpl obj = Application.getBean(handle, TbUtils.getFlowClass(handle, TBType.PIR));
                    // Example: old 0, workflow on and check returning false gives status 2 and
                    // work_flow_ true; if check returns true the switch falls through and the
                    // report becomes 1.
                    if (!obj.check(new DataRow().loadFromEntity(one.get()))) {
                        one.update(item -> item.setStatus_(2));
                        dataOut.head().setValue("work_flow_", true);
                        // This early return skips the history entry written for the other
                        // transitions.
                        return dataOut.setOk();
                    }
                }
            }
        }
        // Only an effective report can go back to draft.
        case 0 -> DataValidateException.stopRun(Lang.as("只有生效的单据才可以撤销"), old != 1);
        // Only a draft can be voided; a void report has no way back here.
        case -1 -> DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以作废"), old != 0);
        // Any other value, including 2, is rejected, so status 2 is only reached through the
        // workflow branch above.
        default -> throw new DataValidateException(String.format(Lang.as("不支持的单据状态：%s"), status));
        }
        one.update(item -> item.setStatus_(status));
        // The history line records the numeric status, e.g. "改为 -1" for a void.
        HistoryLevel.Year1.append(handle, String.format(Lang.as("%s 将样机检测单 %s 的状态改为 %s"),
                handle.getSession().getUserName(), tbNo, status));
        return dataOut.setOk();
    }

    /** Takes a report out of its workflow: a report waiting for signing goes back to draft. */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        EntityOne<PrototypeInspectionReportEntity> one = EntityOne.open(handle, PrototypeInspectionReportEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        // Only a report in signing (2) can be withdrawn.
        DataValidateException.stopRun(Lang.as("只有签核中的单据才可以撤销"), one.get().getStatus_() != 2);
        one.update(item -> item.setStatus_(0));
        return new DataSet().setOk();
    }

    // Copies the posted values of the report's own fields, leaving key, state and stamps alone.
    private void copyFields(DataRow headIn, PrototypeInspectionReportEntity item) {
        // Starts from the entity's current values, so fields not posted keep what they hold and
        // the field list names what may be written.
        DataRow values = new DataRow().loadFromEntity(item);
        for (var field : headIn.fields()) {
            String code = field.code();
            // Skips key, state and stamp fields and any posted name the entity lacks, such as
            // create_name_ sent back by the form.
            if (KEEP.contains(code) || !values.fields().exists(code))
                continue;
            values.setValue(code, headIn.getValue(code));
        }
        // Writes the merged row back over every field of the entity.
        values.saveToEntity(item);
    }
}
