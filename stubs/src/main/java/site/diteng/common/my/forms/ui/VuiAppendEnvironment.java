// Stand-in for the platform's configurable append page of a form (page code FormName.append).
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IForm;

public class VuiAppendEnvironment extends VuiPageEnvironment {

    public VuiAppendEnvironment(IForm form) {
        super(form, "append");
    }
}
