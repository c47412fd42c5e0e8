/*
 * Finds the outsourced unit price for a department, process, part and quantity as it stood on an
 * order line's reference date. It caches both the date and the price in one Redis hash per
 * corporation. getProcDeputeUP2 first resolves the date through getTBDate, then takes the newest
 * final ProcDepute quotation dated on or before it, returning 0 when none matches. Fields are
 * prefixed item and date so the two kinds share the hash, and flush removes both at once.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;

//获取委外件金额的数据缓存
@Component
public class ProcDeputeWithOrder implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(ProcDeputeWithOrder.class, 10);

    public double getProcDeputeUP2(IHandle handle, String deptCode, String procCode, String partCode, double num, String ordNo, int ordIt) throws DataValidateException {
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        String tbDate = this.getTBDate(handle, ordNo, ordIt);
        // The reference date is part of the field, so the same part and quantity cached for
        // different dates stay separate.
        String field = String.join("-","item", deptCode, procCode, partCode, String.valueOf(num), tbDate);

        try (var redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            if (!Utils.isEmpty(result)) {
                return Double.valueOf(result);
            }
        }

        BuildQuery buildQuery = new BuildQuery(handle);
        buildQuery.add("select OriUP_ from %s h", "ProcDeputeH");
        buildQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        buildQuery.byField("h.CorpNo_", handle.getCorpNo());
        buildQuery.byField("h.DeptCode_", deptCode);
        buildQuery.byField("h.ProcCode_", procCode);
        buildQuery.byField("h.Final_", true);
        buildQuery.byField("b.PartCode_", partCode);
        // Quotations dated after the reference date are excluded, so later price changes do not
        // alter the price for an older order.
        buildQuery.byParam(String.format("h.TBDate_ <= '%s' ", tbDate));
        if (num > 0 && SupplyQuotationGrade.isOn(handle)) {
            buildQuery.byParam(String.format("%f between MinNum_ and MaxNum_", num));
        }
        buildQuery.setOrderText("order by h.TBDate_ desc");
        MysqlQuery query = buildQuery.openReadonly();

        // 0 is cached like any price and, being the non-empty string "0.0", is returned from the
        // cache on later calls.
        double oriUP = query.eof() ? 0 : query.getDouble("OriUP_");

        try (var redis = JedisFactory.getJedis()) {
            redis.hset(key, field, String.valueOf(oriUP));
            redis.expire(key, RedisRecord.TIMEOUT);
        }
        return oriUP;
    }

    /**
     * Resolves the reference date of an order line: the work plan's AppDate_ when a plan exists
     * for that order number and item, otherwise the order header's TBDate_.
     */
    private String getTBDate(IHandle handle, String ordNo, int ordIt) throws DataValidateException {
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        String field = String.join("-","date", ordNo, String.valueOf(ordIt));
        try (var redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            if (!Utils.isEmpty(result)) {
                return result;
            }
        }
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select AppDate_ from %s ", "WorkPlan");
        cdsTmp.add("where CorpNo_='%s' and OrdNo_='%s' and OrdIt_='%s'",
                handle.getCorpNo(), ordNo, ordIt);
        cdsTmp.openReadonly();

        if (!cdsTmp.eof()) {
            // getFastDate(...).getDate() turns the plan date into the date string that is cached
            // and later compared with TBDate_.
            String appDate = cdsTmp.getFastDate("AppDate_").getDate();
            try (var redis = JedisFactory.getJedis()) {
                redis.hset(key, field, appDate);
                redis.expire(key, RedisRecord.TIMEOUT);
            }
            return appDate;
        }

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select TBDate_ from %s ", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s' ", handle.getCorpNo(), ordNo);
        ds.openReadonly();

        // An unknown order number throws DataValidateException and is not cached, so every call
        // for it queries again.
        if (ds.eof()) {
            throw new DataValidateException(String.format(Lang.as("订单单号 %s 不存在！"), ordNo));
        }

        String tbDate = ds.getString("TBDate_");

        try (var redis = JedisFactory.getJedis()) {
            redis.hset(key, field, tbDate);
            redis.expire(key, RedisRecord.TIMEOUT);
        }

        return tbDate;
    }

    @Override
    public void flush(IHandle handle) {
        try (var redis = JedisFactory.getJedis()) {
            redis.del(String.format("%s.%s", CACHE_KEY, handle.getCorpNo()));
        }
    }
}
