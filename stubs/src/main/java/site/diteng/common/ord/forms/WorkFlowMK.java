// Stand-in for the trade module's approval flow of production orders (MK): signers are told, the last agreement makes the order take effect (TAppTranOD.update_status), a refusal hands it back to draft.
package site.diteng.common.ord.forms;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.TradeServices;

@Component
public class WorkFlowMK extends CustomWorkflow {

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) {
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setTbNo(cdsTranH.getString("TBNo_"));
        data.setSubject("您有一张生产制令单等待签核");
        data.setRemark(cdsTranH.getString("Remark_"));
        data.setTb(TBType.MK.name());
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws Exception {
        new MVDefaultSender(flowUser, "您有一张生产制令单等待审核", subject).append("<br/>")
                .append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a>", tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws Exception {
        new MVDefaultSender(userCode, "生产制令单审核结果通知", String.format("生产制令单 %s 已经审核通过", tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        ServiceSign svr = TradeServices.TAppTranOD.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
        if (svr.isFail())
            throw new DataQueryException(svr.message());
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        ServiceSign svr = TradeServices.TAppTranOD.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 0));
        if (svr.isFail())
            throw new DataQueryException(svr.message());
    }
}
