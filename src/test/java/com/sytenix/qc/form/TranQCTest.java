/*
 * Drives the inspection-registration screens over HTTP and checks their messages against the head
 * and line tables (qc_check_registerh, qc_check_registerb) and the detail, total, queue and stock
 * tables they feed. newRecord creates a record at whichever form address it is given, through step
 * 1, the product selection and appendHead, and reads the QC number from where appendHead lands.
 * save posts raw JSON to that form's saveData. appendValue, saveValue, deleteBody, selectLotNum
 * and createAH name no record, so a test opens the record or line first and depends on that order.
 * Rows that appear after a page returns, such as those written by queues, are read with await
 * rather than rows.
 */
package com.sytenix.qc.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlDatabase;

/** The inspection records (FrmTranQC's screens at the URLs of its four kinds), their queues and prints. */
class TranQCTest extends QCFixture {

    /** A new inspection of the part of the form's kind (appendStep1, product selection, appendHead): its number. */
    static String newRecord(String form) throws Exception {
        page(form + ".appendStep1?tb=AB");
        // Only the link to this form's appendHead for the fixture's part is followed, so a null
        // means the part is not listed.
        String part = find(page("SelectProduct_byPage", "searchText", PART),
                "href='(" + form + "\\.appendHead\\?partCode=" + PART + ")'");
        assertNotNull(part, "own part listed on the product selection");
        String url = landing(part);
        // The record number, QC followed by digits, is taken from the tbNo parameter of the
        // address that landing returns.
        String tbNo = find(url, "tbNo=(QC\\d+)");
        assertNotNull(tbNo, url);
        return tbNo;
    }

    /**
     * json is posted unchanged as the data field, so the caller builds the whole head and body.
     */
    static String save(String form, String json) throws Exception {
        return page(form + ".saveData", "data", json);
    }

    @Test
    void recordIsAddedFromTheStandardEditedCopiedAndListed() throws Exception {
        String tbNo = newRecord("FrmInStockTranQC");
        String modify = page("FrmInStockTranQC.modify?tbNo=" + tbNo);
        // The lines come from the part's standard: both items named with RUN must appear. The
        // limits show as nominal±tolerance followed by the range, so 10±0.5 gives 9.5 to 10.5.
        assertTrue(modify.contains("长度" + RUN) && modify.contains("外观" + RUN), modify);
        assertTrue(modify.contains("10±0.5（9.5 - 10.5）"), modify);

        String saved = save("FrmInStockTranQC", "{\"head\":{\"tb_no_\":\"" + tbNo
                + "\",\"check_num_\":13,\"pass_num_\":9,"
                + "\"fail_num_\":1,\"remark_\":\"首检\"},\"body\":[{\"it_\":1,\"avg_value_\":10.2,\"remark_\":\"r1\"}]}");
        assertTrue(saved.contains("保存成功"), saved);
        modify = page("FrmInStockTranQC.modify?tbNo=" + tbNo);
        assertTrue(modify.contains("合格"), modify);
        assertEquals(9.0, rows("select pass_num_ from qc_check_registerh where tb_no_=?",
                tbNo).get(0).getDouble("pass_num_"));

        assertTrue(page("FrmInStockTranQC.deleteBody", "it", "1").contains("删除成功"));
        assertEquals(1, rows("select it_ from qc_check_registerb where tb_no_=?", tbNo).size());
        String reset = page("FrmInStockTranQC.resetCheckCode?tbNo=" + tbNo + "&standardNo=" + STANDARD);
        assertEquals("重置成功！", message(reset), reset);
        assertEquals(2, rows("select it_ from qc_check_registerb where tb_no_=?", tbNo).size());

        // copy makes a second head with the same part and 13 checked. The count of two therefore
        // relies on no other record of PART saving 13 checked.
        String list = page("FrmInStockTranQC.copy?tbNo=" + tbNo);
        assertEquals("复制成功", message(list), list);
        assertEquals(2, rows("select tb_no_ from qc_check_registerh where part_code_=? and check_num_=13",
                PART).size());
        list = page("FrmInStockTranQC", "submit", "search", "part_code_", PART);
        assertTrue(list.contains(tbNo), list);
        // Both grid-settings pages must open with their customize title.
        assertTrue(page("FrmInStockTranQC.setCustomGrid").contains("表格自定义"));
        assertTrue(page("FrmInStockTranQC.setModifyCustomGrid").contains("表格自定义"));
        // The answer to upload is the file list, which must show the file name and its delete
        // link.
        String files = upload("FrmInStockTranQC.upload", tbNo, "qc.txt", "检验照片");
        assertTrue(files.contains("qc.txt") && files.contains("FrmInStockTranQC.deleteFile"), files);
    }

