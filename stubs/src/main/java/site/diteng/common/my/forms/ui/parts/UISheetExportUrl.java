// Stand-in for the platform's side-bar sheet UISheetExportUrl: lines and links under a caption.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIComponent owner) {
        super(owner);
    }

    @Override
    protected String defaultCaption() {
        return "数据导出";
    }
}
