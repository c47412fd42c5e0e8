// Stand-in for the platform's user option AllowBCCouponInput: 允许录入销售优惠券.
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class AllowBCCouponInput extends UserOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(UserOption.read(handle, handle.getUserCode(), AllowBCCouponInput.class.getSimpleName(), ""));
    }
}
