// Stand-in for the platform's make order (MK) append service: saves the head of dataIn as a new OrdH document and its rows as the lines (OrdB), and answers the new number in the head of the result.
package site.diteng.common.make.service;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

@Component
@Scope("prototype")
public class TAppTranMK_append extends Handle {

    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        DataValidateException.stopRun(Lang.as("生产订单不允许没有明细"), dataIn.size() == 0);
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.MK);
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "OrdH");
        head.setMaximum(0);
        head.open();
        head.append();
        head.current().copyValues(dataIn.head());
        head.setValue("UID_", null);
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("TB_", TBType.MK.name());
        head.setValue("TBNo_", tbNo);
        if (!dataIn.head().hasValue("TBDate_"))
            head.setValue("TBDate_", new FastDate());
        head.setValue("Status_", 0);
        head.setValue("Final_", false);
        head.setValue("AppUser_", handle.getUserCode());
        head.setValue("AppDate_", new Datetime());
        head.setValue("UpdateUser_", handle.getUserCode());
        head.setValue("UpdateDate_", new Datetime());
        head.post();

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "OrdB");
        body.setMaximum(0);
        body.open();
        int it = 0;
        for (DataRow row : dataIn) {
            body.append();
            body.current().copyValues(row);
            body.setValue("UID_", null); // lines copied from other orders keep none of their keys
            body.setValue("CorpNo_", handle.getCorpNo());
            body.setValue("TBNo_", tbNo);
            body.setValue("It_", ++it);
            if (!row.hasValue("Num_"))
                body.setValue("Num_", row.getDouble("MakeNum_"));
            if (!row.hasValue("CWCode_"))
                body.setValue("CWCode_", dataIn.head().getString("WHCode_"));
            body.setValue("ToMK_", 1);
            body.setValue("MKFinish_", 0);
            body.setValue("Final_", false);
            body.post();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }
}
