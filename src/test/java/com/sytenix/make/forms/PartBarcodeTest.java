package com.sytenix.make.forms;

import static com.sytenix.make.forms.BarcodeData.CORP;
import static com.sytenix.make.forms.BarcodeData.sql;
import static com.sytenix.make.forms.BarcodeData.value;
import static com.sytenix.make.forms.BarcodeData.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.security.CustomSession;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import site.diteng.common.sign.ManufactureServices;

/**
 * Anti-counterfeit codes of order and purchase lines (FrmPartBarcode): made by QueueCreateBarcode or imported,
 * listed, exported, deleted and printed (PartSecurityTemplate, PartSecurityTemplate_PB04), through the
 * dispatcher. Each test has its own production order OD+run of 3 (by SQL, other modules' table).
 */
class PartBarcodeTest extends DispatcherTest {
    private String run;
    private String od;

    @BeforeEach
    void order() {
        // A new base-36 run code before each test keeps every order, document and code of the test
        // unique.
        run = "V7" + Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
        od = "OD" + run;
        BarcodeData.order(run, 1, 3);
    }

    private String count(String tbNo) {
        return value("select count(*) from partbarcode where CorpNo_=? and TBNo_=? and It_=1", CORP, tbNo);
    }

    private String barcode(int n) {
        // n counts from 1: the offset n-1 makes barcode(1) the first code by UID and barcode(3)
        // the third.
        return value("select Barcode_ from partbarcode where CorpNo_=? and TBNo_=? order by UID_ limit " + (n - 1)
                + ",1", CORP, od);
    }

    @Test
    void orderLineGetsCodesThatAreListedExportedAndDeleted() throws Exception {
        String html = page("FrmPartBarcode", "TBNo_", od, "submit", "search");
        assertTrue(html.contains("value=\"" + od + "`1\"") && html.contains("未生成") && html.contains("备注" + run), html);
        // createBarcode only queues the request for line od`1. The wait below passes once 3 codes
        // exist, one per piece of the order line.
        html = page("FrmPartBarcode.createBarcode", "checkBoxName", od + "`1", "tb", "MK");
        assertTrue(html.contains("申请已发送成功"), html);
        assertTrue(waitFor("3", "select count(*) from partbarcode where CorpNo_=? and TBNo_=?", CORP, od));
        assertTrue(page("FrmPartBarcode", "TBNo_", od, "submit", "search").contains("已生成"));

        html = page("FrmPartBarcode.detail?tbNo=" + od + "&it=1");
        assertTrue(html.contains(barcode(1)) && html.contains(barcode(3)) && html.contains("未扫描"), html);
        // The detailExport link is cut out of the page, and &amp; is turned back into & before it
        // is requested.
        String export = html.replaceAll("(?s).*href=\"(FrmPartBarcode.detailExport[^\"]*)\".*", "$1").replace("&amp;", "&");
        // The highest export UID before the request is noted, so only rows added after it are
        // checked. On an empty table ifnull gives 0.
        long before = Long.parseLong(value("select ifnull(max(UID_),0) from export_excel"));
        page(export);
        assertTrue(waitFor("1", "select Status_ from export_excel where UID_>? and Service_='SvrPartBarcode.search'"
                + " and DataIn_ like ?", before, "%" + od + "%"));
        Workbook book = Workbook.getWorkbook(new File(value("select FileName_ from export_excel where UID_>? and"
                + " DataIn_ like ?", before, "%" + od + "%")));
        Sheet sheet = book.getSheet(0);
        // The header plus 3 codes make 4 rows.
        assertEquals(4, sheet.getRows());
        String text = java.util.Arrays.stream(sheet.getRow(1)).map(jxl.Cell::getContents).toList().toString();
        // The first data row must carry a verify address with the company and the first code.
        assertTrue(text.contains("/" + CORP + "/verify?c=" + barcode(1)), text);
        book.close();

        // The delete request names no line, so it removes the codes of the line whose detail was
        // shown last.
        html = page("FrmPartBarcode.deleteBarcode");
        assertTrue(html.contains("序列号已删除"), html);
        assertEquals("0", count(od));
    }

