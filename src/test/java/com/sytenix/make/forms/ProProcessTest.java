/*
 * Drives the production progress screens, new and old, over the order and reports that ProcessData
 * builds. The tests list an order and open each detail screen, follow export links and then wait
 * for the service's exported file. They also close and reopen order lines, split and merge them,
 * and print process tasks. Pages are opened with page, send or bytes; state changes are then read
 * back from OrdB with SQL.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** The production progress (TFrmProProcess and TFrmProProcessOld), through the dispatcher. */
class ProProcessTest extends DispatcherTest {
    /**
     * JUnit Jupiter creates one instance per test method by default, so each test gets freshly
     * built base, order and report data.
     */
    private final ProcessData d = new ProcessData().base().order().reports();

    /**
     * Returns the first match of regex in the page, and fails the test with the whole page as the
     * message when there is none. It turns &amp; back into &, so "x?a=1&amp;b=2" becomes
     * "x?a=1&b=2", ready to send.
     */
    private static String link(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(m.find(), html);
        return m.group().replace("&amp;", "&");
    }

    private String orderLines() {
        // Each order line of the manage number becomes "flag:part:num:outDate". The flag h.TBNo_=?
        // is 1 for lines of d.order and 0 for lines of any other order. Lines are joined by commas
        // with the newest out date first, and the cast to double drops trailing decimal zeros.
        return ProcessData.value("select group_concat(concat(h.TBNo_=?,':',b.PartCode_,':',cast(b.Num_ as double),':',b.OutDate_)"
                + " order by b.OutDate_ desc) from OrdH h join OrdB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " where h.CorpNo_=? and h.ManageNo_=?", d.order, ProcessData.CORP, d.manageNo);
    }

    @Test
    void progressListsOrdersWithTheirDetails() throws Exception {
        String list = page("TFrmProProcess", "TBNo_", d.order, "ManageNo", "", "SearchText_", "", "submit", "search");
        assertTrue(list.contains("TFrmProProcess.detailPlan?tbNo=" + d.order + "&amp;it=1"), list);
        // The export link is followed, and exported then waits for the file of the named service.
        assertTrue(send(link(list, "TFrmProProcess\\.exportProc\\?[^\"]+")).statusCode() == 200);
        assertTrue(ProcessData.exported("TAppODToTB.SearchProPeocess"));
        // The piecework export takes the same query as exportProc and redirects back to the first
        // page of the list.
        String export = link(list, "TFrmProProcess\\.exportProc\\?[^\"]+").replace("exportProc", "exportPiecework");
        assertTrue(send(export).uri().toString().endsWith("TFrmProProcess?pageno=1"));

        // Order, line, part, manage number and process keys that the detail screens read from the
        // query.
        String q = "?tbNo=" + d.order + "&it=1&ordNo=" + d.order + "&ordIt=1&partCode=" + d.part1 + "&manageNo="
                + d.manageNo + "&procCode=" + d.proc;
        assertTrue(page("TFrmProProcess.detailPlan" + q).contains(d.plan));
        assertTrue(page("TFrmProProcess.detailOP" + q).contains(d.report));
        for (String screen : new String[] { "detailAD", "detailBA", "detailOut", "detailRework", "detailSrcap",
                "takeDetail", "showDetail", "analysisDetail", "orderTrack", "proPassRate" }) {
            String html = page("TFrmProProcess." + screen + q);
            // Each screen must render a complete page and must not show a message starting with
            // "(conn=".
            assertTrue(html.contains("</html>") && !html.contains("id=\"msg\">(conn="), screen + html);
        }
        // A start date of 2000 takes in every scrap row of the fixture.
        String scrap = page("TFrmProProcess.detailSrcapAll", "DateFrom_", "2000-01-01", "submit", "search");
        assertTrue(send(link(scrap, "TFrmProProcess\\.exportSrcap\\?[^\"]+")).statusCode() == 200);
        assertTrue(ProcessData.exported("TAppODToTB.getSrcapDetailAll"));
        String analysis = page("TFrmProProcess.analysisDetail", "submit", "search");
        assertTrue(send(link(analysis, "TFrmProProcess\\.exportAnalysisDetail\\?[^\"]+")).statusCode() == 200);
        assertTrue(ProcessData.exported("TAppODToTB.searchAnalysisDetail"));
        String notFinish = page("TFrmProProcess.notFinishAnalysis", "submit", "search");
        assertTrue(send(link(notFinish, "TFrmProProcess\\.exportNotFinish\\?[^\"]+")).statusCode() == 200);
        String plans = page("TFrmProProcess.searchWorkPlan", "DeptCode_", d.dept, "submit", "search");
        assertTrue(plans.contains(d.plan), plans);
        assertTrue(send(link(plans, "TFrmProProcess\\.exportWorkPlan\\?[^\"]+")).statusCode() == 200);
        assertTrue(ProcessData.exported("TAppODToTB.searchWorkPlan"));

        String materials = page("TFrmProProcess.makeListAnalysis", "TBNo_", d.order, "submit", "search");
        assertTrue(materials.contains("</html>") && !materials.contains("(conn="), materials);
    }

    @Test
    void ordersAreClosedReopenedSplitAndMerged() throws Exception {
        assertTrue(page("TFrmProProcess.save", "data", "{\"body\":[{\"TBNo_\":\"" + d.order + "\",\"It_\":\"1\","
                + "\"Remark_\":\"备注" + d.run + "\"}]}").contains("保存成功"));
        // Line keys are "order`line", joined by a backquote.
        assertTrue(page("TFrmProProcess.updateFinishDate", "tbNos", d.order + "`1", "finishDate1", "2030-01-02")
                .contains("修改结案日期成功"));
        // A key for update adds the part code as "order`line`part". newStatus 2 closes the line
        // with the given remark and finish date.
        String closed = page("TFrmProProcess.update", "tbNo", d.order + "`1`" + d.part1, "checkboxName", "on",
                "newStatus", "2", "finishRemark", "结案" + d.run, "newFinishDate", "2030-01-03");
        assertTrue(closed.contains("单项结案，执行完成"), closed);
        // Remark, MKFinish_, finish date and finish remark are read back as one string: the remark
        // saved first, 2, and the closing date and remark.
        assertEquals("备注" + d.run + ":2:2030-01-03:结案" + d.run, ProcessData.value("select concat(Remark_,':',MKFinish_,':',"
                + "FinishDate_,':',FinishRemark_) from OrdB where TBNo_=? and It_=1", d.order));
        // Reopening with newStatus 0 requires a remark; an empty one is refused and nothing
        // changes.
        String noRemark = page("TFrmProProcess.update", "tbNo", d.order + "`1`" + d.part1, "checkboxName", "on",
                "newStatus", "0", "finishRemark", "");
        assertTrue(noRemark.contains("您没有输入结案备注"), noRemark);
        // With a remark, the line reopens and MKFinish_ goes back to 0.
        page("TFrmProProcess.update", "tbNo", d.order + "`1`" + d.part1, "checkboxName", "on", "newStatus", "0",
                "finishRemark", "反结案");
        assertEquals("0", ProcessData.value("select MKFinish_ from OrdB where TBNo_=? and It_=1", d.order));

        // a part of the order moves to a new order of the new date; lines of one part merge into one
        String split = page("TFrmProProcess.splitMK", "tbNos", d.order + "`2", "receiveDate", "2030-02-01",
                "splitRemark", "拆");
        assertTrue(split.contains("拆分订单成功"), split);
        String merged = page("TFrmProProcess.mergeDetail", "tbNos", d.order + "`1", "tbNos", d.order + "`3");
        assertTrue(merged.contains("合并明细成功"), merged);
        // After the split and the merge, part2 is on a line of quantity 20 with out date
        // 2030-02-01, and part1 is on one merged line of 55 with today's date. The 0 flags show
        // both lines now belong to orders other than d.order.
        assertEquals("0:" + d.part2 + ":20:2030-02-01,0:" + d.part1 + ":55:" + java.time.LocalDate.now(), orderLines());
        // The two keys name different orders, so the split is refused.
        String notSame = page("TFrmProProcess.splitMK", "tbNos", d.order + "`1", "tbNos", d.run + "`1", "receiveDate",
                "2030-02-01");
        assertTrue(notSame.contains("请选择同一生产订单的明细进行拆分"), notSame);
    }

    @Test
    void processTasksArePrintedAndSent() throws Exception {
        ProcessData.sql("insert into stepdeputeh (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,StepCode_,Status_,Final_) "
                + "values (?,'SD',?,curdate(),?,?,1,1)", ProcessData.CORP, "SD" + d.run, d.dept, d.step1);
        ProcessData.sql("insert into stepdeputeb (CorpNo_,TBNo_,It_,PartCode_,OriUP_,Final_) values (?,?,1,?,0.5,1)",
                ProcessData.CORP, "SD" + d.run, d.part1);
        // %60 is the URL encoding of the backquote. The first four bytes of the body are the PDF
        // signature.
        byte[] pdf = bytes("TFrmProProcess.printPDF?tbNos=" + d.order + "%601").body();
        assertEquals("%PDF", new String(pdf, 0, 4));
        String none = page("TFrmProProcess.printPDF", "tbNos", d.order + "`2");
        assertTrue(none.contains("请确认勾选商品是否存在工序报价"), none);

        // the batch goes to the print service, which runs the report's address on the ticked lines
        ProcessData.sql("delete from print_report where Class_='TFrmProProcess'");
        BarcodeData.report(d.run, "TFrmProProcess", 1, "", "TFrmProProcess.printPDF");
        ProcessData.sql("update print_report set Params_='tbNos' where Code_=?", "R" + d.run);
        assertTrue(page("TFrmProProcess.sendBatchPrint", "tbNos", d.order + "`1").contains("已送打印"));
        String text = BarcodeData.pdfText(BarcodeData.printedPdf(d.order + "`1"));
        assertTrue(text.contains(d.order), text);
        // Nothing is ticked, so the print is refused.
        assertTrue(page("TFrmProProcess.sendBatchPrint").contains("请先勾选需要打印的记录"));
        // without a customer's plug-in these two print nothing
        assertEquals("", page("TFrmProProcess.printMKDetail"));
        assertEquals("", page("TFrmProProcess.printProcTask"));
    }

    @Test
    void oldProgressShowsTheSameOrders() throws Exception {
        String list = page("TFrmProProcessOld", "TBNo_", d.order, "submit", "search");
        assertTrue(list.contains("TFrmProProcessOld.detailPlan?tbNo=" + d.order + "&amp;it=1"), list);
        // The old list has its own export, fed by the old progress service.
        assertTrue(send(link(list, "TFrmProProcessOld\\.export\\?[^\"]+")).statusCode() == 200);
        assertTrue(ProcessData.exported("TAppODToTB.SearchProPeocessOld"));
        String q = "?tbNo=" + d.order + "&it=1&procCode=" + d.proc;
        // The old plan detail shows 50 in bold for this order line.
        assertTrue(page("TFrmProProcessOld.detailPlan" + q).contains("<strong>50</strong>"));
        assertTrue(page("TFrmProProcessOld.detailOP" + q).contains(d.report));
        for (String screen : new String[] { "detailAD", "detailBA", "detailOut", "detailSrcap" }) {
            String html = page("TFrmProProcessOld." + screen + q);
            assertTrue(html.contains("</html>") && !html.contains("id=\"msg\">(conn="), screen + html);
        }
        String closed = page("TFrmProProcessOld.update", "tbNo", d.order + "`1`" + d.part1, "checkboxName", "on",
                "newStatus", "2", "finishRemark", "结案");
        assertTrue(closed.contains("执行完成"), closed);
        // The old screen closes the line just as the new one does, setting MKFinish_ to 2.
        assertEquals("2", ProcessData.value("select MKFinish_ from OrdB where TBNo_=? and It_=1", d.order));
        String split = page("TFrmProProcessOld.splitMK", "tbNos", d.order + "`2", "receiveDate", "2030-03-01");
        assertTrue(split.contains("拆分订单成功"), split);
    }
}
