// Stand-in for the platform's product data switches: customer access by user grant (company option EnableUserAccredit).
package site.diteng.common.pdm.utils;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

public class PdmTools {

    public static boolean enableUserAccredit(IHandle handle) {
        return CorpOption.isOnValue(CorpOption.read(handle, "EnableUserAccredit", ""));
    }
}
