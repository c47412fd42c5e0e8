/*
 * Manages repair orders for production serial numbers. `append` turns a scanned code into a serial
 * number and work order, then either reuses that serial's pending order or inserts a new one.
 * `search` and `download` return orders with each stored code paired with its readable name.
 * `modify` overwrites an order, and when the order is marked repaired it deletes the serial's
 * later and defective scan records. For each step whose scans were deleted, `callback` takes the
 * serial's quantity back out of the matching piecework record. The only shared state is the
 * injected user list, used to turn user codes into names.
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
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.make.entity.MakeRepairCauseEntity;
import com.sytenix.make.entity.MakeRepairDefectEntity;
import com.sytenix.make.entity.MakeRepairEntity;
import com.sytenix.make.entity.MakeRepairSloveEntity;
import com.sytenix.make.entity.MakeSerialInfoEntity;
import com.sytenix.make.entity.MakeSerialScanEntity;
import com.sytenix.make.entity.WorkpieceEntity;
import com.sytenix.make.utils.MakeLogs;
import com.sytenix.qc.entity.QCMakeSNBindEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;

/**
 * Each public method takes the caller's handle and one input row, and returns a `DataSet`.
 * Failures come back as a message set on that `DataSet`; success comes back through `setOk`.
 */
@Component
public class SvrMakeRepair implements IService {

    /**
     * Injected user cache that turns user codes into display names, both when enriching rows and
     * when writing the repair log text.
     */
    @Autowired
    private UserList userList;

