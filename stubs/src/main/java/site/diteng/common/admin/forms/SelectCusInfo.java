// Stand-in for the platform's customer picker: lists the company's customers in use (table cusinfo) and goes on to the buffer's selectTarget with code=the chosen code.
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.crm.entity.CusInfoEntity;

@Component
@Scope("prototype")
public class SelectCusInfo extends AbstractSelectPage {

    public SelectCusInfo() {
        super("选择客户");
        addLinkColumn("Code_", "客户代码", "code");
        addColumn("ShortName_", "客户简称");
        addColumn("Name_", "客户全称");
    }

    @Override
    protected void query(MysqlQuery ds, String searchText) {
        ds.add("select Code_,ShortName_,Name_ from %s", CusInfoEntity.TABLE);
        search(ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Disable_", false), searchText, "Code_", "ShortName_",
                "Name_");
        ds.add("order by Code_");
    }
}
