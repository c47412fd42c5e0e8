// Stand-in for the platform's warehouse stock reader: the current month's StockNum of a part in a warehouse.
package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class GetStockDetail {

    public static double getStockNum(IHandle handle, String partCode, String cwCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Stock_ from %s", "StockNum");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", new Datetime().getYearMonth())
                .eq("PartCode_", partCode).eq("CWCode_", cwCode).build();
        ds.openReadonly();
        return ds.eof() ? 0 : ds.getDouble("Stock_");
    }
}
