// Stand-in for the platform's department picker: lists the company's departments (table dept) and goes on to the buffer's selectTarget with deptCode=the chosen code.
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.entity.DeptEntity;

@Component
@Scope("prototype")
public class SelectDeptInfo extends AbstractSelectPage {

    public SelectDeptInfo() {
        super("选择部门");
        addLinkColumn("Code_", "部门代码", "deptCode");
        addColumn("Name_", "部门名称");
    }

    @Override
    protected void query(MysqlQuery ds, String searchText) {
        ds.add("select Code_,Name_ from %s", DeptEntity.TABLE);
        search(ds.addWhere().eq("CorpNo_", getCorpNo()), searchText, "Code_", "Name_");
        ds.add("order by Code_");
    }
}
