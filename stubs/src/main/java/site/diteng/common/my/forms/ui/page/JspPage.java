// Stand-in for the platform's JspPage: the standard page, as the older forms name it.
package site.diteng.common.my.forms.ui.page;

import cn.cerc.mis.core.IForm;
import site.diteng.common.my.forms.ui.UICustomPage;

public class JspPage extends UICustomPage {

    public JspPage(IForm form) {
        super(form);
    }
}
