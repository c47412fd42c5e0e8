// Stand-in for the platform's user option API (the user's settings, table user_options).
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiUserOption {

    /** headIn: UserCode_, Code_. Answers one row with Value_, or no row when the user has not set the option. */
    DataSet getOptionValue(IHandle handle, DataRow headIn);

    /** dataIn: head UserCode (the current user when empty); one record per option with Code_ and Value_. */
    DataSet SaveUserOptions(IHandle handle, DataSet dataIn);

    /** dataIn: a record (or head) with UserCode_ and, optionally, Code_. Answers Code_ and Value_ of each option. */
    DataSet DownloadOptions(IHandle handle, DataSet dataIn);
}
