// Stand-in for the framework's number column: the field's value as a Double.
package cn.cerc.mis.excel.output;

public class NumberColumn extends Column {

    public NumberColumn() {
        setAlign("right");
    }

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
        setAlign("right");
    }

    @Override
    public Object getValue() {
        return getRecord() == null ? 0d : Double.valueOf(getRecord().getDouble(getCode()));
    }

    @Override
    public NumberColumn setAlign(String align) {
        super.setAlign(align);
        return this;
    }
}
