// Stand-in for the framework's import template: the columns of an import sheet (a bean of this type named by the template id defines them).
package cn.cerc.mis.excel.input;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.excel.output.Column;

public class ImportExcelTemplate {
    private String id;
    private String fileName;
    private final List<Column> columns = new ArrayList<>();

    public String getId() {
        return id;
    }

    public ImportExcelTemplate setId(String id) {
        this.id = id;
        return this;
    }

    public String getFileName() {
        return fileName != null ? fileName : id;
    }

    public ImportExcelTemplate setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public List<Column> getColumns() {
        return columns;
    }
}
