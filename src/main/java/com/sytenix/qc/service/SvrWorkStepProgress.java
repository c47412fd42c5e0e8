/*
 * Reports production progress for dispatch work plans in several forms: finished quantities per
 * step for a part's steps, a matrix of step totals per model for one process, start and stop
 * timing marks, and serial-number binding lookups. A step's finished count comes from one of three
 * sources, picked by the step's flags. Fully inspected steps use quality-check pass counts,
 * piecework steps use piecework totals, and all other steps use serial scans. Daily production
 * reports (ProDayH/ProDayB) add an extra "报工" figure for each plan or model. The start and stop
 * services append alternating timing marks that getStepTime reads back, and the serial search
 * walks bind records downward from a code or upward from a serial.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.make.entity.MakeSerialInfoEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.entity.WorkStepTimeEntity;

@Component
@Description("工序进度服务")
public class SvrWorkStepProgress implements IService {

    /**
     * Returns one row per step of each listed plan, sorted by plan and then step order, with a
     * "报工" row closing each plan's group. Only a group's first row shows TBNo_ and ProcName_,
     * while oldNo keeps the plan number on every row. finish_num_ is then raised so that it never
     * increases along a plan's rows, and finish_prev_ holds the previous row's figure.
     */
    @DataValidate(value = "part_code_", name = "商品编号")
    public DataSet getStepProgress(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String partCode = headIn.getString("part_code_");
        // eof on the freshly loaded input means it has no body records, so there are no plan
        // numbers to filter on.
        if (dataIn.eof()) {
            return new DataSet().setMessage(Lang.as("派工单号不允许为空"));
        }
        // The plan numbers from the body records; every query below filters on this list with
        // in().
        List<String> list = dataIn.records().stream().map(i -> i.getString("tb_no_")).toList();
        //工序步骤数据
        var stepDs = new MysqlQuery(handle);
        // TBNo_ is selected twice because the output later blanks TBNo_ on all but a group's first
        // row, while oldNo keeps the plan number for the per-plan maximum pass below.
        stepDs.add("select p.TBNo_ as oldNo,p.TBNo_,p.Num_,p.ProcCode_,t.it_,w.StepCode_,w.StepName_,");
        stepDs.add("w.QualityInspection_,w.AutoEquipment_,w.Piecework_,w.DataUpdate_,p.Remark_,w.Piecework_");
        stepDs.add("from %s p", "WorkPlan");
        stepDs.add("inner join %s w on p.CorpNo_=w.CorpNo_ and p.ProcCode_=w.ProcCode_", "WorkStep");
        stepDs.add("inner join %s t on w.CorpNo_=t.corp_no_ and w.StepCode_=t.step_code_", "t_technological_process");
        // The part code filter on the process table limits the result to steps defined for the
        // requested part, and it_ from that table gives the step order used in the sort.
        stepDs.addWhere().eq("p.CorpNo_", handle.getCorpNo()).eq("Disable_", false).in("p.TBNo_", list).eq("t.part_code_", partCode).build();
        stepDs.open().disableStorage();
        //质检数据
        var checkDs = new MysqlQuery(handle);
        // Grouping also on h.tb_no_ means each check register contributes its own maximum pass
        // count per plan, process and step, and the loop below sums those counts across registers.
        checkDs.add("select h.src_no_ as wkNo,h.proc_code_,b.step_code_,max(b.pass_num_) as pass_num_");
        checkDs.add("from %s h", "qc_check_registerh");
        checkDs.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "qc_check_registerb");
        checkDs.addWhere().eq("h.corp_no_", handle.getCorpNo()).gt("h.status_", -1).eq("h.src_tb_", TBType.WK.name())
                .in("h.src_no_", list).build();
        checkDs.add("group by h.tb_no_,h.src_no_,h.proc_code_,b.step_code_");
        checkDs.open().disableStorage();
        var check = new DataSet();
        // Folds the rows of each register into one row per plan, process and step key. For
        // example, two registers passing 30 and 20 for the same step give pass_num_ 50.
        while (checkDs.fetch()) {
            if (check.locate("wkNo;proc_code_;step_code_", checkDs.getString("wkNo"),
                    checkDs.getString("proc_code_"), checkDs.getString("step_code_"))) {
                check.setValue("pass_num_", check.getDouble("pass_num_") + checkDs.getDouble("pass_num_"));
            } else {
                check.append().copyRecord(checkDs.current());
            }
        }
        //日工单报工对应的报工数合计
        var proDayDs = new MysqlQuery(handle);
        // Total reported output per plan, used to fill the "报工" rows.
        proDayDs.add("select b.WPNo_,sum(b.OutNum_) as OutNum_ from %s h", "ProDayH");
        proDayDs.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        proDayDs.addWhere().eq("h.CorpNo_", handle.getCorpNo()).gt("h.Status_", -1).in("b.WPNo_", list).build();
        proDayDs.add("group by b.WPNo_");
        proDayDs.open().disableStorage();
        //获取工序编码对应的名字
        var batchProc = EntityQuery.findBatch(handle, BomProcessEntity.class);
        //计件数据
        var pieceDs = new MysqlQuery(handle);
        pieceDs.add("select WKNo_,ProcCode_,StepCode_,sum(Num_) as Num_ from %s", "WorkPiece");
        pieceDs.addWhere().eq("CorpNo_", handle.getCorpNo()).in("WKNo_", list).build();
        pieceDs.add("group by WKNo_,ProcCode_,StepCode_");
        pieceDs.open();
        //制令序列号扫码数据
        var scanDs = new MysqlQuery(handle);
        // Per plan and step, Num_ counts scans with defect_ 0 and FailNum_ counts the rest, so
        // each scan row falls into exactly one of the two.
        scanDs.add("select wk_no_,step_code_,sum(case when defect_=0 then 1 else 0 end) as Num_,");
        scanDs.add("sum(case when defect_=0 then 0 else 1 end) as FailNum_");
        scanDs.add("from %s", "t_serialno_scan");
        scanDs.addWhere().eq("corp_no_", handle.getCorpNo()).in("wk_no_", list).build();
        scanDs.add("group by wk_no_,step_code_");
        scanDs.open();
        //数据处理输出
        var dataOut = new DataSet();
        // Sorting by plan and then it_ keeps each plan's steps together, which the group-change
        // test below depends on.
        stepDs.setSort("TBNo_", "it_");
        stepDs.first();
        var row = new DataRow();
        while (stepDs.fetch()) {
            String tbNo = stepDs.getString("TBNo_");
            // ProcName_ is written into the step row itself so that it is carried into the output
            // and into the snapshot of the group's first row.
            batchProc.get(stepDs.getString("ProcCode_")).ifPresent(proc -> stepDs.setValue("ProcName_", proc.getName_()));
            // Picks the finished-count source. Full inspection uses the summed pass counts;
            // otherwise piecework steps use WorkPiece totals; otherwise serial scans give both
            // finish and fail counts. A step with no matching data leaves finish_num_ unset.
            if (stepDs.getEnum("QualityInspection_", WorkStepEntity.QualityInspectionEnum.class) == WorkStepEntity.QualityInspectionEnum.全检) {
                if (check.locate("wkNo;proc_code_;step_code_", tbNo, stepDs.getString("ProcCode_"), stepDs.getString("StepCode_"))) {
                    stepDs.setValue("finish_num_", check.getDouble("pass_num_"));
                }
            } else if (stepDs.getBoolean("Piecework_")) {
                if (pieceDs.locate("WKNo_;ProcCode_;StepCode_", tbNo, stepDs.getString("ProcCode_"), stepDs.getString("StepCode_"))) {
                    stepDs.setValue("finish_num_", pieceDs.getDouble("Num_"));
                }
            } else {
                if (scanDs.locate("wk_no_;step_code_", tbNo, stepDs.getString("StepCode_"))) {
                    stepDs.setValue("finish_num_", scanDs.getDouble("Num_"));
                    stepDs.setValue("fail_num_", scanDs.getDouble("FailNum_"));
                }
            }
            // row holds a snapshot of the current plan's first step row. It starts empty, so the
            // first step row becomes the first snapshot.
            if (!row.hasValue("TBNo_")) {
                row.copyValues(stepDs.current());
            }
            if (row.getString("TBNo_").equals(tbNo)) {
                dataOut.append().copyRecord(stepDs.current());
                // recNo above 1 excludes only the very first step row overall. The first rows of
                // later groups are appended in the else branch, so in this branch every row after
                // a group's first has TBNo_ and ProcName_ blanked.
                if (stepDs.recNo() > 1) {
                    dataOut.setValue("TBNo_", "");
                    dataOut.setValue("ProcName_", "");

                }
            } else {
                // When the plan changes, the previous group is first closed with a "报工" row built
                // from its snapshot, but only if that plan has report data. row is then replaced
                // by the new group's first row.
                String prevNo = row.getString("TBNo_");
                row.setValue("TBNo_", "");
                row.setValue("ProcName_", "");
                if (proDayDs.locate("WPNo_", prevNo)) {
                    dataOut.append().copyRecord(row);
                    dataOut.setValue("StepName_", Lang.as("报工"))
                            .setValue("finish_num_", proDayDs.getDouble("OutNum_"));
                }
                dataOut.append().copyRecord(stepDs.current());
                row.copyValues(stepDs.current());
            }

        }
        // The last plan's "报工" row is always appended, with finish 0 when there is no report data.
        // When no steps were found it is the only row. Its TBNo_ is blanked in dataOut, but row
        // still carries the plan number for the lookup below.
        dataOut.append().copyRecord(row);
        //最后一行填入报工数据
        dataOut.setValue("StepCode_", "");
        dataOut.setValue("StepName_", Lang.as("报工"));
        dataOut.setValue("TBNo_", "");
        dataOut.setValue("ProcName_", "");
        // size() is at least 1 here because of the append just above.
        if (dataOut.size() > 0 && proDayDs.locate("WPNo_", row.getString("TBNo_"))) {
            dataOut.setValue("finish_num_", proDayDs.getDouble("OutNum_"));
        } else {
            dataOut.setValue("finish_num_", 0);
        }

        // 计算 finish_prev_ 并做成最大值处理
        AtomicReference<Double> atomicPrevious = new AtomicReference<>();
        atomicPrevious.set(0D);
        Map<String, Double> map = new HashMap<>();
        // Walks the rows backwards, keeping per oldNo the largest finish_num_ seen so far and
        // raising any smaller row to it. Example for one plan with steps 5, 8, 3 and 报工 6:
        // reversed, 6 stays, 3 becomes 6, 8 stays and 5 becomes 8, giving 8, 8, 6, 6. The
        // finish_prev_ written here is the next row's figure, and it survives only on the last
        // row, where it is 0.
        dataOut.records().reversed().forEach(item -> {
            String oldNo = item.getString("oldNo");
            double maxNum = map.getOrDefault(oldNo, 0D);
            double finishNum = item.getDouble("finish_num_");
            double previous = atomicPrevious.get();

            if (maxNum < finishNum) {
                maxNum = finishNum;
                map.put(oldNo, maxNum);
            } else {
                item.setValue("finish_num_", maxNum);
            }
            item.setValue("finish_prev_", previous);
            atomicPrevious.set(item.getDouble("finish_num_"));
        });
        // 按顺序重算 finish_prev_，最后一行除外
        double previous = 0D;
        // Forward pass: each row except the last gets the finish_num_ of the row before it, and
        // the first row gets 0. The running value is not reset at plan boundaries, so continuing
        // the example gives 0, 8, 8 and then the last row's 0.
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.recNo() == dataOut.size()) {
                continue;
            }
            double finish_num = dataOut.getDouble("finish_num_");
            dataOut.setValue("finish_prev_", previous);
            previous = finish_num;
        }
        return dataOut.setOk();
    }

    /**
     * Builds a matrix for one process with one row per pair of management number and model. The
     * source is order lines with MKFinish_ 0 and Final_ 1 that are planned for the process. Each
     * step gets a column named by its step code holding finished quantities, and "procField" holds
     * the model's reported output. The head carries StepTotal_ (the count of enabled steps) and
     * "set", the ordered column list as "code`label" strings.
     */
    @DataValidate("ProcCode_")
    public DataSet getProcStepProcess(IHandle handle, DataRow headIn) {
        String procCode = headIn.getString("ProcCode_");
        var query = new MysqlQuery(handle);
        query.add("select StepCode_,StepName_,GroupName_,QualityInspection_,Piecework_ from %s", "WorkStep");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("ProcCode_", procCode).eq("Disable_", false).build();
        query.add("order by It_");
        query.openReadonly();
        var dataOut = new DataSet();
        dataOut.setMeta(true);
        dataOut.head().setValue("StepTotal_", query.size());
        dataOut.fields().add("ModelCode_");
        var cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select wp.TBNo_,wp.OrdNo_,wp.OrdIt_,wp.It_,wp.Num_,wp.ProcCode_,wp.TBDate_,");
        cdsTmp.add("b.PartCode_,b.InNum_,pi.ModelCode_,h.ManageNo_,h.OutDate_,pb.SrcapNum_");
        cdsTmp.add("from %s wp", "WorkPlan");
        cdsTmp.add("inner join %s b on b.CorpNo_=wp.CorpNo_ and b.TBNo_=wp.OrdNo_ and b.It_=wp.OrdIt_", "OrdB");
        cdsTmp.add("and b.MKFinish_=0 and b.Final_=1");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=wp.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("inner join %s h on h.CorpNo_=wp.CorpNo_ and h.TBNo_=wp.OrdNo_", "OrdH");
        // The left join to ProDayB can repeat a plan row once per daily report line. Both the
        // aggregation loop and the per-step count below deal with those repeats.
        cdsTmp.add("left join %s pb on wp.CorpNo_=pb.CorpNo_ and wp.TBNo_=pb.WPNo_ and pb.ProcCode_=wp.ProcCode_", "ProDayB");
        SqlWhere cdsWhere = cdsTmp.addWhere();
        cdsWhere.eq("wp.CorpNo_", handle.getCorpNo()).eq("wp.ProcCode_", procCode);
        if (headIn.hasValue("ModelCode_")) {
            cdsWhere.eq("pi.ModelCode_", headIn.getString("ModelCode_"));
        }
        cdsWhere.build();
        // Added after build(), these conditions continue the WHERE clause, dropping plans with no
        // process and parts with no model.
        cdsTmp.add("and wp.ProcCode_ is not null and wp.ProcCode_<>'' and pi.ModelCode_ is not null and pi.ModelCode_<>''");
        cdsTmp.openReadonly();
        Map<String, List<String>> modelMap = new HashMap<>();
        List<String> wkList = new ArrayList<>();
        // Keys are "manageNo-modelCode" in insertion order, which matches dataOut's row order, so
        // a key's index plus one is its record number. Values hold the "ordNo-ordIt" lines already
        // counted for that key.
        Map<String, Set<String>> map = new LinkedHashMap<>();
        while (cdsTmp.fetch()) {
            String manageNo = cdsTmp.getString("ManageNo_");
            String modelCode = cdsTmp.getString("ModelCode_");
            String orderNo = cdsTmp.getString("OrdNo_");
            String orderIt = cdsTmp.getString("OrdIt_");
            String manageKey = String.join("-", manageNo, modelCode);
            String orderKey = String.join("-", orderNo, orderIt);
            if (!map.containsKey(manageKey)) {
                dataOut.append();
                dataOut.setValue("ManageNo_", manageNo);
                dataOut.setValue("ModelCode_", modelCode);
                dataOut.setValue("OrdNo_", orderNo);
                dataOut.setValue("OrdIt_", orderIt);
                dataOut.setValue("Num", cdsTmp.getDouble("Num_"));
                dataOut.setValue("WKNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("OutDate_", cdsTmp.getDatetime("OutDate_"));
                dataOut.setValue("TBDate_", cdsTmp.getDatetime("TBDate_"));
                dataOut.setValue("InNum_", cdsTmp.getDouble("InNum_"));
                dataOut.setValue("SrcapNum_", cdsTmp.getDouble("SrcapNum_"));
                //init
                LinkedHashSet<String> set = new LinkedHashSet<>();
                set.add(orderKey);
                map.put(manageKey, set);
            } else {
                // A new order line for an existing pair adds its Num_ and InNum_ and keeps the
                // earliest OutDate_ and TBDate_. For example, lines of 100 and 50 give Num 150.
                if (!map.get(manageKey).contains(orderKey)) {
                    dataOut.setRecNo(map.keySet().stream().toList().indexOf(manageKey) + 1);
                    map.get(manageKey).add(orderKey);
                    dataOut.setValue("Num", dataOut.getDouble("Num") + cdsTmp.getDouble("Num_"));
                    dataOut.setValue("InNum_", dataOut.getDouble("InNum_") + cdsTmp.getDouble("InNum_"));
                    if (cdsTmp.getDatetime("OutDate_").before(dataOut.getDatetime("OutDate_"))) {
                        dataOut.setValue("OutDate_", cdsTmp.getDatetime("OutDate_"));
                    }
                    if (cdsTmp.getDatetime("TBDate_").before(dataOut.getDatetime("TBDate_"))) {
                        dataOut.setValue("TBDate_", cdsTmp.getDatetime("TBDate_"));
                    }
                } else {
                    // A repeat of an order line already counted only adds its SrcapNum_, so
                    // quantities are not counted twice while the scrap from each joined report row
                    // is.
                    dataOut.setRecNo(map.keySet().stream().toList().indexOf(manageKey) + 1);
                    dataOut.setValue("SrcapNum_", dataOut.getDouble("SrcapNum_") + cdsTmp.getDouble("SrcapNum_"));
                }
            }
            // modelMap lists each model's part codes with one entry per source row, and wkList
            // holds every plan number, repeats included. Both feed the report totals.
            List<String> mcList = modelMap.getOrDefault(modelCode, new ArrayList<>());
            mcList.add(cdsTmp.getString("PartCode_"));
            modelMap.put(modelCode, mcList);
            wkList.add(cdsTmp.getString("TBNo_"));
        }
        Map<String, Double> proMap = new HashMap<>();
        //生产报工获取
        if (wkList.size() > 0) {
            var proDayDs = new MysqlQuery(handle);
            proDayDs.add("select sum(b.OutNum_) as OutNum_,b.PartCode_ from %s h", "ProDayH");
            proDayDs.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
            proDayDs.addWhere().eq("h.CorpNo_", handle.getCorpNo()).gt("h.Status_", -1).in("b.WPNo_", wkList).build();
            proDayDs.add("group by b.PartCode_");
            proDayDs.open().disableStorage();
            while (proDayDs.fetch()) {
                String partCode = proDayDs.getString("PartCode_");
                // A part's total is added to every model whose part list contains that part. For
                // example, a part reporting 40 adds 40 to its model's entry.
                for (String key : modelMap.keySet()) {
                    if (modelMap.get(key).contains(partCode)) {
                        proMap.put(key, proMap.getOrDefault(key, 0D) + proDayDs.getDouble("OutNum_"));
                    }
                }
            }
        }

        Set<String> set1 = new LinkedHashSet<>();
        // For each step, the column label falls back to StepName_ when GroupName_ is empty. The
        // step's column sums getStepNum over the distinct plans behind each management/model row.
        for (DataRow dataRow : query) {
            String stepCodeField = dataRow.getString("StepCode_");
            String groupName = dataRow.getString("GroupName_");
            if (Utils.isEmpty(groupName)) {
                groupName = dataRow.getString("StepName_");
            }
            set1.add(stepCodeField + "`" + groupName);
            cdsTmp.first();
            dataOut.first();
            Set<String> countedWp = new LinkedHashSet<>();
            while (cdsTmp.fetch()) {
                String wpNo = cdsTmp.getString("TBNo_");
                // countedWp skips the repeats of a plan caused by the joins, so each plan counts
                // once per step. The set is rebuilt for every step.
                if (!countedWp.add(wpNo)) {
                    continue;
                }
                // Runs one query per plan and step, so the cost grows with plans times steps.
                double stepNum = getStepNum(handle, wpNo, procCode, dataRow.getString("StepCode_"),
                        dataRow.getInt("QualityInspection_"), dataRow.getBoolean("Piecework_"));
                String modelCode = cdsTmp.getString("ModelCode_");
                //按管理编号与型号累加工序完成数
                if (dataOut.locate("ManageNo_;ModelCode_", cdsTmp.getString("ManageNo_"), modelCode)) {
                    dataOut.setValue(stepCodeField, (dataOut.getDouble(stepCodeField) + stepNum));
                }
            }
        }
        // The report column is added to set1 last, so it follows every step column.
        String stepCodeField = "procField";
        set1.add(stepCodeField + "`" + Lang.as("报工"));
        dataOut.first();
        while (dataOut.fetch()) {
            String modelCode = dataOut.getString("ModelCode_");
            dataOut.setValue(stepCodeField, proMap.getOrDefault(modelCode, 0D));
        }
        dataOut.head().setValue("set", set1);
        return dataOut.setOk();
    }

    /**
     * Finished count of one step on one plan, using the same three-way source choice as
     * getStepProgress but queried for a single plan. qualityInspection is compared with the enum's
     * ordinal.
     */
    private double getStepNum(IHandle handle, String wpNo, String procCode, String stepCode, int qualityInspection,
                              boolean pieceWork) {
        double num = 0D;
        if (qualityInspection == WorkStepEntity.QualityInspectionEnum.全检.ordinal()) {
            var checkDs = new MysqlQuery(handle);
            // Takes the maximum pass per register (grouped by tb_no_), and the registers are then
            // summed in Java.
            checkDs.add("select max(b.pass_num_) as pass_num_");
            checkDs.add("from qc_check_registerh h", "qc_check_registerh");
            checkDs.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "qc_check_registerb");
            checkDs.addWhere().eq("h.corp_no_", handle.getCorpNo()).gt("h.status_", -1).eq("h.src_tb_", TBType.WK.name())
                    .eq("h.src_no_", wpNo).eq("b.step_code_", stepCode).eq("h.proc_code_", procCode).build();
            checkDs.add("group by h.tb_no_");
            checkDs.open();
            if (checkDs.size() > 0) {
                num = checkDs.records().stream().mapToDouble(row -> row.getDouble("pass_num_")).sum();
            }
        } else if (pieceWork) {
            var ds = new MysqlQuery(handle);
            ds.add("select sum(Num_) as Num_ from %s", "WorkPiece");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("ProcCode_", procCode).eq("StepCode_", stepCode)
                    .eq("WKNo_", wpNo).build();
            ds.open();
            // The SUM query returns a single row, so getDouble reads it directly.
            num = ds.getDouble("Num_");
        } else {
            var scanDs = new MysqlQuery(handle);
            // count(*) counts every scan of this plan and step, with no split on defect_.
            scanDs.add("select wk_no_,step_code_,count(*) as Num_ from %s", "t_serialno_scan");
            scanDs.addWhere().eq("corp_no_", handle.getCorpNo()).eq("wk_no_", wpNo).eq("step_code_", stepCode).build();
            scanDs.open();
            num = scanDs.getDouble("Num_");
        }
        return num;
    }

    /**
     * Returns the latest timing marks of a plan. After a stop, it gives the preceding start and
     * that stop; otherwise it gives the latest start alone. With no marks the result is empty, and
     * an unknown plan number throws DataValidateException.
     */
    @DataValidate(value = "wk_no_", name = "派工单号")
    public DataSet getStepTime(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String wkNo = headIn.getString("wk_no_");
        EntityOne.open(handle, WorkplanEntity.class, wkNo).isEmptyThrow(() ->
                new DataValidateException(Lang.as("派工单不存在！") + wkNo)).get();
        DataSet dataSet = new DataSet();
        EntityMany<WorkStepTimeEntity> many = EntityMany.open(handle, WorkStepTimeEntity.class, wkNo);
        if (many.isEmpty()) {
            return dataSet.setOk();
        }
        // startSetp and stopStep write marks that alternate, beginning with a start. With the
        // records in write order, a last stop therefore has its start at size-2.
        WorkStepTimeEntity.StepTypeEnum lastType = many.get(many.size() - 1).getType_();
        if (lastType == WorkStepTimeEntity.StepTypeEnum.stop) {
            dataSet.head().setValue("start_time_", many.get(many.size() - 2).getStep_time_());
            dataSet.head().setValue("stop_time_", many.get(many.size() - 1).getStep_time_());
        } else {
            dataSet.head().setValue("start_time_", many.get(many.size() - 1).getStep_time_());
        }
        return dataSet.setOk();
    }

    /**
     * Appends a start mark stamped with the current time and the plan's department. If the latest
     * mark is already a start, it writes nothing but still reports success. The plan must exist.
     */
    @DataValidate(value = "wk_no_", name = "派工单号")
    public DataSet startSetp(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataSet dataSet = new DataSet();
        String wkNo = headIn.getString("wk_no_");
        WorkplanEntity workPlan = EntityOne.open(handle, WorkplanEntity.class, wkNo).isEmptyThrow(() ->
                new DataValidateException(Lang.as("派工单不存在！") + wkNo)).get();
        String deptCode = workPlan.getDeptCode_();
        EntityMany<WorkStepTimeEntity> many = EntityMany.open(handle, WorkStepTimeEntity.class, wkNo);
        if (many.isPresent()) {
            if (many.get(many.size() - 1).getType_() == WorkStepTimeEntity.StepTypeEnum.start) {
                return dataSet.setOk();
            }
        }
        many.insert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setWk_no_(wkNo);
            item.setDept_code_(deptCode);
            item.setType_(WorkStepTimeEntity.StepTypeEnum.start);
            item.setStep_time_(new Datetime());
        });
        return dataSet.setOk();
    }

    /**
     * Appends a stop mark after a start. With no marks it returns a message instead. When the
     * latest mark is already a stop it succeeds without writing, so repeated calls add at most one
     * stop.
     */
    @DataValidate(value = "wk_no_", name = "派工单号")
    public DataSet stopStep(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataSet dataSet = new DataSet();
        String wkNo = headIn.getString("wk_no_");
        WorkplanEntity workPlan = EntityOne.open(handle, WorkplanEntity.class, wkNo).isEmptyThrow(() ->
                new DataValidateException(Lang.as("派工单不存在！") + wkNo)).get();
        String deptCode = workPlan.getDeptCode_();
        EntityMany<WorkStepTimeEntity> many = EntityMany.open(handle, WorkStepTimeEntity.class, wkNo);
        if (many.isEmpty()) {
            return new DataSet().setMessage(Lang.as("请先标记开始生产时间"));
        }
        if (many.get(many.size() - 1).getType_() == WorkStepTimeEntity.StepTypeEnum.stop) {
            return dataSet.setOk();
        }
        many.insert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setWk_no_(wkNo);
            item.setDept_code_(deptCode);
            item.setType_(WorkStepTimeEntity.StepTypeEnum.stop);
            item.setStep_time_(new Datetime());
        });
        return dataSet.setOk();
    }

    /**
     * Looks up serials by plan, serial or bound code, and needs at least one of the three. With
     * only cus_sn_ given, it descends from that code through bind records. Otherwise it lists
     * make_sn_info rows for the plan and/or serial and attaches the chain of codes each serial is
     * bound to. If cus_sn_ was also given, it keeps only rows whose chain contains that code as a
     * substring.
     */
    public DataSet searchWPSerialNoBind(IHandle handle, DataRow headIn) {
        String wkNo = headIn.getString("WKNo_");
        String cusSn = headIn.getString("cus_sn_");
        String serialNo = headIn.getString("make_sn_");
        if (Utils.isEmpty(wkNo) && Utils.isEmpty(cusSn) && Utils.isEmpty(serialNo)) {
            return new DataSet().setMessage(Lang.as("查询条件不允许为空"));
        }
        DataSet dataOut = new DataSet();
        var stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        if (Utils.isEmpty(wkNo) && Utils.isEmpty(serialNo)) {
            searchWkInfo(handle, dataOut, cusSn, stepList);
        } else {
            var ds = new MysqlQuery(handle);
            ds.add("select make_sn_,step_code_,num_ from %s", "make_sn_info");
            SqlWhere where = ds.addWhere();
            where.eq("corp_no_", handle.getCorpNo());
            if (!Utils.isEmpty(wkNo)) {
                where.eq("wk_no_", wkNo);
            }
            if (!Utils.isEmpty(serialNo)) {
                where.eq("make_sn_", serialNo);
            }
            where.build();
            ds.openReadonly();
            while (ds.fetch()) {
                dataOut.append();
                dataOut.copyRecord(ds.current());
                String makeSn = ds.getString("make_sn_");
                String result = searchCusSN(handle, makeSn);
                dataOut.setValue("cus_sn_", result);
                dataOut.setValue("step_name_", stepList.getOrDefault(WorkStepEntity::getStepName_, dataOut.getString("step_code_")));
            }
            if (!Utils.isEmpty(cusSn)) {
                dataOut.first();
                while (dataOut.fetch()) {
                    if (!dataOut.getString("cus_sn_").contains(cusSn)) {
                        dataOut.delete();
                    }
                }
            }
        }
        return dataOut.setOk();
    }

    /**
     * Works depth-first. Each serial bound under code cusSn gets a row with that code as cus_sn_
     * and with its quantity and step from the serial record, followed in turn by the rows for
     * anything bound under it. Recursion ends at a serial with no bind rows; for example, box B
     * holding A1 and A2 yields B/A1, then A1's contents, then B/A2.
     */
    private void searchWkInfo(IHandle handle, DataSet dataOut, String cusSn, BatchCache<WorkStepEntity> stepList) {
        var ds = new MysqlQuery(handle);
        ds.add("select make_sn_ from %s", "qc_make_sn_bind");
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("qrcode_", cusSn).build();
        ds.openReadonly();
        while (ds.fetch()) {
            String makeSn = ds.getString("make_sn_");
            dataOut.append();
            dataOut.setValue("cus_sn_", cusSn);
            dataOut.setValue("make_sn_", makeSn);
            MakeSerialInfoEntity snInfo = EntityOne.open(handle, MakeSerialInfoEntity.class, makeSn).get();
            dataOut.setValue("num_", snInfo.getNum_());
            dataOut.setValue("step_name_", stepList.getOrDefault(WorkStepEntity::getStepName_, snInfo.getStep_code_()));
            //递归查包装包含的数据
            searchWkInfo(handle, dataOut, makeSn, stepList);
        }
    }

    /**
     * Walks upward, collecting each code that makeSn is bound to and, when that code is itself a
     * serial, the codes above it, all joined with full-width commas. Example: A bound to B and B
     * bound to C, where C is not a serial. searchCusSN(B) gives "C", so A gives "B，C" once the
     * trailing comma is cut.
     */
    private String searchCusSN(IHandle handle, String makeSn) {
        var ds = new MysqlQuery(handle);
        ds.add("select qrcode_ from %s", "qc_make_sn_bind");
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("make_sn_", makeSn).build();
        ds.openReadonly();
        StringBuilder str = new StringBuilder();
        while (ds.fetch()) {
            String qrCode = ds.getString("qrcode_");
            str.append(qrCode).append("，");
            if (EntityOne.open(handle, MakeSerialInfoEntity.class, qrCode).isPresent()) {
                str.append(searchCusSN(handle, qrCode)).append("，");
            }
        }
        // With nothing bound the result is "". Otherwise the substring drops the final separator.
        if (Utils.isEmpty(str.toString())) {
            return "";
        }
        return str.toString().substring(0, str.toString().length() - 1);
    }

}
