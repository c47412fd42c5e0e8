// Stand-in for the platform's user option AllowScanBarcodeToOP: 允许扫描条码报工.
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class AllowScanBarcodeToOP extends UserOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(UserOption.read(handle, handle.getUserCode(), AllowScanBarcodeToOP.class.getSimpleName(), ""));
    }
}
