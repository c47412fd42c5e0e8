/*
 * Turns one production daily report into piece-rate salary records for the staff listed on each of
 * its lines. execute sums the report's detail quantities by part, work order and quality grade,
 * then hands each line with staff to process. process finds the latest final pricing sheet for the
 * department and process step, falling back to parent departments. From that sheet it gets quality
 * coefficients, a unit price and a capacity factor for the quantity band. It splits the line's
 * total salary among staff by position coefficient and, inside a transaction, writes each share as
 * a detail row and adds it to a monthly total. Plugins registered for this queue can add fields
 * and replace the quantity, price, coefficient and salary steps.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.make.entity.PieceSalaryDetail;
import com.sytenix.make.entity.PieceSalaryTotal;
import com.sytenix.make.entity.Procdeputeb;
import com.sytenix.make.entity.Procdeputeh;
import com.sytenix.make.entity.Prodayb;
import com.sytenix.make.entity.Prodayh;
import com.sytenix.make.entity.SalaryCalculateEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.person.entity.PhrPositionEntity;

/**
 * 计件薪资计算队列
 */
@Component
@Description("计件薪资计算队列")
public class QueueSalaryCalculate extends AbstractObjectQueue<SalaryCalculateEntity> {
    private static final Logger log = LoggerFactory.getLogger(QueueSalaryCalculate.class);

    @Override
    public Class<SalaryCalculateEntity> getClazz() {
        return SalaryCalculateEntity.class;
    }

    @Override
    public boolean execute(IHandle handle, SalaryCalculateEntity entity, MessageProps props) {
        List<Plugin_QueueSalaryCalculate_execute> pluginsList = PluginFactory.getPlugins(handle, Plugin_QueueSalaryCalculate_execute.class);
        Optional<Prodayh> prodayHead = EntityQuery.findOne(handle, Prodayh.class, entity.getTbNo());
        Set<Prodayb> prodayBody = EntityQuery.findMany(handle, Prodayb.class, entity.getTbNo());
        // A report with no head or no lines produces no salary records, and the method still
        // returns true.
        if (Utils.isEmpty(prodayBody) || prodayHead.isEmpty())
            return true;
        var query = new MysqlQuery(handle);
        query.add("select PartCode_,OrdNo_,Reject_,sum(Num_) as Num_,sum(Balance_) as Balance_")
                .add("from %s", "t_proday_detail")
                .addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", entity.getTbNo())
                .build();

        // Rows are grouped under a key of part code and work-order number joined by "-", which
        // matches the key built for each report line below.
        query.add("group by PartCode_,OrdNo_,Reject_")
                .openReadonly();
        //      产品编码+工单号
        var map = query.records().stream()
                .collect(Collectors.groupingBy(item -> String.join("-", item.getString("PartCode_"), item.getString("OrdNo_"))));

        // The catch sits outside the loop, so a DataException stops the remaining lines, is logged
        // at info level, and the method returns true.
        try {
            for (var prodayb : prodayBody) {
                if (Utils.isEmpty(prodayb.getStaffCodes_())) continue;
                // All three grades start at zero, so each grade is present in the map when process
                // weights it.
                HashMap<ProdayDetailEntity.RejectEnum, Double> typeMap = new HashMap<>();
                typeMap.put(ProdayDetailEntity.RejectEnum.合格, 0D);
                typeMap.put(ProdayDetailEntity.RejectEnum.让步接受, 0D);
                typeMap.put(ProdayDetailEntity.RejectEnum.不合格, 0D);
                String mapKey = String.join("-", prodayb.getPartCode_(), prodayb.getOrdNo_());
                if (map.containsKey(mapKey)) {
                    for (var row : map.get(mapKey)) {
                        ProdayDetailEntity.RejectEnum reject = row.getEnum("Reject_", ProdayDetailEntity.RejectEnum.class);
                        if (typeMap.containsKey(reject)) {
                            // Each grade collects both Num_ and Balance_. A grade value outside
                            // the three seeded keys is ignored.
                            typeMap.put(reject, typeMap.get(reject) + row.getDouble("Num_") + row.getDouble("Balance_"));
                        }
                    }
                } else {
                    // When the line has no detail rows, its output quantity is counted entirely as
                    // qualified.
                    typeMap.put(ProdayDetailEntity.RejectEnum.合格, prodayb.getOutNum_());
                }
                var dataRow = new DataRow();
                dataRow.setValue("dept_code_", prodayHead.get().getDeptCode_());
                dataRow.setValue("part_code_", prodayb.getPartCode_());
                dataRow.setValue("proc_code_", prodayb.getProcCode_());
                dataRow.setValue("staff_code_", prodayb.getStaffCodes_());
                dataRow.setValue("status_", entity.getStatus());
                // Plugins may add fields to the row before it is passed to process.
                pluginsList.forEach(item -> item.execute_attachDataRow(dataRow, prodayb));
                process(handle, dataRow, typeMap, prodayb, pluginsList);
            }
            return true;
        } catch (DataException e) {
            log.info(e.getMessage(), e);
            return true;
        }
    }

