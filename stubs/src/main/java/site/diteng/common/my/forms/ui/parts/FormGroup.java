// Stand-in for the platform's form group: a heading inside a form over the fields made after it.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class FormGroup extends UIComponent {
    private final String title;

    public FormGroup(UIComponent owner, String title) {
        super(owner);
        this.title = title;
    }

    static FormGroup add(UIComponent form, String title) {
        return new FormGroup(form, title);
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"form-group\" style=\"font-weight:bold;border-bottom:1px solid #dde3ec;margin:8px 0 4px 0\">");
        html.print(escape(title));
        html.print("</div>");
        outputChildren(html);
    }
}
