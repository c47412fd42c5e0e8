/*
 * Renders a production progress report, the pages that drill into it, and the actions that change
 * the listed order lines. execute builds a search form and calls the SearchProPeocess service only
 * when the request carries submit or pageno. It then draws either phone cards or a PC grid, and
 * their checkboxes send values shaped "TBNo`It`PartCode" to the action methods. Most actions leave
 * "msg" in the per-user buffer named TFrmProProcess and redirect back, where execute shows the
 * message once and clears it; save instead prints a JSON result. execute also stores its last
 * search under "searchField" in that buffer, which detailSrcapAll reads back to total scrap for
 * the same search.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.BlockNumberField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIUrl;
import com.itextpdf.text.DocumentException;
import com.sytenix.make.reports.TranProcCostReport;
import com.sytenix.qc.service.SvrWorkStepProgress;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.DynamicDoubleField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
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
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Production progress form with drill-down pages for one order line. Prototype scope gives every
 * Spring lookup a fresh instance, so per-request state is never shared.
 *
 * Production progress form: shipment, scrap, rework and scrap-summary detail pages for one order
 * line or for a saved search. Prototype scope gives a new instance each time the form is looked
 * up, since it holds per-request state.
 *
 * Production progress form. It provides order material detail, picked-quantity detail, and online
 * output value for unfinished orders, plus Excel exports, batch printing and plugin-based prints.
 *
 * Production progress pages: order tracking, dispatch progress and merging MK detail lines.
 */
