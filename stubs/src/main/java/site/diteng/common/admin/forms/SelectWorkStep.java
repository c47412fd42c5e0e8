// Stand-in for the platform's work step picker: lists the company's enabled work steps (table WorkStep) and goes on to the buffer's selectTarget with procCode and stepCode of the chosen step.
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;

@Component
@Scope("prototype")
public class SelectWorkStep extends AbstractSelectPage {

    public SelectWorkStep() {
        super("选择工序");
        addColumn("ProcName_", "制程");
        addLinkColumn("StepCode_", "工序代码", "stepCode");
        addColumn("StepName_", "工序名称");
    }

    @Override
    protected boolean showPriorPage() {
        return false;
    }

    @Override
    protected void query(MysqlQuery ds, String searchText) {
        ds.add("select ws.ProcCode_,ws.StepCode_,ws.StepName_,bp.Name_ as ProcName_ from %s ws", "WorkStep");
        ds.add("left join %s bp on bp.CorpNo_=ws.CorpNo_ and bp.Code_=ws.ProcCode_", "BOMProcess");
        search(ds.addWhere().eq("ws.CorpNo_", getCorpNo()).eq("ws.Disable_", false), searchText, "ws.StepCode_",
                "ws.StepName_");
        ds.add("order by ws.ProcCode_,ws.StepCode_");
    }

    /** The step's process goes along with it. */
    @Override
    protected String linkParams(DataRow row) {
        return "procCode=" + encode(row.getString("ProcCode_")) + "&amp;" + super.linkParams(row);
    }
}
