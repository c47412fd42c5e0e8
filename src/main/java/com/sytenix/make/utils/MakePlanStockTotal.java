/*
 * Simulates part stock day by day so that scheduled make steps can draw on stock and on incoming
 * supply, and records which purchase or make order lines are drawn on. The constructor loads
 * today's snapshot for each part with nonzero stock. diffStock is called per schedule line. It
 * fills any missing days forward through loadOnlineDateStock and addLastData, takes the need from
 * the part's local stock, shipments, purchases and make output, and returns the shortage against
 * end stock. purList collects the draws, and save replaces the stored delivery rows with them.
 */
package com.sytenix.make.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;

import com.sytenix.make.entity.MakePurDelivery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.pdm.entity.PartstockEntity;

public class MakePlanStockTotal extends Handle {

    /**
     * Keyed by date string, then part code. A day filled by addLastData reuses the previous day's
     * inner map and part objects, so a change to a part shows under each of those dates.
     */
    private Map<String, Map<String, PartStockData>> dateStock = new LinkedHashMap<>();
    /**
     * Stays null until diffStock first meets a need larger than local stock.
     */
    private List<MakePurDelivery> purList;

    public MakePlanStockTotal(IHandle handle) {
        this.setSession(handle.getSession());
        // Queries run here, so building the object reads stock, purchase, make and shipment data
        // at once.
        loadStock();
    }

    private void loadStock() {
        // 新加载当前库存数
        FastDate date = new FastDate();
        var entityMany = EntityMany.open(this, PartstockEntity.class, where -> {
            where.neq("Stock_", 0);
        });
        var map = new HashMap<String, PartStockData>();
        entityMany.forEach(entity -> {
            var psData = new PartStockData();
            psData.setLocalStock(entity.getStock_());
            // true loads every open record dated up to today, not only today's.
            List<PurData> purData = loadPurNum(date, entity.getCode_(), true);
            psData.setPurData(purData);
            double purNum = purData.stream().mapToDouble(PurData::getPurNum).sum();

            List<MakeData> mkData = loadMakeNum(date, entity.getCode_(), true);
            psData.setMakeData(mkData);
            double mkNum = mkData.stream().mapToDouble(MakeData::getMakeNum).sum();

            List<OrdData> ordData = loadOrdNum(date, entity.getCode_(), true);
            psData.setOrdData(ordData);
            double ordNum = ordData.stream().mapToDouble(OrdData::getOrdNum).sum();
            // 计算期末结存
            psData.setEndStock(entity.getStock_() + purNum + mkNum - ordNum);
            map.put(entity.getCode_(), psData);
        });
        dateStock.put(date.getDate(), map);
    }

