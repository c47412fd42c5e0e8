// Stand-in for the platform's warehouse control mode of a company: no control, warehouse taken from the document head, or from each body line (company option WHControl: 0, 1, 2).
package site.diteng.common.stock.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.services.options.CorpOption;

public enum TWHControl {
    whcNone, whcHead, whcBody;

    public static TWHControl getWHControl(IHandle handle) {
        int value = Utils.strToIntDef(CorpOption.read(handle, "WHControl", "0"), 0);
        return value >= 0 && value < values().length ? values()[value] : whcNone;
    }
}
