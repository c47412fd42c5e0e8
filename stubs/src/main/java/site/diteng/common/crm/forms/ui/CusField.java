// Stand-in for the platform's customer field: holds the customer code and shows the customer's name.
package site.diteng.common.crm.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class CusField extends AbstractField {
    private final String nameField;

    public CusField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, 0);
        this.nameField = nameField;
    }

    @Override
    public String getText(DataRow row) {
        if (row != null && !Utils.isEmpty(row.getString(nameField)))
            return row.getString(nameField);
        return getString(row);
    }
}
