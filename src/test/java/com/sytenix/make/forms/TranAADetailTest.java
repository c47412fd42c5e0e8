package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.DispatcherTest;

import cn.cerc.db.core.ConfigReader;
import jxl.Workbook;

/** 委外入库单 (TFrmTranAA): box detail, line pages, prices, closing, sign-off, attachments, exports and the custom print. */
class TranAADetailTest extends DispatcherTest {
    /**
     * The key is the nanoTime remainder below 100,000,000 written in base 36, at most six
     * characters. For example, 12345678 gives "7CLZI".
     */
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    private final String sup = "S" + run, part = "A" + run;
    /**
     * The signed-in user's code, used as the sole sign-off approver and as the owner of saved grid
     * layouts.
     */
    private final String user = ConfigReader.instance().getProperty("session.userCode");
    private String tbNo;

    @BeforeEach
    void receipt() throws Exception {
        TranData.supplier(sup);
        TranData.part(part, "委外件", "PCS", 2, sup);
        TranData.sql("insert into dept (CorpNo_,Code_,Name_,MakeDept_) values (?,?,'委外车间',1)", TranData.CORP, "H3" + run);
        page("TFrmTranAA.appendStep1");
        // The new receipt number is read from the query of the address that appendHead ends at,
        // which holds only tbNo=….
        tbNo = send("TFrmTranAA.appendHead?code=" + sup).uri().getQuery().replace("tbNo=", "");
        page("TFrmTranAA.modify?tbNo=" + tbNo);
        page("TFrmTranAA.selectProduct", "opera", "append", "items", part, "num_" + part, "4");
    }

    private String line(String fields) {
        return TranData.value("select concat_ws(':'," + fields + ") from TranA2B where TBNo_=? order by It_ limit 1", tbNo);
    }

    private String box(String lotNo, double num) {
        // The box row is written straight into t_proday_detail with box number 001, and its UID_
        // is found again by its lot number.
        TranData.sql("insert into t_proday_detail (CorpNo_,TBNo_,OrdNo_,OrdIt_,PartCode_,LotNo_,BoxNo_,Num_,AppDate_) values (?,?,'',0,?,?,'001',?,now())",
                TranData.CORP, tbNo, part, lotNo, num);
        return TranData.value("select UID_ from t_proday_detail where TBNo_=? and LotNo_=?", tbNo, lotNo);
    }

    @Test
    void boxDetailIsCopiedSavedDeletedAndConfirmed() throws Exception {
        String first = box("L" + run, 4);
        String detail = page("TFrmTranAA.prodayDetail?tbNo=" + tbNo + "&status=0&title=批号管理");
        // The page must list the lot and offer the copy link for that box.
        assertTrue(detail.contains("L" + run) && detail.contains("TFrmTranAA.copyDetailItem?uid=" + first), detail);
        assertTrue(page("TFrmTranAA.copyDetailItem?uid=" + first).contains("复制成功"));
        String copy = TranData.value("select max(UID_) from t_proday_detail where TBNo_=?", tbNo);
        assertFalse(copy.equals(first));
        // the receipt's line follows the boxes it is packed in
        assertTrue(page("TFrmTranAA.saveProdayDetail", "data", "{\"body\":[{\"UID_\":" + copy + ",\"Num_\":3,\"Remark_\":\"R" + run + "\"}]}")
                .contains("保存成功"));
        // The first box holds 4 and the saved copy 3, so the line holds 7 and amounts to 7 × 2 =
        // 14.
        assertEquals("7.0000:14.0000", line("Num_,OriAmount_"));
        // An empty body changes nothing and is answered as such.
        assertTrue(page("TFrmTranAA.saveProdayDetail", "data", "{\"body\":[]}").contains("未做任何改动"));
        assertTrue(page("TFrmTranAA.deleteDetailItem?uid=" + first).contains("删除成功"));
        // With the first box deleted, only the copy's 3 remains on the line.
        assertEquals("3.0000", line("Num_"));

        // Confirming the receipt freezes its boxes: delete, save and copy are refused afterwards,
        // and exactly one box row is left.
        assertTrue(page("TFrmTranAA.prodayDetail?submit1=true").contains("单据生效成功"));
        String deleted = page("TFrmTranAA.deleteDetailItem?uid=" + copy);
        assertTrue(deleted.contains("已生效！,不允许删除数据"), deleted);
        assertTrue(page("TFrmTranAA.saveProdayDetail", "data", "{\"body\":[{\"UID_\":" + copy + ",\"Num_\":1}]}")
                .contains("已生效！,不允许修改数据"));
        assertTrue(page("TFrmTranAA.copyDetailItem?uid=" + copy).contains("进货单已生效，不允许复制"));
        assertEquals("1", TranData.value("select count(*) from t_proday_detail where TBNo_=?", tbNo));
    }

