// Stand-in for the platform's properties of a queued message (its id and group), handed to the queue with it.
package cn.cerc.db.queue;

public class MessageProps {
    private final long messageId;
    private final long groupId;

    public MessageProps(long messageId, long groupId) {
        this.messageId = messageId;
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        return "message " + messageId + (groupId == 0 ? "" : " of group " + groupId);
    }
}
