// Stand-in for the platform's staff picker: lists the company's staff (table p_hr) and goes on to the buffer's selectTarget with workerCode=the chosen code.
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

@Component
@Scope("prototype")
public class SelectStaff extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectStaff")) {
            String title = buff.getString("selectTitle");
            String target = buff.getString("selectTarget");
            page.getHeader().setPageTitle(Utils.isEmpty(title) ? "选择员工" : title);
            String searchText = page.getValue(buff, "searchText");

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select Code_,Name_,DeptCode_ from %s", "p_hr");
            var where = ds.addWhere().eq("CorpNo_", getCorpNo());
            if (!Utils.isEmpty(searchText))
                where.AND().like("Code_", searchText, cn.cerc.db.core.SqlWhere.LinkOptionEnum.All).or()
                        .like("Name_", searchText, cn.cerc.db.core.SqlWhere.LinkOptionEnum.All);
            where.build();
            ds.add("order by Code_");
            ds.openReadonly();

            String link = target + (target.contains("?") ? "&" : "?") + "workerCode=";
            page.appendContent(html -> {
                html.println("<form method='post' action='SelectStaff'><input name='searchText' value='%s'/>",
                        escape(searchText));
                html.println("<button type='submit'>查询</button></form>");
                html.println("<table class='dbgrid'><tr><th>员工代码</th><th>员工姓名</th><th>部门</th></tr>");
                for (var row : ds) {
                    html.println("<tr><td><a href='%s%s'>%s</a></td><td>%s</td><td>%s</td></tr>", escape(link),
                            escape(row.getString("Code_")), escape(row.getString("Code_")),
                            escape(row.getString("Name_")), escape(row.getString("DeptCode_")));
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
