// Stand-in for the platform's part reader: reads PartInfo records once and answers later lookups from memory.
package site.diteng.common.stock.bo;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;

public class GetPartInfo {
    private final IHandle handle;
    private final Map<String, PartinfoEntity> items = new HashMap<>();

    public GetPartInfo(IHandle handle) {
        this.handle = handle;
    }

    public void prepare(String partCode) {
        if (!items.containsKey(partCode))
            EntityQuery.findOne(handle, PartinfoEntity.class, partCode).ifPresent(item -> items.put(partCode, item));
    }

    public PartinfoEntity lookup(String partCode) throws PartNotFindException {
        prepare(partCode);
        PartinfoEntity item = items.get(partCode);
        if (item == null)
            throw new PartNotFindException(partCode);
        return item;
    }
}
