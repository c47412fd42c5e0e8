/*
 * Drives the outsourced receipt screens (TFrmTranAA) for part labels, barcode scans and security
 * codes, and checks both the pages' messages and the rows they leave in the database. Before each
 * test, data() writes its rows by SQL under names tagged with run. receipt() then builds a draft
 * through the screens. Later calls often pass no receipt number and act on the receipt and line
 * that an earlier page opened, so the order of page calls inside a test matters. Messages are read
 * from the id="msg" element by message(), and table state is read through TranData.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import jxl.Workbook;

/** 委外入库单 (TFrmTranAA): part barcode labels, barcode scanning and the security codes of its lines. */
class TranAASecurityTest extends DispatcherTest {
    /**
     * A per-instance tag that keeps each test's codes apart. JUnit 5 makes a new instance for each
     * test method by default, so every test gets its own tag. Taken modulo 100000000 and written
     * in base 36, a non-negative value needs at most six characters; for example, 35 becomes "Z".
     */
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    /**
     * Supplier, part and the three security codes all carry the tag, with distinct prefixes so
     * that none of them collide within one run.
     */
    private final String sup = "S" + run, part = "A" + run, code1 = "C1" + run, code2 = "C2" + run, code3 = "C3" + run;
    private static final String CORP = TranData.CORP;

