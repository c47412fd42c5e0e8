// Stand-in for the platform's menu list: the sample data that a menu or dashboard card shows instead of real data (column SampleData_ of table sys_menus, a DataSet in JSON), when one is set.
package site.diteng.common.admin.other;

import java.util.Optional;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

public class SysMenuList {
    public static final String TABLE = "sys_menus";

    public Optional<DataSet> getSampleData(IHandle handle, String menuCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select SampleData_ from %s", TABLE);
        ds.addWhere().eq("Code_", menuCode).build();
        ds.openReadonly();
        if (ds.eof() || Utils.isEmpty(ds.getString("SampleData_")))
            return Optional.empty();
        return Optional.of(new DataSet().setJson(ds.getString("SampleData_")));
    }
}
