// Stand-in for the framework's phone block 2201: a line with 2 slot(s).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock2201 extends VuiBlock {
    public VuiBlock2201(UIComponent owner) {
        super(owner);
    }

    public VuiBlock2201 slot0(ISupplierBlock supplier) {
        slot(0, supplier);
        return this;
    }

    public VuiBlock2201 slot1(ISupplierBlock supplier) {
        slot(1, supplier);
        return this;
    }

    @Override
    public VuiBlock2201 ratio(int... ratio) {
        super.ratio(ratio);
        return this;
    }
}
