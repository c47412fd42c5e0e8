/*
 * Keeps the per-line inspection details and the monthly per-part totals of one QC register in step
 * with that register. Message status 1 copies each register body line into a detail row, reusing a
 * row with the same it_, then adjusts the total; any other status deletes every detail row of the
 * register, then adjusts the total. Both paths do their writes inside one transaction and exit
 * early when the register head is missing. The sign of the total adjustment comes from the head's
 * status_, not from the message status.
 */
package com.sytenix.qc.queue;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.qc.entity.QCCheckDetailEntity;
import com.sytenix.qc.entity.QCCheckRegisterBEntity;
import com.sytenix.qc.entity.QCCheckTotalEntity;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

/**
 * @描述: 计算每日验收明细
 */
@Component
@LastModified(name = "王明", date = "2023-11-1")
@Description("计算每日验收明细")
public class QueueQCCheckDetail extends AbstractObjectQueue<QCCheckDetailData> {
  @Override
  public Class<QCCheckDetailData> getClazz() {
    return QCCheckDetailData.class;
  }

  @Override
  public boolean execute(IHandle handle, QCCheckDetailData entity, MessageProps props) {
    if (entity.getStatus() == 1) {
      return handleStatus1(handle, entity);
    } else {
      return handleStatus0(handle, entity);
    }
  }

  /**
   * Any status other than 1 ends here.
   */
  private boolean handleStatus0(IHandle handle, QCCheckDetailData entity) {
    EntityOne<QCCheckRegisterHEntity> cdsTmpH =
        EntityOne.open(handle, QCCheckRegisterHEntity.class, entity.getTbNo());

    // A missing head means nothing to remove; true is returned.
    if (cdsTmpH.isEmpty()) {
      return true;
    }
    // Commit runs only after both the delete and the total adjustment finish.
    try (Transaction tx = new Transaction(handle)) {
      EntityMany.open(handle, QCCheckDetailEntity.class, entity.getTbNo()).deleteAll();
      handleCheckTotal(handle, entity, cdsTmpH.get());
      tx.commit();
    }
    return true;
  }

  private boolean handleStatus1(IHandle handle, QCCheckDetailData entity) {
    EntityOne<QCCheckRegisterHEntity> cdsTmpH =
        EntityOne.open(handle, QCCheckRegisterHEntity.class, entity.getTbNo());

    if (cdsTmpH.isEmpty()) {
      return true;
    }

    QCCheckRegisterHEntity head = cdsTmpH.get();
    EntityMany<QCCheckRegisterBEntity> cdsTmpB =
        EntityMany.open(handle, QCCheckRegisterBEntity.class, entity.getTbNo());
    // With no body lines, neither details nor totals are touched.
    if (cdsTmpB.isEmpty()) {
      return true;
    }

    var detail = EntityMany.open(handle, QCCheckDetailEntity.class, entity.getTbNo());
    // Existing details are looked up by it_. A body row with no match gets a new entity.
    var map = detail.map(QCCheckDetailEntity::getIt_);
    try (Transaction tx = new Transaction(handle)) {
      // 品检登记单身的检验结果
      for (var body : cdsTmpB) {
        QCCheckDetailEntity detailEntity;
        if (map.containsKey(body.getIt_())) {
          detailEntity = map.get(body.getIt_());
        } else {
          detailEntity = new QCCheckDetailEntity();
        }
        detailEntity.setTb_no_(body.getTb_no_());
        detailEntity.setIt_(body.getIt_());
        detailEntity.setCategory_code_(head.getCategory_code_());
        detailEntity.setCheck_code_(body.getCheck_code_());
        // The detail date is the current date, not the message date.
        detailEntity.setDate_(new FastDate());
        detailEntity.setPart_code_(head.getPart_code_());
        detailEntity.setStandard_value_(body.getStandard_value_());
        detailEntity.setValue_(body.getValue_());
        detailEntity.setType_(head.getType_());
        detailEntity.setAvg_value_(body.getAvg_value_());
        detailEntity.setReject_(head.getReject_());
        detail.post(detailEntity);
      }

      handleCheckTotal(handle, entity, head);
      tx.commit();
    }

    return true;
  }

  private void handleCheckTotal(IHandle handle, QCCheckDetailData entity, QCCheckRegisterHEntity head) {
    // The total is keyed by the message date's year-month and the head's part code.
    var total =
        EntityOne.open(handle, QCCheckTotalEntity.class, entity.getDate().getYearMonth(), head.getPart_code_());

    // 状态为1时累加数量，否则扣减
    int status = head.getStatus_() == 1 ? 1 : -1;


    // Example: an existing row with good 20 and defect 3, and a head with status_ 1, pass 8 and
    // fail 2, becomes good 28 and defect 5; with status_ 0 it becomes 12 and 1.
    if (total.isPresent()) {
      total.update(item -> {
        item.setGood_num_(item.getGood_num_() + head.getPass_num_()*status);
        item.setDefect_num_(item.getDefect_num_() + head.getFail_num_()*status);
      });
    } else {
      // A new row takes the pass and fail counts with the same sign. Its reject count starts at
      // zero.
      total.orElseInsert(item -> {
        // The same year-month string used as the lookup key is parsed into the integer ym_.
        item.setYm_(Integer.parseInt(entity.getDate().getYearMonth()));
        item.setPart_code_(head.getPart_code_());
        item.setGood_num_(head.getPass_num_()*status);
        item.setDefect_num_(head.getFail_num_()*status);
        item.setReject_num_(0D);
      });
    }
  }
}
