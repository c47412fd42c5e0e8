// Stand-in for the platform's dialog form: a form kept hidden until the page's script shows it (displaySwitchID).
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

public class UIDialogForm extends UIFormVertical {

    public UIDialogForm(UIComponent owner) {
        super(owner);
        setCssClass("dialog-form");
        setCssStyle("display:none");
    }

    @Override
    public UIDialogForm setId(String id) {
        super.setId(id);
        return this;
    }
}
