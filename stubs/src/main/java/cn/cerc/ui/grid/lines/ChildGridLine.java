// Stand-in for the framework's child grid line: an extra row under each record (e.g. a remark spanning the columns).
package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.RowCell;

public class ChildGridLine extends AbstractGridLine {

    public ChildGridLine(UIComponent owner) {
        super(owner);
    }

    @Override
    public void outputRecord(HtmlWriter html, String rowId) {
        if (!isVisible())
            return;
        html.print("<tr id=\"" + rowId + "\"" + recordAttributes(getCells(), current()) + ">");
        for (RowCell cell : getCells())
            outputCell(html, cell, current(), "td");
        html.print("</tr>");
    }
}
