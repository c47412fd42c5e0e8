/*
 * Binds the process quotation record to the TAppProcDepute services by returning their names.
 * Deletes reuse the modify service, so both operations go through "TAppProcDepute.modify". open
 * loads one quotation by number through the download service.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import site.diteng.common.accounting.services.TbDataSet;

public class TFrmProcDeputeRecord extends TbDataSet {

    public TFrmProcDeputeRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getAppendService() {
        return "TAppProcDepute.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppProcDepute.modify";
    }

    @Override
    public String getModifyService() {
        return "TAppProcDepute.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppProcDepute.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppProcDepute.update_status";
    }

    /**
     * Runs the download service for the given number and throws its message if the call fails. It
     * copies the result head, appends the rows, then writes each row's OriUP_ back as the double
     * that getDouble reads.
     */
    @Override
    public DataSet open(String TBNo) {
        tbNo = TBNo;
        svr1 = new LocalService(owner, getDownloadService());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec())
            throw new RuntimeException(svr1.message());
        dataSet.head().copyValues(svr1.dataOut().head());
        dataSet.appendDataSet(svr1.dataOut());
        while (dataSet.fetch()) {
            dataSet.setValue("OriUP_", dataSet.getDouble("OriUP_"));
        }

        return dataSet;
    }

}
