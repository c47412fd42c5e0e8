// Stand-in for the platform's part pictures: the picture address of each part (PartInfo.ImageUrl_), read once for the parts given.
package site.diteng.common.pdm.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class PartInfoImage {
    private final Map<String, String> items = new HashMap<>();

    public PartInfoImage(IHandle handle, List<String> partCodes) {
        if (partCodes.isEmpty())
            return;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_,ImageUrl_ from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", partCodes).build();
        ds.openReadonly();
        for (DataRow row : ds)
            items.put(row.getString("Code_"), row.getString("ImageUrl_"));
    }

    public String getPartImage(String partCode) {
        return items.getOrDefault(partCode, "");
    }
}