    /**
     * Returns how much of needNum the part's projected end stock can't cover; 0 means covered.
     */
    public double diffStock(String deptCode, String procCode, FastDate onlineDate, String partCode, double needNum) {
        // 依当前上线日期取当日库存信息
        var psData = dateStock.get(onlineDate.getDate());
        if (psData == null) {
            psData = loadOnlineDateStock(onlineDate, partCode);
            // A date before today has no snapshot, so nothing is drawn and 0 is returned.
            if (psData == null) {
                return 0;
            }
        }
        // 指定料号取期初库存
        var stockData = psData.get(partCode);
        if (stockData == null) {
            // 若无期初资料则重新获取
            stockData = addLastData(onlineDate, onlineDate, partCode);
        }
        // 依当前排程日期动态取采购、生产、出货等信息
        double localStock = stockData.getLocalStock();
        double num = needNum;
        // 若当前库储不足以应付本排程所需时，自动推算前面采购质检日程等资料
        if (localStock < num) {

            if (purList == null) {
                purList = new ArrayList<>();
            }
            // 本排程涉及到组装订单及生产订距库存数
            List<OrdData> ordData = stockData.getOrdData();
            // Every open shipment quantity is added to the need and zeroed, so it is counted only
            // once. Example: need 10, local 4, shipments 6 gives 16, then 12 after local stock is
            // taken off.
            for (OrdData data : ordData) {
                num += data.getOrdNum();
                data.setOrdNum(0);
            }
            num -= localStock;

            // 其次采购数
            List<PurData> purData = stockData.getPurData();
            for (PurData data : purData) {
                // An exact zero test works because the partial-draw branch sets num to exactly 0.
                if (num == 0) {
                    break;
                }
                if (data.getPurNum() == 0) {
                    continue;
                }
                var purDe = new MakePurDelivery();
                purDe.setOnline_date_(onlineDate);
                purDe.setDept_code_(deptCode);
                purDe.setProc_code_(procCode);
                purDe.setObj_no_(data.getTbNo());
                purDe.setObj_it_(data.getIt());
                if (data.getPurNum() < num) {
                    purDe.setNeed_num_(data.getPurNum());
                    num -= data.getPurNum();
                    data.setPurNum(0);
                } else {
                    purDe.setNeed_num_(num);
                    data.setPurNum(data.getPurNum() - num);
                    num = 0;
                }
                purList.add(purDe);
            }
            // 最后采购数用完时用生产数扣减
            if (num > 0) {
                List<MakeData> makeData = stockData.getMakeData();
                for (MakeData data : makeData) {
                    if (num == 0) {
                        break;
                    }
                    if (data.getMakeNum() == 0) {
                        continue;
                    }
                    var purDe = new MakePurDelivery();
                    purDe.setOnline_date_(onlineDate);
                    purDe.setDept_code_(deptCode);
                    purDe.setProc_code_(procCode);
                    purDe.setObj_no_(data.getTbNo());
                    purDe.setObj_it_(data.getIt());
                    if (data.getMakeNum() < num) {
                        purDe.setNeed_num_(data.getMakeNum());
                        num -= data.getMakeNum();
                        data.setMakeNum(0);
                    } else {
                        purDe.setNeed_num_(num);
                        data.setMakeNum(data.getMakeNum() - num);
                        num = 0;
                    }
                    purList.add(purDe);
                }
            }
        }
        // 本地库存扣除本排程用量，后续排程只能使用剩余库存
        stockData.setLocalStock(Math.max(localStock - needNum, 0));
        // 判断期末结存数是否足够，不足要提示
        double endStock = stockData.getEndStock();
        // Example: end stock 60, need 70 gives a shortage of 10, and -10 is stored as the new end
        // stock, so later lines see the deficit.
        double oweNum = endStock - needNum;
        double result = oweNum < 0 ? -oweNum : 0;
        // 重新计算期末结存
        stockData.setEndStock(oweNum);
        // 当日库存
        psData.put(partCode, stockData);
        dateStock.put(onlineDate.getDate(), psData);
        return result;
    }

    public void save() {
        var entityMany = EntityMany.open(this, MakePurDelivery.class);
        // Every row the unfiltered open loads is deleted even when there is nothing new to insert.
        entityMany.deleteAll();
        if (purList == null || purList.isEmpty()) {
            return;
        }
        entityMany.insert(purList);
    }

    /**
     * Fills each missing day from today to the online date, one day at a time, from the previous
     * day. Example: today the 1st, online the 4th fills the 2nd, 3rd and 4th. Only the given part
     * is loaded for those days.
     */
    private Map<String, PartStockData> loadOnlineDateStock(FastDate onlineDate, String partCode) {
        // 补齐上次到当前上线日期的所有库存数
        FastDate date = new FastDate();
        while (date.compareTo(onlineDate) < 0) {
            date = date.inc(Datetime.DateType.Day, 1).toFastDate();
            Map<String, PartStockData> psData = dateStock.get(date.getDate());
            if (psData == null) {
                FastDate lastDay = date.inc(Datetime.DateType.Day, -1).toFastDate();
                // The dates differ here, so only records dated exactly that day are added for a
                // part already loaded.
                addLastData(lastDay, date, partCode);
            }
        }
        // Null when the online date is not after today.
        return dateStock.get(onlineDate.getDate());
    }

