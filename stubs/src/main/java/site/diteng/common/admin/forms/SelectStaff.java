// Stand-in for the platform's staff picker: lists the company's staff (table p_hr) and goes on to the buffer's selectTarget with workerCode=the chosen code.
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;

@Component
@Scope("prototype")
public class SelectStaff extends AbstractSelectPage {

    public SelectStaff() {
        super("选择员工");
        addLinkColumn("Code_", "员工代码", "workerCode");
        addColumn("Name_", "员工姓名");
        addColumn("DeptCode_", "部门");
    }

    @Override
    protected boolean showPriorPage() {
        return false;
    }

    @Override
    protected void query(MysqlQuery ds, String searchText) {
        ds.add("select Code_,Name_,DeptCode_ from %s", "p_hr");
        search(ds.addWhere().eq("CorpNo_", getCorpNo()), searchText, "Code_", "Name_");
        ds.add("order by Code_");
    }
}
