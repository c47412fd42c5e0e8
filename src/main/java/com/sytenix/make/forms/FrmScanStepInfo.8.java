package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.qc.entity.QCMakeSNBindEntity;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.PieceDefaultStepCode;
import site.diteng.common.make.entity.TechnologicalProcessEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.ManufactureServices;

@Component
@Webform(module = "TMake", group = MenuGroupEnum.日常操作, name = "扫描产品序号信息")
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmScanStepInfo extends CustomForm {

    @Autowired
    private UserList userList;

    /// 用于检测配置及生产工序是否正常
    record Template(boolean pass, String message) {
    }

    /**
     * Page for one production serial number: shows its dispatch order, the codes already bound
     * under the user's default step, and on desktop a scan box for binding more. Configuration or
     * data problems redirect to the FrmScanStepInfo entry page with a message.
     */
    public IPage searchCode() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/report/FrmScanStepInfo.js");
        page.addScriptCode(html -> html.print("initHeartbeat(0);"));

        UIHeader header = page.getHeader();
        header.setPageTitle("绑定客户码");

        var toolbar = page.getToolBar();
        var section1 = toolbar.getSheetHelp();
        section1.addLine("1、支持绑定各种一维码、二维码的信息");
        section1.addLine("2、扫同个派工单的生产序列号自动切换");

        // Per-user buffer for this page. try-with-resources closes it on every return path,
        // including the early returns and redirects.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.searchCode")) {
            // 读取输入的生产序列号，不允许为空
            var serialNo = page.getValue(buff, "serialNo");
            if (Utils.isEmpty(serialNo)) {
                return page.setMessage(Lang.as("生产序列号不允许为空"));
            }

            // The dispatch order number is the text before the first dot. For example, "WK001.3"
            // gives "WK001". A serial with no dot is used whole.
            var wkNo = serialNo.split("\\.")[0];

            var stepInfo = UrlRecord.builder("FrmScanStepInfo").put("tbNo", serialNo).build();
            header.addLeftMenu(stepInfo.getUrl(), getName());

            String stepCode = PieceDefaultStepCode.value(this);
            Optional<WorkStepEntity> stepOption = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
            // Messages for redirects go to the buffer named "FrmScanStepInfo", not to this page's
            // buffer, so the redirect target is the page that shows them.
            if (stepOption.isEmpty()) {
                try (var buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置录入工序代码"));
                    buff2.setValue("warn", true);
                }
                return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
            }

            var step = stepOption.get();

            // 取出用户员工工号，若没有则进行提示
            String staffCode = BomStaffCode.value(this);
            Optional<PhrEntity> staffOption = EntityQuery.findOne(this, PhrEntity.class, staffCode);
            if (staffOption.isEmpty()) {
                try (var buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置用户员工工号"));
                    buff2.setValue("warn", true);
                }
                return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
            }

            // 以下读取序列号相应的派工单资料
            UIFormVertical form = page.createForm();
            form.setAction("FrmScanStepInfo.searchCode");
            DataSet dataOut = ManufactureServices.TAppMakePlan.download
                    .callLocal(this, DataRow.of("TBNo_", wkNo,
                            "isWorkPlanInfo", true))
                    .elseThrow();

            // eof means the service returned no dispatch order for this number. The page shows a
            // message but no grid.
            if (dataOut.eof()) {
                page.setMessage(Lang.as("未找到派工单相关记录"));
                return page;
            } else {
                var partCode = dataOut.getString("PartCode_");
                new StringField(form, "生产序列号", "SerialNo").setValue(serialNo).setReadonly(true);
                new StringField(form, "派工单号", "WKNo_").setValue(wkNo).setReadonly(true);
                new StringField(form, "派工日期", "TBDate_").setValue(dataOut.getFastDate("TBDate_").getDate())
                        .setReadonly(true);
                new StringField(form, Lang.as("派工部门"), "DeptName").setValue(dataOut.getString("DeptName"))
                        .setReadonly(true);
                new StringField(form, Lang.as("订单号"), "OrdNo_")
                        .setValue(dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_")).setReadonly(true);
                new StringField(form, Lang.as("品名规格"), "DescSpec")
                        .setValue(dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_")).setReadonly(true);
                // "#.##" keeps at most two decimals. For example, 12.5 shows as "12.5" and 3.0
                // shows as "3".
                new StringField(form, Lang.as("派工数量"), "Num_").setValue(Utils.formatFloat("#.##", dataOut.getDouble("Num_")))
                        .setReadonly(true);
                BatchCache<WorkStepEntity> workStep = EntityQuery.findBatch(this, WorkStepEntity.class);
                DataSet dataSet = EntityMany.open(this, QCMakeSNBindEntity.class, where -> {
                    where.eq("make_sn_", serialNo)
                            .eq("step_code_", stepCode);
                }).dataSet();
                // The loop below writes the display-only columns step_name_ and create_name_, so
                // the dataset must be writable.
                dataSet.setReadonly(false);
                dataSet.setSort("UID_");
                while (dataSet.fetch()) {
                    String stepBind = dataSet.getString("step_code_");
                    String createUser = dataSet.getString("create_user_");
                    dataSet.setValue("step_name_", workStep.getOrDefault(WorkStepEntity::getStepName_, stepBind));
                    dataSet.setValue("create_name_", userList.getName(createUser));
                }

                var techEntity = EntityOne.open(this, TechnologicalProcessEntity.class, where -> {
                    where.eq("part_code_", partCode)
                            .eq("step_code_", stepCode);
                });
                // The user's default step has to appear in this part's process list. Otherwise the
                // required bind count is unknown, so the page stops and plays the warning sound.
                if (techEntity.isEmpty()) {
                    page.addScriptCode(html -> html.print("playWarnVoice();"));
                    return page.setMessage(Lang.as("用户默认生产工序不在产品工艺列表"));
                }
                var techStep = techEntity.get();
                section1.addLine("3、生产工艺： %s", workStep.getOrDefault(WorkStepEntity::getStepName_, stepCode));
                section1.addLine("4、要求绑码： %s", techStep.getQuantity_());

                if (Utils.isNotEmpty(stepCode)) {
                    var template = this.verifySerail(wkNo, serialNo);
                    if (!template.pass) {
                        try (var buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
                            buff2.setValue("msg", template.message);
                            buff2.setValue("warn", true);
                        }
                        return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                    }
                }

                // 生产件是否完全绑定客户码，若完全绑定将触发自动调整生产件状态
                if (step.getDataUpdate_() != WorkStepEntity.DataUpdateEnum.否
                        && techStep.getQuantity_().intValue() == dataSet.size()) {
                    this.updateWorkPiece(wkNo, stepCode, serialNo, staffCode);
                }

                if (isPhone()) {
                    VuiChunk chunk = new VuiChunk(page.getContent());
                    chunk.dataSet(dataSet).strict(false);
                    var blockStyle = chunk.defaultStyle();
                    var chunkStyle = new SsrChunkStyleCommon();

                    var line1 = new VuiBlock2101(chunk);
                    line1.slot0(blockStyle.getIt());
                    line1.slot1(blockStyle.getRowString(Lang.as("客户码"), "qrcode_").hideTitle(true));

                    var line2 = new VuiBlock2101(chunk);
                    line2.slot0(blockStyle.getRowNumber(Lang.as("复扫次数"), "repeat_"));
                    line2.slot1(chunkStyle.getCustomString("", "opera1", () -> {
                        String createUser = dataSet.getString("create_user_");
                        String stepCode2 = dataSet.getString("step_code_");
                        // 该记录为当前工序绑定并且为当前用户绑定
                        if (createUser.equals(getUserCode()) && stepCode.equals(stepCode2)) {
                            UIUrl url = new UIUrl().setText(Lang.as("删除"));
                            url.setSite("FrmScanStepInfo.deleteCode").putParam("serialNo", serialNo)
                                    .putParam("qrcode", dataSet.getString("qrcode_"));
                            return url.toString();
                        } else {
                            return "";
                        }
                    }));
                } else {
                    // Read the highlight before it is cleared at the end of this method.
                    String highlight = buff.getString("highlight");
                    DataGrid grid = page.createGrid(page.getContent(), dataSet);
                    new ItField(grid);
                    new StringField(grid, Lang.as("客户码"), "qrcode_", 12).createUrl((row, url) -> {
                        url.setSite("FrmScanStepInfo.logs");
                        url.putParam("serialNo", serialNo);
                        url.putParam("qrcode", row.getString("qrcode_"));
                        url.setTarget("_blank");
                    });
                    new StringField(grid, Lang.as("复扫次数"), "repeat_", 4).createText((dataRow, html) -> {
                        int repeat = dataRow.getInt("repeat_");
                        // Zero re-scans leave the cell blank, so only repeated codes show a
                        // number.
                        if (repeat > 0) {
                            html.print(String.valueOf(repeat));
                        }
                    });
                    new StringField(grid, Lang.as("来源工序"), "step_name_", 6);
                    new StringField(grid, Lang.as("绑码人员"), "create_name_", 6);
                    new OperaField(grid).createText((row, html) -> {
                        String createUser = row.getString("create_user_");
                        String stepCode2 = row.getString("step_code_");
                        // 该记录为当前工序绑定并且为当前用户绑定
                        if (createUser.equals(getUserCode()) && stepCode.equals(stepCode2)) {
                            var url = new UrlRecord();
                            url.setSite("FrmScanStepInfo.deleteCode");
                            url.putParam("serialNo", serialNo);
                            url.putParam("qrcode", row.getString("qrcode_"));
                            html.print("<a href='%s'>删除</a>", url.getUrl());
                        } else {
                            html.println("");
                        }
                    });
                    page.addScriptCode(html -> html.print("initTrBgColor('qrcode_', '%s');", highlight));

                    new UIDiv(page.getContent()).setText(Lang.as("绑客户码"));
                    UIForm form3 = new UIForm(page.getContent());
                    form3.setId("form3");
                    form3.setAction("FrmScanStepInfo.appendCode");
                    new StringField(form3, Lang.as("扫码"), "qrcode");
                    page.addScriptCode(html -> html.print("initCodeEvent('qrcode');"));
                }
            }


            // The "ready to scan" button focuses the qrcode input, and that input is built only in
            // the desktop branch.
            if (!isPhone()) {
                var footer = page.getFooter();
                footer.addButton(Lang.as("准备扫码"), "javascript:focusScan('qrcode')");
            }
            var msg = page.getValue(buff, "msg");
            // The message is cleared after it is shown, so it appears on a single render only.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            boolean warn = buff.getBoolean("warn");
            // The warning flag is reset after the sound is queued, so it does not replay on
            // refresh.
            if (warn) {
                page.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", "");
            }

            // 扫码后高亮显示最新的代码，刷新后高亮消失
            buff.setValue("highlight", "");
        }
        return page;
    }

}
