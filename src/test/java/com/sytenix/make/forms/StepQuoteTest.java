/*
 * Walks the step-quote form through the dispatcher. A quote is created by picking a department and
 * then a step; its lines are added, saved, deleted, imported, exported, printed and searched.
 * After each step the test reads the database back. Each test instance builds a ProcessData base
 * and uses its run-suffixed department, step and parts. Three of the four tests start from
 * newQuote(), and lines() renders a quote's body so a whole state compares as one string.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** The step quotes (FrmStepDepute) and their search (SchStepDepute), through the dispatcher. */
class StepQuoteTest extends DispatcherTest {
    private final ProcessData d = new ProcessData().base();

    /** Department, then step, then the new quote; its number. */
    private String newQuote() throws Exception {
        // Each of these two steps must end at a picker page: first the department picker, then the
        // step picker.
        assertTrue(send("FrmStepDepute.appendStep1").uri().toString().endsWith("SelectDeptInfo"));
        assertTrue(send("FrmStepDepute.appendStep2?deptCode=" + d.dept).uri().toString().endsWith("SelectWorkStep"));
        String modify = page("FrmStepDepute.appendHead?stepCode=" + d.step1);
        assertTrue(modify.contains("切割" + d.run), modify);
        // The head is found by its step code, which carries the run key, so this is the quote just
        // created.
        return ProcessData.value("select TBNo_ from stepdeputeh where CorpNo_=? and StepCode_=?", ProcessData.CORP, d.step1);
    }

    private String lines(String tbNo) {
        // Each line becomes It:Part:Price:Remark, joined by commas in line order. Casting the
        // price to double drops trailing zeros, so a stored 2.5000 reads 2.5 and zero reads 0.
        return ProcessData.value("select group_concat(concat(It_,':',PartCode_,':',cast(OriUP_ as double),':',Remark_) order by It_)"
                + " from stepdeputeb where CorpNo_=? and TBNo_=?", ProcessData.CORP, tbNo);
    }

    private static String link(String html, String regex) {
        // The link must be found and only its first match is taken. Turning &amp; back into &
        // makes the HTML link a requestable address.
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(m.find(), html);
        return m.group().replace("&amp;", "&");
    }

    @Test
    void quoteIsMadeFilledPrintedAndExported() throws Exception {
        String tbNo = newQuote();
        String picked = page("FrmStepDepute.selectProduct", "opera", "append", "items", d.part1, "items", d.part2);
        assertTrue(picked.contains("已添加商品至单据 " + tbNo), picked);
        String saved = page("FrmStepDepute.saveData", "data", "{\"head\":{\"Remark_\":\"头\"},\"body\":[{\"It_\":\"1\","
                + "\"OriUP_\":\"2.5\",\"Remark_\":\"行1\"},{\"It_\":\"2\",\"OriUP_\":\"3\",\"Remark_\":\"行2\"}]}");
        assertTrue(saved.contains("保存成功"), saved);
        // the row's 删除 link posts the line to the form's deleteBody
        String delete = link(page("FrmStepDepute.modify?tbNo=" + tbNo), "(?<=deleteAlter\\(&#39;)FrmStepDepute\\.\\w+(?=&#39;,2\\))");
        assertTrue(page(delete, "it", "2").contains("删除成功"));
        assertEquals("1:" + d.part1 + ":2.5:行1", lines(tbNo));

        // The upload needs a full address, so importExcel is resolved against the address the
        // TMake request ended at.
        String url = send("TMake").uri().resolve("FrmStepDepute.importExcel").toString();
        String imported = ProcessData.upload(url, ProcessData.xls(ProcessData.captions(bytes("FrmStepDepute.importExcel?exportTemplate=true").body()),
                new String[] { d.part2, "4.5", "导入" }), "importFile", "true");
        assertTrue(imported.contains("批次导入商品成功"), imported);
        assertEquals("1:" + d.part1 + ":2.5:行1,2:" + d.part2 + ":4.5:导入", lines(tbNo));

        String modify = page("FrmStepDepute.modify?tbNo=" + tbNo);
        assertTrue(modify.contains("品二" + d.run), modify);
        assertTrue(page("FrmStepDepute.setCustomGrid").contains("name=\"columns\" value=\"PartCode_\""));
        String export = link(modify, "FrmStepDepute\\.exportExcel\\?[^\"]+");
        // The export answers by returning to modify. The file itself comes from the
        // SvrStepDepute.download service, which exported() checks.
        assertTrue(send(export).uri().toString().endsWith("FrmStepDepute.modify"));
        assertTrue(ProcessData.exported("SvrStepDepute.download"));
        byte[] pdf = bytes("FrmStepDepute.exportPdf_STD_SD24_A4_01?tbNo=" + tbNo).body();
        // Every PDF starts with the bytes "%PDF".
        assertEquals("%PDF", new String(pdf, 0, 4));

        // the print service runs the quote's PDF template (a print class whose report is that address)
        ProcessData.sql("delete from print_report where Class_='TRptTranSD'");
        ProcessData.sql("insert into print_report (CorpNo_,Class_,Code_,ReportName_,FileType_,Url_) values (?,?,?,?,1,?)",
                ProcessData.CORP, "TRptTranSD", "STD_SD24_A4_01", "工序报价单", "FrmStepDepute.exportPdf_STD_SD24_A4_01?tbNo=" + tbNo);
        // The page's print link is followed with status=1 in place of status=0.
        String print = page(link(modify, "FrmStepDepute\\.sendPrint\\?[^\"]+").replace("status=0", "status=1"));
        assertTrue(print.contains(tbNo + " 已送打印"), print);
        // The print reply links its download by uid, and the file it gives must also be a PDF.
        byte[] printed = bytes(link(print, "FrmSendPrint\\.download\\?uid=\\d+")).body();
        assertEquals("%PDF", new String(printed, 0, 4));

        String list = page("FrmStepDepute", "submit", "search");
        assertTrue(list.contains(tbNo) && list.contains("车间" + d.run), list);
    }

