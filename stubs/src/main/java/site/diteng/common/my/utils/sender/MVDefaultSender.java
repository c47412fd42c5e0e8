// Stand-in for the platform's MVDefaultSender: a plain message to a user, stored in s_message.
package site.diteng.common.my.utils.sender;

public class MVDefaultSender extends MVSender {

    public MVDefaultSender(String userCode, String subject, String content) {
        super(userCode, subject, content);
    }

    public MVDefaultSender(String userCode, String subject) {
        super(userCode, subject, "");
    }

    @Override
    protected int level() {
        return 0;
    }

    @Override
    public MVDefaultSender append(Object text) {
        super.append(text);
        return this;
    }
}