    @Test
    void purchaseLineGetsCodesThatAreListedAndDeleted() throws Exception {
        String da = "DA" + run;
        // The purchase line orders 5, has 2 received and 1 returned. The test expects 4 codes from
        // it.
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_,Final_) values (?,'DA',?,curdate(),?,1)", CORP, da,
                "MD" + run);
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,InNum_,RetNum_,Finish_,Final_) values"
                + " (?,?,1,?,?,'PCS',5,2,1,0,1)", CORP, da, "P" + run, "箱品" + run);
        String html = page("FrmPartBarcode.searchDA", "TBNo_", da, "Finish_", "0", "submit", "search");
        assertTrue(html.contains("value=\"" + da + "`1\"") && html.contains("未生成"), html);
        html = page("FrmPartBarcode.createBarcodeDA", "checkBoxName", da + "`1", "tb", "DA");
        assertTrue(html.contains("申请已发送成功"), html);
        assertTrue(waitFor("4", "select count(*) from partbarcode where CorpNo_=? and TBNo_=?", CORP, da),
                "ordered 5, received 2, returned 1");

        html = page("FrmPartBarcode.detailDA?tbNo=" + da + "&it=1");
        // Splitting with limit -1 keeps trailing parts, so 5 parts means exactly 4 codes are shown
        // as not yet scanned.
        assertTrue(html.contains("条码明细") && html.split("未扫描", -1).length == 5, html);
        BarcodeData.leave("FrmPartBarcode.sendBatchPrint?tbNo=" + da + "&it=1&tb=DA");
        String text = BarcodeData.pdfText(BarcodeData.bytes("FrmPartBarcode.printPDF?type=small"));
        assertTrue(text.contains(da + "-1") && text.contains("P" + run), "small label of a purchase line: " + text);
        html = page("FrmPartBarcode.deleteBarcodeDA");
        assertTrue(html.contains("条码已删除"), html);
        assertEquals("0", count(da));
    }

    /**
     * Each row needs at least three entries: order number, line number and code, in the columns
     * under the three starred titles.
     */
    private static byte[] sheet(String[]... rows) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("序列号", 0);
        String[] titles = { "单号*", "单序*", "序列号*" };
        for (int c = 0; c < 3; c++)
            sheet.addCell(new Label(c, 0, titles[c]));
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < 3; c++)
                sheet.addCell(new Label(c, r + 1, rows[r][c]));
        book.write();
        book.close();
        return out.toByteArray();
    }

    @Test
    void importedCodesAreCheckedRowByRowAndTheQueueMakesOnlyTheRest() throws Exception {
        assertTrue(page("FrmPartBarcode.importExcel").contains("序列号导入"));
        // Of five rows, A and D import. The empty order number, the code longer than 20 characters
        // and the second A fail, which gives 5 rows, 2 imported and 3 failed.
        String html = BarcodeData.upload("FrmPartBarcode.importExcel", "codes.xls", sheet(
                new String[] { od, "1", "A" + run }, new String[] { "", "1", "B" + run },
                new String[] { od, "1", "C" + run + "01234567890123456789" }, new String[] { od, "1", "A" + run },
                new String[] { od, "1", "D" + run }));
        assertTrue(html.contains("共 5 笔，成功 2 笔，失败 3 笔") && html.contains("单号不能为空！")
                && html.contains("序列号太长了，不能超过20位！") && html.contains("防伪码已经存在，导入失败！"), html);
        assertEquals("2", count(od));

        // Without a chosen line, createBarcode asks for one first.
        html = page("FrmPartBarcode.createBarcode", "tb", "MK");
        assertTrue(html.contains("请先勾选需要生成序列号的订单！"), html);
        // With 2 codes imported, the queue only adds the third to reach 3. Further imports are
        // then refused, and A stays the first code.
        page("FrmPartBarcode.createBarcode", "checkBoxName", od + "`1", "tb", "MK");
        assertTrue(waitFor("3", "select count(*) from partbarcode where CorpNo_=? and TBNo_=?", CORP, od));
        html = BarcodeData.upload("FrmPartBarcode.importExcel", "more.xls", sheet(new String[] { od, "1", "E" + run }));
        assertTrue(html.contains("商品数已经和防伪码数量一致，导入失败！"), html);
        assertEquals("A" + run, barcode(1));

        // a scanned code keeps the line's codes
        ManufactureServices.SvrPartBarcode.saveBarcode.callLocal(new Handle(new CustomSession()),
                DataRow.of("Barcode_", "A" + run, "TBNo_", od, "It_", 1, "OPNo_", "OP" + run)).elseThrow();
        // Once A is recorded as scanned through the service call above, the detail shows 已扫描
        // (scanned), and deleting the line's codes is refused, so all 3 remain.
        assertTrue(page("FrmPartBarcode.detail?tbNo=" + od + "&it=1").contains("已扫描"));
        html = page("FrmPartBarcode.deleteBarcode");
        assertTrue(html.contains("已进行扫描，不允许删除！"), html);
        assertEquals("3", count(od));
    }

    @Test
    void labelsArePrintedThroughThePrintService() throws Exception {
        BarcodeData.upload("FrmPartBarcode.importExcel", "codes.xls", sheet(new String[] { od, "1", "A" + run },
                new String[] { od, "1", "B" + run }));
        // The report is type 1 with the security print address. The other report files of the
        // class are deleted, so the print service can only pick this one.
        BarcodeData.report(run, "FrmPartBarcode", 1, "PartSecurityTemplate",
                "FrmPartBarcode.printPDF?type=security&fastPrint=true");
        // the print class's only report file: the print service runs this one
        BarcodeData.sql("delete from print_report where Class_='FrmPartBarcode' and Code_<>?", "R" + run);
        String html = page("FrmPartBarcode.sendBatchPrint?tbNo=" + od + "&it=1&tb=MK");
        assertTrue(html.contains("已送打印"), html);
        String text = BarcodeData.pdfText(BarcodeData.printedPdf(od));
        assertTrue(text.contains("A" + run) && text.contains("B" + run), text);
        // A full security print of the line counts one print on each code, including A.
        assertEquals("1", value("select SecurityPrintTimes_ from partbarcode where CorpNo_=? and Barcode_=?", CORP,
                "A" + run));

        // the same print through the report of the turned (PB04) labels
        BarcodeData.sql("update print_report set Url_=? where Code_=?", "FrmPartBarcode.printPDF_PB04?fastPrint=false",
                "R" + run);
        // The same job is sent through the PB04 print address. Only the run suffix is checked,
        // since the labels print turned.
        page("FrmPartBarcode.sendBatchPrint?tbNo=" + od + "&it=1&tb=MK");
        text = BarcodeData.pdfText(BarcodeData.printedPdf(od));
        assertTrue(text.contains(run), "the codes, printed turned: " + text);
        // The small label print must count one small print on A and show the order line's remark.
        BarcodeData.leave("FrmPartBarcode.sendBatchPrint?tbNo=" + od + "&it=1&tb=MK");
        text = BarcodeData.pdfText(BarcodeData.bytes("FrmPartBarcode.printPDF?type=small&fastPrint=true"));
        assertTrue(text.contains("B" + run) && text.contains("备注" + run), "small label: " + text);
        assertEquals("1", value("select SmallPrintTimes_ from partbarcode where CorpNo_=? and Barcode_=?", CORP,
                "A" + run));
        text = BarcodeData.pdfText(BarcodeData.bytes("FrmPartBarcode.printPDF?type=big"));
        assertTrue(text.contains("A" + run) && text.contains("售价：") && text.contains("备注" + run), "big: " + text);
        // A remark longer than sixteen characters must still appear in full on the big label.
        sql("update OrdB set Remark_=? where CorpNo_=? and TBNo_=?", "长备注" + run + "共超过十六个字", CORP, od);
        text = BarcodeData.pdfText(BarcodeData.bytes("FrmPartBarcode.printPDF?type=big"));
        assertTrue(text.contains("长备注" + run + "共超过十六个字"), "big, long remark: " + text);
        String other = run + "X";
        BarcodeData.order(other, 1, 1);
        BarcodeData.upload("FrmPartBarcode.importExcel", "other.xls", sheet(new String[] { "OD" + other, "1", "C" + run }));
        BarcodeData.sql("update print_report set Url_=? where Code_=?", "FrmPartBarcode.printPDF?type=security&fastPrint=true",
                "R" + run);
        // Two lines of two orders are sent in one job. printedPdf reads it by the joined key
        // "od`1,OD+other`1", and A's security print count rises to 2.
        page("FrmPartBarcode.sendBatchPrint", "checkBoxName", od + "`1", "checkBoxName", "OD" + other + "`1", "tb", "MK");
        text = BarcodeData.pdfText(BarcodeData.printedPdf(od + "`1,OD" + other + "`1"));
        assertTrue(text.contains("B" + run) && text.contains("C" + run), text);
        assertEquals("2", value("select SecurityPrintTimes_ from partbarcode where CorpNo_=? and Barcode_=?", CORP,
                "A" + run), "the print job of the two lines counted its print");
    }

    @Test
    void onlyPartsForSaleOnlineAreOffered() throws Exception {
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,OnlineSale_) values (?,?,?,'PCS',1)", CORP, "N" + run,
                "网售" + run);
        // The service must return the part marked for online sale, N+run, and leave out P+run, the
        // order's part.
        DataSet parts = service("ApiPartBarcode.getOnlineSalePart");
        assertTrue(parts.locate("Code_", "N" + run) && !parts.locate("Code_", "P" + run),
                parts.size() + " parts: " + parts.message());
    }
}
