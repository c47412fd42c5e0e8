// Stand-in for the platform's UIPageWelcome: a full-screen page (scan stations): the content alone, without menus or side sheets.
package site.diteng.common.my.forms.ui.page;

import cn.cerc.mis.core.IForm;
import site.diteng.common.my.forms.ui.UICustomPage;

public class UIPageWelcome extends UICustomPage {

    public UIPageWelcome(IForm form) {
        super(form);
        getHeader().setVisible(false);
        getToolBar().setVisible(false);
    }
}
