// Stand-in for the platform's company option EnableReportSecurity: 启用报表防伪码.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableReportSecurity extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, EnableReportSecurity.class.getSimpleName(), ""));
    }
}
