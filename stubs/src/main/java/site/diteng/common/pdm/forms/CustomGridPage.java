// Stand-in for the platform's grid layout page: lists the optional columns of the owner page (table GridColumns) with a check box each, and saves which ones the user shows when the form is posted.
package site.diteng.common.pdm.forms;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.page.UIPage;

public class CustomGridPage extends UIPage {
    private String ownerPage;
    private String action;

    public CustomGridPage(IForm form) {
        super(form);
    }

    public CustomGridPage addMenuPath(String url, String name) {
        getHeader().addLeftMenu(url, name);
        return this;
    }

    public CustomGridPage setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
        return this;
    }

    public CustomGridPage setAction(String action) {
        this.action = action;
        return this;
    }

    /** Saves the posted choice (parameter "columns", one per checked field) and builds the list. */
    public void call() {
        IForm form = getForm();
        getHeader().setPageTitle(Lang.as("表格自定义"));
        MysqlQuery ds = GridColumnsManager.open(form, ownerPage);
        if ("save".equals(getRequest().getParameter("opera"))) {
            String[] values = getRequest().getParameterValues("columns");
            Set<String> checked = new HashSet<>(values == null ? Arrays.asList() : Arrays.asList(values));
            for (int i = 1; i <= ds.size(); i++) {
                ds.setRecNo(i);
                ds.edit();
                ds.setValue("Visible_", checked.contains(ds.getString("Field_")));
                ds.post();
            }
            setMessage(Lang.as("保存成功！"));
        }
        UIComponent content = new UIComponent(getContent()) {
            @Override
            public void output(HtmlWriter html) {
                html.print("<form method=\"post\" action=\"%s\">", escape(action));
                html.print("<input type=\"hidden\" name=\"opera\" value=\"save\">");
                if (ds.eof())
                    html.print("<p>%s</p>", escape(Lang.as("没有可以自定义的栏位")));
                for (int i = 1; i <= ds.size(); i++) {
                    ds.setRecNo(i);
                    html.print("<div><label><input type=\"checkbox\" name=\"columns\" value=\"%s\"%s> %s</label></div>",
                            escape(ds.getString("Field_")), ds.getBoolean("Visible_") ? " checked" : "",
                            escape(ds.getString("Name_")));
                }
                html.print("<button type=\"submit\">%s</button> <a href=\"%s\">%s</a></form>", escape(Lang.as("保存")),
                        escape(ownerPage), escape(Lang.as("返回")));
            }
        };
        content.setId("customGrid");
    }
}
