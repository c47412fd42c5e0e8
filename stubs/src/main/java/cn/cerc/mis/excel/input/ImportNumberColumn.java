// Stand-in for the framework's number import column: the cell must hold a number (empty is 0).
package cn.cerc.mis.excel.input;

public class ImportNumberColumn extends ImportColumn {

    public ImportNumberColumn() {
    }

    public ImportNumberColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object read(String text, int row, int col) throws ColumnValidateException {
        String value = text == null ? "" : text.trim().replace(",", "");
        if (value.isEmpty())
            return 0d;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ColumnValidateException(String.format("%s 不是数字：%s", getName(), text), row, col);
        }
    }

    @Override
    public Object getValue() {
        return getRecord() == null ? 0d : Double.valueOf(getRecord().getDouble(getCode()));
    }
}
