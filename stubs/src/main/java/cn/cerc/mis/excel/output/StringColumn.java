// Stand-in for the framework's text column: the field's text.
package cn.cerc.mis.excel.output;

public class StringColumn extends Column {

    public StringColumn() {
    }

    public StringColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        return getRecord() == null ? "" : getRecord().getString(getCode());
    }

    @Override
    public StringColumn setAlign(String align) {
        super.setAlign(align);
        return this;
    }
}
