/*
 * Totals yesterday's finalized AD documents by part class Class1_: document line count, quantity
 * and quantity times InUP_. The result rows are saved as JSON in the corporation's ReportMsg row
 * of class ReportMKDayAnalysis. The caller receives only an empty data set with state 1.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.pur.report.IReportService;

@Component
@Scope("prototype")
public class ReportMKDayAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("昨日生产统计");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {

        // Begin and end are both yesterday's date, so the between filter covers that single day.
        String beginDate = new Datetime().inc(Datetime.DateType.Day, -1).getDate();
        String endDate = new Datetime().inc(Datetime.DateType.Day, -1).getDate();

        MysqlQuery query = new MysqlQuery(handle);
        // Number counts joined body rows, not distinct documents, so one document with three lines
        // in the same class adds 3. Amount sums Num_ × InUP_, e.g. 10 × 2.5 adds 25.
        query.add("select pi.Class1_ as Class,count(h.TBNo_) as Number,sum(b.Num_) as Sum,");
        query.add("sum(b.Num_*pi.InUP_) as Amount from %s h", "TranC2H");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        query.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        query.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s'", handle.getCorpNo(), beginDate, endDate);
        // Only documents of type AD with Final_ = 1 are counted.
        query.add("and h.TB_='%s' and h.Final_=1", TBType.AD.name());
        query.add("group by pi.Class1_");
        query.open();

        // Setting Title on the query head makes it part of the JSON stored below.
        query.head().setValue("Title", Lang.as("昨日生产统计"));

        MysqlQuery cdsReport = new MysqlQuery(handle);
        cdsReport.add("select * from %s where CorpNo_='%s' and Class_='ReportMKDayAnalysis'", "ReportMsg", handle.getCorpNo() );
        cdsReport.open();
        // If a row already exists, the current one is deleted before a new row is appended, so
        // rerunning replaces the stored snapshot instead of adding to it.
        if (!cdsReport.eof()) {
            cdsReport.delete();
        }
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        cdsReport.setValue("Data_", query.json());
        cdsReport.setValue("Class_", "ReportMKDayAnalysis");
        cdsReport.setValue("ReportType_", 0);
        cdsReport.setValue("Sort_", 14);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();
        // The computed rows are not returned; the state value 1 is the only result passed back.
        return new DataSet().setState(1);
    }
}
