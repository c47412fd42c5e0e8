// Stand-in for the framework's text import column: the cell's text, trimmed.
package cn.cerc.mis.excel.input;

public class ImportStringColumn extends ImportColumn {

    public ImportStringColumn() {
    }

    public ImportStringColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object read(String text, int row, int col) {
        return text == null ? "" : text.trim();
    }
}