@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class TFrmProProcess extends CustomForm {

    /**
     * Hooks that execute hands its page parts to. attachFooter runs right after the built-in
     * footer buttons and attachMenu after the related-links entries. attachDataTotal runs between
     * the scrap total and the unfinished total. attachPrint and attachExport run only after a
     * successful search and receive that search's service sign. The enabled implementations are
     * fetched once per request through PluginFactory.getPlugins, and each hook is called on every
     * one of them in list order.
     */
    public interface Plugin_TFrmProProcess_execute extends Plugin {
        void execute_attachMenu(UISheetUrl menu);

        void execute_attachFooter(UIFooter footer);

        void execute_attachExport(IHandle handle, UISheetExportUrl exports, ServiceSign sign);

        void execute_attachDataTotal(UISheetLine section, DataSet dataSet);

        void execute_attachPrint(UISheetUrl menu, ServiceSign sign);
    }

    /**
     * Supplies the search-icon image URL drawn beside the date inputs in the split, closing and
     * closing-date popups.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the main progress page. The search form and the hidden popups are always drawn. The
     * query, result cards or grid, totals and export link appear only when submit or pageno is
     * non-empty, so a first visit shows just the form with its defaults.
     */
    @Override
    public IPage execute() {
        // For the account number checked here the whole page is handed to Frm164003Process and
        // nothing below runs.
        if ("164003".equals(getCorpNo()))
            return new RedirectPage(this, "Frm164003Process");

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产进度表"));

        UIFooter footer = jspPage.getFooter();
        // The check-all control targets "tbNos", the same name as the row checkboxes on both the
        // phone cards and the PC grid. splitMK, printPDF, sendBatchPrint, mergeDetail and
        // updateFinishDate all read that request parameter.
        footer.setCheckAllTargetId("tbNos");
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmProProcess.save')");
        // The close and reopen buttons pass 2 and 0; update() uses those values to choose its
        // closing and reopening messages.
        footer.addButton(Lang.as("结案"), "javascript:switchAction(2)");
        footer.addButton(Lang.as("反结案"), "javascript:switchAction(0)");
        footer.addButton(Lang.as("拆分订单"), "javascript:splitMK();");
        // The merge button is added only for the account number checked here; mergeDetail itself
        // does not test the account.
        if ("214011".equals(getCorpNo())) {
            footer.addButton(Lang.as("合并订单"), "javascript:mergeMK();");
        }

        // The plugin list is read once and reused for the footer, menu, totals, print and export
        // hooks, so every hook in one request sees the same set of plugins.
        List<Plugin_TFrmProProcess_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmProProcess_execute.class);
        pluginsList.forEach(plugin -> plugin.execute_attachFooter(footer));

        // This per-user buffer, named like the form, is shared with the action methods that
        // redirect back here: they leave "msg" in it, and the end of this method shows and clears
        // that message. The search form is bound to it with buffer(), and showDetail reads
        // TBDate_From and TBDate_To through a buffer of the same name.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            jspPage.addScriptFile("js/make/report/TFrmProProcess.js");
            // Calls helpers from the TFrmProProcess.js file added just above, then sets
            // overallRefresh on the page's Application object.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.print("Application.overallRefresh=true;");
            });
            // 拆分订单弹窗
            jspPage.appendContent(html -> {
                // Hidden split popup with a new delivery date and a required split remark. Its
                // confirm button calls submitMK in the page script. On the server, splitMK reads
                // receiveDate and splitRemark, which are hidden inputs added to form2 further
                // down.
                html.println("<div id='splitMK' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='ReceiveDate_' name='ReceiveDate_'", Lang.as("订单交期："));
                html.println("placeholder='yyyy-MM-dd' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('ReceiveDate_')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("%s<input id='SplitRemark' name='SplitRemark'", Lang.as("拆分备注："));
                html.println("placeholder='%s' required />", Lang.as("请输入拆分备注"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitMK()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 合并订单弹窗
            jspPage.appendContent(html -> {
                // Hidden merge confirmation popup. It carries no inputs of its own; its button
                // only calls submitMerge in the page script.
                html.println("<div id='mergeMK' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println(Lang.as("即将合并选中单据，请确认！"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitMerge()'>%s</button>",Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 结案备注弹窗
            String date = new FastDate().toString();
            jspPage.appendContent(html -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                // Unlike the other popups, this one is a real form that posts straight to
                // update(). The hidden tbNo and checkboxName start empty, and update() rejects the
                // request while either is still empty.
                html.println("<form method=\"post\" action=\"TFrmProProcess.update\">");
                html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                // newStatus starts at "0"; update() shows the reopen message for "0" and the close
                // message for "2".
                html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("  <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");

                html.println("  <div style='margin:0.2em 0 0 -1.3em'>%s", Lang.as("备注："));
                html.println("  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"%s\" required/>", Lang.as("备注不允许为空"));
                html.println("  </div>");

                html.println("  <div>%s", Lang.as("结案日期："));
                // The closing date defaults to today's date, computed once above; the user can
                // change it through the date dialog.
                html.println("  <input id='newFinishDate' name='newFinishDate' placeholder='yyyy-MM-dd' value=\"%s\"/>", date);
                html.println("  <span>");
                html.println("  <a href=\"javascript:showDateDialog('newFinishDate')\">");
                html.println("  <img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("  </a></span>");
                html.println("  </div>");

                html.println("  <div style=\"margin: 0.5em;\">");
                html.println("       <button name=\"submit\">%s</button>", Lang.as("确认"));
                html.println("       <button type=\"button\" id=\"cancel\">%s</button>", Lang.as("取消"));
                html.println("  </div>");
                html.println("  </form>");
                html.println("</div>");
            });

            // 修改结案日期弹窗
            jspPage.appendContent(html -> {
                // Hidden popup for changing the closing date of lines that are already closed. Its
                // button calls submitFinishDate in the page script. updateFinishDate reads the
                // date from finishDate1, a hidden input placed in form2 below.
                html.println("<div id='updateFinishDate' style='display: none;'>");
                html.println("<div>%s", Lang.as("结案日期："));
                html.println("<input id='newFinishDate1' name='newFinishDate1' placeholder='yyyy-MM-dd' value=\"%s\"/>", date);
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('newFinishDate1')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a></span>");
                html.println("</div>");

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitFinishDate()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 查询条件默认值
            DataRow dataRow = new DataRow();
            // The default range starts on the first day of the month four months back and ends
            // today. For example, on any day in June it starts on 1 February.
            dataRow.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            // Caps the result at 500 rows unless the user changes MaxRecord_ next to the search
            // text.
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            // Phones use the phone template and keep the optional blocks collapsed by default.
            // Other clients switch to the PC template and the chosen-display mode. The same
            // display value is applied to each optional block below.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The form submits back to this form's default entry, so a search re-enters execute
            // with submit set.
            search.action(TFrmProProcess.class.getSimpleName());
            SsrFormStyleDefault style = search.defaultStyle();
            {
                search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
                search.addBlock(style
                        .getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd")
                        .pattern("\\d{4}-\\d{2}-\\d{2}"))
                        .display(0);
                search.addBlock(style
                        .getCodeName(Lang.as("搜索客户"), "CusCode_", DialogConfig.showCusDialog()))
                        .display(display);
                search.addBlock(style
                        .getDateRange(Lang.as("订单交期"), "OutDate_From", "OutDate_To")
                        .placeholder("yyyy-MM-dd")
                        .pattern("\\d{4}-\\d{2}-\\d{2}"))
                        .display(display);
                search.addBlock(style
                        .getDateRange(Lang.as("生产交期"), "MakeDate_From", "MakeDate_To")
                        .placeholder("yyyy-MM-dd")
                        .pattern("\\d{4}-\\d{2}-\\d{2}"))
                        .display(display);
                search.addBlock(style
                        .getCodeName(Lang.as("部门名称"), "DeptCode_", "showDepartmentDialog"))
                        .display(display);
                search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                        .dialog("showProductClassDialog").readonly(true));
                search.addBlock(style.getString(Lang.as("品名查询"), "Desc_"));
                search.addBlock(style.getString(Lang.as("规格查询"), "Spec_"));
                search.addBlock(style.getString(Lang.as("订单编号"), "TBNo_"));
                // Codes of the MKFinish_ filter: "" means no filter, "0", "1" and "2" are the
                // three states drawn in the result column, and "3" combines the first two.
                // Choosing "2" also adds the change-closing-date button once results are shown.
                search.addBlock(style.getString(Lang.as("结案状态"), "MKFinish_")
                        .toMap("", Lang.as("全部状态"))
                        .toMap("0", Lang.as("未完成"))
                        .toMap("1", Lang.as("已完成"))
                        .toMap("2", Lang.as("已结案"))
                        .toMap("3", Lang.as("未完成+已完成")));
                search.addBlock(style.getString(Lang.as("管理编号"),"ManageNo"));
                search.addBlock(style.getDateRange(Lang.as("结案日期"), "FinishDate_From", "FinishDate_To")
                                .placeholder("yyyy-MM-dd")
                                .pattern("\\d{4}-\\d{2}-\\d{2}"))
                        .display(display);
                // The CaseClosed checkbox exists only for the account that also gets the merge
                // button; its value reaches the search service along with the rest of the row.
                if ("214011".equals(getCorpNo())) {
                    search.addBlock(style
                            .getBoolean(Lang.as("可结案明细"), "CaseClosed"));
                }
            }
            // The saved configuration is loaded first, and readAll with "submit" runs last, after
            // every block is in place. From then on dataRow, with the defaults set above, is the
            // single source of the query values below.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(this.getRequest(), "submit");

            // 分解产品分类
            String[] partClass = dataRow.getString("partClass").split("->");

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 提示
            {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("查询生产订单，销售订单的生产情况，结案备注可在【查看操作日志】菜单中查询"));
                section.addLine(Lang.as("订单编号前的【结】字标记为：订单已结案"));
            }
            // 相关操作
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // section2 is kept in a variable because plugins add menu entries to it here and print
            // entries after the search.
            section2.setCaption(Lang.as("相关操作"));
            section2.addUrl()
                    .setSite("FrmWPProcess")
                    .setName(Lang.as("派工进度表"))
                    .setTarget("_blank");
            section2.addUrl()
                    .setName(Lang.as("查看变更日志"))
                    .setSite("TSchViewUserLogs.searchTBChangeLog").setTarget("_blank");
            section2.addUrl()
                    .setName(Lang.as("订单用料分析"))
                    .setSite("TFrmProProcess.makeListAnalysis").setTarget("_blank");
            pluginsList.forEach(plugin -> plugin.execute_attachMenu(section2));
            // 提交查询或翻页时才显示数据
            String submit = this.getRequest().getParameter("submit");
            String pageNo = this.getRequest().getParameter("pageno");
            // Only a submitted search or a page change runs the query; a plain visit skips to the
            // message check at the bottom.
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {
                // 处理数据
                DataRow dataIn = new DataRow();
                dataIn.copyValues(dataRow);
                // partClass holds the chosen product class path joined with "->" and is split into
                // up to three levels. "A->B->C" sets Class1_, Class2_ and Class3_, while "A->B"
                // sets only the first two. An empty value still yields one empty element, so
                // Class1_ is set to "".
                if (partClass.length > 0) {
                    dataIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    dataIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    dataIn.setValue("Class3_", partClass[2]);
                }
                // On failure the service message is shown and the page is returned without grid,
                // totals, print or export entries.
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchProPeocess.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // The exact query input is saved as text so detailSrcapAll can restore it with
                // setJson and list scrap for the same search. Each successful search overwrites
                // it.
                buff.setValue("searchField", dataIn.toString());
                // form2 wraps the cards or grid, so the checked tbNos boxes post together with the
                // hidden receiveDate, splitRemark and finishDate1 fields that splitMK and
                // updateFinishDate read.
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                form.addHidden("receiveDate", "");
                form.addHidden("splitRemark", "");
                form.addHidden("finishDate1", "");
                // 添加动态列
                List<DoubleField> cols = new ArrayList<>();
                // The head field "set" lists the process columns as text such as "[P01`Cutting,
                // P02`Welding]". The brackets are removed and the rest is split on commas, giving
                // items of the form code`name. Each code is also the name of a numeric field in
                // the result rows.
                String setValue = dataOut.head().getString("set");
                setValue = setValue.replace("[", "").replace("]", "");
                String[] set = setValue.split(",");
                // 手机版使用卡片式展示
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(form);
                    chunk.dataSet(dataOut).strict(false);
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                    VuiBlock2101 block7 = new VuiBlock2101(chunk);
                    // The checkbox value joins order number, line and part code with backticks.
                    // update() splits that value into at least three parts, while splitMK,
                    // mergeDetail, printPDF and updateFinishDate use the first two.
                    block7.slot0(blockStyle.getCheckboxIt("tbNos", () -> String.format("%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"), dataOut.getString("PartCode_"))));
                    block7.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_")
                            .hideTitle());
                    VuiBlock2101 block11 = new VuiBlock2101(chunk);
                    block11.slot0(chunkStyle.getTBLinkField(Lang.as("订单编号"), "TBNo_").row());
                    block11.slot1(blockStyle.getRowString(Lang.as("订序"), "It_"));
                    block11.ratio(2, 1);
                    VuiBlock2101 block21 = new VuiBlock2101(chunk);
                    block21.slot0(blockStyle.getRowString(Lang.as("客户简称"), "CusName_")
                            .url(() -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite("CusInfo");
                                url.putParam("code", dataOut.getString("CusCode_"));
                                url.setTarget("_blank");
                                return url.getUrl();
                            }));
                    block21.slot1(blockStyle.getRowNumber(Lang.as("订单数"), "Num_"));
                    block21.ratio(2, 1);
                    VuiBlock2101 block31 = new VuiBlock2101(chunk);
                    // The management number shows only when part images are off, matching the PC
                    // grid, where the image column takes its place.
                    if (!CorpConfig.showPartImage(this)) {
                        block31.slot0(blockStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
                    }
                    // The dispatch count becomes a link to detailPlan only when it is above zero;
                    // otherwise it is plain text.
                    block31.slot1(chunkStyle.getCustomRowString(Lang.as("派工数"), "PlanNum_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("PlanNum_"));
                        if (dataOut.getDouble("PlanNum_") > 0) {
                            url.setSite("TFrmProProcess.detailPlan");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));
                    block31.ratio(2, 1);
                    // Process fields are paired two per block. temp counts the fields placed so
                    // far: an odd count opens a new block and fills slot0, and an even count fills
                    // slot1 of the current one. With three named processes, the first block gets
                    // processes 1 and 2, and a second block gets process 3 alone.
                    VuiBlock2101 block41 = null;
                    int temp = 1;
                    for (String item : set) {
                        if (!Utils.isEmpty(item)) {
                            String[] arr = item.trim().split("`");
                            // procCode is a final local, so each URL lambda keeps its own process
                            // code when the cards are rendered later.
                            final String procCode = arr[0];
                            // Items with no name after the backtick are skipped and do not advance
                            // temp, so they leave no gap in the pairing.
                            if ((arr.length > 1) && (!Utils.isEmpty(arr[1]))) {
                                BlockNumberField procField = blockStyle.getRowNumber(arr[1], procCode).url(() -> {
                                    UrlRecord url = new UrlRecord();
                                    url.setSite("TFrmProProcess.detailOP");
                                    url.putParam("procCode", procCode);
                                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                                    url.putParam("it", dataOut.getString("It_"));
                                    url.setTarget("_blank");
                                    return url.getUrl();
                                });
                                if (temp % 2 == 1) {
                                    block41 = new VuiBlock2101(chunk);
                                    block41.slot0(procField);
                                } else {
                                    if (block41 != null)
                                        block41.slot1(procField);
                                }
                                temp++;
                            }
                        }
                    }
                    VuiBlock2101 block51 = new VuiBlock2101(chunk);
                    block51.slot0(chunkStyle.getCustomRowString(Lang.as("入库数"), "ADNum_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("ADNum_"));
                        if (dataOut.getDouble("ADNum_") > 0) {
                            url.setSite("TFrmProProcess.detailAD");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            url.putParam("tb", "MK");
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));
                    // The unfinished quantity is drawn in red with up to four decimals, so 12.5
                    // shows as 12.5 and 3.00001 as 3.
                    block51.slot1(chunkStyle.getCustomRowString(Lang.as("欠交数"), "NotFNum",
                            () -> String.format("<font style=\"color: red;\">%s</font>", Utils.formatFloat("0.####", dataOut.getDouble("NotFNum")))));
                    VuiBlock2101 block61 = new VuiBlock2101(chunk);
                    // Rework quantity appears only for the account number checked here. Otherwise
                    // slot0 of this block stays empty and the scrap quantity sits alone in slot1.
                    if ("224005".equals(getCorpNo())) {
                        block61.slot0(chunkStyle.getCustomRowString(Lang.as("返工数量"), "ReworkNum_", () -> {
                            UIUrl url = new UIUrl().setText(dataOut.getString("ReworkNum_"));
                            if (dataOut.getDouble("ReworkNum_") > 0) {
                                url.setSite("TFrmProProcess.detailRework");
                                url.putParam("tbNo", dataOut.getString("TBNo_"));
                                url.putParam("it", dataOut.getString("It_"));
                                url.setTarget("_blank");
                            }
                            return url.toString();
                        }));
                    }
                    block61.slot1(chunkStyle.getCustomRowString(Lang.as("报废数"), "SrcapNum_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("SrcapNum_"));
                        if (dataOut.getDouble("SrcapNum_") > 0) {
                            url.setSite("TFrmProProcess.detailSrcap");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));
                    VuiBlock2101 block71 = new VuiBlock2101(chunk);
                    block71.slot0(blockStyle.getRowString(Lang.as("生产交期"), "MakeDate_"));
                    block71.slot1(chunkStyle.getCustomRowString(Lang.as("领料日期"), "BADate_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("BADate_"));
                        if (!"".equals(dataOut.getString("BADate_"))) {
                            url.setSite("TFrmProProcess.detailBA");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));
                    VuiBlock2101 block81 = new VuiBlock2101(chunk);
                    // Maps the closing state to a label: 0 in red, 1 in green, 2 plain, and any
                    // other value is printed as its number.
                    block81.slot0(chunkStyle.getCustomRowString(Lang.as("结案否"), "MKFinish_", () -> {
                        String finish;
                        int mkFinish = dataOut.getInt("MKFinish_");
                        switch (mkFinish) {
                            case 0 -> finish = String.format("<font style=\"color: red;\">%s</font>", Lang.as("未完成"));
                            case 1 -> finish = String.format("<font style=\"color: #18de51;\">%s</font>", Lang.as("已完成"));
                            case 2 -> finish = Lang.as("已结案");
                            default -> finish = "" + mkFinish;
                        }
                        return finish;
                    }));
                    // Stock is left out when the StdCommon customer check returns true, matching
                    // the PC grid.
                    if (!StdCommon.CUSTOMER_HengWang(this)) {
                        block81.slot1(blockStyle.getRowNumber(Lang.as("库存量"), "Stock_"));
                    }
                    VuiBlock2101 block91 = new VuiBlock2101(chunk);
                    block91.slot0(blockStyle.getRowString(Lang.as("部门名称"), "DeptName_"));
                    // The shipped quantity links to detailOut for this order line only when it is
                    // above zero.
                    block91.slot1(chunkStyle.getCustomRowString(Lang.as("出库数量"), "OutNum_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("OutNum_"));
                        if (dataOut.getDouble("OutNum_") > 0) {
                            url.setSite("TFrmProProcess.detailOut");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                        }
                        return url.toString();
                    }));
                    VuiBlock2101 block101 = new VuiBlock2101(chunk);
                    block101.slot0(blockStyle.getRowString(Lang.as("单位"), "Unit_"));
                    block101.slot1(blockStyle.getRowString(Lang.as("订单交期"), "OutDate_"));
                    VuiBlock2101 block111 = new VuiBlock2101(chunk);
                    block111.slot0(blockStyle.getRowString(Lang.as("结案原因"), "FinishRemark_"));
                    block111.slot1(blockStyle.getRowString(Lang.as("结案时间"), "FinishDate_"));
                    VuiBlock1101 block141 = new VuiBlock1101(chunk);
                    block141.slot0(blockStyle.getRowString(Lang.as("单身备注"), "Remark_"));
                } else {
                    // 将dataSet数据加载到表格中
                    DataGrid grid = jspPage.createGrid(form, dataOut);
                    {
                        // Selection column for the PC grid; its checkbox carries the same
                        // TBNo`It`PartCode value as the phone cards.
                        AbstractField selectField = new CustomField(grid, Lang.as("选择"), 3);
                        selectField.setShortName("");
                        selectField.setAlign("center");
                        selectField.createText((record, html) -> {
                            html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                                    record.getString("TBNo_"), record.getString("It_"), record.getString("PartCode_"));
                        });
                        // 序号
                        new ItField(grid);
                        TBLinkField col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
                        col1.createText((record, html) -> {
                            String tbNo = record.getString("TBNo_");
                            UIUrl url = new UIUrl();
                            // The edit page is chosen from a two-character piece of the order
                            // number, taken with Utils.copy, so each order type opens its own
                            // TFrmTran page.
                            url.setSite("TFrmTran%s.modify", Utils.copy(tbNo, 1, 2));
                            url.putParam("tbNo", tbNo);
                            url.setTarget("_blank");
                            String urlText = tbNo;
                            // 结案加标识
                            if (record.getInt("Finish_") == 2) {
                                urlText = String.format(
                                        "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;' title='%s'>%s</span>%s",
                                        Lang.as("订单已结案"), Lang.as("结"), urlText);
                            }
                            url.setText(urlText);

                            html.println(url.toString());
                        });
                        col1.setWidth(8);
                        new StringField(grid, Lang.as("订序"), "It_", 3);
                        new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                        StringField col17 = null;
                        // 图片，是否显示图片
                        if (CorpConfig.showPartImage(this)) {
                            // Exactly one of the image column and the management number column is
                            // added, depending on showPartImage.
                            StringField col19 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 7);
                            col19.createText((record, html) -> {
                                String url = record.getString("ImgUrl_");
                                if (!"".equals(url)) {
                                    UIImage image = new UIImage();
                                    image.setSrc(url).setWidth("100").setHeight("100");
                                    image.output(html);
                                } else
                                    html.print("");
                            });
                        } else {
                            col17 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                            // Clicking the management number calls showDetailed in the page script
                            // with the row's record number and a showDetail URL. showDetail
                            // queries lines by that management number within the saved date range.
                            col17.createUrl((record, url) -> {
                                String url11 = String.format("TFrmProProcess.showDetail?manageNo=%s", record.getString("ManageNo_"));
                                url.setSite(String.format("javascript:showDetailed('%s','%s',1)", record.dataSet().recNo(), url11));
                            });
                        }
                        DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                        col3.setShortName("");
                        // The Volume_ column appears only when the OP-field option is on; the same
                        // option adds the technician columns on the report detail pages.
                        if (CorpConfig.enableOPFields(this)) {
                            new DoubleField(grid, Lang.as("线径"), "Volume_");
                        }
                        new DoubleField(grid, Lang.as("订单数"), "Num_", 4);
                        DoubleField col6 = new DoubleField(grid, Lang.as("派工数"), "PlanNum_", 4);
                        // As on the phone card, the dispatch count links to detailPlan only when
                        // it is above zero.
                        col6.createUrl((record, url) -> {
                            if (record.getDouble("PlanNum_") > 0) {
                                url.setSite("TFrmProProcess.detailPlan");
                                url.putParam("tbNo", record.getString("TBNo_"));
                                url.putParam("it", record.getString("It_"));
                                url.setTarget("_blank");
                            }
                        });
                        // Parses "set" the same way as the phone layout. Each named process
                        // becomes a DynamicDoubleField bound to its code and linked to detailOP.
                        // It is also remembered in cols so its total can be shown among the data
                        // totals.
                        for (String item : set) {
                            if (!Utils.isEmpty(item)) {
                                String[] arr = item.trim().split("`");
                                final String procCode = arr[0];
                                if ((arr.length > 1) && (!Utils.isEmpty(arr[1]))) {
                                    DynamicDoubleField col = new DynamicDoubleField(grid, arr[1], procCode, 4);
                                    col.createUrl((record, url) -> {
                                        url.setSite("TFrmProProcess.detailOP");
                                        url.putParam("procCode", procCode);
                                        url.putParam("tbNo", record.getString("TBNo_"));
                                        url.putParam("it", record.getString("It_"));
                                        url.setTarget("_blank");
                                    });
                                    ((List) cols).add(col);
                                }
                            }
                        }
                        // 入库数
                        DoubleField col7 = new DoubleField(grid, Lang.as("入库数"), "ADNum_", 4);
                        col7.createUrl((record, url) -> {
                            if (record.getDouble("ADNum_") > 0) {
                                url.setSite("TFrmProProcess.detailAD");
                                url.putParam("tbNo", record.getString("TBNo_"));
                                url.putParam("it", record.getString("It_"));
                                url.putParam("tb", "MK");
                                url.setTarget("_blank");
                            }
                        });
                        // 返工数量
                        DoubleField col19 = null;
                        // The rework column is added only for the account number checked here; the
                        // col19 variable is reused for the scrap column right after.
                        if ("224005".equals(getCorpNo())) {
                            col19 = new DoubleField(grid, Lang.as("返工数量"), "ReworkNum_", 4);
                            col19.createUrl((record, url) -> {
                                if (record.getDouble("ReworkNum_") > 0) {
                                    url.setSite("TFrmProProcess.detailRework");
                                    url.putParam("tbNo", record.getString("TBNo_"));
                                    url.putParam("it", record.getString("It_"));
                                    url.setTarget("_blank");
                                }
                            });
                        }
                        // 报废数
                        col19 = new DoubleField(grid, Lang.as("报废数"), "SrcapNum_", 4);
                        // The scrap count links to the per-line detailSrcap page only when it is
                        // above zero.
                        col19.createUrl((record, url) -> {
                            if (record.getDouble("SrcapNum_") > 0) {
                                url.setSite("TFrmProProcess.detailSrcap");
                                url.putParam("tbNo", record.getString("TBNo_"));
                                url.putParam("it", record.getString("It_"));
                                url.setTarget("_blank");
                            }
                        });
                        // 欠交数
                        DoubleField col14 = new DoubleField(grid, Lang.as("欠交数"), "NotFNum", 4);
                        // Same red, four-decimal formatting of the unfinished quantity as on the
                        // phone card.
                        col14.createText((record, html) -> {
                            html.print("<font style=\"color: red;\">%s</font>",
                                    Utils.formatFloat("0.####", record.getDouble("NotFNum")));
                        });
                        if (!StdCommon.CUSTOMER_HengWang(this))
                            new DoubleField(grid, Lang.as("库存量"), "Stock_", 4);
                        // 生产交期
                        AbstractField col8 = new DateField(grid, Lang.as("生产交期"), "MakeDate_");
                        col8.setWidth(6);
                        // The PrintTimes_ column is shown only when the proProcessShowPrintTimes
                        // option is on.
                        if (CorpConfig.proProcessShowPrintTimes(this))
                            new StringField(grid, Lang.as("印数"), "PrintTimes_", 3);

                        StringField col10 = new StringField(grid, Lang.as("结案否"), "MKFinish_", 4);
                        col10.setAlign("center");
                        // Same closing-state labels as the phone card: 0 red, 1 green, 2 plain,
                        // any other value as its number.
                        col10.createText((record, html) -> {
                            int mkFinish = record.getInt("MKFinish_");
                            switch (mkFinish) {
                                case 0:
                                    html.print("<font style=\"color: red;\">%s</font>", Lang.as("未完成"));
                                    break;
                                case 1:
                                    html.print("<font style=\"color: #18de51;\">%s</font>", Lang.as("已完成"));
                                    break;
                                case 2:
                                    html.print(Lang.as("已结案"));
                                    break;
                                default:
                                    html.print("" + mkFinish);
                                    break;
                            }
                        });

                        // 备注
                        AbstractGridLine line1 = grid.getLine(1);
                        // Second grid line of each record: a blank leading cell followed by an
                        // editable remark cell. save() later reads TBNo_, It_ and Remark_ from the
                        // posted JSON and sends them to updateRemark.
                        new StringField(line1, "", "blank_");
                        StringField colMark = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                        colMark.setReadonly(false);

                        // Adds the expander toggle. Fields created on grid.getExpender() below
                        // belong to that expandable area rather than to the main columns.
                        ExpendField expend = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                        expend.setShortName("");
                        // The remark button toggles the second line of its own record by element
                        // id; for example, record 3 toggles "tr3_1". This lets a remark line that
                        // starts hidden be opened and filled.
                        OperaField opera = new OperaField(grid, Lang.as("备注"), 3);
                        opera.setValue(Lang.as("备注"));
                        opera.createUrl((record, url) -> {
                            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                        });
                        // The pick date links to detailBA only when the row has a date.
                        DateField col9 = new DateField(grid.getExpender(), Lang.as("领料日期"), "BADate_");
                        col9.createUrl((record, url) -> {
                            if (!"".equals(record.getString("BADate_"))) {
                                url.setSite("TFrmProProcess.detailBA");
                                url.putParam("tbNo", record.getString("TBNo_"));
                                url.putParam("it", record.getString("It_"));
                                url.setTarget("_blank");
                            }
                        });
                        new StringField(grid.getExpender(), Lang.as("单位"), "Unit_");
                        new StringField(grid.getExpender(), Lang.as("部门名称"), "DeptName_");
                        new StringField(grid.getExpender(), Lang.as("单头备注"), "RemarkH_");
                        new DateField(grid.getExpender(), Lang.as("订单交期"), "OutDate_");
                        DoubleField col15 = new DoubleField(grid.getExpender(), Lang.as("出库数量"), "OutNum_", 4);
                        col15.createUrl((record, url) -> {
                            if (record.getDouble("OutNum_") > 0) {
                                url.setSite("TFrmProProcess.detailOut");
                                url.putParam("tbNo", record.getString("TBNo_"));
                                url.putParam("it", record.getString("It_"));
                            }
                        });
                        new StringField(grid.getExpender(), Lang.as("结案原因"), "FinishRemark_");
                        new StringField(grid.getExpender(), Lang.as("结案时间"), "FinishDate_");
                        // The remark line starts hidden when the row has no remark.
                        grid.setBeforeOutput(line -> {
                            String remark = line.dataSet().getString("Remark_");
                            line.setVisible(!"".equals(remark));    // 有备注才显示
                        });
                        // The remark cell spans all master columns but one, leaving room for the
                        // blank first cell. With 20 master fields, the remark spans 19.
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                // 数据合计
                if (dataRow.getInt("MKFinish_") == 2)
                    footer.addButton(Lang.as("修改结案日期"), "javascript:updateFinishDate()");
                {
                    UISheetLine section = new UISheetLine(toolbar);
                    section.setCaption(Lang.as("数据合计"));
                    // Totals cover the whole result. The dynamic process fields are registered
                    // from cols first, then scrap and unfinished quantities, and run() is called
                    // once after all fields are added.
                    SumRecord sum = new SumRecord(dataOut);
                    cols.forEach(col -> sum.addField(col.getField()));
                    sum.addField("SrcapNum_", "NotFNum").run();
                    // The scrap total links to detailSrcapAll with an empty procCode. That page
                    // reuses the search stored under "searchField" above and, for an empty code,
                    // uses the transfer-out title for OutNum_.
                    new StrongItem(section)
                            .setName(String.format("<a href=\"TFrmProProcess.detailSrcapAll?procCode=\" style=\"margin-left: -0.5em;\" target=\"_blank\">%s</a>", Lang.as("报废数量")))
                            .setValue(sum.getDouble("SrcapNum_"));
                    // Plugin totals land between the scrap and unfinished totals because of where
                    // this call sits.
                    pluginsList.forEach(plugin -> plugin.execute_attachDataTotal(section, dataOut));
                    new StrongItem(section).setName(Lang.as("未交数量"))
                            .setValue(sum.getDouble("NotFNum"));
                    // Adds one total per process column, titled with the column's header and read
                    // by its field code.
                    cols.forEach(col -> {
                        new StrongItem(section)
                                .setName(col.getName())
                                .setValue(sum.getDouble(col.getField()));
                    });
                }
                pluginsList.forEach(plugin -> plugin.execute_attachPrint(section2, svr));
                // 导出Excel
                {
                    UISheetExportUrl section = new UISheetExportUrl(toolbar);
                    UrlRecord url = section.addUrl();
                    url.setName(Lang.as("导出Excel"));
                    // The export link to exportProc carries the service id and export key of this
                    // search.
                    url.setSite("TFrmProProcess.exportProc");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                    pluginsList.forEach(plugin -> plugin.execute_attachExport(this, section, svr));
                }
            }
            // Messages left in the buffer by the action methods are shown once and then cleared,
            // so a reload does not repeat them.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export through ExportExcelQueue. It passes the list page with pageno=1, the
     * form name and the TFrmProProcess.export template id.
     */
    public IPage exportProc() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmProProcess?pageno=1",
                "TFrmProProcess", "TFrmProProcess.export");
    }

    /**
     * Saves edited line remarks. It answers by printing a ResultMessage to the response and
     * returning null, instead of building a page.
     */
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val); // 通过上传的 json 串，合成 dataSet
        // An empty posted data set is refused with a message, and nothing is sent to the service.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return null;
        }
        // Only TBNo_, It_ and Remark_ are copied from each posted row, so other fields in the JSON
        // never reach updateRemark.
        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.setValue("TBNo_", dataSet.getString("TBNo_"));
            dataIn.setValue("It_", dataSet.getString("It_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
        }
        // 接着调用服务保存数据
        ServiceSign svr = ManufactureServices.TAppProProcess.updateRemark.callLocal(this, dataIn);
        // setResult(true) is set only on success; on failure only the service message is set.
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
     * Builds a PDF of process cost sheets for the checked lines. Each line's print data is split
     * into small groups, and the result is written straight to the response.
     */
    public IPage printPDF() throws IOException, DocumentException, WorkingException {
        // Problems are reported through the list page's buffer and a redirect to
        // TFrmProProcess?pageno=1. That redirect re-runs the list search because pageno is set.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            String[] tbNos = getRequest().getParameterValues("tbNos");
            // 判断是否勾选了记录
            if (tbNos == null) {
                buff.setValue("msg", Lang.as("请先勾选需要打印的记录！"));
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }

            // 指定帐套打印时每联只打四条信息，其他公司打印时每页只打印3条信息
            int index = 3;
            // Groups hold three rows, or four for the account number checked here. The same size
            // is sent to getPrintData as Index.
            if ("184020".equals(getCorpNo()))
                index = 4;

            // Only the first tbNos value is used. Its brackets are stripped and it is split on
            // commas, so it is expected to hold one bracketed list. For example,
            // "[MK001`1`P1,MK001`2`P2]" gives two items.
            String arr = tbNos[0].replace("[", "").replace("]", "");
            tbNos = arr.split(",");

            // 调用工序信息查询服务
            ServiceSign procSvr = PdmServices.SvrWorkStep.getProcess.callLocal(this);
            // getProcess supplies the process list, and each checked line is printed once per
            // process. An empty list stops the print with a message asking for processes to be set
            // up first.
            if (procSvr.isFail())
                throw new WorkingException(procSvr.message());

            DataSet dataSet = procSvr.dataOut();
            if (dataSet.eof()) {
                buff.setValue("msg", Lang.as("请先在【生产工序管理】中维护好相应工序再进行打印！"));
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }

            // 通过DataSet将数据传过去
            List<DataSet> list = new LinkedList<>();
            // Each item is split on backticks into order number and line. getPrintData is called
            // for every line and process pair: with 2 lines and 3 processes that is 6 calls. The
            // first failure stops the whole print with the service message.
            for (String item : tbNos) {
                String tbNo = item.split("`")[0].trim();
                String it = item.split("`")[1].trim();
                dataSet.first();
                while (dataSet.fetch()) {
                    DataRow headIn = new DataRow().setValue("OrdNo_", tbNo) //
                            .setValue("OrdIt_", it) //
                            .setValue("ProcCode_", dataSet.getString("Code_")) //
                            .setValue("Index", index);
                    ServiceSign svr = ManufactureServices.TAppODToTB.getPrintData.callLocal(this, headIn);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.message());
                        return new RedirectPage(this, "TFrmProProcess?pageno=1");
                    }

                    // 重新分组
                    DataSet dataOut = svr.dataOut();
                    DataSet data = new DataSet();
                    while (dataOut.fetch()) {
                        // Splits each result into groups of index rows. With index 3 and 7 rows,
                        // rows 1, 4 and 7 start groups, giving 3, 3 and 1 rows. At the first group
                        // start, data is still empty and is not added. Each group carries a copy
                        // of the result head.
                        if ((dataOut.recNo() - 1) % index == 0) {
                            if (!data.eof())
                                list.add(data);
                            data = new DataSet();
                        }
                        data.head().copyValues(dataOut.head());
                        data.append().copyRecord(dataOut.current());
                    }
                    // The last, possibly partial group is added after the loop; a result with no
                    // rows adds nothing.
                    if (!data.eof())
                        list.add(data);
                }
            }

            // 判断是否有数据
            if (list.size() == 0) {
                // When no call returned any row, no PDF is produced and the list page shows the
                // message instead.
                buff.setValue("msg", Lang.as("没有符合条件的数据，请确认勾选商品是否存在工序报价！"));
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }

            // 快捷打印,调用服务 TAppODToTB.proProcessPrintTimes
            String fastPrint = getRequest().getParameter("fastPrint");
            // With fastPrint=true, proProcessPrintTimes is run for each checked line before the
            // PDF is written. The first failure redirects with its message and no PDF is produced;
            // lines handled before it have already been sent.
            if ("true".equals(fastPrint)) {
                for (String item : tbNos) {
                    String tbNo = item.split("`")[0].trim();
                    String it = item.split("`")[1].trim();
                    LocalService printSvr = new LocalService(this, "TAppODToTB.proProcessPrintTimes");
                    if (!printSvr.exec("OrdNo_", tbNo, "OrdIt_", it)) {
                        buff.setValue("msg", printSvr.message());
                        return new RedirectPage(this, "TFrmProProcess?pageno=1");
                    }
                }
            }
            // The report gets the whole group list and is started with the first group. The method
            // returns null because the PDF itself is the response.
            TranProcCostReport export = new TranProcCostReport(getResponse());
            export.setList(list);
            export.export(list.get(0));
        }
        return null;
    }

    /**
     * Closes or reopens the checked lines from the finish-remark popup form, then redirects to the
     * list. A message is left in the buffer for validation failures, service errors and the two
     * known statuses.
     */
    public IPage update() {
        String chk = getRequest().getParameter("checkboxName");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");
        String newFinishDate = getRequest().getParameter("newFinishDate");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            String tbNoStr = getRequest().getParameter("tbNo");
            // tbNo holds comma-separated checkbox values, each shaped TBNo`It`PartCode.
            if (Utils.isEmpty(tbNoStr)) {
                buff.setValue("msg", Lang.as("您未选中需结案的订单明细，请选中后再结案！"));
                return new RedirectPage(this, "TFrmProProcess");
            }
            String[] tbNos = tbNoStr.split(",");
            // checkboxName is only checked for presence; its value is not used otherwise.
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", Lang.as("您未选中需结案的订单明细，请选中后再结案！"));
                return new RedirectPage(this, "TFrmProProcess");
            }

            // An empty remark is refused before any service call.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", Lang.as("您没有输入结案备注，请输入后再结案！"));
                return new RedirectPage(this, "TFrmProProcess");
            }

            // 结案，调用服务 TAppODToTB.update_finish
            DataSet dataIn = new DataSet();
            // Each value must split into at least three parts; a malformed one stops the request
            // and names the offending value. Every row gets the same status, remark and closing
            // date.
            if (tbNos.length > 0)
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("`");
                    if (arr.length < 3) {
                        buff.setValue("msg", String.format(Lang.as("数据 %s 不正确，请刷新后重试！"), tbNo));
                        return new RedirectPage(this, "TFrmProProcess");
                    }

                    dataIn.append();
                    dataIn.setValue("TBNo_", arr[0]);
                    dataIn.setValue("It_", arr[1]);
                    dataIn.setValue("PartCode_", arr[2]);
                    dataIn.setValue("Value", newStatus);
                    dataIn.setValue("FinishRemark_", finishRemark); // 结案备注
                    dataIn.setValue("FinishDate_", newFinishDate); // 结案日期
                }

            // All rows go to update_finish in one call.
            ServiceSign svr = ManufactureServices.TAppODToTB.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmProProcess");
            }

            // When closing, the service can return a checkMsg in its head, which replaces the
            // default success text. Reopening ("0") gets a fixed message, and any other status
            // leaves no message.
            if ("2".equals(newStatus)) {
                String checkMsg = svr.dataOut().head().getString("checkMsg");
                buff.setValue("msg",
                        Utils.isEmpty(checkMsg) ? Lang.as("单项结案，执行完成！") : checkMsg);
            }
            if ("0".equals(newStatus))
                buff.setValue("msg", Lang.as("单项反结案，执行完成！"));
        }
        return new RedirectPage(this, "TFrmProProcess");
    }

    /**
     * 拆分明细，交期 receiveDate 不能为空
     */
    public IPage splitMK() {

        // 验证数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            // Splitting needs at least one checked line and a non-empty new delivery date; the
            // remark is passed as given, even when empty.
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要拆分的订单记录！"));
                return new RedirectPage(this, "TFrmProProcess");
            }

            String receiveDate = getRequest().getParameter("receiveDate");
            // Unlike the other redirects here, this one adds submit=true, so the list re-runs its
            // search.
            if (receiveDate == null || "".equals(receiveDate)) {
                buff.setValue("msg", Lang.as("订单交期为空，不允许进行拆分！"));
                return new RedirectPage(this, "TFrmProProcess?submit=true");
            }

            String remark = getRequest().getParameter("splitRemark");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ReceiveDate_", receiveDate);
            dataIn.head().setValue("Remark_", remark);

            // All checked lines must belong to one order. oldTbNo holds the previous order number,
            // and the first item passes because it is still empty. MK1`1 then MK1`2 passes; MK1`1
            // then MK2`1 stops at the second item.
            String oldTbNo = "";
            for (String item : items) {
                String[] arr = item.split("`");

                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", Lang.as("请选择同一生产订单的明细进行拆分！"));
                    return new RedirectPage(this, "TFrmProProcess");
                }

                // The head keeps the order number, rewritten with the same value on each pass, and
                // each line number becomes one row.
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }

            // 调用服务拆分订单明细，返回单号
            ServiceSign svr = TradeServices.TAppTranOD.splitMKDetail.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                // An empty TBNo_ in the reply means the service only changed the delivery date.
                // Otherwise the reply names the new order, which is shown as a link to its edit
                // page.
                String tbNo = svr.dataOut().head().getString("TBNo_");
                String str;
                if (!"".equals(tbNo)) {
                    String url = String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                    str = String.format(Lang.as("拆分订单成功，单号为：%s "), url);
                } else {
                    str = Lang.as("订单交期变更完成");
                }
                buff.setValue("msg", str);
            }
        }
        return new RedirectPage(this, "TFrmProProcess");
    }

    /**
     * Lists pick (BA) documents for one order line. Rows whose IsPartCode_ is set get a "+" that
     * opens this same page for that part through showBillDetailed.
     */
    public IPage detailBA() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/make/report/TFrmProProcess.js");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("领料明细"));

        // tbNo and it are required. partCode narrows the query to one part, and pid carries the
        // row path of the parent list when the page is opened from a "+".
        String tbNo = getRequest().getParameter("tbNo");
        String its = getRequest().getParameter("it");
        String partCode = getRequest().getParameter("partCode");
        String pid = getRequest().getParameter("pid");
        // The paired stopRun calls compare each required parameter with null and with the empty
        // string, and report a missing order number or line.
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, its);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", its);

        // 调用领料明细查询服务
        DataRow dataRow = DataRow.of(
                "TB_", TBType.BA.name(),
                "TBNo_", tbNo,
                "It_", its);
        // PartCode_ is added only when partCode is not blank, so the top-level call has no part
        // filter.
        if (!Utils.isBlank(partCode))
            dataRow.setValue("PartCode_", partCode);
        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this, dataRow);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        // opera2 shows the "+" for expandable rows and stays empty for the rest.
        OperaField col0 = new OperaField(grid, "", 2);// 用来显示 "+" 号空白行
        col0.setField("opera2");
        col0.createUrl((rd, ref) -> {
            // The field object is shared by all rows, so its value is reset before each row is
            // decided. Without the reset, a "+" from an earlier row would show on rows without
            // IsPartCode_.
            col0.setValue("");
            if (!Utils.isEmpty(rd.getString("IsPartCode_"))) {
                col0.setValue("+");
                String detailUrl = String.format("TFrmProProcess.detailBA?tbNo=%s&it=%s&partCode=%s", tbNo, its,
                        rd.getString("IsPartCode_"));
                // The row id joins the parent path and this record number with "-". Record 3 under
                // pid "2" gives "2-3"; record 3 with no pid gives "3".
                String it = (pid == null ? "" : pid + "-") + rd.dataSet().recNo();
                // Both values go through escapeJsString because they sit inside single-quoted
                // JavaScript strings in the href.
                ref.setSite(String.format("javascript:showBillDetailed('%s','%s')", escapeJsString(it),
                        escapeJsString(detailUrl))).setCssStyle("font-size: 1.6rem");
            }
        });
        TBLinkField col1 = new TBLinkField(grid, Lang.as("领料单号"), "TBNo_");
        StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");

        DoubleField col8 = new DoubleField(grid, Lang.as("应领数量"), "NeedNum_", 4);
        DoubleField col5 = new DoubleField(grid, Lang.as("已领数量"), "Num_", 4);
        DoubleField col9 = new DoubleField(grid, Lang.as("超领数量"), "OutstripNum", 4);
        DateField col6 = new DateField(grid, Lang.as("单据日期"), "TBDate_", 5);
        StringField col7 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 4);
        UserField col10 = new UserField(grid, Lang.as("制单人员"), "AppUser_", "AppName_");
        UserField col11 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");

        // On phones the columns are regrouped into lines of one or two fields, shown as small
        // tables.
        if (getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col8).setTable(true);
            grid.addLine().addItem(col5, col9).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
            grid.addLine().addItem(col10, col11).setTable(true);
        }

        // 添加说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("领料明细列表！"));

        // 数据合计
        double totalNum = 0;
        // Sums the picked quantity Num_ over all rows; for example, rows of 5, 3.5 and 1.5 give
        // 10.
        dataOut.first();
        while (dataOut.fetch())
            totalNum = totalNum + dataOut.getDouble("Num_");
        UISheetLine section2 = new UISheetLine(toolbar);
        section2.setCaption(Lang.as("数据合计"));
        new StrongItem(section2).setName(Lang.as("数量")).setValue(totalNum);

        // 链接
        UISheetUrl section3 = new UISheetUrl(toolbar);
        UrlRecord url = section3.addUrl();
        url.setName(Lang.as("生产领料单"));
        url.setSite("TFrmTranBA");

        return jspPage;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-'
                    || ch == '_' || ch == '.')
                sb.append(ch);
            else if (ch < 0x100)
                sb.append(String.format("\\x%02x", (int) ch));
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    public IPage detailAD() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        String tb = getRequest().getParameter("tb");
        // This form's links pass tb=MK, which gives a back link to this form; any other value
        // links back to TSchOrdPlan instead.
        if (TBType.MK.name().equals(tb)) {
            header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        } else {
            header.addLeftMenu("TSchOrdPlan", Lang.as("订单进度查询"));
        }
        header.setPageTitle(Lang.as("入库明细"));

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);
        // Asks SearchDetail for AD documents of the order line; detailBA uses the same service
        // with type BA.
        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this,
                DataRow.of("TB_", TBType.AD.name(), "TBNo_", tbNo, "It_", it));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // Phones get cards whose stock-in number is linked through SsrTemplateUtils; other clients
        // get a plain grid with the same fields.
        if (getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut);
            chunk.strict(false);
            SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
            SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
            var block = new VuiBlock2101(chunk);
            block.slot0(chunkStyle.getIt());
            block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
            var block1 = new VuiBlock3201(chunk);
            block1.slot0(chunkStyle2.getCustomString(Lang.as("入库单号"), "TBNo_",
                    () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
            block1.slot1(chunkStyle.getString(Lang.as("单序"), "It_"));
            block1.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));
            var block2 = new VuiBlock3201(chunk);
            block2.slot0(chunkStyle.getNumber(Lang.as("入库数量"), "Num_"));
            block2.slot1(chunkStyle.getString(Lang.as("部门代码"), "DeptCode_"));
            block2.slot2(chunkStyle.getString(Lang.as("部门名称"), "DeptName_"));
        } else {
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new TBLinkField(grid, Lang.as("入库单号"), "TBNo_");
            new StringField(grid, Lang.as("单序"), "It_", 3);
            new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            col4.setAlign("center");
            new DoubleField(grid, Lang.as("入库数量"), "Num_", 4);
            new StringField(grid, Lang.as("部门代码"), "DeptCode_", 4);
            new StringField(grid, Lang.as("部门名称"), "DeptName_", 4);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("入库明细列表！"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName(Lang.as("完工入库单"));
        url.setSite("TFrmTranAD");

        return jspPage;
    }

    /**
     * Shows the dispatch documents for one order line. If there are any, it then shows the work
     * reports of that line and the per-step progress of those dispatch documents.
     */
    public IPage detailPlan() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("派工明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("派工明细列表"));

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);

        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailPlan.callLocal(this,
                DataRow.of("OrdNo_", tbNo, "OrdIt_", it));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        // The head's PartCode_ is kept for the step progress query below, and procInfo is shown as
        // a dispatch summary line.
        String partCode = dataOut.head().getString("PartCode_");
        new UIDiv(jspPage.getContent()).setText(Lang.as("派工详情:") + dataOut.head().getString("procInfo"));
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        var procIt = new ItField(grid);
        var col1 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_", "OrdIt_");
        StringField col2 = new StringField(grid, Lang.as("派工单号"), "TBNo_", 5);
        // Dispatch numbers open TFrmWorkPlan.updateWorkNum with isMRToWK=true; the report and step
        // sections below use the same link.
        col2.createUrl((ds, url) -> {
            url.setSite("TFrmWorkPlan.updateWorkNum");
            url.putParam("tbNo", ds.getString("TBNo_"));
            url.putParam("isMRToWK", "true");
        });
        var col3 = new StringField(grid, Lang.as("派工单序"), "It_", 3);
        var col9 = new StringField(grid, Lang.as("制程"), "ProcName_", 3);
        var col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col4.setShortName("");
        var col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col5.setAlign("center");
        var col10 = new DoubleField(grid, Lang.as("生产数量"), "MakeNum_", 4);
        var col6 = new DoubleField(grid, Lang.as("派工数量"), "Num_", 4);
        var col7 = new DoubleField(grid, Lang.as("退料数量"), "BackNum_", 4);
        var col8 = new DoubleField(grid, Lang.as("实际派工数量"), "RealNum_", 4);
        if (getClient().isPhone()) {
            grid.addLine().addItem(new AbstractField[]{procIt, col4, col9});
            grid.addLine().addItem(new AbstractField[]{col1, col10}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col7, col8}).setTable(true);
        }

        // 填写总计
        double totalNum = 0;
        // Sums the dispatched quantity Num_ over all rows.
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }
        UISheetLine section2 = new UISheetLine(toolbar);
        section2.setCaption(Lang.as("数据合计"));
        new StrongItem(section2).setName(Lang.as("数量")).setValue(totalNum);

        UISheetUrl section3 = new UISheetUrl(toolbar);
        UrlRecord url1 = section3.addUrl();
        url1.setName(Lang.as("生产订单"));
        url1.setSite("TFrmTranMK");
        UrlRecord url2 = section3.addUrl();
        url2.setName(Lang.as("销售订单"));
        url2.setSite("TFrmTranOD");

        // With no dispatch rows the page ends here, before the report and step queries.
        if (dataOut.eof()) {
            return jspPage;
        }

        // 报工
        ServiceSign opSvr = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this,
                DataRow.of("OrdNo_", tbNo, "OrdIt_", it));
        // getPartOPDetail is called here without a ProcCode_, unlike detailOP, which adds the
        // clicked process code.
        if (opSvr.isFail()) {
            jspPage.setMessage(opSvr.message());
            return jspPage;
        }

        // The full-width space gives an empty spacer line between sections.
        new UIDiv(jspPage.getContent()).setText("　");
        new UIDiv(jspPage.getContent()).setText(Lang.as("报工详情"));
        DataSet opDs = opSvr.dataOut();
        if (getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(opDs);
            chunk.strict(false);
            SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
            SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
            var block = new VuiBlock2101(chunk);
            block.slot0(chunkStyle.getIt());
            block.slot1(chunkStyle2.getDescSpecField(opDs, "PartCode_").hideTitle());
            var block12 = new VuiBlock1101(chunk);
            block12.slot0(chunkStyle.getRowString(Lang.as("派工单号"), "WPNo_").url(() -> {
                UIUrl url = new UIUrl();
                url.setSite("TFrmWorkPlan.updateWorkNum");
                url.putParam("tbNo", opDs.getString("WPNo_"));
                url.putParam("isMRToWK", "true");
                return url.getHref();
            }));
            var block11 = new VuiBlock1101(chunk);
            block11.slot0(chunkStyle.getRowString(Lang.as("单据编号"), "TBNo_").url(() -> {
                UIUrl url = new UIUrl();
                // The document link is chosen by TBType.of from the first two characters of TBNo_.
                TBLinkField.buildUrl(url, TBType.of(opDs.getString("TBNo_").substring(0, 2)));
                url.putParam("tbNo", opDs.getString("TBNo_"));
                return url.getHref();
            }));
            var block1 = new VuiBlock2101(chunk);
            block1.slot0(chunkStyle.getRowString(Lang.as("单序"), "It_"));
            block1.slot1(chunkStyle.getRowString(Lang.as("制程"), "ProcName_"));
            var block2 = new VuiBlock2101(chunk);
            block2.slot0(chunkStyle.getRowNumber(Lang.as("投产数量"), "Num_"));
            block2.slot1(chunkStyle.getRowNumber(Lang.as("转出数量"), "OutNum_"));
            var block6 = new VuiBlock2101(chunk);
            block6.slot0(chunkStyle.getRowNumber(Lang.as("报废数量"), "SrcapNum_"));
            var block4 = new VuiBlock2101(chunk);
            block4.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
            block4.slot1(chunkStyle.getRowString(Lang.as("部门名称"), "DeptName"));
            // Staff fields depend on two switches. With the customer plugin on, StaffCodesName_ is
            // shown instead of WatchStaffName_. With OP fields on, the technician takes slot1 of
            // the scrap block and the staff field moves to its own block.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                if (CorpConfig.enableOPFields(this)) {
                    block6.slot1(chunkStyle.getRowString(Lang.as("技术员"), "TechnicianName_"));
                    var block3 = new VuiBlock1101(chunk);
                    block3.slot0(chunkStyle.getRowString(Lang.as("报工人员"), "StaffCodesName_"));
                } else {
                    block6.slot1(chunkStyle.getRowString(Lang.as("报工人员"), "StaffCodesName_"));
                }
            } else {
                if (CorpConfig.enableOPFields(this)) {
                    block6.slot1(chunkStyle.getRowString(Lang.as("技术员"), "TechnicianName_"));
                    var block3 = new VuiBlock1101(chunk);
                    block3.slot0(chunkStyle.getRowString(Lang.as("作业员"), "WatchStaffName_"));
                } else {
                    block6.slot1(chunkStyle.getRowString(Lang.as("作业员"), "WatchStaffName_"));
                }
            }
        } else {
            // The PC grid shows the operator column and, when the customer plugin is on, also the
            // reporting-staff column; the phone cards show only one of them.
            DataGrid grid2 = jspPage.createGrid(jspPage.getContent(), opDs);
            new ItField(grid2);
            new StringField(grid2, Lang.as("派工单号"), "WPNo_", 6).createUrl((ds, url) -> {
                url.setSite("TFrmWorkPlan.updateWorkNum");
                url.putParam("tbNo", ds.getString("WPNo_"));
                url.putParam("isMRToWK", "true");
            });
            new TBLinkField(grid2, Lang.as("单据编号"), "TBNo_", "It_");
            new DescSpecField(grid2, Lang.as("品名规格"), "PartCode_");
            new StringField(grid2, Lang.as("制程"), "ProcName_", 4);
            if (CorpConfig.enableOPFields(this)) {
                new StringField(grid2, Lang.as("技术员"), "TechnicianName_", 4);
            }
            new StringField(grid2, Lang.as("作业员"), "WatchStaffName_", 4);
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                new StringField(grid2, Lang.as("报工人员"), "StaffCodesName_", 4);
            }
            new DoubleField(grid2, Lang.as("投产数量"), "Num_", 4);
            new DoubleField(grid2, Lang.as("转出数量"), "OutNum_", 4);
            new DoubleField(grid2, Lang.as("报废数量"), "SrcapNum_", 4);
            new DateField(grid2, Lang.as("单据日期"), "TBDate_");
            new StringField(grid2, Lang.as("部门名称"), "DeptName", 4);
        }

        // 显示工序进度
        new UIDiv(jspPage.getContent()).setText("　");
        new UIDiv(jspPage.getContent()).setText(Lang.as("工序进度"));
        // Step progress input: the head holds the part code read from the dispatch result, plus
        // one tb_no_ row per dispatch row. For example, two dispatch rows give two tb_no_ rows.
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("part_code_", partCode);
        dataOut.forEach(row -> dataIn.append().setValue("tb_no_", row.getString("TBNo_")));// 派工单号
        DataSet dataOutStep = SpringBean.get(SvrWorkStepProgress.class).getStepProgress(this, dataIn);
        // Failure is read from the returned DataSet itself, and its message is set on the page
        // that is returned.
        if (dataOutStep.isFail()) {
            return jspPage.setMessage(dataOutStep.message());
        }
        DataGrid gridStep = jspPage.createGrid(jspPage.getContent(), dataOutStep);
        var stepIt = new ItField(gridStep);
        StringField stepCol0 = new StringField(gridStep, Lang.as("派工单号"), "TBNo_", 5);
        stepCol0.createUrl((ds, url) -> {
            url.setSite("TFrmWorkPlan.updateWorkNum");
            url.putParam("tbNo", ds.getString("TBNo_"));
            url.putParam("isMRToWK", "true");
        });
        var stepCol1 = new StringField(gridStep, Lang.as("制程"), "ProcName_", 5);
        var stepCol2 = new StringField(gridStep, Lang.as("工序"), "StepName_", 4);
        var stepCol3 = new DoubleField(gridStep, Lang.as("完成数"), "finish_num_", 4);
        var stepCol5 = new RadioField(gridStep, Lang.as("检测类型"), "QualityInspection_", 4);
        stepCol5.add(WorkStepEntity.QualityInspectionEnum.values());
        stepCol5.setAlign("center");
        var stepCol4 = new StringField(gridStep, Lang.as("备注"), "Remark_", 8);
        if (getClient().isPhone()) {
            gridStep.addLine().addItem(new AbstractField[]{stepIt, stepCol0}).setTable(true);
            gridStep.addLine().addItem(new AbstractField[]{stepCol1, stepCol2}).setTable(true);
            gridStep.addLine().addItem(new AbstractField[]{stepCol3, stepCol5}).setTable(true);
            gridStep.addLine().addItem(new AbstractField[]{stepCol4}).setTable(true);
        }
        return jspPage;
    }

    /**
     * Lists outbound documents for one order line; it is reached from the shipped-quantity links
     * of the list page.
     */
    public IPage detailOut() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("出货明细"));

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");

        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);
        // getDetailOut is keyed by OrdNo_ and OrdIt_, the order's own number and line, not by
        // outbound document keys.
        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this, DataRow.of(
                "OrdNo_", tbNo,
                "OrdIt_", it
        ));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        DataGrid grid = jspPage.createGrid( jspPage.getContent(), dataOut);
        ItField itCol = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, Lang.as("出库单号"), "TBNo_");
        StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");
        DoubleField col5 = new DoubleField(grid, Lang.as("出库数量"), "Num_", 4);

        // Phones regroup the columns into three small lines.
        if (getClient().isPhone()) {
            grid.addLine().addItem(itCol, col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("出库明细列表！"));
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName(Lang.as("销售单"));
        url.setSite("TFrmTranBC");
        return jspPage;
    }

    /**
     * Lists scrap records for one order line. The order number and line come through
     * jspPage.getValue with this page's own buffer.
     */
    public IPage detailSrcap() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("报废明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProProcess.detailSrcap")) {
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");

            UIToolbar toolbar = jspPage.getToolBar(this);
            {// 帮助说明
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("商品报废明细"));
                section.addLine(Lang.as("订单号：") + ordNo);
                section.addLine(Lang.as("订序：") + ordIt);
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.getSrcapDetail.callLocal(this, DataRow.of(
                    "OrdNo_", ordNo,
                    "OrdIt_", ordIt
            ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get cards of three rows per record; the PC grid below adds a remark line and
            // links report numbers to TFrmBOMDayProduce.modify.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                }

                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle2.getCustomString(Lang.as("入库单号"), "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                    block.slot1(chunkStyle.getString(Lang.as("单序"), "It_"));
                    block.slot2(chunkStyle.getString(Lang.as("制程"), "ProcName_"));
                }

                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("投产数量"), "Num_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("转出数量"), "OutNum_"));
                    block.slot2(chunkStyle.getNumber(Lang.as("报废数量"), "SrcapNum_"));
                }

                {
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("进货价"), "InUP_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("报废金额"), "SrcapAmount"));
                    block.ratio(1, 2);
                }
            } else {
                DataGrid grid = jspPage.createGrid( jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("报工单号"), "TBNo_", 5);
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmBOMDayProduce.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                col2.setAlign("center");
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                StringField col4 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("转出数量"), "OutNum_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("进货价"), "InUP_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("报废金额"), "SrcapAmount", 4);
                // The second line of each record holds a blank cell and the read-only remark. The
                // remark spans as many columns as the master line has fields, and the line is
                // hidden when the remark is empty.
                StringField col10 = new StringField(grid.getLine(1), "", "_blank");
                StringField col11 = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
                col11.setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            {// 结尾数据
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                // Totals input, transfer-out and scrap quantity and the scrap amount over all
                // rows.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OutNum_", "SrcapNum_", "SrcapAmount").run();
                new StrongItem(section2).setName(Lang.as("投产数量")).setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName(Lang.as("转出数量")).setValue(sum.getDouble("OutNum_"));
                new StrongItem(section2).setName(Lang.as("报废数量")).setValue(sum.getDouble("SrcapNum_"));
                new StrongItem(section2).setName(Lang.as("报废金额")).setValue(sum.getDouble("SrcapAmount"));
            }
        }
        return jspPage;
    }

    /**
     * Same layout as detailSrcap for rework records, using getReworkDetail and the rework quantity
     * and amount fields. Only PC hides empty remark lines; phones use regrouped lines instead.
     */
    public IPage detailRework() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("返工明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProProcess.detailRework")) {
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");
            UIToolbar toolbar = jspPage.getToolBar(this);
            {// 帮助说明
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("商品返工明细"));
                section.addLine(Lang.as("订单号：") + ordNo);
                section.addLine(Lang.as("订序：") + ordIt);
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.getReworkDetail.callLocal(this, DataRow.of(
                    "OrdNo_", ordNo,
                    "OrdIt_", ordIt
            ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid( jspPage.getContent(),dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("报工单号"), "TBNo_", 5);
            col1.createUrl((record, url) -> {
                url.setSite("TFrmBOMDayProduce.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col2.setAlign("center");
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("转出数量"), "OutNum_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("进货价"), "InUP_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("返工数量"), "ReworkNum_", 4);
            DoubleField col9 = new DoubleField(grid, Lang.as("返工金额"), "ReworkAmount", 4);
            StringField col10 = new StringField(grid.getLine(1), "", "_blank");
            StringField col11 = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
            col11.setReadonly(true);
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            } else {
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            {// 结尾数据
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OutNum_", "ReworkNum_", "ReworkAmount").run();
                new StrongItem(section2).setName(Lang.as("投产数量")).setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName(Lang.as("转出数量")).setValue(sum.getDouble("OutNum_"));
                new StrongItem(section2).setName(Lang.as("返工数量")).setValue(sum.getDouble("ReworkNum_"));
                new StrongItem(section2).setName(Lang.as("返工金额")).setValue(sum.getDouble("ReworkAmount"));
            }
        }
        return jspPage;
    }

    /**
     * Lists scrap for every line of the last list search, not for one line, and offers an Excel
     * export of that list.
     */
    public IPage detailSrcapAll() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("报废汇总明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 帮助说明
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("商品报废汇总明细"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProProcess.detailSrcapAll")) {
            // The second buffer is the list page's own and is read here only for "searchField".
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmProProcess.class.getSimpleName())) {
                String procCode = jspPage.getValue(buff, "procCode");
                String str = buffSearch.getString("searchField");

                DataRow headIn = new DataRow();
                // The saved search row is restored with setJson and ProcCode_ is added, so the
                // filter matches the list page's last successful search.
                headIn.setJson(str).setValue("ProcCode_", procCode);

                ServiceSign svr = ManufactureServices.TAppODToTB.getSrcapDetailAll.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid( jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("报工单号"), "TBNo_", 5);
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmBOMDayProduce.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                col2.setAlign("center");
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
                // An empty procCode, as sent by the list's scrap-total link, titles OutNum_ as
                // transfer-out quantity; any code switches it to the assembly-scrap title. The
                // same title is used for the OutNum_ total below.
                String field3 = "".equals(procCode) ? Lang.as("转出数量") : Lang.as("组装报废");
                DoubleField col6 = new DoubleField(grid, field3, "OutNum_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("进货价"), "InUP_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("报废金额"), "SrcapAmount", 4);
                DoubleField col10 = null;
                // The rate column is left out when the StdCommon customer check returns true.
                // Otherwise the value is printed with a percent sign, so 2.5 shows as "2.5%".
                if (!StdCommon.CUSTOMER_HengWang(this)) {
                    col10 = new DoubleField(grid, Lang.as("报废率"), "SrcapRate_", 4);
                    col10.createText((record, html) -> {
                        html.println(record.getDouble("SrcapRate_") + "%");
                    });
                }
                StringField col11 = new StringField(grid.getLine(1), "", "_blank");

                StringField col12 = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
                col12.setReadonly(true);
                // The remark line spans as many columns as the master line has fields.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }

                {// 结尾数据
                    UISheetLine section2 = new UISheetLine(toolbar);
                    section2.setCaption(Lang.as("数据合计"));
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_", "OutNum_", "SrcapNum_", "SrcapAmount").run();
                    new StrongItem(section2).setName(Lang.as("投产数量")).setValue(sum.getDouble("Num_"));
                    new StrongItem(section2).setName(field3).setValue(sum.getDouble("OutNum_"));
                    new StrongItem(section2).setName(Lang.as("报废数量")).setValue(sum.getDouble("SrcapNum_"));
                    new StrongItem(section2).setName(Lang.as("报废金额")).setValue(sum.getDouble("SrcapAmount"));
                }
                // The export link to exportSrcap carries this query's service id and export key.
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                section3.addUrl()
                        .setSite("TFrmProProcess.exportSrcap")
                        .setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());
                // Shows and then clears any message left in this page's buffer.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage exportSrcap() throws WorkingException {
        String templateId = "TFrmProProcess.exportSrcap";
        // When the StdCommon customer check returns true, a separate template id is used; both
        // variants name detailSrcapAll as the source page.
        if (StdCommon.CUSTOMER_HengWang(this)) {
            templateId = "TFrmProProcess.exportSrcap_184013";
        }
        return new ExportExcelQueue(this)//
                .export("TFrmProProcess.detailSrcapAll", templateId);
    }

    /**
     * Lists the work reports of one order line for one process. procCode, tbNo and it come through
     * getValue with the buffer named TFrmProProcess.detail.
     */
    public IPage detailOP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("报工明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess.detail")) {
            String procCode = jspPage.getValue(buff, "procCode");
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 说明
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("商品报工单明细"));

            section.addLine(Lang.as("订单号：") + ordNo);
            section.addLine(Lang.as("订序：") + ordIt);

            // This call passes ProcCode_, so only the clicked process column's reports are
            // requested.
            ServiceSign svr = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this, //
                    DataRow.of("ProcCode_", procCode, "OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent()).dataSet(dataOut).strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                // 行1
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                }
                // 行2
                {
                    VuiBlock1101 block11 = new VuiBlock1101(chunk);
                    block11.slot0(chunkStyle.getRowString(Lang.as("单据编号"), "TBNo_")//
                            .url(() -> {
                                UIUrl url = new UIUrl();
                                TBLinkField.buildUrl(url, TBType.of(dataOut.getString("TBNo_").substring(0, 2)));
                                url.putParam("tbNo", dataOut.getString("TBNo_"));
                                return url.getHref();
                            }));
                }
                // 行3
                {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getRowString(Lang.as("单序"), "It_"));
                    block2.slot1(chunkStyle.getRowString(Lang.as("制程"), "ProcName_"));
                }
                // 行4
                {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getRowNumber(Lang.as("投产数量"), "Num_"));
                    block2.slot1(chunkStyle.getRowNumber(Lang.as("转出数量"), "OutNum_"));

                }
                // 行5
                {
                    VuiBlock2101 block6 = new VuiBlock2101(chunk);
                    block6.slot0(chunkStyle.getRowNumber(Lang.as("报废数量"), "SrcapNum_"));

                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
                    block4.slot1(chunkStyle.getRowString(Lang.as("部门名称"), "DeptName"));

                    // Staff fields follow the same two switches as the report section of
                    // detailPlan.
                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        if (CorpConfig.enableOPFields(this)) {
                            block6.slot1(chunkStyle.getRowString(Lang.as("技术员"), "TechnicianName_"));

                            VuiBlock1101 block3 = new VuiBlock1101(chunk);
                            block3.slot0(chunkStyle.getRowString(Lang.as("报工人员"), "StaffCodesName_"));
                        } else {
                            block6.slot1(chunkStyle.getRowString(Lang.as("报工人员"), "StaffCodesName_"));
                        }
                    } else {
                        if (CorpConfig.enableOPFields(this)) {
                            block6.slot1(chunkStyle.getRowString(Lang.as("技术员"), "TechnicianName_"));

                            VuiBlock1101 block3 = new VuiBlock1101(chunk);
                            block3.slot0(chunkStyle.getRowString(Lang.as("作业员"), "WatchStaffName_"));
                        } else {
                            block6.slot1(chunkStyle.getRowString(Lang.as("作业员"), "WatchStaffName_"));
                        }
                    }
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                col2.setAlign("center");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                if (CorpConfig.enableOPFields(this)) {
                    new StringField(grid, Lang.as("技术员"), "TechnicianName_", 4);
                }
                new StringField(grid, Lang.as("作业员"), "WatchStaffName_", 4);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    new StringField(grid, Lang.as("报工人员"), "StaffCodesName_", 4);
                }
                new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("转出数量"), "OutNum_", 4);
                new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new StringField(grid, Lang.as("部门名称"), "DeptName", 4);

                // Remark button column; clicking it toggles the hidden remark line of that record,
                // so record 2 toggles "tr2_1".
                var opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");

                // 切换备注行的显示
                opera2.createUrl((record, url) -> {
                    String site = String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo());
                    url.setSite(site);
                });

                // 明细数据
                new StringField(grid.getLine(1), "", "_blank");
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(true);

                // The remark line spans as many columns as the master line has fields, and it is
                // hidden below when empty.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // 数据合计
            var section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            // Totals input, transfer-out and scrap quantity over all rows.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OutNum_", "SrcapNum_").run();
            new StrongItem(section3).setName(Lang.as("投产数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section3).setName(Lang.as("转出数量")).setValue(sum.getDouble("OutNum_"));
            new StrongItem(section3).setName(Lang.as("报废数量")).setValue(sum.getDouble("SrcapNum_"));
        }
        return jspPage;
    }

    /**
     * Content for the showDetailed popup opened from a management number. It lists lines sharing
     * that number, with one column per process and the stock-in quantity.
     */
    public IPage showDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        String manageNo = getRequest().getParameter("manageNo");

        String dateFrom, dateTo;
        // The date range is read through the list page's buffer, so the popup searches within the
        // list's last date range. The buffer is closed before the service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            dateFrom = jspPage.getValue(buff, "TBDate_From");
            dateTo = jspPage.getValue(buff, "TBDate_To");
        }

        // Only ManageNo_ and the two dates are sent, so the list search's other filters do not
        // apply here.
        ServiceSign smReady = ManufactureServices.TAppODToTB.SearchProPeocess.callLocal(this, DataRow.of("ManageNo_", manageNo, "TBDate_From", dateFrom, "TBDate_To", dateTo));

        if (smReady.isFail()) {
            jspPage.setMessage(smReady.message());
            return jspPage;
        }
        DataSet dataOut = smReady.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(grid);
        new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        new DoubleField(grid, Lang.as("订单数"), "Num_", 4);

        // Parses "set" as in execute; items that are empty or have an empty name are skipped.
        String str = dataOut.head().getString("set");
        str = str.replace("[", "");
        str = str.replace("]", "");
        String[] set = str.split(",");

        for (String item : set) {
            if (Utils.isEmpty(item)) {
                continue;
            }
            String[] arr = item.trim().split("`");
            String procCode = arr[0];
            String procName = arr[1];
            if (Utils.isEmpty(procName)) {
                continue;
            }
            new DoubleField(grid, procName, procCode, 4);
        }

        new DoubleField(grid, Lang.as("入库数"), "ADNum_", 4);
        return jspPage;
    }

    // 订单用料分析
    public IPage makeListAnalysis() {
        // Order material usage analysis. Unlike execute, the query runs on every visit, including
        // the first, using the defaults set below.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("订单用料分析"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询订单用料分析及领料明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess.makeListAnalysis")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            var search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            search.action("TFrmProProcess.makeListAnalysis").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(getClass().getSimpleName() + "_makeListAnalysis_search");

            int display = ViewDisplay.默认隐藏.ordinal();
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_makeListAnalysis_search_pc");
            }

            {
                var formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
                // The default row limit is set after the block is added but before readAll, so a
                // submitted value can still replace it.
                dataIn.setValue("MaxRecord_", 500);

                search.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_"));

                search.addBlock(formStyle.getDateRange(Lang.as("单据日期"), "DateFrom_", "DateTo_")//
                        .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(0);
                // The default dates run from the first day of the current month to today.
                dataIn.setValue("DateFrom_", new Datetime().toMonthBof().getDate());
                dataIn.setValue("DateTo_", new FastDate());

                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                // Codes of the OverTake filter: "" means all, "1" over-picked, "2" not
                // over-picked.
                search.addBlock(formStyle.getString(Lang.as("超领否"), "OverTake")//
                        .toMap("", Lang.as("所有"))//
                        .toMap("1", Lang.as("已超领"))//
                        .toMap("2", Lang.as("未超领"))//
                ).display(display);
            }
            search.loadConfig(this).readAll(getRequest(), "submit");

            // Sends search.dataRow(), the row filled by readAll, as the service input.
            ServiceSign svr = ManufactureServices.TAppODToTB.searchMakeListAnalysis.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent()).dataSet(dataOut).strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                // 行1
                {
                    VuiBlock310101 block3 = new VuiBlock310101(chunk);
                    block3.slot0(chunkStyle.getIt());
                    block3.slot1(chunkStyle2.getCustomString(Lang.as("订单单号"), "OrdNo_", //
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_")));
                    // Each card has a detail button that opens analysisDetail for its order
                    // number.
                    block3.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmProProcess.analysisDetail");
                        url.putParam("tbNo", dataOut.getString("OrdNo_"));
                        return url.getUrl();
                    }).text(Lang.as("明细")));
                }
                // 行2
                {
                    VuiBlock3201 block11 = new VuiBlock3201(chunk);
                    block11.slot0(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                    block11.slot1(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"));
                    block11.slot2(chunkStyle.getNumber(Lang.as("标准材料成本"), "CostAmount1"));
                }
                // 行3
                {
                    VuiBlock3201 block21 = new VuiBlock3201(chunk);
                    block21.slot0(chunkStyle.getString(Lang.as("实际领料成本"), "CostAmount2"));
                    block21.slot1(chunkStyle.getString(Lang.as("完成否"), "FinishName"));
                    block21.slot2(chunkStyle.getString(Lang.as("超领否"), "TakeName"));
                }
                // 行4
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    {
                        // The customer, model, fabric and spec fields appear only when the
                        // CustomerList plugin checked here is enabled; the PC grid below follows
                        // the same rule.
                        VuiBlock3201 block31 = new VuiBlock3201(chunk);
                        block31.slot0(chunkStyle.getString(Lang.as("客户名称"), "CusName_"));
                        block31.slot1(chunkStyle.getString(Lang.as("产品型号"), "PartModel_"));
                        block31.slot2(chunkStyle.getString(Lang.as("面料"), "ConfigML_"));
                    }

                    {
                        VuiBlock1101 block4 = new VuiBlock1101(chunk);
                        block4.slot0(chunkStyle.getRowString(Lang.as("规格"), "ConfigGG_"));
                    }
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_");
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new DateField(grid, Lang.as("订单日期"), "TBDate_");
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    new StringField(grid, Lang.as("客户名称"), "CusName_", 6);
                    new StringField(grid, Lang.as("产品型号"), "PartModel_", 6);
                    new StringField(grid, Lang.as("面料"), "ConfigML_", 6);
                    new StringField(grid, Lang.as("规格"), "ConfigGG_", 6);
                }
                new DoubleField(grid, Lang.as("标准材料成本"), "CostAmount1", 6);
                new DoubleField(grid, Lang.as("实际领料成本"), "CostAmount2", 6);
                new StringField(grid, Lang.as("完成否"), "FinishName", 4);
                new StringField(grid, Lang.as("超领否"), "TakeName", 4);
                OperaField opera = new OperaField(grid, Lang.as("内容"), 3);
                opera.setValue(Lang.as("明细"));
                // The detail column opens analysisDetail with the row's order number.
                opera.createUrl((rd, url) -> {
                    url.setSite("TFrmProProcess.analysisDetail");
                    url.putParam("tbNo", rd.getString("OrdNo_"));
                });
            }
        }
        return jspPage;
    }

    /**
     * Per-material breakdown of one order's requirement against picked quantity and cost, with
     * totals and Excel export. tbNo comes through getValue with this page's own buffer.
     */
    public IPage analysisDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.addLeftMenu("TFrmProProcess.makeListAnalysis", Lang.as("订单用料分析"));
        header.setPageTitle(Lang.as("领料明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess.analysisDetail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ServiceSign svr = ManufactureServices.TAppODToTB.searchAnalysisDetail.callLocal(this, DataRow.of("OrdNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            StringField col0 = null;
            // The linked part column with name and spec is added only for the account number
            // checked here; on phones it gets its own line at the end.
            if ("194005".equals(getCorpNo())) {
                col0 = new StringField(grid, Lang.as("品名规格"), "Code_", 10);
                col0.createText((record, html) -> html.print("<a href=\"PartInfo?code=%s\">%s</a>  %s",
                        record.getString("Code_"),
                        record.getString("PDesc"),
                        record.getString("PSpec")));
            }
            // With the EnableMakelistbByIt option on, the order line column is shown; takeDetail
            // receives OrdIt_ from each row either way.
            if (EnableMakelistbByIt.isOn(this))
                new StringField(grid, Lang.as("订序"), "OrdIt_", 3).setAlign("center");
            StringField col11 = new StringField(grid, Lang.as("料品编号"), "PartCode_", 4);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("材料名称"), "PartCode_");
            col1.setShortName("");
            DoubleField col10 = new DoubleField(grid, Lang.as("账面库存"), "Stock_", 4);
            DoubleField col2 = new DoubleField(grid, Lang.as("需求数量"), "NeedNum_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("已领数量"), "TakeNum_", 4);
            // The picked quantity links to takeDetail for that part, this order and the row's
            // OrdIt_.
            col3.createUrl((record, url) -> {
                url.setSite("TFrmProProcess.takeDetail");
                url.putParam("partCode", record.getString("PartCode_"));
                url.putParam("ordNo", tbNo);
                url.putParam("ordIt", record.getString("OrdIt_"));
            });
            DoubleField col4 = new DoubleField(grid, Lang.as("差异数量"), "DiffNum_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("成本单价"), "CostUP_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "CostAmount_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("领料金额"), "BAAmount_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("差异金额"), "DiffAmount_", 4);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("订单领料明细，单号：%s"), tbNo);

            // Totals the requirement amount, picked amount and difference amount over all rows.
            double amount = 0.0, baAmount = 0.0, diffAmount = 0.0;
            dataOut.first();
            while (dataOut.fetch()) {
                amount += dataOut.getDouble("CostAmount_");
                baAmount += dataOut.getDouble("BAAmount_");
                diffAmount += dataOut.getDouble("DiffAmount_");
            }
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("需求金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("领料金额")).setValue(baAmount);
            new StrongItem(section2).setName(Lang.as("差异金额")).setValue(diffAmount);

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl().setSite("TFrmProProcess.exportAnalysisDetail").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // On phones the fields are regrouped into two-field table lines after a heading line
            // of sequence, part code and name.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col11, col1);
                grid.addLine().addItem(col10, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                if ("194005".equals(getCorpNo()))
                    grid.addLine().addItem(col0);
            }
            return jspPage;
        }
    }

    public IPage exportAnalysisDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmProProcess.analysisDetail", "TFrmProProcess.exportAnalysisDetail");
    }

    /**
     * Reads ordNo, ordIt and partCode straight from the request, as sent by analysisDetail's
     * picked-quantity link, and lists the matching pick documents.
     */
    public IPage takeDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.addLeftMenu("TFrmProProcess.makeListAnalysis", Lang.as("订单用料分析"));
        header.addLeftMenu("TFrmProProcess.analysisDetail", Lang.as("领料明细"));
        header.setPageTitle(Lang.as("已领明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("已领数量明细"));

        String ordNo = getRequest().getParameter("ordNo");
        String ordIt = getRequest().getParameter("ordIt");
        String partCode = getRequest().getParameter("partCode");
        ServiceSign svr = ManufactureServices.TAppODToTB.takeDetail.callLocal(this, DataRow.of("OrdNo_", ordNo, "PartCode_", partCode, "OrdIt_", ordIt));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        AbstractField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, Lang.as("领料单号"), "TBNo_");
        StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");
        DoubleField col5 = new DoubleField(grid, Lang.as("领料数量"), "Num_", 3);
        StringField col6 = new StringField(grid, Lang.as("部门"), "DeptName_", 3);

        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6).setTable(true);
        }
        return jspPage;
    }

    /**
     * Online output value of unfinished order lines. It shows a search form and, when the request
     * is submitted or paging, a query with totals and an Excel export.
     */
    public IPage notFinishAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("在线产值分析"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询未完成订单商品在线产值"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess.notFinishAnalysis")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("MaxRecord_", 500)
                    .setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate());
            search.action("TFrmProProcess.notFinishAnalysis").buffer(buff)
                    .dataRow(dataIn).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_notFinishAnalysis_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_notFinishAnalysis_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true)
                    .maxRecord("MaxRecord_"));
            search.addBlock(formStyle
                    .getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));

            search.addBlock(formStyle
                    .getDateRange(Lang.as("交期范围"), "OutDate_From", "OutDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(display);
            search.addBlock(formStyle
                    .getCodeName(Lang.as("部门名称"), "DeptCode_", "showDepartmentDialog")
                    .placeholder(Lang.as("请点击获取生产部门")))
                    .display(display);
            search.addBlock(formStyle
                    .getString(Lang.as("商品类别"), "partClass")
                    .placeholder(Lang.as("请点击选择大类"))
                    .dialog("showProductClassDialog")
                    .readonly(true))
                    .display(display);

            search.addBlock(formStyle
                    .getString(Lang.as("订单编号"), "TBNo_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // MKFinish_ is set to 0 after the search row is copied, so this page asks only for
                // unfinished lines, whatever the search row holds.
                headIn.setValue("MKFinish_", 0);
                // The class path is split into up to three levels, as in execute.
                String[] partClass = search.dataRow().getString("partClass").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                // Uses SearchProPeocessOld rather than the service that execute calls.
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchProPeocessOld.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_", "It_");
                StringField col2 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                DoubleField col4 = new DoubleField(grid, Lang.as("订单数"), "Num_");
                DoubleField col5 = new DoubleField(grid, Lang.as("入库数"), "ADNum_");
                DoubleField col6 = new DoubleField(grid, Lang.as("欠交数"), "NotFNum");
                DoubleField col7 = new DoubleField(grid, Lang.as("出厂价"), "OutUP_");
                DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "OutUPAmount");
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank_");
                new StringField(line1, Lang.as("备注"), "Remark_", 2).setReadonly(true);

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                } else {
                    // the remark line is shown only when the row has a remark
                    grid.setBeforeOutput(line -> {
                        String remark = line.dataSet().getString("Remark_");
                        line.setVisible(!"".equals(remark));
                    });
                    // On PC the remark spans all master fields but one, after the blank first
                    // cell.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                // Totals the amount and the unfinished quantity over all rows.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("OutUPAmount", "NotFNum").run();
                new StrongItem(section3).setName(Lang.as("欠交数量")).setValue(sum.getDouble("NotFNum"));
                new StrongItem(section3).setName(Lang.as("金额")).setValue(sum.getDouble("OutUPAmount"));

                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                section2.addUrl().setSite("TFrmProProcess.exportNotFinish").setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());

            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Exports the online output list through ExportExcelQueue. It passes the analysis page with
     * pageno=1, that page's name and the exportNotFinish template.
     */
    public IPage exportNotFinish() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmProProcess.notFinishAnalysis?pageno=1",
                "TFrmProProcess.notFinishAnalysis", "TFrmProProcess.exportNotFinish");
    }

    /**
     * Uses the same list page as exportProc, but with the exportPiecework template.
     */
    public IPage exportPiecework() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmProProcess?pageno=1",
                "TFrmProProcess", "TFrmProProcess.exportPiecework");
    }

    /**
     * Hands batch printing to FrmSendPrint. It writes the command, the class name, the checked
     * values and the return page into that page's buffer, then redirects there.
     */
    public IPage sendBatchPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            String[] tbNos = getRequest().getParameterValues("tbNos");
            // With nothing checked, the message goes to the list page's buffer and the list is
            // shown again at page 1.
            if (tbNos == null) {
                buff2.setValue("msg", Lang.as("请先勾选需要打印的记录！"));
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }

            buff.setValue("command", "printFile");
            buff.setValue("printClassName", "TFrmProProcess");
            // Checked values are joined with commas, so two boxes give a value like
            // "MK1`1`P1,MK1`2`P2".
            buff.setValue("tbNos", String.join(",", tbNos));
            buff.setValue("tb", "");
            buff.setValue("lastUrl", "TFrmProProcess");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Delegates to the one enabled printMKDetail plugin, if any, and returns null when none is
     * enabled.
     */
    public IPage printMKDetail() throws Exception {
        Optional<Plugin_TFrmProProcess_printMKDetail> pluginsOne = PluginFactory.getPlugin(this, Plugin_TFrmProProcess_printMKDetail.class);
        if (pluginsOne.isPresent())
            return pluginsOne.get().printMKDetail_execute(this);
        return null;
    }

    /**
     * Delegates to the one enabled printProcTask plugin, if any, and returns null when none is
     * enabled.
     */
    public IPage printProcTask() throws Exception {
        Optional<Plugin_TFrmProProcess_printProcTask> pluginsOne = PluginFactory.getPlugin(this, Plugin_TFrmProProcess_printProcTask.class);
        if (pluginsOne.isPresent())
            return pluginsOne.get().printProcTask_execute(this);
        return null;
    }

    /**
     * Implementations receive this form and return the page to show.
     */
    public interface Plugin_TFrmProProcess_printMKDetail extends Plugin {
        public IPage printMKDetail_execute(CustomForm form) throws Exception;
    }

    public interface Plugin_TFrmProProcess_printProcTask extends Plugin {
        public IPage printProcTask_execute(CustomForm form) throws Exception;
    }

  // 订单跟踪表
  public IPage orderTrack() {
    // Order tracking page. The search uses a required date range, customer, delivery range, class
    // and management number, and the query runs on every visit.
    UICustomPage jspPage = new UICustomPage(this);
    // 顶部菜单标题及返回按钮
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
    header.setPageTitle(Lang.as("订单追踪表"));

    // 底部返回按钮
    UIToolbar toolbar = jspPage.getToolBar(this);
    // 帮助提示信息
    UISheetHelp section1 = new UISheetHelp(toolbar);
    section1.addLine(Lang.as("查询订单交期排产追踪"));

    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TFrmProProcess.orderTrack")) {
      VuiForm search = new VuiForm(jspPage.getContent());
      DataRow dataIn = new DataRow();
      // The default date range runs from the first day of the current month to today.
      dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate()).setValue("TBDate_To",
          new FastDate());
      search.action("TFrmProProcess.orderTrack").buffer(buff).dataRow(dataIn).strict(false);

      int display = ViewDisplay.默认隐藏.ordinal();
      search.templateId(this.getClass().getSimpleName() + "_orderTrack_search");
      if (!isPhone()) {
        display = ViewDisplay.选择显示.ordinal();
        search.templateId(this.getClass().getSimpleName() + "_orderTrack_search_pc");
      }

      SsrFormStyleDefault formStyle = search.defaultStyle();
      search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
          formStyle.getString(Lang.as("商品查询"), "SearchText_").autofocus(true)));
      search.addBlock(formStyle
          .getDateRange(
              Lang.as("单据日期"), "TBDate_From", "TBDate_To")
          .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
          .display(0);
      search.addBlock(formStyle.
          getCodeName(Lang.as("搜索客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()})
          .placeholder(Lang.as("请点击选择获取客户"))).display(display);
      search.addBlock(formStyle
          .getDateRange(
              Lang.as("交期范围"), "OutDate_From", "OutDate_To")
          .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
      search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass")
          .dialog("showProductClassDialog").placeholder(Lang.as("请点击选择大类")).readonly(true)).display(display);
      search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));

      search.loadConfig(this);
      search.readAll(getRequest(), "submit");

      // The class path is split into up to three levels, as in execute.
      String[] partClass = search.dataRow().getString("partClass").split("->");

      DataRow headIn = new DataRow();
      headIn.copyValues(search.dataRow());
      if (partClass.length > 0) {
        headIn.setValue("Class1_", partClass[0]);
      }
      if (partClass.length > 1) {
        headIn.setValue("Class2_", partClass[1]);
      }
      if (partClass.length > 2) {
        headIn.setValue("Class3_", partClass[2]);
      }

      // 调用服务查询订单追踪表
      ServiceSign svr =
          ManufactureServices.TAppODToTB.searchODTrack.callLocal(this, headIn);
      // On failure only the service message is shown, without a grid.
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }

      DataSet dataOut = svr.dataOut();
      DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
      ItField it = new ItField(grid);
      StringField col1 = new StringField(grid, Lang.as("订单"), "ManageNo_", 5);
      StringField col2 = new StringField(grid, Lang.as("成品编码"), "PartCode_", 5);
      DateField col3 = new DateField(grid, Lang.as("交期"), "OutDate_");
      CusField col4 = new CusField(grid, Lang.as("客户"), "CusCode_", "CusName_");
      col4.setWidth(3);
      // 品名与描述的合并
      DescSpecField col5 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
      col5.setShortName("");
      DoubleField col6 = new DoubleField(grid, Lang.as("数量"), "MakeNum_", 3);
      DoubleField col7 = new DoubleField(grid, Lang.as("入库"), "InNum_", 3);
      DoubleField col8 = new DoubleField(grid, Lang.as("尾数"), "NotFNum", 3);
      DateField col9 = new DateField(grid, Lang.as("下单"), "TBDate_");
      DateField col10 = new DateField(grid, Lang.as("完成时间"), "FinishDate");
      DateField col11 = new DateField(grid, Lang.as("入库时间"), "InDate");
      RadioField col12 = new RadioField(grid, Lang.as("装配"), "MKFinish_", 3);
      // The three labels map the assembly closing state, in order, to unfinished, finished and
      // closed.
      col12.add(Lang.as("未完成"), Lang.as("已完成"), Lang.as("已结案")).setAlign("center");
      BooleanField col13 = new BooleanField(grid, "BOM", "HasBOM", 3);
      col13.setBooleanText(Lang.as("是"), Lang.as("否"));

      RadioField col14 = new RadioField(grid, Lang.as("采购"), "ToDA_", 4);
      col14.add(Lang.as("待采购"), Lang.as("已采购"), Lang.as("不需采购")).setAlign("center");
      // The purchase state links to TFrmPurPlan.modifyPur, and the dispatch state below links to
      // TFrmWorkPlan.modifyWork, both for the row's TBNo_.
      col14.createUrl((record, url) -> {
        url.setSite("TFrmPurPlan.modifyPur");
        url.putParam("tbNo", record.getString("TBNo_"));
      });
      RadioField col15 = new RadioField(grid, Lang.as("派工"), "ToWK_", 4);
      col15.add(Lang.as("待派工"), Lang.as("已派工"), Lang.as("不需派工")).setAlign("center");
      col15.createUrl((record, url) -> {
        url.setSite("TFrmWorkPlan.modifyWork");
        url.putParam("tbNo", record.getString("TBNo_"));
      });

      //将数据组合在一起
      List<StringField> cols = new ArrayList<>();
      // Here the "set" items are department code`name pairs; each named department becomes one
      // centred column.
      String str = dataOut.head().getString("set");
      str = str.replace("[", "");
      str = str.replace("]", "");
      String[] set = str.split(",");
      //部门编码`部门名称` 形式
      for (String item : set) {
        if (Utils.isEmpty(item)) {
          continue;
        }
        String[] arr = item.trim().split("`");
        String deptCode = arr[0];
        String deptName = arr[1];
        if (Utils.isEmpty(deptName)) {
          continue;
        }
        StringField col = new StringField(
            grid, deptName, deptCode, 4);
        col.setAlign("center").createText((record, html) -> {
          // The cell does not read the column's own field. It reads the field named by joining the
          // row's management number and the department code with a backtick; for example, "M01"
          // and "D02" read "M01`D02".
          String manageNo = record.getString("ManageNo_");
          String filed = manageNo + "`" + deptCode;
          html.print(record.getString(filed));
        });
        cols.add(col);
      }

      // 其他
      StringField col16 = new StringField(grid, Lang.as("采购"), "Pur", 3);
      // An extra centred Pur column follows the department columns.
      col16.setAlign("center");

      if (getClient().isPhone()) {
        grid.addLine().addItem(it, col5);
        grid.addLine().addItem(col1, col2).setTable(true);
        grid.addLine().addItem(col3, col4).setTable(true);
        grid.addLine().addItem(col6, col7).setTable(true);
        grid.addLine().addItem(col8, col9).setTable(true);
        grid.addLine().addItem(col10, col11).setTable(true);
        grid.addLine().addItem(col12, col13).setTable(true);
        grid.addLine().addItem(col14, col15, col16).setTable(true);
        // Department columns go two per phone line. i is advanced inside the loop to take the
        // partner, and an odd last column gets a line of its own. With 5 columns the lines hold
        // 1-2, 3-4 and 5.
        for (int i = 0; i < cols.size(); i++) {
          StringField col = cols.get(i);
          i++;
          if (i == cols.size()) {
            grid.addLine().addItem(col).setTable(true);
          } else {
            grid.addLine().addItem(col, cols.get(i)).setTable(true);
          }
        }
      }
    }
    return jspPage;
  }

  // 派工进度查询
  public IPage searchWorkPlan() {
    // Dispatch progress page. The query runs on every visit with the defaults, and late unfinished
    // lines get a highlighted due date.
    UICustomPage jspPage = new UICustomPage(this);
    // 顶部菜单标题及返回按钮
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
    header.setPageTitle(Lang.as("派工进度查询"));
    // 底部返回按钮
    UIToolbar toolbar = jspPage.getToolBar(this);
    // 帮助提示信息
    UISheetHelp section1 = new UISheetHelp(toolbar);
    section1.addLine(Lang.as("查询派工进度"));

    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TFrmProProcess.searchWorkPlan")) {
      jspPage.addScriptCode((html) -> html.print("clearNearHidden();"));

      VuiForm search = new VuiForm(jspPage.getContent());
      DataRow dataIn = new DataRow();
      dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate()).setValue("TBDate_To",
          new FastDate());
      search.action("TFrmProProcess.searchWorkPlan").buffer(buff).dataRow(dataIn).strict(false);

      search.templateId(this.getClass().getSimpleName() + "_searchWorkPlan_search");
      SsrFormStyleDefault formStyle = search.defaultStyle();
      // The production department block is wrapped in the custom search button, which makes it the
      // primary search field.
      search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName(Lang.as("生产部门"), "DeptCode_",
          new String[]{"showDepartmentDialog"})));
      search.addBlock(formStyle
          .getDateRange(Lang.as("派工日期"), "TBDate_From",
              "TBDate_To")
          .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
      search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true)).display(0);
      search.addBlock(formStyle.getString(Lang.as("品名查询"), "Desc_"));
      search.addBlock(formStyle.getString(Lang.as("规格查询"), "Spec_"));
      search.addBlock(
          formStyle.getString(Lang.as("结案状态"), "MKFinish_").toMap("", Lang.as("全部状态")).toMap("0",
              Lang.as("未完成")).toMap("1",
              Lang.as("已完成")).toMap("2", Lang.as("已结案")));

      search.loadConfig(this);
      search.readAll(getRequest(), "submit");

      // The query input is the search row filled by readAll.
      ServiceSign svr =
          ManufactureServices.TAppODToTB.searchWorkPlan.callLocal(this, search.dataRow());
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }

      DataSet dataSet = svr.dataOut();
      DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

      ItField it = new ItField(grid);
      TBLinkField col1 = new TBLinkField(grid, Lang.as("生产订单"), "OrdNo_", "OrdIt_");
      StringField col2 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);

      DateField col3 = new DateField(grid, Lang.as("派工时间"), "TBDate_");

      StringField col4 = new StringField(grid, Lang.as("派工单号"), "TBNo_", 5);

      DescSpecField col5 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
      col5.setShortName("");

      DoubleField col6 = new DoubleField(grid, Lang.as("派工数量"), "Num_");
      DoubleField col7 = new DoubleField(grid, Lang.as("退料数量"), "BackNum_");
      DoubleField col8 = new DoubleField(grid, Lang.as("完工数量"), "OutNum_");
      DoubleField col9 = new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_");

      DateField col12 = new DateField(grid, Lang.as("完工日期"), "OPDate");
      // 未结案时，按交期与完工数量（派工数量的80%）判断是否标红显示交期
      DateField col10 = new DateField(grid, Lang.as("交期"), "ReceiveDate");
      col10.createText((record, html) -> {
        if (record.getInt("MKFinish_") == 0) {
          // With Num_ 100, OutNum_ 80, a due date of yesterday and MKFinish_ 0, the date is red;
          // with OutNum_ 81 it prints plainly. The red branch prints the FastDate itself, while
          // the plain branches print getDate().
          if ((new FastDate().subtract(Datetime.DateType.Day, record.getFastDate("ReceiveDate")) > 0
              ? true : false) && record.getDouble("OutNum_") <= record.getDouble("Num_") * 0.8) {
            html.println("<span style=\"color:red;padding-right:0em\">%s</span>",
                record.getFastDate("ReceiveDate"));
          } else {
            html.print(record.getFastDate("ReceiveDate").getDate());
          }
        } else {
          html.print(record.getFastDate("ReceiveDate").getDate());
        }
      });

      DoubleField col11 = new DoubleField(grid, Lang.as("逾期天数"), "OverDays_");

      if (getClient().isPhone()) {
        grid.addLine().addItem(it, col5);
        grid.addLine().addItem(col1, col2).setTable(true);
        grid.addLine().addItem(col3, col4).setTable(true);
        grid.addLine().addItem(col6, col7).setTable(true);
        grid.addLine().addItem(col8, col9).setTable(true);
        grid.addLine().addItem(col10, col11).setTable(true);
        grid.addLine().addItem(col12).setTable(true);
      }

      // The export link to exportWorkPlan carries this query's service id and export key.
      UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
      UrlRecord url = section2.addUrl();
      url.setName(Lang.as("导出Excel"));
      url.setSite("TFrmProProcess.exportWorkPlan");
      url.putParam("service", svr.id());
      url.putParam("exportKey", svr.getExportKey());

      // Shows and then clears any message left in this page's buffer.
      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
    }

    return jspPage;
  }

  // 合并生产记录
  public IPage mergeDetail() {
    // Merges the checked production order lines through mergeDetail and reports the resulting
    // order numbers as links in the list page's message.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        TFrmProProcess.class.getSimpleName())) {
      String[] items = getRequest().getParameterValues("tbNos");
      if (items == null || items.length == 0) {
        buff.setValue("msg", Lang.as("请选择要合并的生产记录！"));
        return new RedirectPage(this, TFrmProProcess.class.getSimpleName());
      }
      DataSet dataIn = new DataSet();
      for (String item : items) {
        String[] args = item.split("`");
        // Each checked value must start with "MK"; the first one that does not stops the whole
        // request before any service call.
        if (!args[0].startsWith(TBType.MK.name())) {
          buff.setValue("msg", Lang.as("只可以勾选MK单进行合并操作！"));
          return new RedirectPage(this, TFrmProProcess.class.getSimpleName());
        }
        dataIn.append();
        dataIn.setValue("TBNo_", args[0]);
        dataIn.setValue("It_", args[1]);
      }
      ServiceSign svr = TradeServices.TAppTranOD.mergeDetail.callLocal(this, dataIn);
      if (svr.isFail()) {
        buff.setValue("msg", svr.message());
      } else {
        StringBuilder msg = new StringBuilder(Lang.as("合并明细成功，合并后单号：")) ;
        DataSet dataOut = svr.dataOut();
        // Adds one link per returned row, so a merge that yields two orders lists two links after
        // the fixed text.
        for (var rs : dataOut) {
          String tbNo = rs.getString("TBNo_");
          msg.append(String.format("<a href='TFrmTranMK.modify?tbNo=%s'>%s</a> ", tbNo, tbNo)) ;
        }
        buff.setValue("msg", msg.toString());
      }
      return new RedirectPage(this, TFrmProProcess.class.getSimpleName());
    }
  }

    /**
     * 生产合格率统计
     *
     * @return 页面
     */
    public IPage proPassRate() {
        // Pass-rate statistics per order line and work report, with per-process columns and totals
        // for the four reject classes.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("生产合格率统计"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmProProcess.proPassRate")) {
            // 搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            // Defaults: a date range from the first day of the month four months back to today,
            // and a 500-row cap.
            row.setValue("TBDate_From",
                    new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate()).setValue("MaxRecord_", 500);

            search.action("TFrmProProcess.proPassRate").buffer(buff).dataRow(row).strict(false);
            int hideData = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_proPassRate_search");
            if (!isPhone()) {
                hideData = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_proPassRate_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.addBlock(formStyle.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass").dialog("showProductClassDialog").readonly(true)).display(hideData);
            search.addBlock(formStyle.getCodeName(Lang.as("搜索客户"), "CusCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("请点击选择获取客户"))).display(hideData);
            search.addBlock(formStyle.getString(Lang.as("品名查询"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("规格查询"), "Spec_"));
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo"));
            search.addBlock(formStyle.getCodeName(Lang.as("报工部门"), "DeptCode_", "showDepartmentDialog").placeholder(Lang.as("请点击获取生产部门"))).display(hideData);

            // 启用该客户插件时，人员栏目显示为辅助人员
            String staffCodeTitle = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) ? Lang.as("辅助人员") : Lang.as("报工人员");

            // The staff title switches with the customer plugin, and the same title is reused for
            // the result column.
            search.addBlock(formStyle.getCodeName(staffCodeTitle, "StaffCode_", "showWorker")).display(hideData);

            search.addBlock(formStyle.getString(Lang.as("结案状态"), "MKFinish_").toMap("", Lang.as("全部状态")).toMap("0", Lang.as("未完成"))
                    .toMap("1", Lang.as("已完成")).toMap("2", Lang.as("已结案")).toMap("3", Lang.as("未完成+已完成")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            String[] partClass = search.dataRow().getString("partClass").split("->");

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {
                // 查询结果
                DataRow dataIn = new DataRow();
                dataIn.copyValues(search.dataRow());
                if (partClass.length > 0) {
                    dataIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    dataIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    dataIn.setValue("Class3_", partClass[2]);
                }
                ServiceSign svr = ManufactureServices.TAppODToTB.searchProPassRate
                        .callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // Saves the search under "searchField" in this page's own buffer, separate from
                // the list page's.
                buff.setValue("searchField", dataIn.toString());
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                // SumRecord is created before the columns so each process field can be registered
                // as its column is added; run() waits until the reject fields are added too.
                SumRecord sum = new SumRecord(dataOut);
                // form2 carries the same hidden receiveDate and splitRemark fields as on the list
                // page.
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("receiveDate", "");
                form2.addHidden("splitRemark", "");
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
                col1.setWidth(8);
                StringField col2 = new StringField(grid, Lang.as("订序"), "It_", 3);
                CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_",
                        "CusName_");
                StringField col4 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 8);
                StringField col5 = new StringField(grid, Lang.as("报工部门"), "DeptName_", 6);
                StringField col6 = new StringField(grid, Lang.as("派工单号"), "WPNo_", 8);
                col6.createUrl((ds, url) -> {
                    url.setSite("TFrmWorkPlan.updateWorkNum");
                    url.putParam("tbNo", ds.getString("WPNo_"));
                    url.putParam("isMRToWK", "true");
                    url.setTarget("_blank");
                });
                StringField col7 = new StringField(grid, Lang.as("报工单号"), "PBNo", 8);
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmBOMDayProduce.modify");
                    url.putParam("tbNo", ds.getString("PBNo"));
                    url.setTarget("_blank");
                });
                DescSpecField col8 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col8.setShortName("");
                DoubleField col9 = new DoubleField(grid, Lang.as("订单数"), "Num_", 4);
                DoubleField col10 = new DoubleField(grid, Lang.as("派工数"), "PlanNum_", 4);
                List<DoubleField> cols = new ArrayList<>();
                // 工序列表，每项格式为 工序代码`工序名称
                String setText = dataOut.head().getString("set").replace("[", "").replace("]", "");
                String[] set = setText.split(",");
                // Parses "set" as in execute. Each named process adds a linked column, a sum field
                // and an entry in cols.
                for (String item : set) {
                    if (Utils.isEmpty(item)) {
                        continue;
                    }
                    String[] arr = item.trim().split("`");
                    String procCode = arr[0];
                    String procName = arr[1];
                    if (!Utils.isEmpty(procName)) {
                        DynamicDoubleField col = new DynamicDoubleField(grid, procName, procCode, 4);
                        col.createUrl((record, url) -> {
                            url.setSite("TFrmProProcess.detailOP");
                            url.putParam("procCode", procCode);
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                            url.setTarget("_blank");
                        });
                        sum.addField(procCode);
                        cols.add(col);
                    }
                }
                // Each of the four reject-class counts links to TFrmBOMDayProduce.prodayDetail for
                // the row's report number, only when the count is above zero.
                DoubleField col11 = new DoubleField(grid, Lang.as("合格"), "Reject_1", 4);
                col11.createUrl((record, url) -> {
                    double rejectNum = record.getDouble("Reject_1");
                    if (rejectNum > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                DoubleField col12 = new DoubleField(grid, Lang.as("让步接收"), "Reject_2", 4);
                col12.createUrl((record, url) -> {
                    double rejectNum = record.getDouble("Reject_2");
                    if (rejectNum > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                DoubleField col13 = new DoubleField(grid, Lang.as("不合格"), "Reject_3", 4);
                col13.createUrl((record, url) -> {
                    double rejectNum = record.getDouble("Reject_3");
                    if (rejectNum > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                DoubleField col14 = new DoubleField(grid, Lang.as("废品"), "Reject_4", 4);
                col14.createUrl((record, url) -> {
                    double rejectNum = record.getDouble("Reject_4");
                    if (rejectNum > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                StringField col15 = new StringField(grid, staffCodeTitle, "StaffCodesName_", 4);
                DoubleField col16 = new DoubleField(grid, Lang.as("合格率(%)"), "Passrate", 4);

                StringField col17 = new StringField(grid, Lang.as("结案否"), "MKFinish_", 4);
                col17.setAlign("center");
                col17.createText((record, html) -> {
                    int mkFinish = record.getInt("MKFinish_");
                    switch (mkFinish) {
                        case 0:
                            html.print("<font style=\"color: red;\">%s</font>", Lang.as("未完成"));
                            break;
                        case 1:
                            html.print("<font style=\"color: #18de51;\">%s</font>", Lang.as("已完成"));
                            break;
                        case 2:
                            html.print(Lang.as("已结案"));
                            break;
                        default:
                            html.print(mkFinish + "");
                            break;
                    }
                });

                // On phones the process columns are paired two per line, as in orderTrack, between
                // the heading lines and the quantity lines.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    // 工序栏目两两一行
                    for (int i = 0; i < cols.size(); i++) {
                        DoubleField col_0 = cols.get(i);
                        i++;
                        if (i == cols.size()) {
                            grid.addLine().addItem(col_0).setTable(true);
                        } else {
                            grid.addLine().addItem(col_0, cols.get(i)).setTable(true);
                        }
                    }
                    grid.addLine().addItem(col8).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);
                    grid.addLine().addItem(col13, col14).setTable(true);
                    grid.addLine().addItem(col15, col16).setTable(true);
                }
                // All sum fields are registered before the single run().
                sum.addField("Reject_1", "Reject_2", "Reject_3", "Reject_4");
                sum.run();
                // Process totals are listed in "set" order, followed by the four reject-class
                // totals.
                for (String item : set) {
                    if (Utils.isEmpty(item)) {
                        continue;
                    }
                    String[] arr = item.trim().split("`");
                    String procCode = arr[0];
                    String procName = arr[1];
                    if (!Utils.isEmpty(procName)) {
                        new StrongItem(section).setName(procName).setValue(sum.getDouble(procCode));
                    }
                }

                new StrongItem(section).setName(Lang.as("合格数")).setValue(sum.getDouble("Reject_1"));
                new StrongItem(section).setName(Lang.as("让步接收数")).setValue(sum.getDouble("Reject_2"));
                new StrongItem(section).setName(Lang.as("不合格数")).setValue(sum.getDouble("Reject_3"));
                new StrongItem(section).setName(Lang.as("废品数")).setValue(sum.getDouble("Reject_4"));
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportWorkPlan() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmProProcess.searchWorkPlan", "TFrmProProcess.exportWorkPlan");
    }

    /**
     * 修改结案日期
     *
     * @return 页面
     */
    public IPage updateFinishDate() {
        // Changes the closing date of the checked lines. The date comes from the finishDate1
        // hidden field of form2, and the result is reported through the list page's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmProProcess")) {
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要修改结案日期的订单记录！"));
                return new RedirectPage(this, "TFrmProProcess");
            }
            String finishDate = getRequest().getParameter("finishDate1");
            if (Utils.isEmpty(finishDate)) {
                buff.setValue("msg", Lang.as("结案日期为空，请选择结案日期！"));
                return new RedirectPage(this, "TFrmProProcess");
            }
            // 定义传入参数
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("FinishDate_", finishDate);
            // Each checked value contributes its order number and line; the part code is not used
            // here.
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }

            // 执行调用服务接口
            ServiceSign svr = ManufactureServices.TAppProProcess.updateFinishDate.callLocal(this, dataIn);
            // 返回的结果集
            if (svr.isFail()) {
                // Either the service message or a fixed success text is left for the list page to
                // show.
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("修改结案日期成功!"));
            }
        }
        return new RedirectPage(this, "TFrmProProcess");
    }

    /**
     * Passes the function id unchanged to callDefault and returns its text.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
