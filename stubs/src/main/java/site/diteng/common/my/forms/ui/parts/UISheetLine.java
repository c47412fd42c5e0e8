// Stand-in for the platform's side-bar sheet UISheetLine: lines and links under a caption.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

public class UISheetLine extends UISheet {

    public UISheetLine(UIComponent owner) {
        super(owner);
    }

    @Override
    protected String defaultCaption() {
        return "";
    }
}
