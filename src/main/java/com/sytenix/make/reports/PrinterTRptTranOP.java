/*
 * Supplies the print data for one production report document, identified by TBNo_ in the request
 * parameters. The overrides give the report class, display name and table name used by
 * IRemotePrinter and UpdateReportPrintTimes.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.ManufactureServices;

@Component
public class PrinterTRptTranOP extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow param) {
        DataSet dataSet = new DataSet();

        String tbNo = param.getString("TBNo_");

        // Calls the manufacture report service locally, and elseThrow raises on failure. On
        // success, its head and all its records are copied into the new data set that is returned.
        DataSet dataOut = ManufactureServices.TAppODToTB.GetReportData.callLocal(handle,
                DataRow.of(new Object[] { "TBNo_", tbNo })).elseThrow();

        dataSet.head().copyValues(dataOut.head());
        dataSet.appendDataSet(dataOut);

        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptTranOP";
    }

    @Override
    public String getRptName() {
        return Lang.as("生产报工单");
    }

    @Override
    public String getTable() {
        return "ProDayH";
    }
}
