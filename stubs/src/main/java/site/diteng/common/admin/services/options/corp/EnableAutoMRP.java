// Stand-in for the platform's company option EnableAutoMRP: 启用自动MRP计算.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableAutoMRP extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, EnableAutoMRP.class.getSimpleName(), ""));
    }
}
