// Stand-in for the platform's queue container over MariaDB: stores messages and groups, and consumes them.
package cn.cerc.db.queue.sqlmq;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.db.queue.MessageConsumer;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.security.CustomSession;

/**
 * Starts with the Spring context: creates its two tables when missing and runs one consumer thread. The thread
 * takes the oldest waiting message whose group step may run (every message of the group's earlier steps has
 * finished, and its sleep has passed), marks it running, and hands it to the queue bean named in it with a
 * handle of the sender's company and user. The message then ends done (2) or failed (3, with the reason);
 * either way its group counts it as done.
 */
@Component
public class SqlmqContainer implements SmartLifecycle {
    private static final Logger log = LoggerFactory.getLogger(SqlmqContainer.class);
    public static final String MESSAGE_TABLE = "s_queue_message";
    public static final String GROUP_TABLE = "s_queue_group";
    private static final long IDLE_MILLIS = 500;
    private volatile boolean running;
    private Thread thread;

    /** The latest group of that project that still has messages to run. */
    public Optional<SqlmqGroupData> inProgress(String project) {
        return findGroup("select * from " + GROUP_TABLE + " where project_=? and done_num_<total_num_"
                + " order by id_ desc limit 1", project);
    }

    /** The latest group of that project, finished or not. */
    public Optional<SqlmqGroupData> getLatestGroup(String project) {
        return findGroup("select * from " + GROUP_TABLE + " where project_=? order by id_ desc limit 1", project);
    }

    private Optional<SqlmqGroupData> findGroup(String sql, String project) {
        List<DataRow> rows = new ArrayList<>();
        MysqlDatabase.query(sql, List.of(project), rows::add, DataRow::new);
        return rows.stream().findFirst().map(SqlmqGroupData::new);
    }

    private static void createTables() {
        MysqlDatabase.execute("create table if not exists " + MESSAGE_TABLE + " ("
                + "id_ bigint not null auto_increment primary key, queue_ varchar(100) not null,"
                + " corp_no_ varchar(20), user_code_ varchar(30), user_name_ varchar(60), data_ longtext,"
                + " group_id_ bigint null, step_ int not null default 0, sleep_ int not null default 0,"
                + " ready_time_ datetime null, status_ int not null default 0, message_ text,"
                + " create_time_ datetime, start_time_ datetime null, finish_time_ datetime null,"
                + " key ix_status (status_, id_), key ix_group (group_id_, step_))"
                + " default charset=utf8mb4", List.of());
        MysqlDatabase.execute("create table if not exists " + GROUP_TABLE + " ("
                + "id_ bigint not null auto_increment primary key, project_ varchar(200) not null,"
                + " corp_no_ varchar(20), user_code_ varchar(30), total_num_ int not null default 0,"
                + " done_num_ int not null default 0, options_ text, digest_ varchar(32), create_time_ datetime,"
                + " key ix_project (project_, id_)) default charset=utf8mb4", List.of());
    }

    @Override
    public synchronized void start() {
        if (running)
            return;
        createTables();
        running = true;
        thread = new Thread(this::loop, "sqlmq-consumer");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void loop() {
        while (running) {
            boolean worked;
            try {
                worked = consumeNext();
            } catch (RuntimeException e) {
                log.error("queue consumer: {}", e.getMessage(), e);
                worked = false;
            }
            if (!worked) {
                try {
                    Thread.sleep(IDLE_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Runs one message that may run now; false when there is none. */
    boolean consumeNext() {
        List<DataRow> rows = new ArrayList<>();
        MysqlDatabase.query("select m.*, m.ready_time_<=now() as ready from " + MESSAGE_TABLE + " m where status_=0 and "
                + stepMayRun() + " order by id_ limit 20", List.of(), rows::add, DataRow::new);
        for (DataRow row : rows) {
            long id = row.getLong("id_");
            if (row.getInt("sleep_") > 0 && !row.hasValue("ready_time_")) {
                // the message may run from now on: it waits its sleep seconds first
                MysqlDatabase.execute("update " + MESSAGE_TABLE + " set ready_time_=date_add(now(), interval sleep_ second)"
                        + " where id_=?", List.of(id));
                continue;
            }
            if (row.getInt("sleep_") > 0 && !row.getBoolean("ready"))
                continue;
            int claimed = MysqlDatabase.execute("update " + MESSAGE_TABLE
                    + " set status_=1, start_time_=now() where id_=? and status_=0", List.of(id));
            if (claimed == 1) {
                run(row);
                return true;
            }
        }
        return false;
    }

    /** SQL condition on message m: no message of an earlier step of its group is waiting or running. */
    private static String stepMayRun() {
        return "not exists (select 1 from " + MESSAGE_TABLE + " p where p.group_id_=m.group_id_"
                + " and p.step_<m.step_ and p.status_ in (0,1))";
    }

    private void run(DataRow row) {
        long id = row.getLong("id_");
        long groupId = row.getLong("group_id_");
        String topic = row.getString("queue_");
        String error = null;
        try {
            String beanName = Application.findBeanName(topic);
            if (beanName == null)
                error = "queue " + topic + " not found";
            else if (!(SpringBean.context().getBean(beanName) instanceof MessageConsumer consumer))
                error = "bean " + beanName + " is not a queue";
            else {
                Handle handle = new Handle(new CustomSession(row.getString("corp_no_"), row.getString("user_code_"),
                        row.getString("user_name_")));
                if (!consumer.consume(handle, row.getString("data_"), new MessageProps(id, groupId)))
                    error = "queue " + topic + " returned false";
            }
        } catch (Exception e) {
            log.error("queue {} message {} failed: {}", topic, id, e.getMessage(), e);
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        List<Object> params = new ArrayList<>();
        params.add(error == null ? 2 : 3);
        params.add(error);
        params.add(id);
        MysqlDatabase.execute("update " + MESSAGE_TABLE + " set status_=?, message_=?, finish_time_=now() where id_=?",
                params);
        if (groupId > 0)
            MysqlDatabase.execute("update " + GROUP_TABLE + " set done_num_=done_num_+1 where id_=?", List.of(groupId));
    }
}
