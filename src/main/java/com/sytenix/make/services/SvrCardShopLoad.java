/*
 * Builds a workshop load table for the five days starting today, covering the production lines
 * under the user's work step. Lines are departments whose ProcCode_ matches and whose code is 16
 * characters long. Capacity records for those lines within the date range are pivoted into one row
 * per department and one column per day. Each cell holds used time over work time as a percentage.
 * The head's width_ gives the name column 10 and each day column 5.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.WeekDate;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.make.entity.MakeCapacityEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.options.user.MyWorkStepNo;
import site.diteng.common.my.forms.ui.IVuiReportTable;

@Component
@Description("车间负载数据汇总")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardShopLoad extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportTable {
    public static final String title = "车间负载数据汇总";
    public static final String code = "CardShopLoad";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        String procCode = MyWorkStepNo.value(handle);
        String dateFrom = new Datetime().getDate();
        // Today through today plus four spans five days, matching the five day columns built
        // below.
        String dateTo = new Datetime().inc(Datetime.DateType.Day, 4).getDate();

        DataSet dataOut = new DataSet();
        List<String> widthList = new ArrayList<>();
        dataOut.fields().add("dept_name_").setName(Lang.as("生产线别"));
        widthList.add("10");

        List<String> deptCodes = new ArrayList<>();
        EntityMany<DeptEntity> entityMany = EntityMany.open(handle, DeptEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ProcCode_", procCode);
            where.eq("length(Code_)", 16);
        });
        entityMany.forEach(entity -> deptCodes.add(entity.getCode_()));
        // With no matching lines the result has only dept_name_: it gets no day columns, no width_
        // and no meta.
        if (deptCodes.isEmpty()) {
            return dataOut.setOk();
        }
        // 弄出5个日期出来
        String[] weeks = new String[]{"一", "二", "三", "四", "五", "六", "日"};
        // Each column code is the month and day followed by the weeks entry for that date in
        // brackets, so a day gives a code of the form "MMdd(x)".
        for (int i = 0; i < 5; i++) {
            Datetime datetime = new FastDate().inc(Datetime.DateType.Day, i);
            String mmdd = datetime.format("MMdd");
            String week = WeekDate.getWeekString(datetime, weeks);
            String fieldCode = String.format("%s(%s)", mmdd, week);
            dataOut.fields().add(fieldCode).setName(fieldCode);
            widthList.add("5");
        }

        EntityMany<MakeCapacityEntity> capacityMany = EntityMany.open(handle, MakeCapacityEntity.class,
                (Consumer<SqlWhere>) where -> {
            where.between("date_", dateFrom, dateTo);
            where.in("dept_code_", deptCodes);
        });
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        Set<String> set = new LinkedHashSet<>();
        // Rows appear in the order departments first show up among capacity records, and the set
        // keeps one row per department code; setValue then writes into the row that was appended
        // last.
        capacityMany.forEach(entity -> {
            String deptCode = entity.getDept_code_();
            if (!set.contains(deptCode)) { // 未重复的才新增1行数据
                set.add(deptCode);
                dataOut.append();
                // The department name comes from the batch cache, keyed by the record's department
                // code.
                dataOut.setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
            }
            // 获取记录所属的日期，用于设置字段
            Datetime entityDate = entity.getDate_();
            String entityMmdd = entityDate.format("MMdd");
            String entityWeek = WeekDate.getWeekString(entityDate, weeks);
            // The code is built with the same pattern as the column codes, so the value lands in
            // the column for the record's date.
            String entityFieldCode = String.format("%s(%s)", entityMmdd, entityWeek);
            // intValue drops any fraction before the division; for example, 7.5 used over 8 work
            // counts as 7/8.
            double usedTimes = entity.getUsed_times_().intValue();
            double workTimes = entity.getWork_times_().intValue();
            // A work time of zero gives a rate of 0 instead of dividing by zero.
            double rate = workTimes == 0d ? 0d : usedTimes / workTimes;
            String result = "0";
            if (rate != 0d) {
                // The rate is turned into a percentage with one decimal, so 7/8 = 0.875 becomes
                // "87.5%"; a zero rate stays a plain "0" with no percent sign.
                result = Utils.formatFloat("#.#", Utils.roundTo(rate * 100, -1)) + "%";
            }
            dataOut.setValue(entityFieldCode, result);
        });

        dataOut.head().setValue("width_", String.join(",", widthList));
        return dataOut.setMeta(true).setOk();
    }
}
