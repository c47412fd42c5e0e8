/*
 * Runs one production order's automatic MRP as a queued job. execute marks the order header as
 * running, then inside one transaction it checks that every self-made material has a BOM, rebuilds
 * the material list from the expanded BOMs, sets each line's requested quantity and purchase
 * status, and creates purchase documents. Both importBOM and appendToList feed one UpdateManager,
 * which posts the stock-plan changes when importBOM ends. On failure the header gets status 3 and
 * automatic MRP is turned off. autoMRP is the entry that wraps an order row into a message group
 * for this queue.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.tool.SimpleMessage;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.task.QueueCallMRPStock;
import site.diteng.common.make.service.CallMakePlanAutoMRP;
import site.diteng.common.make.service.CreateDAByMakeList;
import site.diteng.common.make.utils.ExtendBomImpl;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartreplaceLogEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.stock.bo.GetMrpNum;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

@Component
@Description("MRP自动计算队列")
public class QueueMakePlanAutoMRP extends AbstractDataRowQueue implements CallMakePlanAutoMRP {
    private static final Logger log = LoggerFactory.getLogger(QueueMakePlanAutoMRP.class);

    @Override
    public StateMessage execute(IHandle handle, DataRow headIn, MessageProps props) {
        // An empty order number ends the job at once with an ok result and no status change.
        final String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo))
            return SimpleMessage.ok();
        final String subject = String.format("%s(%s)", Lang.as("MRP自动计算"), tbNo);
        // AutoMRPStatus_ takes 1 while running, 2 on success and 3 on failure. This first write
        // happens before the transaction opens.
        updateMRPStatus(handle, tbNo, 1);
        try (Transaction tx = new Transaction(handle)) {
            // 1.确认有无BOM表
            checkBOM(handle, tbNo);
            // 2.将BOM全部导入
            importBOM(handle, tbNo);
            // 3.屏异不足的
            updateMakeListPurStatus(handle, tbNo);
            // 4.采购转单
            createDA(handle, tbNo);
            // 5.成功的处理
            updateMRPStatus(handle, tbNo, 2);

            // When CalMRP is present, a separate group recomputing MRP quantities and available
            // stock is started, using an empty row. It is started before commit.
            if (headIn.hasValue("CalMRP")) {
                QueueCallMRPStock queue = SpringBean.get(QueueCallMRPStock.class);
                MessageGroup group = new MessageGroup(handle, Lang.as("MRP量及可用库存回算"));
                // 回算MRP量
                group.addItem(queue.getToLocal(handle, DataRow.of()));
                group.start();
            }
            // Commit is reached only when every step above has finished without an exception.
            tx.commit();
        } catch (Exception e) {
            // Every failure, including validation messages thrown by the steps, ends up here. The
            // job still returns ok, so the failure is reported to the user and is not handed back
            // to the queue.
            log.error(e.getMessage(), e);
            // 6.失败的处理
            BuildQuery f = new BuildQuery(handle);
            f.byField("CorpNo_", handle.getCorpNo());
            f.byField("TBNo_", tbNo);
            f.add("select * from %s", "OrdH");
            MysqlQuery ds = f.open();
            // If the header row is gone, no status is written and no message is sent.
            if (!ds.eof()) {
                ds.edit();
                ds.setValue("AutoMRP_", false);
                ds.setValue("AutoMRPStatus_", 3);
                ds.post();
                // 发送失败通知 e.getMessage()
                new MVDefaultSender(handle.getUserCode(), subject,
                        String.format(
                                Lang.as("订单 %s 自动MRP计算执行失败：%s，需手工执行，请知悉！"),
                                tbNo, e.getMessage()))
                        .send(handle);
                return SimpleMessage.ok();
            }
            return SimpleMessage.ok();
        }

        // 发送完成通知
        new MVDefaultSender(handle.getUserCode(), subject, subject + Lang.as("执行完成！"))
                .send(handle);
        return SimpleMessage.ok();
    }

    /**
     * Collects the level-1 materials of every product on the order whose BOM type is empty or MBOM
     * and whose part source is 1. A material with BomLevel_ 0 has no BOM of its own, so its code
     * is added to the message. The other codes are passed to checkL1BOM to check the levels below.
     * Parts that come back from a query are listed as codes in msg.
     */
    private void checkBOM(IHandle handle, String tbNo) throws WorkingException {
        StringBuilder msg = new StringBuilder();
        BuildQuery f = new BuildQuery(handle);
        // 若所有最底层料号都不存在BOM表，则不执行BOM导入动作
        f.byField("ob.CorpNo_", handle.getCorpNo());
        f.byField("ob.TBNo_", tbNo);
        f.byParam(String.format("(l1.BomType_='' or l1.BomType_='%s')", "MBOM"));
        f.add("select l1.PartCode_,p.BomLevel_ from %s ob", "OrdB");
        f.add("inner join %s b on ob.CorpNo_=b.CorpNo_ and ob.PartCode_=b.PartCode_", "BOMB");
        f.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        f.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_ and p.PartSource_=1",
                "PartInfo");
        MysqlQuery ds = f.open();
        // 若不存在BOM，则跳过此步骤
        if (ds.eof())
            return;

        // 检查L1下有无L0（递归）
        Set<String> items = new HashSet<>();
        while (ds.fetch()) {
            if (ds.getInt("BomLevel_") == 0)
                msg.append(ds.getString("PartCode_")).append(",");
            items.add(ds.getString("PartCode_"));
        }

        checkL1BOM(handle, items, msg);

        // msg always ends in a comma, so the last character is dropped. For example "A01,B02," is
        // reported as "A01,B02".
        if (msg.length() > 0)
            throw new WorkingException(
                    String.format(Lang.as("料号[%s]不存在相应的BOM表，请确认"), msg.substring(0, msg.toString().length() - 1)));
    }

    /**
     * Walks the BOM tree one level per call, using only final BOMs of the given parts. Each
     * level-1 material with BomLevel_ 0 is added to msg, and every material found becomes the
     * input of the next call. The walk stops when a level returns no rows.
     */
    private void checkL1BOM(IHandle handle, Set<String> items, StringBuilder msg) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("b.CorpNo_", handle.getCorpNo());
        f.byRange("b.PartCode_", items.toArray(new String[0]));
        f.byParam("b.Final_=1");
        f.byParam(String.format("l1.BomType_='' or l1.BomType_='%s'", "MBOM"));
        f.add("select l1.PartCode_,p.BomLevel_ from %s b", "BOMB");
        f.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOML1");
        f.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_ and p.PartSource_=1",
                "PartInfo");
        MysqlQuery ds = f.open();
        if (ds.eof())
            return;
        Set<String> items1 = new HashSet<>();
        while (ds.fetch()) {
            if (ds.getInt("BomLevel_") == 0)
                msg.append(ds.getString("PartCode_")).append(",");
            items1.add(ds.getString("PartCode_"));
        }
        checkL1BOM(handle, items1, msg);
    }

    /**
     * Writes only AutoMRPStatus_ on the order header, and does nothing when the header does not
     * exist.
     */
    private void updateMRPStatus(IHandle handle, String tbNo, int status) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("TBNo_", tbNo);
        f.add("select * from %s", "OrdH");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("AutoMRPStatus_", status);
            ds.post();
        }
    }

    private void createDA(IHandle handle, String tbNo) throws DataException {
        /** 以制令单生成采购单 */
        CreateDAByMakeList obj = new CreateDAByMakeList();
        obj.init(handle, tbNo);
        obj.createDA();
    }

    /**
     * Sets ReqNum_ and PurStatus_ on every material-list row of the order, then sets ToDA_ on the
     * header from the mix of statuses. The first loop prepares MRP and part data only for rows
     * whose PurStatus_ is 0, so the lookups in the second loop can be answered in one batch.
     */
    private void updateMakeListPurStatus(IHandle handle, String ordNo)
            throws PartNotFindException, DataValidateException {
        //扣除库存
        BuildQuery fList = new BuildQuery(handle);
        fList.byField("CorpNo_", handle.getCorpNo());
        fList.byField("OrdNo_", ordNo);
        fList.add("select * from %s", "MakeListB");
        MysqlQuery ds = fList.open();
        GetMrpNum mrp = new GetMrpNum(handle);
        mrp.setReadBuff(false);
        GetPartInfo part = new GetPartInfo(handle);
        for (DataRow rs : ds) {
            if (rs.getInt("PurStatus_") == 0) {
                mrp.prepare(rs.getString("PartCode_")); //获取计划需求量
                part.prepare(rs.getString("PartCode_"));//获取料品基本信息
            }
        }
        // For these two corporations, a material whose Class1_ is the finished-goods class may not
        // request more than the quantity the order needs.
        boolean is204017 = ("204017".equals(handle.getCorpNo()) || "204020".equals(handle.getCorpNo()));//需特殊处理成品类用料
        ds.first();
        while (ds.fetch()) {
            //每个用料
            String partCode = ds.getString("PartCode_");
            double reqNum = mrp.getReqNum(partCode);//取已有的计划需求量
            double needNum = ds.getDouble("NeedNum_");
            double daNum = reqNum;
            if (is204017) {
                PartinfoEntity record = part.lookup(partCode);
                if ("成品类".equals(record.getClass1_())) {
                    // Example: reqNum 120 and needNum 100 give daNum 100. With reqNum 80 the
                    // result stays 80.
                    daNum = Math.min(reqNum, needNum);
                }
            }
            ds.edit();
            // Nothing is left to request, so the row gets status 2 and its ReqNum_ is left
            // unchanged.
            if (daNum == 0)
                ds.setValue("PurStatus_", 2);
            else
                ds.setValue("ReqNum_", daNum);
            ds.post();
        }

        BuildQuery fOrdH = new BuildQuery(handle);
        fOrdH.byField("CorpNo_", handle.getCorpNo());
        fOrdH.byField("TBNo_", ordNo);
        fOrdH.add("select * from %s", "OrdH");
        MysqlQuery cdsOrdH = fOrdH.open();

        // ToDA_ is 0 if any row still has status 0, 1 if none is 0 and some are 1, and 2
        // otherwise, including when the list is empty.
        CountRecord count = new CountRecord(ds).run((rs) -> rs.getString("PurStatus_"));
        cdsOrdH.edit();
        if (count.getCount("0") > 0)
            cdsOrdH.setValue("ToDA_", 0);
        else if (count.getCount("1") > 0)
            cdsOrdH.setValue("ToDA_", 1);
        else
            cdsOrdH.setValue("ToDA_", 2);
        cdsOrdH.post();
    }

    /** 导入BOM和MRP量 */
    private void importBOM(IHandle handle, String ordNo) throws DataException {
        BuildQuery fList = new BuildQuery(handle);
        fList.byField("CorpNo_", handle.getCorpNo());
        fList.byField("OrdNo_", ordNo);
        fList.add("select * from %s ", "MakeListB");
        MysqlQuery cdsList = fList.open();
        for (DataRow rs : cdsList) {
            if (rs.getInt("PurStatus_") == 1)
                throw new WorkingException(Lang.as("此订单存在已转采购的用料明细，不允许重新进行BOM展开！"));
        }

        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);
        String cwCode = DefaultCWCode.getString(handle);
        /* 扣除库存 */
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());
        // 扣除掉已导入应采购量数，防止重复导入
        cdsList.first();
        // Each old row first books its NeedNum_ back as a negative plan quantity and is then
        // deleted. Deleting moves the cursor forward, which ends the loop. After this cdsList is
        // empty, so later locate calls see only rows added in this run.
        while (!cdsList.eof()) {
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(cdsList.getString("PartCode_"));
            data.setCwCode(cwCode);
            data.setPlanNum(cdsList.getDouble("NeedNum_") * -1);
            cdsList.delete();
        }

        // 删除制令替代日志
        EntityMany.open(handle, PartreplaceLogEntity.class,
                new String[]{String.valueOf(PartreplaceLogEntity.ReplaceType.采购.ordinal()), ordNo})
                .deleteAll();

        // 查询制令单头表
        BuildQuery f1 = new BuildQuery(handle);
        f1.byField("CorpNo_", handle.getCorpNo());
        f1.byField("TBNo_", ordNo);
        f1.add("select * from %s", "OrdH");
        MysqlQuery dsH = f1.open();
        // 数据已被删除 不再造成
        if (dsH.eof()) {
            throw new WorkingException(String.format(Lang.as("生产订单编号%s不存在，请确认！"), ordNo));
        }
        String cusCode = dsH.getString("CusCode_");
        // 查询制令单明细
        BuildQuery f2 = new BuildQuery(handle);
        f2.byField("CorpNo_", handle.getCorpNo());
        f2.byField("TBNo_", ordNo);
        f2.add("select * from %s", "OrdB");
        MysqlQuery dsB = f2.open();
        // 数据已被删除 不再造成
        if (dsB.eof()) {
            throw new WorkingException(String.format(Lang.as("生产订单编号%s不存在明细，请确认！"), ordNo));
        }
        // Lines with ToMK_ 0 abort the whole import, and lines with ToMK_ 2 are skipped. Every
        // other line must be confirmed and have a MakeNum_ other than zero, is expanded into
        // materials, and gets Status_ true.
        while (dsB.fetch()) {
            // 验证订单是否已经审核
            if (!dsB.getBoolean("Final_")) {
                throw new WorkingException(String.format(Lang.as("订单 %s 还未确认，不能执行此操作"), ordNo));
            }
            // 验证是否已经全部排产
            if (dsB.getInt("ToMK_") == 0) {
                throw new WorkingException(Lang.as("此订单还未全部排产完成，不允许生成用料表！"));
            }
            // 验证用量
            if (dsB.getInt("ToMK_") == 2) {
                continue;
            }
            double makeNum = dsB.getDouble("MakeNum_");
            if (makeNum == 0.0)
                throw new WorkingException(Lang.as("生产制令数量不允许为零"));
            // 加入用量
            appendToList(handle, cdsList, um, dsB.getString("PartCode_"), makeNum, ordNo, cwCode, dsB.getInt("It_"),
                    enableMakelistbByIt, cusCode);
            // 标记已BOM展开并回写到生产订单中
            dsB.edit();
            dsB.setValue("Status_", true); // 已BOM展开
            dsB.post();
        }
        // 更新MRP
        um.execute();
    }

    /** 附加到用量 */
    private void appendToList(IHandle handle, MysqlQuery cdsList, UpdateManager um, String productCode,
            double makeNum, String ordNo, String cwCode, int ordIt, boolean enableMakelistbByIt,
            String cusCode) throws PartNotFindException, DataValidateException {
        // Expands the product's BOM for the order's customer, with setFromDB(false), and adds each
        // material's quantity to the stock plan and to the material list. A BOM that contains a
        // disabled material (Used_ 2) aborts the whole import.
        ExtendBomImpl extendBom = SpringBean.get(ExtendBomImpl.class);
        extendBom.init(handle, productCode);
        extendBom.setFromDB(false);
        extendBom.setEnableMakelistbByIt(enableMakelistbByIt);
        DataSet cdsBOM = extendBom.open(cusCode);
        if (cdsBOM.eof())
            throw new DataValidateException(String.format(Lang.as("料号%s不存在相应的BOM表，请确认"), productCode));
        // 开始明细
        cdsBOM.first();
        while (cdsBOM.fetch()) {
            if (cdsBOM.getInt("Used_") == 2)
                throw new DataValidateException(
                        String.format(Lang.as("BOM表 %s 中存在已停用的材料【%s】，请修正BOM表后再执行此操作！"),
                                cdsBOM.getString("TBNo_"),
                                cdsBOM.getString("Desc_") + "," + cdsBOM.getString("Spec_")));
            // 若A2 不纳入采购
            if ("222019".equals(handle.getCorpNo()) && cdsBOM.getBoolean("ForbidPur_"))
                continue;
            // BOM 材料料号
            String partCode = cdsBOM.getString("PartCode_");
            // BOM 材料用量
            double num = Utils
                    .roundTo(makeNum * cdsBOM.getDouble("AssNum_")
                            / cdsBOM.getDouble("BaseNum_")
                            * (1 + cdsBOM.getDouble("LoseRate_"))
                            + cdsBOM.getDouble("FixedLoss_"), -4);
            // 交货数与申请数量一至需行特殊处理:BOM表用量要去掉小数点部份
            if ("204020".equals(handle.getCorpNo()) || "204017".equals(handle.getCorpNo())) {
                // For these corporations, every material except the Class2_ paint class is rounded
                // up, so 21.5 becomes 22.
                if (!"油漆".equals(cdsBOM.getString("Class2_")))
                    num = Utils.ceil(num);
            }
            // For this corporation, semi-finished materials are truncated, so 21.5 becomes 21.
            if ("214007".equals(handle.getCorpNo()) && "半成品".equals(cdsBOM.getString("Class1_")))
                num = (int) num;

            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(partCode);
            data.setCwCode(cwCode);
            data.setPlanNum(num);

            // 纳入BOM用料清单
            boolean isLocate;
            // With per-line lists on, rows are merged by material and order line. Otherwise one
            // row per material collects the quantity from every order line and every BOM level.
            if (enableMakelistbByIt)
                isLocate = cdsList.locate("PartCode_;OrdIt_", new Object[]{partCode, ordIt});
            else
                isLocate = cdsList.locate("PartCode_", new Object[]{partCode});

            if (isLocate) {
                cdsList.edit();
                cdsList.setValue("NeedNum_", cdsList.getDouble("NeedNum_") + num);
            } else {
                cdsList.append();
                cdsList.setValue("CorpNo_", handle.getCorpNo());
                cdsList.setValue("OrdNo_", ordNo);
                // OrdIt_ is 0 when per-line lists are off, which keeps the merge key unique by
                // material only.
                cdsList.setValue("OrdIt_", (enableMakelistbByIt) ? ordIt : 0);
                cdsList.setValue("PartCode_", partCode);
                cdsList.setValue("NeedNum_", num);
                cdsList.setValue("TakeNum_", 0);
                cdsList.setValue("ReqNum_", 0);
                // 录入当前料号库存数
                cdsList.setValue("CurStock_", GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode));
                cdsList.setValue("DullAdd_", 0);
                cdsList.setValue("DullDel_", 0);
                cdsList.setValue("Final_", false);
                cdsList.setValue("Remark_", "");
                cdsList.setValue("AppUser_", handle.getUserCode());
                cdsList.setValue("AppDate_", new Datetime());
                cdsList.setValue("TBDate_", new Datetime().getDate());
            }
            cdsList.post();
        }
    }

    // 建立MQ队列，自动计算MRP
    @Override
    public MessageGroup autoMRP(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        // 生成一个队列，计算MRP需要与指定事务进行分离，避免BOM展开过程中出现数据锁死的情况发生
        QueueMakePlanAutoMRP queue = (QueueMakePlanAutoMRP) SpringBean.get(QueueMakePlanAutoMRP.class);
        MessageGroup group = new MessageGroup(handle,
                String.format("%s(%s-%s)", Lang.as("MRP自动计算"), handle.getCorpNo(), tbNo));

        MessageData item = group.addItem(queue.getToLocal(handle, headIn));
        // 若外部指定延时时长，则设置延时
        if (headIn.hasValue("DelayTime"))
            item.setSleep(headIn.getInt("DelayTime"));
        return group;
    }
}
