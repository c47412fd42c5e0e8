// Stand-in for the platform's customer plugin that keeps an external ERP (U9) informed of make documents.
package site.diteng.common.api.u9;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;
import site.diteng.common.ord.entity.OrdBodyEntity;

public interface Plugin_SearchU9 extends Plugin {
    void syncToU9(IHandle handle, String tb, String tbNo, int status);

    void syncToU9OP(IHandle handle, String adNo, String alNo, int status);

    void syncToU9MKFinish(IHandle handle, String tbNo, OrdBodyEntity.MKFinishEnum finish);
}
