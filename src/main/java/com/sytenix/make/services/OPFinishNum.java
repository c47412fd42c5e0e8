/*
 * Caches sums of work-report quantities per order line and process in one Redis hash per
 * corporation, and falls back to MySQL on a miss. The public getters build a hash field from their
 * arguments and pass it to getValue, which reads that field, queries ProDayB joined to ProDayH
 * when it is absent, and stores the result. flush drops the corporation's whole hash, so later
 * reads compute again.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

//获取订单工序完成数量的数据缓存
@Component
public class OPFinishNum implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(OPFinishNum.class, 10);

    /**
     * Output (OutNum_) of the confirmed work reports of the order line and process.
     */
    public double getOPFinishNum(IHandle handle, String ordNo, int ordIt, String procCode) {
        return getOPFinishNum(handle, ordNo, ordIt, procCode, false);
    }

    /**
     * With noWorkPlan set, only report lines written without a work plan count; the callers add
     * them to what the work plans reported themselves.
     */
    public double getOPFinishNum(IHandle handle, String ordNo, int ordIt, String procCode, boolean noWorkPlan) {
        String field = String.join("-", "finish", ordNo, String.valueOf(ordIt), procCode, String.valueOf(noWorkPlan));
        return getValue(handle, field, "OutNum_", ordNo, ordIt, procCode, true, noWorkPlan);
    }

    /**
     * Quantity (Num_) of all work reports of the order line and process that are not void.
     */
    public double getOPNum(IHandle handle, String ordNo, int ordIt, String procCode) {
        String field = String.join("-", "num", ordNo, String.valueOf(ordIt), procCode);
        return getValue(handle, field, "Num_", ordNo, ordIt, procCode, false, false);
    }

    private double getValue(IHandle handle, String field, String numField, String ordNo, int ordIt, String procCode,
            boolean onlyFinal, boolean noWorkPlan) {
        // One hash per corporation, so a flush for one corporation leaves the other corporations'
        // cached numbers alone.
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        try (var redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            // A zero result is stored as "0.0", which is not empty, so zeros are served from the
            // cache too.
            if (!Utils.isEmpty(result))
                return Double.parseDouble(result);
        }

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(b.%s) as Num from %s b", numField, "ProDayB");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        var where = query.addWhere()
                .eq("b.CorpNo_", handle.getCorpNo())
                .eq("b.OrdNo_", ordNo)
                .eq("b.OrdIt_", ordIt);
        // With an empty procCode no process filter applies, and the sum covers every process of
        // the line.
        if (!Utils.isEmpty(procCode))
            where.eq("b.ProcCode_", procCode);
        // Finish counts test the line's Final_ flag, while getOPNum tests the head's Status_ and
        // keeps any status above -1.
        if (onlyFinal)
            where.eq("b.Final_", true);
        else
            where.gt("h.Status_", -1);
        // Adds AND (WPNo_ = '' OR WPNo_ IS NULL) to the other conditions.
        if (noWorkPlan)
            where.AND().or().eq("b.WPNo_", "").isNull("b.WPNo_", true);
        where.build();
        query.openReadonly();
        double result = query.eof() ? 0 : query.getDouble("Num");

        try (var redis = JedisFactory.getJedis()) {
            redis.hset(key, field, String.valueOf(result));
            // Every write renews the expiry of the whole hash, not only of this field.
            redis.expire(key, RedisRecord.TIMEOUT);
        }
        return result;
    }

    @Override
    public void flush(IHandle handle) {
        try (var redis = JedisFactory.getJedis()) {
            redis.del(String.format("%s.%s", CACHE_KEY, handle.getCorpNo()));
        }
    }
}
