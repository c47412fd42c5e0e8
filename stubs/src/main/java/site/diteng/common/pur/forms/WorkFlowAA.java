// Stand-in for the purchase module's approval flow of outsourcing receipts (AA): signers are told, the last agreement makes the receipt take effect (TAppTranAA.update_status), a refusal hands it back to draft.
package site.diteng.common.pur.forms;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.ManufactureServices;

@Component
public class WorkFlowAA extends CustomWorkflow {

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) {
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setTbNo(cdsTranH.getString("TBNo_"));
        data.setSubject("您有一张委外入库单等待签核");
        data.setRemark(cdsTranH.getString("Remark_"));
        data.setTb(TBType.AA.name());
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws Exception {
        new MVDefaultSender(flowUser, "您有一张委外入库单等待审核", subject).append("<br/>")
                .append(String.format("<a href=\"TFrmTranAA.modify?tbNo=%s\">%s</a>", tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws Exception {
        new MVDefaultSender(userCode, "委外入库单审核结果通知", String.format("委外入库单 %s 已经审核通过", tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        ServiceSign svr = ManufactureServices.TAppTranAA.update_status.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Status_", 1));
        if (svr.isFail())
            throw new DataQueryException(svr.message());
    }

    /** The receipt waiting for approval (status 2) goes back to draft. */
    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranA2H");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("Status_", 2).build();
        ds.open();
        if (ds.eof())
            return;
        ds.edit();
        ds.setValue("Status_", 0);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }
}
