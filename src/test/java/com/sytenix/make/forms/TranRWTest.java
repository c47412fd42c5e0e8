/*
 * Covers the production rework form on a three-level department tree, a process, a production
 * order of 10, a confirmed work plan and a final report line naming that plan. The main test
 * creates a head for the lowest department, scans the plan, saves a rework quantity of 3, picks
 * the process, confirms, makes a report from the rework and prints both documents. The second test
 * adds a line by barcode, deletes it and scans an unknown plan. Calls without a document number
 * act on the head opened last.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** 生产返工单 (FrmTranRW): reported work plans are scanned in, confirmed, turned into a report (OP) and printed. */
class TranRWTest extends DispatcherTest {
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    /**
     * The department code is padded with zeros and cut to exactly eight characters; for run 1A2B3C
     * it is R1A2B3C0, and the lower levels append 0001 once and twice.
     */
    private final String dept = ("R" + run + "00000000").substring(0, 8), wp = "WP" + run, proc = "R" + run;

    @BeforeEach
    void data() {
        // All three departments are marked as production departments, each lower code extending
        // its parent's.
        TranData.sql("insert into dept (CorpNo_,Code_,Name_,MakeDept_) values (?,?,'返工车间',1),(?,?,'返工线',1),(?,?,'返工组',1)",
                TranData.CORP, dept, TranData.CORP, dept + "0001", TranData.CORP, dept + "00010001");
        TranData.sql("insert into BOMProcess (CorpNo_,Code_,Name_,It_,Disable_) values (?,?,?,1,0)", TranData.CORP, proc,
                "返工制程" + run);
        TranData.part("P" + run, "返工品", "PCS", 1, "");
        TranData.makeOrder("MK" + run, "P" + run, 10);
        // A confirmed work plan in the group department is what the scan below looks up.
        TranData.sql("insert into WorkPlan (CorpNo_,TBNo_,It_,TBDate_,OrdNo_,OrdIt_,DeptCode_,ProcCode_,Num_,Status_) values (?,?,1,curdate(),?,1,?,?,10,1)",
                TranData.CORP, wp, "MK" + run, dept, proc);
        // The final report line that names the work plan holds the 10 reported pieces the rework
        // is taken from.
        TranData.sql("insert into ProDayB (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,ProcCode_,PartCode_,Num_,Final_,WPNo_) values (?,?,1,?,1,?,?,10,1,?)",
                TranData.CORP, "OP" + run, "MK" + run, proc, "P" + run, wp);
    }

