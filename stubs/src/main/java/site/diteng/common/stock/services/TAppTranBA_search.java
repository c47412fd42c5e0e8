// Stand-in for the stock module's requisition search: the requisitions (TranC2H, TB_ BA) named by tbNos, with their department, warehouse manager and total quantity.
package site.diteng.common.stock.services;


import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.services.cache.UserList;
import cn.cerc.db.core.SpringBean;

@Component
public class TAppTranBA_search implements IService {

    /** headIn tbNos: requisition numbers joined by commas. */
    public DataSet execute(IHandle handle, DataRow headIn) {
        String tbNos = headIn.getString("tbNos");
        if (Utils.isEmpty(tbNos))
            return new DataSet().setMessage("领料单号不允许为空");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.*,d.Name_ as DeptName,cw.ManageCode_,");
        ds.add("(select sum(b.Num_) from %s b where b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_) as TNum_", "TranC2B");
        ds.add("from %s h", "TranC2H");
        ds.add("left join %s d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_", "dept");
        ds.add("left join %s cw on cw.CorpNo_=h.CorpNo_ and cw.CWCode_=h.WHCode_", "StockCWList");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", "BA").in("h.TBNo_", tbNos.split(","))
                .build();
        ds.add("order by h.TBNo_");
        ds.openReadonly();
        UserList users = SpringBean.get(UserList.class);
        DataSet dataOut = new DataSet();
        for (DataRow row : ds) {
            dataOut.append().current().copyValues(row);
            dataOut.setValue("WHCodeManage", users.getName(row.getString("ManageCode_")));
        }
        dataOut.first();
        return dataOut.setOk();
    }
}
