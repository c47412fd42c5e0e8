// Stand-in for the platform's text input: an input named by its id.
package site.diteng.common.my.forms.ui.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * Writes one text input named after its id and holding the escaped value.
 */
public class UIInputText extends UIComponent {
    private String value = "";

    public UIInputText() {
        super();
    }

    public UIInputText(UIComponent owner) {
        super(owner);
    }

    public UIInputText setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public UIInputText setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<input type=\"text\" id=\"" + escape(getId()) + "\" name=\"" + escape(getId()) + "\" value=\""
                + escape(value) + "\">");
    }
}
