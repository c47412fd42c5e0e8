/*
 * Checks the processing quote screens. A quote is created in steps (department, process, head) and
 * given two parts. It is then priced, edited, imported from Excel, exported, printed and made
 * effective. The screens keep the quote last opened, so calls such as saveData, deleteBody and
 * check name no number and act on it. The second test covers status rules: a zero price blocks the
 * effective status, a status is set only once, and the check lists earlier quotes of the same
 * parts. A voided quote stays voided.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** The processing quotes (TFrmProcDepute) and their search (TSchProcDepute), through the dispatcher. */
class ProcQuoteTest extends DispatcherTest {
    /**
     * Only base data is needed here; the quotes are built by the tests.
     */
    private final ProcessData d = new ProcessData().base();

    private String newQuote() throws Exception {
        assertTrue(send("TFrmProcDepute.appendStep1").uri().toString().endsWith("SelectDeptInfo"));
        assertTrue(send("TFrmProcDepute.appendStep2?deptCode=" + d.dept).uri().toString().endsWith("SelectProcess"));
        page("TFrmProcDepute.appendHead?procCode=" + d.proc);
        String tbNo = ProcessData.value("select TBNo_ from ProcDeputeH where CorpNo_=? and ProcCode_=? order by UID_ desc",
                ProcessData.CORP, d.proc);
        String picked = page("TFrmProcDepute.selectProduct", "opera", "append", "items", d.part1, "items", d.part2);
        assertTrue(picked.contains("已添加商品至单据 " + tbNo), picked);
        return tbNo;
    }

    /** Prices the two lines of the quote last opened. */
    private void price() throws Exception {
        assertTrue(page("TFrmProcDepute.saveData", "data", "{\"body\":[{\"It_\":\"1\",\"PartCode_\":\"" + d.part1
                + "\",\"OriUP_\":\"1\"},{\"It_\":\"2\",\"PartCode_\":\"" + d.part2 + "\",\"OriUP_\":\"2\"}]}")
                .contains("保存成功"));
    }

    /**
     * Lines as "It:part:price:remark", in line order, comma-joined.
     */
    private String lines(String tbNo) {
        return ProcessData.value("select group_concat(concat(It_,':',PartCode_,':',cast(OriUP_ as double),':',Remark_) order by It_)"
                + " from ProcDeputeB where CorpNo_=? and TBNo_=?", ProcessData.CORP, tbNo);
    }

    private static String link(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(m.find(), html);
        return m.group().replace("&amp;", "&");
    }

