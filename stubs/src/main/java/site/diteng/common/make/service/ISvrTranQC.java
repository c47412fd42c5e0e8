// Stand-in for the platform's quality check register service, implemented by the QC module.
package site.diteng.common.make.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;

public interface ISvrTranQC {
    DataSet appendHead(IHandle handle, DataRow headIn) throws DataException;

    DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException;

    DataSet recount(IHandle handle, DataRow headIn) throws DataException;

    DataSet download(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException;

    DataSet modifyHead(IHandle handle, DataRow headIn) throws DataException;

    boolean submission(IHandle handle, DataRow headIn) throws DataException;

    DataSet getReportData(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException;

    DataSet checkItemStatistics(IHandle handle, DataRow headIn) throws DataException;

    DataSet checkItemStatisticsDetail(IHandle handle, DataRow headIn) throws DataException;
}
