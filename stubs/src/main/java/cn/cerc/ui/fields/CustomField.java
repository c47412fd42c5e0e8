// Stand-in for the framework's custom field: a column without a field code whose cell createText writes.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, null, width);
    }

    public CustomField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public CustomField(UIComponent owner, String name) {
        super(owner, name, null, 0);
    }
}
