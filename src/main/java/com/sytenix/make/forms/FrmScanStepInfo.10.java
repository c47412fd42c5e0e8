package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.make.entity.MakeRepairEntity;
import com.sytenix.make.entity.MakeSerialScanEntity;
import com.sytenix.make.utils.MakeLogs;
import com.sytenix.qc.entity.QCMakeSNBindEntity;
import com.sytenix.stock.entity.WPProcDetailEntity;
import java.util.concurrent.atomic.AtomicInteger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.PieceDefaultStepCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
@Permission("make.plan.manage")
@Webform(module = "TMake", name = "扫描产品序号信息", group = MenuGroupEnum.日常操作)
public class FrmScanStepInfo extends CustomForm {

    private @Autowired UserList userList;

    /**
     * Result of a check. The message is shown only when pass is false.
     */
    record Template(boolean pass, String message) {}

    public IPage queryCode() {
        var page = new UICustomPage(this);
        page.addScriptFile("js/report/FrmScanStepInfo.js");
        page.addScriptCode(html -> html.print("initHeartbeat(0);"));

        var header = page.getHeader();
        header.setPageTitle("校验客户码");

        var toolbar = page.getToolBar();
        var section1 = toolbar.getSheetHelp();
        section1.addLine("1、适用于三码合一检验类的场景");

        // This buffer key is shared with checkCode. The msg, warn and highlight values written
        // there are shown once here and then cleared.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.queryCode")) {
            String serialNo = page.getValue(buff, "serialNo");
            if (Utils.isEmpty(serialNo)) {
                return page.setMessage(Lang.as("生产序列号不允许为空"));
            }
            // The dispatch number is the text before the first '.', e.g. "WK001.3" gives "WK001".
            // A serial without a '.' is used whole.
            String wkNo = serialNo.split("\\.")[0];

            var stepInfo = UrlRecord.builder("FrmScanStepInfo").put("tbNo", serialNo).build().getUrl();
            header.addLeftMenu(stepInfo, getName());

            var stepCode = PieceDefaultStepCode.value(this);
            var stepOption = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
            if (stepOption.isEmpty()) {
                // Messages for the redirect target go into the "FrmScanStepInfo" buffer, not the
                // queryCode one. The buffer is closed before the redirect page is returned.
                try (var buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置录入工序代码"));
                    buff2.setValue("warn", true);

                    return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }
            var step = stepOption.get();

            var staffCode = BomStaffCode.value(this);
            var variant = EntityQuery.findOne(this, PhrEntity.class, staffCode);
            if (variant.isEmpty()) {
                try (var buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置用户员工工号"));
                    buff2.setValue("warn", true);

                    return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }

            var form = page.createForm();
            form.setAction("FrmScanStepInfo.queryCode");

            var dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this,
                    DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
            if (dataOut.eof()) {
                page.setMessage(Lang.as("未找到派工单相关记录"));
                return page;
            }

            new StringField(form, "生产序列号", "SerialNo").setValue(serialNo).setReadonly(true);
            new StringField(form, "派工单号", "WKNo_").setValue(wkNo).setReadonly(true);
            new StringField(form, "派工日期", "TBDate_").setValue(dataOut.getFastDate("TBDate_").getDate()).setReadonly(true);
            new StringField(form, Lang.as("派工部门"), "DeptName").setValue(dataOut.getString("DeptName")).setReadonly(true);
            var status = dataOut.getEnum("WKStatus", WPProcDetailEntity.WorkPlanStatusEnum.class);
            new StringField(form, Lang.as("生产状态"), "WKStatus").setValue(status.name()).setReadonly(true);
            new StringField(form, Lang.as("订单号"), "OrdNo_").setValue(dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_")).setReadonly(true);
            new StringField(form, Lang.as("品名规格"), "DescSpec").setValue(dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_")).setReadonly(true);
            new StringField(form, Lang.as("派工数量"), "Num_").setValue(Utils.formatFloat("#.##", dataOut.getDouble("Num_"))).setReadonly(true);

            var workStep = EntityQuery.findBatch(this, WorkStepEntity.class);
            DataSet dataSet = EntityMany.open(this, QCMakeSNBindEntity.class,
                    where -> where.eq("make_sn_", serialNo)).dataSet();
            // The rows get the display-only columns step_name_ and create_name_ filled in below,
            // so the dataset must be writable.
            dataSet.setReadonly(false);
            // Rows are listed in UID_ order.
            dataSet.setSort("UID_");
            while (dataSet.fetch()) {
                var stepBind = dataSet.getString("step_code_");
                var createUser = dataSet.getString("create_user_");

                // Falls back to the raw step code when no work step matches it.
                dataSet.setValue("step_name_", workStep.getOrDefault(WorkStepEntity::getStepName_, stepBind));
                dataSet.setValue("create_name_", userList.getName(createUser));
            }

            if (isPhone()) {
                var chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataSet).strict(false);

                var blockStyle = chunk.defaultStyle();
                var line1 = new VuiBlock2101(chunk);
                line1.slot0(blockStyle.getIt());
                line1.slot1(blockStyle.getRowString(Lang.as("客户码"), "qrcode_").hideTitle(true));

                var line2 = new VuiBlock2101(chunk);
                line2.slot0(blockStyle.getBoolean(Lang.as("出厂检查"), "inspect_").trueText("✔").falseText(""));
            } else {
                // Holds the customer code scanned last by checkCode, which the grid script marks.
                // It is cleared at the end of this request.
                String highlight = buff.getString("highlight");

                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                new ItField(grid);

                new StringField(grid, Lang.as("客户码"), "qrcode_", 12).createUrl((row, url) -> {
                    url.setSite("FrmScanStepInfo.logs");
                    url.putParam("serialNo", serialNo);
                    url.putParam("qrcode", row.getString("qrcode_"));
                    url.setTarget("_blank");
                });
                new StringField(grid, Lang.as("出厂检查"), "inspect_", 4)
                        .createText((dataRow, html) -> {
                            int inspect = dataRow.getInt("inspect_");
                            // Any positive inspection count shows the tick.
                            if (inspect > 0) {
                                html.print("<font class='emoji'>✔</font>");
                            }
                        }).setAlign("center");
                new StringField(grid, Lang.as("来源工序"), "step_name_", 6);
                new StringField(grid, Lang.as("绑码人员"), "create_name_", 6);

                page.addScriptCode(html -> html.print("initTrBgColor('qrcode_', '%s');", jsString(highlight)));

                var prompt = new UIDiv(page.getContent());
                prompt.setText(Lang.as("扫客户码"));

                var form3 = new UIForm(page.getContent());
                form3.setId("form3");
                form3.setAction("FrmScanStepInfo.checkCode");
                new StringField(form3, Lang.as("扫码"), "qrcode");
                page.addScriptCode(html -> html.print("initCodeEvent('qrcode');"));
            }

            // The serial check runs only when a default step code is configured. A failure leaves
            // this page before any work is reported.
            if (Utils.isNotEmpty(stepCode)) {
                Template serial = verifySerail(wkNo, serialNo);
                if (!serial.pass()) {
                    try (var buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
                        buff2.setValue("msg", serial.message);
                        buff2.setValue("warn", true);

                        return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                    }
                }
            }

            // 所有客户码都已检查过时才更新报工
            AtomicInteger atomic = new AtomicInteger();
            // Rewinds the cursor, which the loop above left at the end of the dataset.
            dataSet.first();
            while (dataSet.fetch()) {
                int inspect = dataSet.getInt("inspect_");
                if (inspect >= 1) {
                    atomic.incrementAndGet();
                }
            }

            // Report work only when every bound customer code has been inspected at least once and
            // the step's data update is not 否. With no bound rows both counts are 0, so the update
            // still runs.
            if (step.getDataUpdate_() != WorkStepEntity.DataUpdateEnum.否 && atomic.get() == dataSet.size()) {
                updateWorkPiece(wkNo, stepCode, serialNo, staffCode);
            }

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("准备扫码"), "javascript:focusScan('qrcode')");

            String msg = page.getValue(buff, "msg");
            // A message is shown once and then blanked so it does not repeat on the next refresh.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            boolean warn = buff.getBoolean("warn");
            if (warn) {
                page.addScriptCode(html -> html.print("playWarnVoice();"));
                // The warning sound plays once per stored flag.
                buff.setValue("warn", "");
            }

            buff.setValue("highlight", "");
        }

        return page;
    }

    public IPage checkCode() {

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.queryCode")) {
            // An empty code is rejected before the stored serial is read.
            String qrcode = this.getRequest().getParameter("qrcode");
            if (Utils.isEmpty(qrcode)) {
                buff.setValue("msg", "客户码不允许为空");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryCode");
            }

            String serialNo = buff.getString("serialNo");
            if (Utils.isEmpty(serialNo)) {
                buff.setValue("msg", Lang.as("序列号不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryCode");
            }
            // The dispatch number is the text before the first '.', e.g. "WK001.3" gives "WK001".
            // A serial without a '.' is used whole.
            String wkNo = serialNo.split("\\.")[0];

            var stepCode = PieceDefaultStepCode.value(this);
            var staffCode = BomStaffCode.value(this);

            // Only codes containing "i." are looked up through ApiQRCode, using the text after the
            // marker. Other codes go straight to the repair, defect and binding checks.
            int index = qrcode.indexOf("i.");
            if (index > -1) {
                String code = qrcode.substring(index + 2, qrcode.length());
                var dataSet = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
                if (dataSet.isOk()) {
                    var dataRow = new DataRow().setJson(dataSet.getString("data_"));
                    var corpNo = dataRow.getString("corp_no_");
                    var makeSN = dataRow.getString("tb_no_");

                    if (!corpNo.equals(this.getCorpNo())) {
                        buff.setValue("msg", Lang.as("单据绑定的公司与当前用户公司不一致"));
                        buff.setValue("warn", true);
                        return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
                    }

                    // 验证是本工单序列号时，直接结束
                    var array = makeSN.split("\\.");
                    // A serial whose part before the first '.' equals the current dispatch number
                    // switches the page to that serial instead of being checked as a customer
                    // code.
                    if (array.length > 1) {
                        var tbNo = array[0];
                        if (tbNo.equals(wkNo)) {
                            var searchCode = UrlRecord.builder("FrmScanStepInfo.queryCode").put("wkNo", tbNo).put("serialNo", makeSN).build().getUrl();
                            return new RedirectPage(this, searchCode);
                        }
                    }

                    // 验证检测是否ok
                    String errorCode = dataRow.getString("error_code_");
                    // A non-empty error code marks this serial as defective for the default step,
                    // inserting the trace row if it is missing. The defect check below then
                    // rejects later scans of the serial.
                    if (Utils.isNotEmpty(errorCode)) {
                        // 更新追溯表
                        EntityOne.open(this, MakeSerialScanEntity.class, stepCode, serialNo).update(entity -> entity.setDefect_(true)).orElseInsert(entity -> {
                            entity.setStep_code_(stepCode);
                            entity.setSerial_no_(serialNo);
                            entity.setStaff_code_(staffCode);
                            entity.setWk_no_(wkNo);
                            entity.setDefect_(true);
                        });

                        return new RedirectPage(this, "FrmScanStepInfo.queryCode");
                    }
                }
            }

            // 校验维修状态
            var repair = EntityMany.open(this, MakeRepairEntity.class, where -> where.eq("make_sn_", serialNo))
                    .stream().filter(item -> item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.待维修)
                            || item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.维修中))
                    .findFirst();
            if (repair.isPresent()) {
                buff.setValue("msg", Lang.as("生产序列号处于维修状态"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryCode");
            }

            // 校验工序不良标记
            var defectOpt = EntityMany.open(this, MakeSerialScanEntity.class, where -> where.eq("serial_no_", serialNo))
                    .stream().filter(MakeSerialScanEntity::getDefect_).findFirst();
            if (defectOpt.isPresent()) {
                buff.setValue("msg", String.format(Lang.as("%s 生产工序标记为 FAIL"), serialNo));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryCode");
            }

            var entity = EntityOne.open(this, QCMakeSNBindEntity.class, qrcode);
            if (entity.isEmpty()) {
                buff.setValue("msg", "客户码未绑定任何序列号");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryCode");
            }

            var data = entity.get();
            // The scanned code must be bound to exactly the serial being checked.
            if (!serialNo.equals(data.getMake_sn_())) {
                buff.setValue("msg", String.format(Lang.as("客户码绑定的序列号与当前序列号不一致"), data.getMake_sn_()));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryCode");
            }

            // Each successful scan adds one to the inspection count, so repeat scans of the same
            // code keep increasing it.
            entity.update(update -> update.setInspect_(update.getInspect_() + 1));

            // 添加日志
            String content = String.format("%s 生产作业时检查了客户码 %s 与生产序列号 %s 的绑定", userList.getName(getUserCode()), qrcode,
                    serialNo);
            MakeLogs.复检.append(this, serialNo, qrcode, content);

            // Tells queryCode which grid row to mark after the redirect.
            buff.setValue("highlight", qrcode);
            buff.setValue("msg", Lang.as("生产序列号一致"));

        }

        return new RedirectPage(this, "FrmScanStepInfo.queryCode");
    }

    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if (ch < 128 && Character.isLetterOrDigit(ch))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

}
