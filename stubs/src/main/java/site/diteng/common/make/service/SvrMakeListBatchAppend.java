// Stand-in for the platform's material list expansion service: builds an order's material list from BOMs.
package site.diteng.common.make.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface SvrMakeListBatchAppend {
    DataSet execute(IHandle handle, DataRow headIn);
}
