// Stand-in for the central server's report settings service, done locally on table print_last_report.
package site.diteng.csp.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class ApiReportLocal implements ApiReport {

    @Override
    public DataSet SaveLastReport(IHandle handle, DataSet dataIn) {
        DataRow headIn = CspServer.firstRow(dataIn);
        if (Utils.isEmpty(headIn.getString("RptCode_")))
            return new DataSet().setMessage("报表代码不允许为空");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", ApiSendPrintLocal.LAST_REPORT);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("WebID_", headIn.getString("WebID_"))
                .eq("RptCode_", headIn.getString("RptCode_")).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("WebID_", headIn.getString("WebID_"));
            ds.setValue("RptCode_", headIn.getString("RptCode_"));
        } else {
            ds.edit();
        }
        ds.setValue("ReportFile_", headIn.getString("ReportFile_"));
        ds.setValue("RptHead_", headIn.getString("RptHead_"));
        ds.setValue("MachineNo_", headIn.getString("MachineNo_"));
        ds.setValue("DeviceName_", headIn.getString("DeviceName_"));
        ds.setValue("LineHeight_", headIn.getInt("LineHeight_"));
        ds.setValue("UpdateUser_", handle.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return new DataSet().setOk();
    }
}
