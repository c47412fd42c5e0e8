/*
 * Seeds the shared rows once per test JVM and supplies helpers that every QC test class uses. The
 * helpers run SQL through MysqlDatabase, poll for rows written by background queues, make raw HTTP
 * calls beyond the inherited page and send, and read PDFs. All codes derive from RUN and DIGITS,
 * which are taken from System.nanoTime when the class loads, so each run writes fresh codes into a
 * database that keeps earlier runs' rows.
 */
package com.sytenix.qc.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlDatabase;

import com.sytenix.DispatcherTest;

/**
 * Rows of other modules and the QC base data that the document jobs read, unique per run: two parts (one with
 * lots) with their inspection standards (two check codes, one with bounds 9.5 to 10.5), a supplier, a customer,
 * a bad reason, received purchases (AB) and a sale (BC); and the signing flows of BH, KS and PIR with the
 * session's user.
 */
abstract class QCFixture extends DispatcherTest {
    static final String CORP = "100001";
    static final String USER = "10010001";
    /**
     * The remainder is below 36^6 (2176782336), so RUN has at most six upper-case base-36
     * characters.
     */
    static final String RUN = Long.toString(System.nanoTime() % 2176782336L, 36).toUpperCase();
    // Base-data codes are six digits, as the program numbers them (its next code is the highest one plus one).
    static final String DIGITS = String.format("%05d", System.nanoTime() % 100000);
    static final String PART = "V10" + RUN, LOT_PART = "V10L" + RUN, CLASS = "QC" + RUN, CATEGORY = "6" + DIGITS;
    static final String CHECK1 = "7" + DIGITS, CHECK2 = "8" + DIGITS, STANDARD = "S" + RUN, REASON = "9" + DIGITS;
    static final String SUP = "SUP" + RUN, CUS = "CUS" + RUN, AB = "AB" + RUN, AB_LOT = "ABL" + RUN, BC = "BC" + RUN;
    static final String WH = "W" + RUN, WH2 = "X" + RUN;
    /**
     * Static on the abstract base, so all subclasses share it. JUnit calls seed before each test
     * class, but only the first call inserts.
     */
    private static boolean seeded;

