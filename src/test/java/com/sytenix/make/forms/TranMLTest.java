/*
 * Drives the miscellaneous requirement form end to end through the dispatcher's page and send
 * calls, against a department and two parts that the setup inserts under a run-specific suffix.
 * The main test creates a draft for the department, fills its lines by product selection and an
 * Excel upload, edits and deletes a line, confirms the draft and closes its remaining line,
 * checking both page messages and table rows. The second test walks the status checks met on
 * confirming, voiding and saving. Calls that pass no document number act on the draft opened
 * before them, so their order matters.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** 杂项需求单 (FrmTranML): a department's draft gets products, an Excel import and edits, is confirmed and its lines closed. */
class TranMLTest extends DispatcherTest {
    /**
     * nanoTime modulo 100,000,000 written in base 36 takes at most six characters, because 36^6
     * exceeds 100,000,000, so the codes built from it stay short.
     */
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    private final String dept = "L" + run, p1 = "LA" + run, p2 = "LB" + run;

    @BeforeEach
    void data() {
        TranData.sql("insert into dept (CorpNo_,Code_,Name_) values (?,?,?)", TranData.CORP, dept, "需求部门" + run);
        TranData.part(p1, "杂项甲", "PCS", 0, "");
        TranData.part(p2, "杂项乙", "PCS", 0, "");
    }

    private String append() throws Exception {
        // The new draft's number is read from the query of the response URI, which has the form
        // tbNo=...; removing the key leaves the bare number.
        return send("FrmTranML.appendHead?deptCode=" + dept).uri().getQuery().replace("tbNo=", "");
    }

    @Test
    void requirementIsFilledConfirmedAndClosed() throws Exception {
        page("FrmTranML.appendStep1");
        assertTrue(page("SelectDeptInfo").contains("FrmTranML.appendHead?deptCode=" + dept));
        String tbNo = append();
        assertTrue(page("FrmTranML.modify?tbNo=" + tbNo).contains("修改需求单"));

        assertTrue(page("FrmTranML.selectProduct", "SearchText_", p1).contains(p1));
        // The quantity of each selected item travels in a parameter named num_ followed by its
        // part code, here 5 pieces of the first part.
        String added = page("FrmTranML.selectProduct", "opera", "append", "items", p1, "num_" + p1, "5");
        assertTrue(added.contains("已添加商品至单据 " + tbNo), added);
        // The template's captions fix the column order, so the upload rows below list part code,
        // quantity and remark in that order.
        String[] captions = ProcessData.captions(bytes("FrmTranML.importExcel?exportTemplate=true").body());
        assertEquals("商品编号,需求数量,备注", String.join(",", captions));
        TranData.upload(send("FrmTranML.importExcel").uri().toString(), "importFile", captions, new String[] { p1, "2", "补" },
                new String[] { p2, "4", "新" });
        assertTrue(page("FrmTranML.modify").contains("批次导入商品修改成功"));
        // The import adds to an existing line: 5 selected plus 2 imported gives 7 for the first
        // part, while the second part gets a new line of 4.
        assertEquals("7.0000,4.0000", TranData.value("select group_concat(Num_ order by It_) from TranC2B where TBNo_=?", tbNo));

        // Lines in the save data are addressed by their It_ number, and the head fields go in a
        // separate head object.
        String saved = page("FrmTranML.saveData", "data",
                "{\"head\":{\"ManageNo_\":\"M" + run + "\"},\"body\":[{\"It_\":1,\"Num_\":6,\"Remark_\":\"改\"},{\"It_\":2,\"Num_\":4}]}");
        assertTrue(saved.contains("保存成功"), saved);
        assertTrue(page("FrmTranML.deleteBody?it=1").contains("删除成功"));
        assertEquals(p2 + ":1", TranData.value("select group_concat(concat(PartCode_,':',It_)) from TranC2B where TBNo_=?", tbNo));

        assertTrue(page("FrmTranML.modify", "status", "1").contains("单据生效成功"));
        // The list search needs a date range that includes the draft's date, and it shows the
        // manage number saved above.
        assertTrue(page("FrmTranML", "submit", "1", "TBNo_", tbNo, "TBDate_From", "2000-01-01", "TBDate_To", "2099-12-31")
                .contains("M" + run));

        String detail = page("FrmTranML.partDetail", "submit", "1", "TBNo_", tbNo);
        // Detail lines are keyed as document number and line number joined by a backquote, the
        // same key updateFinish takes below.
        assertTrue(detail.contains(tbNo + "`1"), detail);
        assertTrue(page("FrmTranML.updateFinish", "opera", "2", "chkPartCode", tbNo + "`1").contains("操作成功"));
        assertEquals("2", TranData.value("select Finish_ from TranC2B where TBNo_=?", tbNo));
        // Without any selected key the finish update only prompts for a selection.
        assertTrue(page("FrmTranML.updateFinish").contains("请选择要标识的商品"));
    }

    @Test
    void statusRules() throws Exception {
        String tbNo = append();
        assertTrue(page("FrmTranML.modify?tbNo=" + tbNo, "status", "1").contains("单身记录为空，不允许确认单据"));
        // A quantity of 0 still adds the line, which lets the next confirmation fail on the
        // quantity rather than on an empty body.
        page("FrmTranML.selectProduct", "opera", "append", "items", p1, "num_" + p1, "0");
        assertTrue(page("FrmTranML.modify", "status", "1").contains("需求数量必须大于0"));
        assertTrue(page("FrmTranML.modify", "status", "-1").contains("单据作废成功"));
        // Once voided, the draft can be neither reverted to draft nor saved.
        assertTrue(page("FrmTranML.modify", "status", "0").contains("已作废的单据不允许撤销"));
        String saved = page("FrmTranML.saveData", "data", "{\"body\":[{\"It_\":1,\"Num_\":3}]}");
        assertTrue(saved.contains("只有草稿状态的单据才可以修改保存"), saved);
    }
}
