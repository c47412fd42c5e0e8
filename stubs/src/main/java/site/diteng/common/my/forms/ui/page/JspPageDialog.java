// Stand-in for the platform's JspPageDialog: a page opened to pick or edit records, laid out as the standard page.
package site.diteng.common.my.forms.ui.page;

import cn.cerc.mis.core.IForm;
import site.diteng.common.my.forms.ui.UICustomPage;

public class JspPageDialog extends UICustomPage {

    public JspPageDialog(IForm form) {
        super(form);
    }
}
