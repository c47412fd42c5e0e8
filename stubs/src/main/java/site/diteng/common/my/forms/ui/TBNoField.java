// Stand-in for the platform's document-number field of a list: the number as a link, marked with the document's status.
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class TBNoField extends TBLinkField {
    private final String statusField;

    public TBNoField(UIComponent owner, String name, String field, String statusField) {
        super(owner, name, field);
        this.statusField = statusField;
    }

    public String getStatusField() {
        return statusField;
    }

    /** The status text: 0 draft, 1 final, 2 in approval, -1 void. */
    public static String getStatusText(int status) {
        return switch (status) {
        case 0 -> "草稿";
        case 1 -> "生效";
        case 2 -> "签核中";
        case 3 -> "已结案";
        case -1 -> "作废";
        default -> String.valueOf(status);
        };
    }

    @Override
    public void outputText(HtmlWriter html, DataRow row) {
        super.outputText(html, row);
        if (row != null && statusField != null && row.exists(statusField)) {
            int status = row.getInt(statusField);
            String color = status == 1 ? "#2e7d32" : status == -1 ? "#999" : status == 2 ? "#e65100" : "#1565c0";
            html.print(" <span style=\"color:" + color + ";font-size:12px\">(" + getStatusText(status) + ")</span>");
        }
    }
}
