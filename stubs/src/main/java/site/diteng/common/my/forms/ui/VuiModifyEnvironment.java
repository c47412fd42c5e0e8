// Stand-in for the platform's configurable modify page of a form (page code FormName.modify).
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IForm;

public class VuiModifyEnvironment extends VuiPageEnvironment {

    public VuiModifyEnvironment(IForm form) {
        super(form, "modify");
    }
}
