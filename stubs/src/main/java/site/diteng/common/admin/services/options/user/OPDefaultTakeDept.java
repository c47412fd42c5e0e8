// Stand-in for the platform's user option OPDefaultTakeDept: 报工单默认接收部门.
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class OPDefaultTakeDept extends UserOption {
    public static String value(IHandle handle) {
        return value(handle, handle.getUserCode());
    }

    public static String value(IHandle handle, String userCode) {
        return UserOption.read(handle, userCode, OPDefaultTakeDept.class.getSimpleName(), "");
    }
}
