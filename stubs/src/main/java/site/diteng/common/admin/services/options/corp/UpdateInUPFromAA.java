// Stand-in for the platform's company option UpdateInUPFromAA: 委外入库更新进价.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class UpdateInUPFromAA extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, UpdateInUPFromAA.class.getSimpleName(), ""));
    }
}
