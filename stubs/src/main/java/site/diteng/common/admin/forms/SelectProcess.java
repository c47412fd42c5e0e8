// Stand-in for the platform's process picker: lists the company's enabled processes (table BOMProcess) and goes on to the buffer's selectTarget with procCode=the chosen code.
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;

@Component
@Scope("prototype")
public class SelectProcess extends AbstractSelectPage {

    public SelectProcess() {
        super("选择制程");
        addLinkColumn("Code_", "制程代码", "procCode");
        addColumn("Name_", "制程名称");
    }

    @Override
    protected void query(MysqlQuery ds, String searchText) {
        ds.add("select Code_,Name_ from %s", "BOMProcess");
        search(ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Disable_", false), searchText, "Code_", "Name_");
        ds.add("order by It_,Code_");
    }
}
