/*
 * Drives the make-order and work-plan forms through the dispatcher, page by page, and checks the
 * database with this class's own SQL helpers for the company CORP. A @BeforeAll step builds one
 * product with a BOM of two materials and one process. It confirms a make order of 10 pieces,
 * flags it as scheduled, and dispatches 4 into one work plan. Most tests share that order and
 * plan, mkNo and wkNo, so a test that moves the plan's date or splits it changes what the others
 * find. Tests that need an order of their own use scheduledOrder, newWorkPlan or routedWorkPlan.
 * Sheets go up as multipart posts written with jxl, and PDFs and exports are read back as text
 * through pdfText and exported.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlDatabase;

/**
 * Production orders (TFrmTranMK) and their dispatch into work plans (TFrmWorkPlan, FrmWorkPlanDetail,
 * FrmWorkPlanInfo and the prints), through the dispatcher. Parts, departments and the warehouse are put in by
 * SQL; the scheduling flags that the make plan sets (ToMK_) too.
 */
class MakeOrderDispatchTest extends DispatcherTest {
    /**
     * The company of every row that this class writes and reads.
     */
    private static final String CORP = "100001";
    private static final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    /**
     * The product, department, two materials and process codes, each a prefix plus the run code.
     */
    private static final String part = "V3P" + run;
    private static final String dept = "V3D" + run;
    private static final String mat1 = "V3A" + run;
    private static final String mat2 = "V3B" + run;
    private static final String proc = "V3R" + run;
    /**
     * Set once by data() and read by most tests.
     */
    private static String mkNo;
    private static String wkNo;

