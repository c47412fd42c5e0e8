/*
 * Seeds, once for the class, a part, a two-step process, a production line department with four
 * days of capacity, an order and a work plan, each keyed by a per-run suffix so reruns do not
 * collide on existing rows. Each test first opens a form page that, per the class comment, stores
 * the user's context (last work plan or process). It then reads the card services through the
 * MKCardsTest helpers and checks captions, columns and values against the seeded numbers. The
 * notice test adds its own department and notices, and the first test ends by emptying the user's
 * MyWorkPlanNo option.
 */
package com.sytenix.make.services;

import static com.sytenix.make.services.MKCardsTest.CORP;
import static com.sytenix.make.services.MKCardsTest.card;
import static com.sytenix.make.services.MKCardsTest.fresh;
import static com.sytenix.make.services.MKCardsTest.sql;
import static com.sytenix.make.services.MKCardsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

/**
 * The workshop cards: those of the user's last opened work plan (set by FrmWorkPlanProgress) and those of the
 * user's process (set by FrmProcessTechnologyReport), and the department notices. Parts, orders, the process
 * with its steps, lines and their capacity, the dispatch and the notice are put in by SQL.
 */
class ShopCardsTest extends DispatcherTest {
    /**
     * The remainder is below 36^6, so for a non-negative nanoTime the base-36 text has at most six
     * characters, keeping the derived codes short.
     */
    static final String RUN = Long.toString(System.nanoTime() % 2176782336L, 36).toUpperCase();
    /**
     * LINE has at most nine characters before the zero padding, so cutting to 16 always yields
     * exactly 16 characters; a four-character RUN such as A1B2 gives V8LA1B2 followed by nine
     * zeros.
     */
    static final String PROC = "PC" + RUN, LINE = ("V8L" + RUN + "0000000000000000").substring(0, 16), WK = "WK" + RUN;
    static final LocalDate TODAY = LocalDate.now();

