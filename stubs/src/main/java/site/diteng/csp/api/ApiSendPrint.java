// Stand-in for the platform's remote printing API: the print devices of a company and the report files that a print class can be printed with.
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiSendPrint {

    /** The print devices of the company: MachineCode_, MachineName_, PrintName_. */
    DataSet getMachineData(IHandle handle, DataRow headIn);

    /**
     * headIn: Class_, ClientID_. The report files of that print class (UID_, Code_, ReportName_, FileType_,
     * FileName_, FileMD5_), the one last used by that client first, with its device (MachineNo_, DeviceName_).
     */
    DataSet searchReport(IHandle handle, DataRow headIn);

    /**
     * headIn: UID_ of a report file, tb. One row: Class_ (the address that prints it), tb, and the parameters
     * of the address (empty).
     */
    DataSet getReportUrl(IHandle handle, DataRow headIn);
}
