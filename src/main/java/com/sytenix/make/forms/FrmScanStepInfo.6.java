package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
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
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UISpan;

import com.fasterxml.jackson.databind.type.TypeFactory;
import com.sytenix.make.entity.MakeSerialInfoEntity;
import com.sytenix.make.services.SvrWorkSerial;
import com.sytenix.make.utils.MakeLogs;
import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckRegisterBEntity;
import com.sytenix.qc.entity.QCCheckStandardLinkEntity;
import com.sytenix.qc.entity.QCMakeSNCheckEntity;
import com.sytenix.qc.service.SvrWkQCCheckStandard;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.SvrRemotePrint;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.PieceDefaultStepCode;
import site.diteng.common.admin.services.options.user.RemoteMacinePrinter;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIMuiInfo;
import site.diteng.common.my.forms.ui.other.OptionFieldCustomize;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.entity.WorkStepTimeEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.csp.api.ApiReport;
import site.diteng.csp.api.ApiSendPrint;
import site.diteng.csp.api.CspServer;

/**
 * Page for entering inspection values for a work order under the user's default step, then saving
 * them or printing a new production serial label. Runs as a prototype bean, so each request gets
 * its own instance.
 */
@Component
@Webform(module = "TMake", name = "扫描产品序号信息", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmScanStepInfo extends CustomForm {

    @Autowired
    private OurInfoList ourList;
    @Autowired
    private UserList userList;

    /**
     * Renders the work order header, the print device and report choices, and the inspection grid,
     * and handles the "opera" submit. Input and messages live in the user's form buffer, so values
     * survive the redirects back to this same page.
     */
    public IPage stepMake() throws DataQueryException, BeansException, DataValidateException, PartNotFindException {
        // 构建页面
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/report/FrmScanStepInfo.js");
        page.addScriptCode(html -> html.print("initHeartbeat(0);"));
        UIHeader header = page.getHeader();
        header.setPageTitle("生产序列号检验记录");
        // 核心处理
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.stepMake")) {
            // 1.派工单号
            String wkNo = page.getValue(buff, "wkNo");
            // Nothing else can be loaded without a work order number, so the page returns early.
            if (Utils.isEmpty(wkNo)) {
                return page.setMessage(Lang.as("派工单号不允许为空"));
            }

            String stepInfo = UrlRecord.builder("FrmWorkPlanInfo").put("tbNo", wkNo).build().getUrl();
            header.addLeftMenu(stepInfo, "派工信息");

            // 2.获取打印数量及生产数量
            EntityMany<MakeSerialInfoEntity> many = EntityMany.open(this, MakeSerialInfoEntity.class,
                    where -> where.eq("wk_no_", wkNo));
            // Print count is the number of serial records for the order, and production count is
            // the sum of their num_.
            double totalNum = many.stream().mapToDouble(MakeSerialInfoEntity::getNum_).sum();
            UIToolbar toolbar = page.getToolBar();
            UISheetHelp section1 = toolbar.getSheetHelp();
            section1.setCaption("生产序列号");
            section1.addLine("1、打印数量 %s", many.size());
            section1.addLine("2、生产数量 %s", Utils.formatFloat("0.##", totalNum));

            // 3.获取派工信息记录
            DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this,
                    DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
            // The work order must exist; every later field reads from its first row.
            if (dataOut.eof()) {
                return page.setMessage(Lang.as("未找到派工单相关记录"));
            }

            // 4.获取工序信息
            String stepCode = PieceDefaultStepCode.value(this);
            Optional<WorkStepEntity> optional = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
            if (optional.isEmpty()) {
                return page.setMessage(Lang.as("工序代码不存在"));
            }
            WorkStepEntity step = optional.get();
            // 判断当前工序是否为打码生产工序
            if (step.getMakeType_() != WorkStepEntity.MakeTypeEnum.打码) {
                return page.setMessage(Lang.as("当前工序不是打码生产"));
            }
            String stepName = step.getStepName_();
            // 5.获取员工名称
            String staffCode = BomStaffCode.value(this);
            BatchCache<PhrEntity> staff = EntityQuery.findBatch(this, PhrEntity.class);
            // Falls back to the staff code itself when no person record matches.
            String staffName = staff.getOrDefault(PhrEntity::getName_, staffCode);
            // 6.本次打印数量(默认为1)
            String StepNum_ = page.getValue(buff, "StepNum_");
            // The quantity defaults to 1 when nothing was entered.
            String num = "1";
            if (Utils.isNotEmpty(StepNum_)) {
                num = StepNum_;
            }

            // base form data
            if (isPhone()) {
                UIMuiInfo muiInfo = new UIMuiInfo(page.getContent());
                muiInfo.addLine(Lang.as("派工单号"), wkNo);
                muiInfo.addLine(Lang.as("订单号"), dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_"));
                muiInfo.addLine(Lang.as("品名规格"), dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_"));
                muiInfo.addLine(Lang.as("派工日期"), dataOut.getFastDate("TBDate_").getDate());
                muiInfo.addLine(Lang.as("派工部门"), dataOut.getString("DeptName"));
                muiInfo.addLine(Lang.as("员工姓名"), staffName);
                muiInfo.addLine(Lang.as("录入工序"), stepName);
                muiInfo.addLine(Lang.as("派工数量"), Utils.formatFloat("#.##", dataOut.getDouble("Num_")));
            } else {
                UIFormVertical form1 = page.createForm();
                new StringField(form1, "派工单号", "WKNo_").setValue(wkNo).setReadonly(true);
                new StringField(form1, Lang.as("订单号"), "OrdNo_")
                        .setValue(dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_")).setReadonly(true);
                new StringField(form1, Lang.as("品名规格"), "DescSpec")
                        .setValue(dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_")).setReadonly(true);
                new StringField(form1, "派工日期", "TBDate_").setValue(dataOut.getFastDate("TBDate_").getDate())
                        .setReadonly(true);
                new StringField(form1, Lang.as("派工部门"), "DeptName").setValue(dataOut.getString("DeptName"))
                        .setReadonly(true);
                new StringField(form1, Lang.as("派工数量"), "Num_").setValue(Utils.formatFloat("#.##", dataOut.getDouble("Num_")))
                        .setReadonly(true);
                new StringField(form1, Lang.as("派工制程"), "WKStatus").setValue(dataOut.getString("ProcName_"))
                        .setReadonly(true);
                new StringField(form1, Lang.as("员工姓名"), "StaffName_").setValue(staffName).setReadonly(true);
                new StringField(form1, Lang.as("录入工序"), "StepCode_").setValue(stepName).setReadonly(true);
                new StringField(form1, Lang.as("本次数量"), "StepNum_").setValue(num).setAutofocus(true).setRequired(true)
                        .setShowStar(true);

                // 7.资源分派 - 打印设备
                OptionFieldCustomize fdMachineCode = null;
                var machineList = CspServer.target(ApiSendPrint.class);
                DataSet dataOut2 = machineList.getMachineData(this, null);
                // The device selector is added only when at least one machine is returned. Its
                // default comes from the user's RemoteMacinePrinter option.
                if (!dataOut2.eof()) {
                    fdMachineCode = new OptionFieldCustomize(form1, Lang.as("打印设备"), "machineCode");
                    while (dataOut2.fetch()) {
                        var value = dataOut2.getString("MachineCode_") + "`" + dataOut2.getString("PrintName_");
                        var content = dataOut2.getString("MachineName_") + ": " + dataOut2.getString("PrintName_");
                        fdMachineCode.put(value, content);
                    }
                    // 设置默认值
                    String def = Application.getBean(this, RemoteMacinePrinter.class).getValue(this);
                    if (!Utils.isEmpty(def))
                        form1.current().setValue(fdMachineCode.getField(), def);
                }

                // 8.资源分派 - 报表插件信息
                var dataOut4 = CspServer.target(ApiSendPrint.class).searchReport(this,
                        DataRow.of("Class_", "TRptWorkPlanSerial", "ClientID_", getClient().getId()));
                // A failed report lookup ends rendering with only its message shown.
                if (dataOut4.isFail()) {
                    page.setMessage(dataOut4.message());
                    return page;
                }
                OptionFieldCustomize fdReportList = null;
                if (!dataOut4.eof()) {
                    String deviceName = dataOut4.getString("DeviceName_");
                    // 设置打印设备
                    if (fdMachineCode != null) {
                        // When a last-used report setting exists, its device replaces the default
                        // printer chosen above.
                        form1.current().setValue(fdMachineCode.getField(),
                                dataOut4.getString("MachineNo_") + "`" + deviceName);
                    }

                    fdReportList = new OptionFieldCustomize(form1, Lang.as("打印报表"), "reportFile");
                    // 录入报表列表
                    while (dataOut4.fetch()) {
                        var reportV = String.format("%s`%s`%s`%s`%s", dataOut4.getString("UID_"),
                                dataOut4.getString("FileType_"), dataOut4.getString("Code_"),
                                dataOut4.getString("FileName_"), dataOut4.getString("FileMD5_"),
                                dataOut4.getString("ReportName_"));
                        var reportName = dataOut4.getString("ReportName_");
                        fdReportList.put(reportV, reportName);
                    }
                }
                form1.readAll();
            }

            // 9.获取质检信息
            DataSet dataWK = SpringBean.get(SvrWkQCCheckStandard.class).execute(this,
                    DataRow.of("tb_no_", wkNo).toDataSet()).elseThrow();
            // The QC register number comes from the check-standard service for this work order.
            // The header and body lookups below throw when it has no register or no lines.
            String qcNo = dataWK.head().getString("tb_no_");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("派工检验登记表")).setSite("FrmWorkTranQC.modify").putParam("tbNo", qcNo);

            // 10.获取表头信息
            EntityOne<QCCheckRegisterHEntity> checkHead = EntityOne
                    .open(this, QCCheckRegisterHEntity.class, qcNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("没有生成品检单号")));
            // 12.获取表内容信息
            EntityMany<QCCheckRegisterBEntity> checkBody = EntityMany
                    .open(this, QCCheckRegisterBEntity.class, qcNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("请先设置品检方案")));
            // 13.获取检验项
            BatchCache<QCCheckCodeEntity> checkLsit = EntityQuery.findBatch(this, QCCheckCodeEntity.class);
            // 14.获取检验标准：数值
            BatchCache<QCCheckStandardLinkEntity> linkList = EntityQuery.findBatch(this,
                    QCCheckStandardLinkEntity.class);
            // 15.获取记忆库存放的检测数据
            String json = buff.getString("items");

            var mapType = TypeFactory.defaultInstance().constructMapType(Map.class, String.class, String.class);
            // Holds the bid to value pairs from the last submit. It is null when nothing has been
            // stored yet.
            Map<String, String> map = JsonTool.fromJson(json, mapType);
            // 16.构建检验数据
            DataSet dataSet = new DataSet();
            // 17.第一步先确定是哪个检验方案
            String standard = checkHead.get().getStandard_no_();
            // 18.循环确定检验方案下面的检验项
            checkBody.stream().filter(body -> stepCode.equals(body.getStep_code_())).forEach(body -> {
                String checkCode = body.getCheck_code_();
                linkList.get(standard, checkCode).ifPresent(item -> {
                    String checkName = checkLsit.getOrDefault(QCCheckCodeEntity::getName_, checkCode);
                    dataSet.append();
                    dataSet.setValue("check_name_", checkName);
                    dataSet.setValue("standard_value_", item.getStandard_value_());
                    dataSet.setValue("float_up_", item.getFloat_up_());
                    dataSet.setValue("float_down_", item.getFloat_down_());
                    // 15: 从记忆库获取检验值、设置主键
                    String bid = String.valueOf(body.getUID_());
                    dataSet.setValue("bid_", bid);
                    // With no stored values, check_value_ is left unset rather than set to "".
                    if (map != null) {
                        var value = map.get(bid);
                        dataSet.setValue("check_value_", Utils.isEmpty(value) ? "" : value);
                    }
                });
            });
            // 19.判断检验项为空时
            if (dataSet.eof()) {
                page.setMessage(Lang.as("当前工序未设置检查项，不需要填写检验值"));
                return page;
            }
            // 动态表单
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("gridForm");
            form2.setAction("FrmScanStepInfo.stepMake");
            dataSet.first();
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataSet).strict(false);
                // 栏位样式
                var blockStyle = chunk.defaultStyle();
                // 本次打印数量
                new UISpan(form2).setText("本次数量：");
                new UIInput(form2).setName("StepNum_").setValue(num).setId("StepNum_");
                // 第1行分成三等分
                var line1 = new VuiBlock3101(chunk);
                line1.slot0(blockStyle.getIt());
                line1.slot1(blockStyle.getRowString(Lang.as("检验项"), "check_name_"));
                line1.slot2(blockStyle.getRowString(Lang.as("标准值"), "standard_value_"));
                // 第2行分成两等分
                var line3 = new VuiBlock2101(chunk);
                line3.slot0(blockStyle.getRowString(Lang.as("上限值"), "float_up_"));
                line3.slot1(blockStyle.getRowString(Lang.as("下限值"), "float_down_"));
                // 第3行为检验值输入
                var line4 = new VuiBlock1101(chunk);

                line4.slot0(new SsrChunkStyleCommon().getCustomRowString(Lang.as("检验值"), "check_value_", () -> {
                    UIDiv checkBox = new UIDiv(null);
                    var input = new UIInput(checkBox).setName("check_value_").setValue(dataSet.getString("check_value_"));
                    // 第一笔数据默认获取焦点， dataSet.first() 默认recno = 1
                    if (dataSet.recNo() == 1) {
                        input.setCssProperty("autofocus", "autofocus");
                    }
                    // 隐藏检验bid
                    new UIInput(checkBox).setName("bid_").setValue(dataSet.getString("bid_")).setHidden(true);
                    return checkBox.toString();
                }));
            } else {
                DataGrid grid = page.createGrid(form2, dataSet);
                new ItField(grid);
                new StringField(grid, Lang.as("检验项"), "check_name_", 4).createText((record, html) -> {
                    html.println("%s<input type='hidden' name='bid_' value='%s' />", record.getString("check_name_"),
                            record.getString("bid_"));
                });
                new StringField(grid, Lang.as("标准值"), "standard_value_", 4);
                new StringField(grid, Lang.as("上限值"), "float_up_", 4);
                new StringField(grid, Lang.as("下限值"), "float_down_", 4);
                StringField fdcheck = new StringField(grid, Lang.as("检验值"), "check_value_", 4);
                fdcheck.setReadonly(false);
            }
            page.addScriptCode(
                    html -> html.println("initStepMakeMqttEvent('%s');", getUserCode()));

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitCustomForm('%s','append')", form2.getId()));
            footer.addButton(Lang.as("打印"),
                    String.format("javascript:submitCustomForm('%s','print')", form2.getId()));

            // 综合操作
            String submit = getRequest().getParameter("opera");
            // The footer buttons submit "append" or "print". With no opera value, the page only
            // renders.
            if (Utils.isNotEmpty(submit)) {
                String[] bids = getRequest().getParameterValues("bid_");
                // Each failed check stores a warning message and redirects, and the message is
                // shown once on the next load.
                if (bids == null || bids.length == 0) {
                    buff.setValue("msg", Lang.as("检验项目初始化失败"));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, "FrmScanStepInfo.stepMake");
                }

                String[] values = getRequest().getParameterValues("check_value_");
                if (values == null || values.length == 0) {
                    buff.setValue("msg", Lang.as("检验数据为空不允许保存"));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, "FrmScanStepInfo.stepMake");
                }

                if (bids.length != values.length) {
                    buff.setValue("msg", Lang.as("检验项目与检验数据不匹配"));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, "FrmScanStepInfo.stepMake");
                }

                // Bids and values are paired by position, which is why their lengths must match.
                // The LinkedHashMap keeps form order, and a duplicated bid keeps its last value.
                Map<String, String> items = new LinkedHashMap<>();
                for (int i = 0; i < bids.length; i++) {
                    String bid = bids[i];
                    String value = values[i];
                    items.put(bid, value);
                }
                // Stored before the quantity check and before saving, so the redirected page can
                // refill the grid from the buffer.
                buff.setValue("items", JsonTool.toJson(items));

                // 本次数量验证
                double stepNum = Double.valueOf(num);
                // Quantity comes from StepNum_, or "1" when it is empty. Zero and negative values
                // are rejected before any record is written.
                if (stepNum <= 0) {
                    buff.setValue("msg", Lang.as("本次数量不允许小于0"));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, "FrmScanStepInfo.stepMake");
                }

                // 保存检验数据
                if ("append".equals(submit)) {
                    buff.setValue("msg", Lang.as("保存成功"));
                    return new RedirectPage(this, String.format("FrmScanStepInfo.stepMake?wkNo=%s", wkNo));
                }

                if ("print".equals(submit)) {

                    // Next serial index is the highest it_ among serials that already have a step
                    // code, plus one. Serials without a step code are ignored. For example,
                    // stepped serials with it_ 1, 2 and 3 give 4 and "WK001.4"; with none it is 0
                    // + 1 = 1.
                    int it = many.stream() //
                            .filter(item -> Utils.isNotEmpty(item.getStep_code_())) //
                            .mapToInt(MakeSerialInfoEntity::getIt_) //
                            .max().orElse(0) + 1;
                    String serialNo = wkNo + "." + it;
                    buff.setValue("serialNo", serialNo);
                    buff.setValue("tbNos", wkNo);

                    // 新增或修改序列信息
                    EntityOne.open(this, MakeSerialInfoEntity.class, serialNo).update(item -> {
                        item.setStep_code_(stepCode);
                        item.setNum_(stepNum);
                    }).orElseInsert(item -> {
                        item.setCorp_no_(getCorpNo());
                        item.setWk_no_(wkNo);
                        item.setMake_sn_(serialNo);
                        item.setIt_(it);
                        item.setStep_code_(stepCode);
                        item.setNum_(stepNum);
                        String content = String.format("%s 使用打码生产模式生成列号 %s", userList.getName(getUserCode()), serialNo);
                        MakeLogs.生成.append(this, serialNo, "", content);
                    });

                    // 填写派工信息
                    if (step.getDataUpdate_() != WorkStepEntity.DataUpdateEnum.否) {
                        if (Utils.isNotEmpty(serialNo)) {
                            updateWorkPiece(wkNo, stepCode, serialNo, staffCode);
                        }
                    }

                    // 生成检查表数据
                    for (var entry : items.entrySet()) {
                        String bid = entry.getKey();
                        String value = entry.getValue();
                        // Check rows are keyed by serial number and bid, so saving again for the
                        // same serial overwrites the value instead of adding a row.
                        EntityOne.open(this, QCMakeSNCheckEntity.class, serialNo, bid).update(item -> {
                            // 修改检验值字段
                            item.setCheck_value_(value);
                        }).orElseInsert(item -> {
                            item.setCorp_no_(getCorpNo());
                            item.setWk_no_(wkNo);
                            item.setMake_sn_(serialNo);
                            // The bid comes from the posted bid_ field and must be an integer
                            // string, or Integer.valueOf throws.
                            item.setBid_(Integer.valueOf(bid));
                            item.setCheck_value_(value);
                        });
                    }

                    // 写入开始时间
                    var wstMany = EntityMany.open(this, WorkStepTimeEntity.class, wkNo);
                    if (wstMany.isEmpty()) {
                        wstMany.insert(item -> {
                            item.setCorp_no_(getCorpNo());
                            item.setWk_no_(wkNo);
                            item.setDept_code_(dataOut.getString("DeptCode_"));
                            item.setType_(WorkStepTimeEntity.StepTypeEnum.start);
                            item.setStep_time_(new Datetime());
                        });
                    }

                    // 更新质检登记信息
                    updateQCRegister(wkNo);

                    // 打印标签
                    String[] machineCode = page.getValue(buff, "machineCode").split("`");
                    // The option value was built as UID_`FileType_`Code_`FileName_`FileMD5_, which
                    // gives indexes 0 to 4 used below. A FileType_ of "1" marks a PDF report.
                    String[] reportArray = page.getValue(buff, "reportFile").split("`");
                    boolean isPDF = "1".equals(reportArray[1]);
                    String printData = "";
                    if (isPDF) {
                        var dataOut1 = CspServer.target(ApiSendPrint.class).getReportUrl(this,
                                DataRow.of("UID_", reportArray[0], "tb", "BA"));
                        if (!dataOut1.eof()) {
                            UrlRecord url = new UrlRecord();
                            url.setSite(dataOut1.getString("Class_"));
                            url.putParam("reportNum", "1");
                            url.putParam("reportRptHead", ourList.getName(getCorpNo()));
                            int fSize = dataOut1.fields().names().size();
                            for (int i = 0; i < fSize; i++) {
                                String field = dataOut1.fields().names().get(i);
                                if (!"Class_".equals(field)) {
                                    // For each report field except Class_, a non-empty buffer
                                    // value overrides the report's default. This is how the
                                    // serialNo and tbNos values set above reach the URL.
                                    if (!"".equals(buff.getString(field))) {
                                        url.putParam(field, buff.getString(field));
                                    } else {
                                        url.putParam(field, dataOut1.getString(field));
                                    }
                                }
                            }
                            printData = url.getUrl();
                        }
                    } else {
                        printData = SpringBean.get(SvrWorkSerial.class).getWorkPlanSerial(this,
                                DataRow.of("TBNo_", wkNo, "make_sn_", serialNo).toDataSet()).json();
                    }

                    // 填写日志
                    String content = String.format("%s 打印生产序列号 %s", userList.getName(getUserCode()), serialNo);
                    MakeLogs.打印.append(this, serialNo, "", content);

                    // 调用模板打印
                    DataRow headIn = new DataRow();
                    // Print data is either a report URL for PDF reports or serial JSON from
                    // SvrWorkSerial.
                    headIn.setValue("PrintData_", printData);
                    headIn.setValue("RptClass_", "TRptWorkPlanSerial");
                    headIn.setValue("MachineCode_", machineCode[0]);
                    headIn.setValue("RptCode_", reportArray[2]);
                    headIn.setValue("RptTitle_", ourList.getName(getCorpNo()));
                    headIn.setValue("RptNum_", 1);
                    headIn.setValue("FileName_", reportArray[3]);
                    headIn.setValue("RptLineHeight_", 1);
                    headIn.setValue("PrintName_", machineCode[1]);
                    headIn.setValue("TBNo_", wkNo);
                    headIn.setValue("IsView_", false);
                    headIn.setValue("IsPDF_", isPDF);
                    headIn.setValue("FileMD5_", reportArray[4]);
                    SpringBean.get(SvrRemotePrint.class).saveReportData(this, headIn);
                    // 记录最近一次使用的报表设置
                    CspServer.target(ApiReport.class).SaveLastReport(this,
                            new DataRow()
                                    .setValue("ReportFile_", reportArray[3])
                                    .setValue("RptHead_", ourList.getName(getCorpNo()))
                                    .setValue("RptCode_", reportArray[2])
                                    .setValue("MachineNo_", machineCode[0])
                                    .setValue("DeviceName_", machineCode[1])
                                    .setValue("LineHeight_", 1)
                                    .setValue("WebID_", getClient().getId()).toDataSet());

                    // Cleared after printing so a later report URL cannot pick up this serial
                    // number.
                    buff.setValue("serialNo", "");
                    buff.setValue("tbNos", "");
                    buff.setValue("msg", "检验数据打印成功");
                    return new RedirectPage(this, String.format("FrmScanStepInfo.stepMake?wkNo=%s", wkNo));
                }
            }
            String msg = page.getValue(buff, "msg");
            // The message is shown once and then cleared so it does not appear on the next load.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

}
