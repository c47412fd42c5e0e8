// Stand-in for the product data module's security code service: the security codes scanned into a document line (table transecurity), with the part's names and the outer box of each code (partsecurity).
package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Component
public class SvrPartSecurity implements IService {

    /** The codes scanned into document TBNo_ (line It_ and part PartCode_ when given); Sort_: the last scan first. */
    public DataSet download(IHandle handle, DataRow headIn) {
        if (!headIn.hasValue("TBNo_"))
            return new DataSet().setMessage(Lang.as("单号不允许为空！"));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.TBNo_,t.It_,t.PartCode_,t.SecurityCode_,t.CWCode_,t.AppUser_,t.AppDate_,");
        ds.add("pi.Desc_,pi.Spec_,pi.Unit_,ps.OutBoxCode_ from %s t", "transecurity");
        ds.add("left join %s pi on pi.CorpNo_=t.CorpNo_ and pi.Code_=t.PartCode_", "PartInfo");
        ds.add("left join %s ps on ps.CorpNo_=t.CorpNo_ and ps.SecurityCode_=t.SecurityCode_", "partsecurity");
        var where = ds.addWhere().eq("t.CorpNo_", handle.getCorpNo()).eq("t.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            where.eq("t.It_", headIn.getInt("It_"));
        if (headIn.hasValue("PartCode_"))
            where.eq("t.PartCode_", headIn.getString("PartCode_"));
        where.build();
        ds.add(headIn.getBoolean("Sort_") ? "order by t.UID_ desc" : "order by t.UID_");
        ds.openReadonly();
        return ds.setOk();
    }
}
