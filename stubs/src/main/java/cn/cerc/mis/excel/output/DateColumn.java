// Stand-in for the framework's date column: the field's date as yyyy-MM-dd.
package cn.cerc.mis.excel.output;

public class DateColumn extends Column {

    public DateColumn() {
    }

    public DateColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        if (getRecord() == null)
            return "";
        String text = getRecord().getString(getCode());
        return text.length() > 10 && text.charAt(4) == '-' ? text.substring(0, 10) : text;
    }

    @Override
    public DateColumn setAlign(String align) {
        super.setAlign(align);
        return this;
    }
}
