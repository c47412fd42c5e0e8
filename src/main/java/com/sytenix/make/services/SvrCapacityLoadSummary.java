/*
 * Computes each department's production load for the window from today through a requested cutoff
 * date, in two variants. search works from open sales-order lines, and searchWP works from
 * work-plan rows less their final reported output. Both variants look up BOM standard seconds per
 * unit through getStandardTime, trying the customer's BOM first and then the generic BOM. They
 * turn remaining quantity into hours and sum those hours per department. Each department's total
 * is then set against a capacity of 10 hours per person/machine per working day, where
 * getSundayNum removes Sundays from the day count.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.make.entity.Prodayb;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.ord.entity.OrdBodyEntity;

@Component
public class SvrCapacityLoadSummary implements IService {

    // 产能负荷统计（按订单截止日期）
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        // The cutoff is required; the start of the window is not an input but is always taken as
        // today.
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));

        FastDate tbDateFrom = new FastDate();
        FastDate tbDateTo = headIn.getFastDate("TBDate_To");

        // A cutoff equal to today passes, so the window always holds at least one calendar day.
        DataValidateException.stopRun(Lang.as("截止日期不允许小于当前日期！"), tbDateFrom.after(tbDateTo));

        MysqlQuery mq = new MysqlQuery(handle);
        // MakeNum_ minus InNum_ gives the quantity still to be produced for each open order line.
        mq.add("select h.DeptCode_,h.CusCode_,b.PartCode_,b.MakeNum_,b.InNum_");
        mq.add("from %s h", "OrdH");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        SqlWhere where = mq.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).lte("h.TBDate_", tbDateTo);
        where.eq("h.Status_", 1).eq("b.ToMK_", 1).eq("b.MKFinish_", OrdBodyEntity.MKFinishEnum.未完成);
        where.build();
        mq.openReadonly();

        DataSet data = new DataSet();
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // Caches the per-unit seconds by customer code plus part code, so each pair is queried at
        // most once per call.
        Map<String, Double> standardTimeMap = new HashMap<>();
        while (mq.fetch()) {
            String deptCode = mq.getString("DeptCode_");
            String cusCode = mq.getString("CusCode_");
            String partCode = mq.getString("PartCode_");
            String key = cusCode + partCode;
            if (!standardTimeMap.containsKey(key)) {
                // An empty process code applies no process filter, so every process row of the BOM
                // is returned and summed into a total time per unit.
                DataSet dataSet = getStandardTime(handle, cusCode, partCode, "");
                if (dataSet.eof()) {
                    // Falls back to the generic BOM, meaning one with an empty or null customer
                    // code, when the customer has none for this part.
                    dataSet = getStandardTime(handle, "", partCode, "");
                }
                // If neither lookup finds rows, the sum is 0 and the order line still counts
                // toward MKNum_ but adds no hours.
                double standardTime = dataSet.records().stream().mapToDouble(m -> m.getDouble("StandardTime_")).sum();
                standardTimeMap.put(key, standardTime);
            }
            double standardTime = standardTimeMap.getOrDefault(key, 0d);
            double num = mq.getDouble("MakeNum_") - mq.getDouble("InNum_");
            // Converts seconds to hours and rounds to four decimals, e.g. 180 s per unit × 40
            // remaining = 7200 s = 2.0 h.
            double sumTime = Utils.roundTo(standardTime * num / 3600, -4);

            // locate moves the cursor onto the department's existing row, so the following
            // setValue calls accumulate into it; MKNum_ counts order lines per department.
            if (data.locate("DeptCode_", deptCode)) {
                data.setValue("SumTime_", Utils.roundTo(sumTime + data.getDouble("SumTime_"), -4));
                data.setValue("MKNum_", Utils.roundTo(1 + data.getDouble("MKNum_"), -4));
            } else {
                data.append();
                data.setValue("DeptCode_", deptCode);
                data.setValue("SumTime_", sumTime);
                data.setValue("MKNum_", 1);
            }
        }

        // Counts days inclusive of both ends, e.g. today through the same weekday next week gives
        // 8 days.
        int sumDay = tbDateTo
                .inc(Datetime.DateType.Day, 1)
                .subtract(Datetime.DateType.Day, tbDateFrom);
        int sundayNum = getSundayNum(tbDateFrom, tbDateTo);
        // Working days exclude Sundays, e.g. a Monday-to-Sunday window gives 7 − 1 = 6.
        int day = sumDay - sundayNum;

        // Rewinds the result so the fetch loop visits every department row.
        data.first();
        while (data.fetch()) {
            double sumTime = data.getDouble("SumTime_");
            String deptCode = data.getString("DeptCode_");
            Optional<DeptEntity> deptOptional = deptBatch.get(deptCode);
            // A department missing from the cache gets 0 persons/machines, and intValue drops any
            // fraction of the stored count.
            double personMachineryNum = deptOptional.isEmpty() ? 0.0
                    : deptOptional.get().getPersonMachineryNum_().intValue();
            // Capacity is in hours, e.g. 3 persons × 6 days × 10 = 180 h, and 45 h of load then
            // gives a LoadRate_ of 25.00 percent.
            double standardCapacity = 10 * personMachineryNum * day;
            // Zero capacity yields a rate of 0 instead of a division by zero.
            double loadRate = standardCapacity == 0.0 ? 0.0 : Utils.roundTo(sumTime / standardCapacity * 100, -2);
            data.setValue("PersonMachineryNum_", personMachineryNum);
            data.setValue("StandardCapacity_", standardCapacity);
            data.setValue("LoadRate_", loadRate);
            // Shows the department code in place of the name when the department is not found.
            data.setValue("DeptName_", deptOptional.isEmpty() ? deptCode : deptOptional.get().getName_());
        }

        return data.setOk();
    }

    /**
     * Returns the open query of BOML2 StandardTime_ rows for the part, taken from active BOMs
     * (Status_ 1) whose BomType_ is empty or MBOM. An empty cusCode matches only BOMs without a
     * customer, and an empty procCode leaves the process unfiltered.
     */
    private DataSet getStandardTime(IHandle handle, String cusCode, String partCode, String procCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select l2.StandardTime_");
        ds.add("from %s h", "BOMH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        ds.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("h.Status_", 1).AND()
                .eq("l2.BomType_", "").or().eq("l2.BomType_", "MBOM");
        // The empty-customer branch matches both an empty string and NULL, since generic BOMs may
        // store either.
        if (Utils.isEmpty(cusCode))
            where.AND().eq("h.CusCode_", "").or().isNull("h.CusCode_", true);
        else
            where.eq("h.CusCode_", cusCode);
        if (Utils.isNotEmpty(procCode))
            where.eq("l2.ProcCode_", procCode);
        where.build();
        ds.openReadonly();
        return ds;
    }

    private int getSundayNum(FastDate tbDateFrom, FastDate tbDateTo) {
        // 统计起止日期（含截止日）之间的周日天数
        LocalDate localDateFrom = tbDateFrom.asLocalDate();
        // One day is added so the end bound is exclusive and the cutoff day itself is still
        // checked.
        LocalDate localDateTo = tbDateTo.inc(Datetime.DateType.Day, 1).asLocalDate();

        int sundayNum = 0;
        // Walks each day once, e.g. a Monday-to-Sunday window counts 1 Sunday.
        while (localDateFrom.isBefore(localDateTo)) {
            if (localDateFrom.getDayOfWeek() == DayOfWeek.SUNDAY) {
                sundayNum++;
            }
            localDateFrom = localDateFrom.plusDays(1);
        }
        return sundayNum;
    }

    // 基于工作计划编制产能负荷表-WP
    public DataSet searchWP(IHandle handle, DataRow headIn) throws DataValidateException {
        // Same validation and day window as search, but load comes from work-plan rows, each tied
        // to one order line and one process.
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));

        FastDate tbDateFrom = new FastDate();
        FastDate tbDateTo = headIn.getFastDate("TBDate_To");

        DataValidateException.stopRun(Lang.as("截止日期不允许小于当前日期！"), tbDateFrom.after(tbDateTo));

        MysqlQuery mq = new MysqlQuery(handle);
        // Work plans join to their order line through OrdNo_ and OrdIt_, and the cutoff is applied
        // to the work plan's own date.
        mq.add("select w.DeptCode_,w.Num_,w.ProcCode_,w.TBNo_,h.CusCode_,b.PartCode_");
        mq.add("from %s w", "WorkPlan");
        mq.add("inner join %s b on b.CorpNo_=w.CorpNo_ and b.TBNo_=w.OrdNo_ and b.It_=w.OrdIt_", "OrdB");
        mq.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        SqlWhere where = mq.addWhere();
        where.eq("w.CorpNo_", handle.getCorpNo()).lte("w.TBDate_", tbDateTo);
        where.eq("h.Status_", 1).eq("b.ToMK_", 1).eq("b.MKFinish_", OrdBodyEntity.MKFinishEnum.未完成);
        where.build();
        mq.openReadonly();

        // 基于报工数量
        List<String> wpNos = mq.records().stream().map(m -> m.getString("TBNo_")).toList();
        // Maps each work-plan number to its total final reported output, fetched in one query for
        // all rows.
        Map<String, Double> opMap =  getOPData(handle, wpNos);

        DataSet data = new DataSet();
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        Map<String, Double> standardTimeMap = new HashMap<>();
        // Rewinds the query before the fetch loop so every work-plan row is processed.
        mq.first();
        while (mq.fetch()) {
            String deptCode = mq.getString("DeptCode_");
            String cusCode = mq.getString("CusCode_");
            String partCode = mq.getString("PartCode_");
            // The process code is part of the key because each work-plan row covers a single
            // process.
            String key = cusCode + partCode + mq.getString("ProcCode_");
            // Remaining quantity is planned minus reported, e.g. 100 planned with 30 reported
            // leaves 70.
            double num = mq.getDouble("Num_") - opMap.getOrDefault(mq.getString("TBNo_"), 0D);
            // Fully reported plans are skipped, so they add neither hours nor a WPNum_ count.
            if(num==0){
                continue;
            }
            if (!standardTimeMap.containsKey(key)) {
                DataSet dataSet = getStandardTime(handle, cusCode, partCode, mq.getString("ProcCode_"));
                if (dataSet.eof()) {
                    dataSet = getStandardTime(handle, "", partCode, mq.getString("ProcCode_"));
                }
                // Only the first matching row's time is used; with no rows the time is 0.
                double standardTime = dataSet.eof() ? 0D : dataSet.getDouble("StandardTime_");
                standardTimeMap.put(key, standardTime);
            }
            double standardTime = standardTimeMap.getOrDefault(key, 0d);
            double sumTime = Utils.roundTo(standardTime * num / 3600, -4);

            if (data.locate("DeptCode_", deptCode)) {
                data.setValue("SumTime_", Utils.roundTo(sumTime + data.getDouble("SumTime_"), -4));
                // WPNum_ counts work-plan rows that still have quantity left, per department.
                data.setValue("WPNum_", Utils.roundTo(1 + data.getDouble("WPNum_"), -4));
            } else {
                data.append();
                data.setValue("DeptCode_", deptCode);
                data.setValue("SumTime_", sumTime);
                data.setValue("WPNum_", 1);
            }
        }

        // Same inclusive day count minus Sundays as in search.
        int sumDay = tbDateTo
                .inc(Datetime.DateType.Day, 1)
                .subtract(Datetime.DateType.Day, tbDateFrom);
        int sundayNum = getSundayNum(tbDateFrom, tbDateTo);
        int day = sumDay - sundayNum;

        data.first();
        while (data.fetch()) {
            double sumTime = data.getDouble("SumTime_");
            String deptCode = data.getString("DeptCode_");
            Optional<DeptEntity> deptOptional = deptBatch.get(deptCode);
            double personMachineryNum = deptOptional.isEmpty() ? 0.0
                    : deptOptional.get().getPersonMachineryNum_().intValue();
            double standardCapacity = 10 * personMachineryNum * day;
            double loadRate = standardCapacity == 0.0 ? 0.0 : Utils.roundTo(sumTime / standardCapacity * 100, -2);
            data.setValue("PersonMachineryNum_", personMachineryNum);
            data.setValue("StandardCapacity_", standardCapacity);
            data.setValue("LoadRate_", loadRate);
            data.setValue("DeptName_", deptOptional.isEmpty() ? deptCode : deptOptional.get().getName_());
        }

        return data.setOk();
    }


    /**
     * Returns an empty map without querying when there are no work-plan numbers, so every lookup
     * falls back to 0.
     */
    private Map<String, Double> getOPData(IHandle handle, List<String> wpNos) {
        if (Utils.isEmpty(wpNos))
            return new HashMap<>();

        // Only final reports are read, limited to the given work-plan numbers.
        EntityMany<Prodayb> entity = EntityMany.open(handle, Prodayb.class, (Consumer<SqlWhere>) where -> {
            where.eq("Final_", true);
            where.in("WPNo_", wpNos);
        });

        // Sums OutNum_ per WPNo_, e.g. reports of 30 and 20 for one plan give 50.
        return entity.stream().collect(Collectors.groupingBy(k -> k.getWPNo_(),
                Collectors.summingDouble(v -> v.getOutNum_())));
    }
}
