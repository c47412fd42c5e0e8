// Stand-in for the trade module's sales delivery service (BC) as a customer reads it: the effective deliveries (TranB1H / TranB1B) that a linked supplier (supinfo.VineCorp_) made out to this company (the supplier's cusinfo.VineCorp_), with the supplier's parts mapped to ours (part_cus).
package site.diteng.common.ord.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.scm.other.SupNotFindException;

@Component
public class TAppTranBC implements IService {

    /** The heads of supplier SupCode_'s deliveries to this company (TBNo_ when given, else all, newest first). */
    public DataSet Search_BCToAB(IHandle handle, DataRow headIn) throws SupNotFindException, DataValidateException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.* from %s h", "TranB1H");
        SqlWhere where = heads(handle, ds, headIn);
        if (headIn.hasValue("TBNo_"))
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        where.build();
        ds.add("order by h.TBDate_ desc,h.TBNo_ desc");
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * The lines of delivery TBNo_ of supplier SupCode_: the supplier's part (SupPart_) and ours (PartCode_, empty
     * when not mapped); with UnChecked_ only the lines that no effective receipt of this company has taken in.
     */
    public DataSet Search_BC_Details(IHandle handle, DataRow headIn) throws SupNotFindException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select h.CorpNo_ from %s h", "TranB1H");
        heads(handle, head, headIn).eq("h.TBNo_", tbNo).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("找不到上游销售单 %s"), tbNo), head.eof());
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.TBNo_,b.It_,b.PartCode_ as SupPart_,ifnull(pc.CusPart_,'') as PartCode_,b.Desc_,b.Spec_,");
        ds.add("b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_ from %s b", "TranB1B");
        ds.sqlText().addParams(String.format("left join %s pc on pc.CorpNo_=b.CorpNo_ and pc.CusCorpNo_=? and pc.PartCode_=b.PartCode_",
                "part_cus"), List.of(handle.getCorpNo()));
        if (headIn.getBoolean("UnChecked_"))
            ds.sqlText().addParams(String.format("left join (select distinct ab.SupBCNo_,ab.SupBCIt_ from %s ab inner join %s ah"
                    + " on ah.CorpNo_=ab.CorpNo_ and ah.TBNo_=ab.TBNo_ where ab.CorpNo_=? and ah.Status_=1) r"
                    + " on r.SupBCNo_=b.TBNo_ and r.SupBCIt_=b.It_", "TranA2B", "TranA2H"), List.of(handle.getCorpNo()));
        SqlWhere where = ds.addWhere().eq("b.CorpNo_", head.getString("CorpNo_")).eq("b.TBNo_", tbNo);
        if (headIn.getBoolean("UnChecked_"))
            where.isNull("r.SupBCNo_", true);
        where.build();
        ds.add("order by b.It_");
        ds.openReadonly();
        return ds.setOk();
    }

    // Narrows ds (TranB1H as h) to the effective deliveries of the supplier's company to this one; not built yet.
    private SqlWhere heads(IHandle handle, MysqlQuery ds, DataRow headIn) throws SupNotFindException, DataValidateException {
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), headIn.getString("SupCode_"));
        ds.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        return ds.addWhere().eq("h.CorpNo_", supCorpNo).eq("h.TB_", TBType.BC.name()).eq("h.Status_", 1)
                .eq("c.VineCorp_", handle.getCorpNo());
    }
}
