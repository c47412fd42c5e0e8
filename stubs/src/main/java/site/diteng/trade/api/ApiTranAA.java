// Stand-in for the trade module's purchase API as a supplier's ERP answers it (called through ErpServer.target).
package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiTranAA {

    /**
     * Run as the supplier's company. headIn: TBNo_ (the supplier's sales delivery), CusCorpNo_. Answers the lines
     * of that effective delivery: SupBCNo_, SupBCIt_, PartCode_, Desc_, Spec_, Num_.
     */
    DataSet Search_ImportFromSupBC2(IHandle handle, DataRow headIn);
}
