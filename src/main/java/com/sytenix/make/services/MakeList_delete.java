/*
 * Removes one material line, found by OrdNo_, PartCode_ and OrdIt_ for the current corp, from
 * MakeListB. Deletion is allowed only while the line's PurStatus_ is 0. Before the row is deleted,
 * a negative planned quantity equal to its NeedNum_ is posted to StockTotalBook.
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
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

public class MakeList_delete extends Handle {

    public MakeList_delete(IHandle handle) {
        super(handle);
    }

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
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), !headIn.hasValue("PartCode_"));

        String ordNo = headIn.getString("OrdNo_");
        String partCode = headIn.getString("PartCode_");
        // OrdIt_ is part of the lookup key even though the head is not checked for it.
        int ordIt = headIn.getInt("OrdIt_");

        MysqlQuery cdsList = new MysqlQuery(this);
        cdsList.add("select * from %s ", "MakeListB");
        cdsList.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("OrdNo_", ordNo)
                .eq("PartCode_", partCode)
                .eq("OrdIt_", ordIt)
                .build();
        cdsList.open();
        if (cdsList.eof()) {
            // No matching line means nothing is posted and nothing is deleted.
            return fail(Lang.as("订单用料表中，找不到：%s"), partCode);
        }
        if (cdsList.getInt("PurStatus_") != 0) {
            return fail(Lang.as("只允许删除待转采购的项目： %s"), partCode);
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());

        MrpNumStockData data = um.add(new MrpNumStockData());
        data.setDate(new FastDate());
        data.setPartCode(partCode);
        data.setCwCode(Lang.as("仓库"));
        // The planned quantity is reversed, e.g. NeedNum_ 8 posts -8.
        data.setPlanNum(cdsList.getDouble("NeedNum_") * -1);
        um.execute();

        // The row is deleted only after the stock update runs, so an exception in um.execute
        // leaves the row in place.
        cdsList.delete();
        return new DataSet().setState(1);
    }

}
