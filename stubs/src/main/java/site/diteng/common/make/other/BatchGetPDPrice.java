// Stand-in for the platform's outsourcing price reader: reads the supplier's outsourcing quotes (table SupProductPrice, IsDB_) of the parts prepared, one query per part.
package site.diteng.common.make.other;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class BatchGetPDPrice {
    private final IHandle handle;
    private final String supCode;
    private final Map<String, Double> prices = new HashMap<>();

    public BatchGetPDPrice(IHandle handle, String supCode) {
        this.handle = handle;
        this.supCode = supCode;
    }

    public void prepare(String partCode) {
        if (prices.containsKey(partCode))
            return;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select OriUP_ from %s", "SupProductPrice");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCode_", supCode).eq("PartCode_", partCode)
                .eq("IsDB_", true).build();
        ds.add("order by MinNum_");
        ds.setMaximum(1);
        ds.openReadonly();
        prices.put(partCode, ds.eof() ? 0 : ds.getDouble("OriUP_"));
    }
}
