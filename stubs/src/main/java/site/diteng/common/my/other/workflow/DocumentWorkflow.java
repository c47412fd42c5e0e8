// Shared part of the stand-ins for the modules' approval flows of a document type (WorkFlowOP, WorkFlowAA, WorkFlowMK): signers are told, the last agreement makes the document take effect (its update_status service), a refusal hands it back to draft.
package site.diteng.common.my.other.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.utils.sender.MVDefaultSender;

public abstract class DocumentWorkflow extends CustomWorkflow {
    private final TBType tb;
    private final String docName;
    private final String modifyForm;
    private final String headTable;
    private final ServiceSign updateStatus;

    /**
     * tb: the document type; docName: its name in the messages; modifyForm: the form whose modify?tbNo= shows it;
     * headTable: its head table; updateStatus: the service that makes it take effect (Status_ 1).
     */
    protected DocumentWorkflow(TBType tb, String docName, String modifyForm, String headTable,
            ServiceSign updateStatus) {
        this.tb = tb;
        this.docName = docName;
        this.modifyForm = modifyForm;
        this.headTable = headTable;
        this.updateStatus = updateStatus;
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) {
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setTbNo(cdsTranH.getString("TBNo_"));
        data.setSubject("您有一张" + docName + "等待签核");
        data.setRemark(cdsTranH.getString("Remark_"));
        data.setTb(tb.name());
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws Exception {
        new MVDefaultSender(flowUser, "您有一张" + docName + "等待审核", subject).append("<br/>")
                .append(String.format("<a href=\"%s.modify?tbNo=%s\">%s</a>", modifyForm, tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws Exception {
        new MVDefaultSender(userCode, docName + "审核结果通知", String.format("%s %s 已经审核通过", docName, tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        ServiceSign svr = updateStatus.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
        if (svr.isFail())
            throw new DataQueryException(svr.message());
    }

    /** The document waiting for approval (status 2) goes back to draft. */
    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", headTable);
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