    @BeforeEach
    void data() {
        TranData.supplier(sup);
        TranData.part(part, "委外件", "PCS", 2, sup);
        // The label test expects the outer-box count field to show 2 for a line of 6 units with
        // these box settings.
        TranData.sql("update PartInfo set IDCode_=?,BoxCode_=?,BoxNum_=4,ListUP_=9.5 where CorpNo_=? and Code_=?",
                "ID" + run, "BX" + run, CORP, part);
        // Status_ 1 and Final_ 1 mark the order header as effective and final; its single line
        // below holds 10 units at 5.
        TranData.sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Currency_,Status_,Final_) values (?,'DB',?,curdate(),?,'CNY',1,1)",
                CORP, "DB" + run, sup);
        TranData.sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Rate1_,Num_,OriUP_,GoodUP_,Discount_,Final_) values (?,?,1,?,'委外件','PCS',1,10,5,5,1,1)",
                CORP, "DB" + run, part);
        TranData.sql("insert into partbarcode (CorpNo_,Barcode_,TBNo_,It_,PartCode_,Desc_,Unit_) values (?,?,?,1,?,'委外件','PCS')",
                CORP, "PB" + run, "DB" + run, part);
        // All three codes share lot L+run and belong to the part, so any of them may be scanned
        // onto the part's line.
        for (String code : new String[] { code1, code2, code3 })
            TranData.sql("insert into partsecurity (CorpNo_,SecurityCode_,PartCode_,LotNo_) values (?,?,?,?)", CORP, code,
                    part, "L" + run);
        // This code belongs to part X+run, which is never created, so scanning it onto this part's
        // line must be refused.
        TranData.sql("insert into partsecurity (CorpNo_,SecurityCode_,PartCode_) values (?,?,?)", CORP, "CX" + run, "X" + run);
    }

    /** A draft receipt of the supplier, through the screens; with one line of num of the part when num > 0. */
    private String receipt(int num) throws Exception {
        page("TFrmTranAA.appendStep1");
        // The response URI of appendHead has the query tbNo=<number>, so stripping the prefix
        // leaves the new receipt number.
        String tbNo = send("TFrmTranAA.appendHead?code=" + sup).uri().getQuery().replace("tbNo=", "");
        // Opening the modify page is what lets the following selectProduct call, which passes no
        // number, add its line to this receipt.
        assertTrue(page("TFrmTranAA.modify?tbNo=" + tbNo).contains(tbNo));
        // With num 0 no line is added; the barcode test starts from an empty receipt this way.
        if (num > 0)
            assertTrue(page("TFrmTranAA.selectProduct", "opera", "append", "items", part, "num_" + part, "" + num)
                    .contains(tbNo));
        return tbNo;
    }

    /**
     * Returns the text between id="msg"> and the next '<'; for example, ...id="msg">扫描成功！</div>
     * gives 扫描成功！. When no such element exists the whole page is returned, so contains checks
     * still search all of it and failed assertions print it.
     */
    private static String message(String html) {
        Matcher m = Pattern.compile("id=\"msg\">([^<]*)").matcher(html);
        return m.find() ? m.group(1) : html;
    }

    /** The text of the PDF that the print page (FrmSendPrint) links to. */
    private static String printed(String html) throws Exception {
        // The print page's link carries a numeric uid. That uid alone fetches the generated file,
        // and BarcodeData.pdfText turns its bytes into the text that is checked.
        Matcher link = Pattern.compile("FrmSendPrint\\.download\\?uid=(\\d+)").matcher(html);
        assertTrue(link.find(), html);
        return BarcodeData.pdfText(bytes("FrmSendPrint.download?uid=" + link.group(1)).body());
    }

    /**
     * num "1" scans the code onto the open line and "-1" takes a scanned code back; the result is
     * the page's message text.
     */
    private String scanSecurity(String code, String num) throws Exception {
        return message(page("TFrmTranAA.securityGoods", "SecurityCode_", code, "num", num));
    }

    /**
     * Lists the codes scanned onto the receipt, comma separated and sorted by code. When there are
     * none, the tests expect an empty string.
     */
    private String scans(String tbNo) {
        return TranData.value("select group_concat(SecurityCode_ order by SecurityCode_) from transecurity where CorpNo_=? and TBNo_=?",
                CORP, tbNo);
    }

    @Test
    void labelsOfInnerAndOuterBoxesArePrinted() throws Exception {
        String tbNo = receipt(6);
        String html = page("TFrmTranAA.printPartBarCode?tbNo=" + tbNo);
        // The page must show the part's inner code and an outer-box count field preset to 2 for
        // the 6 units.
        assertTrue(html.contains("ID" + run) && html.contains("id=\"boxCodeNum" + part + "\" value=\"2\""), html);
        // printF receives the service and export key as quoted arguments, escaped as &#39; in the
        // HTML; both values are passed on to sendPrintBarcode.
        Matcher print = Pattern.compile("printF\\(&#39;([^&]+)&#39;, &#39;(\\w+)&#39;").matcher(html);
        assertTrue(print.find(), html);
        // For the inner labels, the code value is the part, a count of 2 and 8.8. The printed text
        // must show the inner code twice, plus 8.8 and the receipt number.
        String inner = printed(page("TFrmTranAA.sendPrintBarcode", "type", "idCode", "code", part + ",2,8.8", "class",
                "pc", "service", print.group(1), "exportKey", print.group(2)));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences even when the text ends with the code: "a ID b ID" splits into three pieces,
        // meaning two labels.
        assertEquals(2, inner.split("ID" + run, -1).length - 1, inner);
        assertTrue(inner.contains("8.8") && inner.contains(tbNo), inner);
        // The outer-box labels ask for a count of 3, so BX+run must be printed exactly three
        // times.
        String outer = printed(page("TFrmTranAA.sendPrintBarcode", "type", "boxCode", "code", part + ",3,9.5", "class",
                "pc", "service", print.group(1), "exportKey", print.group(2)));
        assertEquals(3, outer.split("BX" + run, -1).length - 1, outer);

        // A receipt number that was never created gets the not-exists message (不存在).
        assertTrue(page("TFrmTranAA.printPartBarCode?tbNo=AA" + run).contains("不存在"));
    }

    @Test
    void scannedBarcodeAddsTheOrderLineAndReturnTakesItBack() throws Exception {
        // The receipt starts empty, so its only line is the one the scan adds.
        String tbNo = receipt(0);
        assertTrue(page("TFrmTranAA.scanBarcode").contains("TFrmTranAA.scanGoods"));
        // A scan of the part barcode with num 1 succeeds (扫描成功！).
        assertEquals("扫描成功！", message(page("TFrmTranAA.scanGoods", "Barcode_", "PB" + run, "num", "1")));
        assertEquals("DB" + run + ":1:1.0000", TranData.value(
                "select concat(PurNo_,':',PurIt_,':',Num_) from TranA2B where CorpNo_=? and TBNo_=?", CORP, tbNo));
        // tranbarcode records which receipt took the barcode, and that record is what makes a
        // second scan a repeat.
        assertEquals(tbNo, TranData.value("select ABNo_ from tranbarcode where CorpNo_=? and Barcode_=?", CORP, "PB" + run));
        assertTrue(message(page("TFrmTranAA.scanGoods", "Barcode_", "PB" + run, "num", "1")).contains("不允许重复扫描"));

        // A scan with num -1 returns the barcode: both the line and the tranbarcode row are
        // removed, so both counts are 0.
        assertEquals("扫描成功！", message(page("TFrmTranAA.scanGoods", "Barcode_", "PB" + run, "num", "-1")));
        assertEquals("0", TranData.value("select count(*) from TranA2B where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals("0", TranData.value("select count(*) from tranbarcode where CorpNo_=? and Barcode_=?", CORP, "PB" + run));
    }

    @Test
    void securityCodesAreScannedExportedDeletedAndImported() throws Exception {
        // The line has two units, so two codes can be scanned before its quantity is reached.
        String tbNo = receipt(2);
        // Opening the security page with tbNo, it=1, partCode and status 0 fixes the line that the
        // following securityGoods calls act on, since they pass only a code and num.
        assertTrue(page("TFrmTranAA.securityCode?tbNo=" + tbNo + "&it=1&partCode=" + part + "&status=0")
                .contains("TFrmTranAA.importSecurityCode"));
        assertEquals("扫描成功！", scanSecurity(code1, "1"));
        // a scanned link gives its code (c)
        assertEquals("扫描成功！", scanSecurity("http://localhost/" + CORP + "/verify?c=" + code2, "1"));
        // group_concat sorts by code, so C1 comes before C2.
        assertEquals(code1 + "," + code2, scans(tbNo));
        // Without parameters, the page still shows the open line's codes.
        String html = page("TFrmTranAA.securityCode");
        assertTrue(html.contains(code1) && html.contains(code2), html);

        // The export link in the page has its ampersand escaped as &amp;; the service and export
        // key are taken from it.
        Matcher link = Pattern.compile("TFrmTranAA\\.exportSecurityCode\\?service=([^&]+)&amp;exportKey=(\\w+)").matcher(html);
        assertTrue(link.find(), html);
        page("TFrmTranAA.exportSecurityCode?service=" + link.group(1) + "&exportKey=" + link.group(2) + "&tbNo=" + tbNo
                + "&it=1");
        // The test waits until the export_excel row for this key shows Status_ 1, and only then
        // opens the file that row names.
        assertTrue(BarcodeData.waitFor("1", "select Status_ from export_excel where ExportKey_=?", link.group(2)));
        var sheet = Workbook.getWorkbook(new File(TranData.value("select FileName_ from export_excel where ExportKey_=?",
                link.group(2)))).getSheet(0);
        // The cells of every row are joined with spaces, so the codes are found wherever the sheet
        // puts them.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < sheet.getRows(); i++)
            for (var cell : sheet.getRow(i))
                text.append(cell.getContents()).append(' ');
        assertTrue(text.toString().contains(code1) && text.toString().contains(code2), text.toString());

        // code1 is deleted by code and part, and code2 is then returned by a -1 scan, which leaves
        // the line with no codes.
        assertTrue(page("TFrmTranAA.deleteSecurityAB?securityCode=" + code1 + "&partCode=" + part).contains("删除成功"));
        assertEquals("扫描成功！", scanSecurity(code2, "-1"));
        assertEquals("", scans(tbNo));
        // The deleted code's ABNo_ is cleared back to empty, so the code can be imported again.
        assertEquals("", TranData.value("select ABNo_ from partsecurity where CorpNo_=? and SecurityCode_=?", CORP, code1));

        // The import URL is read from where the request ends up; the line's tbNo, it and partCode
        // are then added to it as a query.
        String url = send("TFrmTranAA.importSecurityCode").uri().toString();
        // The sheet has one caption row, SecurityCode_, and two data rows, code1 and code3.
        TranData.upload(url + "?tbNo=" + tbNo + "&it=1&partCode=" + part, "importFile", new String[] { "SecurityCode_" },
                new String[] { code1 }, new String[] { code3 });
        assertEquals("导入完成！", message(page("TFrmTranAA.securityCode")));
        // Both imported codes are now on the line.
        assertEquals(code1 + "," + code3, scans(tbNo));
    }

    @Test
    void securityCodesOutsideTheRulesAreRefused() throws Exception {
        // The line has one unit, so a second code goes beyond its quantity.
        String tbNo = receipt(1);
        page("TFrmTranAA.securityCode?tbNo=" + tbNo + "&it=1&partCode=" + part + "&status=0");
        assertEquals("扫描成功！", scanSecurity(code1, "1"));
        // A code already on this receipt is refused with a message that names the receipt.
        assertEquals("防伪码 " + code1 + " 已扫描至委外入库单 " + tbNo, scanSecurity(code1, "1"));
        // code2 is refused because code1 already fills the line's quantity of 1.
        assertTrue(scanSecurity(code2, "1").contains("已扫描数量已达入库数量"));
        assertEquals("防伪码 N" + run + " 不存在", scanSecurity("N" + run, "1"));
        assertEquals("防伪码 CX" + run + " 不属于商品 " + part, scanSecurity("CX" + run, "1"));
        // code3 was never scanned, so it cannot be returned.
        assertEquals("防伪码 " + code3 + " 还未扫描，不允许退回！", scanSecurity(code3, "-1"));

        // Setting the header's Status_ to 1 by SQL takes the receipt out of draft. After that,
        // both scanning and deleting are refused, and code1 stays on the line.
        TranData.sql("update TranA2H set Status_=1 where CorpNo_=? and TBNo_=?", CORP, tbNo);
        assertTrue(scanSecurity(code2, "1").contains("只有草稿状态的单据才可以扫描防伪码"));
        assertTrue(page("TFrmTranAA.deleteSecurityAB?securityCode=" + code1 + "&partCode=" + part).contains("不是草稿状态"));
        assertEquals(code1, scans(tbNo));
    }
}
