/*
 * Creates a material requisition (BA document) for an outsourced work order. It checks that the
 * order head exists, has MakeTB_ equal to the DB enum name and status 1, and that the order has
 * body lines. Inside one transaction it then rejects the order if a live requisition already
 * points at it and takes a new BA number. It builds requisition lines from the order's Makelistb
 * material rows, merging rows that share a part, and then inserts the head. The head takes the
 * warehouse of the first material processed.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

@Component
@Scope("prototype")
public class SvrTranODCreateBA extends CustomEntityService<SvrTranODCreateBA.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        //  先去订单头表验证
        EntityOne<OrdHeadEntity> ordhEntity = EntityOne.open(handle, OrdHeadEntity.class, headIn.TBNo_);
        // Each stopRun call aborts the service with its message when its condition is true, so the
        // get() below only runs for an order that exists.
        DataValidateException.stopRun(String.format(Lang.as("订单号：%s 不存在，请确认！"), headIn.TBNo_), ordhEntity.isEmpty());

        OrdHeadEntity ordHeadEntity = ordhEntity.get();
        // Two gates follow: MakeTB_ must equal the DB enum name exactly, and Status_ must be
        // exactly 1; any other status value, such as 0 or -1, stops the run.
        DataValidateException.stopRun(String.format(Lang.as("订单号：%s 领料失败：订单不是委外制令单"), headIn.TBNo_), !ordHeadEntity.getMakeTB_().equals(OrdHeadEntity.MakeTBEnum.DB.name()));
        DataValidateException.stopRun(String.format(Lang.as("订单号：%s 领料失败：订单不是生效状态，请先生效在进行领料"), headIn.TBNo_), ordHeadEntity.getStatus_() != 1);

        //下面去子表获取再验证
        EntityMany<OrdBodyEntity> ordbEntity = EntityMany.open(handle, OrdBodyEntity.class, headIn.TBNo_);
        // The order body is only checked for presence; the requisition lines are built from
        // Makelistb rows, not from these body lines.
        ordbEntity.isEmptyThrow(() -> new DataValidateException(Lang.as("订单单身没有记录请确认！")));

        // Everything up to tx.commit() runs in this transaction, and every exception thrown below
        // leaves the block before commit is reached.
        try (Transaction tx = new Transaction(handle)) {
            // 判断订单是否已经做过领料单
            String tbNo = ordHeadEntity.getTBNo_();
            // Runs before a number is taken, so a duplicate request fails without allocating a BA
            // number.
            this.searchBA(handle, tbNo);
            // The generated number must not already have a head; the check on the next statement
            // throws DataQueryException if one exists.
            String BANo = BuildTBNo.CreateOfTB(handle, TBType.BA);
            // 读取BA单头，单号不可已存在
            EntityOne<Tranc2hEntity> entityBAH = EntityOne.open(handle, Tranc2hEntity.class, BANo)
                    .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("领料单号 %s 已存在!"), BANo)));

            // BA 单身
            EntityMany<Tranc2bEntity> entityBAB = EntityMany.open(handle, Tranc2bEntity.class, BANo);

            //       读取订单的委外用料表
            Set<Makelistb> makelistbSet = EntityQuery.findMany(handle, Makelistb.class, tbNo);
            // An empty material set means no demand analysis was imported for this order, so there
            // is nothing to requisition.
            if (makelistbSet.size() == 0) {
                throw new DataValidateException(Lang.as("还没有进行导入需求用料，请先进行需求分析后再生成领料单"));
            }

            // Part records are looked up through one batch cache by part code for the whole loop.
            BatchCache<PartinfoEntity> findPartBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
            Optional<DeptEntity> deptEntity = EntityQuery.findOne(handle, DeptEntity.class, ordHeadEntity.getDeptCode_());
            if (deptEntity.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("部门代码：%s 不存在部门资料请确认"), ordHeadEntity.getDeptCode_()));
            }
            // Stays empty until the first material is processed, then holds that part's warehouse
            // for the head.
            StringBuffer hwCode = new StringBuffer();

            // 按委外用料生成领料单身
            for (Makelistb makelistb : makelistbSet) {
                String partCode = makelistb.getPartCode_();
                Optional<PartinfoEntity> partInfo = findPartBatch.get(partCode);
                if (partInfo.isEmpty()) {
                    // A single material whose part record is missing aborts the whole requisition.
                    throw new PartNotFindException(partCode);
                }
                String cwCode = partInfo.get().getCWCode_();

                // 取第一个料品的仓库作为单头仓库
                if (hwCode.length() == 0) {
                    hwCode.append(cwCode);
                }

                // 已有相同料品与订单的单身则累加数量并更新金额
                if (entityBAB.dataSet().locate("PartCode_;OrdNo_", partCode, tbNo)) {
                    entityBAB.updateAll(item -> {
                        if (item.getPartCode_().equals(partCode) && item.getOrdNo_().equals(tbNo)) {
                            item.setNum_(Utils.roundTo(item.getNum_() + makelistb.getNeedNum_(), -4));
                            // Num1_ and the amount are recomputed from the new total. With Num_ 5,
                            // Rate1_ 2 and OriUP_ 1.5, Num1_ becomes 2.5 and OriOriAmount_ becomes
                            // 7.5.
                            item.setNum1_(Utils.roundTo(item.getNum_() / item.getRate1_(), -4));
                            item.setOriAmount_(Utils.roundTo(item.getNum_() * item.getOriUP_(), -2));

                            // 客户专属：计算单重与单位长度
                            if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)
                                    && item.getAxleNum_().doubleValue() != 0) {
                                // Single weight is the quantity per axle, rounded to 2 decimals.
                                // For example, Num_ 10 with AxleNum_ 4 gives 2.5.
                                item.setSingleWeight_(Utils.roundTo(item.getNum_() / item.getAxleNum_(), -2));
                                if (partInfo.get().getVolume_() != null && partInfo.get().getVolume_().doubleValue() != 0) {
                                    // 单位长度(毫米)
                                    item.setSingleLength_((double) Utils.ceil(item.getSingleWeight_() * 1000 / partInfo.get().getVolume_() * 1000));
                                }
                            }
                        }
                    });
                } else {
                    // 新增领料单身
                    entityBAB.insert(item -> {
                        item.setTBNo_(BANo);
                        item.setIt_(entityBAB.dataSet().size() + 1);
                        item.setPartCode_(partCode);
                        item.setCWCode_(partInfo.get().getCWCode_());
                        item.setDesc_(partInfo.get().getDesc_());
                        item.setSpec_(partInfo.get().getSpec_());
                        item.setUnit_(partInfo.get().getUnit_());
                        item.setNum_(makelistb.getNeedNum_());
                        // A BoxNum_ of 0 becomes a rate of 1, so the Num1_ division below cannot
                        // divide by zero. For example, Num_ 12 with BoxNum_ 0 gives Num1_ 12, and
                        // with BoxNum_ 4 it gives Num1_ 3.
                        item.setRate1_(partInfo.get().getBoxNum_() == 0 ? 1 : partInfo.get().getBoxNum_());
                        item.setNum1_(Utils.roundTo(item.getNum_() / item.getRate1_(), -4));
                        item.setCostUP_(partInfo.get().getCostUP_());
                        item.setOriUP_(partInfo.get().getInUP_());
                        // Stock is read for the part in its own warehouse at the moment the line
                        // is created.
                        item.setCurStock_(GetStockDetail.getStockNum(handle, partCode, cwCode));
                        item.setOriAmount_(Utils.roundTo(item.getNum_() * item.getOriUP_(), -2));
                        item.setOrdNo_(tbNo);
                        // Lines come from material rows rather than order body lines, so no order
                        // line number is recorded.
                        item.setOrdIt_(0);
                        // 取部门资料的生产工序
                        item.setProcCode_(deptEntity.get().getProcCode_());
                        item.setRemark_(makelistb.getRemark_());
                        // The material list holds no axle count, so a new line starts at 0.
                        item.setAxleNum_(0.0);
                        // 客户专属：计算单重与单位长度
                        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)
                                && item.getAxleNum_().doubleValue() != 0) {
                            item.setSingleWeight_(Utils.roundTo(item.getNum_() / item.getAxleNum_(), -2));
                            if (partInfo.get().getVolume_() != null && partInfo.get().getVolume_().doubleValue() != 0) {
                                // 单位长度(毫米)
                                item.setSingleLength_((double) Utils.ceil(item.getSingleWeight_() * 1000 / partInfo.get().getVolume_() * 1000));
                            }
                        }
                    });
                }
            }

            // The head did not exist when it was opened, so this inserts it. It is written after
            // the loop so that the warehouse gathered from the materials is known.
            entityBAH.orElseInsert(item -> {
                item.setTB_(TBType.BA.name());
                item.setTBNo_(BANo);
                item.setID_(Utils.newGuid());
                item.setDeptCode_(ordHeadEntity.getDeptCode_());
                item.setLineCode_(ordHeadEntity.getLineCode_());
                item.setStatus_(0);
                item.setExRate_(1.0);
                // The total amount is set to 0 and not summed from the lines built above.
                item.setTOriAmount_(0.0);
                item.setFinal_(false);
                item.setTax_(0.0);
                item.setPayType_(1);
                item.setTBDate_(new FastDate());
                item.setCurrency_("CNY");
                // The warehouse comes from whichever material the set yielded first.
                item.setWHCode_(hwCode.toString());
                // ManageNo_ links the requisition back to the order; searchBA looks up this field
                // to block a second requisition.
                item.setManageNo_(tbNo);
            });

            // If the line dataset is at end of file, the exception is thrown and commit is never
            // called.
            if (entityBAB.dataSet().eof()) {
                throw new DataQueryException(Lang.as("该委外制令没有可生成领料单的明细！"));
            } else {
                tx.commit();

                // The new head's dataset is returned with state 1.
                return entityBAH.dataSet().setState(1);
            }
        }
    }

    /**
     * Finds any requisition head whose ManageNo_ is the order number and whose Status_ is above
     * -1. It throws with that requisition's number, so voided (-1) requisitions do not block a new
     * one.
     */
    private void searchBA(IHandle handle, String tbNo) throws DataValidateException {
        EntityOne<Tranc2hEntity> entityBA = EntityOne.open(handle, Tranc2hEntity.class, where -> {
            where.eq("ManageNo_", tbNo);
            where.gt("Status_", -1);
        });
        if (entityBA.isPresent()) {
            StringBuilder msg = new StringBuilder(Lang.as("该进货单已生成如下领料单，请先将该领料单作废："));
            msg.append(String.format("<a href=\"TFrmTranBJ.modify?tbNo=%s\" target=\"_blank\">%s</a> ", entityBA.get().getTBNo_(), entityBA.get().getTBNo_()));
            throw new DataValidateException(msg.toString());
        }
    }

    /**
     * Input head; TBNo_ is the order number and is required.
     */
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "订单单号", nullable = false)
        String TBNo_;
    }
}
