// Stand-in for the platform's make plan entry: queues the creation or removal of make plans for order lines.
package site.diteng.common.make.service;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface CallCreateMakePlan {
    void create(IHandle handle, DataSet data);

    void deleteMakePlan(IHandle handle, DataSet data);
}
