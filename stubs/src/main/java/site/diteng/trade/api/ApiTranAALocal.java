// Stand-in for the supplier side of the trade module's purchase API, done locally on the supplier's sales delivery tables TranB1H / TranB1B.
package site.diteng.trade.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class ApiTranAALocal implements ApiTranAA {

    @Override
    public DataSet Search_ImportFromSupBC2(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            return new DataSet().setMessage("销售单号不允许为空");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.TBNo_ as SupBCNo_,b.It_ as SupBCIt_,b.PartCode_,b.Desc_,b.Spec_,b.Num_ from %s h", "TranB1H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", tbNo).eq("h.Status_", 1).build();
        ds.add("order by b.It_");
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : ds)
            dataOut.append().current().copyValues(row);
        dataOut.first();
        return dataOut.setOk();
    }
}
