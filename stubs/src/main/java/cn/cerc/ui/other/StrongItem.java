// Stand-in for the framework's summary item: "name: <strong>value</strong>" (the value is what scripts update by id).
package cn.cerc.ui.other;

import java.math.BigDecimal;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class StrongItem extends UIComponent {
    private String name;
    private Object value;

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    public String getName() {
        return name;
    }

    /** The caption (HTML as given). */
    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public StrongItem setValue(double value) {
        this.value = value;
        return this;
    }

    public StrongItem setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public StrongItem setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        String text;
        if (value instanceof Double d)
            text = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        else
            text = escape(value);
        html.print("<span class=\"strong-item\">" + (name == null ? "" : name) + "：<strong");
        if (hasId())
            html.print(" id=\"" + escape(getId()) + "\"");
        html.print(">" + text + "</strong></span>");
    }
}
