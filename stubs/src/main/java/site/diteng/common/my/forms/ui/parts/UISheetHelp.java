// Stand-in for the platform's side-bar sheet UISheetHelp: lines and links under a caption.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

public class UISheetHelp extends UISheet {

    public UISheetHelp(UIComponent owner) {
        super(owner);
    }

    @Override
    protected String defaultCaption() {
        return "帮助信息";
    }
}
