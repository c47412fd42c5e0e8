/*
 * Drives the serial-number scan screen through the dispatcher against rows written straight into
 * the database, with every code suffixed by one run key. Before each test, the setup writes a
 * dispatch with two serials, a piece-work step, a routing line, a worker and two QR codes. It then
 * opens the screen on the first serial and binds the worker and step to it, so every test runs
 * after that binding. One test scans the step's parts, one enters and judges check values, and one
 * feeds device readings. The last two first call standard() to lay out the inspection standard
 * they read.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.WorkReportData.CORP;
import static com.sytenix.make.forms.WorkReportData.row;
import static com.sytenix.make.forms.WorkReportData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;

/** The checks a scanned serial number opens (FrmScanStepInfo): its parts, its check values, device readings. */
class ScanStepMoreTest extends DispatcherTest {
    /**
     * The run key suffixes every code the tests write, so rows left by earlier runs in the same
     * database do not match these queries.
     */
    private final String run = WorkReportData.run();
    private final String serial = "WK" + run + ".1", other = "WK" + run + ".2";
    // check and category codes are six digits, as the program numbers them (its next code is the highest one plus one)
    private final String digits = String.format("%05d", System.nanoTime() % 100000), check = "5" + digits,
            category = "4" + digits;

    /** Serials .1 and .2 of dispatch WK{run}; the user works step ST{run} as H{run}; QR codes of serial .2. */
    @BeforeEach
    void serialNumbers() throws Exception {
        WorkReportData.order(run);
        // The step is written as piece work (Piecework_ 1), which
        // checkValuesAreJudgedAndRegistered later finds counted in workpiece.
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_,StepWage_,Piecework_,DataUpdate_)"
                + " values (?,?,?,?,0.5,1,1)", CORP, "ST" + run, "装配" + run, "PC" + run);
        sql("insert into t_technological_process (corp_no_,part_code_,it_,step_code_,quantity_) values (?,?,1,?,0)",
                CORP, "P" + run, "ST" + run);
        // Serial .1 is item 1 and serial .2 is item 2, one piece each, both under dispatch
        // WK{run}.
        sql("insert into make_sn_info (corp_no_,wk_no_,make_sn_,it_,num_) values (?,?,?,1,1),(?,?,?,2,1)", CORP,
                "WK" + run, serial, CORP, "WK" + run, other);
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_) values (?,?,?,?)", CORP, "H" + run, "赵" + run, "D" + run);
        sql("insert into qrcode (Code_,CorpNo_,Name_,Data_,IsLong_) values (?,?,'序列号',?,1),(?,'100002','序列号',?,1)",
                "q" + run, CORP, "{\"corp_no_\":\"" + CORP + "\",\"tb_no_\":\"" + other + "\"}", "x" + run,
                "{\"corp_no_\":\"100002\",\"tb_no_\":\"" + other + "\"}");
        // The screen is opened on serial .1 first, so the staff and step change that follows
        // applies to it. Checking the reply text stops every test early if the binding did not
        // take.
        page("FrmScanStepInfo?tbNo=" + serial);
        assertTrue(page("FrmScanStepInfo.updateStaffAndStep?staffCode=H" + run + "&stepCode=ST" + run).contains("更改成功"));
    }

    /** Check {check} (9.5 to 10.5, read by a KF-H2S device E{run}) of the WK inspection standard for step ST{run}. */
    private void standard() {
        // The standard below is matched by part class, so the part first gets class C{run}.
        sql("update PartInfo set Class1_=? where CorpNo_=? and Code_=?", "C" + run, CORP, "P" + run);
        sql("insert into qc_category_code (corp_no_,code_,name_,type_,standard_,enable_) values (?,?,?,1,1,1)", CORP,
                category, "派工检" + run);
        sql("insert into qc_check_code (corp_no_,code_,name_,unit_,value_,standard_,device_,judge_type_,enable_)"
                + " values (?,?,?,'mm','10','10±0.5','卡尺',0,1)", CORP, check, "长度" + run);
        sql("insert into qc_check_plan (corp_no_,category_code_,check_code_,required_,enable_) values (?,?,?,1,1)", CORP,
                category, check);
        sql("insert into qc_check_standard (corp_no_,no_,part_code_,class1_,tb_,category_code_,enable_)"
                + " values (?,?,?,?,'WK',?,1)", CORP, "S" + run, "P" + run, "C" + run, category);
        // The link ties the check to step ST{run} and process PC{run}, with limits 9.5 and 10.5,
        // and names KF-H2S as the device type that reads it.
        sql("insert into qc_check_standard_link (corp_no_,no_,category_code_,check_code_,device_type_,standard_value_,"
                + "float_up_,float_down_,step_code_,proc_code_) values (?,?,?,?,'KF-H2S','10','10.5','9.5',?,?)", CORP,
                "S" + run, category, check, "ST" + run, "PC" + run);
        // Device E{run} of type KF-H2S is registered on step ST{run};
        // deviceReadingsGiveTheCheckValue sends its readings under this code.
        sql("insert into s_qc_equipment (corp_no_,code_,name_,user_code_,step_code_,type_) values (?,?,?,'10010001',?,"
                + "'KF-H2S')", CORP, "E" + run, "卡尺" + run, "ST" + run);
    }

    @Test
    void partsOfTheStepAreScannedOnce() throws Exception {
        // Two parts, IA and IB, are listed for part P{run} at this step.
        sql("insert into t_make_part_item_info (corp_no_,part_code_,item_code_,item_name_,step_code_) values"
                + " (?,?,?,'螺丝',?),(?,?,?,'垫片',?)", CORP, "P" + run, "IA" + run, "ST" + run, CORP, "P" + run,
                "IB" + run, "ST" + run);
        String parts = page("FrmScanStepInfo.queryItem?serialNo=" + serial);
        assertTrue(parts.contains("IA" + run) && parts.contains("IB" + run), parts);
        // The first scan of IA binds it to serial .1. The row read next must show it inspected,
        // with inspector 10010001.
        assertTrue(page("FrmScanStepInfo.checkItem", "item_code", "IA" + run).contains("部件码与生产工序一致"));
        DataRow bound = row("select inspect_,inspector_ from t_make_part_item_bind where corp_no_=? and make_sn_=?"
                + " and item_code_=?", CORP, serial, "IA" + run);
        assertEquals(1, bound.getInt("inspect_"));
        assertEquals("10010001", bound.getString("inspector_"));
        // A second scan of the same part code is answered with the prompt to scan the next serial
        // instead of binding it again.
        assertTrue(page("FrmScanStepInfo.checkItem", "item_code", "IA" + run).contains("请扫描下一个序列号"));
        // IC is not listed for the step, so it is refused as an invalid part code.
        assertTrue(page("FrmScanStepInfo.checkItem", "item_code", "IC" + run).contains("无效的产品部件码"));
        // the QR code of another serial of the dispatch switches to its parts
        String switched = page("FrmScanStepInfo.checkItem", "item_code", "http://localhost/i.q" + run);
        assertTrue(switched.contains("value=\"" + other + "\""), switched);
    }

    @Test
    void checkValuesAreJudgedAndRegistered() throws Exception {
        standard();
        // Opening the checks of serial .1 also counts the step and creates a register head whose
        // src_no_ is the dispatch. The UID_ of its body row is the bid that the later posts name.
        String checks = page("FrmScanStepInfo.updateTranQC?wkNo=WK" + run + "&serialNo=" + serial);
        assertTrue(checks.contains("长度" + run), checks);
        // the step is counted as piece work of the dispatch
        assertEquals(1, row("select Num_ from workpiece where CorpNo_=? and WKNo_=?", CORP, "WK" + run).getDouble("Num_"));
        int bid = row("select b.UID_ from qc_check_registerb b join qc_check_registerh h on h.corp_no_=b.corp_no_"
                + " and h.tb_no_=b.tb_no_ where h.corp_no_=? and h.src_no_=?", CORP, "WK" + run).getInt("UID_");

        // 9.4 is below the lower limit 9.5. The reply may carry the "<" HTML-escaped or raw, so
        // either form passes.
        String low = page("FrmScanStepInfo.updateTranQC", "opera", "modify", "bid_", "" + bid, "check_value_", "9.4");
        assertTrue(low.contains("检验值 9.4 &lt; 下限值 9.5") || low.contains("检验值 9.4 < 下限值 9.5"), low);
        // 10 lies within 9.5 to 10.5, so it is saved for the serial and the body row's pass count
        // becomes 1.
        assertTrue(page("FrmScanStepInfo.updateTranQC", "opera", "modify", "bid_", "" + bid, "check_value_", "10")
                .contains("检验数据录入成功"));
        assertEquals("10", row("select check_value_ from qc_make_sn_check where corp_no_=? and make_sn_=? and bid_=?", CORP,
                serial, bid).getString("check_value_"));
        assertEquals(1, row("select pass_num_ from qc_check_registerb where UID_=?", bid).getDouble("pass_num_"));

        // scanning the next serial opens its checks; a code of another company is refused
        assertTrue(send("FrmScanStepInfo.nextTranQC", "qrcode", "http://localhost/i.q" + run).uri().toString()
                .endsWith("FrmScanStepInfo.updateTranQC?wkNo=WK" + run + "&serialNo=" + other));
        assertTrue(page("FrmScanStepInfo.nextTranQC", "qrcode", "http://localhost/i.x" + run)
                .contains("单据绑定的公司与当前用户公司不一致"));
        // A bare dispatch number is not the address of a generated QR code, so it is refused.
        assertTrue(page("FrmScanStepInfo.nextTranQC", "qrcode", "WK" + run).contains("请扫描系统生成的二维码"));
    }

    @Test
    void deviceReadingsGiveTheCheckValue() throws Exception {
        standard();
        page("FrmScanStepInfo.updateTranQC?wkNo=WK" + run + "&serialNo=" + serial);
        int bid = row("select b.UID_ from qc_check_registerb b join qc_check_registerh h on h.corp_no_=b.corp_no_"
                + " and h.tb_no_=b.tb_no_ where h.corp_no_=? and h.src_no_=?", CORP, "WK" + run).getInt("UID_");
        // A KF-H2S reading carries text such as "H2S : 10.0 ppm". The screen must answer the
        // number keyed by the check's bid, here "10", and report success.
        String reading = "{\"code_\":\"E" + run + "\",\"type_\":\"KF-H2S\",\"value_\":\"H2S : 10.0 ppm\"}";
        String collected = page("FrmScanStepInfo.scanCollect", "json", reading);
        assertTrue(collected.contains("{\"" + bid + "\":\"10\"}") && collected.contains("\"result\":true"), collected);
        // The same reading with 9.75, sent through stepCollect for the dispatch, must give "9.75"
        // for the same bid.
        String made = page("FrmScanStepInfo.stepCollect?wkNo=WK" + run, "json", reading.replace("10.0", "9.75"));
        assertTrue(made.contains("{\"" + bid + "\":\"9.75\"}"), made);

        // Device code N{run} was never registered, so the reading is refused with that code named.
        assertTrue(page("FrmScanStepInfo.scanCollect", "json", reading.replace("E" + run, "N" + run))
                .contains("N" + run + " 设备信息未注册"));
        // The registered code with type XY is refused because that device type is not supported.
        assertTrue(page("FrmScanStepInfo.scanCollect", "json", reading.replace("KF-H2S", "XY")).contains("不支持的设备类型 XY"));
    }
}
