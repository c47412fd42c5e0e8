// Stand-in for the platform's automatic MRP entry: the message group that runs MRP for a make order.
package site.diteng.common.make.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageGroup;

public interface CallMakePlanAutoMRP {
    MessageGroup autoMRP(IHandle handle, DataRow headIn);
}
