/*
 * Sets up, before each test, a workshop with two lines and a group under each line. It adds a
 * confirmed work report passing 6 pieces of a part from the sending group to the receiving one,
 * then has FrmTranTF build and confirm the handover of that report. The tests read the resulting
 * line stock through TSchDeptStock: the month list with its Excel export, the process stock rows
 * that link back to the handover, and an adjustment import that becomes a stock take and a
 * requisition of the part's BOM material.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import jxl.Workbook;

/** 部门在制库存表 (TSchDeptStock): the stock that a confirmed handover (FrmTranTF) moved between two lines. */
class DeptStockTest extends DispatcherTest {
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    /**
     * Codes nest by prefix. The shop is padded and cut to 8 characters (D plus run ABC12 gives
     * DABC1200), lines add 0001 or 0002 for 12 characters, and groups add another 0001 for 16.
     */
    private final String shop = ("D" + run + "0000000").substring(0, 8), from = shop + "0001", to = shop + "0002";
    /**
     * The month comes from the database clock, so it matches the curdate() dates of the inserted
     * documents.
     */
    private final String proc = "S" + run, wp = "WS" + run, part = "P" + run, ym = TranData.value("select date_format(now(),'%Y%m')");
    private String tbNo;

    @BeforeEach
    void handover() throws Exception {
        TranData.sql("insert into dept (CorpNo_,Code_,Name_,MakeDept_) values (?,?,'在制车间',1),(?,?,'转出线',1),(?,?,'接收线',1),(?,?,'转出组',1),(?,?,'接收组',1)",
                TranData.CORP, shop, TranData.CORP, from, TranData.CORP, to, TranData.CORP, from + "0001", TranData.CORP, to + "0001");
        TranData.sql("insert into BOMProcess (CorpNo_,Code_,Name_,It_,Disable_) values (?,?,?,1,0)", TranData.CORP, proc, "在制" + run);
        TranData.part(part, "在制品", "PCS", 1, "");
        TranData.sql("insert into ProDayH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,TakeDept_,Status_,Final_) values (?,'OP',?,curdate(),?,?,1,1)",
                TranData.CORP, "OS" + run, from + "0001", to + "0001");
        // ToTF_ 0 leaves the 6 passed-on pieces open for a handover, and WPNo_ is what the scan
        // and the transferb lookup find it by.
        TranData.sql("insert into ProDayB (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,ProcCode_,PartCode_,Num_,OutNum_,Final_,WPNo_,ToTF_) values (?,?,1,'',1,?,?,6,6,1,?,0)",
                TranData.CORP, "OS" + run, proc, part, wp);
        // Scanning as the receiving group makes the handover line of this work plan number; one
        // such line is expected.
        page("FrmTranTF.scanQrcode?deptCode=" + to + "0001&procCode=" + proc + "&wpNo=" + wp);
        tbNo = TranData.value("select TBNo_ from transferb where WPNo_=?", wp);
        assertTrue(page("FrmTranTF.modify?tbNo=" + tbNo, "status", "1").contains("单据生效成功"));
    }

    @Test
    void stockOfTheLinesAndItsMovements() throws Exception {
        String list = page("TSchDeptStock", "submit", "1", "oneDeptCode", shop, "YM_", ym);
        assertTrue(list.contains("接收线") && list.contains("转出线") && list.contains("在制品"), list);
        // A department code that is not a line of a production workshop is refused with a message.
        assertTrue(page("TSchDeptStock", "submit", "1", "oneDeptCode", shop, "DeptCode_", "X").contains("不是生产部门的二级部门"));

        String lines = page("TSchDeptStock.lineStock?ym=" + ym + "&partCode=" + part + "&deptCode=" + to);
        assertTrue(lines.contains(tbNo), lines);
        assertTrue(page("TSchDeptStock.detail?ym=" + ym + "&partCode=" + part + "&deptCode=" + to).contains("在制明细"));

        // Takes the export link out of the list page and turns its HTML ampersands back into plain
        // ones.
        String exportUrl = list.replaceAll("(?s).*href=\"(TSchDeptStock\\.export\\?[^\"]*)\".*", "$1").replace("&amp;", "&");
        page(exportUrl);
        String file = null;
        // The export finishes in the background. The loop polls up to 20 times, 300 ms apart, for
        // a row with Status_ 1 and the export key. The key is everything after exportKey=, so it
        // must be the link's last parameter.
        for (int i = 0; i < 20 && file == null; i++, Thread.sleep(300))
            file = TranData.value("select FileName_ from export_excel where ExportKey_=? and Status_=1",
                    exportUrl.replaceAll(".*exportKey=", ""));
        Workbook book = Workbook.getWorkbook(new File(file));
        assertTrue(book.getSheet(0).findCell(part) != null);
    }