    @Test
    void aStepCodeWithSignsReachesTheQuoteThroughThePicker() throws Exception {
        // The step code carries &, #, +, a space and %, signs that break an unencoded query
        // string.
        String code = "&#+ %" + d.run;
        ProcessData.sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_) values (?,?,?,?)", ProcessData.CORP, code,
                "符号" + d.run, d.proc);
        String steps = send("FrmStepDepute.appendStep2?deptCode=" + d.dept).body();
        // The picker link must hold the % encoded as %25 just before the run key. Following it
        // must create exactly one head for that code.
        page(link(steps, "FrmStepDepute\\.appendHead\\?[^']+%25" + d.run + "(?=')"));
        assertEquals("1", ProcessData.value("select count(*) from stepdeputeh where CorpNo_=? and StepCode_=?", ProcessData.CORP, code));
    }

    @Test
    void aPartIsQuotedOnceAndPricesAreNumbers() throws Exception {
        String tbNo = newQuote();
        page("FrmStepDepute.selectProduct", "opera", "append", "items", d.part1);
        String twice = page("FrmStepDepute.selectProduct", "opera", "append", "items", d.part1);
        assertTrue(twice.contains("的物料已在清单中"), twice);
        String saved = page("FrmStepDepute.saveData", "data", "{\"body\":[{\"It_\":\"1\",\"OriUP_\":\"2 元\"}]}");
        assertTrue(saved.contains("序1【单价】栏位必须填写数字"), saved);
        assertEquals("1:" + d.part1 + ":0:", lines(tbNo));
    }

    @Test
    void quoteLinesAreSearchedStoppedAndExported() throws Exception {
        String tbNo = newQuote();
        page("FrmStepDepute.selectProduct", "opera", "append", "items", d.part1);
        String list = page("SchStepDepute", "SearchText_", d.part1, "submit", "search");
        assertTrue(list.contains(tbNo) && list.contains("品一" + d.run), list);
        String stopped = page("SchStepDepute.upDisable", "opera", "1", "checkBoxName", tbNo + "`1");
        assertTrue(stopped.contains("批次停用完成"), stopped);
        // Adding 0 turns the stored flag into a number, so it reads "1".
        assertEquals("1", ProcessData.value("select Disable_+0 from stepdeputeb where TBNo_=?", tbNo));

        // Both exports answer by returning to their own list page. The two services checked below
        // must then have run.
        assertTrue(send(link(list, "SchStepDepute\\.export\\?[^\"]+")).uri().toString().endsWith("SchStepDepute"));
        String wages = page("SchStepDepute.detail", "submit", "search");
        assertTrue(send(link(wages, "SchStepDepute\\.exportWagesDetail\\?[^\"]+")).uri().toString()
                .endsWith("SchStepDepute.detail"));
        assertTrue(ProcessData.exported("SvrStepDepute.searchStepDeputeBDetail"));
        assertTrue(ProcessData.exported("SvrStepDepute.searchWagesDetail"));
    }
}
