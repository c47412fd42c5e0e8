// Stand-in for the platform's message to a user: subject and content stored in s_message for the user to read.
package site.diteng.common.my.utils.sender;

import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;

public abstract class MVSender {
    private final String userCode;
    private final String subject;
    private final StringBuilder content = new StringBuilder();
    private String corpNo;

    public MVSender(String userCode, String subject, String content) {
        this.userCode = userCode;
        this.subject = subject;
        if (content != null)
            this.content.append(content);
    }

    /** 0 plain, 1 subscribed, 2 notice. */
    protected abstract int level();

    public MVSender append(Object text) {
        content.append(text);
        return this;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content.toString();
    }

    public MVSender setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    /** Stores the message for the user, in the company of the handle unless one was set; returns its id. */
    public long send(IHandle handle) {
        String corp = corpNo != null ? corpNo : handle.getCorpNo();
        return MysqlDatabase.insert(
                "insert into s_message (CorpNo_,UserCode_,Level_,Subject_,Content_,Status_,AppUser_,AppDate_) values (?,?,?,?,?,?,?,?)",
                List.of(corp, userCode, level(), subject == null ? "" : subject, content.toString(), 0,
                        handle.getUserCode(), new Datetime()));
    }
}
