// Stand-in for the trade module's order API, done locally on the purchase tables PurH / PurB.
package site.diteng.trade.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.TBType;

@Component
public class ApiTranODLocal implements ApiTranOD {

    @Override
    public DataSet getMKToDBSupCode(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.SupCode_ from %s h", "PurH");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurB");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.DB.name())
                .eq("b.OrdNo_", headIn.getString("TBNo_")).gt("h.Status_", -1).build();
        ds.setMaximum(1);
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        if (ds.eof())
            return dataOut.setMessage(String.format("生产订单 %s 没有转委外", headIn.getString("TBNo_")));
        dataOut.head().setValue("SupCode_", ds.getString("SupCode_"));
        return dataOut.setOk();
    }
}
