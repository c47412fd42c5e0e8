// Stand-in for the platform's stock detail book: posts stock movements to the month's StockNum row of the part and warehouse (Stock_, InNum_, InAmount_), adding the row when there is none.
package site.diteng.common.stock.bo;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.accounting.services.book.UpdateManager;

public class StockDetailBook implements UpdateManager.Book {
    private boolean enableCWAccessCheck;

    public StockDetailBook setEnableCWAccessCheck(boolean enableCWAccessCheck) {
        this.enableCWAccessCheck = enableCWAccessCheck;
        return this;
    }

    @Override
    public void update(IHandle handle, String bookMonth, Object data) throws DataException {
        if (!(data instanceof StockData item))
            return;
        if (enableCWAccessCheck && !Utils.isEmpty(item.getCwCode())) {
            MysqlQuery cw = new MysqlQuery(handle);
            cw.add("select CWCode_ from %s", "StockCWList");
            cw.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CWCode_", item.getCwCode()).build();
            cw.openReadonly();
            if (cw.eof())
                throw new DataValidateException(String.format(Lang.as("仓别 %s 不存在"), item.getCwCode()));
        }
        String ym = item.getDate() != null ? item.getDate().getYearMonth() : bookMonth;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "StockNum");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", ym).eq("PartCode_", item.getPartCode())
                .eq("CWCode_", item.getCwCode()).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("YM_", ym);
            ds.setValue("PartCode_", item.getPartCode());
            ds.setValue("CWCode_", item.getCwCode());
        } else {
            ds.edit();
        }
        ds.setValue("Stock_", ds.getDouble("Stock_") + item.getStock());
        ds.setValue("InNum_", ds.getDouble("InNum_") + item.getInNum());
        ds.setValue("InAmount_", ds.getDouble("InAmount_") + item.getInAmount());
        ds.post();
    }
}
