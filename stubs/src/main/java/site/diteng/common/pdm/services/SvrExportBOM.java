// Stand-in for the product data module's BOM export: the materials of a product's confirmed BOM (BOMB / BOML1) with the quantity that a make quantity needs, and each material's part data (PartInfo).
package site.diteng.common.pdm.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Component
public class SvrExportBOM implements IService {

    /**
     * headIn: product, makeNum (cusCode). One row a material (BomType_ empty or MBOM) of the product's first
     * confirmed BOM: PartCode_, ProcCode_, AssNum_, BaseNum_, LoseRate_, FixedLoss_, Num_ (makeNum * AssNum_ /
     * BaseNum_ * (1 + LoseRate_) + FixedLoss_), Desc_, Spec_, Unit_, Class1_, CWCode_; none without a BOM.
     */
    public DataSet execute(IHandle handle, DataRow headIn) {
        String product = headIn.getString("product");
        if (Utils.isEmpty(product))
            return new DataSet().setMessage("产品编号不允许为空");
        double makeNum = headIn.getDouble("makeNum");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select l.PartCode_,l.ProcCode_,l.AssNum_,l.BaseNum_,l.LoseRate_,l.FixedLoss_,");
        ds.add("p.Desc_,p.Spec_,p.Unit_,p.Class1_,p.CWCode_ from %s l", "BOML1");
        ds.add("left join %s p on p.CorpNo_=l.CorpNo_ and p.Code_=l.PartCode_", "PartInfo");
        ds.sqlText().addParams("where l.CorpNo_=? and l.TBNo_=(select min(b.TBNo_) from BOMB b "
                + "where b.CorpNo_=? and b.PartCode_=? and b.Final_=1)", List.of(handle.getCorpNo(), handle.getCorpNo(), product));
        ds.add("and (l.BomType_='' or l.BomType_='MBOM') order by l.It_");
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : ds) {
            double base = row.getDouble("BaseNum_") == 0 ? 1 : row.getDouble("BaseNum_");
            dataOut.append().current().copyValues(row);
            dataOut.setValue("Num_", Utils.roundTo(makeNum * row.getDouble("AssNum_") / base
                    * (1 + row.getDouble("LoseRate_")) + row.getDouble("FixedLoss_"), -4));
            dataOut.setValue("Remark_", "");
            dataOut.setValue("AxleNum_", 0);
        }
        dataOut.first();
        return dataOut.setOk();
    }
}
