/*
 * Drives a prototype inspection report through its form: append, save, send for signing, approve
 * or refuse, list and print, checking each step against the page text and the
 * t_prototype_inspection_report row. The helpers and the RUN suffix come from QCFixture, and each
 * test works on its own report number taken from the landing URL.
 */
package com.sytenix.qc.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;

/** Prototype inspection reports (FrmPrototypeInspectionReport), signed through WorkFlowPIR. */
class PrototypeInspectionReportTest extends QCFixture {

    @Test
    void reportIsAddedSavedSignedAndPrinted() throws Exception {
        String url = landing("FrmPrototypeInspectionReport.append", "opera", "submit", "manage_no_", "WK" + RUN,
                "ord_no_", "OD" + RUN, "o_checkbox5_", "on", "internal_and_external_", "外观良好");
        // The new report's number is taken from the tbNo parameter, PIR followed by digits.
        String tbNo = find(url, "tbNo=(PIR\\d+)");
        assertNotNull(tbNo, url);
        DataRow row = rows("select * from t_prototype_inspection_report where tb_no_=?", tbNo).get(0);
        assertEquals("WK" + RUN, row.getString("manage_no_"));
        // The checkbox posted as "on" is stored as true.
        assertTrue(row.getBoolean("o_checkbox5_"));

        // The save posts only the head number and other_issues_, as a JSON object under the data
        // parameter.
        String saved = page("FrmPrototypeInspectionReport.saveData", "data",
                "{\"head\":{\"tb_no_\":\"" + tbNo + "\",\"other_issues_\":\"螺丝松动\"}}");
        assertTrue(saved.contains("保存成功"), saved);
        assertTrue(page("FrmPrototypeInspectionReport.modify?tbNo=" + tbNo).contains("螺丝松动"));

        // Posting status 1 to the modify page sends the report for signing.
        String signing = page("FrmPrototypeInspectionReport.modify?tbNo=" + tbNo, "status", "1");
        assertEquals("单据送签成功！", message(signing), signing);
        page("FrmPrototypeInspectionReport.check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "1", "flowRemark", "可以");
        // After the one approval at flow step 1, status_ is 1.
        assertEquals(1, rows("select status_ from t_prototype_inspection_report where tb_no_=?", tbNo).get(0)
                .getInt("status_"));
        String record = page("FrmPrototypeInspectionReport.showFlowRecord?TBNo=" + tbNo);
        assertTrue(record.contains("已同意") && record.contains("可以"), record);
        String list = page("FrmPrototypeInspectionReport", "submit", "search", "search_text_", tbNo);
        assertTrue(list.contains(tbNo), list);

        String sent = page("FrmPrototypeInspectionReport.sendPrint?tbNo=" + tbNo
                + "&status=1&printClassName=TRptTranPIR");
        // The download uid is read from the send-print reply, the printed file is fetched, and its
        // text is searched for the title, the number and the saved issue.
        String pdf = pdfText(printed(find(sent, "FrmSendPrint.download\\?uid=(\\d+)")));
        assertTrue(pdf.contains("样机检测单") && pdf.contains(tbNo) && pdf.contains("螺丝松动"), pdf);
    }

    @Test
    void refusedReportGoesBackToDraft() throws Exception {
        String tbNo = find(landing("FrmPrototypeInspectionReport.append", "opera", "submit", "manage_no_", "WR" + RUN),
                "tbNo=(PIR\\d+)");
        page("FrmPrototypeInspectionReport.modify?tbNo=" + tbNo, "status", "1");
        // A refusal without flowRemark is rejected with a message asking for the remark.
        String noRemark = page("FrmPrototypeInspectionReport.check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "0");
        assertEquals("请输入拒签备注！", message(noRemark), noRemark);
        page("FrmPrototypeInspectionReport.check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "0", "flowRemark", "重测");
        // Refused with a remark, the report's status_ goes back to 0.
        assertEquals(0, rows("select status_ from t_prototype_inspection_report where tb_no_=?", tbNo).get(0)
                .getInt("status_"));
    }
}
