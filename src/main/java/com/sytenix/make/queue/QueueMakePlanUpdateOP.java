/*
 * Adds a work report quantity to the production plan row with the matching work_no_. It then sets
 * to_op_ to 1 when the reported total has reached num_, and to 0 otherwise.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.make.entity.MakePlanEntity;
import com.sytenix.make.queue.data.QueueMakePlanUpdateOPData;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 更新生产计划报工数量以及报工状态
 */
@Component
@Description("更新生产计划报工数量和报工状态")
public class QueueMakePlanUpdateOP extends AbstractObjectQueue<QueueMakePlanUpdateOPData> {

    public Class<QueueMakePlanUpdateOPData> getClazz() {
        return QueueMakePlanUpdateOPData.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueMakePlanUpdateOPData entity, MessageProps props) {
        String wkNo = entity.getWkNo();
        // Status scales the quantity, so a negative status subtracts the reported amount.
        double opNum = entity.getOpNum() * entity.getStatus();
        EntityOne<MakePlanEntity> entityOne = EntityOne.open(handle, MakePlanEntity.class, where -> where.eq("work_no_", wkNo));
        // If no plan row matches, there is nothing to update and the message still counts as
        // handled.
        if (entityOne.isEmpty()) return true;
        entityOne.update(item -> {
            item.setOp_num_(item.getOp_num_() + opNum);
            // The check runs after adding: op_num_ 8 plus 2 against num_ 10 sets to_op_ 1, and a
            // later -2 sets it back to 0.
            if (item.getOp_num_() >= item.getNum_()) {
                item.setTo_op_(1);
            } else {
                item.setTo_op_(0);
            }
        });
        return true;
    }
}
