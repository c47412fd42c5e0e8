// Stand-in for the framework's row-number field: shows the record number of the row in its data set.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.UIComponent;

public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        this(owner, "序", 2);
    }

    public ItField(UIComponent owner, String name, int width) {
        super(owner, name, "_it_", width);
        setReadonly(true);
        setAlign("center");
    }

    @Override
    public String getString(DataRow row) {
        DataSet dataSet = row == null ? null : row.dataSet();
        if (dataSet == null && getSource() != null)
            dataSet = getSource().dataSet();
        return dataSet == null ? "" : String.valueOf(dataSet.recNo());
    }
}
