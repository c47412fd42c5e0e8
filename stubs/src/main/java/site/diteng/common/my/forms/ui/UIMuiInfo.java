// Stand-in for the platform's info list of phone pages: a title and lines of name and value.
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIMuiInfo extends UIComponent {

    public UIMuiInfo(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("mui-info");
    }

    public UIMuiInfo addTitle(String title) {
        new Item(this, "<div class=\"title\" style=\"font-weight:bold;padding:4px 0\">" + escape(title) + "</div>");
        return this;
    }

    /** A line: the name, then the value as HTML. */
    public UIMuiInfo addLine(String name, Object value) {
        new Item(this, "<div class=\"line\"><span class=\"name\" style=\"color:#666\">" + escape(name)
                + "：</span><span class=\"value\">" + (value == null ? "" : value) + "</span></div>");
        return this;
    }

    private static class Item extends UIComponent {
        private final String text;

        Item(UIComponent owner, String text) {
            super(owner);
            this.text = text;
        }

        @Override
        public void output(HtmlWriter html) {
            html.print(text);
        }
    }
}
