/*
 * Serves the production-planning screens for manufacturing lines by reading and rewriting plan
 * rows in t_make_plan, joined with order, BOM, capacity and material-demand tables. search folds
 * day-by-day plan rows into one output row per run of consecutive days, and lays each day out as a
 * column of a 31-day grid. download, searchOweData, serchPurDelivery and searchHistoyMake are
 * read-only lookups. updateLevel and createWK edit single plan rows. recalPlan and changeMakePlan
 * give a line's booked seconds back to t_make_capacity and drop the plans and their material
 * demand. mergeMK then folds those plans into one quantity per order item, and createMakePlan
 * rebuilds them day by day through calculate, all inside one Transaction that commits last.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.WeekDate;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.make.entity.MakeCapacityEntity;
import com.sytenix.make.entity.MakeMaterialEntity;
import com.sytenix.make.entity.MakePlanEntity;
import com.sytenix.make.utils.MakePlanMaterialList;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

/**
 * Holds no fields, so methods share state only through the database and the handle's corporation
 * number, which every query filters on.
 */
@Component
public class SvrMakePlan implements IService {

    /**
     * Both bounds are required: they form the inclusive online-date filter, and date_from_ is also
     * the cutoff for the backlog carried in from earlier days.
     */
    @DataValidates({
            @DataValidate(value = "date_from_", name = "开始时间"),
            @DataValidate(value = "date_to_", name = "截止时间") })
    public DataSet search(IHandle handle, DataRow headIn) {
        FastDate dateFrom = headIn.getFastDate("date_from_");
        FastDate dateTo = headIn.getFastDate("date_to_");

        //查询条件
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        // CusPurNo_ falls back to the order number when the order line has no customer PO, so
        // every row has a sort and grouping key.
        cdsTmp.add("select t.*,(case when ifnull(b.CusPurNo_,'')='' then b.TBNo_ else b.CusPurNo_ end) as CusPurNo_,");
        cdsTmp.add("t.create_time_,t.online_date_,");
        cdsTmp.add("h.CusCode_,h.ManageNo_,");
        cdsTmp.add("b.InNum_,b.MakeNum_");
        cdsTmp.add("from %s t", "t_make_plan");
        // Inner joins mean plan rows with no matching order body or head are left out of the
        // result.
        cdsTmp.add("inner join %s b on t.corp_no_=b.CorpNo_ and t.make_no_=b.TBNo_ and t.make_it_=b.It_", "OrdB");
        cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo()).between("online_date_", dateFrom, dateTo);
        if (headIn.hasValue("dept_code_")) {
            where.eq("t.dept_code_", headIn.getString("dept_code_"));
        }

        // A negative or missing level_ applies no level filter. C widens to the ordinal range A..C
        // and B to {A, B}, so the enum must keep A, B, C at consecutive ordinals. Any other level
        // matches exactly, e.g. A returns only A rows.
        if (headIn.hasValue("level_") && headIn.getInt("level_") > -1) {
            if (headIn.getEnum("level_", MakePlanEntity.PlanLevel.class) == MakePlanEntity.PlanLevel.C级) {
                //C级是查询A、B、C三种等级
                where.between("t.level_", MakePlanEntity.PlanLevel.A级.ordinal(), MakePlanEntity.PlanLevel.C级.ordinal());
            } else if (headIn.getEnum("level_", MakePlanEntity.PlanLevel.class) == MakePlanEntity.PlanLevel.B级) {
                //B级是查询A、B二种等级
                where.in("t.level_", List.of(MakePlanEntity.PlanLevel.A级.ordinal(), MakePlanEntity.PlanLevel.B级.ordinal()));
            } else {
                where.eq("t.level_", headIn.getInt("level_"));
            }
        }
        if (headIn.hasValue("make_no_")) {
            where.eq("t.make_no_", headIn.getString("make_no_"));
        }

        //默认不查询已经委外的数据
        where.eq("t.to_op_", 0);

        where.build();
        // The final loop blanks a line or customer name that repeats the previous row's, so this
        // order sets which rows display the names.
        cdsTmp.add("order by CusPurNo_,t.UID_");
        cdsTmp.openReadonly();

        //查询工序标准工时
        List<String> codes = cdsTmp.records().stream()
                .map(item -> item.getString("part_code_"))
                .distinct()
                .toList();
        // dsStd stays null when the result is empty; the lookup below checks for null before
        // locating.
        DataSet dsStd = null;
        if (!Utils.isEmpty(codes)) {
            dsStd = this.searchPartStdHour(handle, codes);
        }

        //查询起始日期之前未完成的数量
        MysqlQuery ds = new MysqlQuery(handle);
        // Sums the still-open quantity (num_ minus op_num_) of plans before dateFrom per line and
        // order item, and labels each sum with dateFrom. Only a row dated exactly dateFrom can
        // match it below. Example: earlier rows with 10/4 and 5/0 add 11 to that row.
        ds.add("select '%s' as online_date_,line_code_,make_no_,make_it_,sum(num_-op_num_) as num_ from %s", dateFrom,
                "t_make_plan");
        ds.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .lt("online_date_", dateFrom)
                .eq("to_op_", 0)
                .build();
        ds.add("group by line_code_,make_no_,make_it_");
        ds.openReadonly();

        DataSet dataOut = new DataSet();
        // 建立标题
        String[] weeks = new String[]{"一", "二", "三", "四", "五", "六", "日"};
        // Builds 31 day columns, i = -1 to 29. Column -1 is yesterday relabelled as the delay
        // column, and the rest run from today. Each field is named MMdd(weekday), and the head
        // holds that column's date so a client can map a label back to a date.
        for (int i = -1; i < 30; i++) {
            Datetime datetime = new FastDate().inc(Datetime.DateType.Day, i);
            String mmdd = datetime.format("MMdd");
            String week = WeekDate.getWeekString(datetime, weeks);
            if (i == -1) {
                mmdd = Lang.as("延误");
            }
            String fieldCode = String.format("%s(%s)", mmdd, week);
            dataOut.fields().add(fieldCode);
            dataOut.head().fields().add(fieldCode);
            dataOut.head().setValue(fieldCode, datetime.toFastDate());
        }

