// Stand-in for the platform's checks of which customer a company belongs to (see CustomerList for the groups).
package site.diteng.common.admin.config;

import cn.cerc.db.core.IHandle;

public class StdCommon {

    public static boolean CUSTOMER_HengWang(IHandle handle) {
        return CustomerList.corpList("HengWang").contains(handle.getCorpNo());
    }
}
