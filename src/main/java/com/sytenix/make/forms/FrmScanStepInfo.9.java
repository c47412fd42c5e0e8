package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import com.sytenix.make.entity.MakeRepairEntity;
import com.sytenix.make.entity.MakeSerialScanEntity;
import com.sytenix.make.utils.MakeLogs;
import com.sytenix.qc.entity.QCMakeSNBindEntity;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.PieceDefaultStepCode;
import site.diteng.common.make.entity.TechnologicalProcessEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Component
@Webform(module = "TMake", name = "扫描产品序号信息", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmScanStepInfo extends CustomForm {

    @Autowired
    private UserList userList;

    /**
     * Result of serial verification. When pass is false, message is shown to the user.
     */
    record Template(boolean pass, String message) {
    }

    // 追加二维码客户码
    public IPage appendCode() {
        // 取出上次查询参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.searchCode")) {
            String qrcode = getRequest().getParameter("qrcode");
            if (Utils.isEmpty(qrcode)) {
                buff.setValue("msg", "客户码不允许为空");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            String serialNo = buff.getString("serialNo");
            if (Utils.isEmpty(serialNo)) {
                buff.setValue("msg", Lang.as("序列号不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            // 解析工单号
            String wkNo = serialNo.split("\\.")[0];

            // 取生产工位
            String stepCode = PieceDefaultStepCode.value(this);
            // 取员工代码
            String staffCode = BomStaffCode.value(this);

            // Only codes containing "i." are resolved through ApiQRCode, using the text after the
            // first marker as the lookup code, e.g. "x/i.AB12" gives "AB12". Any other code, or a
            // failed download, skips this block and is bound as scanned.
            int index = qrcode.indexOf("i.");
            if (index > -1) {
                String code = qrcode.substring(index + 2, qrcode.length());

                DataSet dataSet = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));

                if (dataSet.isOk()) {
                    DataRow dataRow = new DataRow().setJson(dataSet.getString("data_"));

                    String corpNo = dataRow.getString("corp_no_");
                    String makeSN = dataRow.getString("tb_no_");

                    if (!corpNo.equals(this.getCorpNo())) {
                        buff.setValue("msg", Lang.as("单据绑定的公司与当前用户公司不一致"));
                        buff.setValue("warn", true);
                        return new RedirectPage(this, "FrmScanStepInfo.searchCode");
                    }

                    // 重新查询
                    String[] split = makeSN.split("\\.");
                    // If the resolved tb_no_ is a serial of the same work order, e.g. "WK01.7"
                    // while wkNo is "WK01", the page switches its search to that serial instead of
                    // binding. A serial of another work order falls through.
                    if (split.length > 1) {
                        String tbNo = split[0];
                        if (tbNo.equals(wkNo)) {
                            String searchCode = UrlRecord.builder("FrmScanStepInfo.searchCode")
                                    .put("wkNo", tbNo)
                                    .put("serialNo", makeSN)
                                    .build().getUrl();
                            return new RedirectPage(this, searchCode);
                        }
                    }

                    String errorCode = dataRow.getString("error_code_");
                    // A non-empty error_code_ marks this serial at the user's step as defect,
                    // inserting the scan row if it is missing, and binds nothing. deleteCode
                    // refuses any serial that has such a defect row.
                    if (Utils.isNotEmpty(errorCode)) {
                        EntityOne.open(this, MakeSerialScanEntity.class,
                                        stepCode, serialNo)
                                .update(item -> item.setDefect_(true))
                                .orElseInsert(item -> {
                                    item.setStep_code_(stepCode);
                                    item.setSerial_no_(serialNo);
                                    item.setStaff_code_(staffCode);
                                    item.setWk_no_(wkNo);
                                    item.setDefect_(true);
                                });
                        return new RedirectPage(this, "FrmScanStepInfo.searchCode");
                    }
                }
            }

            // 判断当前序列号是否存在维修中
            Optional<MakeRepairEntity> repair = EntityMany.open(this, MakeRepairEntity.class, (Consumer<SqlWhere>) where -> {
                        where.eq("make_sn_", serialNo);
                    }).stream()
                    .filter(item ->
                            item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.待维修)
                                    || item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.维修中))
                    .findFirst();

            if (repair.isPresent()) {
                buff.setValue("msg", Lang.as("生产序列号处于维修状态"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            // 验证序列号
            if (Utils.isNotEmpty(stepCode)) {
                Template template = verifySerail(wkNo, serialNo);
                if (!template.pass()) {
                    // The buffer is keyed to the FrmScanStepInfo page because this branch
                    // redirects there, not to searchCode.
                    try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
                        buff2.setValue("msg", template.message);
                        buff2.setValue("warn", true);
                        return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                    }
                }
            }

            // ---------- 判断生产工位是否需要绑定 ----------
            DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(
                    this, DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();

            // No work plan record for wkNo, so there is no part code to find the process step.
            if (dataOut.eof()) {
                buff.setValue("msg", Lang.as("未找到派工单相关记录"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            String partCode = dataOut.getString("PartCode_");
            EntityOne<TechnologicalProcessEntity> techEntity =
                    EntityOne.open(this, TechnologicalProcessEntity.class, where -> {
                        where.eq("part_code_", partCode)
                                .eq("step_code_", stepCode);
                    });
            if (techEntity.isEmpty()) {
                buff.setValue("msg", Lang.as("作业员当前生产工序不在产品工艺列表"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            TechnologicalProcessEntity techStep = techEntity.get();
            // A quantity of 0 means this process step takes no codes. It also serves as the
            // binding limit below.
            if (techStep.getQuantity_() == 0) {
                buff.setValue("msg", Lang.as("作业员当前生产工序不需要绑码"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            // ---------- 绑码逻辑 ----------
            EntityMany<QCMakeSNBindEntity> qrcodes = EntityMany.open(
                    this, QCMakeSNBindEntity.class, (Consumer<SqlWhere>) where -> {
                        where.eq("make_sn_", serialNo)
                                .eq("step_code_", stepCode);
                    });

            // Holds the codes already bound to this serial at this step. Scanning one of them
            // again only raises its repeat_ count and logs it. It adds no new binding.
            List<String> list = qrcodes.stream().map(QCMakeSNBindEntity::getQrcode_).toList();
            if (list.contains(qrcode)) {
                // The lambda cannot assign a local variable, so the new repeat count is passed out
                // through this holder for the log text.
                AtomicInteger atomic = new AtomicInteger();
                EntityOne.open(this, QCMakeSNBindEntity.class, qrcode)
                        .update(item -> {
                            item.setRepeat_(item.getRepeat_() + 1);
                            atomic.set(item.getRepeat_());
                        });

                // 写日志
                String content = String.format("%s 生产作业时第 %s 次重复扫描客户码 %s 与生产序列号 %s 的绑定",
                        userList.getName(getUserCode()), atomic.get(), qrcode, serialNo);
                MakeLogs.绑码.append(this, serialNo, qrcode, content);

                // 添加返回信息
                buff.setValue("highlight", qrcode);
                buff.setValue("msg", String.format(Lang.as("%s 重复扫描"), qrcode));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            // Binding stops at the smaller of the step's required quantity and the fixed cap of
            // 10, e.g. a quantity of 12 still stops after 10 codes.
            if (qrcodes.size() >= techStep.getQuantity_()) {
                buff.setValue("msg", "已达到生产工艺要求绑定数量");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            if (qrcodes.size() >= 10) {
                buff.setValue("msg", "至多允许绑定10个客户码");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            // 同一个客户码能不能绑定不同的序列号
            EntityOne<QCMakeSNBindEntity> entity = EntityOne.open(this, QCMakeSNBindEntity.class, qrcode);
            if (entity.isPresent()) {
                buff.setValue("msg", String.format(Lang.as("%s 绑定失败不支持绑多个序列号"),
                        qrcode));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            entity.orElseInsert(item -> {
                item.setCorp_no_(getCorpNo());
                item.setWk_no_(wkNo);
                item.setMake_sn_(serialNo);
                item.setStep_code_(stepCode);
                item.setQrcode_(qrcode);
                // A new binding starts with zero repeat scans and zero inspections.
                item.setRepeat_(0);
                item.setInspect_(0);
            });

            // 写日志
            String content = String.format("%s 生产作业时增加了客户码 %s 与生产序列号 %s 的绑定",
                    userList.getName(getUserCode()), qrcode, serialNo);
            MakeLogs.绑码.append(this, serialNo, qrcode, content);

            // 添加返回信息
            buff.setValue("highlight", qrcode);
            buff.setValue("msg", Lang.as("绑定成功"));
        }

        return new RedirectPage(this, "FrmScanStepInfo.searchCode");
    }

    // 删除二维码客户码
    public IPage deleteCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.searchCode")) {
            String qrcode = getRequest().getParameter("qrcode");
            if (Utils.isEmpty(qrcode)) {
                buff.setValue("msg", Lang.as("客户码不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }
            // Unlike appendCode, the serial is taken from the request rather than the saved
            // search.
            String serialNo = getRequest().getParameter("serialNo");
            if (Utils.isEmpty(serialNo)) {
                buff.setValue("msg", "序列号不允许为空");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            EntityOne<QCMakeSNBindEntity> entity = EntityOne.open(this, QCMakeSNBindEntity.class, qrcode);
            // Without the warn flag, this message is shown as a normal notice.
            if (entity.isEmpty()) {
                buff.setValue("msg", String.format(Lang.as("%s 客户码信息不存在"),
                        qrcode));
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            QCMakeSNBindEntity bind = entity.get();

            // 判断当前序列号是否存在维修中
            Optional<MakeRepairEntity> repair = EntityMany.open(this, MakeRepairEntity.class, (Consumer<SqlWhere>) where -> {
                        where.eq("make_sn_", serialNo);
                    }).stream()
                    .filter(item ->
                            item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.待维修)
                                    || item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.维修中))
                    .findFirst();

            if (repair.isPresent()) {
                buff.setValue("msg", Lang.as("生产序列号处于维修状态"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            // 判断当前序列号是否存在失败
            Optional<MakeSerialScanEntity> defectOpt = EntityMany.open(this, MakeSerialScanEntity.class, (Consumer<SqlWhere>) where -> {
                        where.eq("serial_no_", serialNo);
                    }).stream()
                    .filter(MakeSerialScanEntity::getDefect_)
                    .findFirst();
            if (defectOpt.isPresent()) {
                buff.setValue("msg", String.format(Lang.as("%s 生产工序标记为 FAIL"), serialNo));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            BatchCache<WorkStepEntity> workStep = EntityQuery.findBatch(this, WorkStepEntity.class);
            Optional<WorkStepEntity> workStepOpt = workStep.get(bind.getStep_code_());
            // Codes bound at a step whose make type is 贴码 cannot be removed.
            if (workStepOpt.get().getMakeType_() == WorkStepEntity.MakeTypeEnum.贴码) {
                buff.setValue("msg", String.format(Lang.as("%s 贴码生产模式不支持删除客户码"),
                        qrcode));
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            String stepCode = PieceDefaultStepCode.value(this);
            // The step check applies only when the user has a default step. With none set, a code
            // from any step may be removed.
            if (Utils.isNotEmpty(stepCode) && !stepCode.equals(bind.getStep_code_())) {
                buff.setValue("msg", String.format(Lang.as("%s 客户码工序与用户工序不一致"),
                        qrcode));
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            // Only the user who created the binding may delete it.
            if (!getUserCode().equals(bind.getCreate_user_())) {
                buff.setValue("msg", String.format(Lang.as("%s 原绑码人员与当前人员不一致"),
                        qrcode));
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            entity.delete();

            // 写日志
            String content = String.format("%s 生产作业时删除了客户码 %s 与生产序列号 %s 的绑定",
                    userList.getName(getUserCode()), qrcode, serialNo);
            // Deletions are logged under 解码, while additions and repeat scans use 绑码.
            MakeLogs.解码.append(this, serialNo, qrcode, content);

            // 添加返回信息
            buff.setValue("msg", String.format(Lang.as("%s 客户码删除成功"),
                    qrcode));
        }

        return new RedirectPage(this, "FrmScanStepInfo.searchCode");
    }

}
