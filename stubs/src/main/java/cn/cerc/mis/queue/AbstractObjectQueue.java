// Stand-in for the platform's queue of message objects: stores them in MariaDB; the consumer calls execute.
package cn.cerc.mis.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageConsumer;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageProps;

/** The queue is a Spring bean; its messages carry the sender's company and user, given back to execute. */
public abstract class AbstractObjectQueue<T extends CustomMessageData> implements MessageConsumer {

    public abstract Class<T> getClazz();

    public abstract boolean execute(IHandle handle, T data, MessageProps props);

    @Override
    public String getTopic() {
        return this.getClass().getSimpleName();
    }

    /** The message of this queue for the data, to be added to a MessageGroup; refuses data that is not valid. */
    public MessageData getToLocal(IHandle handle, T data) {
        if (!data.validate())
            throw new IllegalArgumentException(getTopic() + ": invalid message data " + MessageCodec.toJson(data));
        return new MessageData(handle, getTopic(), MessageCodec.toJson(data));
    }

    /** Stores the message (in the caller's transaction, if any); the consumer runs it after commit. */
    public long appendToLocal(IHandle handle, T data) {
        return getToLocal(handle, data).save(0, 0);
    }

    @Override
    public boolean consume(IHandle handle, String data, MessageProps props) {
        return execute(handle, MessageCodec.fromJson(data, getClazz(), this), props);
    }
}
