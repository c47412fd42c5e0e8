/*
 * Static helpers for the shop-floor tests, holding no state. They run SQL with positional
 * parameters and read single values; the part, step and department inserts are built on these and
 * write under company 100001. A separate helper pulls the text out of a PDF.
 */
package com.sytenix.make.forms;

import java.util.ArrayList;
import java.util.List;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlDatabase;

/** Rows of other modules' tables that the tests put in by SQL, and the text of a PDF page. */
final class ShopFloorData {
    static final String CORP = "100001";
    static final String USER = "10010001";

    private ShopFloorData() {
    }

    static void sql(String sql, Object... params) {
        MysqlDatabase.execute(sql, List.of(params));
    }

    static String value(String sql, Object... params) {
        List<DataRow> rows = new ArrayList<>();
        MysqlDatabase.query(sql, List.of(params), rows::add, DataRow::new);
        // Returns the first column of the first row, found by its field name, or null when the
        // query returns no rows; dept() uses that null as its test for a missing row.
        return rows.isEmpty() ? null : rows.get(0).getString(rows.get(0).fields().names().get(0));
    }

    static void part(String code, String desc, String spec) {
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,?,?,?,'PCS')", CORP, code, desc, spec);
    }

    static void step(String code, String name, String procCode) {
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_) values (?,?,?,?)", CORP, code, name, procCode);
    }

    /** A department once (the tests share fixed department codes). */
    static void dept(String code, String name, boolean makeDept, int personMachinery) {
        // The lookup comes first so that a second call with the same code writes nothing instead
        // of a duplicate row.
        if (value("select Code_ from dept where CorpNo_=? and Code_=?", CORP, code) == null)
            sql("insert into dept (CorpNo_,Code_,Name_,MakeDept_,PersonMachineryNum_) values (?,?,?,?,?)", CORP, code,
                    name, makeDept, personMachinery);
    }

    /** The text of a PDF. */
    static String pdfText(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1, so the loop runs from 1 to the page count inclusive, and
        // each page's text ends with a newline.
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
        return text.toString();
    }
}
