// Stand-in for the platform's user option LineDepartment: 默认生产线.
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class LineDepartment extends UserOption {
    public static String value(IHandle handle) {
        return UserOption.read(handle, handle.getUserCode(), LineDepartment.class.getSimpleName(), "");
    }
}
