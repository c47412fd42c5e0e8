// Stand-in for the platform's user option TranAutoSave: 单据自动保存间隔(秒) (default 0).
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class TranAutoSave extends UserOption {
    @Override
    public String getDefault() {
        return "0";
    }

    /** The interval of automatic saving of documents, in seconds (0: no automatic saving). */
    public static String getSecond(IHandle handle) {
        return UserOption.read(handle, handle.getUserCode(), TranAutoSave.class.getSimpleName(), "0");
    }
}
