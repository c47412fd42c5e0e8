// Shared part of the stand-ins for the platform's picker pages (Select...): the page's buffer gives selectTitle, proirPage and selectTarget; a search box narrows a table of the company's rows whose links go on to selectTarget.
package site.diteng.common.admin.forms;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

public abstract class AbstractSelectPage extends CustomForm {
    private final String defaultTitle;
    private final List<String> fields = new ArrayList<>();
    private final List<String> captions = new ArrayList<>();
    private String linkField;
    private String linkParam;

    protected AbstractSelectPage(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    /** A column of the table: a field of the query and its caption. */
    protected void addColumn(String field, String caption) {
        fields.add(field);
        captions.add(caption);
    }

    /** The column whose value links on to selectTarget with param=the value. */
    protected void addLinkColumn(String field, String caption, String param) {
        addColumn(field, caption);
        this.linkField = field;
        this.linkParam = param;
    }

    /** Whether the buffer's proirPage is offered as the way back. */
    protected boolean showPriorPage() {
        return true;
    }

    /** Adds the select, the where (built through search) and the order of the company's rows. */
    protected abstract void query(MysqlQuery ds, String searchText);

    /** Narrows where to the rows where one of the fields holds searchText (when given), and builds it. */
    protected void search(SqlWhere where, String searchText, String... searchFields) {
        if (!Utils.isEmpty(searchText)) {
            SqlWhere group = where.AND();
            for (String field : searchFields)
                group.or().like(field, searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
    }

    /** The parameters, URL-encoded, that a row's link adds to selectTarget. */
    protected String linkParams(DataRow row) {
        return linkParam + "=" + encode(row.getString(linkField));
    }

    /** A value as a link's parameter (URL-encoded: & # + % and spaces arrive as they are). */
    protected static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), pageCode())) {
            String title = buff.getString("selectTitle");
            String prior = showPriorPage() ? buff.getString("proirPage") : null;
            String target = buff.getString("selectTarget");
            page.getHeader().setPageTitle(Utils.isEmpty(title) ? defaultTitle : title);
            if (!Utils.isEmpty(prior))
                page.getHeader().addLeftMenu(prior, "返回");
            String searchText = page.getValue(buff, "searchText");

            MysqlQuery ds = new MysqlQuery(this);
            query(ds, searchText);
            ds.openReadonly();

            String link = escape(target + (target.contains("?") ? "&" : "?"));
            page.appendContent(html -> {
                html.println("<form method='post' action='%s'><input name='searchText' value='%s'/>", pageCode(),
                        escape(searchText));
                html.println("<button type='submit'>查询</button></form>");
                StringBuilder line = new StringBuilder("<table class='dbgrid'><tr>");
                for (String caption : captions)
                    line.append("<th>").append(caption).append("</th>");
                html.println(line.append("</tr>").toString());
                for (var row : ds) {
                    line = new StringBuilder("<tr>");
                    for (String field : fields) {
                        String value = escape(row.getString(field));
                        if (field.equals(linkField))
                            line.append("<td><a href='").append(link).append(linkParams(row)).append("'>")
                                    .append(value).append("</a></td>");
                        else
                            line.append("<td>").append(value).append("</td>");
                    }
                    html.println(line.append("</tr>").toString());
                }
                html.println("</table>");
            });
        }
        return page;
    }

    protected static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
