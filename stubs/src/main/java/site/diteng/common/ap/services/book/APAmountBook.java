// Stand-in for the platform's payable book: adds payable movements to the supplier's month row of APAmount (AddAmount_, TaxAmount_, EndAmount_), adding the row when there is none.
package site.diteng.common.ap.services.book;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.ap.services.book.data.APAmountData;

public class APAmountBook implements UpdateManager.Book {

    @Override
    public void update(IHandle handle, String bookMonth, Object data) throws DataException {
        if (!(data instanceof APAmountData item))
            return;
        String ym = item.getDate() != null ? item.getDate().getYearMonth() : bookMonth;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "APAmount");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", ym).eq("ObjCode_", item.getObjCode())
                .eq("Currency_", item.getCurrency()).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("YM_", ym);
            ds.setValue("ObjCode_", item.getObjCode());
            ds.setValue("Currency_", item.getCurrency());
        } else {
            ds.edit();
        }
        ds.setValue("AddAmount_", ds.getDouble("AddAmount_") + item.getAddAmount());
        ds.setValue("TaxAmount_", ds.getDouble("TaxAmount_") + item.getTaxAmount());
        ds.setValue("EndAmount_", ds.getDouble("InitAmount_") + ds.getDouble("AddAmount_"));
        ds.post();
    }
}
