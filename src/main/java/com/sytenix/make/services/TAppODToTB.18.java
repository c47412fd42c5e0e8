package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.CusInfoEntity;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    public boolean searchODTrack() {
        DataRow headIn = this.dataIn().head();
        BuildQuery vq = new BuildQuery(this);
        vq.byField("h.CorpNo_", this.getCorpNo());
        vq.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        vq.byField("h.TB_", TBType.OD.name());
        // The OutDate range applies only when OutDate_From is given. OutDate_To is read as it
        // stands.
        if (headIn.hasValue("OutDate_From"))
            vq.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        if (headIn.hasValue("CusCode_"))
            vq.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            vq.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, searchText);
        }
        if (headIn.hasValue("ManageNo_"))
            vq.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("Class1_"))
            vq.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            vq.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            vq.byField("pi.Class3_", headIn.getString("Class3_"));
        vq.byField("b.Final_", true);
        vq.byField("h.Final_", true);
        // Lines with nothing to make are excluded.
        vq.byParam("b.MakeNum_<>0");
        vq.add(
                "select h.TBNo_,b.It_,h.CusCode_,h.ManageNo_,b.PartCode_,h.OutDate_,h.CusCode_,b.Desc_,b.Spec_,b.MakeNum_,b.InNum_,");
        // NotFNum is the quantity still to be stocked in, e.g. MakeNum_ 100 minus InNum_ 40 gives
        // 60.
        vq.add("(b.MakeNum_-b.InNum_) as NotFNum,h.TBDate_,b.MKFinish_,pi.BomLevel_,h.ToDA_,h.ToWK_,wp.TBDate_ as WPDate");
        vq.add("from %s h", "OrdH");
        vq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        vq.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // The left join keeps order lines with no work plan. Their WPDate is empty, so no
        // FinishDate is set for them.
        vq.add("left join %s wp on wp.CorpNo_=b.CorpNo_ and wp.OrdNo_=b.TBNo_ and wp.OrdIt_=b.It_", "WorkPlan");
        
        vq.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        vq.openReadonly();

        MysqlQuery cdsTmp = new MysqlQuery(this);
        DataSet dataOut = this.dataOut().appendDataSet(vq.dataSet());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            dataOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_,dataOut.getString("CusCode_")));
            dataOut.setValue("HasBOM", dataOut.getInt("BomLevel_") > 0);
            if(!Utils.isEmpty(dataOut.getString("WPDate"))) {
            	// estimated finish: one day per 1500 units, counted from the work plan date
            	int day = Utils.ceil(dataOut.getDouble("MakeNum_")/1500);
            	// Worked example: MakeNum_ 3001 gives ceil(2.0007) = 3, so FinishDate is WPDate
            	// plus 3 days. 3000 gives exactly 2 days.
            	dataOut.setValue("FinishDate", dataOut.getFastDate("WPDate").inc(Datetime.DateType.Day, day).getDate());
            }
            if (dataOut.getInt("MKFinish_") != 0) {
                dataOut.setValue("InDate", getInDate(cdsTmp, dataOut.getString("TBNo_"), dataOut.getString("It_")));
            }
            dataOut.setValue("Pur", getPurStatus(cdsTmp, dataOut.getString("ManageNo_")));
        }

        BuildQuery vq2 = new BuildQuery(this);
        vq2.byField("h.CorpNo_", this.getCorpNo());
        vq2.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        vq2.byField("h.TB_", TBType.MK.name());
        if (headIn.hasValue("CusCode_"))
            vq2.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ManageNo_"))
            vq2.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        vq2.byField("b.Final_", true);
        vq2.byField("h.Final_", true);
        vq2.add("select distinct h.ManageNo_,h.DeptCode_,dt.Name_");
        vq2.add("from %s h", "OrdH");
        vq2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        vq2.add("inner join %s dt on dt.CorpNo_=h.CorpNo_ and dt.Code_=h.DeptCode_", "dept");
        vq2.openReadonly();
        // LinkedHashSet keeps departments in first-seen order and lists each one once, however
        // many manage numbers share it.
        Set<String> set = new LinkedHashSet<>();
        DataSet ds = vq2.dataSet();
        while (ds.fetch()) {
            String manageNo = ds.getString("ManageNo_");
            // locate moves dataOut to the first row with this ManageNo_, so the status is written
            // on that row only. MK orders whose ManageNo_ has no OD row are ignored.
            if (dataOut.locate("ManageNo_", manageNo)) {
                String field = ds.getString("DeptCode_");
                String val = getVal(cdsTmp, field, manageNo);
                // The column name is ManageNo`DeptCode, and each set entry is DeptCode`Name.
                // Readers pair a set entry with the column by the DeptCode before the backtick.
                dataOut.setValue(manageNo + "`" + field, val);
                set.add(field + "`" + ds.getString("Name_"));
            }
        }
        dataOut.head().setValue("set", set);
        return true;
    }

    private String getPurStatus(MysqlQuery cdsTmp, String manageNo) {
        // One query object serves every helper call in the loop, so each helper clears it before
        // adding its own SQL.
        cdsTmp.clear();
        cdsTmp.add("select min(b.Finish_) as Finish_ from %s h", "PurH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        cdsTmp.add("where h.CorpNo_='%s' and h.ManageNo_='%s'", getCorpNo(), quoteText(manageNo));
        cdsTmp.add("and h.Final_=1 and b.Final_=1");
        cdsTmp.openReadonly();
        // min(Finish_) is 0 when any matching purchase line still has Finish_ 0. The result is
        // "OK" only when the minimum is non-zero.
        return cdsTmp.getInt("Finish_") == 0 ? "" : "OK";
    }

    private String getVal(MysqlQuery cdsTmp, String deptCode, String manageNo) {
        cdsTmp.clear();
        cdsTmp.add("select min(b.MKFinish_) as MKFinish_ from %s h", "OrdH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        cdsTmp.add("where h.CorpNo_='%s' and h.ManageNo_='%s' and h.DeptCode_='%s' and h.TB_='%s' and h.Final_=1",
                getCorpNo(), quoteText(manageNo), quoteText(deptCode), TBType.MK.name());
        cdsTmp.openReadonly();
        // "OK" only when every final MK line for this manage number and department has a non-zero
        // MKFinish_.
        return cdsTmp.getInt("MKFinish_") == 0 ? "" : "OK";
    }

    private String getInDate(MysqlQuery cdsTmp, String tbNo, String it) {
        cdsTmp.clear();
        cdsTmp.add("select h.TBDate_ from %s h", "TranC2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        cdsTmp.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_=%s and h.TB_='AD'", getCorpNo(), quoteText(tbNo), it);
        cdsTmp.add("order by h.TBDate_ desc");
        // Only the latest AD date is needed, hence the descending order and a single row. With no
        // such document the result is empty.
        cdsTmp.setMaximum(1);
        cdsTmp.openReadonly();
        return cdsTmp.eof() ? "" : cdsTmp.getFastDate("TBDate_").getDate();
    }

    private String quoteText(String value) {
        if (value == null)
            return "";
        // Backslashes and single quotes are doubled so the value stays inside a '...' SQL literal.
        // A null value becomes an empty string.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public boolean searchWorkPlan() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        // A department is required. The run stops here before any query is built.
        DataValidateException.stopRun(Lang.as("请选择生产部门查询！"), Utils.isEmpty(deptCode));
        BuildQuery vq1 = new BuildQuery(this);
        vq1.byField("wp.CorpNo_", this.getCorpNo());
        vq1.byBetween("wp.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        vq1.byField("wp.DeptCode_", deptCode);
        vq1.add("select wp.CorpNo_,pb.OutNum_,pb.SrcapNum_,pb.OverDays_,wp.TBNo_,ph.TBDate_");
        vq1.add("from %s wp", "WorkPlan");
        vq1.add("inner join %s pb on pb.CorpNo_=wp.CorpNo_ and pb.Remark_=wp.TBNo_ and pb.Final_=1",
                "ProDayB");
        vq1.add("inner join %s ph on ph.CorpNo_=pb.CorpNo_ and pb.TBNo_=ph.TBNo_ and ph.DeptCode_='%s'",
                "ProDayH", deptCode.replace("\\", "\\\\").replace("'", "''"));
        // 计算主查询
        BuildQuery vq2 = new BuildQuery(this);
        vq2.byField("wp.CorpNo_", this.getCorpNo());
        vq2.byBetween("wp.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        vq2.byField("wp.DeptCode_", deptCode);
        if (headIn.hasValue("ManageNo_"))
            vq2.byLink(new String[]{"oh.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("Desc_"))
            vq2.byParam(String.format("ob.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Spec_"))
            vq2.byParam(String.format("ob.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("MKFinish_"))
            vq2.byField("ob.MKFinish_", headIn.getInt("MKFinish_"));
        vq2.add(
                "select wp.TBDate_,wp.TBNo_,wp.DeptCode_,oh.ManageNo_,wp.OrdNo_,wp.OrdIt_,ob.PartCode_,ob.Desc_,ob.Spec_,");
        vq2.add("wp.Num_,wp.BackNum_,p.DeliveryCycle_,ob.MKFinish_,p.DeliveryCycle_,s.TBDate_ as OPDate,");
        vq2.add("ifnull(s.OutNum_,0) as OutNum_,ifnull(s.SrcapNum_,0) as SrcapNum_,ifnull(s.OverDays_,0) as OverDays_");
        vq2.add("from %s wp", "WorkPlan");
        vq2.add("inner join %s ob on wp.CorpNo_=ob.CorpNo_ and wp.OrdNo_=ob.TBNo_ and wp.OrdIt_=ob.It_",
                "OrdB");
        vq2.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        vq2.add("inner join %s p on p.CorpNo_=ob.CorpNo_ and p.Code_=ob.PartCode_", "PartInfo");
        vq2.add("left join (");
        // vq1 is never opened. Only its command text is used, as the derived table s.
        vq2.add(vq1.getCommandText());
        // The left join keeps plan rows that have no production report. The ifnull calls turn
        // their missing quantities into 0.
        vq2.add(")s on s.CorpNo_='%s' and s.TBNo_=wp.TBNo_", this.getCorpNo());
        vq2.setOrderText("order by wp.TBDate_,wp.TBNo_");
        vq2.openReadonly();
        this.dataOut().appendDataSet(vq2.dataSet());
        while (this.dataOut().fetch()) {
            int produceDay = this.dataOut().getInt("DeliveryCycle_");
            int sunDayCount = 0;
            // Counts the Sundays among TBDate+1 .. TBDate+DeliveryCycle_ and adds them as extra
            // days. Example: a Saturday date with cycle 3 covers Sun, Mon and Tue, so it gives
            // TBDate+4, a Wednesday. The extra days are not checked themselves, so a Saturday date
            // with cycle 7 ends on a Sunday. A cycle of 0 or less gives TBDate itself.
            for (int i = 1; i <= produceDay; i++) {
                String day = getWeekOfDate(this.dataOut().getFastDate("TBDate_").inc(Datetime.DateType.Day, i).asBaseDate());
                // This only matches because getWeekOfDate returns the same Lang.as text.
                if (Lang.as("星期日").equals(day))
                    sunDayCount++;
            }
            this.dataOut().setValue("ReceiveDate", this.dataOut().getFastDate("TBDate_").inc(Datetime.DateType.Day, sunDayCount + produceDay).getDate());
        }
        return true;
    }

    private String getWeekOfDate(Date date) {
        String[] weekDays = {Lang.as("星期日"), Lang.as("星期一"), Lang.as("星期二"), Lang.as("星期三"), Lang.as("星期四"), Lang.as("星期五"),
                Lang.as("星期六")};
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 gives indexes 0..6 into
        // weekDays.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;
        return weekDays[w];
    }

}
