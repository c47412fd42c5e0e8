// Stand-in for the framework's data grid: a <table> with a header row and one row (per line) for each record.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.grid.lines.ChildGridLine;
import cn.cerc.ui.grid.lines.MasterGridLine;
import cn.cerc.ui.vcl.UIDiv;

public class DataGrid extends UIComponent implements IDataRowSource {
    private DataSet dataSet;
    private final List<AbstractGridLine> lines = new ArrayList<>();
    private final List<PhoneLine> phoneLines = new ArrayList<>();
    private MutiPage pages = new MutiPage();
    private Consumer<AbstractGridLine> beforeOutput;
    private UIComponent customHead;
    private UIDiv expender;
    private boolean readonly = true;
    private final boolean ready;

    public DataGrid(UIComponent owner) {
        super(owner);
        setRootLabel("table");
        setCssClass("dbgrid");
        lines.add(new MasterGridLine(this));
        ready = true;
    }

    /** Fields made with the grid as owner go into the master line. */
    @Override
    public UIComponent addComponent(UIComponent child) {
        if (ready && child instanceof AbstractField field) {
            field.setOwner(getMasterLine());
            return this;
        }
        return super.addComponent(child);
    }

    @Override
    public DataSet dataSet() {
        return dataSet;
    }

    public DataGrid dataSet(DataSet dataSet) {
        return setDataSet(dataSet);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public DataRow current() {
        return dataSet == null ? null : dataSet.current();
    }

    @Override
    public boolean isReadonly() {
        return readonly;
    }

    public DataGrid setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public MasterGridLine getMasterLine() {
        return (MasterGridLine) lines.get(0);
    }

    /** Line index (0 is the master line); missing lines are created. */
    public AbstractGridLine getLine(int index) {
        while (lines.size() <= index)
            lines.add(new ChildGridLine(this));
        return lines.get(index);
    }

    public List<AbstractGridLine> getLines() {
        return lines;
    }

    /** A line of the phone layout; when any exists the grid writes each record as a block of them. */
    public PhoneLine addLine() {
        PhoneLine line = new PhoneLine();
        phoneLines.add(line);
        return line;
    }

    public List<PhoneLine> getPhoneLines() {
        return phoneLines;
    }

    /** Fields shown in a hidden row under each record that an ExpendField opens. */
    public UIComponent getExpender() {
        if (expender == null) {
            // the expender's fields read the grid's row through this holder
            expender = new UIDiv(new ExpenderHolder(this));
        }
        return expender;
    }

    public MutiPage getPages() {
        return pages;
    }

    public DataGrid setPage(MutiPage pages) {
        this.pages = pages;
        return this;
    }

    /** Called before each extra line (index 1 and up) of every record is written, e.g. to hide it. */
    public DataGrid setBeforeOutput(Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    public UIComponent getCustomHead() {
        return customHead;
    }

    /** Replaces the header row with what the component writes. */
    public DataGrid setCustomHead(UIComponent customHead) {
        this.customHead = customHead;
        return this;
    }

    @Override
    public DataGrid setId(String id) {
        super.setId(id);
        return this;
    }

    protected void outputHead(HtmlWriter html) {
        if (customHead != null)
            customHead.output(html);
        else
            getMasterLine().outputHead(html);
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible() || dataSet == null)
            return;
        Object origin = getOrigin();
        if (origin instanceof IForm form)
            pages.setRequest(form.getRequest());
        pages.setRecordCount(dataSet.size());
        int saveRecNo = dataSet.recNo();
        if (!phoneLines.isEmpty()) {
            html.print("<div class=\"phone-grid\" id=\"" + escape(getId()) + "\">");
            for (int recNo = pages.getBegin(); recNo <= pages.getEnd(); recNo++) {
                dataSet.setRecNo(recNo);
                html.print("<div class=\"phone-record\" id=\"tr" + recNo + "\""
                        + AbstractGridLine.recordAttributes(getMasterLine().getCells(), dataSet.current()) + ">");
                for (PhoneLine line : phoneLines)
                    line.output(html, dataSet.current(), recNo);
                html.print("</div>");
            }
            html.print("</div>");
        } else {
            beginOutput(html);
            outputHead(html);
            int columns = Math.max(1, getMasterLine().getColumnCount());
            for (int recNo = pages.getBegin(); recNo <= pages.getEnd(); recNo++) {
                dataSet.setRecNo(recNo);
                getMasterLine().outputRecord(html, "tr" + recNo);
                for (int i = 1; i < lines.size(); i++) {
                    AbstractGridLine line = lines.get(i);
                    line.setVisible(true);
                    if (beforeOutput != null)
                        beforeOutput.accept(line);
                    line.outputRecord(html, "tr" + recNo + "_" + i);
                }
                if (expender != null && !expender.getComponents().isEmpty()) {
                    html.print("<tr id=\"tr" + recNo + "_expender\" style=\"display:none\"><td colspan=\"" + columns
                            + "\">");
                    for (UIComponent item : expender.getComponents())
                        if (item instanceof AbstractField field && field.isVisible()) {
                            html.print("<span class=\"expender-item\">" + field.getName() + "：");
                            field.outputCell(html, dataSet.current());
                            html.print("</span> ");
                        }
                    html.print("</td></tr>");
                }
            }
            endOutput(html);
        }
        pages.outputLinks(html);
        if (saveRecNo > 0 && saveRecNo <= dataSet.size())
            dataSet.setRecNo(saveRecNo);
        else
            dataSet.first();
    }

    /** Keeps the expender's fields bound to the grid's current record. */
    private static class ExpenderHolder extends UIComponent implements IDataRowSource {
        private final DataGrid grid;

        ExpenderHolder(DataGrid grid) {
            this.grid = grid;
        }

        @Override
        public DataRow current() {
            return grid.current();
        }

        @Override
        public DataSet dataSet() {
            return grid.dataSet();
        }

        @Override
        public boolean isReadonly() {
            return grid.isReadonly();
        }

        @Override
        public Object getOrigin() {
            return grid.getOrigin();
        }
    }
}
