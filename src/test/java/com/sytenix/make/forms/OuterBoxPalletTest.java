/*
 * The box and pallet tests build a fresh order and work plan before each test and work through
 * HTTP pages only. scan turns a serial, box or pallet code into the QR address a scanner would
 * read. Opening FrmOuterBoxCode or FrmPalletCode with a work plan picks box wk-B001 or pallet
 * wk-P001. Later appendCode, modify and print requests name no box or pallet, so they act on the
 * one opened last. Labels are checked as text taken from the PDFs made by the export pages or by
 * the print service.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.BarcodeData.CORP;
import static com.sytenix.make.forms.BarcodeData.scan;
import static com.sytenix.make.forms.BarcodeData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/**
 * Outer boxes (FrmOuterBoxCode) and pallets (FrmPalletCode) filled by scanning the serial numbers of a work
 * plan, their labels (Report_Box_Std_QRCode, Report_Pallet_Std_QRCode) and QR codes (FrmOuterBoxDecode,
 * FrmPalletDecode), through the dispatcher. Each test has its own order (box quantity 2) and work plan of 6,
 * whose serial numbers wk.1 to wk.3 (2 each) come from the serial labels of the work plan.
 */
class OuterBoxPalletTest extends DispatcherTest {
    private String run;
    private String wk;

    @BeforeEach
    void workPlan() throws Exception {
        // The run code is V7 followed by up to six base-36 characters from the clock, so order and
        // work plan numbers differ between runs.
        run = "V7" + Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
        BarcodeData.order(run, 2, 6);
        wk = BarcodeData.workPlan(run, 6);
    }

    /**
     * Posts a scanned code to the box opened last. The reply is the box page, with its list and
     * any message.
     */
    private String box(String code) throws Exception {
        return page("FrmOuterBoxCode.appendCode", "qrcode", code);
    }

    @Test
    void serialLabelOpensTheSerialsPage() throws Exception {
        String code = scan(wk + ".1");
        // The serial's address holds "/i." and then the code. Requesting that path relative to the
        // form must lead to the scan logs of serial wk.1.
        String html = page("../i." + code.substring(code.indexOf("/i.") + 3));
        assertTrue(html.contains("FrmScanStepInfo.logs?serialNo=" + wk + ".1"), html);
    }

    @Test
    void boxIsFilledByScansListedEmptiedAndShown() throws Exception {
        String html = page("FrmOuterBoxCode?wkNo=" + wk);
        // The first box is numbered B001, and its packing quantity of 2 comes from the order.
        assertTrue(html.contains("value=\"" + wk + "-B001\"") && html.contains("name=\"quantity_\" value=\"2\""), html);
        box(scan(wk + ".1"));
        html = box(scan(wk + ".2"));
        assertTrue(html.contains(wk + ".1") && html.contains(wk + ".2"), html);
        // The second serial fills the box of 2, so the page triggers the print button at once.
        assertTrue(html.contains("triggerIdClick('print')"), "a full box prints at once: " + html);

        html = page("FrmOuterBoxCode.deleteCode?boxCode=" + wk + "-B001&serialNo=" + wk + ".2");
        // With the trailing "<", the check looks for the serial as cell text. After the delete it
        // must be gone from the list.
        assertTrue(html.contains("删除成功") && !html.contains(wk + ".2<"), html);
        html = page("FrmOuterBoxCode", "opera", "modify", "quantity_", "3");
        assertTrue(html.contains("保存成功"), html);
        assertEquals("3", value("select quantity_ from t_make_box_info where corp_no_=? and box_code_=?", CORP,
                wk + "-B001"));

        html = page("FrmOuterBoxCode.detail?wkNo=" + wk + "&boxCode=" + wk + "-B001");
        // The detail page lists the box read-only: it has no appendCode form, yet it shows the
        // serial and a 合计 (total) row.
        assertTrue(html.contains(wk + ".1") && html.contains("合计") && !html.contains("appendCode"), html);
    }

