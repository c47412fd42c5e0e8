// Stand-in for the framework's select: <select name> with options (enum constants give ordinal keys).
package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISelect extends UIComponent {
    private final Map<String, String> options = new LinkedHashMap<>();
    private String selected;

    public UISelect() {
        this(null);
    }

    public UISelect(UIComponent owner) {
        super(owner);
        setRootLabel("select");
    }

    public UISelect setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public UISelect setOptions(Map<String, String> items) {
        options.clear();
        options.putAll(items);
        return this;
    }

    public UISelect setOptions(Enum<?>[] items) {
        options.clear();
        for (Enum<?> item : items)
            options.put(String.valueOf(item.ordinal()), item.toString());
        return this;
    }

    public UISelect setOptions(List<String> items) {
        options.clear();
        for (String item : items)
            options.put(item, item);
        return this;
    }

    public UISelect addOption(String key, String text) {
        options.put(key, text);
        return this;
    }

    public String getSelected() {
        return selected;
    }

    public UISelect setSelected(String selected) {
        this.selected = selected;
        return this;
    }

    public UISelect setReadonly(boolean readonly) {
        setCssProperty("disabled", readonly);
        return this;
    }

    @Override
    public UISelect setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UISelect setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return this;
    }

    @Override
    protected void outputChildren(HtmlWriter html) {
        for (Map.Entry<String, String> item : options.entrySet()) {
            html.print("<option value=\"" + escape(item.getKey()) + "\"");
            if (item.getKey().equals(selected))
                html.print(" selected");
            html.print(">" + escape(item.getValue()) + "</option>");
        }
        super.outputChildren(html);
    }
}
