// Stand-in for the framework's label: <label for> with text.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILabel extends UIComponent {
    private String text;

    public UILabel() {
        this(null);
    }

    public UILabel(UIComponent owner) {
        super(owner);
        setRootLabel("label");
    }

    public UILabel setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public UILabel setFor(String forId) {
        setCssProperty("for", forId);
        return this;
    }

    @Override
    public UILabel setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    protected void outputChildren(HtmlWriter html) {
        if (text != null)
            html.print(text);
        super.outputChildren(html);
    }
}
