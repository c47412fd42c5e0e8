/*
 * Supplies print data for the prototype inspection report. getPrintData takes the document number
 * from the incoming row under TBNo_, passes it as tb_no_ to SvrPrototypeInspectionReport.search
 * and returns that service's result. getRptClass gives the report's key and getRptName its name
 * through Lang.as.
 */
package com.sytenix.qc.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceExecuteException;

import com.sytenix.qc.service.SvrPrototypeInspectionReport;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;

@Component
public class PrinterTRptTranPIR implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle iHandle, DataRow dataRow) throws UserNotFindException {
        DataSet dataSet = new DataSet();
        String tbno = dataRow.getString("TBNo_");

        try {
            SvrPrototypeInspectionReport report = SpringBean.get(SvrPrototypeInspectionReport.class);
            dataSet = report.search(iHandle, DataRow.of(
                    "tb_no_", tbno
            ));
            return dataSet;

        } catch (ServiceExecuteException e) {
            // ServiceExecuteException is checked, so it is rethrown unchecked, and only its
            // message is carried into the RuntimeException.
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public String getRptClass() {
        return "TRptTranPIR";
    }

    @Override
    public String getRptName() {
        return Lang.as("样机检测单");
    }

}
