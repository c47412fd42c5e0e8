// Stand-in for the platform's company option EnablePackageNumInput: 启用包装数量录入.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnablePackageNumInput extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, EnablePackageNumInput.class.getSimpleName(), ""));
    }
}
