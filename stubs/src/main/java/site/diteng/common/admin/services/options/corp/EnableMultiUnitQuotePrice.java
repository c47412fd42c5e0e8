// Stand-in for the platform's company option EnableMultiUnitQuotePrice: 启用多单位报价.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableMultiUnitQuotePrice extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, EnableMultiUnitQuotePrice.class.getSimpleName(), ""));
    }
}
