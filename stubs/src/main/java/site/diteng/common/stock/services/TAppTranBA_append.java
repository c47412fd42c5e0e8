// Stand-in for the stock module's requisition append service: writes a draft requisition (BA) given as head and lines into TranC2H / TranC2B under a new number; the stock-take append (TAppTranAE) writes its documents the same way.
package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

@Component
public class TAppTranBA_append implements IService {

    /** Head: the fields of TranC2H (DeptCode_, WHCode_, ManageNo_, ...); lines: those of TranC2B. Out: head TBNo_. */
    public DataSet execute(IHandle handle, DataSet dataIn) {
        try {
            return append(handle, dataIn, TBType.BA);
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage()).setError();
        }
    }

    /** Saves the head and lines of dataIn as a draft of type tb; the head of the output has the new TBNo_. */
    static DataSet append(IHandle handle, DataSet dataIn, TBType tb) throws DataException {
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许生成单据！"), dataIn.eof());
        String tbNo = BuildTBNo.CreateOfTB(handle, tb);
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s", "TranC2B");
            body.setMaximum(0);
            body.open();
            double total = 0;
            for (DataRow row : dataIn) {
                body.append();
                copy(row, body.current());
                body.setValue("CorpNo_", handle.getCorpNo()).setValue("TBNo_", tbNo).setValue("It_", body.size());
                body.setValue("Final_", false);
                total += row.getDouble("Num_");
                body.post();
            }
            MysqlQuery head = new MysqlQuery(handle);
            head.add("select * from %s", "TranC2H");
            head.setMaximum(0);
            head.open();
            head.append();
            copy(dataIn.head(), head.current());
            head.setValue("CorpNo_", handle.getCorpNo()).setValue("TB_", tb.name()).setValue("TBNo_", tbNo);
            if (Utils.isEmpty(head.getString("ID_")))
                head.setValue("ID_", Utils.newGuid());
            head.setValue("TNum_", total).setValue("Status_", 0).setValue("Final_", false);
            head.setValue("AppUser_", handle.getUserCode()).setValue("UpdateUser_", handle.getUserCode());
            head.post();
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    /** The values of source whose fields the target's table has. */
    private static void copy(DataRow source, DataRow target) {
        for (String field : source.fields().names()) {
            if (target.fields().exists(field) && !"UID_".equals(field))
                target.setValue(field, source.getValue(field));
        }
    }
}
