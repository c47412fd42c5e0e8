/*
 * Lists the lines of one production order that still need production work, with each line's
 * quantities and part classes. It reads the OrdB lines joined to PartInfo, refuses an empty or
 * not-yet-effective order, and skips lines not marked for production or already finished. It
 * returns only lines whose work quantity MakeNum_ - PlanNum_ + BackNum_ is positive.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

public class MakePlan_Search extends Handle {

    public MakePlan_Search(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("生产单号不允许为空！"), !headIn.hasValue("OrdNo_"));
        var ordNo = headIn.getString("OrdNo_");
        var ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_,b.MakeNum_,b.PlanNum_,b.BackNum_,b.ToMK_,b.Desc_,b.Spec_,b.Unit_,b.Final_,b.PartCode_,");
        ds.add("p.Class1_,p.Class2_,p.Class3_,b.Finish_,b.MKFinish_ from %s b", "OrdB");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and TBNo_='%s'", getCorpNo(), Utils.safeString(ordNo));
        // For corp 184009 only, rows are ordered by the three classes, description and spec,
        // compared after conversion to the gbk character set; other corps get no explicit order.
        if ("184009".equals(getCorpNo())) {
            ds.add("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),");
            ds.add("convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");
        }
        ds.open();
        DataValidateException.stopRun(String.format(Lang.as("生产单号 %s 单身内容为空！"), ordNo), ds.size() == 0);
        // After open the cursor is on the first row, so only that row's Final_ is tested; this is
        // enough as long as every line of one order shares the same Final_.
        DataValidateException.stopRun(String.format(Lang.as("生产单号 %s 没有生效！"), ordNo), !ds.getBoolean("Final_"));
        var dataOut = new DataSet();
        // For corps 174003 and 204006, lines are kept even when Finish_ is 2 or MKFinish_ is
        // non-zero.
        boolean getDa = "174003".equals(getCorpNo()) || "204006".equals(getCorpNo());
        while (ds.fetch()) {
            // Only lines with ToMK_ equal to 1 are candidates for production.
            if (ds.getInt("ToMK_") != 1) {
                continue;
            }
            if (!getDa && ds.getInt("Finish_") == 2) {
                continue;
            }
            if (!getDa && ds.getInt("MKFinish_") != 0) {
                continue;
            }
            // Worked example: MakeNum_ 100, PlanNum_ 80, BackNum_ 5 give WorkNum_ 25 and the line
            // is returned. MakeNum_ 50, PlanNum_ 60, BackNum_ 5 give -5 and the line is dropped.
            double makeNum = ds.getDouble("MakeNum_");
            double planNum = ds.getDouble("PlanNum_");
            double backNum = ds.getDouble("BackNum_");

            //计算需要工程生产的部分
            if (makeNum - planNum + backNum > 0) {
                dataOut.append();
                dataOut.setValue("OrdNo_", ds.getString("TBNo_"));
                dataOut.setValue("OrdIt_", ds.getInt("It_"));
                dataOut.setValue("Desc_", ds.getString("Desc_"));
                dataOut.setValue("Spec_", ds.getString("Spec_"));
                dataOut.setValue("Unit_", ds.getString("Unit_"));
                //生产数量
                dataOut.setValue("MakeNum_", makeNum);
                //已安排数量
                dataOut.setValue("PlanNum_", planNum);
                //返工数量
                dataOut.setValue("BackNum_", backNum);
                //工程生产数量
                dataOut.setValue("WorkNum_", makeNum - planNum + backNum);

                dataOut.setValue("PartCode_", ds.getString("PartCode_"));
                dataOut.setValue("Class1_", ds.getString("Class1_"));
                dataOut.setValue("Class2_", ds.getString("Class2_"));
                dataOut.setValue("Class3_", ds.getString("Class3_"));
            }
        }
        return dataOut.setState(1);
    }
}
