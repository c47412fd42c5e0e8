/*
 * Tests more ways to create piece work records and the actions of their list, over the order,
 * dispatch WK{run} and process that WorkReportData sets up. Records come from a chosen dispatch,
 * from a repair detail, from scans with default workers, and from an Excel import whose columns
 * name steps; wages are rechecked against an approved step quote. List tests copy records to other
 * workers, move their date and delete them, where an audited record blocks the deletion. Options
 * written for the session's user are removed after each test.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.WorkReportData.CORP;
import static com.sytenix.make.forms.WorkReportData.row;
import static com.sytenix.make.forms.WorkReportData.rows;
import static com.sytenix.make.forms.WorkReportData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

/** Piece work (FrmWorkPiece) from dispatches, rework, scans and imports, and the actions of its list. */
class WorkPieceMoreTest extends DispatcherTest {
    /**
     * The suffix keeps this class's codes apart from other runs and matches the codes
     * WorkReportData inserts.
     */
    private final String run = WorkReportData.run();

    /** The order and dispatch WK{run} (10 pieces) of WorkReportData; workers H{run} and I{run}; step ST{run} at 0.5. */
    @BeforeEach
    void workers() {
        WorkReportData.order(run);
        // Both workers belong to department D{run}.
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_) values (?,?,?,?),(?,?,?,?)", CORP, "H" + run, "张" + run,
                "D" + run, CORP, "I" + run, "李" + run, "D" + run);
        // Piecework_ 1 marks the step as paid by piece at 0.5 each.
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_,StepWage_,Piecework_) values (?,?,?,?,0.5,1)",
                CORP, "ST" + run, "装配" + run, "PC" + run);
    }

    /** The options set below would steer the lists of other tests. */
    @AfterEach
    void options() {
        sql("delete from user_options where CorpNo_=? and UserCode_='10010001' and Code_ in ('BomStaffCode','BAOPDefaultProcCode')", CORP);
    }

    /** Sets the option of the session's user (as the user's preferences keep it). */
    private static void userOption(String code, String value) {
        // Deleting first keeps a single row per code when an option is set twice.
        sql("delete from user_options where CorpNo_=? and UserCode_='10010001' and Code_=?", CORP, code);
        sql("insert into user_options (CorpNo_,UserCode_,Code_,Value_) values (?,'10010001',?,?)", CORP, code, value);
    }

    /** Worker H{run} scans num pieces of the dispatch; the UID_ of the piece work. */
    private int scanned(int num) throws Exception {
        assertTrue(page("FrmWorkPiece.scanQrcodeAppend", "tbno", "WK" + run, "hCode", "H" + run, "procCode", "PC" + run,
                "stepCode", "ST" + run, "num", "" + num).contains("商品计件记录生成成功"));
        // The records are stored under the order number OD{run}; the highest UID_ is taken as the
        // record just made.
        return row("select max(UID_) as UID_ from workpiece where CorpNo_=? and TBNo_=?", CORP, "OD" + run).getInt("UID_");
    }

    @Test
    void dispatchesAndReworkAreCountedForTheWorker() throws Exception {
        page("FrmWorkPiece.appendStep1");
        page("FrmWorkPiece.appendStep2?workerCode=H" + run);
        // with step quotation grades the third step picks a dispatch
        sql("insert into corp_options (CorpNo_,Code_,Value_) values (?,'StepQuotationGrade','on')", CORP);
        try {
            assertTrue(page("FrmWorkPiece.appendStep3?procCode=PC" + run + "&stepCode=ST" + run).contains("第3步：选择派工单"));
        } finally {
            sql("delete from corp_options where CorpNo_=? and Code_='StepQuotationGrade'", CORP);
        }
        // The search by part code finds the dispatch, whose check box value is its number.
        String dispatches = page("FrmWorkPiece.selectWK", "submit", "search", "SearchText_", "P" + run);
        assertTrue(dispatches.contains("value=\"WK" + run + "\""), dispatches);
        assertTrue(page("FrmWorkPiece.appendWK", "checkBoxName", "WK" + run).contains("商品计件记录已生成"));
        DataRow piece = row("select * from workpiece where CorpNo_=? and WKNo_=?", CORP, "WK" + run);
        assertEquals("H" + run, piece.getString("HCode_"));
        // The whole dispatch of 10 pieces is counted, and 10 at 0.5 gives an amount of 5.
        assertEquals(10, piece.getDouble("Num_"));
        assertEquals(5, piece.getDouble("Amount_"));

        // A repair of 2 pieces with a detail line at 1.5 each, amount 3, operated by the second
        // worker.
        sql("insert into t_repair_information (corp_no_,re_no_,tb_date_,part_code_,num_,status_) values (?,?,curdate(),?,2,1)",
                CORP, "RE" + run, "P" + run);
        sql("insert into t_process_details (corp_no_,re_no_,it_,part_name_,work_code_,work_name_,operator_,num_,ori_up_,"
                + "amount_,remark_,final_) values (?,?,1,?,?,?,?,2,1.5,3,?,1)", CORP, "RE" + run, "齿轮" + run, "ST" + run,
                "装配" + run, "I" + run, "返修" + run);
        String rework = page("FrmWorkPiece.selectRepair", "submit", "search", "search_text_", "RE" + run, "show_", "on");
        assertTrue(rework.contains("value=\"RE" + run + "`1\""), rework);
        assertTrue(page("FrmWorkPiece.appendWK", "checkBoxName", "RE" + run + "`1").contains("商品计件记录已生成"));
        // The record takes its worker from the repair line's operator, its process from the step's
        // process and its amount of 3 from the detail.
        DataRow repaired = row("select * from workpiece where CorpNo_=? and TBNo_=?", CORP, "RE" + run);
        assertEquals("I" + run, repaired.getString("HCode_"));
        assertEquals("PC" + run, repaired.getString("ProcCode_"));
        assertEquals(3, repaired.getDouble("Amount_"));
        // counted rework is no longer offered
        assertFalse(page("FrmWorkPiece.selectRepair", "submit", "search", "search_text_", "RE" + run, "show_", "on")
                .contains("value=\"RE" + run + "`1\""));
    }

    @Test
    void aPartWithoutOrderIsOfferedButNotCounted() throws Exception {
        page("FrmWorkPiece.appendStep2?workerCode=H" + run);
        page("FrmWorkPiece.appendStep3?procCode=PC" + run + "&stepCode=ST" + run);
        page("FrmWorkPiece.selectMK");
        // A part in stock with no order is offered with an empty order number and line, hence the
        // two leading backquotes.
        String stock = page("FrmWorkPiece.selectMK2", "submit", "search", "SearchText_", "P" + run);
        assertTrue(stock.contains("value=\"``P" + run + "\"") && stock.contains("冲压" + run), stock);
        // only one company counts parts without an order
        assertTrue(page("FrmWorkPiece.append", "checkBoxName", "``P" + run).contains("订单单号不允许为空"));
    }

    @Test
    void aScannedDispatchIsCountedForTheDefaultWorkers() throws Exception {
        userOption("BomStaffCode", "H" + run + ",I" + run);
        userOption("BAOPDefaultProcCode", "PC" + run);
        // The answer is JSON read into a DataSet, and its head carries the defaults.
        DataRow info = new DataSet().setJson(page("FrmWorkPiece.getDefaultInfo", "tbno", "WK" + run)).head();
        // Names follow the order of the codes in the BomStaffCode option.
        assertEquals("张" + run + ",李" + run, info.getString("staffName"));
        assertEquals(10, info.getDouble("Num"));
        // staffCode holds both default workers, so one scan makes one record for each.
        assertTrue(page("FrmWorkPiece.scanQrcodeAppend", "tbno", "WK" + run, "hCode", info.getString("staffCode"),
                "procCode", info.getString("procCode"), "stepCode", "ST" + run, "num", "4").contains("商品计件记录生成成功"));
        var counted = rows("select HCode_,Num_,Amount_ from workpiece where CorpNo_=? and TBNo_=? order by HCode_", CORP,
                "OD" + run);
        assertEquals("[H" + run + ", I" + run + "]", counted.stream().map(r -> r.getString("HCode_")).toList().toString());
        // Records are sorted by worker code, so the second is I{run}: 4 pieces at 0.5 give 2.
        assertEquals(2, counted.get(1).getDouble("Amount_"));
        // each worker may count at most the 10 of the order line
        assertTrue(page("FrmWorkPiece.scanQrcodeAppend", "tbno", "WK" + run, "hCode", "H" + run, "procCode", "PC" + run,
                "stepCode", "ST" + run, "num", "7").contains("计件数量不允许大于派工数量！"));
    }

    @Test
    void wagesFollowTheApprovedStepQuote() throws Exception {
        // Three pieces at the step wage of 0.5.
        int uid = scanned(3);
        // A confirmed, final quote of 0.8 for the part on the step, which getStepWage then returns
        // in place of 0.5.
        sql("insert into stepdeputeh (CorpNo_,TB_,TBNo_,TBDate_,StepCode_,Status_,Final_,UpdateDate_)"
                + " values (?,'SQ',?,now(),?,1,1,now())", CORP, "SQ" + run, "ST" + run);
        sql("insert into stepdeputeb (CorpNo_,TBNo_,It_,PartCode_,OriUP_,Final_) values (?,?,1,?,0.8,1)", CORP,
                "SQ" + run, "P" + run);
        assertEquals("0.8", page("FrmWorkPiece.getStepWage", "partCode", "P" + run, "stepCode", "ST" + run, "rate1", "",
                "num", "3"));
        String list = page("FrmWorkPiece", "submit", "search", "SearchText_", "P" + run);
        // The list's update link is HTML, so its parameters are separated by &amp;; the regex
        // takes service and export key and resends them with a plain &.
        Matcher link = Pattern.compile("FrmWorkPiece\\.updateWage\\?service=([^&]+)&amp;exportKey=(\\w+)").matcher(list);
        assertTrue(link.find(), list);
        assertTrue(page("FrmWorkPiece.updateWage?service=" + link.group(1) + "&exportKey=" + link.group(2))
                .contains("更新工价完成！"));
        DataRow piece = row("select StepWage_,Amount_ from workpiece where UID_=?", uid);
        assertEquals(0.8, piece.getDouble("StepWage_"));
        // Updated wage 0.8 times 3 pieces gives 2.4.
        assertEquals(2.4, piece.getDouble("Amount_"));
    }

    @Test
    void listedPieceWorkIsCopiedRedatedAndDeleted() throws Exception {
        int uid = scanned(3);
        // The target workers are joined by backquotes; empty process and step keep those of the
        // source, and the copies start at 0 pieces.
        assertTrue(page("FrmWorkPiece.copyWorkPiece", "checkBoxName", "" + uid, "workerCode", "I" + run + "`H" + run,
                "procCode", "", "stepCode", "").contains("复制成功"));
        var copies = rows("select UID_,StepCode_,Num_ from workpiece where CorpNo_=? and TBNo_=? and UID_<>?", CORP,
                "OD" + run, uid);
        assertEquals(2, copies.size());
        assertEquals("ST" + run, copies.get(0).getString("StepCode_"));
        assertEquals(0, copies.get(0).getDouble("Num_"));
        // Naming the same worker twice is refused.
        assertTrue(page("FrmWorkPiece.copyWorkPiece", "checkBoxName", "" + uid, "workerCode", "I" + run + "`I" + run,
                "procCode", "", "stepCode", "").contains("存在重复的员工"));

        String first = copies.get(0).getString("UID_"), second = copies.get(1).getString("UID_");
        String day = LocalDate.now().minusDays(3).toString();
        assertTrue(page("FrmWorkPiece.modifyDateList", "checkBoxName", first, "checkBoxName", second, "workDate", day)
                .contains("更新成功"));
        // getFastDate().getDate() gives the yyyy-MM-dd text that LocalDate.toString produces.
        assertEquals(day, row("select WorkDate_ from workpiece where UID_=?", first).getFastDate("WorkDate_").getDate());

        // an audited record in the selection keeps every record
        page("FrmWorkPiece.audit", "checkBoxName", "" + uid);
        // Nothing is deleted, so the original and both copies remain.
        assertTrue(page("FrmWorkPiece.deleteList", "checkBoxName", first, "checkBoxName", "" + uid)
                .contains("不允许删除已审核的记录"));
        assertEquals(3, rows("select UID_ from workpiece where CorpNo_=? and TBNo_=?", CORP, "OD" + run).size());
        assertTrue(page("FrmWorkPiece.deleteList", "checkBoxName", first, "checkBoxName", second).contains("删除成功！"));
        // Only the audited original remains.
        assertEquals(1, rows("select UID_ from workpiece where CorpNo_=? and TBNo_=?", CORP, "OD" + run).size());
    }

    @Test
    void dispatchPieceWorkIsImportedByStepColumns() throws Exception {
        userOption("BAOPDefaultProcCode", "PC" + run);
        // The template is read as tab-separated text; after the fixed columns each step of the
        // process gets a column titled with its name.
        String template = WorkReportData.excelText(send("TMake").uri(), "FrmWorkPiece.importWorkPiece?exportTemplate=true");
        assertTrue(template.startsWith("派工单号\t计件数量\t报废数量\t工价\t数量\t制程代码\t装配" + run + "\t"), template);
        String[] titles = template.split("\n")[0].split("\t");
        // The worker code goes in the step's column; empty wage and quantity leave the record with
        // 5 pieces, 1 scrap and the step's own wage of 0.5.
        String done = WorkReportData.upload(send("TMake").uri(), "FrmWorkPiece.importWorkPiece?importFile=true", "p.xls",
                WorkReportData.xls(titles, new String[] { "WK" + run, "5", "1", "", "", "PC" + run, "I" + run }));
        assertTrue(done.contains("第1行导入成功！"), done);
        DataRow piece = row("select * from workpiece where CorpNo_=? and WKNo_=?", CORP, "WK" + run);
        assertEquals("I" + run, piece.getString("HCode_"));
        assertEquals(5, piece.getDouble("Num_"));
        assertEquals(1, piece.getDouble("SrcapNum_"));
        assertEquals(0.5, piece.getDouble("StepWage_"));

        String failed = WorkReportData.upload(send("TMake").uri(), "FrmWorkPiece.importWorkPiece?importFile=true", "p.xls",
                WorkReportData.xls(titles, new String[] { "WX" + run, "5", "", "", "", "PC" + run, "I" + run }));
        // An unknown dispatch number fails the row and names the number in the reason.
        assertTrue(failed.contains("第1行导入失败，失败原因：查询不到该派工单号WX" + run), failed);
    }
}
