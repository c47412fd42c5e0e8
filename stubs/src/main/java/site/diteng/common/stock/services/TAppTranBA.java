// Stand-in for the platform's requisition (BA) service: moves work plans (WorkPlan) to another start date or department while no requisition was made for them (ToBA_ 0).
package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Component
public class TAppTranBA implements IService {

    /** WorkPlan WKNo_ starts on TBDate_. */
    public DataSet updateWKDate(IHandle handle, DataSet dataIn) {
        DataSet lines = new DataSet();
        lines.head().setValue("TBDate_", dataIn.head().getString("TBDate_"));
        lines.append().setValue("WKNo_", dataIn.head().getString("WKNo_"));
        return batchUpdateWKDate(handle, lines);
    }

    /** The work plans WKNo_ of the lines start on TBDate_ of the head. */
    public DataSet batchUpdateWKDate(IHandle handle, DataSet dataIn) {
        String date = dataIn.head().getString("TBDate_");
        if (Utils.isEmpty(date))
            return new DataSet().setMessage("上线日期不允许为空");
        return update(handle, dataIn, "TBDate_", date);
    }

    /** The work plans WKNo_ of the lines go to department DeptCode_ of the head. */
    public DataSet updateWorkDept(IHandle handle, DataSet dataIn) {
        String deptCode = dataIn.head().getString("DeptCode_");
        if (Utils.isEmpty(deptCode))
            return new DataSet().setMessage("派工部门不允许为空");
        MysqlQuery dept = new MysqlQuery(handle);
        dept.add("select Code_ from %s", "dept");
        dept.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", deptCode).build();
        dept.openReadonly();
        if (dept.eof())
            return new DataSet().setMessage(String.format("部门 %s 不存在", deptCode));
        return update(handle, dataIn, "DeptCode_", deptCode);
    }

    private DataSet update(IHandle handle, DataSet dataIn, String field, Object value) {
        DataSet dataOut = new DataSet();
        for (DataRow line : dataIn) {
            String wkNo = line.getString("WKNo_");
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "WorkPlan");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", wkNo).build();
            ds.open();
            if (ds.eof())
                return dataOut.setMessage(String.format("派工单 %s 不存在", wkNo));
            if (ds.getInt("ToBA_") == 1)
                return dataOut.setMessage(String.format("派工单 %s 已生成领料单，不允许变更", wkNo));
            while (ds.fetch()) {
                ds.edit();
                ds.setValue(field, value);
                ds.setValue("UpdateUser_", handle.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
            dataOut.append().setValue("WKNo_", wkNo);
        }
        return dataOut.setOk();
    }
}
