// Stand-in for the platform's part name field: shows the row's part name and spec ("name,spec"), or the part code when the row has no name.
package site.diteng.common.pdm.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class DescSpecField extends AbstractField {
    private String descField = "Desc_";
    private String specField = "Spec_";

    public DescSpecField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    public DescSpecField setDescField(String descField) {
        this.descField = descField;
        return this;
    }

    public DescSpecField setSpecField(String specField) {
        this.specField = specField;
        return this;
    }

    @Override
    public String getText(DataRow row) {
        if (row == null || Utils.isEmpty(row.getString(descField)))
            return getString(row);
        String spec = row.getString(specField);
        return Utils.isEmpty(spec) ? row.getString(descField) : row.getString(descField) + "," + spec;
    }
}
