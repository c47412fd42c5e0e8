// Stand-in for the platform's stock recalculation after a back-dated document: carries the document's quantities (TranA2B lines of an AA/AB document) into the StockNum rows of every later month up to now.
package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.tool.SimpleMessage;
import cn.cerc.mis.queue.AbstractDataRowQueue;

@Component
public class QueueAutoTBCalStock extends AbstractDataRowQueue {

    @Override
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) {
        String tbNo = data.getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBDate_,b.PartCode_,b.CWCode_,b.Num_ from %s h", "TranA2H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", tbNo).build();
        ds.openReadonly();
        String current = new Datetime().getYearMonth();
        for (DataRow row : ds) {
            Datetime month = row.getDatetime("TBDate_").toMonthBof().inc(Datetime.DateType.Month, 1);
            while (month.getYearMonth().compareTo(current) <= 0) {
                MysqlQuery stock = new MysqlQuery(handle);
                stock.add("select * from %s", "StockNum");
                stock.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", month.getYearMonth())
                        .eq("PartCode_", row.getString("PartCode_")).eq("CWCode_", row.getString("CWCode_")).build();
                stock.open();
                if (stock.eof()) {
                    stock.append();
                    stock.setValue("CorpNo_", handle.getCorpNo());
                    stock.setValue("YM_", month.getYearMonth());
                    stock.setValue("PartCode_", row.getString("PartCode_"));
                    stock.setValue("CWCode_", row.getString("CWCode_"));
                } else {
                    stock.edit();
                }
                stock.setValue("Stock_", stock.getDouble("Stock_") + row.getDouble("Num_"));
                stock.post();
                month = month.inc(Datetime.DateType.Month, 1);
            }
        }
        return SimpleMessage.ok();
    }
}
