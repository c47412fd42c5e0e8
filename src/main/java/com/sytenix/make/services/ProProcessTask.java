package com.sytenix.make.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import site.diteng.common.admin.other.TBType;

/**
 * Reads the progress of a group of order lines for the process report: the picking dates, the
 * confirmed output per process, and the scrap and rework quantities per line. The group comes as
 * an SQL condition on alias b (order number OrdNo_ and line OrdIt_), built by the caller.
 */
public class ProProcessTask implements Callable<ProProcessTask.ProProcessData> {
    private final IHandle handle;
    private final String sql;

    public ProProcessTask(IHandle handle, String sql) {
        this.handle = handle;
        this.sql = sql;
    }

    /**
     * baList: OrdNo_, OrdIt_, TBDate_ of the confirmed requisitions; srcapNum and reworkNum keyed
     * "OrdNo;OrdIt"; proDay: OrdNo_, OrdIt_, ProcCode_, Num_ (output), Name_ and It_ of the process.
     */
    public record ProProcessData(DataSet baList, Map<String, Double> srcapNum, Map<String, Double> reworkNum,
            DataSet proDay) {
    }

    @Override
    public ProProcessData call() throws Exception {
        MysqlQuery baList = new MysqlQuery(handle);
        baList.add("select b.OrdNo_,b.OrdIt_,h.TBDate_ from %s b", "TranC2B");
        baList.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2H");
        baList.addWhere()
                .eq("b.CorpNo_", handle.getCorpNo())
                .eq("h.TB_", TBType.BA.name())
                .eq("h.Final_", true)
                .add("(" + sql + ")")
                .build();
        baList.add("order by h.TBDate_");
        baList.setMaximum(-1);
        baList.openReadonly();

        MysqlQuery nums = new MysqlQuery(handle);
        nums.add("select b.OrdNo_,b.OrdIt_,sum(b.SrcapNum_) as SrcapNum_,sum(b.ReworkNum_) as ReworkNum_ from %s b",
                "ProDayB");
        nums.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.Final_", true).add("(" + sql + ")").build();
        nums.add("group by b.OrdNo_,b.OrdIt_");
        nums.setMaximum(-1);
        nums.openReadonly();
        Map<String, Double> srcapNum = new HashMap<>();
        Map<String, Double> reworkNum = new HashMap<>();
        while (nums.fetch()) {
            String key = nums.getString("OrdNo_") + ";" + nums.getInt("OrdIt_");
            srcapNum.put(key, nums.getDouble("SrcapNum_"));
            reworkNum.put(key, nums.getDouble("ReworkNum_"));
        }

        MysqlQuery proDay = new MysqlQuery(handle);
        proDay.add("select b.OrdNo_,b.OrdIt_,b.ProcCode_,sum(b.OutNum_) as Num_,bp.Name_,bp.It_ from %s b", "ProDayB");
        proDay.add("left join %s bp on b.CorpNo_=bp.CorpNo_ and b.ProcCode_=bp.Code_", "BOMProcess");
        proDay.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.Final_", true).add("(" + sql + ")").build();
        proDay.add("group by b.OrdNo_,b.OrdIt_,b.ProcCode_,bp.Name_,bp.It_");
        proDay.setMaximum(-1);
        proDay.openReadonly();

        return new ProProcessData(baList, srcapNum, reworkNum, proDay);
    }
}
