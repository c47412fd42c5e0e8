/*
 * Writes a QC register's fail count back to the source document line the register came from. The
 * register head is looked up by the message's tbNo; a missing head or an empty source table ends
 * processing. Only source type AB is handled: the Trana2b line keyed by src_no_ and src_it_ gets
 * QCRetNum_ set to the head's fail_num_ when the message status is 1, and reset to 0 otherwise.
 * Other source types change nothing.
 */
package com.sytenix.qc.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractObjectQueue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

@Component
@Description(value = "根据QC检验数据更新对应单据检验数量")
public class QueueQCUpdateTranCheckNum extends AbstractObjectQueue<QueueQCUpdateTranCheckNumData> {

    @Override
    public Class<QueueQCUpdateTranCheckNumData> getClazz() {
        return QueueQCUpdateTranCheckNumData.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueQCUpdateTranCheckNumData entity, MessageProps props) {
        // 引用来源单据
        var cdsTmpH = EntityOne.open(handle, QCCheckRegisterHEntity.class, entity.getTbNo());
        if (cdsTmpH.isEmpty()) {
            return true;
        }
        var head = cdsTmpH.get();
        // 无来源单据时无需更新
        if (head.getSrc_tb_() == null || head.getSrc_tb_().isEmpty()) {
            return true;
        }
        // TBType.valueOf throws if src_tb_ names no constant.
        switch (TBType.valueOf(head.getSrc_tb_())) {
            case AB: {
                // The line number is turned into a string to form the second key.
                var tranA2b = EntityOne.open(handle, Trana2b.class, head.getSrc_no_(), "" + head.getSrc_it_());
                tranA2b.update(item -> {
                    if (entity.getStatus() == 1) {
                        item.setQCRetNum_(head.getFail_num_());
                    } else {
                        // Any status other than 1, including 0, clears the returned quantity.
                        item.setQCRetNum_(0D);
                    }
                });
                break;
            }
            default:
                break;
        }

        return true;
    }
}
