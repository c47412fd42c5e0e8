// Stand-in for the platform's cloud warehouse stock sync: when a document on a cloud warehouse takes effect (or is undone), the lines' quantities are added to (or taken from) the stock that the cloud company keeps in its mapped warehouse.
package site.diteng.common.stock.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.ContrastStockcwEntity;
import site.diteng.common.stock.utils.CsmCommonTools;

@Component
public class QueueUpdatePartStock extends AbstractObjectQueue<RemoteSyncQueueData> {

    @Override
    public Class<RemoteSyncQueueData> getClazz() {
        return RemoteSyncQueueData.class;
    }

    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData data, MessageProps props) {
        int sign = data.getConsumerType() == RemoteSyncQueueData.ConsumerType.Finish ? 1 : -1;
        for (DataRow row : data.getData()) {
            ContrastStockcwEntity contrast = CsmCommonTools.getContrastCW(handle, row.getString("CWCode_"))
                    .orElse(null);
            if (contrast == null)
                continue;
            String corpNo = contrast.getNet_corp_no_();
            IHandle remote = new Handle(handle) {
                @Override
                public String getCorpNo() {
                    return corpNo;
                }
            };
            UpdateManager um = new UpdateManager(remote);
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook());
            StockData stock = um.add(new StockData());
            stock.setDate(data.getData().head().getFastDate("TBDate_"));
            stock.setPartCode(row.getString("PartCode_"));
            stock.setCwCode(contrast.getNet_cw_code_());
            stock.setStock(sign * row.getDouble("Num_"));
            try {
                um.execute();
            } catch (DataException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return true;
    }
}
