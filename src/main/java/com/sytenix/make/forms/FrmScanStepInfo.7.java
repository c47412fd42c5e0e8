package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.sytenix.make.entity.MakeSerialInfoEntity;
import com.sytenix.make.entity.MakeSerialScanEntity;
import com.sytenix.qc.entity.QCCheckRegisterBEntity;
import com.sytenix.qc.entity.QCCheckStandardLinkEntity;
import com.sytenix.qc.entity.QCEquipmentEntity;
import com.sytenix.qc.entity.QCMakeSNCheckEntity;
import com.sytenix.qc.service.SvrWkQCCheckStandard;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.PieceDefaultStepCode;
import site.diteng.common.make.entity.TechnologicalProcessEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.sign.ManufactureServices;

@Component
@Webform(module = "TMake", name = "扫描产品序号信息", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmScanStepInfo extends CustomForm {

    /**
     * 采集检验设备数据，按品检项目写入 items
     */
    @SuppressWarnings("unchecked")
    public IPage stepCollect() {
        JsonPage jsonPage = new JsonPage(this);

        // 用内存器获取客户端数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.stepMake")) {
            UICustomPage page = new UICustomPage(this);
            // 客户端传值必须有wkNo
            String wkNo = page.getValue(buff, "wkNo");
            if (Utils.isEmpty(wkNo)) {
                return jsonPage.setResultMessage(false, Lang.as("wkNo 不允许为空"));
            }

            String mqtt = getRequest().getParameter("json");
            String code = JsonTool.getNode(mqtt, "code_").asText();
            String type = JsonTool.getNode(mqtt, "type_").asText();
            String value = JsonTool.getNode(mqtt, "value_").asText();
            if (Utils.isEmpty(code)) {
                return jsonPage.setResultMessage(false, Lang.as("code 不允许为空"));
            }
            if (Utils.isEmpty(type)) {
                return jsonPage.setResultMessage(false, Lang.as("type 不允许为空"));
            }
            if (Utils.isEmpty(value)) {
                return jsonPage.setResultMessage(false, Lang.as("value 不允许为空"));
            }

            // 获取品检方案
            Template template = getCheckBid(jsonPage, wkNo, code, type);
            if (!template.pass())
                return jsonPage.setResultMessage(false, template.message());

            String bid = template.message();
            String json = buff.getString("items");

            JavaType mapType = TypeFactory.defaultInstance().constructMapType(Map.class, String.class, String.class);
            Map<String, String> items = JsonTool.fromJson(json, mapType);
            if (items == null)
                items = new LinkedHashMap<>();

            String convert = convert(type, value);
            // Keyed by the check item UID_, so a new reading for the same item replaces the
            // earlier one. LinkedHashMap keeps the order in which items were first collected.
            items.put(bid, convert);

            jsonPage.put("items", items);
        }

        return jsonPage.setResultMessage(true, Lang.as("检验数据采集成功"));
    }

    /**
     * 校验结果，pass 为 false 时 message 为错误信息
     */
    record Template(boolean pass, String message) {
    }

    /**
     * 获取品检方案，成功时 message 为品检项目的 UID_
     */
    private Template getCheckBid(JsonPage jsonPage, String wkNo, String code, String type) {
        Optional<QCEquipmentEntity> optional = EntityQuery.findOne(this, QCEquipmentEntity.class, code);
        if (optional.isEmpty())
            return new Template(false, String.format(Lang.as("%s 设备信息未注册，请检查客户端配置"), code));
        QCEquipmentEntity equipment = optional.get();

        // The equipment type is compared ignoring case, but the standard link lookup below
        // compares type exactly, so the client's casing must match the link rows.
        if (!type.equalsIgnoreCase(equipment.getType_()))
            return new Template(false, String.format(Lang.as("不支持的设备类型 %s"), type));

        // 获取品检编号
        DataSet dataWK = SpringBean.get(SvrWkQCCheckStandard.class)
                .execute(this, DataRow.of("tb_no_", wkNo).toDataSet()).elseThrow();
        String qcNo = dataWK.head().getString("tb_no_");

        // 获取标准编号
        var checkH = EntityOne.open(this, QCCheckRegisterHEntity.class, qcNo);
        if (checkH.isEmpty())
            return new Template(false, String.format(Lang.as("%s 检验单不存在"), qcNo));
        String standardNo = checkH.get().getStandard_no_();
        if (Utils.isEmpty(standardNo))
            return new Template(false, String.format(Lang.as("%s 标准单号为空"), qcNo));

        // 获取工序
        String stepCode = PieceDefaultStepCode.value(this);
        var stepOption = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
        if (stepOption.isEmpty())
            return new Template(false, Lang.as("工序代码不存在"));

        var standEntity = EntityMany.open(this, QCCheckStandardLinkEntity.class, standardNo);
        if (standEntity.isEmpty())
            return new Template(false, Lang.as("商品送检信息为空"));

        // 查找检验代码
        var checkLink = standEntity.stream()
                .filter(item -> stepCode.equals(item.getStep_code_()))
                .filter(item -> type.equals(item.getDevice_type_()))
                .findFirst();
        if (checkLink.isEmpty())
            return new Template(false, String.format(Lang.as("%s 没有找到匹配设备类型的检验标准"), type));
        String checkCode = checkLink.get().getCheck_code_();

        // 查找品检项目
        var checkBody = EntityMany.open(this, QCCheckRegisterBEntity.class, qcNo);
        if (checkBody.isEmpty())
            return new Template(false, Lang.as("请先设置品检方案"));

        var checkB = checkBody.stream()
                .filter(item -> checkCode.equals(item.getCheck_code_()))
                .findFirst();
        if (checkB.isEmpty()) {
            return new Template(false, Lang.as("品检方案不匹配设备"));
        }
        // UID_ is turned into a string so it can serve as the key in the items map.
        String bid = "" + checkB.get().getUID_();

        return new Template(true, bid);
    }

    private String convert(String type, String input) {
        if ("KF-H2S".equals(type)) {
            // 按空格拆分，取第三段作为检测值
            String[] split = input.split(" ");
            // KF-H2S readings need at least four space-separated parts; the third part is the
            // measured value. A single split on " " means repeated spaces produce empty parts and
            // shift the positions.
            if (split.length > 3) {
                String string = split[2];
                if (Utils.isNumeric(string)) {
                    Double value = Double.valueOf(string);
                    // Whole numbers lose the trailing ".0", so "12.0" is stored as "12" while
                    // "12.5" stays "12.5". Too few parts or a non-numeric part gives "", and that
                    // empty value is still stored as the item's value.
                    if (value % 1 == 0) {
                        return String.valueOf(value.intValue());
                    } else {
                        return String.valueOf(value);
                    }
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
        // Every other device type keeps its raw reading unchanged.
        return input;
    }

    /**
     * 更新品检记录
     *
     * @throws DataQueryException 
     */
    private Template updateQCRegister(String wkNo) throws DataQueryException {
        DataSet dataWK = SpringBean.get(SvrWkQCCheckStandard.class)
                .execute(this, DataRow.of("tb_no_", wkNo).toDataSet()).elseThrow();
        String qcNo = dataWK.head().getString("tb_no_");

        var checkBody = EntityMany.open(this, QCCheckRegisterBEntity.class, qcNo)
                .isEmptyThrow(() -> new DataQueryException("请先设置品检方案"));

        List<String> bids = checkBody.stream().map(QCCheckRegisterBEntity::getUID_).map(String::valueOf).toList();
        Map<String, String> items = new LinkedHashMap<>();
        Map<String, Double> pass = new LinkedHashMap<>();
        Map<String, Double> avgs = new LinkedHashMap<>();
        // 更新品检项目
        for (String bid : bids) {
            DataRow dataRow = new DataRow();
            AtomicReference<Double> sumValue = new AtomicReference<>();
            sumValue.set(0D);
            AtomicInteger atomic = new AtomicInteger();
            var makeChecks = EntityMany.open(this, QCMakeSNCheckEntity.class, where -> {
                where.eq("bid_", bid);
            }); // 序号品检登记
            makeChecks.stream().forEach(item -> {
                boolean isNumber = Utils.isNumeric(item.getCheck_value_());
                if (isNumber) {
                    Double totalValue = sumValue.get();
                    if (totalValue == null)
                        totalValue = 0D;
                    totalValue += Double.valueOf(item.getCheck_value_());//求和
                    sumValue.set(totalValue);//重新赋值
                }
                atomic.incrementAndGet();
                // Fields are numbered from 1 in record order: value1/remark1/name1, then
                // value2/remark2/name2, and so on.
                dataRow.setValue("value" + atomic.get(), item.getCheck_value_());// value
                dataRow.setValue("remark" + atomic.get(), item.getRemark_());// 备注
                dataRow.setValue("name" + atomic.get(), item.getCreate_user_());// 检验人
            });

            // 通过序列号计算产品合格数量
            Map<String, QCMakeSNCheckEntity> checks = makeChecks.map(QCMakeSNCheckEntity::getMake_sn_);
            Map<String, MakeSerialInfoEntity> serials = EntityMany
                    .open(this, MakeSerialInfoEntity.class, where -> where.eq("wk_no_", wkNo))
                    .map(MakeSerialInfoEntity::getMake_sn_);
            AtomicReference<Double> checkNum = new AtomicReference<>();
            checkNum.set(0D);
            checks.entrySet().forEach(entry -> {
                String makeSN = entry.getKey();
                // Only serials that belong to this work order count. Each one adds its num_ to the
                // pass number. For example, two matching serials with num_ 5 and 3 give 8.
                if (serials.containsKey(makeSN)) {
                    Double value = checkNum.get();
                    value += serials.get(makeSN).getNum_();
                    checkNum.set(value);
                }
            });

            pass.put(bid, checkNum.get());

            boolean isEmpty = dataRow.items().isEmpty();
            // Items with no check records are skipped, so their stored value, average and pass
            // number are left unchanged.
            if (!isEmpty) {
                // The divisor counts every record, including non-numeric values that added nothing
                // to the sum. For example, "10", "20", "abc" gives 30 / 3 = 10. This is reached
                // only when at least one record exists, so the count is never zero.
                double avg = sumValue.get() / atomic.get();
                avgs.put(bid, avg);
                items.put(bid, dataRow.json());
            }
        }

        // Each update matches both the inspection number and the item UID_.
        for (String bid : items.keySet()) {
            EntityOne.open(this, QCCheckRegisterBEntity.class, where -> {
                where.eq("tb_no_", qcNo).eq("UID_", String.valueOf(bid));
            }).update(item -> {
                item.setValue_(items.get(bid));
                item.setAvg_value_(avgs.get(bid));
                item.setPass_num_(pass.get(bid));
            });
        }

        return new Template(true, Lang.as("检验数据录入成功"));
    }

    /**
     * 验证上工序是是否有按顺序扫描，或序号是否FAIL
     *
     * @param wkNo     派工单号
     * @param serialNo 序号
     */
    private Template verifySerail(String wkNo, String serialNo) {
        String userStep = PieceDefaultStepCode.value(this);
        if (Utils.isEmpty(userStep))
            return new Template(false, Lang.as("请先设置用户生产工序"));

        // 加载工序信息
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(this, WorkStepEntity.class);
        // The step name is used only in messages.
        String stepName = stepList.getOrDefault(WorkStepEntity::getStepName_, userStep);

        // 判断序号是否已录入fail
        var optional = EntityMany.open(this, MakeSerialScanEntity.class, where -> {
            where.eq("serial_no_", serialNo);
        }).stream().filter(item -> item.getDefect_()).findFirst();
        if (optional.isPresent()) {
            MakeSerialScanEntity item = optional.get();
            String stepFail = item.getStep_code_();
            String stepTemp = stepList.getOrDefault(WorkStepEntity::getStepName_, stepFail);
            return new Template(false, String.format(Lang.as("【%s】生产工序标记为 FAIL"), stepTemp));
        }

        // 获取派工信息
        DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this,
                DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
        // An empty dispatch result returns the service's own message as the failure text.
        if (dataOut.eof())
            return new Template(false, dataOut.message());
        String partCode = dataOut.getString("PartCode_");
        String procCode = dataOut.getString("ProcCode_");

        // 验证工序信息是否已开启记录
        var stepMany = EntityMany.open(this, WorkStepEntity.class, where ->
                where.eq("ProcCode_", procCode));
        if (stepMany.isEmpty())
            return new Template(false, Lang.as("派工单制程还没有设置工序"));

        // 是否开启工序更新
        List<String> steps = stepMany.stream()
                .filter(item -> item.getDataUpdate_() != WorkStepEntity.DataUpdateEnum.否)
                .map(WorkStepEntity::getStepCode_)
                .toList();
        // The next two exits succeed without any order check, because scanning at steps that do
        // not update data is not restricted.
        if (steps.isEmpty())
            return new Template(true, Lang.as("制程工序没有开启更新数据"));
        if (!steps.contains(userStep))
            return new Template(true, Lang.as("当前工序不需要更新数据"));

        // 获取产品工艺，验证开启工序是否属于工艺
        var techs = EntityMany.open(this, TechnologicalProcessEntity.class, partCode);
        if (techs.isEmpty())
            return new Template(false, Lang.as("请先设置产品生产工艺"));
        List<String> techList = techs.stream()
                .filter(tech -> steps.contains(tech.getStep_code_()))
                .sorted(Comparator.comparingInt(TechnologicalProcessEntity::getIt_)) // 重点排序
                .map(TechnologicalProcessEntity::getStep_code_)
                .toList();
        int indexOf = techList.indexOf(userStep);
        if (indexOf == -1)
            return new Template(false, String.format(Lang.as("【%s】 不属于产品工艺列表"), stepName));

        // 判断是否处于第一生产工序
        var scanMany = EntityMany.open(this, MakeSerialScanEntity.class, where -> {
            where.eq("serial_no_", serialNo);
        });
        // A serial with no scans yet may start only at the first enabled process step.
        if (scanMany.isEmpty()) {
            if (indexOf == 0)
                return new Template(true, Lang.as("符合条件可以继续扫码作业"));
            else
                return new Template(false, String.format(Lang.as("【%s】 不是第一道生产工序"), stepName));
        }

        // 按顺序扫描
        List<String> scans = scanMany.stream().map(MakeSerialScanEntity::getStep_code_).toList();
        Map<String, Boolean> items = new LinkedHashMap<>();
        for (String stepCode : techList)
            items.put(stepCode, scans.contains(stepCode));

        String illegal = "";
        // Only steps before the user's step are checked. The first earlier step with no scan is
        // reported, and later steps are ignored.
        for (var entry : items.entrySet()) {
            if (userStep.equals(entry.getKey()))
                break;
            if (!entry.getValue()) {
                illegal = entry.getKey();
                break;
            }
        }
        if (Utils.isNotEmpty(illegal)) {
            String illegalStep = stepList.getOrDefault(WorkStepEntity::getStepName_, illegal);
            return new Template(false, String.format(Lang.as("上一道工序 【%s】 工序没有按顺序扫码"), illegalStep));
        }

        return new Template(true, "顺序扫码");
    }
}
