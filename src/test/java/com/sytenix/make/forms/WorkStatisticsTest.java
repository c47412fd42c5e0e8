/*
 * Checks that the statistics screens list an audited piece work record and an audited production
 * report that each test builds from fresh rows. It also checks that every screen's Excel export
 * contains them. The export helper follows the link found in a page, waits for the background
 * export to finish in export_excel and reads the file back as text. Every export assertion
 * therefore depends on the page showing its link first.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.WorkReportData.CORP;
import static com.sytenix.make.forms.WorkReportData.row;
import static com.sytenix.make.forms.WorkReportData.sql;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import jxl.Workbook;

/** Piece work statistics by worker and order (FrmCountPiece) and produced goods by department and day (FrmProduceCount). */
class WorkStatisticsTest extends DispatcherTest {
    private final String run = WorkReportData.run();
    /**
     * Computed once per test, so the detail URLs ask for the same date on which the records were
     * made.
     */
    private final String today = LocalDate.now().toString();

    /** Runs the export link of that screen found in the page and answers the text of its spreadsheet. */
    private static String export(String page, String screen) throws Exception {
        // Pattern.quote keeps the dots of the screen name literal. The link is matched in its
        // HTML-escaped form with &amp;, and service and key are captured for the plain request.
        Matcher link = Pattern.compile(Pattern.quote(screen) + "\\?service=([^&]+)&amp;exportKey=(\\w+)").matcher(page);
        assertTrue(link.find(), page);
        WorkStatisticsTest.page(screen + "?service=" + link.group(1) + "&exportKey=" + link.group(2));
        // Polls up to 50 times, 100 ms apart, for the finished export row with this key; the loop
        // stops as soon as a file name is found.
        String file = "";
        for (int i = 0; i < 50 && file.isEmpty(); i++, Thread.sleep(100))
            file = row("select FileName_ from export_excel where ExportKey_=? and Status_=1", link.group(2))
                    .getString("FileName_");
        var sheet = Workbook.getWorkbook(new File(file)).getSheet(0);
        StringBuilder text = new StringBuilder();
        // Cells are joined by single spaces with no row breaks, so callers can only test whether a
        // code appears somewhere in the sheet.
        for (int i = 0; i < sheet.getRows(); i++)
            for (var cell : sheet.getRow(i))
                text.append(cell.getContents()).append(' ');
        return text.toString();
    }

    @Test
    void pieceWorkIsCountedByWorkerAndOrder() throws Exception {
        WorkReportData.order(run);
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_) values (?,?,?,?)", CORP, "H" + run, "孙" + run, "D" + run);
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_,StepWage_,Piecework_) values (?,?,?,?,0.5,1)",
                CORP, "ST" + run, "装配" + run, "PC" + run);
        // Steps 2 and 3 are requested only so that append, which receives just the order line,
        // records this worker and step. Their pages are not checked here.
        page("FrmWorkPiece.appendStep2?workerCode=H" + run);
        page("FrmWorkPiece.appendStep3?procCode=PC" + run + "&stepCode=ST" + run);
        page("FrmWorkPiece.append", "checkBoxName", "OD" + run + "`1`P" + run);
        // only audited piece work is counted
        page("FrmWorkPiece.audit", "checkBoxName",
                row("select UID_ from workpiece where CorpNo_=? and TBNo_=?", CORP, "OD" + run).getString("UID_"));

        // Each statistics view is searched by this run's worker code, so the screens find only
        // this run's record.
        String byWorker = page("FrmCountPiece", "submit", "search", "WorkerCode_", "H" + run);
        assertTrue(byWorker.contains("孙" + run), byWorker);
        assertTrue(export(byWorker, "FrmCountPiece.export").contains("H" + run));
        // The detail is keyed by work date and worker; the record was added today, so today's date
        // finds it.
        String detail = page("FrmCountPiece.detail?WorkDate_=" + today + "&WorkerCode_=H" + run);
        assertTrue(detail.contains("装配" + run) && detail.contains("齿轮" + run), detail);
        assertTrue(export(detail, "FrmCountPiece.exportDetail").contains("P" + run));
        String byHCode = page("FrmCountPiece.detailByHCode", "submit", "search", "WorkerCode_", "H" + run);
        assertTrue(byHCode.contains("孙" + run), byHCode);
        assertTrue(export(byHCode, "FrmCountPiece.exportDetailByHCode").contains("H" + run));

        // No filter is given here, so this run's order must appear among all the orders listed.
        String byOrder = page("FrmCountPiece.countByOrder", "submit", "search");
        assertTrue(byOrder.contains("OD" + run), byOrder);
        String orderDetail = page("FrmCountPiece.countByOrderDetail?tbNo=OD" + run + "&it=1");
        assertTrue(orderDetail.contains("孙" + run) && orderDetail.contains("装配" + run), orderDetail);
    }

    @Test
    void producedGoodsAreCountedByDepartmentAndDay() throws Exception {
        WorkReportData.order(run);
        // The head is created by a request, and its number is read from the query "tbNo=…" of the
        // URI where that request ends.
        String tbNo = send("TFrmBOMDayProduce.appendHead?deptCode=D" + run).uri().getQuery().replace("tbNo=", "");
        page("TFrmBOMDayProduce.importFromWP", "tbNo", tbNo, "products", "OD" + run + "=1=PC" + run + "=WK" + run);
        // The line's Num_ of 10 splits into 7 output and 3 scrap. The document is checked right
        // after, before the counts are read.
        page("TFrmBOMDayProduce.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":[{\"It_\":1,"
                + "\"ProcCode_\":\"PC" + run + "\",\"Num_\":10,\"OutNum_\":7,\"SrcapNum_\":3,\"OriUP_\":1,\"Amount_\":7,"
                + "\"Rate1_\":1,\"Num1_\":0}]}");
        page("TFrmBOMDayProduce.check?tbNo=" + tbNo);

        // Tab 0 lists rows that link to the detail by department and part. Tab 1 below lists rows
        // that link by part code to the daily pages.
        String byDept = page("FrmProduceCount", "submit", "search", "searchTab", "0", "DeptCode_", "D" + run);
        assertTrue(byDept.contains("FrmProduceCount.detail?deptCode=D" + run + "&amp;partCode=P" + run), byDept);
        assertTrue(export(byDept, "FrmProduceCount.export").contains("齿轮" + run));
        String detail = page("FrmProduceCount.detail?deptCode=D" + run + "&partCode=P" + run);
        assertTrue(detail.contains(tbNo), detail);
        assertTrue(export(detail, "FrmProduceCount.exportDetail").contains(tbNo));

        String byDay = page("FrmProduceCount", "submit", "search", "searchTab", "1", "DeptCode_", "D" + run);
        assertTrue(byDay.contains("partCode=P" + run), byDay);
        assertTrue(export(byDay, "FrmProduceCount.exportDaily").contains("P" + run));
        String daily = page("FrmProduceCount.dailyDetail?date=" + today + "&partCode=P" + run);
        assertTrue(daily.contains(tbNo), daily);
        assertTrue(export(daily, "FrmProduceCount.exportDailyDetail").contains(tbNo));
    }
}
