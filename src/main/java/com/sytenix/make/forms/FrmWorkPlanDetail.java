/*
 * Serves the workshop dispatch-order pages: a searchable list of dispatched work orders, a list of
 * order lines still waiting to be dispatched, and the actions those pages post back to. The
 * actions save remarks and prices, change the online date or department, split an order, print,
 * export, import and list serial numbers. Each action reads request parameters, calls a local
 * service through ServiceSign or a Spring bean, and then either renders a page or redirects.
 * Actions pass feedback to the next page by writing a "msg" value into a per-user MemoryBuffer
 * keyed by the target page name; the page that renders reads that message, shows it once and
 * clears it. Optional plugins found through PluginFactory add search fields, links and columns, or
 * replace the printing steps.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.make.queue.QueueMakePlanImportWK2;
import com.sytenix.make.queue.data.MakePlanImportWKData2;
import com.sytenix.make.reports.TranWPReport;
import com.sytenix.make.reports.TranWPReport_SN_QRCode;
import com.sytenix.make.services.SvrWorkSerial;
import com.sytenix.qc.service.SvrWorkStepProgress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.BAOrderPicking;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;

/**
 * 已派出明细
 */
@Webform(module = "TMake", name = "生产派工单", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmWorkPlanDetail extends CustomForm {

    /**
     * Injected user cache. This class never reads it directly; it is only handed to each
     * execute-plugin when that plugin adds its own search fields.
     */
    @Autowired
    private UserList userList;
    /**
     * Queue container that searchAllNotWork asks whether a dispatch-generation message group for
     * the current user is still running. It uses the same project name that appendAllNotWork gives
     * its MessageGroup.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;

    /**
     * Builds the main dispatched-order page: toolbar links, hidden dialogs, a search form, and a
     * result list. The list is a card chunk on phones and an editable grid on desktops, with a
     * dispatch-quantity total. The query runs only on an explicit search, on paging, or when an
     * order number arrives in the request. On the first plain visit the list is empty and the
     * total is zero.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产派工单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("各车间查询派工给该车间的单据明细"));

        // Permission record for the standard-cost option. Its isFinish result decides further down
        // whether the outsourcing unit price column in the desktop grid can be edited.
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");

        // When the order-picking option is on, the "generate picking list" footer button is left
        // out. The selection checkboxes are also replaced: the desktop grid gets no select column,
        // and phone cards show a plain index.
        boolean isBAop = BAOrderPicking.isOn(this);

        UIFooter footer = jspPage.getFooter();
        // The check-all box targets inputs named "items", which is the name the phone checkbox and
        // the desktop select column both give their checkboxes.
        footer.setCheckAllTargetId("items");
        if (!getClient().isPhone()) {
            footer.addButton(Lang.as("保存"), "javascript:updateData('FrmWorkPlanDetail.save')");
            footer.addButton(Lang.as("打印"), "javascript:batchPrintWP()");
        }
        if (!isBAop) {
            // Submits form2 with the selected items to the BOM-by-process search of the work-plan
            // form. It passes redirectPage so that page can come back to this one afterwards.
            footer.addButton(
                    Lang.as("生成领料单"),
                    "javascript:submitFormCheck('form2','items','','TFrmWorkPlan.searchBOMByProcess?redirectPage=FrmWorkPlanDetail&num=')");
        }

        if (getClient().isPhone()) {
            footer.addButton(Lang.as("未派明细"),
                    String.format("FrmWorkPlanDetail.searchAllNotWork?redirectPage=%s", FrmWorkPlanDetail.class.getSimpleName()));
        } else {
            footer.addButton(Lang.as("变更部门"), "javascript:updateDept()");
            footer.addButton(Lang.as("变更日期"), "javascript:batchUpdateWKDate()");
        }

        // Plugins are looked up once and reused at several hook points: sheet links, search
        // blocks, the export link, extra grid columns and the online-date column. With no plugins
        // the list is empty and every forEach does nothing.
        List<Plugin_FrmWorkPlanDetail_execute> pluginList = PluginFactory.getPlugins(this, Plugin_FrmWorkPlanDetail_execute.class);

        UISheetUrl sectionUrl = new UISheetUrl(toolbar);
        // Calls the client batchPrint function with the sendPrint action and a report class name.
        // sendPrint later stores that class name, or its mapped form, in the print buffer.
        sectionUrl.addUrl().setName(Lang.as("批次打印"))
                .setSite("javascript:batchPrint('FrmWorkPlanDetail.sendPrint','TRptWorkPlan')");
        if (getClient().isPhone()) {
            sectionUrl.addUrl().setName(Lang.as("变更日期")).setSite("javascript:batchUpdateWKDate();");
            sectionUrl.addUrl().setName(Lang.as("变更部门")).setSite("javascript:updateDept();");
        } else {
            sectionUrl.addUrl().setName(Lang.as("未派工明细")).setSite("FrmWorkPlanDetail.searchAllNotWork").putParam("redirectPage", FrmWorkPlanDetail.class.getSimpleName());
        }
        pluginList.forEach(plugin -> plugin.execute_addSheetUrl(sectionUrl));
        // The batch variant uses a class name that sendPrint rewrites to the plain work-plan
        // report with the Batch flag set to true. The serial variant is passed through unchanged.
        sectionUrl.addUrl().setName(Lang.as("批次打印生产任务")).setSite("javascript:batchPrint('FrmWorkPlanDetail.sendPrint','TRptWorkPlanBatch')");
        sectionUrl.addUrl().setName(Lang.as("批次打印生产派工序列号")).setSite("javascript:batchPrint('FrmWorkPlanDetail.sendPrint','TRptWorkPlanSerial')");

        sectionUrl.addUrl().setSite("FrmWorkPlanDetail.setCustomGrid")
                .setName(Lang.as("表格自定义"));

        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
        // This buffer key is the one every redirecting action below writes its "msg" into. The
        // search form also keeps its criteria here through search.buffer, so they survive the
        // redirect back to this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("trCheck();");
                html.println("setTotal();");
            });

            // Hidden dialog for changing one order's online date. Its hidden action input names
            // updateWKDate. The workNo and newWKDate inputs are filled on the client through
            // showDateDialog and submitWKDate.
            jspPage.appendContent((html) -> {
                html.println("<div id='updateWKDate' style='display: none;'>");
                html.println("<div>");
                html.println("<br/>");
                html.println("<input type='hidden' id='workNo' name='workNo'/>");
                html.println("<input type='hidden' id='action' name='action' value='FrmWorkPlanDetail.updateWKDate'/>");
                html.println("%s<input id='newWKDate' name='newWKDate'", Lang.as("上线日期："));
                html.println("readonly='readonly' placeholder='%s' style=\"width:10rem;\"/>", Lang.as("点击选择获取上线日期"));
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('newWKDate')\">");
                html.println("<img src=\"%s\">", imageConfig.DATE_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='checkWKDateMsg'></p>");
                html.println("<button onclick='submitWKDate();'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // Hidden dialog for changing the dispatch department. showDepartmentDialog fills both
            // the code input and the name input. Its hidden actionDept input names the
            // updateWorkDept action.
            jspPage.appendContent((html) -> {
                html.println("<div id='updateDept' style='display: none;'>");
                html.println("<div>");
                html.println("<br/>");
                html.println("<input type='hidden' id='workDept' name='workDept'/>");
                html.println("<input type='hidden' id='actionDept' name='actionDept' value='FrmWorkPlanDetail.updateWorkDept'/>");
                html.println("%s<input id='workDeptName' name='workDeptName'", Lang.as("派工部门："));
                html.println("readonly='readonly' placeholder='%s' style=\"width:10rem;\"/>", Lang.as("点击选择获取派工部门"));
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('workDept,workDeptName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='checkDeptMsg'></p>");
                html.println("<button onclick='submitWorkDept();'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // Hidden dialog for splitting a dispatch order. splitWKNo on the client supplies the
            // order number, and the user types the quantity to split off. Its hidden input names
            // the splitWorkNo action.
            jspPage.appendContent((html) -> {
                html.println("<div id='splitWorkNo' style='display: none;'>");
                html.println("<div>");
                html.println("<br/>");
                html.println("<input type='hidden' id='actionSplitWork' name='actionSplitWork' value='FrmWorkPlanDetail.splitWorkNo'/>");
                html.println("<input type='hidden' id='splitWKNo' name='splitWKNo'/>");
                html.println("%s<input id='workNum' name='workNum'", Lang.as("拆分数量："));
                html.println("placeholder='%s' />", Lang.as("请出入拆分数量"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='checkSplitWorkNoMsg'></p>");
                html.println("<button onclick='submitSplitWorkNo();'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            DataRow dataRow = new DataRow();
            // Default document date range: six months back from today, moved to the first day of
            // that month, up to today. For any day in month M, the start becomes day one of month
            // M minus 6.
            dataRow.setValue("TBDate_From",
                    new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            // Defaults the picking-status filter to "0", which the status map below labels as not
            // yet picked.
            dataRow.setValue("ToBA_", "0");

            // The default process code comes from a per-user option. Its name is looked up as a
            // BomProcessEntity, and an empty name is stored when no entity matches the code.
            String procCode = BAOPDefaultProcCode.value(this);
            dataRow.setValue("ProcCode_", procCode);
            Optional<BomProcessEntity> procOptional = EntityQuery.findOne(header,
                    BomProcessEntity.class, procCode);
            dataRow.setValue("ProcName_",
                    procOptional.isPresent() ? procOptional.get().getName_() : "");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("FrmWorkPlanDetail");
            SsrFormStyleDefault style = search.defaultStyle();
            int display;
            // Phones hide the optional search fields by default and use a phone template. Desktops
            // use a selectable display and a separate template. The same display value is also
            // passed to the plugin search hooks.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style
                            .getString(Lang.as("商品查询"), "SearchText_").autofocus(true)));
            // Document date range is required and must match yyyy-MM-dd. Display 0 keeps it among
            // the always-shown blocks.
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .required(true).pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"))
                    .display(0);
            search.addBlock(style.getCodeName(Lang.as("订货客户"), "CusCode_", DialogConfig.showCusDialog()))
                    .display(display);
            search.addBlock(style.getDateRange(Lang.as("上线日期"), "WKDate_From", "WKDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(display);
            search.addBlock(style.getString(Lang.as("订单单号"), "TBNo_")).display(display);
            // 从请求中带入订单单号
            String ordNo = getRequest().getParameter("TBNo_");
            // An order number in the request pre-fills the search field and adds the
            // removeSearchAsync script. The same parameter is checked again below to force the
            // query to run.
            if (!Utils.isEmpty(ordNo)) {
                search.dataRow().setValue("TBNo_", ordNo);
                jspPage.addScriptCode(html -> html.print("removeSearchAsync();"));
            }
            search.addBlock(style.getString(Lang.as("派工单号"), "WKNo_"))
                    .display(ViewDisplay.默认隐藏.ordinal());
            search.addBlock(style.getCodeName(Lang.as("派工部门"), "DeptCode_", DialogConfig.showDepartmentDialog())).display(display);
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(style.getString(Lang.as("品名查询"), "Desc_")).display(display);
            search.addBlock(style.getString(Lang.as("规格查询"), "Spec_")).display(display);
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .readonly(true).dialog(DialogConfig.showProductClassDialog())).display(display);
            search.addBlock(style
                    .getCodeName(Lang.as("制程查询"), "ProcCode_", DialogConfig.showBOMProcessDialogDialog())
                    .field("ProcCode_,ProcName_")).display(display);
            search.addBlock(style.getString(Lang.as("领料状态"), "ToBA_")
                    .toMap("", Lang.as("所有领料状态")).toMap("0", Lang.as("未领料")).toMap("1", Lang.as("已领料"))
                    .toMap("2", Lang.as("不需领料"))).display(0);
            search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()))
                    .display(display);

            pluginList.forEach(plugin -> plugin.execute_addSearch(search, style, display, this, userList));

            // Saved form configuration is loaded first, then readAll takes values from the request
            // or the buffer. That order lets submitted criteria override the defaults set above.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // 拆分商品类别
            String[] partClass = search.dataRow().getString("partClass").split("->");
            // 是否查询状态
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // 查询结果
            DataSet data = new DataSet();
            DataRow headIn = new DataRow();
            String inputNo = getRequest().getParameter("TBNo_");
            // Only an explicit submit, a page change, or an incoming order number triggers the
            // service call. Otherwise data stays an empty DataSet, so the grid is empty and the
            // sums are zero.
            if (submit != null || pageno != null || Utils.isNotEmpty(inputNo)) {
                headIn.copyValues(search.dataRow());
                // For this one corporation code, two extra fixed filter values are sent with every
                // detail search.
                if ("194005".equals(getCorpNo())) {
                    headIn.setValue("MKFinish_", 0);
                    headIn.setValue("ToMK_", 1);
                }

                // The class path is split on "->" into up to three levels, for example "A->B->C"
                // becomes Class1_ A, Class2_ B and Class3_ C. An empty path still gives one empty
                // element, so Class1_ is then set to an empty string.
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                // Runs the work-detail search. On failure the service message is shown and the
                // method returns at once, so no list, totals or buffered message are rendered.
                ServiceSign svr = TradeServices.TAppTranOD.searchWorkDetail.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                data = svr.dataOut();
                // 导出Excel
                if (!getClient().isPhone()) {
                    // On desktops, after a successful search, an Excel export link is added. It
                    // carries this search's service id and export key as parameters, and plugins
                    // may add their own export links based on the same result.
                    UISheetExportUrl exportUrl = new UISheetExportUrl(toolbar);
                    exportUrl.addUrl().setName(Lang.as("导出到Excel"))
                            .setSite("FrmWorkPlanDetail.exportExcel")
                            .putParam("service", svr.id())
                            .putParam("exportKey", svr.getExportKey());
                    pluginList.forEach(plugin -> plugin.execute_addExportUrl(exportUrl, svr));
                }
            }
            // Copies the result into a local that is never reassigned. The lambdas below need such
            // an effectively final variable, while data itself was reassigned above.
            DataSet dataOut = data;

            // form2 holds hidden fields that the page scripts fill before submitting batch actions
            // such as printing, department change and picking generation. searchProcCode carries
            // the process code used by the current query.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.addHidden("printClassName", "");
            acForm.addHidden("cwCode", "");
            acForm.addHidden("procCode", "");
            acForm.addHidden("procName", "");
            acForm.addHidden("deptCode", "");
            acForm.addHidden("tbNos", "");
            acForm.addHidden("wkNo", "");
            acForm.addHidden("wkNum", "");
            acForm.addHidden("wkDate", "");
            acForm.addHidden("workDeptCode", "");
            acForm.addHidden("url", "FrmWorkPlanDetail");
            acForm.addHidden("searchProcCode", headIn.getString("ProcCode_"));
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                // 第一行
                VuiBlock310101 block2 = new VuiBlock310101(chunk);
                if (!isBAop) {
                    // The checkbox value packs three fields with backticks, for example
                    // "WK001`D01`OD123". updateWorkDept and batchUpdateWKDate keep only the part
                    // before the first backtick, the dispatch order number.
                    block2.slot0(chunkStyle.getCheckboxIt("items",
                            () -> String.format("%s`%s`%s", dataOut.getString("WKNo_"),
                                    dataOut.getString("DeptCode_"), dataOut.getString("ManageNo_"))));
                } else {
                    block2.slot0(chunkStyle.getIt());
                }

                block2.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                block2.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    // The split link passes the order number and its current dispatch quantity to
                    // the client splitWKNo function, which opens the split dialog.
                    url.setSite("javascript:splitWKNo(\"%s\",\"%s\")", dataOut.getString("WKNo_"),
                            dataOut.getDouble("Num_"));
                    return url.getUrl();
                }).text(Lang.as("拆单")));

                // 第二行
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("订单单号"), "TBNo_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    String tbNo = dataOut.getString("TBNo_");
                    // The first two characters of the order number pick the edit page. For
                    // example, a number starting with "OD" links to TFrmTranOD.modify.
                    String tb = tbNo.substring(0, 2);
                    url.setSite("TFrmTran" + tb + ".modify");
                    url.putParam("tbNo", tbNo);
                    return url.getUrl();
                }));
                block11.slot1(chunkStyle.getString(Lang.as("订序"), "It_"));
                block11.slot2(chunkStyle2.getCustomString(Lang.as("管理编号"), "ManageNo_", () -> {
                    String tbNo = dataOut.getString("ManageNo_");
                    String html = tbNo;
                    // The management number becomes a link only when it is longer than two
                    // characters and starts with the OD document type. Every other value is shown
                    // as plain text.
                    if (!"".equals(tbNo) && tbNo.length() > 2) {
                        String tb = tbNo.substring(0, 2);
                        if (tb.startsWith(TBType.OD.name())) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranOD.modify").putParam("tbNo", tbNo);
                            html = String.format("<a href=\"%s\" target=\"_blank\">%s</a>",
                                    url.getUrl(), tbNo);
                        }
                    }
                    return html;
                }));

                // 第三行
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getString(Lang.as("制程"), "ProcName_"));
                block3.slot1(chunkStyle.getString(Lang.as("部门"), "DeptName"));
                block3.slot2(chunkStyle.getString(Lang.as("派工单号"), "WKNo_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmWorkPlan.updateWorkNum");
                    url.putParam("tbNo", dataOut.getString("WKNo_"));
                    url.putParam("isMRToWK", "true");
                    return url.getUrl();
                }));

                // 第四行
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getNumber(Lang.as("制令数量"), "MakeNum_"));
                block21.slot1(chunkStyle.getNumber(Lang.as("已派数量"), "PlanNum_"));
                block21.slot2(chunkStyle.getNumber(Lang.as("派工数量"), "Num_"));

                // 第五行
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString(Lang.as("上线日期"), "WKDate_", () -> {
                    // 未生成领料单时可点击修改上线日期
                    if (dataOut.getInt("ToBA_") == 0) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("javascript:updateWKDate(\"%s\", \"%s\");",
                                dataOut.getFastDate("WKDate_").getDate(), dataOut.getString("WKNo_"));
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(),
                                dataOut.getFastDate("WKDate_").getDate());
                    } else {
                        return String.format(dataOut.getFastDate("WKDate_").getDate());
                    }
                }));
                block4.slot1(chunkStyle2.getCustomString(Lang.as("领料单"), "ToBA_", () -> {
                    String text = "";
                    String baNo = dataOut.getString("BANo_");
                    // ToBA_ codes 0, 1 and 2 map to "not generated", "generated" and "no picking
                    // needed". Any other value is shown raw. When a picking-list number exists,
                    // the text is wrapped in a link to that list with the number as its title.
                    switch (dataOut.getInt("ToBA_")) {
                        case 0:
                            text = Lang.as("未生成");
                            break;
                        case 1:
                            text = Lang.as("已生成");
                            break;
                        case 2:
                            text = Lang.as("不需领料");
                            break;
                        default:
                            text = dataOut.getString("ToBA_");
                            break;
                    }
                    if (!"".equals(baNo)) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmTranBA.modify");
                        url.putParam("tbNo", baNo);
                        return String.format("<a href=\"%s\" target=\"_blank\"", url.getUrl())
                                + ", " + String.format("title=\"%s%s\"", Lang.as("领料单号："), baNo)
                                + String.format(">%s</a>", text);
                    } else {
                        return text;
                    }
                }));
                block4.slot2(chunkStyle.getNumber(Lang.as("委外单价"), "OriUP_"));
                // For this corporation code the third slot is set again with the print count
                // field.
                if ("194005".equals(getCorpNo())) {
                    block4.slot2(chunkStyle.getNumber(Lang.as("印数"), "PrintTimes_"));
                }

                // 第六行
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    VuiBlock1101 block5 = new VuiBlock1101(chunk);
                    block5.slot0(chunkStyle.getRowString(Lang.as("线别"), "PlanWorker_"));
                }
                if ("204017".equals(getCorpNo()) || "204020".equals(getCorpNo())) {
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(chunkStyle.getRowString(Lang.as("材质"), "PartType_"));
                }

                // 派工单备注
                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(chunkStyle.getRowString(Lang.as("备注"), "WPRemark"));
            } else {
                // The desktop grid shows up to 500 records per page.
                DataGrid grid = jspPage.createGrid(acForm, dataOut);
                grid.getPages().setPageSize(500);
                AbstractField fdSelect = null;
                if (!isBAop) {
                    // The desktop select column uses the same three-part backtick value as the
                    // phone checkbox, so the batch actions parse both the same way.
                    fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    fdSelect.createText((ds, html) -> {
                        html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
                                ds.getString("WKNo_"), ds.getString("DeptCode_"),
                                ds.getString("ManageNo_"));
                    });
                }

                // 序号
                new ItField(grid);
                // 派工单号
                new StringField(grid, Lang.as("派工单号"), "WKNo_", 4).createUrl((ds, url) -> {
                    // Opens the dispatch-quantity editor in a new tab. resultUrl names this page
                    // as the place to return to.
                    url.setSite("TFrmWorkPlan.updateWorkNum");
                    url.putParam("tbNo", ds.getString("WKNo_"));
                    url.putParam("isMRToWK", "true");
                    url.putParam("resultUrl", "FrmWorkPlanDetail");
                    url.setTarget("_blank");
                });
                // 制程
                new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                // 部门
                new StringField(grid, Lang.as("部门"), "DeptName", 4);
                // 订单单号
                new StringField(grid, Lang.as("订单单号"), "TBNo_", 4).createUrl((ds, url) -> {
                    // On desktops the order number links to the work-plan modify page, while the
                    // phone card links to the order's own edit page.
                    url.setSite("TFrmWorkPlan.modifyWork");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                    url.setTarget("_blank");
                });
                // 订序
                new StringField(grid, Lang.as("订序"), "It_", 2);
                // 管理编号
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6)
                        .createText((ds, html) -> {
                            String tbNo = ds.getString("ManageNo_");
                            // Management numbers of two characters or fewer, including empty ones,
                            // produce an empty cell. Longer numbers with the OD prefix get a link,
                            // and all others are printed as text.
                            if (!"".equals(tbNo) && tbNo.length() > 2) {
                                String tb = tbNo.substring(0, 2);
                                if (tb.startsWith(TBType.OD.name())) {
                                    UrlRecord url = new UrlRecord();
                                    url.setSite("TFrmTranOD.modify").putParam("tbNo", tbNo);
                                    html.println("<a href=\"%s\" target=\"_blank\">%s</a>",
                                            url.getUrl(), tbNo);
                                } else {
                                    html.println(tbNo);
                                }
                            }
                        });
                // 品名规格
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                // 制令数量
                new DoubleField(grid, Lang.as("制令数量"), "MakeNum_", 4);
                // 已派数量
                new DoubleField(grid, Lang.as("已派数量"), "PlanNum_", 4);
                // 派工数量
                new DoubleField(grid, Lang.as("派工数量"), "Num_", 4);
                // 已退数量
                new DoubleField(grid, Lang.as("已退数量"), "BackNum_", 4);
                // 委外单价
                new DoubleField(grid, Lang.as("委外单价"), "OriUP_", 4).setReadonly(!ps.isFinish());

                // Plugin columns are inserted here, so they appear after the price column and
                // before the online date.
                pluginList.forEach(plugin -> plugin.execute_addColumn(grid));

                // 上线日期
                AbstractField col8 = new StringField(grid, Lang.as("上线日期"), "WKDate_", 5);
                pluginList.forEach(plugin -> plugin.execute_setWKDate(col8));

                // 领料单
                new RadioField(grid, Lang.as("领料单"), "ToBA_", 4).add(Lang.as("未生成"), Lang.as("已生成"), Lang.as("不需领料"))
                        .createUrl((ds, url) -> {
                            // The radio labels line up with ToBA_ values 0, 1 and 2. A link to the
                            // picking list is set only when BANo_ is not empty.
                            String baNo = ds.getString("BANo_");
                            if (!"".equals(baNo)) {
                                url.setSite("TFrmTranBA.modify");
                                url.putParam("tbNo", baNo);
                                url.setTarget("_blank");
                                url.setTitle(Lang.as("领料单号：") + baNo);
                            }
                        });
                // 操作
                new OperaField(grid).setValue(Lang.as("拆单")).createUrl((ds, url) -> {
                    url.setSite("javascript:splitWKNo('%s','%s')", ds.getString("WKNo_"),
                            ds.getDouble("Num_"));
                });

                new OperaField(grid).setField("opera2").setValue(Lang.as("备注")).setName(Lang.as("备注"))
                        .createUrl((record, url) -> {
                            // The remark toggle targets the row id built from the record number.
                            // For example, the third record toggles "tr3_1", its second grid line.
                            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                        });
                // The second grid line holds a blank cell and an editable remark cell. The remark
                // cell spans all master columns but one, so the two cells together fill the row.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col14 = new StringField(line1, Lang.as("备注"), "WPRemark", 2);
                col14.setReadonly(false);
                // Example: with 18 master-line fields, the remark cell spans 17 columns and the
                // blank cell takes the remaining one.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput(line -> {
                    // Hides the remark line for records whose WPRemark is empty, so the line only
                    // shows up when a remark exists or is toggled open on the client.
                    line.setVisible(!"".equals(line.dataSet().getString("WPRemark")));
                });

                // Applies the user's saved column layout for this page key. The last argument
                // tells the manager whether the grid has any rows.
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmWorkPlanDetail", null, grid.dataSet().size() > 0);
            }

            // Sums Num_ over every returned row, not only the visible page. The "selected total"
            // item starts at 0 and has the id totalNum so the client setTotal script can update
            // it.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_");
            sum.run();

            UISheetLine section4 = new UISheetLine(toolbar);
            new StrongItem(section4).setName(Lang.as("派工数量合计")).setValue(sum.getDouble("Num_"));
            StrongItem total = new StrongItem(section4).setName(Lang.as("选中派工数量合计"))
                    .setValue(0.0);
            total.setId("totalNum");

            // Shows a message left by a redirecting action, then clears it so it appears only
            // once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Opens the column-customization page for this grid. The owner page key matches the key
     * GridColumnsManager loads from in execute.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("FrmWorkPlanDetail", Lang.as("生产派工单"));
        page.setOwnerPage("FrmWorkPlanDetail");
        page.setAction("FrmWorkPlanDetail.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * 下载Excel
     *
     * @return 下载链接
     */
    public IPage exportExcel() throws WorkingException {
        // Queues an Excel export of this page's data through the shared export queue and returns
        // its download page.
        return new ExportExcelQueue(this).export("FrmWorkPlanDetail", "FrmWorkPlanDetail.exportExcel");
    }

    /**
     * 批量导出工件数据（派工）
     */
    public IPage exportWorkPiece() throws WorkingException {
        // Copies the search criteria kept in the main page's buffer into the export request head,
        // so the export uses the same filters as the last search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            ExportExcelQueue exportExcelQueue = new ExportExcelQueue(this);
            exportExcelQueue.getDataIn().head().copyValues(buff.getRecord());
            return exportExcelQueue.export("FrmWorkPlanDetail", "FrmWorkPlanDetail.exportWorkPiece");
        }
    }

    /**
     * Builds the list of order lines not yet fully dispatched, with an editable quantity for each
     * line. It also provides the buttons that post the checked lines to appendAllNotWork. If this
     * user's dispatch-generation group is still running, a queue progress page is shown instead.
     */
    public IPage searchAllNotWork() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("未派工明细"));

        UIFooter footer = jspPage.getFooter();
        CodeNameField fdDeptCode = new CodeNameField(null, Lang.as("部门"), "deptCode");
        // Clears the department code and name inputs on page load, so each visit starts with no
        // department chosen.
        jspPage.addScriptCode(html -> {
            html.print("$('#deptCode').val('');");
            html.print("$('#deptCode_name').val('');");
        });
        fdDeptCode.setPlaceholder(Lang.as("请点击获取部门"));
        fdDeptCode.setDialog("showDepartmentDialog");
        fdDeptCode.setReadonly(true);
        fdDeptCode.setOwner(footer);

        boolean isPhone = this.getClient().isPhone();
        if (isPhone) {
            UIText br = new UIText();
            br.setText("<br/><span style='padding-left: 1rem'></span>");
            br.setOwner(footer);
        }

        // Read-only date input that defaults to today. appendAllNotWork refuses to run when the
        // tbDate it receives is empty.
        DateField date = new DateField(null, Lang.as("日期"), "date");
        date.setPlaceholder("yyyy-MM-dd");
        date.setPattern("\\d{4}-\\d{2}-\\d{2}");
        date.setValue(new FastDate().getDate());
        date.setReadonly(true);
        date.setOwner(footer);
        if (isPhone) {
            UIText nbsp = new UIText();
            nbsp.setText("&nbsp;&nbsp;");
            nbsp.setOwner(footer);
        }

        jspPage.addScriptFile("js/report/FrmWorkPlanDetailSearchProcess.js");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("在此对没有派完成的订单进行派工"));
        footer.setCheckAllTargetId("checkBoxName");

        // Uses its own buffer key, separate from the main page. appendAllNotWork writes its
        // messages to this buffer when it redirects back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail.searchAllNotWork")) {
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                // 14400 seconds is four hours.
                buff.setExpires(14400L); // 配置访问缓存时间为4小时
            }

            // The return page comes from the request or the buffer. Without one, the page shows
            // only an error, because the search and the generate buttons need a place to return
            // to.
            String redirectPage = jspPage.getValue(buff, "redirectPage");
            header.addLeftMenu(redirectPage, Lang.as("返回"));

            if (Utils.isEmpty(redirectPage)) {
                return jspPage.setMessage(Lang.as("返回页面不能为空"));
            }

            String project = String.format("%s(%s)", Lang.as("生成派工单"), this.getUserCode());
            // The project name has the same format as the MessageGroup name built in
            // appendAllNotWork. A group still in progress for this user therefore replaces the
            // search with its progress page.
            Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
            if (groupRecordOpt.isPresent()) {
                return SpringBean.get(QueueGroupPage.class).execute(jspPage, groupRecordOpt.get());
            }

            VuiForm form = new VuiForm(jspPage.getContent());
            form.setId("searchId");
            form.action("FrmWorkPlanDetail.searchAllNotWork");
            // 指定缓存区
            form.buffer(buff);
            form.strict(false);
            form.dataRow(new DataRow());
            form.templateId(this.getClass().getSimpleName() + "_searchAllNotWork_search");
            SsrFormStyleDefault formStyle = form.defaultStyle();

            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品查询"), "SearchText_").autofocus(true), "MaxRecord_"));
            // 可改变的值
            form.dataRow().setValue("MaxRecord_", 500);
            // 日期范围
            form.addBlock(formStyle.getDate(Lang.as("单号起始"), "TBDate_From").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Same default range as the main page: from the first day of the month six months back
            // up to today.
            form.dataRow().setValue("TBDate_From",
                    new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof().getDate());
            form.addBlock(formStyle.getDate(Lang.as("单号截止"), "TBDate_To").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            form.dataRow().setValue("TBDate_To", new FastDate());

            // 客户
            form.addBlock(
                    formStyle.getCodeName(Lang.as("订货客户"), "CusCode_",
                            DialogConfig.showCusDialog())
                            .placeholder(Lang.as("请点击获取客户")));

            // 单号
            form.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_"));
            String ordNo = getRequest().getParameter("TBNo_");
            if (!Utils.isEmpty(ordNo)) {
                form.dataRow().setValue("TBNo_", ordNo);
                jspPage.addScriptCode(html -> html.print("removeSearchAsync();"));
            }

            form.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));

            // 品名
            form.addBlock(formStyle.getString(Lang.as("品名查询"), "Desc_"));
            // 规格
            form.addBlock(formStyle.getString(Lang.as("规格查询"), "Spec_"));
            // 商品大类
            form.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass")
                    .placeholder(Lang.as("请点击选择大类")).readonly(true).dialog(DialogConfig.showProductClassDialog()));
            // 材质
            boolean isCustom = "204017".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo());
            if (isCustom) {
                form.addBlock(formStyle.getString(Lang.as("材质"), "PartType_"));
            }

            // 制单人员
            boolean showAllCus = ShowAllCus.isOn(this);
            // When showing all customers is off, the creator field is hidden and fixed to the
            // current user, so only that user's documents are searched.
            if (showAllCus) {
                form.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()).placeholder(Lang.as("请点击获取制单人员")));
            } else {
                form.addBlock(formStyle.getHiddenField(Lang.as("制单人员"), "AppUser_"));
                form.dataRow().setValue("AppUser_", this.getUserCode());
            }

            form.addBlock(formStyle
                    .getCodeName(Lang.as("部门查询"), "DeptCode_", DialogConfig.showDepartmentDialog())
                    .placeholder(Lang.as("请点击获取部门")));

            // For this corporation code a boolean filter is added and switched on by default.
            if ("214011".equals(this.getCorpNo())) {
                // 只查未派完明细
                form.addBlock(formStyle.getBoolean(Lang.as("只查未派完明细"), "ShowAll"));
                form.dataRow().setValue("ShowAll", true);
            }

            // 增强：欠料状态的查询条件；
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                form.addBlock(formStyle.getString(Lang.as("欠料状态"), "OweStatus_").toMap("", Lang.as("所有"))
                        .toMap("0", Lang.as("未欠料")).toMap("1", Lang.as("已欠料")));
            }

            form.loadConfig(this);
            // Only "submit" is passed to readAll here. Unlike execute, the search service below
            // runs on every visit, not only after a submit.
            form.readAll(this.getRequest(), "submit");
            // 拆分商品类别
            String[] partClass = form.dataRow().getString("partClass").split("->");

            // 最终结果
            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
                html.print("trPosition();");
            });

            DataRow headIn = new DataRow();
            headIn.copyValues(form.dataRow());

            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // Calls the not-yet-dispatched search with the form values plus the split class
            // levels. On failure the message is shown and nothing else is rendered.
            ServiceSign svr = ManufactureServices.TAppMakePlan.searchAllNotWork.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // form1 posts to appendAllNotWork. Its hidden deptCode, tbDate and isBack fields are
            // filled on the client, and redirectPage is passed on as it was received.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form1");
            acForm.setAction("FrmWorkPlanDetail.appendAllNotWork");
            acForm.addHidden("deptCode", "");
            acForm.addHidden("tbDate", "");
            acForm.addHidden("isBack", "");
            acForm.addHidden("redirectPage", redirectPage);
            DataGrid grid = jspPage.createGrid(acForm, dataOut);

            // 1、选中框：用于判断是否被勾选了；
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
            // Each checkbox value is "OrdIt`WorkNum`OrdNo", for example "3`10.0`OD5".
            // appendAllNotWork reads index 0 as the line number, index 1 as the quantity and index
            // 2 as the order number.
            fdSelect.setAlign("center").setShortName("").createText((ds, html) -> {
                html.print(
                        "<input type='checkbox' id='%s%s' name='checkBoxName' value='%s`%s`%s'/>",
                        ds.getString("OrdNo_"), ds.getString("OrdIt_"), ds.getInt("OrdIt_"),
                        ds.getDouble("WorkNum_"), ds.getString("OrdNo_"));
            });

            // 2、序号
            ItField itField = new ItField(grid);

            // 3、订单单号
            TBLinkField col1 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_",
                    "OrdIt_");

            // 4、管理编号
            StringField col12 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);

            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                // 增强：特定要求
                new StringField(grid, "特定要求", "ConfigTDYQ_", 6);
                // 增加发货日期；
                new DateField(grid, "发货日期", "OutDate_");
            }

            // 5、品名规格
            DescSpecField col13 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");

            StringField col14 = new StringField(grid, Lang.as("订单交期"), "OutDate_", 5);
            col14.createText((ds, html) -> {
                Datetime receiveDate = ds.getFastDate("OutDate_");
                Datetime today = new Datetime();
                // Due dates 1 to 3 days ahead are highlighted yellow, and past dates are shown
                // red. Today's date, where the difference is 0, and dates more than three days
                // away are printed plain.
                if (receiveDate.subtract(Datetime.DateType.Day, today) <= 3
                        && receiveDate.subtract(Datetime.DateType.Day, today) > 0) {
                    html.println(
                            "<span style=\"background-color:yellow;font-weight: bold;padding-right:0em\">" + "%s</span>",
                            receiveDate.getDate());
                } else if (receiveDate.subtract(Datetime.DateType.Day, today) < 0) {
                    html.println(
                            "<span style=\"color:red;font-weight: bold;padding-right:0em\">" + "%s</span>",
                            receiveDate.getDate());
                } else {
                    html.println(receiveDate.getDate());
                }
            });

            // 材质
            AbstractField col2 = null;
            if (isCustom) {
                col2 = new StringField(grid, Lang.as("材质"), "PartType_", 5);
            }

            AbstractField col6 = new DoubleField(grid, Lang.as("制令数量"), "MakeNum_", 4);
            AbstractField col7 = new DoubleField(grid, Lang.as("已派数量"), "PlanNum_", 4);
            AbstractField col8 = new DoubleField(grid, Lang.as("已退数量"), "BackNum_", 4);

            AbstractField col9 = new DoubleField(grid, Lang.as("本次派工"), "WorkNum_", 4);
            // Renders the dispatch quantity as an input. On each change it calls newUpdateCheckBox
            // with the row's line number and order number.
            col9.createText((dataset, html) -> {
                html.print(
                        "<input type=\"text\" value='%s' onclick='this.select()' oninput='newUpdateCheckBox(this,\"%s\",\"%s\")'/>",
                        dataset.getDouble("WorkNum_"), dataset.getString("OrdIt_"),
                        dataset.getString("OrdNo_"));
            });

            AbstractField col10 = null;
            AbstractField col11 = null;
            // Book-stock and material-stock columns are added only for two specific corporation
            // codes.
            if ("204006".equals(this.getCorpNo()) || "214011".equals(this.getCorpNo())) {
                col10 = new DoubleField(grid, Lang.as("账面库存"), "Stock_");
                col11 = new DoubleField(grid, Lang.as("材料库存"), "MainMaterialStock");
            }

            //处理手机端换行
            if (this.isPhone()) {
                // On phones, the chosen columns are regrouped into stacked lines: selection and
                // order first, then quantities, identification, due date, stock and material.
                grid.addLine().addItem(new AbstractField[]{fdSelect, itField, col1});
                grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8, col9}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col12, col13}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col14}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col10, col11}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col2}).setTable(true);
            }

            // The customer code is escaped with jsString before being placed inside the
            // single-quoted JavaScript call. The second button passes 'true' so the action returns
            // to the calling page.
            footer.addButton(Lang.as("生成派工单"),
                    String.format("javascript:appendAllNotWork('%s')", jsString(headIn.getString("CusCode_"))));
            footer.addButton(Lang.as("派工并返回"),
                    String.format("javascript:appendAllNotWork('%s', 'true')", jsString(headIn.getString("CusCode_"))));

            // 需要弹出的提示文字
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Turns the checked not-yet-dispatched lines into queued dispatch-generation messages and
     * starts them as one group. Errors and progress notes go to the search page's buffer. When the
     * user asked to return, the note goes to the main page's buffer instead.
     */
    public IPage appendAllNotWork() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail.searchAllNotWork");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String deptCode = getRequest().getParameter("deptCode");
            String cusName = getRequest().getParameter("opera");
            String tbDate = getRequest().getParameter("tbDate");
            String isBack = getRequest().getParameter("isBack");
            String redirectPage = getRequest().getParameter("redirectPage");
            // Any return page that isLocalPage rejects is replaced with this form's main page.
            if (!isLocalPage(redirectPage)) {
                redirectPage = "FrmWorkPlanDetail";
            }

            if (Utils.isEmpty(items)) {
                buff.setValue("msg", Lang.as("请先选择要勾选的记录"));
                return new RedirectPage(this, "FrmWorkPlanDetail.searchAllNotWork");
            }
            if (Utils.isEmpty(tbDate)) {
                buff.setValue("msg", Lang.as("日期不允许为空！"));
                return new RedirectPage(this, "FrmWorkPlanDetail.searchAllNotWork");
            }

            String ordNo = "";
            MessageGroup group = new MessageGroup(this,
                    String.format("%s(%s)", Lang.as("生成派工单"), this.getUserCode()));
            QueueMakePlanImportWK2 queue = SpringBean.get(QueueMakePlanImportWK2.class);
            // Every item must split into exactly three parts. A malformed item aborts the whole
            // batch with a message before the group is started.
            for (String item : items) {
                String[] str = item.split("`");
                if (str.length != 3) {
                    buff.setValue("msg", Lang.as("传入的参数个数有误"));
                    return new RedirectPage(this, "FrmWorkPlanDetail.searchAllNotWork");
                }

                MakePlanImportWKData2 body = new MakePlanImportWKData2();
                body.setDeptCode_(deptCode);
                body.setOrdNo_(str[2]);
                ordNo = body.getOrdNo_();
                body.setOrdIt_(Integer.parseInt(str[0]));
                body.setTBDate_(new FastDate(tbDate));
                body.setNum_(Double.parseDouble(str[1]));
                body.setCusName_(cusName);
                // Each line becomes one message built by the import queue, and next advances the
                // group to its next item.
                group.addItem(queue.getToLocal(this, body));
                group.next();
            }

            if (group.size() == 0) {
                buff.setValue("msg", Lang.as("当前没有可生成的记录"));
                return new RedirectPage(this, "FrmWorkPlanDetail.searchAllNotWork");
            }

            // A start state of 2 is handled as the group having already been sent. The user is
            // sent to the main page filtered by the last order number processed.
            StateMessage start = group.start(3, 0);
            // 禁止重复发送；
            if (start.state() == 2) {
                buffM.setValue("msg", Lang.as("相应的派工单已经生成！"));
                return new RedirectPage(this,
                        "FrmWorkPlanDetail?TBNo_=" + ordNo);
            }

            // With isBack "true", the note goes to the main page buffer and the user returns to
            // the calling page filtered by the last order number. Otherwise the user stays on the
            // not-yet-dispatched list.
            if ("true".equals(isBack)) {
                buffM.setValue("msg", Lang.as("已发送生成派工单指令，请耐心等候！"));
                return new RedirectPage(this, redirectPage + "?TBNo_=" + ordNo);
            } else {
                buff.setValue("msg", Lang.as("已发送生成派工单指令，请耐心等候！"));
                return new RedirectPage(this, "FrmWorkPlanDetail.searchAllNotWork");
            }
        }
    }

    /**
     * Saves edited grid rows sent as JSON in the "data" parameter. The result message is written
     * straight to the response and null is returned, so no page is rendered.
     */
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty or unparsable change set gets a "no changes" message and no service call.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return null;
        }

        DataSet dataIn = new DataSet();

        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // Only WKNo_ is copied as is. WPRemark is renamed to Remark_, and OriUP_ is sent only
            // when the row carries a value for it.
            dataIn.copyRecord(dataSet.current(), "WKNo_");
            dataIn.setValue("Remark_", dataSet.getString("WPRemark"));
            if (dataSet.current().hasValue("OriUP_")) {
                dataIn.setValue("OriUP_", dataSet.getDouble("OriUP_"));
            }
            // 增强：线别
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                dataIn.setValue("PlanWorker_", dataSet.getString("PlanWorker_"));
            }
            // 增强：上线日期、生产交期等
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                // 上线日期
                if (dataSet.getFastDate("WKDate_").isEmpty() || !dataSet.getFastDate("WKDate_").getDate().matches("\\d{4}-\\d{2}-\\d{2}")) {
                    result.setMessage(Lang.as("上线日期格式有误，请重新输入"));
                    getResponse().getWriter().print(result);
                    return null;
                } else {
                    dataIn.setValue("WKDate_", dataSet.getFastDate("WKDate_"));
                }
                // 生产交期
                if (dataSet.getFastDate("MakeDate_").isEmpty() || !dataSet.getFastDate("MakeDate_").getDate().matches("\\d{4}-\\d{2}-\\d{2}")) {
                    result.setMessage(Lang.as("生产交期格式有误，请重新输入"));
                    getResponse().getWriter().print(result);
                    return null;
                } else {
                    dataIn.setValue("MakeDate_", dataSet.getFastDate("MakeDate_"));
                }
                // 线别
                dataIn.setValue("PlanWorker_", dataSet.getString("PlanWorker_"));
                dataIn.setValue("PlanCar_", dataSet.getString("PlanCar_"));
                dataIn.setValue("Carpenter_", dataSet.getString("Carpenter_"));
                dataIn.setValue("Tailor_", dataSet.getString("Tailor_"));
            }
        }

        // Sends all collected rows in one call. Only the service result decides between the
        // success message and the service's error text.
        ServiceSign svr = ManufactureServices.TAppMakePlan.saveWorkPlanOriUP.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
        return null;
    }

    /**
     * 变更上线日期
     */
    public IPage updateWKDate() {
        // Changes the online date of a single dispatch order. The outcome message is left in the
        // main page buffer before redirecting there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            String wkNo = this.getRequest().getParameter("wkNo");
            String wkDate = this.getRequest().getParameter("wkDate");
            ServiceSign svr = ManufactureServices.TAppTranBA.updateWKDate.callLocal(this, DataRow.of("WKNo_", wkNo, "TBDate_", wkDate));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("上线日期已变更"));
            }
            return new RedirectPage(this, "FrmWorkPlanDetail");
        }
    }

    /**
     * 变更派工部门
     */
    public IPage updateWorkDept() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            // Each selected item keeps only its dispatch order number, the text before the first
            // backtick. The new department goes in the request head.
            String[] items = getRequest().getParameterValues("items");
            String newDeptCode = getRequest().getParameter("workDeptCode");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要更改部门的记录！"));
                return new RedirectPage(this, "FrmWorkPlanDetail");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("DeptCode_", newDeptCode);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("WKNo_", item.split("`")[0]);
            }

            ServiceSign svr = ManufactureServices.TAppTranBA.updateWorkDept.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // 如果有委外采购的派工单，则把生成的委外采购单号给反馈提示；
                StringBuffer sb = new StringBuffer();
                // Records that came back with an outsourcing purchase number are joined into links
                // separated by "、" and appended to the success message.
                svr.dataOut().forEach((record) -> {
                    if (record.hasValue("DBNo_")) {
                        if (sb.length() > 0) {
                            sb.append("、");
                        }
                        sb.append(String.format(
                                "<a href='%s'>%s</a>",
                                "FrmTranDB.modify?tbNo=" + record.getString("DBNo_"), record.getString("DBNo_")));
                    }
                });
                String dbMeg = "";
                if (sb.length() > 0) {
                    dbMeg = Lang.as("生成的委外采购单：") + sb.toString();
                }
                buff.setValue("msg", String.format(Lang.as("操作成功！%s"), dbMeg));
            }
        }
        return new RedirectPage(this, "FrmWorkPlanDetail");
    }

    /**
     * 批量修改上线日期
     */
    public IPage batchUpdateWKDate() {
        // Sets one online date on all selected orders. It needs at least one item and a non-empty
        // date, and each order number is taken from before the first backtick.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选记录，再执行此操作！"));
                return new RedirectPage(this, "FrmWorkPlanDetail");
            }
            String wkDate = getRequest().getParameter("wkDate");
            if (wkDate == null || "".equals(wkDate)) {
                buff.setValue("msg", Lang.as("上线日期不允许为空！"));
                return new RedirectPage(this, "FrmWorkPlanDetail");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBDate_", wkDate);
            for (String wkNo : items) {
                dataIn.append();
                dataIn.setValue("WKNo_", wkNo.split("`")[0]);
            }

            ServiceSign svr = ManufactureServices.TAppTranBA.batchUpdateWKDate.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("上线日期已变更"));
            }
            return new RedirectPage(this, "FrmWorkPlanDetail");
        }
    }

    /**
     * 拆分派工单
     */
    public IPage splitWorkNo() {
        // Splits the given quantity off a dispatch order. On success the message names both the
        // old order number and the new one returned in the result head.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            String wkNo = this.getRequest().getParameter("wkNo");
            String wkNum = this.getRequest().getParameter("wkNum");
            ServiceSign svr = ManufactureServices.TAppMakePlan.splitWorkNo.callLocal(this, DataRow.of("WKNo_", wkNo, "Num_", wkNum));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                String newWkNo = svr.dataOut().head().getString("WKNo_");
                buff.setValue("msg", String.format(Lang.as("派工单已 %s 已拆分成新单 %s"), wkNo, newWkNo));
            }
            return new RedirectPage(this, "FrmWorkPlanDetail");
        }
    }

    /**
     * 批量打印
     *
     * @throws IOException       文档异常
     * @throws DocumentException 报表异常
     */
    public IPage batchPrint() throws IOException, DocumentException {
        // A batch-print plugin, if present, takes over completely and its page is returned.
        // Otherwise the PDF is written to the response and null is returned.
        Optional<Plugin_FrmWorkPlanDetail_batchPrint> pluginsOne = PluginFactory.getPlugin(this, Plugin_FrmWorkPlanDetail_batchPrint.class);
        if (pluginsOne.isPresent()) {
            return pluginsOne.get().batchPrint_execute(this);
        } else {
            printWorkPlan();
        }
        return null;
    }

    private void printWorkPlan() throws IOException, DocumentException {
        String tbNos = getRequest().getParameter("tbNos");
        // Passes the selected order numbers as received. A plugin report is used when one exists,
        // otherwise the standard work-plan report.
        ServiceSign svr = ManufactureServices.TAppMakePlan.getPrintData.callLocal(this, DataRow.of("WKNos_", tbNos));
        if (svr.isOk()) {
            Optional<Plugin_FrmWorkPlanDetail_printWorkPlan> pluginsOne = PluginFactory.getPlugin(this, Plugin_FrmWorkPlanDetail_printWorkPlan.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().printWorkPlan_report(this, svr.dataOut());
            } else {
                TranWPReport export = new TranWPReport(this.getResponse(), this.getCorpNo());
                export.export(svr.dataOut());
            }
        } else {
            // When print data cannot be fetched, the service message is written to the response as
            // a PDF.
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Prepares a print job in the send-print buffer and redirects to the send-print page. Missing
     * selections go back to the caller with a message.
     */
    public IPage sendPrint() {
        List<Plugin_FrmWorkPlanDetail_sendPrint> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmWorkPlanDetail_sendPrint.class);

        String url = getRequest().getParameter("url");
        // A return page that isLocalPage rejects falls back to this form's main page. That page
        // name also keys the buffer that receives the "nothing selected" message.
        if (!isLocalPage(url)) {
            url = "FrmWorkPlanDetail";
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), url)) {
            String printClassName = getRequest().getParameter("printClassName");
            String tbNos = getRequest().getParameter("tbNos");

            // Each plugin receives the order list returned by the one before it, so the plugins'
            // reorderings are chained in the order returned.
            for (Plugin_FrmWorkPlanDetail_sendPrint plugin : pluginsList) {
                tbNos = plugin.sendPrint_attachSort(tbNos);
            }

            if (tbNos == null || "".equals(tbNos)) {
                buff3.setValue("msg", Lang.as("请选择再进行打印"));
                return new RedirectPage(this, url);
            }
            String serialNo = getRequest().getParameter("serialNo");
            if (Utils.isEmpty(serialNo)) {
                serialNo = "";
            }

            buff.setValue("tb", "BA");
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", printClassName);
            buff.setValue("tbNos", tbNos);
            buff.setValue("serialNo", serialNo);
            buff.setValue("tableName", "WorkPlan");
            buff.setValue("lastUrl", url);
            // The batch print class is stored as the plain work-plan report with Batch set to
            // true. Every other class name keeps Batch set to false.
            if ("TRptWorkPlanBatch".equals(printClassName)) {
                buff.setValue("Batch", true);
                buff.setValue("printClassName", "TRptWorkPlan");
            } else {
                buff.setValue("Batch", false);
            }

            // 包装一个结构存进去
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", "TAppMakePlan.download");
            params.put("exportKey", "");
            params.put("className", "TExportWorkPlan");
            params.put("printType", "batchPrintWK");
            params.put("tbNos", tbNos);
            buff.setValue("params", params.toString());
        }

        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Builds a QR-code serial PDF for one or more dispatch orders. Each order's serial rows are
     * turned into separate single-row DataSets, and the whole list goes to the report.
     */
    public IPage exportPdf_WP_SN_QRCode()
            throws DocumentException, IOException, WorkingException, BeansException, DataSetException, DataValidateException, PartNotFindException {
        String tbNo = getRequest().getParameter("tbNo");
        String serialNo = getRequest().getParameter("serialNo");
        if (Utils.isEmpty(tbNo)) {
            tbNo = getRequest().getParameter("tbNos");
        }
        String[] items = tbNo.split(",");
        String reportHead = getRequest().getParameter("reportRptHead");

        List<DataSet> list = new ArrayList<>();
        for (String item : items) {
            // Selection values may carry backtick-separated extras, so only the order number
            // before the first backtick is kept.
            if (item.contains("`")) {
                item = item.split("`")[0];
            }

            // Fetches serial data for each order number with the same serial filter, and elseThrow
            // raises an exception when the call fails.
            DataSet dataOut = SpringBean.get(SvrWorkSerial.class)
                    .getWorkPlanSerial(this, DataRow.of("TBNo_", item, "make_sn_", serialNo).toDataSet()).elseThrow();
            if (dataOut.isOk()) {
                DataRow dataRow = dataOut.head();
                // Each serial row is merged with its order head into a new DataSet. For example,
                // two orders with 3 and 2 serials give 5 entries. The report header field comes
                // first, so a head or row value of the same name written afterwards overwrites it.
                while (dataOut.fetch()) {
                    DataSet dataSet = new DataSet();
                    dataSet.append();
                    if (reportHead != null && !"".equals(reportHead)) {
                        dataSet.setValue("CorpName_", reportHead);
                    }

                    dataSet.copyRecord(dataRow);
                    dataSet.copyRecord(dataOut.current());
                    list.add(dataSet);
                }
            } else {
                ExportPdf export = new ExportPdf(this, this.getResponse());
                export.export(dataOut.message());
            }
        }
        // When no order produced any serial, a message PDF is written instead of the report.
        if (list.isEmpty()) {
            ExportPdf exportMsg = new ExportPdf(this, this.getResponse());
            exportMsg.export(Lang.as("没有可导出的序列号"));
            return null;
        }
        TranWPReport_SN_QRCode export = new TranWPReport_SN_QRCode(this.getResponse());
        export.setList(list);
        export.export(list.get(0));
        return null;
    }


    /**
     * Renders an Excel upload page and handles both of its buttons in the same request. One flag
     * downloads the template, and the other imports the uploaded file through a local service.
     */
    public IPage batchUpdate() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWorkPlanDetail", Lang.as("生产派工单"));
        header.setPageTitle(Lang.as("导入扪工"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("从excel导入扪工以及订单序号"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">" + Lang.as("请选择要上传的excel文件：")
                + "</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('%s');", Lang.as("系统正在导入您的数据...."));
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmWorkPlanDetail.importPlanWorker");
            imp.init(this);

            // The template flag is checked first and returns null once the template has been
            // written, so the import branch is skipped.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Reads the rows of the first uploaded file and sends them in a single
                    // batch-import call.
                    DataSet data = imp.readFileData(dataSet.current());
                    ServiceSign svr = ManufactureServices.TAppWorkPlan.batchImportPlanWorker.callLocal(this, data);
                    if (svr.isFail()) {
                        new UIText(form).setText("<p>" + Lang.as("导入失败！") + "</p>"
                                + svr.dataOut().message());
                    } else {
                        new UIText(form).setText("<p>" + Lang.as("导入完成！") + "</p>");
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Column-validation errors report the row and one more than the column index, so an
            // index of 0 is shown as column 1. Any other exception shows its message on the page.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    // 查看序列号列表
    public IPage serialList() {
        // Lists the serial numbers generated for a dispatch order together with their bound
        // customer codes. Each row has a link that sends that single serial to the serial report
        // through sendPrint.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("查看序列号列表"));

        UISheetHelp sheetHelp = new UISheetHelp(jspPage.getToolBar(this));
        sheetHelp.addLine(Lang.as("查询派工单生成的序列号以及每个序列号绑定的客户码"));
        sheetHelp.addLine(Lang.as(
                "派工单号与客户码不能都为空，必须输入一个进项查询，都输入的话，按派工单号为主进行查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail.serialList")) {
            // The dispatch order number comes from the request or this page's buffer. The serial
            // filter is set only when a serial number parameter is present.
            String wkNo = jspPage.getValue(buff, "wkNo");

            DataRow row = new DataRow();
            row.setValue("WKNo_", wkNo);
            String serialNo = getRequest().getParameter("serialNo");
            if (Utils.isNotEmpty(serialNo)) {
                row.setValue("make_sn_", serialNo);
            }

            header.addLeftMenu(
                    String.format("FrmWorkPlanInfo?tbNo=%s", wkNo),
                    Lang.as("派工信息"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmWorkPlanDetail.serialList");
            search.buffer(buff).dataRow(row).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("派工单号"), "WKNo_").autofocus(true)));
            search.addBlock(style.getString(Lang.as("序列号"), "make_sn_"));
            search.addBlock(style.getString(Lang.as("客户码"), "cus_sn_"));

            search.loadConfig(this);

            search.readAll(this.getRequest(), "submit", "search");

            DataSet dataSet = SpringBean.get(SvrWorkStepProgress.class)
                    .searchWPSerialNoBind(this, search.dataRow());

            if (dataSet.isFail()) {
                return jspPage.setMessage(dataSet.message());
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("生产序列号"), "make_sn_", 5);
            col1.setShortName("");
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "num_");
            StringField col4 = new StringField(grid, Lang.as("绑定客户码"), "cus_sn_", 10);
            StringField col2 = new StringField(grid, Lang.as("备注"), "step_name_", 4);
            OperaField fdOpera = new OperaField(grid);
            fdOpera.setShortName("").setValue(Lang.as("打印序列号"))
                    .createUrl((dataset, url) -> {
                        // Each print link sends this order and that row's serial. The return url
                        // is the dispatch-info page for the order, and the link opens in a new
                        // tab.
                        url.setSite("FrmWorkPlanDetail.sendPrint")
                                .putParam("tbNos", wkNo)
                                .putParam("serialNo", dataset.getString("make_sn_"))
                                .putParam("printClassName", "TRptWorkPlanSerial")
                                .putParam("url", "FrmWorkPlanInfo?tbNo=" + wkNo)
                                .setTarget("_blank");
                    });

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1, fdOpera});

                grid.addLine().addItem(new AbstractField[]{col2, col3}
                ).setTable(true);

                grid.addLine().addItem(new AbstractField[]{col4});
            }

            // 需要弹出的提示文字
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch < 128 && Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Accepts only relative page names and checks just the part before the first "?". "FrmX?a=1"
     * passes, while "/x", "\x" and "a:b" are rejected, and an empty value returns false.
     */
    private static boolean isLocalPage(String page) {
        if (Utils.isEmpty(page)) {
            return false;
        }
        String path = page.split("\\?", 2)[0];
        return !path.startsWith("/") && !path.startsWith("\\") && !path.contains(":");
    }

    /**
     * Passes every function code to the default handler of the base class.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    // 定义插件接口
    public interface Plugin_FrmWorkPlanDetail_execute extends Plugin {

        /**
         * Adds search blocks to the main page's form. It receives the form style, the display mode
         * chosen for the device, and the user cache.
         */
        void execute_addSearch(VuiForm search, SsrFormStyleDefault style, int display,
                               IHandle handle, UserList userList);

        /**
         * Adds links to the main page's toolbar link section, before the batch-print entries.
         */
        void execute_addSheetUrl(UISheetUrl sheetUrl);

        /**
         * Adds desktop grid columns after the outsourcing price and before the online date.
         */
        void execute_addColumn(DataGrid grid);

        /**
         * Receives the desktop online-date column so the plugin can change how it renders.
         */
        void execute_setWKDate(AbstractField col);

        /**
         * Adds export links next to the Excel export, using the search result's service sign.
         */
        void execute_addExportUrl(UISheetExportUrl exportUrl, ServiceSign svr);
    }

    public interface Plugin_FrmWorkPlanDetail_batchPrint extends Plugin {
        /**
         * Replaces the whole batch-print action; the page it returns is what batchPrint returns.
         */
        IPage batchPrint_execute(CustomForm form) throws IOException, DocumentException;
    }

    public interface Plugin_FrmWorkPlanDetail_printWorkPlan extends Plugin {
        /**
         * Writes the print data to the response in place of the standard work-plan report.
         */
        void printWorkPlan_report(CustomForm form, DataSet dataSet) throws IOException, DocumentException;
    }

    public interface Plugin_FrmWorkPlanDetail_sendPrint extends Plugin {

        /**
         * Returns the order list in the form the plugin wants, possibly reordered. Its return
         * value replaces the list used for printing.
         */
        String sendPrint_attachSort(String tbNos);
    }
}
