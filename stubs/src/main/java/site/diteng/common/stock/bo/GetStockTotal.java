// Stand-in for the platform's total stock reader: PartStock.Stock_ of a part in a company.
package site.diteng.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class GetStockTotal {

    public static double getStockNum(IHandle handle, String corpNo, String partCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Stock_ from %s", "PartStock");
        ds.addWhere().eq("CorpNo_", corpNo).eq("Code_", partCode).build();
        ds.openReadonly();
        return ds.eof() ? 0 : ds.getDouble("Stock_");
    }
}
