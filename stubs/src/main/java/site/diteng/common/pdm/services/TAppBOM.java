// Stand-in for the platform's BOM service: the processes of a company (table BOMProcess).
package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Component
public class TAppBOM implements IService {

    /** The processes, narrowed by Disable_ and SearchText_ (code or name) when given. */
    public DataSet SearchBOMProcess(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "BOMProcess");
        var where = ds.addWhere().eq("CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("Disable_"))
            where.eq("Disable_", headIn.getBoolean("Disable_"));
        if (headIn.hasValue("SearchText_"))
            where.AND().or().like("Code_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                    .like("Name_", headIn.getString("SearchText_"), LinkOptionEnum.All);
        where.build();
        ds.add("order by It_,Code_");
        ds.openReadonly();
        return ds.setOk();
    }
}
