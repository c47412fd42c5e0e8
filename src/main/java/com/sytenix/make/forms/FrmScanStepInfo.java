/*
 * Drives a scanning station for production serial numbers of the form work order number, dot,
 * sequence. The default handler shows one serial's dispatch data, route progress and action
 * buttons. Each action handler (register, QC values, customer-code binding, recheck, part check,
 * label printing) validates its input, writes entity rows and redirects back to a display handler.
 * Handlers pass data across these redirects through per-user MemoryBuffer entries named after the
 * form or a sub-page, mainly msg, warn, highlight, serialNo, wkNo and items, and display handlers
 * show them once and then clear them. Most writes are gated by verifySerail, which enforces route
 * order and refuses serials flagged FAIL.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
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
import cn.cerc.mis.core.JsonPage;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.sytenix.make.entity.MakePartItemBindEntity;
import com.sytenix.make.entity.MakePartItemInfoEntity;
import com.sytenix.make.entity.MakeRepairEntity;
import com.sytenix.make.entity.MakeSerialInfoEntity;
import com.sytenix.make.entity.MakeSerialLogsEntity;
import com.sytenix.make.entity.MakeSerialScanEntity;
import com.sytenix.make.services.SvrWorkPiece;
import com.sytenix.make.services.SvrWorkSerial;
import com.sytenix.make.utils.MakeLogs;
import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckRegisterBEntity;
import com.sytenix.qc.entity.QCCheckStandardLinkEntity;
import com.sytenix.qc.entity.QCEquipmentEntity;
import com.sytenix.qc.entity.QCMakeSNBindEntity;
import com.sytenix.qc.entity.QCMakeSNCheckEntity;
import com.sytenix.qc.service.SvrWkQCCheckStandard;
import com.sytenix.stock.entity.WPProcDetailEntity;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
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
import site.diteng.common.doc.services.SvrDeptNoticeIF;
import site.diteng.common.make.entity.TechnologicalProcessEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIMuiInfo;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.OptionFieldCustomize;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.entity.WorkStepTimeEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.ApiReport;
import site.diteng.csp.api.ApiSendPrint;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

/**
 * Page reached by scanning a production serial number. It shows the work order, progress and
 * process flow, and offers register, QC, binding and reinspection actions based on the user's
 * preferred step and staff.
 *
 * Page for entering inspection values for a work order under the user's default step, then saving
 * them or printing a new production serial label. Runs as a prototype bean, so each request gets
 * its own instance.
 *
 * Prototype scope below makes Spring create a new form for every lookup, so field values set on
 * one instance never leak into another.
 */
