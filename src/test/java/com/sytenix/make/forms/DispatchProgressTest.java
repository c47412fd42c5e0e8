/*
 * Checks a make order's dispatch screens and its progress pages against data built once for the
 * whole class. @BeforeAll makes a product with a two-material BOM and one process. Through the
 * program it creates a make order of 10, a work plan of 3 and that plan's requisition. It then
 * adds by SQL the material list, a work report, a receipt, and a delivery with its return. The
 * progress tests follow links that link() picks out of the listed pages. Tests that edit, delete
 * or start a plan make their own order with scheduledOrder() and plan(), so the shared mkNo and
 * wkNo stay as data() left them.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlDatabase;

/**
 * The dispatch screens of a make order (processes to dispatch, the work plan's number, the start and stop of
 * production) and the detail pages of its progress (FrmWPProcess, TFrmProProcess, TFrmProProcessOld). The order,
 * its work plan and requisition go through the program; what other modules keep (the material list of the make
 * plan, receipts, deliveries, work reports, the order's received and delivered numbers) is put in by SQL.
 */
class DispatchProgressTest extends DispatcherTest {
    private static final String CORP = "100001";
    /**
     * Static, so that data() and every test share one suffix: the nanosecond clock modulo
     * 100000000 in base 36, at most six characters.
     */
    private static final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    private static final String part = "H8P" + run, dept = "H8D" + run, mat1 = "H8A" + run, mat2 = "H8B" + run;
    private static final String proc = "H8R" + run, manageNo = "H8M" + run;
    /**
     * Set once by data() and only read by the tests.
     */
    private static String mkNo, wkNo;

