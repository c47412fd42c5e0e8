// Stand-in for the platform's ordered menus: whether a company has ordered (bought) an optional menu, kept in table cus_menus (one row per company and menu code).
package site.diteng.common.menus.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class CusMenus {
    public static final String TABLE = "cus_menus";

    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        return isOrderMenu(handle, handle.getCorpNo(), menuCode);
    }

    public static boolean isOrderMenu(IHandle handle, String corpNo, String menuCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select MenuCode_ from %s", TABLE);
        ds.addWhere().eq("CorpNo_", corpNo).eq("MenuCode_", menuCode).build();
        ds.setMaximum(1);
        ds.openReadonly();
        return !ds.eof();
    }
}
