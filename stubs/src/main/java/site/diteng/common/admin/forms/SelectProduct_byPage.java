// Stand-in for the platform's product picker: lists the company's parts in use (table PartInfo, Used_ below 2) and goes on to the buffer's selectTarget with partCode=the chosen code.
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.pdm.entity.PartinfoEntity;

@Component
@Scope("prototype")
public class SelectProduct_byPage extends AbstractSelectPage {

    public SelectProduct_byPage() {
        super("选择商品");
        addLinkColumn("Code_", "商品编号", "partCode");
        addColumn("Desc_", "品名");
        addColumn("Spec_", "规格");
        addColumn("Unit_", "单位");
    }

    @Override
    protected void query(MysqlQuery ds, String searchText) {
        ds.add("select Code_,Desc_,Spec_,Unit_ from %s", PartinfoEntity.TABLE);
        search(ds.addWhere().eq("CorpNo_", getCorpNo()).lt("Used_", 2), searchText, "Code_", "Desc_", "Spec_");
        ds.add("order by Code_");
    }
}
