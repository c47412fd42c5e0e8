// Stand-in for the platform's company option EnableLotNoCanModify: 允许修改批号.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableLotNoCanModify extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, EnableLotNoCanModify.class.getSimpleName(), ""));
    }
}
