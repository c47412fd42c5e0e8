/*
 * Builds the TranNaTotal summary rows of a batch purchase request from its detail rows. Details
 * are grouped by item, part code and out date, and each group's need numbers are summed. A new
 * summary row copies current stock and type from the first detail of its group. Rows already
 * loaded for the request are matched as well, so details add to them, and an empty detail set
 * throws a RuntimeException.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.make.entity.TranNaDetailEntity;
import com.sytenix.make.queue.data.QueueMrp1Data;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.ord.entity.TranNaTotalEntity;

@Component
@Description("根据申购明细产生申购汇总表")
public class QueueMrp4 extends AbstractObjectQueue<QueueMrp1Data> {

    public Class<QueueMrp1Data> getClazz() {
        return QueueMrp1Data.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueMrp1Data data, MessageProps props) {
        String naNo = data.getTbNo();
        EntityMany<TranNaDetailEntity> detail = EntityMany.open(handle, TranNaDetailEntity.class, naNo);
        if (detail.isEmpty()) {
            throw new RuntimeException(String.format(Lang.as("找不到批次申请单号：%s"), naNo));
        }
        EntityMany<TranNaTotalEntity> total = EntityMany.open(handle, TranNaTotalEntity.class, naNo);
        detail.forEach(entity -> {
            // 如果是材料，序号默认是0
            int it = entity.getIt_();
            // Every material uses item 0, so material details with the same part and date merge
            // across items, while other types keep their own item.
            if (entity.getType_() == TranNaTotalEntity.NaTotalType.材料)
                it = 0;
            // naIt is an effectively final copy, because the lambda below cannot read it, which is
            // reassigned above.
            int naIt = it;
            Optional<TranNaTotalEntity> find = total.stream().filter(item ->
                    naIt == item.getIt_() && entity.getPart_code_().equals(item.getPart_code_()) && item.getOut_date_().subtract(Datetime.DateType.Day, entity.getOutDate_()) == 0).findFirst();
            if (find.isEmpty()) {
                TranNaTotalEntity totalItem = total.newEntity();
                totalItem.setTb_no_(naNo);
                totalItem.setIt_(naIt);
                totalItem.setPart_code_(entity.getPart_code_());
                totalItem.setNeed_num_(entity.getNeed_num_());
                totalItem.setCur_stock_(entity.getCur_stock_());
                totalItem.setType_(entity.getType_());
                totalItem.setOut_date_(entity.getOutDate_());
                totalItem.post();
            } else {
                TranNaTotalEntity totalItem = find.get();
                // An existing row holding 40 and a detail of 15 becomes 55; cur_stock_ is kept
                // from the row, not summed.
                totalItem.setNeed_num_(totalItem.getNeed_num_() + entity.getNeed_num_());
                totalItem.post();
            }
        });
        return true;
    }
}
