/*
 * Supplies print data for the inspection registration report. It calls SvrTranQC.getReportData
 * locally with the document number from TBNo_ and returns a new set that holds both the service's
 * head and its rows.
 */
package com.sytenix.qc.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.QCManageServices;

@Component
@LastModified(main = "李明", name = "李明", date = "2024-02-23")
public class PrinterTRptTranQC implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle iHandle, DataRow dataRow) throws UserNotFindException {
        DataSet dataSet = new DataSet();
        String tbno = dataRow.getString("TBNo_");
        
        // elseThrow turns a failed service result into an exception rather than a returned set.
        DataSet dataOut = QCManageServices.SvrTranQC.getReportData.callLocal(iHandle, DataRow.of("tb_no_", tbno)).elseThrow();
        // The head is copied separately from the rows appended on the next line, so both reach the
        // printer.
        dataSet.head().copyValues(dataOut.head());
        dataSet.appendDataSet(dataOut);
        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptTranQC";
    }

    @Override
    public String getRptName() {
        return Lang.as("检验登记单");
    }
    
}
