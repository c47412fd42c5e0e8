// Stand-in for the framework's group box: a bordered <fieldset> around its children.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;

public class UIGroupBox extends UIComponent {
    public UIGroupBox() {
        this(null);
    }

    public UIGroupBox(UIComponent owner) {
        super(owner);
        setRootLabel("fieldset");
    }
}
