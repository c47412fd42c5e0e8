// Stand-in for the platform's report stencil: writes the HTML of a report message from its data.
package site.diteng.common.admin.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;

public abstract class AbstractStencil {
    private DataSet dataSet = new DataSet();

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public abstract void output(HtmlWriter html);
}
