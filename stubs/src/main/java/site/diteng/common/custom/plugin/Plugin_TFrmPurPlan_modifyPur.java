// Stand-in for the platform's customer plugin of the purchase plan page: adds grid columns and footer buttons.
package site.diteng.common.custom.plugin;

import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

public interface Plugin_TFrmPurPlan_modifyPur extends Plugin {
    void modifyPur_attachGrid(DataGrid grid, boolean phone, List<AbstractField> items);

    void modifyPur_attachFooter(IForm form, UIComponent footer, DataSet dataOut);
}
