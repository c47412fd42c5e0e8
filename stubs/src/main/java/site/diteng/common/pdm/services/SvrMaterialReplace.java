// Stand-in for the product data module's material replacement service: the alternates in use of a material (table partreplace) with their names and stock, for replacing the material of an order.
package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import site.diteng.common.stock.services.SvrPartReplace;

@Component
public class SvrMaterialReplace implements IService {

    /** headIn: PartCode_ (OrdNo_, OrdIt_ name the order it is for). */
    public DataSet searchReplacePart(IHandle handle, DataRow headIn) {
        return new SvrPartReplace().search(handle, DataRow.of("PartCode_", headIn.getString("PartCode_"), "Disable_", true));
    }
}
