// Stand-in for the platform's customer plugin of material list expansion: handles order lines left to it.
package site.diteng.common.custom.plugin;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.plugins.Plugin;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;

public interface Plugin_MakeList_batchAppend_execute extends Plugin {
    void execute_attachToMK2(IHandle handle, BatchCache<PartinfoEntity> partList, OrdBodyEntity item,
            boolean enableMakelistbByIt, EntityMany<Makelistb> openB);
}
