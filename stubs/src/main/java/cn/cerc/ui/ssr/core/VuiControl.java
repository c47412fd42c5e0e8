// Stand-in for the framework's configurable control: a component that can also be made as a Spring bean.
package cn.cerc.ui.ssr.core;

import cn.cerc.ui.core.UIComponent;

public class VuiControl extends UIComponent {
    public VuiControl() {
        super();
    }

    public VuiControl(UIComponent owner) {
        super(owner);
    }
}
