package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import com.sytenix.make.entity.MakeRepairEntity;
import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckRegisterBEntity;
import com.sytenix.qc.entity.QCCheckStandardLinkEntity;
import com.sytenix.qc.entity.QCMakeSNCheckEntity;
import com.sytenix.qc.service.SvrWkQCCheckStandard;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.PieceDefaultStepCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIMuiInfo;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.sign.ManufactureServices;

@Component
@Scope("prototype")
@Webform(module = "TMake", name = "扫描产品序号信息", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
public class FrmScanStepInfo extends CustomForm {

    /**
     * Result of a verification or update step: whether it passed and the message to show the user.
     */
    record Template(
            boolean pass, // 是否通过
            String message // 返回的信息
    ) {
    }

    /**
     * Shows a work order and serial number with the current user's check items for their step, and
     * saves the entered check values when the form is posted. Results and warnings are passed
     * through the buffer across a redirect to this same method.
     */
    public IPage updateTranQC() throws DataQueryException {

        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/report/FrmScanStepInfo.js");
        page.addScriptCode(html -> html.print("initHeartbeat(0);"));

        // 标题
        UIHeader header = page.getHeader();
        header.setPageTitle("生产序列号检验记录");

        // 帮助
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.setCaption("检验说明");
        section1.addLine("生产序列号检验记录");

        // wkNo, serialNo, msg and warn survive the redirects back to this method through this
        // per-user buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.updateTranQC")) {
            // 派工单号
            String wkNo = page.getValue(buff, "wkNo");
            if (Utils.isEmpty(wkNo))
                return page.setMessage(Lang.as("派工单号不允许为空"));

            // 生产序列号
            String serialNo = page.getValue(buff, "serialNo");
            if (Utils.isEmpty(serialNo))
                return page.setMessage(Lang.as("生产序列号不允许为空"));

            // 左上功能按钮
            String stepInfo = UrlRecord.builder("FrmScanStepInfo").put("tbNo", serialNo).build().getUrl();
            header.addLeftMenu(stepInfo, getName());

            // 获取派工单信息
            DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this,
                            new DataRow().setValue("TBNo_", wkNo).setValue("isWorkPlanInfo", true)).elseThrow();
            // No work order row means there is nothing to display or check against.
            if (dataOut.eof()) {
                page.setMessage(Lang.as("未找到派工单相关记录"));
                return page;
            }

            // 获取当前用户的工序代码，如果没有则提示前往设置工序
            String stepCode = PieceDefaultStepCode.value(this);
            // With no matching step, or a step that is not scan-based, the user is sent back to
            // the scan page with a warning instead of continuing.
            Optional<WorkStepEntity> optional = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
            if (optional.isEmpty()) {// 没有找到记录转到锁定工序界面
                // These redirects write to the "FrmScanStepInfo" buffer rather than this one, so
                // the message and warning appear on the page being redirected to.
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置录入工序代码"));
                    buff2.setValue("warn", true);
                    return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }
            // 检查工序是否为“扫码生产”
            WorkStepEntity step = optional.get();
            if (step.getMakeType_() != WorkStepEntity.MakeTypeEnum.扫码) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("当前录入工序不是扫码生产"));
                    buff2.setValue("warn", true);
                    return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }
            String stepName = step.getStepName_();

            // 检查工序流转是否允许 tbNo 是否允许在 stepCode 工序内录入
            if (Utils.isNotEmpty(stepCode)) {
                Template template = verifySerail(wkNo, serialNo);
                if (!template.pass()) {
                    try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
                        buff2.setValue("msg", template.message);
                        buff2.setValue("warn", true);
                        return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                    }
                }
            }

            // 员工代码
            String staffCode = BomStaffCode.value(this);

            // 获取员工名称
            BatchCache<PhrEntity> staff = EntityQuery.findBatch(this, PhrEntity.class);
            String staffName = staff.getOrDefault(PhrEntity::getName_, staffCode);

            // 显示派工单详细信息
            if (isPhone()) {
                UIMuiInfo muiInfo = new UIMuiInfo(page.getContent());
                muiInfo.addLine(Lang.as("生产序列号"), serialNo);
                muiInfo.addLine(Lang.as("派工单号"), wkNo);
                muiInfo.addLine(Lang.as("订单号"), dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_"));
                muiInfo.addLine(Lang.as("品名规格"), dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_"));
                muiInfo.addLine(Lang.as("派工日期"), dataOut.getFastDate("TBDate_").getDate());
                muiInfo.addLine(Lang.as("派工部门"), dataOut.getString("DeptName"));
                muiInfo.addLine(Lang.as("派工数量"), Utils.formatFloat("#.##", dataOut.getDouble("Num_")));
                muiInfo.addLine(Lang.as("录入工序"), stepName);
                muiInfo.addLine(Lang.as("员工姓名"), staffName);
            } else {
                UIFormVertical form1 = page.createForm();
                new StringField(form1, "生产序列号", "SerialNo").setValue(serialNo).setReadonly(true);
                new StringField(form1, "派工单号", "WKNo_").setValue(wkNo).setReadonly(true);
                new StringField(form1, Lang.as("订单号"), "OrdNo_").setValue(dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_")).setReadonly(true);
                new StringField(form1, Lang.as("品名规格"), "DescSpec").setValue(dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_")).setReadonly(true);
                new StringField(form1, "派工日期", "TBDate_").setValue(dataOut.getFastDate("TBDate_").getDate()).setReadonly(true);
                new StringField(form1, Lang.as("派工部门"), "DeptName").setValue(dataOut.getString("DeptName")).setReadonly(true);
                new StringField(form1, Lang.as("派工数量"), "Num_").setValue(Utils.formatFloat("#.##", dataOut.getDouble("Num_"))).setReadonly(true);
                new StringField(form1, Lang.as("派工制程"), "WKStatus").setValue(dataOut.getString("ProcName_")).setReadonly(true);
                new StringField(form1, Lang.as("录入工序"), "StepCode_").setValue(stepName).setReadonly(true);
                new StringField(form1, Lang.as("员工姓名"), "StaffName_").setValue(staffName).setReadonly(true);
                form1.readAll();
            }

            // 判断是否需要登记生产记录到派工单
            if (step.getDataUpdate_() != WorkStepEntity.DataUpdateEnum.否)
                updateWorkPiece(wkNo, stepCode, serialNo, staffCode);

            // 获取派工单的检验单号
            DataSet dataWK = SpringBean.get(SvrWkQCCheckStandard.class).execute(this, new DataRow().setValue("tb_no_", wkNo).toDataSet()).elseThrow();
            // The check register number comes from the head of the service result and keys both
            // the register head and its details below.
            String qcNo = dataWK.head().getString("tb_no_");

            // 添加跳转
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("派工检验登记表").setSite("FrmWorkTranQC.modify").putParam("tbNo", qcNo);

            // 判断是否有检验抬头
            EntityOne<QCCheckRegisterHEntity> checkHead = EntityOne.open(this, QCCheckRegisterHEntity.class, qcNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("没有生成品检单号")));
            // 判断是否有检验明细
            EntityMany<QCCheckRegisterBEntity> checkBody = EntityMany.open(this, QCCheckRegisterBEntity.class, qcNo).isEmptyThrow(() -> new DataQueryException(Lang.as("请先设置品检方案")));

            BatchCache<QCCheckCodeEntity> checkLsit = EntityQuery.findBatch(this, QCCheckCodeEntity.class);
            BatchCache<QCCheckStandardLinkEntity> linkList = EntityQuery.findBatch(this, QCCheckStandardLinkEntity.class);

            // 构建新的数据集
            DataSet dataSet = new DataSet();
            String standardNo = checkHead.get().getStandard_no_(); // 当前标准代码
            // Only detail rows belonging to the user's current step are listed, so each step sees
            // just its own checks.
            checkBody.stream().filter(body -> stepCode.equals(body.getStep_code_())) // 当前工序
                    .forEach(body -> {// 组装新列表内容
                        String checkCode = body.getCheck_code_(); // 当前检验项
                        // Check items with no link under the head's standard number are left out
                        // entirely. They neither show in the list nor can be posted back.
                        linkList.get(standardNo, checkCode).ifPresent(item -> {
                            // 从检查项目单头以及单身获取数据 本单中加载数据
                            String checkName = checkLsit.getOrDefault(QCCheckCodeEntity::getName_, checkCode);
                            // 标准值 上限值 下限值
                            dataSet.append();
                            dataSet.setValue("check_name_", checkName);
                            dataSet.setValue("standard_value_", item.getStandard_value_());
                            dataSet.setValue("float_up_", item.getFloat_up_());
                            dataSet.setValue("float_down_", item.getFloat_down_());
                            int bid = body.getUID_();
                            dataSet.setValue("bid_", bid);
                            // 获取本单的检验值
                            EntityOne<QCMakeSNCheckEntity> sn = EntityOne.open(this, QCMakeSNCheckEntity.class, serialNo, String.valueOf(bid));
                            if (sn.isPresent()) {
                                dataSet.setValue("check_value_", sn.get().getCheck_value_());
                            }
                        });
                    });

            // This returns before the submit handling. When the step has no check items, a posted
            // form is not saved and the buffered msg is not shown or cleared.
            if (dataSet.eof()) {
                page.setMessage(Lang.as("当前工序未设置检查项，不需要填写检验值"));
                return page;
            }
            // 组装表单
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("gridForm");
            form2.setAction("FrmScanStepInfo.updateTranQC");

            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataSet).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                // 如果同一行需要显示多个字段，就需要设置多列行
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(blockStyle.getIt());
                line1.slot1(blockStyle.getRowString(Lang.as("检验项"), "check_name_"));
                line1.slot2(blockStyle.getRowString(Lang.as("标准值"), "standard_value_"));

                // 上限值与下限值
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(blockStyle.getRowString(Lang.as("上限值"), "float_up_"));
                line2.slot1(blockStyle.getRowString(Lang.as("下限值"), "float_down_"));

                // 检验值
                new VuiBlock1101(chunk).slot0(new SsrChunkStyleCommon().getCustomRowString(Lang.as("检验值"), "check_value_",
                        () -> {
                            UIDiv checkBox = new UIDiv(null);
                            UIInput input = new UIInput(checkBox);
                            input.setName("check_value_");
                            input.setValue(dataSet.getString("check_value_"));
                            // Only the first row gets autofocus, so scanning starts at the first
                            // check item.
                            if (dataSet.recNo() == 1)
                                input.setCssProperty("autofocus", "autofocus");
                            new UIInput(checkBox).setName("bid_").setValue(dataSet.getString("bid_")).setHidden(true);
                            return checkBox.toString();
                        }));
            } else {
                // 组装列表内容
                DataGrid grid = page.createGrid(form2, dataSet);
                new ItField(grid);
                new StringField(grid, Lang.as("检验项"), "check_name_", 4)
                        .createText((record, html) -> {
                            // The hidden bid_ sits inside the name cell so it is posted in the
                            // same row order as the editable check values.
                            html.println("%s<input type='hidden' name='bid_' value='%s' />", record.getString("check_name_"), record.getString("bid_"));
                        });
                new StringField(grid, Lang.as("标准值"), "standard_value_", 4);
                new StringField(grid, Lang.as("上限值"), "float_up_", 4);
                new StringField(grid, Lang.as("下限值"), "float_down_", 4);
                new StringField(grid, Lang.as("检验值"), "check_value_", 4).setReadonly(false);
                // 组装表单
                new UIDiv(page.getContent()).setText(Lang.as("继续作业"));
                UIForm form3 = new UIForm(page.getContent());
                form3.setId("form3");
                form3.setAction("FrmScanStepInfo.nextTranQC");
                new StringField(form3, Lang.as("扫码"), "qrcode");
                page.addScriptCode(html -> html.print("initCodeEvent('qrcode');"));
            }
            page.addScriptCode(html -> html.println("initClientMqttEvent('%s');", getUserCode()));

            // 加入按钮
            UIFooter footer = page.getFooter();

            footer.addButton(Lang.as("准备扫码"), "javascript:focusScan('qrcode')");

            // 加入按钮
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form2.getId()));
            Optional<MakeRepairEntity> repair = EntityMany.open(this, MakeRepairEntity.class,
                            (SqlWhere where) -> {
                                where.eq("make_sn_", serialNo);
                            })
                    .stream()
                    .filter(item -> item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.待维修) || item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.维修中))
                    .findFirst();
            // The repair check runs before the submit branch. A serial number pending repair or
            // under repair shows this message, and nothing posted is saved.
            if (repair.isPresent()) {
                return page.setMessage(Lang.as("生产序列号处于维修状态"));
            }
            // "modify" is sent by the Save button. Any other request only displays the page and
            // shows buffered feedback.
            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // 检查数据是否有问题
                String[] bids = getRequest().getParameterValues("bid_");
                // Each failed check writes its reason to the buffer and redirects back here, where
                // the message is shown once.
                if (bids == null || bids.length == 0) {
                    buff.setValue("msg", Lang.as("检验项目初始化失败"));
                    return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
                }
                String[] values = getRequest().getParameterValues("check_value_");
                if (values == null || values.length == 0) {
                    buff.setValue("msg", Lang.as("检验数据为空不允许保存"));
                    return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
                }
                // Posted bid_ and check_value_ arrays are paired by position, so each row must
                // emit exactly one of each. Both the phone chunk and the desktop grid render a
                // hidden bid_ next to the value input for this reason.
                if (bids.length != values.length) {
                    buff.setValue("msg", Lang.as("检验项目与检验数据不匹配"));
                    return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
                }
                // 不合格的检验项及原因
                Map<String, String> defect = new LinkedHashMap<>();
                for (int i = 0; i < bids.length; i++) {
                    String bid = bids[i]; // 业务id
                    String value = values[i]; // 检验值
                    int register_b_id = Integer.valueOf(bid);
                    Optional<QCCheckRegisterBEntity> option_register_b = checkBody.stream().filter(item -> item.getUID_().equals(register_b_id)).findFirst();
                    // A bid that matches no detail row of this register is skipped without saving
                    // anything.
                    if (!option_register_b.isEmpty()) {// 有明细时执行
                        QCCheckRegisterBEntity body = option_register_b.get();
                        String checkCode = body.getCheck_code_();
                        QCCheckStandardLinkEntity standard = linkList.get(standardNo, checkCode).get();
                        // 项目本身数值
                        String standard_value_ = standard.getStandard_value_();
                        String float_up_ = standard.getFloat_up_();
                        String float_down_ = standard.getFloat_down_();
                        String checkName = checkLsit.getOrDefault(QCCheckCodeEntity::getName_, checkCode);
                        // 不合格品明细
                        if (!Utils.isNumeric(standard_value_) || !Utils.isNumeric(float_up_) || !Utils.isNumeric(float_down_)) {

                        } else {
                            // Each bound is compared to the entered value as an absolute limit,
                            // not as an offset from the standard value, and the standard value
                            // itself takes no part. With a lower bound of 9.5 and an upper bound
                            // of 10.5, 9.4 records "检验值 9.4 < 下限值 9.5", while 9.5 and 10.5 both
                            // pass because the comparisons are strict.
                            if (Utils.isNotNumeric(value))
                                defect.put(checkName, Lang.as("请按检验要求录入数字"));
                            else {
                                // 数字比较判断
                                Double input = Double.valueOf(value);
                                Double float_up = Double.valueOf(float_up_);
                                Double float_down = Double.valueOf(float_down_);
                                //比较检查值是否小于下限值
                                if (input < float_down)
                                    defect.put(checkName, String.format(Lang.as("检验值 %s < 下限值 %s"), value, float_down_));
                                    // 检查值是否大于上限值
                                else if (input > float_up)
                                    defect.put(checkName, String.format(Lang.as("检验值 %s > 上限值 %s"), value, float_up_));
                            }
                        }
                        // The key is the serial number plus the detail UID as a string, the same
                        // key used when the stored value is loaded for display. An existing row
                        // only has its value replaced, otherwise a full row is inserted.
                        EntityOne.open(this, QCMakeSNCheckEntity.class, serialNo, bid)
                                .update(item -> item.setCheck_value_(value))
                                .orElseInsert(item -> {
                                    item.setCorp_no_(getCorpNo());
                                    item.setWk_no_(wkNo);
                                    item.setMake_sn_(serialNo);
                                    item.setBid_(register_b_id);
                                    item.setCheck_value_(value);
                                });
                    }
                }
                // Each defect becomes one "name：cause" line ending in <br/>, in the order the
                // items were checked.
                StringBuilder builder = new StringBuilder();
                defect.forEach((name, cause) -> {
                    builder.append(name).append("：").append(cause).append("<br/>");
                });
                if (!builder.isEmpty()) {
                    // On the next load, warn makes the page play the warning voice.
                    buff.setValue("warn", true);
                    buff.setValue("msg", builder.toString());
                }
                Template template = updateQCRegister(wkNo);
                if (!template.pass())
                    buff.setValue("warn", true);
                // A defect list takes priority over the register update message, while warn is set
                // if either there are defects or the register update did not pass.
                if (builder.isEmpty())
                    buff.setValue("msg", template.message());
                return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
            } else {
                String msg = page.getValue(buff, "msg");
                // The message is cleared once shown, so a plain reload does not repeat it.
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
                boolean warn = buff.getBoolean("warn");
                if (warn) {
                    page.addScriptCode(html -> html.print("playWarnVoice();"));
                    // Clearing warn stops the warning sound from replaying on the next load.
                    buff.setValue("warn", "");
                }
            }
        }
        return page;
    }
}