    /**
     * Both dates are declared as validated inputs; every other filter below is optional.
     */
    @DataValidates({
            @DataValidate(value = "date_from_", name = "开始时间"),
            @DataValidate(value = "date_to_", name = "截止时间")
    })
    public DataSet search(IHandle handle, DataRow headIn) {
        // 开始日期
        FastDate dateFrom = headIn.getFastDate("date_from_");
        // 截止日期
        FastDate dateTo = headIn.getFastDate("date_to_");

        // The conditions go into the `SqlWhere` and are written out by `build()` before the
        // ordering clause is appended after them.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "t_make_repair");
        
        SqlWhere where = ds.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.between("create_time_", dateFrom.toDayStart(), dateTo.toDayEnd());

        // Each optional filter is added only when the input row has a value for it, so an empty
        // field means "any".
        if (headIn.hasValue("wk_no_"))
            where.eq("wk_no_", headIn.getString("wk_no_"));

        if (headIn.hasValue("make_sn_"))
            where.eq("make_sn_", headIn.getString("make_sn_"));

        if (headIn.hasValue("from_step_"))
            where.eq("from_step_", headIn.getString("from_step_"));

        if (headIn.hasValue("back_step_"))
            where.eq("back_step_", headIn.getString("back_step_"));

        if (headIn.hasValue("line_code_"))
            where.eq("line_code_", headIn.getString("line_code_"));

        if (headIn.hasValue("defect_code_"))
            where.eq("defect_code_", headIn.getString("defect_code_"));

        if (headIn.hasValue("cause_code_"))
            where.eq("cause_code_", headIn.getString("cause_code_"));

        // Status is compared as an integer, unlike the other filters, which are strings.
        if (headIn.hasValue("repair_status_"))
            where.eq("repair_status_", headIn.getInt("repair_status_"));

        // The free text is tried against four columns joined by OR. That group is then ANDed with
        // the filters above, so a row must pass all filters and match at least one of the four
        // columns.
        if (headIn.hasValue("search_text_")) {
            String searchText = headIn.getString("search_text_");
            where.AND()
                    .or()
                    .like("repair_code_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("wk_no_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("make_sn_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("remark_", searchText, SqlWhere.LinkOptionEnum.All);
        }

        where.build();

        // Newest repair codes come first, because codes grow with the year-month prefix and its
        // sequence.
        ds.add("order by repair_code_ desc");
        DataSet dataSet = ds.openReadonly();

        // 读取工单相关信息
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        // 读取不良原因
        BatchCache<MakeRepairCauseEntity> causeList = EntityQuery.findBatch(handle, MakeRepairCauseEntity.class);
        // 读取现象
        BatchCache<MakeRepairDefectEntity> defectList = EntityQuery.findBatch(handle, MakeRepairDefectEntity.class);
        // 读取解决方案
        BatchCache<MakeRepairSloveEntity> sloveList = EntityQuery.findBatch(handle, MakeRepairSloveEntity.class);
        // Every row gets extra name columns for its line, steps, repair user, cause, defect and
        // solution. The stored codes themselves are left unchanged.
        while (dataSet.fetch()) {
            // 读取生产线名称
            String lineCode = dataSet.getString("line_code_");
            dataSet.setValue("line_name_",
                    deptList.getOrDefault(DeptEntity::getName_, lineCode));
            // 读取发现工序信息
            String fromStep = dataSet.getString("from_step_");
            dataSet.setValue("from_name_",
                    stepList.getOrDefault(WorkStepEntity::getStepName_, fromStep));
            // 读取退回工序信息
            String backStep = dataSet.getString("back_step_");
            dataSet.setValue("back_name_",
                    stepList.getOrDefault(WorkStepEntity::getStepName_, backStep));

            // 读取物料型号
            String partCode = dataSet.getString("part_code_");
            // The part lookup is a separate query per row. When no part matches, `Desc_` and
            // `Spec_` are simply not set for that row.
            Optional<PartinfoEntity> optional = EntityQuery.findOne(handle, PartinfoEntity.class, partCode);
            if (optional.isPresent()) {
                PartinfoEntity item = optional.get();
                dataSet.setValue("Desc_", item.getDesc_());
                dataSet.setValue("Spec_", item.getSpec_());
            }

            // 读取维修人员
            String repairUser = dataSet.getString("repair_user_");
            dataSet.setValue("repair_name_", userList.getName(repairUser));

            // 读取不良原因
            String causeCode = dataSet.getString("cause_code_");
            dataSet.setValue("cause_name_",
                    causeList.getOrDefault(MakeRepairCauseEntity::getCause_name_, causeCode));

            // 读取不良现象
            String defectCode = dataSet.getString("defect_code_");
            dataSet.setValue("defect_name_",
                    defectList.getOrDefault(MakeRepairDefectEntity::getDefect_name_, defectCode));

            // 读取解决方案
            String sloveCode = dataSet.getString("slove_code_");
            dataSet.setValue("slove_name_",
                    sloveList.getOrDefault(MakeRepairSloveEntity::getSlove_name_, sloveCode));
        }

        // The enriched rows are returned as the result, marked successful.
        return dataSet.setOk();
    }

    /**
     * 新增一笔维修单信息
     */
    @DataValidate(value = "qrcode_", name = "生产批号")
    public DataSet append(IHandle handle, DataRow headIn) {
        // The scanned code is tried first as a serial-info key and then as a serial-binding key.
        String qrcode = headIn.getString("qrcode_");

        DataSet dataSet = new DataSet();

        // 读取二维码信息
        String serialNoTmp = "", wkNoTmp = "", stepCodeTmp = "";
        // Only the binding record carries a step code. When the code resolves through serial info,
        // the step stays an empty string and the new order's discovery step is blank.
        EntityOne<MakeSerialInfoEntity> makeEntity = EntityOne.open(handle, MakeSerialInfoEntity.class, qrcode);
        if (makeEntity.isEmpty()) {
            EntityOne<QCMakeSNBindEntity> bindEntity = EntityOne.open(handle, QCMakeSNBindEntity.class, qrcode);
            if (bindEntity.isEmpty())
                return dataSet.setMessage(Lang.as("没有找到匹配的生产序列号"));
            else {
                QCMakeSNBindEntity item = bindEntity.get();
                serialNoTmp = item.getMake_sn_();
                wkNoTmp = item.getWk_no_();
                stepCodeTmp = item.getStep_code_();
            }
        } else {
            MakeSerialInfoEntity item = makeEntity.get();
            serialNoTmp = item.getMake_sn_();
            wkNoTmp = item.getWk_no_();
        }

        // Final copies of the resolved values, because the lambdas below can only capture
        // effectively final variables.
        final String wkNo = wkNoTmp;
        final String serialNo = serialNoTmp;
        final String stepCode = stepCodeTmp;

        // 判断是否已存在待维修单
        EntityOne<MakeRepairEntity> entity = EntityOne.open(handle, MakeRepairEntity.class,
                hint -> hint.eq("make_sn_", serialNo)
                        .eq("repair_status_", MakeRepairEntity.RepairStatusEnum.待维修));
        // One pending order per serial is kept here. A second scan of the same serial returns the
        // existing order's code instead of inserting another.
        if (entity.isPresent()) {
            // 表示无需重复新增维修单，可直接打开进行修改
            dataSet.head().setValue("repair_code_",
                    entity.get().getRepair_code_());
            return dataSet.setOk();
        }

        // 通过工单单号读取发现工序的具体信息
        EntityOne<WorkplanEntity> workEntity = EntityOne.open(handle, WorkplanEntity.class, wkNo);
        if (workEntity.isEmpty())
            return dataSet.setMessage(Lang.as("派工单信息不存在"));

        WorkplanEntity workplan = workEntity.get();
        // 原订单号
        String ordNo = workplan.getOrdNo_();
        // 订单行号
        Integer ordIt = workplan.getOrdIt_();
        // 维修线
        String lineCode = workplan.getDeptCode_();

        // 读取订单物料信息
        EntityOne<OrdBodyEntity> ordBEntity = EntityOne.open(handle, OrdBodyEntity.class, ordNo,
                String.valueOf(ordIt));
        // The order line is keyed by order number plus item number, with the item passed as a
        // string.
        if (ordBEntity.isEmpty())
            return dataSet.setMessage(Lang.as("原始制令单号不存在"));

        OrdBodyEntity ordB = ordBEntity.get();

        // 物料型号
        String partCode = ordB.getPartCode_();

        // 直接新增维修单号，首先读取编码年月
        String year = new Datetime().getYearMonth();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select repair_code_ from %s", "t_make_repair");
        query.add("where corp_no_='%s'", handle.getCorpNo());
        query.add("and repair_code_ like '%s%%'", year);
        query.add("order by repair_code_ desc");
        query.setMaximum(1);
        query.openReadonly();

        // With no earlier code this month, the sequence starts at 0001. Otherwise the text after
        // the prefix is parsed and incremented. For example, a latest suffix of 0041 becomes 41 +
        // 1 = 42, formatted as 0042. `%04d` pads to at least four digits and never truncates. A
        // non-numeric suffix makes `Integer.valueOf` throw.
        String order = year + "0001";
        if (!query.eof()) {
            String value = query.getString("repair_code_");
            // 读取年月后的四位
            String index = value.substring(year.length(), value.length());
            // 转换为整数
            int max = Integer.valueOf(index) + 1;
            // 再做格式化
            String result = String.format("%04d", max);
            order = year + result;
        }

        String repairCode = order;
        // The pending-order lookup above found nothing, so this inserts a new row. Defect, cause,
        // location and solution start empty, and the back step is not set here; `modify` fills
        // them in later.
        entity.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setRepair_code_(repairCode);
            item.setWk_no_(wkNo);
            item.setMake_sn_(serialNo);
            item.setPart_code_(partCode);
            item.setFrom_step_(stepCode);
            item.setLine_code_(lineCode);
            item.setDefect_code_("");
            item.setCause_code_("");
            item.setLocation_("");
            item.setSlove_code_("");
            item.setRepair_status_(MakeRepairEntity.RepairStatusEnum.待维修);
            item.setOrigin_order_(ordNo);
        });

        // The caller receives the new code in the head so it can open the order next.
        dataSet.head().setValue("repair_code_", repairCode);

        return dataSet.setOk();
    }

