// Stand-in for the framework's number field: the value without useless decimals; a number input in forms.
package cn.cerc.ui.fields;

import java.math.BigDecimal;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class DoubleField extends AbstractField {
    private String format;

    public DoubleField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public DoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("right");
    }

    public String getFormat() {
        return format;
    }

    /** A java.text.DecimalFormat pattern for the shown text (e.g. "0.00"). */
    public DoubleField setFormat(String format) {
        this.format = format;
        return this;
    }

    public double getDouble() {
        String text = getString();
        try {
            return text.isEmpty() ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getText(DataRow row) {
        String text = getString(row);
        if (text.isEmpty() || row == null || !row.exists(getField()))
            return text;
        double value = row.getDouble(getField());
        if (format != null)
            return new java.text.DecimalFormat(format).format(value);
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
