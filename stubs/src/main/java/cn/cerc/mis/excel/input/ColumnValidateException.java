// Stand-in for the framework's import error: a cell of the uploaded sheet (row and column, 0-based) whose value is not valid.
package cn.cerc.mis.excel.input;

public class ColumnValidateException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final int col;

    public ColumnValidateException(String message, int row, int col) {
        super(message);
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
