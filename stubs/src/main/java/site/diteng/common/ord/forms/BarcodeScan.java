// Stand-in for the platform's scan box: a text input (or hidden value) that a bar code scanner types into.
package site.diteng.common.ord.forms;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BarcodeScan extends UIComponent {
    private boolean hidden;
    private String placeholder;
    private String value;

    public BarcodeScan setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public BarcodeScan setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public BarcodeScan setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", hidden ? "hidden" : "text", escape(getId()),
                escape(getId()), escape(value));
        if (placeholder != null)
            html.print(" placeholder=\"%s\" autocomplete=\"off\"", escape(placeholder));
        html.print(">");
    }
}
