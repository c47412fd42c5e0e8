// Stand-in for the platform's customer plugin of QC: may change the check type of a part.
package site.diteng.common.custom.plugin;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;
import site.diteng.common.make.entity.QCType;

public interface Plugin_SvrTranQC extends Plugin {
    QCType getStanderdQCType_partInfoQCType(IHandle handle, String partCode, QCType type);
}
