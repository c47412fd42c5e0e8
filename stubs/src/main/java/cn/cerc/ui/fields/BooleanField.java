// Stand-in for the framework's boolean field: a checkbox (text 是/否 in grids).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {
    private String trueText = "是";
    private String falseText = "否";
    private java.util.function.Supplier<String> customValue;

    public BooleanField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setHtmType("checkbox");
    }

    public BooleanField setBooleanText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        return this;
    }

    /** The value the check box posts, computed for the record (e.g. its line number); unchecked it posts nothing. */
    public BooleanField setCustomValue(java.util.function.Supplier<String> customValue) {
        this.customValue = customValue;
        return this;
    }

    private boolean isChecked(DataRow row) {
        if (row == null || !row.exists(getField()))
            return "true".equals(getValue());
        return row.getBoolean(getField());
    }

    @Override
    public String getText(DataRow row) {
        return isChecked(row) ? trueText : falseText;
    }

    /** Checked posts "true"; the hidden input after it posts "false" when unchecked. */
    @Override
    public void outputInput(HtmlWriter html, DataRow row, boolean withId) {
        html.print("<input type=\"checkbox\"");
        if (withId)
            html.print(" id=\"" + escape(getField()) + "\"");
        if (customValue != null) {
            html.print(" name=\"" + escape(getField()) + "\" value=\"" + escape(customValue.get()) + "\"");
            outputInputAttributes(html);
            html.print(">");
            return;
        }
        html.print(" name=\"" + escape(getField()) + "\" value=\"true\"");
        if (isChecked(row))
            html.print(" checked");
        if (isReadonly() && getOnclick() == null)
            html.print(" onclick=\"return false\"");
        outputInputAttributes(html);
        html.print(">");
        html.print("<input type=\"hidden\" name=\"" + escape(getField()) + "\" value=\"false\">");
    }

    @Override
    public void readValue(DataRow row, String param) {
        if (param != null)
            row.setValue(getField(), "true".equals(param) || "on".equals(param));
    }
}
