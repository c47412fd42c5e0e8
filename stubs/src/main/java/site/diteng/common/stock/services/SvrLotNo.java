// Stand-in for the platform's lot number service: the lots in stock (t_lotno_detail entries less their use, with the part from PartInfo and the receiving document's date and warehouse from TranA2H), and one lot of a part for a document line.
package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.stock.entity.LotNoDetailEntity;

@Component
public class SvrLotNo implements IService {

    /**
     * Lots with stock left (PartCode_, Desc_, Spec_, Unit_, LotNo_, CWCode_, Num_), narrowed by Desc_, Spec_,
     * LotNo_ (contained), PartClass_ (Class1->Class2->Class3), CWCode_ and the receiving date (startDate_ to
     * endDate_).
     */
    public DataSet lotNodetailed(IHandle handle, DataRow headIn) {
        MysqlQuery ds = open(handle);
        SqlWhere where = ds.addWhere().eq("d.CorpNo_", handle.getCorpNo());
        for (String field : new String[] { "Desc_", "Spec_" })
            if (headIn.hasValue(field))
                where.like("pi." + field, headIn.getString(field), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("LotNo_"))
            where.like("d.LotNo_", headIn.getString("LotNo_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("PartClass_")) {
            String[] classes = headIn.getString("PartClass_").split("->");
            for (int i = 0; i < classes.length && i < 3; i++)
                where.eq("pi.Class" + (i + 1) + "_", classes[i]);
        }
        if (headIn.hasValue("CWCode_"))
            where.eq("h.WHCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("startDate_") && headIn.hasValue("endDate_"))
            where.between("h.TBDate_", headIn.getFastDate("startDate_").toDayStart(),
                    headIn.getFastDate("endDate_").toDayEnd());
        return group(ds, where);
    }

    /** headIn: PartCode_, LotNo, CWCode_. The part of the lot (Code_, Desc_, Spec_, Unit_, Rate1_), its stock left (Stock) and receiving document (TBNo_). */
    public DataSet importLotNo(IHandle handle, DataRow headIn) {
        MysqlQuery ds = open(handle);
        SqlWhere where = ds.addWhere().eq("d.CorpNo_", handle.getCorpNo())
                .eq("d.PartCode_", headIn.getString("PartCode_")).eq("d.LotNo_", headIn.getString("LotNo"));
        if (headIn.hasValue("CWCode_"))
            where.eq("h.WHCode_", headIn.getString("CWCode_"));
        DataSet lots = group(ds, where);
        if (lots.eof())
            return new DataSet().setMessage(String.format(Lang.as("商品 %s 没有批号 %s 的库存"),
                    headIn.getString("PartCode_"), headIn.getString("LotNo")));
        DataSet dataOut = new DataSet();
        dataOut.append();
        dataOut.setValue("Code_", lots.getString("PartCode_"));
        dataOut.setValue("Desc_", lots.getString("Desc_"));
        dataOut.setValue("Spec_", lots.getString("Spec_"));
        dataOut.setValue("Unit_", lots.getString("Unit_"));
        dataOut.setValue("Rate1_", lots.getDouble("BoxNum_") == 0 ? 1 : lots.getDouble("BoxNum_"));
        dataOut.setValue("Stock", lots.getDouble("Num_"));
        dataOut.setValue("TBNo_", lots.getString("TBNo_"));
        dataOut.setValue("LotNo_", lots.getString("LotNo_"));
        return dataOut.setOk();
    }

    private static MysqlQuery open(IHandle handle) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.PartCode_,d.LotNo_,min(d.TBNo_) as TBNo_,ifnull(h.WHCode_,pi.CWCode_) as CWCode_,");
        ds.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxNum_,sum(d.Num_-d.UsedNum_) as Num_ from %s d",
                LotNoDetailEntity.TABLE);
        ds.add("inner join %s pi on pi.CorpNo_=d.CorpNo_ and pi.Code_=d.PartCode_", "PartInfo");
        ds.add("left join %s h on h.CorpNo_=d.CorpNo_ and h.TBNo_=d.TBNo_", "TranA2H");
        return ds;
    }

    private static DataSet group(MysqlQuery ds, SqlWhere where) {
        where.eq("d.Type_", LotNoDetailEntity.LotNoTypeEnum.入库.ordinal()).eq("d.Final_", true).build();
        ds.add("group by d.PartCode_,d.LotNo_,ifnull(h.WHCode_,pi.CWCode_)");
        ds.add("having sum(d.Num_-d.UsedNum_)>0");
        ds.add("order by d.PartCode_,d.LotNo_");
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : ds)
            if (!Utils.isEmpty(row.getString("LotNo_")))
                dataOut.append().current().copyValues(row);
        dataOut.first();
        return dataOut.setOk();
    }
}
