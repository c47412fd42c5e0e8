/*
 * Calculates, for each of the twelve months of the current calendar year, the total value of final
 * AD-type documents (quantity times the part's InUP_ price). It stores the amounts and a title in
 * the head of a DataSet and saves that head's JSON as the corporation's ReportMsg record of class
 * ReportMKYearAnalysis, removing a matching record first. execute runs the month loop and calls
 * downloadODMonthAmount once per month, so each run makes twelve sum queries before one write. The
 * caller receives only a state flag, and the figures live in the stored record.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.tools.DataUpdateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.pur.report.IReportService;

@Component
@Scope("prototype")
public class ReportMKYearAnalysisService implements IReportService {
    @Override
    public String title() {
        return Lang.as("年度生产金额分析");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException, DataUpdateException {
        // Only the year of the current date is used, so every run covers January to December of
        // that year, whatever the current month is.
        String year = new Datetime().getYear();
        String beginDate = "";
        String endDate = "";
        String str = "";
        DataSet dataOut = new DataSet();
        for (int i = 1; i <= 12; i++) {
            // Months 1 to 9 are zero-padded so the string is always year plus two digits, e.g. i=3
            // gives "<year>03" and i=11 gives "<year>11", which Datetime parses as a month.
            if (i <= 9) {
                str = year + "0" + i;
            } else {
                str = year + i;
            }
            // First and last day of that month, used as the inclusive BETWEEN range in the query.
            beginDate = new Datetime(str).toMonthBof().getDate();
            endDate = new Datetime(str).toMonthEof().getDate();
            double MonthAmount = downloadODMonthAmount(handle, beginDate, endDate);
            // Keys run ADMonthAmount1 to ADMonthAmount12 without padding; "#.##" keeps at most two
            // decimals, e.g. 1234.567 becomes 1234.57.
            dataOut.head().setValue(String.format("ADMonthAmount%s", i), Utils.formatFloat("#.##", MonthAmount));
        }
        dataOut.head().setValue("Title", Lang.as("年度生产金额分析"));

        MysqlQuery cdsReport = new MysqlQuery(handle);
        // Looks up the stored record for this corporation and report class so the new result
        // replaces it rather than adding another.
        cdsReport.add("select * from %s where CorpNo_='%s' and Class_='ReportMKYearAnalysis'", "ReportMsg", handle.getCorpNo());
        cdsReport.open();
        // Only the current row is deleted, which is the first match if the query returns several.
        if (!cdsReport.eof()) {
            cdsReport.delete();
        }
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        // The whole head, twelve amounts plus Title, goes into Data_ as JSON.
        cdsReport.setValue("Data_", dataOut.json());
        cdsReport.setValue("Class_", "ReportMKYearAnalysis");
        cdsReport.setValue("ReportType_", 0);
        cdsReport.setValue("Sort_", 15);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();
        // A new DataSet carrying only state 1 is returned; readers must take the figures from
        // ReportMsg.
        return new DataSet().setState(1);
    }

    //下载ODMonthAmount
    private double downloadODMonthAmount(IHandle handle, String beginDate, String endDate) {
        // The sum joins header to body by corporation and document number, and body to part info
        // by part code, so body lines whose part has no PartInfo row add nothing.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select sum(b.Num_*pi.InUP_) as MonthAmount from %s h", "TranC2H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s'", handle.getCorpNo(), beginDate, endDate);
        // Restricts the sum to AD documents with Final_=1, excluding documents that are not final.
        ds.add("and h.TB_='%s' and h.Final_=1", TBType.AD.name());
        ds.open();
        return ds.getDouble("MonthAmount");
    }
}
