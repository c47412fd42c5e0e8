// Stand-in for the platform's ERP sync: keeps each document that is to be sent to the company's own ERP in the SyncERP table (class, document number, data as JSON) for the interface that sends it.
package site.diteng.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class SyncERP {
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    public void upload(DataSet dataIn, String tbClass, DataSet data) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "SyncERP");
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("Class_", tbClass);
        ds.setValue("TBNo_", data.head().hasValue("TBNo_") ? data.head().getString("TBNo_") : dataIn.head().getString("TBNo_"));
        ds.setValue("Data_", data.json());
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }
}
