// Stand-in for the CRM module's approval flow of customer complaints (KS): signers are told, the last agreement makes the complaint take effect (SvrTranKS.updateStatus), a refusal hands it back to draft.
package site.diteng.common.crm.forms;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.CrmServices;

@Component
public class WorkFlowKS extends CustomWorkflow {

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) {
        CustomerComplaintHEntity head = cdsTranH.asEntity(CustomerComplaintHEntity.class);
        data.setFinish(head.getStatus_() == 1);
        data.setTbNo(head.getTb_no_());
        data.setSubject("您有一条客诉登记单等待签核");
        data.setRemark(head.getRemark_());
        data.setTb(TBType.KS.name());
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws Exception {
        new MVDefaultSender(flowUser, "您有一条客诉登记单等待审核", subject).append("<br/>")
                .append(String.format("<a href=\"FrmTranKS.modify?tbNo=%s\">%s</a>", tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws Exception {
        new MVDefaultSender(userCode, "客诉登记单审核结果通知", String.format("客诉登记单 %s 已经审核通过", tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        ServiceSign svr = CrmServices.SvrTranKS.updateStatus.callLocal(this, DataRow.of("tb_no_", tbNo, "status_", 1));
        if (svr.isFail())
            throw new DataQueryException(svr.message());
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        EntityOne<CustomerComplaintHEntity> head = EntityOne.open(this, CustomerComplaintHEntity.class, tbNo);
        if (head.isPresent() && head.get().getStatus_() == 2)
            head.update(item -> item.setStatus_(0));
    }
}