        // Name caches are loaded once here so the per-row loop resolves department, line and
        // customer names without a query each.
        var deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        var cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);

        // 组织数据
        while (cdsTmp.fetch()) {
            //补充之前未完成数量
            if (ds.locate("make_no_;make_it_;line_code_;online_date_", cdsTmp.getString("make_no_"), cdsTmp.getString("make_it_"), cdsTmp.getString("line_code_"), cdsTmp.getString("online_date_"))) {
                // Folds the backlog into this row's num_ in the buffer only; the plan table is not
                // written.
                cdsTmp.setValue("num_", cdsTmp.getDouble("num_") + ds.getDouble("num_"));
            }

            //在dataOut中查找前一日的同一记录，找不到则新增
            FastDate yesterday = cdsTmp.getFastDate("online_date_").inc(Datetime.DateType.Day, -1).toFastDate();
            // Chains consecutive days: an output row continues when its yesterday field, which
            // holds the last merged date, is the day before this plan's date for the same order,
            // item and line. Plans on days D, D+1 and D+3 give two rows, one for D..D+1 and one
            // for D+3.
            if (!dataOut.locate("make_no_;make_it_;line_code_;yesterday", cdsTmp.getString("make_no_"), cdsTmp.getString("make_it_"), cdsTmp.getString("line_code_"), yesterday.getDate())) {
                dataOut.append();
                // Only these fields are copied, so a new output row takes its descriptive values
                // from the first day of its run.
                dataOut.copyRecord(cdsTmp.current(), "dept_code_", "line_code_", "make_no_", "make_it_", "online_date_",
                        "num_", "desc_", "proc_code_", "level_", "err_code_", "InNum_", "MakeNum_", "CusPurNo_",
                        "ManageNo_", "create_time_");

                dataOut.setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, cdsTmp.getString("dept_code_")));
                dataOut.setValue("line_name_", deptList.getOrDefault(DeptEntity::getName_, cdsTmp.getString("line_code_")));
                // 线别人机数，找不到线别时默认为1
                String lineCode = cdsTmp.getString("line_code_");
                Optional<DeptEntity> optional = deptList.get(lineCode);
                // Lines missing from the department cache count as one person-machine.
                int manpower = 1;
                if (optional.isPresent()) {
                    manpower = optional.get().getPersonMachineryNum_();
                }
                dataOut.setValue("manpower_", manpower);

                //补充客户名称
                String cusPurNo = dataOut.getString("CusPurNo_");
                // One query per new output row: finds the order head whose number equals CusPurNo_
                // and sets CusName_ only when that head exists.
                MysqlQuery ordh = new MysqlQuery(handle);
                ordh.add("select CusCode_ from %s", "OrdH");
                ordh.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", cusPurNo).build();
                ordh.openReadonly();
                if (!ordh.eof()) {
                    String cusCode = ordh.getString("CusCode_");
                    dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
                }

                //补充标准工时
                if (dsStd != null && dsStd.locate("PartCode_;ProcCode_", cdsTmp.getString("part_code_"), cdsTmp.getString("proc_code_"))) {
                    // A nonzero BOM StandardTime_ wins; otherwise the summed work-step hours from
                    // searchPartStdHour are used.
                    dataOut.setValue("std_hour_", dsStd.getDouble("StandardTime_") == 0 ? dsStd.getDouble("StdHour_") : dsStd.getDouble("StandardTime_"));
                }

                //补充生产周期
                // 获取 make_no_ 和 make_it_
                String make_no = dataOut.getString("make_no_");
                String make_it = dataOut.getString("make_it_");
                // 构建查询 SQL
                MysqlQuery dsRange = new MysqlQuery(handle);
                // The cycle covers every plan of this order item over all lines and dates, not
                // just the searched range.
                dsRange.add("select min(online_date_) as start_date_,max(online_date_) as end_date_");
                dsRange.add("from %s", "t_make_plan");
                dsRange.addWhere()
                        .eq("corp_no_", handle.getCorpNo())
                        .eq("make_no_", make_no)
                        .eq("make_it_", make_it)
                        .build();
                // 执行查询
                dsRange.openReadonly();
                // 获取查询结果
                FastDate start = dsRange.getFastDate("start_date_");
                FastDate end = dsRange.getFastDate("end_date_");
                // 计算时间差并补充到 dataOut 中
                long days = duration(start, end);
                dataOut.setValue("start_date_", start);
                dataOut.setValue("end_date_", end);
                // days_ counts both ends, so start and end on the same day give 1.
                dataOut.setValue("days_", days);
            } else {
                // A continuing run adds this day's quantity to the row's total; the per-day cell
                // below still records the day alone.
                dataOut.setValue("num_", dataOut.getDouble("num_") + cdsTmp.getDouble("num_"));
            }

            //补充昨日
            dataOut.setValue("yesterday", cdsTmp.getFastDate("online_date_").getDate());
            //补充完成百分比InNum_/MakeNum_，保留2位小数
            dataOut.setValue("process", Utils.roundTo((dataOut.getDouble("InNum_") / dataOut.getDouble("MakeNum_")) * 100, -2) + "%");
            dataOut.setValue("NotFNum", dataOut.getDouble("MakeNum_") - dataOut.getDouble("InNum_"));
            // Over-delivery is clamped: MakeNum_ 100 with InNum_ 120 gives -20, stored as 0.
            if (dataOut.getDouble("NotFNum") < 0) {
                dataOut.setValue("NotFNum", 0);
            }

            // 标准日期格式为 MMdd(一)
            Datetime datetime = cdsTmp.getFastDate("online_date_");
            String mmdd = datetime.format("MMdd");
            // A plan dated yesterday goes into the delay column, matching the header built with i
            // = -1. The test compares MMdd text only, so the year is not checked.
            if (mmdd.equals(new FastDate().inc(Datetime.DateType.Day, -1).format("MMdd"))) {
                mmdd = Lang.as("延误");
            }
            String week = WeekDate.getWeekString(datetime, weeks);
            String fieldCode = String.format("%s(%s)", mmdd, week);

            // 组织 json 数据
            DataRow dateRow = new DataRow();
            dateRow.setValue("num_", cdsTmp.getDouble("num_"));
            dateRow.setValue("work_no_", cdsTmp.getString("work_no_"));
            dateRow.setValue("err_code_", cdsTmp.getString("err_code_"));
            dataOut.setValue(fieldCode, dateRow.json());
        }

        // Rewinds so the fetch loop starts from the first output row.
        dataOut.first();
        String oldLineName = "";
        String oldCusName = "";
        while (dataOut.fetch()) {
            //同一线别仅显示一次
            String lineName = dataOut.getString("line_name_");
            // Compares with the unblanked previous name, so a run of three rows on one line shows
            // the name on the first row only.
            if (!"".equals(oldLineName) && oldLineName.equals(lineName)) {
                dataOut.setValue("line_name_", "");
            }
            String cusName = dataOut.getString("CusName_");
            if (!"".equals(oldCusName) && oldCusName.equals(cusName)) {
                dataOut.setValue("CusName_", "");
            }
            // Stores the original names, not the blanked values, so the next comparison still sees
            // the real previous name.
            oldLineName = lineName;
            oldCusName = cusName;
        }

        return dataOut.setOk();
    }

    //获取产品信息中的标准工时
    private DataSet searchPartStdHour(IHandle handle, List<String> codes) {
        // Returns one row per part and process of final BOMs: the process's StandardTime_ from
        // BOML2 and the sum of StdHour_ over the WorkStep rows for that process.
        MysqlQuery dsStd = new MysqlQuery(handle);
        dsStd.add("select b.PartCode_,l2.ProcCode_,l2.StandardTime_,sum(w.StdHour_) as StdHour_");
        dsStd.add("from %s b", "BOMB");
        dsStd.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
        dsStd.add("inner join %s w on w.CorpNo_=l2.CorpNo_ and w.ProcCode_=l2.ProcCode_", "WorkStep");
        dsStd.addWhere()
                .eq("b.CorpNo_", handle.getCorpNo())
                .in("b.PartCode_", codes)
                .eq("b.Final_", true).AND()
                .eq("l2.BomType_", "").or().eq("l2.BomType_", "MBOM")
                .build();
        // Grouping by part and process gives one row per pair, which locate in search and the
        // first-row read in createMakePlan expect.
        dsStd.add("group by b.PartCode_,l2.ProcCode_");
        return dsStd.openReadonly();
    }

    /**
     * The whole request is for one line; line_code_ comes from the head and each body row supplies
     * the rest of the plan key.
     */
    @DataValidate(value = "line_code_")
    public DataSet download(IHandle handle, DataSet dataIn) {
        DataSet dataOut = new DataSet();
        DataRow headIn = dataIn.head();
        String lineCode = headIn.getString("line_code_");

        //查询产能
        var items = EntityMany.open(handle, MakeCapacityEntity.class, lineCode)
                .map(item -> item.getDate_().getDate());

        var deptList = EntityQuery.findBatch(handle, DeptEntity.class);

        // One aggregate query per input row; rows that match no plan add nothing to the output.
        dataIn.forEach(row -> {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select make_no_,make_it_,sum(num_) as num_,line_code_,min(online_date_) as online_date_,");
            ds.add("work_no_,sum(op_num_) as op_num_");
            ds.add("from %s", "t_make_plan");
            SqlWhere where = ds.addWhere();
            where.eq("corp_no_", handle.getCorpNo())
                    .eq("dept_code_", row.getString("dept_code_"))
                    .eq("line_code_", lineCode)
                    .eq("proc_code_", row.getString("proc_code_"))
                    .eq("make_no_", row.getString("make_no_"))
                    .eq("make_it_", row.getString("make_it_"));
            // For a date before today, every plan up to and including that date is summed, so
            // overdue quantities are gathered with it. For today or later only that exact date
            // counts. online_date_ then reports the earliest date in the sum.
            if (row.getFastDate("online_date_").before(new FastDate())) {
                where.lte("online_date_", row.getFastDate("online_date_").getDate());
            } else {
                where.eq("online_date_", row.getFastDate("online_date_").getDate());
            }
            where.build();
            ds.openReadonly();
            // An aggregate over zero rows still returns one row with a null order number, which is
            // why the order number is checked as well as eof.
            if (!ds.eof() && !Utils.isEmpty(ds.getString("make_no_"))) {
                Datetime online_date = ds.getFastDate("online_date_");
                DataRow dataRow = new DataRow();
                dataRow.setValue("make_no_", ds.getString("make_no_"));
                dataRow.setValue("make_it_", ds.getInt("make_it_"));
                // Combined display key, e.g. order item 3 gives the order number followed by "-3".
                dataRow.setValue("make_no_-make_it_", ds.getString("make_no_") + "-" + ds.getInt("make_it_"));
                dataRow.setValue("num_", ds.getDouble("num_"));
                dataRow.setValue("line_code_", ds.getString("line_code_"));
                dataRow.setValue("line_name_", deptList.getOrDefault(DeptEntity::getName_, ds.getString("line_code_")));
                dataRow.setValue("online_date_", online_date);

                // 线别的人机数
                dataRow.setValue("personnum_", deptList.get(ds.getString("line_code_")).get().getPersonMachineryNum_());

                if (!Utils.isEmpty(ds.getString("work_no_"))) {
                    // The work order number is rendered as an HTML link to FrmWorkPlanProgress,
                    // opening in a new tab.
                    dataRow.setValue("work_no_", String.format("<a href=\"FrmWorkPlanProgress?tbNo=%s\" target=\"_blank\" style=\"color: #0283f7;\">%s</a>",
                            ds.getString("work_no_"), ds.getString("work_no_")));
                } else {
                    dataRow.setValue("work_no_", "");
                }
                dataRow.setValue("op_num_", ds.getDouble("op_num_"));

                // Capacity is found for the earliest aggregated date and converted from seconds to
                // hours with one decimal: 27000 gives 7.5 and 28800 gives 8.
                MakeCapacityEntity capacity = items.get(online_date.getDate());
                if (capacity != null) {
                    dataRow.setValue("work_times_", Utils.formatFloat("#.#", capacity.getWork_times_() / 3600.0));
                    dataRow.setValue("used_times_", Utils.formatFloat("#.#", capacity.getUsed_times_() / 3600.0));
                    dataRow.setValue("left_times_", Utils.formatFloat("#.#", capacity.getLeft_times_() / 3600.0));
                } else {
                    // Days with no capacity row report zero hours.
                    dataRow.setValue("work_times_", 0);
                    dataRow.setValue("used_times_", 0);
                    dataRow.setValue("left_times_", 0);
                }
                dataOut.append().copyRecord(dataRow);
            }
        });
        return dataOut.setOk();
    }


    //变更计划等级
    public DataSet updateLevel(IHandle handle, DataSet dataIn) {
        DataSet dataOut = new DataSet();
        // An empty input returns a message instead of OK.
        if (dataIn.eof()) {
            return dataOut.setMessage(Lang.as("传入数据为空，无法变更等级！"));
        }

        // Every body row names one plan by department, line, process, order, item and date; rows
        // with no such plan are skipped.
        while (dataIn.fetch()) {
            String deptCode = dataIn.getString("dept_code_");
            String lineCode = dataIn.getString("line_code_");
            String procCode = dataIn.getString("proc_code_");
            String makeNo = dataIn.getString("make_no_");
            String makeIt = dataIn.getString("make_it_");
            String onlineDate = dataIn.getFastDate("online_date_").getDate();
            EntityOne<MakePlanEntity> entityOne = EntityOne.open(
                    handle, MakePlanEntity.class, deptCode, lineCode, procCode, makeNo, makeIt, onlineDate);
            if (!entityOne.isPresent()) {
                continue;
            }
            // Stops at the first plan that already has a work order and returns a message; the
            // rows after it are not processed.
            if (!Utils.isEmpty(entityOne.get().getWork_no_())) {
                return dataOut.setMessage(String.format(Lang.as("订单号%s-%s，已生成派工单，不允许变更等级"), makeNo, makeIt, onlineDate));
            }
            entityOne.update(item -> {
                // The new level comes from the head, so all rows in one call get the same level.
                item.setLevel_(dataIn.head().getEnum("level_", MakePlanEntity.PlanLevel.class));
            });
        }
        return dataOut.setOk();
    }

    //手动生產派工單
    public DataSet createWK(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataSet dataOut = new DataSet();
        // An empty input returns a message instead of OK.
        if (dataIn.eof()) {
            return dataOut.setMessage(Lang.as("传入数据为空，无法变更等级！"));
        }

        while (dataIn.fetch()) {
            String deptCode = dataIn.getString("dept_code_");
            String lineCode = dataIn.getString("line_code_");
            String procCode = dataIn.getString("proc_code_");
            String makeNo = dataIn.getString("make_no_");
            String makeIt = dataIn.getString("make_it_");
            String onlineDate = dataIn.getFastDate("online_date_").getDate();

            EntityOne<MakePlanEntity> entityOne = EntityOne.open(
                    handle, MakePlanEntity.class, deptCode, lineCode, procCode, makeNo, makeIt, onlineDate);
            if (!entityOne.isPresent()) {
                continue;
            }

            //已生成工单则不生成直接跳过
            if (!Utils.isEmpty(entityOne.get().getWork_no_())) {
                continue;
            }

            // One-row request to SvrMakePlanImportWK: the line goes in as DeptCode_, the plan date
            // as TBDate_, and the plan quantity as Num_.
            DataSet dataWK = new DataSet();
            dataWK.append();
            dataWK.setValue("OrdNo_", makeNo);
            dataWK.setValue("OrdIt_", makeIt);
            dataWK.setValue("TBDate_", onlineDate);
            dataWK.setValue("DeptCode_", lineCode);
            dataWK.setValue("Num_", entityOne.get().getNum_());
            dataWK.setValue("ProcCode_", procCode);
            DataSet result = SpringBean.get(SvrMakePlanImportWK.class).execute(handle, dataWK);
            // A non-empty message from the import throws DataValidateException, ending the loop at
            // this row.
            DataValidateException.stopRun(result.message(), !Utils.isEmpty(result.message()));
            // The new work order number from the result head is written back to the plan, which
            // makes later calls skip it.
            String workNo = result.head().getString("work_no_");

            //修改计划单中对应工单号
            entityOne.update(item -> {
                item.setWork_no_(workNo);
            });
        }
        return dataOut.setOk();
    }

    //查询采购送货单
    public DataSet serchPurDelivery(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();

        // Deliveries tied to purchase orders (type DA), one row per purchase item. DANum is the
        // quantity still to receive, Num_ minus InNum_.
        MysqlQuery dsDA = new MysqlQuery(handle);
        dsDA.add("select h.ReceiveDate_,h.SupCode_,d.obj_no_,d.obj_it_,min(d.online_date_) as online_date_,");
        dsDA.add("sum(d.need_num_) as need_num_,(b.Num_-b.InNum_) as DANum,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        dsDA.add("d.dept_code_,d.proc_code_,p.QCCycle_");
        dsDA.add("from %s d", "t_make_pur_delivery");
        dsDA.add("inner join %s b on d.corp_no_=b.CorpNo_ and d.obj_no_=b.TBNo_ and d.obj_it_=b.It_", "PurB");
        dsDA.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='DA'", "PurH");
        dsDA.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        dsDA.addWhere()
                .eq("d.corp_no_", handle.getCorpNo())
                .between("d.online_date_", headIn.getFastDate("DateFrom"), headIn.getFastDate("DateTo"))
                .build();
        dsDA.add("group by d.obj_no_,d.obj_it_");
        // Opened with open rather than openReadonly, since the loop below writes computed fields
        // into these rows.
        dsDA.open();
        //填充名称、发货日期等信息
        //发货日期：online_date_ - QCCycle_
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<BomProcessEntity> procList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (dsDA.fetch()) {
            dsDA.setValue("obj_name_", supList.getOrDefault(SupInfoEntity::getShortName_, dsDA.getString("SupCode_")));
            dsDA.setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, dsDA.getString("dept_code_")));
            dsDA.setValue("proc_name_", procList.getOrDefault(BomProcessEntity::getName_, dsDA.getString("proc_code_")));
            // Send date is the online date minus the part's QC cycle in days; QCCycle_ 2 moves day
            // D back to D-2.
            dsDA.setValue("send_date_", dsDA.getFastDate("online_date_").inc(Datetime.DateType.Day, -dsDA.getInt("QCCycle_")).toFastDate());
        }
        dataOut.appendDataSet(dsDA);

        MysqlQuery dsMK = new MysqlQuery(handle);
        // Same layout for make orders (type MK): the receive date is the make date, DANum is
        // MakeNum_ minus InNum_, and obj_name_ later becomes the making department's name, not a
        // supplier's.
        dsMK.add("select h.MakeDate_ as ReceiveDate_,h.DeptCode_,d.obj_no_,min(d.online_date_) as online_date_,");
        dsMK.add("d.obj_it_,d.proc_code_,sum(d.need_num_) as need_num_,(b.MakeNum_-b.InNum_) as DANum,b.PartCode_,");
        dsMK.add("b.Desc_,d.dept_code_,b.Spec_,b.Unit_,p.QCCycle_");
        dsMK.add("from %s d", "t_make_pur_delivery");
        dsMK.add("inner join %s b on d.corp_no_=b.CorpNo_ and d.obj_no_=b.TBNo_ and d.obj_it_=b.It_", "OrdB");
        dsMK.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='MK'", "OrdH");
        dsMK.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        dsMK.addWhere()
                .eq("d.corp_no_", handle.getCorpNo())
                .between("d.online_date_", headIn.getFastDate("DateFrom"), headIn.getFastDate("DateTo"))
                .build();
        dsMK.add("group by d.obj_no_,d.obj_it_");
        dsMK.open();
        while (dsMK.fetch()) {
            dsMK.setValue("obj_name_", deptList.getOrDefault(DeptEntity::getName_, dsMK.getString("DeptCode_")));
            dsMK.setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, dsMK.getString("dept_code_")));
            dsMK.setValue("proc_name_", procList.getOrDefault(BomProcessEntity::getName_, dsMK.getString("proc_code_")));
            dsMK.setValue("send_date_", dsMK.getFastDate("online_date_").inc(Datetime.DateType.Day, -dsMK.getInt("QCCycle_")).toFastDate());
        }
        dataOut.appendDataSet(dsMK);

        //排序
        dataOut.setSort(new String[]{"dept_code_", "online_date_"});
        return dataOut.setOk();
    }

    //查询未备货完毕的产品计划单清单
    public DataSet searchOweData(IHandle handle, DataRow headIn) {
        // Selects level A and B plans that were not sent outside, oldest online date first.
        SqlWhere where = SqlWhere.create(MakePlanEntity.class);
        SqlText sql = where.eq("corp_no_", handle.getCorpNo())
                .in("level_", List.of(MakePlanEntity.PlanLevel.A级.ordinal(), MakePlanEntity.PlanLevel.B级.ordinal()))
                .eq("to_op_", 0)
                .build();
        sql.add("order by online_date_");
        var entityMany = EntityMany.open(handle, MakePlanEntity.class, sql);
        DataSet dataOut = new DataSet();
        var deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        var procList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        for (var entity : entityMany) {
            String deptCode = entity.getDept_code_();
            String lineCode = entity.getLine_code_();
            String procCode = entity.getProc_code_();
            String ordNo = entity.getMake_no_();
            int ordIt = entity.getMake_it_();
            Datetime onlineDate = entity.getOnline_date_();

            // One query per plan loads its material-demand rows by the same six-part key; only
            // lines still owing material are output.
            var materialList = EntityMany.open(handle, MakeMaterialEntity.class, deptCode, lineCode, procCode, ordNo, String.valueOf(ordIt), onlineDate.getDate());
            for (MakeMaterialEntity mmEntity : materialList) {
                if (mmEntity.getOwe_num_() > 0) {
                    dataOut.append().copyRecord(new DataRow().loadFromEntity(mmEntity));
                    dataOut.setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, mmEntity.getDept_code_()));
                    dataOut.setValue("line_name_", deptList.getOrDefault(DeptEntity::getName_, mmEntity.getLine_code_()));
                    dataOut.setValue("proc_name_", procList.getOrDefault(BomProcessEntity::getName_, mmEntity.getProcess_code_()));
                }
            }
        }
        return dataOut.setOk();
    }

    //重新计算生产计划
    public DataSet recalPlan(IHandle handle, DataRow headIn) throws DataQueryException {
        // 传入：产线
        String lineCode = headIn.getString("line_code_");

        // Reschedules this line from today. Level A plans, plans with a work order and earlier
        // dates are left untouched and keep their capacity.
        try (Transaction tx = new Transaction(handle)) {
            // 查询出本日期后B级、C级及未设置等级的计划单
            EntityMany<MakePlanEntity> entityMany = EntityMany.open(handle, MakePlanEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("line_code_", lineCode)
                        .eq("work_no_", "")
                        .gte("online_date_", new FastDate())
                        .in("level_", List.of(MakePlanEntity.PlanLevel.B级.ordinal(), MakePlanEntity.PlanLevel.C级.ordinal(), MakePlanEntity.PlanLevel.未设置.ordinal()));
            });
            // 退回产能表已安排工时
            entityMany.dataSet().forEach(row -> {
                // Gives each selected plan's need_times_ seconds back to the line's capacity for
                // that date: left 3600 and used 25200 with a 7200-second plan become 10800 and
                // 18000.
                EntityOne.open(handle, MakeCapacityEntity.class, where -> {
                    where.eq("dept_code_", lineCode).eq("date_", row.getFastDate("online_date_").getDate());
                }).update(item -> {
                    item.setLeft_times_(item.getLeft_times_() + row.getInt("need_times_"));
                    item.setUsed_times_(item.getUsed_times_() - row.getInt("need_times_"));
                });
                // The plan's material demand is deleted now; createMakePlan rebuilds it for the
                // new day rows.
                deleteMaterial(handle, row);
            });
            //复制一份原有计划单的数据
            DataSet dataOld = new DataSet();
            // Folds the selected plans into one row per order item and deletes them, so each item
            // is rescheduled as a single total quantity.
            mergeMK(entityMany, dataOld);

            // 根据线别获取到对应的制程
            String procCode = EntityOne.open(handle, DeptEntity.class, lineCode).get().getProcCode_();
            // The department code is the first 8 characters of the line code, so a shorter code
            // throws StringIndexOutOfBoundsException.
            String deptCode = lineCode.substring(0, 8);
            // 起始日期默认为当前日期
            createMakePlan(handle, lineCode, new FastDate(), dataOld, procCode, deptCode);
            // Commit is reached only when every item fits; a DataQueryException from
            // createMakePlan leaves the method before it.
            tx.commit();
        }
        return new DataSet().setOk();
    }


    // 变更生成计划单
    public DataSet changeMakePlan(IHandle handle, DataRow headIn) throws DataException {
        //传入：1.原始产线; 2.变更产线; 3.原始日期区间; 4.变更起始日期
        String oriLineCode = headIn.getString("ori_line_code_");
        // Dates are taken as date text for the BETWEEN filter, while new_date_ stays a FastDate
        // for createMakePlan.
        String newLineCode = headIn.getString("new_line_code_");
        String dateFrom = headIn.getFastDate("date_from_").getDate();
        String dateTo = headIn.getFastDate("date_to_").getDate();
        FastDate newDate = headIn.getFastDate("new_date_");
        String makeNo = headIn.getString("make_no_");
        int makeIt = headIn.getInt("make_it_");

        // Moves one order item's plans that have no work order from the old line and date range
        // onto the new line from new_date_. The plans already on the new line are rescheduled with it.
        try (Transaction tx = new Transaction(handle)) {
            // 查询原线别日期区间内的计划单
            EntityMany<MakePlanEntity> openMany = EntityMany.open(handle, MakePlanEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("line_code_", oriLineCode)
                        .eq("make_no_", makeNo)
                        .eq("make_it_", makeIt)
                        .eq("work_no_", "")
                        .between("online_date_", dateFrom, dateTo);
            });

            // 退回产能表已安排工时
            openMany.dataSet().forEach(row -> {
                // Same give-back of booked seconds as in recalPlan, but on the old line's capacity
                // rows.
                EntityOne.open(handle, MakeCapacityEntity.class, where -> {
                    where.eq("dept_code_", oriLineCode).eq("date_", row.getFastDate("online_date_").getDate());
                }).update(item -> {
                    item.setLeft_times_(item.getLeft_times_() + row.getInt("need_times_"));
                    item.setUsed_times_(item.getUsed_times_() - row.getInt("need_times_"));
                });
                // The moved plans' material demand is deleted here and rebuilt by createMakePlan.
                deleteMaterial(handle, row);
            });

            //复制一份原有计划单的数据
            DataSet dataOld = new DataSet();
            // The moved item is merged first, so createMakePlan schedules it ahead of the plans
            // already on the new line.
            mergeMK(openMany, dataOld);

            //1. 取出新线别起始日期后的计划单
            EntityMany<MakePlanEntity> openMany2 = EntityMany.open(handle, MakePlanEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("line_code_", newLineCode)
                        .gte("online_date_", newDate.getDate());
            });
            // The new line's capacity from newDate is rebuilt below, so a plan there with a work
            // order stops the change, as it stops a level change.
            for (MakePlanEntity item : openMany2) {
                // Runs before the new line's plans are deleted or its capacity reset.
                if (!Utils.isEmpty(item.getWork_no_()))
                    throw new DataQueryException(Lang.as("订单号%s-%s，已生成派工单，不允许变更"), item.getMake_no_(), item.getMake_it_());
            }

            //将复本数据合并计算
            openMany2.dataSet().forEach(row -> deleteMaterial(handle, row));
            mergeMK(openMany2, dataOld);

            //2. 将新线别的产能表当天起的产能充满
            EntityMany.open(handle, MakeCapacityEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("dept_code_", newLineCode).gte("date_", newDate.getDate());
            }).updateAll(item -> {
                // Every capacity day of the new line from newDate is reset to fully free. This
                // holds only because all plans there, level A included, were merged into dataOld
                // above and will be booked again.
                item.setLeft_times_(item.getWork_times_());
                item.setUsed_times_(0);
            });

            // 根据线别获取到对应的制程
            String oldProcCode = EntityOne.open(handle, DeptEntity.class, oriLineCode).get().getProcCode_();
            String procCode = EntityOne.open(handle, DeptEntity.class, newLineCode).get().getProcCode_();
            if (Utils.isEmpty(procCode)) {
                throw new DataQueryException(Lang.as("线别 %s 未设置制程, 无法变更"), newLineCode);
            }
            if (!oldProcCode.equals(procCode)) {
                throw new DataQueryException(Lang.as("新线别制程 %s 与原始线别制程 %s 不一致，无法变更"), procCode, oldProcCode);
            }
            // Department code is again the first 8 characters of the line code.
            String deptCode = newLineCode.substring(0, 8);
            createMakePlan(handle, newLineCode, newDate, dataOld, procCode, deptCode);
            tx.commit();
        }

        return new DataSet().setOk();
    }

    // 创建制作计划
    private void createMakePlan(IHandle handle, String newLineCode, FastDate newDate, DataSet dataOld, String procCode, String deptCode) throws DataQueryException {
        // 按计划, 一笔一笔排产
        dataOld.first();
        // Items are scheduled one after another, each taking the earliest capacity left by the
        // ones before, so dataOld order sets priority.
        while (dataOld.fetch()) {
            // Each entry is process`line`seconds`date, as written by calculate; a new list per
            // item.
            List<String> mpList = new ArrayList<>();

            // 查找制程 (制程 - 标准工时)
            String partCode = dataOld.getString("part_code_");
            String ordNo = dataOld.getString("make_no_");
            String ordIt = dataOld.getString("make_it_");

            //重新插入到物料需求表，已存在的订单的物料需求表删除重新插入
            EntityOne<OrdBodyEntity> openB = EntityOne.open(handle, OrdBodyEntity.class, ordNo, ordIt);
            // The material-demand rows of the rescheduled plan rows were removed by the caller;
            // they are rebuilt after the plan rows are inserted.

            // 获取制程工时
            DataSet dataStd = this.searchPartStdHour(handle, List.of(partCode));
            // StandardTime_不为0时取其值，否则取工步标准工时合计
            double stdHour = dataStd.getDouble("StandardTime_") == 0 ? dataStd.getDouble("StdHour_") : dataStd.getDouble("StandardTime_");
            // 需要秒数
            int totalHour = Utils.ceil(dataOld.getDouble("num_") * stdHour);

            // 根据新线别产能表进行工时计算，mpList 保存每日工时，返回未排完的工时
            totalHour = calculate(handle, newLineCode, totalHour, newDate, mpList, procCode);

            // Any seconds left mean the line ran out of capacity rows; the exception stops
            // scheduling before commit.
            if (totalHour > 0) {
                throw new DataQueryException(Lang.as("线别 %s 没有足够的产能安排订单号%s-%s的计划"), newLineCode, ordNo, ordIt);
            }

            // 写入 t_make_plan
            double total = 0;
            List<MakePlanEntity> makePlanItme = new ArrayList<>();
            // Every day except the last gets its seconds divided by the standard time. The last
            // takes the remainder, rounded to 4 decimals, so the days add up to the item's
            // quantity. Example: 100 units at 20 s = 2000 s; 1500 s on day one gives 75, and the
            // last day gets 25.
            for (int i = 0; i < mpList.size(); i++) {
                // Field 2 is the seconds booked that day and field 3 the date text.
                String[] arr = mpList.get(i).split("`");
                int needTimes = Integer.parseInt(arr[2]);//需要的时间
                String workDate = arr[3];//排产日期

                // 计算任务数量 工时转成数量
                double num = Utils.trunc(needTimes / stdHour);
                //最后一条数据数量=工单数量-总数量
                if (i == mpList.size() - 1) {
                    //总数量 - 前面的数量
                    num = Utils.roundTo(dataOld.getDouble("num_") - total, -4);
                }
                //写入记录
                MakePlanEntity mpEntity = new MakePlanEntity();
                mpEntity.setCorp_no_(handle.getCorpNo());
                mpEntity.setDept_code_(deptCode);
                mpEntity.setLine_code_(newLineCode);//变更新线别
                mpEntity.setProc_code_(procCode);//变更制程
                mpEntity.setMake_no_(ordNo);
                mpEntity.setMake_it_(Integer.parseInt(ordIt));
                mpEntity.setModel_(dataOld.getString("model_"));
                mpEntity.setPart_code_(partCode);
                mpEntity.setDesc_(dataOld.getString("desc_"));
                mpEntity.setUnit_(dataOld.getString("unit_"));
                mpEntity.setNum_(num);
                mpEntity.setOut_date_(dataOld.getFastDate("out_date_"));
                mpEntity.setMake_cycle_(dataOld.getInt("make_cycle_"));
                //把排程计算返回的日期放入 mpEntity
                mpEntity.setOnline_date_(new FastDate(workDate));
                // Level, model, unit, out date and cycle come from the merged row, so the new day
                // rows keep the values of the first plan merged for that item.
                mpEntity.setLevel_(dataOld.getEnum("level_", MakePlanEntity.PlanLevel.class));
                // New rows start with no work order and zeroed material, MRP and error flags.
                mpEntity.setWork_no_("");//派工单号 = 空
                mpEntity.setTo_material_(0);
                mpEntity.setTo_mrp_(0);
                mpEntity.setNeed_times_(needTimes);
                mpEntity.setErr_code_(0);

                // 更新总数量
                total += num;
                makePlanItme.add(mpEntity);
            }

            // setMaximum(0) loads no existing rows; the EntityMany serves only as the target for
            // inserting the new list.
            EntityMany.open(handle, MakePlanEntity.class, (Consumer<SqlWhere>) where -> {
                where.sqlText().setMaximum(0);
            }).insert(makePlanItme);

            // Rebuilds the material demand for each new day row from the order line read above.
            makePlanItme.forEach(item -> {
                // Rebuilds the material demand for each inserted day row from the order line read
                // above.
                var materialList = new MakePlanMaterialList(handle, item.getDept_code_(), item.getLine_code_());
                materialList.addMaterial(item.getProc_code_(), item.getMake_no_(), item.getMake_it_(), item.getOnline_date_().toFastDate(), openB);
            });
        }
    }

    //查询尚未生成计划单的订单数据
    public DataSet searchHistoyMake(IHandle handle, DataRow headIn) {
        // Lists order lines in the order-date range that no plan row mentions yet, with customer
        // short names filled in.
        MysqlQuery dsTmp = new MysqlQuery(handle);
        dsTmp.add("select h.CusCode_,h.TBNo_,h.MakeDate_,h.ManageNo_,h.TBDate_,b.It_,b.PartCode_,b.Desc_,b.Spec_,");
        dsTmp.add("b.Unit_,b.MakeNum_,b.InNum_,(b.MakeNum_-b.InNum_) as NotFNum,p.MakeCycle_,b.ErrorCode_");
        dsTmp.add("from %s h", "OrdH");
        dsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        dsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = dsTmp.addWhere();

        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_")) {
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("MakeDate_From")) {
            where.between("h.MakeDate_", headIn.getFastDate("MakeDate_From"), headIn.getFastDate("MakeDate_To"));
        }
        if (headIn.hasValue("DeptCode_")) {
            where.eq("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            where.like("h.ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Desc_")) {
            where.like("b.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Spec_")) {
            where.like("b.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Class1_")) {
            where.eq("p.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            where.eq("p.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            where.eq("p.Class3_", headIn.getString("Class3_"));
        }
        where.eq("b.MKFinish_", 0)
                .eq("b.ToMK_", 1)
                .eq("h.ToWK_", 0)
                .neq("b.MakeNum_", 0)
                .eq("b.Final_", 1)
                .eq("p.PartSource_", PartinfoEntity.PartSourceEnum.自制件);
        // The search text joins one AND group of OR-ed contains-style matches over part,
        // description, spec and both remarks.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND()
                    .like("b.PartCode_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("b.Desc_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("b.Spec_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("h.Remark_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("b.Remark_", searchText, SqlWhere.LinkOptionEnum.All);
        }

        where.build();
        // Added after build, so it extends the generated WHERE clause; it drops order lines that
        // already have any plan row.
        dsTmp.add("and not exists(select UID_ from %s where corp_no_='%s' and make_no_=b.TBNo_ and make_it_=b.It_)",
                "t_make_plan", handle.getCorpNo());
        dsTmp.add("order by h.MakeDate_,b.TBNo_,b.It_");
        dsTmp.openReadonly();

        // Customer names come from one batch cache instead of one query per row.
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);

        while (dsTmp.fetch()) {
            dsTmp.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dsTmp.getString("CusCode_")));
        }

        return dsTmp.setOk();
    }

    // 返回未完成的剩余工时
    private int calculate(IHandle handle, String lineCode, int total, FastDate onlineDate, List<String> mpList, String procCode) {
        //按日期顺序占用产线剩余工时
        MysqlQuery dsTmp = new MysqlQuery(handle);
        // Reads the line's capacity rows that still have free seconds, from onlineDate onward in
        // date order; opened writable so each consumed day can be posted.
        dsTmp.add("select * from %s", "t_make_capacity");
        SqlWhere where = dsTmp.addWhere();
        where.eq("corp_no_", handle.getCorpNo())
                .eq("dept_code_", lineCode)
                .gt("left_times_", 0);
        where.gte("date_", onlineDate);
        where.build();
        dsTmp.add("order by date_");
        dsTmp.open();
        while (dsTmp.fetch()) {
            int leftTimes = dsTmp.getInt("left_times_");
            dsTmp.edit();
            // A day with less room than needed is filled completely: used becomes work_times_ and
            // left becomes 0. Example: 10000 s needed with 3600 left books 3600 and carries 6400
            // on.
            if (total > leftTimes) {
                mpList.add(procCode + "`" + lineCode + "`" + leftTimes + "`" + String.valueOf(dsTmp.getFastDate("date_")));
                dsTmp.setValue("used_times_", dsTmp.getInt("work_times_"));
                dsTmp.setValue("left_times_", 0);
                dsTmp.post();
                total -= leftTimes;
            } else {
                // The day that covers the rest books only what remains: with 28800 left and 6400
                // needed, used rises by 6400, left becomes 22400, and the loop ends.
                mpList.add(procCode + "`" + lineCode + "`" + total + "`" + String.valueOf(dsTmp.getFastDate("date_")));
                dsTmp.setValue("used_times_", dsTmp.getInt("used_times_") + total);
                dsTmp.setValue("left_times_", leftTimes - total);
                dsTmp.post();
                total = 0;
                break;
            }
        }
        // Returns 0 when everything was booked; otherwise the seconds still unbooked after the
        // last capacity row.
        return total;
    }

    private void mergeMK(EntityMany<MakePlanEntity> openMany, DataSet dataOld) {
        openMany.dataSet().forEach(entity -> {
            // Rows are keyed by order and item only, so plans of one item on different days or
            // lines merge: two days of 40 and 60 give one row of 100 carrying the first row's
            // other fields.
            if (!dataOld.locate("make_no_;make_it_", entity.getString("make_no_"), entity.getString("make_it_"))) {
                dataOld.append().copyRecord(entity);
            } else {
                dataOld.setValue("num_", dataOld.getDouble("num_") + entity.getDouble("num_"));
            }
        });
        // The source plan rows are deleted after copying; from here dataOld holds their only copy.
        openMany.deleteAll();
    }

    private void deleteMaterial(IHandle handle, DataRow row) {
        // Deletes all material-demand rows that share the plan row's department, line, process,
        // order, item and date.
        EntityMany.open(handle, MakeMaterialEntity.class, row.getString("dept_code_"), row.getString("line_code_"),
                row.getString("proc_code_"), row.getString("make_no_"), row.getString("make_it_"),
                row.getFastDate("online_date_").getDate()).deleteAll();
    }

    //计算始末时间差
    private long duration(Datetime from, Datetime to) {
        // 将传入的日期转换为 LocalDate
        LocalDate date1 = LocalDate.parse(from.getDate());
        LocalDate date2 = LocalDate.parse(to.getDate());
        // LocalDate.parse reads ISO yyyy-MM-dd text. The result counts both ends: the same day
        // gives 1, and day D to D+2 gives 3.
        long between = ChronoUnit.DAYS.between(date1, date2);
        return between + 1;
    }
}