    @BeforeAll
    static void data() throws Exception {
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,?,?,?,'PCS')", CORP, part, "成品" + run,
                "规格" + run);
        // MakeDept_ 1 makes the department a production department that plans can be dispatched
        // to.
        sql("insert into dept (CorpNo_,Code_,Name_,MakeDept_) values (?,?,?,1)", CORP, dept, "车间" + run);
        // An insert-select with not exists, so the warehouse row is added only when the company
        // has none, and reruns keep a single row.
        sql("insert into StockCWList (CorpNo_,CWCode_,Name_) select ?,'总仓','总仓' from dual where not exists "
                + "(select 1 from StockCWList where CorpNo_=? and CWCode_='总仓')", CORP, CORP);
        // the product's BOM: two materials (2 a piece, 1 for 2 pieces) and one process of the department
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,CWCode_) values (?,?,?,'M','KG','总仓'),"
                + "(?,?,?,'M','PCS','总仓')", CORP, mat1, "材料甲" + run, CORP, mat2, "材料乙" + run);
        // The manager code is filled only when it is empty, so a value already set is kept.
        sql("update StockCWList set ManageCode_='10010001' where CorpNo_=? and CWCode_='总仓' and ManageCode_=''", CORP);
        sql("insert into BOMProcess (CorpNo_,Code_,Name_,DeptCode_) values (?,?,?,?)", CORP, proc, "工序" + run, dept);
        // BOM header BM+run, with status 1 and final 1, for the product in BOMB.
        sql("insert into BOMH (CorpNo_,TB_,TBNo_,Status_,Final_) values (?,'BM',?,1,1)", CORP, "BM" + run);
        sql("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values (?,?,1,?,1)", CORP, "BM" + run, part);
        // Material one needs 2 per piece (AssNum 2, BaseNum 1) and material two 1 per 2 pieces.
        // The 10-piece order therefore needs 20 of material one and 5 of material two.
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_,Final_) values (?,?,1,?,2,1,1),"
                + "(?,?,2,?,1,2,1)", CORP, "BM" + run, mat1, CORP, "BM" + run, mat2);
        // The single process of the route, which belongs to the department.
        sql("insert into BOML2 (CorpNo_,TBNo_,It_,ProcCode_,Final_) values (?,?,1,?,1)", CORP, "BM" + run, proc);
        mkNo = newOrder();
        // selectProduct takes no order number, and the checks on mkNo show that it fills the order
        // that appendHead has just opened in the session.
        page("TFrmTranMK.selectProduct", "opera", "append", "items", part, "num_" + part, "10");
        // Saves the header with a manage number, then confirms the order, which gives it Status_
        // 1.
        page("TFrmTranMK.modify", "tbNo", mkNo, "opera", "save", "TBDate_", today(), "ManageNo_", "M" + run);
        page("TFrmTranMK.modify", "tbNo", mkNo, "opera", "final");
        // the make plan schedules the order (ToMK_ 1) before it is dispatched
        sql("update OrdH set ToMK_=1 where CorpNo_=? and TBNo_=?", CORP, mkNo);
        sql("update OrdB set ToMK_=1 where CorpNo_=? and TBNo_=?", CORP, mkNo);
        page("TFrmWorkPlan.modifyWork?tbNo=" + mkNo);
        page("TFrmWorkPlan.appendWorkPlan", "items", "1`4", "deptCode", dept, "tbDate", today());
        // At this point the order has exactly one plan, so the first row is it.
        wkNo = value("select TBNo_ from WorkPlan where CorpNo_=? and OrdNo_=?", CORP, mkNo);
    }

    @Test
    void makeOrderIsAddedFilledAndFinalized() throws Exception {
        assertEquals("1", value("select Status_ from OrdH where CorpNo_=? and TBNo_=?", CORP, mkNo));
        assertEquals("M" + run, value("select ManageNo_ from OrdH where CorpNo_=? and TBNo_=?", CORP, mkNo));
        // The order line keeps the 10 pieces chosen in selectProduct.
        assertEquals(10.0, Double.parseDouble(value("select MakeNum_ from OrdB where CorpNo_=? and TBNo_=? and It_=1",
                CORP, mkNo)));
        String list = page("TFrmTranMK", "TBNo_", mkNo, "submit", "1");
        assertTrue(list.contains(mkNo) && list.contains("M" + run), list);
        String modify = page("TFrmTranMK.modify?tbNo=" + mkNo);
        // The confirmed order is shown with its undo (撤销) button.
        assertTrue(modify.contains("成品" + run) && modify.contains("撤销"), modify);
    }

    @Test
    void makeOrderRulesOnStatusAndLines() throws Exception {
        // An order with no lines, used for the refusals.
        String empty = newOrder();
        // TFrmTranMK.modify keeps the result of a post for the next visit of the document
        page("TFrmTranMK.modify", "tbNo", empty, "opera", "final");
        // Confirming an order with no lines is refused.
        assertTrue(page("TFrmTranMK.modify?tbNo=" + empty).contains("没有单身，不允许生效"));
        // mkNo is confirmed, so deleting a line is refused both on the confirm page and in the
        // JSON reply.
        assertTrue(page("TFrmTranMK.contentDeleteBody?tbNo=" + mkNo + "&it=1").contains("不是草稿状态，不允许删除单身"));
        assertTrue(page("TFrmTranMK.deleteBody?tbNo=" + mkNo + "&it=1").contains("\"result\":false"));
        // Saving a confirmed order is refused, and the message shows on the next visit.
        page("TFrmTranMK.modify", "tbNo", mkNo, "opera", "save", "Remark_", "x");
        assertTrue(page("TFrmTranMK.modify?tbNo=" + mkNo).contains("只有草稿状态的单据才可以修改"));
        // Cancelling the empty draft sets its status to -1.
        page("TFrmTranMK.modify", "tbNo", empty, "opera", "cancel");
        assertEquals("-1", value("select Status_ from OrdH where CorpNo_=? and TBNo_=?", CORP, empty));
    }

    @Test
    void makeOrderLineScreens() throws Exception {
        assertTrue(page("TFrmTranMK.modifyBody?tbNo=" + mkNo + "&it=1").contains("成品" + run));
        // updateDescSpec reports success on the confirmed order.
        assertTrue(page("TFrmTranMK.updateDescSpec?tbNo=" + mkNo).contains("品名规格更新成功！"));
        // The outsource-purchase screen lists the order's product.
        String toDB = page("TFrmTranMK.searchMKToDB?tbNo=" + mkNo);
        assertTrue(toDB.contains("转委外采购") && toDB.contains("成品" + run), toDB);
        String op = page("FrmWPProcess.detailOP?ordNo=" + mkNo + "&ordIt=1");
        assertTrue(op.contains("订单单号：" + mkNo), op);
    }

    @Test
    void makeOrderPrints() throws Exception {
        assertTrue(pdfText("TFrmTranMK.exportPdf?tbNo=" + mkNo).contains("成品" + run));
        assertTrue(pdfText("FrmMKReport.exportPdf_MK33_L3?tbNo=" + mkNo).contains(mkNo));
    }

    @Test
    void orderIsDispatchedIntoWorkPlans() throws Exception {
        assertEquals(dept, value("select DeptCode_ from WorkPlan where CorpNo_=? and TBNo_=?", CORP, wkNo));
        // PlanNum_ is the 4 pieces dispatched in data().
        assertEquals(4.0, Double.parseDouble(value("select PlanNum_ from OrdB where CorpNo_=? and TBNo_=?", CORP, mkNo)));
        String list = page("TFrmWorkPlan", "TBNo_", mkNo, "ToWK_", "", "submit", "1");
        assertTrue(list.contains(mkNo), list);
        String make = page("TFrmWorkPlan.searchMake?tbNo=" + mkNo);
        assertTrue(make.contains("value='1`6.000000'"), make);
        String work = page("TFrmWorkPlan.modifyWork?tbNo=" + mkNo);
        assertTrue(work.contains(wkNo), work);
        // An empty department is refused.
        assertTrue(page("TFrmWorkPlan.appendWorkPlan", "items", "1`2", "deptCode", "", "tbDate", today())
                .contains("部门不允许为空！"));
        // A quantity that is not a number is refused, and the message names the value.
        assertTrue(page("TFrmWorkPlan.appendWorkPlan", "items", "1`x", "deptCode", dept, "tbDate", today())
                .contains("派工数量 x 不是数字"));
    }

    @Test
    void workPlanDetailsAreListedMovedAndSplit() throws Exception {
        String list = page("FrmWorkPlanDetail?TBNo_=" + mkNo);
        assertTrue(list.contains(wkNo) && list.contains("车间" + run), list);
        // updateWKDate moves one plan. batchUpdateWKDate takes items of the form plan`dept` and
        // moves them again.
        page("FrmWorkPlanDetail.updateWKDate", "wkNo", wkNo, "wkDate", "2030-01-02");
        assertEquals("2030-01-02", value("select TBDate_ from WorkPlan where CorpNo_=? and TBNo_=?", CORP, wkNo));
        page("FrmWorkPlanDetail.batchUpdateWKDate", "items", wkNo + "`" + dept + "`", "wkDate", "2030-01-03");
        assertEquals("2030-01-03", value("select TBDate_ from WorkPlan where CorpNo_=? and TBNo_=?", CORP, wkNo));
        assertTrue(page("FrmWorkPlanDetail.updateWorkDept", "items", wkNo + "`" + dept + "`", "workDeptCode", dept)
                .contains("操作成功"));
        // The body rows carry the plan number, and WPRemark is stored as the plan's Remark_.
        String saved = page("FrmWorkPlanDetail.save", "data",
                "{\"body\":[{\"WKNo_\":\"" + wkNo + "\",\"WPRemark\":\"备注" + run + "\"}]}");
        assertTrue(saved.contains("保存成功"), saved);
        assertEquals("备注" + run, value("select Remark_ from WorkPlan where CorpNo_=? and TBNo_=?", CORP, wkNo));
        // Splitting off 1 piece leaves two plans for the order.
        page("FrmWorkPlanDetail.splitWorkNo", "wkNo", wkNo, "wkNum", "1");
        assertEquals("2", value("select count(*) from WorkPlan where CorpNo_=? and OrdNo_=?", CORP, mkNo));
    }

    @Test
    void workPlanDetailsExportToExcel() throws Exception {
        String list = page("FrmWorkPlanDetail?TBNo_=" + mkNo);
        // The list's export link carries a service and an exportKey, with & written as &amp; in
        // the HTML. Visiting the link starts the export, and exported waits for its file.
        Matcher m = Pattern.compile("FrmWorkPlanDetail.exportExcel\\?service=([^&]+)&amp;exportKey=(\\w+)").matcher(list);
        assertTrue(m.find(), list);
        page("FrmWorkPlanDetail.exportExcel?service=" + m.group(1) + "&exportKey=" + m.group(2));
        assertTrue(exported(m.group(2)).contains(wkNo));
    }

    @Test
    void workPlanPrints() throws Exception {
        assertTrue(pdfText("FrmWorkPlanReport.exportPdf_WP06_L3?tbNos=" + wkNo).contains(mkNo));
        assertTrue(pdfText("FrmWorkPlanReport.exportPdf_WP09_L2?tbNos=" + wkNo).contains("成品" + run));
        assertTrue(pdfText("FrmWorkPlanReport.exportPdf_WP_QRCode?tbNos=" + wkNo).contains("成品" + run));
        // The new QR label names the order line as order-1.
        assertTrue(pdfText("FrmWorkPlanReport.exportPdf_WP_QRCodeNew?tbNos=" + wkNo).contains(mkNo + "-1"));
        // the requisition prints of a plan without a requisition: the template with an empty material list
        assertTrue(pdfText("FrmWorkPlanReport.exportPdf_WP03?tbNos=" + wkNo).contains("派工领料单"));
        assertTrue(pdfText("FrmWorkPlanReport.exportPdf_WP01?tbNos=" + wkNo).contains("领料面辅料正打表"));
        assertTrue(pdfText("FrmWorkPlanDetail.batchPrint?tbNos=" + wkNo).contains("成品" + run));
        // The date as stored is looked for with its first two characters dropped. A date such as
        // 2030-01-03 is matched as 30-01-03.
        String date = value("select TBDate_ from WorkPlan where CorpNo_=? and TBNo_=?", CORP, wkNo);
        assertTrue(pdfText("FrmWorkPlanReport.exportPdf?tbNos=" + wkNo).contains(date.substring(2)));
    }

    @Test
    void workPlanInfoAndBoards() throws Exception {
        String info = page("FrmWorkPlanInfo?tbNo=" + wkNo);
        assertTrue(info.contains(mkNo + "-1") && info.contains("车间" + run), info);
        // Refreshing the plan's progress reports that the line board was updated.
        assertTrue(page("FrmWorkPlanInfo.updateWPProgress?tbNo=" + wkNo).contains("生产线看板已更新！"));
        assertTrue(page("FrmWorkPlanDecorder?tbNo=" + wkNo).contains(mkNo + "-1"));
        // the plan's printed QR code (/i.code) opens its form (bean wpInfo)
        String code = value("select QRCode_ from WorkPlan where CorpNo_=? and TBNo_=?", CORP, wkNo);
        // The path ../i.<code> leaves the form path for the site's short QR address.
        assertTrue(page("../i." + code).contains(mkNo + "-1"));
        assertTrue(page("FrmWorkPlanProgress?tbNo=" + wkNo).contains("成品" + run));
    }

    @Test
    void orderLinesBecomeMakeOrdersAndSplit() throws Exception {
        String od = "OD" + run;
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,ManageNo_,WHCode_,Status_) values (?,'OD',?,curdate(),"
                + "'V3C',?,'总仓',1)", CORP, od, "N" + run);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,MakeNum_) values (?,?,1,?,'成品','PCS',20,20),"
                + "(?,?,2,?,'材料','KG',5,0)", CORP, od, part, CORP, od, mat1);
        // The conversion list shows each line as order`line`quantity left: 20 and 5.
        String list = page("TFrmTranMK.changeODToMK", "TBNo_", od, "MKNos_", "false", "submit", "1");
        assertTrue(list.contains(od + "`1`20") && list.contains(od + "`2`5"), list);
        // 21 is more than the 20 not yet converted, so it is refused.
        assertTrue(page("TFrmTranMK.createMK", "chkPartCode", od + "`1`21").contains("不大于未转数量"));
        String made = page("TFrmTranMK.createMK", "chkPartCode", od + "`1`12", "chkPartCode", od + "`2`5");
        Matcher m = Pattern.compile("转生产单成功，单号为：.*?(MK\\w+)").matcher(made);
        assertTrue(m.find(), made);
        String mk = m.group(1);
        assertEquals("12.0000 " + mk + " 0", value("select concat(ODToMKNum_,' ',MKNos_,' ',ToMK_) from OrdB "
                + "where CorpNo_=? and TBNo_=? and It_=1", CORP, od));
        assertEquals("2", value("select ToMK_ from OrdB where CorpNo_=? and TBNo_=? and It_=2", CORP, od));
        // The new order's line keeps the sales order number in CusPurNo_.
        assertEquals(od, value("select CusPurNo_ from OrdB where CorpNo_=? and TBNo_=? and It_=1", CORP, mk));
        assertTrue(page("TFrmTranMK.split?tbNo=" + mk).contains(mk + "已分单完成！"));
        // After the split there are two order lines with line number 1 that point to the sales
        // order.
        assertEquals("2", value("select count(*) from OrdB where CorpNo_=? and CusPurNo_=? and It_=1", CORP, od));
    }

    @Test
    void makeOrderMaterialsAndFollowUps() throws Exception {
        // 10 pieces × 2 gives the 20 of material one on the notice.
        String notice = pdfText("TFrmTranMK.printPTNotice?tbNo=" + mkNo);
        assertTrue(notice.contains("材料甲" + run) && notice.contains("20"), notice);
        assertTrue(pdfText("TFrmTranMK.printMaterial?tbNo=" + mkNo).contains("材料乙" + run));
        // createBA takes no order number, so the order is opened first.
        page("TFrmTranMK.modify?tbNo=" + mkNo);
        String ba = page("TFrmTranMK.createBA");
        Matcher m = Pattern.compile("领料单生成成功，单号为：.*?(BA\\w+)").matcher(ba);
        assertTrue(m.find(), ba);
        // The requisition takes 20 of material one, the full need of the 10-piece order.
        assertEquals("20.0000", value("select concat(Num_) from TranC2B where CorpNo_=? and TBNo_=? and PartCode_=?",
                CORP, m.group(1), mat1));
        // A second call is refused and names the first requisition.
        assertTrue(page("TFrmTranMK.createBA").contains("已有领料单 " + m.group(1)));
        assertTrue(page("TFrmTranMK.createNA?tbNo=" + mkNo).contains("已生成批次申购单"));
        // createDB follows the outsource screen of the order, and the opera field carries V3S+run.
        page("TFrmTranMK.searchMKToDB?tbNo=" + mkNo);
        String db = page("TFrmTranMK.createDB", "items", "1", "opera", "V3S" + run);
        assertTrue(db.contains("订单已生成委外采购订单") && db.contains("DB"), db);
        // The print job's link gives a uid, and the PDF downloaded by that uid must name the
        // order.
        String sent = page("TFrmTranMK.sendPrint?tbNo=" + mkNo + "&status=1&printClassName=TRptTranMK");
        m = Pattern.compile("FrmSendPrint.download\\?uid=(\\d+)").matcher(sent);
        assertTrue(m.find(), sent);
        assertTrue(pdfText("FrmSendPrint.download?uid=" + m.group(1)).contains(mkNo));
    }

    @Test
    void outsourcedOrderMaterialsBecomeAPickListForTheCustomer() throws Exception {
        String od = "DB" + run;
        // An order of type MK with MakeTB_ DB, for 2 pieces, whose MakeListB needs 4 of material
        // one.
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,MakeTB_,Status_) values (?,'MK',?,curdate(),?,'DB',1)",
                CORP, od, dept);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,MakeNum_) values (?,?,1,?,'成品','PCS',2,2)",
                CORP, od, part);
        sql("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_) values (?,?,1,?,4)", CORP, od, mat1);
        // The plugin property is set for the company only around the service call and cleared in
        // finally, so no later test runs with it.
        System.setProperty("plugin.Customer_JiangShan", CORP);
        DataSet ba;
        try {
            ba = service("SvrTranODCreateBA", "TBNo_", od);
        } finally {
            System.clearProperty("plugin.Customer_JiangShan");
        }
        assertTrue(ba.isOk(), ba.message());
        // Exactly one requisition line comes from the order, with AxleNum_ 0.
        assertEquals("1 0.0000", value("select concat(count(*),' ',max(AxleNum_)) from TranC2B where CorpNo_=? and OrdNo_=?",
                CORP, od));
    }

    @Test
    void makeOrderIsSignedThroughItsWorkflow() throws Exception {
        String mk = newOrder();
        page("TFrmTranMK.selectProduct", "opera", "append", "items", part, "num_" + part, "3");
        // Workflow and a signer are switched on only for this confirm, and the finally block turns
        // them off again even if the call fails.
        sql("update tboptions set WorkFlowEnabled_=1 where CorpNo_=? and TB_='MK'", CORP);
        sql("insert into s_workflow_user (CorpNo_,TB_,It_,UserCode_) values (?,'MK',1,'10010001')", CORP);
        try {
            page("TFrmTranMK.modify", "tbNo", mk, "opera", "final");
        } finally {
            sql("update tboptions set WorkFlowEnabled_=0 where CorpNo_=? and TB_='MK'", CORP);
            sql("delete from s_workflow_user where CorpNo_=? and TB_='MK'", CORP);
        }
        // With the workflow on, confirming leaves the order at status 2, waiting for sign-off.
        assertEquals("2", value("select Status_ from OrdH where CorpNo_=? and TBNo_=?", CORP, mk));
        assertTrue(page("TFrmTranMK.showFlowRecord?TBNo=" + mk).contains("待签核"));
        // A refusal without a remark is rejected. An approval with a remark moves the order to
        // status 1.
        assertTrue(page("TFrmTranMK.check", "flowTBNo", mk, "flowIt", "1", "isAgree", "0", "flowRemark", "")
                .contains("请输入拒签备注！"));
        page("TFrmTranMK.check", "flowTBNo", mk, "flowIt", "1", "isAgree", "1", "flowRemark", "可");
        assertEquals("1", value("select Status_ from OrdH where CorpNo_=? and TBNo_=?", CORP, mk));
        assertTrue(page("TFrmTranMK.showFlowRecord?TBNo=" + mk).contains("已同意"));
    }

    @Test
    void makeOrderLinesAreImportedFromExcel() throws Exception {
        String mk = newOrder();
        // The template is downloaded first, and its captions give the header row of the upload.
        String[] captions = ProcessData.captions(bytes("TFrmTranMK.importBatchExcel?exportTemplate=true").body());
        assertEquals("商品编号,生产数量,备注", String.join(",", captions));
        // One data row follows the captions: the product, 7 pieces and a remark.
        String page = upload("TFrmTranMK.importBatchExcel", xls(captions, new String[] { part, "7", "导入" + run }), "tbNo",
                mk, "importFile", "true");
        assertTrue(page.contains("导入" + run), page);
        assertEquals("7.0000", value("select concat(MakeNum_) from OrdB where CorpNo_=? and TBNo_=?", CORP, mk));
    }

    @Test
    void makeOrdersAreImportedFromExcel() throws Exception {
        // The customer row that the importer finds by its short name 客+run.
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_) values (?,?,?,?,0)", CORP, "V3C" + run,
                "客户" + run, "客" + run);
        // The importer's header: order key, date, manage no, customer, department name, delivery,
        // header remark, product, quantity, line remark.
        String[] head = ProcessData.captions(bytes("TFrmTranMK.importExcel?submit=download").body());
        assertEquals("生产单号,订单日期,管理编号,客户简称,部门名称,生产交期,单头备注,商品编号,生产数量,单身备注", String.join(",", head));
        // Rows with key 1 form one order of two lines, and the second row, with blank header
        // fields, adds material one to it. Key 2 is a second order with no department. The
        // expected result is I:dept:part:5, then I:dept:material one:2, then J with an empty dept
        // and part:3.
        String page = upload("TFrmTranMK.importExcel", xls(head, new String[] { "1", "", "I" + run, "客" + run, "车间" + run, "",
                "", part, "5" }, new String[] { "1", "", "", "", "", "", "", mat1, "2" }, new String[] { "2", "", "J" + run,
                "客" + run, "", "", "", part, "3" }), "submit", "upload");
        assertTrue(page.contains("导入成功"), page);
        assertEquals("I" + run + ":" + dept + ":" + part + ":5.0000," + "I" + run + ":" + dept + ":" + mat1 + ":2.0000,J" + run
                + "::" + part + ":3.0000", value("select group_concat(concat(h.ManageNo_,':',h.DeptCode_,':',b.PartCode_,':',"
                + "b.MakeNum_) order by h.ManageNo_,b.It_) from OrdH h join OrdB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " where h.CorpNo_=? and h.CusCode_=? and h.TB_='MK'", CORP, "V3C" + run));
    }

    @Test
    void workPlanRequisitionsFromTheBom() throws Exception {
        String mk = scheduledOrder("3");
        String wk = newWorkPlan(mk, "2");
        String preview = page("TFrmWorkPlan.searchBOMByProcess", "items", wk, "redirectPage", "TFrmWorkPlan.modifyWork");
        // the plan's number opens the plan
        assertTrue(preview.contains("href=\"FrmWorkPlanInfo?tbNo=" + wk + "\""), preview);
        assertTrue(page("FrmWorkPlanInfo?tbNo=" + wk).contains(mk + "-1"));
        // Each check box value in the preview that starts with the plan number becomes a
        // checkBoxName pair.
        Matcher m = Pattern.compile("value='(" + wk + "`[^']*)'").matcher(preview);
        List<String> pairs = new ArrayList<>(List.of("redirectPage", "TFrmWorkPlan.modifyWork", "deptCode", ""));
        while (m.find())
            pairs.addAll(List.of("checkBoxName", m.group(1)));
        // The 4 fixed entries plus two pairs of 2 make 8, so the preview must offer exactly two
        // material rows.
        assertEquals(8, pairs.size(), preview);
        String shown = page("TFrmWorkPlan.generateBA", pairs.toArray(new String[0]));
        // The plan of 2 needs 2 × 0.5 = 1 of material two.
        String baNo = value("select TBNo_ from TranC2B where CorpNo_=? and WKNo_=? and PartCode_=?", CORP, wk, mat2);
        assertTrue(shown.contains(baNo) && shown.contains("车间" + run), shown);
        assertEquals("1.0000", value("select concat(Num_) from TranC2B where CorpNo_=? and TBNo_=? and PartCode_=?", CORP,
                baNo, mat2));
        // Once the plan has a requisition, ToBA_ is 1 and the preview refuses a second one.
        assertEquals("1", value("select ToBA_ from WorkPlan where CorpNo_=? and TBNo_=?", CORP, wk));
        assertTrue(page("TFrmWorkPlan.searchBOMByProcess", "items", wk, "redirectPage", "TFrmWorkPlan.modifyWork")
                .contains("已生成领料单，不允许重复生成领料单"));
        String wp03 = pdfText("FrmWorkPlanReport.exportPdf_WP03?tbNos=" + wk);
        assertTrue(wp03.contains(baNo) && wp03.contains("材料甲" + run), wp03);
        // The shortage page of the order lists both materials.
        String lack = page("TFrmWorkPlan.etcMakeDetail?tbNo=" + mk);
        assertTrue(lack.contains(mat1) && lack.contains("材料乙" + run), lack);
        // the batch requisition of the plans, from a chosen warehouse
        String other = newWorkPlan(mk, "1");
        // The batch requisition of a plan of 1 takes 1 × 2 = 2 of material one from the chosen
        // warehouse.
        String made = page("TFrmWorkPlan.createBA", "items", other, "cwCode", "总仓");
        assertTrue(made.contains("生成领料单成功"), made);
        assertEquals("2.0000", value("select concat(Num_) from TranC2B where CorpNo_=? and WKNo_=? and PartCode_=?", CORP,
                other, mat1));
    }

    @Test
    void makeOrdersAreDispatchedInBatches() throws Exception {
        String mk = scheduledOrder("4");
        // Batch dispatch of a 4-piece order makes one plan of 4 and a requisition of 4 × 2 = 8 of
        // material one, marking the plan with ToBA_ 1.
        assertTrue(page("TFrmWorkPlan.batchMake", "makeDeptCode", dept, "tbDate", today(), "cwCode", "总仓", "items", mk)
                .contains("批次派工成功！"));
        String wk = value("select TBNo_ from WorkPlan where CorpNo_=? and OrdNo_=?", CORP, mk);
        assertEquals("4.0000 1", value("select concat(Num_,' ',ToBA_) from WorkPlan where CorpNo_=? and TBNo_=?", CORP, wk));
        assertEquals("8.0000", value("select concat(Num_) from TranC2B where CorpNo_=? and WKNo_=? and PartCode_=?", CORP,
                wk, mat1));
        page("TFrmWorkPlan.modifyWork?tbNo=" + mk);
        // A plan with a valid requisition cannot be deleted.
        assertTrue(page("TFrmWorkPlan.deleteWorkPlanAll", "items", wk).contains("存在有效的领料单"));
        // Everything of that order is dispatched, so importing it again finds nothing left.
        assertTrue(page("TFrmWorkPlan.importMake", "makeDeptCode", dept, "tbDate", today()).contains("该订单没有需要派工的明细"));
        // all that is left of another order, removed again, then dispatched by the process route of the BOM
        mk = scheduledOrder("4");
        page("TFrmWorkPlan.modifyWork?tbNo=" + mk);
        // importMake takes all 4 pieces of the new order. The plan is deleted so that the order
        // has no plan, and routedWorkPlan then dispatches 3 by the process route.
        assertTrue(page("TFrmWorkPlan.importMake", "makeDeptCode", dept, "tbDate", today()).contains("生产订单导入成功！"));
        wk = value("select TBNo_ from WorkPlan where CorpNo_=? and OrdNo_=?", CORP, mk);
        page("TFrmWorkPlan.deleteWork", "items", wk);
        assertEquals("0", value("select count(*) from WorkPlan where CorpNo_=? and OrdNo_=?", CORP, mk));
        assertEquals("3.0000", value("select concat(Num_) from WorkPlan where CorpNo_=? and TBNo_=?", CORP,
                routedWorkPlan(mk, 3)));
    }

    @Test
    void workPlansAreSentToThePrintService() throws Exception {
        // Each print class is sent in turn, and its job must download as a PDF that names the
        // order.
        for (String rpt : new String[] { "TRptWorkPlanBatch", "TRptWorkPlanLabel", "TRptWorkPlanSerial" }) {
            String sent = page("FrmWorkPlanDetail.sendPrint", "tbNos", wkNo, "printClassName", rpt, "url", "FrmWorkPlanDetail");
            Matcher m = Pattern.compile("FrmSendPrint.download\\?uid=(\\d+)").matcher(sent);
            assertTrue(m.find(), sent);
            assertTrue(pdfText("FrmSendPrint.download?uid=" + m.group(1)).contains(mkNo), rpt);
        }
        // The plan form's own send reports the plan number as sent.
        String sent = page("TFrmWorkPlan.sendPrint", "tbNos", wkNo, "url", "TFrmWorkPlan.modifyWork");
        assertTrue(sent.contains("派工单 " + wkNo + " 已送打印"), sent);
    }

    @Test
    void workersOfPlansAreImportedFromExcel() throws Exception {
        // the sales order (OD) of the PO number gets the line number; the work plan its remark and worker
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_,Status_) values (?,'OD',?,curdate(),?,1)", CORP,
                "ODW" + run, "PO" + run);
        // The batch-update template begins with the PO number, order line, plan number and the
        // first two worker columns.
        String[] head = ProcessData.captions(bytes("FrmWorkPlanDetail.batchUpdate?exportTemplate=true").body());
        assertTrue(String.join(",", head).startsWith("PO号,订单序号,派工单号,扪工1,扪工2,"), String.join(",", head));
        String done = upload("FrmWorkPlanDetail.batchUpdate", xls(head, new String[] { "PO" + run, "7", wkNo, "张" + run, "",
                "车" + run, "", "木" + run, "", "裁" + run }), "importFile", "true");
        assertTrue(done.contains("导入完成！"), done);
        assertEquals("7 张" + run + " 车" + run + " 木" + run + " 裁" + run, value("select concat_ws(' ',Remark_,PlanWorker_,"
                + "PlanCar_,Carpenter_,Tailor_) from WorkPlan where CorpNo_=? and TBNo_=? and OrdIt_=1", CORP, wkNo));
        // A PO number with no confirmed sales order is rejected.
        assertTrue(upload("FrmWorkPlanDetail.batchUpdate", xls(head, new String[] { "PX" + run, "7", wkNo, "" }),
                "importFile", "true").contains("不存在对应的生效销售订单"));
    }

    @Test
    void workPlanInfoFollowsTheWorkPlan() throws Exception {
        String mk = scheduledOrder("3");
        // A routed plan of 3, which the info page below works on.
        String wk = routedWorkPlan(mk, 3);
        page("FrmWorkPlanInfo?tbNo=" + wk);
        assertTrue(page("FrmWorkPlanInfo.searchBOMByProcess?tbNo=" + wk).contains("材料甲" + run));
        // The checked item carries material one and the warehouse, and its last field 3 is the
        // quantity that the requisition takes.
        String ba = page("FrmWorkPlanInfo.createBA", "checkBoxName", mat1 + "``总仓`10010001`3");
        assertTrue(ba.contains("生成领料单成功"), ba);
        assertEquals("3.0000", value("select concat(Num_) from TranC2B where CorpNo_=? and WKNo_=? and PartCode_=?", CORP,
                wk, mat1));
        // createOP takes no plan number and works on the plan that was opened above, writing a
        // ProDayB line for it.
        page("FrmWorkPlanInfo.createOP");
        String op = value("select TBNo_ from ProDayB where CorpNo_=? and WPNo_=?", CORP, wk);
        assertTrue(page("FrmWorkPlanInfo.receive?tbNo=" + wk).contains("成品" + run));
        assertTrue(page("FrmWorkPlanInfo.listReceive?tbNo=" + wk).contains(op + "`1"));
        // Without the company option the report line needs no receipt. With EnableScanWPQRCode set
        // to on, one line is received, and the option is deleted in finally.
        assertTrue(page("FrmWorkPlanInfo.receiveOP", "checkBoxName", op + "`1", "takeDept", dept, "lineDept", "")
                .contains("不需要签收"));
        sql("insert into corp_options (CorpNo_,Code_,Value_) values (?,'EnableScanWPQRCode','on')", CORP);
        try {
            assertTrue(page("FrmWorkPlanInfo.receiveOP", "checkBoxName", op + "`1", "takeDept", dept, "lineDept", "")
                    .contains("成功签收1笔"));
        } finally {
            sql("delete from corp_options where CorpNo_=? and Code_='EnableScanWPQRCode'", CORP);
        }
        // +0 turns the receipt flag into a number, so it reads as 1.
        assertEquals("1", value("select IsReceive_+0 from ProDayB where CorpNo_=? and TBNo_=?", CORP, op));
        // a box of two is counted piece by piece
        sql("update PartInfo set BoxCode_=?,IDCode_=?,BoxNum_=2 where CorpNo_=? and Code_=?", "X" + run, "I" + run, CORP, part);
        // The box barcode is scanned first. The inner barcode then counts one piece, and any other
        // code is refused as not the product's.
        page("FrmWorkPlanInfo.checkBox?tbNo=" + wk + "&partCode=" + part);
        page("FrmWorkPlanInfo.checkBox", "tbNo", wk, "partCode", part, "barcode", "X" + run, "submit", "submit");
        assertTrue(page("FrmWorkPlanInfo.checkBox", "tbNo", wk, "partCode", part, "barcode", "I" + run, "submit", "submit")
                .contains("已扫描：1"));
        assertTrue(page("FrmWorkPlanInfo.checkBox", "tbNo", wk, "partCode", part, "barcode", "Z", "submit", "submit")
                .contains("此条码与当前商品内部条码不一致！"));
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_) values (?,?,'工步',?)", CORP, "S" + run, proc);
        // stepMake stores the chosen step as the user's PieceDefaultStepCode option.
        page("FrmWorkPlanInfo.stepMake?wkNo=" + wk + "&stepCode=S" + run);
        assertEquals("S" + run, value("select Value_ from user_options where CorpNo_=? and UserCode_='10010001' and "
                + "Code_='PieceDefaultStepCode'", CORP));
        // An enabled quality standard for the product on plans (tb_ WK).
        sql("insert into qc_check_standard (corp_no_,enable_,class1_,tb_,part_code_) values (?,1,'','WK',?)", CORP, part);
        // the register of the work plan is opened (the automatic submission of another test may have made one too)
        String qc = send("FrmWorkPlanInfo.createStandard?tbNo=" + wk).uri().getQuery().replace("tbNo=", "");
        assertEquals(wk, value("select src_no_ from qc_check_registerh where corp_no_=? and tb_no_=?", CORP, qc));
    }

    @Test
    void reportedAgainWithAQualifiedQuantityTheLineTakesIt() throws Exception {
        // A routed plan of 4 pieces.
        String wk = routedWorkPlan(scheduledOrder("4"), 4);
        // a department of its own, so that the day's report is this plan's alone
        sql("update WorkPlan set DeptCode_=? where CorpNo_=? and TBNo_=?", "V3Q" + run, CORP, wk);
        page("FrmWorkPlanInfo?tbNo=" + wk);
        page("FrmWorkPlanInfo.createOP");
        // the same plan reported again with 3 qualified
        assertTrue(service("SvrODToTBCreateOPByWKNo.execute", "WKNo_", wk, "OutNum_", "3").isOk());
        // The second report, with 3 qualified, leaves the line at Num_ 3 and OutNum_ 3.
        assertEquals("3.0000 3.0000", value("select concat(Num_,' ',OutNum_) from ProDayB where CorpNo_=? and WPNo_=?", CORP, wk));
    }

    @Test
    void dispatchProgressIsKeptAndClosed() throws Exception {
        String mk = scheduledOrder("2");
        String wk = newWorkPlan(mk, "2");
        // The body row names order and line, and the remark lands on that line's plan.
        assertTrue(page("FrmWPProcess.save", "data", "{\"body\":[{\"OrdNo_\":\"" + mk + "\",\"It_\":1,\"Remark_\":\"进度"
                + run + "\"}]}").contains("保存成功"));
        assertEquals("进度" + run, value("select Remark_ from WorkPlan where CorpNo_=? and TBNo_=?", CORP, wk));
        String list = page("FrmWPProcess", "TBDate_From", today(), "TBDate_To", today(), "OrdNo_", mk, "submit", "1");
        // The export link of the progress list carries the service and the exportKey, which
        // exported waits for.
        Matcher m = Pattern.compile("FrmWPProcess.exportProc\\?service=([^&]+)&amp;exportKey=(\\w+)").matcher(list);
        assertTrue(list.contains(mk + "-1") && m.find(), list);
        page("FrmWPProcess.exportProc?service=" + m.group(1) + "&exportKey=" + m.group(2));
        assertTrue(exported(m.group(2)).contains(mk));
        // The detail by manage number shows the product of mkNo, whose manage number is M+run.
        assertTrue(page("FrmWPProcess.showDetail?manageNo=M" + run).contains("成品" + run));
        // on a phone too, a row's check box holds the order line that update() closes
        String phone = page("FrmWPProcess?device=phone", "TBDate_From", today(), "TBDate_To", today(), "OrdNo_", mk,
                "submit", "1");
        assertTrue(phone.contains(mk + "`1`" + part), phone);
        // Status 2 with a remark closes the order line and stores both. Status 0 without a remark
        // is refused.
        assertTrue(page("FrmWPProcess.update", "checkboxName", "x", "tbNo", mk + "`1`" + part, "newStatus", "2",
                "finishRemark", "结" + run).contains("单项结案，执行完成！"));
        assertEquals("2 结" + run, value("select concat(MKFinish_,' ',FinishRemark_) from OrdB where CorpNo_=? and TBNo_=?",
                CORP, mk));
        assertTrue(page("FrmWPProcess.update", "checkboxName", "x", "tbNo", mk + "`1`" + part, "newStatus", "0",
                "finishRemark", "").contains("您没有输入结案备注"));
    }

    @Test
    void plansOfWhatIsLeftAreMadeByTheQueue() throws Exception {
        String mk = scheduledOrder("2");
        // The order is listed among those not yet dispatched.
        String notWork = page("FrmWorkPlanDetail.searchAllNotWork?redirectPage=FrmWorkPlanDetail", "TBNo_", mk, "submit",
                "search");
        assertTrue(notWork.contains(mk), notWork);
        page("FrmWorkPlanDetail.appendAllNotWork", "checkBoxName", "1`2`" + mk, "deptCode", "", "tbDate", today());
        String wk = null;
        // The plan appears later, so its row is polled every 200 ms, at most 50 times, about ten
        // seconds in all.
        for (int i = 0; i < 50 && wk == null; i++) {
            Thread.sleep(200);
            wk = value("select TBNo_ from WorkPlan where CorpNo_=? and OrdNo_=? and ProcCode_=?", CORP, mk, proc);
        }
        assertTrue(wk != null, "no work plan of " + mk);
        // The serial labels carry the plan number with .1 and the order line.
        String sn = pdfText("FrmWorkPlanDetail.exportPdf_WP_SN_QRCode?tbNos=" + wk);
        assertTrue(sn.contains(wk + ".1") && sn.contains(mk + "-1"), sn);
        // the printed serials are listed by their work plan
        String serials = page("FrmWorkPlanDetail.serialList?wkNo=" + wk);
        assertTrue(serials.contains(wk + ".1"), serials);
        String list = page("FrmWorkPlanDetail?TBNo_=" + mk);
        // The list's export key is reused here by exportWorkPiece.
        Matcher m = Pattern.compile("exportExcel\\?service=([^&]+)&amp;exportKey=(\\w+)").matcher(list);
        assertTrue(m.find(), list);
        page("FrmWorkPlanDetail.exportWorkPiece?service=" + m.group(1) + "&exportKey=" + m.group(2));
        assertTrue(exported(m.group(2)).contains(wk));
    }

    /** A work plan of num pieces of line 1 of the order, made along the process route of its BOM. */
    private static String routedWorkPlan(String mk, int num) throws Exception {
        String json = page("TFrmWorkPlan.createWK", "data", "{\"body\":[{\"OrdNo_\":\"" + mk + "\",\"OrdIt_\":1,"
                + "\"ProcCode_\":\"\",\"TBDate_\":\"" + today() + "\",\"DeptCode_\":\"" + dept + "\",\"WorkNum_\":" + num + "}]}");
        assertTrue(json.contains("\"result\":true"), json);
        return value("select TBNo_ from WorkPlan where CorpNo_=? and OrdNo_=? and ProcCode_=?", CORP, mk, proc);
    }

    /** The cells of the spreadsheet that the export of exportKey wrote, once it is written. */
    private static String exported(String exportKey) throws Exception {
        // The export is finished when a row with Status_ 1 for the key appears. The row is polled
        // every 100 ms, at most 50 times, and the test fails if none appears.
        String file = null;
        for (int i = 0; i < 50 && file == null; i++) {
            Thread.sleep(100);
            file = value("select FileName_ from export_excel where ExportKey_=? and Status_=1", exportKey);
        }
        assertTrue(file != null, "no file of " + exportKey);
        // The file name in FileName_ is opened as a local path. Only the first sheet is read, with
        // every cell's contents followed by a space.
        jxl.Workbook book = jxl.Workbook.getWorkbook(new java.io.File(file));
        StringBuilder cells = new StringBuilder();
        for (jxl.Cell[] row : java.util.stream.IntStream.range(0, book.getSheet(0).getRows())
                .mapToObj(book.getSheet(0)::getRow).toList())
            for (jxl.Cell cell : row)
                cells.append(cell.getContents()).append(' ');
        book.close();
        return cells.toString();
    }

    /** A confirmed make order of qty pieces of the product that the make plan has scheduled. */
    private static String scheduledOrder(String qty) throws Exception {
        String mk = newOrder();
        // Qty pieces of the product on the order that appendHead has just opened, confirmed.
        page("TFrmTranMK.selectProduct", "opera", "append", "items", part, "num_" + part, qty);
        page("TFrmTranMK.modify", "tbNo", mk, "opera", "final");
        // The ToMK_ flags are set by SQL, as the make plan would set them.
        sql("update OrdH set ToMK_=1 where CorpNo_=? and TBNo_=?", CORP, mk);
        sql("update OrdB set ToMK_=1 where CorpNo_=? and TBNo_=?", CORP, mk);
        return mk;
    }

    /** A work plan of qty pieces of line 1 of the make order. */
    private static String newWorkPlan(String mk, String qty) throws Exception {
        // modifyWork opens the order, since appendWorkPlan names only the line and quantity.
        page("TFrmWorkPlan.modifyWork?tbNo=" + mk);
        page("TFrmWorkPlan.appendWorkPlan", "items", "1`" + qty, "deptCode", dept, "tbDate", today());
        // The largest TBNo_ among the order's plans is returned.
        return value("select max(TBNo_) from WorkPlan where CorpNo_=? and OrdNo_=?", CORP, mk);
    }

    /**
     * Each argument array is one sheet row, with each value written as a text cell. Rows may
     * differ in length.
     */
    private static byte[] xls(String[]... rows) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jxl.write.WritableWorkbook book = jxl.Workbook.createWorkbook(out);
        jxl.write.WritableSheet sheet = book.createSheet("Sheet1", 0);
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                sheet.addCell(new jxl.write.Label(c, r, rows[r][c]));
        book.write();
        book.close();
        return out.toByteArray();
    }

    /** A multipart post of the pairs and the file (file1); the page that it leads to. */
    private static String upload(String path, byte[] file, String... pairs) throws Exception {
        // The multipart boundary, built from the run code.
        String boundary = "V3" + run;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The pairs alternate name and value, so their count must be even, or pairs[i + 1] runs
        // past the end.
        for (int i = 0; i < pairs.length; i += 2)
            body.writeBytes(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", boundary,
                    pairs[i], pairs[i + 1]).getBytes(StandardCharsets.UTF_8));
        body.writeBytes(String.format("--%s\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"a.xls\"\r\n"
                + "Content-Type: application/vnd.ms-excel\r\n\r\n", boundary).getBytes(StandardCharsets.UTF_8));
        body.writeBytes(file);
        body.writeBytes(String.format("\r\n--%s--\r\n", boundary).getBytes(StandardCharsets.UTF_8));
        // A form page is fetched only to learn the site's form address, and the path is put after
        // its last slash.
        String home = send("TFrmTranMK.changeODToMK").uri().toString();
        HttpRequest request = HttpRequest.newBuilder(URI.create(home.substring(0, home.lastIndexOf('/') + 1) + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        // A new HttpClient does not follow redirects by default. So the Location header is read by
        // hand, and its last segment is opened as a page.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        String location = response.headers().firstValue("Location").orElse(null);
        return location == null ? response.body() : page(location.substring(location.lastIndexOf('/') + 1));
    }

    private static String newOrder() throws Exception {
        // A new order's number is read from the TBNo_ field of the header page, and it must start
        // with MK.
        String modify = page("TFrmTranMK.appendHead");
        Matcher m = Pattern.compile("name=\"TBNo_\" value=\"(MK\\w+)\"").matcher(modify);
        assertTrue(m.find(), modify);
        return m.group(1);
    }

    private static String today() {
        // Today as yyyy-MM-dd, the form that the date fields take.
        return java.time.LocalDate.now().toString();
    }

    private static void sql(String sql, Object... params) {
        // List.of rejects null elements, so no parameter may be null.
        MysqlDatabase.execute(sql, List.of(params));
    }

    private static String value(String sql, Object... params) {
        List<DataRow> rows = new ArrayList<>();
        MysqlDatabase.query(sql, List.of(params), rows::add, DataRow::new);
        // Null when there is no row. Otherwise the first column of the first row, as a string.
        return rows.isEmpty() ? null : rows.get(0).getString(rows.get(0).fields().names().get(0));
    }

    /** The text that a PDF shows (its streams inflated, the strings of the CJK fonts read as UTF-16). */
    private static String pdfText(String path) throws Exception {
        HttpResponse<byte[]> response = bytes(path);
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/pdf"), path);
        // ISO-8859-1 maps each byte to one char and back, so stream bytes can be cut out by regex
        // and recovered exactly.
        String pdf = new String(response.body(), StandardCharsets.ISO_8859_1);
        StringBuilder text = new StringBuilder();
        // Each stream body between stream and endstream, with an optional CR before each line
        // break.
        Matcher m = Pattern.compile("stream\r?\n(.*?)\r?\nendstream", Pattern.DOTALL).matcher(pdf);
        while (m.find()) {
            byte[] raw = m.group(1).getBytes(StandardCharsets.ISO_8859_1);
            // Each stream gets its own Inflater. The loop ends when the stream is finished, or
            // when inflate returns 0 bytes and needs more input or a dictionary, as for a
            // truncated stream.
            Inflater inflater = new Inflater();
            inflater.setInput(raw);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try {
                while (!inflater.finished()) {
                    int n = inflater.inflate(buf);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                        break;
                    out.write(buf, 0, n);
                }
            } catch (java.util.zip.DataFormatException e) {
                continue; // a stream that is not deflated (an image)
            }
            String content = out.toString(StandardCharsets.ISO_8859_1);
            // A string literal shown by Tj, with backslash escapes such as \) kept inside the
            // match.
            Matcher s = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)\\s*Tj", Pattern.DOTALL).matcher(content);
            while (s.find())
                text.append(decode(s.group(1))).append(' ');
        }
        return text.toString();
    }

    private static String decode(String literal) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The PDF escapes are undone: up to three octal digits give one byte, \101 for example
        // gives 65, and \n, \r, \t, \b and \f give their control bytes. Any other escaped char
        // stands for itself.
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c == '\\' && i + 1 < literal.length()) {
                char n = literal.charAt(++i);
                if (n >= '0' && n <= '7') {
                    int end = i;
                    while (end < literal.length() && end < i + 3 && literal.charAt(end) >= '0' && literal.charAt(end) <= '7')
                        end++;
                    b.write(Integer.parseInt(literal.substring(i, end), 8));
                    i = end - 1;
                } else
                    b.write(switch (n) { case 'n' -> 10; case 'r' -> 13; case 't' -> 9; case 'b' -> 8; case 'f' -> 12; default -> n; });
            } else
                b.write(c);
        }
        byte[] bytes = b.toByteArray();
        // && binds before ||, so the text is UTF-16BE when it has an even length and a leading
        // zero byte, or when containsHigh holds. Otherwise it is read one byte per char.
        boolean wide = bytes.length % 2 == 0 && bytes.length > 0 && bytes[0] == 0 || containsHigh(bytes);
        return new String(bytes, wide ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
    }

    private static boolean containsHigh(byte[] bytes) {
        // Only an even-length run can be UTF-16, so odd lengths give false. An even length gives
        // true when any byte has its high bit set.
        if (bytes.length % 2 != 0)
            return false;
        for (byte x : bytes)
            if ((x & 0x80) != 0)
                return true;
        return false;
    }
}
