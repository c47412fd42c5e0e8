// Stand-in for the platform's company option CostPriceSet: 成本单价取值设置.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class CostPriceSet extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, CostPriceSet.class.getSimpleName(), ""));
    }
}