    @Test
    void reworkIsScannedConfirmedReportedAndPrinted() throws Exception {
        page("FrmTranRW.appendStep1");
        // Only the lowest department is checked as a head link in the department list.
        assertTrue(page("SelectDeptInfo").contains("FrmTranRW.appendHead?deptCode=" + dept + "00010001"));
        String tbNo = send("FrmTranRW.appendHead?deptCode=" + dept + "00010001").uri().getQuery().replace("tbNo=", "");
        assertTrue(page("FrmTranRW").contains(tbNo));

        assertTrue(page("FrmTranRW.selectProduct", "submit", "1").contains(wp));
        String scanned = page("FrmTranRW.scanQrcode?wpNo=" + wp + "&tbNo=" + tbNo);
        assertTrue(scanned.contains("扫描完成") && scanned.contains(wp), scanned);
        // Scanning the same plan into the same head a second time is refused as already scanned.
        assertTrue(page("FrmTranRW.scanQrcode?wpNo=" + wp + "&tbNo=" + tbNo).contains("已扫描"));
        assertTrue(page("FrmTranRW.scanWKNo?tbNo=" + tbNo).contains("barcode"));

        String saved = page("FrmTranRW.saveData", "data", "{\"body\":[{\"It_\":1,\"OutNum_\":3,\"Remark_\":\"r\"}]}");
        assertTrue(saved.contains("\"result\":true"), saved);
        String unset = page("FrmTranRW.modify", "status", "1");
        // the process is picked through the link of its caption
        assertTrue(unset.contains("返工制程不允许为空")
                && unset.contains("<a href=\"FrmTranRW.selectProcCode\">返工制程</a>"), unset);
        assertTrue(page("FrmTranRW.selectProcCode", "SearchText_", proc, "submit", "search").contains(proc));
        assertTrue(page("FrmTranRW.selectProcCode", "opera", "1", "checkBoxName", proc).contains("修改成功"));

        // Confirmation succeeds once the process is set on the head.
        String confirmed = page("FrmTranRW.modify", "status", "1");
        assertTrue(confirmed.contains("单据生效成功"), confirmed);
        // the reworked quantity comes back into the process stock of the rework department
        assertEquals("3", TranData.value("select Stock_ from procstock where CorpNo_=? and DeptCode_=? and ProcCode_=? and PartCode_=?",
                TranData.CORP, dept + "00010001", proc, "P" + run));

        String op = page("FrmTranRW.createOP?tbNo=" + tbNo + "&procCode=" + proc);
        assertTrue(op.contains("生成报工单完成"), op);
        // The generated report's head keeps the rework number in ManageNo_, and its line carries
        // the 3 reworked pieces as -3.
        String opNo = TranData.value("select TBNo_ from ProDayH where CorpNo_=? and ManageNo_=?", TranData.CORP, tbNo);
        assertEquals("-3", TranData.value("select Num_ from ProDayB where TBNo_=?", opNo));

        String print = page("FrmTranRW.sendPrint?tbNo=" + tbNo + "&printClassName=TRptTranRW&status=1");
        assertTrue(print.contains("生产返工单 " + tbNo + " 已送打印"), print);
        // The print answer embeds a download link; the regex keeps only its numeric uid, and the
        // downloaded file must be a PDF.
        assertTrue(send("FrmSendPrint.download?uid=" + print.replaceAll("(?s).*download\\?uid=(\\d+).*", "$1")).body()
                .startsWith("%PDF"));

        // the report made from the rework prints through its own print classes (PrinterTRptTranOP, ...OPDetail)
        String opPrint = page("TFrmBOMDayProduce.sendPrint?tbNo=" + opNo + "&printClassName=TRptTranOP&status=1");
        assertTrue(opPrint.contains("生产报工单 " + opNo + " 已送打印"), opPrint);
        // A customer set on the production order and a detail row of 3 pieces in box B1 give the
        // detail print a row; its UID_ is passed as the checked box.
        TranData.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values (?,?,'返工客户','返工')", TranData.CORP, "C" + run);
        TranData.sql("update OrdH set CusCode_=? where CorpNo_=? and TBNo_=?", "C" + run, TranData.CORP, "MK" + run);
        TranData.sql("insert into t_proday_detail (CorpNo_,TBNo_,OrdNo_,OrdIt_,PartCode_,BoxNo_,Num_) values (?,?,?,1,?,'B1',3)",
                TranData.CORP, opNo, "MK" + run, "P" + run);
        String uid = TranData.value("select UID_ from t_proday_detail where TBNo_=?", opNo);
        String detailPrint = page("TFrmBOMDayProduce.sendPrint?tbNo=" + opNo
                + "&printClassName=TRptTranOPDetail&status=1&checkBoxName=" + uid);
        assertTrue(detailPrint.contains(opNo + " 已送打印"), detailPrint);
    }

    @Test
    void draftLinesAreDeleted() throws Exception {
        String tbNo = send("FrmTranRW.appendHead?deptCode=" + dept + "00010001").uri().getQuery().replace("tbNo=", "");
        // A barcode scan adds one transferb line under the head.
        assertTrue(page("FrmTranRW.scanWKNo", "tbNo", tbNo, "submit", "1", "barcode", wp).contains("扫描添加完成"));
        assertEquals("1", TranData.value("select count(*) from transferb where TBNo_=?", tbNo));
        assertTrue(page("FrmTranRW.deleteBody", "it", "1").contains("删除成功"));
        assertEquals("0", TranData.value("select count(*) from transferb where TBNo_=?", tbNo));
        // A plan number with no work plan is answered as not existing.
        assertTrue(page("FrmTranRW.scanQrcode?wpNo=NOWP" + run + "&tbNo=" + tbNo).contains("不存在"));
    }
}
