/*
 * Runs the production planning forms end to end: department need reports, estimates, MRP plans,
 * make-plan scheduling, purchase plans, subscription detail and work plans. Each test checks the
 * returned page text and the rows written to the database. JUnit builds a new instance for every
 * test method, so each test seeds its own MakePlanData. Work done by queues is read back with
 * await, which polls for up to 30 s, and some steps call services directly through
 * ServiceSign.callLocal with a handle on a new session. Later page calls often name no document
 * and act on the one opened just before, so the order of calls within a test matters.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.MakePlanData.CORP;
import static com.sytenix.make.forms.MakePlanData.await;
import static com.sytenix.make.forms.MakePlanData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;
import com.sytenix.make.queue.QueueChangeMakeLine;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.security.CustomSession;

/** Production estimates, MRP plans, production scheduling, purchase plans and their queues. */
class MakePlanTest extends DispatcherTest {
    private final MakePlanData d = new MakePlanData();
    /**
     * The handle provides the session's user code and is passed to local service calls and to
     * queue creation.
     */
    private final Handle handle = new Handle(new CustomSession());

    /**
     * Returns group 1 of the first match; when nothing matches, the test fails with the pattern
     * and the whole text.
     */
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return m.group(1);
    }

    /**
     * An absent PartStock row counts as 0.
     */
    private double planNum(String code) {
        String v = value("select PlanNum_ from PartStock where CorpNo_=? and Code_=?", CORP, code);
        return v == null ? 0 : Double.parseDouble(v);
    }

    @Test
    void deptNeedProduceListsReportedLinesAndMakesAReport() throws Exception {
        String od = d.order("A", 10);
        MakePlanData.sql("insert into ProDayH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,TakeDept_,Status_,Final_) values (?,'OP',?,now(),?,?,1,1)",
                CORP, "OPV2" + d.run, d.takeDept, d.dept);
        MakePlanData.sql("insert into ProDayB (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,PartCode_,Num_,OutNum_,Final_) values (?,?,1,?,1,?,4,4,1)",
                CORP, "OPV2" + d.run, od, d.product);
        String list = page("FrmDeptNeedProduce", "submit", "1", "ProcCode_", d.proc, "DeptCode_", d.dept, "TBDate_From",
                "2000-01-01", "TBDate_To", "2099-12-31");
        // The checkbox value joins order number, item 1 and process code with backticks.
        assertTrue(list.contains("value=\"" + od + "`1`" + d.proc + "\""), list);
        String done = page("FrmDeptNeedProduce.appendToOP", "checkBoxName", od + "`1`" + d.proc, "takeDept", d.takeDept,
                "workType", "1", "whCode", "仓库");
        // The new report's number is read from the link in the success message.
        String opNo = find("报工单号：<a href=\"TFrmBOMDayProduce.modify\\?tbNo=(\\w+)\"", done);
        assertEquals(d.dept, value("select DeptCode_ from ProDayH where CorpNo_=? and TBNo_=?", CORP, opNo));
        assertEquals(d.proc, value("select ProcCode_ from ProDayB where CorpNo_=? and TBNo_=? and OrdNo_=?", CORP, opNo, od));
    }

    @Test
    void makeEstimateListsOrdersExpandsBomAndSavesRemarks() throws Exception {
        String od = d.order("E", 10);
        // The order's lines are marked ToMK_ 1 before the estimate list is searched for the order.
        MakePlanData.sql("update OrdB set ToMK_=1 where CorpNo_=? and TBNo_=?", CORP, od);
        assertTrue(page("FrmMakeEstimate", "submit", "1", "DateFrom", "2000-01-01", "DateTo", "2099-12-31", "TBNo_", od)
                .contains(od));
        String detail = page("FrmMakeEstimate.detail?tbNo=" + od + "&it=1");
        // The item's detail expands the BOM and lists both materials.
        assertTrue(detail.contains(d.m1) && detail.contains(d.m2), detail);
        // The JSON body is keyed by TBNo_ and It_, and its Remark_ is written into OrdB.
        String saved = page("FrmMakeEstimate.save", "data",
                "{\"body\":[{\"TBNo_\":\"" + od + "\",\"It_\":1,\"Remark_\":\"急" + d.run + "\"}]}");
        assertTrue(saved.contains("保存成功"), saved);
        assertEquals("急" + d.run, value("select Remark_ from OrdB where CorpNo_=? and TBNo_=?", CORP, od));
    }

    @Test
    void mrpPlanExpandsOrdersByLevelAndTurnsMaterialsIntoOrders() throws Exception {
        String od = d.order("M", 10);
        // appendHead redirects, and the new MP number is taken from the URI it lands on.
        String mp = find("tbNo=(MP\\w+)", send("FrmMrpBom.appendHead").uri().toString());
        // Opening the plan here makes it the target of the calls that follow, none of which name
        // it.
        page("FrmMrpBom.modify?tbNo=" + mp);
        assertTrue(page("FrmMrpBom.searchMK", "submit", "1", "TBNo_", od).contains("value=\"" + od + "\""));
        assertTrue(page("FrmMrpBom.odAppendBody", "products", od).contains("添加成功"));
        // Adding the same order again is refused as already present.
        assertTrue(page("FrmMrpBom.odAppendBody", "products", od).contains("已经存在不允许添加"));
        assertTrue(page("FrmMrpBom.modify", "status", "1").contains("单据生效成功"));
        assertTrue(page("FrmMrpBom", "submit", "1", "tbno_", mp).contains(mp));
        // The total view links to the level-1 detail with choose=true.
        assertTrue(page("FrmMrpBomTotal", "submit", "1", "mrp_no_", mp).contains("level=1&choose=true"));

        String uid1 = value("select UID_ from t_mrp_bom_detail where corp_no_=? and mrp_no_=? and part_code_=?", CORP, mp, d.m1);
        String uid2 = value("select UID_ from t_mrp_bom_detail where corp_no_=? and mrp_no_=? and part_code_=?", CORP, mp, d.m2);
        // 20 = the ordered 10 × 2 of m1 per 1 product, from BOML1.
        assertEquals("20", value("select num_+0 from t_mrp_bom_detail where UID_=?", uid1));
        String list = page("FrmMrpBomDetail.execute?mrpNo=" + mp + "&level=1&choose=true");
        assertTrue(list.contains("value=\"" + uid1 + "\"") && list.contains("value=\"" + uid2 + "\""), list);
        // Only m1's line is saved, with reqNum_ 15.
        assertTrue(page("FrmMrpBomDetail.save", "data", "{\"body\":[{\"UID_\":" + uid1 + ",\"num_\":20,\"reqNum_\":15}]}")
                .contains("保存成功"));
        page("FrmMrpBomDetail.updatePurFlag", "items", uid2, "opera", "2", "mrpNo", mp, "level", "1");
        assertTrue(page("FrmMrpBomDetail.copy?uid=" + uid2).contains("复制成功"));
        // Only m1's detail line is turned into a document; its DA number is read from the link in
        // the reply.
        String created = page("FrmMrpBomDetail.createDAorMK", "items", uid1, "opera", "true", "mrpNo", mp, "level", "1");
        String daNo = find("tbNo=(DA\\w+)\"", created);
        assertEquals(d.m1, value("select PartCode_ from PurB where CorpNo_=? and TBNo_=?", CORP, daNo));
        // The MRP line records the DA it produced in create_no_.
        assertEquals(daNo, value("select create_no_ from t_mrp_bom_detail where UID_=?", uid1));
        // a plan whose materials became orders cannot be taken back
        assertTrue(page("FrmMrpBom.modify", "status", "0").contains("不允许撤销"));
        // Creating from the same line twice is refused.
        assertTrue(page("FrmMrpBomDetail.createDAorMK", "items", uid1, "opera", "true", "mrpNo", mp, "level", "1")
                .contains("不允许重复生成"));
    }

    @Test
    void mrpDraftRules() throws Exception {
        String mp = find("tbNo=(MP\\w+)", send("FrmMrpBom.appendHead").uri().toString());
        page("FrmMrpBom.modify?tbNo=" + mp);
        // A plan with no lines cannot be confirmed.
        assertTrue(page("FrmMrpBom.modify", "status", "1").contains("计划单没有明细，不允许生效"));
        String od = d.order("N", 3);
        page("FrmMrpBom.odAppendBody", "products", od);
        // Deleting item 1 leaves the plan with no body rows.
        assertTrue(page("FrmMrpBom.deleteBody?it=1").contains("删除成功"));
        assertNull(value("select it_ from t_mrp_bom_b where corp_no_=? and tbno_=?", CORP, mp));
        // Status -1 voids the draft.
        assertTrue(page("FrmMrpBom.modify", "status", "-1").contains("单据作废成功"));
    }

    @Test
    void makePlanSchedulesOrdersIntoMakeOrders() throws Exception {
        // Two orders of 6 and 4, which sum to the 10 checked after the merge.
        String a = d.order("S", 6), b = d.order("T", 4);
        String list = page("TFrmMakePlan", "submit", "1", "DateFrom_", "2000-01-01", "DateTo_", "2099-12-31", "ToMK_", "0",
                "ManageNo_", "M" + d.run);
        assertTrue(list.contains(a) && list.contains(b), list);
        // The chosen department is written to OrdH.DeptCode_.
        assertTrue(page("TFrmMakePlan.updateDept", "items", a, "workDeptCode", d.dept).contains("操作成功"));
        assertEquals(d.dept, value("select DeptCode_ from OrdH where CorpNo_=? and TBNo_=?", CORP, a));
        // items is sent twice, once per order, so both are scheduled in one batch.
        assertTrue(page("TFrmMakePlan.batchMake", "items", a, "items", b, "manageNo", "").contains("批次排产完成"));
        assertEquals("1", value("select ToMK_ from OrdB where CorpNo_=? and TBNo_=?", CORP, a));

        // This opens order a, which the next three calls act on.
        assertTrue(page("TFrmMakePlan.modifyMake?tbNo=" + a).contains("成品" + d.run));
        assertTrue(page("TFrmMakePlan.updateMakeDate", "makeDate", "2030-01-05").contains("更新成功"));
        assertTrue(page("TFrmMakePlan.updateMakePlan?tbNo=" + a + "&it=1").contains("成品" + d.run));
        // The transfer for item 1 goes to this run's supplier, and the reply links to the transfer
        // form.
        assertTrue(page("TFrmMakePlan.createDB", "tbNo", a, "items", "1", "opera", "S" + d.run).contains("FrmTranDB.modify"));
        // Order a is refused here with the message that there are no purchased parts.
        assertTrue(page("TFrmMakePlan.createDA?tbNo=" + a).contains("没有外购件"));
        assertTrue(page("TFrmMakePlan.createMK?tbNo=" + a).contains("已转MK单进行生产"));
        page("TFrmMakePlan.createMK?tbNo=" + b);
        // The make order created for a is numbered a + "-1" and has Status_ 1.
        assertEquals("1", value("select Status_ from OrdH where CorpNo_=? and TBNo_=?", CORP, a + "-1"));

        String merge = page("TFrmMakePlan.mergeMK", "submit", "1", "DateFrom_", "2000-01-01", "DateTo_", "2099-12-31",
                "CusCode_", d.cus, "ManageNo_", "M" + d.run, "partClass", "");
        // The merge list offers item 1 of both "-1" make orders.
        assertTrue(merge.contains(a + "-1`1") && merge.contains(b + "-1`1"), merge);
        String merged = page("TFrmMakePlan.merge", "items", a + "-1`1", "items", b + "-1`1", "manageNo", "MG" + d.run);
        String mk = find("tbNo=(MK\\w+)\"", merged);
        // The merged MK holds 6 + 4 = 10, and the source make order is set to Status_ -1.
        assertEquals("10", value("select sum(MakeNum_)+0 from OrdB where CorpNo_=? and TBNo_=?", CORP, mk));
        assertEquals("-1", value("select Status_ from OrdH where CorpNo_=? and TBNo_=?", CORP, a + "-1"));

        String total = page("TFrmMakePlan.totalMakeList", "items", a);
        assertTrue(page("TFrmMakePlan.setCustomGrid").contains("表格自定义"));
        assertTrue(page("TFrmMakePlan.setExecuteCustomGrid").contains("表格自定义"));
        // The export key comes from the total list's page. The file is made by a queue, so await
        // waits for a Status_ 1 row with this title.
        page("TFrmMakePlan.exportTotalList?service=TAppMakePlan.searchTotalMake&exportKey="
                + find("exportKey=(\\w+)", total));
        assertNotNull(await("select FileName_ from export_excel where CorpNo_=? and Title_=? and Status_=1 order by UID_ desc",
                CORP, "TFrmMakePlan.totalMakeList"));
        String modify = page("TFrmMakePlan.modifyMake?tbNo=" + a);
        // The export key here comes from the modify page instead.
        page("TFrmMakePlan.exportExcel?service=TAppTranOD.search_ODPlan&exportKey=" + find("exportKey=(\\w+)", modify));
        assertTrue(page("TFrmMakePlan.createNA?tbNo=" + a).contains("批次申购"));
        // ToMK2 is sent for item 1 of a.
        assertTrue(page("TFrmMakePlan.updateMakeStatus", "tbNo", a, "items", "1", "opera", "ToMK2").contains("更新成功"));
    }

    @Test
    void autoMrpQueueBuildsTheOrdersMaterialList() throws Exception {
        String od = d.order("R", 10);
        // The order must be scheduled and opened before autoMRP is requested.
        page("TFrmMakePlan.batchMake", "items", od, "manageNo", "");
        page("TFrmMakePlan.modifyMake?tbNo=" + od);
        assertTrue(page("TFrmMakePlan.autoMRP?tbNo=" + od).contains("MRP自动计算申请已发送"));
        // The query only yields a value once AutoMRPStatus_ is past 1, so await returns as soon as
        // the queue has moved on.
        assertEquals("2", await("select AutoMRPStatus_ from OrdH where CorpNo_=? and TBNo_=? and AutoMRPStatus_>1", CORP, od));
        // 20 = 10 ordered × 2 of m1 per product.
        assertEquals("20", value("select NeedNum_+0 from MakeListB where CorpNo_=? and OrdNo_=? and PartCode_=?", CORP, od, d.m1));
    }

    @Test
    void purchasePlanImportsBomReplacesAndOrdersMaterials() throws Exception {
        String od = d.order("P", 10);
        // Both the header and the lines are marked ToMK_ 1 so that the purchase plan list finds
        // the order.
        MakePlanData.sql("update OrdH h,OrdB b set h.ToMK_=1,b.ToMK_=1 where h.CorpNo_=? and h.TBNo_=? and b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_",
                CORP, od);
        assertTrue(page("TFrmPurPlan", "submit", "1", "DateFrom_", "2000-01-01", "DateTo_", "2099-12-31", "TBNo_", od)
                .contains(od));
        page("TFrmPurPlan.modifyPur?tbNo=" + od);
        // The BOM import for the opened order fills its material list, which is why the next page
        // shows m1 and m2.
        assertTrue(page("TFrmPurPlan.importBOM").contains("BOM导入成功"));
        String pur = page("TFrmPurPlan.modifyPur?tbNo=" + od);
        assertTrue(pur.contains(d.m1) && pur.contains(d.m2), pur);
        assertTrue(page("TFrmPurPlan.updateStock").contains("库存更新完成"));
        // ordIt=0 addresses the order-level row rather than an item's row.
        assertTrue(page("TFrmPurPlan.updatePlanNum?tbNo=" + od + "&partCode=" + d.m1 + "&ordIt=0").contains("材料甲" + d.run));

        // alternates: added to the part, then part of the need moves to one
        assertTrue(page("TFrmPurPlan.selectReplaceProduct?partCode=" + d.m1, "submit", "1", "SearchText_", d.m3)
                .contains("value=\"" + d.m3 + "\""));
        // m3 becomes an alternate of m1 before any need is moved to it.
        assertTrue(page("TFrmPurPlan.appendReplacePartCode", "tbNos", d.m3, "partCode", d.m1).contains("替换商品添加成功"));
        assertTrue(page("TFrmPurPlan.replacePartCode?ordNo=" + od + "&partCode=" + d.m1 + "&ordIt=0").contains(d.m3));
        assertTrue(page("TFrmPurPlan.replacePart?ordNo=" + od + "&partCode=" + d.m1 + "&ordIt=0").contains(d.m3));
        double m1Plan = planNum(d.m1), m3Plan = planNum(d.m3);
        // m3`5 moves 5 of m1's need of 20: m1 drops to 15 and m3 gets 5, and each part's PlanNum_
        // changes by the same 5.
        page("TFrmPurPlan.replace", "checkBoxName", d.m3 + "`5", "ordNo", od, "ordIt", "0", "partCode", d.m1,
                "redirectPage", "TFrmPurPlan.modifyPur");
        assertEquals(m1Plan - 5, planNum(d.m1));
        assertEquals(m3Plan + 5, planNum(d.m3));
        assertEquals("15", value("select NeedNum_+0 from MakeListB where CorpNo_=? and OrdNo_=? and PartCode_=?", CORP, od, d.m1));
        assertEquals("5", value("select NeedNum_+0 from MakeListB where CorpNo_=? and OrdNo_=? and PartCode_=?", CORP, od, d.m3));
        // more than is left to replace is refused
        String refused = page("TFrmPurPlan.replace", "checkBoxName", d.m3 + "`99", "ordNo", od, "ordIt", "0", "partCode",
                d.m1, "redirectPage", "TFrmPurPlan.modifyPur");
        assertTrue(refused.contains("不能大于可替换数量"), refused);

        // Each item is code`quantity`item, here 15 of m1 at item 0. The resulting DA holds 15, and
        // m1's row gets PurStatus_ 1.
        String done = page("TFrmPurPlan.createPur", "items", d.m1 + "`15`0");
        String daNo = find("TBNo_=(DA\\w+)\"", done);
        assertEquals("15", value("select Num_+0 from PurB where CorpNo_=? and TBNo_=? and PartCode_=?", CORP, daNo, d.m1));
        assertEquals("1", value("select PurStatus_ from MakeListB where CorpNo_=? and OrdNo_=? and PartCode_=?", CORP, od, d.m1));
        // opera 2 is sent for m2's order-level row.
        assertTrue(page("TFrmPurPlan.updatePurFlag", "items", d.m2 + "`0`0", "opera", "2").contains("操作成功"));
        // sending a line its current state again posts nothing to the planned stock
        double m2Plan = planNum(d.m2);
        assertTrue(page("TFrmPurPlan.updateFinish", "items", d.m2 + "`0`0", "opera", "0").contains("操作成功"));
        assertEquals(m2Plan, planNum(d.m2));
        assertTrue(page("TFrmPurPlan.updateFinish", "items", d.m2 + "`0`0", "opera", "1").contains("操作成功"));
        // Deleting m3's row takes back the 5 added to its PlanNum_ by the replacement.
        assertTrue(page("TFrmPurPlan.deleteMakeList?partCode=" + d.m3 + "&ordIt=0").contains("删除成功"));
        assertEquals(m3Plan, planNum(d.m3));
        // An empty supplier is refused before any transfer is made.
        assertTrue(page("TFrmPurPlan.createDB", "supCode", "").contains("供应商不能为空"));
        assertTrue(page("TFrmPurPlan.createDB", "supCode", "S" + d.run).contains("FrmTranDB.modify"));
        String picker = page("TFrmPurPlan.selectProduct");
        assertTrue(picker.contains("选择商品") && picker.contains("TFrmPurPlan.modifyPur"), picker);
        // The quantity travels in a field named num_ followed by the part code, and the part is
        // added to the purchase plan opened last, order od.
        String added = page("TFrmPurPlan.selectProduct", "opera", "append", "items", d.m3, "num_" + d.m3, "2");
        assertTrue(added.contains("已添加商品至单据 " + od), added);
        assertTrue(page("TFrmPurPlan.setCustomGrid").contains("表格自定义"));
        // The export key is taken from the purchase page fetched earlier; await then waits for the
        // queued file by service name.
        page("TFrmPurPlan.export?service=TAppSubscribeDetail.search&exportKey=" + find("exportKey=(\\w+)", pur));
        assertNotNull(await("select FileName_ from export_excel where CorpNo_=? and Service_=? and Status_=1",
                CORP, "TAppSubscribeDetail.search"));

        // The subscription detail view is searched by this order and must list m2.
        String detail = page("TFrmSubscribeDetail", "submit", "1", "TBDate_From", "2000-01-01", "TBDate_To", "2099-12-31",
                "OrdNo_", od);
        assertTrue(detail.contains("材料乙" + d.run), detail);
        assertTrue(page("TFrmSubscribeDetail.replacePart?ordNo=" + od + "&partCode=" + d.m1 + "&ordIt=0").contains(d.m3));
        assertTrue(page("TFrmSubscribeDetail.setCustomGrid").contains("表格自定义"));
        // opera 1 is sent for m1's row through the subscription detail form.
        page("TFrmSubscribeDetail.updateFinish", "items", d.m1 + "`0`0", "opera", "1");
        page("TFrmSubscribeDetail.export?service=TAppSubscribeDetail.search&exportKey=" + find("exportKey=(\\w+)", detail));
    }

    @Test
    void addedMaterialKeepsAwayFromTheSamePartOfAnItem() throws Exception {
        String od = d.order("I", 10);
        // the per-item MRP left the part on item 1; the purchase plan adds it for the order (item 0)
        MakePlanData.sql("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_,AppUser_) values (?,?,1,?,3,?)", CORP,
                od, d.m3, handle.getUserCode());
        Thread.sleep(1000); // the draft is the user's latest by the second: this order's, not the last test's
        page("TFrmPurPlan.modifyPur?tbNo=" + od);
        String added = page("TFrmPurPlan.selectProduct", "opera", "append", "items", d.m3, "num_" + d.m3, "2");
        assertTrue(added.contains("已添加商品至单据 " + od), added);
        // The new row of 2 lands on item 0 while item 1 keeps its 3. Ordered by item, they read
        // "0:2.0000,1:3.0000", with four decimals from the column.
        assertEquals("0:2.0000,1:3.0000", value("select group_concat(OrdIt_,':',NeedNum_ order by OrdIt_) from MakeListB"
                + " where CorpNo_=? and OrdNo_=? and PartCode_=?", CORP, od, d.m3));
    }

    @Test
    void makePlanTableIsBuiltFromHistoryOrdersByQueue() throws Exception {
        String od = d.order("H", 5);
        String line = d.line();
        // The make date, five days ahead, falls within the line's ten days of capacity.
        MakePlanData.sql("update OrdH set MakeDate_=date_add(curdate(),interval 5 day),DeptCode_=? where CorpNo_=? and TBNo_=?",
                d.dept, CORP, od);
        MakePlanData.sql("update OrdB set ToMK_=1 where CorpNo_=? and TBNo_=?", CORP, od);
        assertTrue(page("FrmMakePlan.searchHistory", "submit", "1", "TBDate_From", "2000-01-01", "TBDate_To", "2099-12-31",
                "TBNo_", od).contains(od + "`1"));
        // The plan is built by a queue, so await waits for a plan row and expects it on the seeded
        // line.
        assertTrue(page("FrmMakePlan.createHistoryMake", "items", od + "`1").contains("系统正在执行生产计划创建"));
        assertEquals(line, await("select line_code_ from t_make_plan where corp_no_=? and make_no_=?", CORP, od));
        assertTrue(page("FrmMakePlan").contains("生产计划表"));
        assertTrue(page("FrmMakePlan.recalPlan?lineCode=" + line).contains("重新计算完成"));
        // An empty target online date is refused.
        assertTrue(page("FrmMakePlan.updatePlan", "make_no_", od, "make_it_", "1", "old_line_code_", line, "online_date_",
                "", "line_code_", line).contains("目标上线日期不能为空"));
        assertTrue(page("FrmMakePlan.updatePage?msg=V2" + d.run).contains("V2" + d.run));
        // the week plans of the line's centre become a confirmed batch requisition
        String centre = line.substring(0, 8);
        // Before the plans are raised to level 2, nothing can become a requisition.
        assertTrue(page("FrmMakePlan.createNA?level=2&deptCode=" + centre).contains("没有可以转批次申购单的生产周计划明细"));
        DataSet plans = new DataSet();
        // The order's plan rows are copied into a DataSet with head level_ 2 and sent to
        // SvrMakePlan.updateLevel.
        MakePlanData.rows("select dept_code_,line_code_,proc_code_,make_no_,make_it_,online_date_ from t_make_plan where corp_no_=? and make_no_=?",
                CORP, od).forEach(row -> plans.append().copyRecord(row));
        plans.head().setValue("level_", 2);
        assertTrue(new ServiceSign("SvrMakePlan.updateLevel").callLocal(handle, plans).isOk());
        MakePlanData.sql("update OrdH set ToMK_=1 where CorpNo_=? and TBNo_=?", CORP, od);
        // The new NA number is read from the URI the request lands on.
        String na = find("tbNo=(NA\\w+)", send("FrmMakePlan.createNA?level=2&deptCode=" + centre).uri().toString());
        assertEquals("1", value("select count(*) from tran_na_b where corp_no_=? and tb_no_=? and mk_no_=?", CORP, na, od));
        // A minimum of 1 means every plan row of the order is now marked to_mrp_.
        assertEquals("1", value("select min(to_mrp_) from t_make_plan where corp_no_=? and make_no_=?", CORP, od));
        String delivery = page("FrmMakePlan.purDelivery", "submit", "1");
        // The export key comes from the delivery page.
        page("FrmMakePlan.exportPurDelicery?service=SvrMakePlan.serchPurDelivery&exportKey="
                + find("exportKey=(\\w+)", delivery));
        assertTrue(page("FrmMakePlan.reCalPurDelivery").contains("分批交货"));
    }

    @Test
    void planOfMoreThanTheLinesCanTakeEnds() throws Exception {
        String od = d.order("K", 5);
        // The process is routed to dept, as line() would do, but this test builds its own lines
        // instead.
        MakePlanData.sql("update BOMProcess set DeptCode_=? where CorpNo_=? and Code_=?", d.dept, CORP, d.proc);
        MakePlanData.sql("update OrdH set MakeDate_=date_add(curdate(),interval 5 day),DeptCode_=? where CorpNo_=? and TBNo_=?",
                d.dept, CORP, od);
        MakePlanData.sql("update OrdB set ToMK_=1 where CorpNo_=? and TBNo_=?", CORP, od);
        // two lines with 100 of the 300 times needed, today only
        for (String line : new String[] { d.dept + "A", d.dept + "B" }) {
            // Each line code is padded with zeros and cut to 16 characters.
            line = (line + "000000000000000").substring(0, 16);
            MakePlanData.sql("insert into dept (CorpNo_,Code_,Name_,MakeDept_) values (?,?,?,1)", CORP, line, "线" + line);
            // Each line has 100 times left today against the 300 (5 × 60) the order needs.
            MakePlanData.sql("insert into t_make_capacity (corp_no_,dept_code_,date_,work_times_,used_times_,left_times_)"
                    + " values (?,?,curdate(),28800,28700,100)", CORP, line);
        }
        page("FrmMakePlan.createHistoryMake", "items", od + "`1");
        // Passes once the queue has written at least one plan row for the order within 30 s.
        assertNotNull(await("select group_concat(line_code_) from t_make_plan where corp_no_=? and make_no_=?", CORP, od));
    }

    @Test
    void scheduledOrderBecomesABatchRequisition() throws Exception {
        String od = d.order("Q", 10);
        // 建议生产: nothing in stock or in production for the ordered 10
        assertTrue(page("TFrmMakePlan.modifyMake", "tbNo", od, "reqNum", "1", "submit", "1").contains("成品" + d.run));
        // An order that has not been scheduled cannot become a requisition.
        assertTrue(page("TFrmMakePlan.createNA?tbNo=" + od).contains("没有排产，生效失败"));
        page("TFrmMakePlan.batchMake", "items", od, "manageNo", "");
        String plan = page("TFrmMakePlan.modifyMake", "tbNo", od, "reqNum", "0", "submit", "1");
        // Once scheduled, the page shows no warning about earlier requisitions yet.
        assertTrue(plan.contains("成品" + d.run) && !plan.contains("此订单已进行"), plan);
        String na = find("tbNo=(NA\\w+)", send("TFrmMakePlan.createNA?tbNo=" + od).uri().toString());
        // the plan warns of the batch requisition made
        assertTrue(page("TFrmMakePlan.modifyMake?tbNo=" + od).contains("此订单已进行 1 次批次申购"));
        // The requisition is created confirmed (status_ 1), and its line points back to the order.
        assertEquals("1", value("select status_ from tran_na_h where corp_no_=? and tb_no_=?", CORP, na));
        assertEquals(od, value("select mk_no_ from tran_na_b where corp_no_=? and tb_no_=?", CORP, na));
        // a line in a confirmed requisition stays scheduled
        assertTrue(page("TFrmMakePlan.updateMakeStatus", "tbNo", od, "items", "1", "opera", "ToMK0")
                .contains("存在有效的批次申购单"));
    }

    @Test
    void outsourcedOrderMaterialsMoveToTheSupplierWarehouse() throws Exception {
        String od = d.order("W", 10), wh = "WW" + d.run;
        MakePlanData.sql("update OrdH h,OrdB b set h.ToMK_=1,b.ToMK_=1 where h.CorpNo_=? and h.TBNo_=? and b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_",
                CORP, od);
        // A warehouse with RepairedCW_ 1 is assigned to this run's supplier, and m2 is given the
        // warehouse 仓库.
        MakePlanData.sql("insert into StockCWList (CorpNo_,CWCode_,Name_,RepairedCW_) values (?,?,?,1)", CORP, wh, "委外仓" + d.run);
        MakePlanData.sql("update supinfo set CWCode_=? where CorpNo_=? and Code_=?", wh, CORP, "S" + d.run);
        MakePlanData.sql("update PartInfo set CWCode_='仓库' where CorpNo_=? and Code_=?", CORP, d.m2);
        page("TFrmPurPlan.modifyPur?tbNo=" + od);
        page("TFrmPurPlan.importBOM");
        String db = find("FrmTranDB.modify\\?tbNo=(DB\\w+)", page("TFrmPurPlan.createDB", "supCode", "S" + d.run));
        // The DB document is confirmed by SQL so that the page offers a stock transfer.
        MakePlanData.sql("update PurH set Status_=1,Final_=1 where CorpNo_=? and TBNo_=?", CORP, db);
        assertTrue(page("TFrmPurPlan.modifyPur?tbNo=" + od).contains("生成调拨单"));
        // m2 has no TransNum_ yet, so there is nothing to transfer.
        assertTrue(page("TFrmPurPlan.createAH", "items", d.m2 + "`0`0", "tbNo", od).contains("没有可生成调拨单的明细"));
        // m2's order-level row is given 5 to transfer.
        page("TFrmPurPlan.updateData", "data",
                "{\"body\":[{\"OrdIt_\":0,\"PartCode_\":\"" + d.m2 + "\",\"NeedNum_\":5,\"ReqNum_\":0,\"TransNum_\":5}]}");
        String ah = find("tbNo=(AH\\w+)\"", page("TFrmPurPlan.createAH", "items", d.m2 + "`0`0", "tbNo", od));
        // The transfer goes into the supplier's warehouse and carries 5 from 仓库.
        assertEquals(wh, value("select TarWHCode_ from TranC2H where CorpNo_=? and TBNo_=?", CORP, ah));
        assertEquals("5", value("select Num_+0 from TranC2B where CorpNo_=? and TBNo_=? and SrcCWCode_='仓库'", CORP, ah));
    }

    /** An order of the product scheduled on the test's line: its plan rows, made by the queue; the order's number. */
    private String plannedOrder(String suffix) throws Exception {
        String od = d.order(suffix, 5);
        // The line gives the order ten days of capacity, and the make date below falls five days
        // in.
        d.line();
        MakePlanData.sql("update OrdH set MakeDate_=date_add(curdate(),interval 5 day),DeptCode_=? where CorpNo_=? and TBNo_=?",
                d.dept, CORP, od);
        // ToMK1 triggers the planning queue; await waits until the order's plan rows carry
        // need_times_.
        assertTrue(page("TFrmMakePlan.updateMakeStatus", "tbNo", od, "items", "1", "opera", "ToMK1").contains("更新成功"));
        assertNotNull(await("select need_times_ from t_make_plan where corp_no_=? and make_no_=?", CORP, od));
        return od;
    }

    @Test
    void planMaterialsTakeAFractionalBomBase() throws Exception {
        MakePlanData.sql("update BOML1 set BaseNum_=0.5 where CorpNo_=? and TBNo_=? and PartCode_=?", CORP, "BM" + d.run, d.m1);
        String od = plannedOrder("F");
        // 5 made at 2 per 0.5
        assertEquals("20", value("select sum(use_num_)+0 from t_make_material where corp_no_=? and make_no_=? and part_code_=?",
                CORP, od, d.m1));
    }

    @Test
    void unschedulingDeletesThePlanByQueue() throws Exception {
        String od = plannedOrder("D");
        String line = value("select line_code_ from t_make_plan where corp_no_=? and make_no_=?", CORP, od);
        // 300 = 5 units × StdHour_ 60, all booked on the chosen line.
        assertEquals("300", value("select sum(used_times_) from t_make_capacity where corp_no_=? and dept_code_=?", CORP, line));
        assertTrue(page("TFrmMakePlan.updateMakeStatus", "tbNo", od, "items", "1", "opera", "ToMK0").contains("更新成功"));
        // The having clause yields a row only once the line's used times are back to 0, so await
        // waits for the queue to release them.
        assertEquals("0", await("select sum(used_times_) from t_make_capacity where corp_no_=? and dept_code_=? having sum(used_times_)=0",
                CORP, line));
        assertNull(value("select UID_ from t_make_plan where corp_no_=? and make_no_=?", CORP, od));
    }

    @Test
    void planMovesOnItsLineAndCountsReceivedReports() throws Exception {
        String od = plannedOrder("U");
        DataRow plan = MakePlanData.rows("select * from t_make_plan where corp_no_=? and make_no_=?", CORP, od).get(0);
        // The plan's line and online date are read from its first row.
        String line = plan.getString("line_code_"), day = plan.getFastDate("online_date_").getDate();
        String later = plan.getFastDate("online_date_").inc(Datetime.DateType.Day, 2).toFastDate().getDate();
        // A job is queued to move the plan on the same line from its day to two days later; await
        // then waits for the new date.
        SpringBean.get(QueueChangeMakeLine.class).create(handle, line, day, day, line, later);
        assertNotNull(await("select UID_ from t_make_plan where corp_no_=? and make_no_=? and online_date_=?", CORP, od, later));

        // The moved date is set on the row before it is sent to SvrMakePlan.createWK, which
        // records a work number on the plan.
        plan.setValue("online_date_", later);
        DataSet plans = new DataSet();
        plans.append().copyRecord(plan);
        assertTrue(new ServiceSign("SvrMakePlan.createWK").callLocal(handle, plans).isOk());
        String wk = value("select work_no_ from t_make_plan where corp_no_=? and make_no_=?", CORP, od);
        page("FrmWorkPlanInfo?tbNo=" + wk);
        // Opening the work plan first gives createOP its document; the OP found by WPNo_ is then
        // set to 5.
        page("FrmWorkPlanInfo.createOP");
        String op = value("select TBNo_ from ProDayB where CorpNo_=? and WPNo_=?", CORP, wk);
        MakePlanData.sql("update ProDayB set Num_=5,OutNum_=5 where CorpNo_=? and TBNo_=?", CORP, op);
        // The 总仓 warehouse is inserted only if absent, and its manager is set to the session's
        // user only when blank.
        MakePlanData.sql("insert into StockCWList (CorpNo_,CWCode_,Name_,ManageCode_) select ?,'总仓','总仓',? from dual where not exists "
                + "(select 1 from StockCWList where CorpNo_=? and CWCode_='总仓')", CORP, handle.getUserCode(), CORP);
        MakePlanData.sql("update StockCWList set ManageCode_=? where CorpNo_=? and CWCode_='总仓' and ManageCode_=''", handle.getUserCode(), CORP);
        page("FrmWorkPlanInfo.listReceive?tbNo=" + wk);
        // The option is turned on only for the receipt and is deleted in finally, so it doesn't
        // outlive this test.
        MakePlanData.sql("insert into corp_options (CorpNo_,Code_,Value_) values (?,'EnableScanWPQRCode','on')", CORP);
        try {
            assertTrue(page("FrmWorkPlanInfo.receiveOP", "checkBoxName", op + "`1", "takeDept", d.dept, "lineDept", "")
                    .contains("成功签收1笔"));
        } finally {
            MakePlanData.sql("delete from corp_options where CorpNo_=? and Code_='EnableScanWPQRCode'", CORP);
        }
        // The receipt is counted on the plan through to_op_ 1 and the 5 reported in op_num_.
        assertEquals("1", await("select to_op_ from t_make_plan where corp_no_=? and make_no_=? and to_op_=1", CORP, od));
        assertEquals("5", value("select op_num_+0 from t_make_plan where corp_no_=? and make_no_=?", CORP, od));
    }

    @Test
    void plansWithAWorkOrderKeepItWhenTheLineIsRescheduled() throws Exception {
        // wk is written onto the plan by SQL, not by creating a work order.
        String od = plannedOrder("G"), wk = "WK" + d.run;
        DataRow plan = MakePlanData.rows("select * from t_make_plan where corp_no_=? and make_no_=?", CORP, od).get(0);
        String line = plan.getString("line_code_"), day = plan.getFastDate("online_date_").getDate();
        MakePlanData.sql("update t_make_plan set work_no_=? where corp_no_=? and make_no_=?", wk, CORP, od);
        String workNo = "select min(work_no_) from t_make_plan where corp_no_=? and make_no_=?";
        // Recalculating the line must leave the plan's work number in place.
        page("FrmMakePlan.recalPlan?lineCode=" + line);
        assertEquals(wk, value(workNo, CORP, od));
        // nor is it dropped by a move on its line, which needs the line's process (the page may show the
        // plan queue, not the refusal)
        MakePlanData.sql("update dept set ProcCode_=? where CorpNo_=? and Code_=?", d.proc, CORP, line);
        // The move keeps the plan on the same line and day.
        page("FrmMakePlan.updatePlan", "make_no_", od, "make_it_", "1", "old_line_code_", line, "start_date_", day,
                "end_date_", day, "online_date_", day, "line_code_", line);
        assertEquals(wk, value(workNo, CORP, od));
    }
}