    @Test
    void boxLabelIsExportedAndItsQRCodeLeadsBackToTheBox() throws Exception {
        page("FrmOuterBoxCode?wkNo=" + wk);
        box(scan(wk + ".1"));
        String text = BarcodeData.pdfText(BarcodeData.bytes("FrmOuterBoxCode.export_std_pdf?wkNo=" + wk + "&boxCode=" + wk + "-B001"));
        // The box label must name the box and the order line, written as OD+run-1.
        assertTrue(text.contains(wk + "-B001") && text.contains("OD" + run + "-1"), text);

        String code = scan(wk + "-B001");
        // The code that FrmOuterBoxDecode takes is the part of the scanned address after "i.".
        String html = page("FrmOuterBoxDecode?code=" + code.substring(code.indexOf("i.") + 2));
        assertTrue(html.contains("value=\"" + wk + "-B001\"") && html.contains(wk + ".1"), html);
        assertTrue(page("FrmOuterBoxDecode?code=nothing").contains("二维码 nothing 不存在"));
    }

    @Test
    void boxPrintHandsTheLabelToThePrintServiceAndOpensTheNextBox() throws Exception {
        // The report is registered with print class TRptOuterBoxCode, type 0 and a template. The
        // reportFile parameter below joins its UID, type, code R+run, template and md5 with
        // backticks.
        String uid = BarcodeData.report(run, "TRptOuterBoxCode", 0, "Report_Box_Std_QRCode", "");
        page("FrmOuterBoxCode?wkNo=" + wk);
        box(scan(wk + ".1"));
        box(scan(wk + ".2"));
        String html = page("FrmOuterBoxCode", "opera", "print", "quantity_", "2", "machineCode", "M" + run + "`ZD",
                "reportFile", uid + "`0`R" + run + "`Report_Box_Std_QRCode`md5");
        // After printing, the page moves on to box B002, and B001's print count becomes 1.
        assertTrue(html.contains("外箱码打印成功") && html.contains("value=\"" + wk + "-B002\""), html);
        assertEquals("1", value("select print_times_ from t_make_box_info where corp_no_=? and box_code_=?", CORP,
                wk + "-B001"));
        String text = BarcodeData.pdfText(BarcodeData.printedPdf(wk));
        assertTrue(text.contains(wk + "-B001"), text);

        // a PDF report file: the job carries the address of the box's label, which the print service runs
        String pdfUid = BarcodeData.report(run + "P", "TRptOuterBoxCode", 1, "", "FrmOuterBoxCode.export_std_pdf");
        BarcodeData.sql("update print_report set Params_='wkNo,boxCode' where UID_=?", pdfUid);
        box(scan(wk + ".3"));
        page("FrmOuterBoxCode", "opera", "print", "quantity_", "2", "machineCode", "M" + run + "`ZD",
                "reportFile", pdfUid + "`1`R" + run + "P``md5");
        assertTrue(value("select PrintData_ from print_queue where TBNo_=? order by UID_ desc", wk)
                .endsWith("wkNo=" + wk + "&boxCode=" + wk + "-B002"));
        text = BarcodeData.pdfText(BarcodeData.printedPdf(wk));
        // B002 holds the one serial wk.3, which stands for 2 pieces, so the label reads 1 and a
        // total of 2 PCS.
        assertTrue(text.contains(wk + "-B002") && text.contains("1，合计：2/PCS"), text);
    }

    @Test
    void boxScansAreCheckedAgainstThePlanTheBoxAndItsQuantity() throws Exception {
        page("FrmOuterBoxCode?wkNo=" + wk);
        // Printing before any scan is refused, and so is a packing quantity of 0.
        assertTrue(page("FrmOuterBoxCode", "opera", "print", "quantity_", "2").contains("先扫码再打印"));
        assertTrue(page("FrmOuterBoxCode", "opera", "modify", "quantity_", "0").contains("包装量必须大于0"));
        // The plain serial text, which is not a scanned address, is rejected as an invalid
        // barcode.
        assertTrue(box(wk + ".1").contains("无效条码"));
        box(scan(wk + ".1"));
        assertTrue(box(scan(wk + ".1")).contains(wk + ".1 序列号重复"));
        box(scan(wk + ".2"));
        String html = box(scan(wk + ".3"));
        // The third serial goes past the quantity of 2. The page warns and plays a warning sound,
        // yet the link count of 3 shows that the scan was kept.
        assertTrue(html.contains("超过装箱数量") && html.contains("playWarnVoice"), html);
        assertEquals("3", value("select count(*) from t_make_box_link where corp_no_=? and box_code_=?", CORP,
                wk + "-B001"), "the scan past the quantity stays in the box");

        String other = run + "X";
        BarcodeData.order(other, 2, 2);
        String otherWk = BarcodeData.workPlan(other, 2);
        page("FrmOuterBoxCode?wkNo=" + wk);
        // A serial from another work plan is rejected while this plan's box is open.
        assertTrue(box(scan(otherWk + ".1")).contains(otherWk + ".1 生产序列号与派工单号不匹配"));
        // Scanning the other work plan's own QR code switches the page to that plan's first box.
        String html2 = page("FrmOuterBoxCode.appendCode", "qrcode", "http://localhost/i."
                + value("select QRCode_ from WorkPlan where CorpNo_=? and TBNo_=?", CORP, otherWk));
        assertTrue(html2.contains("value=\"" + otherWk + "-B001\""), "scanning a work plan opens its box: " + html2);
    }

