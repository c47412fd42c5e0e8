/*
 * Builds the view and edit page for one outsourced receiving document, whose number is read from
 * the user's form buffer. execute downloads the document through the download service and applies
 * any status button the user submitted. It then downloads the document again and renders header
 * fields, the line grid, toolbar menus, print links and footer buttons. Callers must set the page,
 * owner form and the download and status-update service names through the setters before execute
 * runs, because it reads them without checks. The reloaded Status_ drives most choices: 0 makes
 * the page editable, 1 adds follow-up and finance links, 2 adds sign-off controls, and -1 leaves
 * no status button. Plugins implementing the nested interface can add print links and menu
 * entries.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableABQualityManage;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableStockCWReport;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.doc.utils.TBFileShowUtils;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Prototype scope gives each lookup its own instance, which matters because the page, owner and
 * service names are mutable per-request fields set through setters.
 */
@Component
@Scope("prototype")
public class TFrmTranAA_modify_document {
    /**
     * Page that every method here fills and that execute normally returns.
     */
    protected UICustomPage jspPage;
    /**
     * Form context that supplies the user code, corp number, client type and request for all
     * permission and option checks.
     */
    private AbstractForm owner;
    /**
     * Service id called twice by execute with TBNo_ in the head: once before a status change and
     * again after it. The first call's export key also feeds the print links.
     */
    private String serviceDownload;
    private String serviceModify;
    /**
     * Service id called with Status_ and TBNo_ for every submitted status other than 2.
     */
    private String serviceUpdateStatus;
    /**
     * Supplies the default (parent) currency written into the hidden DefCurrency_ header field and
     * used to look up Point2_.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Supplies the search icon URL used inside the hidden dialogs that execute appends.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Returns the filled page in most cases. It returns a redirect after a status change is sent
     * for sign-off, and a workflow page when DitengCommon.workFlowAltert supplies one. Every path,
     * including early returns, reaches the finally block that closes the buffer.
     */
    public IPage execute() throws WorkingException, DataValidateException {
        // The buffer is keyed by user code and "TFrmTranAA.modify"; it carries tbNo, msg, supCode
        // and cwCode between requests to this page.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, owner.getUserCode(), "TFrmTranAA.modify");
        try {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means the buffer holds no document, so the page shows an error
            // before any service is called.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的委外入库单单号！"));
                return jspPage;
            }

            UISheetHelp section = new UISheetHelp(jspPage.getToolBar());
            section.addLine(Lang.as("委外入库单详情"));

            // 查询条件区
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The id is passed to setSearchWaitingId so the page can refer to this form while it
            // waits on a submit.
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 判断委外入库单查询与修改的权限范围
            ReportOptions report = new ReportOptions(owner);
            // Price visibility for this user: upHide removes price columns and fields, and only
            // upReadWrite lets prices, discounts and amounts be edited.
            UserPriceControlEnum showInUP = report.getShowInUP();

            // 下载资料
            LocalService svr = new LocalService(owner, serviceDownload);
            // First download: its head supplies SupCode_ and the Status_ that decides which value
            // the revoke button posts.
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            String supCode = dataOut.head().getString("SupCode_");

            // 表头
            initHeadFields(search, showInUP, dataOut);

            // All four status buttons are created here and pruned after the reload according to
            // the current status. Save and void are plain buttons driven by script rather than
            // form posts.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranAA.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // For a document in sign-off (status 2), revoke posts 2 and is routed to the
            // updateFlowH_B service. Otherwise it posts 0 and goes through the status-update
            // service.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 修改单据状态：会保存表头
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                // Status 2 bypasses the status-update service; only the document number is sent to
                // the updateFlowH_B service.
                if (updateStatus == 2) {
                    LocalService svr2 = new LocalService(owner, ManufactureServices.TAppTranAA.updateFlowH_B.id());
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    LocalService svr2;

                    svr2 = new LocalService(owner, serviceUpdateStatus);
                    // Both the number and the target status go in the head; the service decides
                    // whether the transition is allowed and returns a message on failure.
                    svr2.dataIn().head().setValue("Status_", updateStatus);   // 单据状态可能从【作废】改为【未生效】或从【未生效】改为【已生效】
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        // A WorkFlow_ value means the change was sent for sign-off instead of
                        // applied. The message is parked in the buffer and the browser is
                        // redirected, so the message shows after the reload.
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(owner, "TFrmTranAA.modify").put("tbNo", tbNo);
                        }

                        // Only when the document was made effective and the service returned rows:
                        // each row may name a generated completion receipt (ADNo_) and/or a work
                        // report (OPNo_), and each becomes a link.
                        if (updateStatus == 1 && !svr2.dataOut().eof()) {
                            StringBuffer msgAD = new StringBuffer();
                            StringBuffer msgOP = new StringBuffer();
                            DataSet data = svr2.dataOut();
                            for (DataRow rs : data) {
                                String adNo = rs.getString("ADNo_");
                                String opNo = rs.getString("OPNo_");
                                if (!Utils.isEmpty(adNo)) {
                                    // The heading is appended only before the first link, so
                                    // several rows give one heading followed by space-separated
                                    // links.
                                    if (msgAD.isEmpty()) {
                                        msgAD.append(Lang.as("委外制令自动生成完工入库单并生效，单号："));
                                    }
                                    msgAD.append(String.format("<a href=\"TFrmTranAD.modify?tbNo=%s\" target=\"_blank\">%s</a> ", adNo, adNo));
                                }
                                if (!Utils.isEmpty(opNo)) {
                                    if (msgOP.isEmpty()) {
                                        msgOP.append(Lang.as("委外制程自动生成报工单，单号："));
                                    }
                                    msgOP.append(String.format("<a href=\"TFrmBOMDayProduce.modify?tbNo=%s\" target=\"_blank\">%s</a> ", opNo, opNo));
                                }
                            }
                            String msg;
                            // If both kinds exist they are joined with "；". If only one exists it
                            // is used alone. If rows carried neither number, msg ends up empty and
                            // only the success text shows. For example, rows giving ADNo_ A1 and
                            // A2 and no OPNo_ produce the AD heading followed by two links.
                            if (!msgAD.isEmpty() && !msgOP.isEmpty()) {
                                msg = msgAD + "；" + msgOP;
                            } else if (msgAD.isEmpty()) {
                                msg = msgOP.toString();
                            } else {
                                msg = msgAD.toString();
                            }
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！%s"), submit.getName(), msg));
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        }

                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }
            }

            // 重新下载資料，判读状态
            LocalService svr3 = new LocalService(owner, serviceDownload);
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            dataOut = svr3.dataOut();     // 重新让 dataOut 指向新的数据
            // prevHead still holds the values initHeadFields wrote. After setRecord swaps in the
            // downloaded head, the three hidden currency fields are copied into it so they are not
            // lost.
            DataRow prevHead = search.current();
            search.setRecord(dataOut.head());
            for (String field : new String[] { "DefCurrency_", "Point1_", "Point2_" }) {
                if (prevHead.hasValue(field))
                    dataOut.head().setValue(field, prevHead.getValue(field));
            }
            // From here on every status decision uses this reloaded value rather than the one from
            // the first download.
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/pur/TFrmTranAA_modify-2.js");
            // Passes option values and the status into the page scripts; page_main receives the
            // status and initTran receives the user's auto-save interval.
            jspPage.addScriptCode(html -> {
                boolean supply = SupplyQuotationGrade.isOn(owner);
                html.println("Application.SupplyQuotationGrade=%s;", supply);
                html.println("Application.oriUPPoint=%s;", TbUtils.getTBOriUPPoint(owner, TBType.AA));
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(owner));
            });

            // Hidden dialog opened by the createBA link that setOperaInfo offers for effective
            // documents. It lets the user pick a requisition department, plus a receive/dispatch
            // category when the customer plugin checked here is enabled.
            jspPage.appendContent(html -> {
                html.println("<div id='createBA' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("<input type='hidden' id='newDeptCode' name='newDeptCode'/>");
                html.println("%s：<input id='newDeptName' name='newDeptName'", Lang.as("领料部门"));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("请点击选择领料部门"));
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('newDeptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                // The trailing '1' passed to the category dialog differs from the '0' used by the
                // header field in initHeadFields.
                if (PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)) {
                    html.println("<div>");
                    html.println("<input type='hidden' id='newRDCode' name='newRDCode'/>");
                    html.println("%s：<input id='newRDName' name='newRDName'", Lang.as("收发类别"));
                    html.println("readonly='readonly' placeholder='%s' />", Lang.as("请点击选择收发类别"));
                    html.println("<span>");
                    html.println("<a href=\"javascript:showReceiveDispatchDialog('newRDCode,newRDName','1')\">");
                    html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                    html.println("</a>");
                    html.println("</span>");
                    html.println("</div>");
                }

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitBA()'>%s</button>", Lang.as("确认"));
                html.println("</div>");

                html.println("</div>");
            });

            // Hidden sign-off remark dialog whose confirm button submits to TFrmTranAA.check;
            // checkMsg is left for script to fill.
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s：<input id='checkRemark' name='checkRemark'", Lang.as("签核备注"));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"TFrmTranAA.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 尝试执行工作流跳转
            UICustomPage workflowPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (workflowPage != null) {
                return workflowPage;
            }

            UIHeader header = jspPage.getHeader();
            // Drafts keep save, effective and void, and lose revoke. Any other status gets the
            // view title and keeps only revoke. Voided documents (-1) lose revoke too and have no
            // status button.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改委外入库单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看委外入库单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 是否启用多单位报价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(owner);

            //附件列表
            MyOss myOss = new MyOss(owner);
            // The attachment list decides the layout: with files, the body form is wrapped in a
            // group box; without them, it sits directly in the content.
            DataSet partFile = myOss.getFileLinkList(tbNo, true);
            UIForm acform;
            if (!partFile.eof()) {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("tbList");
                acform = new UIForm(box);
            } else
                acform = new UIForm(jspPage.getContent());
            // The body form posts to the line-delete action. The four hidden flow fields are
            // placeholders that the workflow buttons added in setBottomInfo can fill.
            acform.setId("deleteBody");
            acform.setAction("TFrmTranAA.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            // 从表报表区域显示
            setDataGrid(acform, showInUP, dataOut, status, multiQuote);

            // 附件列表
            TBFileShowUtils tbFileShowUtils = new TBFileShowUtils(owner, jspPage, TFrmTranAA.class.getSimpleName());
            tbFileShowUtils.setEnableSecurity(true);
            tbFileShowUtils.fileShow(owner.getClient().isPhone(), partFile);

            // 底部功能按钮区
            setBottomInfo(acform, status, supCode, tbNo);

            // 操作功能区
            UIToolbar toolbar = jspPage.getToolBar();
            PageHelp.get(toolbar, "TFrmTranAA.modify");

            // 数据合计区
            if (dataOut.size() > 0) {
                setDataInfo(toolbar, dataOut, showInUP, multiQuote);
            }

            // The result only decides whether setOperaInfo adds the in-warehouse application link
            // for this header warehouse.
            boolean isCwCodeRepair = DitengCommon.checkCwCodeRepair(owner, dataOut.head().getString("WHCode_"));
            setOperaInfo(status, toolbar, tbNo, dataOut, isCwCodeRepair);

            // 打印导出菜单区
            if (dataOut.size() > 0 && !owner.getClient().isPhone()) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption(Lang.as("打印导出"));
                initPrintReport(section2, dataOut.head(), tbNo, new ExportFile(svr.service(), svr.getExportKey()));
            }
            // Must run after rendering so the cart entry and buffer match the reloaded status and
            // line count.
            updateBuffer(buff, dataOut);

            // 消息提示
            String msg = jspPage.getValue(buff, "msg");
            // A message parked in the buffer, such as the sign-off notice before a redirect, is
            // shown once and then cleared so it does not repeat.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Footer actions: drafts get add and, depending on client type, scan (phone only) or rapid
     * input (non-phone only), except for the two user codes listed. Documents in sign-off get
     * workflow buttons bound to the request's flowIt parameter.
     */
    private void setBottomInfo(UIForm acform, int status, String supCode, String tbNo) {
        UIFooter footer = jspPage.getFooter();
        if (status == 0 && !"17100522".equals(owner.getUserCode()) && !"20100611".equals(owner.getUserCode())) {
            footer.addButton(Lang.as("增加"), "TFrmTranAA.selectProduct");
            AppClient client = owner.getClient();
            if (client.isPhone()) {
                footer.addButton(Lang.as("扫描"), "TWebScanBarcode");
            }
            if (!owner.getClient().isPhone()) {
                footer.addButton(String.format("<font color='#8C0044'>%s</font>", Lang.as("快录")),
                        String.format("javascript:showRapidInput('%s', 'AA')", supCode));
            }
        }

        // 工作流功能区
        String flowIt = owner.getRequest().getParameter("flowIt");
        // Workflow buttons need the body form as well as the footer because acform holds the
        // hidden isAgree, flowRemark, flowIt and flowTBNo fields.
        if (status == 2) {
            WorkflowConfig.addWorkflowButton(owner, tbNo, flowIt, footer, acform, "TFrmTranAA.check");
        }
    }

    /**
     * Builds the line grid over the reloaded data set. Most editors are read-only unless status is
     * 0, and price editors also require upReadWrite. Phones get stacked two-column rows; other
     * clients get columns whose optional set is loaded by GridColumnsManager.
     */
    private void setDataGrid(UIForm acform, UserPriceControlEnum showInUP, DataSet dataOut, int status, boolean multiQuote) {
        // 从表报表区域显示
        DataGrid grid = new DataGrid(acform);
        grid.setDataSet(dataOut);
        grid.setId("grid");
        // A page size of 10000 keeps all lines of a normal document on one page, so script edits
        // and totals see every row.
        grid.getPages().setPageSize(10000);
        AbstractField col0 = new StringField(grid, Lang.as("序"), "It_", 2).setReadonly(true);
        col0.setShortName("");
        AbstractField col14 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
        DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col1.setShortName("");
        StringField col13 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        StringField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
        col2.setOnclick("selectCWCode(this)");
        // The warehouse editor also carries PartCode_ so selectCWCode knows which part the row is
        // for.
        col2.getEditor().getDataField().add("PartCode_");
        col2.setReadonly(status != 0);
        StringField col18 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 6);
        col18.setReadonly(status != 0);
        DoubleField col10 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
        boolean showNum1 = EnablePackageNumInput.isOn(owner);
        DoubleField col3 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
        col3.getEditor().setOnUpdate("onGridEdit()");
        // The piece count is editable only on drafts with the package-number input option on;
        // otherwise it stays display-only.
        col3.setReadonly(status != 0 || !showNum1);
        DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
        col4.getEditor().setOnUpdate("onGridEdit()");
        col4.setReadonly(status != 0);

        EnableABQualityManage enableABQualityManage = Application.getBean(EnableABQualityManage.class);
        String value = enableABQualityManage.getValue(owner);
        // The option value is a comma-separated list of quality grades; an empty value means
        // quality management is off, which hides the QC return and quality columns.
        boolean isQualityManage = !"".equals(value);

        if (isQualityManage) {
            DoubleField col11 = new DoubleField(grid, Lang.as("验退数量"), "QCRetNum_", 4);
            col11.setReadonly(status == 0 ? false : true);
        }

        DoubleField col24 = new DoubleField(grid, Lang.as("不合格数量"), "InvalidNum_", 4);
        col24.setReadonly(status == 0 ? false : true);
        DoubleField col5 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
        DoubleField col7 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
        col7.getEditor().setOnUpdate("onGridEdit()");
        // Discount and unit price share the same rule as the other price editors: editable only on
        // drafts when the user has upReadWrite.
        col7.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);
        col7.setFormat("0.##");
        DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
        col6.getEditor().setOnUpdate("onGridEdit()");
        col6.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);
        DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
        // Amount becomes editable only for the corp number listed or when the customer plugin is
        // enabled; for others it keeps display-only behaviour.
        if ("224005".equals(owner.getCorpNo()) || PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)) {
            col8.getEditor().setOnUpdate("onGridEdit()");
            col8.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);
        }

        StringField col20 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
        col20.setAlign("center");
        DoubleField col21 = new DoubleField(grid, Lang.as("包装单价"), "BoxOriUP_", 5);
        col21.getEditor().setOnUpdate("onGridEdit()");
        col21.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);
        DoubleField col22 = new DoubleField(grid, Lang.as("包装金额"), "BoxOriAmount_", 5);
        // Width 0 hides the three packaging columns when multi-unit quoting is off; they still
        // exist in the grid.
        if (!multiQuote) {
            col20.setWidth(0);
            col21.setWidth(0);
            col22.setWidth(0);
        }

        BooleanField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
        col9.getEditor().setOnUpdate("onGridEdit()");
        col9.setReadonly(status != 0);
        StringField col30 = new StringField(grid, Lang.as("生产日期"), "ProductionDate_", 5);
        col30.setReadonly(status != 0);

        // Hidden prices zero the widths of standard price, discount, unit price, amount and both
        // packaging price columns.
        if (showInUP == UserPriceControlEnum.upHide) {
            col5.setWidth(0);
            col6.setWidth(0);
            col7.setWidth(0);
            col8.setWidth(0);
            col21.setWidth(0);
            col22.setWidth(0);
        }

        if (isQualityManage) {
            StringField col17 = new StringField(grid, Lang.as("品质状况"), "Quality_", 5);
            col17.setOnclick(String.format("selectQualities('%s', this)", value));

            col17.setReadonly(status != 0);
            col17.createText((record, html) -> {
                String quality = record.getString("Quality_");
                if ("".equals(quality)) {
                    // An empty Quality_ shows the first configured grade as the default. For
                    // example, with an option value of "A,B", a blank cell prints "A".
                    String[] arr = value.split(",");
                    html.print(arr[0]);
                } else {
                    html.print(quality);
                }
            });
        }

        StringField col15 = new StringField(grid, Lang.as("采购单号"), "PurNo_", 6);
        StringField col16 = new StringField(grid, Lang.as("单序"), "PurIt_", 3);
        StringField col19 = new StringField(grid, Lang.as("订单管理编号"), "BManageNo", 4);
        OperaField opera2 = new OperaField(grid);
        opera2.setField("opera2").setValue(Lang.as("备注"));
        opera2.setName(Lang.as("备注")).setShortName("");
        opera2.createUrl((dataField, url) -> {
            // recNo addresses this row's second line (id tr{recNo}_1), so the remark link toggles
            // that row's remark line.
            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataField.dataSet().recNo()));
        });

        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "_blank");
        StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
        col12.setReadonly(status != 0);
        // The remark cell spans every master-line field plus one, so it runs across the full row
        // under the blank first cell.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);

        // 查看
        OperaField opera = null;
        // The view link is withheld from the two user codes listed; opera then stays null.
        if (!"17100522".equals(owner.getUserCode()) && !"20100611".equals(owner.getUserCode())) {
            opera = new OperaField(grid);
            opera.setName(Lang.as("查看")).setField("opera");
            opera.setShortName("");
            opera.createUrl((dataField, url) -> {
                url.setSite("TFrmTranAA.modifyBody");
                url.putParam("tbNo", dataField.getString("TBNo_"));
                url.putParam("it", dataField.getString("It_"));
            });
        }

        //删除
        OperaField fdDelete = null;
        OperaField copy = null;
        // Copy and delete exist only for drafts and not for the listed user codes; delete goes
        // through the deleteAlter script with the line number.
        if (status == 0 && !"17100522".equals(owner.getUserCode()) && !"20100611".equals(owner.getUserCode())) {
            //复制
            copy = new OperaField(grid);
            copy.setField("copy").setValue(Lang.as("复制")).createUrl((dataField, url) -> {
                url.setSite("TFrmTranAA.copy").putParam("it", dataField.getString("It_"));
            });
            //删除
            fdDelete = new OperaField(grid);
            fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
            fdDelete.setShortName("");
            fdDelete.createUrl((dataField, url) -> {
                url.setSite(String.format("javascript:deleteAlter('TFrmTranAA.deleteBody',%s)", dataField.getInt("It_")));
            });
        }

        // 多仓别
        boolean cwctrl = EnableTranDetailCW.isOn(owner);
        // Per-line warehouse is shown only when the detail warehouse option is on; otherwise the
        // header WHCode_ applies.
        if (!cwctrl)
            col2.setWidth(0);
        // 一物一码
        boolean isPartSecurityMenu = CusMenus.isOrderMenu(owner, "FrmPartSecurity");
        OperaField fdScan = null;
        // The scan column appears only when the FrmPartSecurity menu is ordered; status is passed
        // so the script knows whether the document may still change.
        if (isPartSecurityMenu) {
            fdScan = new OperaField(grid);
            fdScan.setValue(Lang.as("扫描")).setField("fdScan");
            fdScan.setShortName("");
            fdScan.createUrl((ds, url) -> {
                url.setSite("javascript:scanSecurityCode('TFrmTranAA.securityCode','%s','%s','%s','','%s','')",
                        ds.getString("TBNo_"), ds.getString("It_"), status, ds.getString("PartCode_"));
            });
        }


        //生成多行的主要区域
        if (owner.getClient().isPhone()) {
            // Phone header line: drafts also get delete and scan, which are null when the
            // conditions above did not create them.
            if (status == 0) {
                grid.addLine().addItem(col0, col1, opera, fdDelete, fdScan);
            } else {
                grid.addLine().addItem(col0, col1, opera);
            }

            // On phones the quantity is a plain input whose data-num_ attribute holds a JSON
            // snapshot of the row, so onGridEdit_phone can recalculate without a server call.
            col4.createText((ds, html) -> {
                String input = "<input type='text' role='Num_' value='%s' data-num_='%s'  style='width: 5em' " +
                        "onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                //将json赋值给input框供js调用
                Map<String, String> map = new HashMap<>();
                map.put("It_", ds.getString("It_"));
                map.put("PartCode_", ds.getString("PartCode_"));
                map.put("Unit_", ds.getString("Unit_"));
                map.put("CWCode_", ds.getString("CWCode_"));
                map.put("DefaultCW_", ds.getString("DefaultCW_"));
                map.put("Rate1_", ds.getString("Rate1_"));
                map.put("Num1_", ds.getString("Num1_"));
                map.put("Num_", ds.getString("Num_"));
                map.put("QCRetNum_", ds.getString("QCRetNum_"));
                map.put("GoodUP_", ds.getString("GoodUP_"));
                map.put("OriUP_", ds.getString("OriUP_"));
                map.put("Discount_", ds.getString("Discount_"));
                map.put("OriAmount_", ds.getString("OriAmount_"));
                map.put("IsFree_", ds.getString("IsFree_"));
                map.put("Quality_", ds.getString("Quality_"));
                map.put("PurNo_", ds.getString("PurNo_"));
                map.put("PurIt_", ds.getString("PurIt_"));
                map.put("Remark_", ds.getString("Remark_"));
                map.put("BoxOriUP_", ds.getString("BoxOriUP_"));
                map.put("InvalidNum_", ds.getString("InvalidNum_"));
                html.println(input, ds.getString("Num_"), JsonTool.toJson(map));
            });
            grid.addLine().addItem(col4, col24).setTable(true);
            grid.addLine().addItem(col10, col13).setTable(true);
            col3.createText((ds, html) -> {
                html.println("<span role='Num1_'>%s</span>", ds.getString("Num1_"));
            });
            // Price rows appear on phones only when prices are not hidden; the amount is wrapped
            // in a span with role OriAmount_ so script can update it.
            if (showInUP != UserPriceControlEnum.upHide) {
                col8.createText((ds, html) -> {
                    html.println("<span role='OriAmount_'>%s</span>", ds.getString("OriAmount_"));
                });
                grid.addLine().addItem(col8, col5).setTable(true);
                grid.addLine().addItem(col7, col6).setTable(true);
            }
            grid.addLine().addItem(col9, col2).setTable(true);
            // Packaging rows are added on phones only when multi-unit quoting is on.
            if (multiQuote) {
                col22.createText((ds, html) -> {
                    html.println("<span role='BoxOriAmount_'>%s</span>", ds.getString("BoxOriAmount_"));
                });
                grid.addLine().addItem(col3, col20).setTable(true);
                grid.addLine().addItem(col21, col22).setTable(true);
            }
            grid.addLine().addItem(copy).setTable(true);
        } else {
            // These are the optional columns the user may show or hide; copy may be null here for
            // non-draft documents.
            List<AbstractField> items = new ArrayList<>();
            items.add(col2);
            items.add(col14);
            items.add(col15);
            items.add(col16);
            items.add(col30);
            items.add(copy);
            items.add(col19);
            // The DefaultCW_ column is offered only when the corp does not show the part's default
            // warehouse.
            if (!CorpConfig.showPartDefaultCW(owner))
                items.add(col18);
            // A record's second line, holding its remark, is rendered only when Remark_ is
            // non-empty.
            grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

            GridColumnsManager gcm = new GridColumnsManager(owner, grid);
            // The saved column layout is stored under the page key; the third argument reflects
            // whether the document is a draft.
            gcm.loadFromMongo("TFrmTranAA.modify", items, status == 0);
        }
    }

    // 初始化操作区域：有权限的
    private void setOperaInfo(int status, UIToolbar toolbar, String tbNo, DataSet dataOut, Boolean isCwCodeRepair) {
        // section1 holds imports, attachments, finance and sign-off links. section2 holds
        // follow-up actions and always starts with the next-document link seeded with this
        // supplier.
        UISheetUrl section1 = new UISheetUrl(toolbar);
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("开下一张单")).setSite("TFrmTranAA.appendHead")
                .putParam("code", dataOut.head().getString("SupCode_"));

        if (status == 0) {
            UrlRecord url;
            section1.setCaption(Lang.as("导入商品"));
            // Regular users import from purchase or outsourced purchase orders; the two listed
            // user codes get barcode scanning instead.
            if (!"17100522".equals(owner.getUserCode()) && !"20100611".equals(owner.getUserCode())) {
                url = section1.addUrl();
                url.setName(Lang.as("采购订单")).setSite("TFrmTranAA.selectDA");
                url = section1.addUrl();
                url.setName(Lang.as("委外采购订单")).setSite("TFrmTranAA.selectDB");
            } else {
                url = section1.addUrl();
                url.setName(Lang.as("条码扫描")).setSite("TFrmTranAA.scanBarcode");
            }

            url = section2.addUrl();
            url.setName(Lang.as("临时优惠")).setSite("javascript:callForm('TFrmTranAA.tempPreferential');");
            url = section2.addUrl();
            url.setName(Lang.as("查询售价")).setSite("TFrmTranAA.searchABOutUP?tbNo=" + tbNo);

            url = section2.addUrl();
            url.setName(Lang.as("更新商品单价")).setSite("TFrmTranAA.updateOriUP");

            if (!owner.getClient().isPhone()) {
                url = section2.addUrl();
                url.setName(Lang.as("表格自定义")).setSite("TFrmTranAA.setCustomGrid");
            }

            url = section1.addUrl();
            url.setSite("TFrmTranAA.submission").setName(Lang.as("送检")).putParam("tbNo", tbNo);
        }
        // Attachments can be opened for every status except void; the status is passed so the
        // upload page can decide whether to allow changes.
        if (status != -1) {
            section1.addUrl(NumBadgeItem.get(jspPage, Lang.as("夹带附档"), "TFrmTranAA.uploadFile", tbNo))
                    .putParam("status", String.valueOf(status));
        }

        // 批号管理
        if (CusMenus.isOrderMenu(owner, "FrmPartLotNo")) {
            UrlRecord url = section2.addUrl();
            // With the customer plugin the link is relabelled and the title parameter is left out.
            url.setName(PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)
                    ? Lang.as("分箱数据维护") : Lang.as("批号管理"));
            url.setSite("TFrmTranAA.prodayDetail");
            url.putParam("tbNo", tbNo);
            url.putParam("status", String.valueOf(status));

            if (!PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)) {
                url.putParam("title", Lang.as("批号管理"));
            }
        }

        // The "acc.data.input" execute permission gates the finance voucher links below.
        PassportRecord ps = new PassportRecord(owner, "acc.data.input");
        if (status == 1) {
            // 判断委外发料选择【是】：委外发料管控，生成领料单
            if (dataOut.head().getBoolean("Depute_")) {
                String baNo = dataOut.head().getString("BANo_");

                if (Utils.isEmpty(baNo)) {
                    section2.addUrl().setName(Lang.as("生成领料单")).setSite("javascript: createBA()");
                } else {
                    UrlRecord url = section2.addUrl();
                    url.setName(String.format(Lang.as("领料单号:%s"), baNo));
                    url.setSite("TFrmTranBA.modify");
                    url.putParam("tbNo", baNo);
                }
            }
            // 执行财务凭证处理
            if (ps.isExecute()) {
                // Without ToAccNo_ the link lists source records for the document date, used as
                // both start and end. Otherwise it opens the voucher as ToAccNo_ plus "-1"; for
                // example, V001 opens V001-1.
                if (Utils.isEmpty(dataOut.head().getString("ToAccNo_"))) {
                    FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                    UrlRecord url = FinanceTools2.FrmSourceRecordsUrl(TBType.AA.name(), tbNo, tbDate, tbDate);
                    section1.addUrl(url);
                } else {
                    UrlRecord url = section1.addUrl();
                    url.setName(Lang.as("查看会计凭证"));
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", String.format("%s-1", dataOut.head().getString("ToAccNo_")));
                    url.setTarget("TFrmAccBook.modify");
                }
            }
        }

        // 入库维修申请单
        if (isCwCodeRepair) {
            UrlRecord url = section1.addUrl();
            url.setName(Lang.as("入库申请单"));
            url.setSite("TFrmTranAA.searchIW");
            url.putParam("tbNo", tbNo);
        }

        if (status == 2) {
            section1.addUrl().setName(Lang.as("查看签核记录"))
                    .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }

        // Every enabled plugin may append entries to section2 and receives the reloaded data set.
        PluginFactory.getPlugins(owner, Plugin_TFrmTranAA_modify_document.class)
                .forEach(item -> item.modify_attachMenu(section2, dataOut));
    }

    /**
     * Declares the header fields. Money fields appear only when prices are not hidden, and
     * currency fields only when the FrmCurrencyRate menu is ordered. It also writes DefCurrency_,
     * Point1_ and Point2_ into the current record, which execute carries over after setRecord.
     */
    private void initHeadFields(UIFormHorizontal search, UserPriceControlEnum showInUP, DataSet dataOut) throws WorkingException, DataValidateException {
        new StringField(search, Lang.as("单别"), "TB_").setHidden(true);
        new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
        new StringField(search, Lang.as("委外入库单号"), "TBNo_").setReadonly(true);
        new DateField(search, Lang.as("单据日期"), "TBDate_").setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog());
        new CodeNameField(search, Lang.as("收款供应商"), "SupCode_").setNameField("SupName_").setReadonly(true);
        new CodeNameField(search, Lang.as("发货单位"), "RecCode_").setNameField("RecName_").setReadonly(true).setDialog(DialogConfig.showSupDialog());
        new StringField(search, Lang.as("存储仓别"), "WHCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
        if (showInUP != UserPriceControlEnum.upHide) {
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
            if (EnableMultiUnitQuotePrice.isOn(owner)) {
                new DoubleField(search, Lang.as("包装金额"), "BoxAmount_").setReadonly(true);
            }
            if (CusMenus.isOrderMenu(owner, "FrmCurrencyRate")) {
                new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                new StringField(search, Lang.as("母币"), "DefCurrency_").setHidden(true);
                search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(owner));
                new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                // Decimal places of the document currency; 0 when no currency record matches
                // Currency_.
                int point1 = EntityQuery.findOne(owner, CurrencyHeadEntity.class,
                                dataOut.head().getString("Currency_"))
                        .map(CurrencyHeadEntity::getPoint_).orElse(0);
                search.current().setValue("Point1_", point1);
                new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                // Decimal places of the default currency, looked up the same way and also 0 when
                // missing.
                int point2 = EntityQuery.findOne(owner, CurrencyHeadEntity.class,
                                currencyRate.getDefaultCurrency(owner))
                        .map(CurrencyHeadEntity::getPoint_).orElse(0);
                search.current().setValue("Point2_", point2);
            }
            new DoubleField(search, Lang.as("税金"), "Tax_");
            // Editing the tax rate triggers onThEdit on the client.
            new DoubleField(search, Lang.as("税率"), "TaxRate_").setOninput("onThEdit(this)");
        } else {
            // With prices hidden the currency, default currency and tax rate remain as hidden
            // fields, so the page still carries their values.
            new StringField(search, Lang.as("币别"), "Currency_").setHidden(true);
            new StringField(search, Lang.as("母币"), "DefCurrency_").setHidden(true);
            new DoubleField(search, Lang.as("税率"), "TaxRate_").setHidden(true);
            search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(owner));
        }
        new DoubleField(search, Lang.as("现付"), "CashAmount_").setReadonly(true);
        new StringField(search, Lang.as("物流公司"), "Logistics_").setDialog("showLogisticsDialog");
        new StringField(search, Lang.as("备注"), "Remark_");
        new StringField(search, Lang.as("对账单号"), "BillNo_").setReadonly(true);

        if (PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)) {
            // The receiving category field exists only with the customer plugin, and its dialog is
            // opened with "0".
            CodeNameField rdCodeField = new CodeNameField(search, Lang.as("入库类别"), "RDCode_");
            rdCodeField.setNameField("RDName_");
            rdCodeField.setDialog("showReceiveDispatchDialog", new String[]{"0"});
        }

        // 其他
        new ExpendField(search, Lang.as("其他内容"), "other");
        new StringField(search.getExpender(), Lang.as("运单号码"), "FastMail_");
        new StringField(search.getExpender(), Lang.as("管理编号"), "ManageNo_");
        new StringField(search.getExpender(), Lang.as("送货单号"), "SupBCNo_").setReadonly(true);
        new UserField(search.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
        new UserField(search.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
    }

    /**
     * Totals panel: the quantity total is summed from the lines, while the amount total and cash
     * payment are taken from header fields. Only drafts get the checkout action.
     */
    private void setDataInfo(UIComponent toolbar, DataSet dataOut, UserPriceControlEnum showInUP, boolean multiQuote) {
        // 数据合计区
        UISheetLine section = new UISheetLine(toolbar);
        section.setCaption(Lang.as("数据合计"));
        if (dataOut.head().getInt("Status_") == 0) {
            section.getOperaUrl().setName(Lang.as("结账")).setUrl("TFrmTranAA.accounts").setId("accounts");
        }

        // 汇总并显示
        SumRecord sum = new SumRecord(dataOut);
        // SumRecord totals the named fields across every line of dataOut; getDouble then returns
        // the total for one field.
        sum.addField("Num_", "BoxOriAmount_");
        sum.run();
        new StrongItem(section).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
        if (showInUP != UserPriceControlEnum.upHide) {
            // The amount shown is the header TOriAmount_ rather than a line sum, and it is omitted
            // when prices are hidden.
            new StrongItem(section).setName(Lang.as("金额汇总")).setValue(dataOut.head().getDouble("TOriAmount_")).setId("totalAmount");
        }

        // 计算现金付款
        new StrongItem(section).setName(Lang.as("现金付款")).setValue(dataOut.head().getDouble("CashAmount_"));
    }

    /**
     * Print links: part and outer-box barcodes and the document print are always added, and the
     * outer-box code print for one listed corp number. Plugin reports are added only for effective
     * documents, and the stock-in notice only when its option is on. Every sendPrint link carries
     * the export service and key from the first download.
     */
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        // Status is kept as text because it is passed straight through as a URL parameter and
        // compared with "1" below.
        String status = head.getString("Status_");
        UrlRecord url = section.addUrl();
        url.setName(Lang.as("打印商品及外箱条码"));
        url.setSite("TFrmTranAA.printPartBarCode");
        url.putParam("tbNo", tbNo);

        url = section.addUrl();
        url.setName(Lang.as("打印委外入库单"));
        url.setSite("TFrmTranAA.sendPrint");
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());
        url.putParam("tbNo", tbNo);
        url.putParam("status", status);
        url.putParam("class", "TExportTranAA");
        url.putParam("printClassName", "TRptTranAA");
        url.putParam("type", "TranAA");

        if ("212025".equals(owner.getCorpNo())) {
            url = section.addUrl();
            url.setName(Lang.as("打印外箱箱码"));
            url.setSite("TFrmTranAA.sendPrint");
            url.putParam("service", export.getService());
            url.putParam("key", export.getKey());
            url.putParam("tbNo", tbNo);
            url.putParam("status", status);
            url.putParam("class", "TExportTranAB");
            url.putParam("printClassName", "TRptTranAB");
            url.putParam("type", "TranAB");
            url.putParam("printLabel", "OutBox");
        }

        // 单据生效后
        if ("1".equals(status)) {
            // Only one plugin is asked here, the one getPlugin returns, unlike the menu hook,
            // which goes to every plugin.
            Optional<Plugin_TFrmTranAA_modify_document> plugin = PluginFactory.getPlugin(owner, Plugin_TFrmTranAA_modify_document.class);
            if (plugin.isPresent()) {
                plugin.get().modify_addPrintReport(section, tbNo);
            }
        }

        // 适用于启用进仓通知单管理的客户
        boolean enableStockCWReport = EnableStockCWReport.isOn(owner);
        if (enableStockCWReport) {
            url = section.addUrl();
            url.setName(Lang.as("打印进仓通知单"));
            url.setSite("TFrmTranAA.sendPrint");
            url.putParam("service", export.getService());
            url.putParam("key", export.getKey());
            url.putParam("tbNo", tbNo);
            url.putParam("status", status);
            url.putParam("class", "TExportTranAB");
            url.putParam("printClassName", "TRptStockCWIn");
            url.putParam("type", "StockCWIn");
        }
    }

    /**
     * Keeps the cart entry for this document in step with its status: drafts record the line
     * count, and other statuses remove the entry. It also stores the supplier and warehouse in the
     * buffer for later requests that read it.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");

        ShoppingImpl shop = Application.getBean(owner, ShoppingImpl.class);
        if (status == 0) {
            // The count passed is the number of lines in the reloaded data set.
            shop.write(TBType.AA, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.AA, tbNo);
        }

        buff.setValue("supCode", head.getString("SupCode_"));
        buff.setValue("cwCode", head.getString("WHCode_"));
    }

    public UICustomPage getJspPage() {
        return jspPage;
    }

    /**
     * Must be set before execute, which writes into this page and usually returns it.
     */
    public void setJspPage(UICustomPage jspPage) {
        this.jspPage = jspPage;
    }

    public AbstractForm getOwner() {
        return owner;
    }

    /**
     * Must be set before execute; a null owner fails on the first buffer creation.
     */
    public void setOwner(AbstractForm owner) {
        this.owner = owner;
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    /**
     * Must be set before execute; an invalid id makes the first download fail and only a message
     * is shown.
     */
    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public String getServiceModify() {
        return serviceModify;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public String getServiceUpdateStatus() {
        return serviceUpdateStatus;
    }

    /**
     * Used only when a status button other than revoke-from-sign-off is submitted.
     */
    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    public CurrencyRate getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(CurrencyRate currencyRate) {
        this.currencyRate = currencyRate;
    }

    /**
     * Extension point for this page. modify_addPrintReport is called only for effective documents,
     * and only on the plugin getPlugin returns. modify_attachMenu is called on every render for
     * each enabled plugin, after the built-in menu entries.
     */
    public interface Plugin_TFrmTranAA_modify_document extends Plugin {
        void modify_addPrintReport(UISheetUrl section, String tbNo);

        void modify_attachMenu(UISheetUrl section, DataSet dataOut);
    }
}
