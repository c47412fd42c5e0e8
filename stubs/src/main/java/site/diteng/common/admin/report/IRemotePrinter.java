// Stand-in for the platform's remote printer source: a print class (getRptClass) whose data a print device asks for.
package site.diteng.common.admin.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface IRemotePrinter {

    /** The print class that print jobs and report files name. */
    String getRptClass();

    /** The title of the print class. */
    String getRptName();

    /** The data to print for the request (the document number and the like). */
    DataSet getPrintData(IHandle handle, DataRow headIn) throws DataException;
}
