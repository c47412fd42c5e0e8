// Stand-in for the platform's unnamed message group: its items are stored and run together when it starts.
package cn.cerc.db.queue.rabbitmq;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageGroup;

public class SimpleGroup extends MessageGroup {
    public SimpleGroup(IHandle handle) {
        super(handle, "");
    }
}
