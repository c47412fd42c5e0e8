/*
 * Drives the customer-complaint screens over HTTP and checks their messages and the complaint
 * tables. newComplaint creates a record by walking the customer selection page, then the product
 * selection page, and then adds one question line. save posts a head as JSON to saveData.
 * appendBody, appendCauseImprove and deleteBody name no record, so each test first opens the
 * record with a modify or show page, and these calls work only in that order.
 */
package com.sytenix.qc.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** Customer complaints (FrmTranKS), their progress (FrmKSProcess) and causes (FrmBadReasonKS). */
class TranKSTest extends QCFixture {
    /**
     * Taken once when the class loads, in ISO form. It is used as the saved record date and as
     * both ends of the date searches, so the saved records fall inside the searched range.
     */
    static final String TODAY = LocalDate.now().toString();

    /** A complaint of the customer about the part (both chosen on the selection pages), with one question. */
    static String newComplaint(String question) throws Exception {
        page("FrmTranKS.appendStep1");
        // The captured group is the relative step 2 address for the fixture's customer, so a null
        // means the customer is not listed.
        String customer = find(page("SelectCusInfo", "searchText", CUS),
                "href='(FrmTranKS\\.appendStep2\\?code=" + CUS + ")'");
        assertNotNull(customer, "own customer listed on the customer selection");
        page(customer);
        String part = find(page("SelectProduct_byPage", "searchText", PART),
                "href='(FrmTranKS\\.appendHead\\?partCode=" + PART + ")'");
        assertNotNull(part, "own part listed on the product selection");
        // The new number, KS followed by digits, is read from the tbNo parameter of the address
        // that landing returns.
        String url = landing(part);
        String tbNo = find(url, "tbNo=(KS\\d+)");
        assertNotNull(tbNo, url);
        // appendBody carries no record number, so the record is opened first and the question goes
        // onto it.
        page("FrmTranKS.modify?tbNo=" + tbNo);
        page("FrmTranKS.appendBody", "question", question);
        return tbNo;
    }

    /**
     * head is spliced in after tb_date_ and must start with a comma. With head ",\"plan_\":1" the
     * data becomes {"head":{"tb_no_":tbNo,"tb_date_":TODAY,"plan_":1},"body":[]}.
     */
    static String save(String tbNo, String head) throws Exception {
        return page("FrmTranKS.saveData", "data", "{\"head\":{\"tb_no_\":\"" + tbNo + "\",\"tb_date_\":\"" + TODAY
                + "\"" + head + "},\"body\":[]}");
    }

    @Test
    void complaintIsRegisteredSignedAndFinished() throws Exception {
        String tbNo = newComplaint("外壳划伤");
        String modify = page("FrmTranKS.modify?tbNo=" + tbNo);
        assertTrue(modify.contains("外壳划伤"), modify);
        assertEquals(CUS, rows("select cus_code_ from t_customer_complaint_h where tb_no_=?",
                tbNo).get(0).getString("cus_code_"));
        // The lot, receiver, source number and cause saved here are what the second test shows
        // sending for signing asks for, and the cause report at the end searches by REASON.
        String saved = save(tbNo, ",\"lot_no_\":\"L" + RUN + "\",\"plan_\":1,\"push_user_\":\"" + USER
                + "\",\"src_no_\":\"" + BC + "\",\"cause_\":\"" + REASON + "\"");
        assertTrue(saved.contains("保存成功"), saved);

        // Posting status 1 to the modify page sends the record for signing.
        String signing = page("FrmTranKS.modify?tbNo=" + tbNo, "status", "1");
        assertEquals("单据送签成功！", message(signing), signing);
        page("FrmTranKS.showCauseImprove?tbNo=" + tbNo + "&it=1");
        page("FrmTranKS.appendCauseImprove");
        // Cause and improvement are posted in one field, split by three backticks. The page must
        // show the improvement part after saving.
        String causes = page("FrmTranKS.showCauseImprove", "submit", "save", "cause_improve_", "模具磨损```更换模具");
        assertEquals("修改成功", message(causes), causes);
        assertTrue(causes.contains("更换模具"), causes);
        // Approving flow step 1 must leave status_ at 1.
        page("FrmTranKS.check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "1", "flowRemark", "同意");
        assertEquals(1, rows("select status_ from t_customer_complaint_h where tb_no_=?",
                tbNo).get(0).getInt("status_"));

        String progress = page("FrmKSProcess", "submit", "search", "start_date_", TODAY, "end_date_", TODAY);
        assertTrue(progress.contains("value='" + tbNo + "'"), progress);
        // checkBoxName carries the complaint number as ticked in the progress list, and finishing
        // must set handle_status_ to 3.
        String finished = page("FrmKSProcess.finish", "checkBoxName", tbNo);
        assertEquals("结案成功", message(finished), finished);
        assertEquals(3, rows("select handle_status_ from t_customer_complaint_h where tb_no_=?", tbNo).get(0)
                .getInt("handle_status_"));

        String causesKS = page("FrmBadReasonKS", "submit", "search", "start_date_", TODAY, "end_date_", TODAY, "cause_",
                REASON);
        // The report must show the cause text 尺寸超差 with RUN appended, and this record's lot L+RUN.
        assertTrue(causesKS.contains("尺寸超差" + RUN) && causesKS.contains("L" + RUN), causesKS);
    }

    @Test
    void confirmNeedsReceiverAndSourceAndQuestionsCanBeDeleted() throws Exception {
        String tbNo = newComplaint("漏装说明书");
        // Sending for signing is refused while push_user_ is empty. The save below fills only that
        // field, so the next refusal is about the missing source number.
        String noUser = page("FrmTranKS.modify?tbNo=" + tbNo, "status", "1");
        assertTrue(message(noUser).contains("消息推送人员不能为空"), noUser);
        save(tbNo, ",\"push_user_\":\"" + USER + "\"");
        String noSource = page("FrmTranKS.modify?tbNo=" + tbNo, "status", "1");
        assertTrue(message(noSource).contains("来源单号不能为空"), noSource);
        // A date written as 1/2/24 must be refused by saveData. No body key is sent here.
        String badDate = page("FrmTranKS.saveData", "data", "{\"head\":{\"tb_no_\":\"" + tbNo
                + "\",\"tb_date_\":\"1/2/24\"}}");
        assertTrue(badDate.contains("单据日期格式有误"), badDate);

        assertTrue(page("FrmTranKS.deleteBody", "it", "1").contains("删除成功"));
        assertTrue(rows("select * from t_customer_complaint_b where tb_no_=?", tbNo).isEmpty());
        String files = upload("FrmTranKS.upload", tbNo, "ks.txt", "客诉照片");
        // The file id is read from the delete link, whose ampersand appears HTML-escaped as &amp;
        // in the page.
        String fileId = find(files, "FrmTranKS.deleteFile\\?tbNo=" + tbNo + "&amp;fileId=(\\w+)");
        assertNotNull(fileId, files);
        assertTrue(page("FrmOssFile.download?fileId=" + fileId).contains("客诉照片"));
        page("FrmTranKS.deleteFile?tbNo=" + tbNo + "&fileId=" + fileId);
        // After the delete, the upload list must no longer mention the id.
        assertTrue(!page("FrmTranKS.uploadFile?tbNo=" + tbNo).contains(fileId));
        // Even with an empty status_ filter, the search must list the record by its number.
        assertTrue(page("FrmTranKS", "submit", "search", "tb_no_", tbNo, "status_", "").contains(tbNo));
    }
}
