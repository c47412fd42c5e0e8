// Stand-in for the framework's grid cell: one <td> of a grid line, holding one or more fields.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.fields.AbstractField;

public class RowCell {
    private final List<AbstractField> fields = new ArrayList<>();
    private int colSpan = 1;
    private String align;
    private String style;

    public List<AbstractField> getFields() {
        return fields;
    }

    public RowCell addField(AbstractField field) {
        fields.add(field);
        return this;
    }

    public int getColSpan() {
        return colSpan;
    }

    public RowCell setColSpan(int colSpan) {
        this.colSpan = colSpan;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public RowCell setAlign(String align) {
        this.align = align;
        return this;
    }

    public String getStyle() {
        return style;
    }

    public RowCell setStyle(String style) {
        this.style = style;
        return this;
    }
}
