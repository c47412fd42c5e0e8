/*
 * Builds the dispatch progress report and its drill-down pages for manufacturing orders. execute()
 * reads the search form, calls the SearchWPProcess service and renders the rows. Phones get chunk
 * cards and desktops get a grid with one numeric column per process listed in the result head's
 * "set" field. Footer buttons send edited remarks to save() and close or reopen requests to
 * update(). Grid links open detailOP, detailAD, detailBA and showDetail, which each call one
 * service and draw one grid. A MemoryBuffer keyed by user code and "FrmWPProcess" carries the
 * search dates to showDetail and a one-shot "msg" from update() back to execute().
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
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
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.BlockNumberField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.DynamicDoubleField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Prototype scope makes Spring build a new form object for each lookup, so per-request state such
 * as the request and client stays separate. Every method here needs the "make.plan.manage"
 * permission.
 */
@Component
@Scope("prototype")
@Webform(module = "TMake", name = "派工进度表", group = MenuGroupEnum.定制菜单)
@Permission("make.plan.manage")
public class FrmWPProcess extends CustomForm {

    // 首页
    public IPage execute() throws Exception {
        // The page is assembled in a fixed order: header, plugin lookup, toolbar help, footer
        // buttons, the hidden close dialog, the search form, and then the results. The results
        // appear only once a query or page change has been submitted.
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("派工进度表"));

