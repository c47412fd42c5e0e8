// Stand-in for the platform's month closing of a company (table ACLockedSet, one row per month): refuses documents of a closed month and marks a month whose documents changed for recalculation.
package site.diteng.common.accounting.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.exception.WorkingException;

public class TAppACLockedSet {

    /** Fails when the business of the month (yyyyMM) is closed. */
    public static void checkBusinessColse(IHandle handle, String yearMonth) throws WorkingException {
        MysqlQuery ds = open(handle, yearMonth);
        if (!ds.eof() && ds.getBoolean("BusinessClose_"))
            throw new WorkingException(String.format(Lang.as("%s 月份已关账，不允许变更单据"), yearMonth));
    }

    /** Marks (or clears) that documents of the month changed since its closing figures were made. */
    public static void UpdateLockStatus(IHandle handle, String yearMonth, boolean changed) {
        MysqlQuery ds = open(handle, yearMonth);
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("YM_", yearMonth);
            ds.setValue("BusinessClose_", false);
        } else {
            ds.edit();
        }
        ds.setValue("Changed_", changed);
        ds.setValue("UpdateUser_", handle.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    private static MysqlQuery open(IHandle handle, String yearMonth) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "ACLockedSet");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", yearMonth).build();
        ds.open();
        return ds;
    }
}