    /**
     * 依据维修单读取维修单据内容
     */
    @DataValidate(value = "repair_code_", name = "维修单号")
    public DataSet download(IHandle handle, DataRow headIn) {
        String repairCode = headIn.getString("repair_code_");

        DataSet dataSet = new DataSet();

        // The repair code is the entity key, so at most one record is loaded.
        EntityOne<MakeRepairEntity> entity = EntityOne.open(handle, MakeRepairEntity.class, repairCode);
        if (entity.isEmpty()) {
            return dataSet.setMessage(Lang.as("维修记录不存在"));
        }

        // The entity's own rows replace the empty `DataSet`. They are made writable so the name
        // columns below can be added to them.
        dataSet = entity.dataSet();
        dataSet.setReadonly(false);

        // 读取工单相关信息
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        // 读取不良原因
        BatchCache<MakeRepairCauseEntity> causeList = EntityQuery.findBatch(handle, MakeRepairCauseEntity.class);
        // 读取现象
        BatchCache<MakeRepairDefectEntity> defectList = EntityQuery.findBatch(handle, MakeRepairDefectEntity.class);
        // 读取解决方案
        BatchCache<MakeRepairSloveEntity> sloveList = EntityQuery.findBatch(handle, MakeRepairSloveEntity.class);
        // 再次补充相关信息
        while (dataSet.fetch()) {
            // 读取生产线名称
            String lineCode = dataSet.getString("line_code_");
            dataSet.setValue("line_name_",
                    deptList.getOrDefault(DeptEntity::getName_, lineCode));
            // 读取发现工序信息
            String fromStep = dataSet.getString("from_step_");
            dataSet.setValue("from_name_",
                    stepList.getOrDefault(WorkStepEntity::getStepName_, fromStep));
            // 读取退回工序信息
            String backStep = dataSet.getString("back_step_");
            dataSet.setValue("back_name_",
                    stepList.getOrDefault(WorkStepEntity::getStepName_, backStep));

            // 读取物料型号
            String partCode = dataSet.getString("part_code_");
            Optional<PartinfoEntity> optional = EntityQuery.findOne(handle, PartinfoEntity.class, partCode);
            if (optional.isPresent()) {
                PartinfoEntity item = optional.get();
                dataSet.setValue("Desc_", item.getDesc_());
                dataSet.setValue("Spec_", item.getSpec_());
            }

            // 读取维修人员
            String repairUser = dataSet.getString("repair_user_");
            dataSet.setValue("repair_name_", userList.getName(repairUser));

            // 读取不良原因
            String causeCode = dataSet.getString("cause_code_");
            dataSet.setValue("cause_name_",
                    causeList.getOrDefault(MakeRepairCauseEntity::getCause_name_, causeCode));

            // 读取不良现象
            String defectCode = dataSet.getString("defect_code_");
            dataSet.setValue("defect_name_",
                    defectList.getOrDefault(MakeRepairDefectEntity::getDefect_name_, defectCode));

            // 读取解决方案
            String sloveCode = dataSet.getString("slove_code_");
            dataSet.setValue("slove_name_",
                    sloveList.getOrDefault(MakeRepairSloveEntity::getSlove_name_, sloveCode));
        }

        return dataSet.setOk();
    }

