// Stand-in helper of the framework's option fields: a key -> text list shown as a <select> (text in grids).
package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public abstract class ItemsField extends AbstractField {
    protected final Map<String, String> items = new LinkedHashMap<>();

    public ItemsField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public Map<String, String> getItems() {
        return items;
    }

    /** The key of a row's value; enum values and booleans give their ordinal/0-1 form. */
    protected String keyOf(DataRow row) {
        if (row == null || !row.exists(getField()))
            return getValue() == null ? "" : getValue();
        Object value = row.getValue(getField());
        if (value instanceof Enum<?> e)
            return String.valueOf(e.ordinal());
        if (value instanceof Boolean b)
            return b ? "1" : "0";
        return getString(row);
    }

    @Override
    public String getText(DataRow row) {
        String key = keyOf(row);
        String text = items.get(key);
        return text != null ? text : key;
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow row, boolean withId) {
        if (isHidden()) {
            super.outputInput(html, row, withId);
            return;
        }
        String key = keyOf(row);
        html.print("<select");
        if (withId)
            html.print(" id=\"" + escape(getField()) + "\"");
        html.print(" name=\"" + escape(getField()) + "\"");
        if (isReadonlySet())
            html.print(" disabled");
        if (isRequired())
            html.print(" required");
        if (isAutofocus())
            html.print(" autofocus");
        if (getOnclick() != null)
            html.print(" onchange=\"" + escape(getOnclick()) + "\"");
        html.print(">");
        for (Map.Entry<String, String> item : items.entrySet()) {
            html.print("<option value=\"" + escape(item.getKey()) + "\"");
            if (item.getKey().equals(key))
                html.print(" selected");
            html.print(">" + escape(item.getValue()) + "</option>");
        }
        html.print("</select>");
        // a disabled select posts nothing: carry the value
        if (isReadonlySet())
            html.print("<input type=\"hidden\" name=\"" + escape(getField()) + "\" value=\"" + escape(key) + "\">");
    }
}
