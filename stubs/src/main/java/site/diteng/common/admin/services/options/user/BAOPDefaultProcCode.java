// Stand-in for the platform's user option BAOPDefaultProcCode: 默认生产制程.
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class BAOPDefaultProcCode extends UserOption {
    public static String value(IHandle handle) {
        return value(handle, handle.getUserCode());
    }

    public static String value(IHandle handle, String userCode) {
        return UserOption.read(handle, userCode, BAOPDefaultProcCode.class.getSimpleName(), "");
    }
}
