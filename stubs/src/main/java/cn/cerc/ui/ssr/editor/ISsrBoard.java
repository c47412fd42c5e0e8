// Stand-in for the framework's board: what holds blocks by id (a grid, a form, a chunk block).
package cn.cerc.ui.ssr.editor;

import cn.cerc.ui.ssr.core.SsrBlock;

public interface ISsrBoard {
    ISsrBoard addBlock(String id, SsrBlock block);
}
