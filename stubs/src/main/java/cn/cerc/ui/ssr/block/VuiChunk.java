// Stand-in for the framework's phone chunk: for each record of its data set, its blocks as a <div>.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.grid.MutiPage;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.core.UIComponent;

public class VuiChunk extends UIComponent implements IDataRowSource {
    private DataSet dataSet;
    private boolean strict = true;
    private String templateId;
    private MutiPage pages;

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    @Override
    public DataSet dataSet() {
        return dataSet;
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public DataRow current() {
        return dataSet == null ? null : dataSet.current();
    }

    public boolean strict() {
        return strict;
    }

    public VuiChunk strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public VuiChunk templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    public MutiPage getPages() {
        return pages;
    }

    /** Shows the records page by page. */
    public VuiChunk setPage(MutiPage pages) {
        this.pages = pages;
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible() || dataSet == null)
            return;
        int saveRecNo = dataSet.recNo();
        html.print("<div class=\"vui-chunk\" id=\"" + escape(getId()) + "\">");
        int begin = 1;
        int end = dataSet.size();
        if (pages != null) {
            if (getOrigin() instanceof IForm form)
                pages.setRequest(form.getRequest());
            pages.setRecordCount(dataSet.size());
            begin = pages.getBegin();
            end = pages.getEnd();
        }
        for (int recNo = begin; recNo <= end; recNo++) {
            dataSet.setRecNo(recNo);
            html.print("<div class=\"vui-record\" id=\"rec" + recNo + "\">");
            outputChildren(html);
            html.print("</div>");
        }
        html.print("</div>");
        if (pages != null)
            pages.outputLinks(html);
        if (saveRecNo > 0 && saveRecNo <= dataSet.size())
            dataSet.setRecNo(saveRecNo);
        else
            dataSet.first();
    }
}