    /**
     * Needs lastDay already in dateStock, otherwise the lookup below throws NullPointerException.
     * Callers always meet this by filling days in order from today.
     */
    private PartStockData addLastData(FastDate lastDay, FastDate date, String partCode) {
        // The same day on both sides means a cumulative load of all records up to the date.
        // Otherwise only that day's records are loaded, unless the part is not seen before.
        boolean containLast = lastDay.compareTo(date) == 0;
        // 上次的结存为本次的期初库存
        var psData = dateStock.get(lastDay.getDate());
        // The previous day's part object is carried forward and changed in place.
        PartStockData lastData = psData.get(partCode);
        if (lastData == null) {
            // A part not seen before starts with zero local stock and zero end stock, and loads
            // all records up to the date.
            lastData = new PartStockData();
            containLast = true;
        }
        // 若当日有新增的采购
        List<PurData> purData = loadPurNum(date, partCode, containLast);
        // New records are appended, so lists keep the undrawn remainder of earlier days as well.
        lastData.getPurData().addAll(purData);
        double purNum = purData.stream().mapToDouble(PurData::getPurNum).sum();

        // 若当日有新增的生产
        List<MakeData> mkData = loadMakeNum(date, partCode, containLast);
        lastData.getMakeData().addAll(mkData);
        double mkNum = mkData.stream().mapToDouble(MakeData::getMakeNum).sum();

        // 若当日有出货需求
        List<OrdData> ordData = loadOrdNum(date, partCode, containLast);
        lastData.getOrdData().addAll(ordData);
        double ordNum = ordData.stream().mapToDouble(OrdData::getOrdNum).sum();
        // 计算期末结存：期初本地库存 + 当天采购 + 当天生产 - 当日出货
        lastData.setEndStock(lastData.getEndStock() + purNum + mkNum - ordNum);
        // 暂存当天的库存数
        psData.put(partCode, lastData);
        this.dateStock.put(date.getDate(), psData);
        return lastData;
    }

    /**
     * Open purchase quantity is ordered minus received, for unfinished final DA lines. The date
     * filter is up to the date when cumulative, or that day only.
     */
    private List<PurData> loadPurNum(FastDate date, String partCode, boolean containLast) {
        List<PurData> purDatas = new ArrayList<>();
        // 若当日有新增的采购
        var dsDA = new MysqlQuery(this);
        dsDA.add("select h.TBNo_,b.It_,(b.Num_-b.InNum_) as Num_ from %s b", "PurB");
        dsDA.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        SqlWhere where = dsDA.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", partCode);
        if (containLast) {
            where.lte("h.ReceiveDate_", date);
        } else {
            where.eq("h.ReceiveDate_", date);
        }
        where.eq("h.TB_", TBType.DA.name())
                .eq("b.Finish_", 0)
                .eq("b.Final_", true)
                .build();
        // Ordered by receive date so that diffStock draws the earliest receipts first.
        dsDA.add("order by h.ReceiveDate_");
        dsDA.open();
        while (dsDA.fetch()) {
            PurData data = new PurData();
            data.setTbNo(dsDA.getString("TBNo_"));
            data.setIt(dsDA.getInt("It_"));
            data.setPurNum(dsDA.getDouble("Num_"));
            purDatas.add(data);
        }
        return purDatas;
    }

    /**
     * Open make quantity is planned minus received, for final MK lines not marked finished,
     * filtered by make date the same way.
     */
    private List<MakeData> loadMakeNum(FastDate date, String partCode, boolean containLast) {
        List<MakeData> makeDatas = new ArrayList<>();
        // 若当日有新增生产
        var dsMK = new MysqlQuery(this);
        dsMK.add("select b.It_,h.TBNo_,(b.MakeNum_-b.InNum_) as Num_ from %s b", "OrdB");
        dsMK.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        SqlWhere where = dsMK.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", partCode);
        if (containLast) {
            where.lte("h.MakeDate_", date);
        } else {
            where.eq("h.MakeDate_", date);
        }
        where.eq("h.TB_", TBType.MK.name()).eq("b.MKFinish_", 0)
                .eq("b.Final_", true)
                .build();
        dsMK.add("order by h.MakeDate_");
        dsMK.open();
        while (dsMK.fetch()) {
            MakeData data = new MakeData();
            data.setTbNo(dsMK.getString("TBNo_"));
            data.setIt(dsMK.getInt("It_"));
            data.setMakeNum(dsMK.getDouble("Num_"));
            makeDatas.add(data);
        }
        return makeDatas;
    }

