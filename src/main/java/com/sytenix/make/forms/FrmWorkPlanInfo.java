/*
 * Shows one work order with its status, quantities, step progress, actions, notices and linked
 * part files, and handles the actions started from that page. execute loads the order through a
 * manufacturing service and builds the page. The action methods each call one service, write a
 * result into a per-user MemoryBuffer under "msg" and redirect; the page they land on shows that
 * message once and clears it. searchBOMByProcess and createBA share the buffer
 * "FrmWorkPlanInfo.searchBOMByProcess", and listReceive and receiveOP share
 * "FrmWorkPlanInfo.listReceive". checkBox keeps its running scan count in Redis instead of a
 * buffer.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIA;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UILi;
import cn.cerc.ui.vcl.UIP;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.qc.service.SvrTranQC;
import com.sytenix.qc.service.SvrWkQCCheckStandard;
import com.sytenix.qc.service.SvrWorkStepProgress;
import com.sytenix.stock.entity.WPProcDetailEntity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.LineDepartment;
import site.diteng.common.admin.services.options.user.MyWorkPlanNo;
import site.diteng.common.admin.services.options.user.PieceDefaultStepCode;
import site.diteng.common.doc.services.SvrDeptNoticeIF;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.UIMuiInfo;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartinfoExtendEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

/**
 * Web form for work order details in module TMake, behind permission make.plan.manage; Spring
 * prototype scope creates a new instance for each lookup.
 */