        //插件功能
        List<Plugin_FrmWPProcess_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmWPProcess_execute.class);

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询生产订单，派工单的派工情况，结案备注可在【查看操作日志】菜单中查询"));
        UIFooter footer = page.getFooter();
        // "tbNos" matches the name and id of every row checkbox on the desktop grid and on the
        // phone cards, so the footer's select-all toggles exactly those boxes.
        footer.setCheckAllTargetId("tbNos");
        footer.addButton(Lang.as("保存"), "javascript:updateData('FrmWPProcess.save')");
        // The close and reopen buttons pass 2 and 0. These are the newStatus values that update()
        // checks when it picks its result message.
        footer.addButton(Lang.as("结案"), "javascript:switchAction(2)");
        footer.addButton(Lang.as("反结案"), "javascript:switchAction(0)");

        // This buffer uses the same key as update() and showDetail(). update() leaves "msg" in it,
        // showDetail() reads the date range from it, and try-with-resources closes it even when a
        // service call returns early.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWPProcess")) {
            page.addScriptFile("js/make/report/TFrmProProcess.js");
            page.addScriptCode(html -> html.print("trCheck();"));
            // Hidden dialog that posts to FrmWPProcess.update. Its four field names (tbNo,
            // newStatus, checkboxName, finishRemark) are exactly the parameters update() reads, so
            // renaming one here breaks the close and reopen action.
            page.appendContent(html -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"FrmWPProcess.update\">");
                html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("  <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");
                html.println("  <div>%s", Lang.as("备注："));
                // The browser's required attribute blocks an empty remark on the client. update()
                // still rejects an empty finishRemark on the server.
                html.println("  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"%s\" required/>", Lang.as("备注不允许为空"));
                html.println("  </div>");
                html.println("  <div style=\"margin: 0.5em;\">");
                html.println("       <button name=\"submit\">%s</button>", Lang.as("确认"));
                html.println("       <button type=\"button\" id=\"cancel\">%s</button>", Lang.as("取消"));
                html.println("   </div>");
                html.println("  </form>");
                html.println("</div>");
            });

            var search = new VuiForm(page.getContent());

            {
                var dataIn = new DataRow();
                // Caps the rows that the search service returns. The search text block below
                // exposes this value through maxRecord("MaxRecord_").
                dataIn.setValue("MaxRecord_", 500); //最大结果数500
                // Adding zero months and taking the month start gives the first day of the current
                // month. With To set to today, the default range covers the month so far.
                dataIn.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, 0).toMonthBof().getDate()); //查询此日期起开始排单记录
                dataIn.setValue("TBDate_To", new FastDate());
                // Binding the buffer lets the submitted values persist under the "FrmWPProcess"
                // key, which is where showDetail() later reads TBDate_From and TBDate_To.
                // strict(false) lets the row carry keys that have no matching block.
                search.action("FrmWPProcess").buffer(buff).dataRow(dataIn).strict(false);
                //查询条件，隐藏项的默认显示取决于是否手机端
                int display = (isPhone() ? ViewDisplay.默认隐藏 : ViewDisplay.选择显示).ordinal();
                // The phone template id is set first and then replaced on desktops. The saved
                // layout config that loadConfig reads therefore differs by device.
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
                search.addBlock(formStyle.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To")
                        .pattern("\\d{4}-\\d{2}-\\d{2}")
                        .placeholder("yyyy-MM-dd")); //固定字段，不接受配置

                // 客户搜索
                search.addBlock(formStyle.getCodeName(Lang.as("搜索客户"), "CusCode_",
                                new String[]{DialogConfig.showCusDialog()})
                        .placeholder(Lang.as("请点击选择获取客户")))
                        .display(display);
                search.addBlock(formStyle.getDateRange(Lang.as("订单交期"), "OutDate_From", "OutDate_To")
                        .placeholder("yyyy-MM-dd")
                        .pattern("\\d{4}-\\d{2}-\\d{2}"))
                        .display(display);

                search.addBlock(formStyle.getCodeName(Lang.as("派工部门"), "DeptCode_",
                                new String[]{"showDepartmentDialog"})
                        .placeholder(Lang.as("请点击获取生产部门")))
                        .display(display);

                search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass")
                        .placeholder(Lang.as("请点击选择大类"))
                        .dialog(new String[]{"showProductClassDialog"})
                        .readonly(true));
                search.addBlock(formStyle.getString(Lang.as("品名查询"), "Desc_"));
                search.addBlock(formStyle.getString(Lang.as("规格查询"), "Spec_"));
                search.addBlock(formStyle.getString(Lang.as("派工单号"), "TBNo_"));
                search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_"));
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo"));
                // 结案状态
                search.addBlock(formStyle.getString(Lang.as("结案状态"), "MKFinish_")
                        .toMap("", Lang.as("全部状态"))
                        .toMap("0", Lang.as("未完成"))
                        .toMap("1", Lang.as("已完成"))
                        .toMap("2", Lang.as("已结案"))
                        .toMap("3", Lang.as("未完成+已完成")));
                // 结案日期
                search.addBlock(formStyle.getDateRange(Lang.as("结案日期"), "FinishDate_From", "FinishDate_To")
                                .pattern("\\d{4}-\\d{2}-\\d{2}")
                                .placeholder("yyyy-MM-dd"))
                        .display(display);

                // Only one fixed corp number gets the process filter. The same check guards the
                // setTotal script and the "totalNum" summary item, so all three must change
                // together.
                if ("224005".equals(getCorpNo())) {
                    search.addBlock(formStyle.getCodeName(Lang.as("制程查询"), "Proc_",
                                    new String[]{"showBOMProcessDialogDialog"})
                            .placeholder(Lang.as("点击选择获取制程")));
                }

                search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_",
                                new String[]{DialogConfig.showUserDialog()})
                        .placeholder(Lang.as("请点击获取制单人员")))
                        .display(display);

                // The stored configuration is loaded before readAll, so the request values read
                // with the "submit" key are laid over the configured defaults.
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
            }

            //submit 在点击查询时才有值，换页时只有 pageNo 有值
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // A plain first visit has neither parameter, so only the search form is drawn and no
            // service call is made. A pager link sends just pageno and still re-runs the query.
            if ((submit != null && !"".equals(submit))
                    || (pageNo != null && !"".equals(pageNo))) {

                if ("224005".equals(getCorpNo())) {
                    if (!Utils.isEmpty(search.dataRow().getString("Proc_"))) {
                        //选中制程加入合计显示
                        page.addScriptCode((html) -> {
                            // The process code comes from user input and is embedded in a script
                            // call. toJsString quotes it and escapes every character that is not
                            // an ASCII letter, digit or underscore before it reaches setTotal.
                            html.println("setTotal(" + toJsString(search.dataRow().getString("Proc_")) + ")");
                        });
                    }
                }

                // 商品类别
                String[] partClass = search.dataRow().getString("partClass").split("->");
                if (partClass.length > 0) {
                    search.dataRow().setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    search.dataRow().setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    search.dataRow().setValue("Class3_", partClass[2]);
                }

                // The whole search row, including the Class fields just added, goes to the
                // service. On failure its message replaces the results, but the search form built
                // above stays on the page.
                ServiceSign svr = ManufactureServices.SvrWPProcess.SearchWPProcess.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    page.setMessage(svr.dataOut().message());
                    return page;
                }
                DataSet dataOut = svr.dataOut();

                {
                    // 表格所在表单
                    var form2 = new UIForm(page.getContent());
                    // The grid or cards sit inside form2 so that checkbox and remark inputs belong
                    // to one form. The two hidden fields are posted with it.
                    form2.setId("form2");
                    form2.addHidden("receiveDate", "");
                    form2.addHidden("splitRemark", "");

                    List<DoubleField> cols = new ArrayList<>();
                    // "set" arrives as a bracketed list of code`name pairs. For example "[P01`Cut,
                    // P02`Weld]" becomes "P01`Cut" and " P02`Weld". The leading space is removed
                    // by trim() where each entry is split.
                    String str = dataOut.head().getString("set").replace("[", "").replace("]", "");
                    var set = str.split(",");

                    // The phone branch builds card blocks on a VuiChunk. The desktop branch builds
                    // a DataGrid. Each branch lists its own fields, so a column added to one must
                    // also be added to the other.
                    if (getClient().isPhone()) {

                        var chunk = new VuiChunk(form2);
                        chunk.dataSet(dataOut).strict(false);
                        var blockStyle = chunk.defaultStyle();
                        var chunkStyle = new SsrChunkStyleCommon();

                        // 第一行：复选框&品名 左右
                        var block9 = new VuiBlock2101(chunk);
                        // Same three-part backtick value as the desktop checkbox, which update()
                        // splits. The first part here comes from OrdNo_.
                        block9.slot0(blockStyle.getCheckboxIt("tbNos",
                                () -> String.format("%s`%s`%s", dataOut.getString("OrdNo_"), dataOut.getString("It_"), dataOut.getString("PartCode_"))));
                        // The description and spec come from PartCode_, and the title is hidden to
                        // save width on the first card row.
                        block9.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());

                        // 第二行：订单单号&单序 左右
                        var block11 = new VuiBlock2101(chunk);
                        block11.slot0(chunkStyle.getTBLinkField(Lang.as("订单编号"), "OrdNo_").row());
                        block11.slot1(blockStyle.getRowString(Lang.as("订序"), "It_"));
                        // ratio(2, 1) gives the left slot twice the width of the right one.
                        block11.ratio(2, 1);

                        // 第三行：客户简称&订单数 左右
                        var block21 = new VuiBlock2101(chunk);
                        // The customer name links to CusInfo in a new tab, with the row's CusCode_
                        // as the "code" parameter.
                        block21.slot0(blockStyle.getRowString(Lang.as("客户简称"), "CusName_").url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("CusCode_"));
                            url.setTarget("_blank");
                            return url.getUrl();
                        }));
                        block21.slot1(blockStyle.getRowNumber(Lang.as("订单数"), "Num_"));
                        // X:Y = 2:1
                        block21.ratio(2, 1);

                        // 第四行：管理编号
                        new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));

                        // 第五行：批次号&派工数量 左右
                        var block31 = new VuiBlock2101(chunk);
                        block31.slot0(blockStyle.getRowString(Lang.as("批次号"), "LotNo_"));
                        block31.slot1(blockStyle.getRowNumber(Lang.as("派工数"), "PlanNum_"));
                        // X:Y = 2:1
                        block31.ratio(2, 1);

                        // 中间行：插件的添加扩展位
                        List<ISupplierBlock> list = new ArrayList<>();
                        // Plugin blocks are gathered first so they can be paired two per row. For
                        // example, five blocks give rows (0,1) and (2,3), and the fifth takes a
                        // single-slot row by itself.
                        pluginsList.forEach(item ->
                                list.addAll(item.execute_attachGrid_phone(blockStyle)));
                        for (int i = 0; i < list.size(); i += 2) {
                            if (i == list.size() - 1) {
                                new VuiBlock1101(chunk).slot0(list.get(i));
                            } else {
                                VuiBlock2101 block = new VuiBlock2101(chunk);
                                block.slot0(list.get(i));
                                block.slot1(list.get(i + 1));
                            }
                        }

                        // 制程列，每行两个
                        VuiBlock2101 block41 = null;
                        // temp counts only processes that have a name. Odd counts open a new
                        // two-slot block and even counts fill its right slot. For example, with
                        // three named processes the third sits alone on the left.
                        int temp = 1;
                        for (String item : set) {
                            // Entries without a name after the backtick are skipped. They do not
                            // advance temp, so the pairing stays gap-free.
                            if (!Utils.isEmpty(item)) {
                                String[] arr = item.trim().split("`");
                                final String procCode = arr[0];
                                final String procName = arr.length > 1 ? arr[1] : "";
                                if (!Utils.isEmpty(procName)) {
                                    // The row's process value links to detailOP in a new tab. The
                                    // four parameters procCode, ordNo, ordIt and lotNo are the
                                    // keys detailOP reads.
                                    BlockNumberField procField = blockStyle.getRowNumber(procName, procCode).url(() -> {
                                        UrlRecord url = new UrlRecord();
                                        url.setSite("FrmWPProcess.detailOP");
                                        url.putParam("procCode", procCode);
                                        url.putParam("ordNo", dataOut.getString("OrdNo_"));
                                        url.putParam("ordIt", dataOut.getString("It_"));
                                        url.putParam("lotNo", dataOut.getString("LotNo_"));
                                        url.setTarget("_blank");
                                        return url.getUrl();
                                    });

                                    if ((temp % 2) == 1) {
                                        block41 = new VuiBlock2101(chunk);
                                        block41.slot0(procField);
                                    } else if (block41 != null) {
                                        block41.slot1(procField);
                                    }

                                    temp++;
                                }
                            }
                        }

                        var block51 = new VuiBlock2101(chunk);
                        // The received quantity becomes a link to detailAD only when it is above
                        // zero. Otherwise the UIUrl renders just the text. tb=WK makes detailAD
                        // return to this page.
                        block51.slot0(chunkStyle.getCustomRowString(Lang.as("入库数"), "ADNum_", () -> {
                            var url = new UIUrl().setText(dataOut.getString("ADNum_"));
                            if (dataOut.getDouble("ADNum_") > 0) {
                                url.setSite("FrmWPProcess.detailAD");
                                url.putParam("ordNo", dataOut.getString("OrdNo_"));
                                url.putParam("it", dataOut.getString("It_"));
                                url.putParam("tb", "WK");
                                url.setTarget("_blank");
                            }
                            return url.toString();
                        }));

                        block51.slot1(blockStyle.getRowNumber(Lang.as("已派数量"), "FHNum_"));

                        var block61 = new VuiBlock2101(chunk);
                        block61.slot0(blockStyle.getRowString(Lang.as("报废数"), "SrcapNum_"));
                        // The shortfall is shown in red with up to four decimals and no trailing
                        // zeros. For example, 12.5 prints "12.5" and 3.0 prints "3".
                        block61.slot1(chunkStyle.getCustomRowString(Lang.as("欠交数"), "NotFNum", () -> String.format("<font style=\"color: red;\">%s</font>", Utils.formatFloat("0.####", dataOut.getDouble("NotFNum")))));

                        var block71 = new VuiBlock2101(chunk);
                        block71.slot0(blockStyle.getRowString(Lang.as("订单交期"), "OutDate_"));
                        // The material issue date links to detailBA only when it is non-empty. The
                        // order number is sent as "tbNo", which is the parameter detailBA reads.
                        block71.slot1(chunkStyle.getCustomRowString(Lang.as("领料日期"), "BADate_", () -> {
                            var url = new UIUrl().setText(dataOut.getString("BADate_"));
                            if (!"".equals(dataOut.getString("BADate_"))) {
                                url.setSite("FrmWPProcess.detailBA");
                                url.putParam("tbNo", dataOut.getString("OrdNo_"));
                                url.putParam("it", dataOut.getString("It_"));
                                url.setTarget("_blank");
                            }
                            return url.toString();
                        }));

                        var block81 = new VuiBlock2101(chunk);
                        block81.slot0(chunkStyle.getCustomRowString(Lang.as("结案否"), "MKFinish_", () -> {
                            String finish;

                            // Status 0 is shown red as open, 1 green as done and 2 plain as
                            // closed. Any other number is printed raw. The desktop renderer below
                            // uses the same mapping.
                            int mkFinish = dataOut.getInt("MKFinish_");
                            switch (mkFinish) {
                                case 0:
                                    finish = String.format("<font style=\"color: red;\">%s</font>", Lang.as("未完成"));
                                    break;
                                case 1:
                                    finish = String.format("<font style=\"color: #18de51;\">%s</font>", Lang.as("已完成"));
                                    break;
                                case 2:
                                    finish = Lang.as("已结案");
                                    break;
                                default:
                                    finish = "" + mkFinish;
                            }
                            return finish;
                        }));

                        block81.slot1(blockStyle.getRowNumber(Lang.as("库存量"), "Stock_"));

                        var block91 = new VuiBlock2101(chunk);
                        block91.slot0(blockStyle.getRowString(Lang.as("部门名称"), "DeptName_"));

                        var block101 = new VuiBlock2101(chunk);
                        block101.slot0(blockStyle.getRowString(Lang.as("单位"), "Unit_"));
                        block101.slot1(blockStyle.getRowString(Lang.as("生产交期"), "MakeDate_"));
                        //单身备注
                        new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("单身备注"), "Remark_"));

                    } else {

                        // Desktop rows use the grid's master line for the main columns, a second
                        // line for the remark, and an expander for the less-used fields.
                        DataGrid grid = page.createGrid(form2, dataOut);

                        AbstractField selectField = new CustomField(grid, Lang.as("选择"), 3);
                        selectField.setShortName("");
                        selectField.setAlign("center");
                        // Each checkbox carries "OrdNo`It`PartCode". update() splits on the
                        // backtick and reads parts 0 to 2, so the order of these three values must
                        // not change.
                        selectField.createText((record, html) -> {
                            html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                                    record.getString("OrdNo_"), record.getString("It_"), record.getString("PartCode_"));
                        });

                        new ItField(grid);
                        new TBLinkField(grid, Lang.as("订单编号"), "OrdNo_", "It_");
                        new StringField(grid, Lang.as("批次"), "LotNo_", 3);

                        StringField col17 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                        // The management number opens showDetail through the showDetailed script,
                        // which receives the row number and the target URL containing manageNo.
                        col17.createUrl((record, url) -> {
                            String url11 = String.format("FrmWPProcess.showDetail?manageNo=%s", record.getString("ManageNo_"));
                            url.setSite(String.format("javascript:showDetailed('%s','%s',1)", record.dataSet().recNo(), url11));
                        });

                        new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                        var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                        col3.setShortName("");
                        new DoubleField(grid, Lang.as("订单数"), "Num_");
                        new DoubleField(grid, Lang.as("已派数量"), "FHNum_");
                        new DoubleField(grid, Lang.as("派工数"), "PlanNum_");

                        // 循环添加制程列
                        for (String item : set) {
                            if (!Utils.isEmpty(item)) {
                                String[] arr = item.trim().split("`");
                                final String procCode = arr[0];

                                // A process column is created only when a name follows the
                                // backtick. Entries with just a code get no column, so rows keep
                                // values for processes the cache cannot name.
                                if (arr.length > 1) {
                                    //若缓存中无此制程，则不展示值
                                    if (!Utils.isEmpty(arr[1])) {
                                        final String procName = arr[1];
                                        // The column's field is the process code itself, so each
                                        // result row must carry a numeric field named after every
                                        // process code.
                                        DynamicDoubleField col = new DynamicDoubleField(grid, procName, procCode, 4);
                                        col.createUrl((record, url) -> {
                                            url.setSite("FrmWPProcess.detailOP");
                                            url.putParam("procCode", procCode);
                                            url.putParam("ordNo", record.getString("OrdNo_"));
                                            url.putParam("ordIt", record.getString("It_"));
                                            url.putParam("lotNo", record.getString("LotNo_"));
                                            url.setTarget("_blank");
                                        });
                                        cols.add(col);
                                    }
                                }
                            }
                        }

                        // Received quantity links to detailAD only for positive values, with the
                        // same parameters as the phone card.
                        var col7 = new DoubleField(grid, Lang.as("入库数"), "ADNum_");
                        col7.createUrl((record, url) -> {
                            if (record.getDouble("ADNum_") > 0) {
                                url.setSite("FrmWPProcess.detailAD");
                                url.putParam("ordNo", record.getString("OrdNo_"));
                                url.putParam("it", record.getString("It_"));
                                url.putParam("tb", "WK");
                                url.setTarget("_blank");
                            }
                        });
                        new DoubleField(grid, Lang.as("报废数"), "SrcapNum_", 4);
                        var col14 = new DoubleField(grid, Lang.as("欠交数"), "NotFNum", 4);
                        col14.createText((record, html) -> {
                            html.print("<font style=\"color: red;\">%s</font>", Utils.formatFloat("0.####", record.getDouble("NotFNum")));
                        });

                        new DoubleField(grid, Lang.as("库存量"), "Stock_", 4);
                        new DateField(grid, Lang.as("订单交期"), "OutDate_");

                        //插件的添加扩展位 数据表添加列
                        List<AbstractField> list = new ArrayList<>();
                        // Plugin columns are added at this point, so they appear after the order
                        // due date and before the status column.
                        pluginsList.forEach(item ->
                                list.addAll(item.execute_attachGrid(grid)));

                        var col10 = new StringField(grid, Lang.as("结案否"), "MKFinish_", 4);
                        col10.setAlign("center");
                        col10.createText((record, html) -> {
                            int planStatus = record.getInt("MKFinish_");
                            switch (planStatus) {
                                case 0: {
                                    html.print("<font style=\"color: red;\">%s</font>", Lang.as("未完成"));
                                    break;
                                }
                                case 1: {
                                    html.print("<font style=\"color: #18de51;\">%s</font>", Lang.as("已完成"));
                                    break;
                                }
                                case 2: {
                                    html.print(Lang.as("已结案"));
                                    break;
                                }
                                default:
                                    html.print("" + planStatus);
                            }
                        });
                        {
                            AbstractGridLine line1 = grid.getLine(1);
                            new StringField(line1, "", "blank_");
                            // 第二行显示备注
                            StringField col2 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                            col2.setReadonly(false);
                        }
                        // The expander and its "more" toggle hold the issue date, unit,
                        // department, header remark and production date.
                        var expend = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                        expend.setShortName("");

                        var opera2 = new OperaField(grid, Lang.as("备注"), 3);
                        opera2.setValue(Lang.as("备注"));
                        opera2.createUrl((record, url) -> {
                            // The link toggles the element with id "tr<recNo>_1", which shows or
                            // hides that row's second (remark) line.
                            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                        });

                        var col9 = new DateField(grid.getExpender(), Lang.as("领料日期"), "BADate_");
                        col9.createUrl((record, url) -> {
                            if (!"".equals(record.getString("BADate_"))) {
                                url.setSite("FrmWPProcess.detailBA");
                                url.putParam("tbNo", record.getString("OrdNo_"));
                                url.putParam("it", record.getString("It_"));
                                url.setTarget("_blank");
                            }
                        });

                        new StringField(grid.getExpender(), Lang.as("单位"), "Unit_");
                        new StringField(grid.getExpender(), Lang.as("部门名称"), "DeptName_");
                        new StringField(grid.getExpender(), Lang.as("单头备注"), "RemarkH_");
                        new DateField(grid.getExpender(), Lang.as("生产交期"), "MakeDate_");

                        // 设定是否显示第二行
                        grid.setBeforeOutput(line -> {
                            final String remark = line.dataSet().getString("Remark_");
                            line.setVisible(!"".equals(remark));
                        });

                        // 设定第二行备注单元格的跨列数
                        AbstractGridLine line1 = grid.getLine(1);
                        // The remark spans all master columns except one, because the blank cell
                        // occupies the first. For example, 20 master fields give the remark a span
                        // of 19.
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }

                    var section4 = new UISheetLine(toolbar);
                    section4.setCaption(Lang.as("数据合计"));
                    // One SumRecord pass totals the five quantity fields over every returned row.
                    // These totals feed the summary items that follow.
                    var sum = new SumRecord(dataOut);
                    sum.addField("SrcapNum_", "NotFNum", "Num_", "ADNum_", "PlanNum_").run();
                    // The scrap total links to a page with an empty procCode parameter and shows
                    // the summed SrcapNum_.
                    new StrongItem(section4).setName(String.format("<a href=\"TFrmProProcess.detailSrcapAll?procCode=\" style=\"margin-left: -0.5em;\" target=\"_blank\">%s</a>", Lang.as("报废数量"))).setValue(sum.getDouble("SrcapNum_"));

                    //插件的添加扩展位 自定义数据合计显示（插件类）
                    Plugins.attachDataTotal(this, section4, dataOut, "execute");

                    new StrongItem(section4).setName(Lang.as("未交数量")).setValue(sum.getDouble("NotFNum"));
                    // 特定帐套选中制程时，添加选中制程数量合计
                    if ("224005".equals(getCorpNo())) {
                        if (!Utils.isEmpty(search.dataRow().getString("Proc_"))) {
                            // The selected-process total starts at 0. Its id "totalNum" lets the
                            // setTotal script written earlier update the value in the browser.
                            StrongItem total = new StrongItem(section4).setName(Lang.as("选中制程数量合计")).setValue(0.0);
                            //赋id，方便js对段落中的数据修改
                            total.setId("totalNum");
                        }
                    }

                    // 启用定制插件时，添加额外自定义数据合计显示内容
                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        new StrongItem(section4).setName(Lang.as("订单数量")).setValue(sum.getDouble("Num_"));
                        new StrongItem(section4).setName(Lang.as("派工数量")).setValue(sum.getDouble("PlanNum_"));
                        new StrongItem(section4).setName(Lang.as("入库数量")).setValue(sum.getDouble("ADNum_"));

                        for (String item : set) {
                            if (!Utils.isEmpty(item)) {
                                String[] arr = item.trim().split("`");
                                final String procCode = arr[0];
                                if (arr.length < 2) {
                                    continue;
                                }
                                final String procName = arr[1];
                                // Process totals are summed straight from the records, because the
                                // process fields are not part of the SumRecord field list.
                                double num = dataOut.records().stream().mapToDouble(m -> m.getDouble(procCode)).sum();
                                new StrongItem(section4).setName(String.format(Lang.as("%s数量合计"), procName)).setValue(num);
                            }
                        }
                    }

                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.setCaption(Lang.as("相关操作"));
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("查看变更日志"));
                        url.setSite("TSchViewUserLogs.searchTBChangeLog");
                        url.setTarget("_blank");
                    }
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("订单用料分析"));
                        url.setSite("FrmWPProcess.makeListAnalysis");
                        url.setTarget("_blank");
                    }


                    UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                    {
                        UrlRecord url = section3.addUrl();
                        url.setName(Lang.as("导出Excel"));
                        url.setSite("FrmWPProcess.exportProc");
                        // The export link carries the search service id and its export key.
                        // exportProc() then queues the export that re-runs this page.
                        url.putParam("service", svr.id());
                        url.putParam("exportKey", svr.getExportKey());
                    }
                }
            }

            // The message is shown once and then cleared, so a redirect from update() reports its
            // result only on the next render.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    // 导出
    public IPage exportProc() throws WorkingException {
        // The queued export loads "FrmWPProcess?pageno=1". The non-empty pageno makes execute()
        // take its query branch without a submit value.
        return new ExportExcelQueue(this)
                .export("FrmWPProcess?pageno=1", "FrmWPProcess", "FrmWPProcess.export");
    }

    //派工入库明细
    public IPage detailAD() throws DataValidateException {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        // tb=WK, as sent by this form's links, puts this report in the back menu. Any other value,
        // or none, points back to the order progress page instead.
        String tb = getRequest().getParameter("tb");
        if (TBType.WK.name().equals(tb)) {
            header.addLeftMenu("FrmWPProcess", Lang.as("派工进度表"));
        } else {
            header.addLeftMenu("TSchOrdPlan", Lang.as("订单进度查询"));
        }
        header.setPageTitle(Lang.as("入库明细"));
        String ordNo = getRequest().getParameter("ordNo");
        String it = getRequest().getParameter("it");

        // Each parameter is checked against both null and "", so a missing or blank order number
        // or sequence stops the page with the matching message.
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, ordNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", ordNo);

        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);

        // The shared SearchDetail service is asked for receipt documents (AD) tied to this order
        // line. detailBA calls it with BA for material issues.
        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this, DataRow.of(
                "TB_", TBType.AD.name(),
                "TBNo_", ordNo,
                "It_", it
        ));
        if (svr.isFail()) {
            page.setMessage(svr.dataOut().message());
            return page;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = page.createGrid(page.getContent(), dataOut);
        var col1 = new TBLinkField(grid, Lang.as("入库单号"), "TBNo_");
        var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");
        var col5 = new DoubleField(grid, Lang.as("入库数量"), "Num_", 4);
        var col6 = new StringField(grid, Lang.as("部门代码"), "DeptCode_", 4);
        var col7 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 4);
        // Phones regroup the same fields into stacked lines. Desktops keep the one-row column
        // order in which the fields were created.
        if (getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        }

        var toolbar = page.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("入库明细列表！"));
        var section2 = new UISheetUrl(toolbar);
        var url = section2.addUrl();
        url.setName(Lang.as("完工入库单"));
        url.setSite("TFrmTranAD");

        return page;
    }

    //报工明细
    public IPage detailOP() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmWPProcess", Lang.as("派工进度表"));
        header.setPageTitle(Lang.as("报工明细"));

        //插件功能
        List<Plugin_FrmWPProcess_detailOP> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmWPProcess_detailOP.class);

        // This buffer is not in try-with-resources. The finally block closes it on every path,
        // including the early returns after failed service calls.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWPProcess.detailOP");
        try {
            // The four keys match the parameters that the process cell links send from execute().
            String procCode = page.getValue(buff, "procCode");
            String ordNo = page.getValue(buff, "ordNo");
            String ordIt = page.getValue(buff, "ordIt");
            String lotNo = page.getValue(buff, "lotNo");

            //查询是否有制令单
            ServiceSign svr2 = ManufactureServices.TAppMakePlan.download.callLocal(this,
                    DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt, "LotNo_", lotNo, "ProcCode_", procCode));
            if (svr2.isFail(page::setMessage)) {
                return page;
            }

            String tbNo = "";
            // With no plan found, tbNo stays empty, the detail service is skipped, and the grid
            // and totals are drawn from an empty DataSet, so every total shows 0.
            if (!svr2.dataOut().eof()) {
                tbNo = svr2.dataOut().getString("WKNo_");
            }

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("商品报工单明细"));
            section.addLine(Lang.as("订单单号：") + ordNo);
            section.addLine(Lang.as("订单单序：") + ordIt);
            section.addLine(Lang.as("批次号：") + lotNo);

            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("表格自定义"));
            // The link opens setCustomGrid, whose owner page key is "FrmWPProcess.detailOP". That
            // is the same key loadFromMongo reads below.
            url.setSite(String.format("FrmWPProcess.setCustomGrid"));

            //查询制令单明细

            DataSet dataOut = new DataSet();
            if (Utils.isNotEmpty(tbNo)) {
                ServiceSign svr = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this,
                        DataRow.of("ProcCode_", procCode, "TBNo_", tbNo));
                if (svr.isFail()) {
                    page.setMessage(svr.dataOut().message());
                    return page;
                }
                dataOut = svr.dataOut();
            }

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col2.setAlign("center");
            var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            var col4 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);

            StringField col8 = null;
            // The technician column exists only when the corp enables the extra reporting fields.
            // Otherwise col8 stays null.
            if (CorpConfig.enableOPFields(this)) {
                col8 = new StringField(grid, Lang.as("技术员"), "TechnicianName_", 4);
            }
            var col9 = new StringField(grid, Lang.as("报工线别"), "WatchStaffName_", 4);
            var col5 = new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
            var col6 = new DoubleField(grid, Lang.as("转出数量"), "OutNum_", 4);
            var col7 = new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);

            //插件的添加扩展位 数据表添加列
            List<AbstractField> list = new ArrayList<>();
            // Plugin columns are collected so the phone layout can pair them. On desktop they stay
            // where each plugin added them.
            pluginsList.forEach(item ->
                    list.addAll(item.detailOP_attachGrid(grid)));

            var opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注"));
            opera2.setShortName("");
            // Toggles the second line "tr<recNo>_1", where the read-only remark is shown.
            opera2.createUrl((record, url11) -> url11.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            new StringField(grid.getLine(1), "", "_blank");
            new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2)
                    .setReadonly(true);

            AbstractGridLine line1 = grid.getLine(1);
            // Unlike the main report, the span here equals the full master field count.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                //插件的添加扩展位 自定义表格制程字段展示
                for (int i = 0; i < list.size(); i += 2) {
                    if (i == list.size() - 1) {
                        grid.addLine().addItem(list.get(i));
                    } else {
                        grid.addLine().addItem(list.get(i), list.get(i + 1)).setTable(true);
                    }
                }
            } else {
                // 设定是否显示第二行
                grid.setBeforeOutput(line -> {
                    final String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });

                // 加载表格自定义列配置
                List<AbstractField> items = new ArrayList<>();
                var gcm = new GridColumnsManager(this, grid);
                // The saved column layout for "FrmWPProcess.detailOP" is applied only on desktop.
                // The items list is passed empty.
                gcm.loadFromMongo("FrmWPProcess.detailOP", items, true);

            }

            var section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));

            var sum = new SumRecord(dataOut);
            // Input, output and scrap quantities are totalled over the shown rows. These are the
            // three numbers in the summary section.
            sum.addField("Num_", "OutNum_", "SrcapNum_").run();

            new StrongItem(section2).setName(Lang.as("投产数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("转出数量")).setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName(Lang.as("报废数量")).setValue(sum.getDouble("SrcapNum_"));
        } finally {
            buff.close();
        }
        return page;

    }

    public IPage setCustomGrid() {
        // The menu path leads back through the process detail page. The owner page key must equal
        // the one detailOP passes to loadFromMongo, or saved layouts will not apply.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("FrmWPProcess", Lang.as("派工进度表"));
        page.addMenuPath("FrmWPProcess.detailOP", Lang.as("报工明细"));
        page.setOwnerPage("FrmWPProcess.detailOP");
        page.setAction("FrmWPProcess.setCustomGrid");
        page.call();
        return page;
    }

    //保存方法
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();

        // The "data" parameter holds the changed rows as JSON. An empty set is answered with a
        // refusal message and nothing is sent to the service.
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            // The reply is written straight to the response as a ResultMessage. Returning null
            // means no page object is rendered on top of it.
            getResponse().getWriter().print(result);
            return null;
        }

        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // The page's order number OrdNo_ is sent as TBNo_. Each changed row contributes its
            // number, sequence and new remark.
            dataIn.setValue("TBNo_", dataSet.getString("OrdNo_"));
            dataIn.setValue("It_", dataSet.getString("It_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
        }

        ServiceSign svr = ManufactureServices.SvrWPProcess.updateRemark.callLocal(this, dataIn);
        // Only an OK result sets the success flag. On failure the service message is returned with
        // the flag left unset.
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(result);

        return null;
    }

    //派工单结案方法（脚本里执行）
    public IPage update() {
        // tbNo holds comma-separated "OrdNo`It`PartCode" triples built from the row checkboxes.
        // checkboxName only signals whether anything was selected.
        String chk = getRequest().getParameter("checkboxName");
        String[] tbNos = getRequest().getParameter("tbNo").split(",");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWPProcess")) {
            // Each rejection stores its message in the shared buffer and redirects. execute() then
            // shows the message once and clears it.
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", Lang.as("您未选中需结案的订单明细，请选中后再结案！"));
                return new RedirectPage(this, "FrmWPProcess");
            }

            // A null remark does not match "" here, so only an explicitly empty remark is
            // rejected.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", Lang.as("您没有输入结案备注，请输入后再结案！"));
                return new RedirectPage(this, "FrmWPProcess");
            }

            DataSet dataset = new DataSet();
            if (tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("`");
                    // Rows are de-duplicated on order number plus sequence. For example,
                    // "A`1`X,A`1`X,A`2`Y" yields two rows, and the first part code wins for a
                    // repeated pair.
                    if (!dataset.locate("TBNo_;It_", arr[0], arr[1])) {
                        dataset.append();
                        dataset.setValue("TBNo_", arr[0]);
                        dataset.setValue("It_", arr[1]);
                        dataset.setValue("PartCode_", arr[2]);
                        // Every row gets the same target status and remark. The service decides
                        // what status 2 or 0 means for each line.
                        dataset.setValue("Value", newStatus);
                        dataset.setValue("FinishRemark_", finishRemark);
                    }
                }
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.update_finish.callLocal(this, dataset);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmWPProcess");
            }

            // Success messages exist only for close (2) and reopen (0). Any other status finishes
            // silently apart from the redirect.
            if ("2".equals(newStatus)) {
                buff.setValue("msg", Lang.as("单项结案，执行完成！"));
            }

            if ("0".equals(newStatus)) {
                buff.setValue("msg", Lang.as("单项反结案，执行完成！"));
            }
        }
        return new RedirectPage(this, "FrmWPProcess");
    }

    //订单用料分析
    public IPage makeListAnalysis() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmWPProcess", Lang.as("派工进度表"));
        header.setPageTitle(Lang.as("订单用料分析"));

        var toolbar = page.getToolBar(this);
        {
            var section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询订单用料分析及领料明细"));
        }
        // This page keeps its search values in its own buffer key, separate from the main report.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWPProcess.makeListAnalysis")) {
            page.addScriptCode(html -> html.print("clearNearHidden();"));

            var search = new VuiForm(page.getContent());
            {
                var dataIn = new DataRow();
                dataIn.setValue("MaxRecord_", 500); //最大结果数500
                // The default range runs from the first of the current month to today. The date
                // range is required, so it can be narrowed but not cleared.
                dataIn.setValue("DateFrom_", new Datetime().toMonthBof().getDate()); //查询此日期起开始排单记录
                dataIn.setValue("DateTo_", new FastDate());
                search.action("FrmWPProcess.makeListAnalysis").buffer(buff).dataRow(dataIn).strict(false);
                int display = (isPhone() ? ViewDisplay.默认隐藏 : ViewDisplay.选择显示).ordinal();
                search.templateId(this.getClass().getSimpleName() + "_makeListAnalysis_search");
                if (!isPhone()) {
                    search.templateId(this.getClass().getSimpleName() + "_makeListAnalysis_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();

                // 定制商品搜索
                search.addBlock(new SsrFormStyleExtends()
                        .getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_"), "MaxRecord_"));

                search.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_"));
                search.addBlock(formStyle.getDateRange(Lang.as("单据日期"), "DateFrom_", "DateTo_")
                        .pattern("\\d{4}-\\d{2}-\\d{2}")
                        .placeholder("yyyy-MM-dd").required(true)); //固定字段，不接受配置
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                // Over-issue filter: "" all, 1 over-issued, 2 not over-issued.
                search.addBlock(formStyle.getString(Lang.as("超领否"), "OverTake")
                        .toMap("", Lang.as("所有"))
                        .toMap("1", Lang.as("已超领"))
                        .toMap("2", Lang.as("未超领")))
                        .display(display);

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
            }
            DataSet dataset = new DataSet();
            // The search row is copied into the head of a DataSet, because this service takes a
            // dataset rather than a single row.
            dataset.head().copyValues(search.dataRow());
            ServiceSign svr = ManufactureServices.TAppODToTB.searchMakeListAnalysis.callLocal(this, dataset);
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            var dataOut = svr.dataOut();
            {
                var grid = page.createGrid(page.getContent(), dataOut);
                var it = new ItField(grid);
                var col1 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_");
                col1.setShortName("");
                var col2 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                var col3 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
                var col4 = new DoubleField(grid, Lang.as("标准材料成本"), "CostAmount1", 6);
                var col5 = new DoubleField(grid, Lang.as("实际领料成本"), "CostAmount2", 6);
                var col6 = new StringField(grid, Lang.as("完成否"), "FinishName", 4);
                var col7 = new StringField(grid, Lang.as("超领否"), "TakeName", 4);
                var opera = new OperaField(grid, Lang.as("内容"), 3);
                opera.setValue(Lang.as("明细"));
                // Each row's detail link passes its order number as tbNo to analysisDetail.
                opera.createUrl((record, url) -> {
                    url.setSite("FrmWPProcess.analysisDetail");
                    url.putParam("tbNo", record.getString("OrdNo_"));
                });

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
            }
        }
        return page;
    }

    //领料明细
    public IPage analysisDetail() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmWPProcess", Lang.as("派工进度表"));
        header.addLeftMenu("FrmWPProcess.makeListAnalysis", Lang.as("订单用料分析"));
        header.setPageTitle(Lang.as("领料明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWPProcess.analysisDetail")) {
            // The order number is read through the buffer-backed lookup, and the takeDetail links
            // below reuse the same value.
            var tbNo = page.getValue(buff, "tbNo");

            var svr = ManufactureServices.TAppODToTB.searchAnalysisDetail.callLocal(this, DataRow.of("OrdNo_", tbNo));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }

            var dataOut = svr.dataOut();

            var grid = page.createGrid(page.getContent(), dataOut);
            var it = new ItField(grid);

            // 特定帐套显示带链接的品名规格
            StringField col0 = null;
            // Only one fixed corp number gets an extra column linking the material code to
            // PartInfo, followed by the plain description and spec.
            if ("194005".equals(getCorpNo())) {
                col0 = new StringField(grid, Lang.as("品名规格"), "Code_", 10);
                col0.createText((record, html) -> {
                    html.print("<a href=\"PartInfo?code=%s\">%s</a>  %s",
                            record.getString("Code_"), record.getString("PDesc"), record.getString("PSpec"));
                });
            }

            var col1 = new DescSpecField(grid, Lang.as("材料名称"), "PartCode_");
            col1.setShortName("");
            var col2 = new DoubleField(grid, Lang.as("需求数量"), "NeedNum_", 4);
            var col3 = new DoubleField(grid, Lang.as("已领数量"), "TakeNum_", 4);
            // 跳转到已领明细
            col3.createUrl((record, url) -> {
                url.setSite("FrmWPProcess.takeDetail");
                url.putParam("partCode", record.getString("PartCode_"));
                url.putParam("ordNo", tbNo);
            });
            var col4 = new DoubleField(grid, Lang.as("差异数量"), "DiffNum_", 4);
            var col5 = new DoubleField(grid, Lang.as("成本单价"), "CostUP_", 4);
            var col6 = new DoubleField(grid, Lang.as("金额"), "CostAmount_", 4);
            var col7 = new DoubleField(grid, Lang.as("领料金额"), "BAAmount_", 4);
            var col8 = new DoubleField(grid, Lang.as("差异金额"), "DiffAmount_", 4);

            {
                var toolbar = page.getToolBar(this);
                var section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("订单领料明细，单号：%s"), tbNo);
                // The three amount totals are summed by walking every record. first() resets the
                // cursor so fetch() starts at the top.
                double amount = 0, baAmount = 0, diffAmount = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    amount += dataOut.getDouble("CostAmount_");
                    baAmount += dataOut.getDouble("BAAmount_");
                    diffAmount += dataOut.getDouble("DiffAmount_");
                }
                var section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                new StrongItem(section2).setName(Lang.as("需求金额")).setValue(amount);
                new StrongItem(section2).setName(Lang.as("领料金额")).setValue(baAmount);
                new StrongItem(section2).setName(Lang.as("差异金额")).setValue(diffAmount);
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);

                // col0 is non-null only under the same corp check that created it, so the phone
                // line is added only when the column exists.
                if ("194005".equals(getCorpNo())) {
                    grid.addLine().addItem(col0);
                }
            }
        }
        return page;
    }

    //已领明细
    public IPage takeDetail() {
        var page = new UICustomPage(this);
        var header = page.getHeader();
        header.addLeftMenu("FrmWPProcess", Lang.as("派工进度表"));
        header.addLeftMenu("FrmWPProcess.makeListAnalysis", Lang.as("订单用料分析"));
        header.addLeftMenu("FrmWPProcess.analysisDetail", Lang.as("领料明细"));
        header.setPageTitle(Lang.as("已领明细"));

        var toolbar = page.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("已领数量明细"));

        var ordNo = getRequest().getParameter("ordNo");
        var partCode = getRequest().getParameter("partCode");

        // The order number and material code come straight from the link query. The service
        // returns the issue lines that make up the taken quantity.
        var svr = ManufactureServices.TAppODToTB.takeDetail.callLocal(this,
                DataRow.of("OrdNo_", ordNo, "PartCode_", partCode));
        if (svr.isFail()) {
            page.setMessage(svr.dataOut().message());
            return page;
        }

        var dataOut = svr.dataOut();
        var grid = page.createGrid(page.getContent(), dataOut);
        var it = new ItField(grid);
        var col1 = new TBLinkField(grid, Lang.as("领料单号"), "TBNo_");
        var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");
        var col5 = new DoubleField(grid, Lang.as("领料数量"), "Num_", 3);
        var col6 = new StringField(grid, Lang.as("部门"), "DeptName_", 3);

        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6).setTable(true);
        }
        return page;
    }

    //出货明细
    public IPage detailOut() throws DataValidateException {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmWPProcess", Lang.as("派工进度表"));
        header.setPageTitle(Lang.as("出货明细"));

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");

        // As in detailAD, both null and empty order numbers or sequences stop the page.
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);

        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);

        // Shipment lines are looked up by order number and sequence, sent as OrdNo_ and OrdIt_.
        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this,
                DataRow.of("OrdNo_", tbNo, "OrdIt_", it));
        if (svr.isFail()) {
            page.setMessage(svr.dataOut().message());
            return page;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = page.createGrid(page.getContent(), dataOut);

        // 明细列
        ItField itCol = new ItField(grid);
        var col1 = new TBLinkField(grid, Lang.as("出库单号"), "TBNo_");
        var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");
        var col5 = new DoubleField(grid, Lang.as("出库数量"), "Num_", 4);
        if (getClient().isPhone()) {
            grid.addLine().addItem(itCol, col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }

        var toolbar = page.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("出库明细列表！"));

        var section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName(Lang.as("销售单"));
        url.setSite("TFrmTranBC");

        return page;
    }

    //领料明细
    public IPage detailBA() throws DataValidateException {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmWPProcess", Lang.as("派工进度表"));
        header.setPageTitle(Lang.as("领料明细"));

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");

        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);

        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);

        // Same service as detailAD, asking for material issue documents (BA) against the order
        // line.
        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this, DataRow.of(
                "TB_", TBType.BA.name(),
                "TBNo_", tbNo,
                "It_", it
        ));
        if (svr.isFail()) {
            page.setMessage(svr.dataOut().message());
            return page;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = page.createGrid(page.getContent(), dataOut);
        var col1 = new TBLinkField(grid, Lang.as("领料单号"), "TBNo_");
        var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");
        var col8 = new DoubleField(grid, Lang.as("应领数量"), "NeedNum_", 4);
        var col5 = new DoubleField(grid, Lang.as("已领数量"), "Num_", 4);
        var col9 = new DoubleField(grid, Lang.as("超领数量"), "OutstripNum", 4);
        var col6 = new StringField(grid, Lang.as("部门代码"), "DeptCode_", 4);
        var col7 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 4);
        if (getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col8).setTable(true);
            grid.addLine().addItem(col5, col9).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        }

        var toolbar = page.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("领料明细列表！"));

        // The issued quantity is summed over all rows. first() is called because grid setup may
        // have moved the cursor.
        var dataset = dataOut;
        double num11 = 0;
        dataset.first();

        while (dataset.fetch()) {
            num11 += dataset.getDouble("Num_");
        }

        var section2 = new UISheetLine(toolbar);
        section2.setCaption(Lang.as("数据合计"));
        new StrongItem(section2).setName(Lang.as("数量")).setValue(num11);


        var section3 = new UISheetUrl(toolbar);
        UrlRecord url = section3.addUrl();
        url.setName(Lang.as("生产领料单"));
        url.setSite("TFrmTranBA");

        return page;
    }

    // 派工入库数组拆分成列显示
    public IPage showDetail() {
        UICustomPage page = new UICustomPage(this);
        String manageNo = getRequest().getParameter("manageNo");
        String dateFrom = null;
        String dateTo = null;

        // The date range is taken from the main report's buffer, so this page reuses the last
        // search's dates. The buffer closes before the query.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWPProcess")) {
            dateFrom = page.getValue(buff, "TBDate_From");
            dateTo = page.getValue(buff, "TBDate_To");
        }
        //重新查一次数据
        ServiceSign svr = ManufactureServices.SvrWPProcess.SearchWPProcess.callLocal(this,
                DataRow.of("ManageNo_", manageNo, "TBDate_From", dateFrom, "TBDate_To", dateTo));

        if (svr.isFail()) {
            page.setMessage(svr.dataOut().message());
            return page;
        }

        DataSet dataOut = svr.dataOut();

        DataGrid grid = page.createGrid(page.getContent(), dataOut);

        new ItField(grid);
        new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        new DoubleField(grid, Lang.as("订单数"), "Num_", 4);

        String str = dataOut.head().getString("set").replace("[", "").replace("]", "");
        var set = str.split(",");
        // Only entries with a name get a column, and each column is bound to a field named by the
        // process code.
        for (String code1 : set) {
            if (!Utils.isEmpty(code1)) {
                String[] arr = code1.trim().split("`");
                final String procCode = arr[0];
                final String procName = arr.length > 1 ? arr[1] : "";
                if (!Utils.isEmpty(procName)) {
                    new DoubleField(grid, procName, procCode, 4);
                }
            }
        }
        new DoubleField(grid, Lang.as("入库数"), "ADNum_", 4);
        return page;

    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Every function code goes to the default dispatcher. No method here is routed specially.
        return super.callDefault(funcCode);
    }

    private static String toJsString(String value) {
        StringBuilder sb = new StringBuilder("'");
        for (char c : value.toCharArray()) {
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }

    //execute插件
    public interface Plugin_FrmWPProcess_execute extends Plugin {
        /**
         * Called while the desktop grid is built, after the order due date column. Any fields the
         * plugin creates on the grid appear there.
         */
        Collection<? extends AbstractField> execute_attachGrid(DataGrid grid);

        /**
         * Returned blocks are placed two per phone card row, with an odd last block on a row of
         * its own.
         */
        Collection<? extends ISupplierBlock> execute_attachGrid_phone(SsrBlockStyleDefault blockStyle);

    }

    //detailOP插件
    public interface Plugin_FrmWPProcess_detailOP extends Plugin {
        /**
         * Called during detailOP grid setup. On phones the returned fields are paired into extra
         * lines, and on desktop they keep the position where they were added.
         */
        Collection<? extends AbstractField> detailOP_attachGrid(DataGrid grid);
    }

}
