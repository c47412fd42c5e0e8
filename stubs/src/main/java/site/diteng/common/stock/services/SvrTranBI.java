// Stand-in for the stock module's requisition-line search: the lines of confirmed requirement documents (ML, TranC2H / TranC2B) with the quantity taken by confirmed requisitions (BA lines whose SrcNo_/SrcIt_ name them).
package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Component
public class SvrTranBI implements IService {

    /**
     * Head TBDate_From, TBDate_To, TBNo_ (ML* for all), MLFinish_ ('' all, 0 open, 2 closed), SearchText_ (code,
     * name or spec), MaxRecord_. Out: TBNo_, It_, part, Num_, TakeNum_, DiffNum (Num_ - TakeNum_), MLFinish_, Remark_.
     */
    public DataSet searchML(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBDate_,h.DeptCode_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.Remark_,");
        ds.add("b.Finish_ as MLFinish_,");
        ds.add("(select ifnull(sum(tb.Num_),0) from %s tb inner join %s th on th.CorpNo_=tb.CorpNo_ and th.TBNo_=tb.TBNo_",
                "TranC2B", "TranC2H");
        ds.add(" where tb.CorpNo_=b.CorpNo_ and tb.SrcNo_=b.TBNo_ and tb.SrcIt_=b.It_ and th.TB_='BA' and th.Status_=1) as TakeNum_");
        ds.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B", "TranC2H");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", "ML").eq("h.Status_", 1);
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        String tbNo = headIn.getString("TBNo_");
        if (!tbNo.isEmpty()) {
            if (tbNo.endsWith("*"))
                where.like("b.TBNo_", tbNo.substring(0, tbNo.length() - 1));
            else
                where.eq("b.TBNo_", tbNo);
        }
        if (headIn.hasValue("MLFinish_"))
            where.eq("b.Finish_", headIn.getInt("MLFinish_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("b.PartCode_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.Desc_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.add("order by b.TBNo_,b.It_");
        ds.openReadonly().disableStorage();
        while (ds.fetch())
            ds.setValue("DiffNum", ds.getDouble("Num_") - ds.getDouble("TakeNum_"));
        return ds.setState(1);
    }
}
