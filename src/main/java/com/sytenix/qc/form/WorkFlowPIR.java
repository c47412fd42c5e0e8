/*
 * Drives the sign-off workflow for prototype inspection reports (PIR), following the same pattern
 * as the unqualified-part workflow. `initData` builds a subject from the report's date, work order
 * number, kit model and creator name. The notices link to FrmPrototypeInspectionReport.modify.
 * `onPass` sets `status_` to 1 through the `SvrPrototypeInspectionReport` service and throws if
 * the call fails. `onFail` resets a report in status 2 to 0 and notifies its creator unless the
 * creator code is 99900101.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;

import com.sytenix.qc.entity.PrototypeInspectionReportEntity;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.QCManageServices;

@Component
@LastModified(main = "张三", name = "张三", date = "2024-03-02")
public class WorkFlowPIR extends CustomWorkflow {

    /**
     * Returns an empty, immutable list, so no workflow scheme classes are offered for this
     * document type.
     */
    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of();
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        // `UserList` is looked up from the Spring context on each call rather than injected as a
        // field.
        UserList userList = SpringBean.get(UserList.class);
        PrototypeInspectionReportEntity entity = cdsTranH.asEntity(PrototypeInspectionReportEntity.class);
        data.setTb(TBType.PIR.name());
        // As with the other workflow, finished means `status_` equals 1.
        data.setFinish(entity.getStatus_() == 1);
        data.setTbNo(entity.getTb_no_());
        // Subject fields in order: document date, work order number, kit model, then the creator
        // code turned into a name by `UserList`.
        data.setSubject(String.format(Lang.as("单据日期：%s， 工单号：%s， 套件型号：%s， 制单人：%s"),
                entity.getTb_date_(), entity.getManage_no_(), entity.getKit_model_(),
                userList.getName(entity.getCreate_user_())));
        // The report's other-issues text becomes the workflow remark.
        data.setRemark(entity.getOther_issues_());
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // Sends the next signer the subject built in `initData`, followed by a link whose text and
        // `tbNo` parameter are both the report number.
        new MVDefaultSender(flowUser, Lang.as("您有一条样机检测单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmPrototypeInspectionReport.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："),
                        tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // Tells `userCode` that the whole report has been approved, using the same detail-page
        // link as the other notices.
        new MVDefaultSender(userCode, Lang.as("样机检测单审核结果通知"),
                String.format(Lang.as("样机检测单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmPrototypeInspectionReport.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："),
                        tbNo, tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // `elseThrow` turns a failed status update into an exception, so approval does not
        // complete silently when the service fails.
        QCManageServices.SvrPrototypeInspectionReport.updateStatus.callLocal(this,
                DataRow.of("tb_no_", tbNo, "status_", 1)).elseThrow();
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // Throws `TBNoNotFindException` when no report exists for `tbNo`.
        EntityOne<PrototypeInspectionReportEntity> head = EntityOne.open(this, PrototypeInspectionReportEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Only a report in status 2 is reset to 0 on rejection; any other status causes no change
        // and sends no notice.
        if (head.get().getStatus_() == 2) {
            head.update(item -> item.setStatus_(0));
            // The rejection notice goes to the report's creator and carries the reviewer's remark
            // as the reason, except for creator code 99900101.
            if(!"99900101".equals(head.get().getCreate_user_())) {
                String subject = String.format(Lang.as("样机检测单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
                new MVDefaultSender(head.get().getCreate_user_(), subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                        .append("<br/>")
                        .append(String.format("%s<a href=\"FrmPrototypeInspectionReport.modify?tbNo=%s\">%s</a>",
                                Lang.as("点击单号可进入单据明细页面："),
                                tbNo, tbNo))
                        .send(this);
            }
        }
    }
}
