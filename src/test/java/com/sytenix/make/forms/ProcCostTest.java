/*
 * Checks the processing cost statistics over the fixture's reports, within a window from three
 * days ago to today. Costs are summed by process, line, producing staff, technician and watch
 * staff, and scrap is listed; each page is checked for the fixture's codes, and its export link is
 * followed and its file awaited. The second test changes report prices, one by one and from
 * effective processing quotes, then reads ProDayB to see that price and amount moved together.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** The processing cost statistics (TSchProcCost) over the work reports, through the dispatcher. */
class ProcCostTest extends DispatcherTest {
    private final ProcessData d = new ProcessData().base().order().reports();
    /**
     * The window runs from three days ago to today, as ISO dates.
     */
    private final String from = LocalDate.now().minusDays(3).toString(), to = LocalDate.now().toString();

    /**
     * Same helper as in the other tests: first match or fail, with &amp; unescaped.
     */
    private static String link(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(m.find(), html);
        return m.group().replace("&amp;", "&");
    }

    /** Opens the export link of the page and waits for the file of its service. */
    private void export(String html, String screen, String service) throws Exception {
        // The regex carries the screen name, so on a page with several export links the one of
        // that screen is taken.
        assertEquals(200, send(link(html, "TSchProcCost\\." + screen + "\\?[^\"]+")).statusCode());
        assertTrue(ProcessData.exported(service), service);
    }

    @Test
    void costsAreSummedByProcessLineAndStaff() throws Exception {
        // Date filters passed with the detail pages reached through links, whose other keys come
        // from the link's own query.
        String[] dates = { "TBDate_From", from, "TBDate_To", to, "submit", "search" };
        String byProc = page("TSchProcCost", "TBDate_From", from, "TBDate_To", to, "DeptCode_", d.dept, "submit", "search");
        // The summed cost is matched between tag brackets, so a cell such as 110.85 cannot pass as
        // 10.8.
        assertTrue(byProc.contains("车间" + d.run) && byProc.contains("制程" + d.run) && byProc.contains(">10.8<"), byProc);
        export(byProc, "exportExcel", "TAppProcDepute.Search_ProcCost");
        // on a phone the rows are blocks of lines, without the columns of other companies
        String phone = page("TSchProcCost?device=phone", "TBDate_From", from, "TBDate_To", to, "DeptCode_", d.dept,
                "submit", "search");
        assertTrue(phone.contains("制程" + d.run), phone);

        // The regex requires the fixture's department in deptCode, which selects that department's
        // row link.
        String line = page(link(byProc, "TSchProcCost\\.lineCost\\?deptCode=" + d.dept + "[^\"]+"), dates);
        export(line, "lineCost_exportExcel", "TAppProcDepute.Search_LineCost");
        String lineDetail = page("TSchProcCost.lineCostDetail?planDeptCode=" + d.dept, "dateFrom", from, "dateTo", to,
                "submit", "search");
        assertTrue(lineDetail.contains(d.report), lineDetail);
        export(lineDetail, "lineCostDetail_exportExcel", "TAppProcDepute.Search_LineCostDetail");

        String staff = page("TSchProcCost.statsByProduceStaff", "TBDate_From", from, "TBDate_To", to, "StaffCode_", "",
                "DeptCode_", d.dept, "ProcCode_", d.proc, "submit", "search");
        // The fixture's code run + "E1" appears as producing staff here and as watch staff below;
        // run + "E2" appears as technician.
        assertTrue(staff.contains(d.run + "E1"), staff);
        export(staff, "exportProduceStaff", "TAppProcDepute.Search_ProduceStaff");
        String staffDetail = page(link(staff, "TSchProcCost\\.produceStaffDetail\\?StaffCode_=" + d.run + "E1[^\"]+"),
                dates);
        assertTrue(staffDetail.contains(d.report), staffDetail);
        export(staffDetail, "exportProduceStaffDetail", "TAppProcDepute.Search_produceStaffDetail");

        String technician = page("TSchProcCost.statsByTechnician", "TBDate_From", from, "TBDate_To", to, "Technician_", "",
                "submit", "search");
        String techDetail = page(link(technician, "TSchProcCost\\.technicianDetail\\?code=" + d.run + "E2"), dates);
        assertTrue(techDetail.contains(d.report), techDetail);
        export(techDetail, "technicianDetail_exportExcel", "TAppProcDepute.Search_TechnicianDetail");

        String watch = page("TSchProcCost.statsByWatchStaff", "TBDate_From", from, "TBDate_To", to, "WatchStaff_", "",
                "submit", "search");
        String watchDetail = page(link(watch, "TSchProcCost\\.staffDetail\\?watchStaff=" + d.run + "E1"), dates);
        assertTrue(watchDetail.contains(d.report), watchDetail);
        export(watchDetail, "staffDetail_exportExcel", "TAppProcDepute.Search_WatchStaffDetail");
        String watchAll = page("TSchProcCost.watchStaffDetail?WatchStaff_=" + d.run + "E1", dates);
        // The export name is used exactly as the page writes it.
        export(watchAll, "exportWatchStaffDetaill", "TAppProcDepute.watchStaffDetail");

        String scrap = page("TSchProcCost.searchSrcap", "TBDate_From", from, "TBDate_To", to, "DeptCode_", d.dept,
                "submit", "search");
        assertTrue(scrap.contains(d.plan), scrap);
        export(scrap, "exportSrcap", "TAppProcDepute.searchSrcap");
    }

