// Stand-in for the platform's workflow helpers: the approve/refuse buttons of a step, and resetting a document's steps.
package site.diteng.common.my.config;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIForm;
import site.diteng.common.my.entity.WorkflowHeadEntity;
import site.diteng.common.my.entity.WorkflowHeadEntity.WorkFlowStatusEnum;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.other.workflow.CustomWorkflow;

public class WorkflowConfig {

    /**
     * When the form's user has the waiting step of the document (flowIt, else the first waiting one), adds an
     * approve and a refuse button that post flowTBNo, flowIt, isAgree (1/0) and flowRemark to checkUrl,
     * through acform when given, else through a form of their own.
     */
    public static void addWorkflowButton(IHandle form, String tbNo, String flowIt, UIFooter footer, UIForm acform,
            String checkUrl) {
        List<DataRow> steps = new ArrayList<>();
        MysqlDatabase.query("select * from " + WorkflowHeadEntity.TABLE
                + " where CorpNo_=? and TBNo_=? and Status_=? order by It_",
                List.of(form.getCorpNo(), tbNo == null ? "" : tbNo, WorkFlowStatusEnum.待签核.ordinal()), steps::add,
                DataRow::new);
        if (steps.isEmpty())
            return;
        DataRow step = steps.get(0);
        if (flowIt != null && !flowIt.isEmpty())
            step = steps.stream().filter(row -> flowIt.equals(row.getString("It_"))).findFirst().orElse(null);
        if (step == null || step != steps.get(0) || !form.getUserCode().equals(step.getString("FlowUser_")))
            return;
        UIForm target = acform;
        if (target == null) {
            target = new UIForm(footer.getOperation());
            target.setId("workflowForm");
            target.setCssStyle("display:inline;border:none;padding:0;margin:0;background:none");
            target.addHidden("isAgree", "");
            target.addHidden("flowRemark", "");
        }
        target.addHidden("flowTBNo", tbNo);
        target.addHidden("flowIt", step.getString("It_"));
        String formId = target.getId();
        new UIComponent(footer.getOperation()) {
            @Override
            public void output(HtmlWriter html) {
                html.println("<script>function workflowCheck(agree) {");
                html.println("var form = document.getElementById('%s'); if (!form) return;", formId);
                html.println("var remark = prompt(agree ? '签核备注' : '拒签原因', '');");
                html.println("if (remark == null) return;");
                html.println("form.querySelector('input[name=isAgree]').value = agree ? '1' : '0';");
                html.println("form.querySelector('input[name=flowRemark]').value = remark;");
                html.println("form.action = '%s'; form.submit(); }</script>", checkUrl);
            }
        };
        footer.addButton("同意", "javascript:workflowCheck(true)");
        footer.addButton("拒签", "javascript:workflowCheck(false)");
    }

    /**
     * Step it of the document is agreed or refused by the handle's user (see CustomWorkflow.checkStep); when what
     * follows the step fails (e.g. the document cannot take effect), the step stays waiting.
     */
    public static void checkFlow(IHandle handle, String tbNo, int it, boolean agree, String checkRemark)
            throws Exception {
        List<DataRow> steps = new ArrayList<>();
        MysqlDatabase.query("select FlowClass_ from " + WorkflowHeadEntity.TABLE
                + " where CorpNo_=? and TBNo_=? and It_=?", List.of(handle.getCorpNo(), tbNo, it), steps::add,
                DataRow::new);
        if (steps.isEmpty())
            throw new DataException(String.format("单据 %s 没有第 %s 个签核步骤", tbNo, it));
        CustomWorkflow flow = Application.getBean(handle, steps.get(0).getString("FlowClass_"));
        if (flow == null)
            throw new DataException("找不到工作流 " + steps.get(0).getString("FlowClass_"));
        try (Transaction tx = new Transaction(handle)) {
            flow.checkStep(tbNo, it, agree, checkRemark);
            tx.commit();
        }
    }

    /** The document went back to draft: its approval steps are dropped, a new confirmation starts them again. */
    public static void updateFlowStatus(IHandle handle, String tbNo) {
        MysqlDatabase.execute("delete from " + WorkflowHeadEntity.TABLE + " where CorpNo_=? and TBNo_=?",
                List.of(handle.getCorpNo(), tbNo));
    }

    /** The document was handed back after a refusal: its approval steps are dropped. */
    public static void updateFlowH_B(IHandle handle, String tbNo) {
        updateFlowStatus(handle, tbNo);
    }
}
