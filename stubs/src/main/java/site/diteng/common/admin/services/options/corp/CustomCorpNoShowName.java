// Stand-in for the platform's company option CustomCorpNoShowName: 看板显示的公司名称.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;
import cn.cerc.db.core.SpringBean;
import site.diteng.common.admin.services.cache.OurInfoList;

@Component
public class CustomCorpNoShowName extends CorpOption {
    /** The name set in the option, or else the short name of the handle's company. */
    public static String getShortName(IHandle handle) {
        String value = CorpOption.read(handle, CustomCorpNoShowName.class.getSimpleName(), "");
        if (!value.isEmpty())
            return value;
        return SpringBean.get(OurInfoList.class).getShortName(handle.getCorpNo());
    }
}
