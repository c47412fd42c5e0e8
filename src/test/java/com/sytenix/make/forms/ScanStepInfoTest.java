/*
 * Covers the page that a scanned serial number opens. Before each test, rows of
 * WorkReportData.order(run) are joined by a piecework step, a one-step route of part P+run, the
 * serial record and a staff member. The page is then opened for the serial and staff and step are
 * chosen on it. One test registers the step for the serial and checks the scan, the piece pay and
 * the production report it writes, and that a second scan adds nothing. The other binds customer
 * codes to the serial up to the route's quantity, then checks, logs and removes them.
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

/** The page a scanned serial number opens (FrmScanStepInfo): the step is registered, customer codes bound. */
class ScanStepInfoTest extends DispatcherTest {
    private final String run = WorkReportData.run();
    /**
     * The make_sn_info row below ties this serial to work plan WK+run.
     */
    private final String serial = "WK" + run + ".1";

    @BeforeEach
    void serialNumber() throws Exception {
        WorkReportData.order(run);
        // The step's wage of 0.5 per piece is the workpiece Amount_ that one registered piece
        // yields.
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_,StepWage_,Piecework_,DataUpdate_)"
                + " values (?,?,?,?,0.5,1,1)", CORP, "ST" + run, "装配" + run, "PC" + run);
        // quantity_ 1 allows only one customer code per serial, so a second, different code is
        // refused.
        sql("insert into t_technological_process (corp_no_,part_code_,it_,step_code_,quantity_) values (?,?,1,?,1)",
                CORP, "P" + run, "ST" + run);
        sql("insert into make_sn_info (corp_no_,wk_no_,make_sn_,it_,num_) values (?,?,?,1,1)", CORP, "WK" + run, serial);
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_) values (?,?,?,?)", CORP, "H" + run, "赵" + run, "D" + run);
        // The serial page is opened first so that updateStaffAndStep, which names no serial,
        // applies to it.
        page("FrmScanStepInfo?tbNo=" + serial);
        String set = page("FrmScanStepInfo.updateStaffAndStep?staffCode=H" + run + "&stepCode=ST" + run);
        assertTrue(set.contains("更改成功"), set);
    }

    @Test
    void stepIsRegisteredWithPieceWorkAndProgress() throws Exception {
        String info = page("FrmScanStepInfo?tbNo=" + serial);
        assertTrue(info.contains("车间" + run) && info.contains("装配" + run) && info.contains("赵" + run), info);

        String done = page("FrmScanStepInfo.workPieceRecord?serialNo=" + serial + "&staffCode=H" + run + "&stepCode=ST"
                + run);
        // 1 / 10 is the progress shown after this first registered piece.
        assertTrue(done.contains("生产工序登记成功") && done.contains("1 / 10"), done);
        assertEquals("H" + run, row("select staff_code_ from t_serialno_scan where corp_no_=? and serial_no_=?", CORP,
                serial).getString("staff_code_"));
        // 1 piece × 0.5 wage = 0.5.
        assertEquals(0.5, row("select Amount_ from workpiece where CorpNo_=? and WKNo_=?", CORP, "WK" + run)
                .getDouble("Amount_"));
        // the step updates the process progress: a production report of the dispatch
        assertEquals(1, row("select OutNum_ from ProDayB where CorpNo_=? and WPNo_=?", CORP, "WK" + run)
                .getDouble("OutNum_"));

        // a second scan of the same step counts nothing more
        page("FrmScanStepInfo.workPieceRecord?serialNo=" + serial + "&staffCode=H" + run + "&stepCode=ST" + run);
        // Num_ stays 1 after the repeat scan.
        assertEquals(1, row("select Num_ from workpiece where CorpNo_=? and WKNo_=?", CORP, "WK" + run).getDouble("Num_"));
        assertTrue(page("FrmScanStepInfo.scanList?serialNo=" + serial).contains(serial));
        // on a phone too, the serial is listed with the mark of its step
        String phone = page("FrmScanStepInfo.scanList?device=phone&serialNo=" + serial);
        // The serial is directly followed by a closing tag, and the ✔ marks its registered step.
        assertTrue(phone.contains(serial + "<") && phone.contains("✔"), phone);
    }

    @Test
    void customerCodesAreBoundCheckedAndRemoved() throws Exception {
        // searchCode fixes the serial that the appendCode calls below bind to, since they carry
        // only the code.
        page("FrmScanStepInfo.searchCode?serialNo=" + serial);
        assertTrue(page("FrmScanStepInfo.appendCode?qrcode=C" + run).contains("绑定成功"));
        assertTrue(page("FrmScanStepInfo.appendCode?qrcode=C" + run).contains("C" + run + " 重复扫描"));
        // C already fills the one binding that the route's quantity allows, so E is refused.
        assertTrue(page("FrmScanStepInfo.appendCode?qrcode=E" + run).contains("已达到生产工艺要求绑定数量"));

        // queryCode fixes the serial that checkCode compares a scanned code against.
        page("FrmScanStepInfo.queryCode?serialNo=" + serial);
        assertTrue(page("FrmScanStepInfo.checkCode?qrcode=C" + run).contains("生产序列号一致"));
        // The refused repeat scan of C is kept in the serial's log.
        assertTrue(page("FrmScanStepInfo.logs?serialNo=" + serial).contains("重复扫描客户码 C" + run));

        String removed = page("FrmScanStepInfo.deleteCode?qrcode=C" + run + "&serialNo=" + serial);
        assertTrue(removed.contains("客户码删除成功"), removed);
        // Once removed, C is no longer bound to any serial.
        assertTrue(page("FrmScanStepInfo.checkCode?qrcode=C" + run).contains("客户码未绑定任何序列号"));
    }
}
