// Stand-in for the platform's tabs of a search form: buttons that set the tab field and post the form.
package site.diteng.common.my.forms.ui.parts;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.core.UIComponent;

public class FormTabs extends UIComponent {
    private final Map<String, String> items = new LinkedHashMap<>();
    private String tabField = "tab";

    public FormTabs(UIComponent owner, Map<String, String> items) {
        super(owner);
        this.items.putAll(items);
    }

    public String getTabField() {
        return tabField;
    }

    public FormTabs setTabField(String tabField) {
        this.tabField = tabField;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        IDataRowSource source = findOwner(IDataRowSource.class);
        DataRow row = source == null ? null : source.current();
        String current = row == null ? "" : row.getString(tabField);
        html.print("<div class=\"tabs\"><input type=\"hidden\" name=\"" + escape(tabField) + "\" value=\""
                + escape(current) + "\">");
        for (Map.Entry<String, String> item : items.entrySet()) {
            html.print("<button type=\"submit\" onclick=\"this.form.elements['" + escape(tabField) + "'].value='"
                    + escape(item.getKey()) + "'\"" + (item.getKey().equals(current) ? " style=\"font-weight:bold\"" : "")
                    + ">" + escape(item.getValue()) + "</button>");
        }
        html.print("</div>");
    }
}
