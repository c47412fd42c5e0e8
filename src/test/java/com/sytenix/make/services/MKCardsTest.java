/*
 * Checks the production dashboard cards and the day and year reports against rows that the tests
 * insert. The shared database already holds other data, so most checks read a figure, insert rows
 * tied to RUN, read the figure again and compare the difference. fresh() deletes the card's Redis
 * result and the order statistics first, so the second reading is recomputed rather than kept.
 * Rankings are forced by giving this run's customer one more order than any other customer has.
 * The AfterAll step cancels this run's orders and empties its stock so they stay out of later
 * runs' rankings.
 */
package com.sytenix.make.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.other.MemoryBuffer;
import redis.clients.jedis.Jedis;
import site.diteng.common.admin.services.cache.BufferType;

/**
 * The production dashboard cards over orders, finished-goods receipts (AD) and stock, called by name through
 * /services/ as the dashboard calls them; the day and year reports (shown by FrmReportMsg); the kanban that
 * QueueMKPanel fills. Orders, receipts, parts and stock are other modules' rows, put in by SQL.
 */
class MKCardsTest extends DispatcherTest {
    static final String CORP = "100001", USER = "10010001";
    /**
     * 2176782336 is 36^6, so the base-36 code has at most six characters. It is not padded, and it
     * is shared by every test of the class.
     */
    static final String RUN = Long.toString(System.nanoTime() % 2176782336L, 36).toUpperCase();
    static final LocalDate TODAY = LocalDate.now();

    static void sql(String sql, Object... params) {
        // List.of rejects null elements, so no parameter passed here may be null.
        MysqlDatabase.execute(sql, List.of(params));
    }

    static List<DataRow> rows(String sql, Object... params) {
        List<DataRow> rows = new ArrayList<>();
        MysqlDatabase.query(sql, List.of(params), rows::add, DataRow::new);
        return rows;
    }

    /** The card's answer now: its kept result and the order statistics that it reads are dropped first. */
    static DataSet fresh(String name) throws Exception {
        // Deletes every key under this card's service-cache prefix and every SvrMKStatis key, then
        // calls the service. Without the deletion, a result kept from an earlier call could be
        // answered.
        try (Jedis redis = JedisFactory.getJedis()) {
            for (String key : redis.keys("service-cache:" + name + ":*"))
                redis.del(key);
            for (String key : redis.keys(SvrMKStatis.class.getName() + ".*"))
                redis.del(key);
        }
        return service(name);
    }

    /** The card's figures now (fresh), which it must have computed. */
    static DataSet card(String name) throws Exception {
        DataSet ds = fresh(name);
        assertTrue(ds.isOk(), ds.message());
        return ds;
    }

    /** The figure of the row whose key_ is key (0 when there is none). */
    static double value(DataSet ds, String key, String field) {
        // Takes the first row whose key_ matches. A missing key gives 0, so a baseline read before
        // any matching row exists still works.
        return ds.records().stream().filter(row -> key.equals(row.getString("key_"))).findFirst()
                .map(row -> row.getDouble(field)).orElse(0d);
    }

    /** The data that a report service left in ReportMsg. */
    static DataSet report(String clazz) {
        // Reads Data_ of the first ReportMsg row for this class; get(0) throws when the report
        // service wrote none.
        return new DataSet().setJson(rows("select Data_ from ReportMsg where CorpNo_=? and Class_=?", CORP, clazz)
                .get(0).getString("Data_"));
    }

    @AfterAll
    static void cancel() {
        // the orders and stock of this run leave the rankings of the next runs alone
        sql("update OrdH set Status_=-1 where CorpNo_=? and TBNo_ like ?", CORP, "O_" + RUN + "%");
        sql("update PartStock set Stock_=0 where CorpNo_=? and Code_ like ?", CORP, "S_" + RUN);
    }

