// Stand-in for the platform's helpers of page templates: the link that opens a document from its number.
package site.diteng.common.admin.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;

public class SsrTemplateUtils {

    /** A link to the document whose number is in the field (its form is TFrmTran + the type of the number). */
    public static String getTBlinkField(DataRow row, String tbNoField) {
        String tbNo = row.getString(tbNoField);
        if (Utils.isEmpty(tbNo) || tbNo.length() < 2)
            return tbNo;
        return String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\" target=\"_blank\">%s</a>", tbNo.substring(0, 2),
                tbNo, tbNo);
    }

    /** As getTBlinkField, with the line number of the field itField shown after the number. */
    public static String getTBlinkField(DataRow row, String tbNoField, String itField) {
        String tbNo = row.getString(tbNoField);
        if (Utils.isEmpty(tbNo) || tbNo.length() < 2)
            return tbNo;
        String it = row.getString(itField);
        return String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\" target=\"_blank\">%s-%s</a>", tbNo.substring(0, 2),
                tbNo, tbNo, it);
    }
}
