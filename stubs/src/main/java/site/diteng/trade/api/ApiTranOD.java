// Stand-in for the trade module's order API.
package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiTranOD {

    /**
     * headIn: TBNo_ of a production order (MK). When part of it was already outsourced (an outsourcing purchase
     * order, DB, made from it), answers ok with the supplier in head SupCode_; otherwise fail.
     */
    DataSet getMKToDBSupCode(IHandle handle, DataRow headIn);
}
