// Stand-in for the framework's report/export column: a field code, a caption and a width, giving the value of the current record.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public abstract class Column {
    private String code;
    private String name;
    private int width;
    private String align = "center";
    private DataRow record;

    public Column() {
    }

    public Column(String code, String name, int width) {
        this.code = code;
        this.name = name;
        this.width = width;
    }

    public String getCode() {
        return code;
    }

    public Column setCode(String code) {
        this.code = code;
        return this;
    }

    public String getName() {
        return name;
    }

    public Column setName(String name) {
        this.name = name;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public Column setWidth(int width) {
        this.width = width;
        return this;
    }

    /** left, center or right. */
    public String getAlign() {
        return align;
    }

    public Column setAlign(String align) {
        this.align = align;
        return this;
    }

    public DataRow getRecord() {
        return record;
    }

    public Column setRecord(DataRow record) {
        this.record = record;
        return this;
    }

    /** The value of the column in the record set with setRecord. */
    public abstract Object getValue();
}
