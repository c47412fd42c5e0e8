// Stand-in for the framework's phone line: on phones a record is a block of such lines, each showing some grid fields.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ExpendField;

public class PhoneLine {
    private final List<AbstractField> items = new ArrayList<>();
    private boolean table;
    private ExpendField expender;

    /** Adds the fields in order; a field that the page did not make (null) is left out. */
    public PhoneLine addItem(AbstractField... fields) {
        for (AbstractField field : fields)
            if (field != null)
                items.add(field);
        return this;
    }

    public List<AbstractField> getItems() {
        return items;
    }

    public boolean isTable() {
        return table;
    }

    /** Shows the items as titled cells of a table row (else run together in one line). */
    public PhoneLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    public ExpendField getExpender() {
        return expender;
    }

    /** The line starts hidden and the expend field of the record shows it. */
    public PhoneLine setExpender(ExpendField expender) {
        this.expender = expender;
        return this;
    }

    public void output(HtmlWriter html, DataRow row, int recNo) {
        String attrs = "";
        if (expender != null)
            attrs = " class=\"" + expender.getHiddenClass(recNo) + "\" style=\"display:none\"";
        if (table) {
            html.print("<table class=\"phone-line\"" + attrs + "><tr>");
            for (AbstractField field : items) {
                if (!field.isVisible())
                    continue;
                html.print("<td>");
                String title = field.getShortName();
                if (title != null && !title.isEmpty())
                    html.print("<span class=\"title\">" + title + "：</span>");
                field.outputCell(html, row);
                html.print("</td>");
            }
            html.print("</tr></table>");
        } else {
            html.print("<div class=\"phone-line\"" + attrs + ">");
            boolean first = true;
            for (AbstractField field : items) {
                if (!field.isVisible())
                    continue;
                if (!first)
                    html.print(" ");
                field.outputCell(html, row);
                first = false;
            }
            html.print("</div>");
        }
    }
}
