/*
 * Deletes every TranNaTotal row belonging to the request number in a QueueMrp1Data message, the
 * same message type used by the detail-clearing and summary steps, then returns true.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.make.queue.data.QueueMrp1Data;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.ord.entity.TranNaTotalEntity;

@Component
@Description("批次BOM表计算，清空单据拷贝过来的需求用料表")
public class QueueMrp2 extends AbstractObjectQueue<QueueMrp1Data> {

    public Class<QueueMrp1Data> getClazz() {
        return QueueMrp1Data.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueMrp1Data entity, MessageProps props) {
        EntityMany.open(handle, TranNaTotalEntity.class, entity.getTbNo()).deleteAll();
        return true;
    }
}
