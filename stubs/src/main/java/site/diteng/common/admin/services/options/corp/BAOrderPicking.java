// Stand-in for the platform's company option BAOrderPicking: 领料单启用拣货.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class BAOrderPicking extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, BAOrderPicking.class.getSimpleName(), ""));
    }
}
