// Stand-in for the platform's side-bar sheet UISheetUrl: lines and links under a caption.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

public class UISheetUrl extends UISheet {

    public UISheetUrl(UIComponent owner) {
        super(owner);
    }

    @Override
    protected String defaultCaption() {
        return "相关操作";
    }
}
