/*
 * Per-instance cache of finished quantities summed from WorkPiece, keyed by order number, line and
 * step. getFinishNum reads the database once per key. updateCache only adjusts the cached value in
 * memory.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.HashMap;
import java.util.Map;

// 按单号、单序、工序缓存完工数
public class WorkInfo {
    private IHandle handle;

    private final Map<String, Double> workMap = new HashMap<>();

    public WorkInfo(IHandle handle) {
        this.handle = handle;
    }

    public double getFinishNum(String makeNo, int makeIt, String stepCode) {
        // For example makeNo "MK001", makeIt 2 and stepCode "S01" give the key "MK001,2,S01".
        String key = String.format("%s,%s,%s", makeNo, makeIt, stepCode);
        if (!workMap.containsKey(key)) {
            MysqlQuery cdsOP = new MysqlQuery(handle);
            cdsOP.add("select sum(Num_) as Num from %s", "WorkPiece");
            cdsOP.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", makeNo)
                    .eq("It_", makeIt)
                    .eq("StepCode_", stepCode)
                    .build();
            cdsOP.openReadonly();
            // An empty result is cached as 0, so later calls for the key skip the query.
            workMap.put(key, cdsOP.eof() ? 0 : cdsOP.getDouble("Num"));
        }
        return workMap.get(key);
    }

    public void updateCache(String makeNo, int makeIt, String stepCode, double changeNum) {
        String key = String.format("%s,%s,%s", makeNo, makeIt, stepCode);
        // Call getFinishNum for the same key first; otherwise get returns null, and unboxing it
        // throws NullPointerException.
        workMap.put(key, workMap.get(key) + changeNum);
    }
}
