/*
 * Walks one outsourced receipt through its whole life. Lines are added, copied, saved and deleted,
 * and one is pulled from an outsourcing order. The receipt is then confirmed into stock, exported
 * and printed, turned into a material requisition from the part's BOM, and undone, with stock and
 * the order's received count checked at each step. Other tests cover an order with DBType_ 1, a
 * lot-numbered part and an empty receipt. Each test gets fresh rows from data(), keyed by run;
 * page calls after append() act on the receipt the screens hold open.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** 委外入库单 (TFrmTranAA): a supplier's receipt gets parts, is confirmed into stock, makes its requisition and is undone. */
class TranAATest extends DispatcherTest {
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    private final String sup = "S" + run, part = "A" + run, material = "B" + run;

    @BeforeEach
    void data() {
        TranData.supplier(sup);
        // Depute_ 1 is set on the supplier by SQL; append() then checks that the supplier picker
        // lists it.
        TranData.sql("update supinfo set Depute_=1 where CorpNo_=? and Code_=?", TranData.CORP, sup);
        // The received part is created with source 2 and this supplier; the material has source 0
        // and no supplier. Through TranData.part, each costs 2 per unit.
        TranData.part(part, "委外件", "PCS", 2, sup);
        TranData.part(material, "委外料", "PCS", 0, "");
        // The BOM uses 2 materials per part, so requisition lines are twice the receipt lines: 3
        // gives 6, and 4 gives 8.
        TranData.bom("BA" + run, part, material, 2);
        // the production department that a confirmed receipt books its stock to, and the requisition's department
        TranData.sql("insert into dept (CorpNo_,Code_,Name_,MakeDept_) values (?,?,?,1)", TranData.CORP, "V6D" + run, "委外部" + run);
        // The outsourcing order holds 4 parts at 5. Its line's InNum_ reads 4 after the
        // confirmation below and 0 after the undo.
        TranData.sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Currency_,Status_,Final_) values (?,'DB',?,curdate(),?,'CNY',1,1)",
                TranData.CORP, "DB" + run, sup);
        TranData.sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Rate1_,Num_,OriUP_,GoodUP_,Discount_,Final_) values (?,?,1,?,'委外件','PCS',1,4,5,5,1,1)",
                TranData.CORP, "DB" + run, part);
    }

    /**
     * Steps through the screens in order: the first step, then the supplier picker, which must
     * link to appendHead for this supplier, and finally the head. It returns the new number taken
     * from the response URI's query.
     */
    private String append() throws Exception {
        page("TFrmTranAA.appendStep1");
        assertTrue(page("SelectSupInfo").contains("TFrmTranAA.appendHead?code=" + sup));
        return send("TFrmTranAA.appendHead?code=" + sup).uri().getQuery().replace("tbNo=", "");
    }

    /**
     * A part with no PartStock row counts as 0 stock.
     */
    private double stock(String code) {
        String value = TranData.value("select Stock_ from PartStock where CorpNo_=? and Code_=?", TranData.CORP, code);
        return value == null ? 0 : Double.parseDouble(value);
    }

    @Test
    void receiptIsFilledConfirmedAndUndone() throws Exception {
        String tbNo = append();
        assertTrue(page("TFrmTranAA.modify?tbNo=" + tbNo).contains(tbNo));
        String added = page("TFrmTranAA.selectProduct", "opera", "append", "items", part, "num_" + part, "4");
        assertTrue(added.contains("已添加商品至单据 " + tbNo), added);
        assertTrue(page("TFrmTranAA.copy?it=1").contains("复制成功"));
        assertEquals("8.0000:16.0000", TranData.value("select concat(SumNum_,':',TOriAmount_) from TranA2H where TBNo_=?", tbNo));
        String saved = page("TFrmTranAA.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Remark_\":\"R" + run
                + "\"},\"body\":[{\"It_\":2,\"Num_\":3,\"OriUP_\":6}]}");
        assertTrue(saved.contains("保存成功"), saved);
        assertTrue(page("TFrmTranAA.deleteBody?it=1").contains("删除成功"));
        assertEquals("3.0000:18.0000", TranData.value("select concat(Num_,':',OriAmount_) from TranA2B where TBNo_=?", tbNo));
        assertTrue(page("TFrmTranAA.searchABOutUP?tbNo=" + tbNo).contains("委外件"));
        // lines from the supplier's open outsourcing order
        assertTrue(page("TFrmTranAA.selectDB", "submit", "1", "TBNo_", "DB" + run).contains("DB" + run));
        // Each product item is an order, a line and a part joined by backticks; the order line's 4
        // units come in as a new line.
        assertTrue(page("TFrmTranAA.copyDAToAA", "products", "DB" + run + "`1`" + part).contains("添加成功"));

        double before = stock(part);
        // Confirming adds both lines, 3 + 4 = 7, to the part's stock, and the order line's InNum_
        // becomes its full 4.
        assertTrue(page("TFrmTranAA.modify", "status", "1").contains("单据生效成功"));
        assertEquals(before + 7, stock(part));
        assertEquals(4, Double.parseDouble(TranData.value("select InNum_ from PurB where TBNo_=?", "DB" + run)));
        // The list search with AA* and a wide date range must find the receipt.
        assertTrue(page("TFrmTranAA", "submit", "1", "SearchText_", "AA*", "SupCode_", sup, "TBDate_From", "2000-01-01",
                "TBDate_To", "2099-12-31").contains(tbNo));
        // Every PDF file begins with '%', and this check looks at nothing more.
        assertTrue(bytes("TFrmTranAA.exportPdf?tbNo=" + tbNo).body()[0] == '%');
        assertTrue(page("TFrmTranAA.sendPrint?tbNo=" + tbNo + "&printClassName=TRptTranAA&status=1").contains("已送打印"));

        // A requisition without a department is refused.
        assertTrue(page("TFrmTranAA.createBA?deptCode=").contains("选择的领料部门不能为空"));
        String ba = page("TFrmTranAA.createBA?deptCode=V6D" + run);
        assertTrue(ba.contains("领料单生成成功"), ba);
        // The requisition's rows carry the receipt number in ManageNo_; in It_ order, its lines
        // hold 3 × 2 = 6 and 4 × 2 = 8 of the material.
        assertEquals(material + ":6.0000," + material + ":8.0000", TranData.value("select group_concat(concat(b.PartCode_,':',b.Num_) order by b.It_) from TranC2H h join TranC2B b"
                + " on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_=? and h.ManageNo_=?", TranData.CORP, tbNo));
        // A second requisition for the same receipt is refused.
        assertTrue(page("TFrmTranAA.createBA?deptCode=V6D" + run).contains("已生成领料单"));

        // Voiding a confirmed receipt is refused. Undo (status 0) restores the stock and sets
        // InNum_ back to 0.
        assertTrue(page("TFrmTranAA.modify", "status", "-1").contains("您不可以直接作废已生效的单据"));
        assertTrue(page("TFrmTranAA.modify", "status", "0").contains("单据撤销成功"));
        assertEquals(before, stock(part));
        assertEquals(0, Double.parseDouble(TranData.value("select InNum_ from PurB where TBNo_=?", "DB" + run)));
    }

    @Test
    void undoOfAReceiptOfAMakeOrderTakesBackItsCompletionReceipt() throws Exception {
        TranData.sql("update PurH set DBType_=1 where CorpNo_=? and TBNo_=?", TranData.CORP, "DB" + run);
        String tbNo = append();
        page("TFrmTranAA.modify?tbNo=" + tbNo);
        assertTrue(page("TFrmTranAA.copyDAToAA", "products", "DB" + run + "`1`" + part).contains("添加成功"));
        // the receipt books the goods once: its AD books department stock, not PartStock
        assertTrue(page("TFrmTranAA.modify", "status", "1").contains("单据生效成功"));
        assertEquals(4, stock(part));
        assertTrue(page("TFrmTranAA.modify", "status", "0").contains("单据撤销成功"));
        assertEquals(0, stock(part));
        assertTrue(page("TFrmTranAA.modify", "status", "1").contains("单据生效成功"));
        // After undo and a second confirmation, exactly one AD document points at the receipt.
        // PartStock and the summed DeptStock InNum_ both stay at 4.
        assertEquals("1", TranData.value("select count(*) from TranC2H where TB_='AD' and ManageNo_=?", tbNo));
        assertEquals(4, stock(part));
        assertEquals("4", TranData.value("select sum(InNum_) from DeptStock where CorpNo_=? and PartCode_=?", TranData.CORP, part));
    }

    @Test
    void aReceiptOfALotNumberedPartBooksItsLotAndItsUndoTakesItBack() throws Exception {
        // UseLotNumber_ 1 makes confirmation write t_lotno_detail rows for the part.
        TranData.sql("update PartInfo set UseLotNumber_=1 where CorpNo_=? and Code_=?", TranData.CORP, part);
        String tbNo = append();
        page("TFrmTranAA.modify?tbNo=" + tbNo);
        page("TFrmTranAA.selectProduct", "opera", "append", "items", part, "num_" + part, "4");
        String confirmed = page("TFrmTranAA.modify", "status", "1");
        assertTrue(confirmed.contains("单据生效成功"), confirmed);
        assertTrue(page("TFrmTranAA.modify", "status", "0").contains("单据撤销成功"));
        // Undo deletes the lot rows of the receipt.
        assertEquals("0", TranData.value("select count(*) from t_lotno_detail where TBNo_=?", tbNo));
        assertTrue(page("TFrmTranAA.modify", "status", "1").contains("单据生效成功"));
        // The lot number is the receipt number itself, holding 4 units.
        assertEquals(tbNo + ":4.0000", TranData.value("select concat(LotNo_,':',Num_) from t_lotno_detail where TBNo_=?", tbNo));
    }

    @Test
    void emptyReceiptIsNotConfirmedButVoided() throws Exception {
        String tbNo = append();
        // This single call opens the receipt and asks to confirm it; with no lines, the
        // confirmation is refused.
        assertTrue(page("TFrmTranAA.modify?tbNo=" + tbNo, "status", "1").contains("单身记录为空，不允许确认单据"));
        assertTrue(page("TFrmTranAA.modify", "status", "-1").contains("单据作废成功"));
        // Once voided, the receipt can no longer be confirmed.
        assertTrue(page("TFrmTranAA.modify", "status", "1").contains("不可以确认已作废单据"));
    }
}
