// Stand-in for the platform's company option SupplyQuotationGrade: 启用供应商报价等级.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class SupplyQuotationGrade extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, SupplyQuotationGrade.class.getSimpleName(), ""));
    }
}
