/*
 * Looks up one column of the newest final daily process row for an order line and caches the
 * answer in a Redis hash per corporation. The hash field is built from process, order number,
 * order item and column name. On a miss it queries ProDayB joined to ProDayH, newest TBDate_
 * first, and stores the value, or an empty string when no row exists. flush drops the whole hash
 * for the caller's corporation.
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

//获取订单对应日志的数据缓存
@Component
public class ProcDayWithOrder implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(ProcDayWithOrder.class, 10);

    public String getField(IHandle handle, String procCode, String ordNo, int ordIt, String field) {
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        var f = String.join("-", procCode, ordNo, String.valueOf(ordIt), field);
        try (var redis = JedisFactory.getJedis()) {
            // A cached empty string is non-null and counts as a hit, so order lines with no daily
            // row are not queried again until the hash expires or is flushed.
            String result = redis.hget(key, f);
            if (result != null)
                return result;
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pb.%s from %s pb", field, "ProDayB");
        query.add("inner join %s ph on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "ProDayH");
        query.add("where pb.CorpNo_='%s'", handle.getCorpNo());
        query.add("and pb.OrdNo_='%s'", ordNo);
        query.add("and pb.OrdIt_='%s'", ordIt);
        // An empty procCode drops the process filter, so the newest row of any process is used.
        if (!Utils.isEmpty(procCode)) {
            query.add("and pb.ProcCode_='%s'", procCode);
        }
        query.add("and pb.Final_=1");
        query.add("order by ph.TBDate_ desc");
        query.setMaximum(1);
        query.open();

        String value = query.eof() ? "" : query.getString(field);
        try (var redis = JedisFactory.getJedis()) {
            redis.hset(key, f, value);
            redis.expire(key, RedisRecord.TIMEOUT);
        }
        return value;
    }

    @Override
    public void flush(IHandle handle) {
        try (var redis = JedisFactory.getJedis()) {
            redis.del(String.format("%s.%s", CACHE_KEY, handle.getCorpNo()));
        }
    }
}