    @Test
    void orderCardsCountTheOrdersOfTheMonth() throws Exception {
        // Baselines are read before any insert, so the assertions below compare only differences.
        DataSet status0 = card("SvrCardTranMKStatus"), top0 = card("SvrCardMKTopData");
        DataSet summary0 = card("SvrCardMKSummary"), value0 = card("SvrCardMKValue");
        // one order more than any customer has this year or half year, so that the customer leads both rankings
        LocalDate since = TODAY.minusMonths(5).withDayOfMonth(1);
        // Counts per customer from whichever start is earlier: the first of the month five months
        // back, or 1 January. For example, in March the start is 1 October of the previous year.
        // So n beats every customer in both windows; with no orders at all, n is 1.
        List<DataRow> most = rows("select count(*) as n from OrdH where CorpNo_=? and ToMK_=1 and Status_=1"
                + " and TBDate_>=? group by CusCode_ order by n desc limit 1", CORP,
                since.isBefore(TODAY.withDayOfYear(1)) ? since : TODAY.withDayOfYear(1));
        int n = 1 + (most.isEmpty() ? 0 : most.get(0).getInt("n"));
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_) values (?,?,?,?,0),(?,?,?,?,0)", CORP,
                "C" + RUN, "V8客户" + RUN, "V8客" + RUN, CORP, "CE" + RUN, "V8早客户" + RUN, "V8早" + RUN);
        sql("insert into Dept (CorpNo_,Code_,Name_) values (?,?,?)", CORP, "D" + RUN, "V8部门" + RUN);
        for (int i = 1; i <= n; i++) {
            // Each of the n orders is dated now, with one line of 10 pieces worth 100 and no
            // dispatch yet (ToWK_ 0).
            sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,DeptCode_,OutDate_,Status_,Final_,ToMK_,ToWK_,"
                    + "Process_) values (?,'OD',?,now(),?,?,now(),1,1,1,0,0)", CORP, "OD" + RUN + i, "C" + RUN, "D" + RUN);
            sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,MakeNum_,OriAmount_,Final_,Status_,MKFinish_)"
                    + " values (?,?,1,?,10,10,100,1,1,0)", CORP, "OD" + RUN + i, "P" + RUN);
        }
        // an order still waiting to be scheduled, and a dispatched one of two months ago (the oldest in progress)
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_,ToMK_) values (?,'OD',?,now(),?,1,1,0)",
                CORP, "OW" + RUN, "C" + RUN);
        // OE is dated the first of the month two months ago, due on the 5th of last month, already
        // dispatched (ToWK_ 1), and belongs to the second customer.
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,DeptCode_,OutDate_,Status_,Final_,ToMK_,ToWK_,Process_)"
                + " values (?,'MK',?,?,?,?,?,1,1,1,1,0)", CORP, "OE" + RUN, TODAY.minusMonths(2).withDayOfMonth(1),
                "CE" + RUN, "D" + RUN, TODAY.minusMonths(1).withDayOfMonth(5));
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,MakeNum_,Final_,Status_,MKFinish_) values "
                + "(?,?,1,?,10,10,1,1,0)", CORP, "OE" + RUN, "P" + RUN);

        // the card keeps its result for its time
        assertEquals(value(status0, "待排产", "value_"), value(service("SvrCardTranMKStatus"), "待排产", "value_"));
        DataSet status = card("SvrCardTranMKStatus");
        // OW, with ToMK_ 0, adds one order waiting to be scheduled; the n orders count as
        // scheduled.
        assertEquals(value(status0, "待排产", "value_") + 1, value(status, "待排产", "value_"));
        assertEquals(value(status0, "已排产", "value_") + n, value(status, "已排产", "value_"));

        DataSet top = card("SvrCardMKTopData");
        assertEquals(value(top0, "今日排产(单)", "value_") + n, value(top, "今日排产(单)", "value_"));
        // In production: the n new orders plus OE.
        assertEquals(value(top0, "生产中(件)", "value_") + n + 1, value(top, "生产中(件)", "value_"));
        DataSet summary = card("SvrCardMKSummary");
        assertEquals(value(summary0, "本月新增订单数量", "value_") + n, value(summary, "本月新增订单数量", "value_"));
        // All n+1 orders are unfinished, but only the n orders are still waiting for dispatch,
        // because OE has ToWK_ 1.
        assertEquals(value(summary0, "半年未完成订单", "value_") + n + 1, value(summary, "半年未完成订单", "value_"));
        assertEquals(value(summary0, "半年待派工订单", "value_") + n, value(summary, "半年待派工订单", "value_"));
        String month = TODAY.format(DateTimeFormatter.ofPattern("yyyy-MM"));
        // Each order line has OriAmount_ 100, so this month's ordered value grows by 100 × n.
        assertEquals(value(value0, month, "订货金额") + 100 * n, value(card("SvrCardMKValue"), month, "订货金额"), 0.001);

        // This run's customer leads the ranking, so it is the first row, with its n orders.
        DataRow rank = card("SvrCardTMakeMKCusRank").records().get(0);
        assertEquals("V8客户" + RUN, rank.getString("key_"));
        assertEquals(n, rank.getDouble("数量"));
        DataRow pie = card("SvrCardMKCusOrderNum").records().get(0);
        assertEquals("V8客" + RUN, pie.getString("key"));
        assertEquals(n, pie.getInt("value"));
        DataSet process = card("SvrCardMKProcess");
        assertEquals("客户名称", process.fields().get("Name_").name());
        // The oldest order in progress is OE, so it comes first with its customer, department, due
        // date as MM-dd and dispatch status.
        DataRow oldest = process.records().get(0);
        assertEquals("V8早" + RUN + "|V8部门" + RUN + "|" + TODAY.minusMonths(1).withDayOfMonth(5)
                .format(DateTimeFormatter.ofPattern("MM-dd")) + "|已派工", String.join("|", oldest.getString("Name_"),
                oldest.getString("dept_name_"), oldest.getString("format_date_"), oldest.getString("status_")));
        DataSet share = card("SvrCardTranMKStatis");
        // The two shares must add up to 100, with 0.11 allowed for their rounding.
        assertEquals(100, value(share, "完成订单", "value_") + value(share, "未完成订单", "value_"), 0.11);
    }

    @Test
    void sampleDataOfACardTakesThePlaceOfItsFigures() throws Exception {
        // A sample set on the card's menu row replaces the computed figures with its one row.
        sql("insert into sys_menus (Code_,SampleData_) values ('CardMKValue',?)",
                "{\"fields\":[\"key_\",\"value1_\"],\"body\":[{\"key_\":\"示例" + RUN + "\",\"value1_\":9}]}");
        try {
            DataSet sample = card("SvrCardMKValue");
            assertEquals(1, sample.size());
            assertEquals(9, value(sample, "示例" + RUN, "value1_"));
        } finally {
            sql("delete from sys_menus where Code_='CardMKValue'");
        }
        // Without the sample, the card answers its six computed rows again.
        assertEquals(6, card("SvrCardMKValue").size());
    }

    @Test
    void receiptsAreCountedByMonthAndInTheDayAndYearReports() throws Exception {
        String clazz = "V8类" + RUN;
        // Part with inbound price InUP_ 2 in a class unique to this run, so the day report row can
        // be picked by class.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Class1_,InUP_,Used_) values (?,?,'V8成品',?,2,0)", CORP,
                "P" + RUN, clazz);
        DataSet ad0 = card("SvrCardMKTranADNum");
        // The year report is run before the receipts are inserted, to give the per-month baseline.
        assertTrue(service("ReportMKYearAnalysisService.execute").isOk());
        DataRow year0 = report("ReportMKYearAnalysis").head();
        LocalDate yesterday = TODAY.minusDays(1);
        // Two audited receipts: 5 pieces today and 7 yesterday.
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,Status_,Final_) values (?,'AD',?,?,1,1),(?,'AD',?,?,1,1)",
                CORP, "AD" + RUN + "1", TODAY, CORP, "AD" + RUN + "2", yesterday);
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,Final_) values (?,?,1,?,5,1),(?,?,1,?,7,1)", CORP,
                "AD" + RUN + "1", "P" + RUN, CORP, "AD" + RUN + "2", "P" + RUN);

        // Expected growth per yyyyMM month. Both days merge into 12 when they share a month, and
        // split into 5 and 7 on the first of a month. Amounts are pieces × 2 and count only when
        // the day is in this year, so on 1 January yesterday's receipt belongs to the previous
        // year's report.
        Map<LocalDate, Double> receipts = Map.of(TODAY, 5d, yesterday, 7d);
        Map<String, Double> byMonth = new HashMap<>(), amounts = new HashMap<>();
        receipts.forEach((date, num) -> {
            byMonth.merge(date.format(DateTimeFormatter.ofPattern("yyyyMM")), num, Double::sum);
            if (date.getYear() == TODAY.getYear())
                amounts.merge("ADMonthAmount" + date.getMonthValue(), num * 2, Double::sum);
        });
        DataSet ad = card("SvrCardMKTranADNum");
        // Six monthly rows whose value_ field is titled as a quantity.
        assertEquals(6, ad.size());
        assertEquals("数量", ad.fields().get("value_").name());
        byMonth.forEach((ym, num) -> assertEquals(value(ad0, ym, "value_") + num, value(ad, ym, "value_"), 0.001, ym));

        assertTrue(service("ReportMKDayAnalysisService.execute").isOk());
        DataSet day = report("ReportMKDayAnalysis");
        assertEquals("昨日生产统计", day.head().getString("Title"));
        DataRow row = day.records().stream().filter(item -> clazz.equals(item.getString("Class"))).findFirst().get();
        // The day report covers yesterday only: one receipt of 7 pieces, worth 7 × 2 = 14.
        assertEquals("1|7.0|14.0", row.getInt("Number") + "|" + row.getDouble("Sum") + "|" + row.getDouble("Amount"));
        assertTrue(service("ReportMKYearAnalysisService.execute").isOk());
        DataRow year = report("ReportMKYearAnalysis").head();
        // Each month's amount field grows by the expected amount, compared with the baseline taken
        // before the inserts.
        amounts.forEach((field, amount) -> assertEquals(year0.getDouble(field) + amount, year.getDouble(field), 0.001));

        String html = page("FrmReportMsg");
        // The message page shows this class's one receipt and its 14 in blue spans.
        assertTrue(html.contains(clazz + "<span style=\"color:blue\"> 1 </span>笔"), html);
        assertTrue(html.contains(clazz + "<span style=\"color:blue\"> 14 </span>元"), html);
        assertTrue(html.contains("年度生产金额分析") && html.contains("var dataADAmount = ["), html);
    }

    @Test
    void stockIsValuedByClassWithItsDullPart() throws Exception {
        String clazz = "V8库" + RUN;
        // a bought part valued at its price, untouched for seven months; a self-made one at this month's cost
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Class1_,InUP_,PartSource_,Used_) values (?,?,'V8外购',?,2,0,0),"
                + "(?,?,'V8自制',?,2,1,0)", CORP, "S1" + RUN, clazz, CORP, "S2" + RUN, clazz);
        // The bought part's stock of 10,000,000 was last updated seven months ago; the self-made
        // part's stock of 100 was updated now.
        sql("insert into PartStock (CorpNo_,Code_,Stock_,LastUpdate_) values (?,?,10000000,?),(?,?,100,now())", CORP,
                "S1" + RUN, TODAY.minusMonths(7), CORP, "S2" + RUN);
        // This month's unit cost of 3 for the self-made part.
        sql("insert into ProductCost (CorpNo_,YM_,PartCode_,TotalUP_) values (?,?,?,3)", CORP,
                TODAY.format(DateTimeFormatter.ofPattern("yyyyMM")), "S2" + RUN);
        DataSet stock = card("SvrCardStockData");
        assertEquals("库存", stock.fields().get("stock_amount_").name());
        // 10,000,000 × price 2 + 100 × cost 3 = 20,000,300.
        assertEquals(20000300, value(stock, clazz, "stock_amount_"), 0.001);
        // Only the part untouched for seven months counts as dull: 10,000,000 × 2.
        assertEquals(20000000, value(stock, clazz, "dull_amount_"), 0.001);
    }

    @Test
    void kanbanIsFilledByItsQueueOnAMiss() throws Exception {
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, "SvrMKPanel." + CORP, "10");
        try (Jedis redis = JedisFactory.getJedis()) {
            // Deleting the kanban key forces a miss on the next call.
            redis.del(key);
            DataSet miss = service("SvrMKPanel.getTopData");
            // On a miss, the service answers OK but empty instead of computing the figures in the
            // call.
            assertTrue(miss.isOk() && miss.size() == 0, miss.json());
            // Waits up to 300 × 100 ms = 30 s for the queue to fill the cached field.
            for (int i = 0; i < 300 && redis.hget(key, "MK_cus_rank_") == null; i++)
                Thread.sleep(100);
            assertTrue(redis.exists("kanban.SvrMKPanel." + CORP));
        }
        DataSet top = service("SvrMKPanel.getTopData");
        // Once filled, the top data answers exactly these three keys in this order.
        assertEquals(List.of("今日排产(单)", "生产中(件)", "今日入库(单)"), top.records().stream()
                .map(row -> row.getString("key_")).toList());
        assertEquals(6, service("SvrMKPanel.getMKValue").size());
        assertEquals(3, service("SvrMKPanel.getTranMKStatus").size());
    }
}
