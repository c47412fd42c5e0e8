// Stand-in for the platform's trade helpers: whether a receipt line (found by its purchase line) was added by scanning security codes (rows in transecurity).
package site.diteng.common.ord.utils;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class TradeTools {

    public boolean verifyScanAB(IHandle handle, String purNo, String purIt, String tbNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.It_ from %s b", "TranA2B");
        ds.add("inner join %s s on s.CorpNo_=b.CorpNo_ and s.TBNo_=b.TBNo_ and s.It_=b.It_", "transecurity");
        ds.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).eq("b.PurNo_", purNo)
                .eq("b.PurIt_", purIt).build();
        ds.setMaximum(1);
        ds.openReadonly();
        return !ds.eof();
    }
}
