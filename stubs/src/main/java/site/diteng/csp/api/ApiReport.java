// Stand-in for the platform's report settings API: remembers the report file and device a client printed with last.
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiReport {

    /** dataIn: a record with WebID_, RptCode_, ReportFile_, RptHead_, MachineNo_, DeviceName_, LineHeight_. */
    DataSet SaveLastReport(IHandle handle, DataSet dataIn);
}
