/*
 * Drives the sign-off workflow for unqualified-part handling documents (BH). `initData` maps the
 * document header into workflow data, where `status_` 1 means finished. `onNotifyNextUser` and
 * `onAfterPass` send messages that link to FrmTranBH.modify. `onPass` sets `status_` to 1 through
 * the `SvrTranBH` service. `onFail` resets a document in status 2 to 0 and tells its creator why
 * it was rejected.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.qc.entity.UnqualifiedPartHEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.QCManageServices;

@Component
@LastModified(name = "王五", date = "2023-11-30")
public class WorkFlowBH extends CustomWorkflow {

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        // Reads the header row as an entity; `status_`, `tb_no_` and `remark_` feed the workflow
        // record, and the type is fixed to `TBType.BH`.
        UnqualifiedPartHEntity head = cdsTranH.asEntity(UnqualifiedPartHEntity.class);
        // Only `status_` 1 counts as finished; every other value leaves the flow open.
        data.setFinish(head.getStatus_() == 1);
        data.setTbNo(head.getTb_no_());
        data.setSubject(Lang.as("您有一条不合格品处理单等待签核"));
        data.setRemark(head.getRemark_());
        data.setTb(TBType.BH.name());
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The caller's subject becomes the message body, followed by a link whose text and `tbNo`
        // parameter are both the document number.
        new MVDefaultSender(flowUser, Lang.as("您有一条不合格品处理单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranBH.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："),
                        tbNo, tbNo))
                .send(this);
    }

    /**
     * 整个工作流程结束时发送通知
     */
    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // The recipient is the `userCode` passed in, and the body names the approved document
        // number and adds the same detail-page link as the other notices.
        new MVDefaultSender(userCode, Lang.as("不合格品处理单审核结果通知"),
                String.format(Lang.as("不合格品处理单%s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranBH.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："),
                        tbNo, tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // Approval is recorded through the service rather than a direct update; if the call fails,
        // a `DataQueryException` carrying the service message stops the flow.
        ServiceSign svr = QCManageServices.SvrTranBH.updateStatus
                .callLocal(this,
                        DataRow.of("tb_no_", tbNo, "status_", 1));
        if (svr.isFail())
            throw new DataQueryException(svr.dataOut().message());
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // A missing document raises `TBNoNotFindException` before any status is checked.
        EntityOne<UnqualifiedPartHEntity> head = EntityOne.open(this, UnqualifiedPartHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Rejection only acts on status 2: it resets `status_` to 0 and may notify the creator. A
        // document in any other status is left as it is, and no notice is sent.
        if (head.get().getStatus_() == 2) {
            head.update(item -> item.setStatus_(0));
            // No notice goes out when the creator code is 99900101. Otherwise the notice goes to
            // the record's creator.
            if(!"99900101".equals(head.get().getCreate_user_())) {
                // The subject names the document and the rejecting user from the current session;
                // the body carries the reviewer's remark as the reason.
                String subject = String.format(Lang.as("不合格品处理单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
                new MVDefaultSender(head.get().getCreate_user_(), subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                        .append("<br/>")
                        .append(String.format("%s<a href=\"FrmTranBH.modify?tbNo=%s\">%s</a>",
                                Lang.as("点击单号可进入单据明细页面："),
                                tbNo, tbNo))
                        .send(this);
            }
        }
    }
}