@Component
@Webform(module = "TMake", name = "扫描产品序号信息", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmScanStepInfo extends CustomForm {

    /**
     * Company list. stepMake reads the current company's name from it for the printed label title
     * and the saved report head.
     */
    @Autowired
    private OurInfoList ourList;
    /**
     * User cache. It supplies the current user's department for the notice query and turns user
     * codes into display names in logs, grids and log texts.
     */
    @Autowired
    private UserList userList;
    /**
     * Image settings. They supply the placeholder picture used when the part has no main image
     * with a usable URL.
     */
    @Autowired
    private ImageConfig imageConfig;

    /// 用于检测配置及生产工序是否正常
    // 校验单号是否合格，并获取失败原因或成功提示信息
    /**
     * Result of a verification or update step: whether it passed and the message to show the user.
     *
     * Result of the sequence check. The message is shown in red when pass is false.
     *
     * Result of the serial-number check; message is shown only when pass is false.
     *
     * Outcome of a check. When pass is true, message carries the value the caller needs (the
     * inspection ID in scanCollect), not display text.
     *
     * 校验结果，pass 为 false 时 message 为错误信息
     *
     * Result of serial verification. When pass is false, message is shown to the user.
     *
     * Result of a check. The message is shown only when pass is false.
     */
    record Template(
            boolean pass, // 是否通过
            String message // 返回的信息
    ) {
    }

    /**
     * Renders the main scan page for the serial in tbNo. A failed guard (no serial, empty work
     * order part, no dispatch record, no route, open repair) returns the page built so far, so
     * later sections and footer buttons are simply absent. Footer buttons may be clicked
     * automatically by page script when the step settings show an action is still pending, so
     * opening this page can lead straight into registration, QC, binding or recheck.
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
        // Defines two page functions. redirectPage shows a loading notice before it navigates, so
        // a slow round trip is visible to the user. bindEvent attaches a confirm prompt to an
        // element's click, looked up by id.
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
        // When the hidden staffCode or stepCode input changes (the step and worker dialogs write
        // into them), the page navigates to updateStaffAndStep with both values. The redirectPage
        // attribute set on #staffCode makes this fire only once, even when a dialog changes both
        // fields one after the other.
        page.addScriptCode(html -> {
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

        // The "FrmScanStepInfo" buffer is the shared mailbox of the main page. Action handlers and
        // sub-pages write msg and warn into it before redirecting here. This method stores wkNo in
        // it for workPieceRecord and updateStaffAndStep, which receive no work order parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
            // Optional QR code parameter. It is used further down only when the serial is already
            // registered, to tell the user the next route step.
            var code = getRequest().getParameter("code");

            // 获取生产序号
            String serialNo = page.getValue(buff, "tbNo");
            // Nothing can be looked up without a serial, so the page returns with only its header,
            // toolbar and this message.
            if (Utils.isEmpty(serialNo)) {
                page.setMessage(Lang.as("派工序列号不允许为空！"));
                return page;
            }

            // 获取派工单号
            String wkNo = serialNo.split("\\.")[0];
            // The work order number is the text before the first dot, so "WK001.3" gives "WK001".
            // A serial without a dot is taken whole as the work order number.
            buff.setValue("wkNo", wkNo);

            // Catches serials that start with a dot: ".3" splits into "" and "3", which leaves the
            // work order part empty.
            if (Utils.isEmpty(wkNo)) {
                page.setMessage(Lang.as("派工单号不允许为空！"));
                return page;
            }

            // 获取制令单据信息
            DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this, DataRow.of(
                    "TBNo_", wkNo,
                    "isWorkPlanInfo", true)).elseThrow();
            // elseThrow raises on a failed service call. A successful but empty result lands here,
            // which means no dispatch matches the work order.
            if (dataOut.eof()) {
                page.setMessage(Lang.as("未找到派工单相关记录"));
                return page;
            }

            // 非手机端使用隐藏的扫码输入框
            UIDiv phone = new UIDiv(page.getContent());
            // On non-phone clients a zero-size form with the scanInput field catches input from a
            // hardware scanner; initPadScanInput and initScanEvent connect it in the browser.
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
            // Order reference shown beside the serial, built from order number and line: "SO100"
            // and "2" give "SO100-2". It is also one of the label keys in the change-notice
            // search.
            String order = dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_");
            // The serial is URL-encoded for the logs link and HTML-escaped for the visible text,
            // so characters such as & or < in a scanned value cannot break the link or the markup.
            String serialNoParam = URLEncoder.encode(serialNo, StandardCharsets.UTF_8);
            muiInfo.addLine(Lang.as("生产序号"), String.format("<a href=\"FrmScanStepInfo.logs?serialNo=%s\">%s</a> / %s", serialNoParam, escapeHtml(serialNo), order));

            // 派工信息
            String procName = dataOut.getString("ProcName_");
            String date = dataOut.getFastDate("TBDate_").getDate();
            String dept = dataOut.getString("DeptName");
            // Planned quantity with its unit for the progress line. The "#.##" pattern drops
            // needless decimals, so 12.0 with unit PCS reads "12 PCS".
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
            // Stays empty when no staff preference is set, and the label below then becomes the
            // click-to-set placeholder.
            String staffName = "";
            // The staff preference may list several codes separated by commas. The first one
            // becomes the current reporter, so "E01,E02" yields "E01", and that single code is
            // used for the progress query, the hidden field and the register link below.
            if (!Utils.isEmpty(staffCode)) {
                String[] staffCodes = staffCode.split(",");
                staffCode = staffCodes[0]; // 设置工序时，报工人员的第一人为当前人
                staffName = staffList.getOrDefault(PhrEntity::getName_, staffCode);
            }

            // 查询某人是否已经报工了该序号/步骤？同时查询总报工数量
            var svrWorkPiece = SpringBean.get(SvrWorkPiece.class);
            svrWorkPiece.setSession(this.getSession());
            // The head row of the result supplies three values used below: totalNum for the
            // progress line, UID_ of an existing work-piece record for the content button, and
            // serialNoExist to decide whether the register button is enabled.
            DataSet staffScanNumDs = svrWorkPiece.getStaffScanNum(this, DataRow.of(
                    "step_code_", stepCode,
                    "wk_no_", wkNo,
                    "staff_code_", staffCode,
                    "serialNo", serialNo));
            DataRow head = staffScanNumDs.head();
            String num = head.getString("totalNum");
            // Progress reads "registered / planned", for example "3 / 12 PCS", and links to
            // scanList with the encoded serial.
            muiInfo.addLine(Lang.as("生产进度"), UIUrl.html("FrmScanStepInfo.scanList?serialNo=" + serialNoParam, String.format("%s / %s", num, total)));

            String workPieceUrl = "";
            // A positive UID_ means a work-piece record exists, and the content button opens it
            // for editing. Otherwise the button only shows a notice that nothing has been entered
            // yet.
            if (head.getInt("UID_") > 0) {
                workPieceUrl = "FrmWorkPiece.modify?uid=" + head.getInt("UID_");
            } else {
                workPieceUrl = String.format("javascript:showInfo('%s');", Lang.as("还未录入，暂无内容"));
            }

            // Empty names are replaced by a click-to-set label, so the links below stay visible
            // and can open the dialogs.
            if (Utils.isEmpty(staffName))
                staffName = Lang.as("<点击设置>");
            String stepName = stepList.getOrDefault(WorkStepEntity::getStepName_, stepCode);
            if (Utils.isEmpty(stepName))
                stepName = Lang.as("<点击设置>");
            // The step link opens the step dialog with the dispatch's ProcCode_. Whatever the user
            // chooses is checked again by updateStaffAndStep, which refuses a step that belongs to
            // another process.
            muiInfo.addLine(Lang.as("录入工序"), UIUrl.html(String.format("javascript:showStepDialog(\"stepCode,stepName\",\"true\",\"%s\")", dataOut.getString("ProcCode_")), stepName));
            muiInfo.addLine(Lang.as("员工姓名"), UIUrl.html("javascript:showWorker(\"staffCode,staffName\")", staffName));
            // Null when the preferred step code is empty or not in the cache. Every automatic
            // click below requires a non-null step.
            var workStep = stepList.get(stepCode).orElse(null);

            // 检查是否按顺序进行生产
            // 如果一个产品序号已经进行过生产，重新使用，要检查顺序扫描是否通过
            boolean isSequential = true;    // 保守型
            // The order check runs only when a step is set. Without a step isSequential stays
            // true, but the register button then only shows a hint to set the step.
            if (Utils.isNotEmpty(stepCode)) {
                var template = this.verifySerail(wkNo, serialNo);
                if (!template.pass()) {
                    isSequential = false;
                    // Sets warn so that the end of this method plays the warning sound. A false
                    // isSequential also stops every automatic click below, although the buttons
                    // are still added.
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
            // Route entries for the part. An empty route blocks scan registration, so the page
            // stops right below.
            var techMany = EntityMany.open(this, TechnologicalProcessEntity.class, partCode);

            // 如果物料没有设置工艺，则不能执行扫码登记
            if (techMany.isEmpty()) {
                new UIDiv(phone).setText(Lang.as("请先设置产品生产工艺")).setCssStyle("color: red;");
                return page;
            }
            // Step codes in route order by It_: entries with It_ 3, 1 and 2 come out in the order
            // 1, 2, 3. This list drives the progress display and the next-step hint.
            var techList = techMany.stream().sorted(Comparator.comparingInt(TechnologicalProcessEntity::getIt_)).map(TechnologicalProcessEntity::getStep_code_).toList();

            // 显示整个工艺流程的进度
            UIUl uiStepList = new UIUl(phone);
            uiStepList.setCssClass("flowList");
            uiStepList.addItem().setText(Lang.as("生产工艺进度："));

            // Scan rows of this serial keyed by step code, so that each route step can look up
            // whether and by whom it was scanned.
            Map<String, MakeSerialScanEntity> scans = EntityMany.open(this, MakeSerialScanEntity.class, sql -> sql.eq("serial_no_", serialNo))
                    .map(MakeSerialScanEntity::getStep_code_);
            UIMuiInfo uiTech = new UIMuiInfo(phone);
            final AtomicInteger atomicTech = new AtomicInteger();
            techList.forEach((step_code) -> {
                String step_name = stepList.getOrDefault(WorkStepEntity::getStepName_, step_code);
                MakeSerialScanEntity serialScan = scans.get(step_code);
                var value = "";
                // A scanned step shows "staff name（scan time）" and an unscanned one shows an empty
                // value.
                if (serialScan != null) {
                    String staff_name = staffList.getOrDefault(PhrEntity::getName_, serialScan.getStaff_code_());
                    value = String.format("%s（%s）", staff_name, serialScan.getCreate_time_());
                }
                uiTech.addLine(String.format("%s、%s", atomicTech.incrementAndGet(), Lang.as(step_name)), value);
            });

            // 显示产品信息
            if (!isPhone()) {
                // The product box with description, image, attachments, step notes and change
                // notices is built only for non-phone clients.
                UIDiv shopBox = new UIDiv(page.getContent()).setCssClass("shopBox");
                // 产品描述信息
                new UIDiv(shopBox).setText(Lang.as("产品信息：") + descSpec);

                // 显示产品图片
                UIDiv shopTop = new UIDiv(shopBox);
                // 显示大图
                var myOss = new MyOss(this);
                // Takes the first file tagged "mainImages" whose URL resolves to a non-empty
                // string. If no file qualifies, the placeholder from imageConfig stays.
                DataSet dataImage = myOss.getFileLinkList(partCode);
                var mainUrl = imageConfig.Shopping_NotData();
                for (dataImage.first(); dataImage.fetch(); ) {
                    if ("mainImages".equals(dataImage.getString("key2_"))) {
                        Optional<String> myUrl = myOss.getUrl(dataImage.getString("file_id_"), null);
                        if (myUrl.isPresent() && Utils.isNotEmpty(myUrl.get())) {
                            mainUrl = myUrl.get();
                            break;
                        }
                    }
                }
                new UIImage(shopTop).setSrc(mainUrl);
                // 显示产品附件
                UISheetLine sheet1 = new UISheetLine(shopTop);
                sheet1.setCaption(Lang.as("产品附件"));
                // This second query passes true. Only rows without a key2_ value are listed as
                // attachments, so files tagged as images are skipped, and each listed file gets a
                // number, its name and a download link.
                DataSet dataFile = myOss.getFileLinkList(partCode, true);
                if (!dataFile.eof()) {
                    DataSet fileData = new DataSet();
                    dataFile.forEach(dataRow -> {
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
                // One line per route step in It_ order with that step's description, or "（无）" when
                // the description is empty.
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
                // Input for the notice search: the user's department and code go in the head, and
                // two rows carry label_key_ values for the order reference and the part code, so
                // notices tagged with either are listed.
                DataSet data = new DataSet();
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
            // An open repair (pending or in repair) ends the page here. Information and progress
            // remain, but no action list and no footer buttons are added.
            if (repair.isPresent()) {
                new UIDiv(phone).setText(Lang.as("生产序列号处于维修状态")).setCssStyle("color: red;");
                return page;
            }

            // 显示生产工艺
            var map = techMany.map(TechnologicalProcessEntity::getStep_code_);
            // Route entry for the preferred step, or null when that step is not in the route. A
            // null entry disables the automatic bind and recheck triggers.
            var techStep = map.get(stepCode);

            // 员工生产操作： 报工、检查等等
            UIUl opreaList = new UIUl(phone);
            opreaList.setCssClass("operaBox");
            opreaList.addItem().setText(Lang.as("生产相关操作："));
            // The part check link is always offered, whatever the step settings are.
            new UIUrl(opreaList).setText(Lang.as("1、校验部件码")).setSite("FrmScanStepInfo.queryItem").putParam("serialNo", serialNo);
            UrlRecord pieceUrl = new UrlRecord();
            var pieceName = Lang.as("登记+1");
            // True when the service reports this serial as already registered for the step. The
            // register button then becomes an info notice labelled as registered.
            boolean scanned = staffScanNumDs.head().getBoolean("serialNoExist");
            if (scanned) {
                pieceUrl.setSite(String.format("javascript:showInfo('%s');", Lang.as("生产序列号已经扫描")));
                pieceName = Lang.as("已登记");

                // 解析报工返回结果和下一步报工的工艺
                if (!Utils.isEmpty(code)) {
                    // The code is resolved through the QR service. A failure message goes into the
                    // buffer and is shown at the end of this method.
                    var dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
                    if (dataQR.isFail()) {
                        buff.setValue("msg", dataQR.message());
                    } else {
                        // 根据扫码状态校验
                        int scan_num = dataQR.getInt("scan_num_");
                        // Next-step hint, given when the code has been scanned at least once and
                        // the step is in the route. With route [A, B, C] and step B, index 1 gives
                        // "next step C". With step C, index 2 equals size minus 1, so the message
                        // says C is the last step.
                        if (scan_num >= 1 && techList.contains(stepCode)) {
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
                // Full register link. workPieceRecord re-runs the order check, so a stale link
                // cannot skip it.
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
            // The id workPieceRecord is the target of the triggerIdClick call above.
            page.getFooter().addButton(pieceName, pieceUrl.getUrl()).setId("workPieceRecord");

            // 相关按钮：绑码、检查、登记等
            String updateTranQC = UrlRecord.builder("FrmScanStepInfo.updateTranQC").put("wkNo", wkNo).put("serialNo", serialNo).build().getUrl();
            page.getFooter().addButton("检验", updateTranQC).setId("updateTranQC");
            // 如果设置了检查动作，未检查则触发 click - 由我的喜好设置
            if (workStep != null && isSequential &&
                    workStep.getQualityInspection_() != WorkStepEntity.QualityInspectionEnum.否 &&
                    workStep.getMakeType_() == WorkStepEntity.MakeTypeEnum.扫码) {
                var checks = EntityMany.open(this, QCMakeSNCheckEntity.class, serialNo);
                // bids are the register body UIDs already checked for this serial, and checkBids
                // are the body UIDs of the current step. No overlap means nothing has been entered
                // yet: bids [7, 9] with checkBids [3, 4] trigger the QC page, while checkBids [3,
                // 7] do not.
                List<Integer> bids = checks.stream().map(QCMakeSNCheckEntity::getBid_).toList();
                // The QC service returns the work order's register number in the head field
                // tb_no_.
                var dataQC = SpringBean.get(SvrWkQCCheckStandard.class).execute(this, DataRow.of("tb_no_", wkNo).toDataSet()).elseThrow();

                // 检查质检信息表是否有数据
                String qcNo = dataQC.head().getString("tb_no_");
                var checkBody = EntityMany.open(this, QCCheckRegisterBEntity.class, qcNo);
                List<Integer> checkBids = checkBody.stream().filter(item -> stepCode.equals(item.getStep_code_())).map(QCCheckRegisterBEntity::getUID_).toList();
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
                if (qrcodes.size() < techStep.getQuantity_() || !scanned) {
                    page.addScriptCode(html -> html.print("triggerIdClick('searchCode');"));
                }
            }
            page.getFooter().addButton("绑码", searchCode).setId("searchCode");

            // 是否需要复检
            Boolean barcodeInspect = workStep != null ? workStep.getBarcodeInspect_() : null;
            String inspect = UrlRecord.builder("FrmScanStepInfo.queryCode").put("serialNo", serialNo).build().getUrl();
            // Recheck opens automatically when the step asks for barcode inspection and at least
            // one code bound to this serial, at any step, has inspect_ below 1. Three bound codes
            // with two inspected trigger it; no bound codes do not.
            if (isSequential && techStep != null && barcodeInspect != null && barcodeInspect) {
                var qrcodes = EntityMany.open(this, QCMakeSNBindEntity.class, sql -> sql.eq("make_sn_", serialNo));
                if (qrcodes != null) {
                    long count = qrcodes.stream().filter(item -> item.getInspect_() >= 1).count();
                    if (count < qrcodes.size()) {
                        page.addScriptCode(html -> html.print("triggerIdClick('inspect');"));
                    }
                }
            }
            page.getFooter().addButton("复检", inspect).setId("inspect");

            // 内容
            page.getFooter().addButton(Lang.as("内容"), workPieceUrl);

            // Messages are shown once and then cleared, so a reload does not repeat them.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);   // 消息提示框
                buff.setValue("msg", "");
            }
            // Warn is cleared by writing an empty string, so the sound plays only on the first
            // render after the flag was set.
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

    /**
     * Registers the current step for one serial. The work order comes from the main buffer, where
     * execute put it, while step, serial and staff come from the link. Every outcome is reported
     * through msg and warn and ends with a redirect to the main page for the same serial.
     */
    public IPage workPieceRecord() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmScanStepInfo")) {
            String wkNo = buff.getString("wkNo");
            String stepCode = getRequest().getParameter("stepCode");
            String serialNo = getRequest().getParameter("serialNo");
            String staffCode = getRequest().getParameter("staffCode");
            // 检测是否刷入的正确的产品序号
            if (Utils.isNotEmpty(stepCode)) {
                // Repeats the order check at submit time, because the link may have been built
                // before another scan changed the serial's state.
                Template template = verifySerail(wkNo, serialNo);
                if (!template.pass()) {
                    buff.setValue("msg", template.message);
                    buff.setValue("warn", true);
                    return new RedirectPage(this,
                            String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }

            BatchCache<WorkStepEntity> ws = EntityQuery.findBatch(this, WorkStepEntity.class);
            Optional<WorkStepEntity> optional = ws.get(stepCode);
            // A step code missing from the cache stops the registration with a warning.
            if (optional.isEmpty()) {
                buff.setValue("msg", "工序代码不存在！");
                buff.setValue("warn", true);
                return new RedirectPage(this,
                        String.format("FrmScanStepInfo?tbNo=%s", serialNo));
            }
            WorkStepEntity step = optional.get();
            // 判断 当前工序是否启用数据更新
            boolean isUpdate = step.getDataUpdate_() != WorkStepEntity.DataUpdateEnum.否;
            // Only steps whose DataUpdate_ is not 否 write work-piece data. Other steps just
            // report, with a warning, that updating is disabled.
            if (isUpdate) {
                DataSet dataOut = updateWorkPiece(wkNo, stepCode, serialNo, staffCode);
                // The service result decides between the service's own error message and the
                // success message.
                if (dataOut.isFail()) {
                    buff.setValue("warn", true);
                    buff.setValue("msg", dataOut.message());
                } else {
                    buff.setValue("msg", Lang.as("生产工序登记成功"));
                }
            } else {
                buff.setValue("warn", true);
                buff.setValue("msg", " 当前工序未启用 数据更新");
            }
            return new RedirectPage(this,
                    String.format("FrmScanStepInfo?tbNo=%s", serialNo));
        }
    }

    /**
     * Single entry point for writing a step registration through SvrWorkPiece.appendSerialNo. Only
     * workPieceRecord inspects the returned DataSet; updateTranQC, stepMake, searchCode and
     * queryCode call this method and ignore the result.
     */
    private DataSet updateWorkPiece(String wkNo, String stepCode, String serialNo,
                                    String staffCode) {
        SvrWorkPiece svrWorkPiece = SpringBean.get(SvrWorkPiece.class);
        // The service bean needs the caller's session before appendSerialNo runs.
        svrWorkPiece.setSession(getSession());
        DataSet dataOut = svrWorkPiece.appendSerialNo(this, DataRow.of( //
                "step_code_", stepCode, //
                "serial_no_", serialNo, //
                "staff_code_", staffCode, //
                "wk_no_", wkNo));
        return dataOut;
    }

    /**
     * Saves a new step and staff preference chosen in the dialogs. The chosen step must belong to
     * the same process as the work order held in the main buffer. Any failure writes msg and warn
     * and returns to the main page without saving.
     */
    public IPage updateStaffAndStep() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmScanStepInfo")) {
            String wkNo = buff.getString("wkNo");
            if (Utils.isEmpty(wkNo)) {
                buff.setValue("msg", "派工单号不允许为空");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo");
            }
            DataSet dataWK = ManufactureServices.TAppMakePlan.download.callLocal(this,
                    DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
            if (dataWK.eof()) {
                buff.setValue("msg", "未找到派工单相关记录");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo");
            }
            String procCode = dataWK.getString("ProcCode_");
            String stepCode = getRequest().getParameter("stepCode");
            // 判断工序是否与派工单 制程不一致
            BatchCache<WorkStepEntity> ws = EntityQuery.findBatch(this, WorkStepEntity.class);
            // Looks up the process of the chosen step. A dispatch in process "P01" with a step of
            // process "P02" is rejected.
            String stepProc = ws.getOrDefault(WorkStepEntity::getProcCode_, stepCode);
            if (!procCode.equals(stepProc)) {
                buff.setValue("msg", "录入工序与派工单制程不一致");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo");
            }
            String staffCode = getRequest().getParameter("staffCode");
            // 修改用户自定义参数
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("UserCode", this.getUserCode());
            dataIn.append().setValue("Code_", PieceDefaultStepCode.class.getSimpleName()).setValue("Value_", stepCode);
            dataIn.append().setValue("Code_", BomStaffCode.class.getSimpleName()).setValue("Value_", staffCode);

            // The staff code is saved as received and may be empty; only the step was validated.
            DataSet dataOut = CspServer.target(ApiUserOption.class).SaveUserOptions(this, dataIn);
            if (dataOut.isFail()) {
                buff.setValue("warn", true);
                buff.setValue("msg", dataOut.message());
            } else {
                buff.setValue("msg", Lang.as("更改成功！"));
            }
            return new RedirectPage(this, "FrmScanStepInfo");
        }
    }

    /**
     * QC value entry for one serial at the user's step. A plain visit renders one row per check
     * item with any saved value. A post with opera=modify validates and saves the values,
     * recomputes the register totals and redirects back. This sub-page keeps wkNo, serialNo, msg
     * and warn in its own buffer, while failures caused by settings send the user to the main page
     * through the main buffer.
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

        // This buffer is shared with nextTranQC and scanCollect, which use the same wkNo, serialNo
        // and msg keys.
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
            // The left menu returns to the main page for the same serial.
            header.addLeftMenu(stepInfo, getName());

            // 获取派工单信息
            DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this,
                            new DataRow().setValue("TBNo_", wkNo).setValue("isWorkPlanInfo", true)).elseThrow();
            if (dataOut.eof()) {
                page.setMessage(Lang.as("未找到派工单相关记录"));
                return page;
            }

            // 获取当前用户的工序代码，如果没有则提示前往设置工序
            String stepCode = PieceDefaultStepCode.value(this);
            // An empty or unknown step preference sends the user back to the main page with a
            // request to set the step first.
            Optional<WorkStepEntity> optional = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
            if (optional.isEmpty()) {// 没有找到记录转到锁定工序界面
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置录入工序代码"));
                    buff2.setValue("warn", true);
                    return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }
            // 检查工序是否为“扫码生产”
            WorkStepEntity step = optional.get();
            // QC entry is limited to steps of make type 扫码; stepMake serves steps of type 打码.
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
                // Same order check as the other actions. On failure the main page shows the reason
                // with a warning.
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
            // The name is for display only; the staff code itself is what updateWorkPiece
            // receives.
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
            // Before this point every visit, including the post that saves values, has already
            // tried to register the step when DataUpdate_ is not 否, and the result was ignored.
            // qcNo is the register number the QC service keeps for the work order.
            String qcNo = dataWK.head().getString("tb_no_");

            // 添加跳转
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Toolbar link to the full QC register of the work order.
            section2.addUrl().setName("派工检验登记表").setSite("FrmWorkTranQC.modify").putParam("tbNo", qcNo);

            // 判断是否有检验抬头
            EntityOne<QCCheckRegisterHEntity> checkHead = EntityOne.open(this, QCCheckRegisterHEntity.class, qcNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("没有生成品检单号")));
            // 判断是否有检验明细
            EntityMany<QCCheckRegisterBEntity> checkBody = EntityMany.open(this, QCCheckRegisterBEntity.class, qcNo).isEmptyThrow(() -> new DataQueryException(Lang.as("请先设置品检方案")));

            // Check names and standard links are loaded in batch, so the loops below do not query
            // once per row.
            BatchCache<QCCheckCodeEntity> checkLsit = EntityQuery.findBatch(this, QCCheckCodeEntity.class);
            BatchCache<QCCheckStandardLinkEntity> linkList = EntityQuery.findBatch(this, QCCheckStandardLinkEntity.class);

            // 构建新的数据集
            DataSet dataSet = new DataSet();
            // Rows come from register body items of the current step that also have a link under
            // the head's standard number. Items without such a link are left out.
            String standardNo = checkHead.get().getStandard_no_(); // 当前标准代码
            checkBody.stream().filter(body -> stepCode.equals(body.getStep_code_())) // 当前工序
                    .forEach(body -> {// 组装新列表内容
                        String checkCode = body.getCheck_code_(); // 当前检验项
                        linkList.get(standardNo, checkCode).ifPresent(item -> {
                            // 从检查项目单头以及单身获取数据 本单中加载数据
                            String checkName = checkLsit.getOrDefault(QCCheckCodeEntity::getName_, checkCode);
                            // 标准值 上限值 下限值
                            dataSet.append();
                            dataSet.setValue("check_name_", checkName);
                            dataSet.setValue("standard_value_", item.getStandard_value_());
                            dataSet.setValue("float_up_", item.getFloat_up_());
                            dataSet.setValue("float_down_", item.getFloat_down_());
                            // The body UID_ is the key that ties a row to its saved value (serial,
                            // bid) and to the hidden bid_ field that is posted back.
                            int bid = body.getUID_();
                            dataSet.setValue("bid_", bid);
                            // 获取本单的检验值
                            EntityOne<QCMakeSNCheckEntity> sn = EntityOne.open(this, QCMakeSNCheckEntity.class, serialNo, String.valueOf(bid));
                            if (sn.isPresent()) {
                                dataSet.setValue("check_value_", sn.get().getCheck_value_());
                            }
                        });
                    });

            // When the step has no linked check item there is nothing to enter, so the page
            // returns with a message and no form.
            if (dataSet.eof()) {
                page.setMessage(Lang.as("当前工序未设置检查项，不需要填写检验值"));
                return page;
            }
            // 组装表单
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("gridForm");
            // The form posts back to this method. A save is recognised by the opera parameter
            // being "modify".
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
                            // Only the first row's input gets autofocus, so the scanner or
                            // keyboard lands on the first item.
                            if (dataSet.recNo() == 1)
                                input.setCssProperty("autofocus", "autofocus");
                            // A hidden bid_ input next to each value keeps bids and values in the
                            // same order when the form is posted.
                            new UIInput(checkBox).setName("bid_").setValue(dataSet.getString("bid_")).setHidden(true);
                            return checkBox.toString();
                        }));
            } else {
                // 组装列表内容
                DataGrid grid = page.createGrid(form2, dataSet);
                new ItField(grid);
                new StringField(grid, Lang.as("检验项"), "check_name_", 4)
                        .createText((record, html) -> {
                            // The hidden bid_ is written into the check-name cell, so each posted
                            // value pairs with its bid by position.
                            html.println("%s<input type='hidden' name='bid_' value='%s' />", record.getString("check_name_"), record.getString("bid_"));
                        });
                new StringField(grid, Lang.as("标准值"), "standard_value_", 4);
                new StringField(grid, Lang.as("上限值"), "float_up_", 4);
                new StringField(grid, Lang.as("下限值"), "float_down_", 4);
                // The value column is the only editable column.
                new StringField(grid, Lang.as("检验值"), "check_value_", 4).setReadonly(false);
                // 组装表单
                new UIDiv(page.getContent()).setText(Lang.as("继续作业"));
                // The scan form posts a scanned serial QR to nextTranQC, which switches this page
                // to that serial.
                UIForm form3 = new UIForm(page.getContent());
                form3.setId("form3");
                form3.setAction("FrmScanStepInfo.nextTranQC");
                new StringField(form3, Lang.as("扫码"), "qrcode");
                page.addScriptCode(html -> html.print("initCodeEvent('qrcode');"));
            }
            // Starts the client MQTT listener for this user code.
            page.addScriptCode(html -> html.println("initClientMqttEvent('%s');", getUserCode()));

            // 加入按钮
            UIFooter footer = page.getFooter();

            footer.addButton(Lang.as("准备扫码"), "javascript:focusScan('qrcode')");

            // 加入按钮
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form2.getId()));
            // The repair check comes after the form is built. A serial under repair still shows
            // its values, but the page returns here with a message and a posted save is never
            // processed.
            Optional<MakeRepairEntity> repair = EntityMany.open(this, MakeRepairEntity.class,
                            (SqlWhere where) -> {
                                where.eq("make_sn_", serialNo);
                            })
                    .stream()
                    .filter(item -> item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.待维修) || item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.维修中))
                    .findFirst();
            if (repair.isPresent()) {
                return page.setMessage(Lang.as("生产序列号处于维修状态"));
            }
            // Requests without "modify" fall through to the display branch, which shows and clears
            // msg and warn.
            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // 检查数据是否有问题
                String[] bids = getRequest().getParameterValues("bid_");
                // Posted arrays are paired by index, so bids[i] belongs to values[i]. Missing
                // arrays or different lengths, such as three bids and two values, are rejected
                // before anything is saved.
                if (bids == null || bids.length == 0) {
                    buff.setValue("msg", Lang.as("检验项目初始化失败"));
                    return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
                }
                String[] values = getRequest().getParameterValues("check_value_");
                if (values == null || values.length == 0) {
                    buff.setValue("msg", Lang.as("检验数据为空不允许保存"));
                    return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
                }
                if (bids.length != values.length) {
                    buff.setValue("msg", Lang.as("检验项目与检验数据不匹配"));
                    return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
                }
                // 不合格的检验项及原因
                Map<String, String> defect = new LinkedHashMap<>();
                // Each posted pair is judged against its standard link and then saved, whether in
                // range or not.
                for (int i = 0; i < bids.length; i++) {
                    String bid = bids[i]; // 业务id
                    String value = values[i]; // 检验值
                    // Bids were written from numeric UIDs, so they parse as integers.
                    int register_b_id = Integer.valueOf(bid);
                    Optional<QCCheckRegisterBEntity> option_register_b = checkBody.stream().filter(item -> item.getUID_().equals(register_b_id)).findFirst();
                    // A bid that no longer matches a body row of the register is skipped without
                    // saving.
                    if (!option_register_b.isEmpty()) {// 有明细时执行
                        QCCheckRegisterBEntity body = option_register_b.get();
                        String checkCode = body.getCheck_code_();
                        // For any bid rendered by this page the link exists, since rows were built
                        // only where linkList.get found one.
                        QCCheckStandardLinkEntity standard = linkList.get(standardNo, checkCode).get();
                        // 项目本身数值
                        String standard_value_ = standard.getStandard_value_();
                        String float_up_ = standard.getFloat_up_();
                        String float_down_ = standard.getFloat_down_();
                        String checkName = checkLsit.getOrDefault(QCCheckCodeEntity::getName_, checkCode);
                        // 不合格品明细
                        if (!Utils.isNumeric(standard_value_) || !Utils.isNumeric(float_up_) || !Utils.isNumeric(float_down_)) {

                        } else {
                            // Judgement needs the standard, upper and lower values all to be
                            // numeric; otherwise the value is saved without judgement. With
                            // numeric limits a non-numeric entry counts as a defect. The limits
                            // are absolute bounds: lower 9.5 and upper 10.5 with input 10.7 yields
                            // "检验值 10.7 > 上限值 10.5", while an input of exactly 9.5 passes.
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
                        // Stores the value under (serial, bid), either updating the existing row
                        // or inserting one for this company and work order.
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
                // Each defect becomes one line, "name：cause<br/>", in the order the items were
                // posted.
                StringBuilder builder = new StringBuilder();
                defect.forEach((name, cause) -> {
                    builder.append(name).append("：").append(cause).append("<br/>");
                });
                if (!builder.isEmpty()) {
                    buff.setValue("warn", true);
                    buff.setValue("msg", builder.toString());
                }
                // Register totals are recomputed after every save. The summary message is shown
                // only when there are no defects; otherwise the defect list stays as the message.
                Template template = updateQCRegister(wkNo);
                if (!template.pass())
                    buff.setValue("warn", true);
                if (builder.isEmpty())
                    buff.setValue("msg", template.message());
                // Redirect after the post, so a browser refresh does not submit the values again.
                return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
            } else {
                // Shows and clears msg once, and plays the warning sound once when warn is set.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
                boolean warn = buff.getBoolean("warn");
                if (warn) {
                    page.addScriptCode(html -> html.print("playWarnVoice();"));
                    buff.setValue("warn", "");
                }
            }
        }
        return page;
    }

    /**
     * Switches the QC page to another serial by scanning its system QR code. The code is the text
     * after the first "i.", so "xx/i.ABC123" gives "ABC123". The QR service's data_ JSON supplies
     * company and serial. Every failure leaves a message in the QC buffer and returns to
     * updateTranQC.
     */
    public IPage nextTranQC() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.updateTranQC")) {
            String qrcode = this.getRequest().getParameter("qrcode");
            if (Utils.isEmpty(qrcode)) {
                buff.setValue("msg", Lang.as("二维码信息不允许为空"));
                return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
            }
            int index = qrcode.indexOf("i.");
            if (index == -1) {
                buff.setValue("msg", Lang.as("请扫描系统生成的二维码"));
                return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
            }
            String code = qrcode.substring(index + 2, qrcode.length());
            DataSet dataSet = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
            if (dataSet.isFail()) {
                buff.setValue("msg", dataSet.message());
                return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
            }
            var dataRow = new DataRow().setJson(dataSet.getString("data_"));
            String corpNo = dataRow.getString("corp_no_");
            String serialNo = dataRow.getString("tb_no_");
            // A code issued for another company is refused.
            if (!corpNo.equals(this.getCorpNo())) {
                buff.setValue("msg", Lang.as("单据绑定的公司与当前用户公司不一致"));
                return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
            }
            var split = serialNo.split("\\.");
            // A plain work order such as "WK001" has no dot and is refused; only serials like
            // "WK001.3" are accepted.
            if (split.length < 2) {
                buff.setValue("msg", Lang.as("当前页面仅允许扫码生产序列号"));
                return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
            }
            String wkNo = split[0];
            String updateTranQC = UrlRecord.builder("FrmScanStepInfo.updateTranQC").put("wkNo", wkNo).put("serialNo", serialNo).build().getUrl();
            return new RedirectPage(this, updateTranQC);
        }
    }

    /**
     * JSON endpoint for a test device reading during QC entry. It reads wkNo and serialNo from the
     * QC buffer, takes code_, type_ and value_ from the json parameter, maps the device to a check
     * item through getCheckBid and answers with items holding {bid: converted value}. Nothing is
     * stored in the buffer or the database here.
     */
    public IPage scanCollect() {
        JsonPage jsonPage = new JsonPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.updateTranQC")) {
            UICustomPage page = new UICustomPage(this);
            String wkNo = page.getValue(buff, "wkNo");
            if (Utils.isEmpty(wkNo)) {
                return jsonPage.setResultMessage(false, Lang.as("wkNo 不允许为空"));
            }
            String serialNo = page.getValue(buff, "serialNo");
            if (Utils.isEmpty(serialNo)) {
                return jsonPage.setResultMessage(false, Lang.as("serialNo 不允许为空"));
            }
            {
                String mqtt = this.getRequest().getParameter("json");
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
                //获取检验ID
                var template = getCheckBid(jsonPage, wkNo, code, type);
                if (!template.pass()) {
                    return jsonPage.setResultMessage(false, template.message());
                }
                {
                    // On success the template's message carries the bid, not display text.
                    String bid = template.message();
                    Map<String, String> items = new LinkedHashMap<>();
                    String convert = convert(type, value);
                    items.put(bid, convert);
                    jsonPage.put("items",items);
                }
            }
        }
        return jsonPage.setResultMessage(true, Lang.as("检验数据采集成功"));
    }

    /**
     * Print-code (打码) page for a work order. The user enters check values for the current step and
     * a quantity, then either keeps the values (append) or prints. Printing creates the next
     * serial, registers it, saves the check values and queues a label. The
     * "FrmScanStepInfo.stepMake" buffer carries wkNo, StepNum_, items, machineCode, reportFile and
     * msg across its redirects.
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
            if (Utils.isEmpty(wkNo)) {
                return page.setMessage(Lang.as("派工单号不允许为空"));
            }

            // The left menu leads to the work plan info page for the work order.
            String stepInfo = UrlRecord.builder("FrmWorkPlanInfo").put("tbNo", wkNo).build().getUrl();
            header.addLeftMenu(stepInfo, "派工信息");

            // 2.获取打印数量及生产数量
            EntityMany<MakeSerialInfoEntity> many = EntityMany.open(this, MakeSerialInfoEntity.class,
                    where -> where.eq("wk_no_", wkNo));
            // The printed count is the number of serial rows for the work order, and the produced
            // quantity is their Num_ sum. Three rows of 2, 2 and 1 give "3" and "5".
            double totalNum = many.stream().mapToDouble(MakeSerialInfoEntity::getNum_).sum();
            UIToolbar toolbar = page.getToolBar();
            UISheetHelp section1 = toolbar.getSheetHelp();
            section1.setCaption("生产序列号");
            section1.addLine("1、打印数量 %s", many.size());
            section1.addLine("2、生产数量 %s", Utils.formatFloat("0.##", totalNum));

            // 3.获取派工信息记录
            DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this,
                    DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
            if (dataOut.eof()) {
                return page.setMessage(Lang.as("未找到派工单相关记录"));
            }

            // 4.获取工序信息
            String stepCode = PieceDefaultStepCode.value(this);
            Optional<WorkStepEntity> optional = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
            if (optional.isEmpty()) {
                return page.setMessage(Lang.as("工序代码不存在"));
            }
            // Only steps of make type 打码 may use this page; steps of type 扫码 go through
            // updateTranQC.
            WorkStepEntity step = optional.get();
            // 判断当前工序是否为打码生产工序
            if (step.getMakeType_() != WorkStepEntity.MakeTypeEnum.打码) {
                return page.setMessage(Lang.as("当前工序不是打码生产"));
            }
            String stepName = step.getStepName_();
            // 5.获取员工名称
            String staffCode = BomStaffCode.value(this);
            BatchCache<PhrEntity> staff = EntityQuery.findBatch(this, PhrEntity.class);
            String staffName = staff.getOrDefault(PhrEntity::getName_, staffCode);
            // 6.本次打印数量(默认为1)
            String StepNum_ = page.getValue(buff, "StepNum_");
            // The quantity defaults to "1" when no StepNum_ value is available.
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
                // A failed report search aborts the page with the service message.
                if (dataOut4.isFail()) {
                    page.setMessage(dataOut4.message());
                    return page;
                }
                OptionFieldCustomize fdReportList = null;
                // When the report lookup returns a row, its MachineNo_ and DeviceName_ pair
                // replaces the printer default.
                if (!dataOut4.eof()) {
                    String deviceName = dataOut4.getString("DeviceName_");
                    // 设置打印设备
                    if (fdMachineCode != null) {
                        form1.current().setValue(fdMachineCode.getField(),
                                dataOut4.getString("MachineNo_") + "`" + deviceName);
                    }

                    fdReportList = new OptionFieldCustomize(form1, Lang.as("打印报表"), "reportFile");
                    // 录入报表列表
                    while (dataOut4.fetch()) {
                        // Report option values join UID, file type, code, file name and MD5 with
                        // backquotes. The print branch uses index 0 for the report URL lookup, 1
                        // for PDF detection, 2 as report code, 3 as file name and 4 as MD5.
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
            // qcNo is the work order's QC register number.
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

            // Values from the last submission are kept in the buffer as a JSON map of bid to
            // value, so they refill the form after a redirect. The map may be null, and the row
            // loop checks for that.
            var mapType = TypeFactory.defaultInstance().constructMapType(Map.class, String.class, String.class);
            Map<String, String> map = JsonTool.fromJson(json, mapType);
            // 16.构建检验数据
            DataSet dataSet = new DataSet();
            // 17.第一步先确定是哪个检验方案
            String standard = checkHead.get().getStandard_no_();
            // 18.循环确定检验方案下面的检验项
            checkBody.stream().filter(body -> stepCode.equals(body.getStep_code_())).forEach(body -> {
                // Same row building as in updateTranQC: body items of the current step that have a
                // standard link under the head's standard number.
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
                    if (map != null) {
                        var value = map.get(bid);
                        // The remembered value, or "" when none was kept for this bid.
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
            // Rewinds the data set so recNo starts at 1 for the autofocus check and rendering
            // begins at the first row.
            dataSet.first();
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataSet).strict(false);
                // 栏位样式
                var blockStyle = chunk.defaultStyle();
                // 本次打印数量
                new UISpan(form2).setText("本次数量：");
                // On phones the quantity input sits inside the posted form.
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
            // Both buttons post the same form, with opera "append" or "print".
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitCustomForm('%s','append')", form2.getId()));
            footer.addButton(Lang.as("打印"),
                    String.format("javascript:submitCustomForm('%s','print')", form2.getId()));

            // 综合操作
            String submit = getRequest().getParameter("opera");
            // Any non-empty opera is processed, but only "append" and "print" lead to an outcome;
            // other values fall through to the plain render.
            if (Utils.isNotEmpty(submit)) {
                String[] bids = getRequest().getParameterValues("bid_");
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

                // The posted pairs are saved into the buffer first, so the entered values survive
                // even when the quantity check below fails.
                Map<String, String> items = new LinkedHashMap<>();
                for (int i = 0; i < bids.length; i++) {
                    String bid = bids[i];
                    String value = values[i];
                    items.put(bid, value);
                }
                buff.setValue("items", JsonTool.toJson(items));

                // 本次数量验证
                double stepNum = Double.valueOf(num);
                // num comes from StepNum_ or the default "1". A quantity of zero or less, such as
                // "0", is refused.
                if (stepNum <= 0) {
                    buff.setValue("msg", Lang.as("本次数量不允许小于0"));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, "FrmScanStepInfo.stepMake");
                }

                // 保存检验数据
                if ("append".equals(submit)) {
                    // Append only keeps the values in the buffer; no database row is written.
                    buff.setValue("msg", Lang.as("保存成功"));
                    return new RedirectPage(this, String.format("FrmScanStepInfo.stepMake?wkNo=%s", wkNo));
                }

                if ("print".equals(submit)) {
                    // Both selections must be complete. The printer value needs two parts
                    // ("M01`P1") and the report value five ("12`1`RPT`label`abc"); otherwise
                    // nothing is printed.
                    if (page.getValue(buff, "machineCode").split("`").length < 2
                            || page.getValue(buff, "reportFile").split("`").length < 5) {
                        buff.setValue("msg", Lang.as("请选择打印设备与打印报表"));
                        buff.setValue("warn", true);
                        return new RedirectPage(this, "FrmScanStepInfo.stepMake");
                    }

                    // The next sequence is one above the highest It_ among serial rows that have a
                    // step code. Rows with It_ 1, 2 and 5 give 6 and the serial "WK001.6"; with no
                    // such rows the sequence is 1.
                    int it = many.stream() //
                            .filter(item -> Utils.isNotEmpty(item.getStep_code_())) //
                            .mapToInt(MakeSerialInfoEntity::getIt_) //
                            .max().orElse(0) + 1;
                    String serialNo = wkNo + "." + it;
                    // serialNo and tbNos are placed in the buffer so the PDF branch can feed them
                    // into report parameters of the same name. Both are cleared again after
                    // printing.
                    buff.setValue("serialNo", serialNo);
                    buff.setValue("tbNos", wkNo);

                    // 新增或修改序列信息
                    EntityOne.open(this, MakeSerialInfoEntity.class, serialNo).update(item -> {
                        item.setStep_code_(stepCode);
                        item.setNum_(stepNum);
                    }).orElseInsert(item -> {
                        // A new serial row gets company, work order, serial, sequence, step and
                        // quantity, and only a new row gets a generation log entry. An existing
                        // row only has its step and quantity updated.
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
                            // Registers the new serial at this step when data update is enabled.
                            updateWorkPiece(wkNo, stepCode, serialNo, staffCode);
                        }
                    }

                    // 生成检查表数据
                    for (var entry : items.entrySet()) {
                        // Each remembered value is stored for the new serial under its bid,
                        // updating or inserting as in updateTranQC.
                        String bid = entry.getKey();
                        String value = entry.getValue();
                        EntityOne.open(this, QCMakeSNCheckEntity.class, serialNo, bid).update(item -> {
                            // 修改检验值字段
                            item.setCheck_value_(value);
                        }).orElseInsert(item -> {
                            item.setCorp_no_(getCorpNo());
                            item.setWk_no_(wkNo);
                            item.setMake_sn_(serialNo);
                            item.setBid_(Integer.valueOf(bid));
                            item.setCheck_value_(value);
                        });
                    }

                    // 写入开始时间
                    var wstMany = EntityMany.open(this, WorkStepTimeEntity.class, wkNo);
                    // The start time is written once per work order, when the first serial is
                    // printed. Later prints find the row and skip this step.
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
                    String[] reportArray = page.getValue(buff, "reportFile").split("`");
                    // File type "1" in the report value marks a PDF report.
                    boolean isPDF = "1".equals(reportArray[1]);
                    String printData = "";
                    if (isPDF) {
                        var dataOut1 = CspServer.target(ApiSendPrint.class).getReportUrl(this,
                                DataRow.of("UID_", reportArray[0], "tb", "BA"));
                        // The PDF URL points at the report class from the lookup, with one copy
                        // and the company name as title. Every other field of the lookup becomes a
                        // parameter, and a non-empty buffer value of the same name takes
                        // precedence, so a field named serialNo takes "WK001.6" from the buffer.
                        if (!dataOut1.eof()) {
                            UrlRecord url = new UrlRecord();
                            url.setSite(dataOut1.getString("Class_"));
                            url.putParam("reportNum", "1");
                            url.putParam("reportRptHead", ourList.getName(getCorpNo()));
                            int fSize = dataOut1.fields().names().size();
                            for (int i = 0; i < fSize; i++) {
                                String field = dataOut1.fields().names().get(i);
                                if (!"Class_".equals(field)) {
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
                        // Non-PDF reports get the serial's print data as JSON from SvrWorkSerial.
                        printData = SpringBean.get(SvrWorkSerial.class).getWorkPlanSerial(this,
                                DataRow.of("TBNo_", wkNo, "make_sn_", serialNo).toDataSet()).json();
                    }

                    // 填写日志
                    String content = String.format("%s 打印生产序列号 %s", userList.getName(getUserCode()), serialNo);
                    MakeLogs.打印.append(this, serialNo, "", content);

                    // 调用模板打印
                    DataRow headIn = new DataRow();
                    // Print request: printer code and name come from the machine value, and report
                    // code, file name and MD5 from the report value. It asks for one copy, no
                    // preview, and carries the PDF flag derived above.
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
                    // Remembers this report, printer and device for the client id, which is the
                    // same id the report search above is filtered by.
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

                    // The temporary print keys are cleared, leaving only the success message for
                    // the next render.
                    buff.setValue("serialNo", "");
                    buff.setValue("tbNos", "");
                    buff.setValue("msg", "检验数据打印成功");
                    return new RedirectPage(this, String.format("FrmScanStepInfo.stepMake?wkNo=%s", wkNo));
                }
            }
            // Shows and clears msg once.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 采集检验设备数据，按品检项目写入 items
     */
    @SuppressWarnings("unchecked")
    public IPage stepCollect() {
        // Reads the remembered items map from the stepMake buffer, adds the converted device
        // reading under the bid found by getCheckBid and returns the merged map. The buffer itself
        // is not rewritten here, so the merged map reaches only the caller.
        JsonPage jsonPage = new JsonPage(this);

        // 用内存器获取客户端数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.stepMake")) {
            UICustomPage page = new UICustomPage(this);
            // 客户端传值必须有wkNo
            String wkNo = page.getValue(buff, "wkNo");
            // Without a work order no QC register can be found, so the request is refused.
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
            // An empty buffer gives a fresh map.
            if (items == null)
                items = new LinkedHashMap<>();

            String convert = convert(type, value);
            // A reading for a bid that already has a value replaces the earlier value.
            items.put(bid, convert);

            jsonPage.put("items", items);
        }

        return jsonPage.setResultMessage(true, Lang.as("检验数据采集成功"));
    }

    /**
     * 获取品检方案，成功时 message 为品检项目的 UID_
     */
    private Template getCheckBid(JsonPage jsonPage, String wkNo, String code, String type) {
        // Resolves a device to a register body UID step by step, and each step fails with its own
        // message. The device code must be registered, and its type must equal type ignoring case.
        // The work order's QC register must have a standard number, and the user's step must
        // exist. Among the standard's links, the first one for this step whose device type equals
        // type exactly gives the check code. The first register body item with that code gives the
        // bid. For example, device "D1" of type "KF-H2S" with link check code "H2S" and body UID
        // 42 returns "42".
        Optional<QCEquipmentEntity> optional = EntityQuery.findOne(this, QCEquipmentEntity.class, code);
        if (optional.isEmpty())
            return new Template(false, String.format(Lang.as("%s 设备信息未注册，请检查客户端配置"), code));
        QCEquipmentEntity equipment = optional.get();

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
        // Body items are matched by check code alone, not by step, so the first body row with that
        // code is used.
        if (checkB.isEmpty()) {
            return new Template(false, Lang.as("品检方案不匹配设备"));
        }
        String bid = "" + checkB.get().getUID_();

        return new Template(true, bid);
    }

    /**
     * Only "KF-H2S" readings are reformatted. The reading is split on single spaces and the third
     * part is the value, so "S1 01 12.0 ppm" gives "12" and "S1 01 12.5 ppm" gives "12.5". Fewer
     * than four parts, or a non-numeric third part, give "". Other types return the input
     * unchanged.
     */
    private String convert(String type, String input) {
        if ("KF-H2S".equals(type)) {
            // 按空格拆分，取第三段作为检测值
            String[] split = input.split(" ");
            if (split.length > 3) {
                String string = split[2];
                if (Utils.isNumeric(string)) {
                    Double value = Double.valueOf(string);
                    // A whole number is printed without ".0".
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
        return input;
    }

    /**
     * 更新品检记录
     *
     * @throws DataQueryException 
     */
    private Template updateQCRegister(String wkNo) throws DataQueryException {
        // For every body item of the work order's QC register, recomputes the summary from all
        // saved serial check rows with that bid: a JSON row of value1..n, remark1..n and name1..n,
        // the average, and the pass quantity. Items with no check rows are left unchanged. A
        // missing register body throws DataQueryException.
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
            // AtomicReference and AtomicInteger act as mutable holders inside the lambda.
            AtomicReference<Double> sumValue = new AtomicReference<>();
            sumValue.set(0D);
            AtomicInteger atomic = new AtomicInteger();
            var makeChecks = EntityMany.open(this, QCMakeSNCheckEntity.class, where -> {
                where.eq("bid_", bid);
            }); // 序号品检登记
            makeChecks.stream().forEach(item -> {
                boolean isNumber = Utils.isNumeric(item.getCheck_value_());
                // Only numeric values are added to the sum, while the divisor at the end counts
                // every check row. Checks "10" and "11" give 21 / 2 = 10.5.
                if (isNumber) {
                    Double totalValue = sumValue.get();
                    if (totalValue == null)
                        totalValue = 0D;
                    totalValue += Double.valueOf(item.getCheck_value_());//求和
                    sumValue.set(totalValue);//重新赋值
                }
                atomic.incrementAndGet();
                // Keys are numbered per row in read order: value1, remark1 and name1 for the first
                // check, value2 for the second, and so on.
                dataRow.setValue("value" + atomic.get(), item.getCheck_value_());// value
                dataRow.setValue("remark" + atomic.get(), item.getRemark_());// 备注
                dataRow.setValue("name" + atomic.get(), item.getCreate_user_());// 检验人
            });

            // 通过序列号计算产品合格数量
            Map<String, QCMakeSNCheckEntity> checks = makeChecks.map(QCMakeSNCheckEntity::getMake_sn_);
            // checks is keyed by serial, so each serial counts once, and its Num_ is added only if
            // the serial belongs to this work order. Checked serials WK1.1 (Num_ 2) and WK1.2
            // (Num_ 3) give a pass quantity of 5.
            Map<String, MakeSerialInfoEntity> serials = EntityMany
                    .open(this, MakeSerialInfoEntity.class, where -> where.eq("wk_no_", wkNo))
                    .map(MakeSerialInfoEntity::getMake_sn_);
            AtomicReference<Double> checkNum = new AtomicReference<>();
            checkNum.set(0D);
            checks.entrySet().forEach(entry -> {
                String makeSN = entry.getKey();
                if (serials.containsKey(makeSN)) {
                    Double value = checkNum.get();
                    value += serials.get(makeSN).getNum_();
                    checkNum.set(value);
                }
            });

            pass.put(bid, checkNum.get());

            // An empty row means there are no checks for this bid, so no average is computed and
            // the item is not updated.
            boolean isEmpty = dataRow.items().isEmpty();
            if (!isEmpty) {
                double avg = sumValue.get() / atomic.get();
                avgs.put(bid, avg);
                items.put(bid, dataRow.json());
            }
        }

        // Writes Value_, Avg_value_ and Pass_num_ for each bid that has checks, matching on
        // register number and UID_.
        for (String bid : items.keySet()) {
            EntityOne.open(this, QCCheckRegisterBEntity.class, where -> {
                where.eq("tb_no_", qcNo).eq("UID_", String.valueOf(bid));
            }).update(item -> {
                item.setValue_(items.get(bid));
                item.setAvg_value_(avgs.get(bid));
                item.setPass_num_(pass.get(bid));
            });
        }

        // Always reports success once the loop finishes.
        return new Template(true, Lang.as("检验数据录入成功"));
    }

    /**
     * 验证上工序是是否有按顺序扫描，或序号是否FAIL
     *
     * @param wkNo     派工单号
     * @param serialNo 序号
     */
    private Template verifySerail(String wkNo, String serialNo) {
        // The check runs in this order. No user step fails, and any FAIL scan of the serial fails,
        // naming that step. The dispatch must exist and its process must have steps. If no step of
        // the process has data update enabled, or the user's step is not one of them, the check
        // passes without order rules. Otherwise the route, reduced to enabled steps and sorted by
        // It_, must contain the user's step, and every earlier step must already be scanned.
        String userStep = PieceDefaultStepCode.value(this);
        if (Utils.isEmpty(userStep))
            return new Template(false, Lang.as("请先设置用户生产工序"));

        // 加载工序信息
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(this, WorkStepEntity.class);
        String stepName = stepList.getOrDefault(WorkStepEntity::getStepName_, userStep);

        // 判断序号是否已录入fail
        var optional = EntityMany.open(this, MakeSerialScanEntity.class, where -> {
            where.eq("serial_no_", serialNo);
        }).stream().filter(item -> item.getDefect_()).findFirst();
        // The first defect row found blocks the serial at every step.
        if (optional.isPresent()) {
            MakeSerialScanEntity item = optional.get();
            String stepFail = item.getStep_code_();
            String stepTemp = stepList.getOrDefault(WorkStepEntity::getStepName_, stepFail);
            return new Template(false, String.format(Lang.as("【%s】生产工序标记为 FAIL"), stepTemp));
        }

        // 获取派工信息
        DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this,
                DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
        // On an empty result the dispatch message is returned as the reason.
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
        // Passing results like this one carry informational text; every caller reads message only
        // when pass is false.
        if (steps.isEmpty())
            return new Template(true, Lang.as("制程工序没有开启更新数据"));
        if (!steps.contains(userStep))
            return new Template(true, Lang.as("当前工序不需要更新数据"));

        // 获取产品工艺，验证开启工序是否属于工艺
        var techs = EntityMany.open(this, TechnologicalProcessEntity.class, partCode);
        if (techs.isEmpty())
            return new Template(false, Lang.as("请先设置产品生产工艺"));
        // Steps without data update are dropped from the route before ordering, so they never
        // count as skipped.
        List<String> techList = techs.stream()
                .filter(tech -> steps.contains(tech.getStep_code_()))
                .sorted(Comparator.comparingInt(TechnologicalProcessEntity::getIt_)) // 重点排序
                .map(TechnologicalProcessEntity::getStep_code_)
                .toList();
        // A user step that is outside the reduced route fails here.
        int indexOf = techList.indexOf(userStep);
        if (indexOf == -1)
            return new Template(false, String.format(Lang.as("【%s】 不属于产品工艺列表"), stepName));

        // 判断是否处于第一生产工序
        var scanMany = EntityMany.open(this, MakeSerialScanEntity.class, where -> {
            where.eq("serial_no_", serialNo);
        });
        // A serial with no scans may start only at the first enabled route step: index 0 passes
        // and any later step fails.
        if (scanMany.isEmpty()) {
            if (indexOf == 0)
                return new Template(true, Lang.as("符合条件可以继续扫码作业"));
            else
                return new Template(false, String.format(Lang.as("【%s】 不是第一道生产工序"), stepName));
        }

        // 按顺序扫描
        List<String> scans = scanMany.stream().map(MakeSerialScanEntity::getStep_code_).toList();
        // Route-ordered map of each step to whether it was scanned.
        Map<String, Boolean> items = new LinkedHashMap<>();
        for (String stepCode : techList)
            items.put(stepCode, scans.contains(stepCode));

        String illegal = "";
        // Walks the route up to the user's step and reports the first unscanned step. With route
        // A, B, C, D, scans A and C, and user step D, B is flagged; with user step B the check
        // passes. Rescanning an already scanned step passes as long as its predecessors are
        // scanned.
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

    /**
     * Customer-code binding page for one serial at the user's step. It lists the codes bound at
     * this step and registers the step once the bound count equals the route's required quantity.
     * On desktops it offers a scan form that posts to appendCode. Its buffer keeps serialNo, msg,
     * warn and highlight; missing step or staff settings send the user to the main page instead.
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

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.searchCode")) {
            // 读取输入的生产序列号，不允许为空
            var serialNo = page.getValue(buff, "serialNo");
            if (Utils.isEmpty(serialNo)) {
                return page.setMessage(Lang.as("生产序列号不允许为空"));
            }

            // The work order is the text before the first dot of the serial.
            var wkNo = serialNo.split("\\.")[0];

            var stepInfo = UrlRecord.builder("FrmScanStepInfo").put("tbNo", serialNo).build();
            header.addLeftMenu(stepInfo.getUrl(), getName());

            String stepCode = PieceDefaultStepCode.value(this);
            Optional<WorkStepEntity> stepOption = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
            if (stepOption.isEmpty()) {
                // The message is written to the main page's buffer because the redirect goes
                // there.
                try (var buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置录入工序代码"));
                    buff2.setValue("warn", true);
                }
                return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
            }

            var step = stepOption.get();

            // 取出用户员工工号，若没有则进行提示
            String staffCode = BomStaffCode.value(this);
            // The staff preference must name an existing person record.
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
                new StringField(form, Lang.as("派工数量"), "Num_").setValue(Utils.formatFloat("#.##", dataOut.getDouble("Num_")))
                        .setReadonly(true);
                BatchCache<WorkStepEntity> workStep = EntityQuery.findBatch(this, WorkStepEntity.class);
                DataSet dataSet = EntityMany.open(this, QCMakeSNBindEntity.class, where -> {
                    where.eq("make_sn_", serialNo)
                            .eq("step_code_", stepCode);
                }).dataSet();
                // setReadonly(false) allows step_name_ and create_name_ to be added to the fetched
                // rows for display.
                dataSet.setReadonly(false);
                // Sorted by UID_, that is, in binding order.
                dataSet.setSort("UID_");
                while (dataSet.fetch()) {
                    String stepBind = dataSet.getString("step_code_");
                    String createUser = dataSet.getString("create_user_");
                    dataSet.setValue("step_name_", workStep.getOrDefault(WorkStepEntity::getStepName_, stepBind));
                    dataSet.setValue("create_name_", userList.getName(createUser));
                }

                // Route entry for the part at the user's step; it supplies the required binding
                // quantity.
                var techEntity = EntityOne.open(this, TechnologicalProcessEntity.class, where -> {
                    where.eq("part_code_", partCode)
                            .eq("step_code_", stepCode);
                });
                // Without such an entry the step has no binding requirement, so the page warns and
                // stops.
                if (techEntity.isEmpty()) {
                    page.addScriptCode(html -> html.print("playWarnVoice();"));
                    return page.setMessage(Lang.as("用户默认生产工序不在产品工艺列表"));
                }
                var techStep = techEntity.get();
                section1.addLine("3、生产工艺： %s", workStep.getOrDefault(WorkStepEntity::getStepName_, stepCode));
                section1.addLine("4、要求绑码： %s", techStep.getQuantity_());

                if (Utils.isNotEmpty(stepCode)) {
                    // The order check comes after the listing data is loaded but before anything
                    // is registered.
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
                    // Registration needs the bound count to equal the required quantity exactly,
                    // for example 2 of 2. It runs on every visit that meets this, and appendCode
                    // keeps the count from going past the quantity.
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
                    // The delete link appears only for codes the current user bound at the current
                    // step; deleteCode checks both conditions again.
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
                    // highlight holds the code appendCode just handled. initTrBgColor marks its
                    // row, and the value is cleared at the end of this method, so the mark lasts
                    // one render.
                    String highlight = buff.getString("highlight");
                    DataGrid grid = page.createGrid(page.getContent(), dataSet);
                    new ItField(grid);
                    new StringField(grid, Lang.as("客户码"), "qrcode_", 12).createUrl((row, url) -> {
                        url.setSite("FrmScanStepInfo.logs");
                        url.putParam("serialNo", serialNo);
                        url.putParam("qrcode", row.getString("qrcode_"));
                        url.setTarget("_blank");
                    });
                    // The repeat count is shown only when it is above 0.
                    new StringField(grid, Lang.as("复扫次数"), "repeat_", 4).createText((dataRow, html) -> {
                        int repeat = dataRow.getInt("repeat_");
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
                    // jsString escapes the code before it goes inside a quoted script argument.
                    page.addScriptCode(html -> html.print("initTrBgColor('qrcode_', '%s');", jsString(highlight)));

                    new UIDiv(page.getContent()).setText(Lang.as("绑客户码"));
                    UIForm form3 = new UIForm(page.getContent());
                    form3.setId("form3");
                    // Scanned codes are posted to appendCode.
                    form3.setAction("FrmScanStepInfo.appendCode");
                    new StringField(form3, Lang.as("扫码"), "qrcode");
                    page.addScriptCode(html -> html.print("initCodeEvent('qrcode');"));
                }
            }


            // Phones have no scan form, so the focus button is added only for desktops.
            if (!isPhone()) {
                var footer = page.getFooter();
                footer.addButton(Lang.as("准备扫码"), "javascript:focusScan('qrcode')");
            }
            var msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            boolean warn = buff.getBoolean("warn");
            if (warn) {
                page.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", "");
            }

            // 扫码后高亮显示最新的代码，刷新后高亮消失
            buff.setValue("highlight", "");
        }
        return page;
    }

    // 追加二维码客户码
    public IPage appendCode() {
        // 取出上次查询参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.searchCode")) {
            // Binds a scanned customer code to the serial held in the searchCode buffer, at the
            // user's step. A system QR code of the same work order instead switches the page to
            // that serial, and one carrying an error code marks the current serial as FAIL. Every
            // path ends with a redirect to searchCode, with msg, warn and highlight set for it.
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

            // "i." marks a system QR code, so "xx/i.Q12" gives the code "Q12". If the QR lookup
            // fails, or the code belongs to another work order and has no error code, the full
            // scanned text is then bound as a customer code.
            int index = qrcode.indexOf("i.");
            if (index > -1) {
                String code = qrcode.substring(index + 2, qrcode.length());

                DataSet dataSet = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));

                if (dataSet.isOk()) {
                    DataRow dataRow = new DataRow().setJson(dataSet.getString("data_"));

                    String corpNo = dataRow.getString("corp_no_");
                    String makeSN = dataRow.getString("tb_no_");

                    // The company check applies only to resolved system codes.
                    if (!corpNo.equals(this.getCorpNo())) {
                        buff.setValue("msg", Lang.as("单据绑定的公司与当前用户公司不一致"));
                        buff.setValue("warn", true);
                        return new RedirectPage(this, "FrmScanStepInfo.searchCode");
                    }

                    // 重新查询
                    String[] split = makeSN.split("\\.");
                    // A serial of the same work order switches the page: scanning "WK001.4" while
                    // on "WK001.2" reloads searchCode for WK001.4.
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
                    if (Utils.isNotEmpty(errorCode)) {
                        // The scan row keyed by step and serial gets defect_ true and is inserted
                        // if missing. verifySerail, deleteCode and checkCode then refuse this
                        // serial. The redirect carries no message.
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

            // An open repair blocks binding.
            if (repair.isPresent()) {
                buff.setValue("msg", Lang.as("生产序列号处于维修状态"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            // 验证序列号
            if (Utils.isNotEmpty(stepCode)) {
                // Order check failures go to the main page, not back to searchCode.
                Template template = verifySerail(wkNo, serialNo);
                if (!template.pass()) {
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
            // Steps with a required quantity of 0 need no codes.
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

            // Codes already bound to this serial at this step.
            List<String> list = qrcodes.stream().map(QCMakeSNBindEntity::getQrcode_).toList();
            if (list.contains(qrcode)) {
                AtomicInteger atomic = new AtomicInteger();
                // A rescan of a code bound here counts a repeat instead of binding again: repeat 1
                // becomes 2 and the log names the second repeat. The AtomicInteger carries the new
                // count out of the lambda.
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

            // Once the quantity is reached, for example 2 bound of 2 required, further codes are
            // refused.
            if (qrcodes.size() >= techStep.getQuantity_()) {
                buff.setValue("msg", "已达到生产工艺要求绑定数量");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            // A fixed cap independent of the route: with a required quantity of 12, binding still
            // stops at 10.
            if (qrcodes.size() >= 10) {
                buff.setValue("msg", "至多允许绑定10个客户码");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            // 同一个客户码能不能绑定不同的序列号
            EntityOne<QCMakeSNBindEntity> entity = EntityOne.open(this, QCMakeSNBindEntity.class, qrcode);
            // The code is the key of the binding table, so a code already bound to another serial
            // or another step is refused.
            if (entity.isPresent()) {
                buff.setValue("msg", String.format(Lang.as("%s 绑定失败不支持绑多个序列号"),
                        qrcode));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            // The EntityOne is empty here, so orElseInsert creates the binding with repeat and
            // inspect counts at 0.
            entity.orElseInsert(item -> {
                item.setCorp_no_(getCorpNo());
                item.setWk_no_(wkNo);
                item.setMake_sn_(serialNo);
                item.setStep_code_(stepCode);
                item.setQrcode_(qrcode);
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
        // Removes one binding, given qrcode and serialNo from the link. It refuses when the
        // binding is missing, the serial is under repair or flagged FAIL, the binding's step is of
        // make type 贴码, the user's step differs from the binding's step, or the user is not the
        // one who bound the code. Results go to the searchCode buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.searchCode")) {
            String qrcode = getRequest().getParameter("qrcode");
            if (Utils.isEmpty(qrcode)) {
                buff.setValue("msg", Lang.as("客户码不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }
            String serialNo = getRequest().getParameter("serialNo");
            if (Utils.isEmpty(serialNo)) {
                buff.setValue("msg", "序列号不允许为空");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            EntityOne<QCMakeSNBindEntity> entity = EntityOne.open(this, QCMakeSNBindEntity.class, qrcode);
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
            if (workStepOpt.get().getMakeType_() == WorkStepEntity.MakeTypeEnum.贴码) {
                buff.setValue("msg", String.format(Lang.as("%s 贴码生产模式不支持删除客户码"),
                        qrcode));
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            String stepCode = PieceDefaultStepCode.value(this);
            // With no step preference the step comparison is skipped and only the creator check
            // remains.
            if (Utils.isNotEmpty(stepCode) && !stepCode.equals(bind.getStep_code_())) {
                buff.setValue("msg", String.format(Lang.as("%s 客户码工序与用户工序不一致"),
                        qrcode));
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            if (!getUserCode().equals(bind.getCreate_user_())) {
                buff.setValue("msg", String.format(Lang.as("%s 原绑码人员与当前人员不一致"),
                        qrcode));
                return new RedirectPage(this, "FrmScanStepInfo.searchCode");
            }

            entity.delete();

            // 写日志
            String content = String.format("%s 生产作业时删除了客户码 %s 与生产序列号 %s 的绑定",
                    userList.getName(getUserCode()), qrcode, serialNo);
            // The deletion is logged as an unbinding event for the serial and code.
            MakeLogs.解码.append(this, serialNo, qrcode, content);

            // 添加返回信息
            buff.setValue("msg", String.format(Lang.as("%s 客户码删除成功"),
                    qrcode));
        }

        return new RedirectPage(this, "FrmScanStepInfo.searchCode");
    }

    /**
     * Recheck page that lists every code bound to the serial, across all steps, with its inspect
     * mark; desktops scan codes into checkCode. When every listed code has inspect_ of at least 1
     * and data update is enabled, the step is registered. With no bound codes, 0 equals 0, so the
     * step is registered as well.
     */
    public IPage queryCode() {
        var page = new UICustomPage(this);
        page.addScriptFile("js/report/FrmScanStepInfo.js");
        page.addScriptCode(html -> html.print("initHeartbeat(0);"));

        var header = page.getHeader();
        header.setPageTitle("校验客户码");

        var toolbar = page.getToolBar();
        var section1 = toolbar.getSheetHelp();
        section1.addLine("1、适用于三码合一检验类的场景");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.queryCode")) {
            String serialNo = page.getValue(buff, "serialNo");
            if (Utils.isEmpty(serialNo)) {
                return page.setMessage(Lang.as("生产序列号不允许为空"));
            }
            String wkNo = serialNo.split("\\.")[0];

            var stepInfo = UrlRecord.builder("FrmScanStepInfo").put("tbNo", serialNo).build().getUrl();
            header.addLeftMenu(stepInfo, getName());

            var stepCode = PieceDefaultStepCode.value(this);
            var stepOption = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
            if (stepOption.isEmpty()) {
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
            // WKStatus is read as the work plan status enum and shown by its constant name.
            var status = dataOut.getEnum("WKStatus", WPProcDetailEntity.WorkPlanStatusEnum.class);
            new StringField(form, Lang.as("生产状态"), "WKStatus").setValue(status.name()).setReadonly(true);
            new StringField(form, Lang.as("订单号"), "OrdNo_").setValue(dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_")).setReadonly(true);
            new StringField(form, Lang.as("品名规格"), "DescSpec").setValue(dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_")).setReadonly(true);
            new StringField(form, Lang.as("派工数量"), "Num_").setValue(Utils.formatFloat("#.##", dataOut.getDouble("Num_"))).setReadonly(true);

            var workStep = EntityQuery.findBatch(this, WorkStepEntity.class);
            // Bindings of all steps are loaded, unlike in searchCode, because the recheck covers
            // the whole serial.
            DataSet dataSet = EntityMany.open(this, QCMakeSNBindEntity.class,
                    where -> where.eq("make_sn_", serialNo)).dataSet();
            dataSet.setReadonly(false);
            dataSet.setSort("UID_");
            while (dataSet.fetch()) {
                var stepBind = dataSet.getString("step_code_");
                var createUser = dataSet.getString("create_user_");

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
                // The phone view shows a tick for inspected codes.
                line2.slot0(blockStyle.getBoolean(Lang.as("出厂检查"), "inspect_").trueText("✔").falseText(""));
            } else {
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

            // The order check runs after rendering and before registration.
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
            // Rewinds the data set because the name loop above left the cursor at the end.
            dataSet.first();
            while (dataSet.fetch()) {
                int inspect = dataSet.getInt("inspect_");
                if (inspect >= 1) {
                    atomic.incrementAndGet();
                }
            }

            // Three bound codes with three inspected register the step; two of three do not.
            if (step.getDataUpdate_() != WorkStepEntity.DataUpdateEnum.否 && atomic.get() == dataSet.size()) {
                updateWorkPiece(wkNo, stepCode, serialNo, staffCode);
            }

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("准备扫码"), "javascript:focusScan('qrcode')");

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            boolean warn = buff.getBoolean("warn");
            if (warn) {
                page.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", "");
            }

            buff.setValue("highlight", "");
        }

        return page;
    }

    /**
     * Rechecks one scanned customer code against the serial in the queryCode buffer. As in
     * appendCode, a serial QR of the same work order switches the page and an error code flags
     * FAIL. Otherwise the serial must not be under repair or FAIL, and the code must be bound to
     * exactly this serial; its inspect count then goes up by one and a log entry is written.
     * Results go to the queryCode buffer.
     */
    public IPage checkCode() {

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.queryCode")) {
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
            String wkNo = serialNo.split("\\.")[0];

            var stepCode = PieceDefaultStepCode.value(this);
            var staffCode = BomStaffCode.value(this);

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
                        return new RedirectPage(this, "FrmScanStepInfo.queryCode");
                    }

                    // 验证是本工单序列号时，直接结束
                    var array = makeSN.split("\\.");
                    if (array.length > 1) {
                        var tbNo = array[0];
                        if (tbNo.equals(wkNo)) {
                            var searchCode = UrlRecord.builder("FrmScanStepInfo.queryCode").put("wkNo", tbNo).put("serialNo", makeSN).build().getUrl();
                            return new RedirectPage(this, searchCode);
                        }
                    }

                    // 验证检测是否ok
                    String errorCode = dataRow.getString("error_code_");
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
            // A code bound to another serial is refused.
            if (!serialNo.equals(data.getMake_sn_())) {
                buff.setValue("msg", String.format(Lang.as("客户码绑定的序列号与当前序列号不一致"), data.getMake_sn_()));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryCode");
            }

            // Each successful scan adds one, so the first recheck turns 0 into 1; queryCode counts
            // any value of 1 or more as inspected.
            entity.update(update -> update.setInspect_(update.getInspect_() + 1));

            // 添加日志
            String content = String.format("%s 生产作业时检查了客户码 %s 与生产序列号 %s 的绑定", userList.getName(getUserCode()), qrcode,
                    serialNo);
            MakeLogs.复检.append(this, serialNo, qrcode, content);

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

    /**
     * Lists the log entries stored for the serial given in the request, such as the generation,
     * print, binding, unbinding and recheck events written by the handlers above.
     */
    public IPage logs() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle("客户码日志");

        var request = this.getRequest();
        var serialNo = request.getParameter("serialNo");
        if (Utils.isEmpty(serialNo)) {
            return page.setMessage(Lang.as("生产序列号不允许为空"));
        }
        var stepInfo = UrlRecord
                .builder("FrmScanStepInfo")
                .put("tbNo", serialNo)
                .build()
                .getUrl();
        header.addLeftMenu(stepInfo, this.getName());

        // Entries are opened with the serial as key.
        var dataSet = EntityMany.open(this, MakeSerialLogsEntity.class, serialNo).dataSet();

        if (this.isPhone()) {
            var chunk = new VuiChunk(page.getContent());
            chunk.dataSet(dataSet).strict(false);
            SsrBlockStyleDefault style = chunk.defaultStyle();

            VuiBlock2101 vuiBlock = new VuiBlock2101(chunk);
            vuiBlock.slot0(style.getIt());
            vuiBlock.slot1(style.getRowString(Lang.as("时间"), "create_time_").hideTitle(true));

            VuiBlock1101 vuiBlock3 = new VuiBlock1101(chunk);
            vuiBlock3.slot0(style.getRowString(Lang.as("内容"), "content_"));
        } else {
            var grid = page.createGrid(page.getContent(), dataSet);
            new ItField(grid);
            new StringField(grid, Lang.as("派工单"), "wk_no_", 6);
            new StringField(grid, Lang.as("序列号"), "make_sn_", 6);
            new StringField(grid, Lang.as("事件"), "event_", 4);
            new StringField(grid, Lang.as("客户码"), "qrcode_", 8);
            new StringField(grid, Lang.as("时间"), "create_time_", 6);
            new StringField(grid, Lang.as("内容"), "content_", 20);
        }
        return page;
    }

    /**
     * Builds a matrix of the work order's serials against its route. There is one row per serial
     * row and one column per route step in It_ order, a tick where a scan exists, and a final
     * total row counting ticks per step. Column captions come from the head, where each step code
     * maps to its step name.
     */
    public IPage scanList() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle("生产序列登记清单");

        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine("列出生产工序在不同工艺的扫码进度");

        final var request = this.getRequest();
        var serialNo = request.getParameter("serialNo");
        if (Utils.isEmpty(serialNo)) {
            return page.setMessage(Lang.as("生产序列号不允许为空"));
        }
        var stepInfo = UrlRecord
                .builder("FrmScanStepInfo")
                .put("tbNo", serialNo)
                .build()
                .getUrl();
        header.addLeftMenu(stepInfo, this.getName());

        // 提取派工单号
        String[] ary = serialNo.split("\\.");
        // The work order is the text before the first dot.
        var wkNo = ary[0];

        var dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this,
                DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
        if (dataOut.eof()) {
            page.setMessage(Lang.as("未找到派工单相关记录"));
            return page;
        }

        var data = new DataSet();
        var head = data.head();

        var partCode = dataOut.getString("PartCode_");
        var techMany = EntityMany.open(this, TechnologicalProcessEntity.class, partCode);
        if (techMany.isEmpty()) {
            page.setMessage(Lang.as("请先设置产品生产工艺")).setCssStyle("color: red;");
            return page;
        }

        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(this, WorkStepEntity.class);
        // 工艺
        List<String> stepCodeList = techMany.stream().sorted(Comparator.comparingInt(TechnologicalProcessEntity::getIt_))
                .map(TechnologicalProcessEntity::getStep_code_)
                .toList();
        stepCodeList.forEach(stepCode -> {
            // Each head field is a step code whose value is its name, and the display loops below
            // turn these into columns.
            head.setValue(stepCode, stepList.getOrDefault(WorkStepEntity::getStepName_, stepCode));
        });

        // 序列号
        EntityMany.open(this, MakeSerialInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("wk_no_", wkNo))
                .forEach(item -> {
                    data.append();
                    data.setValue("make_sn_", item.getMake_sn_());
                });

        // 扫码信息
        EntityMany.open(this, MakeSerialScanEntity.class, (Consumer<SqlWhere>) where -> where.eq("wk_no_", wkNo))
                .forEach(item -> {
                    // Scans of serials without a serial row are skipped. locate moves the cursor
                    // to the matching row before setValue writes the tick.
                    if (data.locate("make_sn_", item.getSerial_no_())) {
                        var stepCode = item.getStep_code_();
                        data.setValue(stepCode, "✔");
                    }
                });

        // 合计
        var dataRow = new DataRow();
        dataRow.setValue("make_sn_", "合计");
        stepCodeList.forEach(stepCode -> {
            AtomicInteger atomic = new AtomicInteger();
            // For each step the rows are rewound and ticks counted: 3 serials with 2 ticks at step
            // A give 2. The total row is appended after counting, so it does not count itself.
            data.first();
            while (data.fetch()) {
                var value = data.getString(stepCode);
                if (Utils.isNotEmpty(value)) {
                    atomic.incrementAndGet();
                }
            }
            dataRow.setValue(stepCode, atomic.get());
        });
        data.append().copyRecord(dataRow);

        // 显示
        if (this.isPhone()) {
            var chunk = new VuiChunk(page.getContent());
            chunk.dataSet(data).strict(false);
            SsrBlockStyleDefault style = chunk.defaultStyle();

            VuiBlock2101 vuiBlock = new VuiBlock2101(chunk);
            vuiBlock.slot0(style.getIt());
            vuiBlock.slot1(style.getRowString(Lang.as("序列号"), "make_sn_").hideTitle(true));

            // Phones get one line per step.
            head.fields().forEach(field -> {
                VuiBlock1101 vuiBlock3 = new VuiBlock1101(chunk);
                vuiBlock3.slot0(style.getRowString(head.getString(field.code()), field.code()));
            });
        } else {
            DataGrid grid = page.createGrid(page.getContent(), data);
            new ItField(grid);
            new StringField(grid, Lang.as("序列号"), "make_sn_", 6);
            head.fields().forEach(field -> {
                new StringField(grid, head.getString(field.code()), field.code(), 6)
                        .setCssClass("emoji");
            });
        }
        return page;
    }

    // 查询派工单、生产序号、产品部件绑定表、是否合格等信息
    public IPage queryItem() {
        // Part verification page for a serial at the user's step. On the first visit for a serial
        // and step it creates one bind row, with inspect 0, per part item defined for the product
        // and step. It then lists the rows, and desktops scan part codes into checkItem. Its
        // buffer holds serialNo, msg, warn and highlight.
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/report/FrmScanStepInfo.js");
        page.addScriptCode(html -> html.print("initHeartbeat(0);"));

        UIHeader header = page.getHeader();
        header.setPageTitle("校验商品部件");
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section = toolbar.getSheetHelp();
        section.addLine("1、适用于生产部件扫码确认");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmScanStepInfo.queryItem")) {
            String serialNo = page.getValue(buff, "serialNo");
            if (Utils.isEmpty(serialNo)) {
                return page.setMessage(Lang.as("生产序列号不允许为空"));
            }

            String wkNo = serialNo.split("\\.")[0];
            String stepInfo = UrlRecord.builder("FrmScanStepInfo")
                    .put("tbNo", serialNo).build().getUrl();
            header.addLeftMenu(stepInfo, this.getName());

            // 获取默认的扫码工序与代码
            String stepCode = PieceDefaultStepCode.value(this);
            var stepOption = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
            if (stepOption.isEmpty()) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置录入工序代码"));
                    buff2.setValue("warn", true);
                    return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }
            var step = stepOption.get();
            String stepName = step.getStepName_();

            // 校验员工号是否存在
            String staffCode = BomStaffCode.value(this);
            var staffOption = EntityQuery.findOne(this, PhrEntity.class, staffCode);
            if (staffOption.isEmpty()) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置用户员工工号"));
                    buff2.setValue("warn", true);
                    return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }

            UIFormVertical form = page.createForm();
            form.setAction("FrmScanStepInfo.queryItem");
            // 下载派工单信息
            DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this, DataRow.of(
                    "TBNo_", wkNo,
                    "isWorkPlanInfo", true)).elseThrow();
            if (dataOut.eof()) {
                page.setMessage(Lang.as("未找到派工单相关记录"));
                return page;
            }
            new StringField(form, "生产序列号", "SerialNo").setValue(serialNo).setReadonly(true);
            new StringField(form, "派工单号", "WKNo_").setValue(wkNo).setReadonly(true);
            new StringField(form, "派工日期", "TBDate_").setValue(dataOut.getFastDate("TBDate_").getDate()).setReadonly(true);
            new StringField(form, Lang.as("派工部门"), "DeptName").setValue(dataOut.getString("DeptName")).setReadonly(true);
            WPProcDetailEntity.WorkPlanStatusEnum status = dataOut.getEnum("WKStatus", WPProcDetailEntity.WorkPlanStatusEnum.class);
            new StringField(form, Lang.as("生产状态"), "WKStatus").setValue(status.name()).setReadonly(true);
            new StringField(form, Lang.as("订单号"), "OrdNo_").setValue(dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_")).setReadonly(true);
            new StringField(form, Lang.as("品名规格"), "DescSpec").setValue(dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_")).setReadonly(true);
            new StringField(form, Lang.as("派工数量"), "Num_").setValue(Utils.formatFloat("#.##", dataOut.getDouble("Num_"))).setReadonly(true);

            // 判断序列号是否存在绑定记录，如果没有创建绑定记录
            String partCode = dataOut.getString("PartCode_");

            // 获取工序
            var workStep = EntityQuery.findBatch(this, WorkStepEntity.class);

            // 如果部件绑定信息为空，则创建绑定记录
            var bindList = EntityMany.open(this, MakePartItemBindEntity.class, sql -> sql.eq("make_sn_", serialNo).eq("step_code_", stepCode));
            // Bind rows are created only once; later visits reuse them even if the part item list
            // has changed.
            if (bindList.isEmpty()) {
                var items = EntityMany.open(this, MakePartItemInfoEntity.class, sql -> sql.eq("part_code_", partCode).eq("step_code_", stepCode));
                // When the step has no part items, a warning is set and the empty list is
                // inserted.
                if (items.isEmpty()) {
                    buff.setValue("warn", true);
                    buff.setValue("msg", Lang.as(String.format(Lang.as("%s 工序不需要检验商品部件"), stepName)));
                }
                List<MakePartItemBindEntity> list = new ArrayList<>();
                items.forEach(info -> {
                    MakePartItemBindEntity item = new MakePartItemBindEntity();
                    item.setWk_no_(wkNo);
                    item.setMake_sn_(serialNo);
                    item.setStep_code_(stepCode);
                    item.setPart_code_(partCode);
                    item.setItem_code_(info.getItem_code_());
                    item.setInspect_(0);
                    item.setInspector_("");
                    list.add(item);
                });
                bindList.insert(list);
            }

            // 查询部件绑定信息
            DataSet dataSet = EntityMany.open(this, MakePartItemBindEntity.class, sql -> {
                sql.eq("make_sn_", serialNo).eq("step_code_", stepCode);
            }).dataSet();
            dataSet.setReadonly(false);
            dataSet.setSort("item_code_");
            while (dataSet.fetch()) {
                String stepBind = dataSet.getString("step_code_");
                String stepNoName = workStep.getOrDefault(WorkStepEntity::getStepName_, stepBind);
                dataSet.setValue("step_name_", stepNoName);
                String inputUser = dataSet.getString("inspector_");
                // inspector_ holds a user code in storage and is swapped for the user's name for
                // display only.
                dataSet.setValue("inspector_", userList.getName(inputUser));
            }
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataSet).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(blockStyle.getIt());
                line1.slot1(blockStyle.getRowString(Lang.as("部件码"), "item_code_").hideTitle(true));

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(blockStyle.getBoolean(Lang.as("已扫描"), "inspect_").trueText("✔").falseText(""));
                line2.slot1(blockStyle.getRowString(Lang.as("检验员"), "inspector_"));
            } else {
                // 表格
                String highlight = buff.getString("highlight");
                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                new ItField(grid);
                new StringField(grid, Lang.as("部件码"), "item_code_", 12);
                new StringField(grid, Lang.as("已扫描"), "inspect_", 4).createText((dataRow, html) -> {
                    int inspect = dataRow.getInt("inspect_");
                    if (inspect > 0) {
                        html.print("<font class='emoji'>✔</font>");
                    }
                }).setAlign("center");
                new StringField(grid, Lang.as("使用工序"), "step_name_", 6);
                new StringField(grid, Lang.as("检验员"), "inspector_", 6);
                page.addScriptCode(html -> html.print("initTrBgColor('item_code_', '%s');", jsString(highlight)));
                // 扫码提交
                new UIDiv(page.getContent()).setText(Lang.as("扫部件码"));
                UIForm form3 = new UIForm(page.getContent());
                form3.setId("form3");
                form3.setAction("FrmScanStepInfo.checkItem");
                new StringField(form3, Lang.as("扫码"), "item_code");
                page.addScriptCode(html -> html.print("initCodeEvent('item_code');"));
            }

            // 校验合格的序列号
            if (Utils.isNotEmpty(stepCode)) {
                // 判断是否可以继续扫码
                Template template = this.verifySerail(wkNo, serialNo);
                // The order check runs after the bind rows are created and rendered.
                if (!template.pass()) {
                    try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmScanStepInfo")) {
                        buff2.setValue("msg", template.message);
                        buff2.setValue("warn", true);
                        return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                    }
                }
            }
            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("准备扫码"), "javascript:focusScan('item_code')");

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            boolean warn = buff.getBoolean("warn");
            if (warn) {
                page.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", "");
            }
            buff.setValue("highlight", "");
        }
        return page;
    }

    // 检验扫描的部件码
    public IPage checkItem() {
        // Confirms one scanned part code for the serial in the queryItem buffer. A system QR code
        // of the same work order switches the page to that serial. Otherwise the serial must not
        // be under repair or flagged FAIL, the user's step must exist, and the code must be a bind
        // row of this serial and step. Each part is confirmed only once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmScanStepInfo.queryItem")) {
            // 扫码的部件码
            String itemCode = this.getRequest().getParameter("item_code");
            if (Utils.isEmpty(itemCode)) {
                buff.setValue("msg", "部件码不允许为空");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryItem");
            }

            String serialNo = buff.getString("serialNo");
            if (Utils.isEmpty(serialNo)) {
                buff.setValue("msg", Lang.as("序列号不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryItem");
            }
            String wkNo = serialNo.split("\\.")[0];

            // 检查是否是扫描的单据二维码，如果是进行页面切换
            int index = itemCode.indexOf("i.");
            // A system QR code of another work order falls through and is then looked up as a part
            // code; unlike appendCode, no FAIL marking happens here.
            if (index > -1) {
                String code = itemCode.substring(index + 2, itemCode.length());
                var dataSet = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
                if (dataSet.isOk()) {
                    DataRow dataRow = new DataRow().setJson(dataSet.getString("data_"));
                    String corpNo = dataRow.getString("corp_no_");
                    String makeSN = dataRow.getString("tb_no_");
                    if (!corpNo.equals(this.getCorpNo())) {
                        buff.setValue("msg", Lang.as("单据绑定的公司与当前用户公司不一致"));
                        buff.setValue("warn", true);
                        return new RedirectPage(this, "FrmScanStepInfo.queryItem");
                    }
                    String[] split = makeSN.split("\\.");
                    if (split.length > 1) {
                        String tbNo = split[0];
                        if (tbNo.equals(wkNo)) {
                            String searchCode = UrlRecord.builder("FrmScanStepInfo.queryItem")
                                    .put("wkNo", tbNo)
                                    .put("serialNo", makeSN)
                                    .build().getUrl();
                            return new RedirectPage(this, searchCode);
                        }
                    }
                }
            }
            // 检查序列号是否在维修状态
            var repair = EntityMany.open(this, MakeRepairEntity.class, sql -> {
                sql.eq("make_sn_", serialNo);
            }).stream().filter(item -> item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.待维修) ||
                            item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.维修中))
                    .findFirst();
            if (repair.isPresent()) {
                buff.setValue("msg", Lang.as("生产序列号处于维修状态"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryItem");
            }

            // 检查序列号的生产节点是否存在有工序是 FAIL
            var defectOpt = EntityMany.open(this, MakeSerialScanEntity.class, sql -> {
                sql.eq("serial_no_", serialNo);
            }).stream().filter(MakeSerialScanEntity::getDefect_).findFirst();
            if (defectOpt.isPresent()) {
                buff.setValue("msg", String.format(Lang.as("%s 生产工序标记为 FAIL"), serialNo));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryItem");
            }

            // 获取默认的扫码工序与代码
            String stepCode = PieceDefaultStepCode.value(this);
            var stepOption = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
            if (stepOption.isEmpty()) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置录入工序代码"));
                    buff2.setValue("warn", true);
                    return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }

            // 检查部件是否存在
            var entityOne = EntityOne.open(this, MakePartItemBindEntity.class, serialNo, stepCode, itemCode);
            // The key is serial, step and part code, so a part of another step or serial counts as
            // invalid.
            if (entityOne.isEmpty()) {
                buff.setValue("msg", "无效的产品部件码");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryItem");
            }
            var entity = entityOne.get();
            // 检查部件重复验证
            Integer inspect = entity.getInspect_();
            // A part that is already confirmed is refused with a prompt to scan the next one.
            if (inspect != null && inspect >= 1) {
                buff.setValue("msg", "请扫描下一个序列号");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryItem");
            }

            // 更新部件
            entityOne.update(item -> {
                // Raises the confirmed count from 0 to 1 and records the user code as inspector.
                item.setInspect_(item.getInspect_() + 1); // 已扫描
                item.setInspector_(this.getUserCode());   // 检验员
            });

            buff.setValue("highlight", itemCode);
            buff.setValue("msg", Lang.as("部件码与生产工序一致"));
        }
        return new RedirectPage(this, "FrmScanStepInfo.queryItem");
    }

    /**
     * Routes a function id through the inherited callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Standalone run of the loop verifySerail uses to find a skipped step, on fixed data. With
     * only T240001 done and T240005 as the current step, it prints "T240002".
     */
    public static void main(String[] args) {
        // 模拟数据：步骤列表 + 检验状态（true=已完成，false=未完成）
        Map<String, Boolean> items = new LinkedHashMap<>();
        items.put("T240001", true);
        items.put("T240002", false);
        items.put("T240003", false);
        items.put("T240004", false);
        items.put("T240005", false);

        String stepCode = "T240005";

        // 查找当前工序之前第一条未完成的工序
        String illegalStep = "";
        for (Map.Entry<String, Boolean> entry : items.entrySet()) {
            if (stepCode.equals(entry.getKey())) {
                // 只判断当前工序代码之前的工序
                break;
            }
            if (!entry.getValue()) {
                illegalStep = entry.getKey();
                break;
            }
        }
        System.out.println(illegalStep);
    }

}
