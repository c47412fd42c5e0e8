// Stand-in for the platform's number column made at run time: a record without the field shows 0.
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DoubleField;

public class DynamicDoubleField extends DoubleField {

    public DynamicDoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public String getText(DataRow row) {
        if (row == null || !row.exists(getField()))
            return "0";
        return super.getText(row);
    }
}
