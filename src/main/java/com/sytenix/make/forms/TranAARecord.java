/*
 * Supplies TbDataSet with the TAppTranAA service names it calls to append, modify, delete,
 * download records and update their status.
 */
package com.sytenix.make.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class TranAARecord extends TbDataSet {

    public TranAARecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getModifyService() {
        return "TAppTranAA.modify";
    }

    @Override
    public String getAppendService() {
        return "TAppTranAA.append";
    }

    /**
     * Deletion uses the same TAppTranAA.modify service name as modification.
     */
    @Override
    public String getDeleteService() {
        return "TAppTranAA.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAA.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranAA.update_status";
    }
}
