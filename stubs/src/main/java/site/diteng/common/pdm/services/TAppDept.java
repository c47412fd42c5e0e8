// Stand-in for the platform's department service: the departments of a company (table dept), narrowed by the given flags.
package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Component
public class TAppDept implements IService {

    /** The departments in use, narrowed by Code_, MakeDept_ and Depute_ when given. */
    public DataSet Download(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "dept");
        var where = ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", false);
        if (headIn.hasValue("Code_"))
            where.eq("Code_", headIn.getString("Code_"));
        for (String flag : new String[] { "MakeDept_", "Depute_" })
            if (headIn.hasValue(flag))
                where.eq(flag, headIn.getBoolean(flag));
        where.build();
        ds.add("order by Code_");
        ds.openReadonly();
        return ds.setOk();
    }
}
