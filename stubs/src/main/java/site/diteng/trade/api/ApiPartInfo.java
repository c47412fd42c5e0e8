// Stand-in for the trade module's part API.
package site.diteng.trade.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiPartInfo {

    /**
     * dataIn: head SupCode_ (a supplier that is a company here), one record per part code (Code_) of that
     * supplier. Copies those parts that this company lacks from the supplier's PartInfo.
     */
    DataSet AppendFromSup(IHandle handle, DataSet dataIn);
}
