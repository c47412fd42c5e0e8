/*
 * Drives the non-conforming part document through inspection import, signing, refusal and undo,
 * using HTTP pages and SQL checks. Each test first makes its own failed, confirmed inspection
 * through failedInspection. The BH number is read from the address the add page redirects to. USER
 * signs, being the only BH signer the fixture registers. Links are checked in the tables: an
 * inspection's do_no_ points at the BH, and a BH line's do_no_ points at the receipt it creates.
 */
package com.sytenix.qc.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** Non-conforming part handling (FrmTranBH): from confirmed inspections, signed through WorkFlowBH, printed. */
class TranBHTest extends QCFixture {

    /** A confirmed in-stock inspection of the part with 4 failed, from a stock submission of its own receipt. */
    static String failedInspection() throws Exception {
        // nanoTime modulo 10^8 gives each call its own receipt number, so inspections from earlier
        // calls are not picked up.
        String ab = "ABH" + System.nanoTime() % 100000000L;
        sql("insert into trana2h (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,WHCode_,Status_,Final_) values "
                + "(?,'AB',?,now(),?,?,1,1)",
                CORP, ab, SUP, WH);
        sql("insert into trana2b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,CWCode_,QCType_) values "
                + "(?,?,1,?,'检验件','10mm','PCS',12,?,1)", CORP, ab, PART, WH);
        // Submitting the receipt leads to an inspection record in the background, found through
        // src_no_. get(0) fails if none appears within the 30 s that await allows.
        page("TFrmTranAA.submission?tbNo=" + ab);
        String qc = await("select tb_no_ from qc_check_registerh where src_no_=?", ab).get(0).getString("tb_no_");
        page("FrmInStockTranQC.saveData", "data", "{\"head\":{\"tb_no_\":\"" + qc
                + "\",\"reject_\":1,\"reason_code_\":\"" + REASON + "\",\"pass_num_\":8,\"fail_num_\":4},\"body\":[]}");
        page("FrmInStockTranQC.modify?tbNo=" + qc, "status", "1");
        return qc;
    }

    @Test
    void documentImportsInspectionsIsSignedAndPrinted() throws Exception {
        String qc = failedInspection();
        HttpResponse<String> added = send("FrmTranBH.appendHead");
        // appendHead redirects to the new document, and its number (BH followed by digits) is read
        // from the final address.
        String bh = find(added.uri().toString(), "tbNo=(BH\\d+)");
        assertNotNull(bh);
        assertEquals("新增成功", message(added.body()));
        String choices = page("FrmTranBH.importQC", "submit", "search");
        // Each importable inspection is offered as a checkbox value.
        assertTrue(choices.contains("value='" + qc + "'"), choices);
        String imported = page("FrmTranBH.batchAppend", "checkBoxName", qc);
        assertEquals("批量导入成功", message(imported), imported);
        // Importing writes the BH number into the inspection's do_no_.
        assertEquals(bh, rows("select do_no_ from qc_check_registerh where tb_no_=?", qc).get(0).getString("do_no_"));
        assertTrue(page("FrmTranBH.modify?tbNo=" + bh).contains("由质检单 " + qc + " 导入"));

        String saved = page("FrmTranBH.saveData", "data", "{\"head\":{\"tb_no_\":\"" + bh + "\",\"tb_date_\":\""
                + LocalDate.now() + "\",\"remark_\":\"退供应商\"},"
                + "\"body\":[{\"it_\":1,\"suggestion_\":\"退货\",\"remark_\":\"批退\"}]}");
        assertTrue(saved.contains("保存成功"), saved);
        // the attachment link of the document opens its files, where one is added
        assertTrue(page("FrmTranBH.modify?tbNo=" + bh).contains("FrmTranBH.uploadFile?tbNo=" + bh));
        String files = upload("FrmTranBH.upload", bh, "bh.txt", "不良照片");
        // After the upload, the files page shows a delete link carrying the new file's id.
        assertNotNull(find(files, "FrmTranBH.deleteFile\\?tbNo=" + bh + "&amp;fileId=(\\w+)"), files);

        String pdf = pdfText(bytes("FrmTranBH.exportPdf_STD_BH24_A4_01?tbNo=" + bh).body());
        assertTrue(pdf.contains("不合格品处理单") && pdf.contains(bh) && pdf.contains("退货"), pdf);
        // sendPrint answers with a download link whose uid keys the PDF stored in print_queue.
        String sent = page("FrmTranBH.sendPrint?tbNo=" + bh + "&printClassName=TRptTranBH&type=TranBH");
        String uid = find(sent, "FrmSendPrint.download\\?uid=(\\d+)");
        assertTrue(pdfText(printed(uid)).contains(bh), sent);

        // Status 1 sends the document to signing, and the page then offers the flowIt field.
        String signing = page("FrmTranBH.modify?tbNo=" + bh, "status", "1");
        assertEquals("单据送签成功！", message(signing), signing);
        assertTrue(signing.contains("name=\"flowIt\""), signing);
        // Filtering on status_ 2 lists documents under signing.
        String list = page("FrmTranBH", "submit", "search", "status_", "2");
        assertTrue(list.contains(bh), list);
        // USER approves step 1, the only seeded step. The header then becomes 1, and a result
        // message mentioning bh is stored.
        page("FrmTranBH.check", "flowTBNo", bh, "flowIt", "1", "isAgree", "1", "flowRemark", "同意");
        assertEquals(1, rows("select status_ from t_unqualified_part_h where tb_no_=?", bh).get(0).getInt("status_"));
        assertTrue(rows("select * from s_message where Subject_=? and Content_ like ?", "不合格品处理单审核结果通知",
                "%" + bh + "%").size() > 0);
    }

