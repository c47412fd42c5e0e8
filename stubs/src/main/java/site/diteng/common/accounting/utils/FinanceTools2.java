// Stand-in for the platform's finance links: the page that makes the voucher of a document.
package site.diteng.common.accounting.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UrlRecord;

public class FinanceTools2 {

    public static UrlRecord FrmSourceRecordsUrl(String tb, String tbNo, Datetime dateFrom, Datetime dateTo) {
        UrlRecord url = new UrlRecord("FrmSourceRecords", Lang.as("生成会计凭证"));
        url.putParam("tb", tb);
        url.putParam("tbNo", tbNo);
        url.putParam("dateFrom", dateFrom.getDate());
        url.putParam("dateTo", dateTo.getDate());
        return url;
    }
}
