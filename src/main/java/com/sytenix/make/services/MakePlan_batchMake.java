/*
 * Schedules production for a batch of sales orders inside one transaction, deciding per order line
 * whether to make or to buy and recording the quantities in stock books. execute walks the
 * incoming order numbers; for each one it loads the order head (OrdH) and lines (OrdB joined with
 * PartInfo). It first restores order quantities for lines whose MRP was disabled, then sets each
 * line's ToMK_ and MakeNum_ from MRP shortage figures. Finally it rolls the line states up to the
 * head and may queue an automatic MRP message. MakePlan_createDA is called for each order, and the
 * queued messages and the transaction are only started and committed after the whole batch
 * succeeds.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.make.queue.QueueMakePlanAutoMRP;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.EnableAutoMRP;
import site.diteng.common.stock.bo.GetMrpNum;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

/*
 *  订单批量排产
 */

public class MakePlan_batchMake extends Handle {

    public MakePlan_batchMake(IHandle handle) {
        super(handle);
    }

    // 返回带有错误消息的数据集
    public DataSet fail(String msg, Object... args) {
        // The message is formatted only when args are supplied, so a msg containing % with no args
        // is stored unchanged instead of going through String.format.
        DataSet dataSet = new DataSet();
        if (args.length > 0) {
            dataSet.setMessage(String.format(msg, args));
        } else
            dataSet.setMessage(msg);
        return dataSet;
    }

