package com.sytenix.make.forms;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataRow;
import jxl.Sheet;
import jxl.Workbook;
import cn.cerc.db.mysql.MysqlDatabase;

/** Rows of other modules (parts, orders, BOM routes, dispatches) that the work reporting tests start from. */
public final class WorkReportData {
    public static final String CORP = "100001";

    public static void sql(String sql, Object... params) {
        MysqlDatabase.execute(sql, Arrays.asList(params));
    }

    static List<DataRow> rows(String sql, Object... params) {
        List<DataRow> rows = new ArrayList<>();
        MysqlDatabase.query(sql, Arrays.asList(params), rows::add, DataRow::new);
        return rows;
    }

    public static DataRow row(String sql, Object... params) {
        List<DataRow> rows = rows(sql, params);
        return rows.isEmpty() ? new DataRow() : rows.get(0);
    }

    /** Part P{run}, process PC{run}, department D{run}, order OD{run}-1 of 10 with a BOM route, dispatch WK{run}. */
    public static void order(String run) {
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxNum_) values (?,?,?,'M2','PCS',1)", CORP,
                "P" + run, "齿轮" + run);
        sql("insert into BOMProcess (CorpNo_,Code_,Name_,It_) values (?,?,?,1)", CORP, "PC" + run, "冲压" + run);
        sql("insert into Dept (CorpNo_,Code_,Name_) values (?,?,?)", CORP, "D" + run, "车间" + run);
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,Final_,Status_,ToMK_) values (?,'MK',?,now(),1,1,1)", CORP,
                "OD" + run);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,ToMK_)"
                + " values (?,?,1,?,?,'M2','PCS',10,10,1)", CORP, "OD" + run, "P" + run, "齿轮" + run);
        sql("insert into BOMH (CorpNo_,TB_,TBNo_,TBDate_,Final_,Status_) values (?,'BM',?,now(),1,1)", CORP, "BM" + run);
        sql("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values (?,?,1,?,1)", CORP, "BM" + run, "P" + run);
        sql("insert into BOML2 (CorpNo_,TBNo_,It_,ProcCode_,BomType_,ProcUP_,Final_) values (?,?,1,?,'',2.5,1)", CORP,
                "BM" + run, "PC" + run);
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,TBDate_,OrdNo_,OrdIt_,DeptCode_,ProcCode_,Num_,Status_)"
                + " values (?,?,1,now(),?,1,?,?,10,1)", CORP, "WK" + run, "OD" + run, "D" + run, "PC" + run);
    }

    /** A unique code of 7 characters for one run. */
    public static String run() {
        String code = Long.toString(System.nanoTime() % 78364164096L, 36).toUpperCase();
        return "0".repeat(7 - code.length()) + code;
    }

    /** The bytes that the screen at path (relative to /forms/ of the started program) answers. */
    static byte[] bytes(URI forms, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(forms.resolve(path)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /** The text of the first page of the PDF that the screen answers. */
    static String pdfText(URI forms, String path) throws Exception {
        return PdfTextExtractor.getTextFromPage(new PdfReader(bytes(forms, path)), 1);
    }

    /** The cells of the first sheet of the Excel file that the screen answers, row by row, tab separated. */
    static String excelText(URI forms, String path) throws Exception {
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(bytes(forms, path))).getSheet(0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < sheet.getRows(); i++) {
            for (var cell : sheet.getRow(i))
                text.append(cell.getContents()).append('\t');
            text.append('\n');
        }
        return text.toString();
    }

    /** A spreadsheet (.xls) with the titles in its first row and the values in its second. */
    static byte[] xls(String[] titles, String[] values) throws Exception {
        var out = new java.io.ByteArrayOutputStream();
        var book = Workbook.createWorkbook(out);
        var sheet = book.createSheet("sheet1", 0);
        for (int i = 0; i < titles.length; i++) {
            sheet.addCell(new jxl.write.Label(i, 0, titles[i]));
            sheet.addCell(new jxl.write.Label(i, 1, values[i]));
        }
        book.write();
        book.close();
        return out.toByteArray();
    }

    /** Posts the file as the multipart field "file" to the screen at path; the page's text. */
    static String upload(URI forms, String path, String fileName, byte[] content) throws Exception {
        String boundary = "----v4" + System.nanoTime();
        var body = new java.io.ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(forms.resolve(path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