    @Test
    void quoteIsFilledCheckedPrintedAndExported() throws Exception {
        String tbNo = newQuote();
        String saved = page("TFrmProcDepute.saveData", "data", "{\"head\":{\"Remark_\":\"头\"},\"body\":[{\"It_\":\"1\","
                + "\"PartCode_\":\"" + d.part1 + "\",\"OriUP_\":\"1.2\",\"QualityB_\":\"0.8\",\"Remark_\":\"r1\"},"
                + "{\"It_\":\"2\",\"PartCode_\":\"" + d.part2 + "\",\"OriUP_\":\"2\",\"Remark_\":\"r2\"}]}");
        assertTrue(saved.contains("保存成功"), saved);
        assertTrue(page("TFrmProcDepute.deleteBody?it=2").contains("删除成功"));
        // The upload needs an absolute URL, so the import address is resolved against the URI that
        // TMake lands on.
        String url = send("TMake").uri().resolve("TFrmProcDepute.importExcel").toString();
        // The row is laid out under the captions of the exported template. Part2 gets price 6.5
        // and remark 导入, and the seventh to ninth cells, 10, 20 and 0.8, land in FlowStart_,
        // FlowEnd_ and FlowCapacity_.
        String imported = ProcessData.upload(url, ProcessData.xls(ProcessData.captions(bytes("TFrmProcDepute.importExcel?exportTemplate=true").body()),
                new String[] { d.part2, "6.5", "导入", "", "", "", "10", "20", "0.8" }), "importFile", "true");
        assertTrue(imported.contains("批次导入商品修改成功"), imported);
        assertEquals("1:" + d.part1 + ":1.2:r1,2:" + d.part2 + ":6.5:导入", lines(tbNo));
        // These columns are stored with four decimals, so 10 is read back as 10.0000.
        assertEquals("10.0000 20.0000 0.8000", ProcessData.value("select concat_ws(' ',FlowStart_,FlowEnd_,FlowCapacity_) from ProcDeputeB"
                + " where CorpNo_=? and TBNo_=? and It_=2", ProcessData.CORP, tbNo));

        String modify = page("TFrmProcDepute.modify?tbNo=" + tbNo);
        assertTrue(modify.contains("品二" + d.run) && modify.contains("deleteAlter"), modify);
        assertTrue(page("TFrmProcDepute.setCustomGrid").contains("name=\"columns\""));
        // The export redirects back to the modify screen.
        assertTrue(send(link(modify, "TFrmProcDepute\\.exportExcel\\?[^\"]+")).uri().toString()
                .endsWith("TFrmProcDepute.modify"));
        assertTrue(ProcessData.exported("TAppProcDepute.download"));
        assertEquals("%PDF", new String(bytes("TFrmProcDepute.exportPdf_STD_CE24_A4_01?tbNo=" + tbNo).body(), 0, 4));

        // no earlier quote of these parts: the check makes it effective at once
        assertTrue(page("TFrmProcDepute.check").contains("单据生效成功"));
        assertEquals("1", ProcessData.value("select Status_ from ProcDeputeH where TBNo_=?", tbNo));
        // The count comes back as text. Any count from 1 upward sorts after "0", so this asserts
        // at least one TranCE sync row.
        assertTrue(ProcessData.value("select count(*) from SyncERP where Class_='TranCE' and TBNo_=?", tbNo).compareTo("0") > 0);

        // Only this report remains for the class. Its Url_ is the quote's PDF export, which
        // sendPrint then runs.
        ProcessData.sql("delete from print_report where Class_='TRptTranCE'");
        ProcessData.sql("insert into print_report (CorpNo_,Class_,Code_,ReportName_,FileType_,Url_) values (?,?,?,?,1,?)",
                ProcessData.CORP, "TRptTranCE", "STD_CE24_A4_01", "加工报价单", "TFrmProcDepute.exportPdf_STD_CE24_A4_01?tbNo=" + tbNo);
        String print = page(link(page("TFrmProcDepute.modify?tbNo=" + tbNo), "TFrmProcDepute\\.sendPrint\\?[^\"]+"));
        assertTrue(print.contains(tbNo + " 已送打印"), print);
        // The print answer links a download by uid, and that file must be a PDF.
        assertEquals("%PDF", new String(bytes(link(print, "FrmSendPrint\\.download\\?uid=\\d+")).body(), 0, 4));

        String list = page("TFrmProcDepute", "submit", "search");
        assertTrue(list.contains(tbNo) && list.contains("制程" + d.run), list);
        String search = page("TSchProcDepute", "SearchText_", d.part1, "submit", "search");
        assertTrue(search.contains(tbNo) && search.contains("品一" + d.run), search);
        assertTrue(send(link(search, "TSchProcDepute\\.export\\?[^\"]+")).uri().toString().endsWith("TSchProcDepute"));
        assertTrue(ProcessData.exported("TAppProcDepute.Search_ProcDeputeBDetail"));
    }

    @Test
    void statusIsSetOnceAndCheckListsEarlierQuotes() throws Exception {
        String first = newQuote();
        String unpriced = page("TFrmProcDepute.updatStatus?tbNo=" + first + "&status=1");
        assertTrue(unpriced.contains("序 1 单身价格为0，不允许生效"), unpriced);
        price();
        // Once priced, the first status change answers true; repeating the same status answers
        // false.
        assertTrue(page("TFrmProcDepute.updatStatus?tbNo=" + first + "&status=1").contains("\"status\":true"));
        String twice = page("TFrmProcDepute.updatStatus?tbNo=" + first + "&status=1");
        assertTrue(twice.contains("\"status\":false"), twice);

        String second = newQuote();
        price();
        // the same parts were quoted before: the check lists them and leaves the quote a draft
        String check = page("TFrmProcDepute.check");
        assertTrue(check.contains("生效检测") && check.contains(first), check);
        assertEquals("0", ProcessData.value("select Status_ from ProcDeputeH where TBNo_=?", second));
        // submit=true makes the second quote effective despite the earlier ones.
        assertTrue(page("TFrmProcDepute.check?submit=true").contains("单据生效成功"));

        // a voided quote is not made effective again
        String voided = newQuote();
        price();
        // Voiding answers true. Asking for effective afterwards answers false, and Status_ stays
        // -1.
        assertTrue(page("TFrmProcDepute.updatStatus?tbNo=" + voided + "&status=-1").contains("\"status\":true"));
        assertTrue(page("TFrmProcDepute.updatStatus?tbNo=" + voided + "&status=1").contains("\"status\":false"));
        assertEquals("-1", ProcessData.value("select Status_ from ProcDeputeH where TBNo_=?", voided));
    }
}
