/*
 * Checks the production summary and statistics forms against ProcessData rows that include both
 * work reports: make summary search, print and export, capacity load by department and line,
 * progress boards, and efficiency and output rates. The from/to window runs from three days back
 * to tomorrow, so it covers yesterday's line report and today's plan report. link() takes a URL
 * out of a page. Exports are checked by their redirect and then by polling export_excel until the
 * service's last export is written.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** Summaries, boards and statistics of production (capacity load, make summary, progress, efficiency, output). */
class ProductionStatsTest extends DispatcherTest {
    /**
     * reports() adds yesterday's line report of 100 pieces, a 60 s standard time for the process
     * and 28800 s of capacity for the line, and the output rate is derived from these.
     */
    private final ProcessData d = new ProcessData().base().order().reports();
    private final String from = LocalDate.now().minusDays(3).toString(), to = LocalDate.now().plusDays(1).toString();

    /**
     * Fails the test and shows the page when nothing matches. Otherwise it returns the first match
     * with &amp; turned back into &, so a href like "a?x=1&amp;y=2" becomes the URL "a?x=1&y=2".
     */
    private static String link(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(m.find(), html);
        return m.group().replace("&amp;", "&");
    }

    @Test
    void makeSummaryIsListedPrintedAndExported() throws Exception {
        // A customer alone is not enough, because a search with an empty manage number is refused.
        String needsNo = page("FrmMakeSummary", "CusCode_", d.cus, "ManageNo_", "", "DateFrom_", from, "DateTo_", to,
                "submit", "search");
        assertTrue(needsNo.contains("请输入管理编号进行查询"), needsNo);
        String list = page("FrmMakeSummary", "CusCode_", d.cus, "ManageNo_", d.manageNo, "DateFrom_", from, "DateTo_", to,
                "submit", "search");
        assertTrue(list.contains("<td>品一,规格1</td><td style=\"text-align:right;\">7</td><td style=\"text-align:right;\">55</td>"), list);
        String pdf = link(list, "FrmMakeSummary\\.printPDF\\?[^\"]+page=A4");
        // Only the first four bytes are compared, the magic that opens every PDF file.
        assertEquals("%PDF", new String(bytes(pdf).body(), 0, 4));
        assertEquals("%PDF", new String(bytes(pdf.replace("printPDF", "printPart")).body(), 0, 4));
        // The export call redirects back to the first list page, and the file itself is written
        // later, so it is polled for just after.
        assertTrue(send(link(list, "FrmMakeSummary\\.export\\?[^\"]+")).uri().toString().endsWith("FrmMakeSummary?pageno=1"));
        assertTrue(ProcessData.exported("SvrMakeSummary.search"));
    }

    @Test
    void capacityLoadIsSummedByDepartmentAndLine() throws Exception {
        String dept = page("FrmCapacityLoadSummary", "TBDate_From", from, "TBDate_To", to, "submit", "search");
        assertTrue(dept.contains("车间" + d.run), dept);
        String line = page("FrmCapacityLoadSummaryWP", "TBDate_From", from, "TBDate_To", to, "submit", "search");
        assertTrue(line.contains("车间" + d.run), line);
        // An empty end date is refused with a message.
        String noDate = page("FrmCapacityLoadSummary", "TBDate_From", from, "TBDate_To", "", "submit", "search");
        assertTrue(noDate.contains("截止日期不允许为空"), noDate);
    }

    @Test
    void boardsShowTheProgressOfOrders() throws Exception {
        String progress = page("FrmProcessProgress");
        // The model code run+"M" comes from part1's PartInfo row and the manage number from the
        // order head.
        assertTrue(progress.contains(d.run + "M") && progress.contains(d.manageNo), progress);
        String workshop = page("FrmProcessTechnologyReport?procCode=" + d.proc, "ProcCode_", d.proc, "submit", "search");
        assertTrue(workshop.contains(d.run + "M") && workshop.contains("加工段"), workshop);
        assertTrue(page("McManufacturingData").contains("</html>"));
    }

    @Test
    void efficiencyAndOutputRatesAreCounted() throws Exception {
        String efficiency = page("FrmProductionEfficiency", "DateFrom_", from, "DateTo_", to, "DeptCode_", d.dept,
                "submit", "search");
        assertTrue(efficiency.contains("车间" + d.run), efficiency);
        // the export is queued and the user is back on the list
        assertTrue(send(link(efficiency, "FrmProductionEfficiency\\.export\\?[^\"]+")).uri().getPath().endsWith("/FrmProductionEfficiency"));
        assertTrue(ProcessData.exported("SvrProductionEfficiency.search"));

        // 100 pieces of 60 s on a line of 8 hours
        String output = page("FrmProductionOutput", "oneDeptCode", d.run, "DeptCode_", "", "submit", "search");
        // 100 pieces × 60 s = 6000 s of standard time, and 6000 / 28800 ≈ 0.2083, which shows as
        // 20.8%.
        assertTrue(output.contains("一线" + d.run) && output.contains(">20.8%<"), output);
        // The detail link names the line and a date, and it lists the line's report run+"L" of
        // part1.
        String detail = page(link(output, "FrmProductionOutput\\.detail\\?deptCode=" + d.line + "&date=[0-9-]+"));
        assertTrue(detail.contains(d.report + "L") && detail.contains("品一" + d.run), detail);
    }
}
