// Stand-in for the platform's cloud warehouse helpers: the cloud warehouse that a local warehouse maps to.
package site.diteng.common.stock.utils;

import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import site.diteng.common.stock.entity.ContrastStockcwEntity;

public class CsmCommonTools {

    public static Optional<ContrastStockcwEntity> getContrastCW(IHandle handle, String cwCode) {
        return EntityQuery.findOne(handle, ContrastStockcwEntity.class, cwCode);
    }
}
