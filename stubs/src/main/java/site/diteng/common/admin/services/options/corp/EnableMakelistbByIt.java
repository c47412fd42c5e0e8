// Stand-in for the platform's company option EnableMakelistbByIt: 生产订单按订单序号管理.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableMakelistbByIt extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, EnableMakelistbByIt.class.getSimpleName(), ""));
    }
}
