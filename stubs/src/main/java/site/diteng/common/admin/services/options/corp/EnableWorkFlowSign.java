// Stand-in for the platform's company option EnableWorkFlowSign: 启用工作流签核.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableWorkFlowSign extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, EnableWorkFlowSign.class.getSimpleName(), ""));
    }
}
