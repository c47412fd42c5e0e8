// Stand-in for the platform's user field: holds a user code and shows the user's name beside or instead of it.
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import site.diteng.common.my.forms.ui.config.DialogConfig;

public class UserField extends AbstractField {
    private String nameField;

    public UserField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, 4);
        this.nameField = nameField;
        setDialog(dialogName());
    }

    protected String dialogName() {
        return DialogConfig.showUserDialog();
    }

    public String getNameField() {
        return nameField;
    }

    public UserField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    /** The name when the row has one, else the code. */
    @Override
    public String getText(DataRow row) {
        if (row != null && nameField != null && row.exists(nameField) && !row.getString(nameField).isEmpty())
            return row.getString(nameField);
        return getString(row);
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow row, boolean withId) {
        super.outputInput(html, row, withId);
        if (row != null && nameField != null && row.exists(nameField) && !isHidden())
            html.print(" <span class=\"name\">" + escape(row.getString(nameField)) + "</span>");
    }
}