    /**
     * Hooks used by process: attachFilter decides whether a part takes the custom path;
     * attachQualityNum then supplies sumNum and totalNum; attachOriUp supplies the unit price;
     * attachPostCoefficient handles staff coefficients; attachSalary replaces each person's share.
     */
    public interface Plugin_QueueSalaryCalculate_execute extends Plugin {

        //散发附加字段数据
        void execute_attachDataRow(DataRow dataRow, Prodayb prodayb);

        //扩展位置系数累计和
        void execute_attachPostCoefficient(IHandle handle, Prodayb prodayb, DataRow row, List<position> positions);

        //发出扩展数量统计
        void execute_attachQualityNum(IHandle handle, DataRow dataRow, HashMap<ProdayDetailEntity.RejectEnum, Double> typeMap);

        //额外获取OriUP_
        Double execute_attachOriUp(IHandle handle, DataRow headIn) throws DataException;

        //自定义过滤
        boolean execute_attachFilter(IHandle handle, DataRow dataRow);

        //获取自定义薪资
        double execute_attachSalary(double totalSalary, Double postCoefficient);
    }

    /**
     * One staff member's entry in the salary split; postCoefficient is that person's weight
     * against the sum of all entries.
     */
    public record position(String staffCode, String position, Double postCoefficient) {
    }

