// Stand-in for the trade module's part API, done locally on tables supinfo and PartInfo.
package site.diteng.trade.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class ApiPartInfoLocal implements ApiPartInfo {

    @Override
    public DataSet AppendFromSup(IHandle handle, DataSet dataIn) {
        String supCode = dataIn.head().getString("SupCode_");
        MysqlQuery sup = new MysqlQuery(handle);
        sup.add("select VineCorp_ from %s", "supinfo");
        sup.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", supCode).build();
        sup.openReadonly();
        if (sup.eof() || Utils.isEmpty(sup.getString("VineCorp_")))
            return new DataSet().setMessage(String.format("供应商 %s 不是互联的公司", supCode));
        String supCorpNo = sup.getString("VineCorp_");
        for (DataRow item : dataIn) {
            String code = item.getString("Code_");
            MysqlQuery own = new MysqlQuery(handle);
            own.add("select * from %s", "PartInfo");
            own.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
            own.open();
            if (!own.eof())
                continue;
            MysqlQuery src = new MysqlQuery(handle);
            src.add("select * from %s", "PartInfo");
            src.addWhere().eq("CorpNo_", supCorpNo).eq("Code_", code).build();
            src.openReadonly();
            if (src.eof())
                return new DataSet().setMessage(String.format("上游商品 %s 不存在", code));
            own.append();
            for (String field : src.current().items().keySet()) {
                if (!"UID_".equalsIgnoreCase(field))
                    own.setValue(field, src.current().getValue(field));
            }
            own.setValue("CorpNo_", handle.getCorpNo());
            if (own.current().exists("UpdateDate_"))
                own.setValue("UpdateDate_", new Datetime());
            own.post();
        }
        return new DataSet().setOk();
    }
}
