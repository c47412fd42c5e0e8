// Stand-in for the stock module's batch requisition service without a chosen warehouse: the BOM materials of each work plan (WKNo_) are taken from their own warehouses (see TAppTranBA_batchAppend).
package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

@Component
public class TAppTranBA_batchAppendNoCWCode implements IService {

    /** Head ProcCode_; lines WKNo_. Out: one row (TBNo_) a requisition. */
    public DataSet execute(IHandle handle, DataSet dataIn) {
        return TAppTranBA_batchAppend.append(handle, dataIn, "");
    }
}
