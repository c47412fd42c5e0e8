// Stand-in for the platform's current user API: a production line device hands its session over to a staff account.
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiCurrentUser {

    /**
     * headIn: ProductCode_ (the line account), UserCode_ (the staff account), MachineCode_, StepCode_, LineCode_,
     * ClientIP_, Language_. Answers Token_, the token of the staff account's new session.
     */
    DataSet switchProcAccountToStaffAccount(IHandle handle, DataRow headIn);
}
