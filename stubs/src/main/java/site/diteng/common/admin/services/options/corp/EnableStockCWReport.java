// Stand-in for the platform's company option EnableStockCWReport: 启用仓别库存报表.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableStockCWReport extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, EnableStockCWReport.class.getSimpleName(), ""));
    }
}
