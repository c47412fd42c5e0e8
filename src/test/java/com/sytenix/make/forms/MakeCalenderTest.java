/*
 * Checks the calendar form by posting days for a line, a workshop and the whole company, and
 * reading the capacity row that each post derives in t_make_capacity by SQL. Each test works on
 * days 20, 40, 41 or 60 days ahead of today, so each test has dates of its own. The line-day test
 * goes through append, a direct change of used_times_, modify, the desktop and phone lists, and
 * delete. The other tests check that listing adds a company day only once, that the line total
 * adds company and line hours, and that a company day leaves a workshop's capacity as it was.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.ShopFloorData.CORP;
import static com.sytenix.make.forms.ShopFloorData.sql;
import static com.sytenix.make.forms.ShopFloorData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

/** 企业行事历 (FrmMakeCalender): line calendars and the capacity (seconds) they give the line. */
class MakeCalenderTest extends DispatcherTest {
    /**
     * The line code that the calendar posts use.
     */
    private static final String LINE = "V1C0001";
    /**
     * Twenty days from today, in the form that getDate returns; the line-day test and the
     * company-day count both use this date.
     */
    private final String date = new FastDate().inc(Datetime.DateType.Day, 20).getDate();

    /**
     * One column of the line's capacity row for the test date, read through ShopFloorData.value.
     */
    private String capacity(String field) {
        return value("select " + field + " from t_make_capacity where corp_no_=? and dept_code_=? and date_=?", CORP,
                LINE, date);
    }

    @Test
    void lineDayIsAddedEditedListedAndDeleted() throws Exception {
        ShopFloorData.dept("V1C", "一车间", true, 0);
        ShopFloorData.dept(LINE, "一线", false, 2);
        // Removes earlier calendar rows of the line, so the append below starts with no day of the
        // line on record.
        sql("delete from t_make_calendar where corp_no_=? and dept_code_=?", CORP, LINE);

        // The post uses dept type 3 for the line. The reply page shows the line's name in its
        // field.
        HttpResponse<String> added = send("FrmMakeCalender.append", "dept_type_", "3", "dept_code_", LINE, "date_",
                date, "work_times_", "6", "cost_rate_", "1", "coefficient_", "0.5", "remark_", "加班", "opera", "append");
        assertTrue(added.body().contains("增加成功") && added.body().contains("value=\"一线\""), added.body());
        // The page reached after the append has the form uid=… as its whole query, and that uid is
        // used later for the list link and for delete.
        String uid = added.uri().getQuery().replace("uid=", "");
        // 6 h x 0.5 x 2 persons per machine, in seconds
        assertEquals("21600", capacity("work_times_"));

        // Used time is set by SQL, so that modify has to keep it. With 8 h × 1 × 2 persons = 57600
        // s of work time, the left time is 57600 − 3600 = 54000.
        sql("update t_make_capacity set used_times_=3600 where corp_no_=? and dept_code_=? and date_=?", CORP, LINE, date);
        String saved = page("FrmMakeCalender.modify", "dept_type_", "3", "dept_code_", LINE, "date_", date,
                "work_times_", "8", "cost_rate_", "1", "coefficient_", "1", "remark_", "正常", "opera", "modify");
        assertTrue(saved.contains("修改成功"), saved);
        assertEquals("57600", capacity("work_times_"));
        assertEquals("54000", capacity("left_times_"));

        // The search lists the day with its new remark 正常 and links the row to modify by its uid,
        // in the desktop and the phone layout alike.
        String list = page("FrmMakeCalender", "dept_type_", "3", "dept_code_", LINE, "date_from_", date, "date_to_",
                date, "submit", "search");
        assertTrue(list.contains("正常") && list.contains("FrmMakeCalender.modify?uid=" + uid), list);
        String phone = page("FrmMakeCalender?device=phone", "dept_type_", "3", "dept_code_", LINE, "date_from_", date,
                "date_to_", date, "submit", "search");
        assertTrue(phone.contains("正常") && phone.contains("FrmMakeCalender.modify?uid=" + uid), phone);

        // Delete by uid removes the calendar row itself.
        assertTrue(page("FrmMakeCalender.delete?uid=" + uid).contains("删除成功"));
        assertEquals("0", value("select count(*) from t_make_calendar where UID_=?", uid));
    }

    @Test
    void listFillsEachCompanyDayOnce() throws Exception {
        // The list is opened twice. The count of company rows (empty parent and dept code) for the
        // test date must still be 1, so the second visit adds no duplicate.
        page("FrmMakeCalender");
        page("FrmMakeCalender");
        assertEquals("1", value("select count(*) from t_make_calendar where corp_no_=? and parent_dept_='' and"
                + " dept_code_='' and date_=?", CORP, date));
    }
    @Test
    void lineViewTotalsCompanyAndLineDays() throws Exception {
        ShopFloorData.dept("V1C", "一车间", true, 0);
        ShopFloorData.dept(LINE, "一线", false, 2);
        // Two days of their own, 40 and 41 days ahead, so that the total covers only them.
        String from = new FastDate().inc(Datetime.DateType.Day, 40).getDate();
        String to = new FastDate().inc(Datetime.DateType.Day, 41).getDate();
        // the list fills each company day with 8 h
        sql("delete from t_make_calendar where corp_no_=? and date_ between ? and ?", CORP, from, to);
        send("FrmMakeCalender.append", "dept_type_", "3", "dept_code_", LINE, "date_", to, "work_times_", "12",
                "cost_rate_", "1", "coefficient_", "1", "opera", "append");
        String list = page("FrmMakeCalender", "dept_type_", "3", "dept_code_", LINE, "date_from_", from, "date_to_",
                to, "submit", "search");
        // The total is 20 hours: the 8 h company day filled on from, plus the 12 h line day
        // appended on to.
        assertTrue(list.contains("汇总</td><td style=\"text-align:right;\">20</td>"), list);
    }

    @Test
    void companyDayLeavesAProcessDayAlone() throws Exception {
        ShopFloorData.dept("V1C", "一车间", true, 0);
        // Sixty days ahead, a date that no other test of this file touches.
        String day = new FastDate().inc(Datetime.DateType.Day, 60).getDate();
        sql("delete from t_make_calendar where corp_no_=? and date_=?", CORP, day);
        // A type 2 day of 6 h with coefficient 1 for workshop V1C gives 6 × 3600 = 21600 seconds
        // of capacity.
        send("FrmMakeCalender.append", "dept_type_", "2", "dept_code_", "V1C", "date_", day, "work_times_", "6",
                "cost_rate_", "1", "coefficient_", "1", "opera", "append");
        String sql = "select work_times_ from t_make_capacity where corp_no_=? and dept_code_='V1C' and date_=?";
        assertEquals("21600", value(sql, CORP, day));
        // A type 1 company day of 4 h on the same date is appended afterwards, and the workshop's
        // capacity must still read 21600.
        send("FrmMakeCalender.append", "dept_type_", "1", "date_", day, "work_times_", "4", "cost_rate_", "1",
                "coefficient_", "1", "opera", "append");
        assertEquals("21600", value(sql, CORP, day));
    }
}
