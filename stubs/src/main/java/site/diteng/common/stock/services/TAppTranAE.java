// Stand-in for the stock module's stock-take service (盘点单, AE in TranC2H / TranC2B): appends a draft and confirms it, moving the stock of each line's warehouse (and, when asked, of the department's work in process) by its counted difference (NewStock_ - CurStock_).
package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;

import com.sytenix.stock.services.UpdateLineStock;

@Component
public class TAppTranAE implements IService {

    /** Head and lines of a stock take; out: head TBNo_ of the new draft. */
    public DataSet append(IHandle handle, DataSet dataIn) throws DataException {
        return TAppTranBA_append.append(handle, dataIn, TBType.AE);
    }

    /**
     * Confirms draft TBNo_: each line's warehouse stock moves by NewStock_ - CurStock_; with AdjustDeptStock the
     * work in process of the head's department (DeptStock) moves by it too.
     */
    public DataSet updateStatus1(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery head = new MysqlQuery(handle);
            head.add("select * from %s", "TranC2H");
            head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.AE.name()).eq("TBNo_", tbNo).build();
            head.open();
            DataValidateException.stopRun(String.format(Lang.as("找不到盘点单 %s"), tbNo), head.eof());
            DataValidateException.stopRun(Lang.as("只有草稿状态的单据才能确认"), head.getInt("Status_") != 0);
            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s", "TranC2B");
            body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            body.open();
            UpdateManager um = new UpdateManager(handle);
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook());
            while (body.fetch()) {
                body.edit();
                body.setValue("Final_", true);
                body.post();
                StockData data = um.add(new StockData());
                data.setDate(head.getFastDate("TBDate_"));
                data.setPartCode(body.getString("PartCode_"));
                data.setCwCode(body.getString("CWCode_"));
                data.setStock(body.getDouble("NewStock_") - body.getDouble("CurStock_"));
                if (headIn.getBoolean("AdjustDeptStock")) {
                    UpdateLineStock dept = Application.getBean(handle, UpdateLineStock.class);
                    dept.setTbNo(tbNo);
                    dept.setIt(body.getInt("It_"));
                    dept.setTBDate(head.getFastDate("TBDate_"));
                    dept.setDeptCode(head.getString("DeptCode_"));
                    dept.setPartCode(body.getString("PartCode_"));
                    dept.setInNum(body.getDouble("NewStock_") - body.getDouble("CurStock_"));
                    dept.exec();
                }
            }
            um.execute();
            head.edit();
            head.setValue("Status_", 1).setValue("Final_", true).setValue("UpdateUser_", handle.getUserCode());
            head.post();
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