    /**
     * Expects one row per order carrying TBNo_, plus an optional ManageNo_ in the head; returns
     * the DataSet built by MakePlan_createDA for the last order it processed, with state 1.
     */
    public DataSet execute(DataSet dataIn) throws DataException {
        DataValidateException.stopRun(Lang.as("批次排产数据为空，无法执行！"), dataIn.eof());
        PassportRecord passport = new PassportRecord(this, "make.plan.manage");
        if (!passport.isFinish()) {
            throw new WorkingException(Lang.as("您没有订单排产的权限，无法批次排产"));
        }
        // A single GetMrpNum instance serves every line of every order in the batch through
        // getReqNum.
        GetMrpNum mrp = new GetMrpNum(this); // 此需要获取生产缺货数量
        mrp.setReadBuff(false);
        String manageNo = dataIn.head().getString("ManageNo_"); // 组织管号
        boolean autoMRP = EnableAutoMRP.isOn(this);
        // 订单头资料
        MysqlQuery dsH = new MysqlQuery(this);
        // 订单单身资料
        MysqlQuery dsB = new MysqlQuery(this);
        DataSet dataOut = new DataSet();
        // commit is reached only when every order passes its checks; any exception thrown inside
        // the loop leaves the try block before it.
        try (Transaction tx = new Transaction(this)) {
            QueueMakePlanAutoMRP queue = SpringBean.get(QueueMakePlanAutoMRP.class);
            MessageGroup group = new MessageGroup(this,
                    String.format("%s(%s)", Lang.as("MRP自动计算"), getCorpNo()));
            // Each row names one order; a missing order, an order not yet final, or a non-OD
            // document aborts the whole batch.
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                // 取出订单头资料
                dsH.clear();
                dsH.add("select * from %s", "OrdH");
                dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
                dsH.open();
                if (dsH.eof()) {
                    throw new TBNoNotFindException(tbNo);
                }
                if (!dsH.getBoolean("Final_")) {
                    throw new WorkingException(String.format(Lang.as("订单 %s 还未生效！"), tbNo));
                }
                if (!TBType.OD.name().equals(dsH.getString("TB_"))) {
                    throw new WorkingException(Lang.as("只允许销售订单进行批次排产！"));
                }
                // 判断单头是否未转MO
                if (dsH.getInt("ToMK_") != 0) {
                    // Orders whose head ToMK_ is already non-zero are skipped without touching
                    // their lines.
                    continue;
                }
                // 停用MRP的单身，恢复计入订单数量
                UpdateManager um1 = new UpdateManager(this);
                // Both update managers post to the book month of the order date, so all quantities
                // from one order land in the same period.
                um1.setBookMonth(dsH.getDatetime("TBDate_").getYearMonth());
                um1.addBook(new StockTotalBook());
                // 登记排产数量
                UpdateManager um2 = new UpdateManager(this);
                um2.setBookMonth(dsH.getDatetime("TBDate_").getYearMonth());
                um2.addBook(new StockTotalBook());
                dsB.clear();
                dsB.add("select b.*,p.PartSource_ from %s b", "OrdB");
                dsB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
                dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
                dsB.open();
                while (dsB.fetch()) {
                    if (dsB.getBoolean("MRPDisable_")) {
                        var data = um1.add(new MrpNumStockData());
                        data.setDate(dsH.getFastDate("TBDate_"));
                        data.setPartCode(dsB.getString("PartCode_"));
                        data.setCwCode(dsB.getString("CWCode_"));
                        // The open quantity re-counted on the order is Num_ minus OutNum_; for
                        // example, Num_ 50 with OutNum_ 20 adds 30.
                        data.setOrdNum(dsB.getDouble("Num_") - dsB.getDouble("OutNum_"));
                        dsB.edit();
                        dsB.setValue("MRPDisable_", false);
                        dsB.post();
                    }
                }
                // This has to run before the second pass, which then treats every line as
                // MRP-enabled.
                um1.execute();
                dsB.first();
                while (dsB.fetch()) {
                    int it = dsB.getInt("It_");
                    // A line already linked to MK documents, or closed for sales or production
                    // (value 2), stops the batch instead of being skipped.
                    if (!Utils.isEmpty(dsB.getString("MKNos_"))) {
                        throw new WorkingException(String.format(Lang.as("订单 %s-%s 已转MK单进行批次排产，不需要再进行排产！"), tbNo, it));
                    }
                    if (dsB.getInt("Finish_") == 2) {
                        throw new WorkingException(String.format(Lang.as("订单 %s，序 %s 已经销售结案！"), tbNo, it));
                    }
                    if (dsB.getInt("MKFinish_") == 2) {
                        throw new WorkingException(String.format(Lang.as("订单 %s，序 %s 已经生产结案！"), tbNo, it));
                    }
                    // 获取产品型号
                    String partCode = dsB.getString("PartCode_");
                    dsB.edit();
                    // A negative UPControl_ marks the line as 2 and leaves MakeNum_ as it was.
                    if (dsB.getInt("UPControl_") < 0) {
                        // 不自动生成MK单，直接生成MO单
                        dsB.setValue("ToMK_", 2);
                    } else if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)
                            && dsB.getInt("PartSource_") == 1) {
                        // 外购件，不自动生成MK单，直接生成MO单
                        dsB.setValue("ToMK_", 1);
                        dsB.setValue("MakeNum_", dsB.getDouble("Num_"));
                    } else {
                        // Make quantity is the MRP shortage capped by the ordered quantity: reqNum
                        // 30 with Num_ 50 gives 30 and ToMK_ 1, while reqNum 0 gives 0 and ToMK_
                        // 2.
                        double reqNum = mrp.getReqNum(partCode);
                        double makeNum = Math.min(reqNum, dsB.getDouble("Num_"));
                        if (makeNum == 0.0) {
                            // 欠数：0
                            dsB.setValue("ToMK_", 2);
                        } else {
                            dsB.setValue("ToMK_", 1);
                        }
                        dsB.setValue("MakeNum_", makeNum);
                    }
                    dsB.post();
                    // The value is read back after post, so the book receives whichever MakeNum_
                    // the branch above left on the line.
                    double makeNum = dsB.getDouble("MakeNum_");
                    var data = um2.add(new MrpNumStockData());
                    data.setDate(dsH.getFastDate("TBDate_"));
                    data.setCwCode(dsB.getString("CWCode_"));
                    data.setPartCode(partCode);
                    data.setMakeNum(makeNum);
                }
                um2.execute();
                dsH.edit();
                // An existing ManageNo_ "A01" with input "B02" becomes "A01~B02"; an empty input
                // leaves the existing value unchanged.
                if (!Utils.isEmpty(dsH.getString("ManageNo_"))) {
                    if (!Utils.isEmpty(manageNo))
                        // 客户生产批次管理号,有则中间加~
                        dsH.setValue("ManageNo_", dsH.getString("ManageNo_").trim() + "~" + manageNo);
                } else {
                    // 客户生产批次管理号，无则直接赋值
                    dsH.setValue("ManageNo_", manageNo.trim());
                }
                dsH.post();

                // 判断单头是否已转MO
                CountRecord count = new CountRecord(dsB).run(record -> record.getString("ToMK_"));
                int toMK;
                if (count.getCount("0") > 0)
                    toMK = 0;
                else if (count.getCount("1") > 0)
                    toMK = 1;
                else
                    toMK = 2;
                dsH.edit();
                dsH.setValue("ToMK_", toMK);
                dsH.setValue("AutoMRP_", true);
                dsH.post();
                // Only orders that leave at least one line marked 1 are queued for automatic MRP,
                // and only when the corporate option is on.
                if (autoMRP && toMK == 1) {
                    group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
                    group.next();
                }
                
                MakePlan_createDA obj = new MakePlan_createDA(this);
                DataSet dataSet = new DataSet();
                dataSet.head().setValue("TBNo_", tbNo);
                // dataOut is replaced on each pass, so earlier orders' results are dropped; if
                // every order was skipped, an empty DataSet is returned.
                dataOut = obj.execute(dataSet);
            }
            // Queued messages are started only after the loop, just before commit.
            group.start();
            tx.commit();
        }
        return dataOut.setState(1);
    }

}