    @Test
    void boxLabelsPrint() throws Exception {
        String uid = box("L" + run, 4);
        // Before confirmation, the box page already offers the send-print action.
        assertTrue(page("TFrmTranAA.prodayDetail?tbNo=" + tbNo + "&status=0").contains("TFrmTranAA.sendPrint"));
        assertTrue(page("TFrmTranAA.prodayDetail?submit1=true").contains("单据生效成功"));
        // The box to print is named by its UID_ in checkBoxName, with the export and print classes
        // passed alongside it.
        String sent = page("TFrmTranAA.sendPrint", "tbNo", tbNo, "status", "0", "class", "TExportTranOP", "printClassName",
                "TRptTranOPDetail", "checkBoxName", uid);
        assertTrue(sent.contains(tbNo + " 已送打印"), sent);
    }

    @Test
    void boxGridLayoutIsKeptPerPage() throws Exception {
        box("L" + run, 1);
        // The default layout shows the 备注 column.
        assertTrue(page("TFrmTranAA.prodayDetail?tbNo=" + tbNo + "&status=0").contains(">备注</th>"));
        String layout = page("TFrmTranAA.setExecuteProdayDetail");
        assertTrue(layout.contains("value=\"Remark_\"") && layout.contains("action=\"TFrmTranAA.setExecuteProdayDetail\""), layout);
        try {
            // Saving a layout of PartCode_ only hides 备注. The finally block deletes this user's
            // saved row for the page, so the default layout returns even when the check fails.
            page("TFrmTranAA.setExecuteProdayDetail", "opera", "save", "columns", "PartCode_");
            assertFalse(page("TFrmTranAA.prodayDetail").contains(">备注</th>"));
        } finally {
            TranData.sql("delete from GridColumns where CorpNo_=? and UserCode_=? and Page_='TFrmTranAA.prodayDetail'", TranData.CORP, user);
        }
        assertTrue(page("TFrmTranAA.prodayDetail").contains(">备注</th>"));
        // the other layout pages each keep the layout of their own page
        for (String screen : new String[] { "setCustomGrid", "setCustomGridByDA", "setCustomGridByDB", "setExecuteCustomGrid" })
            assertTrue(page("TFrmTranAA." + screen).contains("action=\"TFrmTranAA." + screen + "\""), screen);
    }

    @Test
    void lineIsEditedAndDeletedOnItsOwnPage() throws Exception {
        // The line's own page shows the part code as a field value.
        assertTrue(page("TFrmTranAA.modifyBody?it=1").contains("value=\"" + part + "\""));
        // Posting 6 pieces at 2.5 with amount 15 updates the line, and the head total becomes 15
        // too.
        page("TFrmTranAA.modifyBody?it=1", "opera", "modify", "Num_", "6", "OriUP_", "2.5", "OriAmount_", "15",
                "Remark_", "M" + run, "IsFree_", "false");
        assertEquals("6.0000:2.5000:15.0000:M" + run, line("Num_,OriUP_,OriAmount_,Remark_"));
        assertEquals(15, Double.parseDouble(TranData.value("select TOriAmount_ from TranA2H where TBNo_=?", tbNo)));
        assertTrue(page("TFrmTranAA.contentDeleteBody?it=1").contains("删除成功"));
        assertEquals("0", TranData.value("select count(*) from TranA2B where TBNo_=?", tbNo));
    }