    /**
     * Open shipment quantity is ordered minus shipped, for unfinished final OD lines, filtered by
     * ship date the same way.
     */
    private List<OrdData> loadOrdNum(FastDate date, String partCode, boolean containLast) {
        List<OrdData> ordDatas = new ArrayList<>();
        // 若当日存在出货需求，则依当日欠数扣减出货
        var dsOD = new MysqlQuery(this);
        dsOD.add("select b.It_,h.TBNo_,(b.Num_-b.OutNum_) as Num_ from %s b", "OrdB");
        dsOD.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        SqlWhere where = dsOD.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", partCode);
        if (containLast) {
            where.lte("h.OutDate_", date);
        } else {
            where.eq("h.OutDate_", date);
        }
        where.eq("h.TB_", TBType.OD.name()).eq("b.Finish_", 0)
                .eq("b.Final_", true)
                .build();
        dsOD.add("order by h.OutDate_");
        dsOD.open();
        while (dsOD.fetch()) {
            OrdData data = new OrdData();
            data.setTbNo(dsOD.getString("TBNo_"));
            data.setIt(dsOD.getInt("It_"));
            data.setOrdNum(dsOD.getDouble("Num_"));
            ordDatas.add(data);
        }
        return ordDatas;
    }

    /**
     * One part's state for a day. The list getters create empty lists on demand, so addLastData
     * can append to a new instance.
     */
    public static class PartStockData {
        private double localStock;// 本地库存
        private List<PurData> purData;// 采购数
        private List<MakeData> makeData;// 生产数
        private List<OrdData> ordData;// 出货数
        private double endStock;// 期末结存

        public double getLocalStock() {
            return localStock;
        }

        public void setLocalStock(double localStock) {
            this.localStock = localStock;
        }

        public List<PurData> getPurData() {
            if (purData == null) {
                purData = new ArrayList<>();
            }
            return purData;
        }

        public void setPurData(List<PurData> purData) {
            this.purData = purData;
        }

        public List<MakeData> getMakeData() {
            if (makeData == null) {
                makeData = new ArrayList<>();
            }
            return makeData;
        }

        public void setMakeData(List<MakeData> makeData) {
            this.makeData = makeData;
        }

        public List<OrdData> getOrdData() {
            if (ordData == null) {
                ordData = new ArrayList<>();
            }
            return ordData;
        }

        public void setOrdData(List<OrdData> ordData) {
            this.ordData = ordData;
        }

        public double getEndStock() {
            return endStock;
        }

        public void setEndStock(double endStock) {
            this.endStock = endStock;
        }
    }

    /**
     * One purchase line with its remaining quantity, lowered in place as diffStock draws on it.
     */
    public static class PurData {
        private String tbNo;
        private int it;
        private double purNum;

        public String getTbNo() {
            return tbNo;
        }

        public void setTbNo(String tbNo) {
            this.tbNo = tbNo;
        }

        public int getIt() {
            return it;
        }

        public void setIt(int it) {
            this.it = it;
        }

        public double getPurNum() {
            return purNum;
        }

        public void setPurNum(double purNum) {
            this.purNum = purNum;
        }
    }

    /**
     * One make line with its remaining output, lowered in place as diffStock draws on it.
     */
    public static class MakeData {
        private String tbNo;
        private int it;
        private double makeNum;

        public String getTbNo() {
            return tbNo;
        }

        public void setTbNo(String tbNo) {
            this.tbNo = tbNo;
        }

        public int getIt() {
            return it;
        }

        public void setIt(int it) {
            this.it = it;
        }

        public double getMakeNum() {
            return makeNum;
        }

        public void setMakeNum(double makeNum) {
            this.makeNum = makeNum;
        }
    }

    /**
     * One shipment line with its open quantity, zeroed once diffStock has counted it.
     */
    public static class OrdData {
        private String tbNo;
        private int it;
        private double ordNum;

        public String getTbNo() {
            return tbNo;
        }

        public void setTbNo(String tbNo) {
            this.tbNo = tbNo;
        }

        public int getIt() {
            return it;
        }

        public void setIt(int it) {
            this.it = it;
        }

        public double getOrdNum() {
            return ordNum;
        }

        public void setOrdNum(double ordNum) {
            this.ordNum = ordNum;
        }
    }

}
