/*
 * Checks the load table. The test writes capacity rows for lines of workshop V1C by SQL upserts,
 * searches by the workshop, and checks each line's percentage and its CSS band class. The cell is
 * used time over work time in percent: 14400 of 28800 seconds shows 50, and 7200 of 28800 shows
 * 25. The details service then returns the first line's used time for today as 4, which is 14400
 * seconds in hours.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.ShopFloorData.CORP;
import static com.sytenix.make.forms.ShopFloorData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.FastDate;

/** 产能负荷表 (FrmMakeLineCapacity): the share of each line's hours already scheduled, per day. */
class MakeLineCapacityTest extends DispatcherTest {

    @Test
    void lineLoadIsShownInPercent() throws Exception {
        ShopFloorData.dept("V1C", "一车间", true, 0);
        ShopFloorData.dept("V1C00010001", "一线A", false, 0);
        // An upsert, so a second run on the same day overwrites today's row instead of failing on
        // the key; 14400 / 28800 = 50 %.
        sql("insert into t_make_capacity (corp_no_,dept_code_,date_,work_times_,used_times_,left_times_)"
                + " values (?,'V1C00010001',curdate(),28800,14400,14400) on duplicate key update work_times_=28800,"
                + "used_times_=14400,left_times_=14400", CORP);
        String html = page("FrmMakeLineCapacity", "dept_code_", "V1C", "submit", "search");
        assertTrue(html.contains("一线A"), html);
        // At 50 % the cell gets the band class planC.
        assertTrue(html.contains("class=\"plan planC\" data-line_code_=\"V1C00010001\""), html);
        assertTrue(html.contains(">50</div>"), html);
        // a quarter of the hours shows 25, in the lowest band, not rounded to 30
        ShopFloorData.dept("V1C00010002", "一线B", false, 0);
        // 7200 / 28800 = 25 %.
        sql("insert into t_make_capacity (corp_no_,dept_code_,date_,work_times_,used_times_,left_times_)"
                + " values (?,'V1C00010002',curdate(),28800,7200,21600) on duplicate key update work_times_=28800,"
                + "used_times_=7200,left_times_=21600", CORP);
        html = page("FrmMakeLineCapacity", "dept_code_", "V1C", "submit", "search");
        // At 25 % the class is plain "plan", with no band suffix. (?s) lets the match run over
        // line breaks in the page.
        assertTrue(html.matches("(?s).*class=\"plan\" data-line_code_=\"V1C00010002\"[^>]*>25</div>.*"), html);
        // a click on the cell shows its day in the details (js/make/FrmMakeLineCapacity.js)
        assertEquals(4, service("SvrMakeLineCapacity.download", "line_code_", "V1C00010001", "date_",
                new FastDate().getDate()).getDouble("used_times_"));
    }
}