    @DataValidates({
            @DataValidate(value = "repair_code_", name = "维修单号"),
            @DataValidate(value = "from_step_", name = "发现工序"),
            @DataValidate(value = "back_step_", name = "流转工序"),
            @DataValidate(value = "defect_code_", name = "不良现象"),
            @DataValidate(value = "cause_code_", name = "不良原因"),
            @DataValidate(value = "slove_code_", name = "解决方案")
    })
    public DataSet modify(IHandle handle, DataRow headIn) {
        // All six codes are validated as required, but the remaining fields are read without
        // checks.
        String repairCode = headIn.getString("repair_code_");

        DataSet dataSet = new DataSet();

        EntityOne<MakeRepairEntity> entity = EntityOne.open(handle, MakeRepairEntity.class, repairCode);
        if (entity.isEmpty())
            return dataSet.setMessage(Lang.as("维修记录不存在"));

        // The status arrives as an enum value. It decides both what is stored and whether the
        // rollback below runs.
        MakeRepairEntity.RepairStatusEnum repairStatus = headIn.getEnum("repair_status_",
                MakeRepairEntity.RepairStatusEnum.class);

        final String fromStep = headIn.getString("from_step_");
        final String backStep = headIn.getString("back_step_");

        // 更新维修单信息
        entity.update(item -> {
            item.setFrom_step_(fromStep);
            item.setBack_step_(backStep);
            item.setLine_code_(headIn.getString("line_code_"));
            item.setDefect_code_(headIn.getString("defect_code_"));
            item.setCause_code_(headIn.getString("cause_code_"));
            item.setLocation_(headIn.getString("location_"));
            item.setSlove_code_(headIn.getString("slove_code_"));
            item.setRepair_status_(repairStatus);
            item.setOrigin_order_(headIn.getString("origin_order_"));
            item.setContent_(headIn.getString("content_"));
            item.setRemark_(headIn.getString("remark_"));
            item.setRepair_user_(headIn.getString("repair_user_"));
            item.setRepair_time_(headIn.getDatetime("repair_time_"));
        });

        // 序列号
        MakeRepairEntity repair = entity.get();
        String serialNo = repair.getMake_sn_();

        // Rollback runs only when the order is marked repaired. It lets the serial flow through
        // production again starting from the back step.
        if (repairStatus == MakeRepairEntity.RepairStatusEnum.已维修) {
            // 当维修单更新完成后，需要撤消维修工序报工信息，以方便让其再次走生产工序的流转
            // 抵扣掉已返修過的工序及之后的所有数据
            // 读取最后一笔退回工序在什么时间
            EntityOne<MakeSerialScanEntity> one = EntityOne.open(handle, MakeSerialScanEntity.class, backStep,
                    serialNo);
            if (one.isPresent()) {
                Datetime datetime = one.get().getCreate_time_();
                one.delete();

                // 需要回调的工序
                Map<String, String> stepCodes = new LinkedHashMap<>();

                // 在此工序之后新录的数据全部失效
                EntityMany.open(handle, MakeSerialScanEntity.class,
                        hint -> hint.eq("serial_no_", serialNo))
                        .deleteIf(item -> {
                            // Only scans strictly after the cut-off are removed. A scan with the
                            // exact same time stays.
                            if (item.getCreate_time_().after(datetime)) {
                                stepCodes.put(item.getStep_code_(), item.getCreate_user_());
                                return true;
                            } else
                                return false;
                        });

                // 所有不良品记录也需要注销
                EntityMany.open(handle, MakeSerialScanEntity.class,
                        hint -> hint.eq("serial_no_", serialNo))
                        .deleteIf(item -> {
                            if (item.getDefect_()) {
                                stepCodes.put(item.getStep_code_(), item.getCreate_user_());
                                return true;
                            } else
                                return false;
                        });

                // Each affected step gets one quantity rollback, even if several of its scans were
                // deleted.
                for (Map.Entry<String, String> entry : stepCodes.entrySet())
                    // 将报工数量回抽到派工单中
                    callback(handle, serialNo, entry.getKey(), entry.getValue());
            }

            // The log names the back step by its readable name, with the code in brackets.
            BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
            String backName = stepList.getOrDefault(WorkStepEntity::getStepName_, backStep);
            String content = String.format("%s 标记序列号 %s 维修完成，并流转到生产工序 %s（%s） ",
                    userList.getName(handle.getUserCode()),
                    serialNo, backName, backStep);
            MakeLogs.绑码.append(handle, serialNo, "", content);
        }

        // Returns the updated record in both branches; the rollback does not change what is
        // returned.
        return entity.dataSet().setOk();
    }

