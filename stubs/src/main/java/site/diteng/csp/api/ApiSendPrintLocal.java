// Stand-in for the central server's remote printing service, done locally on tables print_machine, print_report and print_last_report.
package site.diteng.csp.api;

import java.util.Arrays;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class ApiSendPrintLocal implements ApiSendPrint {
    public static final String MACHINE = "print_machine";
    public static final String REPORT = "print_report";
    public static final String LAST_REPORT = "print_last_report";

    @Override
    public DataSet getMachineData(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select MachineCode_,MachineName_,PrintName_ from %s", MACHINE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        ds.add("order by MachineCode_,PrintName_");
        ds.openReadonly();
        return copy(ds);
    }

    @Override
    public DataSet searchReport(IHandle handle, DataRow headIn) {
        String rptClass = headIn.getString("Class_");
        if (Utils.isEmpty(rptClass))
            return new DataSet().setMessage("报表类别不允许为空");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select r.UID_,r.Code_,r.ReportName_,r.FileType_,r.FileName_,r.FileMD5_,");
        ds.add("l.MachineNo_,l.DeviceName_ from %s r", REPORT);
        ds.sqlText().addParams(String.format("left join %s l on l.CorpNo_=? and l.WebID_=? and l.RptCode_=r.Code_",
                LAST_REPORT), Arrays.asList(handle.getCorpNo(), headIn.getString("ClientID_")));
        ds.sqlText().addParams("where r.Class_=? and (r.CorpNo_=? or r.CorpNo_='')",
                Arrays.asList(rptClass, handle.getCorpNo()));
        ds.add("order by l.UpdateDate_ desc,r.Code_");
        ds.openReadonly();
        return copy(ds);
    }

    @Override
    public DataSet getReportUrl(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Url_,Params_ from %s", REPORT);
        ds.addWhere().eq("UID_", headIn.getString("UID_")).build();
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        if (!ds.eof()) {
            dataOut.append().setValue("Class_", ds.getString("Url_")).setValue("tb", headIn.getString("tb"));
            // the parameters of the address, empty here: the caller fills them from its page
            for (String name : ds.getString("Params_").split(","))
                if (!name.isBlank())
                    dataOut.setValue(name.trim(), "");
        }
        return dataOut.setOk();
    }

    private static DataSet copy(DataSet source) {
        DataSet dataOut = new DataSet();
        for (DataRow row : source)
            dataOut.append().current().copyValues(row);
        dataOut.first();
        return dataOut.setOk();
    }
}
