/*
 * Builds three production reports from daily production reports, BOM process data and capacity and
 * calendar tables. search computes standard versus actual hours per report line, via getStdHoru
 * and getActuralHour, then groups by date, department and two part classes to derive efficiency.
 * searchProcOutPut builds one row per line department and one column per day in a date range, each
 * cell holding a JSON capacity rate. searchProcOutputDetail returns one department's report lines
 * for a single day, with header values from a three-step calendar lookup and per-line standard
 * hours from searchStdHour. All queries are scoped to the caller's corporation number.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.WeekDate;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IService;

import com.sytenix.qc.service.SvrWorkStepProgress;
import com.sytenix.qc.service.SvrWorkStepTime;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.make.entity.TechnologicalProcessEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;

@Component
public class SvrProductionEfficiency implements IService {

    // 线别/班组效率报表
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Selects one row per report line, joined to its header for the date and status filter and
        // to the part master for the class fields used as grouping keys later.
        ds.add("select h.TBDate_,b.DeptCode_,b.PartCode_,b.WPNo_,b.OutNum_,b.ProcCode_,pi.Class1_,pi.Class2_,pi.Class3_");
        ds.add("from %s b", "prodayb");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "prodayh");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .neq("h.Status_", -1)
                .between("h.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        where.like("b.DeptCode_", headIn.getString("oneDeptCode"), SqlWhere.LinkOptionEnum.Right);
        // 添加班后查询
        if (headIn.hasValue("DeptCode_"))
            where.eq("b.DeptCode_", headIn.getString("DeptCode_"));
        where.build();
        ds.add("order by TBDate_");
        // Storage is disabled because StdHour_ and ActuralHour_ are written back into these rows
        // only as working values for the grouping pass below.
        ds.open().disableStorage();
        ds.first();
        while (ds.fetch()) {
            double makeNum = ds.getDouble("OutNum_"); // 生产数量
            // getStdHoru returns the summed standard time per piece, so multiplying by the output
            // quantity gives the line's total standard time.
            double stdHoru = getStdHoru(handle, ds.getString("PartCode_"), ds.getString("ProcCode_")) * makeNum;
            double acturalHour = getActuralHour(handle, ds.getString("PartCode_"), ds.getString("WPNo_"), makeNum);
            ds.setValue("StdHour_", stdHoru);
            ds.setValue("ActuralHour_", acturalHour);
        }
        BatchCache<DeptEntity> batchCache = EntityQuery.findBatch(handle, DeptEntity.class);
        // The top-level department name is resolved once and copied onto every output row.
        String oneDeptCodeName = batchCache.getOrDefault(DeptEntity::getName_,headIn.getString("oneDeptCode"));
        DataSet dataOut = new DataSet();
        ds.first();
        while (ds.fetch()) {
            // Rows are merged on date, department, Class1_ and Class2_; PartCode_, WKNo_ and
            // ProcCode_ come from the first source row of each group only.
            if (!dataOut.locate("Date_;DeptCode_;Class1_;Class2_",
                    ds.getDatetime("TBDate_").getDate(), ds.getString("DeptCode_"), ds.getString("Class1_"), ds.getString("Class2_"))) {
                dataOut.append();
                dataOut.setValue("Date_", ds.getDatetime("TBDate_").getDate());
                dataOut.setValue("OneDeptCodeName", oneDeptCodeName);   // 一级部门/线别
                dataOut.setValue("DeptCode_", ds.getString("DeptCode_"));
                dataOut.setValue("PartCode_", ds.getString("PartCode_"));
                dataOut.setValue("WKNo_", ds.getString("WPNo_"));
                dataOut.setValue("ProcCode_", ds.getString("ProcCode_"));
                dataOut.setValue("DeptName_", batchCache.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_")));
                dataOut.setValue("Class1_", ds.getString("Class1_"));
                dataOut.setValue("Class2_", ds.getString("Class2_"));
            }
            // Quantities and both hour totals accumulate across every source row that falls into
            // the same group.
            dataOut.setValue("MakeNum_", dataOut.getDouble("MakeNum_") + ds.getDouble("OutNum_"));
            dataOut.setValue("StdHour_", dataOut.getDouble("StdHour_") + ds.getDouble("StdHour_"));
            dataOut.setValue("ActuralHour_", dataOut.getDouble("ActuralHour_") + ds.getDouble("ActuralHour_"));
        }
        dataOut.first();
        while (dataOut.fetch()) {
            // Summed values are divided by 3600 and rounded to four decimals; e.g. 7200 standard
            // and 9000 actual become 2.0 and 2.5, giving efficiency 0.8.
            double stdHoru = Utils.roundTo(dataOut.getDouble("StdHour_")/3600, -4);
            double acturalHour = Utils.roundTo(dataOut.getDouble("ActuralHour_")/3600, -4);
            double efficiency = 0d;
            // When actual hours are zero the efficiency stays 0 instead of dividing by zero.
            if (acturalHour > 0) {
                efficiency = Utils.roundTo(stdHoru / acturalHour, -4);
            }
            dataOut.setValue("Efficiency_", efficiency);
            dataOut.setValue("StdHour_", stdHoru);
            dataOut.setValue("ActuralHour_", acturalHour);
        }
        return dataOut.setOk();
    }

    // 标准工时获取
    private double getStdHoru(IHandle handle, String partCode, String procCode) {
        // Collects the step codes of the process's enabled work steps to narrow the part's
        // technological process rows.
        List<String> list = EntityQuery
                .findMany(handle, WorkStepEntity.class,
                        where -> where.eq("ProcCode_", procCode).eq("Disable_", false)).stream()
                .map(WorkStepEntity::getStepCode_).toList();
        double total = EntityQuery.findMany(handle, TechnologicalProcessEntity.class, where -> {
            where.eq("part_code_", partCode);
            // With no enabled steps the step filter is skipped, so every process row of the part
            // is summed.
            if (list.size() > 0) {
                where.in("step_code_", list);
            }
        }).stream().mapToDouble(TechnologicalProcessEntity::getStd_hour_).sum();
        return total;
    }

    // 实际工时获取
    private double getActuralHour(IHandle handle, String partCode, String tbNo, double num) {
        // 数据查询条件
        DataSet stepDataIn = new DataSet();
        // The part code goes in the head and the work order number in a detail row, as the input
        // shape getStepProgress reads.
        stepDataIn.head().setValue("part_code_", partCode);
        stepDataIn.append().setValue("tb_no_", tbNo);
        // 调用服务
        DataSet stepPassDs = ((SvrWorkStepProgress) SpringBean.get(SvrWorkStepProgress.class))
                .getStepProgress(handle, stepDataIn);
        // Step timing is looked up per work order number, so one SvrWorkStepTime serves every step
        // of this call.
        SvrWorkStepTime svrWorkStepTime = new SvrWorkStepTime(handle, tbNo);
        // 获取实际工序耗时
        int total = 0;
        stepPassDs.first();
        while (stepPassDs.fetch()) {
            if (!Utils.isEmpty(stepPassDs.getString("StepCode_"))) {
                // The running total of earlier steps is passed in with the finished quantity, so
                // each step's time is computed relative to what came before it.
                stepPassDs.setValue("ActuralHour_", svrWorkStepTime.getActuralHour(stepPassDs.getString("StepCode_"), total, stepPassDs.getInt("finish_num_")));
            }
            // Rows without a step code still add whatever ActuralHour_ they already carry.
            total += stepPassDs.getDouble("ActuralHour_");
        }
        return total;
    }

    // 线别产能查询
    public DataSet searchProcOutPut(IHandle handle, DataRow headIn) {
        String dateFrom = headIn.getFastDate("DateFrom").getDate();
        String dateTo = headIn.getFastDate("DateTo").getDate();
        // day is the span between the two dates, so day + 1 columns are created, one per calendar
        // day inclusive.
        int day = headIn.getFastDate("DateTo").subtract(Datetime.DateType.Day, headIn.getFastDate("DateFrom"));
        DataSet dataOut = new DataSet();
        // 设置表头
        String[] weeks = new String[]{"一", "二", "三", "四", "五", "六", "日"};
        // Columns are counted forward from DateFrom. With day = 2 they cover DateFrom and the two
        // days after it, oldest first.
        for (int i = day + 1; i > 0; i--) {
            Datetime datetime = headIn.getFastDate("DateFrom").inc(Datetime.DateType.Day, day + 1 - i);
            String mmdd = datetime.format("MMdd");
            String week = WeekDate.getWeekString(datetime, weeks);
            String fieldCode = String.format("%s(%s)", mmdd, week);
            dataOut.fields().add(fieldCode);
            dataOut.head().fields().add(fieldCode);
            // The head stores each column's date so callers can map a column back to its day.
            dataOut.head().setValue(fieldCode, datetime.toFastDate());
        }
        String deptCode = headIn.getString("oneDeptCode");
        List<String> deptCodes = new ArrayList<>();
        // 工序对应生产部门
        if (headIn.hasValue("ProcCode_")) {
            // Only departments bound to the process and with 16-character codes count as lines
            // here.
            EntityMany<DeptEntity> entityMany = EntityMany.open(handle, DeptEntity.class, where -> {
                where.eq("ProcCode_", headIn.getString("ProcCode_"));
                where.eq("length(Code_)", 16);
            });
            entityMany.forEach(entity -> deptCodes.add(entity.getCode_()));
        }
        // Without a department prefix or any process department there is no scope, so an empty
        // result is returned.
        if (Utils.isEmpty(deptCode) && deptCodes.isEmpty())
            return new DataSet().setOk();
        // 获取时间段班次
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select dept_code_,date_,work_times_ from %s", "t_make_capacity");
        SqlWhere where = ds.addWhere();
        where.eq("corp_no_", handle.getCorpNo())
                .between("date_", dateFrom, dateTo);
        if (!Utils.isEmpty(deptCode)) {// 左匹配
            where.like("dept_code_", deptCode, SqlWhere.LinkOptionEnum.Right);
        }
        if (!deptCodes.isEmpty())
            where.in("dept_code_", deptCodes);
        where.eq("length(dept_code_)", 16);
        if (headIn.hasValue("DeptCode_"))
            where.eq("dept_code_", headIn.getString("DeptCode_"));
        where.build();
        ds.openReadonly();
        // Distinct line codes from the capacity rows limit the production query; it stays empty
        // only when no capacity rows exist, and then the fill loop below has nothing to read.
        List<String> lineList = ds.records().stream().map(item -> item.getString("dept_code_")).distinct().toList();
        // 获取线别产能数据
        MysqlQuery dsTmp = null;
        if (!Utils.isEmpty(lineList)) {
            dsTmp = new MysqlQuery(handle);
            // Per date and line, standard time is summed as output times the process's
            // StandardTime_, or times the summed work-step StdHour_ when StandardTime_ is zero.
            dsTmp.add("select h.TBDate_,h.DeptCode_,(case when s.StandardTime_=0 then");
            dsTmp.add("sum(s.StdHour_*OutNum_) else sum(s.StandardTime_*b.OutNum_) end) as TotalStdHour");
            dsTmp.add("from %s h", "ProDayH");
            dsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
            dsTmp.add("inner join (select bb.CorpNo_,bb.PartCode_,l2.ProcCode_,l2.StandardTime_,"); // 产品对应制程
            dsTmp.add("sum(w.StdHour_) as StdHour_ from %s bb", "BOMB");
            dsTmp.add("inner join %s l2 on bb.CorpNo_=l2.CorpNo_ and bb.TBNo_=l2.TBNo_", "BOML2");
            dsTmp.add("inner join %s w on w.CorpNo_=l2.CorpNo_ and w.ProcCode_=l2.ProcCode_", "WorkStep");
            // Only final BOMs of type MBOM or with a blank type supply process times.
            dsTmp.add("where bb.CorpNo_='%s' and bb.Final_=1 and (l2.BomType_='' or l2.BomType_='%s')",
                    handle.getCorpNo(), "MBOM");
            dsTmp.add("group by bb.PartCode_,l2.ProcCode_)s on s.CorpNo_=b.CorpNo_ and s.PartCode_=b.PartCode_");
            dsTmp.add("and s.ProcCode_=b.ProcCode_");
            dsTmp.addWhere()
                    .eq("h.CorpNo_", handle.getCorpNo())
                    .between("h.TBDate_", dateFrom, dateTo)
                    .in("h.DeptCode_", lineList)
                    .gt("h.Status_", -1)
                    .build();
            dsTmp.add("group by h.TBDate_,h.DeptCode_");
            dsTmp.add("order by h.DeptCode_,h.TBDate_");
            dsTmp.openReadonly();
        }
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        while (ds.fetch()) {
            // Each line department gets one row, with its name taken from the batch cache.
            if (!dataOut.locate("dept_code_", ds.getString("dept_code_"))) {
                dataOut.append();
                dataOut.setValue("dept_code_", ds.getString("dept_code_"));
                dataOut.setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, ds.getString("dept_code_")));
            }
            Datetime datetime = ds.getFastDate("date_");
            String mmdd = datetime.format("MMdd");
            String week = WeekDate.getWeekString(datetime, weeks);
            String fieldCode = String.format("%s(%s)", mmdd, week);
            double totalDayTimes = 0d; // 当日总标准工时
            // Days with capacity but no matching production keep a total standard time of 0.
            if (dsTmp.locate("TBDate_;DeptCode_", datetime, ds.getString("dept_code_"))) {
                totalDayTimes = dsTmp.getDouble("TotalStdHour"); // 当日总标准工时
            }
            String outRate = "0"; // 当日产能
            if (ds.getDouble("work_times_") != 0) {
                // Rate is total standard time over shift time shown as a percentage with one
                // decimal; e.g. 440 over 600 gives 73.3%.
                double rate = totalDayTimes / ds.getDouble("work_times_"); // 当日产能=总工时/班次
                // A zero rate or zero shift time leaves the cell as the string 0 with no percent
                // sign.
                if (rate != 0) outRate = Utils.formatFloat("#.#", Utils.roundTo(rate * 100, -1)) + "%";
            }
            DataRow row = new DataRow();
            row.setValue("date_", datetime);
            row.setValue("out_rate_", outRate);
            // Each cell stores the date and rate together as JSON.
            dataOut.setValue(fieldCode, row.json());
        }
        return dataOut.setOk();
    }

    // 线别产能报表明细
    public DataSet searchProcOutputDetail(IHandle handle, DataRow headIn) {
        String deptCode = headIn.getString("DeptCode_");
        String date = headIn.getFastDate("Date_").getDate();
        DataSet dataOut = new DataSet();
        // 获取当日时间段班次
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select work_times_ from %s", "t_make_capacity");
        ds.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("date_", date)
                .eq("dept_code_", deptCode)
                .build();
        ds.openReadonly();
        // A department with no capacity row for the day reports 0 total time.
        double workTimes = ds.eof() ? 0 : ds.getDouble("work_times_");
        // 获取部门信息
        dataOut.head().setValue("totalTimes", workTimes);
        DeptEntity dept = EntityOne.open(handle, DeptEntity.class, deptCode).get();
        int personMachNum = dept.getPersonMachineryNum_(); // 班组人数
        // A zero head count is reported as 1.
        dataOut.head().setValue("person_num_", personMachNum == 0 ? 1 : personMachNum);
        dataOut.head().setValue("DeptName_", dept.getName_());
        // 获取劳动系数与出勤时间
        MysqlQuery query2 = new MysqlQuery(handle);
        query2.add("select work_times_,coefficient_ from %s", "t_make_calendar");
        query2.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("date_", date)
                .eq("dept_code_", deptCode)
                .build();
        query2.openReadonly();
        // Calendar settings are searched from the department itself, then its parent, then the
        // company-wide row with no department.
        if (!query2.eof()) {
            dataOut.head().setValue("work_times_", query2.getDouble("work_times_"));
            dataOut.head().setValue("coefficient_", query2.getDouble("coefficient_"));
        } else {// 当日其他班别/无系数
            query2.clear();
            query2.add("select work_times_,coefficient_ from %s", "t_make_calendar");
            query2.addWhere()
                    .eq("corp_no_", handle.getCorpNo())
                    .eq("date_", date)
                    .eq("parent_dept_", deptCode.substring(0, deptCode.length() - 4))
                    .build();
            query2.openReadonly();
            if (!query2.eof()) {
                dataOut.head().setValue("work_times_", query2.getDouble("work_times_"));
                dataOut.head().setValue("coefficient_", query2.getDouble("coefficient_"));
            } else { // 当日未指定部门的通用设置
                query2.clear();
                query2.add("select work_times_,coefficient_ from %s", "t_make_calendar");
                query2.add("where corp_no_='%s' and date_='%s'", handle.getCorpNo(), date);
                query2.add("and (parent_dept_ is null or parent_dept_ ='')");
                query2.add("and (dept_code_ is null or dept_code_ ='')");
                query2.openReadonly();
                dataOut.head().setValue("work_times_", query2.getDouble("work_times_"));
                dataOut.head().setValue("coefficient_", query2.getDouble("coefficient_"));
            }
        }
        // 获取产能明细
        MysqlQuery dsTmp = new MysqlQuery(handle);
        dsTmp.add("select h.TBNo_,b.It_,b.ProcCode_,b.PartCode_,p.Desc_,p.Spec_,p.Unit_,b.OrdNo_,b.OrdIt_,b.OutNum_,");
        dsTmp.add("b.WPNo_ from %s h", "ProDayH");
        dsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        dsTmp.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        dsTmp.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .eq("h.TBDate_", date)
                .eq("h.DeptCode_", deptCode)
                .gt("h.Status_", -1)
                .build();
        dsTmp.openReadonly();
        BatchCache<BomProcessEntity> procList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (dsTmp.fetch()) {
            // Each report line is copied whole, then standard time and process name are added.
            dataOut.append().copyRecord(dsTmp.current());
            double stdHour = searchStdHour(handle, dsTmp.getString("ProcCode_"), dsTmp.getString("PartCode_"));
            dataOut.setValue("StdHour_", stdHour);
            dataOut.setValue("ProcName_", procList.getOrDefault(BomProcessEntity::getName_, dsTmp.getString("ProcCode_")));
        }
        return dataOut.setOk();
    }

    // 查询标准工时
    private double searchStdHour(IHandle handle, String procCode, String partCode) {
        MysqlQuery dsStd = new MysqlQuery(handle);
        // StandardTime_ is the process's own time; StdHour_ sums the standard hours of all its
        // work steps.
        dsStd.add("select l2.StandardTime_,sum(w.StdHour_) as StdHour_"); // 标准工时/每件标准作业工时
        dsStd.add("from %s b", "BOMB");
        dsStd.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
        dsStd.add("inner join %s w on w.CorpNo_=l2.CorpNo_ and w.ProcCode_=l2.ProcCode_", "WorkStep");
        dsStd.addWhere()
                .eq("b.CorpNo_", handle.getCorpNo())
                .eq("b.PartCode_", partCode)
                .eq("l2.ProcCode_", procCode)
                .eq("b.Final_", true)
                .AND()
                .eq("l2.BomType_", "")
                .or()
                .eq("l2.BomType_", "MBOM")
                .build();
        dsStd.openReadonly();
        // Process time wins when nonzero; e.g. StandardTime_ 0 with steps of 30 and 45 returns 75.
        return dsStd.getDouble("StandardTime_") == 0 ? dsStd.getDouble("StdHour_") : dsStd.getDouble("StandardTime_");
    }
}