    @Test
    void palletTakesBoxesAndSerialsAndIsShown() throws Exception {
        page("FrmOuterBoxCode?wkNo=" + wk);
        box(scan(wk + ".1"));
        box(scan(wk + ".2"));
        // The box label is exported before the box code is scanned onto the pallet.
        BarcodeData.bytes("FrmOuterBoxCode.export_std_pdf?wkNo=" + wk + "&boxCode=" + wk + "-B001");

        String html = page("FrmPalletCode?wkNo=" + wk);
        assertTrue(html.contains("value=\"" + wk + "-P001\"") && html.contains("name=\"quantity_\" value=\"2\""), html);
        page("FrmPalletCode.appendCode", "qrcode", scan(wk + "-B001"));
        // The pallet takes box B001 with its 2 serials and the loose serial wk.3. The page shows
        // both the outer and inner box headings, and with 2 of the pallet quantity reached it
        // triggers the print.
        html = page("FrmPalletCode.appendCode", "qrcode", scan(wk + ".3"));
        assertTrue(html.contains("外箱码") && html.contains("内箱码") && html.contains("triggerIdClick('print')"), html);
        // Tags are replaced by spaces, so the total row reads 合计, then 4, then 6, separated by
        // whitespace.
        assertTrue(html.replaceAll("<[^>]*>", " ").matches("(?s).*合计\\s+4\\s+6\\s.*"), "2 + 2 in the box, 6 items: " + html);
        html = page("FrmPalletCode.appendCode", "qrcode", scan(wk + ".3"));
        // Scanning wk.3 a second time is refused as a duplicate on the pallet.
        assertTrue(html.contains(wk + ".3 箱体码重复"), html);

        html = page("FrmPalletCode.deleteCode?palletCode=" + wk + "-P001&boxCode=" + wk + "-B001");
        assertTrue(html.contains("删除成功"), html);
        html = page("FrmPalletCode.detail?wkNo=" + wk + "&palletCode=" + wk + "-P001");
        // After B001 is removed, the read-only detail still lists wk.3 but no B001 cell.
        assertTrue(html.contains(wk + ".3") && !html.contains(wk + "-B001<") && !html.contains("appendCode"), html);
    }

    @Test
    void palletLabelIsExportedPrintedAndItsQRCodeLeadsBackToThePallet() throws Exception {
        String uid = BarcodeData.report(run, "TRptPalletCode", 0, "Report_Pallet_Std_QRCode", "");
        page("FrmPalletCode?wkNo=" + wk);
        page("FrmPalletCode.appendCode", "qrcode", scan(wk + ".1"));
        String text = BarcodeData.pdfText(BarcodeData.bytes("FrmPalletCode.export_std_pdf?wkNo=" + wk + "&palletCode=" + wk
                + "-P001"));
        assertTrue(text.contains(wk + "-P001"), text);
        String code = scan(wk + "-P001");
        String html = page("FrmPalletDecode?code=" + code.substring(code.indexOf("i.") + 2));
        assertTrue(html.contains("value=\"" + wk + "-P001\"") && html.contains(wk + ".1"), html);

        page("FrmPalletCode.appendCode", "qrcode", scan(wk + ".2"));
        html = page("FrmPalletCode", "opera", "print", "quantity_", "2", "machineCode", "M" + run + "`ZD",
                "reportFile", uid + "`0`R" + run + "`Report_Pallet_Std_QRCode`md5");
        // The print succeeds and the page moves on to pallet P002, while the printed PDF holds
        // P001.
        assertTrue(html.contains("栈板码打印成功") && html.contains("value=\"" + wk + "-P002\""), html);
        assertTrue(BarcodeData.pdfText(BarcodeData.printedPdf(wk)).contains(wk + "-P001"));
    }
}