    /**
     * Being synchronized with the seeded flag keeps test classes that start in parallel from
     * inserting the same codes twice.
     */
    @BeforeAll
    static synchronized void seed() {
        if (seeded)
            return;
        seeded = true;
        // Both parts use class CLASS and warehouse WH. Only LOT_PART has UseLotNumber_ set, and
        // its receipt gets a lot row below.
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_,UseLotNumber_,Used_,CWCode_) values "
                + "(?,?,'检验件','10mm','PCS',?,0,1,?),(?,?,'批号件','20mm','PCS',?,1,1,?)",
                CORP, PART, CLASS, WH, CORP, LOT_PART, CLASS, WH);
        sql("insert into stockcwlist (CorpNo_,CWCode_,Name_,Disable_) values (?,?,'质检仓',0),(?,?,'退货仓',0)",
                CORP, WH, CORP, WH2);
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,Disable_) values (?,?,'质检供应商','质供',0)", CORP, SUP);
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_) values (?,?,'质检客户','质客',0)", CORP, CUS);
        sql("insert into qc_category_code (corp_no_,code_,name_,type_,standard_,enable_) values (?,?,?,0,1,1)",
                CORP, CATEGORY, "来料抽检" + RUN);
        sql("insert into qc_check_code (corp_no_,code_,name_,unit_,value_,standard_,device_,judge_type_,enable_) "
                + "values "
                + "(?,?,?,'mm','10','10±0.5','卡尺',0,1),(?,?,?,'','OK','无划伤','目视',0,1)",
                CORP, CHECK1, "长度" + RUN, CORP, CHECK2, "外观" + RUN);
        sql("insert into qc_check_plan (corp_no_,category_code_,check_code_,required_,enable_) values "
                + "(?,?,?,1,1),(?,?,?,0,1)",
                CORP, CATEGORY, CHECK1, CORP, CATEGORY, CHECK2);
        // Each part gets its own standard on document type AB: STANDARD for PART and STANDARD +
        // "L" for LOT_PART. Each standard links CHECK1 with bounds and CHECK2 with none.
        for (String part : new String[] { PART, LOT_PART }) {
            String no = part.equals(PART) ? STANDARD : STANDARD + "L";
            sql("insert into qc_check_standard (corp_no_,no_,part_code_,class1_,tb_,category_code_,enable_) values "
                    + "(?,?,?,?,'AB',?,1)", CORP, no, part, CLASS, CATEGORY);
            sql("insert into qc_check_standard_link (corp_no_,no_,category_code_,check_code_,standard_value_,float_up_,"
                    + "float_down_) values (?,?,?,?,'10','10.5','9.5'),(?,?,?,?,'OK','','')",
                    CORP, no, CATEGORY, CHECK1, CORP, no, CATEGORY, CHECK2);
        }
        sql("insert into qc_bad_reason (corp_no_,code_,name_,category_code_,enable_) values (?,?,?,?,1)",
                CORP, REASON, "尺寸超差" + RUN, CATEGORY);
        // Both receipts are inserted already confirmed and final (Status_ 1, Final_ 1), each with
        // one line of QCType_ 1.
        sql("insert into trana2h (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,WHCode_,Status_,Final_) values "
                + "(?,'AB',?,now(),?,?,1,1),(?,'AB',?,now(),?,?,1,1)", CORP, AB, SUP, WH, CORP, AB_LOT, SUP, WH);
        sql("insert into trana2b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,CWCode_,QCType_) values "
                + "(?,?,1,?,'检验件','10mm','PCS',20,?,1),(?,?,1,?,'批号件','20mm','PCS',30,?,1)",
                CORP, AB, PART, WH, CORP, AB_LOT, LOT_PART, WH);
        // The lot row holds the same 30 pieces as the lot part's receipt line, none of them used.
        sql("insert into t_lotno_detail (CorpNo_,TBNo_,It_,Type_,PartCode_,LotNo_,Num_,UsedNum_,Final_) values "
                + "(?,?,1,0,?,?,30,0,1)", CORP, AB_LOT, LOT_PART, "LOT" + RUN);
        sql("insert into tranb1h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_) values (?,'BC',?,now(),?,1,1)",
                CORP, BC, CUS);
        sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,Final_) values "
                + "(?,?,1,?,'检验件','10mm','PCS',8,2.5,20,1)", CORP, BC, PART);
        // Old rows are deleted before inserting, so whatever earlier runs left, each of these
        // types ends with workflow enabled and USER as the only signer at step 1.
        for (String tb : new String[] { "BH", "KS", "PIR" }) {
            sql("delete from tboptions where CorpNo_=? and TB_=?", CORP, tb);
            sql("insert into tboptions (CorpNo_,TB_,WorkFlowEnabled_) values (?,?,1)", CORP, tb);
            sql("delete from s_workflow_user where CorpNo_=? and TB_=?", CORP, tb);
            sql("insert into s_workflow_user (CorpNo_,TB_,It_,UserCode_) values (?,?,1,?)", CORP, tb, USER);
        }
    }

    static void sql(String sql, Object... params) {
        MysqlDatabase.execute(sql, List.of(params));
    }

    static List<DataRow> rows(String sql, Object... params) {
        List<DataRow> rows = new ArrayList<>();
        // Each result row is built as a new DataRow and appended, so an empty result gives an
        // empty list.
        MysqlDatabase.query(sql, List.of(params), rows::add, DataRow::new);
        return rows;
    }

    /** Waits up to 30 s for the queues (taken by any running program on this database) to put a row there. */
    static List<DataRow> await(String sql, Object... params) throws InterruptedException {
        // Tries 300 times, 100 ms apart. On timeout the result is an empty list, so callers that
        // take get(0) fail there with an index error.
        for (int i = 0; i < 300; i++) {
            List<DataRow> rows = rows(sql, params);
            if (!rows.isEmpty())
                return rows;
            Thread.sleep(100);
        }
        return List.of();
    }

    /** The address the redirects of a screen ended on. */
    static String landing(String path, String... pairs) throws Exception {
        HttpResponse<String> response = send(path, pairs);
        return response.uri().toString();
    }

    /** The first group of the pattern in the text, or null. */
    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // Only the first match is used, and the regex must contain a capture group because group 1
        // is returned.
        return m.find() ? m.group(1) : null;
    }

    /** A multipart POST of the document number (tbNo) and one file (field "file"); the page it leads to. */
    static String upload(String path, String tbNo, String fileName, String content) throws Exception {
        // The final address of FrmQCManage supplies the base: everything up to its last '/' is
        // kept, and path is appended to it.
        String home = send("FrmQCManage").uri().toString();
        // The boundary comes from nanoTime. Each part ends with CRLF, and the body ends with the
        // closing --boundary--.
        String boundary = "----v10" + System.nanoTime();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"tbNo\"\r\n\r\n" + tbNo + "\r\n--"
                + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        HttpRequest request = HttpRequest.newBuilder(URI.create(home.substring(0, home.lastIndexOf('/') + 1) + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
        // A client from newHttpClient does not follow redirects by default, so the Location header
        // of the answer is read here. Without one, orElseThrow fails the test. Only the last path
        // segment of that header is then opened with page.
        String location = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).headers()
                .firstValue("Location").orElseThrow();
        return page(location.substring(location.lastIndexOf('/') + 1));
    }

    /** The PDF that a print job keeps (print_queue.Pdf_). */
    static byte[] printed(String uid) {
        return MysqlDatabase.run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("select Pdf_ from print_queue where UID_=?")) {
                ps.setString(1, uid);
                try (ResultSet rs = ps.executeQuery()) {
                    // null when no print_queue row has this UID.
                    return rs.next() ? rs.getBytes(1) : null;
                }
            }
        });
    }

    /** The text of the pages of a PDF. */
    static String pdfText(byte[] pdf) throws Exception {
        assertNotNull(pdf);
        // The first four bytes must read "%PDF". ISO-8859-1 maps each byte to exactly one
        // character.
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1, and each page's text is followed by a newline.
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
        return text.toString();
    }

    /** The message line of a page. */
    static String message(String html) {
        // Captures everything after id="msg"> up to the next '<'. Returns null when the page has
        // no such element.
        return find(html, "id=\"msg\">([^<]*)");
    }
}
