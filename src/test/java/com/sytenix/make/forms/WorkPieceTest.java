/*
 * Drives the piece work screens against the running program and checks both the answered pages and
 * the workpiece table. Each test first builds fresh worker, step, order and dispatch rows whose
 * codes carry the run code, walks the adding steps in order, and then saves, audits, reports,
 * exports, deletes or imports the record. The adding steps must be visited in sequence: the final
 * append request carries only the chosen order line, yet the record it creates holds the worker
 * chosen in the earlier steps. Database reads and writes go through WorkReportData's helpers.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.WorkReportData.CORP;
import static com.sytenix.make.forms.WorkReportData.row;
import static com.sytenix.make.forms.WorkReportData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;
import jxl.Workbook;

/** Piece work (FrmWorkPiece): the three steps of adding it, the list, saving, audit, a production report, export. */
class WorkPieceTest extends DispatcherTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own code, and the
     * part, order, worker and step codes it inserts are new rows.
     */
    private final String run = WorkReportData.run();

    /** Worker H{run} does step ST{run} (wage 0.5) on order OD{run}; the UID_ of the piece work added. */
    private int pieceWork() throws Exception {
        WorkReportData.order(run);
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_) values (?,?,?,?)", CORP, "H" + run, "张" + run, "D" + run);
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_,StepWage_,Piecework_) values (?,?,?,?,0.5,1)",
                CORP, "ST" + run, "装配" + run, "PC" + run);
        // The step pages link forward. Each assertion checks that the next step's link carries the
        // worker, or the process and step, that was inserted above.
        String staff = page("FrmWorkPiece.appendStep1");
        assertTrue(staff.contains("FrmWorkPiece.appendStep2?workerCode=H" + run), staff);
        String steps = page("FrmWorkPiece.appendStep2?workerCode=H" + run);
        assertTrue(steps.contains("FrmWorkPiece.appendStep3?procCode=PC" + run + "&amp;stepCode=ST" + run), steps);
        assertTrue(page("FrmWorkPiece.appendStep3?procCode=PC" + run + "&stepCode=ST" + run).contains("第3步：选择订单"));
        String orders = page("FrmWorkPiece.selectMK", "submit", "search", "SearchText_", "P" + run);
        assertTrue(orders.contains("OD" + run + "`1`P" + run), orders);
        String added = page("FrmWorkPiece.append", "checkBoxName", "OD" + run + "`1`P" + run);
        assertTrue(added.contains("商品计件记录已生成"), added);
        DataRow piece = row("select * from workpiece where CorpNo_=? and TBNo_=?", CORP, "OD" + run);
        assertEquals("H" + run, piece.getString("HCode_"));
        // Before any quantity is saved, the amount equals the step's wage of 0.5.
        assertEquals(0.5, piece.getDouble("Amount_"));
        return piece.getInt("UID_");
    }

    @Test
    void pieceWorkIsAddedSavedAuditedAndReported() throws Exception {
        int uid = pieceWork();
        String today = LocalDate.now().toString();
        // The saved body sets Num_ to 6 at StepWage_ 0.5, so the stored amount is recomputed as 6
        // × 0.5 = 3.
        String saved = page("FrmWorkPiece.save", "data", "{\"body\":[{\"_it_\":1,\"UID_\":" + uid + ",\"WorkDate_\":\""
                + today + "\",\"Num_\":6,\"StepWage_\":0.5,\"HCode_\":\"H" + run + "\",\"ProcCode_\":\"PC" + run
                + "\",\"StepCode_\":\"ST" + run + "\",\"SrcapNum_\":0,\"FinishPartRate_\":1,\"Rate1_\":1,\"StepTimes_\":1}]}");
        assertTrue(saved.contains("保存成功"), saved);
        assertEquals(3, row("select Amount_ from workpiece where UID_=?", uid).getDouble("Amount_"));

        assertTrue(page("FrmWorkPiece.audit", "checkBoxName", "" + uid).contains("审核成功"));
        assertTrue(row("select Final_ from workpiece where UID_=?", uid).getBoolean("Final_"));
        // Unaudit must clear Final_ again. The record is then audited once more, so that the
        // report below takes it.
        page("FrmWorkPiece.unaudit", "checkBoxName", "" + uid);
        assertFalse(row("select Final_ from workpiece where UID_=?", uid).getBoolean("Final_"));
        page("FrmWorkPiece.audit", "checkBoxName", "" + uid);

        // Reports the audited record into a production report for department D{run}, dated today.
        // The report number is written back to the record's OPNo_, which the query below uses to
        // find the report.
        String reported = page("FrmWorkPiece.appendToOP", "checkBoxName", "" + uid, "deptCode", "D" + run, "workType",
                "2", "tbDate", today);
        assertTrue(reported.contains("已成功生成报工单"), reported);
        String opNo = row("select OPNo_ from workpiece where UID_=?", uid).getString("OPNo_");
        DataRow line = row("select h.Status_,b.OutNum_ from ProDayH h join ProDayB b on b.CorpNo_=h.CorpNo_"
                + " and b.TBNo_=h.TBNo_ where h.CorpNo_=? and h.TBNo_=?", CORP, opNo);
        // The report line's output is the saved quantity of 6.
        assertEquals(1, line.getInt("Status_"));
        assertEquals(6, line.getDouble("OutNum_"));
    }

    @Test
    void unauditedPieceWorkStaysOutOfTheReport() throws Exception {
        int uid = pieceWork();
        // the record audited, a copy of it not
        sql("update workpiece set Num_=6,Final_=1 where UID_=?", uid);
        // Inserts a copy of the same order line with 4 pieces and Final_ 0, so the report request
        // below mixes one audited record with one draft.
        sql("insert into workpiece (CorpNo_,TBNo_,It_,WKNo_,PartCode_,ProcCode_,StepCode_,HCode_,Num_,Rate1_,Final_)"
                + " select CorpNo_,TBNo_,It_,WKNo_,PartCode_,ProcCode_,StepCode_,HCode_,4,Rate1_,0 from workpiece where UID_=?", uid);
        // The copy was inserted last, so it holds the highest UID_ among this order's rows.
        int draft = row("select max(UID_) as UID_ from workpiece where CorpNo_=? and TBNo_=?", CORP, "OD" + run).getInt("UID_");
        String reported = page("FrmWorkPiece.appendToOP", "checkBoxName", "" + uid, "checkBoxName", "" + draft, "deptCode",
                "D" + run, "workType", "2", "tbDate", LocalDate.now().toString());
        assertTrue(reported.contains("已成功生成报工单"), reported);
        // The concat gives "ToOP_ OPNo_". "0 " means the draft was not flagged as reported and its
        // report number is empty, even though the same request reported the audited record.
        assertEquals("0 ", row("select concat(ToOP_,' ',OPNo_) as v from workpiece where UID_=?", draft).getString("v"));
    }

    @Test
    void listIsExportedToExcel() throws Exception {
        pieceWork();
        String list = page("FrmWorkPiece", "submit", "search", "SearchText_", "P" + run);
        assertTrue(list.contains("齿轮" + run), list);
        // The export link appears in the HTML with its ampersand escaped as &amp;. The service
        // name and export key are captured and sent back with a plain &.
        Matcher export = Pattern.compile("FrmWorkPiece\\.export\\?service=([^&]+)&amp;exportKey=(\\w+)").matcher(list);
        assertTrue(export.find(), list);
        page("FrmWorkPiece.export?service=" + export.group(1) + "&exportKey=" + export.group(2));
        // The export file is written in the background. The loop polls export_excel for a finished
        // row (Status_ 1) with this key, at most 50 times 100 ms apart (about 5 s), until a file
        // name is found.
        String file = "";
        for (int i = 0; i < 50 && file.isEmpty(); i++, Thread.sleep(100))
            file = row("select FileName_ from export_excel where CorpNo_=? and ExportKey_=? and Status_=1", CORP,
                    export.group(2)).getString("FileName_");
        var sheet = Workbook.getWorkbook(new File(file)).getSheet(0);
        // Two rows: the sheet's heading row plus the one piece work record of this run's part.
        assertEquals(2, sheet.getRows());
        assertTrue(sheet.findCell("H" + run) != null);
    }

    @Test
    void deletedPieceWorkLeavesTheList() throws Exception {
        int uid = pieceWork();
        page("FrmWorkPiece.delete?uid=" + uid);
        // row() answers an empty DataRow when nothing matches, so hasValue is false once the
        // record is gone.
        assertFalse(row("select UID_ from workpiece where UID_=?", uid).hasValue("UID_"));
        // Called with no order chosen, append answers a prompt instead of adding a record.
        String empty = page("FrmWorkPiece.append");
        assertTrue(empty.contains("请选择需要登记的商品"), empty);
    }

    @Test
    void pieceWorkIsImportedFromExcel() throws Exception {
        // Runs pieceWork() only for the rows it creates: the worker, the step and dispatch WK{run}
        // that the sheet names.
        pieceWork();
        // The sheet names the worker and the step by name rather than by code. Its 4 pieces at 0.5
        // give the amount 2 checked below, and the remark I{run} is used to find the imported
        // record.
        byte[] sheet = WorkReportData.xls(new String[] { "计件日期", "派工单号", "计件员工", "计件工序", "数量", "单价", "备注" },
                new String[] { LocalDate.now().toString(), "WK" + run, "张" + run, "装配" + run, "4", "0.5", "I" + run });
        String result = WorkReportData.upload(send("TMake").uri(), "FrmWorkPiece.importExcel", "piece.xls", sheet);
        assertTrue(result.contains("成功 1 笔"), result);
        DataRow imported = row("select * from workpiece where CorpNo_=? and Remark_=?", CORP, "I" + run);
        assertEquals("H" + run, imported.getString("HCode_"));
        assertEquals(2, imported.getDouble("Amount_"));

        // The second sheet lacks the price and remark columns and names a worker that was never
        // inserted. The import is refused with a message that names this worker.
        byte[] wrong = WorkReportData.xls(new String[] { "计件日期", "派工单号", "计件员工", "计件工序", "数量" },
                new String[] { LocalDate.now().toString(), "WK" + run, "无名" + run, "装配" + run, "4" });
        String refused = WorkReportData.upload(send("TMake").uri(), "FrmWorkPiece.importExcel", "piece.xls", wrong);
        assertTrue(refused.contains("员工 无名" + run + " 不存在"), refused);
    }
}
