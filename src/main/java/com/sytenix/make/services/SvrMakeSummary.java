/*
 * Builds a production summary over a company's open sales order lines for one customer, one
 * management number and a date range. search first reads one row per part with its summed make
 * quantity. It then reads the individual order lines and adds each line's quantity into a column
 * named after its management number on the matching part row. It collects those column names, with
 * an out date and a remark, in the header. getPartData reads a per-part summary joined to final
 * BOM totals to give an order count. Both calls stop with a message when customer, management
 * number or either date is missing.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Description("生产汇总表")
@Component
@Scope("prototype")
public class SvrMakeSummary extends CustomService {

    /**
     * Every query filter is set up before the SQL text is added, and each query is opened before
     * its rows are read.
     */
    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // stopRun halts with the given message when its condition is true, here when the customer
        // code is empty.
        DataValidateException.stopRun(Lang.as("请选择客户进行查询"), !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun(Lang.as("请输入管理编号进行查询"), !headIn.hasValue("ManageNo_"));
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("DateFrom_"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("DateTo_"));
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getString("DateFrom_"), headIn.getString("DateTo_"));
        f.byField("h.CusCode_", headIn.getString("CusCode_"));
        // Keeps only order lines that are unfinished, final and have a positive make quantity. The
        // second query uses the same conditions so that its lines fall within the parts listed
        // here.
        f.byField("b.MKFinish_", 0);
        f.byField("b.Final_", true);
        f.byParam("b.MakeNum_>0");
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        // byLink applies the management number to h.ManageNo_ without the exact-match byField used
        // for the other filters.
        f.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("PartType_"))
            f.byLink(new String[] { "pi.PartType_" }, headIn.getString("PartType_"));
        
        // Description and spec are converted to gbk so that sorting Chinese text follows GBK
        // order.
        f.add("select b.PartCode_, convert(b.Desc_ using gbk) as Desc_, convert(b.Spec_ using gbk) as Spec_,");
        f.add("sum(b.MakeNum_) as Num_, pi.PartType_, ps.Stock_, pi.EnDesc_, pi.Remark_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_= b.CorpNo_ and h.TBNo_ = b.TBNo_", "OrdB");
        f.add("inner join %s pi on b.CorpNo_= pi.CorpNo_ and b.PartCode_ = pi.Code_", "PartInfo");
        f.add("inner join %s ps on b.CorpNo_= ps.CorpNo_ and b.PartCode_ = ps.Code_", "PartStock");
        // The grouping gives one row per part code, with Num_ summing MakeNum_ over all of its
        // lines.
        f.setOrderText("group by b.PartCode_ order by convert(b.Desc_ using gbk), convert(b.Spec_ using gbk)");
        f.openReadonly();
        // The per-part rows go into dataOut, which is the data set the loop below locates parts in
        // and adds columns to.
        DataSet dataOut = dataOut().appendDataSet(f.dataSet());

        // This query repeats the first one's order filters but leaves out the part class and type
        // filters and is not grouped. It returns one row per order line.
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("h.CorpNo_", this.getCorpNo());
        f2.byBetween("h.TBDate_", headIn.getString("DateFrom_"), headIn.getString("DateTo_"));
        f2.byField("h.CusCode_", headIn.getString("CusCode_"));
        f2.byField("b.MKFinish_", 0);
        f2.byField("b.Final_", true);
        f2.byParam("b.MakeNum_>0");
        if (headIn.hasValue("TBNo_"))
            f2.byField("h.TBNo_", headIn.getString("TBNo_"));
        f2.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        f2.add("select b.PartCode_, b.MakeNum_, convert(b.Desc_ using gbk), convert(b.Spec_ using gbk),");
        // An order with an empty management number uses its order number as the column name. For
        // example, order X with no ManageNo_ fills column X.
        f2.add("(case when ifnull(h.ManageNo_,'')='' then h.TBNo_ else h.ManageNo_ end) as ManageNo_");
        f2.add("from %s h", "OrdH");
        f2.add("inner join %s b on h.CorpNo_= b.CorpNo_ and h.TBNo_ = b.TBNo_", "OrdB");
        f2.setOrderText("order by convert(b.Desc_ using gbk), convert(b.Spec_ using gbk)");
        MysqlQuery ds = f2.openReadonly();

        // One query object is reused for every date and remark lookup, and each helper clears it
        // before adding new SQL.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        dataOut.first();
        Set<String> set = new LinkedHashSet<>();
        // each management number becomes a quantity column on the matching part row
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            // Lines whose part is not in dataOut are skipped; for example, the class or type
            // filters can leave a part out of the first query.
            if (dataOut.locate("PartCode_", partCode)) {
                String field = ds.getString("ManageNo_");
                String outDate = getOutDate(cdsTmp, field);
                String remark = getRemark(cdsTmp, field);
                // Lines with the same part and management number add up. From a start of 0,
                // quantities 5 and 3 leave 8 in that column.
                double val = dataOut.getDouble(field) + ds.getDouble("MakeNum_");
                dataOut.setValue(field, val);
                // Each entry joins the column name, out date and remark with backticks. The
                // LinkedHashSet drops repeats and keeps them in first-seen order.
                set.add(field + "`" + outDate + "`" + remark);
            }
        }
        dataOut.head().setValue("set", set);

        return true;
    }

    /**
     * Applies the same required fields and order filters as search, but returns one row per part
     * with its BOM assembly total and the rounded order count.
     */
    public boolean getPartData() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("请选择客户进行查询"), !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun(Lang.as("请输入管理编号进行查询"), !headIn.hasValue("ManageNo_"));
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("DateFrom_"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("DateTo_"));
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getString("DateFrom_"), headIn.getString("DateTo_"));
        f.byField("h.CusCode_", headIn.getString("CusCode_"));
        f.byField("b.MKFinish_", 0);
        f.byField("b.Final_", true);
        f.byParam("b.MakeNum_>0");
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        f.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("PartType_"))
            f.byLink(new String[] { "pi.PartType_" }, headIn.getString("PartType_"));
        
        f.add("select b.PartCode_, pi.Desc_, pi.Spec_, sum(b.MakeNum_) as Num_, pi.PartType_, pi.Remark_, h.ManageNo_,");
        // OrderNum is the total MakeNum_ divided by the total AssNum_, rounded to a whole number. For
        // example, 100 / 3 gives 33. A zero total makes MySQL return NULL.
        f.add("pi.EnDesc_, l1.AssNum_, round(sum(b.MakeNum_)/l1.AssNum_,0) as OrderNum");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_= b.CorpNo_ and h.TBNo_ = b.TBNo_", "OrdB");
        f.add("inner join %s pi on b.CorpNo_= pi.CorpNo_ and b.PartCode_ = pi.Code_", "PartInfo");
        // Only final BOM lines are joined, so parts without one are left out. They are summed per
        // part first, so each order line joins one row.
        f.add("inner join (select CorpNo_, PartCode_, sum(AssNum_) as AssNum_ from %s where Final_=1", "BOML1");
        f.add("and (BomType_='' or BomType_='%s') group by CorpNo_, PartCode_) l1", "MBOM");
        f.add("on b.CorpNo_= l1.CorpNo_ and b.PartCode_ = l1.PartCode_");
        // The sort is by English description first, then by the gbk-converted description and
        // spec.
        f.setOrderText("group by b.PartCode_ order by pi.EnDesc_, convert(b.Desc_ using gbk), convert(b.Spec_ using gbk)");
        f.openReadonly();
        DataSet dataOut = dataOut();
        dataOut.appendDataSet(f.dataSet());

        return true;
    }

    /**
     * Reads the remark of the OD order header with this management number. If there is none it
     * returns an empty string, with no fallback to MK.
     */
    private String getRemark(MysqlQuery ds, String manageNo) {
        ds.clear();
        ds.add("select Remark_ from %s", "OrdH");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", manageNo).eq("TB_", "OD").build();
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("Remark_");
    }

    // prefers the sales order date, then the production order date, else today
    private String getOutDate(MysqlQuery ds, String manageNo) {
        // Clearing first matters because add appends to whatever SQL the shared query already
        // holds.
        ds.clear();
        ds.add("select OutDate_ from %s", "OrdH");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", manageNo).eq("TB_", "OD").build();
        ds.openReadonly();
        if (!ds.eof()) {
            return ds.getString("OutDate_");
        }
        ds.clear();
        ds.add("select OutDate_ from %s", "OrdH");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", manageNo).eq("TB_", "MK").build();
        ds.openReadonly();
        // If neither an OD nor an MK header matches, the current date is returned.
        return ds.eof() ? new Datetime().getDate() : ds.getString("OutDate_");
    }

}
