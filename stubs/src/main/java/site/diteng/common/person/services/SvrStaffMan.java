// Stand-in for the personnel module's staff service: searches the company's staff (table p_hr) with their department names.
package site.diteng.common.person.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Component
public class SvrStaffMan implements IService {

    /** headIn: WorkStatus_, DeptCode_, SearchText_ (code, name or mobile), each when given. */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.*,d.Name_ as DeptName_ from %s h", "p_hr");
        ds.add("left join %s d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_", "Dept");
        SqlWhere where = ds.addWhere().eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("WorkStatus_"))
            where.eq("h.WorkStatus_", headIn.getInt("WorkStatus_"));
        if (headIn.hasValue("DeptCode_"))
            where.eq("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("h.Code_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.Name_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.Mobile_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by h.Code_");
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : ds)
            dataOut.append().current().copyValues(row);
        return dataOut.setOk();
    }
}
