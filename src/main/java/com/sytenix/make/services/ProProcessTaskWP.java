/*
 * Builds, for a list of work plan numbers, the data a process-progress view needs and returns it
 * as one ProProcessDataWP. call first loads order dates from final BA documents and per-plan
 * quantity totals. It then reads the final daily process rows of those plans and stamps each with
 * a lot number from WorkPlan. Last, it subtracts the quantities already moved by final transfer
 * documents for the same process and order line. The work plan list set in the constructor is the
 * only shared state and feeds every query, and each call builds new result sets.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;

import com.sytenix.make.entity.TranTFBEntity;
import com.sytenix.make.entity.TranTFHEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.stock.entity.Tranc2bEntity;

public class ProProcessTaskWP implements Callable<ProProcessTaskWP.ProProcessDataWP> {
    private final IHandle handle;
    private List<String> wkNoList;

    public ProProcessTaskWP(IHandle handle, String sql) {
        this.handle = handle;
    }

    public ProProcessTaskWP(IHandle handle, List<String> wkNoList) {
        this.handle = handle;
        this.wkNoList = wkNoList;
    }

    @Override
    public ProProcessTaskWP.ProProcessDataWP call() throws Exception {
        DataSet query = new DataSet();
        Map<String, WKData> wkData = new HashMap<>();
        // With no work plans, the BA list stays an empty DataSet and the totals map stays empty
        // instead of being queried.
        if (!Utils.isEmpty(wkNoList)){
            query = this.getBADateList();
            wkData = this.getWKData();
        }

        MysqlQuery proDay = new MysqlQuery(handle);
        // Num_ starts as the row's OutNum_ and is reduced later by transferred quantities; the
        // left join keeps rows whose process has no enabled BOMProcess entry, with Name_ and It_
        // left null.
        proDay.add("select b.ProcCode_,b.CorpNo_,b.TBNo_,OrdNo_,OrdIt_,ProcCode_,OutNum_ as Num_,bp.Name_,b.WPNo_,");
        proDay.add("bp.It_ from %s b left join %s bp", "ProDayB", "BOMProcess");
        proDay.add("on b.CorpNo_=bp.CorpNo_ and b.ProcCode_=bp.Code_ and bp.Disable_=0");
        proDay.addWhere().eq("b.CorpNo_", handle.getCorpNo())
                .in("b.WPNo_", wkNoList)
                .eq("b.Final_", true)
                .build();
        proDay.setMaximum(-1);
        proDay.add("order by bp.It_");
        proDay.openReadonly();

        MysqlQuery dsWP = new MysqlQuery(handle);
        dsWP.add("select TBNo_,LotNo_ from %s b", "WorkPlan");
        dsWP.addWhere().eq("b.CorpNo_", handle.getCorpNo())
                .in("b.TBNo_", wkNoList)
                .build();
        dsWP.setMaximum(-1);
        dsWP.openReadonly();

            // With no matching WorkPlan rows there are no lot numbers to stamp, so the daily rows
            // are returned with Num_ equal to their OutNum_.
            if (dsWP.eof()) {
                return new ProProcessDataWP(query, wkData, proDay);
        }

        var entityMany = EntityMany.open(handle, TranTFBEntity.class, where -> {
            where.in("WPNo_", wkNoList).eq("Final_", true);
        });

        proDay.first();
        while (proDay.fetch()) {
            // LotNo_ is filled only when the plan is found; a plan whose LotNo_ reads as 0 uses
            // its own plan number, so plan WP01 with no lot gets LotNo_ WP01.
            if (dsWP.locate("TBNo_", proDay.getString("WPNo_"))) {
                if (dsWP.getInt("LotNo_") == 0) {
                    proDay.setValue("LotNo_", dsWP.getString("TBNo_"));
                } else {
                    proDay.setValue("LotNo_", dsWP.getString("LotNo_"));
                }
            }
        }

        // Without final transfers nothing is deducted and each Num_ stays equal to its OutNum_.
        if (entityMany.isEmpty()) {
            return new ProProcessDataWP(query, wkData, proDay);
        }

        var rwNos = entityMany.stream().distinct().map(item -> item.getTBNo_()).toList();
        // Transfer headers hold a comma-separated process list; splitting it and collecting into a
        // set gives each code once, so headers P01,P02 and P02 yield {P01, P02}.
        Set<String> allProc = EntityMany.open(handle, TranTFHEntity.class, where -> {
                    where.in("TBNo_", rwNos);
                })
                .stream()
                .flatMap(item -> Arrays.stream(item.getProcCode_().split(",")))
                .collect(Collectors.toSet());
        // 每个工序拼一段查询，用 union all 连接
        int i = 0;
        MysqlQuery dsRW = new MysqlQuery(handle);
        // Each process code gets its own select, tagged with the code as a literal column so rows
        // can be matched back to the daily rows; the header filter looks for the code inside the
        // list with LIKE.
        for (var procCode : allProc) {
            dsRW.add("select '%s' as ProcCode_,b.OutNum_,w.OrdNo_,w.OrdIt_", procCode);
            dsRW.add("from %s b", "transferb");
            dsRW.add("inner join %s w on w.CorpNo_=b.CorpNo_ and w.TBNo_=b.WPNo_", "WorkPlan");
            dsRW.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transferh");
            dsRW.addWhere().eq("b.CorpNo_", handle.getCorpNo())
                    .in("b.WPNo_", wkNoList)
                    .like("h.ProcCode_", procCode, SqlWhere.LinkOptionEnum.All)
                    .eq("b.Final_", true)
                    .build();
            // union all goes only between segments: with three codes it follows the first and the
            // second, and i tracks the position because a set has no index.
            if (i != allProc.size() - 1) {
                dsRW.add("union all");
            }
            i++;
        }

        dsRW.openReadonly();

        while (dsRW.fetch()) {

            // Only the first daily row with the same process, order number and order item is
            // reduced; a Num_ of 100 with transfers of 30 and 20 ends at 50.
            if (proDay.locate("ProcCode_;OrdNo_;OrdIt_",
                    dsRW.getString("ProcCode_"),
                    dsRW.getString("OrdNo_"),
                    dsRW.getString("OrdIt_"))) {
                proDay.setValue("Num_", proDay.getDouble("Num_") - dsRW.getDouble("OutNum_"));
            }
        }

        return new ProProcessDataWP(query, wkData, proDay);
    }

    //返回列表:订单号、订单序、单据日期
    private DataSet getBADateList() {
        // Limited to final BA-type headers whose detail rows point at the given work plans through
        // WKNo_.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.OrdNo_,b.OrdIt_,h.TBDate_ from %s b", "TranC2B");
        query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2H");
        query.addWhere().eq("b.CorpNo_", handle.getCorpNo())
                .in("b.WKNo_", wkNoList)
                .eq("h.TB_", TBType.BA.name())
                .eq("h.Final_", true)
                .build();
        query.openReadonly();
        return query;
    }


    /**
     * Sums scrap, rework and received output per work plan across its final daily rows, adding the
     * quantity of final AD documents for received rows of work type 2.
     */
    private Map<String, WKData> getWKData() {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select WPNo_,OrdNo_,OrdIt_,WPNo_,SrcapNum_,ReworkNum_,OutNum_,IsReceive_,h.WorkType_");
        query.add("from %s b", "ProDayB");
        query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ProDayH");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .in("b.WPNo_", wkNoList)
                .eq("b.Final_", true)
                .build();
        query.openReadonly();

        Map<String, WKData> wkData = new HashMap<>();

        query.forEach(item -> {
            var wpNo = item.getString("WPNo_");

            var srcapNum = item.getDouble("SrcapNum_");
            var reworkNum = item.getDouble("ReworkNum_");

            var outNum = item.getBoolean("IsReceive_") ? item.getDouble("OutNum_") : 0.0;

            var adNum = 0.0;

            // The AD lookup filters only by work plan, so every qualifying row of one plan gets
            // the same total.
            if (item.getInt("WorkType_") == 2 && item.getBoolean("IsReceive_")) {
                var adSet = EntityQuery.findMany(handle, Tranc2bEntity.class, filter -> {
                    filter.like("TBNo_", TBType.AD.name(), SqlWhere.LinkOptionEnum.Right)
                            .eq("WKNo_", item.getString("WPNo_"))
                            .eq("Final_", true);
                });
                if (adSet.size() > 0) {
                    for (var ad : adSet) {
                        adNum += ad.getNum_();
                    }
                }
            }

            // The merge updates the new value and returns it: scrap, rework and output are added,
            // but adNum takes the larger value because rows repeat the same AD total, so two rows
            // with 5 give 5, not 10, and a row with 0 keeps it.
            wkData.merge(wpNo, new WKData(srcapNum, reworkNum, adNum, outNum), (oldvalue, newvalue) -> {
                newvalue.setSrcapNum(oldvalue.getSrcapNum() + newvalue.getSrcapNum());
                newvalue.setReworkNum(oldvalue.getReworkNum() + newvalue.getReworkNum());
                newvalue.setAdNum(Math.max(oldvalue.getAdNum(), newvalue.getAdNum()));
                newvalue.setOutNum(oldvalue.getOutNum() + newvalue.getOutNum());

                return newvalue;
            });

            if (!item.getBoolean("IsReceive_")) {
                query.setValue("OutNum_", 0);
            }

        });
        return wkData;
    }

    /**
     * Mutable holder for one work plan's totals; the merge in getWKData updates it through the
     * setters.
     */
    public class WKData {
        private Double srcapNum;
        private Double reworkNum;
        private Double adNum;
        private Double outNum;

        public WKData(Double srcapNum, Double reworkNum, Double adNum, Double outNum) {
            this.reworkNum = reworkNum;
            this.srcapNum = srcapNum;
            this.adNum = adNum;
            this.outNum = outNum;
        }

        public Double getSrcapNum() {
            return srcapNum;
        }

        public void setSrcapNum(Double srcapNum) {
            this.srcapNum = srcapNum;
        }

        public Double getReworkNum() {
            return reworkNum;
        }

        public void setReworkNum(Double reworkNum) {
            this.reworkNum = reworkNum;
        }

        public Double getAdNum() {
            return adNum;
        }

        public void setAdNum(Double adNum) {
            this.adNum = adNum;
        }

        public Double getOutNum() {
            return outNum;
        }

        public void setOutNum(Double outNum) {
            this.outNum = outNum;
        }
    }

    /**
     * Bundles the BA order-date list, the per-plan totals and the adjusted daily process rows.
     */
    public record ProProcessDataWP(DataSet baList, Map<String, WKData> wkData, DataSet proDay) {
    }

}
