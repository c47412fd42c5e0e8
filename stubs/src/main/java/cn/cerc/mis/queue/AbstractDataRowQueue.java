// Stand-in for the platform's queue of DataRow messages: stores them in MariaDB; the consumer calls execute.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.queue.MessageConsumer;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageProps;

/** The queue is a Spring bean; its messages carry the sender's company and user, given back to execute. */
public abstract class AbstractDataRowQueue implements MessageConsumer {

    public abstract StateMessage execute(IHandle handle, DataRow data, MessageProps props);

    @Override
    public String getTopic() {
        return this.getClass().getSimpleName();
    }

    /** The message of this queue for the row, to be added to a MessageGroup. */
    public MessageData getToLocal(IHandle handle, DataRow data) {
        return new MessageData(handle, getTopic(), data.json());
    }

    /** Stores the message (in the caller's transaction, if any); the consumer runs it after commit. */
    public long pushToLocal(IHandle handle, DataRow data) {
        return getToLocal(handle, data).save(0, 0);
    }

    @Override
    public boolean consume(IHandle handle, String data, MessageProps props) {
        StateMessage result = execute(handle, new DataRow().setJson(data), props);
        return result != null && result.isOk();
    }
}
