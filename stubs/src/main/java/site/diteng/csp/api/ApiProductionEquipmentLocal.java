// Stand-in for the central server's production equipment service, done locally on table production_equipment (devices registered per production line account), with names from tables dept and WorkStep.
package site.diteng.csp.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class ApiProductionEquipmentLocal implements ApiProductionEquipment {
    public static final String TABLE = "production_equipment";

    @Override
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select e.MachineCode_,e.LineCode_,d.Name_ as LineName_,e.StepCode_,s.StepName_,");
        ds.add("e.Workstation_ from %s e", TABLE);
        ds.add("left join %s d on d.CorpNo_=e.CorpNo_ and d.Code_=e.LineCode_", "dept");
        ds.add("left join %s s on s.CorpNo_=e.CorpNo_ and s.StepCode_=e.StepCode_", "WorkStep");
        ds.addWhere().eq("e.CorpNo_", handle.getCorpNo()).eq("e.ProductCode_", handle.getUserCode()).build();
        ds.openReadonly();
        if (ds.eof())
            throw new WorkingException(String.format("帐号 %s 没有登记生产设备", handle.getUserCode()));
        DataSet dataOut = new DataSet();
        dataOut.append().current().copyValues(ds.current());
        return dataOut.setOk();
    }
}
