package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.sign.ManufactureServices;

/**
 * Material requisitions (领料单, BA).
 */
public class TAppTranBA {

    /** Voids a requisition: a confirmed one is first set back to draft, so its stock is returned. */
    public static void cancelTranBA(IHandle handle, String baNo) throws DataValidateException {
        ServiceSign svr = ManufactureServices.TAppTranBA.update_status.callLocal(handle,
                DataRow.of("TBNo_", baNo, "Status_", 0));
        DataValidateException.stopRun(svr.message(), svr.isFail());
        svr = ManufactureServices.TAppTranBA.update_status.callLocal(handle, DataRow.of("TBNo_", baNo, "Status_", -1));
        DataValidateException.stopRun(svr.message(), svr.isFail());
    }
}
