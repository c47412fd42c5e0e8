// Stand-in for the platform's group of queue messages: items run step by step, the group shows their progress.
package cn.cerc.db.queue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;

/**
 * Items added before a call of next() form one step; a step runs once every message of the steps before it
 * has finished. start() stores the group and its messages (in the caller's transaction, if any).
 */
public class MessageGroup {
    private final IHandle handle;
    private final String project;
    private final List<MessageData> items = new ArrayList<>();
    private final List<Integer> steps = new ArrayList<>();
    private final Map<String, String> options = new LinkedHashMap<>();
    private int step;

    public MessageGroup(IHandle handle, String project) {
        this.handle = handle;
        this.project = project;
    }

    public MessageData addItem(MessageData item) {
        items.add(item);
        steps.add(step);
        return item;
    }

    public MessageGroup next() {
        step++;
        return this;
    }

    public int size() {
        return items.size();
    }

    /** An option kept with the group record (e.g. "order", the document the group works for). */
    public MessageGroup setOption(String key, String value) {
        options.put(key, value);
        return this;
    }

    public MessageGroup start() {
        save(digest());
        return this;
    }

    /**
     * Starts the group unless a group of the same project with the same messages was started in the last
     * repeatMinutes minutes: then nothing is stored and the answer's state is 2; otherwise it is 1.
     * Items that set no sleep of their own wait sleep seconds before they run.
     */
    public StateMessage start(int repeatMinutes, int sleep) {
        String digest = digest();
        List<DataRow> rows = new ArrayList<>();
        MysqlDatabase.query("select id_ from " + SqlmqContainer.GROUP_TABLE + " where project_=? and digest_=?"
                + " and create_time_>=date_sub(now(), interval ? minute)", List.of(project, digest, repeatMinutes),
                rows::add, DataRow::new);
        if (!rows.isEmpty())
            return new StateMessage(2, "the same messages were sent already");
        for (MessageData item : items) {
            if (item.getSleep() == 0)
                item.setSleep(sleep);
        }
        save(digest);
        return new StateMessage(1, "");
    }

    private void save(String digest) {
        StringBuilder text = new StringBuilder();
        options.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        List<Object> params = new ArrayList<>();
        params.add(project);
        params.add(handle.getCorpNo());
        params.add(handle.getUserCode());
        params.add(items.size());
        params.add(text.toString());
        params.add(digest);
        params.add(new Datetime());
        long groupId = MysqlDatabase.insert("insert into " + SqlmqContainer.GROUP_TABLE
                + " (project_,corp_no_,user_code_,total_num_,done_num_,options_,digest_,create_time_)"
                + " values (?,?,?,?,0,?,?,?)", params);
        for (int i = 0; i < items.size(); i++)
            items.get(i).save(groupId, steps.get(i));
    }

    /** A digest of the group's messages (queue, data and step of each), to recognise the same group sent again. */
    private String digest() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (int i = 0; i < items.size(); i++)
                md.update((items.get(i).getTopic() + "\t" + items.get(i).getData() + "\t" + steps.get(i) + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
