package com.sytenix.make.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells whether an order line still has work reports in progress, which keeps it from being
 * closed, and reports the lines so kept back.
 */
public class ProDayFinishCheck extends Handle {
    // 订单-序 -> 未完成的报工单号
    private final Map<String, List<String>> checkMap = new LinkedHashMap<>();

    public ProDayFinishCheck(IHandle handle) {
        super(handle);
    }

    /** True when a draft (0) or signing (2) work report still names order line ordNo-ordIt. */
    public boolean check(String ordNo, int ordIt) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select distinct b.TBNo_ from %s b", "ProDayB");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        query.addWhere()
                .eq("b.CorpNo_", getCorpNo())
                .eq("b.OrdNo_", ordNo)
                .eq("b.OrdIt_", ordIt)
                .in("h.Status_", new Object[] { 0, 2 })
                .build();
        query.openReadonly();
        if (query.eof())
            return false;
        checkMap.put(ordNo + "-" + ordIt, query.records().stream().map(row -> row.getString("TBNo_")).toList());
        return true;
    }

    /** Lists the lines check kept back (OrdNo_, OPNo_) in dataOut, with a message naming them. */
    public void outCheckMap(DataSet dataOut) {
        if (checkMap.isEmpty())
            return;
        StringBuilder sb = new StringBuilder();
        for (var item : checkMap.entrySet()) {
            String opNos = String.join(",", item.getValue());
            dataOut.append().setValue("OrdNo_", item.getKey()).setValue("OPNo_", opNos);
            sb.append(String.format(Lang.as("订单 %s 尚有未生效的报工单 %s，不允许结案；"), item.getKey(), opNos));
        }
        dataOut.setMessage(sb.toString());
    }
}
