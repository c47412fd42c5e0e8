// Stand-in for the platform's customer plugin of QC on receipts: may leave a part out of inspection.
package site.diteng.common.custom.plugin;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;

public interface Plugin_SvrTranQC_handleAB extends Plugin {
    boolean filterDetail(IHandle handle, String partCode);
}
