/*
 * Supplies TbDataSet with the TAppTranOD service names it calls to append, modify, delete,
 * download records and update their status.
 */
package com.sytenix.make.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class TranMKRecord extends TbDataSet {

    public TranMKRecord(AbstractForm owner) {
        super(owner);
    }


    @Override
    public String getAppendService() {
        return "TAppTranOD_append";
    }

    /**
     * Deletion uses the same TAppTranOD_modify name as modification; append and modify use
     * underscores while download and status use dots.
     */
    @Override
    public String getDeleteService() {
        return "TAppTranOD_modify";
    }

    @Override
    public String getModifyService() {
        return "TAppTranOD_modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranOD.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranOD.update_status";
    }

}
