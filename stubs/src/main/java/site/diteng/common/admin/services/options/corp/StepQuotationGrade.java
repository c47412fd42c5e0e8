// Stand-in for the platform's company option StepQuotationGrade: 启用工序报价等级.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class StepQuotationGrade extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, StepQuotationGrade.class.getSimpleName(), ""));
    }
}
