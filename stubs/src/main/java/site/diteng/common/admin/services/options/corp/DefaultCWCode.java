// Stand-in for the platform's company option DefaultCWCode: 系统预设仓别 (default 总仓).
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class DefaultCWCode extends CorpOption {
    @Override
    public String getDefault() {
        return "总仓";
    }

    public static String getString(IHandle handle) {
        return CorpOption.read(handle, DefaultCWCode.class.getSimpleName(), "总仓");
    }
}
