// Stand-in for the platform's report service: a titled statistic computed from the company's data.
package site.diteng.common.pur.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface IReportService {
    String title();

    DataSet execute(IHandle handle, DataSet dataIn) throws DataException;
}
