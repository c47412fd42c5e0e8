// Stand-in for the platform's side-bar sheet UISheetCard: lines and links under a caption.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

public class UISheetCard extends UISheet {

    public UISheetCard(UIComponent owner) {
        super(owner);
    }

    @Override
    protected String defaultCaption() {
        return "";
    }
}
