/*
 * Checks the make module's entry page and its three repair base data forms for causes, defects and
 * solutions through the dispatcher. Each code and name carries the instance's run code, so rows
 * from earlier runs do not match the searches or collide with the uniqueness check.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** The module entry and the repair base data forms (causes, defects, solutions), through the dispatcher. */
class RepairBaseDataTest extends DispatcherTest {
    /**
     * nanoTime modulo 10^8 written in base 36 and upper-cased gives a short code per test
     * instance, to be prefixed like "A" + run.
     */
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();

    @Test
    void moduleEntryListsItsForms() throws Exception {
        String html = page("TMake");
        // The entry page must link to the cause form by its bare name and show its Chinese title.
        assertTrue(html.contains("href=\"FrmMakeRepairCause\""), html);
        assertTrue(html.contains("不良原因维护"), html);
    }

    @Test
    void causesAreAddedListedEditedAndSearched() throws Exception {
        page("FrmMakeRepairCause.append", "cause_code_", "A" + run, "cause_name_", "划伤" + run, "opera", "append");
        page("FrmMakeRepairCause.append", "cause_code_", "B" + run, "cause_name_", "脏污" + run, "opera", "append");
        // Both names contain run, so the search by the run code finds both causes.
        String list = page("FrmMakeRepairCause", "search_text_", run);
        assertTrue(list.contains("划伤" + run) && list.contains("脏污" + run), list);

        // The edit page is opened for code A first, and then the rename is posted with
        // opera=modify.
        page("FrmMakeRepairCause.modify?causeCode=A" + run);
        String saved = page("FrmMakeRepairCause.modify", "cause_code_", "A" + run, "cause_name_", "划痕" + run,
                "opera", "modify");
        assertTrue(saved.contains("保存成功"), saved);

        // Searching by the new name matches only A. B's name shares the run code but not the 划痕
        // prefix.
        String search = page("FrmMakeRepairCause", "search_text_", "划痕" + run);
        assertTrue(search.contains("A" + run), search);
        assertFalse(search.contains("B" + run), search);
    }

    @Test
    void causeAppendRejectsEmptyAndExistingCodes() throws Exception {
        String empty = page("FrmMakeRepairCause.append", "cause_code_", "", "cause_name_", "x", "opera", "append");
        // An empty code is refused with a message that names the field.
        assertTrue(empty.contains("原因代码 不允许为空"), empty);
        page("FrmMakeRepairCause.append", "cause_code_", "C" + run, "cause_name_", "一", "opera", "append");
        String twice = page("FrmMakeRepairCause.append", "cause_code_", "C" + run, "cause_name_", "二", "opera",
                "append");
        // Appending the same code a second time is refused, even though the name differs.
        assertTrue(twice.contains("不良原因代码已存在"), twice);
    }

    @Test
    void defectsAreAddedAndEdited() throws Exception {
        String added = page("FrmMakeRepairDefect.append", "defect_code_", "D" + run, "defect_name_", "缺角",
                "opera", "append");
        // After the append the form shows the new code as an input value.
        assertTrue(added.contains("value=\"D" + run + "\""), added);
        page("FrmMakeRepairDefect.modify", "defect_code_", "D" + run, "defect_name_", "裂纹" + run, "opera", "modify");
        assertTrue(page("FrmMakeRepairDefect").contains("裂纹" + run));
    }

    @Test
    void solutionsAreAddedAndEdited() throws Exception {
        // The field names use the spelling slove_, as the form expects.
        String added = page("FrmMakeRepairSolve.append", "slove_code_", "S" + run, "slove_name_", "返修",
                "opera", "append");
        assertTrue(added.contains("value=\"S" + run + "\""), added);
        page("FrmMakeRepairSolve.modify", "slove_code_", "S" + run, "slove_name_", "更换" + run, "opera", "modify");
        assertTrue(page("FrmMakeRepairSolve").contains("更换" + run));
    }
}
