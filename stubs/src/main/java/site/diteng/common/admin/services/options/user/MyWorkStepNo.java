// Stand-in for the platform's user option MyWorkStepNo: 最近查看的制程.
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class MyWorkStepNo extends UserOption {
    public static String value(IHandle handle) {
        return value(handle, handle.getUserCode());
    }

    public static String value(IHandle handle, String userCode) {
        return UserOption.read(handle, userCode, MyWorkStepNo.class.getSimpleName(), "");
    }
}
