/*
 * Covers the production handover form that moves reported output from one department's process
 * stock to another's. The setup inserts two production departments, a process, a part and a
 * confirmed final report of 5 pieces sent from the first department to the second, whose line is
 * not yet handed over. One test creates a head for the receiving department, scans the report,
 * saves 4 and confirms, checking stock on both sides and the handover flag. The others check that
 * only the receiving department can scan, that lines delete, that a rescan keeps the quantity and
 * that undoing a confirmation removes its line stock rows.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** 生产交接单 (FrmTranTF): reported output of one department is handed over to the next, moving the process stock. */
class TranTFTest extends DispatcherTest {
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    /**
     * Both codes are padded or cut to eight characters and then extended by two levels of 0001,
     * giving sixteen characters.
     */
    private final String from = ("F" + run + "0000000").substring(0, 8) + "00010001";
    private final String to = ("T" + run + "0000000").substring(0, 8) + "00010001";
    private final String proc = "T" + run, wp = "WT" + run, part = "P" + run;

    @BeforeEach
    void data() {
        TranData.sql("insert into dept (CorpNo_,Code_,Name_,MakeDept_) values (?,?,'转出组',1),(?,?,'接收组',1)",
                TranData.CORP, from, TranData.CORP, to);
        TranData.sql("insert into BOMProcess (CorpNo_,Code_,Name_,It_,Disable_) values (?,?,?,1,0)", TranData.CORP, proc,
                "交接制程" + run);
        TranData.part(part, "交接品", "PCS", 1, "");
        // The report head goes from the first department to the second in TakeDept_, which is what
        // the scan checks against.
        TranData.sql("insert into ProDayH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,TakeDept_,Status_,Final_) values (?,'OP',?,curdate(),?,?,1,1)",
                TranData.CORP, "OT" + run, from, to);
        // ToTF_ 0 marks the report line as not yet handed over; output is 5 pieces.
        TranData.sql("insert into ProDayB (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,ProcCode_,PartCode_,Num_,OutNum_,Final_,WPNo_,ToTF_) values (?,?,1,'',1,?,?,5,5,1,?,0)",
                TranData.CORP, "OT" + run, proc, part, wp);
    }

    @Test
    void reportedOutputIsScannedSavedAndConfirmed() throws Exception {
        page("FrmTranTF.appendStep1");
        // The receiving department is chosen in the second step, after which the process list
        // links to the head creation.
        page("FrmTranTF.appendStep2?deptCode=" + to);
        assertTrue(page("SelectProcess").contains("FrmTranTF.appendHead?procCode=" + proc));
        String tbNo = send("FrmTranTF.appendHead?procCode=" + proc).uri().getQuery().replace("tbNo=", "");
        assertTrue(page("FrmTranTF").contains(tbNo));
        // Report lines are offered as work plan number and process joined by a backquote.
        assertTrue(page("FrmTranTF.selectProduct?submit=1&deptCode=" + to).contains(wp + "`" + proc));

        String scanned = page("FrmTranTF.scanQrcode?deptCode=" + to + "&procCode=" + proc + "&wpNo=" + wp);
        assertTrue(scanned.contains("扫描完成") && scanned.contains(wp), scanned);
        // Only 4 of the 5 reported pieces are handed over.
        String saved = page("FrmTranTF.saveData", "data", "{\"body\":[{\"It_\":1,\"OutNum_\":4}]}");
        assertTrue(saved.contains("\"result\":true"), saved);

        String confirmed = page("FrmTranTF.modify", "status", "1");
        assertTrue(confirmed.contains("单据生效成功"), confirmed);
        // The 4 pieces enter the receiving department's stock and leave the sender's, which
        // becomes -4.
        assertEquals("4", TranData.value("select Stock_ from procstock where DeptCode_=? and ProcCode_=? and PartCode_=?",
                to, proc, part));
        assertEquals("-4", TranData.value("select Stock_ from procstock where DeptCode_=? and PartCode_=?", from, part));
        // Adding 0 makes the query return the flag as a number, which is 1 once the line is handed
        // over.
        assertEquals("1", TranData.value("select ToTF_+0 from ProDayB where WPNo_=?", wp));
    }

    @Test
    void scanNeedsAReportToTheDepartmentAndDraftLinesAreDeleted() throws Exception {
        // The report is sent to the second department, so a scan for the first one is refused.
        String refused = page("FrmTranTF.scanQrcode?deptCode=" + from + "&procCode=" + proc + "&wpNo=" + wp);
        assertTrue(refused.contains("还没有转至部门为 " + from + " 的报工单"), refused);

        page("FrmTranTF.scanQrcode?deptCode=" + to + "&procCode=" + proc + "&wpNo=" + wp);
        // The scan creates the head itself, so its number is found through the transferb line of
        // the work plan.
        String tbNo = TranData.value("select TBNo_ from transferb where WPNo_=?", wp);
        assertTrue(page("FrmTranTF.deleteBody", "it", "1").contains("删除成功"));
        assertEquals("0", TranData.value("select count(*) from transferb where TBNo_=?", tbNo));
    }

    @Test
    void aSecondScanKeepsTheQuantityAndUndoTakesBackTheScrap() throws Exception {
        // A scrap count of 1 on the report line is what the undo below has to take back.
        TranData.sql("update ProDayB set SrcapNum_=1 where WPNo_=?", wp);
        String scan = "FrmTranTF.scanQrcode?deptCode=" + to + "&procCode=" + proc + "&wpNo=" + wp;
        page(scan);
        page(scan);
        String tbNo = TranData.value("select TBNo_ from transferb where WPNo_=?", wp);
        // After two scans the line still holds the 5 reported pieces rather than a doubled count.
        assertEquals("5", TranData.value("select OutNum_+0 from transferb where TBNo_=?", tbNo));

        page("FrmTranTF.modify?tbNo=" + tbNo);
        assertTrue(page("FrmTranTF.modify", "status", "1").contains("单据生效成功"));
        page("FrmTranTF.modify", "status", "0");
        // Undoing the confirmation leaves no linestock rows for the document.
        assertEquals("0", TranData.value("select count(*) from linestock where tb_no_=?", tbNo));
    }
}
