// Stand-in for the platform's make order (MK) confirm service: confirms the draft order (OrdH Status_ 1, lines final), books the make quantity of its lines for MRP and, unless NoMRP is given, starts the automatic MRP of the order.
package site.diteng.common.make.service;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

@Component
@Scope("prototype")
public class TAppTranMK_updateStatus1 extends Handle {

    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "OrdH");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.open();
        DataValidateException.stopRun(String.format(Lang.as("没有找到生产订单：%s"), tbNo), head.eof());
        DataValidateException.stopRun(Lang.as("只有草稿状态的单据才能确认"), head.getInt("Status_") != 0);
        head.edit();
        head.setValue("Status_", 1);
        head.setValue("Final_", true);
        head.setValue("UpdateUser_", handle.getUserCode());
        head.setValue("UpdateDate_", new Datetime());
        head.post();

        UpdateManager um = new UpdateManager(handle);
        um.addBook(new StockTotalBook());
        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "OrdB");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.open();
        for (int i = 1; i <= body.size(); i++) {
            body.setRecNo(i);
            body.edit();
            body.setValue("Final_", true);
            body.post();
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(head.getFastDate("TBDate_"));
            data.setPartCode(body.getString("PartCode_"));
            data.setCwCode(body.getString("CWCode_"));
            data.setMakeNum(body.getDouble("MakeNum_"));
        }
        um.execute();

        if (!dataIn.head().getBoolean("NoMRP"))
            SpringBean.get(CallMakePlanAutoMRP.class).autoMRP(handle, DataRow.of("TBNo_", tbNo)).start();
        return new DataSet().setOk();
    }
}
