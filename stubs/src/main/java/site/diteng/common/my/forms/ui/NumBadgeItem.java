// Stand-in for the platform's link with a number badge: the link to a document's attachments with their count.
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.IHandle;
import cn.cerc.ui.core.UrlRecord;
import site.diteng.common.my.services.MyOss;

public class NumBadgeItem extends UrlRecord {
    private final int num;

    /** The badge of the files attached to the document tbNo. */
    public NumBadgeItem(IHandle handle, String tbNo) {
        this.num = new MyOss(handle).getFileLinkList(tbNo).size();
        setId("annexNum");
    }

    public NumBadgeItem(String id, int num) {
        this.num = num;
        setId(id);
    }

    public int getNum() {
        return num;
    }

    /** Shows the count beside the link once the page has loaded; the item itself is returned. */
    public NumBadgeItem addScriptCode(UICustomPage page) {
        String id = getId();
        int count = num;
        page.addScriptCode(html -> html.print(String.format(
                "var badge = document.getElementById('%s'); if (badge) badge.insertAdjacentHTML('beforeend',"
                        + " ' <sup style=\"background:#e53935;color:#fff;border-radius:8px;padding:0 5px\">%s</sup>');",
                id, count)));
        return this;
    }

    /** The link named name to site (with tbNo) with the count of the document's attachments. */
    public static NumBadgeItem get(UICustomPage page, String name, String site, String tbNo) {
        NumBadgeItem item = new NumBadgeItem(page.getForm(), tbNo);
        item.setSite(site).putParam("tbNo", tbNo);
        item.setName(name);
        return item.addScriptCode(page);
    }
}
