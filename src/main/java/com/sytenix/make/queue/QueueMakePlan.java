/*
 * Queue consumer that turns one order line into production plan rows by reserving daily line
 * capacity. execute loads the order head and body, works out the standard hours, and sets an
 * online date a set number of days before the make date. For each BOM process it reserves capacity
 * rows in t_make_capacity through calculate; calculate lowers left_times_ and appends
 * "line`times`date`stdHour" strings to a shared list. Those strings become MakePlanEntity rows,
 * which are inserted together with their materials in one transaction, and a follow-up calculation
 * message is then pushed. create and deleteMakePlan enqueue one message per selected row.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.make.entity.MakePlanEntity;
import com.sytenix.make.queue.data.QueueMakePlanData;
import com.sytenix.make.utils.MakePlanMaterialList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.make.service.CallCreateMakePlan;
import site.diteng.common.make.utils.ExtendBomImpl;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;

@Component
@Description("创建生产计划队列")
public class QueueMakePlan extends AbstractObjectQueue<QueueMakePlanData> implements CallCreateMakePlan {

    @Override
    public boolean execute(IHandle handle, QueueMakePlanData entity, MessageProps props) {

        String makeNo = entity.getMakeNo();
        int makeIt = entity.getMakeIt();

        OrdHeadEntity dsH = EntityOne.open(handle, OrdHeadEntity.class, makeNo)
                .isEmptyThrow(() -> new KnowallException("订单不存在").add(makeNo)).get();
        EntityOne<OrdBodyEntity> openB = EntityOne.open(handle, OrdBodyEntity.class, makeNo, String.valueOf(makeIt));
        OrdBodyEntity dsB = openB.get();

        String cusCode = dsH.getCusCode_();
        FastDate makeDate = dsH.getMakeDate_().toFastDate();

        // Quantity still to make is the ordered amount minus what is already in, e.g. 100 ordered
        // and 30 in gives 70.
        double makeNum = dsB.getMakeNum_() - dsB.getInNum_();
        String partCode = dsB.getPartCode_();

        // bom 二阶
        ExtendBomImpl extendBom = SpringBean.get(ExtendBomImpl.class);
        extendBom.init(handle, partCode);
        try {
            // A BOM validation failure records error code 3 on the order line and returns true
            // without creating any plan.
            extendBom.loadBomL2(cusCode);
        } catch (DataValidateException e) {
            openB.update(item -> item.setErrorCode_(3));
            return true;
        }

        double stdHour = extendBom.getStdHour();
        // With no BOM-level standard hours, the hours of all work steps for the BOM's process list
        // are summed; an empty list or a zero sum records error code 4 and stops.
        if (stdHour == 0) {
            List<String> procList = extendBom.getBOML2ProcList();
            if (Utils.isEmpty(procList)) {
                openB.update(item -> item.setErrorCode_(4));
                return true;
            }
            stdHour = EntityMany.open(handle, WorkStepEntity.class, where -> where.in("ProcCode_", procList)).stream().mapToDouble(item -> item.getStdHour_()).sum();
            if (stdHour == 0) {
                openB.update(item -> item.setErrorCode_(4));
                return true;
            }
        }

        // 商品信息
        PartinfoEntity part = EntityOne.open(handle, PartinfoEntity.class, partCode)
                .isEmptyThrow(() -> new KnowallException("商品资料不存在").add(partCode)).get();
        int makeCycle = part.getMakeCycle_();
        String modelCode = part.getModelCode_();
        String desc = part.getDesc_();
        String unit = part.getUnit_();
        // Plans must be online makeCycle days before the make date, e.g. make date day 20 with a
        // cycle of 5 gives day 15; this bounds the normal scheduling window.
        FastDate onlineDate = makeDate.inc(Datetime.DateType.Day, -makeCycle).toFastDate();

        /*
         * 1.判断有多少道工序
         * 2.每道工序是否有生产线
         * 3.每道工序，每条产线是否有产能
         * */
        try (Transaction tx = new Transaction(handle)) {
            List<String> procCodes = extendBom.getProcCodes();
            // 工序编码 -> 预排程信息
            Map<String, List<String>> mpMap = new LinkedHashMap<>();
            for (String item : procCodes) {
                List<String> mpList = new ArrayList<>();
                // Each process entry is a backtick-joined "procCode`deptCode`stdHour" string.
                String procCode = item.split("`")[0];
                String deptCode = item.split("`")[1];
                double procStdHour = Double.parseDouble(item.split("`")[2]);
                // 如果匹配不到 ，那么拿系统的资料
                if (procStdHour == 0) {
                    procStdHour = EntityMany.open(handle, WorkStepEntity.class, where -> where.eq("ProcCode_", procCode)).stream().mapToDouble(step -> step.getStdHour_()).sum();
                }
                // Capacity is counted in times: quantity times hours per unit, rounded up, e.g. 70
                // × 1.5 = 105, and 70 × 0.33 = 23.1 becomes 24.
                int total = Utils.ceil(makeNum * procStdHour);
                // 根据部门编码查询到所有的生产线
                EntityMany<DeptEntity> deptList = EntityMany.open(handle, DeptEntity.class, where ->
                        where.like("Code_", deptCode, SqlWhere.LinkOptionEnum.Right).eq("length(Code_)", 16)
                                .eq("Disable_", false));
                List<String> list = deptList.stream().map(row -> row.getCode_()).toList();
                // A process with no enabled 16-character line codes under its department is
                // skipped and gets no entry in mpMap.
                if (list.isEmpty()) {
                    continue;
                }
                // 预排计算
                MysqlQuery ds = new MysqlQuery(handle);
                // Picks the line that owns the earliest day between today and the online date that
                // still has times left.
                ds.add("select dept_code_ from %s", "t_make_capacity");
                ds.addWhere().eq("corp_no_", handle.getCorpNo())
                        .in("dept_code_", list)
                        .between("date_", new FastDate(), onlineDate)
                        // 剩余次数大于0
                        .gt("left_times_", 0).build();
                ds.setMaximum(1);
                ds.add("order by date_");
                ds.open();
                if (ds.eof()) {
                    continue;
                }
                String firstLine = ds.getString("dept_code_");
                // Normal mode fills that line's days inside the window in date order; the return
                // value is what is still unallocated.
                int result = calculate(handle, firstLine, total, onlineDate, mpList, true, "", procStdHour);
                if (result > 0) {
                    MysqlQuery ds2 = new MysqlQuery(handle);
                    ds2.add("select distinct dept_code_ from %s", "t_make_capacity");
                    ds2.addWhere().eq("corp_no_", handle.getCorpNo())
                            .in("dept_code_", list)
                            // 第一条产线去掉
                            .neq("dept_code_", firstLine)
                            .between("date_", new FastDate(), onlineDate)
                            .gt("left_times_", 0).build();
                    // Only one other line is read, the one with the most times left, so the fetch
                    // loop below runs at most once.
                    ds2.setMaximum(1);
                    ds2.add("order by left_times_ desc,date_");// 剩余次数多优先
                    ds2.open();
                    if (ds2.eof()) {
                        // With no other line available, the rest goes onto the first line's days
                        // after the online date, in date order, until it is used up or those days
                        // run out.
                        result = calculate(handle, firstLine, result, onlineDate, mpList, false, "", procStdHour);
                    } else {
                        while (ds2.fetch()) {
                            String lineCode = ds2.getString("dept_code_");
                            result = calculate(handle, lineCode, result, onlineDate, mpList, true, "", procStdHour);
                        }
                        // Each pass gives every line its earliest free day after onlineDate, until
                        // nothing remains or no line has a free day left.
                        while (result > 0) {
                            // Keeps the remainder from the start of a pass, so a pass that places
                            // nothing ends the loop instead of repeating forever.
                            int before = result;
                            for (String lineCode : list) {
                                MysqlQuery ds3 = new MysqlQuery(handle);
                                ds3.add("select * from %s", "t_make_capacity");
                                ds3.addWhere().eq("corp_no_", handle.getCorpNo())
                                        .eq("dept_code_", lineCode)
                                        .gt("date_", onlineDate)
                                        .gt("left_times_", 0).build();
                                ds3.add("order by date_");// 日期正序排序
                                ds3.setMaximum(1);
                                ds3.open();
                                if (!ds3.eof()) {
                                    FastDate date = ds3.getFastDate("date_");
                                    String workdate = date.getDate();
                                    // Passing a work date limits calculate to that one day, so
                                    // each line gives at most one day per pass.
                                    result = calculate(handle, lineCode, result, onlineDate, mpList, false, workdate, procStdHour);
                                    if (result == 0) {
                                        break;
                                    }
                                } else {
                                    continue;
                                }
                            }
                            if (result == before) {
                                // No line had a later free day, so whatever remains stays
                                // unplanned.
                                break;
                            }
                        }
                    }
                }
                // The list can be empty when the line query found rows but calculate placed
                // nothing; the process is still added.
                mpMap.put(procCode, mpList);
            }
            // 如果是空的，那么就是没有提前的预排工单
            if (mpMap.isEmpty()) {
                // Only when every process was skipped is error code 6 recorded and the transaction
                // committed without any plan rows.
                openB.update(item -> item.setErrorCode_(6));
                tx.commit();
                return true;
            }
            // 创建排程信息
            List<MakePlanEntity> makePlanItme = new ArrayList<>();
            for (String procCode : mpMap.keySet()) {
                double total = 0;
                List<String> mpList = mpMap.get(procCode);
                for (int i = 0; i < mpList.size(); i++) {
                    String[] arr = mpList.get(i).split("`");
                    String lineCode = arr[0];
                    int needTimes = Integer.parseInt(arr[1]);// 需要次数
                    String workDate = arr[2];// 开班日期
                    // The department code is the first 8 characters of the line code.
                    String deptCode = lineCode.substring(0, 8);// 部门编码
                    double procStdHour = Double.parseDouble(arr[3]);// 工作点次
                    // 获得数量 = 工单次数/工序总点数
                    double num = Utils.trunc(needTimes / procStdHour);
                    // 最后一个生产线的数量=总数-当前总数
                    if (i == mpList.size() - 1) {
                        // The last entry takes the rest of the quantity so that a process's
                        // entries add up to makeNum, e.g. 70 − 30 = 40.
                        num = Utils.roundTo(makeNum - total, -4);
                    }
                    // 创建计划
                    MakePlanEntity mpEntity = new MakePlanEntity();
                    mpEntity.setCorp_no_(handle.getCorpNo());
                    mpEntity.setDept_code_(deptCode);
                    mpEntity.setLine_code_(lineCode);
                    mpEntity.setProc_code_(procCode);
                    mpEntity.setMake_no_(makeNo);
                    mpEntity.setMake_it_(makeIt);
                    mpEntity.setModel_(modelCode);// 型号
                    mpEntity.setPart_code_(partCode);
                    mpEntity.setDesc_(desc);
                    mpEntity.setUnit_(unit);
                    mpEntity.setNum_(num);
                    mpEntity.setOut_date_(makeDate);// 订单日期
                    mpEntity.setMake_cycle_(makeCycle);
                    mpEntity.setOnline_date_(new FastDate(workDate));
                    mpEntity.setLevel_(MakePlanEntity.PlanLevel.未设置);
                    mpEntity.setWork_no_("");// 工单号产生后再更新
                    mpEntity.setTo_material_(0);
                    mpEntity.setTo_mrp_(0);
                    mpEntity.setNeed_times_(needTimes);
                    mpEntity.setErr_code_(0);
                    total += num;
                    makePlanItme.add(mpEntity);
                }
            }
            // 保存生产计划
            EntityMany.open(handle, MakePlanEntity.class, where -> where.sqlText().setMaximum(0)).insert(makePlanItme);

            // 为每个计划登记所需物料
            makePlanItme.forEach(item -> {
                // Materials are registered per plan under that plan's department, line, process
                // and online date.
                MakePlanMaterialList materialList = new MakePlanMaterialList(handle, item.getDept_code_(), item.getLine_code_());
                materialList.addMaterial(item.getProc_code_(), makeNo, makeIt, item.getOnline_date_().toFastDate(), openB);
            });

            if (dsB.getErrorCode_() != 0) {
                // Once plans exist, any error code left by an earlier failed run is cleared.
                openB.update(item -> item.setErrorCode_(0));
            }

            tx.commit();
        }
        // 后续排程计算
        SpringBean.get(QueueMakePlanCalculate.class).pushToLocal(handle, DataRow.of());
        return true;
    }

    /*
     * 计算日期
     * normalMode：正常模式
     * onlineDate：排程上线日期
     * workdate:指定的生产日期
     * */
    private int calculate(IHandle handle, String lineCode, int total, FastDate onlineDate, List<String> mpList, boolean normalMode, String workdate, double stdHour) {
        // Reads every day of the line with times left; the modes select today to online date,
        // every day after it, or one given day.
        MysqlQuery dsTmp = new MysqlQuery(handle);
        dsTmp.add("select * from %s", "t_make_capacity");
        SqlWhere where = dsTmp.addWhere();
        where.eq("corp_no_", handle.getCorpNo())
                .eq("dept_code_", lineCode)
                .gt("left_times_", 0);
        if (normalMode) {
            where.between("date_", new FastDate(), onlineDate);
        } else {
            if (Utils.isEmpty(workdate)) {
                where.gt("date_", onlineDate);
            } else {
                where.eq("date_", workdate);
            }
        }
        where.build();
        dsTmp.add("order by date_");// 日期正序排序
        dsTmp.open();
        while (dsTmp.fetch()) {
            int leftTimes = dsTmp.getInt("left_times_");// 剩余
            dsTmp.edit();
            // Greedy fill in date order, e.g. days with 40 and 50 left and total 60: the first day
            // records 40 and drops to 0, the second records 20 and keeps 30, and 0 is returned.
            if (total > leftTimes) {
                mpList.add(lineCode + "`" + leftTimes + "`" + dsTmp.getFastDate("date_") + "`" + stdHour);
                // A fully consumed day sets used_times_ to the day's work_times_ rather than
                // adding to the old value.
                dsTmp.setValue("used_times_", dsTmp.getInt("work_times_"));
                dsTmp.setValue("left_times_", 0);
                dsTmp.post();
                // 计算剩余总数
                total = total - leftTimes;
            } else {
                mpList.add(lineCode + "`" + total + "`" + dsTmp.getFastDate("date_") + "`" + stdHour);
                dsTmp.setValue("used_times_", dsTmp.getInt("used_times_") + total);
                dsTmp.setValue("left_times_", leftTimes - total);
                dsTmp.post();
                total = 0;
                break;
            }
        }
        // Returns the times that could not be placed; 0 means everything fit.
        return total;
    }

    public Class<QueueMakePlanData> getClazz() {
        return QueueMakePlanData.class;
    }

    @Override
    public void create(IHandle handle, DataSet data) {
        QueueMakePlan queue = SpringBean.get(QueueMakePlan.class);
        // All messages share one group named after the action and the current user, and the group
        // is started only after every item has been added.
        MessageGroup group = new MessageGroup(handle, String.format("%s(%s)", Lang.as("创建生产计划"), handle.getUserCode()));
        data.first();
        while (data.fetch()) {
            String tbNo = data.getString("TBNo_");
            int it = data.getInt("It_");
            MessageData item = group.addItem(queue.getToLocal(handle, new QueueMakePlanData(tbNo, it)));
            // Each create message carries a sleep of 10, which delete messages do not.
            item.setSleep(10);
            group.next();
        }
        group.start();
    }

    @Override
    public void deleteMakePlan(IHandle handle, DataSet data) {
        QueueMakePlanDelete queue = SpringBean.get(QueueMakePlanDelete.class);
        MessageGroup group = new MessageGroup(handle, String.format("%s(%s)", Lang.as("删除生产计划"), handle.getUserCode()));
        data.first();
        while (data.fetch()) {
            String tbNo = data.getString("TBNo_");
            int it = data.getInt("It_");
            // Deletion reuses the same order-number and line payload, but sends it to the delete
            // queue.
            group.addItem(queue.getToLocal(handle, new QueueMakePlanData(tbNo, it)));
            group.next();
        }
        group.start();
    }
}
