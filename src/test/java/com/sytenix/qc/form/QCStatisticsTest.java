/*
 * Checks the statistics screens over two inspections confirmed once for the class. This class's
 * @BeforeAll runs after the inherited seeding and stores the two inspection numbers in static
 * fields that the tests read. The screens are searched for today or the current month, and the
 * rendered HTML is matched with regular expressions. Links taken from it are HTML-unescaped before
 * being followed. The Excel export completes in the background, so the test waits for its
 * export_excel row and opens the named file with jxl.
 */
package com.sytenix.qc.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jxl.Sheet;
import jxl.Workbook;

/** The statistics of confirmed inspections: daily details (and their Excel), bad reasons, check items, months. */
class QCStatisticsTest extends QCFixture {
    static final String TODAY = LocalDate.now().toString();
    static final String YM = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM"));
    /**
     * A second bad reason, new per run and used only by the failed inspection below, so its
     * statistics row counts only that inspection.
     */
    static final String REASON2 = "5" + DIGITS;
    static String passed, failed;

    /** Two confirmed in-stock inspections of the part today: 10 of 10 passed; 3 of 10 failed for a reason. */
    @BeforeAll
    static void inspections() throws Exception {
        sql("insert into qc_bad_reason (corp_no_,code_,name_,category_code_,enable_) values (?,?,?,?,1)",
                CORP, REASON2, "毛刺" + RUN, CATEGORY);
        passed = TranQCTest.newRecord("FrmInStockTranQC");
        // The average 10.3 lies inside the 9.5 to 10.5 bounds. The failed inspection's 11 lies
        // outside, and its line carries the 3 failed.
        page("FrmInStockTranQC.saveData", "data", "{\"head\":{\"tb_no_\":\"" + passed + "\",\"reject_\":0,"
                + "\"check_num_\":10,\"pass_num_\":10,\"check_user_\":\"" + USER + "\"},"
                + "\"body\":[{\"it_\":1,\"avg_value_\":10.3}]}");
        page("FrmInStockTranQC.modify?tbNo=" + passed, "status", "1");
        failed = TranQCTest.newRecord("FrmInStockTranQC");
        page("FrmInStockTranQC.saveData", "data", "{\"head\":{\"tb_no_\":\"" + failed + "\",\"reject_\":1,"
                + "\"reason_code_\":\"" + REASON2 + "\",\"check_num_\":10,\"pass_num_\":7,\"fail_num_\":3},"
                + "\"body\":[{\"it_\":1,\"avg_value_\":11,\"fail_num_\":3}]}");
        page("FrmInStockTranQC.modify?tbNo=" + failed, "status", "1");
        // Waits up to 10 s for four detail rows, two check codes for each inspection.
        for (int i = 0; i < 100 && rows("select * from qc_check_detail where tb_no_ in (?,?)", passed, failed)
                .size() < 4; i++)
            Thread.sleep(100);
    }

    @Test
    void dailyDetailsAreShownAndExported() throws Exception {
        String html = page("FrmCheckDetailDaily", "submit", "search", "type_", "0", "category_code_", CATEGORY,
                "start_date_", TODAY, "end_date_", TODAY);
        assertTrue(html.contains(passed) && html.contains(failed), html);
        assertTrue(html.contains("长度" + RUN) && html.contains("平均值:10.3"), html);
        // The href is HTML-encoded, so &amp; is turned back into & before the link is requested.
        String export = find(html, "href=\"(FrmCheckDetailDaily.export[^\"]*)\"").replace("&amp;", "&");
        page(export);
        // Waits for Status_ 1 under this export key. FileName_ is a path the test opens directly,
        // so it must be readable from the test process.
        var job = await("select * from export_excel where ExportKey_=? and Status_=1", find(export,
                "exportKey=(\\w+)"));
        assertEquals(1, job.size());
        Workbook book = Workbook.getWorkbook(new File(job.get(0).getString("FileName_")));
        Sheet sheet = book.getSheet(0);
        assertTrue(sheet.getRows() >= 3, "rows: " + sheet.getRows());
        assertNotNull(sheet.findCell(passed));
        assertNotNull(sheet.findCell(failed));
        book.close();
    }

    @Test
    void badReasonsAndCheckItemsAreCountedWithDetails() throws Exception {
        String reasons = page("FrmBadReasonStatistics", "submit", "search", "type_", "0", "start_date_", TODAY,
                "end_date_", TODAY);
        // The lazy .*? stops at the first </tr>, so only the REASON2 row is captured.
        String row = find(reasons, "(毛刺" + RUN + ".*?)</tr>");
        assertNotNull(row, reasons);
        // With tags turned into spaces, the row must show 10, 3 and 7 as whole numbers in that
        // order: the failed inspection's checked, failed and passed counts.
        assertTrue(row.replaceAll("<[^>]*>", " ").matches(".*\\b10\\b.*\\b3\\b.*\\b7\\b.*"), row);
        String detail = page(find(reasons, "href=\"(FrmBadReasonStatistics.detail[^\"]*reasonCode=" + REASON2
                + "[^\"]*)\"")
                .replace("&amp;", "&"));
        assertTrue(detail.contains(failed) && !detail.contains(passed), detail);
        // Filtering by the fixture's REASON must leave out the REASON2 row.
        String other = page("FrmBadReasonStatistics", "submit", "search", "type_", "0", "start_date_", TODAY,
                "end_date_", TODAY, "code_", REASON);
        assertTrue(!other.contains("毛刺" + RUN), other);

        String items = page("FrmCheckItemStatistics", "submit", "search", "type_", "0", "start_date_", TODAY,
                "end_date_", TODAY);
        assertTrue(items.contains("长度" + RUN), items);
        // Detail link of the length check only, on which both inspections were measured.
        String link = find(items, "href=\"(FrmCheckItemStatistics.detail[^\"]*checkCode=" + CHECK1 + "[^\"]*)\"");
        String itemDetail = page(link.replace("&amp;", "&"));
        assertTrue(itemDetail.contains(passed) && itemDetail.contains(failed), itemDetail);
    }

    @Test
    void monthIsRecountedAndUncheckedLinesListed() throws Exception {
        String recount = page("FrmCheckTotalMonth.recount?start_ym_=" + YM + "&end_ym_=" + YM);
        assertTrue(message(recount).contains("重新计算(" + YM), recount);
        String month = page("FrmCheckTotalMonth", "submit", "search", "start_ym_", YM, "end_ym_", YM, "part_code_",
                PART);
        // On this screen the description and spec are joined with an ASCII comma.
        assertTrue(month.contains("检验件,10mm"), month);

        String open = TranQCTest.newRecord("FrmInStockTranQC");
        // Saved with an empty body and never confirmed, so it is listed as unchecked for USER.
        page("FrmInStockTranQC.saveData", "data", "{\"head\":{\"tb_no_\":\"" + open + "\",\"check_user_\":\"" + USER
                + "\"},\"body\":[]}");
        String unchecked = page("FrmQCUncheckedDetail", "submit", "search", "check_user_", USER);
        // Accepted either as the plain number or with the line suffix -1.
        assertTrue(unchecked.contains(open + "-1") || unchecked.contains(open), unchecked);
        assertTrue(unchecked.contains("外观" + RUN), unchecked);
    }
}
