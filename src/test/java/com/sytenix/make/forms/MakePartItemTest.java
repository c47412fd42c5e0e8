/*
 * Drives the part-code form through its append, search and modify actions and checks the page text
 * each call returns, after seeding a part and a step through ShopFloorData. Every code carries a
 * clock-based run tag, so repeated runs against the same database don't collide.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** 商品部件码维护 (FrmMakePartItem): part codes of a product, each with the step it flows through. */
class MakePartItemTest extends DispatcherTest {
    /**
     * The nanosecond clock modulo 100000000, written in base 36 and upper-cased, gives at most six
     * characters (99999999 is below 36^6). So "PI" plus the tag stays short and changes from run
     * to run.
     */
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();

    @Test
    void partCodesAreAddedSearchedAndEdited() throws Exception {
        ShopFloorData.part("PI" + run, "机壳", "A型");
        ShopFloorData.step("PS" + run, "装配", "");
        String added = page("FrmMakePartItem.append", "part_code_", "PI" + run, "item_name_", "外壳", "item_code_",
                "IT" + run, "step_code_", "PS" + run, "opera", "append");
        // The append reply shows the seeded product's description and spec joined by a full-width
        // comma, and the step's name rather than its code.
        assertTrue(added.contains("value=\"机壳，A型\"") && added.contains("value=\"装配\""), added);

        String list = page("FrmMakePartItem", "search_text_", "IT" + run, "submit", "search");
        assertTrue(list.contains("外壳") && list.contains("FrmMakePartItem.modify?partCode=PI" + run), list);

        // The save below sends no item_code_, so this GET comes first to open the record that the
        // save then edits.
        page("FrmMakePartItem.modify?partCode=PI" + run + "&itemCode=IT" + run);
        String saved = page("FrmMakePartItem.modify", "part_code_", "PI" + run, "item_name_", "后盖" + run,
                "step_code_", "PS" + run, "opera", "modify");
        assertTrue(saved.contains("保存成功") && saved.contains("value=\"后盖" + run + "\""), saved);
        // After the rename, the old name must no longer appear as cell text in the search result.
        assertFalse(page("FrmMakePartItem", "search_text_", "IT" + run, "submit", "search").contains(">外壳<"));
    }

    @Test
    void appendRejectsExistingCodesAndUnknownProducts() throws Exception {
        ShopFloorData.part("PJ" + run, "机壳", "");
        page("FrmMakePartItem.append", "part_code_", "PJ" + run, "item_name_", "外壳", "item_code_", "IJ" + run,
                "step_code_", "S1", "opera", "append");
        // Posting the same part and item codes a second time must be refused as already existing.
        assertTrue(page("FrmMakePartItem.append", "part_code_", "PJ" + run, "item_name_", "外壳", "item_code_",
                "IJ" + run, "step_code_", "S1", "opera", "append").contains("商品部件码已存在"));
        // A part code that was never seeded ("NO" plus the tag) is refused as an unknown product.
        assertTrue(page("FrmMakePartItem.append", "part_code_", "NO" + run, "item_name_", "外壳", "item_code_",
                "IJ" + run, "step_code_", "S1", "opera", "append").contains("商品编号不存在，请输入有效信息"));
    }
}
