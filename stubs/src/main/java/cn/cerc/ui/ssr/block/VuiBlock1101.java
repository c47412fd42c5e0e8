// Stand-in for the framework's phone block 1101: a line with 1 slot(s).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock1101 extends VuiBlock {
    public VuiBlock1101(UIComponent owner) {
        super(owner);
    }

    public VuiBlock1101 slot0(ISupplierBlock supplier) {
        slot(0, supplier);
        return this;
    }

    @Override
    public VuiBlock1101 ratio(int... ratio) {
        super.ratio(ratio);
        return this;
    }
}