    // 将回逆数量回滚到派工单中
    private void callback(IHandle handle, String serialNo, String stepCode, String workUser) {
        // 从序列号中取出派工单号
        String wkNo = serialNo.split("\\.")[0];
        // 获取派工单信息
        EntityOne<WorkplanEntity> workPlanEntity = EntityOne.open(handle, WorkplanEntity.class, wkNo);
        // The work order number is the part of the serial before the first dot. For example,
        // "A.12" gives "A", and a serial without a dot is used whole. Each lookup that fails below
        // ends the method silently, leaving the piecework untouched.
        if (workPlanEntity.isEmpty())
            return;

        WorkplanEntity workplan = workPlanEntity.get();
        // 工艺编号
        String procCode = workplan.getProcCode_();

        // 读取该工序信息
        BatchCache<WorkStepEntity> workStepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        // The step must belong to the same process as the work order. A scan from another process
        // is skipped.
        Optional<WorkStepEntity> optional = workStepList.get(stepCode);
        if (optional.isEmpty())
            return;
        WorkStepEntity step = optional.get();
        String stepProc = step.getProcCode_();
        if (!procCode.equals(stepProc))
            return;

        // 读取订单最小生产单位
        EntityOne<MakeSerialInfoEntity> makeSNEntity = EntityOne.open(handle, MakeSerialInfoEntity.class, serialNo);
        if (makeSNEntity.isEmpty())
            return;
        MakeSerialInfoEntity makeInfo = makeSNEntity.get();
        // The quantity removed is the serial's own unit count from its serial-info record.
        double stepNum = makeInfo.getNum_();

        // Piecework is recorded per staff code, so a user with no staff code cannot be adjusted.
        String staffCode = BomStaffCode.value(handle, workUser);
        if (Utils.isEmpty(staffCode))
            return;

        // 计件工序：扣减计件记录的数量并重算金额
        if (step.getPiecework_()) {
            // Piecework rows are matched on process, step, staff and work order. Only the first
            // matching row is changed.
            EntityMany<WorkpieceEntity> entityMany = EntityMany.open(handle, WorkpieceEntity.class,
                    hint -> hint.eq("ProcCode_", procCode)
                            .eq("StepCode_", stepCode)
                            .eq("HCode_", staffCode)
                            .eq("WKNo_", wkNo));
            if (entityMany.isPresent()) {
                WorkpieceEntity item = entityMany.get(0);
                // The count drops by the serial's quantity, and the amount is recomputed from the
                // new count. For example, a count of 10 minus 2 gives 8, and with wage 1.5, rate 1
                // and times 1 the amount becomes 12.
                item.setNum_(item.getNum_() - stepNum);
                item.setAmount_(item.getNum_() * item.getStepWage_()
                        * item.getFinishPartRate_() * item.getStepTimes_());
                // Posting writes the changed row back through the entity list it was read from.
                entityMany.post(item);
            }
        }
    }

    /**
     * Prints sample `%04d` results for the repair-code sequence: 7 gives 0007, 325 gives 0325, and
     * 56789 stays 56789. It also prints the suffix cut from a sample code after the current
     * year-month's length.
     */
    public static void main(String[] args) {
        int max = 7;
        String result = String.format("%04d", max);
        System.out.println(result);

        max = 325;
        result = String.format("%04d", max);
        System.out.println(result);

        max = 56789;
        result = String.format("%04d", max);
        System.out.println(result);

        String year = new Datetime().getYearMonth();
        String value = "2025010001";
        String index = value.substring(year.length(), value.length());
        System.out.println(index);
    }

}
