// Stand-in for the platform's page help: the help sheet of a page on its side bar.
package site.diteng.common.my.forms.ui.mvc;

import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

public class PageHelp {

    /** The help sheet of the side bar, captioned for the page (its code, e.g. FrmName.method). */
    public static UISheetHelp get(UIToolbar toolbar, String pageCode) {
        UISheetHelp help = toolbar.getSheetHelp();
        help.getItems().setCssProperty("data-page", pageCode);
        return help;
    }
}
