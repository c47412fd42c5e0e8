// Stand-in for the framework's bottom bar button: a link styled as a button, with a caption and a url.
package cn.cerc.ui.vcl.ext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIBottom extends UIComponent {
    private String caption;
    private String url;

    public UIBottom() {
        this(null);
    }

    public UIBottom(UIComponent owner) {
        super(owner);
        setRootLabel("a");
        setCssClass("button");
    }

    public String getCaption() {
        return caption;
    }

    public UIBottom setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public UIBottom setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public void outputPropertys(HtmlWriter html) {
        html.print(" href=\"" + escape(url == null ? "#" : url) + "\"");
        super.outputPropertys(html);
    }

    @Override
    protected void outputChildren(HtmlWriter html) {
        if (caption != null)
            html.print(caption);
        super.outputChildren(html);
    }
}
