// Stand-in for the platform's company option: one value per company, kept in table corp_options under the option's code (the simple class name), with the option's default when the company has not set it.
package site.diteng.common.admin.services.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

public abstract class CorpOption {
    public static final String TABLE = "corp_options";

    public String getKey() {
        return getClass().getSimpleName();
    }

    public String getDefault() {
        return "";
    }

    public String getValue(IHandle handle) {
        return read(handle, getKey(), getDefault());
    }

    /** The value of the option of that code for the handle's company, or def when it is not set. */
    public static String read(IHandle handle, String code, String def) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Value_ from %s", TABLE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        ds.openReadonly();
        if (ds.eof() || Utils.isEmpty(ds.getString("Value_")))
            return def;
        return ds.getString("Value_");
    }

    /** A switch option is on when its value is "on" (or "1" / "true"). */
    public static boolean isOnValue(String value) {
        return "on".equalsIgnoreCase(value) || "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