    @Test
    void pricesOfReportsAreChanged() throws Exception {
        // the price is changed from the staff detail, whose staff the page keeps for the answer
        page("TSchProcCost.staffDetail?watchStaff=" + d.run + "E1", "TBDate_From", from, "TBDate_To", to, "submit",
                "search");
        // With no report line ticked, the change is refused.
        String none = page("TSchProcCost.changeOriUP", "newOriUP", "2");
        assertTrue(none.contains("请选择要变更单价的记录"), none);
        String changed = page("TSchProcCost.changeOriUP", "checkBoxName", d.report + "`1", "newOriUP", "1.5",
                "oriUPRemark", "调价");
        assertTrue(changed.contains("变更单价执行完成"), changed);
        // the amount follows the price: 9 good pieces at 1.5
        assertEquals("1.5:13.5", ProcessData.value("select concat(cast(OriUP_ as double),':',cast(Amount_ as double)) from ProDayB"
                + " where TBNo_=? and It_=1", d.report));

        // the price of an effective processing quote of the part and process
        ProcessData.sql("insert into ProcDeputeH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,ProcCode_,Status_,Final_) "
                + "values (?,'CE',?,curdate(),?,?,1,1)", ProcessData.CORP, "CE" + d.run, d.dept, d.proc);
        // The quote's body line prices part1 at 2.
        ProcessData.sql("insert into ProcDeputeB (CorpNo_,TBNo_,It_,PartCode_,OriUP_,Final_) values (?,?,1,?,2,1)",
                ProcessData.CORP, "CE" + d.run, d.part1);
        // the line detail, where the prices are updated, shows the process last opened in the line summary
        page("TSchProcCost.lineCost?deptCode=" + d.dept + "&procCode=" + d.proc, "TBDate_From", from, "TBDate_To", to);
        // Each item joins process, part, department, 9, report and line with backquotes.
        String updated = page("TSchProcCost.updateOriUP", "items",
                d.proc + "`" + d.part1 + "`" + d.dept + "`9`" + d.report + "`1");
        assertTrue(updated.contains("更新单价完成"), updated);
        // The price now comes from the quote, 2, and the amount is 2 × 9 = 18.
        assertEquals("2:18", ProcessData.value("select concat(cast(OriUP_ as double),':',cast(Amount_ as double)) from ProDayB"
                + " where TBNo_=? and It_=1", d.report));
        // With no items, the update is refused and asks for lines to be ticked.
        assertTrue(page("TSchProcCost.updateOriUP").contains("请先勾选需要更新单价的报工明细"));
    }
}
