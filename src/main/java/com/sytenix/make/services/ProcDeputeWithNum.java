/*
 * Finds the outsourced unit price for a department, process, part and quantity and caches it in a
 * Redis hash per corporation. On a cache miss for one particular corporation number, it first
 * tries OriUP_ from the newest final daily process row. Otherwise, or when that finds nothing, it
 * uses the newest final ProcDepute quotation, and 0 when no quotation matches. flush removes the
 * caller's corporation hash.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;

//获取委外件金额的数据缓存
@Component
public class ProcDeputeWithNum implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(ProcDeputeWithNum.class, 10);

    public double getProcDeputeUP1(IHandle handle, String deptCode, String procCode, String partCode, double num, double defUP) {
        // An empty process code returns the caller's default without touching the cache or the
        // database.
        if ("".equals(procCode)) {
            return defUP;
        }

        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        String field = String.join("-",deptCode, procCode, partCode, String.valueOf(num));

        try (var redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            // A stored "0.0" is not empty, so a price of 0 cached after an earlier miss is also
            // served from the cache.
            if (!Utils.isEmpty(result)) {
                return Double.valueOf(result);
            }

        }
        double result = 0;
        if ("164003".equals(handle.getCorpNo())) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select b.OriUP_ from %s b", "ProDayB");
            query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ProDayH");
            query.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.ProcCode_='%s'", handle.getCorpNo(), partCode, procCode);
            query.add("and b.Final_=1 and h.DeptCode_='%s'", deptCode);
            query.add("order by h.TBDate_ desc");
            query.setMaximum(1);
            query.openReadonly();

            // When this branch finds no row nothing is cached here; the quotation lookup below
            // caches its own result under the same field.
            if (!query.eof()) {
                double oriUP = query.getDouble("OriUP_");
                try (var redis = JedisFactory.getJedis()) {
                    redis.hset(key, field, String.valueOf(oriUP));
                    redis.expire(key, RedisRecord.TIMEOUT);
                }
                return oriUP;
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
        // Quantity tiers apply only for a positive quantity with SupplyQuotationGrade on: quantity
        // 150 with tiers 1–100 and 101–500 picks the second tier's price.
        if (num > 0 && SupplyQuotationGrade.isOn(handle)) {
            buildQuery.byParam(String.format("%f between MinNum_ and MaxNum_", num));
        }
        // Among several matching quotations, the newest document date wins, then the newest
        // update.
        buildQuery.setOrderText("order by h.TBDate_ desc,h.UpdateDate_ desc");
        MysqlQuery query = buildQuery.openReadonly();

        if (!query.eof()) {
            result = query.getDouble("OriUP_");
        }

        try (var redis = JedisFactory.getJedis()) {
            redis.hset(key, field, String.valueOf(result));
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
