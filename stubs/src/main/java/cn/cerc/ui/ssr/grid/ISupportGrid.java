// Stand-in for the framework's grid column: a block supplier with a title, a field and a width.
package cn.cerc.ui.ssr.grid;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public interface ISupportGrid extends ISupplierBlock {
    String title();

    ISupportGrid title(String title);

    String field();

    ISupportGrid field(String field);

    int width();

    ISupportGrid width(int width);
}
