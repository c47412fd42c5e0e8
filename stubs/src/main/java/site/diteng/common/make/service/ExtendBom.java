// Stand-in for the platform's BOM expansion: the materials of a product's confirmed BOM (the customer's BOM when there is one, else the standard BOM).
package site.diteng.common.make.service;

import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.pdm.other.PartNotFindException;

public interface ExtendBom {
    void init(IHandle handle, String partCode);

    DataSet open(String cusCode) throws DataValidateException, PartNotFindException;

    List<MaterialData> getMaterials();
}
