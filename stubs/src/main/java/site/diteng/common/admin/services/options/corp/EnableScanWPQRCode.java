// Stand-in for the platform's company option EnableScanWPQRCode: 启用扫描派工单二维码报工.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableScanWPQRCode extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, EnableScanWPQRCode.class.getSimpleName(), ""));
    }
}
