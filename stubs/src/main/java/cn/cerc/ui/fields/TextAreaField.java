// Stand-in for the framework's text area field: a <textarea> in forms.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class TextAreaField extends AbstractField {
    private int rows = 3;

    public TextAreaField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public TextAreaField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public TextAreaField setRows(int rows) {
        this.rows = rows;
        return this;
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow row, boolean withId) {
        if (isHidden()) {
            super.outputInput(html, row, withId);
            return;
        }
        html.print("<textarea rows=\"" + rows + "\"");
        if (withId)
            html.print(" id=\"" + escape(getField()) + "\"");
        html.print(" name=\"" + escape(getField()) + "\"");
        outputInputAttributes(html);
        html.print(">" + escape(getString(row)) + "</textarea>");
    }
}