    @Test
    void pricesComeFromTheSupplierQuotes() throws Exception {
        // Two price tiers for this supplier and part: from 0 pieces at 5, and from 10 pieces at 4,
        // both with GoodUP_ 5.
        TranData.sql("insert into SupProductPrice (CorpNo_,SupCode_,PartCode_,Currency_,MinNum_,OriUP_,GoodUP_) values (?,?,?,'',0,5,5),(?,?,?,'',10,4,5)",
                TranData.CORP, sup, part, TranData.CORP, sup, part);
        String price = "TFrmTranAA.getSupplyOriUP?supCode=" + sup + "&partCode=" + part + "&oriUP=9&num=";
        // 12 pieces reach the 10-piece tier and get 4, 2 pieces stay at 5, and a part with no
        // quote gets back the oriUP passed in, 9.
        assertEquals("4.0", page(price + "12"));
        assertEquals("5.0", page(price + "2"));
        assertEquals("9.0", page("TFrmTranAA.getSupplyOriUP?supCode=" + sup + "&partCode=X" + run + "&oriUP=9&num=2"));

        page("TFrmTranAA.copy?it=1");
        TranData.sql("update TranA2B set Num_=12 where TBNo_=? and It_=1", tbNo);
        TranData.sql("update TranA2B set PurNo_=? where TBNo_=? and It_=2", "DB" + run, tbNo);
        assertTrue(page("TFrmTranAA.updateOriUP").contains("单价更新成功"));
        assertEquals("4.0000:5.0000:0.8000:48.0000", line("OriUP_,GoodUP_,Discount_,OriAmount_"));
        // a line of a purchase order keeps its price
        assertEquals("2.0000:8.0000", TranData.value("select concat(OriUP_,':',OriAmount_) from TranA2B where TBNo_=? and It_=2", tbNo));
    }

    @Test
    void closingKeepsTheCashPaid() throws Exception {
        // The closing page offers the receipt amount, 4 × 2 = 8.
        assertTrue(page("TFrmTranAA.accounts").contains("value=\"8\""));
        // Paying 100 with 20 given back leaves cash of 100 − 20 = 80.
        assertTrue(page("TFrmTranAA.accounts", "opera", "modify", "PayAmount_", "100", "GiveAmount_", "20").contains("您已结账成功"));
        assertEquals(80, Double.parseDouble(TranData.value("select CashAmount_ from TranA2H where TBNo_=?", tbNo)));
    }

