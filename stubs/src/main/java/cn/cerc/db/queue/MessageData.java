// Stand-in for the platform's queue message not yet sent: queue, sender, data, and the wait before it runs.
package cn.cerc.db.queue;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;

public class MessageData {
    private final String corpNo;
    private final String userCode;
    private final String userName;
    private final String topic;
    private final String data;
    private int sleep;

    public MessageData(IHandle handle, String topic, String data) {
        this.corpNo = handle.getCorpNo();
        this.userCode = handle.getUserCode();
        this.userName = handle.getUserName();
        this.topic = topic;
        this.data = data;
    }

    /** Seconds to wait, once the message may run, before it runs. */
    public MessageData setSleep(int sleep) {
        this.sleep = sleep;
        return this;
    }

    public int getSleep() {
        return sleep;
    }

    public String getTopic() {
        return topic;
    }

    public String getData() {
        return data;
    }

    /** Stores the message (in the caller's transaction, if any); returns its id. */
    public long save(long groupId, int step) {
        List<Object> params = new ArrayList<>();
        params.add(topic);
        params.add(corpNo);
        params.add(userCode);
        params.add(userName);
        params.add(data);
        params.add(groupId == 0 ? null : groupId);
        params.add(step);
        params.add(sleep);
        params.add(new Datetime());
        return MysqlDatabase.insert("insert into " + SqlmqContainer.MESSAGE_TABLE
                + " (queue_,corp_no_,user_code_,user_name_,data_,group_id_,step_,sleep_,status_,create_time_)"
                + " values (?,?,?,?,?,?,?,?,0,?)", params);
    }
}
