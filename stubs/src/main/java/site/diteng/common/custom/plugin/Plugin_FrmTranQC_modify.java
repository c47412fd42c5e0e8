// Stand-in for the platform's customer plugin of the QC register page: adds links to its menu.
package site.diteng.common.custom.plugin;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.ui.core.UIComponent;

public interface Plugin_FrmTranQC_modify extends Plugin {
    void modify_attachUrl(DataSet dataOut, String pageCode, UIComponent section, String cwCode);
}
