/*
 * Loads the rework document for the TBNo_ given in the parameters through the SvrTranRW print
 * service and copies its head and records into a new data set. It also reports the report class
 * and display name to the printing framework.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.ManufactureServices;

@Component
@LastModified(main = "王明", name = "王明", date = "2024-03-01")
public class PrinterTRptTranRW implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow param) throws UserNotFindException {
        DataSet dataSetTranRW = new DataSet();

        String tbNo = param.getString("TBNo_");
        // elseThrow turns a failed service call into an exception, so the head copy below runs
        // only with returned data.
        DataSet dataOut = ManufactureServices.SvrTranRW.getPrintData.callLocal(handle,
                DataRow.of(new Object[] { "TBNo_", tbNo })).elseThrow();
        dataSetTranRW.head().copyValues(dataOut.head());
        dataSetTranRW.appendDataSet(dataOut);

        return dataSetTranRW;
    }

    @Override
    public String getRptClass() {
        return "TRptTranRW";
    }

    @Override
    public String getRptName() {
        return Lang.as("生产返工单");
    }
}
