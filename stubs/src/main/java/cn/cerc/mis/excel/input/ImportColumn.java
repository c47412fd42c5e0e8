// Stand-in for the framework's import column: the field code a sheet column is read into, and how its text is checked.
package cn.cerc.mis.excel.input;

import cn.cerc.mis.excel.output.Column;

public abstract class ImportColumn extends Column {

    public ImportColumn() {
    }

    public ImportColumn(String code, String name, int width) {
        super(code, name, width);
    }

    /** The value of a cell's text; a text that does not fit throws (row and col 0-based, as in the sheet). */
    public abstract Object read(String text, int row, int col) throws ColumnValidateException;

    @Override
    public Object getValue() {
        return getRecord() == null ? "" : getRecord().getString(getCode());
    }
}
