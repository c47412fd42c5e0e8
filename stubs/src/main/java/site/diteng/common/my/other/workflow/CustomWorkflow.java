// Stand-in for the platform's base workflow: approval steps of a document in s_workflow_h, users from s_workflow_user.
package site.diteng.common.my.other.workflow;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlDatabase;
import site.diteng.common.my.entity.WorkflowHeadEntity;
import site.diteng.common.my.entity.WorkflowHeadEntity.WorkFlowStatusEnum;
import site.diteng.common.my.forms.WorkflowSchemeImpl;

public abstract class CustomWorkflow extends Handle implements WorkflowImpl {

    /** The schemes this flow offers; none unless a flow names some. */
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of();
    }

    /** Fills the flow's data from the document's head. */
    protected abstract void initData(WorkflowData data, DataRow cdsTranH) throws Exception;

    /** The user of the next step has a document waiting. */
    protected abstract void onNotifyNextUser(String flowUser, String tbNo, String subject) throws Exception;

    /** All steps agreed; userCode is who started the flow. */
    public abstract void onAfterPass(String tbNo, String userCode) throws Exception;

    /** All steps agreed: the document takes effect. */
    protected abstract void onPass(String tbNo, int it, String checkRemark) throws Exception;

    /** A step was refused. */
    protected abstract void onFail(String tbNo, int it, String checkRemark) throws Exception;

    /** The steps of a document in this company, by It_. */
    public List<DataRow> getSteps(String tbNo) {
        List<DataRow> steps = new ArrayList<>();
        MysqlDatabase.query("select * from " + WorkflowHeadEntity.TABLE + " where CorpNo_=? and TBNo_=? order by It_",
                List.of(getCorpNo(), tbNo), steps::add, DataRow::new);
        return steps;
    }

    /**
     * True when the document needs no more approval: the flow says it is finished, no approver is set for its
     * type, or every step agreed. Otherwise the steps are started (one for each approver of the type) and the
     * first approver is told; false.
     */
    @Override
    public boolean check(DataRow tranH) {
        try {
            return start(tranH);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private boolean start(DataRow tranH) throws Exception {
        WorkflowData data = new WorkflowData();
        initData(data, tranH);
        if (data.isFinish())
            return true;
        String tbNo = data.getTbNo() == null ? "" : data.getTbNo();
        List<DataRow> steps = getSteps(tbNo);
        if (!steps.isEmpty()) {
            if (steps.stream().allMatch(row -> row.getInt("Status_") == WorkFlowStatusEnum.已同意.ordinal()))
                return true;
            if (steps.stream().noneMatch(row -> row.getInt("Status_") == WorkFlowStatusEnum.已拒签.ordinal()))
                return false;
            // a refused flow starts again
            MysqlDatabase.execute("delete from " + WorkflowHeadEntity.TABLE + " where CorpNo_=? and TBNo_=?",
                    List.of(getCorpNo(), tbNo));
        }
        List<DataRow> users = new ArrayList<>();
        MysqlDatabase.query("select UserCode_ from s_workflow_user where CorpNo_=? and TB_=? order by It_",
                List.of(getCorpNo(), data.getTb() == null ? "" : data.getTb()), users::add, DataRow::new);
        if (users.isEmpty())
            return true;
        String subject = data.getSubject() == null ? "" : data.getSubject();
        int it = 0;
        for (DataRow user : users) {
            MysqlDatabase.execute("insert into " + WorkflowHeadEntity.TABLE
                    + " (CorpNo_,TB_,TBNo_,It_,FlowUser_,Subject_,Remark_,Status_,CheckRemark_,FlowClass_,AppUser_,AppDate_)"
                    + " values (?,?,?,?,?,?,?,?,?,?,?,?)",
                    List.of(getCorpNo(), data.getTb() == null ? "" : data.getTb(), tbNo, ++it, user.getString("UserCode_"), subject,
                            data.getRemark() == null ? "" : data.getRemark(), WorkFlowStatusEnum.待签核.ordinal(), "",
                            getClass().getSimpleName(), getUserCode(), new Datetime()));
        }
        onNotifyNextUser(users.get(0).getString("UserCode_"), tbNo, subject);
        return false;
    }

    /**
     * The current user agrees to or refuses step it of the document. Agreeing tells the next approver, or, at
     * the last step, makes the document take effect; refusing hands the document back.
     */
    public void checkStep(String tbNo, int it, boolean agree, String checkRemark) throws Exception {
        List<DataRow> steps = getSteps(tbNo);
        DataRow step = steps.stream().filter(row -> row.getInt("It_") == it).findFirst()
                .orElseThrow(() -> new DataException(String.format("单据 %s 没有第 %s 个签核步骤", tbNo, it)));
        if (step.getInt("Status_") != WorkFlowStatusEnum.待签核.ordinal())
            throw new DataException(String.format("单据 %s 的第 %s 个签核步骤已处理", tbNo, it));
        if (steps.stream().anyMatch(row -> row.getInt("It_") < it
                && row.getInt("Status_") != WorkFlowStatusEnum.已同意.ordinal()))
            throw new DataException(String.format("单据 %s 的前一签核步骤尚未完成", tbNo));
        if (!getUserCode().equals(step.getString("FlowUser_")))
            throw new DataException(String.format("单据 %s 的此签核步骤不是由您签核", tbNo));
        WorkFlowStatusEnum status = agree ? WorkFlowStatusEnum.已同意 : WorkFlowStatusEnum.已拒签;
        MysqlDatabase.execute("update " + WorkflowHeadEntity.TABLE
                + " set Status_=?,CheckRemark_=?,CheckDate_=? where CorpNo_=? and TBNo_=? and It_=?",
                List.of(status.ordinal(), checkRemark == null ? "" : checkRemark, new Datetime(),
                        getCorpNo(), tbNo, it));
        if (!agree) {
            onFail(tbNo, it, checkRemark);
            return;
        }
        DataRow next = steps.stream().filter(row -> row.getInt("It_") > it).findFirst().orElse(null);
        if (next != null) {
            onNotifyNextUser(next.getString("FlowUser_"), tbNo, next.getString("Subject_"));
        } else {
            onPass(tbNo, it, checkRemark);
            onAfterPass(tbNo, step.getString("AppUser_"));
        }
    }
}
