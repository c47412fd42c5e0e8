// Stand-in for the platform's stock log: records each stock movement of a document in StockNumLog.
package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class StockNumLogAppend {

    public void append(IHandle handle, String tbNo, FastDate tbDate, String partCode, String cwCode, double num,
            int type) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "StockNumLog");
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("TBNo_", tbNo);
        ds.setValue("TBDate_", tbDate);
        ds.setValue("PartCode_", partCode);
        ds.setValue("CWCode_", cwCode);
        ds.setValue("Num_", num);
        ds.setValue("Type_", type);
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }
}