    @BeforeAll
    static void data() throws Exception {
        // mat1 is counted in KG and mat2 in PCS. All three parts default to the 总仓 warehouse,
        // which the next statements make sure exists.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,CWCode_) values (?,?,?,'规格','PCS','总仓'),"
                + "(?,?,?,'M','KG','总仓'),(?,?,?,'M','PCS','总仓')", CORP, part, "成品" + run, CORP, mat1, "材料甲" + run,
                CORP, mat2, "材料乙" + run);
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values (?,?,0)", CORP, part);
        sql("insert into dept (CorpNo_,Code_,Name_,MakeDept_) values (?,?,?,1)", CORP, dept, "车间" + run);
        // The insert-select adds the warehouse only when it is absent, and the update fills the
        // manage code only when it is empty. Reruns against the same database therefore leave both
        // as they are.
        sql("insert into StockCWList (CorpNo_,CWCode_,Name_) select ?,'总仓','总仓' from dual where not exists "
                + "(select 1 from StockCWList where CorpNo_=? and CWCode_='总仓')", CORP, CORP);
        sql("update StockCWList set ManageCode_='10010001' where CorpNo_=? and CWCode_='总仓' and ManageCode_=''", CORP);
        sql("insert into BOMProcess (CorpNo_,Code_,Name_,DeptCode_) values (?,?,?,?)", CORP, proc, "工序" + run, dept);
        sql("insert into BOMH (CorpNo_,TB_,TBNo_,Status_,Final_) values (?,'BM',?,1,1)", CORP, "BM" + run);
        sql("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values (?,?,1,?,1)", CORP, "BM" + run, part);
        // Per product piece, mat1 is AssNum_ 2 over BaseNum_ 1, which is 2, and mat2 is 1 over 2,
        // which is 0.5. For the plan of 3 that gives the 6 and 1.5 of the requisition.
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_,Final_) values (?,?,1,?,2,1,1),"
                + "(?,?,2,?,1,2,1)", CORP, "BM" + run, mat1, CORP, "BM" + run, mat2);
        sql("insert into BOML2 (CorpNo_,TBNo_,It_,ProcCode_,Final_) values (?,?,1,?,1)", CORP, "BM" + run, proc);
        // a make order of 10 pieces, scheduled by the make plan, with a plan of 3 along the process of the BOM
        Matcher m = Pattern.compile("name=\"TBNo_\" value=\"(MK\\w+)\"").matcher(page("TFrmTranMK.appendHead"));
        assertTrue(m.find());
        mkNo = m.group(1);
        page("TFrmTranMK.selectProduct", "opera", "append", "items", part, "num_" + part, "10");
        page("TFrmTranMK.modify", "tbNo", mkNo, "opera", "save", "TBDate_", today(), "ManageNo_", manageNo);
        page("TFrmTranMK.modify", "tbNo", mkNo, "opera", "final");
        // Marks the order as scheduled and gives it the workshop by SQL, before the work plan is
        // created from it.
        sql("update OrdH set ToMK_=1,DeptCode_=? where CorpNo_=? and TBNo_=?", dept, CORP, mkNo);
        sql("update OrdB set ToMK_=1 where CorpNo_=? and TBNo_=?", CORP, mkNo);
        String created = page("TFrmWorkPlan.createWK", "data", "{\"body\":[{\"OrdNo_\":\"" + mkNo + "\",\"OrdIt_\":1,"
                + "\"ProcCode_\":\"" + proc + "\",\"TBDate_\":\"" + today() + "\",\"DeptCode_\":\"" + dept
                + "\",\"WorkNum_\":3}]}");
        assertTrue(created.contains("\"result\":true"), created);
        // The order has only this one plan, so the first row is its number.
        wkNo = value("select TBNo_ from WorkPlan where CorpNo_=? and OrdNo_=?", CORP, mkNo);
        // its requisition (6 of the first material, 1.5 of the second), finished by the stock module
        String preview = page("TFrmWorkPlan.searchBOMByProcess", "items", wkNo, "redirectPage", "TFrmWorkPlan.modifyWork");
        // Each checkbox of the preview has a value starting with the plan number and a backquote.
        // Every match is sent as a checkBoxName, so generateBA requisitions all the listed
        // materials.
        m = Pattern.compile("value='(" + wkNo + "`[^']*)'").matcher(preview);
        List<String> pairs = new ArrayList<>(List.of("redirectPage", "TFrmWorkPlan.modifyWork", "deptCode", ""));
        while (m.find())
            pairs.addAll(List.of("checkBoxName", m.group(1)));
        page("TFrmWorkPlan.generateBA", pairs.toArray(new String[0]));
        // The requisition is found through its mat1 line. Its head and lines are then confirmed by
        // SQL, as the stock module would confirm them.
        String baNo = value("select TBNo_ from TranC2B where CorpNo_=? and WKNo_=? and PartCode_=?", CORP, wkNo, mat1);
        sql("update TranC2H set Status_=1,Final_=1 where CorpNo_=? and TBNo_=?", CORP, baNo);
        sql("update TranC2B set Final_=1 where CorpNo_=? and TBNo_=?", CORP, baNo);
        // The list needs 5 of each material. Taking 6 of mat1 is 1 over, and taking 1.5 of mat2
        // leaves it 3.5 short. The total taken is 7.5, and these are the numbers the progress
        // pages are expected to show.
        sql("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_,TakeNum_,Final_) values (?,?,1,?,5,6,1),"
                + "(?,?,1,?,5,1.5,1)", CORP, mkNo, mat1, CORP, mkNo, mat2);
        // a received work report of the plan (3 made, 2 passed on, 1 scrapped, 1 reworked; 9 good, 1 failed)
        sql("insert into ProDayH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,WorkType_,Status_,Final_) values "
                + "(?,'OP',?,curdate(),?,2,1,1)", CORP, "OP" + run, dept);
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,ProcCode_,PartCode_,Num_,OutNum_,SrcapNum_,ReworkNum_,"
                + "IsReceive_,WPNo_,DeptCode_,Final_,Remark_) values (?,?,1,?,1,?,?,3,2,1,1,1,?,?,1,?)", CORP, "OP" + run,
                mkNo, proc, part, wkNo, dept, "报" + run);
        // The 9 and the 1 give the pass rate of 90 (9 of 10) that proPassRate is expected to show.
        sql("insert into t_proday_detail (CorpNo_,TBNo_,Reject_,Num_) values (?,?,1,9),(?,?,3,1)", CORP, "OP" + run, CORP,
                "OP" + run);
        // a receipt of 2 and a delivery of 2, of which 1 came back
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,Status_,Final_) values (?,'AD',?,curdate(),?,1,1)",
                CORP, "AD" + run, dept);
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,OrdNo_,OrdIt_,WKNo_,Num_,Final_) values "
                + "(?,?,1,?,?,'PCS',?,1,?,2,1)", CORP, "AD" + run, part, "成品" + run, mkNo, wkNo);
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,Status_,Final_) values (?,'BC',?,curdate(),1,1)", CORP, "BC" + run);
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OrdNo_,OrdIt_,Final_) values "
                + "(?,?,1,?,?,'PCS',2,?,1,1)", CORP, "BC" + run, part, "成品" + run, mkNo);
        sql("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,Status_,Final_) values (?,'AG',?,curdate(),1,1)", CORP, "AG" + run);
        sql("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,BCNo_,BCIt_,Final_) values "
                + "(?,?,1,?,?,'PCS',1,?,1,1)", CORP, "AG" + run, part, "成品" + run, "BC" + run);
        // Received 2, and delivered 1 net (2 out, 1 back), as the stock documents above leave it.
        sql("update OrdB set InNum_=2,OutNum_=1 where CorpNo_=? and TBNo_=?", CORP, mkNo);
    }

    @Test
    void availableStockIsRecalculated() throws Exception {
        String code = "H8S" + run;
        // Expected available stock: 10 in stock less 3 on order less 2 planned is 5.
        sql("insert into PartStock (CorpNo_,Code_,Stock_,OrdNum_,PlanNum_) values (?,?,10,3,2)", CORP, code);
        assertTrue(page("TFrmTranMK").contains("TFrmTranMK.calAvaiStock"));
        // The recalculation is only queued, so the value is polled for up to 5 s (50 × 100 ms).
        // concat turns the decimal into the text 5.0000 for comparison.
        assertTrue(page("TFrmTranMK.calAvaiStock").contains("MRP量及可用库存回算 申请已发送成功"));
        String stock = null;
        for (int i = 0; i < 50 && !"5.0000".equals(stock); i++) {
            Thread.sleep(100);
            stock = value("select concat(AvaiStock_) from PartStock where CorpNo_=? and Code_=?", CORP, code);
        }
        assertEquals("5.0000", stock);
    }

    @Test
    void processesLeftToDispatchAreListedAndDispatched() throws Exception {
        // A separate order of 6, so the shared order's plan doesn't change what is left to
        // dispatch.
        String mk = scheduledOrder("6");
        page("TFrmWorkPlan.modifyWork?tbNo=" + mk);
        String list = page("TFrmWorkPlan.searchProcess?tbNo=" + mk);
        // All 6 are still to dispatch, both in the input and in the script that fills it.
        assertTrue(list.contains(proc) && list.contains("name=\"WorkNum_\" value=\"6\"") && list.contains(".val(6.0)"), list);
        String created = page("TFrmWorkPlan.createWK", "data", "{\"body\":[{\"OrdNo_\":\"" + mk + "\",\"OrdIt_\":\"1\","
                + "\"ProcCode_\":\"" + proc + "\",\"DeptCode_\":\"" + dept + "\",\"WorkNum_\":\"4\",\"TBDate_\":\"" + today()
                + "\"}]}");
        assertTrue(created.contains("\"result\":true"), created);
        assertTrue(page("TFrmWorkPlan.modifyWork").contains("派工单已生成。"));
        // A plan of 4 out of 6 leaves 2 to dispatch.
        assertTrue(page("TFrmWorkPlan.searchProcess?tbNo=" + mk).contains("name=\"WorkNum_\" value=\"2\""));
        // lines without a department make no plan
        assertTrue(page("TFrmWorkPlan.createWK", "data", "{\"body\":[{\"OrdNo_\":\"" + mk + "\",\"OrdIt_\":\"1\","
                + "\"WorkNum_\":\"1\"}]}").contains("当前没有可生成的记录"));
    }

    @Test
    void workPlanNumberAndRemarkAreSaved() throws Exception {
        String mk = scheduledOrder("5");
        String wk = plan(mk, 5);
        String shown = page("TFrmWorkPlan.modifyWork?tbNo=" + mk);
        assertTrue(shown.contains("TFrmWorkPlan.updateWorkNum?tbNo=" + wk + "&amp;it="), shown);
        String form = page("TFrmWorkPlan.updateWorkNum?tbNo=" + wk);
        assertTrue(form.contains("name=\"Num_\" value=\"5\"") && form.contains("车间" + run), form);
        // The modify with Num_ 4 changes the plan, and the order line's PlanNum_ follows it from 5
        // to 4.
        String saved = page("TFrmWorkPlan.updateWorkNum", "TBNo_", wk, "DeptCode_", dept, "ProcCode_", proc, "Num_", "4",
                "TBDate_", today(), "WPRemark", "备注" + run, "opera", "modify");
        assertTrue(saved.contains("保存成功!"), saved);
        assertEquals("4.0000 备注" + run, value("select concat(Num_,' ',Remark_) from WorkPlan where CorpNo_=? and TBNo_=?",
                CORP, wk));
        assertEquals("4.0000", value("select concat(PlanNum_) from OrdB where CorpNo_=? and TBNo_=?", CORP, mk));
        assertTrue(page("TFrmWorkPlan.updateWorkNum?tbNo=" + wk).contains("value=\"备注" + run + "\""));
    }

    @Test
    void workPlanOfAnInspectionIsDeletedOnlyWhenConfirmed() throws Exception {
        String mk = scheduledOrder("2");
        String wk = plan(mk, 2);
        // An inspection row points at the plan through src_no_. A delete without pass then only
        // returns the confirmation script and keeps the plan. With pass=true the plan is deleted,
        // the page redirects to the order, and PlanNum_ drops to 0.
        sql("insert into qc_check_registerh (corp_no_,tb_no_,src_no_,part_code_) values (?,?,?,?)", CORP, "QC" + run, wk,
                part);
        page("TFrmWorkPlan.updateWorkNum?tbNo=" + wk);
        String asked = page("TFrmWorkPlan.updateWorkNum", "TBNo_", wk, "OrdNo_", mk, "Num_", "2", "opera", "delete");
        assertTrue(asked.contains("isDeleteWork('search')"), asked);
        assertEquals("1", value("select count(*) from WorkPlan where CorpNo_=? and TBNo_=?", CORP, wk));
        HttpResponse<String> deleted = send("TFrmWorkPlan.updateWorkNum", "TBNo_", wk, "OrdNo_", mk, "Num_", "2", "opera",
                "delete", "pass", "true");
        assertTrue(deleted.uri().toString().endsWith("TFrmWorkPlan.modifyWork?tbNo=" + mk), deleted.uri().toString());
        assertEquals("0", value("select count(*) from WorkPlan where CorpNo_=? and TBNo_=?", CORP, wk));
        assertEquals("0.0000", value("select concat(PlanNum_) from OrdB where CorpNo_=? and TBNo_=?", CORP, mk));
    }

    @Test
    void productionIsStartedAndStopped() throws Exception {
        String wk = plan(scheduledOrder("1"), 1);
        page("FrmWorkPlanInfo?tbNo=" + wk);
        // Stopping before any start is refused.
        assertTrue(page("FrmWorkPlanInfo.stopStep?tbNo=" + wk).contains("请先标记开始生产时间"));
        String started = page("FrmWorkPlanInfo.startSetp?tbNo=" + wk);
        assertTrue(started.contains("记录开始生产时间 (") && !started.contains("记录停止生产时间 ("), started);
        // Start and stop are each called twice, yet one row of each type (0 then 1) is expected,
        // so a repeat adds no record.
        page("FrmWorkPlanInfo.startSetp?tbNo=" + wk);
        assertTrue(page("FrmWorkPlanInfo.stopStep?tbNo=" + wk).contains("记录停止生产时间 ("));
        page("FrmWorkPlanInfo.stopStep?tbNo=" + wk);
        assertEquals("0 1", value("select group_concat(type_ order by UID_ separator ' ') from t_work_step_time "
                + "where corp_no_=? and wk_no_=?", CORP, wk));
    }

    @Test
    void dispatchProgressDetailsOfTheOrder() throws Exception {
        // Filtered by today and the shared order, so the links that link() picks belong to it.
        String list = page("FrmWPProcess", "TBDate_From", today(), "TBDate_To", today(), "OrdNo_", mkNo, "submit", "1");
        String ad = page(link(list, "FrmWPProcess\\.detailAD\\?[^\"]+"));
        assertTrue(ad.contains("AD" + run) && ad.contains("车间" + run), ad);
        String ba = page(link(list, "FrmWPProcess\\.detailBA\\?[^\"]+"));
        // The mat1 row shows 5, 6 and 1 in that order, and 7.5 is the total taken of both
        // materials.
        assertTrue(ba.matches("(?s).*材料甲" + run + ".*>5<.*>6<.*>1<.*") && ba.contains("<strong>7.5</strong>"), ba);
        String out = page("FrmWPProcess.detailOut?tbNo=" + mkNo + "&it=1");
        assertTrue(out.contains("BC" + run) && out.contains("AG" + run) && out.contains(">-1<"), out);
        String analysis = page("FrmWPProcess.makeListAnalysis", "TBNo_", mkNo, "DateFrom_", today(), "DateTo_", today(),
                "submit", "search");
        // 6 taken against 5 needed marks mat1 as over-drawn (已超领).
        assertTrue(analysis.contains("已超领"), analysis);
        String detail = page(link(analysis, "FrmWPProcess\\.analysisDetail\\?[^\"]+"));
        // mat2 is 3.5 short of its need: 5 less 1.5.
        assertTrue(detail.contains("材料乙" + run) && detail.contains(">3.5<"), detail);
        String taken = page(link(detail, "FrmWPProcess\\.takeDetail\\?partCode=" + mat1 + "[^\"]+"));
        // The mat1 take detail lists only that material's requisition lines.
        assertTrue(taken.contains("BA") && taken.contains("材料甲" + run) && !taken.contains("材料乙" + run), taken);
    }

    @Test
    void productionProgressDetailsOfTheOrder() throws Exception {
        String list = page("TFrmProProcess", "TBNo_", mkNo, "ManageNo", "", "SearchText_", "", "submit", "search");
        assertTrue(page(link(list, "TFrmProProcess\\.detailAD\\?[^\"]+")).contains("AD" + run));
        String ba = page(link(list, "TFrmProProcess\\.detailBA\\?[^\"]+"));
        // The link to a material's detail sits inside script, with its equals sign escaped.
        assertTrue(ba.contains("<strong>7.5</strong>") && ba.contains("partCode\\x3d" + mat1), ba);
        String partDetail = page("TFrmProProcess.detailBA?tbNo=" + mkNo + "&it=1&partCode=" + mat1 + "&pid=1");
        // Only mat1's 6 taken, shown with the workshop of the requisition.
        assertTrue(partDetail.contains("BA") && partDetail.contains("车间" + run) && partDetail.contains("<strong>6</strong>"),
                partDetail);
        String out = page(link(list, "TFrmProProcess\\.detailOut\\?[^\"]+"));
        assertTrue(out.contains("BC" + run) && out.contains(">-1<"), out);
        String scrap = page(link(list, "TFrmProProcess\\.detailSrcap\\?[^\"]+"));
        assertTrue(scrap.contains("OP" + run) && scrap.contains("报" + run), scrap);
        assertTrue(page("TFrmProProcess.detailRework?tbNo=" + mkNo + "&it=1").contains("OP" + run));
        // Looked up by the manage number saved on the shared order.
        String shown = page("TFrmProProcess.showDetail?manageNo=" + manageNo);
        assertTrue(shown.contains("工序" + run) && shown.contains("成品" + run), shown);
        page("TFrmProProcess.makeListAnalysis", "TBNo_", mkNo, "submit", "search");
        String detail = page("TFrmProProcess.analysisDetail?tbNo=" + mkNo);
        String taken = page(link(detail, "TFrmProProcess\\.takeDetail\\?partCode=" + mat2 + "[^\"]+"));
        assertTrue(taken.contains("材料乙" + run) && taken.contains(">1.5<"), taken);
        String old = page("TFrmProProcessOld", "TBNo_", mkNo, "submit", "search");
        String[][] shows = { { "detailAD", "AD" + run }, { "detailBA", "材料甲" + run }, { "detailOut", "AG" + run },
                { "detailSrcap", "OP" + run } };
        // Each older screen's link must open a page that shows the document or material of its
        // kind.
        for (String[] screen : shows)
            assertTrue(page(link(old, "TFrmProProcessOld\\." + screen[0] + "\\?[^\"]+")).contains(screen[1]), screen[0]);
    }

    @Test
    void progressIsExportedForPiecework() throws Exception {
        String list = page("TFrmProProcess", "TBNo_", mkNo, "ManageNo", "", "SearchText_", "", "submit", "search");
        // The piecework export takes the same parameters as the process export, so its address is
        // made from that link.
        String export = link(list, "TFrmProProcess\\.exportProc\\?[^\"]+").replace("exportProc", "exportPiecework");
        assertTrue(send(export).uri().toString().endsWith("TFrmProProcess?pageno=1"));
        // 10 is the length of exportKey=, so the key is everything after it.
        String key = export.substring(export.indexOf("exportKey=") + 10);
        String file = null;
        // Polls for up to 10 s (100 × 100 ms) until the file is finished.
        for (int i = 0; i < 100 && file == null; i++) {
            Thread.sleep(100);
            file = value("select FileName_ from export_excel where ExportKey_=? and Status_=1", key);
        }
        assertTrue(file != null, "no file of " + key);
        jxl.Workbook book = jxl.Workbook.getWorkbook(new java.io.File(file));
        try {
            jxl.Sheet sheet = book.getSheet(0);
            // The caption row plus the one row of the shared order.
            assertEquals(2, sheet.getRows());
            assertEquals(mkNo, sheet.getCell(0, 1).getContents());
            // The column is found by its caption, the process code, so the position of the column
            // doesn't matter.
            assertTrue(sheet.getRow(1)[sheet.findCell(proc).getColumn()].getContents().equals("2"));
        } finally {
            // Closing in finally frees the workbook even when an assertion fails.
            book.close();
        }
    }

    @Test
    void ordersAreTrackedAndPassRatesCounted() throws Exception {
        // A sales order with the shared manage number: 10 ordered, 4 received. The 6 expected on
        // the track page is 10 less 4.
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,ManageNo_,Status_,Final_) values (?,'OD',?,curdate(),"
                + "'',?,1,1)", CORP, "OD" + run, manageNo);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,InNum_,Final_) values "
                + "(?,?,1,?,'成品','规格','PCS',10,10,4,1)", CORP, "OD" + run, part);
        String track = page("TFrmProProcess.orderTrack", "TBDate_From", today(), "TBDate_To", today(), "SearchText_", part,
                "ManageNo_", manageNo, "submit", "search");
        assertTrue(track.contains(">" + manageNo + "<") && track.contains(">6<") && track.contains("车间" + run), track);
        String rate = page("TFrmProProcess.proPassRate", "SearchText_", part, "TBDate_From", today(), "TBDate_To", today(),
                "submit", "search");
        assertTrue(rate.contains(wkNo) && rate.contains("OP" + run) && rate.matches("(?s).*>9<.*>1<.*>90<.*"), rate);
        // A range from 2020-01-01 to today is longer than a year, so the search is refused.
        assertTrue(page("TFrmProProcess.proPassRate", "SearchText_", part, "TBDate_From", "2020-01-01", "TBDate_To", today(),
                "submit", "search").contains("时间查询范围不允许超过1年"));
    }

    /**
     * Returns the first match of regex in the page, with &amp; turned back into &, ready for
     * page(). When nothing matches, the test fails and the message shows the page.
     */
    private static String link(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(m.find(), regex + html);
        return m.group().replace("&amp;", "&");
    }

    /** A confirmed make order of qty pieces of the product that the make plan has scheduled. */
    private static String scheduledOrder(String qty) throws Exception {
        // Unlike the order in data(), this one is not saved with a date or manage number and has
        // no workshop; only its line is marked as scheduled.
        Matcher m = Pattern.compile("name=\"TBNo_\" value=\"(MK\\w+)\"").matcher(page("TFrmTranMK.appendHead"));
        assertTrue(m.find());
        String mk = m.group(1);
        page("TFrmTranMK.selectProduct", "opera", "append", "items", part, "num_" + part, qty);
        page("TFrmTranMK.modify", "tbNo", mk, "opera", "final");
        sql("update OrdB set ToMK_=1 where CorpNo_=? and TBNo_=?", CORP, mk);
        return mk;
    }

    /** A work plan of num pieces of line 1 of the order along the process of the BOM. */
    private static String plan(String mk, int num) throws Exception {
        // The response isn't checked; the number is read from WorkPlan instead. That read is null
        // when no plan was made, and it assumes one plan per order, which the fresh orders of the
        // callers provide.
        page("TFrmWorkPlan.createWK", "data", "{\"body\":[{\"OrdNo_\":\"" + mk + "\",\"OrdIt_\":1,\"ProcCode_\":\"" + proc
                + "\",\"TBDate_\":\"" + today() + "\",\"DeptCode_\":\"" + dept + "\",\"WorkNum_\":" + num + "}]}");
        return value("select TBNo_ from WorkPlan where CorpNo_=? and OrdNo_=?", CORP, mk);
    }

    private static String today() {
        // The JVM's date, while inserted rows take curdate() from the database, so both clocks
        // have to agree on the day.
        return java.time.LocalDate.now().toString();
    }

    private static void sql(String sql, Object... params) {
        MysqlDatabase.execute(sql, List.of(params));
    }

    /**
     * The first column of the first row, as text, or null when the query returns no row.
     */
    private static String value(String sql, Object... params) {
        List<DataRow> rows = new ArrayList<>();
        MysqlDatabase.query(sql, List.of(params), rows::add, DataRow::new);
        return rows.isEmpty() ? null : rows.get(0).getString(rows.get(0).fields().names().get(0));
    }
}
