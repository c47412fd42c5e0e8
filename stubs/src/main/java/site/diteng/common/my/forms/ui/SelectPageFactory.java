// Stand-in for the platform's product picker factory: the picker of a document form's select page.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IForm;

public class SelectPageFactory {

    /** pageCode: the form's select screen (FormName.selectProduct), to which the picker posts. */
    public static SelectPage get(IForm form, String pageCode) {
        return new SelectPage(form, pageCode);
    }
}
