// Stand-in for the platform's combo box: a select of keys and texts, optionally telling the page when it changes.
package site.diteng.common.my.forms.ui.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * Writes a select whose id and name are both the component's id, with one option per added key in
 * the order the keys were added. The option equal to the selected key is marked, and
 * setChangeScript adds an onchange call.
 */
public class UIComboBox extends UIComponent {
    private final Map<String, String> items = new LinkedHashMap<>();
    private boolean changeScript;
    private String selected;

    public UIComboBox(UIComponent owner) {
        super(owner);
        setRootLabel("select");
    }

    public UIComboBox add(String key, String text) {
        items.put(key, text);
        return this;
    }

    public UIComboBox setSelected(String selected) {
        this.selected = selected;
        return this;
    }

    /** When on, a change calls the page's function named after the box: &lt;id&gt;Change(value). */
    public UIComboBox setChangeScript(boolean changeScript) {
        this.changeScript = changeScript;
        return this;
    }

    @Override
    public UIComboBox setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        String id = getId();
        html.print("<select id=\"" + escape(id) + "\" name=\"" + escape(id) + "\"");
        if (changeScript)
            html.print(" onchange=\"if (typeof " + id + "Change == 'function') " + id + "Change(this.value)\"");
        html.print(">");
        for (Map.Entry<String, String> item : items.entrySet()) {
            html.print("<option value=\"" + escape(item.getKey()) + "\"");
            if (item.getKey().equals(selected))
                html.print(" selected");
            html.print(">" + escape(item.getValue()) + "</option>");
        }
        html.print("</select>");
    }
}