@Component
@Webform(module = "TMake", name = "派工信息", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmWorkPlanInfo extends CustomForm {

    /**
     * Supplies the icon URLs used by the step list (FILES) and the receive dialog (SEARCH_ICON).
     */
    @Autowired
    private ImageConfig imageConfig;
    /**
     * Step service used for the progress list, the stored start and stop times, and the
     * startSetp/stopStep recording actions.
     */
    @Autowired
    private SvrWorkStepProgress workStepProgress;
    /**
     * User cache; execute uses it only to find the current user's department code for the notice
     * search.
     */
    @Autowired
    private UserList userList;

    /**
     * Builds the detail page for the order number tbNo. The steps run in order: client script
     * setup, order download, footer buttons, left info block, right step progress and action
     * links, notices, linked files, then the one-time message. Any return before the end still
     * closes the buffer through try-with-resources.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // Scanner decoding script, needed by the scan input added below for non-phone clients.
        jspPage.addScriptFile("js/FrmQRDedecode.js");
        jspPage.addScriptCode(html -> html.print("initHeartbeat(0);"));

        // 主菜单
        UIHeader header = jspPage.getHeader();
        // Left menu entry points back to the work plan list form.
        header.addLeftMenu("TFrmWorkPlan", Lang.as("派工计划"));
        header.setPageTitle(Lang.as("派工信息"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("派工详情"));

        jspPage.addCssFile("css/FrmWorkPlanInfo.css");
        jspPage.addScriptFile("js/report/FrmWorkPlanInfo.js");
        // Defines three client functions. redirectPage shows a loading overlay and then navigates;
        // every footer button below links through it. bindEvent attaches a confirm prompt to an
        // element id and is used for the report button. showCustomStepPopup passes null as the
        // container on phones, otherwise the first div inside #uiPhone.
        jspPage.addScriptFunction(html -> {
            html.print("function redirectPage(url){");
            html.print("let load = new Loading('%s');", Lang.as("服务正在请求中，请稍后..."));
            html.print("load.show();");
            html.print("location.href=url;");
            html.print("}");
            // 弹出询问框(自定义提示语)
            html.println("function bindEvent(id,msg){\n" +
                    "    $(`#${id}`).click(()=>confirm(`${msg}`));\n" +
                    "}\n");

            html.println("function showCustomStepPopup(partCode, stepCode){");
            html.println(
                    "showStepPopup(partCode, stepCode, isPhone() ? null : document.querySelector('#uiPhone>div'));");
            html.println("}");
        });

        // Per-user buffer named after this form; the action methods write "msg" into the same
        // name, and the end of this method reads and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanInfo")) {
            // An empty order number ends the page here with a message, before any service call.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("派工单号不允许为空！"));
                return jspPage;
            }
            // Encoded once and reused in every href and query string built below; for example "WK
            // 1/2" becomes "WK+1%2F2".
            String tbNoParam = encodeUrlParam(tbNo);
            // For the customer checked here, this page is skipped entirely and the request is
            // redirected to the process lookup by order number.
            if (StdCommon.CUSTOMER_HengWang(this)) {
                return new RedirectPage(this, String.format("FrmTechnologicalProcess.searchByWKNo?wkNo=%s", tbNoParam));
            }

            // elseThrow turns a failed call into an exception, so only a successful but empty
            // result reaches the eof check below.
            DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "isWorkPlanInfo", true))
                    .elseThrow();
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("未找到派工单相关记录！"));
                return jspPage;
            }
            // The part code drives the polling script, the step list, the box check link, the
            // notice search and the file list.
            String partCode = dataOut.getString("PartCode_");
            jspPage.addScriptCode(html -> html.print("initGetData('%s','%s', 3000);", escapeJs(tbNo), escapeJs(partCode)));

            // 非手机端的扫码输入组件
            if (!isPhone()) {
                // A zero-size form that holds only the scan input, so desktop and pad scanners
                // have a field to type into without showing it.
                UIForm form = new UIForm(jspPage.getContent());
                form.setCssStyle("width: 0;height: 0;");
                form.setId("scanForm");
                UIInput scanInput = new UIInput(form);
                scanInput.setName("scanInput");
                jspPage.addScriptCode(
                        html -> html.println("initPadScanInput('scanInput');initScanEvent();")
                );
            }

            // The progress board link is added only on non-phone clients.
            if (!isPhone()) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName(Lang.as("派工进度看板"));
                url.setSite("FrmWorkPlanProgress");
                url.putParam("tbNo", tbNo);
            }

            // 默认按钮配置
            WPProcDetailEntity.WorkPlanStatusEnum status = dataOut.getEnum("WKStatus",
                    WPProcDetailEntity.WorkPlanStatusEnum.class);
            // ToBA_ equal to 1 picks this form's searchBOMByProcess with tbNo; any other value
            // goes to the work plan form with wkNos and a redirectPage parameter pointing back
            // here. The same test picks the button label on the next line.
            String href = dataOut.getInt("ToBA_") == 1 ?
                    String.format("javascript:redirectPage('FrmWorkPlanInfo.searchBOMByProcess?tbNo=%s')", tbNoParam) :
                    String.format("javascript:redirectPage('TFrmWorkPlan.searchBOMByProcess?wkNos=%s&redirectPage=FrmWorkPlanInfo')", tbNoParam);
            jspPage.getFooter().addButton(dataOut.getInt("ToBA_") == 1 ? Lang.as("补料") : Lang.as("领料"), href);

            // Looks up a QC check standard for this part, document type WK and the order's
            // customer. When one is found, the inspect button goes to createStandard; otherwise
            // the button only pops up the service message.
            DataSet standerdDs = SpringBean.get(SvrTranQC.class)
                    .getCheckStanderd(this, dataOut.getString("PartCode_"), TBType.WK.name(), dataOut.getString("CusCode_"));
            if (standerdDs.isOk()) {
                jspPage.getFooter().addButton(Lang.as("检验"),
                        String.format("javascript:redirectPage('FrmWorkPlanInfo.createStandard?tbNo=%s')", tbNoParam));
            } else {
                jspPage.getFooter().addButton(Lang.as("检验"),
                        String.format("javascript:showInfo('%s');", standerdDs.message()));
            }

            // 可报工数量大于0才能创建报工单，否则提示二次确认
            double prodayNum = dataOut.getDouble("Num_") - dataOut.getDouble("ProdayNum_") - dataOut.getDouble("BackNum_");
            // Reportable quantity is Num_ minus ProdayNum_ minus BackNum_. For example, 100 − 60 −
            // 40 = 0, so the report button gets a confirm prompt; 100 − 60 − 30 = 10 adds no
            // prompt.
            String prodayId = jspPage.getFooter().addButton(Lang.as("报工"), String.format("javascript:redirectPage('FrmWorkPlanInfo.createOP?tbNo=%s')", tbNoParam)).getId();
            if (prodayNum <= 0) {
                jspPage.addScriptCode(html -> html.println("bindEvent('%s','%s')", prodayId, Lang.as("当前派工单已无在制库存，是否继续报工？")));
            }

            // The count picks the target: 0 shows an info popup, 1 goes straight to receive, and 2
            // or more go to listReceive so the user can choose. The count also appears in the
            // button label.
            int receiveCount = dataOut.getInt("ReceiveCount_");
            String receiveUrl = String.format("javascript:showInfo('%s');", Lang.as("当前派工单没有需要签收的项"));
            if (receiveCount > 0) {
                if (receiveCount > 1) {
                    receiveUrl = String.format("javascript:redirectPage('FrmWorkPlanInfo.listReceive?tbNo=%s')", tbNoParam);
                } else {
                    receiveUrl = String.format("javascript:redirectPage('FrmWorkPlanInfo.receive?tbNo=%s')", tbNoParam);
                }
            }
            jspPage.getFooter().addButton(String.format(Lang.as("签收(%s)"), receiveCount), receiveUrl);

            //工单号、客户订单和商品信息信息区块(左侧)
            UIDiv leftBox = new UIDiv(jspPage.getContent()).setCssClass("leftBox");

            // The left block holds the order header lines; the linked-file list is appended to the
            // same block at the end.
            UIMuiInfo muiInfo = new UIMuiInfo(leftBox);
            muiInfo.addTitle(Lang.as("派工信息"));

            // 派工单号 / 客户订单
            String order = dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_");
            // The link target uses the URL-encoded number and the visible text uses escapeHtml.
            // The order reference is OrdNo_ and OrdIt_ joined with a dash, such as SO001-3.
            muiInfo.addLine(Lang.as("派工单号"), String.format("<a href=\"TFrmWorkPlan.updateWorkNum?tbNo=%s\">%s</a> / %s", tbNoParam, escapeHtml(tbNo), order));
            // 派工部门
            String dept = dataOut.getString("DeptName");
            // Only the date part of TBDate_ is shown beside the department name.
            String date = dataOut.getFastDate("TBDate_").getDate();
            muiInfo.addLine(Lang.as("派工部门"), String.format("%s / %s", dept, date));
            // 物料描述、规格
            String descSpec = dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_");
            muiInfo.addLine(Lang.as("品名规格"), descSpec);
            // 派工计划
            String proc = dataOut.getString("ProcName_");
            String unit = dataOut.getString("Unit_");
            // Quantities use the pattern #.##, so at most two decimal places are shown.
            String num = Utils.formatFloat("#.##", dataOut.getDouble("Num_"));
            // Shows status name, process name and planned quantity with its unit.
            muiInfo.addLine(Lang.as("派工信息"), String.format("%s / %s / %s(%s)", status.name(), proc, num, unit));

            String dayNum = Utils.formatFloat("#.##", dataOut.getDouble("ProdayNum_"));
            String backNum = Utils.formatFloat("#.##", dataOut.getDouble("BackNum_"));
            // 签收数量
            String receiveNum = Utils.formatFloat("#.##", dataOut.getDouble("ReceiveNum_"));
            // Reported, returned and received quantities are shown on one line.
            muiInfo.addLine(Lang.as("生产数量"), String.format("已报：%s，已退：%s，签收：%s", dayNum, backNum, receiveNum));

            //相关操作与工序进度区块(右侧)
            UIDiv rightBox = new UIDiv(jspPage.getContent()).setCssClass("rightBox");

            // Lists the enabled work steps for the order's process; only a failure is acted on,
            // and it stops the page with the service message.
            String procCode = dataOut.getString("ProcCode_");
            ServiceSign svr = PdmServices.SvrWorkStep.search.callLocal(this,
                    DataRow.of("ProcCode_", procCode, "Disable_", "false"));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // Step progress input: the head carries the part code and one detail row carries the
            // order number.
            DataSet stepDataIn = new DataSet();
            stepDataIn.head().setValue("part_code_", partCode);
            stepDataIn.append().setValue("tb_no_", tbNo);

            // 工序进度
            DataSet stepPassDs = workStepProgress.getStepProgress(this, stepDataIn);
            // Batch cache of work step records, used to look up each progress row's make type by
            // step code.
            BatchCache<WorkStepEntity> steps = EntityQuery.findBatch(this, WorkStepEntity.class);
            // The progress list is drawn only when there are at least two step rows.
            if (stepPassDs.size() > 1) {
                UIUl flowList = new UIUl(rightBox);
                flowList.setCssClass("flowList");
                flowList.addItem().setText(Lang.as("工序进度："));

                // For each step, the name becomes a link to stepMake when the cached step's make
                // type is 打码 (code printing). It stays plain text when the type differs or the
                // step code is not in the cache. The step's finish_num_ is shown after the name.
                while (stepPassDs.fetch()) {
                    UILi line = flowList.addItem();
                    UISpan span = new UISpan(line);

                    UIDiv stepContent = new UIDiv(line);
                    String stepCode = stepPassDs.getString("StepCode_");
                    String stepName = stepPassDs.getString("StepName_");
                    Optional<WorkStepEntity> optional = steps.get(stepCode);
                    UISpan uiStep = new UISpan(stepContent);
                    if (optional.isPresent()) {
                        WorkStepEntity.MakeTypeEnum makeType = optional.get().getMakeType_();
                        // 跳转到打码页面
                        if (makeType == WorkStepEntity.MakeTypeEnum.打码) {
                            String updateTranQC = UrlRecord.builder("FrmWorkPlanInfo.stepMake")
                                    .put("wkNo", tbNo)
                                    .put("stepCode", stepCode)
                                    .build()
                                    .getUrl();
                            new UIA(uiStep).setText(stepName).setHref(updateTranQC);
                        } else {
                            uiStep.setText(stepName);
                        }
                    } else {
                        uiStep.setText(stepName);
                    }
                    new UISpan(stepContent).setText(stepPassDs.getString("finish_num_"));
                    // recNo counts from 1 and is compared with size, so the file icon is drawn on
                    // every row except the last; with 4 rows, rows 1 to 3 get an icon.
                    if (stepPassDs.recNo() != stepPassDs.size()) {
                        // On phones the icon opens the step popup defined above; elsewhere it
                        // opens the part file upload page in a new window, with partCode and
                        // stepCode in the query.
                        new UIImage(stepContent).setSrc(imageConfig.FILES())
                                .setOnclick(String.format(
                                        isPhone() ? "showCustomStepPopup(\"%s\", \"%s\")" :
                                                "window.open(\"TFrmPartImage.uploadFile?partCode=%s&stepCode=%s\", \"_black\")",
                                        partCode, stepCode
                                ));

                    }
                }
            }

            // 相关操作
            UIUl flowList = new UIUl(rightBox);
            // Action list; every link here carries the order number so the target can act on this
            // order.
            flowList.setCssClass("flowList");
            flowList.addItem().setText(Lang.as("相关操作："));

            // 更新进度
            new UIUrl(flowList).setSite("FrmWorkPlanInfo.updateWPProgress").putParam("tbNo", tbNo)
                    .setText(Lang.as("更新生产线看板"));
            // 打印
            UIP uiDiv = new UIP(flowList);
            // The print link passes an empty serial number, the report class name and a return URL
            // back to this page; the serial list link shares the same paragraph.
            new UIUrl(uiDiv).setSite("FrmWorkPlanDetail.sendPrint").putParam("tbNos", tbNo)
                    .putParam("serialNo", "").putParam("printClassName", "TRptWorkPlanSerial")
                    .putParam("url", "FrmWorkPlanInfo?tbNo=" + tbNo).setText(Lang.as("打印生产序列号"))
                    .setTarget("_blank");
            // 查看序列号列表
            new UIUrl(uiDiv).setSite("FrmWorkPlanDetail.serialList").putParam("wkNo", tbNo)
                    .setText(Lang.as("，查看序列号列表")).setTarget("_blank");

            // 设置生产时间
            // 取出生产时间，比对是否记录过开始时间或者结束时间
            Datetime start_time = null;
            Datetime stop_time = null;
            // Reads the recorded start and stop times for this order. An empty string leaves the
            // value null, so the link text then shows no time.
            DataSet dataSet = workStepProgress.getStepTime(this, DataRow.of("wk_no_", tbNo).toDataSet()).elseThrow();
            if (dataSet.isOk()) {
                DataRow row = dataSet.head();
                if (Utils.isNotEmpty(row.getString("start_time_"))) {
                    start_time = row.getDatetime("start_time_");
                }
                if (Utils.isNotEmpty(row.getString("stop_time_"))) {
                    stop_time = row.getDatetime("stop_time_");
                }
            }
            // 记录开始生产
            UIUrl url1 = new UIUrl(flowList).setSite("FrmWorkPlanInfo.startSetp").putParam("tbNo", tbNo);
            // A recorded start time is appended to the link text; the link still points at
            // startSetp, so it can be clicked again.
            if (start_time != null) {
                url1.setText(String.format(Lang.as("记录开始生产时间 (%s)"), start_time));
            } else {
                url1.setText(Lang.as("记录开始生产时间"));
            }
            // 记录结束生产
            UIUrl url2 = new UIUrl(flowList).setSite("FrmWorkPlanInfo.stopStep").putParam("tbNo", tbNo);
            // Same pattern as the start link, using the stop time and stopStep.
            if (stop_time != null) {
                url2.setText(String.format(Lang.as("记录停止生产时间 (%s)"), stop_time));
            } else {
                url2.setText("记录停止生产时间");
            }
            // 装箱条码检查
            new UIUrl(flowList).setSite("FrmWorkPlanInfo.checkBox").setText(Lang.as("装箱条码检查"))
                    .putParam("partCode", partCode).putParam("tbNo", tbNo);

            // 打印外箱码
            new UIUrl(flowList).setSite("FrmOuterBoxCode").setText(Lang.as("打印外箱码")).putParam("wkNo", tbNo);

            // 打印栈板码
            new UIUrl(flowList).setSite("FrmPalletCode").setText(Lang.as("打印栈板码")).putParam("wkNo", tbNo);

            // 通知
            DataSet data = new DataSet();
            // Notice search input: the head holds the current user's department and user code; the
            // detail rows hold the label keys to match.
            data.head().setValue("dept_code_", userList.get(getUserCode()).get().getDeptCode_());
            data.head().setValue("user_code_", getUserCode());

            // 派工进行绑定
            data.append();
            // The first label key is the order reference in the form OrdNo_-OrdIt_, the same text
            // shown in the info block.
            data.setValue("label_key_", dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_"));
            // 商品绑定
            data.append();
            // The second label key is the part code.
            data.setValue("label_key_", dataOut.getString("PartCode_"));

            // The notice block is added to the right column only when the search returns rows.
            DataSet noticeData = SpringBean.get(SvrDeptNoticeIF.class).searchNoticeList(this, data);
            if (!noticeData.eof()) {
                UIUl noticeList = new UIUl(rightBox);
                noticeList.setCssClass("flowList");
                noticeList.addItem().setText(Lang.as("相关通知："));
                while (noticeData.fetch()) {
                    // Each notice links to its edit page by tb_no_, with the title and send time
                    // as text.
                    new UIUrl(noticeList).setSite("FrmDeptNoticeIF.modify")
                            .putParam("tbNo", noticeData.getString("tb_no_"))
                            .setText(String.format("%s （%s）", noticeData.getString("title_"),
                                    noticeData.getString("send_time_")))
                            .setTarget("1");
                }
            }

            // 关联文件
            MyOss myOss = new MyOss(this);
            // Lists the files linked to the part, with the flag set to true.
            DataSet ds1 = myOss.getFileLinkList(partCode, true);
            if (!ds1.eof()) {
                UIFilesList filesList = new UIFilesList(leftBox);
                DataSet partData = new DataSet();
                // Only rows without key2_ are copied, so the list shows files tied to the part
                // itself; a fresh DataSet holds them so the source rows are left unchanged.
                ds1.forEach((dataRow) -> {
                    // 查询商品关联图片
                    if (!dataRow.hasValue("key2_")) {
                        partData.append().copyRecord(dataRow);
                    }
                });

                // Downloads go through the part image form with the part code as parameter.
                filesList.setDataSet(partData).getDonwloadUrl()
                        .setSite("TFrmPartImage.download")
                        .putParam("partCode", partCode);
            }

            // Shows a message left by an action method once, then clears it so a reload does not
            // show it again.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Saves tbNo as the user's MyWorkPlanNo option through the CSP user option API, records a
     * success or failure message, and returns to this order's page.
     */
    public IPage updateWPProgress() throws DataSetException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanInfo")) {
            String tbNo = getRequest().getParameter("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "派工单号不允许为空");
            }
            DataSet optionData = new DataSet();
            optionData.head().setValue("UserCode", getUserCode());
            // The option code is the simple class name of MyWorkPlanNo; the value is the order
            // number.
            optionData.append().setValue("Code_", MyWorkPlanNo.class.getSimpleName()).setValue("Value_", tbNo);

            DataSet dataSet = CspServer.target(ApiUserOption.class).SaveUserOptions(this, optionData);
            if (dataSet.isFail()) {
                buff.setValue("msg", dataSet.message());
            } else {
                buff.setValue("msg", Lang.as("生产线看板已更新！"));
            }
            // tbNo is put on the redirect so execute reloads the same order.
            return new RedirectPage(this, "FrmWorkPlanInfo").put("tbNo", tbNo);
        }
    }

    /**
     * Requires both wkNo and stepCode. It saves stepCode as the user's PieceDefaultStepCode option
     * and then opens the step scan page for wkNo. The step code reaches that page only through the
     * saved option, because the redirect URL carries just wkNo.
     */
    public IPage stepMake() throws DataSetException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanInfo")) {
            String wkNo = getRequest().getParameter("wkNo");
            // Each failure path stores its message in this form's buffer and returns to the info
            // page without a tbNo parameter.
            if (Utils.isEmpty(wkNo)) {
                buff.setValue("msg", "派工单号不允许为空");
                return new RedirectPage(this, "FrmWorkPlanInfo");
            }

            String stepCode = getRequest().getParameter("stepCode");
            if (Utils.isEmpty(stepCode)) {
                buff.setValue("msg", "工序代码不允许为空");
                return new RedirectPage(this, "FrmWorkPlanInfo");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("UserCode", getUserCode());
            dataIn.append().setValue("Code_", PieceDefaultStepCode.class.getSimpleName()).setValue("Value_", stepCode);

            // If saving the option fails, no redirect to the scan page happens.
            DataSet dataSet = CspServer.target(ApiUserOption.class).SaveUserOptions(this, dataIn);
            if (dataSet.isFail()) {
                buff.setValue("msg", dataSet.message());
                return new RedirectPage(this, "FrmWorkPlanInfo");
            }

            // UrlRecord builds the query string from the given parameters.
            String stepMake = UrlRecord.builder("FrmScanStepInfo.stepMake")
                    .put("wkNo", wkNo)
                    .build()
                    .getUrl();
            return new RedirectPage(this, stepMake);
        }
    }

    // 开始执行
    public IPage startSetp() throws DataSetException, DataValidateException {
        // Records the production start time for the order through the step service. An empty
        // result stores the service message; any other result stores a confirmation. elseThrow
        // raises on a failed call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanInfo")) {
            String tbNo = getRequest().getParameter("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "派工单号不允许为空");
            }
            // The order number goes in as the single row field wk_no_.
            DataSet dataSet = workStepProgress.startSetp(this, DataRow.of("wk_no_", tbNo).toDataSet()).elseThrow();
            if (dataSet.eof()) {
                buff.setValue("msg", dataSet.message());
            } else {
                buff.setValue("msg", "已记录开始生产时间");
            }
            return new RedirectPage(this, "FrmWorkPlanInfo");
        }
    }

    // 结束执行
    public IPage stopStep() throws DataSetException, DataValidateException {
        // Records the production stop time, with the same message handling as startSetp.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanInfo")) {
            String tbNo = getRequest().getParameter("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "派工单号不允许为空");
            }
            DataSet dataSet = workStepProgress.stopStep(this, DataRow.of("wk_no_", tbNo).toDataSet()).elseThrow();
            if (dataSet.eof()) {
                buff.setValue("msg", dataSet.message());
            } else {
                buff.setValue("msg", "已记录停止生产时间");
            }
            return new RedirectPage(this, "FrmWorkPlanInfo");
        }
    }

    /**
     * Creates a production report from the order and opens its detail line for editing. The order
     * number is read from this form's buffer, not from the request's tbNo parameter.
     */
    public IPage createOP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWorkPlanInfo");
             MemoryBuffer produceBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "TFrmBOMDayProduce.modify")) {
            String wkNo = buff.getString("tbNo");
            // OutNum_ 0 is passed as the output quantity; the user fills in the real amount on the
            // edit page.
            ServiceSign svr = ManufactureServices.TAppODToTB.createOPByWKNo.callLocal(this,
                    DataRow.of("WKNo_", wkNo, "OutNum_", 0));
            // On failure the message goes back to the info page, together with the order number.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWorkPlanInfo").put("tbNo", wkNo);
            }
            // The head of the result holds the new report's number and line number, which the
            // editor needs to open that line.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            String it = svr.dataOut().head().getString("It_");
            return new RedirectPage(this, "TFrmBOMDayProduce.modifyBody").put("tbNo", tbNo).put("it", it);
        }
    }

    /**
     * Creates a QC inspection record for the order. On success it opens that record by the tb_no_
     * returned in the result head, which is a different number from the order's.
     */
    public IPage createStandard() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWorkPlanInfo");) {
            String tbNo = getRequest().getParameter("tbNo");
            DataSet dataOut = SpringBean.get(SvrWkQCCheckStandard.class).execute(this,
                    DataRow.of("tb_no_", tbNo).toDataSet());
            // Failure returns to the info page with the service message.
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
                return new RedirectPage(this, "FrmWorkPlanInfo");
            }
            return new RedirectPage(this, "FrmWorkTranQC.modify").put("tbNo", dataOut.head().getString("tb_no_"));
        }
    }

    /**
     * Used when exactly one report line waits to be received; the service finds that line and the
     * user is taken to its edit page.
     */
    public IPage receive() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWorkPlanInfo")) {
            String wkNo = getRequest().getParameter("tbNo");
            // The order number comes from the request parameter tbNo that the receive button adds.
            ServiceSign svr = ManufactureServices.TAppODToTB.findReceiveToOP.callLocal(this, DataRow.of("WKNo_", wkNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWorkPlanInfo").put("tbNo", wkNo);
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            String it = svr.dataOut().head().getString("It_");
            return new RedirectPage(this, "TFrmBOMDayProduce.modifyBody").put("tbNo", tbNo).put("it", it);
        }
    }

    /**
     * Preview of the material issue lines computed for the order. Each line gets a checkbox and
     * editable warehouse and quantity cells; the form posts the selected lines to createBA.
     */
    public IPage searchBOMByProcess() {
        UICustomPage jspPage = new UICustomPage(this);
        // 菜单条加入到 content
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWorkPlanInfo", Lang.as("派工信息"));
        header.setPageTitle(Lang.as("领料单预览"));

        // footer
        UIFooter footer = jspPage.getFooter();
        //界面加载后执行的代码，填入代码前建议先设置执行脚本文件(js)
        jspPage.addScriptFile("js/report/FrmWorkPlanInfoSearchBOMByProcess.js");
        // page_main and trCheck come from the script file added just above and run after the page
        // loads.
        jspPage.addScriptCode(html -> {
            html.print("page_main();");
            html.print("trCheck();");
        });
        // Submits form2, the grid form built below, whose action is createBA.
        footer.addButton(Lang.as("生成领料申请单"), "javascript:submitForm('form2')");
        footer.setCheckAllTargetId("checkBoxName");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("仓管员必填，需要在商品库别维护填写此栏位"));

        // Uses its own buffer name, which createBA also opens to read tbNo and to leave error
        // messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanInfo.searchBOMByProcess")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错了，找不到派工单号"));
            }
            DataSet dataIn = new DataSet();
            // Requests the BOM lines for the order with Num_ set to 0.
            dataIn.append().setValue("TBNo_", tbNo).setValue("Num_", 0);
            ServiceSign svr = ManufactureServices.TAppMakePlan.searchBOMByProcess.callLocal(this, dataIn);
            // isFail passes the failure message to setMessage before returning true.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 创建 content 组件
            UIForm form = new UIForm(jspPage.getContent());
            // The form id must match the one given to submitForm in the footer button.
            form.setId("form2");
            form.setAction("FrmWorkPlanInfo.createBA");

            // Datagrid
            DataGrid grid = jspPage.createGrid(form, dataOut);
            // Page size 1000 keeps up to 1000 lines on one page, together with their checkboxes.
            grid.getPages().setPageSize(1000);
            // 选择框
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
            // The checkbox value joins part, process, warehouse, keeper and quantity with
            // backticks, such as P01`PR1`W1`M01`5.0; createBA splits it back into exactly five
            // parts. A double is written with its Java text form, so 5 becomes 5.0.
            fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' "
                        + "value='%s`%s`%s`%s`%s'/>", record.getString("PartCode_"), record.getString("ProcCode_"),
                        record.getString("CWCode_"), record.getString("ManageCode_"), record.getDouble("Num_"));
            });
            ItField itField = new ItField(grid);
            // 商品编号
            StringField col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");

            StringField col3 = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            // 仓管员
            StringField col9 = new StringField(grid, Lang.as("仓管员代码"), "ManageCode_");
            StringField col10 = new StringField(grid, Lang.as("仓管员"), "ManageName_", 4);

            // 仓别
            StringField col5 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            // Warehouse cells are editable and open a picker; adding PartCode_ to the editor's
            // data fields makes the part code travel with the edited value.
            col5.setReadonly(false);
            col5.setOnclick("selectCWCode(this)");
            col5.getEditor().getDataField().add("PartCode_");
            col5.getEditor().setOnUpdate("onGridEdit()");
            // 库存量
            DoubleField col6 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_");

            // Quantity cells are editable; on update, onGridEdit runs, the same handler the
            // warehouse editor uses.
            DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_");
            col7.setReadonly(false);
            col7.getEditor().setOnUpdate("onGridEdit()");
            // 派工单号
            TBLinkField col8 = new TBLinkField(grid, Lang.as("派工单号"), "WKNo_");

            // 手机版
            if (isPhone()) {
                // Phone layout: columns are grouped into stacked lines, and the editable cells get
                // custom inputs instead of the grid editor.
                grid.addLine().addItem(fdSelect, itField, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                // Input ids combine the record number with _1 for the warehouse and _2 for the
                // quantity; the role attribute holds the field name, and input events call
                // onGridEdit_phone.
                col5.createText((ds, html) -> {
                    html.print(
                            "<input type='text' id='%s_1' role='%s' value='%s' style='width: 5em' onclick='selectCWCode(this)' oninput='onGridEdit_phone(this)' data-partcode_=\"%s\"/>",
                            ds.dataSet().recNo(), col5.getField(), ds.getString(col5.getField()),
                            ds.getString("PartCode_"));
                });
                col6.createText((ds, html) -> {
                    html.print("<span role='%s'>%s</span>", col6.getField(), ds.getString(col6.getField()));
                });
                grid.addLine().addItem(col5, col6).setTable(true);
                col7.createText((ds, html) -> {
                    html.println(
                            "<input type='text' id='%s_2' role='%s' value='%s' style='width: 5em' oninput='onGridEdit_phone(this)'/>",
                            ds.dataSet().recNo(), col7.getField(), ds.getDouble(col7.getField()));
                });
                grid.addLine().addItem(col7, col8).setTable(true);
                col9.createText((ds, html) -> {
                    html.print("<span role='%s'>%s</span>", col9.getField(), ds.getString(col9.getField()));
                });
                col10.createText((ds, html) -> {
                    html.print("<span role='%s'>%s</span>", col10.getField(), ds.getString(col10.getField()));
                });
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            // 表单业务完成后，返回一个javascript提示信息，比如：保存成功
            String msg = buff.getString("msg");
            // A message left by createBA is shown once and then cleared.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Turns the checked preview lines into material issue documents. Input errors go back to the
     * preview through its buffer. On success, links to the new documents are stored in the info
     * page's buffer and the user returns to that page.
     */
    public IPage createBA() {
        String[] items = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWorkPlanInfo.searchBOMByProcess");
             MemoryBuffer wkBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanInfo")) {
            // The order number comes from the preview's buffer, not from the request.
            String wkNo = buff.getString("tbNo");
            // With nothing checked, the user returns to the preview with a prompt.
            if (Utils.isEmpty(items)) {
                buff.setValue("msg", Lang.as("请先选择要勾选的记录"));
                return new RedirectPage(this, "FrmWorkPlanInfo.searchBOMByProcess");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("WKNo_", wkNo);
            for (String item : items) {
                // split drops only trailing empty strings, and the last field is always a number,
                // so an empty keeper field still yields five parts; it is caught by the keeper
                // check below.
                String[] parts = item.split("`");
                if (parts.length != 5) {
                    buff.setValue("msg", Lang.as("传入参数个数有误，请确认仓管员是否有值"));
                    return new RedirectPage(this, "FrmWorkPlanInfo.searchBOMByProcess");
                }
                dataIn.append();
                dataIn.setValue("PartCode_", parts[0]);
                dataIn.setValue("ProcCode_", parts[1]);
                dataIn.setValue("CWCode_", parts[2]);
                // The whole request stops at the first line without a keeper; for P01`PR1`W1``5.0
                // the message names warehouse W1 and nothing is sent to the service.
                if (Utils.isEmpty(parts[3])) {
                    buff.setValue("msg", String.format(Lang.as("仓别 %s 没有仓管员不允许生成领料单"), parts[2]));
                    return new RedirectPage(this, "FrmWorkPlanInfo.searchBOMByProcess");
                }
                dataIn.setValue("ManageCode_", parts[3]);
                // Num_ is stored as the checkbox text, such as 5.0.
                dataIn.setValue("Num_", parts[4]);
            }
            // All checked lines go to the service in a single call, with the order number in the
            // head.
            ServiceSign svr = ManufactureServices.TAppMakePlan.overGenerateBA.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWorkPlanInfo.searchBOMByProcess");
            }
            DataSet dataOut = svr.dataOut();
            StringBuilder msg = new StringBuilder(Lang.as("生成领料单成功，领料单号为："));
            // One link is added per returned row; two documents give two links separated by
            // spaces.
            for (DataRow row : dataOut) {
                String tbNo = row.getString("TBNo_");
                msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            }
            wkBuff.setValue("msg", msg.toString());
            // The message goes to the info page's buffer because that is where the user is sent.
            return new RedirectPage(this, "FrmWorkPlanInfo").put("tbNo", wkNo);
        }
    }

    /**
     * Lists the report lines of the order that wait to be received. A hidden dialog lets the user
     * choose a target department and line, and the selected lines are posted to receiveOP.
     */
    public IPage listReceive() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("待签收列表"));
        header.addLeftMenu("FrmWorkPlanInfo", Lang.as("派工信息"));
        jspPage.addScriptFile("js/report/FrmWorkPlanInfo.js");

        // Hidden dialog markup. The department picker fills takeDept and takeDeptName; the line
        // picker fills lineDept and lineDeptName and also reads takeDept. Its confirm button
        // submits form2.
        jspPage.appendContent(html -> {
            html.println("<div id='receivePart' style='display: none;'>");
            html.println("<font id='title'>%s", Lang.as("当前制程为转移制程，请转至部门人员确定是否签收这批产品？"));
            html.println("<div style='margin:0.2em 0 0 -0.4em'>");
            html.println("%s：<input type='text' id='takeDeptName' name='takeDeptName' ", Lang.as("转至部门"));
            html.println("readonly='readonly' placeholder='%s'/>", Lang.as("请选择转至部门"));
            html.println("<span>");
            html.println("<a href=\"javascript:%s('takeDept,takeDeptName','',12)\">",
                    DialogConfig.showDepartmentDialog());
            html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
            html.println("</span>");
            html.println("</div>");
            html.println("<div style='margin:0.2em 0 0 -0.4em'>");
            html.println("%s：<input type='text' id='lineDeptName' name='lineDeptName' ", Lang.as("转至线别"));
            html.println("readonly='readonly' placeholder='%s'/>", Lang.as("请选择转至部门"));
            html.println("<span>");
            html.println("<a href=\"javascript:selectDept('lineDept,lineDeptName','takeDept')\">");
            html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
            html.println("</span>");
            html.println("</div></font>");
            html.println("<div style='margin: 0.5em;'>");
            html.println("<button onclick='submitReceive(\"form2\")'>%s</button>", Lang.as("确认"));
            html.println("</div>");

            html.println("</div>");
        });

        jspPage.addScriptCode(html -> html.print("trCheck();"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        // Own buffer name, shared with receiveOP for tbNo and messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanInfo.listReceive")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // isFail passes the failure message to setMessage, and the page is returned with it.
            ServiceSign svr = ManufactureServices.TAppODToTB.listReceive.callLocal(this, DataRow.of("WKNo_", tbNo));
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 当前用户为外协员
            footer.addButton(Lang.as("签收"), String.format("javascript:createReceive(%s)", dataOut.getInt("WorkType_") == 2));

            // 签收表单
            UIForm form = new UIForm(jspPage.getContent());
            // Form id form2 matches the id used by the dialog's submit button.
            form.setId("form2");
            form.setAction("FrmWorkPlanInfo.receiveOP");

            // takeDept defaults to the user's line department option and newTakeDeptName to that
            // department's name from the batch cache; lineDept starts empty and is filled by the
            // dialog.
            String deptCode = LineDepartment.value(this);
            String deptName = EntityQuery.findBatch(this, DeptEntity.class).getOrDefault(DeptEntity::getName_, deptCode);
            form.addHidden("takeDept", deptCode);
            form.addHidden("lineDept", "");
            form.addHidden("newTakeDeptName", deptName);
            DataGrid grid = jspPage.createGrid(form, dataOut);
            // 选择框
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
            // Checkbox value is report number and line joined by a backtick, for example OP001`2;
            // lines already received render disabled.
            fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' " + "value='%s`%s' %s/>",
                        record.getString("TBNo_"), record.getInt("It_"), record.getBoolean("IsReceive_") ? "disabled" : "");
            });
            ItField itField = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("报工单号"), "TBNo_", "It_");
            // The report column shows number-line text, such as OP001-2, linked to that line's
            // edit page.
            col1.createText((ds, html) -> {
                String opNo = ds.getString("TBNo_");
                String it = ds.getString("It_");
                String url = new UIUrl().setSite("TFrmBOMDayProduce.modifyBody").putParam("tbNo", opNo)
                        .putParam("it", it).getHref();
                html.println("<a href='%s'>%s-%s</a>", url, opNo, it);
            });
            StringField col9 = new StringField(grid, Lang.as("单据日期"), "TBDate_", 5);
            col9.setAlign("center");
            StringField col4 = new StringField(grid, Lang.as("报工部门"), "DeptName_", 5);
            StringField col5 = new StringField(grid, Lang.as("报工线别"), "WatchStaffName_", 5);
            StringField col6 = new StringField(grid, Lang.as("转至部门"), "TakeDeptName_", 5);
            StringField col7 = new StringField(grid, Lang.as("转至线别"), "LineTypeName_", 5);
            DoubleField col2 = new DoubleField(grid, Lang.as("合格数量"), "OutNum_");
            BooleanField col8 = new BooleanField(grid, Lang.as("状态"), "IsReceive_", 4);
            // The status column shows received or not received text from IsReceive_.
            col8.setBooleanText(Lang.as("已签收"), Lang.as("未签收"));

            // A message left by receiveOP is shown once and then cleared.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 手机版
            if (isPhone()) {
                // Phone layout stacks the columns in five lines.
                grid.addLine().addItem(fdSelect, itField, col1);
                grid.addLine().addItem(col2, col8).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Receives each checked report line in turn, with the chosen department and line, and stops at
     * the first failure. Either way the user returns to the list for the same order.
     */
    public IPage receiveOP() {
        String[] items = getRequest().getParameterValues("checkBoxName");
        String takeDept = getRequest().getParameter("takeDept");
        String lineDept = getRequest().getParameter("lineDept");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWorkPlanInfo.listReceive")) {
            // The order number comes from the list's buffer so the redirect can reload the same
            // list.
            String wkNo = buff.getString("tbNo");
            if (Utils.isEmpty(items)) {
                buff.setValue("msg", Lang.as("请先选择要签收的记录"));
                return new RedirectPage(this, "FrmWorkPlanInfo.listReceive").put("tbNo", wkNo);
            }
            int count = 0;
            // count is the 1-based position of the current item. If the third of five fails, the
            // message reports 5 selected, 2 received and the 3rd failed; the two earlier calls are
            // not undone by this method.
            for (String item : items) {
                count++;
                String[] parts = item.split("`");
                // Each value must split into exactly two parts, report number and line number.
                if (parts.length != 2) {
                    buff.setValue("msg", Lang.as("传入的参数个数有误"));
                    return new RedirectPage(this, "FrmWorkPlanInfo.listReceive").put("tbNo", wkNo);
                }
                // Each line is a separate service call with IsReceive_ true.
                ServiceSign svr = ManufactureServices.TAppODToTB.receiveBody.callLocal(this, DataRow.of("TBNo_",
                        parts[0], "It_", parts[1], "TakeDept_", takeDept, "LineDept_", lineDept, "IsReceive_", true));
                if (svr.isFail()) {
                    buff.setValue("msg",
                            String.format(Lang.as("本次选择%s笔，成功签收%s笔，第%s笔失败，失败原因：%s"), items.length, count - 1,
                                    count, svr.message()));
                    return new RedirectPage(this, "FrmWorkPlanInfo.listReceive").put("tbNo", wkNo);
                }
            }
            // Reached only when every call succeeded, so the total equals the number selected.
            buff.setValue("msg", String.format(Lang.as("成功签收%s笔"), items.length));
            return new RedirectPage(this, "FrmWorkPlanInfo.listReceive").put("tbNo", wkNo);
        }
    }

    /**
     * Barcode check for packing one box of a part for an order. The box barcode must be scanned
     * first, then each inner item's barcode is counted up to the box quantity. The count lives in
     * Redis under keys built from tbNo and partCode, so it survives between form posts.
     */
    public IPage checkBox() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TWebScanBarcode.css");
        jspPage.addScriptCode(html -> html.println("asyncSacn('form');"));
        // Redis is closed by try-with-resources when the page is built.
        try (Redis redis = new Redis()) {
            String tbNo = getRequest().getParameter("tbNo");
            // Both tbNo and partCode are required because they form the Redis keys.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("派工单号不允许为空！"));
                return jspPage;
            }
            String partCode = getRequest().getParameter("partCode");
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage(Lang.as("商品编号不允许为空！"));
                return jspPage;
            }
            String barcode = getRequest().getParameter("barcode");
            // 扫码component
            UIDiv scanBox = new UIDiv(jspPage.getContent());
            scanBox.setCssClass("scanBox");

            // The form posts back to this same method, carrying partCode and tbNo as hidden fields
            // so the keys stay the same.
            UIForm form = new UIForm(scanBox);
            form.setId("form1");
            form.setAction("FrmWorkPlanInfo.checkBox");
            form.addHidden("partCode", partCode);
            form.addHidden("tbNo", tbNo);
            UIDiv barcodeDiv = new UIDiv(form);
            new UILabel(barcodeDiv).setFor("barcode").setText(Lang.as("条码："));
            UIInput barcodeInput = new UIInput(barcodeDiv);
            barcodeInput.setValue(barcode).setInputType("search");
            barcodeInput.setName("barcode").setPlaceholder(Lang.as("仅支持条码扫描"));
            barcodeInput.setCssClass("barcode").setId("barcode").setCssProperty("autocomplete", "off")
                    .setCssProperty("onclick", "select()");

            new UIButton(form).setName("submit").setText(Lang.as("确定")).setValue("submit").setCssClass("submit");
            // 信息提示
            boolean warn = false;
            // A request without submit, such as opening the link from the info page, goes to the
            // else branch and deletes both keys, which starts a new count.
            String submit = getRequest().getParameter("submit");
            // For order WK001 and part P01, the keys are WK001.P01.scanBox and WK001.P01.data.
            String scanBoxKey = String.join(".", tbNo, partCode, "scanBox");
            String dataKey = String.join(".", tbNo, partCode, "data");
            DataRow data = new DataRow();
            if (submit != null) {
                try {
                    // 判空
                    if (Utils.isEmpty(barcode)) {
                        // Every validation failure is thrown and caught below, which shows the
                        // message and plays the warning sound.
                        throw new DataValidateException(Lang.as("条码不能为空！"));
                    }
                    PartinfoEntity part = EntityOne.open(this, PartinfoEntity.class, partCode).get();
                    // The box quantity comes from the part record; the extended part record's
                    // value replaces it when that record exists and its value is not 0.
                    double boxNum = part.getBoxNum_();
                    EntityOne<PartinfoExtendEntity> entityOne = EntityOne.open(this, PartinfoExtendEntity.class,
                            partCode);
                    if (entityOne.isPresent() && entityOne.get().getBox_num_() != 0) {
                        boxNum = entityOne.get().getBox_num_();
                    }

                    // No scanBox key means no box has been scanned yet, so only the part's box
                    // code is accepted. That first scan stores the key and a new count with
                    // scanNum 0 and NotScanNum equal to the box quantity.
                    if (Utils.isEmpty(redis.get(scanBoxKey))) {
                        if (!barcode.equals(part.getBoxCode_())) {
                            throw new DataValidateException(Lang.as("请先扫描外箱条码！"));
                        }
                        redis.set(scanBoxKey, barcode);
                        data.setValue("totalNum", boxNum);
                        data.setValue("Desc_", part.getDesc_());
                        data.setValue("Spec_", part.getSpec_());
                        data.setValue("Unit_", part.getUnit_());
                        data.setValue("scanNum", 0);
                        data.setValue("NotScanNum", boxNum);
                        redis.set(dataKey, data.json());
                    } else {
                        data.setJson(redis.get(dataKey));
                        // Scanning the box code again resets the counts but keeps the stored
                        // product details.
                        if (barcode.equals(part.getBoxCode_())) {
                            data.setValue("scanNum", 0);
                            data.setValue("NotScanNum", boxNum);
                            redis.set(dataKey, data.json());
                        } else if (barcode.equals(part.getIDCode_())) {
                            data.setValue("NotScanNum", data.getInt("NotScanNum") - 1);
                            data.setValue("scanNum", data.getInt("scanNum") + 1);
                            if (data.getInt("scanNum") > data.getInt("totalNum")) {
                                data.setValue("scanNum", data.getInt("totalNum"));
                                data.setValue("NotScanNum", 0);
                                throw new DataValidateException(Lang.as("扫描次数不允许大于总次数"));
                            }
                            redis.set(dataKey, data.json());
                        } else {
                            // Any other barcode is rejected; the stored data is reloaded so the
                            // counts are still shown.
                            data.setJson(redis.get(dataKey));
                            throw new DataValidateException(Lang.as("此条码与当前商品内部条码不一致！"));
                        }

                    }
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    warn = true;
                }
            } else {
                redis.del(dataKey);
                redis.del(scanBoxKey);
            }
            // 信息提示回显区块
            if (data.getInt("totalNum") > 0) {
                // The info card appears only once a box has been scanned. Without a submit, or
                // when the first scan was rejected, totalNum stays 0 and nothing is drawn.
                UIGroupBox group = new UIGroupBox(jspPage.getContent());
                group.setId("component1");
                UIDiv cardInfo = new UIDiv(group);
                cardInfo.setCssClass("cardInfo");
                new UILabel(cardInfo).setText(Lang.as("商品信息"));
                new UIDiv(cardInfo)
                        .setText(String.format(Lang.as("品名规格：%s"), data.getString("Desc_") + " " + data.getString("Spec_")))
                        .setCssProperty("role", "line");
                new UIDiv(cardInfo).setText(String.format(Lang.as("单位：%s"), data.getString("Unit_")))
                        .setCssProperty("role", "line");
                new UIDiv(cardInfo).setText(String.format(Lang.as("需扫描次数：%s"), data.getInt("totalNum")))
                        .setCssProperty("role", "line");
                new UIDiv(cardInfo).setText(String.format(Lang.as("已扫描：%s"), data.getInt("scanNum")))
                        .setCssProperty("role", "line");
                new UIDiv(cardInfo).setText(String.format(Lang.as("未扫描：%s"), data.getInt("NotScanNum")))
                        .setCssProperty("role", "line");
            }
            // warn is set only by a caught exception, so the sound plays only with an error
            // message.
            if (warn) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
            }
        }
        return jspPage;
    }

    /**
     * Passes funcId to the base form's callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * URL-encodes a value as UTF-8 for query strings, with null giving an empty string; spaces
     * become +, so "A B" becomes "A+B".
     */
    private static String encodeUrlParam(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Escapes the five HTML special characters for text placed in markup or quoted attributes;
     * null gives an empty string.
     */
    private static String escapeHtml(String value) {
        if (value == null)
            return "";
        // & is replaced first so the entities added afterwards are not escaped again; "<a&b>"
        // becomes "&lt;a&amp;b&gt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String escapeJs(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == '.')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }
}
