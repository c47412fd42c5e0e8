// Stand-in for the platform's kanban queue message: asks for the kanban data of one company to be built again.
package site.diteng.common.admin.config.kanban;

import cn.cerc.mis.queue.CustomMessageData;

public class KanbanQueueData extends CustomMessageData {
    private String corpNo;

    public KanbanQueueData() {
    }

    public KanbanQueueData(String corpNo) {
        this.corpNo = corpNo;
    }

    public String getCorpNo() {
        return corpNo;
    }

    public void setCorpNo(String corpNo) {
        this.corpNo = corpNo;
    }

    @Override
    public boolean validate() {
        return corpNo != null && !corpNo.isEmpty();
    }
}
