// Stand-in for the platform's queued message to a user: stored in s_message like the senders' messages.
package site.diteng.common.my.queue.data;

import cn.cerc.db.core.IHandle;
import site.diteng.common.my.utils.sender.MVDefaultSender;

public class MessageQueue {
    private final MVDefaultSender sender;

    public MessageQueue(String userCode, String subject) {
        this.sender = new MVDefaultSender(userCode, subject, "");
    }

    public MessageQueue(String userCode, String subject, String content) {
        this.sender = new MVDefaultSender(userCode, subject, content);
    }

    public MessageQueue setCorpNo(String corpNo) {
        sender.setCorpNo(corpNo);
        return this;
    }

    public MessageQueue append(Object text) {
        sender.append(text);
        return this;
    }

    public long send(IHandle handle) {
        return sender.send(handle);
    }
}
