// Stand-in for the platform's company option EnableWorkPieceToOP: 员工计件生效时生成报工单.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableWorkPieceToOP extends CorpOption {
    public static boolean isOn(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, EnableWorkPieceToOP.class.getSimpleName(), ""));
    }
}
