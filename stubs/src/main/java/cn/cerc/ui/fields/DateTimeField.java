// Stand-in for the framework's date-time field: yyyy-MM-dd HH:mm:ss text.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class DateTimeField extends AbstractField {

    public DateTimeField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public DateTimeField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public String getString(DataRow row) {
        String text = super.getString(row);
        return text.length() > 19 && text.charAt(4) == '-' ? text.substring(0, 19) : text;
    }
}
