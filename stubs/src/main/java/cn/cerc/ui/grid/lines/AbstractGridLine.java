// Stand-in for the framework's grid line: one table row per record, with a cell per field.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.grid.RowCell;

public abstract class AbstractGridLine extends UIComponent implements IDataRowSource {
    private final List<RowCell> cells = new ArrayList<>();
    private IDataRowSource source;

    public AbstractGridLine(UIComponent owner) {
        super(owner);
        if (owner instanceof IDataRowSource item)
            source = item;
    }

    public IDataRowSource getDataSource() {
        return source;
    }

    public AbstractGridLine setDataSource(IDataRowSource source) {
        this.source = source;
        return this;
    }

    @Override
    public DataSet dataSet() {
        return source == null ? null : source.dataSet();
    }

    @Override
    public DataRow current() {
        return source == null ? null : source.current();
    }

    @Override
    public boolean isReadonly() {
        return source == null || source.isReadonly();
    }

    @Override
    public UIComponent addComponent(UIComponent child) {
        super.addComponent(child);
        if (child instanceof AbstractField field && !containsField(field))
            cells.add(new RowCell().addField(field));
        return this;
    }

    private boolean containsField(AbstractField field) {
        for (RowCell cell : cells)
            if (cell.getFields().contains(field))
                return true;
        return false;
    }

    /** The fields of the line, in the order they were added. */
    public List<AbstractField> getFields() {
        List<AbstractField> list = new ArrayList<>();
        for (RowCell cell : cells)
            list.addAll(cell.getFields());
        return list;
    }

    public List<RowCell> getCells() {
        return cells;
    }

    /** The cell at index (0-based); a missing one is created. */
    public RowCell getCell(int index) {
        while (cells.size() <= index)
            cells.add(new RowCell());
        return cells.get(index);
    }

    /** Adds fields of the grid to this line, all in one cell; a field that the page did not make (null) is left out. */
    public AbstractGridLine addItem(AbstractField... fields) {
        RowCell cell = new RowCell();
        for (AbstractField field : fields)
            if (field != null)
                cell.addField(field);
        cells.add(cell);
        return this;
    }

    /** Writes the line for the record that is current in the grid. */
    public abstract void outputRecord(HtmlWriter html, String rowId);

    /** Writes one cell: the fields of it, side by side. */
    protected void outputCell(HtmlWriter html, RowCell cell, DataRow row, String tag) {
        html.print("<" + tag);
        if (cell.getColSpan() > 1)
            html.print(" colspan=\"" + cell.getColSpan() + "\"");
        String align = cell.getAlign();
        if (align == null && cell.getFields().size() == 1)
            align = cell.getFields().get(0).getAlign();
        StringBuilder style = new StringBuilder();
        if (align != null)
            style.append("text-align:").append(align).append(";");
        if (cell.getStyle() != null)
            style.append(cell.getStyle());
        for (AbstractField field : cell.getFields())
            if (field.getStickyRow() != null)
                style.append("position:sticky;").append(field.getStickyRow().name()).append(":0;background:#fff;");
        if (style.length() > 0)
            html.print(" style=\"" + escape(style.toString()) + "\"");
        html.print(">");
        boolean first = true;
        for (AbstractField field : cell.getFields()) {
            if (!field.isVisible())
                continue;
            if (!first)
                html.print(" ");
            if (field.isHidden())
                field.outputInput(html, row, false);
            else
                field.outputCell(html, row);
            first = false;
        }
        html.print("</" + tag + ">");
    }

    /**
     * Attributes of a record's row for page scripts: data-fields, the field of each cell in order
     * (empty for a cell of several fields), and data-values, the JSON of the values an input of each
     * field would post.
     */
    public static String recordAttributes(List<RowCell> cells, DataRow row) {
        StringBuilder fields = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            RowCell cell = cells.get(i);
            if (i > 0)
                fields.append(",");
            if (cell.getFields().size() == 1 && cell.getFields().get(0).getField() != null)
                fields.append(cell.getFields().get(0).getField());
            for (AbstractField field : cell.getFields()) {
                String code = field.getField();
                if (code == null || row == null || !(row.exists(code) || field instanceof ItField))
                    continue;
                values.append(values.length() == 0 ? "{" : ",").append(jsonString(code)).append(":")
                        .append(jsonString(field.getString(row)));
            }
        }
        return " data-fields=\"" + escape(fields.toString()) + "\" data-values=\""
                + escape(values.length() == 0 ? "{}" : values + "}") + "\"";
    }

    private static String jsonString(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }

    @Override
    public void output(HtmlWriter html) {
        // written by the grid, record by record
    }
}
