// Stand-in for the make module's material shortage check: the BOM materials (SvrExportBOM) that a make quantity of a product needs, set against their stock (PartStock).
package site.diteng.common.make.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import site.diteng.common.sign.PdmServices;

@Component
public class TAppBOMDetec implements IService {

    /**
     * headIn TBNo_, PartCode_, MakeNum_. One row a material: MKCode_ (its part), Desc_, Spec_, Unit_, MakeNum_
     * (what the make needs), StockNum_ and UseNum_ (its stock), NeedNum_ (stock left after the make) and
     * FulfillRate_ (the share of the need that the stock covers).
     */
    public DataSet detecEnough(IHandle handle, DataRow headIn) {
        ServiceSign bom = PdmServices.SvrExportBOM.execute.callLocal(handle,
                DataRow.of("product", headIn.getString("PartCode_"), "makeNum", headIn.getDouble("MakeNum_")));
        if (bom.isFail())
            return new DataSet().setMessage(bom.message());
        DataSet dataOut = new DataSet();
        for (DataRow row : bom.dataOut()) {
            MysqlQuery stock = new MysqlQuery(handle);
            stock.add("select Stock_ from %s", "PartStock");
            stock.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", row.getString("PartCode_")).build();
            stock.openReadonly();
            double num = stock.eof() ? 0 : stock.getDouble("Stock_");
            double need = row.getDouble("Num_");
            dataOut.append().setValue("TBNo_", headIn.getString("TBNo_"))
                    .setValue("PartCode_", row.getString("PartCode_")).setValue("MKCode_", row.getString("PartCode_"))
                    .setValue("Desc_", row.getString("Desc_")).setValue("Spec_", row.getString("Spec_"))
                    .setValue("Unit_", row.getString("Unit_")).setValue("MakeNum_", need)
                    .setValue("StockNum_", num).setValue("UseNum_", num).setValue("NeedNum_", num - need)
                    .setValue("FulfillRate_", need == 0 ? 1 : Utils.roundTo(Math.max(num, 0) / need, -4));
        }
        dataOut.first();
        return dataOut.setOk();
    }
}
