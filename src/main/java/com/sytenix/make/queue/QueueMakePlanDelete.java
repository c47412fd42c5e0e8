/*
 * Returns a production plan line, found by make number and item, back to capacity and then removes
 * it. Each matching plan row adds its need_times_ back to the capacity record for its line and
 * online date. The plan rows and their material rows are then deleted, and the step always reports
 * success.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.make.entity.MakeCapacityEntity;
import com.sytenix.make.entity.MakeMaterialEntity;
import com.sytenix.make.entity.MakePlanEntity;
import com.sytenix.make.queue.data.QueueMakePlanData;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("删除生产计划队列")
public class QueueMakePlanDelete extends AbstractObjectQueue<QueueMakePlanData> {

    public Class<QueueMakePlanData> getClazz() {
        return QueueMakePlanData.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueMakePlanData entity, MessageProps props) {
        String tbNo = entity.getMakeNo();
        int it = entity.getMakeIt();
        // The item number is compared as text, so make_it_ 3 matches the string "3".
        EntityMany<MakePlanEntity> entityMany = EntityMany.open(handle, MakePlanEntity.class, where -> where.eq("make_no_", tbNo).eq("make_it_", String.valueOf(it)));
        // 更新生产计划对应日期的产能
        entityMany.dataSet().forEach(row -> {
            EntityOne<MakeCapacityEntity> entityOne = EntityOne.open(handle, MakeCapacityEntity.class, where -> where.eq("dept_code_", row.getString("line_code_")).eq("date_", row.getFastDate("online_date_").getDate()));
            entityOne.update(item -> {
                // Moves need_times_ from used back to left: left 2 and used 6 with a need of 4
                // become left 6 and used 2.
                item.setLeft_times_(item.getLeft_times_() + row.getInt("need_times_"));
                item.setUsed_times_(item.getUsed_times_() - row.getInt("need_times_"));
            });
        });
        // Deletion runs only after the loop, so every row is read while its capacity is restored.
        entityMany.deleteAll();

        EntityMany.open(handle, MakeMaterialEntity.class, where -> where.eq("make_no_", tbNo).eq("make_it_", String.valueOf(it))).deleteAll();

        return true;
    }
}
