// Stand-in for the platform's work step picker: lists the company's enabled work steps (table WorkStep) and goes on to the buffer's selectTarget with procCode and stepCode of the chosen step.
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
public class SelectWorkStep extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectWorkStep")) {
            String title = buff.getString("selectTitle");
            String target = buff.getString("selectTarget");
            page.getHeader().setPageTitle(Utils.isEmpty(title) ? "选择工序" : title);
            String searchText = page.getValue(buff, "searchText");

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select ws.ProcCode_,ws.StepCode_,ws.StepName_,bp.Name_ as ProcName_ from %s ws", "WorkStep");
            ds.add("left join %s bp on bp.CorpNo_=ws.CorpNo_ and bp.Code_=ws.ProcCode_", "BOMProcess");
            var where = ds.addWhere().eq("ws.CorpNo_", getCorpNo()).eq("ws.Disable_", false);
            if (!Utils.isEmpty(searchText))
                where.AND().like("ws.StepCode_", searchText, cn.cerc.db.core.SqlWhere.LinkOptionEnum.All).or()
                        .like("ws.StepName_", searchText, cn.cerc.db.core.SqlWhere.LinkOptionEnum.All);
            where.build();
            ds.add("order by ws.ProcCode_,ws.StepCode_");
            ds.openReadonly();

            String link = target + (target.contains("?") ? "&" : "?");
            page.appendContent(html -> {
                html.println("<form method='post' action='SelectWorkStep'><input name='searchText' value='%s'/>",
                        escape(searchText));
                html.println("<button type='submit'>查询</button></form>");
                html.println("<table class='dbgrid'><tr><th>制程</th><th>工序代码</th><th>工序名称</th></tr>");
                for (var row : ds) {
                    html.println("<tr><td>%s</td><td><a href='%sprocCode=%s&amp;stepCode=%s'>%s</a></td><td>%s</td></tr>",
                            escape(row.getString("ProcName_")), escape(link), escape(row.getString("ProcCode_")),
                            escape(row.getString("StepCode_")), escape(row.getString("StepCode_")),
                            escape(row.getString("StepName_")));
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
