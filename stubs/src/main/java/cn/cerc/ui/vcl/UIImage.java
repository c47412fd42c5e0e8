// Stand-in for the framework's image: <img src>.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIImage extends UIComponent {
    public UIImage() {
        this(null);
    }

    public UIImage(UIComponent owner) {
        super(owner);
        setRootLabel("img");
    }

    public UIImage setSrc(String src) {
        setCssProperty("src", src);
        return this;
    }

    public String getSrc() {
        Object src = getCssProperty("src");
        return src == null ? null : src.toString();
    }

    public UIImage setAlt(String alt) {
        setCssProperty("alt", alt);
        return this;
    }

    public UIImage setWidth(String width) {
        setCssProperty("width", width);
        return this;
    }

    public UIImage setHeight(String height) {
        setCssProperty("height", height);
        return this;
    }

    public UIImage setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    @Override
    public UIImage setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIImage setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public void endOutput(HtmlWriter html) {
        // img has no end tag
    }
}
