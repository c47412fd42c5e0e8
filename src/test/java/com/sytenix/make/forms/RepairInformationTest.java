/*
 * Tests the rework handover and settlement document through its form. Before each test a part, a
 * step and two staff are inserted and a draft document reNo is appended. One test fills and saves
 * process lines, deletes one, lists the document and reads both PDF prints. The other walks the
 * status changes: an effective document refuses new lines and saves until it is revoked to draft,
 * and a voided one cannot be made effective.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.ShopFloorData.CORP;
import static com.sytenix.make.forms.ShopFloorData.sql;
import static com.sytenix.make.forms.ShopFloorData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** 返工返修交接结算表 (FrmRepairInformation): the document, its process lines, status and the two PDF prints. */
class RepairInformationTest extends DispatcherTest {
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    private final String reNo = "RE" + run;

    @BeforeEach
    void data() throws Exception {
        ShopFloorData.part("RI" + run, "机壳", "A型");
        ShopFloorData.step("RA" + run, "打磨", "");
        // The two staff give the names that the modify page and the prints show instead of codes.
        sql("insert into p_hr (CorpNo_,Code_,Name_) values (?,?,'李四'),(?,?,'王五')", CORP, "E1" + run, CORP, "E2" + run);
        HttpResponse<String> added = send("FrmRepairInformation.append", "re_no_", reNo, "part_code_", "RI" + run,
                "lot_no_", "L1", "color_", "红", "num_", "5", "material_cost_", "10", "lab_cost_", "20",
                "freight_cost_", "3", "amount_", "33", "remark_", "划伤返工", "submit", "search");
        // A successful append redirects to a page whose whole query is reNo=<the number>.
        assertTrue(added.uri().getQuery().equals("reNo=" + reNo), added.body());
    }

    /**
     * Saves the head, with its colour changed to 蓝, and one line. On that line, E1 operates and E2
     * receives 5 pieces at 2 each, an amount of 10. The remark lets each test tell its saves
     * apart, and old_re_no_ equal to re_no_ keeps the number unchanged.
     */
    private String save(String remark) throws Exception {
        return page("FrmRepairInformation.saveData", "data", "{\"head\":{\"old_re_no_\":\"" + reNo + "\",\"re_no_\":\""
                + reNo + "\",\"part_code_\":\"RI" + run + "\",\"color_\":\"蓝\",\"num_\":5,\"amount_\":33},"
                + "\"body\":[{\"it_\":1,\"work_code_\":\"RA" + run + "\",\"work_name_\":\"打磨\",\"operator_\":\"E1" + run
                + "\",\"num_\":5,\"ori_up_\":2,\"amount_\":10,\"assignee_\":\"E2" + run + "\",\"remark_\":\"" + remark
                + "\"}]}");
    }

    @Test
    void documentIsFilledSavedListedAndPrinted() throws Exception {
        assertTrue(page("FrmRepairInformation.appendBody").contains("新增成功"));
        page("FrmRepairInformation.appendBody");
        assertTrue(save("小心").contains("\"result\":true"));
        assertTrue(page("FrmRepairInformation.deleteBody?it=2").contains("删除成功"));
        String modify = page("FrmRepairInformation.modify?reNo=" + reNo);
        // The operator is shown by name, 李四, and not by the code E1.
        assertTrue(modify.contains("value=\"蓝\"") && modify.contains("value=\"李四\"") && !modify.contains("tr2"), modify);

        String list = page("FrmRepairInformation", "re_no_", reNo, "status_", "-2", "submit", "search");
        assertTrue(list.contains("机壳,A型") && list.contains("划伤返工"), list);

        // The A4 print lists the line as step, part name, quantity 5, price 2 and amount 10,
        // followed by the operator, the assignee and the remark.
        String a4 = ShopFloorData.pdfText(bytes("FrmRepairInformation.exportPdf?reNo=" + reNo).body());
        assertTrue(a4.contains("计时单交接结算表") && a4.contains(reNo) && a4.contains("打磨 机壳 5 2 10"), a4);
        assertTrue(a4.contains("李四 王五 小心"), a4);
        String l3 = ShopFloorData.pdfText(bytes("FrmRepairInformation.exportPdf_L3?reNo=" + reNo).body());
        assertTrue(l3.contains(reNo) && l3.contains("李四 王五 小心"), l3);
        // An unknown number still returns a PDF, whose text says that the document does not exist.
        assertTrue(ShopFloorData.pdfText(bytes("FrmRepairInformation.exportPdf?reNo=NO" + run).body()).contains("NO" + run + " 不存在"));
    }

    @Test
    void effectiveDocumentIsLockedUntilRevoked() throws Exception {
        page("FrmRepairInformation.appendBody");
        // Status 1 makes the document effective. final_+0 reads the flag as a number, so the query
        // returns "1".
        assertTrue(page("FrmRepairInformation.modify", "status", "1").contains("单据生效成功"));
        assertEquals("1", value("select final_+0 from t_process_details where corp_no_=? and re_no_=?", CORP, reNo));
        assertTrue(page("FrmRepairInformation.appendBody").contains("只有草稿状态的单据才允许新增明细"));
        assertTrue(save("改").contains("只有草稿状态的单据才允许修改"));

        // Status 0 revokes it back to draft, so the same save is accepted again. Status -1 then
        // voids it, and a voided document can no longer be made effective.
        assertTrue(page("FrmRepairInformation.modify", "status", "0").contains("单据撤销成功"));
        assertTrue(save("改").contains("\"result\":true"));
        assertTrue(page("FrmRepairInformation.modify", "status", "-1").contains("单据作废成功"));
        assertTrue(page("FrmRepairInformation.modify", "status", "1").contains("只有草稿状态的单据才允许生效或作废"));
    }
}
