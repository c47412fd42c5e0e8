// Stand-in for the platform's message subscriptions: tells the users subscribed (s_msg_subscribe) to an event of a document.
package site.diteng.common.my.other;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlDatabase;
import site.diteng.common.my.utils.sender.MVSubscribeSender;

@Component
@Scope("prototype")
public class MsgSubManageImpl extends Handle {
    private String tbNo = "";

    public MsgSubManageImpl setTbNo(String tbNo) {
        this.tbNo = tbNo == null ? "" : tbNo;
        return this;
    }

    /** Sends each user subscribed to the event in this company a message about the document; returns how many. */
    public int send(String event) {
        List<DataRow> users = new ArrayList<>();
        MysqlDatabase.query("select UserCode_ from s_msg_subscribe where CorpNo_=? and Event_=?",
                List.of(getCorpNo(), event), users::add, DataRow::new);
        for (DataRow user : users)
            new MVSubscribeSender(user.getString("UserCode_"), String.format("单据 %s 已生效", tbNo),
                    String.format("事件 %s：单据 %s", event, tbNo)).send(this);
        return users.size();
    }
}
