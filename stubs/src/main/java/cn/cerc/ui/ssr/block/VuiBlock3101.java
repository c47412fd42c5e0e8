// Stand-in for the framework's phone block 3101: a line with 3 slot(s).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock3101 extends VuiBlock {
    public VuiBlock3101(UIComponent owner) {
        super(owner);
    }

    public VuiBlock3101 slot0(ISupplierBlock supplier) {
        slot(0, supplier);
        return this;
    }

    public VuiBlock3101 slot1(ISupplierBlock supplier) {
        slot(1, supplier);
        return this;
    }

    public VuiBlock3101 slot2(ISupplierBlock supplier) {
        slot(2, supplier);
        return this;
    }

    @Override
    public VuiBlock3101 ratio(int... ratio) {
        super.ratio(ratio);
        return this;
    }
}
