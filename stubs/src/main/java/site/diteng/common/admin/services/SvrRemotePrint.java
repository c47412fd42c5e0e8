// Stand-in for the platform's remote print service: queues a print job (table print_queue) for a print device with the PDF that the device prints (RemotePrintPdf), and counts the print on the document when its print class counts prints.
package site.diteng.common.admin.services;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;

@Component
public class SvrRemotePrint implements IService {
    private static final Logger log = LoggerFactory.getLogger(SvrRemotePrint.class);
    public static final String TABLE = "print_queue";

    /**
     * headIn: RptClass_, RptCode_, RptTitle_, RptNum_, FileName_, FileMD5_, RptLineHeight_, MachineCode_,
     * PrintName_, TBNo_, IsView_, IsPDF_, PrintData_ (a report address, or the data as JSON).
     */
    public DataSet saveReportData(IHandle handle, DataRow headIn) {
        if (Utils.isEmpty(headIn.getString("RptClass_")))
            return new DataSet().setMessage("报表类别不允许为空");
        if (Utils.isEmpty(headIn.getString("MachineCode_")))
            return new DataSet().setMessage("打印设备不允许为空");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("UserCode_", handle.getUserCode());
        for (String field : new String[] { "RptClass_", "RptCode_", "RptTitle_", "FileName_", "FileMD5_",
                "MachineCode_", "PrintName_", "TBNo_", "PrintData_" })
            ds.setValue(field, headIn.getString(field));
        ds.setValue("RptNum_", headIn.getInt("RptNum_"));
        ds.setValue("RptLineHeight_", headIn.getInt("RptLineHeight_"));
        ds.setValue("IsView_", headIn.getBoolean("IsView_"));
        ds.setValue("IsPDF_", headIn.getBoolean("IsPDF_"));
        ds.setValue("Status_", 0);
        ds.setValue("CreateTime_", new Datetime());
        // the print device's work: the PDF of the job, kept with it
        try {
            ds.setValue("Pdf_", RemotePrintPdf.make(handle, headIn));
        } catch (Exception e) {
            log.error("print job {} of {}: no PDF", headIn.getString("RptClass_"), headIn.getString("TBNo_"), e);
        }
        ds.post();

        if (!headIn.getBoolean("IsView_") && !Utils.isEmpty(headIn.getString("TBNo_")) && SpringBean.context() != null) {
            Map<String, IRemotePrinter> printers = SpringBean.context().getBeansOfType(IRemotePrinter.class);
            for (IRemotePrinter printer : printers.values()) {
                if (printer.getRptClass().equals(headIn.getString("RptClass_"))
                        && printer instanceof UpdateReportPrintTimes counter)
                    counter.updatePrintTimes(handle, headIn.getString("TBNo_"));
            }
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("UID_", ds.getValue("UID_"));
        return dataOut.setOk();
    }
}
