/*
 * Adds material lines to a production order's MakeListB table for the current corp. execute
 * requires OrdNo_ in the head and at least one row. It loads the order's existing lines and, for
 * each input row, either raises NeedNum_ on the line with the same PartCode_ and OrdIt_ or appends
 * a new line. Each row also queues a planned-quantity entry for StockTotalBook. The stock book is
 * updated before the collected line changes are saved.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

public class MakeList_append extends Handle {

    public MakeList_append(IHandle handle) {
        super(handle);
    }

    /**
     * Builds a DataSet holding only a message. With no args the text is used as is, so a '%' in it
     * is not treated as a format code.
     */
    public DataSet fail(String format, Object... args) {
        DataSet ds = new DataSet();
        if (args.length > 0) {
            ds.setMessage(String.format(format, args));
        } else {
            ds.setMessage(format);
        }
        return ds;
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("生产订单编号不允许为空！"), !headIn.hasValue("OrdNo_"));
        DataValidateException.stopRun(Lang.as("要添加的内容为空！"), dataIn.size() == 0);

        String ordNo = headIn.getString("OrdNo_");

        MysqlQuery cdsList = new MysqlQuery(this);
        // Batch save is turned on, and the save() call after the loop writes the collected line
        // changes.
        cdsList.setBatchSave(true);
        cdsList.add("select * from %s ", "MakeListB");
        cdsList.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_", ordNo).build();
        cdsList.open();

        UpdateManager um = new UpdateManager(this);
        // Stock entries are booked to the current year and month.
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());

        for (dataIn.first(); dataIn.fetch(); ) {
            String partCode = dataIn.getString("PartCode_");
            double num = dataIn.getDouble("NeedNum_");
            // A zero or negative quantity stops the whole request at that row.
            if (num <= 0) {
                return fail(Lang.as("需求用量必须大于零：%s"), partCode);
            }

            // Matching is by PartCode_ and OrdIt_, so an existing line is increased instead of
            // duplicated. Only lines with PurStatus_ 0 may grow.
            if (cdsList.locate("PartCode_;OrdIt_", partCode, dataIn.getInt("OrdIt_"))) {
                if (cdsList.getInt("PurStatus_") != 0)
                    return fail(Lang.as("不允许修改非待转采购项目： %s"), partCode);
                cdsList.edit();
                // The input amount is added to the line, e.g. an existing 5 plus an input of 3
                // gives 8.
                cdsList.setValue("NeedNum_", cdsList.getDouble("NeedNum_") + num);
                cdsList.post();
            } else {
                cdsList.append();
                cdsList.setValue("OrdNo_", ordNo);
                cdsList.setValue("OrdIt_", dataIn.getInt("OrdIt_"));
                cdsList.setValue("CorpNo_", this.getCorpNo());
                cdsList.setValue("PartCode_", partCode);
                cdsList.setValue("NeedNum_", num);

                cdsList.setValue("TakeNum_", 0);
                cdsList.setValue("ReqNum_", 0);
                // CurStock_ holds the part's stock total read when the line is created.
                cdsList.setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), partCode));
                cdsList.setValue("DullAdd_", 0);
                cdsList.setValue("DullDel_", 0);
                cdsList.setValue("Final_", false);
                cdsList.setValue("Remark_", "");
                cdsList.setValue("AppUser_", this.getUserCode());
                cdsList.setValue("AppDate_", new Datetime());
                // TBDate_ keeps only the date part, while AppDate_ keeps the full time.
                cdsList.setValue("TBDate_", new Datetime().getDate());
                cdsList.post();
            }

            // One entry is queued per input row, carrying the amount added rather than the new
            // total. For example, adding 3 to an existing 5 posts 3.
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(partCode);
            // The warehouse code is the Lang.as text of a fixed label, not a warehouse read from
            // data.
            data.setCwCode(Lang.as("仓库"));
            data.setPlanNum(num);
        }

        // The queued stock entries are applied first, then the line table is saved.
        um.execute();
        cdsList.save();
        return new DataSet().setState(1);
    }
}
