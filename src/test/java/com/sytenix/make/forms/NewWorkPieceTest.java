/*
 * Tests of piece work documents drive the form through the dispatcher with data from
 * WorkReportData: an order line for part P+run, staff in department D+run, and step ST+run of
 * process PC+run with a wage of 0.5 per piece. An order line is keyed as order, line number, part
 * and process joined by backticks. appendHead turns the chosen lines into a WP document and
 * redirects with its number. saveData and saveHR post JSON for the lines and the workers of the
 * document opened last, modify with status 1 makes it final, and the list, detail and export pages
 * are then read back.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.WorkReportData.CORP;
import static com.sytenix.make.forms.WorkReportData.row;
import static com.sytenix.make.forms.WorkReportData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;

/** Piece work documents (FrmNewWorkPiece): a document from an order line, its workers, made final, its report. */
class NewWorkPieceTest extends DispatcherTest {
    private final String run = WorkReportData.run();

    @Test
    void documentIsFilledMadeFinalAndReported() throws Exception {
        WorkReportData.order(run);
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_) values (?,?,?,?)", CORP, "H" + run, "李" + run, "D" + run);
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_,StepWage_,Piecework_) values (?,?,?,?,0.5,1)",
                CORP, "ST" + run, "装配" + run, "PC" + run);
        String line = "OD" + run + "`1`P" + run + "`PC" + run;
        String orders = page("FrmNewWorkPiece.appendStep1", "submit", "search", "SearchText_", "P" + run);
        assertTrue(orders.contains(line), orders);
        // nothing chosen: back to the order selection with the message
        String none = page("FrmNewWorkPiece.appendHead");
        assertTrue(none.contains("请选择需要登记的商品") && none.contains("选择订单"), none);
        var head = send("FrmNewWorkPiece.appendHead", "checkBoxName", line);
        // The redirect query is tbNo= followed by the new number, which must start with WP.
        String tbNo = head.uri().getQuery().replace("tbNo=", "");
        assertTrue(tbNo.startsWith("WP"), head.uri().toString());

        String saved = page("FrmNewWorkPiece.saveData", "data", "{\"head\":{\"Remark_\":\"R" + run + "\"},\"body\":[{\"It_\":1,"
                + "\"Num_\":10,\"OriUP_\":0.5,\"ProcCode_\":\"PC" + run + "\",\"StepCode_\":\"ST" + run
                + "\",\"StepTimes_\":1,\"FinishPartRate_\":1,\"Rate1_\":1,\"SrcapNum_\":0}]}");
        assertTrue(saved.contains("保存成功"), saved);
        assertEquals(5, row("select OriAmount_ from workpieceb where CorpNo_=? and TBNo_=?", CORP, tbNo)
                .getDouble("OriAmount_"));

        assertTrue(page("FrmNewWorkPiece.appendHR", "checkBoxName", "H" + run).contains("李" + run));
        // One worker, H+run, with 8 hours and coefficient 1.
        assertTrue(page("FrmNewWorkPiece.saveHR", "data", "{\"body\":[{\"It_\":1,\"HCode_\":\"H" + run
                + "\",\"WorkHour_\":8,\"Coefficient_\":1}]}").contains("保存成功"));
        String modify = page("FrmNewWorkPiece.modify?tbNo=" + tbNo, "status", "1");
        assertTrue(modify.contains("员工计件生效成功"), modify);
        DataRow worker = row("select * from workpiecehr where CorpNo_=? and TBNo_=?", CORP, tbNo);
        // The coefficient hours are 8 hours × 1 = 8. This test expects the one worker's wage to be
        // the whole line amount of 5.
        assertEquals(8, worker.getDouble("CoeffHour_"));
        assertEquals(5, worker.getDouble("Wage_"));

        assertTrue(page("FrmNewWorkPiece", "submit", "search").contains(tbNo));
        assertTrue(page("FrmNewWorkPiece.hrDetail", "submit", "search").contains("李" + run));
        String lines = page("FrmNewWorkPiece.wpDetail", "submit", "search");
        assertTrue(lines.contains("装配" + run) && lines.contains("href=\"FrmNewWorkPiece.modify?tbNo=" + tbNo + "\""), lines);

        String reported = page("FrmNewWorkPiece.appendToOP", "tbNo", tbNo, "checkBoxName", "1", "deptCode", "D" + run,
                "workType", "2", "tbDate", LocalDate.now().toString());
        assertTrue(reported.contains("已成功生成报工单"), reported);
        String opNo = row("select OPNo_ from workpieceb where CorpNo_=? and TBNo_=?", CORP, tbNo).getString("OPNo_");
        assertEquals(10, row("select OutNum_ from ProDayB where CorpNo_=? and TBNo_=?", CORP, opNo).getDouble("OutNum_"));
    }

    /** Saves line 1 of the document last opened: 10 of step ST{run} at the price. */
    private String save(double oriUP) throws Exception {
        // The price is appended to the JSON as Java prints a double, so 0.2 becomes "OriUP_":0.2.
        return page("FrmNewWorkPiece.saveData", "data", "{\"head\":{},\"body\":[{\"It_\":1,\"Num_\":10,\"OriUP_\":"
                + oriUP + ",\"ProcCode_\":\"PC" + run + "\",\"StepCode_\":\"ST" + run
                + "\",\"StepTimes_\":1,\"FinishPartRate_\":1,\"Rate1_\":1,\"SrcapNum_\":0}]}");
    }

    private double price(String tbNo) {
        // Reads the unit price of the document's line. The query does not filter by It_, so it
        // relies on the document having a single line.
        return row("select OriUP_ from workpieceb where CorpNo_=? and TBNo_=?", CORP, tbNo).getDouble("OriUP_");
    }

    /** The spreadsheet that the export link (of the list page) makes, as text. */
    private String export(String list, String link) throws Exception {
        // Group 1 is the export key from the link's query. The whole match, with &amp; turned back
        // into &, is requested at 225 to start the export.
        var m = java.util.regex.Pattern.compile("FrmNewWorkPiece\\." + link + "\\?[^\"]*exportKey=(\\w+)").matcher(list);
        assertTrue(m.find(), list);
        page(m.group().replace("&amp;", "&"));
        String file = "";
        // The file is written outside the request, so the export_excel row is polled up to 50
        // times, 100 ms apart (about 5 seconds), until it reaches Status_ 1 and names the file.
        for (int i = 0; i < 50 && file.isEmpty(); i++, Thread.sleep(100))
            file = row("select FileName_ from export_excel where ExportKey_=? and Status_=1", m.group(1))
                    .getString("FileName_");
        // Every cell of the first sheet is read with jxl and joined with tabs, so callers can
        // check with contains.
        var sheet = jxl.Workbook.getWorkbook(new java.io.File(file)).getSheet(0);
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < sheet.getRows(); r++)
            for (var cell : sheet.getRow(r))
                text.append(cell.getContents()).append('\t');
        return text.toString();
    }

    @Test
    void linesAndWorkersAreEditedPricedAndExported() throws Exception {
        WorkReportData.order(run);
        // Two active staff members, H and G, both in department D+run, so selectHR can list them
        // and appendHR can add both.
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_,WorkStatus_) values (?,?,?,?,1),(?,?,?,?,1)", CORP,
                "H" + run, "李" + run, "D" + run, CORP, "G" + run, "王" + run, "D" + run);
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_,StepWage_,Piecework_) values (?,?,?,?,0.5,1)",
                CORP, "ST" + run, "装配" + run, "PC" + run);
        String line = "OD" + run + "`1`P" + run + "`PC" + run;
        String tbNo = send("FrmNewWorkPiece.appendHead", "checkBoxName", line).uri().getQuery().replace("tbNo=", "");
        assertTrue(page("FrmNewWorkPiece.selectProduct", "submit", "search", "SearchText_", "P" + run).contains(line));
        assertTrue(page("FrmNewWorkPiece.appendBody", "products", line).contains("添加成功"));
        assertTrue(page("FrmNewWorkPiece.deleteBody", "it", "2").contains("删除成功"));
        assertEquals(1, WorkReportData.rows("select It_ from workpieceb where TBNo_=?", tbNo).size());
        assertTrue(page("FrmNewWorkPiece.setModifyCustomGrid").contains("工序代码"));
        // The line is saved at 0.2. updateOriUP then sets it back to the step wage of 0.5.
        save(0.2);
        assertTrue(page("FrmNewWorkPiece.updateOriUP?tbNo=" + tbNo).contains("工价更新完成"));
        assertEquals(0.5, price(tbNo), "the wage of the step");

        String staff = page("FrmNewWorkPiece.selectHR", "submit", "search", "SearchText_", run);
        assertTrue(staff.contains("value=\"H" + run + "\"") && staff.contains("车间" + run), staff);
        page("FrmNewWorkPiece.appendHR", "checkBoxName", "H" + run, "checkBoxName", "G" + run);
        assertTrue(page("FrmNewWorkPiece.deleteBodyHR", "it", "2").contains("删除成功"));
        assertEquals("H" + run, row("select group_concat(HCode_) as c from workpiecehr where TBNo_=?", tbNo).getString("c"));
        page("FrmNewWorkPiece.saveHR", "data", "{\"body\":[{\"It_\":1,\"HCode_\":\"H" + run
                + "\",\"WorkHour_\":8,\"Coefficient_\":1}]}");
        // Saving at 0.2 again before making the document final gives the batch update at 272 a
        // price to change.
        save(0.2);
        assertTrue(page("FrmNewWorkPiece.modify?tbNo=" + tbNo, "status", "1").contains("员工计件生效成功"));

        assertTrue(export(page("FrmNewWorkPiece.hrDetail", "submit", "search"), "exportHR").contains("李" + run));
        assertTrue(export(page("FrmNewWorkPiece.detailByHCode?hCode=H" + run), "exportHRDetail").contains(tbNo));
        String lines = page("FrmNewWorkPiece.wpDetail", "submit", "search");
        assertTrue(export(lines, "wpDetailExport").contains("装配" + run));
        // The wpDetail page carries a batchUpdateOriUP link for the lines it lists. Following it
        // must bring the 0.2 saved at 263 back to the step wage of 0.5.
        var batch = java.util.regex.Pattern.compile("FrmNewWorkPiece\\.batchUpdateOriUP\\?[^\"]+").matcher(lines);
        assertTrue(batch.find(), lines);
        assertTrue(page(batch.group().replace("&amp;", "&")).contains("更新工价完成"));
        assertEquals(0.5, price(tbNo), "the listed lines take the wage of their step again");
    }
}
