// Stand-in for the framework's master grid line: the first row of each record, whose fields make the header.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.RowCell;

public class MasterGridLine extends AbstractGridLine {

    public MasterGridLine(UIComponent owner) {
        super(owner);
    }

    /** The header row: one th per shown field. */
    public void outputHead(HtmlWriter html) {
        html.print("<tr>");
        for (RowCell cell : getCells()) {
            if (!isShown(cell))
                continue;
            html.print("<th");
            if (cell.getColSpan() > 1)
                html.print(" colspan=\"" + cell.getColSpan() + "\"");
            AbstractField field = cell.getFields().isEmpty() ? null : cell.getFields().get(0);
            if (field != null && field.getWidth() > 0)
                html.print(" style=\"width:" + field.getWidth() + "em\"");
            html.print(">");
            if (field != null)
                html.print(field.getName());
            html.print("</th>");
        }
        html.print("</tr>");
    }

    /** Number of columns the master line takes. */
    public int getColumnCount() {
        int count = 0;
        for (RowCell cell : getCells())
            if (isShown(cell))
                count += cell.getColSpan();
        return count;
    }

    static boolean isShown(RowCell cell) {
        for (AbstractField field : cell.getFields())
            if (field.isVisible() && !field.isHidden())
                return true;
        return cell.getFields().isEmpty();
    }

    @Override
    public void outputRecord(HtmlWriter html, String rowId) {
        DataRow row = current();
        List<RowCell> shown = new ArrayList<>();
        for (RowCell cell : getCells())
            if (isShown(cell))
                shown.add(cell);
        html.print("<tr id=\"" + rowId + "\"" + recordAttributes(shown, row) + ">");
        StringBuilder hidden = new StringBuilder();
        for (RowCell cell : getCells()) {
            if (isShown(cell))
                outputCell(html, cell, row, "td");
            else
                for (AbstractField field : cell.getFields()) {
                    HtmlWriter item = new HtmlWriter();
                    field.outputInput(item, row, false);
                    hidden.append(item);
                }
        }
        // hidden fields carry their values in the row, in a cell that takes no column
        if (hidden.length() > 0)
            html.print("<td style=\"display:none\">" + hidden + "</td>");
        html.print("</tr>");
    }
}
