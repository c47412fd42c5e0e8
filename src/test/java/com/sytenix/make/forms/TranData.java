/*
 * Static helpers that write and read database rows for the TFrmTranAA tests, always under the corp
 * in CORP. sql and rows bind their parameters in order to the statement's ? marks; value reads a
 * single cell from rows. part and supplier replace any row with the same code; makeOrder and bom
 * insert documents with status 1; upload builds an .xls file in memory and posts it as a multipart
 * form.
 */
package com.sytenix.make.forms;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlDatabase;

/** Rows of other modules' tables (parts, orders, BOMs, suppliers) that the tests put in by SQL. */
final class TranData {
    /**
     * Every helper below writes its rows under this corp number.
     */
    static final String CORP = "100001";

    /**
     * No instances; all members are static.
     */
    private TranData() {
    }

    /**
     * List.of rejects null elements, so a null parameter throws NullPointerException before the
     * statement runs.
     */
    static void sql(String sql, Object... params) {
        MysqlDatabase.execute(sql, List.of(params));
    }

    static List<DataRow> rows(String sql, Object... params) {
        List<DataRow> rows = new ArrayList<>();
        // Collects whatever the query hands to rows::add, building each row with DataRow::new.
        MysqlDatabase.query(sql, List.of(params), rows::add, DataRow::new);
        return rows;
    }

    static String value(String sql, Object... params) {
        List<DataRow> rows = rows(sql, params);
        // Reads the first column of the first row by that column's name, and returns null when
        // there are no rows; for example, a count(*) query gives "0".
        return rows.isEmpty() ? null : rows.get(0).getString(rows.get(0).fields().names().get(0));
    }

    static void part(String code, String desc, String unit, int source, String supCode) {
        // Deletes first so that calling again with the same code replaces the part; Spec_ becomes
        // "S" plus the code, and InUP_ and CostUP_ are both 2.
        sql("delete from PartInfo where CorpNo_=? and Code_=?", CORP, code);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,PartSource_,SupCode_,InUP_,CostUP_) values (?,?,?,?,?,?,?,2,2)",
                CORP, code, desc, "S" + code, unit, source, supCode);
    }

    static void supplier(String code) {
        // Deleting first makes repeated calls replace the supplier; its name is 供应商 plus the code,
        // and its short name is the code itself.
        sql("delete from supinfo where CorpNo_=? and Code_=?", CORP, code);
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_) values (?,?,?,?)", CORP, code, "供应商" + code, code);
    }

    /** An effective, scheduled production order (OrdH/OrdB) of one line. */
    static void makeOrder(String tbNo, String partCode, double num) {
        // ManageNo_ is "M" plus the order number, and the line's MakeNum_ equals its Num_.
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_,MakeDate_,OutDate_,Status_,Final_,ToMK_) values (?,'MK',?,curdate(),?,curdate(),curdate(),1,1,1)",
                CORP, tbNo, "M" + tbNo);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,MakeNum_,Final_,ToMK_) values (?,?,1,?,?,'PCS',?,?,1,1)",
                CORP, tbNo, partCode, "品" + partCode, num, num);
    }

    /** An effective BOM of the product with its materials, each given as code and quantity per product. */
    static void bom(String tbNo, String product, Object... materials) {
        sql("insert into BOMH (CorpNo_,TB_,TBNo_,TBDate_,Status_,Final_) values (?,'BM',?,curdate(),1,1)", CORP, tbNo);
        sql("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values (?,?,1,?,1)", CORP, tbNo, product);
        for (int i = 0; i < materials.length; i += 2)
            sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AtCost_,AssNum_,BaseNum_,Final_) values (?,?,?,?,0,?,1,1)",
                    CORP, tbNo, i / 2 + 1, materials[i], materials[i + 1]);
    }

    /** Posts a one-sheet .xls of the rows (the first the captions) as file1 with the button field to url (no redirects followed). */
    static HttpResponse<String> upload(String url, String button, String[]... rows) throws Exception {
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(xls);
        WritableSheet sheet = book.createSheet("sheet1", 0);
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                sheet.addCell(new Label(c, r, rows[r][c]));
        // The workbook is written and closed before its bytes are taken from the buffer.
        book.write();
        book.close();
        // A boundary tagged with nanoTime separates the form parts; each part starts with -- plus
        // the boundary and CRLF.
        String boundary = "v6boundary" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The button field carries the value true, and the file part follows with its content type
        // and a blank line before the bytes.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + button + "\"\r\n\r\ntrue\r\n--"
                + boundary + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"data.xls\"\r\n"
                + "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(xls.toByteArray());
        // The closing delimiter is the boundary with a trailing --.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
