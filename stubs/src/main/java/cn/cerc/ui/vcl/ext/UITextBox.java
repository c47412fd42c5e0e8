// Stand-in for the framework's text box: an <input> with name, type and value.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIInput;

public class UITextBox extends UIInput {
    public UITextBox() {
        this(null);
    }

    public UITextBox(UIComponent owner) {
        super(owner);
    }

    public UITextBox setType(String type) {
        setInputType(type);
        return this;
    }

    @Override
    public UITextBox setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public UITextBox setValue(String value) {
        super.setValue(value);
        return this;
    }
}
