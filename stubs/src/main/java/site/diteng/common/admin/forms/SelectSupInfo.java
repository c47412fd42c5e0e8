// Stand-in for the platform's supplier picker: lists the company's suppliers (table supinfo) and goes on to the buffer's selectTarget with code=the chosen code.
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;

@Component
@Scope("prototype")
public class SelectSupInfo extends AbstractSelectPage {

    public SelectSupInfo() {
        super("选择供应商");
        addLinkColumn("Code_", "供应商代码", "code");
        addColumn("Name_", "供应商名称");
    }

    @Override
    protected void query(MysqlQuery ds, String searchText) {
        ds.add("select Code_,ShortName_ as Name_ from %s", "supinfo");
        search(ds.addWhere().eq("CorpNo_", getCorpNo()), searchText, "Code_", "ShortName_");
        ds.add("order by Code_");
    }
}
