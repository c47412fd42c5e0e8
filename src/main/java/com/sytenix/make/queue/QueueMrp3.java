/*
 * Expands the BOM of one part for a batch purchase request and writes the results as request
 * details. It first reverses the planned stock booked by the order's earlier Makelistb rows and
 * deletes those rows. It then checks that the part has a final BOM and expands it, multiplying
 * each material's need by the order line's make quantity. In multistage mode, materials that are
 * themselves products are expanded recursively through append, which shares one TranNaManager and
 * the order header cache.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.make.queue.data.QueueMrp3Data;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.service.ExtendBom;
import site.diteng.common.make.service.MaterialData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

/**
 * 按料号的批次单生成MRP管理的申购明细单
 */
@Component
@Description("批次展开BOM表，生成批次申购明细")
public class QueueMrp3 extends AbstractObjectQueue<QueueMrp3Data> {

    public Class<QueueMrp3Data> getClazz() {
        return QueueMrp3Data.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueMrp3Data entity, MessageProps props) {
        // 需求单号
        String ordNo = entity.getMakeNo();
        // Planned stock reversals below are booked under the code from DefaultCWCode.
        String cwCode = DefaultCWCode.getString(handle);
        // 回退原底单数量
        UpdateManager um = new UpdateManager(handle);
        // Postings go to the current month, not to the order's date.
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());
        EntityMany<Makelistb> openB = EntityMany.open(handle, Makelistb.class, ordNo);
        for (Makelistb makelistb : openB) {
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(makelistb.getPartCode_());
            data.setCwCode(cwCode);
            // Negating NeedNum_ takes the need back out of planned stock; a row needing 12 posts a
            // plan number of -12.
            data.setPlanNum(makelistb.getNeedNum_() * -1);
        }
        // The rows are deleted before um.execute runs, and a DataException from the posting is
        // rethrown as a RuntimeException.
        openB.deleteAll();
        try {
            um.execute();
        } catch (DataException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // 检查物料清单是否已确认
        MysqlQuery partList = new MysqlQuery(handle);
        partList.add("select distinct a.PartCode_");
        partList.add("from %s a ", "BOMB");
        partList.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        // Matches BOMB lines for this part whose BOML1 header has Final_ 1 and AtCost_ false or
        // null, grouped by the or branch; distinct leaves one row per part.
        partList.addWhere()
                .eq("a.CorpNo_", handle.getCorpNo())
                .eq("b.Final_", 1)
                .eq("a.PartCode_", entity.getPartCode())
                .AND().or().eq("b.AtCost_", false).isNull("b.AtCost_", true).build();
        partList.open();
        // A missing confirmed BOM sends a notice and ends the step without expansion.
        if (partList.size() == 0) {
            // 物料清单未确认，发送申购MRP失败通知
            new MVDefaultSender(handle.getUserCode(), Lang.as("批次展开BOM表通知"), Lang.as("执行失败通知：")).append(Lang.as("料品：")).append(entity.getPartCode()).append(Lang.as("不存在BOM表")).send(handle);
            return true;
        }

        // 执行展开
        BatchCache<OrdHeadEntity> ordList = EntityQuery.findBatch(handle, OrdHeadEntity.class);
        String cusCode = null;
        // The customer code is looked up only in multistage mode, so ExtendBom.open receives null
        // otherwise; orElseThrow raises when the order header is not in the batch cache.
        if (entity.isMultistage()) {
            cusCode = ordList.get(ordNo).orElseThrow().getCusCode_();
        }
        ExtendBom extendBom = SpringBean.get(ExtendBom.class);
        extendBom.init(handle, entity.getPartCode());
        try {
            extendBom.open(cusCode);
        } catch (DataValidateException | PartNotFindException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // 生产数量
        EntityOne<OrdBodyEntity> entityOne = EntityOne.open(handle, OrdBodyEntity.class, ordNo, String.valueOf(entity.getMakeIt()));
        // makeNum scales every expanded need: a material needing 2 per unit on an order line of 50
        // gives 100.
        double makeNum = entityOne.get().getMakeNum_();

        // 将展开结果写入批次申购单
        TranNaManager mrpManager = new TranNaManager(handle, ordList, entity.getTbNo(), entity.getIt());
        for (MaterialData makeList : extendBom.getMaterials()) {
            if (entity.isMultistage()) {
                // 启用多层级展开
                append(mrpManager, ordNo, cusCode, makeList.getPartCode(), makeList.getNeedNum() * makeNum, mrpManager.getCurStock(makeList.getPartCode()));
            } else {
                mrpManager.append(ordNo, makeList.getPartCode(), makeList.getNeedNum() * makeNum, mrpManager.getCurStock(makeList.getPartCode()));
            }
        }

        return true;
    }

    /**
     * Writes one part, then, if mrpManager reports it as a product, expands that part's BOM and
     * calls itself for each material. needNum is passed down as the parent quantity, so needs
     * multiply level by level: 100 of a sub-assembly needing 3 of a part gives 300. Recursion ends
     * at parts that are not products.
     */
    private void append(TranNaManager mrpManager, String ordNo, String cusCode, String partCode, double needNum, double curStock) {
        // 将展开结果写入批次申购单
        mrpManager.append(ordNo, partCode, needNum, curStock);

        if (mrpManager.isProduct(partCode)) {
            ExtendBom extendBom = SpringBean.get(ExtendBom.class);
            extendBom.init(mrpManager, partCode);
            try {
                extendBom.open(cusCode);
                for (MaterialData item : extendBom.getMaterials()) {
                    this.append(mrpManager, ordNo, cusCode, item.getPartCode(), item.getNeedNum() * needNum, mrpManager.getCurStock(item.getPartCode()));
                }
            } catch (DataValidateException | PartNotFindException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }
}
