// Stand-in for the platform's progress page of a queue group: shows how many messages of the group are done and reloads itself until the group is finished.
package site.diteng.common.admin.forms;

import java.util.Optional;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.SpringBean;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.core.IPage;
import site.diteng.common.my.forms.ui.UICustomPage;

@Component
public class QueueGroupPage {
    /** Seconds between two reloads of the page. */
    public static final int REFRESH_SECONDS = 3;

    /** The progress of the group on the page. */
    public IPage execute(UICustomPage page, SqlmqGroupData group) {
        int total = group.getTotalNum();
        int done = group.getDoneNum();
        int percent = total == 0 ? 0 : done * 100 / total;
        page.appendContent(html -> {
            html.println("<div class='queueGroup' style='margin:1em'>");
            html.println("<p>%s</p>", escape(group.getProject()));
            html.println("<div style='border:1px solid #ccc;height:1em;width:100%%'>");
            html.println("<div style='background:#3c8dbc;height:100%%;width:%d%%'></div>", percent);
            html.println("</div>");
            html.println("<p>已完成 %d / %d</p>", done, total);
            html.println("</div>");
        });
        if (done < total)
            page.addScriptCode(html -> html.println("setTimeout(function(){location.reload();}, %d);",
                    REFRESH_SECONDS * 1000));
        return page;
    }

    /** The progress of the latest group of that project, or a notice that it is waiting to start. */
    public IPage execute(UICustomPage page, String project) {
        Optional<SqlmqGroupData> group = SpringBean.get(SqlmqContainer.class).getLatestGroup(project);
        if (group.isPresent())
            return execute(page, group.get());
        page.appendContent(html -> html.println("<p style='margin:1em'>%s：已提交，等待处理</p>", escape(project)));
        page.addScriptCode(html -> html.println("setTimeout(function(){location.reload();}, %d);",
                REFRESH_SECONDS * 1000));
        return page;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
