// Stand-in for the framework's expend field: a link that shows or hides the record's expender row / phone lines.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ExpendField extends AbstractField {

    public ExpendField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public ExpendField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setReadonly(true);
        setAlign("center");
    }

    /** Class of the elements this field toggles for a record. */
    public String getHiddenClass(int recNo) {
        return "expend_" + getId() + "_" + recNo;
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row) {
        DataSet dataSet = row == null ? null : row.dataSet();
        int recNo = dataSet == null ? 0 : dataSet.recNo();
        String script = "var r=document.getElementById('tr" + recNo + "_expender');if(r)r.style.display=r.style.display=='none'?'':'none';"
                + "document.querySelectorAll('." + getHiddenClass(recNo)
                + "').forEach(function(e){e.style.display=e.style.display=='none'?'':'none';});return false;";
        html.print("<a href=\"#\" onclick=\"" + escape(script) + "\">" + escape(getName()) + "</a>");
    }
}
