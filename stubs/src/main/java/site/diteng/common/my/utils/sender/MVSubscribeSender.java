// Stand-in for the platform's MVSubscribeSender: a message of a subscribed event to a user, stored in s_message.
package site.diteng.common.my.utils.sender;

public class MVSubscribeSender extends MVSender {

    public MVSubscribeSender(String userCode, String subject, String content) {
        super(userCode, subject, content);
    }

    public MVSubscribeSender(String userCode, String subject) {
        super(userCode, subject, "");
    }

    @Override
    protected int level() {
        return 1;
    }

    @Override
    public MVSubscribeSender append(Object text) {
        super.append(text);
        return this;
    }
}
