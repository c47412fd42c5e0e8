// Stand-in for the framework's date field: yyyy-MM-dd text, a date input in forms.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setHtmType("date");
    }

    /** The date of the current row (yyyy-MM-dd). */
    public String getDate() {
        return getString();
    }

    @Override
    public String getString(DataRow row) {
        String text = super.getString(row);
        // a date shows its first 10 characters (yyyy-MM-dd)
        return text.length() > 10 && text.charAt(4) == '-' ? text.substring(0, 10) : text;
    }
}
