// Stand-in for the platform's operation log levels: each level says how long its entries are kept; append writes one entry.
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public enum HistoryLevel {
    General,
    Month3,
    Year1,
    Forever;

    public static final String TABLE = "s_history";

    /** Writes the text to the operation log (table s_history) under the handle's company and user. */
    public void append(IHandle handle, String log) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("UserCode_", handle.getUserCode());
        ds.setValue("Level_", ordinal());
        ds.setValue("Log_", log);
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }
}
