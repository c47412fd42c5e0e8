package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.make.entity.MakeRepairEntity;
import com.sytenix.make.entity.MakeSerialScanEntity;
import com.sytenix.make.services.SvrWorkPiece;
import com.sytenix.qc.entity.QCCheckRegisterBEntity;
import com.sytenix.qc.entity.QCMakeSNBindEntity;
import com.sytenix.qc.entity.QCMakeSNCheckEntity;
import com.sytenix.qc.service.SvrWkQCCheckStandard;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.PieceDefaultStepCode;
import site.diteng.common.doc.services.SvrDeptNoticeIF;
import site.diteng.common.make.entity.TechnologicalProcessEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIMuiInfo;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

/**
 * Page reached by scanning a production serial number. It shows the work order, progress and
 * process flow, and offers register, QC, binding and reinspection actions based on the user's
 * preferred step and staff.
 */
@Component
@Webform(module = "TMake", name = "扫描产品序号信息", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmScanStepInfo extends CustomForm {
    @Autowired
    private UserList userList;

    @Autowired
    private ImageConfig imageConfig;

    /**
     * Result of the sequence check. The message is shown in red when pass is false.
     */
    record Template(boolean pass, String message) {
    }

    /**
     * Each early return still yields a page carrying the message set just before it.
     */
    @Override
    public IPage execute() throws Exception {
        var page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("扫描产品序号信息"));

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("扫描产品序号信息"));

        page.addScriptFile("js/report/FrmScanStepInfo.js");
        page.addScriptFile("js/FrmQRDedecode.js");
        page.addCssFile("css/make/FrmScanStepInfo.css");
        page.addScriptCode(html -> {
            html.print("initHeartbeat(0);");
        });
        page.addScriptFunction(html -> {
            html.print("function redirectPage(url){");
            html.print("let load = new Loading('%s');", Lang.as("服务正在请求中，请稍后..."));
            html.print("load.show();");
            html.print("location.href=url;");
            html.print("}");
            html.println("""
                    function bindEvent(id,msg){
                        $(`#${id}`).click(()=>confirm(`${msg}`));
                    }
                    """);
        });
        page.addScriptCode(html -> {
            // The redirectPage attribute stops a second input event from starting another redirect
            // while the first is loading.
            html.println("""
                    $('#staffCode,#stepCode').on('input',function(){
                        if(!$('#staffCode').attr('redirectPage')){
                            var staffCode = $('#staffCode').val();
                            var stepCode = $('#stepCode').val();
                            $('#staffCode').attr('redirectPage', true);
                            redirectPage(`FrmScanStepInfo.updateStaffAndStep?staffCode=${staffCode}&stepCode=${stepCode}`)
                        }
                    });
                    """);
        });

        // The buffer is kept per user for this form, so "msg" and "warn" written here or in an
        // earlier request survive until the end of this method reads and clears them.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
            var code = getRequest().getParameter("code");

            // 获取生产序号
            String serialNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(serialNo)) {
                page.setMessage(Lang.as("派工序列号不允许为空！"));
                return page;
            }

            // 获取派工单号
            String wkNo = serialNo.split("\\.")[0];
            buff.setValue("wkNo", wkNo);

            if (Utils.isEmpty(wkNo)) {
                page.setMessage(Lang.as("派工单号不允许为空！"));
                return page;
            }

            // 获取制令单据信息
            DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this, DataRow.of(
                    "TBNo_", wkNo,
                    "isWorkPlanInfo", true)).elseThrow();
            if (dataOut.eof()) {
                page.setMessage(Lang.as("未找到派工单相关记录"));
                return page;
            }

            // 非手机端使用隐藏的扫码输入框
            UIDiv phone = new UIDiv(page.getContent());
            if (!isPhone()) {
                phone.setCssClass("phone");
                UIForm form = new UIForm(phone);
                form.setCssStyle("width: 0;height: 0;");
                form.setId("scanForm");
                new UIInput(form).setName("scanInput");
                page.addScriptCode(html -> {
                    html.println("initPadScanInput('scanInput');initScanEvent();");
                });
            }
            // 产品序号信息
            UIMuiInfo muiInfo = new UIMuiInfo(phone);
            muiInfo.addTitle(Lang.as("产品序号信息"));
            // The order label joins order number and line, e.g. "SO001" and 2 give "SO001-2".
            String order = dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_");
            String serialNoParam = URLEncoder.encode(serialNo, StandardCharsets.UTF_8);
            // The serial number is URL-encoded for the link target and HTML-escaped for the
            // visible text.
            muiInfo.addLine(Lang.as("生产序号"), String.format("<a href=\"FrmScanStepInfo.logs?serialNo=%s\">%s</a> / %s", serialNoParam, escapeHtml(serialNo), order));

            // 派工信息
            String procName = dataOut.getString("ProcName_");
            String date = dataOut.getFastDate("TBDate_").getDate();
            String dept = dataOut.getString("DeptName");
            // Quantity with at most two decimals plus unit, e.g. 12.5 and "PCS" give "12.5 PCS".
            String total = String.format("%s %s", Utils.formatFloat("#.##", dataOut.getDouble("Num_")), dataOut.getString("Unit_"));
            muiInfo.addLine(Lang.as("派工信息"), String.format("%s / %s / %s", dept, procName, date));

            String descSpec = dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_");

            // step_code
            String stepCode = PieceDefaultStepCode.value(this);

            // staff_code
            String staffCode = BomStaffCode.value(this);

            // 查询步骤信息
            var stepList = EntityQuery.findBatch(this, WorkStepEntity.class);

            // 查询人员名称
            var staffList = EntityQuery.findBatch(this, PhrEntity.class);
            String staffName = "";
            if (!Utils.isEmpty(staffCode)) {
                String[] staffCodes = staffCode.split(",");
                // Only the first of several comma-separated staff codes is used as the current
                // reporter.
                staffCode = staffCodes[0]; // 设置工序时，报工人员的第一人为当前人
                staffName = staffList.getOrDefault(PhrEntity::getName_, staffCode);
            }

            // 查询某人是否已经报工了该序号/步骤？同时查询总报工数量
            var svrWorkPiece = SpringBean.get(SvrWorkPiece.class);
            svrWorkPiece.setSession(this.getSession());
            DataSet staffScanNumDs = svrWorkPiece.getStaffScanNum(this, DataRow.of(
                    "step_code_", stepCode,
                    "wk_no_", wkNo,
                    "staff_code_", staffCode,
                    "serialNo", serialNo));
            DataRow head = staffScanNumDs.head();
            String num = head.getString("totalNum");
            muiInfo.addLine(Lang.as("生产进度"), UIUrl.html("FrmScanStepInfo.scanList?serialNo=" + serialNoParam, String.format("%s / %s", num, total)));

            String workPieceUrl = "";
            // A positive UID_ means a work piece record exists and "内容" opens it. Otherwise the
            // button only shows a notice.
            if (head.getInt("UID_") > 0) {
                workPieceUrl = "FrmWorkPiece.modify?uid=" + head.getInt("UID_");
            } else {
                workPieceUrl = String.format("javascript:showInfo('%s');", Lang.as("还未录入，暂无内容"));
            }

            // The placeholder is applied only after the scan lookup, so the lookup still receives
            // the real (possibly empty) staff code.
            if (Utils.isEmpty(staffName))
                staffName = Lang.as("<点击设置>");
            String stepName = stepList.getOrDefault(WorkStepEntity::getStepName_, stepCode);
            if (Utils.isEmpty(stepName))
                stepName = Lang.as("<点击设置>");
            muiInfo.addLine(Lang.as("录入工序"), UIUrl.html(String.format("javascript:showStepDialog(\"stepCode,stepName\",\"true\",\"%s\")", dataOut.getString("ProcCode_")), stepName));
            muiInfo.addLine(Lang.as("员工姓名"), UIUrl.html("javascript:showWorker(\"staffCode,staffName\")", staffName));
            // Null when the preferred step code is not in the step list. Every use below checks
            // for null.
            var workStep = stepList.get(stepCode).orElse(null);

            // 检查是否按顺序进行生产
            // 如果一个产品序号已经进行过生产，重新使用，要检查顺序扫描是否通过
            boolean isSequential = true;    // 保守型
            if (Utils.isNotEmpty(stepCode)) {
                var template = this.verifySerail(wkNo, serialNo);
                if (!template.pass()) {
                    isSequential = false;
                    buff.setValue("warn", true);
                    new UIDiv(phone).setText(template.message()).setCssStyle("color: red;");
                }
            }

            // 创建隐藏字段
            new UIInput(page.getContent()).setInputType("hidden").setName("staffCode").setValue(staffCode).setId("staffCode");       // 默认员工
            new UIInput(page.getContent()).setInputType("hidden").setName("stepCode").setValue(stepCode).setId("stepCode");          // 录入工序
            new UIInput(page.getContent()).setInputType("hidden").setName("stepName").setId("stepName");                            // 录入工序
            new UIInput(page.getContent()).setInputType("hidden").setName("staffName").setId("staffName");                         // 默认员工


            var partCode = dataOut.getString("PartCode_");
            var techMany = EntityMany.open(this, TechnologicalProcessEntity.class, partCode);

            // 如果物料没有设置工艺，则不能执行扫码登记
            if (techMany.isEmpty()) {
                new UIDiv(phone).setText(Lang.as("请先设置产品生产工艺")).setCssStyle("color: red;");
                return page;
            }
            // Step codes in process order (by It_). The next-step lookup after a scan depends on
            // this order.
            var techList = techMany.stream().sorted(Comparator.comparingInt(TechnologicalProcessEntity::getIt_)).map(TechnologicalProcessEntity::getStep_code_).toList();

            // 显示整个工艺流程的进度
            UIUl uiStepList = new UIUl(phone);
            uiStepList.setCssClass("flowList");
            uiStepList.addItem().setText(Lang.as("生产工艺进度："));

            Map<String, MakeSerialScanEntity> scans = EntityMany.open(this, MakeSerialScanEntity.class, sql -> sql.eq("serial_no_", serialNo))
                    .map(MakeSerialScanEntity::getStep_code_);
            UIMuiInfo uiTech = new UIMuiInfo(phone);
            // A lambda cannot modify a local int, so the step counter is kept in an AtomicInteger.
            final AtomicInteger atomicTech = new AtomicInteger();
            techList.forEach((step_code) -> {
                String step_name = stepList.getOrDefault(WorkStepEntity::getStepName_, step_code);
                MakeSerialScanEntity serialScan = scans.get(step_code);
                var value = "";
                if (serialScan != null) {
                    String staff_name = staffList.getOrDefault(PhrEntity::getName_, serialScan.getStaff_code_());
                    value = String.format("%s（%s）", staff_name, serialScan.getCreate_time_());
                }
                uiTech.addLine(String.format("%s、%s", atomicTech.incrementAndGet(), Lang.as(step_name)), value);
            });

            // 显示产品信息
            if (!isPhone()) {
                UIDiv shopBox = new UIDiv(page.getContent()).setCssClass("shopBox");
                // 产品描述信息
                new UIDiv(shopBox).setText(Lang.as("产品信息：") + descSpec);

                // 显示产品图片
                UIDiv shopTop = new UIDiv(shopBox);
                // 显示大图
                var myOss = new MyOss(this);
                DataSet dataImage = myOss.getFileLinkList(partCode);
                var mainUrl = imageConfig.Shopping_NotData();
                // Uses the first "mainImages" file that yields a non-empty URL. Without one, the
                // no-data image from the config remains.
                for (dataImage.first(); dataImage.fetch(); ) {
                    if ("mainImages".equals(dataImage.getString("key2_"))) {
                        Optional<String> myUrl = myOss.getUrl(dataImage.getString("file_id_"), null);
                        mainUrl = myUrl.get();
                        if (Utils.isNotEmpty(mainUrl))
                            break;
                    }
                }
                new UIImage(shopTop).setSrc(mainUrl);
                // 显示产品附件
                UISheetLine sheet1 = new UISheetLine(shopTop);
                sheet1.setCaption(Lang.as("产品附件"));
                DataSet dataFile = myOss.getFileLinkList(partCode, true);
                if (!dataFile.eof()) {
                    DataSet fileData = new DataSet();
                    dataFile.forEach(dataRow -> {
                        // Rows without key2_ are listed as attachments. Image rows carry a key2_
                        // such as "mainImages".
                        if (!dataRow.hasValue("key2_")) {
                            fileData.append().copyRecord(dataRow, "name_", "url_");
                        }
                    });
                    while (fileData.fetch()) {
                        UIDiv fileDiv = new UIDiv(null);
                        new UISpan(fileDiv).setText(fileData.recNo() + "、");
                        new UISpan(fileDiv).setText(fileData.getString("name_"));
                        new UIUrl(fileDiv).setText("下载").setHref(fileData.getString("url_"));
                        sheet1.addComponent(fileDiv);
                    }
                }
                // 显示产品生产注意事项
                UISheetLine sheet2 = new UISheetLine(shopBox);
                sheet2.setCaption(Lang.as("生产注意事项"));
                AtomicInteger atomic = new AtomicInteger();
                techMany.stream().sorted(Comparator.comparingInt(TechnologicalProcessEntity::getIt_)).forEach(item -> {
                    String step_name = stepList.getOrDefault(WorkStepEntity::getStepName_, item.getStep_code_());
                    UIDiv itemDiv = new UIDiv(null);
                    new UISpan(itemDiv).setText(atomic.incrementAndGet() + "、");
                    new UISpan(itemDiv).setText(step_name);
                    String desc = item.getDescription_();
                    if (Utils.isEmpty(desc)) {
                        desc = "（无）";
                    }
                    new UISpan(itemDiv).setText("：" + desc);
                    sheet2.addComponent(itemDiv);
                });

                // 订单变更通知
                UISheetLine sheet3 = new UISheetLine(shopBox);
                sheet3.setCaption(Lang.as("订单变更通知"));
                DataSet data = new DataSet();
                // Notices are searched for the user's department and user code, matched by two
                // label keys: the order ("OrdNo-OrdIt") and the part code.
                data.head().setValue("dept_code_", userList.get(getUserCode()).get().getDeptCode_());
                data.head().setValue("user_code_", getUserCode());
                data.append();
                data.setValue("label_key_", order);
                data.append();
                data.setValue("label_key_", dataOut.getString("PartCode_"));
                DataSet noticeData = SpringBean.get(SvrDeptNoticeIF.class).searchNoticeList(this, data);
                while (noticeData.fetch()) {
                    UIDiv noticeDiv = new UIDiv(null);
                    new UIUrl(noticeDiv).setSite("FrmDeptNoticeIF.modify").putParam("tbNo", noticeData.getString("tb_no_"))
                            .setText(String.format("%s （%s）", noticeData.getString("title_"), noticeData.getString("send_time_")))
                            .setTarget("1");
                    sheet3.addComponent(noticeDiv);
                }
            }

            // 检查报修信息
            var repair = EntityMany.open(this, MakeRepairEntity.class, sql -> sql.eq("make_sn_", serialNo))
                    .stream().filter(item -> item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.待维修) || item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.维修中))
                    .findFirst();
            // A serial number with a repair that is pending or in progress stops here, before any
            // operation buttons are added.
            if (repair.isPresent()) {
                new UIDiv(phone).setText(Lang.as("生产序列号处于维修状态")).setCssStyle("color: red;");
                return page;
            }

            // 显示生产工艺
            var map = techMany.map(TechnologicalProcessEntity::getStep_code_);
            // Null when the preferred step is not part of this part's process. That disables the
            // binding and reinspection triggers.
            var techStep = map.get(stepCode);

            // 员工生产操作： 报工、检查等等
            UIUl opreaList = new UIUl(phone);
            opreaList.setCssClass("operaBox");
            opreaList.addItem().setText(Lang.as("生产相关操作："));
            new UIUrl(opreaList).setText(Lang.as("1、校验部件码")).setSite("FrmScanStepInfo.queryItem").putParam("serialNo", serialNo);
            UrlRecord pieceUrl = new UrlRecord();
            var pieceName = Lang.as("登记+1");
            boolean scanned = staffScanNumDs.head().getBoolean("serialNoExist");
            // When the serial number is already registered, the button only shows a notice. Only
            // in that case is the scanned code parsed to report the next step.
            if (scanned) {
                pieceUrl.setSite(String.format("javascript:showInfo('%s');", Lang.as("生产序列号已经扫描")));
                pieceName = Lang.as("已登记");

                // 解析报工返回结果和下一步报工的工艺
                if (!Utils.isEmpty(code)) {
                    var dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
                    if (dataQR.isFail()) {
                        buff.setValue("msg", dataQR.message());
                    } else {
                        // 根据扫码状态校验
                        int scan_num = dataQR.getInt("scan_num_");
                        // After a successful registration, the scanned code tells the user which
                        // step comes next. With process [A, B, C], a current step of C reports the
                        // last step, and A reports B.
                        if (scan_num >= 1) {
                            int index = techList.indexOf(stepCode);
                            if (index == techList.size() - 1) {
                                buff.setValue("msg", String.format(Lang.as("【%s】 是最后一道工序"), stepName));
                            } else {
                                var nextStep = techList.get(index + 1);
                                var nextName = stepList.getOrDefault(WorkStepEntity::getStepName_, nextStep);
                                buff.setValue("msg", String.format(Lang.as("下一道工序 【%s】"), nextName));
                            }
                        }
                    }
                }

            } else if (Utils.isEmpty(stepCode)) {
                pieceUrl.setSite(String.format("javascript:showInfo('%s');", Lang.as("请在我的喜好设置工序")));
            } else if (Utils.isEmpty(staffCode)) {
                pieceUrl.setSite(String.format("javascript:showInfo('%s');", Lang.as("请在我的喜好设置报工人员")));
            } else {
                pieceUrl.setSite("FrmScanStepInfo.workPieceRecord");
                pieceUrl.putParam("wkNo", wkNo);
                pieceUrl.putParam("serialNo", serialNo);
                pieceUrl.putParam("stepCode", stepCode);
                pieceUrl.putParam("staffCode", staffCode);

                // 工序无需绑码且为扫码方式时，自动触发登记动作
                if (workStep != null && isSequential &&             // 检查顺序是否正常
                        techStep != null && techStep.getQuantity_() == 0 && // 无需绑码
                        workStep.getMakeType_() == WorkStepEntity.MakeTypeEnum.扫码 &&
                        workStep.getDataUpdate_() != WorkStepEntity.DataUpdateEnum.否) {
                    page.addScriptCode(html -> {
                        html.print("triggerIdClick('workPieceRecord');");
                    });
                }
            }
            // The id "workPieceRecord" is the target of the triggerIdClick call added above.
            page.getFooter().addButton(pieceName, pieceUrl.getUrl()).setId("workPieceRecord");

            // 相关按钮：绑码、检查、登记等
            String updateTranQC = UrlRecord.builder("FrmScanStepInfo.updateTranQC").put("wkNo", wkNo).put("serialNo", serialNo).build().getUrl();
            page.getFooter().addButton("检验", updateTranQC).setId("updateTranQC");
            // 如果设置了检查动作，未检查则触发 click - 由我的喜好设置
            if (workStep != null && isSequential &&
                    workStep.getQualityInspection_() != WorkStepEntity.QualityInspectionEnum.否 &&
                    workStep.getMakeType_() == WorkStepEntity.MakeTypeEnum.扫码) {
                var checks = EntityMany.open(this, QCMakeSNCheckEntity.class, serialNo);
                List<Integer> bids = checks.stream().map(QCMakeSNCheckEntity::getBid_).toList();
                var dataQC = SpringBean.get(SvrWkQCCheckStandard.class).execute(this, DataRow.of("tb_no_", wkNo).toDataSet()).elseThrow();

                // 检查质检信息表是否有数据
                String qcNo = dataQC.head().getString("tb_no_");
                var checkBody = EntityMany.open(this, QCCheckRegisterBEntity.class, qcNo);
                // stepCode is used inside this lambda, so it must stay effectively final.
                // staffCode is reassigned above and could not be used here.
                List<Integer> checkBids = checkBody.stream().filter(item -> stepCode.equals(item.getStep_code_())).map(QCCheckRegisterBEntity::getUID_).toList();
                // QC is triggered only when none of this serial number's check records point at a
                // QC register line for the current step.
                var collect = bids.stream().filter(checkBids::contains).distinct().collect(Collectors.toList());
                if (collect.isEmpty()) {
                    page.addScriptCode(html -> {
                        html.print("triggerIdClick('updateTranQC');");
                    });
                }
            }

            String searchCode = UrlRecord.builder("FrmScanStepInfo.searchCode").put("wkNo", wkNo).put("serialNo", serialNo).build().getUrl();
            // 是否绑码完成
            if (isSequential && techStep != null && techStep.getQuantity_() > 0) {
                var qrcodes = EntityMany.open(this, QCMakeSNBindEntity.class, sql -> sql
                        .eq("make_sn_", serialNo)
                        .eq("step_code_", stepCode));
                // Binding is triggered while fewer codes are bound for this serial number and step
                // than the step requires, or while the serial number has not been registered yet.
                if (qrcodes.size() < techStep.getQuantity_() || !scanned) {
                    page.addScriptCode(html -> html.print("triggerIdClick('searchCode');"));
                }
            }
            page.getFooter().addButton("绑码", searchCode).setId("searchCode");

            // 是否需要复检
            Boolean barcodeInspect = workStep != null ? workStep.getBarcodeInspect_() : null;
            String inspect = UrlRecord.builder("FrmScanStepInfo.queryCode").put("serialNo", serialNo).build().getUrl();
            if (isSequential && techStep != null && barcodeInspect != null && barcodeInspect) {
                var qrcodes = EntityMany.open(this, QCMakeSNBindEntity.class, sql -> sql.eq("make_sn_", serialNo));
                if (qrcodes != null) {
                    // Reinspection is triggered while any bound code still has an inspect count
                    // below 1. With 3 bound codes of which 2 are inspected, the count is 2 < 3, so
                    // it fires.
                    long count = qrcodes.stream().filter(item -> item.getInspect_() >= 1).count();
                    if (count < qrcodes.size()) {
                        page.addScriptCode(html -> html.print("triggerIdClick('inspect');"));
                    }
                }
            }
            page.getFooter().addButton("复检", inspect).setId("inspect");

            // 内容
            page.getFooter().addButton(Lang.as("内容"), workPieceUrl);

            // The message is shown once, then blanked so it does not repeat on the next load.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);   // 消息提示框
                buff.setValue("msg", "");
            }
            // "warn" is set by a failed sequence check. It plays the warning sound once and is
            // then reset.
            var warn = buff.getBoolean("warn");
            if (warn) {
                page.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", "");
            }
        }
        return page;
    }

    /**
     * "&" is replaced first so that the entities added by the later replacements are not escaped
     * again. For example, "a<b" gives "a&lt;b", and null gives "".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
