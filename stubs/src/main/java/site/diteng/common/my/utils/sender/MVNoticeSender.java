// Stand-in for the platform's MVNoticeSender: a notice to a user, stored in s_message.
package site.diteng.common.my.utils.sender;

public class MVNoticeSender extends MVSender {

    public MVNoticeSender(String userCode, String subject, String content) {
        super(userCode, subject, content);
    }

    public MVNoticeSender(String userCode, String subject) {
        super(userCode, subject, "");
    }

    @Override
    protected int level() {
        return 2;
    }

    @Override
    public MVNoticeSender append(Object text) {
        super.append(text);
        return this;
    }
}