    @Test
    void refusalNeedsARemarkAndHandsTheDocumentBack() throws Exception {
        String qc = failedInspection();
        String bh = find(landing("FrmTranBH.appendHead"), "tbNo=(BH\\d+)");
        page("FrmTranBH.modify?tbNo=" + bh);
        page("FrmTranBH.batchAppend", "checkBoxName", qc);
        String wrong = page("FrmTranBH.saveData", "data", "{\"head\":{\"tb_no_\":\"" + bh + "\",\"tb_date_\":\""
                + LocalDate.now() + "\"},"
                + "\"body\":[{\"it_\":1,\"suggestion_\":\"报废\"}]}");
        // Saving with this suggestion is rejected, and the message lists the accepted ones.
        assertTrue(wrong.contains("处理意见请输入退货、让步接收"), wrong);
        page("FrmTranBH.modify?tbNo=" + bh, "status", "1");

        // A refusal with an empty remark is rejected. With a remark, the header is back at status
        // 0.
        String noRemark = page("FrmTranBH.check", "flowTBNo", bh, "flowIt", "1", "isAgree", "0", "flowRemark", "");
        assertEquals("请输入拒签备注！", message(noRemark), noRemark);
        page("FrmTranBH.check", "flowTBNo", bh, "flowIt", "1", "isAgree", "0", "flowRemark", "数量不对");
        assertEquals(0, rows("select status_ from t_unqualified_part_h where tb_no_=?", bh).get(0).getInt("status_"));

        // deleteBody takes only the line number. Removing the line also clears do_no_ on the
        // inspection.
        assertTrue(page("FrmTranBH.deleteBody", "it", "1").contains("删除成功"));
        assertTrue(rows("select * from t_unqualified_part_b where tb_no_=?", bh).isEmpty());
        assertEquals(null, rows("select do_no_ from qc_check_registerh where tb_no_=?", qc).get(0).getValue("do_no_"));
    }

    @Test
    void concessionMakesADraftReceiptThatUndoingVoids() throws Exception {
        String qc = failedInspection();
        String bh = find(landing("FrmTranBH.appendHead"), "tbNo=(BH\\d+)");
        page("FrmTranBH.modify?tbNo=" + bh);
        page("FrmTranBH.batchAppend", "checkBoxName", qc);
        // A concession on 3 of the line's pieces.
        page("FrmTranBH.saveData", "data", "{\"head\":{\"tb_no_\":\"" + bh + "\",\"tb_date_\":\"" + LocalDate.now()
                + "\"},\"body\":[{\"it_\":1,\"num_\":3,\"suggestion_\":\"让步接收\"}]}");
        page("FrmTranBH.modify?tbNo=" + bh, "status", "1");
        page("FrmTranBH.check", "flowTBNo", bh, "flowIt", "1", "isAgree", "1", "flowRemark", "同意");
        assertEquals(1, rows("select status_ from t_unqualified_part_h where tb_no_=?", bh).get(0).getInt("status_"));
        // The approved line's do_no_ names a receipt created from it, with supplier SUP, status 0
        // and part PART. Its Num_ is 3, which concat renders with four decimals as 3.0000.
        String ab = rows("select do_no_ from t_unqualified_part_b where tb_no_=?", bh).get(0).getString("do_no_");
        assertEquals(SUP + ":0:" + PART + ":3.0000", rows("select concat(h.SupCode_,':',h.Status_,':',b.PartCode_,':',b.Num_) t"
                + " from trana2h h join trana2b b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_=? and h.TBNo_=?",
                CORP, ab).get(0).getString("t"));

        // Undoing the approval with status 0 returns the BH to 0 and sets that receipt's Status_
        // to -1.
        page("FrmTranBH.modify?tbNo=" + bh, "status", "0");
        assertEquals(0, rows("select status_ from t_unqualified_part_h where tb_no_=?", bh).get(0).getInt("status_"));
        assertEquals(-1, rows("select Status_ from trana2h where CorpNo_=? and TBNo_=?", CORP, ab).get(0).getInt("Status_"));
    }
}
