// Stand-in for the platform's fixed asset service of the finance module: one asset (table waredept, by AssetNo_) with the name of its department (dept).
package site.diteng.common.accounting.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

@Component
public class SvrWareDept implements IService {

    /** The asset AssetNo_: DeptName_, Unit_, ClassName_, WareName_, WareSpec_, InDate_, OutDate_ and the months. */
    @DataValidate(value = "AssetNo_", name = "资产编号")
    public DataSet getWareDept(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select w.*,d.Name_ as DeptName_ from %s w", "waredept");
        ds.add("left join %s d on d.CorpNo_=w.CorpNo_ and d.Code_=w.DeptCode_", "dept");
        ds.addWhere().eq("w.CorpNo_", handle.getCorpNo()).eq("w.AssetNo_", headIn.getString("AssetNo_")).build();
        ds.openReadonly();
        if (ds.eof())
            return new DataSet().setMessage(String.format("资产 %s 不存在", headIn.getString("AssetNo_")));
        return ds.setOk();
    }
}
