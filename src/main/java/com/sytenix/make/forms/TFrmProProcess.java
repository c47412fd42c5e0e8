package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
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
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.BlockNumberField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIUrl;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.DynamicDoubleField;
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
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class TFrmProProcess extends CustomForm {

    /**
     * These are plugin hooks for this page, called with the footer, the related-actions menu, the
     * export section, the totals section and the print menu. The last three are only called after
     * a successful search.
     */
    public interface Plugin_TFrmProProcess_execute extends Plugin {
        void execute_attachMenu(UISheetUrl menu);

        void execute_attachFooter(UIFooter footer);

        void execute_attachExport(IHandle handle, UISheetExportUrl exports, ServiceSign sign);

        void execute_attachDataTotal(UISheetLine section, DataSet dataSet);

        void execute_attachPrint(UISheetUrl menu, ServiceSign sign);
    }

    @Autowired
    private ImageConfig imageConfig;

    /**
     * This builds the production progress page. It shows the popups, search form and help on every
     * request, and adds the result grid, totals and export only after a submitted search or a page
     * change.
     */
    @Override
    public IPage execute() {
        // This company number is sent to its own form before any part of this page is built.
        if ("164003".equals(getCorpNo()))
            return new RedirectPage(this, "Frm164003Process");

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产进度表"));

        UIFooter footer = jspPage.getFooter();
        // The check-all box in the footer targets the per-row checkboxes named and identified as
        // tbNos.
        footer.setCheckAllTargetId("tbNos");
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmProProcess.save')");
        footer.addButton(Lang.as("结案"), "javascript:switchAction(2)");
        footer.addButton(Lang.as("反结案"), "javascript:switchAction(0)");
        footer.addButton(Lang.as("拆分订单"), "javascript:splitMK();");
        // Only this company number gets the merge button. The merge popup is rendered for everyone
        // but only opened from this button.
        if ("214011".equals(getCorpNo())) {
            footer.addButton(Lang.as("合并订单"), "javascript:mergeMK();");
        }

        // The plugin list is fetched once and reused for the footer, menu, totals, print and
        // export hooks.
        List<Plugin_TFrmProProcess_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmProProcess_execute.class);
        pluginsList.forEach(plugin -> plugin.execute_attachFooter(footer));

        // The buffer is keyed by user code and form name. It holds this user's search values and
        // messages, and try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            jspPage.addScriptFile("js/make/report/TFrmProProcess.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.print("Application.overallRefresh=true;");
            });
            // 拆分订单弹窗
            jspPage.appendContent(html -> {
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
                // The footer buttons call switchAction with 2 to close and 0 to reopen. 2 is the
                // same code as closed in MKFinish_. newStatus starts at 0 here.
                html.println("<form method=\"post\" action=\"TFrmProProcess.update\">");
                html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("  <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");

                html.println("  <div style='margin:0.2em 0 0 -1.3em'>%s", Lang.as("备注："));
                html.println("  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"%s\" required/>", Lang.as("备注不允许为空"));
                html.println("  </div>");

                html.println("  <div>%s", Lang.as("结案日期："));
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
            // The default search window starts on the first day of the month four months back and
            // ends today. For example, opened in month 6 it starts on the first of month 2.
            // readAll below can override these values.
            dataRow.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            // Without a user value, a search returns at most 500 records.
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            // On phone the optional search blocks are hidden by default and use the phone
            // template. On PC they can be shown by choice and use the PC template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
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
                // These MKFinish_ codes are the same values the result renders: 0 not finished, 1
                // finished, 2 closed. Code 3 is a search-only combination of 0 and 1. Line 674
                // depends on 2 meaning closed.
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
                if ("214011".equals(getCorpNo())) {
                    search.addBlock(style
                            .getBoolean(Lang.as("可结案明细"), "CaseClosed"));
                }
            }
            search.loadConfig(this);
            search.strict(false);
            // This fills dataRow from the request, so it must run before partClass and the query
            // inputs are read from dataRow.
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
            // Nothing is queried on the first open of the page. Rows are only fetched when the
            // search form was submitted or a page number was passed.
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {
                // 处理数据
                DataRow dataIn = new DataRow();
                // All search values are passed to the service, and the class levels are added on
                // top.
                dataIn.copyValues(dataRow);
                if (partClass.length > 0) {
                    dataIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    dataIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    dataIn.setValue("Class3_", partClass[2]);
                }
                // On failure the page returns early with only the service message. The grid,
                // totals, export link and any buffered "msg" are all skipped.
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchProPeocess.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // The conditions of the last successful search are kept in this user's form buffer
                // under "searchField".
                buff.setValue("searchField", dataIn.toString());
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                // These hidden fields are named after the split and finish-date popup inputs, and
                // they start empty.
                form.addHidden("receiveDate", "");
                form.addHidden("splitRemark", "");
                form.addHidden("finishDate1", "");
                // 添加动态列
                List<DoubleField> cols = new ArrayList<>();
                // The head field "set" lists the process columns as a bracketed, comma-separated
                // text. For example "[P1`Cut, P2`Weld]" loses its brackets and splits into
                // "P1`Cut" and " P2`Weld". Each item is trimmed later and split on the backtick
                // into code and caption. A caption containing a comma or a bracket would be cut or
                // changed by this parsing.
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
                    // The checkbox value is "TBNo`It`PartCode", the same format the PC grid
                    // writes. Both share the name tbNos, so actions on the selection get one
                    // format on either client.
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
                    // The manage number is shown only when part images are off. The PC grid puts
                    // the image column in the same place.
                    if (!CorpConfig.showPartImage(this)) {
                        block31.slot0(blockStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
                    }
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
                    VuiBlock2101 block41 = null;
                    // This counter pairs the process fields two to a row. An odd count starts a
                    // new block in slot0, and an even count fills slot1 of that block. It only
                    // advances when a field is actually added, so skipped items do not break the
                    // pairing. With an odd number of processes, the last block has an empty slot1.
                    int temp = 1;
                    for (String item : set) {
                        if (!Utils.isEmpty(item)) {
                            String[] arr = item.trim().split("`");
                            final String procCode = arr[0];
                            // A process item without a caption after the backtick gets no field at
                            // all.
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
                    block51.slot1(chunkStyle.getCustomRowString(Lang.as("欠交数"), "NotFNum",
                            () -> String.format("<font style=\"color: red;\">%s</font>", Utils.formatFloat("0.####", dataOut.getDouble("NotFNum")))));
                    VuiBlock2101 block61 = new VuiBlock2101(chunk);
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
                    block81.slot0(chunkStyle.getCustomRowString(Lang.as("结案否"), "MKFinish_", () -> {
                        String finish;
                        int mkFinish = dataOut.getInt("MKFinish_");
                        // The codes match the MKFinish_ search options. Any other value is printed
                        // as its raw number.
                        switch (mkFinish) {
                            case 0 -> finish = String.format("<font style=\"color: red;\">%s</font>", Lang.as("未完成"));
                            case 1 -> finish = String.format("<font style=\"color: #18de51;\">%s</font>", Lang.as("已完成"));
                            case 2 -> finish = Lang.as("已结案");
                            default -> finish = "" + mkFinish;
                        }
                        return finish;
                    }));
                    // The stock column is left out when this StdCommon check is true. The PC grid
                    // does the same.
                    if (!StdCommon.CUSTOMER_HengWang(this)) {
                        block81.slot1(blockStyle.getRowNumber(Lang.as("库存量"), "Stock_"));
                    }
                    VuiBlock2101 block91 = new VuiBlock2101(chunk);
                    block91.slot0(blockStyle.getRowString(Lang.as("部门名称"), "DeptName_"));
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
                            // The edit page name is built from the part of the order number that
                            // Utils.copy takes, so different order types open their own modify
                            // page.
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
                            col17.createUrl((record, url) -> {
                                String url11 = String.format("TFrmProProcess.showDetail?manageNo=%s", record.getString("ManageNo_"));
                                // The row number identifies which row's detail showDetailed opens
                                // the manage-number detail for.
                                url.setSite(String.format("javascript:showDetailed('%s','%s',1)", record.dataSet().recNo(), url11));
                            });
                        }
                        DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                        col3.setShortName("");
                        if (CorpConfig.enableOPFields(this)) {
                            new DoubleField(grid, Lang.as("线径"), "Volume_");
                        }
                        new DoubleField(grid, Lang.as("订单数"), "Num_", 4);
                        DoubleField col6 = new DoubleField(grid, Lang.as("派工数"), "PlanNum_", 4);
                        col6.createUrl((record, url) -> {
                            if (record.getDouble("PlanNum_") > 0) {
                                url.setSite("TFrmProProcess.detailPlan");
                                url.putParam("tbNo", record.getString("TBNo_"));
                                url.putParam("it", record.getString("It_"));
                                url.setTarget("_blank");
                            }
                        });
                        for (String item : set) {
                            if (!Utils.isEmpty(item)) {
                                String[] arr = item.trim().split("`");
                                final String procCode = arr[0];
                                // A process item with an empty caption adds no column, so it is
                                // also missing from the totals.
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
                        // The rework column exists only for this company number. col19 is then
                        // reused for the scrap column.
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
                        col14.createText((record, html) -> {
                            html.print("<font style=\"color: red;\">%s</font>",
                                    Utils.formatFloat("0.####", record.getDouble("NotFNum")));
                        });
                        if (!StdCommon.CUSTOMER_HengWang(this))
                            new DoubleField(grid, Lang.as("库存量"), "Stock_", 4);
                        // 生产交期
                        AbstractField col8 = new DateField(grid, Lang.as("生产交期"), "MakeDate_");
                        col8.setWidth(6);
                        if (CorpConfig.proProcessShowPrintTimes(this))
                            new StringField(grid, Lang.as("印数"), "PrintTimes_", 3);

                        StringField col10 = new StringField(grid, Lang.as("结案否"), "MKFinish_", 4);
                        col10.setAlign("center");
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
                        new StringField(line1, "", "blank_");
                        StringField colMark = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                        colMark.setReadonly(false);

                        ExpendField expend = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                        expend.setShortName("");
                        OperaField opera = new OperaField(grid, Lang.as("备注"), 3);
                        opera.setValue(Lang.as("备注"));
                        opera.createUrl((record, url) -> {
                            // This toggles the remark line of this row, whose id is built from the
                            // row number with the suffix "_1".
                            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                        });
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
                        // Rows with no remark hide their remark line. The 备注 button can still show
                        // it for editing.
                        grid.setBeforeOutput(line -> {
                            String remark = line.dataSet().getString("Remark_");
                            line.setVisible(!"".equals(remark));    // 有备注才显示
                        });
                        // The remark cell spans every master-line column except the first, which
                        // holds blank_. For example, with 20 master fields the remark spans 19
                        // columns. This must run after all master columns are added, or the span
                        // comes out short.
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                // 数据合计
                if (dataRow.getInt("MKFinish_") == 2)
                    footer.addButton(Lang.as("修改结案日期"), "javascript:updateFinishDate()");
                {
                    UISheetLine section = new UISheetLine(toolbar);
                    section.setCaption(Lang.as("数据合计"));
                    // Totals cover every dynamic process column plus scrap and outstanding
                    // quantity. run() must follow the addField calls, since the sums are read
                    // after it.
                    SumRecord sum = new SumRecord(dataOut);
                    cols.forEach(col -> sum.addField(col.getField()));
                    sum.addField("SrcapNum_", "NotFNum").run();
                    new StrongItem(section)
                            .setName(String.format("<a href=\"TFrmProProcess.detailSrcapAll?procCode=\" style=\"margin-left: -0.5em;\" target=\"_blank\">%s</a>", Lang.as("报废数量")))
                            .setValue(sum.getDouble("SrcapNum_"));
                    pluginsList.forEach(plugin -> plugin.execute_attachDataTotal(section, dataOut));
                    new StrongItem(section).setName(Lang.as("未交数量"))
                            .setValue(sum.getDouble("NotFNum"));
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
                    url.setSite("TFrmProProcess.exportProc");
                    // Export reuses the id and export key of this search's service result, so the
                    // file matches the rows shown.
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                    pluginsList.forEach(plugin -> plugin.execute_attachExport(this, section, svr));
                }
            }
            // A message stored under "msg" in the form buffer is shown once and then cleared, so
            // it does not repeat on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