    @Test
    void valuesAreAddedAveragedAndDeleted() throws Exception {
        String tbNo = newRecord("FrmInStockTranQC");
        page("FrmInStockTranQC.modifyValue?tbNo=" + tbNo + "&it=1");
        page("FrmInStockTranQC.appendValue", "value", "10.4");
        page("FrmInStockTranQC.appendValue", "value", "9.8");
        // saveValue overwrites value 1 (10.4) with 10.0 and a remark, and the head's pass_num_
        // lands on the line. The average becomes (10.0 + 9.8) / 2 = 9.9.
        String saved = page("FrmInStockTranQC.saveValue", "data",
                "{\"head\":{\"pass_num_\":8},\"body\":[{\"it\":1,\"value\":\"10.0\",\"remark\":\"复测\"}]}");
        assertTrue(saved.contains("修改成功"), saved);
        DataRow line = rows("select * from qc_check_registerb where tb_no_=? and it_=1", tbNo).get(0);
        assertEquals(9.9, line.getDouble("avg_value_"), 0.001);
        assertEquals(8.0, line.getDouble("pass_num_"));
        // value_ holds the values with their remarks, so the remark text must appear in it.
        assertTrue(line.getString("value_").contains("复测"), line.getString("value_"));
        // Reopening without a record number shows the stored values of the same line.
        String values = page("FrmInStockTranQC.modifyValue");
        assertTrue(values.contains("value=\"10.0\"") && values.contains("value=\"9.8\""), values);

        // Deleting value 1 leaves only 9.8, which becomes the line's average.
        assertTrue(page("FrmInStockTranQC.deleteValue", "it", "1").contains("删除成功"));
        line = rows("select * from qc_check_registerb where tb_no_=? and it_=1", tbNo).get(0);
        assertEquals(9.8, line.getDouble("avg_value_"), 0.001);
    }

    @Test
    void confirmFeedsTheDetailQueueAndUndoClearsIt() throws Exception {
        String tbNo = newRecord("FrmInStockTranQC");
        // Confirms with no rejects, 5 checked and 5 passed.
        save("FrmInStockTranQC", "{\"head\":{\"tb_no_\":\"" + tbNo
                + "\",\"reject_\":0,\"check_num_\":5,\"pass_num_\":5},"
                + "\"body\":[{\"it_\":1,\"avg_value_\":10.1}]}");
        String done = page("FrmInStockTranQC.modify?tbNo=" + tbNo, "status", "1");
        assertEquals("单据生效成功！", message(done), done);
        // The detail rows appear after the confirm returns: one per standard line, two here, each
        // tagged with the fixture's category.
        List<DataRow> detail = await("select * from qc_check_detail where tb_no_=? order by it_", tbNo);
        assertEquals(2, detail.size());
        assertEquals(CATEGORY, detail.get(0).getString("category_code_"));
        // the detail queue taking the record again (a message handed over twice) keeps one detail per line
        long uid = MysqlDatabase.insert("insert into s_queue_message (queue_,corp_no_,user_code_,user_name_,data_,"
                + "step_,sleep_,status_,create_time_) values ('QueueQCCheckDetail',?,?,'admin',?,0,0,0,now())",
                List.of(CORP, USER, "{\"date\":\"" + LocalDate.now() + "\",\"tbNo\":\"" + tbNo + "\",\"status\":1}"));
        assertFalse(await("select * from s_queue_message where id_=? and status_=2", uid).isEmpty());
        assertEquals(2, rows("select * from qc_check_detail where tb_no_=?", tbNo).size());

        // Undo posts status 0. The detail rows go away only later, so the loop polls up to 100
        // times at 100 ms, about 10 s, before the final check.
        String undone = page("FrmInStockTranQC.modify?tbNo=" + tbNo, "status", "0");
        assertEquals("单据撤销成功！", message(undone), undone);
        for (int i = 0; i < 100 && !rows("select * from qc_check_detail where tb_no_=?", tbNo).isEmpty(); i++)
            Thread.sleep(100);
        assertTrue(rows("select * from qc_check_detail where tb_no_=?", tbNo).isEmpty());
    }

