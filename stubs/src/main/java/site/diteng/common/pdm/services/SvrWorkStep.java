// Stand-in for the platform's work step service: the work steps of a company (table WorkStep) with the name of their process (BOMProcess), and the list of processes.
package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Component
public class SvrWorkStep implements IService {

    /** The steps, narrowed by SearchText_ (code or name), ProcCode_ and Disable_ when given. */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select ws.*,bp.Name_ as ProName_ from %s ws", "WorkStep");
        ds.add("left join %s bp on bp.CorpNo_=ws.CorpNo_ and bp.Code_=ws.ProcCode_", "BOMProcess");
        var where = ds.addWhere().eq("ws.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("ProcCode_"))
            where.eq("ws.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("Disable_"))
            where.eq("ws.Disable_", headIn.getBoolean("Disable_"));
        if (headIn.hasValue("SearchText_"))
            where.AND().or().like("ws.StepCode_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                    .like("ws.StepName_", headIn.getString("SearchText_"), LinkOptionEnum.All);
        where.build();
        ds.add("order by ws.ProcCode_,ws.StepCode_");
        ds.openReadonly();
        return ds.setOk();
    }

    /** The processes (Code_, Name_) of the company that are in use. */
    public DataSet getProcess(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_,Name_ from %s", "BOMProcess");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", false).build();
        ds.add("order by It_,Code_");
        ds.openReadonly();
        return ds.setOk();
    }
}
