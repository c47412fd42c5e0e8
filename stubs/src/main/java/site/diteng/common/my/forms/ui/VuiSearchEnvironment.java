// Stand-in for the platform's configurable search page of a form (page code FormName.execute).
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IForm;

public class VuiSearchEnvironment extends VuiPageEnvironment {

    public VuiSearchEnvironment(IForm form) {
        super(form, "execute");
    }
}