    @Test
    void undoInALaterMonthTakesTheCountsOffTheMonthsNewTotal() throws Exception {
        // a record of the lot part, which no other case confirms, so its total rows are this case's
        page("FrmInStockTranQC.appendStep1?tb=AB");
        // appendHead is opened directly with LOT_PART, skipping the product selection, once step 1
        // is open.
        String tbNo = find(landing("FrmInStockTranQC.appendHead?partCode=" + LOT_PART), "tbNo=(QC\\d+)");
        // Saves 6 checked, 5 passed and 1 failed, so after the confirm this month's total for the
        // part holds good_num_ 5.
        save("FrmInStockTranQC", "{\"head\":{\"tb_no_\":\"" + tbNo + "\",\"reject_\":0,\"check_num_\":6,"
                + "\"pass_num_\":5,\"fail_num_\":1},\"body\":[{\"it_\":1,\"avg_value_\":10.1}]}");
        assertEquals("单据生效成功！", message(page("FrmInStockTranQC.modify?tbNo=" + tbNo, "status", "1")));
        DateTimeFormatter yyyyMM = DateTimeFormatter.ofPattern("yyyyMM");
        // ym is the current month as yyyyMM. Together with the part, it keys the qc_check_total
        // rows read here.
        String ym = LocalDate.now().format(yyyyMM), total = "select * from qc_check_total where part_code_=? and ym_=?";
        assertEquals(5.0, await(total, LOT_PART, ym).get(0).getDouble("good_num_"));
        // as if confirmed last month: this month has no total row of the part when the record is undone
        sql("update qc_check_total set ym_=? where part_code_=? and ym_=?", LocalDate.now().minusMonths(1).format(yyyyMM),
                LOT_PART, ym);
        // The undo counts against the current month, where no row is left after the move. The new
        // row must hold 0 − 5 = −5 good and 0 − 1 = −1 defective.
        assertEquals("单据撤销成功！", message(page("FrmInStockTranQC.modify?tbNo=" + tbNo, "status", "0")));
        List<DataRow> undone = await(total, LOT_PART, ym);
        assertEquals(-5.0, undone.get(0).getDouble("good_num_"), undone.toString());
        assertEquals(-1.0, undone.get(0).getDouble("defect_num_"), undone.toString());
    }

    @Test
    void confirmAndVoidKeepTheirRules() throws Exception {
        String tbNo = newRecord("FrmInStockTranQC");
        // A reject_ of 1 with 3 failures and no reason_code_ must block the confirm with a message
        // asking for the reason.
        save("FrmInStockTranQC", "{\"head\":{\"tb_no_\":\"" + tbNo + "\",\"reject_\":1,\"fail_num_\":3},\"body\":[]}");
        String refused = page("FrmInStockTranQC.modify?tbNo=" + tbNo, "status", "1");
        assertTrue(message(refused).contains("不良品需要填写不良原因"), refused);

        // Adding the reason must let the same record be confirmed.
        save("FrmInStockTranQC", "{\"head\":{\"tb_no_\":\"" + tbNo + "\",\"reason_code_\":\"" + REASON
                + "\"},\"body\":[]}");
        assertEquals("单据生效成功！", message(page("FrmInStockTranQC.modify?tbNo=" + tbNo, "status", "1")));
        // Posting status -1 voids, and a confirmed record must refuse it with a message.
        String voided = page("FrmInStockTranQC.modify?tbNo=" + tbNo, "status", "-1");
        assertTrue(message(voided).contains("您不可以直接作废已生效的单据"), voided);

        // A part code with X appended matches no product, so appendHead answers with a message
        // instead of a record.
        String none = page("FrmInStockTranQC.appendHead?partCode=" + LOT_PART + "X");
        assertTrue(message(none).contains("的商品请确认"), none);
    }

    @Test
    void stockSubmissionQueuesRecordsThatUpdateTheReceipt() throws Exception {
        // Submitting receipt AB must make one inspection record later, with the receipt as its
        // source, 20 checked and the receipt's supplier.
        page("TFrmTranAA.submission?tbNo=" + AB);
        List<DataRow> made = await("select * from qc_check_registerh where src_no_=?", AB);
        assertEquals(1, made.size());
        assertEquals(20.0, made.get(0).getDouble("check_num_"));
        assertEquals(SUP, made.get(0).getString("sup_code_"));
        String tbNo = made.get(0).getString("tb_no_");
        assertTrue(page("FrmInStockTranQC", "submit", "search", "src_no_", AB).contains(tbNo));

        // 17 passed plus 3 failed equals the 20 checked. With reject_ 2 and a reason, the confirm
        // must leave a receipt line whose QCRetNum_ is 3.
        save("FrmInStockTranQC", "{\"head\":{\"tb_no_\":\"" + tbNo + "\",\"reject_\":2,\"reason_code_\":\"" + REASON
                + "\",\"pass_num_\":17,\"fail_num_\":3},\"body\":[]}");
        page("FrmInStockTranQC.modify?tbNo=" + tbNo, "status", "1");
        assertFalse(await("select * from trana2b where TBNo_=? and QCRetNum_=3", AB).isEmpty());

        // createAH takes 3 from WH to WH2 for the record opened last. The answer names the record
        // and links the new AH document, whose line must hold 3.
        String modify = page("FrmInStockTranQC.createAH?srcWHCode=" + WH + "&tarWHCode=" + WH2 + "&num=3");
        assertTrue(modify.contains(tbNo), modify);
        String ah = find(modify, "TFrmTranAH.modify\\?tbNo=(AH\\d+)");
        assertNotNull(ah, modify);
        assertEquals(3.0, rows("select Num_ from TranC2B where TBNo_=?", ah).get(0).getDouble("Num_"));
    }

