// Stand-in for the stock module's purchase receipt service (进货单, AB in TranA2H / TranA2B): a draft is appended, read, saved with its lines and voided.
package site.diteng.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

@Component
@Scope("prototype")
public class TAppTranAB extends CustomService {
    private static final java.util.Set<String> KEYS = java.util.Set.of("UID_", "CorpNo_", "TB_", "TBNo_", "It_",
            "Status_", "Final_");

    /** A draft receipt with the head fields given (SupCode_ needed); out: head TBNo_. */
    public boolean append() throws DataException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("供应商不允许为空！"), !headIn.hasValue("SupCode_"));
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.AB);
        MysqlQuery head = open("TranA2H", null);
        head.append();
        for (String field : headIn.fields().names())
            if (head.fields().exists(field) && !KEYS.contains(field))
                head.setValue(field, headIn.getValue(field));
        head.setValue("CorpNo_", getCorpNo()).setValue("TB_", TBType.AB.name()).setValue("TBNo_", tbNo);
        head.setValue("ID_", Utils.newGuid()).setValue("Status_", 0).setValue("Final_", false);
        head.setValue("AppUser_", getUserCode()).setValue("AppDate_", new Datetime());
        head.setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
        head.post();
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /** Head and lines of receipt TBNo_. */
    public boolean download() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = open("TranA2H", tbNo);
        DataValidateException.stopRun(String.format(Lang.as("找不到进货单 %s"), tbNo), head.eof());
        dataOut().head().copyValues(head.current());
        dataOut().appendDataSet(open("TranA2B", tbNo));
        dataOut().first();
        return true;
    }

    /**
     * Saves draft TBNo_: the head fields given and the lines of dataIn by It_ (stored lines not in it are removed);
     * a line without IsFree_ is free when its spare quantity is all of it. The head totals follow the lines.
     */
    public boolean modify() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery head = open("TranA2H", tbNo);
            DataValidateException.stopRun(String.format(Lang.as("找不到进货单 %s"), tbNo), head.eof());
            DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以修改保存！"), head.getInt("Status_") != 0);
            MysqlQuery body = open("TranA2B", tbNo);
            while (body.fetch())
                if (!dataIn().locate("It_", body.getInt("It_")))
                    body.delete();
            double amount = 0, num = 0;
            for (DataRow row : dataIn()) {
                if (body.locate("It_", row.getInt("It_")))
                    body.edit();
                else {
                    body.append();
                    body.setValue("CorpNo_", getCorpNo()).setValue("TBNo_", tbNo).setValue("It_", row.getInt("It_"));
                }
                for (String field : row.fields().names())
                    if (body.fields().exists(field) && !KEYS.contains(field))
                        body.setValue(field, row.getValue(field));
                double spare = row.getDouble("SpareNum_");
                if (!row.hasValue("IsFree_"))
                    body.setValue("IsFree_", spare > 0 && spare >= row.getDouble("Num_"));
                body.post();
                amount += row.getDouble("OriAmount_");
                num += row.getDouble("Num_");
            }
            head.edit();
            for (String field : dataIn().head().fields().names())
                if (head.fields().exists(field) && !KEYS.contains(field))
                    head.setValue(field, dataIn().head().getValue(field));
            head.setValue("TOriAmount_", amount).setValue("Amount_", amount).setValue("SumNum_", num);
            head.setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
            head.post();
            tx.commit();
        }
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /** Status_ -1 voids the draft TBNo_; an empty TBNo_ names no receipt and leaves all as it is. */
    public boolean update_status() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        int status = dataIn().head().getInt("Status_");
        if (Utils.isEmpty(tbNo))
            return true;
        DataValidateException.stopRun(Lang.as("错误的调用方式，NewStatus = ") + status, status != -1);
        MysqlQuery head = open("TranA2H", tbNo);
        DataValidateException.stopRun(String.format(Lang.as("找不到进货单 %s"), tbNo), head.eof());
        DataValidateException.stopRun(Lang.as("不可以重复作废单据！"), head.getInt("Status_") == -1);
        DataValidateException.stopRun(Lang.as("您不可以直接作废已生效的单据！"), head.getInt("Status_") != 0);
        head.edit();
        head.setValue("Status_", -1).setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
        head.post();
        HistoryLevel.Year1.append(this, String.format(Lang.as("%s 作废了草稿状态的进货单 %s"), getSession().getUserName(), tbNo));
        return true;
    }

    // The head (TranA2H) or lines (TranA2B, by It_) of receipt tbNo; none when tbNo is null.
    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        if (tbNo == null)
            ds.setMaximum(0);
        else {
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            if ("TranA2B".equals(table))
                ds.add("order by It_");
        }
        ds.open();
        return ds;
    }
}
