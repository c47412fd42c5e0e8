// Stand-in for the platform's newer document-number field of a list: as TBNoField.
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;

public class TBNoFieldNew extends TBNoField {

    public TBNoFieldNew(UIComponent owner, String name, String field, String statusField) {
        super(owner, name, field, statusField);
    }
}
