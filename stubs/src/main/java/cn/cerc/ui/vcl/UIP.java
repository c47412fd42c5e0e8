// Stand-in for the framework's paragraph.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIP extends UIComponent {
    private String text;

    public UIP() {
        this(null);
    }

    public UIP(UIComponent owner) {
        super(owner);
        setRootLabel("p");
    }

    public String getText() {
        return text;
    }

    /** Text (HTML as given) written before the children. */
    public UIP setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public UIP setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIP setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIP setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UIP setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return this;
    }

    @Override
    protected void outputChildren(HtmlWriter html) {
        if (text != null)
            html.print(text);
        super.outputChildren(html);
    }
}
