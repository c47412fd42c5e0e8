/*
 * Checks the QC dashboard cards against inspections the test makes itself. Each card is read once
 * before anything is created and again afterwards, and its Redis entries are removed every time,
 * so every assertion compares a change against that baseline instead of absolute figures in a
 * shared database. One inspection is confirmed as passed and one as failed, and a third is only
 * created. The test polls qc_check_detail before reading the cards. The part's defect share is
 * recomputed from qc_check_registerh and compared with the card's formatted text, and the month
 * card is read only after a recount.
 */
package com.sytenix.qc.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/**
 * The quality dashboard cards (called by name through /services/ as the dashboard calls them) over in-stock
 * inspections made with FrmInStockTranQC: one passed, one failed (both confirmed) and one left open.
 */
class QCCardsTest extends QCFixture {

    /** The card's figures now: its kept result is dropped first. */
    static DataSet card(String name) throws Exception {
        // Every key under service-cache:<name>: is deleted, so service() computes the card again
        // instead of returning a result stored earlier. KEYS walks the whole Redis keyspace.
        try (Jedis redis = JedisFactory.getJedis()) {
            for (String key : redis.keys("service-cache:" + name + ":*"))
                redis.del(key);
        }
        DataSet ds = service(name);
        assertTrue(ds.isOk(), ds.message());
        return ds;
    }

    /** The figure (field) of the row whose keyField holds key; 0 when there is none. */
    static double value(DataSet ds, String keyField, String key, String field) {
        // Only the first matching row counts. A missing row gives 0, so a key absent from the
        // baseline card compares as a change from zero.
        return ds.records().stream().filter(row -> key.equals(row.getString(keyField))).findFirst()
                .map(row -> row.getDouble(field)).orElse(0d);
    }

    /** What the unchecked card says is waiting for the fixture part's length check. */
    static double waiting(DataSet ds) {
        // Sums wait_num_ over every row that matches both the run's length check name and the
        // part's description and spec, so duplicate rows add up instead of one being picked.
        return ds.records().stream().filter(row -> ("长度" + RUN).equals(row.getString("check_name_"))
                && "检验件，10mm".equals(row.getString("desc_spec_"))).mapToDouble(row -> row.getDouble("wait_num_"))
                .sum();
    }

    static double value(DataSet ds, String key) {
        return value(ds, "key_", key, "value_");
    }

    @Test
    void cardsCountTheInspections() throws Exception {
        DataSet top0 = card("SvrCardQCTopData"), daily0 = card("SvrCardQCDaily");
        DataSet unchecked0 = card("SvrCardQCUncheckedReport");
        String passed = TranQCTest.newRecord("FrmInStockTranQC");
        // Passed fully (result_ 0, 10 of 10), saved and then confirmed with status 1.
        page("FrmInStockTranQC.saveData", "data", "{\"head\":{\"tb_no_\":\"" + passed + "\",\"reject_\":0,\"result_\":0,"
                + "\"check_num_\":10,\"pass_num_\":10},\"body\":[{\"it_\":1,\"avg_value_\":10.1}]}");
        page("FrmInStockTranQC.modify?tbNo=" + passed, "status", "1");
        String failed = TranQCTest.newRecord("FrmInStockTranQC");
        // Rejected with result_ 5 and the fixture's bad reason, with 7 of 10 passed and 3 failed,
        // then confirmed.
        page("FrmInStockTranQC.saveData", "data", "{\"head\":{\"tb_no_\":\"" + failed + "\",\"reject_\":1,\"result_\":5,"
                + "\"reason_code_\":\"" + REASON + "\",\"check_num_\":10,\"pass_num_\":7,\"fail_num_\":3},\"body\":[{\"it_\":1,\"avg_value_\":11}]}");
        page("FrmInStockTranQC.modify?tbNo=" + failed, "status", "1");
        // Created but never saved or confirmed, so it stays open and adds one to the unchecked
        // card.
        TranQCTest.newRecord("FrmInStockTranQC");
        // Waits at most 10 s (100 × 100 ms) for four detail rows, two per inspection, because each
        // standard links both check codes. If they never appear, the loop just ends and the
        // assertions run anyway.
        for (int i = 0; i < 100 && rows("select * from qc_check_detail where tb_no_ in (?,?)", passed, failed)
                .size() < 4; i++)
            Thread.sleep(100);

        assertEquals(value(top0, "入库检验") + 1, value(card("SvrCardQCTopData"), "入库检验"));
        DataSet unchecked = card("SvrCardQCUncheckedReport");
        assertTrue(unchecked.records().stream().anyMatch(row -> ("长度" + RUN).equals(row.getString("check_name_"))
                && "检验件，10mm".equals(row.getString("desc_spec_"))), unchecked.json());
        assertEquals(waiting(unchecked0) + 1, waiting(unchecked));
        assertEquals("待检数量", unchecked.fields().get("wait_num_").name());

        DataSet daily = card("SvrCardQCDaily");
        assertEquals(List.of("合格", "不合格", "让步接收", "废品"), daily.records().stream()
                .map(row -> row.getString("key_")).toList());
        assertEquals(value(daily0, "不合格") + 2, value(daily, "不合格"));
        assertEquals(value(daily0, "合格") + 2, value(daily, "合格"));

        // the part's share of failed confirmed inspections, as the card shows it beside the part's name
        List<DataRow> results = rows("select result_ from qc_check_registerh where corp_no_=? and part_code_=?"
                + " and status_=1", CORP, PART);
        // A result_ of 2 or more counts as bad, so the failed inspection (5) counts and the passed
        // one (0) does not. The query also sees confirmed inspections of PART from other test
        // classes, so the share is computed from the database rather than fixed.
        long bad = results.stream().filter(row -> row.getInt("result_") >= 2).count();
        // The pattern multiplies by 100 and keeps up to two decimals: 1 bad of 3 gives "33.33%",
        // and 1 of 2 gives "50%".
        String share = new DecimalFormat("#.##%").format((double) bad / results.size());
        assertTrue(card("SvrCardPartFractionDefective").records().stream().anyMatch(row ->
                "检验件，10mm".equals(row.getString("key_")) && share.equals(row.getString("value_"))), share);

        String ym = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM"));
        // The current month is recounted first, so the month card includes today's inspections.
        page("FrmCheckTotalMonth.recount?start_ym_=" + ym + "&end_ym_=" + ym);
        DataSet month = card("SvrCardQCMonth");
        assertEquals(3, month.size());
        assertEquals(100, value(month, "良品率") + value(month, "不良品率") + value(month, "废品率"), 0.001);
        DataSet week = card("SvrCardQCWeek");
        assertEquals(7, week.size());
        // The week card's first row is keyed by today's date in ISO form (yyyy-MM-dd).
        assertEquals(LocalDate.now().toString(), week.records().get(0).getString("key_"));
    }
}
