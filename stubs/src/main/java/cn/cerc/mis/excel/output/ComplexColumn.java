// Stand-in for the framework's combined column: the texts of several fields joined by a space (e.g. name and spec).
package cn.cerc.mis.excel.output;

import java.util.ArrayList;
import java.util.List;

public class ComplexColumn extends Column {
    private String[] fields;

    public ComplexColumn() {
    }

    public ComplexColumn(String[] fields, String name, int width) {
        super(String.join(",", fields), name, width);
        this.fields = fields;
    }

    public String[] getFields() {
        return fields;
    }

    @Override
    public Object getValue() {
        if (getRecord() == null || fields == null)
            return "";
        List<String> items = new ArrayList<>();
        for (String field : fields) {
            String text = getRecord().getString(field);
            if (!text.isEmpty())
                items.add(text);
        }
        return String.join(" ", items);
    }

    @Override
    public ComplexColumn setAlign(String align) {
        super.setAlign(align);
        return this;
    }
}
