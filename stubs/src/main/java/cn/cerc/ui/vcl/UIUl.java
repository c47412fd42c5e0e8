// Stand-in for the framework's list.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIUl extends UIComponent {
    private String text;

    public UIUl() {
        this(null);
    }

    public UIUl(UIComponent owner) {
        super(owner);
        setRootLabel("ul");
    }

    /** A new list item. */
    public UILi addItem() {
        return new UILi(this);
    }

    public String getText() {
        return text;
    }

    /** Text (HTML as given) written before the children. */
    public UIUl setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public UIUl setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIUl setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIUl setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UIUl setCssProperty(String key, Object value) {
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