    @Test
    void processStockRowsOpenTheirDocuments() throws Exception {
        assertTrue(page("TSchDeptStock", "submit", "1", "oneDeptCode", shop, "YM_", ym).contains("href=\"TSchDeptStock.procStock\""));
        String list = page("TSchDeptStock.procStock", "submit", "search", "YM_", ym, "DeptCode_", shop);
        assertTrue(list.contains("接收组") && list.contains("转出组") && list.contains("在制" + run), list);
        // the receiving group's row opens the handover that brought its stock
        String link = list.replaceAll("(?s).*href=\"(TSchDeptStock\\.procStockDetail\\?[^\"]*deptCode=" + to + "0001[^\"]*)\".*", "$1");
        String detail = page(link.replace("&amp;", "&"));
        assertTrue(detail.contains("制程：在制" + run) && detail.contains(tbNo), detail);
    }

    @Test
    void adjustmentImportMakesTheStockUpTakeAndRequisition() throws Exception {
        String url = send("TSchDeptStock.importExcel").uri().toString();
        String[] captions = ProcessData.captions(bytes("TSchDeptStock.importExcel?exportTemplate=true").body()), row = { to, part, "2", "盘点" };
        assertEquals("部门代码,商品编号,数量,备注", String.join(",", captions));
        // With the default warehouse option removed, the import has to stop with a message before
        // any stock moves.
        TranData.sql("delete from corp_options where CorpNo_=? and Code_='DeptStockDefCWCode'", TranData.CORP);
        String answer = TranData.upload(url, "importFile", captions, row).body();
        assertTrue(answer.contains("在制库存调整默认盘点、领料仓别为空"), answer);

        TranData.sql("insert into corp_options (CorpNo_,Code_,Value_) values (?,'DeptStockDefCWCode','仓库')", TranData.CORP);
        TranData.part("M" + run, "在制材料", "PCS", 0, "");
        TranData.bom("BM" + run, part, "M" + run, 3);
        // The finally removes the option again, so a later run meets the state that the first
        // upload expects.
        try {
            answer = TranData.upload(url, "importFile", captions, row).body();
        } finally {
            TranData.sql("delete from corp_options where CorpNo_=? and Code_='DeptStockDefCWCode'", TranData.CORP);
        }
        assertTrue(answer.contains("导入完成"), answer);
        // the stock take brings the 6 materials into the warehouse and the requisition takes them out to the line
        String mkNo = TranData.value("select b.TBNo_ from OrdB b join OrdH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where b.CorpNo_=? and b.PartCode_=? and h.DeptCode_=?", TranData.CORP, part, to);
        assertEquals("2", TranData.value("select MKFinish_ from OrdB where CorpNo_=? and TBNo_=?", TranData.CORP, mkNo));
        // Each document reads TB:Status:Num. The 2 of the row times the 3 given to the BOM make 6,
        // on both the take (AE) and the requisition (BA).
        assertEquals("AE:1:6.0000,BA:1:6.0000", TranData.value("select group_concat(concat(h.TB_,':',h.Status_,':',b.Num_)"
                + " order by h.TB_) from TranC2H h join TranC2B b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where h.CorpNo_=? and h.ManageNo_=?", TranData.CORP, mkNo));
        // The take brings in 6 and the requisition takes out 6, so the warehouse stock of the
        // material ends at 0.
        assertEquals(0, Double.parseDouble(TranData.value("select Stock_ from PartStock where CorpNo_=? and Code_=?", TranData.CORP, "M" + run)));
        // and the take counts them as work in process of the line
        assertEquals(6, Double.parseDouble(TranData.value("select Stock_ from deptstock where CorpNo_=? and DeptCode_=? and PartCode_=?",
                TranData.CORP, to, "M" + run)));
    }
}