    @Test
    void signOffRefusesThenConfirms() throws Exception {
        // The AA options row is inserted only when missing. Sign-off is then switched on, with the
        // signed-in user as the single approver at step 1.
        String had = TranData.value("select count(*) from tboptions where CorpNo_=? and TB_='AA'", TranData.CORP);
        if ("0".equals(had))
            TranData.sql("insert into tboptions (CorpNo_,TB_,WorkFlowEnabled_) values (?,'AA',1)", TranData.CORP);
        TranData.sql("update tboptions set WorkFlowEnabled_=1 where CorpNo_=? and TB_='AA'", TranData.CORP);
        TranData.sql("delete from s_workflow_user where CorpNo_=? and TB_='AA'", TranData.CORP);
        TranData.sql("insert into s_workflow_user (CorpNo_,TB_,It_,UserCode_) values (?,'AA',1,?)", TranData.CORP, user);
        try {
            // Before sending there is no sign-off record, and asking without a receipt number is
            // refused.
            assertTrue(page("TFrmTranAA.showFlowRecord?TBNo=" + tbNo).contains("暂无签核记录"));
            assertTrue(page("TFrmTranAA.showFlowRecord").contains("必须传入委外入库单号"));
            // Posting status 1 from modify sends the receipt for sign-off.
            assertTrue(page("TFrmTranAA.modify", "status", "1").contains("单据送签成功"));
            assertTrue(page("TFrmTranAA.showFlowRecord?TBNo=" + tbNo).contains("待签核"));
            // A refusal with an empty remark is rejected. With a remark, the receipt goes back to
            // status 0 and is sent again below.
            assertTrue(page("TFrmTranAA.check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "0", "flowRemark", "").contains("请输入拒签备注"));
            page("TFrmTranAA.check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "0", "flowRemark", "N" + run);
            assertEquals("0", TranData.value("select Status_ from TranA2H where TBNo_=?", tbNo));

            assertTrue(page("TFrmTranAA.modify", "status", "1").contains("单据送签成功"));
            // an approval whose receipt cannot take effect is not kept
            String wh = TranData.value("select WHCode_ from TranA2H where TBNo_=?", tbNo);
            // Clearing the warehouse stops the receipt from taking effect, so the approval fails.
            // The receipt stays at status 2 and the workflow at 0.
            TranData.sql("update TranA2H set WHCode_='' where TBNo_=?", tbNo);
            assertTrue(page("TFrmTranAA.check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "1", "flowRemark", "").contains("仓别不允许为空"));
            assertEquals("2:0", TranData.value("select concat(h.Status_,':',w.Status_) from TranA2H h join s_workflow_h w on w.CorpNo_=h.CorpNo_"
                    + " and w.TBNo_=h.TBNo_ where h.TBNo_=?", tbNo));
            // With the warehouse restored, approval sets the receipt to status 1, and a further
            // approval is answered as already handled.
            TranData.sql("update TranA2H set WHCode_=? where TBNo_=?", wh, tbNo);
            page("TFrmTranAA.check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "1", "flowRemark", "Y" + run);
            assertEquals("1", TranData.value("select Status_ from TranA2H where TBNo_=?", tbNo));
            assertTrue(page("TFrmTranAA.showFlowRecord?TBNo=" + tbNo).contains("已同意"));
            assertTrue(page("TFrmTranAA.check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "1", "flowRemark", "").contains("已处理"));
        } finally {
            // Sign-off is switched off and its approvers removed even when an assertion fails, so
            // other tests meet the form without it.
            TranData.sql("update tboptions set WorkFlowEnabled_=0 where CorpNo_=? and TB_='AA'", TranData.CORP);
            TranData.sql("delete from s_workflow_user where CorpNo_=? and TB_='AA'", TranData.CORP);
        }
    }

    private static HttpResponse<String> upload(String url, String tbNo, String name, String text) throws Exception {
        String boundary = "h3boundary" + System.nanoTime();
        // One text part named tbNo and one file part named file, each preceded by the boundary
        // line and separated by CRLF as multipart/form-data requires. The body closes with the
        // boundary followed by "--".
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"tbNo\"\r\n\r\n" + tbNo + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: text/plain\r\n\r\n"
                + text + "\r\n--" + boundary + "--\r\n";
        // A new HttpClient does not follow redirects by default, so the caller can read the
        // Location header that the upload answers with.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void attachmentsAreUploadedAndDeletedByTheirOwner() throws Exception {
        // HttpClient needs an absolute URI, so the upload address is resolved against the address
        // the attachment page ends at.
        String base = send("TFrmTranAA.uploadFile?tbNo=" + tbNo + "&status=0").uri().resolve("TFrmTranAA.upload").toString();
        // The redirect carries its message URL-encoded in msg, so the expected text is encoded the
        // same way before comparing.
        assertTrue(upload(base, tbNo, "n" + run + ".txt", "text " + run).headers().firstValue("Location").orElse("")
                .contains("msg=" + URLEncoder.encode("已上传 1 个附件", StandardCharsets.UTF_8)));
        String list = page("TFrmTranAA.uploadFile?tbNo=" + tbNo + "&status=0");
        // The file id is taken from the download link in the attachment list; downloading it must
        // return the text that was sent.
        Matcher file = Pattern.compile("FrmOssFile\\.download\\?fileId=(\\w+)").matcher(list);
        assertTrue(list.contains("n" + run + ".txt") && file.find(), list);
        assertEquals("text " + run, page("FrmOssFile.download?fileId=" + file.group(1)));

        // This attachment row of the receipt is recorded as made by user 99999999, so the
        // signed-in user is not its owner.
        TranData.sql("insert into s_oss_file (file_id_,corp_no_,form_id_,key1_,name_,create_user_,create_time_) values (?,?,'TFrmTranAA',?,'other.txt','99999999',now())",
                "o" + run, TranData.CORP, tbNo);
        assertTrue(page("TFrmTranAA.deleteFile?tbNo=" + tbNo + "&fileId=o" + run).contains("只有上传此附件的人员才可以删除它"));
        assertTrue(page("TFrmTranAA.deleteFile?tbNo=" + tbNo + "&fileId=" + file.group(1)).contains("附件已删除"));
        assertFalse(page("TFrmTranAA.uploadFile?tbNo=" + tbNo).contains("n" + run + ".txt"));
    }

    /** Runs the export link of that screen found in the list and answers the text of its spreadsheet. */
    private static String export(String list, String screen) throws Exception {
        // In the HTML, & appears as &amp;. The two groups capture the service and the export key.
        Matcher link = Pattern.compile(Pattern.quote(screen) + "\\?service=([^&]+)&amp;exportKey=(\\w+)").matcher(list);
        assertTrue(link.find(), list);
        page(screen + "?service=" + link.group(1) + "&exportKey=" + link.group(2));
        String file = null;
        // Polls up to 50 times, 100 ms apart (about five seconds), for a finished row with Status_
        // 1. The sleep sits in the update clause, so it also runs once after the file is found.
        for (int i = 0; i < 50 && file == null; i++, Thread.sleep(100))
            file = TranData.value("select FileName_ from export_excel where ExportKey_=? and FuncCode_=? and Status_=1", link.group(2), screen);
        // If no finished row appears, the failure shows that export's Message_.
        assertTrue(file != null, TranData.value("select Message_ from export_excel where ExportKey_=? and FuncCode_=?", link.group(2), screen));
        // jxl reads the first sheet, and every cell's contents is joined with spaces so the caller
        // can search the text.
        var sheet = Workbook.getWorkbook(new File(file)).getSheet(0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < sheet.getRows(); i++)
            for (var cell : sheet.getRow(i))
                text.append(cell.getContents()).append(' ');
        return text.toString();
    }

    @Test
    void listAndLinesAreExported() throws Exception {
        // The search keeps receipts of this supplier whose number matches AA* over a wide date
        // range, so the list includes tbNo.
        String list = page("TFrmTranAA", "submit", "1", "SearchText_", "AA*", "SupCode_", sup, "TBDate_From", "2000-01-01",
                "TBDate_To", "2099-12-31");
        String heads = export(list, "TFrmTranAA.exportList");
        // The list export holds only heads, so the part code must be absent; the detail export
        // must hold it.
        assertTrue(heads.contains(tbNo) && !heads.contains(part), heads);
        String lines = export(list, "TFrmTranAA.exportDetail");
        assertTrue(lines.contains(tbNo) && lines.contains(part), lines);
    }

    @Test
    void customPrintHoldsTheReceipt() throws Exception {
        byte[] pdf = bytes("TFrmTranAA.printCustomPDF?tbNo=" + tbNo).body();
        // The first page of the custom print must name both the receipt and the part.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1);
        assertTrue(text.contains(tbNo) && text.contains(part), text);
    }
}