    /**
     * Calculates and stores the salary for one report line. headIn must carry dept_code_,
     * proc_code_, part_code_, staff_code_ (comma separated) and status_, where 1 writes positive
     * amounts, 0 writes negative ones, and any other value writes nothing.
     */
    private void process(IHandle handle, DataRow headIn, HashMap<ProdayDetailEntity.RejectEnum, Double> typeMap, Prodayb prodayb, List<Plugin_QueueSalaryCalculate_execute> pluginsList) throws DataException {
        //根据部门和工序编码查询最新计价单
        String deptCode = headIn.getString("dept_code_");
        String procCode = headIn.getString("proc_code_");
        SqlText sqlText = SqlWhere.create(Procdeputeh.class)
                .eq("CorpNo_", handle.getCorpNo())
                .eq("DeptCode_", deptCode)
                .eq("ProcCode_", procCode)
                .eq("Final_", true)
                .build();
        Set<Procdeputeh> procdeputeHead = EntityQuery.findMany(handle, Procdeputeh.class, sqlText);
        // The lookup falls back through up to two parent departments, each time dropping the last
        // four characters, e.g. A00100020003 → A0010002 → A001. A code too short for a cut becomes
        // an empty string.
        if (Utils.isEmpty(procdeputeHead)) {
            //如果员工部门找不到计价单，向上找一级部门是否存在最新计价单
            String upDeptCode = deptCode.substring(0, Math.max(0, deptCode.length() - 4));
            sqlText = SqlWhere.create(Procdeputeh.class)
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("DeptCode_", upDeptCode)
                    .eq("ProcCode_", procCode)
                    .eq("Final_", true)
                    .build();
            procdeputeHead = EntityQuery.findMany(handle, Procdeputeh.class, sqlText);
            if (Utils.isEmpty(procdeputeHead)) {
                //如果上一级部门找不到计价单，继续向上找一级部门是否存在最新计价单
                upDeptCode = upDeptCode.substring(0, Math.max(0, upDeptCode.length() - 4));
                sqlText = SqlWhere.create(Procdeputeh.class)
                        .eq("CorpNo_", handle.getCorpNo())
                        .eq("DeptCode_", upDeptCode)
                        .eq("ProcCode_", procCode)
                        .eq("Final_", true)
                        .build();
                procdeputeHead = EntityQuery.findMany(handle, Procdeputeh.class, sqlText);
            }
        }
        //根据最新计价单流水号找到计价单体
        Set<String> tbNos = procdeputeHead.stream()
                .map(item -> item.getTBNo_())
                .collect(Collectors.toSet());
        // When no pricing head is found, a fresh GUID keeps the IN list non-empty for the body
        // query.
        if (Utils.isEmpty(tbNos)) {
            tbNos.add(Utils.getGuid());
        }
        String partCode = headIn.getString("part_code_");
        sqlText = SqlWhere.create(Procdeputeb.class)
                .eq("CorpNo_", handle.getCorpNo())
                .in("TBNo_", tbNos)
                .eq("PartCode_", partCode)
                .build();
        sqlText.add("order by TBNo_ desc");
        Set<Procdeputeb> procdeputeBody = EntityQuery.findMany(handle, Procdeputeb.class, sqlText);
        // A blank body stands in when no body row is found, so the coefficient and price reads
        // below still have an object to read.
        if (procdeputeBody.isEmpty()) {
            procdeputeBody.add(new Procdeputeb());
        }
        // This row supplies the quality coefficients, and its TBNo_ restricts the band match below
        // to the same pricing sheet.
        Procdeputeb procdeputeB = procdeputeBody.stream()
                .findFirst().get();
        String tbNo = procdeputeB.getTBNo_();
        //处理数量
        double sumNum = 0;
        double totalNum = 0;
        // 如果有可以符合此队列扩展字段类型，则执行自定义逻辑，没有则继续使用原有逻辑
        boolean isCustom = pluginsList.stream()
                .anyMatch(item -> item.execute_attachFilter(handle, DataRow.of("part_code_", partCode)));
        if (isCustom) {
            DataRow row = new DataRow();
            pluginsList.forEach(item -> item.execute_attachQualityNum(handle, row, typeMap));
            sumNum = row.getDouble("sumNum");
            totalNum = row.getDouble("totalNum");
        } else {
            // Every grade counts toward sumNum, but totalNum is weighted by grade. For example,
            // 100 qualified, 10 accepted and 5 rejected with coefficients 1, 0.8 and 0 give sumNum
            // 115 and totalNum 108.
            for (var map : typeMap.entrySet()) {
                Double num = map.getValue();
                sumNum += num;
                switch (map.getKey()) {
                    case 合格:
                        totalNum += num * procdeputeB.getQualityA_();
                        break;
                    case 让步接受:
                        totalNum += num * procdeputeB.getQualityB_();
                        break;
                    case 不合格:
                        totalNum += num * procdeputeB.getQualityC_();
                        break;
                    default:
                        break;
                }
            }
        }
        //按数量区间匹配计价单体
        double sum = sumNum;
        // The band is chosen on the unweighted sumNum, with both ends inclusive. If no band covers
        // it, a blank body is used.
        Procdeputeb procdeputeb = procdeputeBody.stream()
                .filter(item -> Objects.equals(item.getTBNo_(), tbNo) && sum >= item.getFlowStart_() && sum <= item.getFlowEnd_())
                .findFirst()
                .orElse(new Procdeputeb());
        //处理UP价
        Double quota = null;
        if (isCustom) {
            // The price is always taken from the first plugin in the list, whichever plugin's
            // filter matched.
            quota = pluginsList.get(0).execute_attachOriUp(handle, DataRow.of("part_code_", partCode));
        } else {
            quota = procdeputeb.getOriUP_();
        }
        // With a price of 0.5 and a capacity of 1.2, oriUP is 0.6, so a totalNum of 108 gives a
        // totalSalary of 64.8.
        Double oriUP = quota * procdeputeb.getFlowCapacity_();
        //总的薪资
        double totalSalary = totalNum * oriUP;
        //获取个人和职业
        Set<String> staffCodes = List.of(headIn.getString("staff_code_").split(","))
                .stream()
                .collect(Collectors.toSet());
        if (Utils.isEmpty(staffCodes)) {
            return;
        }
        BatchCache<PhrEntity> phrList = EntityQuery.findBatch(handle, PhrEntity.class);
        BatchCache<PhrPositionEntity> phrPositionList = EntityQuery.findBatch(handle, PhrPositionEntity.class);
        List<position> positionList = new ArrayList<>();
        double postCoefficientSum = 0;
        // Splitting on commas into a set means a code listed twice is paid once. Codes with no
        // staff record are skipped and do not add to the coefficient sum.
        for (String staffCode : staffCodes) {
            Optional<PhrEntity> phr = phrList.get(staffCode);
            if (phr.isEmpty())
                continue;
            // Without plugins, the weight comes from the person's position, and 1 is used when no
            // position record exists.
            if (pluginsList.isEmpty()) {
                Optional<PhrPositionEntity> phrPosition = phrPositionList.get(phr.get().getPosition_());
                double postCoefficient = phrPosition.map(PhrPositionEntity::getPostCoefficient_)
                        .orElse(1D);
                positionList.add(new position(staffCode, phr.get().getPosition_(), postCoefficient));
                postCoefficientSum += postCoefficient;
                continue;
            }
            DataRow row = new DataRow();
            row.setValue("sum_", postCoefficientSum);
            row.setValue("staff_code_", staffCode);
            // With plugins, the loop adds no entry itself. Plugins must append to positionList and
            // write the new running total back into sum_, which is read as the coefficient sum.
            pluginsList.forEach(item -> item.execute_attachPostCoefficient(handle, prodayb, row, positionList));
            postCoefficientSum = row.getDouble("sum_");
        }
        try (Transaction tx = new Transaction(handle)) {
            //计算计件工资，等于员工职业系数/总系数（含各部门）*每人数量*最新计价单价*款系数
            for (var position : positionList) {
                String staffCode = position.staffCode;
                // The share is proportional to weight. For example, weights 1 and 2 split 64.8
                // into 21.6 and 43.2.
                Double staffSalary = totalSalary * position.postCoefficient / postCoefficientSum;
                for (Plugin_QueueSalaryCalculate_execute plugin : pluginsList) {
                    // Each plugin replaces the proportional share outright, so with several
                    // plugins the last one's value is used.
                    staffSalary = plugin.execute_attachSalary(totalSalary, position.postCoefficient);
                }
                DataRow dataRow = new DataRow();
                dataRow.setValue("staff_code_", staffCode);
                dataRow.setValue("part_code_", partCode);
                dataRow.setValue("ori_up_", quota);
                dataRow.setValue("post_coefficient_", position.postCoefficient);
                dataRow.setValue("qualitya_", procdeputeB.getQualityA_());
                dataRow.setValue("qualityb_", procdeputeB.getQualityB_());
                dataRow.setValue("qualityc_", procdeputeB.getQualityC_());
                dataRow.setValue("flow_capacity_", procdeputeb.getFlowCapacity_());
                dataRow.setValue("dept_code_", deptCode);
                dataRow.setValue("num_", sumNum);
                // The amount is rounded to two decimals before its sign is set by status_.
                switch (headIn.getInt("status_")) {
                    case 0:
                        appendToPieceSalary(handle, dataRow, prodayb, -Utils.roundTo(staffSalary, -2));
                        break;
                    case 1:
                        appendToPieceSalary(handle, dataRow, prodayb, Utils.roundTo(staffSalary, -2));
                        break;
                    default:
                        break;
                }
            }
            // One commit covers the detail and total writes for every staff member on this line.
            tx.commit();
        }
    }

