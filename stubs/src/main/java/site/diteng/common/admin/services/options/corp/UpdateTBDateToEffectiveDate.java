// Stand-in for the platform's company option UpdateTBDateToEffectiveDate: 单据生效时更新单据日期为生效日期.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class UpdateTBDateToEffectiveDate extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, UpdateTBDateToEffectiveDate.class.getSimpleName(), ""));
    }
}
