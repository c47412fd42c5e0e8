package com.sytenix.make.forms;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.mis.security.CustomSession;
import site.diteng.common.sign.ManufactureServices;

/**
 * Data of the barcode tests: parts, orders and the print devices by SQL (other modules' tables), work plans
 * through the make plan service, their serial numbers through the serial label export of FrmWorkPlanDetail.
 */
final class BarcodeData {
    static final String CORP = "100001";

    private BarcodeData() {
    }

    static void sql(String sql, Object... params) {
        MysqlDatabase.execute(sql, List.of(params));
    }

    static String value(String sql, Object... params) {
        List<DataRow> rows = new ArrayList<>();
        MysqlDatabase.query(sql, List.of(params), rows::add, DataRow::new);
        return rows.isEmpty() ? null : rows.get(0).getString(rows.get(0).fields().names().get(0));
    }

    /** A part (box quantity boxNum) and an effective, scheduled production order OD+run of one line of num. */
    static void order(String run, int boxNum, int num) {
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxNum_) values (?,?,?,?,'PCS',?)", CORP, "P" + run,
                "箱品" + run, "规格" + run, boxNum);
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_,Final_,ToMK_) values (?,'MK',?,curdate(),?,1,1)",
                CORP, "OD" + run, "M" + run);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,Final_,ToMK_,Remark_)"
                + " values (?,?,1,?,?,?,'PCS',?,?,1,1,?)", CORP, "OD" + run, "P" + run, "箱品" + run, "规格" + run, num,
                num, "备注" + run);
    }

    /** The work plan of num of the order's line (through TAppMakePlan.appendWorkPlan), with its serial numbers. */
    static String workPlan(String run, int num) throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("OrdNo_", "OD" + run);
        dataIn.append().setValue("OrdIt_", 1).setValue("DeptCode_", "V7D").setValue("Num_", num).setValue("TBDate_",
                new FastDate());
        String wkNo = ManufactureServices.TAppMakePlan.appendWorkPlan
                .callLocal(new Handle(new CustomSession()), dataIn).elseThrow().getString("TBNo_");
        if (!new String(bytes("FrmWorkPlanDetail.exportPdf_WP_SN_QRCode?tbNo=" + wkNo), "ISO-8859-1").startsWith("%PDF"))
            throw new IllegalStateException("no serial labels of " + wkNo);
        return wkNo;
    }

    /** What a scanner reads from the QR code made for a serial number, an outer box or a pallet. */
    static String scan(String order) {
        return "http://localhost/i." + value("select Code_ from qrcode where CorpNo_=? and Order_=? order by UID_ desc",
                CORP, order);
    }

    /** A print device and a report file of the print class (file type 0: data, else 1: PDF address). */
    static String report(String run, String rptClass, int fileType, String fileName, String url) {
        sql("insert into print_machine (CorpNo_,MachineCode_,MachineName_,PrintName_) values (?,?,'标签机','ZD')", CORP,
                "M" + run);
        sql("insert into print_report (CorpNo_,Class_,Code_,ReportName_,FileType_,FileName_,FileMD5_,Url_)"
                + " values (?,?,?,?,?,?,'md5',?)", CORP, rptClass, "R" + run, "标签" + run, fileType, fileName, url);
        return value("select UID_ from print_report where Code_=?", "R" + run);
    }

    /** The PDF that the print service kept for the last print job of the document. */
    static byte[] printedPdf(String tbNo) {
        return MysqlDatabase.run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "select Pdf_ from print_queue where CorpNo_=? and TBNo_=? order by UID_ desc limit 1")) {
                ps.setString(1, CORP);
                ps.setString(2, tbNo);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getBytes(1) : null;
                }
            }
        });
    }

    static String pdfText(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
        return text.toString();
    }

    /** The body of a GET of a form address, as bytes (PDFs and spreadsheets). */
    static byte[] bytes(String path) throws Exception {
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        return client.send(HttpRequest.newBuilder(URI.create(base() + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /** A GET whose redirect is not followed: what the form left in its buffer stays there (FrmSendPrint takes it). */
    static void leave(String path) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base() + path)).build(),
                HttpResponse.BodyHandlers.discarding());
    }

    /** A multipart POST of one file (field "file") to a form address; the page's text. */
    static String upload(String path, String fileName, byte[] content) throws Exception {
        String boundary = "V7" + System.nanoTime();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        return client.send(HttpRequest.newBuilder(URI.create(base() + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String base() throws Exception {
        String uri = Program.entry().toString();
        return uri.substring(0, uri.lastIndexOf('/') + 1);
    }

    /** Waits (at most 30 s) until the query answers the value: the queues run in the program's own thread. */
    static boolean waitFor(String expected, String sql, Object... params) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            if (expected.equals(value(sql, params)))
                return true;
            Thread.sleep(200);
        }
        return false;
    }

    /** Reaches DispatcherTest.send to learn the address of the program that the tests started. */
    static class Program extends com.sytenix.DispatcherTest {
        static URI entry() throws Exception {
            return send("TMake").uri();
        }
    }
}