    /**
     * Applies one staff amount for a report line: the detail record is keyed by report number,
     * line number and staff code, and the monthly total by the current year-month and staff code.
     */
    private void appendToPieceSalary(IHandle handle, DataRow headIn, Prodayb prodayb, Double staffSalary) {
        String staffCode = headIn.getString("staff_code_");
        String partCode = headIn.getString("part_code_");
        EntityOne<PieceSalaryDetail> one = EntityOne.open(handle, PieceSalaryDetail.class,
                prodayb.getTBNo_(), prodayb.getIt_().toString(), staffCode);
        // An existing detail row is deleted whatever the amount's sign. A new one is inserted only
        // for a positive amount, so a negative amount with no prior row writes no detail.
        if (one.isPresent()) {
            one.delete();
        } else if (staffSalary > 0.0) {
            one.orElseInsert(item -> {
                item.setDate_(new FastDate());
                item.setTb_no_(prodayb.getTBNo_());
                item.setIt_(prodayb.getIt_());
                item.setNum_(headIn.getDouble("num_"));
                item.setOri_up_(headIn.getDouble("ori_up_"));
                item.setPart_code_(partCode);
                item.setStaff_code_(staffCode);
                item.setSalary_(staffSalary);
                item.setPost_coefficient_(headIn.getDouble("post_coefficient_"));
                item.setQualitya_(headIn.getDouble("qualitya_"));
                item.setQualityb_(headIn.getDouble("qualityb_"));
                item.setQualityc_(headIn.getDouble("qualityc_"));
                item.setDept_code_(headIn.getString("dept_code_"));
                item.setFlow_capacity_(headIn.getDouble("flow_capacity_"));
            });
        }
        String yearMonth = new FastDate().getYearMonth();
        var salaryTotalOne = EntityOne.open(handle, PieceSalaryTotal.class, yearMonth, staffCode);
        // The monthly total is adjusted even when no detail row was written, and an existing total
        // is clamped at zero. For example, a total of 30 with an amount of -50 becomes 0.
        salaryTotalOne.update(item -> {//有薪资总数时，计件详情新增为负数时总薪资做减法，为正数时总薪资做加法，结果不低于0
            double salary = item.getSalary_() + staffSalary;
            item.setSalary_(salary < 0 ? 0.0 : salary);
        })
                .orElseInsert(item -> { //无计件薪资总数时，总薪资为该值
                    // A newly inserted total takes the amount as given, so it can start out
                    // negative.
                    item.setYm_(Integer.parseInt(new Datetime().getYearMonth()));
                    item.setStaff_code_(staffCode);
                    item.setSalary_(staffSalary);
                });
    }

}
