// Stand-in for the framework's code/name field: keeps a code and shows the name field beside it.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public CodeNameField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public String getNameField() {
        return nameField != null ? nameField : getField() + "_name";
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    /** The name when the row has one, else the code. */
    @Override
    public String getText(DataRow row) {
        if (nameField != null && row != null && row.exists(nameField) && !"".equals(row.getString(nameField)))
            return row.getString(nameField);
        return getString(row);
    }

    /** The code input, then the name (readonly, posted under the name field). */
    @Override
    public void outputInput(HtmlWriter html, DataRow row, boolean withId) {
        super.outputInput(html, row, withId);
        if (nameField != null && !isHidden()) {
            String name = row != null && row.exists(nameField) ? row.getString(nameField) : "";
            html.print("<input type=\"text\" name=\"" + escape(nameField) + "\" value=\"" + escape(name)
                    + "\" readonly>");
        }
    }

    @Override
    public void readValue(DataRow row, String param) {
        super.readValue(row, param);
        UIComponent origin = this;
        Object form = origin.getOrigin();
        if (nameField != null && form instanceof cn.cerc.mis.core.IForm owner && owner.getRequest() != null) {
            String name = owner.getRequest().getParameter(nameField);
            if (name != null)
                row.setValue(nameField, name);
        }
    }
}
