// Stand-in for the framework's configurable grid: a <table> whose columns are style fields (head./body. blocks).
package cn.cerc.ui.ssr.grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.editor.ISsrBoard;

public class VuiGrid extends UIComponent implements ISsrBoard, IDataRowSource {
    private DataSet dataSet;
    private final Map<String, SsrBlock> blocks = new LinkedHashMap<>();
    private String templateId;
    private boolean strict = true;

    public VuiGrid(UIComponent owner) {
        super(owner);
        setRootLabel("table");
        setCssClass("dbgrid");
    }

    @Override
    public DataSet dataSet() {
        return dataSet;
    }

    public VuiGrid dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public DataRow current() {
        return dataSet == null ? null : dataSet.current();
    }

    @Override
    public boolean isReadonly() {
        return true;
    }

    public VuiGrid templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    public VuiGrid strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    /** The saved layout of the template; the default layout is used here. */
    public VuiGrid loadConfig(IHandle handle) {
        return this;
    }

    public SsrGridStyleDefault defaultStyle() {
        return new SsrGridStyleDefault();
    }

    @Override
    public ISsrBoard addBlock(String id, SsrBlock block) {
        if (block.dataSource() == null)
            block.dataSource(this);
        blocks.put(id, block);
        return this;
    }

    /** Adds a column; returns its cell block. */
    public SsrBlock addBlock(ISupplierBlock supplier) {
        return supplier.request(this);
    }

    /** The blocks of the grid (heads and cells). */
    public List<SsrBlock> template() {
        return new ArrayList<>(blocks.values());
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible() || dataSet == null)
            return;
        int saveRecNo = dataSet.recNo();
        beginOutput(html);
        html.print("<tr>");
        for (Map.Entry<String, SsrBlock> item : blocks.entrySet())
            if (item.getKey().startsWith("head."))
                html.print(item.getValue().html());
        html.print("</tr>");
        for (int recNo = 1; recNo <= dataSet.size(); recNo++) {
            dataSet.setRecNo(recNo);
            html.print("<tr id=\"tr" + recNo + "\">");
            for (Map.Entry<String, SsrBlock> item : blocks.entrySet())
                if (item.getKey().startsWith("body."))
                    html.print(item.getValue().html());
            html.print("</tr>");
        }
        endOutput(html);
        if (saveRecNo > 0 && saveRecNo <= dataSet.size())
            dataSet.setRecNo(saveRecNo);
        else
            dataSet.first();
    }
}
