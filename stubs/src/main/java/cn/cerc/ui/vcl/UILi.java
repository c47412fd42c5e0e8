// Stand-in for the framework's list item.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILi extends UIComponent {
    private String text;

    public UILi() {
        this(null);
    }

    public UILi(UIComponent owner) {
        super(owner);
        setRootLabel("li");
    }

    public String getText() {
        return text;
    }

    /** Text (HTML as given) written before the children. */
    public UILi setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public UILi setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UILi setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UILi setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UILi setCssProperty(String key, Object value) {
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
