// Stand-in for the framework's link: an <a> whose href is a site plus parameters.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIUrl extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String text;

    public UIUrl() {
        this(null);
    }

    public UIUrl(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    public String getText() {
        return text;
    }

    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    public UIUrl setText(String format, Object... args) {
        this.text = String.format(format, args);
        return this;
    }

    public UIUrl setSite(String site) {
        url.setSite(site);
        return this;
    }

    public String getSite() {
        return url.getSite();
    }

    public UIUrl setHref(String href) {
        url.setSite(href);
        return this;
    }

    public String getHref() {
        return url.getUrl();
    }

    public UIUrl putParam(String key, Object value) {
        url.putParam(key, value);
        return this;
    }

    /** An &lt;a&gt; tag. */
    public static String html(String href, String text) {
        return "<a href=\"" + escape(href) + "\">" + (text == null ? "" : text) + "</a>";
    }

    public String getTarget() {
        Object target = getCssProperty("target");
        return target == null ? null : target.toString();
    }

    public UIUrl setSite(String format, Object... args) {
        url.setSite(String.format(format, args));
        return this;
    }

    public UIUrl setTarget(String target) {
        setCssProperty("target", target);
        return this;
    }

    public UIUrl setTitle(String title) {
        setCssProperty("title", title);
        return this;
    }

    public UIUrl setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    @Override
    public UIUrl setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIUrl setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIUrl setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public void outputPropertys(HtmlWriter html) {
        html.print(" href=\"" + escape(url.getUrl()) + "\"");
        super.outputPropertys(html);
    }

    @Override
    protected void outputChildren(HtmlWriter html) {
        if (text != null)
            html.print(text);
        super.outputChildren(html);
    }
}
