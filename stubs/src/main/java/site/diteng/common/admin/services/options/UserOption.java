// Stand-in for the platform's user option: one value per user of a company, kept in table user_options under the option's code (the simple class name), with the option's default when the user has not set it.
package site.diteng.common.admin.services.options;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

public abstract class UserOption {
    public static final String TABLE = "user_options";

    public String getKey() {
        return getClass().getSimpleName();
    }

    public String getDefault() {
        return "";
    }

    public String getValue(IHandle handle) {
        return getValue(handle, handle.getUserCode());
    }

    public String getValue(IHandle handle, String userCode) {
        return read(handle, userCode, getKey(), getDefault());
    }

    /**
     * The value of the user's option of that code, or def when the user has not set it. A handle without a
     * company (a message consumer before it knows the company) finds the user by code alone.
     */
    public static String read(IHandle handle, String userCode, String code, String def) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Value_ from %s", TABLE);
        SqlWhere where = ds.addWhere();
        if (!Utils.isEmpty(handle.getCorpNo()))
            where.eq("CorpNo_", handle.getCorpNo());
        where.eq("UserCode_", userCode).eq("Code_", code).build();
        ds.openReadonly();
        if (ds.eof() || Utils.isEmpty(ds.getString("Value_")))
            return def;
        return ds.getString("Value_");
    }

    /** Sets the user's option of that code (insert or update). */
    public static void write(IHandle handle, String userCode, String code, String value) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", userCode).eq("Code_", code).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("UserCode_", userCode);
            ds.setValue("Code_", code);
        } else {
            ds.edit();
        }
        ds.setValue("Value_", value);
        ds.setValue("UpdateUser_", handle.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }
}
