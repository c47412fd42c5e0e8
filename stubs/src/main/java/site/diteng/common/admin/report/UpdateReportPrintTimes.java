// Stand-in for the platform's print source that counts prints: each print of a document adds one to PrintTimes_ of the document head in its table.
package site.diteng.common.admin.report;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public abstract class UpdateReportPrintTimes {

    /** The table of the document heads (with CorpNo_, TBNo_, PrintTimes_). */
    public abstract String getTable();

    public void updatePrintTimes(IHandle handle, String tbNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", getTable());
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        if (ds.eof())
            return;
        ds.edit();
        ds.setValue("PrintTimes_", ds.getInt("PrintTimes_") + 1);
        ds.post();
    }
}
