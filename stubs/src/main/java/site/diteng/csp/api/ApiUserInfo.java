// Stand-in for the platform's user information API (users of a company, table userinfo).
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiUserInfo {

    /** The users of the handle's company: Code_, Name_, DeptCode_, RoleCode_, PersonCode_, Mobile_, Enabled_. */
    DataSet GetUserList(IHandle handle, DataSet dataIn);

    /** dataIn: a record (or head) with Code_. Answers that user, with PersonCode_ and the staff name HrName_. */
    DataSet search(IHandle handle, DataSet dataIn);
}
