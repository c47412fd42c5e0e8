/*
 * Covers the batch purchase request form; each test inserts a supplier, a finished part with two
 * materials, a production order of 10 and a BOM for that part. The main test adds the order's
 * line, saves and confirms, polls the totals page until the queued MRP run has filled
 * tran_na_total, reruns the calculation, turns one total into a purchase order and finishes the
 * head. The other tests import a line from a make plan and delete it, and check that confirmation
 * needs lines and a BOM. Calls without a document number act on the head created last.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** 批次申购单 (FrmTranNA): lines from production orders, confirmation, the MRP queues and the orders made from the totals. */
class TranNATest extends DispatcherTest {
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    private final String mk = "MK" + run, product = "P" + run, m1 = "A" + run, m2 = "B" + run;

    @BeforeEach
    void data() {
        // The supplier code uses only the first three characters of the run suffix, and both
        // materials name this same code.
        TranData.supplier("V6S" + run.substring(0, 3));
        TranData.part(product, "成品", "PCS", 1, "");
        TranData.part(m1, "材料一", "PCS", 0, "V6S" + run.substring(0, 3));
        TranData.part(m2, "材料二", "KG", 0, "V6S" + run.substring(0, 3));
        TranData.makeOrder(mk, product, 10);
        TranData.bom("BM" + run, product, m1, 2, m2, 0.5);
    }

    private String newDocument() throws Exception {
        HttpResponse<String> added = send("FrmTranNA.appendHead");
        // The new head's number comes from the query of the final response URI, and its prefix
        // must be NA.
        String tbNo = added.uri().getQuery().replace("tbNo=", "");
        assertTrue(tbNo.startsWith("NA"), added.uri().toString());
        return tbNo;
    }

    @Test
    void linesAreAddedSavedConfirmedCalculatedAndTurnedIntoOrders() throws Exception {
        String tbNo = newDocument();
        // Production order lines are offered as order number and line number joined by a
        // backquote.
        assertTrue(page("FrmTranNA.selectMK?tbNo=" + tbNo).contains(mk + "`1"));
        String modify = page("FrmTranNA.appendBody", "tbNo", tbNo, "checkBoxName", mk + "`1");
        assertTrue(modify.contains("添加成功") && modify.contains(mk), modify);

        String saved = page("FrmTranNA.saveData", "data",
                "{\"head\":{\"remark_\":\"备注" + run + "\"},\"body\":[{\"it_\":1,\"remark_\":\"\"}]}");
        assertTrue(saved.contains("\"result\":true"), saved);
        assertTrue(page("FrmTranNA").contains(tbNo));

        String confirmed = page("FrmTranNA.modify", "status", "1");
        assertTrue(confirmed.contains("单据生效成功"), confirmed);

        // the first visit of the totals queues the MRP run (QueueMrp1..5); the page shows the totals when it is done
        String totals = page("FrmTranNA.totalInfo?tbNo=" + tbNo);
        // Polls at most 60 times at 500 ms, about 30 seconds, until the first material shows among
        // the totals.
        for (int i = 0; i < 60 && !totals.contains(m1); i++) {
            Thread.sleep(500);
            totals = page("FrmTranNA.totalInfo?tbNo=" + tbNo);
        }
        assertTrue(totals.contains(m1) && totals.contains(m2), totals);
        // Need of the first material: 10 ordered pieces times 2 per piece from the BOM gives 20.
        assertEquals("20", TranData.value("select need_num_ from tran_na_total where corp_no_=? and tb_no_=? and part_code_=?",
                TranData.CORP, tbNo, m1));
        assertEquals("2", TranData.value("select calculate_status_ from tran_na_h where tb_no_=?", tbNo));

        assertTrue(page("FrmTranNA.recalculate").contains("MRP计算" + tbNo));
        // the totals show again, and take orders, once every message of the new run is done
        for (int i = 0; i < 60 && !"0".equals(TranData.value("select total_num_-done_num_ from s_queue_group "
                + "where project_ like ? order by id_ desc limit 1", "%" + tbNo + "%")); i++)
            Thread.sleep(500);
        totals = page("FrmTranNA.totalInfo");
        assertTrue(totals.contains(m1), totals);

        // The total row of the second material is addressed by its UID_, and the request number 6
        // is what the purchase order receives.
        String uid = TranData.value("select UID_ from tran_na_total where tb_no_=? and part_code_=?", tbNo, m2);
        String turned = page("FrmTranNA.totalInfo", "opera", "save", "data",
                "{\"body\":[{\"UID_\":" + uid + ",\"req_num_\":6}]}");
        assertTrue(turned.contains("生成成功"), turned);
        // The total records the number of the purchase order made from it, which starts with DA
        // and has a line of 6 for the material.
        String daNo = TranData.value("select fa_no_ from tran_na_total where tb_no_=? and part_code_=?", tbNo, m2);
        assertTrue(daNo.startsWith("DA"), daNo);
        assertEquals("6", TranData.value("select Num_ from PurB where CorpNo_=? and TBNo_=? and PartCode_=?",
                TranData.CORP, daNo, m2));

        // Only the finish flag of the head is checked, not the page answer.
        page("FrmTranNA.updateFinish?finish=1");
        assertEquals("1", TranData.value("select finish_ from tran_na_h where tb_no_=?", tbNo));
    }

    @Test
    void draftLinesComeFromPlansAndAreDeleted() throws Exception {
        String tbNo = newDocument();
        // A plan row of level 1 for the order is written directly so that importMakePlan with
        // level=1 finds it.
        TranData.sql("insert into t_make_plan (corp_no_,dept_code_,make_no_,make_it_,part_code_,num_,level_) values (?,'',?,1,?,10,1)",
                TranData.CORP, mk, product);
        String imported = page("FrmTranNA.importMakePlan?level=1");
        assertTrue(imported.contains("导入完成") && imported.contains(mk), imported);

        String deleted = page("FrmTranNA.deleteBody", "it", "1");
        assertTrue(deleted.contains("删除成功"), deleted);
        assertEquals("0", TranData.value("select count(*) from tran_na_b where tb_no_=? and mk_no_=?", tbNo, mk));
        // Removes the plan row written above once the test has passed.
        TranData.sql("delete from t_make_plan where make_no_=?", mk);
    }

    @Test
    void confirmationNeedsLinesAndABom() throws Exception {
        // A fresh head without lines cannot be confirmed, and appendBody with no checked line only
        // prompts.
        newDocument();
        assertTrue(page("FrmTranNA.modify", "status", "1").contains("单身不允许为空"));
        assertTrue(page("FrmTranNA.appendBody").contains("请先勾明细"));

        // A second head gets a line from an order whose product has no BOM, so confirmation is
        // refused for that reason rather than for empty lines.
        String tbNo = newDocument();
        String other = "MKN" + run;
        TranData.part("N" + run, "无BOM成品", "PCS", 1, "");
        TranData.makeOrder(other, "N" + run, 3);
        page("FrmTranNA.appendBody", "tbNo", tbNo, "checkBoxName", other + "`1");
        String refused = page("FrmTranNA.modify", "status", "1");
        assertTrue(refused.contains("不存在BOM表"), refused);
    }
}
