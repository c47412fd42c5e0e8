// Stand-in for the framework's block supplier: something that puts its block(s) on a board (grid, form, chunk block).
package cn.cerc.ui.ssr.core;

import cn.cerc.ui.ssr.editor.ISsrBoard;

public interface ISupplierBlock {
    /** Registers the blocks on the board and returns the main one. */
    SsrBlock request(ISsrBoard owner);

    SsrBlock block();
}
