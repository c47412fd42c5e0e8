// Stand-in for the platform's record of a message group: its project name and how many messages are done.
package cn.cerc.db.queue.sqlmq;

import cn.cerc.db.core.DataRow;

public class SqlmqGroupData {
    private final long groupId;
    private final String project;
    private final int totalNum;
    private final int doneNum;

    SqlmqGroupData(DataRow row) {
        this.groupId = row.getLong("id_");
        this.project = row.getString("project_");
        this.totalNum = row.getInt("total_num_");
        this.doneNum = row.getInt("done_num_");
    }

    public long getGroupId() {
        return groupId;
    }

    public String getProject() {
        return project;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public int getDoneNum() {
        return doneNum;
    }
}
