/*
 * Changes the finish state of a production order's material-list lines and moves planned stock
 * quantities to match. execute loads all MakeListB rows for the order. It then matches each input
 * row by part code and order line, rejects any change to a line already at state 1, and skips rows
 * whose state is unchanged. For each change it queues the unissued quantity as a plan-number entry
 * in the current month's StockTotalBook. All writes run in one Transaction committed only after
 * um.execute, and an early fail return leaves the try block before that commit.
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
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

public class MakePlan_finish extends Handle {
    public MakePlan_finish(IHandle handle) {
        super(handle);
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal; null
     * stays null.
     */
    private static String sqlString(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    public DataSet fail(String msg, Object... args) {
        DataSet ds = new DataSet();
        if (args.length > 0) {
            ds.setMessage(String.format(msg, args));
        } else {
            ds.setMessage(msg);
        }
        return ds;
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String ordNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("生产订单编号不允许为空！"), !headIn.hasValue("TBNo_"));

        MysqlQuery cdsMakeList = new MysqlQuery(this);
        cdsMakeList.add("select * from %s", "MakeListB");
        cdsMakeList.add("where CorpNo_='%s'", getCorpNo());
        cdsMakeList.add("and OrdNo_='%s'", sqlString(ordNo));
        cdsMakeList.open();
        if (cdsMakeList.eof()) {
            return fail(Lang.as("订单 %s 的用料表内容为空！"), ordNo);
        }

        try (Transaction tx = new Transaction(this)) {
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            while (dataIn.fetch()) {
                DataRow item = dataIn.current();
                // Every input row must carry Finish_; one row without it fails the whole request
                // before commit.
                if (!item.exists("Finish_")) {
                    return fail(Lang.as("变更状态不允许为空！"));
                }
                String partCode = item.getString("PartCode_");
                DataValidateException.stopRun(Lang.as("商品料号不允许为空！"), !item.hasValue("PartCode_"));
                int ordIt = item.getInt("OrdIt_");
                if (!cdsMakeList.locate("PartCode_;OrdIt_", partCode, ordIt)) {
                    return fail(Lang.as("订单 %s 没有找到料号为 %s 的记录！"), ordNo, partCode);
                }
                // This check runs before the equality test, so a line at state 1 fails even when
                // the same state 1 is requested.
                if (cdsMakeList.getInt("Finish_") == 1) {
                    return fail(Lang.as("商品料号 %s 不允许把状态由 1 改为 %s"), partCode, item.getInt("Finish_"));
                }
                if (cdsMakeList.getInt("Finish_") == item.getInt("Finish_")) {
                    continue;
                }

                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(cdsMakeList.getString("PartCode_"));
                data.setCwCode(Lang.as("仓库"));
                // Uses the unissued quantity, e.g. NeedNum_ 100 and TakeNum_ 40 give 60, posted as
                // -60 when moving to state 2 and +60 for any other target state.
                double num = cdsMakeList.getDouble("NeedNum_") - cdsMakeList.getDouble("TakeNum_");
                if (item.getInt("Finish_") == 2) {
                    // 状态为 2 时冲减未领数量
                    data.setPlanNum(num * -1);
                } else {
                    data.setPlanNum(num);
                }

                cdsMakeList.edit();
                cdsMakeList.setValue("Finish_", item.getInt("Finish_"));
                cdsMakeList.post();
            }

            um.execute();

            // 提交全部更新
            tx.commit();
            return new DataSet().setState(1);
        }
    }
}
