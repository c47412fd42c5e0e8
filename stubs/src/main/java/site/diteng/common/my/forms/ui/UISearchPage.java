// Stand-in for the platform's search page: the standard page whose content is a search form over result grids.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IForm;

public class UISearchPage extends UICustomPage {

    public UISearchPage(IForm form) {
        super(form);
    }
}