    @Test
    void lotsOfARecordAreListedAndTransferred() throws Exception {
        // The record for the lot receipt is created after submission, so it is read with await.
        page("TFrmTranAA.submission?tbNo=" + AB_LOT);
        String tbNo = await("select tb_no_ from qc_check_registerh where src_no_=?", AB_LOT).get(0).getString("tb_no_");
        // Opening the record first lets selectLotNum, which names no record, work on it.
        page("FrmInStockTranQC.modify?tbNo=" + tbNo);
        assertTrue(page("FrmInStockTranQC.searchLotNo?tbNo=" + tbNo).contains("LOT" + RUN));
        assertTrue(page("FrmInStockTranQC.selectLotNum?tarWHCode=" + WH2).contains("LOT" + RUN));
        // The wide date range keeps the lot's date inside the search on any run day.
        String lots = page("FrmInStockTranQC.appendLotNo", "submit", "search", "LotNo_", "LOT" + RUN,
                "startDate_", "2000-01-01", "endDate_", "2099-12-31");
        assertTrue(lots.contains("LOT" + RUN), lots);
        // Step 1 is opened again so that the chosen step 2 link creates a new record.
        page("FrmInStockTranQC.appendStep1?tb=AB");
        String chosen = find(lots, "href=\"(FrmInStockTranQC\\.appendStep2\\?[^\"]*LOT" + RUN + "[^\"]*)\"");
        assertNotNull(chosen, lots);
        // Links in the page escape & as &amp;, which is undone before following. The lot record
        // must take the lot's part and a lot_num_ of 30.
        String lotRecord = find(landing(chosen.replace("&amp;", "&")), "tbNo=(QC\\d+)");
        DataRow lotHead = rows("select * from qc_check_registerh where tb_no_=?", lotRecord).get(0);
        assertEquals(LOT_PART, lotHead.getString("part_code_"));
        assertEquals(30.0, lotHead.getDouble("lot_num_"));
        assertTrue(page("FrmInStockTranQC.modify?tbNo=" + lotRecord).contains("LOT" + RUN));

        // Posts one transfer line for 5 of the lot from WH. The AH line made must be LOT_PART with
        // 5.
        String made = page("FrmInStockTranQC.createAHByLotNo", "data",
                "{\"body\":[{\"LotNo_\":\"LOT" + RUN + "\",\"CWCode_\":\"" + WH + "\",\"Num\":5}]}");
        String ah = find(made, "tbNo=(AH\\d+)");
        assertNotNull(ah, made);
        DataRow line = rows("select * from TranC2B where TBNo_=?", ah).get(0);
        assertEquals(LOT_PART, line.getString("PartCode_"));
        assertEquals(5.0, line.getDouble("Num_"));
    }

    @Test
    void printSendsTheRecordToThePrintService() throws Exception {
        String tbNo = newRecord("FrmInStockTranQC");
        // Status 0 plus the print and export class names sends the record to printing. The message
        // must name the form title and the record number.
        String sent = page("FrmInStockTranQC.sendPrint?tbNo=" + tbNo
                + "&status=0&printClassName=TRptTranQC&class=TExportTranQC");
        assertTrue(message(sent).contains("检验登记单 " + tbNo), sent);
        // The uid from the download link serves the PDF from this server, and printed gets the
        // same uid. Both PDFs must hold the number, and the second must also hold the part and
        // title.
        String uid = find(sent, "FrmSendPrint.download\\?uid=(\\d+)");
        assertTrue(pdfText(bytes("FrmSendPrint.download?uid=" + uid).body()).contains(tbNo));
        String pdf = pdfText(printed(uid));
        assertTrue(pdf.contains(tbNo) && pdf.contains(PART) && pdf.contains("检验登记单"), pdf);
    }

    @Test
    void eachKindWorksAtItsOwnAddress() throws Exception {
        // Each row gives the form address, the type_ the new record must store, and the word in
        // its list title. FrmInStockTranQC is covered by the tests above.
        String[][] kinds = { { "FrmWorkTranQC", "0", "派工" }, { "FrmOutStockTranQC", "2", "出库" },
                { "FrmStockTranQC", "3", "完工" } };
        for (String[] kind : kinds) {
            assertTrue(page(kind[0]).contains(kind[2] + "检验登记表"), kind[0]);
            String tbNo = newRecord(kind[0]);
            assertEquals(kind[1], rows("select type_ from qc_check_registerh where tb_no_=?",
                    tbNo).get(0).getString("type_"));
            // The modify page of each form must show the edit title.
            assertTrue(page(kind[0] + ".modify?tbNo=" + tbNo).contains("修改检验登记表"));
        }
    }
}
