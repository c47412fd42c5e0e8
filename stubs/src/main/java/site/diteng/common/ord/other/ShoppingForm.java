// Stand-in for the platform's shopping cart receiver: a document form that takes the cart's parts as lines, and its page that picks the parts.
package site.diteng.common.ord.other;

import java.io.IOException;
import java.util.List;

import cn.cerc.mis.core.IPage;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.my.forms.ui.page.JspPageDialog;

public interface ShoppingForm {
    void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException;

    /** The page that picks parts for the document; a form without one does not take parts this way. */
    default IPage selectProduct() throws TBNotSupportException {
        throw new TBNotSupportException(getClass().getSimpleName() + " 不支持选择商品");
    }
}
