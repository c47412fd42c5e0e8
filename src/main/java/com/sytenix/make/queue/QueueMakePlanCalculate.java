/*
 * Scans every A- or B-level production plan of the company whose to_op_ is 0, in online-date
 * order. For each plan's materials it asks a single MakePlanStockTotal how much is short, writes
 * that shortfall to each material and sets an error code on the plan. The stock object is shared
 * by all plans and saved once at the end, so the date order decides which plan queries it first.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.tool.SimpleMessage;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import com.sytenix.make.entity.MakeMaterialEntity;
import com.sytenix.make.entity.MakePlanEntity;
import com.sytenix.make.utils.MakePlanStockTotal;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("计算生产计划用料清单是否欠料")
public class QueueMakePlanCalculate extends AbstractDataRowQueue {
    @Override
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) {
        MakePlanStockTotal stockTotal = new MakePlanStockTotal(handle);
        // 遍历生产计划
        SqlWhere where = SqlWhere.create(MakePlanEntity.class);
        SqlText sql = where.eq("corp_no_", handle.getCorpNo())
                .in("level_", List.of(MakePlanEntity.PlanLevel.A级.ordinal(), MakePlanEntity.PlanLevel.B级.ordinal()))
                .eq("to_op_", 0)
                .build();
        sql.add("order by online_date_");
        EntityMany<MakePlanEntity> entityMany = EntityMany.open(handle, MakePlanEntity.class, sql);
        for (MakePlanEntity entity : entityMany) {
            // 遍历生产计划的用料清单
            String deptCode = entity.getDept_code_();
            String lineCode = entity.getLine_code_();
            String procCode = entity.getProc_code_();
            String ordNo = entity.getMake_no_();
            int ordIt = entity.getMake_it_();
            Datetime onlineDate = entity.getOnline_date_();
            // Materials are selected by department, line, process, make order number, make order
            // item and the plan's online date.
            EntityMany<MakeMaterialEntity> materialList = EntityMany.open(handle, MakeMaterialEntity.class,
                    new String[]{deptCode, lineCode, procCode, ordNo, String.valueOf(ordIt),
                            onlineDate.getDate()});
            // 遍历用料清单是否欠料
            int errorCode = 0;
            for (MakeMaterialEntity mmEntity : materialList) {
                String mPartCode = mmEntity.getPart_code_();
                FastDate mOnlineDate = mmEntity.getOnline_date_().toFastDate();
                double useNum = mmEntity.getUse_num_();
                // Passes the material's own online date, not the plan's date. A positive result
                // means the stock does not cover useNum.
                double oweNum = stockTotal.diffStock(deptCode, procCode, mOnlineDate, mPartCode, useNum);
                if (oweNum > 0)
                    errorCode = 15;
                mmEntity.setOwe_num_(oweNum);
                materialList.post(mmEntity);
            }
            entity.setErr_code_(errorCode);
            entityMany.post(entity);
        }
        // Saved after all plans have been processed. An exception raised before this point skips
        // the save.
        stockTotal.save();
        return new SimpleMessage().setOk();
    }
}
