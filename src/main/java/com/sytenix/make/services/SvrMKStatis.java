/*
 * Computes production-order statistics for one corporation from MySQL. Each method caches its
 * result in Redis for five minutes under a key built from the class, the method name and the
 * corporation number. Every method first reads that key and returns the parsed JSON only when it
 * holds at least one row. Otherwise it runs its query, stores the result with SETEX and returns it
 * with state 1, or with setOk for countADPerMonth. A result with no rows is written to the cache
 * but never served from it, so it is recomputed on each call.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.CusInfoEntity;

@Scope("prototype")
@Component
@Description("生产订单统计")
public class SvrMKStatis implements IService {
    /**
     * Cache lifetime in seconds passed to SETEX: 60 × 5 = 300.
     */
    private static final int TIMEOUT_5_MINUTES = 60 * 5;

    @Description("新增订单数量(本月)")
    public DataSet getMKNum(IHandle handle, DataRow headIn) {
        String prefix = String.join(".", "getMKNum", handle.getCorpNo());
        // The prefix carries the method name, so each statistic of a corporation gets its own
        // cache entry even though all share this class.
        String key = MemoryBuffer.buildObjectKey(getClass(), prefix, 10);

        var dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        // A miss is either no stored value or JSON that parses to zero rows; both fall through to
        // the query.
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setState(1);
            }
        }
        var now = new Datetime();
        var sql = new MysqlQuery(handle);
        sql.add("select count(*) as MK_num_ from %s", "OrdH");
        // count(*) always yields exactly one row, so even a count of 0 is served from the cache on
        // later calls. The range runs from the start of the first day to the end of the last day
        // of the current month.
        sql.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.toMonthBof().toDayStart(), now.toMonthEof().toDayEnd())
                .eq("ToMK_", 1)
                .eq("Status_", 1)
                .build();
        sql.openReadonly();
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    @Description("已完成订单(本月)")
    public DataSet getFinishMK(IHandle handle, DataRow headIn) {
        String prefix = String.join(".", "getFinishMK", handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(getClass(), prefix, 10);

        var dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setState(1);
            }
        }
        var now = new Datetime();
        var sql = new MysqlQuery(handle);
        sql.add("select b.* from %s b", "OrdB");
        sql.add("inner join %s h on h.CorpNo_ = b.CorpNo_ and h.TBNo_ = b.TBNo_ ", "OrdH");
        sql.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.toMonthBof().toDayStart(), now.toMonthEof().toDayEnd())
                .eq("h.Status_", 1)
                .eq("b.Status_", 1)
                .build();
        sql.add("group by b.TBNo_");
        // Only lines with Status_ 1 reach the grouping. An order is counted as finished only when
        // every such line has MKFinish_ above 0: for example, 3 lines with 2 finished gives 2 = 3,
        // which is false, so the order is left out.
        sql.add("having sum( case when b.MKFinish_ > 0 then 1 else 0 end )= count( b.UID_ )");
        sql.openReadonly();
        // The grouped rows are not kept; only their number is stored, as a single finish_MK row,
        // and that row is what gets cached.
        dataSet.append().setValue("finish_MK", sql.size());

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, dataSet.json());
        }
        return dataSet.setState(1);
    }

    @Description("未完成订单(半年)")
    public DataSet notFinishMK(IHandle handle, DataRow headIn) {
        String prefix = String.join(".", "notFinishMK", handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(getClass(), prefix, 10);

        var dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setState(1);
            }
        }
        var now = new Datetime();
        var sql = new MysqlQuery(handle);
        sql.add("select b.UID_ from %s b", "OrdB");
        sql.add("inner join %s h on h.CorpNo_ = b.CorpNo_ and h.TBNo_ = b.TBNo_", "OrdH");
        // The window starts at the beginning of the month five months back and ends at the end of
        // this month, six calendar months in all.
        sql.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.toMonthBof().toDayStart().inc(Datetime.DateType.Month, -5), now.toMonthEof().toDayEnd())
                .eq("h.Status_", 1)
                .build();
        sql.add("group by b.TBNo_");
        // The strict < keeps orders with at least one line whose MKFinish_ is not above 0: for
        // example, 1 of 4 lines finished gives 1 < 4, so the order counts.
        sql.add("having sum( case when b.MKFinish_ > 0 then 1 else 0 end )< count( b.UID_ )");
        sql.openReadonly();
        dataSet.append().setValue("not_finish_MK", sql.size());

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, dataSet.json());
        }
        return dataSet.setState(1);
    }

    @Description("待派工订单(半年) ")
    public DataSet waitMK(IHandle handle, DataRow headIn) {
        String prefix = String.join(".", "waitMK", handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(getClass(), prefix, 10);

        var dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setState(1);
            }
        }
        var now = new Datetime();
        var sql = new MysqlQuery(handle);
        sql.add("select count(*) as toWK_num_ from %s", "OrdH");
        // Counts headers in the same six-month window that are marked ToMK_ 1 but still have ToWK_
        // 0.
        sql.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.toMonthBof().toDayStart().inc(Datetime.DateType.Month, -5), now.toMonthEof().toDayEnd())
                .eq("ToMK_", 1)
                .eq("ToWK_", 0)
                .eq("Status_", 1)
                .build();
        sql.openReadonly();

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    @Description("工厂员工数")
    public DataSet employeesNum(IHandle handle, DataRow headIn) {
        String prefix = String.join(".", "employeesNum", handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(getClass(), prefix, 10);

        var dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setState(1);
            }
        }
        var sql = new MysqlQuery(handle);
        sql.add("select count(*) as member_ from %s", "p_hr");
        // There is no date filter here: the count covers all p_hr rows of the corporation with
        // WorkStatus_ 1.
        sql.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("WorkStatus_", 1)
                .build();
        sql.openReadonly();

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    @Description("客户订单量(前5)")
    public DataSet countMK(IHandle handle, DataRow headIn) {
        String prefix = String.join(".", "countMK", handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(getClass(), prefix, 10);

        var dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setState(1);
            }
        }
        var now = new Datetime();
        var sql = new MysqlQuery(handle);
        sql.add("select CusCode_, count(*) as num_ from %s", "OrdH");
        sql.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.toMonthBof().toDayStart().inc(Datetime.DateType.Month, -5), now.toMonthEof().toDayEnd())
                .eq("TB_", TBType.OD.name())
                .eq("ToMK_", 1)
                .eq("Status_", 1)
                .build();
        // Grouping by customer, ordering by count descending and setMaximum(5) together keep the
        // five customers with the most orders.
        sql.add("group by cuscode_");
        sql.add("order by num_ desc");
        sql.setMaximum(5);
        sql.openReadonly();
        // Customer names come from a batch cache of CusInfoEntity, looked up per customer code in
        // the loop with the short-name getter.
        BatchCache<CusInfoEntity> cusInfo = EntityQuery.findBatch(handle, CusInfoEntity.class);
        for (sql.first(); sql.fetch(); ) {
            var name = cusInfo.getOrDefault(CusInfoEntity::getShortName_, sql.getString("CusCode_"));
            // Output rows are renamed to name and num, so these are the fields consumers read, not
            // the query's columns.
            dataSet.append()
                    .setValue("name", name)
                    .setValue("num", sql.getInt("num_"));
        }

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, dataSet.json());
        }
        return dataSet.setState(1);
    }

    @Description("统计近半年每月的完工入库数量")
    public DataSet countADPerMonth(IHandle handle, DataRow headIn) {
        String prefix = String.join(".", "countADPerMonth", handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(getClass(), prefix, 10);

        var dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setOk();
            }
        }
        var now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // The doubled percent signs come through the %s substitution as single ones, so MySQL gets
        // the '%Y%m' format and each group is labelled with six-digit year-month text.
        ds.add("select date_format(h.TBDate_,'%%Y%%m') as name_,sum(ifnull(b.Num_,0)) as value_ from %s h", "TranC2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        // The range runs from the first of the month five months back to the end of the current
        // month, matching the six labels filled in below.
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("h.TB_", TBType.AD.name())
                .eq("h.Status_", 1)
                .eq("h.Final_", 1).build();
        ds.add("group by name_");
        ds.openReadonly();
        // Fills gaps so all six months appear: for i = 5 down to 0, it looks up that month's label
        // and appends a zero row when locate finds none. For example, receipts in only two months
        // add four zero rows. locate matches only when getYearMonth gives the same text as the SQL
        // label.
        for (int i = 5; i >= 0; i--) {
            var time = now.inc(Datetime.DateType.Month, -i);
            if (!ds.locate("name_", time.getYearMonth())) {
                ds.append().setValue("name_", time.getYearMonth()).setValue("value_", 0);
            }
        }
        // Appended rows land at the end, so sorting by the label puts the months back in ascending
        // order.
        ds.setSort("name_");

        try (Jedis redis = JedisFactory.getJedis()) {
            // The cached JSON already includes the zero-filled months, so a hit returns all six
            // rows without running the query again.
            redis.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }
        return ds.setOk();
    }

}
