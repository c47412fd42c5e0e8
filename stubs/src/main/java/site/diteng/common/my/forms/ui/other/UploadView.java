// Stand-in for the platform's upload form: a multipart form with a title, file fields and buttons.
package site.diteng.common.my.forms.ui.other;

import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;

public class UploadView extends UIFormHorizontal {

    public UploadView(UIComponent owner) {
        super(owner);
        setEnctype("multipart/form-data");
    }
}
