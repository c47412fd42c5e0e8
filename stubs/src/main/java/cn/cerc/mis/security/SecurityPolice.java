// Stand-in for the platform's permission check; the stand-in sign-in holds every permission.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class SecurityPolice {
    /** Whether the handle's user may do the action (insert, update, finish, ...) under the permission. */
    public static boolean check(IHandle handle, String permission, String action) {
        return handle.getSession() != null;
    }
}
