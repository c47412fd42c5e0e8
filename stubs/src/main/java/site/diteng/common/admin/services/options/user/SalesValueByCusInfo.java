// Stand-in for the platform's user option SalesValueByCusInfo: 业务员取客户资料业务员.
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class SalesValueByCusInfo extends UserOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(UserOption.read(handle, handle.getUserCode(), SalesValueByCusInfo.class.getSimpleName(), ""));
    }
}
