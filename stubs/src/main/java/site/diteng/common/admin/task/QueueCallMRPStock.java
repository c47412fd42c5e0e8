// Stand-in for the platform's queue that recalculates the available stock of the sender's company: AvaiStock_ of PartStock becomes the stock not taken by orders and plans (Stock_ - OrdNum_ - PlanNum_).
package site.diteng.common.admin.task;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractDataRowQueue;

@Component
public class QueueCallMRPStock extends AbstractDataRowQueue {

    @Override
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) {
        MysqlDatabase.execute(String.format("update %s set AvaiStock_=ifnull(Stock_,0)-ifnull(OrdNum_,0)-ifnull(PlanNum_,0)"
                + " where CorpNo_=?", "PartStock"), List.of(handle.getCorpNo()));
        return new StateMessage().setOk();
    }
}
