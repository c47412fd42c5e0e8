/*
 * Starts a batch BOM calculation for a purchase request. It marks the TranNaH header as 计算中,
 * clears its earlier result text, and deletes the detail rows already copied for it. A missing
 * header raises DataQueryException, and every exception is rethrown as a RuntimeException so the
 * queue sees the failure.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.make.entity.TranNaDetailEntity;
import com.sytenix.make.queue.data.QueueMrp1Data;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.ord.entity.TranNaHEntity;

@Component
@Description("批次BOM表计算，回退MRP需求用量")
public class QueueMrp1 extends AbstractObjectQueue<QueueMrp1Data> {

    public Class<QueueMrp1Data> getClazz() {
        return QueueMrp1Data.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueMrp1Data entity, MessageProps props) {
        try {
            // The header is found by the message's tbNo; isEmptyThrow raises when no row exists.
            EntityOne<TranNaHEntity> entityH = EntityOne.open(handle, TranNaHEntity.class, entity.getTbNo()).isEmptyThrow(() -> new DataQueryException(Lang.as("批次申购单 %s 不存在！"), entity.getTbNo()));

            entityH.update(item -> {
                item.setCalculate_status_(TranNaHEntity.CalculateStatus.计算中);
                item.setCalculate_result_("");// 需要清理之前生成错误的原因
            });

            // 将已生成的拷贝过来的明细删除
            EntityMany<TranNaDetailEntity> detailEntityMany = EntityMany.open(handle, TranNaDetailEntity.class, entity.getTbNo());
            // The status is written before the details are removed, so the header already shows
            // the calculating state during deletion.
            detailEntityMany.deleteAll();

        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return true;
    }
}
