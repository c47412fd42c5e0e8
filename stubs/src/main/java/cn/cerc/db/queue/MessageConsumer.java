// Stand-in machinery of the platform's queues: a queue bean that the consumer thread hands its stored messages to.
package cn.cerc.db.queue;

import cn.cerc.db.core.IHandle;

public interface MessageConsumer {
    /** The name stored with the queue's messages; the consumer finds the queue bean by it. */
    String getTopic();

    /** Runs one stored message for the sender's handle; true when it went well. */
    boolean consume(IHandle handle, String data, MessageProps props);
}
