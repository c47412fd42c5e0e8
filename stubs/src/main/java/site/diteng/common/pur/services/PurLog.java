// Stand-in for the platform's purchase log: records each change of a purchase line's quantity in PurLog.
package site.diteng.common.pur.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.pur.entity.PurLogType;

@Component
public class PurLog {

    public void savePurLog(IHandle handle, PurLogType type, String tbNo, String partCode, double oldNum,
            double newNum, String remark) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "PurLog");
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("Type_", type.ordinal());
        ds.setValue("TBNo_", tbNo);
        ds.setValue("PartCode_", partCode);
        ds.setValue("OldNum_", oldNum);
        ds.setValue("NewNum_", newNum);
        ds.setValue("Remark_", remark);
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }
}
