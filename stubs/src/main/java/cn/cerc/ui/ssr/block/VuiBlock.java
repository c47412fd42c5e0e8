// Stand-in for the framework's phone block: a line of a chunk record with numbered slots.
package cn.cerc.ui.ssr.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.editor.ISsrBoard;

public abstract class VuiBlock extends UIComponent implements ISsrBoard, IDataRowSource {
    private final List<SsrBlock> slots = new ArrayList<>();
    private final Map<String, SsrBlock> blocks = new LinkedHashMap<>();
    private int[] ratio;

    public VuiBlock(UIComponent owner) {
        super(owner);
    }

    protected void slot(int index, ISupplierBlock supplier) {
        SsrBlock block = supplier.request(this);
        while (slots.size() <= index)
            slots.add(null);
        slots.set(index, block);
    }

    /** Puts the item in the next free slot. */
    public SsrBlock addBlock(ISupplierBlock supplier) {
        int index = slots.size();
        slot(index, supplier);
        return slots.get(index);
    }

    @Override
    public ISsrBoard addBlock(String id, SsrBlock block) {
        blocks.put(id, block);
        return this;
    }

    /** The relative widths of the slots. */
    public VuiBlock ratio(int... ratio) {
        this.ratio = ratio;
        return this;
    }

    @Override
    public DataRow current() {
        IDataRowSource source = ownerSource();
        return source == null ? null : source.current();
    }

    @Override
    public DataSet dataSet() {
        IDataRowSource source = ownerSource();
        return source == null ? null : source.dataSet();
    }

    private IDataRowSource ownerSource() {
        UIComponent item = getOwner();
        while (item != null) {
            if (item instanceof IDataRowSource source)
                return source;
            item = item.getOwner();
        }
        return null;
    }

    /** Writes the block for the current record of the chunk. */
    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"vui-block " + getClass().getSimpleName() + "\" style=\"display:flex\">");
        for (int i = 0; i < slots.size(); i++) {
            SsrBlock block = slots.get(i);
            if (block == null)
                continue;
            int flex = ratio != null && i < ratio.length ? ratio[i] : 1;
            html.print("<div class=\"slot" + i + "\" style=\"flex:" + flex + (flex == 0 ? " 0 auto" : "") + "\">");
            html.print(block.html());
            html.print("</div>");
        }
        html.print("</div>");
    }
}
