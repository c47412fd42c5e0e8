// Stand-in for the platform's company option EnableTranDetailCW: 启用单身仓别.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableTranDetailCW extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, EnableTranDetailCW.class.getSimpleName(), ""));
    }
}
