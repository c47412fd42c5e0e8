/*
 * Tests of the repair form send requests through the dispatcher against data built again before
 * each test: a department, a part, two steps A and T of one process, an order line, a work plan
 * and one production serial, plus a defect, a cause and a solution code added through their own
 * forms. append opens a repair order for that serial and returns its code from the redirect.
 * modify then saves steps, codes and a status without naming an order, so it acts on the order an
 * earlier request opened. The run suffix keeps every code of one test apart from rows left by
 * earlier runs.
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

/** 生产维修管理 (FrmMakeRepair): repair orders opened from a production serial, their edit and the bound customer codes. */
class MakeRepairTest extends DispatcherTest {
    /**
     * The clock value modulo 100000000 is written in base 36 and uppercased, so the suffix has at
     * most six characters: 36^5 is 60466176, which is below 10^8, and 36^6 is above it.
     */
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    /**
     * The serial is the work plan number with ".001" added, so a search by work plan number also
     * matches the serial.
     */
    private final String wk = "WK" + run, serial = wk + ".001";

    @BeforeEach
    void data() throws Exception {
        ShopFloorData.dept("V1C0001", "一线", false, 2);
        ShopFloorData.part("RP" + run, "主板", "B1");
        ShopFloorData.step("A" + run, "装配", "PR" + run);
        ShopFloorData.step("T" + run, "测试", "PR" + run);
        // The order line, the work plan and the serial row tie the serial to order OD+run, and the
        // modify page of a repair order is later expected to show that order.
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_) values (?,?,1,?,10)", CORP, "OD" + run, "RP" + run);
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,DeptCode_,ProcCode_,Num_) values (?,?,1,?,1,'V1C0001',?,10)",
                CORP, wk, "OD" + run, "PR" + run);
        sql("insert into make_sn_info (corp_no_,wk_no_,make_sn_,it_,num_) values (?,?,?,1,1)", CORP, wk, serial);
        page("FrmMakeRepairDefect.append", "defect_code_", "D" + run, "defect_name_", "缺角", "opera", "append");
        page("FrmMakeRepairCause.append", "cause_code_", "C" + run, "cause_name_", "虚焊", "opera", "append");
        page("FrmMakeRepairSolve.append", "slove_code_", "S" + run, "slove_name_", "补焊", "opera", "append");
    }

    /**
     * The request follows the redirect. When an order opens, the final query starts with
     * repairCode=, and removing that prefix leaves the code. Otherwise the assertion fails and
     * shows the body with the form's message.
     */
    private String append() throws Exception {
        HttpResponse<String> added = send("FrmMakeRepair.append", "qrcode_", serial, "opera", "append");
        assertTrue(added.uri().getQuery().startsWith("repairCode="), added.body());
        return added.uri().getQuery().replace("repairCode=", "");
    }

    /**
     * Status "1" is the one the list shows as 维修中 (under repair). Status "2" is the one after
     * which the scans are withdrawn and a 维修完成 (repair finished) log is written. The back step A
     * comes before the step T where the defect was found.
     */
    private String modify(String status) throws Exception {
        return page("FrmMakeRepair.modify", "from_step_", "T" + run, "back_step_", "A" + run, "defect_code_",
                "D" + run, "cause_code_", "C" + run, "slove_code_", "S" + run, "location_", "左上", "repair_status_",
                status, "opera", "modify");
    }

    @Test
    void repairIsOpenedEditedAndListed() throws Exception {
        String code = append();
        // A second append for the same serial must return the same code rather than open another
        // order.
        assertEquals(code, append(), "a serial has one pending repair order");
        assertTrue(page("FrmMakeRepair.modify?repairCode=" + code).contains("value=\"OD" + run + "\""));
        assertTrue(modify("1").contains("保存成功"));

        // The list is filtered by the work plan number and status 1. It must show the serial
        // together with the cause and solution names saved by modify.
        String list = page("FrmMakeRepair", "search_text_", wk, "repair_status_", "1", "submit", "search");
        assertTrue(list.contains(serial) && list.contains("虚焊") && list.contains("补焊") && list.contains("维修中"), list);
        // A serial with no make_sn_info row gets the message that no matching production serial
        // was found, instead of a redirect.
        assertTrue(page("FrmMakeRepair.append", "qrcode_", "NO" + run, "opera", "append").contains("没有找到匹配的生产序列号"));
    }

    @Test
    void customerCodeIsUnboundWhileUnderRepair() throws Exception {
        // Customer code CU+run is bound to the serial at step A before the repair opens, so the
        // repair's modify page lists it.
        sql("insert into qc_make_sn_bind (corp_no_,wk_no_,make_sn_,step_code_,qrcode_) values (?,?,?,?,?)", CORP, wk,
                serial, "A" + run, "CU" + run);
        String code = append();
        assertTrue(page("FrmMakeRepair.modify?repairCode=" + code).contains("CU" + run));
        // Deleting the code must remove its qc_make_sn_bind row and log a 解码 (unbind) event for
        // the serial and that code.
        String deleted = page("FrmMakeRepair.deleteCode?serialNo=" + serial + "&qrcode=CU" + run);
        assertTrue(deleted.contains("CU" + run + " 客户码删除成功"), deleted);
        assertEquals("0", value("select count(*) from qc_make_sn_bind where qrcode_=?", "CU" + run));
        assertEquals("解码", value("select event_ from make_sn_logs where make_sn_=? and qrcode_=?", serial, "CU" + run));
    }

    @Test
    void finishedRepairWithdrawsTheScansFromTheBackStepOn() throws Exception {
        // The four scans are, in time order: X1 marked defective, X2 good, A at the back step, and
        // T after it. Once the repair finishes, X1 goes as defective and A and T go as the back
        // step and later, so group_concat leaves only "X2".
        sql("insert into t_serialno_scan (corp_no_,wk_no_,serial_no_,step_code_,defect_,create_time_) values"
                + " (?,?,?,'X1',1,'2026-01-01 08:00'),(?,?,?,'X2',0,'2026-01-01 08:30'),"
                + " (?,?,?,?,0,'2026-01-01 09:00'),(?,?,?,?,0,'2026-01-01 10:00')", CORP, wk, serial, CORP, wk, serial,
                CORP, wk, serial, "A" + run, CORP, wk, serial, "T" + run);
        append();
        assertTrue(modify("2").contains("保存成功"));
        // the scan at the back step, those after it and the defective ones are gone
        assertEquals("X2", value("select group_concat(step_code_) from t_serialno_scan where serial_no_=?", serial));
        // Finishing the repair also writes a 绑码 (bind) event, whose content mentions 维修完成.
        assertTrue(value("select content_ from make_sn_logs where make_sn_=? and event_='绑码'", serial)
                .contains("维修完成"));
    }
}
