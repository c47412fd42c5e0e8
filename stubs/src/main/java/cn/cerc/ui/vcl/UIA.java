// Stand-in for the framework's anchor: <a href> with text.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIA extends UIComponent {
    private String text;

    public UIA() {
        this(null);
    }

    public UIA(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    public UIA setHref(String href) {
        setCssProperty("href", href);
        return this;
    }

    public String getHref() {
        Object href = getCssProperty("href");
        return href == null ? null : href.toString();
    }

    public UIA setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public UIA setTarget(String target) {
        setCssProperty("target", target);
        return this;
    }

    public UIA setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    @Override
    public UIA setCssClass(String cssClass) {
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
