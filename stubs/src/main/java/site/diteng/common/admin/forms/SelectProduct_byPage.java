// Stand-in for the platform's product picker: lists the company's parts in use (table PartInfo, Used_ below 2) and goes on to the buffer's selectTarget with partCode=the chosen code.
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.core.IPage;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.pdm.entity.PartinfoEntity;

@Component
@Scope("prototype")
public class SelectProduct_byPage extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectProduct_byPage")) {
            String title = buff.getString("selectTitle");
            String prior = buff.getString("proirPage");
            String target = buff.getString("selectTarget");
            page.getHeader().setPageTitle(Utils.isEmpty(title) ? "选择商品" : title);
            if (!Utils.isEmpty(prior))
                page.getHeader().addLeftMenu(prior, "返回");
            String searchText = page.getValue(buff, "searchText");

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select Code_,Desc_,Spec_,Unit_ from %s", PartinfoEntity.TABLE);
            var where = ds.addWhere().eq("CorpNo_", getCorpNo()).lt("Used_", 2);
            if (!Utils.isEmpty(searchText))
                where.AND().like("Code_", searchText, cn.cerc.db.core.SqlWhere.LinkOptionEnum.All).or()
                        .like("Desc_", searchText, cn.cerc.db.core.SqlWhere.LinkOptionEnum.All).or()
                        .like("Spec_", searchText, cn.cerc.db.core.SqlWhere.LinkOptionEnum.All);
            where.build();
            ds.add("order by Code_");
            ds.openReadonly();

            String link = target + (target.contains("?") ? "&" : "?") + "partCode=";
            page.appendContent(html -> {
                html.println("<form method='post' action='SelectProduct_byPage'><input name='searchText' value='%s'/>",
                        escape(searchText));
                html.println("<button type='submit'>查询</button></form>");
                html.println("<table class='dbgrid'><tr><th>商品编号</th><th>品名</th><th>规格</th><th>单位</th></tr>");
                for (var row : ds) {
                    html.println("<tr><td><a href='%s%s'>%s</a></td><td>%s</td><td>%s</td><td>%s</td></tr>",
                            escape(link), escape(row.getString("Code_")), escape(row.getString("Code_")),
                            escape(row.getString("Desc_")), escape(row.getString("Spec_")),
                            escape(row.getString("Unit_")));
                }
                html.println("</table>");
            });
        }
        return page;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
