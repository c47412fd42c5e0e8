// Stand-in for the platform's side-bar sheet: a caption over lines of text, links and components.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public abstract class UISheet extends UIComponent {
    private String caption;
    private final UIComponent items;
    private OperaUrl operaUrl;
    private boolean hideDocument;

    public UISheet(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("sheet");
        items = new UIComponent(this);
        items.setRootLabel("ul");
    }

    protected abstract String defaultCaption();

    public String getCaption() {
        return caption == null ? defaultCaption() : caption;
    }

    public UISheet setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** The list the lines go in; a component added here is one line. */
    public UIComponent getItems() {
        return items;
    }

    public UISheet addLine(String text) {
        new Line(items, text);
        return this;
    }

    public UISheet addLine(String format, Object... args) {
        return addLine(String.format(format, args));
    }

    public UrlRecord addUrl() {
        return addUrl(new UrlRecord());
    }

    public UrlRecord addUrl(UrlRecord url) {
        new Link(items, url);
        return url;
    }

    /** A link to a form: its code and its name. */
    public UrlRecord addItem(String site, String name) {
        return addUrl(new UrlRecord(site, name));
    }

    /** A link made first and filled by the caller, written before the lines. */
    public OperaUrl getOperaUrl() {
        if (operaUrl == null)
            operaUrl = new OperaUrl();
        return operaUrl;
    }

    /** Hides the link to the page's help document. */
    public UISheet setHideDocument(boolean hideDocument) {
        this.hideDocument = hideDocument;
        return this;
    }

    public boolean isHideDocument() {
        return hideDocument;
    }

    public UISheet addComponent(UIComponent component) {
        new Holder(items).addComponent(component);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        beginOutput(html);
        String text = getCaption();
        if (text != null && !text.isEmpty()) {
            html.print("<div class=\"caption\">");
            html.print(escape(text));
            html.print("</div>");
        }
        if (operaUrl != null && operaUrl.url != null)
            html.print("<div class=\"opera\" style=\"padding:2px 8px\">"
                    + new UrlRecord(operaUrl.url, operaUrl.name).setId(operaUrl.id).toHtml() + "</div>");
        items.output(html);
        endOutput(html);
    }

    static class Holder extends UIComponent {
        Holder(UIComponent owner) {
            super(owner);
            setRootLabel("li");
        }
    }

    static class Line extends UIComponent {
        private final String text;

        Line(UIComponent owner, String text) {
            super(owner);
            this.text = text;
        }

        @Override
        public void output(HtmlWriter html) {
            html.print("<li>");
            html.print(text == null ? "" : text);
            html.print("</li>");
        }
    }

    static class Link extends UIComponent {
        private final UrlRecord url;

        Link(UIComponent owner, UrlRecord url) {
            super(owner);
            this.url = url;
        }

        @Override
        public void output(HtmlWriter html) {
            html.print("<li>");
            html.print(url.toHtml());
            html.print("</li>");
        }
    }

    /** The link of a sheet's caption line. */
    public static class OperaUrl {
        private String name;
        private String url;
        private String id;

        public OperaUrl setName(String name) {
            this.name = name;
            return this;
        }

        public OperaUrl setUrl(String url) {
            this.url = url;
            return this;
        }

        public OperaUrl setId(String id) {
            this.id = id;
            return this;
        }
    }
}