    /**
     * Runs once before all tests; the rows stay in the database and every test reads them.
     */
    @BeforeAll
    static void dispatch() {
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,ModelCode_,Used_) values (?,?,?,'V8规格','PCS',?,0)",
                CORP, "P" + RUN, "V8件" + RUN, "MD" + RUN);
        sql("insert into BOMProcess (CorpNo_,Code_,Name_,It_,Disable_) values (?,?,?,1,0)", CORP, PROC, "V8制程" + RUN);
        // The two steps get codes S1 and S2 plus the suffix, in order 1 and 2; the schedule card
        // later uses the step codes as column codes and the step names as captions.
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_,StdHour_,Disable_,It_) values "
                + "(?,?,?,?,30,0,1),(?,?,?,?,20,0,2)", CORP, "S1" + RUN, "下料" + RUN, PROC, CORP, "S2" + RUN, "装配" + RUN,
                PROC);
        sql("insert into Dept (CorpNo_,Code_,Name_,ProcCode_) values (?,?,?,?)", CORP, LINE, "V8一线" + RUN, PROC);
        // Four capacity days for the line: today with 21600 of 28800 used, tomorrow and yesterday
        // with nothing used, and the day after with zero work times, which the load card must show
        // as 0.
        sql("insert into t_make_capacity (corp_no_,dept_code_,date_,work_times_,used_times_,left_times_) values "
                + "(?,?,?,28800,21600,7200),(?,?,?,28800,0,28800),(?,?,?,28800,0,28800),(?,?,?,0,0,0)", CORP, LINE, TODAY, CORP,
                LINE, TODAY.plusDays(1), CORP, LINE, TODAY.minusDays(1), CORP, LINE, TODAY.plusDays(2));
        // The order's ManageNo_, M plus the suffix, is the key the schedule and make-data checks
        // use to find its row.
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_,OutDate_,Final_,Status_,ToMK_) values "
                + "(?,'MK',?,now(),?,now(),1,1,1)", CORP, "OD" + RUN, "M" + RUN);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,Final_,Status_,MKFinish_)"
                + " values (?,?,1,?,?,'V8规格','PCS',10,10,1,1,0)", CORP, "OD" + RUN, "P" + RUN, "V8件" + RUN);
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,TBDate_,OrdNo_,OrdIt_,DeptCode_,ProcCode_,Num_,Status_) values "
                + "(?,?,1,now(),?,1,?,?,10,1)", CORP, WK, "OD" + RUN, LINE, PROC);
    }

    /** The column of a day in the cards of the process: MMdd(weekday). */
    static String day(LocalDate date) {
        // getValue runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes the seven
        // weekday characters; a Wednesday gives index 2, the character 三, put in brackets after
        // month and day.
        return date.format(DateTimeFormatter.ofPattern("MMdd")) + "("
                + "一二三四五六日".charAt(date.getDayOfWeek().getValue() - 1) + ")";
    }

    /**
     * Builds the part's route, opens the work plan so it becomes the user's last opened one,
     * checks the info, data and total cards, and finally their shared message once no plan is set.
     */
    @Test
    void cardsOfTheOpenedWorkPlan() throws Exception {
        // the part's route through both steps (FrmTechnologicalProcess)
        page("FrmTechnologicalProcess.modify?partCode=P" + RUN);
        // Posting both step codes as checkBoxName adds them to the route in one call; the reply
        // then lists the second step's name.
        assertTrue(page("FrmTechnologicalProcess.appendBody", "checkBoxName", "S1" + RUN, "checkBoxName", "S2" + RUN)
                .contains("装配" + RUN));
        assertTrue(page("FrmWorkPlanProgress?tbNo=" + WK).contains(WK));
        DataSet info = card("SvrCardSendWorkInfo");
        assertEquals(List.of(WK, "OD" + RUN + "-1", "V8一线" + RUN, "V8件" + RUN + " V8规格"),
                List.of(info.records().get(0).getString("value_"), info.records().get(1).getString("value_"),
                        info.records().get(2).getString("value_"), info.records().get(5).getString("value_")));
        DataSet data = card("SvrCardSendWorkData");
        assertEquals(10, value(data, "派工数量", "value_"));
        assertEquals("0%", data.records().get(4).getString("value_"));
        DataSet total = card("SvrCardSendWorkTotal");
        assertEquals("工序", total.fields().get("StepName_").name());
        // Every total row's step name is collected, so the check passes whatever order the steps
        // come back in and whatever other rows exist.
        List<String> steps = total.records().stream().map(row -> row.getString("StepName_")).toList();
        assertTrue(steps.containsAll(List.of("下料" + RUN, "装配" + RUN)), steps.toString());

        // a user who has opened no work plan gets the cards' message
        sql("update user_options set Value_='' where CorpNo_=? and Code_='MyWorkPlanNo'", CORP);
        // With the option emptied, each of the three cards must fail with the same message; the ok
        // flag and message are joined so one assertion shows both, and the card name labels any
        // failure.
        for (String name : List.of("SvrCardSendWorkInfo", "SvrCardSendWorkData", "SvrCardSendWorkTotal")) {
            DataSet none = fresh(name);
            assertEquals("false|当前用户暂未关联派工单号！", none.isOk() + "|" + none.message(), name);
        }
    }

    /**
     * Opens the process report so the process becomes the user's, then checks the schedule, load,
     * efficiency and make-data cards for this run's line and order.
     */
    @Test
    void cardsOfTheUsersProcess() throws Exception {
        assertTrue(page("FrmProcessTechnologyReport?procCode=" + PROC).contains("M" + RUN));
        DataSet schedule = card("SvrCardWorkShopSchedule");
        // Other orders may share the card, so the row is picked by this run's manage number and
        // the test fails if none matches.
        DataRow row = schedule.records().stream().filter(item -> ("M" + RUN).equals(item.getString("ManageNo_")))
                .findFirst().orElseThrow();
        assertEquals("MD" + RUN + "|10.0|0%", row.getString("ModelCode_") + "|" + row.getDouble("Num") + "|"
                + row.getString("Rate_"));
        // The schedule's columns are keyed by step code and captioned with the step name.
        assertEquals("下料" + RUN, schedule.fields().get("S1" + RUN).name());
        assertEquals("合格率", schedule.fields().get("Rate_").name());

        DataSet load = card("SvrCardShopLoad");
        assertEquals(6, load.fields().size());
        // Today's cell is 21600 / 28800 = 0.75, shown as 75%; tomorrow's is 0 used of 28800, shown
        // as 0.
        DataRow line = load.records().stream().filter(item -> ("V8一线" + RUN).equals(item.getString("dept_name_")))
                .findFirst().orElseThrow();
        // a day without work hours shows no load
        assertEquals("75%|0|0", line.getString(day(TODAY)) + "|" + line.getString(day(TODAY.plusDays(1))) + "|"
                + line.getString(day(TODAY.plusDays(2))));
        DataSet efficiency = card("SvrCardShopEfficiency");
        // Column 5 of the efficiency card is yesterday's day column, the capacity row with 28800
        // work times and none used, which shows "0".
        assertEquals(day(TODAY.minusDays(1)), efficiency.fields().get(5).code());
        line = efficiency.records().stream().filter(item -> ("V8一线" + RUN).equals(item.getString("dept_name_")))
                .findFirst().orElseThrow();
        assertEquals("0", line.getString(day(TODAY.minusDays(1))));

        DataSet make = card("SvrCardMakeData");
        // The make-data column's code is not fixed, so it is found by its caption, the process
        // name, and then read from the order's row.
        String column = make.fields().getItems().stream().filter(meta -> ("V8制程" + RUN).equals(meta.name()))
                .findFirst().orElseThrow().code();
        row = make.records().stream().filter(item -> ("M" + RUN).equals(item.getString("ManageNo_"))).findFirst()
                .orElseThrow();
        assertEquals("MD" + RUN + "|10.0|0.0", row.getString("ModelCode_") + "|" + row.getDouble("Num") + "|"
                + row.getDouble(column));
    }

    /**
     * Adds an office department and two notices to the test user, one dated today and one three
     * days back, and expects the card to keep only the first.
     */
    @Test
    void noticesOfTheLastThreeDaysToTheUser() throws Exception {
        sql("insert into Dept (CorpNo_,Code_,Name_) values (?,?,?)", CORP, "D" + RUN, "V8办公室" + RUN);
        // receive_users_ wraps the user code in commas on both sides.
        sql("insert into t_dept_notice_h (corp_no_,tb_no_,tb_date_,title_,send_dept_,send_time_,receive_users_,status_)"
                + " values (?,?,?,?,?,now(),?,1),(?,?,?,?,?,now(),?,1)", CORP, "N1" + RUN, TODAY, "停电通知" + RUN, "D" + RUN,
                "," + MKCardsTest.USER + ",", CORP, "N2" + RUN, TODAY.minusDays(3), "旧通知" + RUN, "D" + RUN,
                "," + MKCardsTest.USER + ",");
        DataSet notices = card("SvrCardShopNotification");
        assertEquals("通知日期", notices.fields().get("date_").name());
        List<String> titles = notices.records().stream().map(row -> row.getString("title_")).toList();
        assertTrue(titles.contains("停电通知" + RUN) && !titles.contains("旧通知" + RUN), titles.toString());
        // titles was mapped from records in order, so its index addresses the same record.
        DataRow notice = notices.records().get(titles.indexOf("停电通知" + RUN));
        // The date prints as LocalDate.toString, year-month-day, and the sending department as its
        // name rather than the code D plus the suffix.
        assertEquals(TODAY + "|V8办公室" + RUN, notice.getString("date_") + "|" + notice.getString("send_dept_"));
    }
}
