// Stand-in for the platform's supplier field: holds a supplier code and shows the supplier's name.
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.config.DialogConfig;

public class SupField extends UserField {

    public SupField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, nameField);
    }

    @Override
    protected String dialogName() {
        return DialogConfig.showSupDialog();
    }
}
