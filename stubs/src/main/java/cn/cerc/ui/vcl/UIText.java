// Stand-in for the framework's text: writes its text (HTML as given); wrapped in a span when it has an id or class.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIText extends UIComponent {
    private String text;

    public UIText() {
        this(null);
    }

    public UIText(UIComponent owner) {
        super(owner);
    }

    public String getText() {
        return text;
    }

    public UIText setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public UIText setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        boolean wrap = hasId() || getCssClass() != null || getCssStyle() != null;
        if (wrap) {
            html.print("<span");
            outputPropertys(html);
            html.print(">");
        }
        if (text != null)
            html.print(text);
        outputChildren(html);
        if (wrap)
            html.print("</span>");
    }
}
