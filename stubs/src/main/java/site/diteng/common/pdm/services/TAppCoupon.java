// Stand-in for the product module's coupon service: the virtual part that a discount line of a document uses (PartInfo) and the reasons given for discounts (coupon_subject).
package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

@Component
public class TAppCoupon implements IService {

    /** Discount lines may use part ProductCode: it is made a part of this company when it is not one yet. */
    @DataValidate(value = "ProductCode", name = "优惠商品编号")
    public DataSet InputCoupon(IHandle handle, DataRow headIn) {
        String code = headIn.getString("ProductCode");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo()).setValue("Code_", code).setValue("Desc_", Lang.as("优惠金额"));
            ds.setValue("Unit_", Lang.as("元")).setValue("Used_", 0);
            ds.post();
        }
        return ds.setOk();
    }

    /** Keeps reason Subject_ among this company's discount reasons (once). */
    @DataValidate(value = "Subject_", name = "优惠原因")
    public DataSet append(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "coupon_subject");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Subject_", headIn.getString("Subject_")).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo()).setValue("Subject_", headIn.getString("Subject_"));
            ds.setValue("AppUser_", handle.getUserCode()).setValue("AppDate_", new Datetime());
            ds.post();
        }
        return new DataSet().setOk();
    }
}
