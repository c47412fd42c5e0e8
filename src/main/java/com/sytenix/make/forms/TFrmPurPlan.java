package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.custom.plugin.Plugin_TFrmPurPlan_modifyPur;
import site.diteng.common.make.service.SvrMakeListBatchAppend;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.utils.MRPAutoLocker;

/**
 * Registered as a prototype-scoped Spring component, so each lookup gets its own instance; the
 * only field is the injected image config, and all per-user state lives in MemoryBuffer entries.
 * Implementing ShoppingForm lets basket items be appended to the order's material list through
 * appendBody.
 */
@Webform(module = "TPur", name = "采购计划", group = MenuGroupEnum.日常操作)
@Permission("make.purchase.manage")
@Component
@Scope("prototype")
public class TFrmPurPlan extends CustomForm implements ShoppingForm {

    /**
     * Supplies the search icon drawn inside the hidden department and receive/dispatch dialogs
     * that modifyPur writes into the page.
     */
    @Autowired
    private ImageConfig imageConfig;

    // 采购列表
    public IPage execute() {
        // Builds the order list: a search form whose values are restored from and saved to the
        // user buffer, one call to the order search service with the collected filters, then
        // either a card layout for phones or a data grid for other clients, each linking an order
        // to its modify, scheduling, purchasing and dispatch pages.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("采购计划"));

        // Keyed by the class simple name, the same key createDB uses when it finds no order number
        // in the modifyPur buffer, so that message surfaces on this list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPurPlan.class.getSimpleName())) {
            // 清理内存
            jspPage.addScriptCode(html -> {
                // Emitted into the page's start-up script; the functions are expected to exist in
                // the shared page scripts loaded by the framework.
                html.print("clearNearHidden();");
                // 移动端光标自动定位功能
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 搜索字段
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            // Default block styles for the search form; every block added below is built from this
            // style object so they render consistently.
            SsrFormStyleDefault style = search.defaultStyle();
            // 关键字搜索
            search
                    .addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // 下拉查询条件：订货单号，条件为<选择显示>
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones and other clients use separate template ids, so a layout saved for one does
            // not override the other; on non-phone clients the optional filters also switch from
            // hidden by default to user-selectable.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 订货单号
            search
                    .addBlock(style.getString(Lang.as("订货单号"), "TBNo_"))
                    .display(display);

            // 单号日期
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "DateFrom_", "DateTo_")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            // The date range defaults to the first day of the current month through today; these
            // defaults are set before loadConfig and readAll, which may replace them with
            // submitted or remembered values.
            search.dataRow().setValue("DateFrom_", new FastDate().toMonthBof());  // 本月1号
            search.dataRow().setValue("DateTo_", new FastDate());  // 今天

            // 订货客户
            search
                    .addBlock(style.getCodeName(Lang.as("订货客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()})
                            .placeholder(Lang.as("请点击获取客户")))
                    .display(display);
            // 出货进度
            search.addBlock(style.getString(Lang.as("出货进度"), "Process_")
                    .toMap("-1", Lang.as("所有状态")).toMap("0", Lang.as("等待出货"))
                    .toMap("1", Lang.as("部分出货")).toMap("2", Lang.as("全部出货"))
                    .toMap("3", Lang.as("未出货完成"))).display(display);

            // 采购状态
            search.addBlock(style.getString(Lang.as("采购状态"), "ToDA_")
                    .toMap("0", Lang.as("待采购"))
                    .toMap("1", Lang.as("已采购")).toMap("2", Lang.as("不需采购")))
                    .display(ViewDisplay.选择显示.ordinal());
            // 管理编号
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_")).display(display);
            // Caps the number of returned orders at 500 unless the user changes the MaxRecord_
            // field in the keyword block.
            search.dataRow().setValue("MaxRecord_", 500);
            search.loadConfig(this);

            // The result is used only at the end, to decide whether an empty result should show
            // the not-found message; a plain page load with no results stays silent.
            boolean submit = search.readAll(getRequest(), "submit", "search");

            FastDate dateFrom = search.dataRow().getFastDate("DateFrom_");
            FastDate dateTo = search.dataRow().getFastDate("DateTo_");
            String tbNo = search.dataRow().getString("TBNo_");
            String cusCode = search.dataRow().getString("CusCode_");
            int maxRecord = search.dataRow().getInt("MaxRecord_");
            // When the Process_ filter has no value it is treated as -1, the same code as the "all
            // states" option, so no progress filter is sent to the service.
            int process = search.dataRow().hasValue("Process_") ? search.dataRow().getInt("Process_") : -1;
            // Only a value of 0 or higher is forwarded below; 0, 1 and 2 are the codes of the
            // purchasing-status options offered in the search form.
            int toDA = search.dataRow().getInt("ToDA_");

            // Request head for the order search; the keys here are what the search service reads,
            // so renaming a key silently drops that filter.
            DataRow head = new DataRow();
            head.setValue("TBDate_From", dateFrom);
            head.setValue("TBDate_To", dateTo);
            head.setValue("MaxRecord_", maxRecord);
            // Status_ 1 and ToMK_ 1 are sent on every search, so the list is always restricted by
            // these two fixed conditions regardless of user input.
            head.setValue("Status_", 1);
            head.setValue("ToMK_", 1);
            head.setValue("ManageNo_", search.dataRow().getString("ManageNo_"));
            head.setValue("SearchText_", search.dataRow().getString("SearchText_"));
            // 出货进度
            if (process >= 0) {
                // Progress codes 0 to 3 match the options offered in the search form; -1 (all
                // states) is skipped so no progress filter reaches the service.
                head.setValue("Process_", process);
            }
            if (toDA >= 0) {
                head.setValue("ToDA_", toDA);
            }
            // 客户属性
            if (!"".equals(cusCode)) {
                // Customer and order number filters are added only when non-empty, so an empty
                // field means no restriction rather than a match on an empty value.
                head.setValue("CusCode_", cusCode);
            }
            // 订货单号
            if (!"".equals(tbNo)) {
                head.setValue("TBNo_", tbNo);
            }


            // A failed search shows the service message and returns the page without a list or
            // toolbar.
            ServiceSign svr = TradeServices.TAppTranOD.search_od.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Newest order date first; orders on the same date are ordered by number, highest
            // first.
            dataOut.setSort(new String[]{"TBDate_ DESC", "TBNo_ DESC"});

            // Phone layout: each order is rendered as a card of blocks; the URL lambdas read
            // dataOut's current record while rendering, so each card links to its own order.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle2
                        .getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                            UrlRecord url = new UrlRecord();
                            // Rows whose TB_ equals the OD type open the sales order editor; any
                            // other type opens the production order editor, the same rule the grid
                            // column below applies.
                            if (TBType.OD.name().equals(dataOut.getString("TB_"))) {
                                url.setSite("TFrmTranOD.modify");
                            } else {
                                url.setSite("TFrmTranMK.modify");
                            }
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                // 单号日期
                block11.slot0(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"));
                // 客户简称
                block11.slot1(chunkStyle.getString(Lang.as("客户简称"), "CusName")
                        .url("_blank", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("CusCode_"));
                            url.setTarget("_blank");
                            return url.getUrl();
                        }));
                // 客户订单
                block11.slot2(chunkStyle.getString(Lang.as("客户订单"), "CusOrdNo_"));
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                // 管理编号
                block2.slot0(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                // Labels are listed in the order of the progress codes 0 to 3 used by the search
                // filter, so a stored Process_ value picks its label by position; reordering them
                // would mislabel rows.
                List<String> list = new ArrayList<>();
                list.add(Lang.as("等待出货"));
                list.add(Lang.as("部分出货"));
                list.add(Lang.as("全部出货"));
                list.add(Lang.as("未出货完成"));
                // 出货进度
                block2.slot1(chunkStyle.getNumber(Lang.as("出货进度"), "Process_").toList(list));
                // Scheduling labels follow the codes 0 to 2: pending, scheduled, not needed; the
                // cell links to the make-plan page for the order.
                List<String> list1 = new ArrayList<>();
                list1.add(Lang.as("待排产"));
                list1.add(Lang.as("已排产"));
                list1.add(Lang.as("不需排产"));
                // 排产
                block2.slot2(chunkStyle.getNumber(Lang.as("排产"), "ToMK_").toList(list1)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmMakePlan.modifyMake");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                // Purchasing labels follow the same 0 to 2 codes as the ToDA_ search filter; the
                // cell links back into this form's modifyPur for the order.
                List<String> toDAList = new ArrayList<>();
                toDAList.add(Lang.as("待采购"));
                toDAList.add(Lang.as("已采购"));
                toDAList.add(Lang.as("不需采购"));
                // 采购
                block3.slot0(chunkStyle.getNumber(Lang.as("采购"), "ToDA_").toList(toDAList)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmPurPlan.modifyPur");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                // Dispatch labels follow codes 0 to 2 as well; the cell links to the work-plan
                // page for the order.
                List<String> toWKList = new ArrayList<>();
                toWKList.add(Lang.as("待派工"));
                toWKList.add(Lang.as("已派工"));
                toWKList.add(Lang.as("不需派工"));
                // 派工
                block3.slot1(chunkStyle.getNumber(Lang.as("派工"), "ToWK_").toList(toWKList)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmWorkPlan.modifyWork");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                // Gives the second slot twice the width of the first within this block.
                block3.ratio(1, 2);
            } else {
                // Desktop layout: a grid whose columns mirror the phone card fields, with the same
                // link rules for order number, scheduling, purchasing and dispatch.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // 订货单号
                AbstractField col1 = new TBNoField(grid, Lang.as("订货单号"), "TBNo_", "Status_").setShortName("");
                // Same OD versus other-type rule as the phone card: OD rows open the sales order
                // editor, the rest the production order editor.
                col1.createUrl((record, url) -> {
                    if (TBType.OD.name().equals(record.getString("TB_"))) {
                        url.setSite("TFrmTranOD.modify");
                    } else {
                        url.setSite("TFrmTranMK.modify");
                    }
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                // 单号日期
                new DateField(grid, Lang.as("订单日期"), "TBDate_").setShortName("");

                // 客户简称
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
                // 客户订单
                new StringField(grid, Lang.as("客户订单"), "CusOrdNo_", 6).setAlign("center");
                // 管理编号
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                // 出货进度
                RadioField col4 = new RadioField(grid, Lang.as("出货进度"), "Process_", 6);
                // Radio labels are matched to Process_ codes 0 to 3 by position, like the phone
                // list.
                col4.add(new String[]{Lang.as("等待出货"), Lang.as("部分出货"), Lang.as("全部出货"), Lang.as("未出货完成")}).setAlign("center");

                // 排产
                RadioField col5 = new RadioField(grid, Lang.as("排产"), "ToMK_", 4);
                col5.add(new String[]{Lang.as("待排产"), Lang.as("已排产"), Lang.as("不需排产")}).setAlign("center");
                // Scheduling, purchasing and dispatch columns each link to their plan page with
                // the row's TBNo_ as the tbNo parameter.
                col5.createUrl((record, url) -> {
                    url.setSite("TFrmMakePlan.modifyMake");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                // 采购
                RadioField col6 = new RadioField(grid, Lang.as("采购"), "ToDA_", 4);
                col6.add(new String[]{Lang.as("待采购"), Lang.as("已采购"), Lang.as("不需采购")}).setAlign("center");
                col6.createUrl((record, url) -> {
                    url.setSite("TFrmPurPlan.modifyPur");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                // 派工
                RadioField col7 = new RadioField(grid, Lang.as("派工"), "ToWK_", 4);
                col7.add(new String[]{Lang.as("待派工"), Lang.as("已派工"), Lang.as("不需派工")}).setAlign("center");
                col7.createUrl((record, url) -> {
                    url.setSite("TFrmWorkPlan.modifyWork");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                // 增加备注，默认隐藏
                AbstractGridLine line1 = grid.getLine(1);
                // Second grid line per order: an empty leading cell, then the remark, later
                // widened to span the rest of the row and hidden when the remark is empty.
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                // 增加成品可见
                if ("214007".equals(getCorpNo())) {
                    // For one hard-coded company number a third line shows finished products,
                    // spanning the row the same way as the remark line.
                    AbstractGridLine line2 = grid.getLine(2);
                    new StringField(line2, "", "blank");
                    new StringField(line2, Lang.as("成品"), "Products");
                    // The span is the master line's field count minus one, so the text fills every
                    // column after the blank cell; with 10 master fields it spans 9.
                    line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }
                // Runs for each line before output; only a line whose field list mentions Remark_
                // is hidden when the row's remark is empty, so master and product lines are
                // unaffected.
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().indexOf("Remark_") > -1) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
                // Same width rule as the product line: the remark cell spans every master column
                // but the first.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }


            // 显示提示信息
            if (dataOut.eof() && submit) {
                // Shown only after an explicit search submit; opening the page with no matching
                // orders gives no message.
                jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
            }
            // One-shot message left in this buffer by another action; it is shown once and then
            // blanked so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            // 显示提示信息
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Toolbar holds page help plus links to the order material query and the purchase
            // order list.
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, TFrmPurPlan.class.getSimpleName());
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmSubscribeDetail").setName(Lang.as("订单用料表查询"));
            section.addUrl().setSite("TFrmTranDA").setName(Lang.as("采购订单"));
        }
        return jspPage;
    }

    // 采购订单修改
    public IPage modifyPur() {
        // 初始化界面
        UICustomPage jspPage = new UICustomPage(this);
        // Material sheet for one order: reads the order number and the tab (all or shortage) from
        // the request or buffer, loads the order's material rows, and builds an editable grid plus
        // the client scripts, dialogs, batch links and footer buttons that post to this form's
        // action methods.
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPurPlan", Lang.as("采购计划"));
        header.setPageTitle(Lang.as("修改"));

        UIFooter footer = jspPage.getFooter();
        // The button goes through the redirectPage script defined below, which shows a loading
        // notice before navigating to importBOM.
        footer.addButton(Lang.as("生成用料清单"), "javascript:redirectPage('TFrmPurPlan.importBOM');");
        // 获取webForm注册的插件
        List<Plugin_TFrmPurPlan_modifyPur> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmPurPlan_modifyPur.class);

        // This buffer key is shared with every action on the sheet; tbNo, fromDB, tarWHCode and
        // msg are read from or written to it, so those actions depend on this page having been
        // opened for the current order.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {

            // 引用公共脚本
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // Page-specific script; the generated functions below call helpers such as GridRow,
            // showMsg, isPhone and Loading that are expected to come from these or shared scripts.
            jspPage.addScriptFile("js/report/TFrmPurPlan.js");

            jspPage.addScriptCode(html -> {
                // 移动端光标自动定位功能
                html.print("trCheck();");
                html.print("trPosition();");
                // Runs the sheet's start-up routine after the cursor helpers.
                html.print("page_main();");
            });

            // 定义js方法，跳转链接
            jspPage.addScriptFunction(html -> {
                // Shows a localized loading notice before changing location, so the user sees
                // progress while a slow action such as the BOM import runs.
                html.print("function redirectPage(url){");
                html.print("let load = new Loading('%s');", Lang.as("服务正在请求中，请稍后..."));
                html.print("load.show();");
                html.print("location.href=url;");
                html.print("}");
            });

            jspPage.addScriptFunction(html -> {
                // Copies suggested purchase into the request quantity input for each row still
                // pending; the PurStatus_ cell is rendered as text, so the comparison uses the
                // same localized label the status column prints, and changing either text breaks
                // the match.
                html.print("function copyReqNumToReqNum_(corpNo) {");
                html.print("    showMsg('');");
                html.print("    var rows;");
                html.print("    var i = 1;");
                // Phone rows are list items starting at 0; desktop rows are table rows starting at
                // 1, skipping the header row.
                html.print("    if(isPhone()){");
                html.print("        rows = $('.scrollArea li');");
                html.print("        i=0;");
                html.print("    } else {");
                html.print("        rows = $('.dbgrid tr');");
                html.print("    }");
                html.print("    for (i; i < rows.length; i++) {");
                html.print("        var row = new GridRow(rows[i]);");
                html.print("        if (row.get('PurStatus_') == '%s'){", Lang.as("待转采购"));
                // Marking the row with role edit is what the save scripts use to pick changed
                // rows, so a copied value without this mark would not be posted.
                html.print("            $(rows[i]).attr('role', 'edit');");
                // For two hard-coded company numbers, rows whose Class1_ matches a fixed class
                // name get MlOrdNum plus NeedNum_ instead of the suggestion; for example 4 and 6
                // give 10.
                html.print("            if ((corpNo==='240001' || corpNo==='911001') && row.get('Class1_').match('原材料-套件')) {");
                html.print("                reqNum = Number(row.get('MlOrdNum'))+Number(row.get('NeedNum_'));");
                html.print("                $(rows[i]).find('input[name=ReqNum_]').val(reqNum);");
                html.print("            } else {");
                html.print("                $(rows[i]).find('input[name=ReqNum_]').val(row.get('ReqNum'));");
                html.print("            }");
                html.print("        }");
                html.print("    }");
                html.print("    showMsg('%s');", Lang.as("建议采购复制到请购数量,操作成功！"));
                html.print("}");
            });

            jspPage.addScriptFunction(html -> {
                // Same loop and row marking as the previous function, but copies the need
                // quantity; for the two hard-coded company numbers every pending row gets MlOrdNum
                // plus NeedNum_, not only rows of one class.
                html.print("function copyNeedNumToReqNum_(corpNo) {");
                html.print("    showMsg('');");
                html.print("    var rows;");
                html.print("    var i = 1;");
                html.print("    if(isPhone()){");
                html.print("        rows = $('.scrollArea li');");
                html.print("        i=0;");
                html.print("    } else {");
                html.print("        rows = $('.dbgrid tr');");
                html.print("    }");
                html.print("    for (i; i < rows.length; i++) {");
                html.print("        var row = new GridRow(rows[i]);");
                html.print("        if (row.get('PurStatus_') == '%s'){", Lang.as("待转采购"));
                html.print("            $(rows[i]).attr('role', 'edit');");
                html.print("            if ((corpNo==='240001' || corpNo==='911001')) {");
                html.print("                reqNum = Number(row.get('MlOrdNum'))+Number(row.get('NeedNum_'));");
                html.print("                $(rows[i]).find('input[name=ReqNum_]').val(reqNum);");
                html.print("            } else {");
                html.print("                $(rows[i]).find('input[name=ReqNum_]').val(row.get('NeedNum_'));");
                html.print("            }");
                html.print("        }");
                html.print("    }");
                html.print("    showMsg('%s');", Lang.as("需求数量复制到请购数量,操作成功！"));
                html.print("}");
            });

            // 提交截单申请
            jspPage.appendContent(html -> {
                // Hidden dialog for choosing a department before generating documents; the
                // department picker fills deptCode, which is also the hidden field in form2 that
                // createPur requires for two company numbers.
                html.println("<div id='createDA' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("%s<input id='newDeptName' name='newDeptName'", Lang.as("部门名称："));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("请点击选择部门"));
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('deptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitDA()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            jspPage.addScriptFunction(html -> {
                // Called by the phone inputs rendered below, marking the enclosing list item as
                // edited so the phone save script includes it.
                html.print("function onGridEdit_phone(self) {");
                html.print("    var row = $(self).closest('li');");
                html.print("    row.attr('role', 'edit');");
                html.print("}");
            });

            // 按钮处理
            boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
            // When the option is on, the manual add-material button and the suggestion-to-request
            // copy link are left out, and the order-line column is given a visible width.
            if (!enableMakelistbByIt) {
                footer.addButton(
                    getClient().isPhone() ? Lang.as("增加")
                        : Lang.as("手动添加用料"), "TFrmPurPlan.selectProduct");
            }

            // Filled from the search form's default style and reused for the later purchase-date
            // block.
            SsrFormStyleDefault formStyle;

            VuiForm search = new VuiForm(jspPage.getContent());
            // Posting back to modifyPur keeps the order number in the buffered form; strict(false)
            // is left as on the other search forms in this class.
            search.action("TFrmPurPlan.modifyPur").buffer(buff).dataRow(new DataRow())
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_modifyPur_search");
            formStyle = search.defaultStyle();
            // The remembered tab is used when present; otherwise the "all" ordinal is the default,
            // so the sheet opens on every material row.
            String searchTab = jspPage.getValue(buff, "searchTab");
            // 查询状态,默认为全部
            search.dataRow().setValue("searchTab", Utils.isEmpty(searchTab) ?
                    TFrmSubscribeDetail.MaterialStatusEnum.全部.ordinal() : searchTab);
            // An insertion-ordered map keeps the tabs as "all" then "shortage"; Lang.get localizes
            // the labels while keeping the ordinal keys.
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put(String.valueOf(TFrmSubscribeDetail.MaterialStatusEnum.全部.ordinal()), TFrmSubscribeDetail.MaterialStatusEnum.全部.name());
            map.put(String.valueOf(TFrmSubscribeDetail.MaterialStatusEnum.欠料.ordinal()), TFrmSubscribeDetail.MaterialStatusEnum.欠料.name());
            Map<String, String> statusMap = Lang.get(TFrmSubscribeDetail.MaterialStatusEnum.class, map);
            search.addBlock(new SsrFormStyleExtends().getTabs("searchTab")).toMap(statusMap);
            // The order number is required; everything the sheet loads is keyed on it.
            search
                    .addBlock(formStyle.getString(Lang.as("生产单号"), "tbNo").required(true));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Only the shortage tab adds IsShortage to the request, and it also enables the
            // per-row replace link further down.
            TFrmSubscribeDetail.MaterialStatusEnum type = search.dataRow().getEnum("searchTab", TFrmSubscribeDetail.MaterialStatusEnum.class);
            DataRow headIn = new DataRow();
            headIn.setValue("OrdNo_", search.dataRow().getString("tbNo"));
            if (type == TFrmSubscribeDetail.MaterialStatusEnum.欠料) {
                headIn.setValue("IsShortage", true);
            }
            // One search call returns both the material rows and a head with fromDB, PurDate_,
            // WHCode_ and order details; a failure shows the message and stops before the grid.
            ServiceSign svr = ManufactureServices.TAppSubscribeDetail.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataRow dataHead = dataOut.head();
            // Saved so updateData and importBOM, which run in later requests, send the same fromDB
            // flag to their services.
            boolean fromDB = dataHead.getBoolean("fromDB");
            buff.setValue("fromDB", fromDB);

            // Transfer features exist only when the head reports fromDB: the copy-to-transfer
            // script, the receive/dispatch dialog, the transfer columns and the transfer button.
            if (fromDB) {
                // 生成调拨js方法
                jspPage.addScriptFunction(html -> {
                    html.print("function copytransNumTotransNum_() {");
                    html.print("    showMsg('');");
                    html.print("    var rows;");
                    html.print("    var i = 1;");
                    html.print("    if(isPhone()){");
                    html.print("        rows = $('.scrollArea li');");
                    html.print("        i=0;");
                    html.print("    } else {");
                    html.print("        rows = $('.dbgrid tr');");
                    html.print("    }");
                    html.print("    for (i; i < rows.length; i++) {");
                    html.print("        var row = new GridRow(rows[i]);");
                    html.print("        if (row.get('PurStatus_') == '%s'){",
                            Lang.as("待转采购"));
                    html.print("            $(rows[i]).attr('role', 'edit');");
                    // Copies the suggested transfer into the transfer quantity input of each
                    // pending row and marks it edited, like the purchase copy functions.
                    html.print("            $(rows[i]).find('input[name=TransNum_]').val(row.get('TransNum'));");
                    html.print("        }");
                    html.print("    }");
                    html.print("    showMsg('%s');", Lang.as("建议调拨复制到调拨数量,操作成功！"));
                    html.print("}");
                });

                jspPage.appendContent(html -> {
                    // Hidden dialog for choosing a receive/dispatch category before the transfer
                    // document is created; the picker fills newRDCode and newRDName.
                    html.println("<div id='createAH' style='display: none;'>");
                    html.println("<br/>");
                    html.println("<div>");
                    html.println("<input type='hidden' id='newRDCode' name='newRDCode'/>");
                    html.println("%s<input id='newRDName' name='newRDName'", Lang.as("收发类别名称："));
                    html.println("readonly='readonly' placeholder='%s' />", Lang.as("请点击选择收发类别"));
                    html.println("<span>");
                    html.println("<a href=\"javascript:showReceiveDispatchDialog('newRDCode,newRDName')\">");
                    html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                    html.println("</a>");
                    html.println("</span>");
                    html.println("</div>");
                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<button onclick='submitAH()'>%s</button>", Lang.as("确认"));
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            // Read-only display of the head's purchase delivery date; left empty when the head has
            // no PurDate_.
            search
                    .addBlock(formStyle.getString(Lang.as("采购交期"), "PurDate_").readonly(true));
            // 采购交期
            if (dataHead.hasValue("PurDate_")) {
                search.dataRow().setValue("PurDate_", dataHead.getFastDate("PurDate_").getDate());
            }
            search.loadConfig(this);

            // Form posted by the batch links and footer buttons; the hidden tbNo, deptCode and
            // RDCode travel with the selected checkboxes.
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            aform.addHidden("tbNo", jspPage.getValue(buff, "tbNo"));
            aform.addHidden("deptCode", "");
            aform.addHidden("RDCode", "");
            DataGrid grid = new DataGrid(aform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The large page size keeps the order's rows on one page, so select-all and save see
            // every row.
            grid.getPages().setPageSize(10000);
            // 选择
            AbstractField fdSelect = new StringField(grid, Lang.as("选择"), "select", 2).setAlign("center").setReadonly(true).setShortName("");
            fdSelect.createText((record, html) -> {
                // Checkbox value is PartCode`ReqNum`OrdIt taken from the record at render time,
                // for example "A01`12`3"; the batch actions split on the backtick and use
                // positions 0, 1 and 2.
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
                        record.getString("PartCode_"), record.getString("ReqNum_"), record.getInt("OrdIt_"));
            });
            // 序
            AbstractField it = new ItField(grid);
            // The order-line column is always created; only its width and alignment depend on the
            // option.
            StringField col17 = new StringField(grid, Lang.as("订序"), "OrdIt_");
            // 启用按项排产,增加展示列
            if(enableMakelistbByIt){
                col17.setWidth(3).setAlign("center");
            }
            // 采购状态
            StringField col9 = new StringField(grid, Lang.as("采购状态"), "PurStatus_", 5);
            // PurStatus_ 0 reads pending, 1 transferred, and any other value not needed; the
            // pending text is what the copy scripts compare against.
            col9.createText((record, html) -> {
                String text = "";
                int purStatus = record.getInt("PurStatus_");
                if (purStatus == 0) {
                    text = Lang.as("待转采购");
                } else if (purStatus == 1) {
                    text = Lang.as("已转采购");
                } else {
                    text = Lang.as("不需采购");
                }
                html.println("%s", text);
            });
            // 结案状态
            RadioField col11 = new RadioField(grid, Lang.as("结案状态"), "Finish_", 5);
            // Radio labels map Finish_ 0, 1 and 2; the batch links set 0 or 2 through
            // updateFinish.
            col11.add(new String[]{Lang.as("未结案"), Lang.as("自动结案"), Lang.as("手动结案")});
            // 商品料号
            StringField col13 = new StringField(grid, Lang.as("商品料号"), "PartCode_", 5);
            // 商品类别
            AbstractField col12 = null;
            // The category column exists only for two hard-coded company numbers or companies in
            // the customer list; otherwise col12 stays null and is not added to the layout.
            if ("184022".equals(getCorpNo()) || "184009".equals(getCorpNo())
                    || CustomerList.CustomerWeiPaiList().contains(getCorpNo())) {
                col12 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                // Joins the class levels with dashes, skipping empty ones: classes "Steel", "" and
                // "Rod" print "Steel-Rod".
                col12.createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        partClass1 += "-" + record.getString("Class2_");
                    }
                    if (!"".equals(record.getString("Class3_"))) {
                        partClass1 += "-" + record.getString("Class3_");
                    }
                    html.print(partClass1);
                });
            }
            // 品名规格
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");

            // 单位
            AbstractField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3).setShortName("");

            // 当前库存
            AbstractField col4 = null, col5 = null;
            AbstractField col14 = null;
            // With fromDB the outsourced-warehouse stock and its available stock are shown in
            // place of current stock.
            if (fromDB) {
                col4 = new DoubleField(grid, Lang.as("委外仓库存"), "DStock_", 4);
                col14 = new DoubleField(grid, Lang.as("委外仓可用库存"), "DepStock_", 4);
            } else {
                col4 = new DoubleField(grid, Lang.as("当前库存"), "Stock_", 4);
            }
            // 需求数量
            col5 = new DoubleField(grid, Lang.as("需求数量"), "NeedNum_", 4).setReadonly(false);

            AbstractField col15 = null;
            DoubleField col16 = null;
            // The transfer quantity column is editable and is one of the fields updateData copies
            // into the save request.
            if (fromDB) {
                col15 = new DoubleField(grid, Lang.as("建议调拨"), "TransNum", 4);
                col16 = new DoubleField(grid, Lang.as("调拨数量"), "TransNum_", 4);
                col16.setReadonly(false);
            }

            // 加入插件字段
            List<AbstractField> list = new ArrayList<>();
            // Plugins may attach extra columns; the false flag marks the desktop pass, and the
            // columns they add to list become optional columns for the desktop layout manager.
            pluginsList.forEach(plugin -> plugin.modifyPur_attachGrid(grid, false, list));

            // 建议采购
            AbstractField col10 = new DoubleField(grid, Lang.as("建议采购"), "ReqNum", 4);
            // Suggested purchase links to the MRP details of the row's part.
            col10.createUrl((record, url) -> {
                url.setSite("PartInfoMRP");
                url.putParam("code", record.getString("PartCode_"));
            });

            // 请购数量
            DoubleField col6 = new DoubleField(grid, Lang.as("请购数量"), "ReqNum_", 4);
            // Editable request quantity; the update hook marks the row as edited so the save
            // script posts it.
            col6.setReadonly(false);
            col6.getEditor().setOnUpdate("onGridEdit(this)");

            // 消冻数量
            AbstractField col7 = new DoubleField(grid, Lang.as("消冻数量"), "DullAdd_", 4);
            // 备用数量
            AbstractField col8 = new DoubleField(grid, Lang.as("备用数量"), "DullDel_", 4);

            // Per-row edit link opens updatePlanNum with the row's order, part and order line.
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmPurPlan.updatePlanNum");
                url.putParam("tbNo", record.getString("OrdNo_"));
                url.putParam("partCode", record.getString("PartCode_"));
                url.putParam("ordIt", record.getString("OrdIt_"));
            });
            AbstractField opera2 = null;
            // On the shortage tab a second per-row link opens replacePart for the same order, part
            // and line; on other tabs opera2 stays null.
            if (type == TFrmSubscribeDetail.MaterialStatusEnum.欠料) {
                opera2 = new OperaField(grid).setShortName("").setValue(Lang.as("替换"));
                opera2.createUrl((ds, url) -> {
                    url.setSite("TFrmPurPlan.replacePart")
                            .putParam("ordNo", ds.getString("OrdNo_"))
                            .putParam("partCode", ds.getString("PartCode_"))
                            .putParam("ordIt", ds.getString("OrdIt_"));
                });
            }

            // 字段处理，区分手机端和pc端
            if (getClient().isPhone()) {
                // 需求数量
                col5.createText((record, html) -> {
                    // Phone grids use plain inputs with a role attribute and the onGridEdit_phone
                    // hook instead of the grid editor, so the phone save script can find edited
                    // values by role.
                    String input = "<input type='text' name='NeedNum_' role='NeedNum_' value='%s' style='width: 5em' onclick='this.select()'oninput='onGridEdit_phone(this)')/>";
                    html.println(input, record.getString("NeedNum_"));
                });

                // 请购数量
                col6.createText((record, html) -> {
                    String input = "<input type='text' name='%s' role='%s' value='%s' style='width: 5em' onclick='this.select()'oninput='onGridEdit_phone(this)')/>";
                    html.println(input, col6.getField(), col6.getField(), record.getString("ReqNum_"));
                });

                // 采购状态
                col9.createText((record, html) -> {
                    // Same status text mapping as the desktop column, wrapped in a span whose role
                    // names the field.
                    String text = "";
                    int purStatus = record.getInt(col9.getField());
                    if (purStatus == 0) {
                        text = Lang.as("待转采购");
                    } else if (purStatus == 1) {
                        text = Lang.as("已转采购");
                    } else {
                        text = Lang.as("不需采购");
                    }
                    html.println("<span role='%s'>%s</span>", col9.getField(), text);
                });

                // 建议采购
                col10.createText((record, html) -> {
                    html.println("<span role='%s'>%s</span>", col10.getField(),
                            record.getDouble(col10.getField(), -4));
                });

                // 商品料号
                col13.createText((record, html) -> {
                    html.println("<span role='%s'>%s</span>", col13.getField(),
                            record.getString(col13.getField()));
                });

                // 订序
                col17.createText((record, html) -> {
                    html.println("<span role='%s'>%s</span>", col17.getField(),
                            record.getString(col17.getField()));
                });

                // Phone layout: the first line carries selection, line number, description, unit
                // and the action links; each later line is a small two-column table.
                grid.addLine().addItem(fdSelect, it, col2, col3, opera, opera2);
                grid.addLine().addItem(col13, col17).setTable(true);
                grid.addLine().addItem(col9, col11).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                // The transfer lines appear on phones only when fromDB, matching the columns
                // created above.
                if (fromDB) {
                    grid.addLine().addItem(col15, col16).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                }
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                // On phones the category line is added only for one of the company numbers that
                // gets the category column.
                if ("184022".equals(getCorpNo())) {
                    grid.addLine().addItem(col12).setTable(true);
                }

                // Second plugin pass for phones, flagged true with no column list.
                pluginsList.forEach(plugin -> plugin.modifyPur_attachGrid(grid, true, null));
            } else {
                // On desktop the category column joins the plugin columns as optional, and the
                // column manager lays out the grid from the layout saved under
                // "TFrmPurPlan.modifyPur", the same key setCustomGrid edits.
                if (col12 != null) {
                    list.add(col12);
                }
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPurPlan.modifyPur", list, true);
            }

            // 帮助说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // Page help line describing BOM import, document generation and quantity edits.
            section1.addLine(Lang.as("在此对采购订单进行导入BOM表及生成采购订单，可对需求数量及请购数量进行修改"));
            // 获取订单信息
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                // For this customer plugin the help area also shows the order's product name and
                // remark from the result head.
                section1.addLine(String.format(Lang.as("产品名称：%s"), dataHead.getString("DescSpec")));
                section1.addLine(String.format(Lang.as("备注：%s"), dataHead.getString("Remark_")));
            }
            // 批量操作
            UISheetUrl section = new UISheetUrl(toolbar);
            section.setCaption(Lang.as("批次操作"));
            // Each batch link posts form2 to an action; the action reads the status from the opera
            // parameter, and these links pass 2 or 0.
            section.addUrl()
                    .setName(Lang.as("标识为不需采购"))
                    .setSite("javascript:submitForm('form2','2','TFrmPurPlan.updatePurFlag')");
            section.addUrl()
                    .setName(Lang.as("标识为待转采购"))
                    .setSite("javascript:submitForm('form2','0','TFrmPurPlan.updatePurFlag')");
            section.addUrl()
                    .setName(Lang.as("标识为手动结案"))
                    .setSite("javascript:submitForm('form2','2','TFrmPurPlan.updateFinish')");
            section.addUrl()
                    .setName(Lang.as("标识为未结案"))
                    .setSite("javascript:submitForm('form2','0','TFrmPurPlan.updateFinish')");

            // 将建议采购，需求数量复制到请购数量
            if (!enableMakelistbByIt) {
                // Passes the company number to the script so it can apply its company-specific
                // quantity rule.
                section.addUrl().setName(Lang.as("建议采购->请购数量"))
                        .setSite("javascript:copyReqNumToReqNum_('%s')", getCorpNo())
                        .setTitle(Lang.as("将建议采购栏位的值赋到请购数量栏位的值"));
            }
            section.addUrl().setName(Lang.as("需求数量->请购数量"))
                    .setSite("javascript:copyNeedNumToReqNum_('%s')", getCorpNo())
                    .setTitle(Lang.as("将需求数量栏位的值赋到请购数量栏位的值"));

            if (fromDB) {
                // Offered only when fromDB, since the transfer columns and copy script exist only
                // then.
                section.addUrl().setName(Lang.as("建议调拨->调拨数量"))
                        .setSite("javascript:copytransNumTotransNum_()")
                        .setTitle(Lang.as("将需求数量栏位的值赋到请购数量栏位的值"));
            }
            // 更新当前库存
            if ("214007".equals(getCorpNo())) {
                // Stock refresh is offered only for one hard-coded company number; it calls
                // updateStock for this order.
                section.addUrl().setName(Lang.as("更新当前库存"))
                        .setSite("TFrmPurPlan.updateStock")
                        .putParam("tbNo", search.dataRow().getString("tbNo"));
            }
            // 排产计划
            section.addUrl().setName(Lang.as("排产计划"))
                    .setSite("TFrmMakePlan.modifyMake")
                    .putParam("tbNo", search.dataRow().getString("tbNo"))
                    .setTarget("_blank");
            // 手机用户屏蔽表格自定义功能
            if (!getClient().isPhone()) {
                // 设置表格自定义功能
                section.addUrl().setName(Lang.as("表格自定义"))
                        .setSite("TFrmPurPlan.setCustomGrid");
            }
            // 导出，将数据写入excel
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries the search call's service id and export key; export queues
            // the job under the modifyPur key.
            section2
                    .addUrl()
                    .setName(Lang.as("导出到XLS文件"))
                    .setSite(String.format("TFrmPurPlan.export?service=%s&exportKey=%s", svr.id(),
                            svr.getExportKey()));
            // Save and convert buttons are added only when the order has material rows; phones and
            // desktops use different save scripts, both posting to updateData.
            if (!dataOut.eof()) {
                footer.setCheckAllTargetId("items");
                if (getClient().isPhone()) {
                    footer.addButton(Lang.as("保存"), "javascript:saveTran_phone('TFrmPurPlan.updateData',this)");
                } else {
                    footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmPurPlan.updateData')");
                }
                // 特殊按钮
                if ("164003".equals(getCorpNo()) || "184022".equals(getCorpNo())) {
                    // For these two company numbers conversion first opens the department dialog,
                    // matching the check in createPur that rejects an empty department for the
                    // same two numbers; others submit directly.
                    footer.addButton(getClient().isPhone() ? Lang.as("转单")
                            : Lang.as("生成采购&生产订单"), "javascript:createDA()");
                } else {
                    footer.addButton(getClient().isPhone() ? Lang.as("转单")
                            : Lang.as("生成采购&生产订单"), "javascript:submitDA()");
                }

                // When fromDB, the head's warehouse is stored as the inbound warehouse that
                // createAH reads; createAH refuses to run when this value is empty.
                if (fromDB) {
                    // 保存调入仓别
                    buff.setValue("tarWHCode", dataOut.head().getString("WHCode_"));
                    // With the customer plugin the transfer button opens the category dialog
                    // first; otherwise it posts form2 straight to createAH.
                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        footer.addButton(Lang.as("生成调拨单"), "javascript: createAH()");
                    } else {
                        footer.addButton(Lang.as("生成调拨单"),"javascript: submitForm('form2', '', 'TFrmPurPlan.createAH')");
                    }
                }
            }
            // Plugins may add their own footer buttons based on the loaded rows.
            pluginsList.forEach(item -> item.modifyPur_attachFooter(this, footer, dataOut));

            // 记录购物篮对应的单号及数量
            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            // Records this order and its row count in the material basket slot; appendBody reads
            // the order number back from this slot when basket items are added.
            shop.write(TBType.MB, jspPage.getValue(buff, "tbNo"), dataOut.size());

            // One-shot message left by the last action on this sheet, shown once then cleared.
            String msg = jspPage.getValue(buff, "msg");
            // 显示提示信息
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the sheet, using the modifyPur key both for the export and for the
     * page returned afterwards.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPurPlan.modifyPur", "TFrmPurPlan.modifyPur");
    }


    // 更新当前库存
    public IPage updateStock() {
        // Refreshes stock figures for the sheet's order, stores the outcome as the sheet's message
        // and redirects back with tbNo so the sheet reloads the same order.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 调用更新库存方法
            ServiceSign svr1 = ManufactureServices.TAppSubscribeDetail.updateStock.callLocal(this, DataRow.of("OrdNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
            } else {
                buff.setValue("msg", Lang.as("库存更新完成！"));
            }
            return new RedirectPage(this, "TFrmPurPlan.modifyPur?tbNo=" + tbNo);
        }
    }

    // 更新生产计划的用料需求数量(手动修改)
    public IPage updatePlanNum() {
        // Detail page for one material row: shows its planning figures, lets need and request
        // quantities be edited and saved while the row is unfinished, and links to material
        // replacement.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmPurPlan.class.getSimpleName(), Lang.as("采购计划"));
        header.addLeftMenu("TFrmPurPlan.modifyPur", Lang.as("修改"));
        header.setPageTitle(Lang.as("内容"));

        String tbNo, partCode, ordIt;
        // Its own buffer key keeps tbNo, partCode and ordIt from the edit link, so the page still
        // knows its row when it posts back to itself.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmPurPlan.class.getSimpleName() + ".updatePlanNum")) {
            tbNo = jspPage.getValue(buff, "tbNo");
            partCode = jspPage.getValue(buff, "partCode");
            ordIt = jspPage.getValue(buff, "ordIt");
        }

        // 需求数量
        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setId("search");
        search.setAction(TFrmPurPlan.class.getSimpleName() + ".updatePlanNum");
        // Searching with order, part and order line narrows the result to the row being edited.
        ServiceSign svr1 =
                ManufactureServices.TAppSubscribeDetail.search.callLocal(this, DataRow.of("OrdNo_", tbNo, "PartCode_", partCode, "OrdIt_", ordIt));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet dataOut = svr1.dataOut();
        // The part code comes from the request, so it is passed through escapeHtml before being
        // placed in the message.
        if (dataOut.eof()) {
            jspPage.setMessage(String.format(Lang.as("没能找到partCode=%s的单身数据"), escapeHtml(partCode)));
            return jspPage;
        }

        // 未结案时允许保存及删除
        UIFooter footer = jspPage.getFooter();
        // Save and delete appear only while Finish_ is 0; the delete link carries part and order
        // line, and deleteMakeList takes the order number from the modifyPur buffer, so it acts on
        // the order last opened on the sheet.
        if (dataOut.getInt("Finish_") == 0) {
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));
            footer.addButton(Lang.as("删除"), String.format("TFrmPurPlan.deleteMakeList?partCode=%s&ordIt=%s", partCode, ordIt));
        }

        // Binds the form to the found row, so the fields below display its values and readAll
        // writes edits back into a record of the same shape.
        search.setRecord(dataOut.current());

        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        new StringField(search, Lang.as("订单编号"), "OrdNo_").setReadonly(true);
        if(enableMakelistbByIt) {
            new StringField(search, Lang.as("订序"), "OrdIt_").setReadonly(true);
        }
        // Shows Desc_ followed by ",Spec_" when a spec exists; "Bolt" with spec "M6" shows
        // "Bolt,M6".
        new StringField(search, Lang.as("品名规格"), "DescSpec").createText((record, html) -> {
            html.print(record.getString("Desc_"));
            if (!"".equals(record.getString("Spec_"))) {
                html.print(",%s", record.getString("Spec_"));
            }
        }).setReadonly(true);

        new DoubleField(search, Lang.as("最小安全库存"), "WarnNum_").setReadonly(true);
        new DoubleField(search, Lang.as("待出货量"), "OrdNum_").setReadonly(true);
        new DoubleField(search, Lang.as("待领料量"), "PlanNum_").setReadonly(true);
        new DoubleField(search, Lang.as("当前库存"), "Stock_").setReadonly(true);
        new DoubleField(search, Lang.as("待进货量"), "PurNum_").setReadonly(true);
        new DoubleField(search, Lang.as("待生产量"), "SumMakeNum_").setReadonly(true);
        new StringField(search, Lang.as("单位包装量"), "BoxNum_").setReadonly(true);
        new StringField(search, Lang.as("最大安全库存"), "MaxStock_").setReadonly(true);
        AbstractField col1 = new DoubleField(search, Lang.as("建议采购"), "ReqNum").setReadonly(true);
        // Turns the caption into a link to the part's MRP details.
        col1.setName(String.format("<a href='PartInfoMRP?code=%s'>%s</a>", dataOut.getString("PartCode_"), col1.getName()));
        new StringField(search, Lang.as("单位"), "Unit_").setReadonly(true);

        // Need and request quantities are the only fields without readonly, so they are the only
        // values a post can change.
        new DoubleField(search, Lang.as("需求数量"), "NeedNum_", 3);
        new DoubleField(search, Lang.as("请购数量"), "ReqNum_", 3);
        new DoubleField(search, Lang.as("消冻数量"), "DullAdd_", 3).setReadonly(true);
        new DoubleField(search, Lang.as("备用数量"), "DullDel_", 3).setReadonly(true);

        // On a post the edited values are copied over the loaded row and sent as a one-row detail
        // under the order number to the same need-update service updateData uses; the message
        // reports the result.
        if (search.readAll() != null) {
            dataOut.copyRecord(search.current(), new String[]{});
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", dataOut.getString("OrdNo_"));
            dataIn.append().copyRecord(dataOut.current(), new String[]{});

            ServiceSign svr2 = ManufactureServices.TAppMakePlan.updateNeedNum.callLocal(this, dataIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
            } else {
                jspPage.setMessage(Lang.as("保存成功!"));
            }
        }

        // 帮助说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, TFrmPurPlan.class.getSimpleName() + ".updatePlanNum");
        // The replacement link is offered only while the row is unfinished, like save and delete.
        if (dataOut.getInt("Finish_") == 0) {
            // 批量操作
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl()
                    .setName(Lang.as("材料替换"))
                    .setSite("TFrmPurPlan.replacePartCode")
                    .putParam("ordNo", tbNo)
                    .putParam("partCode", partCode)
                    .putParam("ordIt", ordIt);
        }

        return jspPage;
    }

    // 材料替换
    public IPage replacePartCode() {
        // Replacement page reached from updatePlanNum: shows the row being replaced and the parts
        // registered as its replacements, and posts the chosen ones to replace, naming itself as
        // the page to return to on failure.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPurPlan.updatePlanNum", Lang.as("采购计划详情"));
        header.setPageTitle(Lang.as("材料替换"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前料号可替换的材料进行替换"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("替换"), "javascript:submitForm('form2')");
        footer.addButton(Lang.as("增加"), "TFrmPurPlan.selectReplaceProduct");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmPurPlan.class.getSimpleName() + ".replacePartCode")) {
            // 引用公共脚本
            jspPage.addScriptFile("js/report/TFrmPurPlan.js");
            // 移动端光标自动定位功能
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // Values come from the request or this page's buffer, so the page keeps its row after
            // a redirect back from replace or appendReplacePartCode.
            String partCode = jspPage.getValue(buff, "partCode");
            String ordNo = jspPage.getValue(buff, "ordNo");
            String ordIt = jspPage.getValue(buff, "ordIt");

            ServiceSign svr1 =
                    ManufactureServices.TAppSubscribeDetail.search.callLocal(this, DataRow.of("OrdNo_", ordNo, "PartCode_", partCode, "OrdIt_", ordIt));
            // Unlike the other pages, the failure message here is read from the output dataset.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            DataSet data = svr1.dataOut();
            // 查询工单单信息
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("订单单号"), "OrdNo_").setReadonly(true);
            if(EnableMakelistbByIt.isOn(this)) {
                new StringField(search, Lang.as("订单单序"), "OrdIt_").setReadonly(true);
            }
            new StringField(search, Lang.as("主商品编号"), "Code_").setReadonly(true);
            new StringField(search, Lang.as("品名规格"), "Desc_").setReadonly(true);
            new StringField(search, Lang.as("需求数量"), "NeedNum_").setReadonly(true);
            new StringField(search, Lang.as("已领数量"), "TakeNum_").setReadonly(true);
            new StringField(search, Lang.as("可替换数量"), "ReNum_").setReadonly(true);

            // The header form is filled by hand; the replaceable quantity is need minus taken, for
            // example 100 needed and 30 taken leaves 70.
            search.current().setValue("OrdNo_", ordNo);
            search.current().setValue("Code_", partCode);
            search.current().setValue("OrdIt_", ordIt);
            search
                    .current()
                    .setValue("Desc_",
                            data.getString("Desc_") + " " + data.getString("Spec_"));
            search.current().setValue("NeedNum_", data.getDouble("NeedNum_"));
            search.current().setValue("TakeNum_", data.getDouble("TakeNum_"));
            search
                    .current()
                    .setValue("ReNum_",
                            data.getDouble("NeedNum_") - data.getDouble("TakeNum_"));

            search.getButtons();
            search.readAll();

            // 查询替换商品信息
            ServiceSign svr = StockServices.SvrPartReplace.search.callLocal(this, DataRow.of("PartCode_", partCode, "Disable_", true));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The hidden fields give replace the row identity; redirectPage sends failures back
            // here, while success goes to modifyPur.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmPurPlan.replace");
            form2.addHidden("partCode", partCode);
            form2.addHidden("ordNo", ordNo);
            form2.addHidden("ordIt", ordIt);
            form2.addHidden("redirectPage", "TFrmPurPlan.replacePartCode");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            // 序
            AbstractField it = new ItField(grid);

            // 选择
            StringField fdSelect =
                    new StringField(grid, Lang.as("选择"), "select", 2);
            fdSelect.setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // As rendered the checkbox value is the replacement part plus a quantity of 0;
                // replace reads the part before the backtick and the quantity after it.
                html.print(
                        "<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`0\"/>",
                        record.getString("RePartCode_"));
            });

            // 品牌
            AbstractField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
            // 料号类别
            StringField col2 = new StringField(grid, Lang.as("类别"), "Class", 6);
            // Prints only the non-empty class levels: Class1-Class2-Class3, Class1-Class2, or
            // Class1 alone.
            col2.createText(((record, html) -> {
                if (!Utils.isEmpty(record.getString("Class3_"))) {
                    html.print("%s-%s-%s", record.getString("Class1_"),
                            record.getString("Class2_"), record.getString("Class3_"));
                } else if (!Utils.isEmpty(record.getString("Class2_"))) {
                    html.print("%s-%s", record.getString("Class1_"),
                            record.getString("Class2_"));
                } else {
                    html.print("%s", record.getString("Class1_"));
                }
            }));
            // 替换商品编号
            new StringField(grid, "RePartCode_", "RePartCode_");
            // 品名规格
            StringField col3 = new StringField(grid, Lang.as("品名规格"), "RePartCode", 12);
            // The description links to the replacement part's info page in a new tab, followed by
            // its spec.
            col3.createText(((record, html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", record.getString("RePartCode_"));
                url.setTarget("_blank");
                html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), record.getString("ReDesc_"), record.getString("ReSpec_"));
            }));
            // 单位
            StringField col4 = new StringField(grid, Lang.as("单位"), "ReUnit_", 4);
            // 当前库存
            DoubleField col6 = new DoubleField(grid, Lang.as("当前库存"), "Stock_");

            // 替换数量
            DoubleField col5 = new DoubleField(grid, Lang.as("替换数量"), "ReplaceNum_");
            col5.setReadonly(false);
            // The editable replacement quantity triggers changeReplaceNum on change.
            col5.getEditor().setOnUpdate("changeReplaceNum()");

            if (getClient().isPhone()) {
                col5.createText((record, html) -> {
                    // Phone input keyed by role, with the replacement part in data-num_, calling
                    // the phone variant of the quantity script.
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'" +
                            "data-num_='%s' oninput='changeReplaceNum_phone(this)' />";
                    html.println(input, col5.getField(), record.getString(col5.getField()),
                            record.getString("RePartCode_"));
                });
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            // Shows the message appendReplacePartCode or replace left for this page, then clears
            // it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加可替换商品
    public IPage selectReplaceProduct() {
        // Search page for adding new replacement parts to the part being replaced; selected codes
        // are posted to appendReplacePartCode.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPurPlan.replacePartCode", Lang.as("材料替换"));
        header.setPageTitle(Lang.as("增加可替换材料"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择替换商品信息"));

        // The outer buffer is the replacement page's, read only for the part code; the inner one
        // keeps this page's own search values and message.
        try (MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.replacePartCode")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmPurPlan.selectReplaceProduct")) {

                // 传递参数
                String partCode = jspPage.getValue(buffR, "partCode");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton(Lang.as("增加"), "javascript:submitForm('form2')");

                // 移动端光标自动定位功能
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmPurPlan.selectReplaceProduct").buffer(buff)
                        .dataRow(new DataRow()).strict(false);
                // 下拉查询条件显示
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectReplaceProduct_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_selectReplaceProduct_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // Keyword search with a result cap field initialised to 500.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "maxRecord"));
                search.dataRow().setValue("maxRecord", 500);
                // 品名
                search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                // 规格
                search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                // 品牌
                search.addBlock(formStyle.getString(Lang.as("品牌搜索"), "Brand_")).display(display);
                // 商品类别
                search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_")
                        .placeholder(Lang.as("请点击选择大类")).dialog(DialogConfig.showProductClassDialog()).readonly(true));
                // 库存大于零
                search.addBlock(formStyle.getBoolean(Lang.as("库存大于零"), "stock")).display(display);

                search.loadConfig(this);

                search.readAll(getRequest(), "submit");

                // 查询可替换商品信息
                ServiceSign svr = StockServices.SvrPartReplace.searchPartinfo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // Posts to appendReplacePartCode with the part being replaced as a hidden field.
                form2.setAction("TFrmPurPlan.appendReplacePartCode");
                form2.addHidden("partCode", partCode);

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField selectField = new CustomField(grid, Lang.as("选择"), 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                // Each checkbox value is a plain part code, without the backtick format used
                // elsewhere.
                selectField.createText((record, html) -> {
                    html.print(
                            "<input type=\"checkbox\" name=\"tbNos\" value=\"%s\"/>",
                            record.getString("PartCode_"));
                });

                // 序
                AbstractField it = new ItField(grid);
                // 品牌
                StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
                // 料号类别
                StringField col2 = new StringField(grid, Lang.as("类别"), "Class", 6);
                col2.createText(((record, html) -> {
                    if (!Utils.isEmpty(record.getString("Class3_"))) {
                        html.print("%s-%s-%s", record.getString("Class1_"),
                                record.getString("Class2_"), record.getString("Class3_"));
                    } else if (!Utils.isEmpty(record.getString("Class2_"))) {
                        html.print("%s-%s", record.getString("Class1_"),
                                record.getString("Class2_"));
                    } else {
                        html.print("%s", record.getString("Class1_"));
                    }
                }));
                // 商品编号
                StringField col3 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                // 品名规格
                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                // 单位
                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                // 库存
                DoubleField col6 = new DoubleField(grid, Lang.as("库存"), "Stock_");

                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col4);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }

                // Shows the message appendReplacePartCode left when nothing was chosen or the
                // service failed.
                String msg = jspPage.getValue(buff, "msg");
                // 显示提示信息
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 添加可替换商品
    public IPage appendReplacePartCode() {
        // Registers the chosen parts as replacements: the part being replaced goes in the head,
        // each chosen code becomes a detail row, and the user is returned to the replacement page
        // on success or to the search page otherwise.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.selectReplaceProduct"); MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.replacePartCode")) {

            // With nothing ticked no service call is made; the message goes to the search page,
            // which is where the user returns.
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请勾选需要新增的替换材料"));
                return new RedirectPage(this, "TFrmPurPlan.selectReplaceProduct");
            }

            String partCode = getRequest().getParameter("partCode");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("PartCode_", partCode);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("RePartCode_", item);
            }

            ServiceSign svr = StockServices.SvrPartReplace.appendReplacePartCode.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmPurPlan.selectReplaceProduct");
            }

            // The success message goes to the replacement page's buffer, since that is the
            // redirect target.
            buffR.setValue("msg", Lang.as("替换商品添加成功！"));
            return new RedirectPage(this, "TFrmPurPlan.replacePartCode");
        }
    }

    // 替换
    public IPage replace() {
        // Names both the buffer that receives an error message and the page returned to on
        // failure; the two replacement pages pass their own key here.
        String redirectPage = getRequest().getParameter("redirectPage");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmPurPlan.class.getSimpleName() + ".modifyPur");
             MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(), redirectPage)) {
            // With nothing ticked, no service call is made and the message goes to the calling
            // page.
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buffR.setValue("msg", Lang.as("请先勾选替换的材料"));
                return new RedirectPage(this, redirectPage);
            }

            String ordNo = getRequest().getParameter("ordNo");
            String ordIt = getRequest().getParameter("ordIt");
            String partCode = getRequest().getParameter("partCode");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", ordNo).setValue("OrdIt_", ordIt).setValue("PartCode_", partCode);

            double total = 0;
            for (String item : items) {
                dataIn.append();
                // Each value is the replacement part, optionally followed by a backtick and a
                // quantity; without one the quantity is "0", so "P2`5" and "P3" give 5 and 0,
                // totalling 5.
                String[] args = item.split("`");
                dataIn.setValue("RePartCode_", args[0]);
                // 替换数量
                dataIn.setValue("ReplaceNum_", args.length > 1 ? args[1] : "0");
                total += dataIn.getDouble("ReplaceNum_");
            }
            // The head carries the summed replacement quantity and the IsDelete_ flag along with
            // the row identity.
            dataIn.head().setValue("ReplaceNum_", total);
            dataIn.head().setValue("IsDelete_", true);

            ServiceSign svr = StockServices.SvrPartReplace.replacePart.callLocal(this, dataIn);
            if (svr.isFail()) {
                buffR.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, redirectPage);
            } else {
                // On success the message goes to the sheet's buffer and the user is sent to the
                // sheet for the order that was replaced.
                buff.setValue("msg", Lang.as("商品替换完成！"));
            }
            return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur").put("tbNo", ordNo);
        }
    }

    /**
     * Saves grid edits posted as JSON: reads the order number and fromDB from the sheet's buffer,
     * takes a company-wide lock, and sends the edited rows to the need-update service, answering
     * with a JSON result.
     */
    public Object updateData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        boolean fromDB = false;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmPurPlan.class.getSimpleName() + ".modifyPur")) {
            tbNo = buff.getString("tbNo");
            // Without a buffered order number the result is written straight to the response and
            // null is returned, so no JSON page is built.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            fromDB = buff.getBoolean("fromDB");
        }

        // The lock key joins the company number with "DA", so saves from any user or order in the
        // same company wait for each other rather than running together.
        try (Locker locker = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "DA")) {
            // If the lock can't be obtained, the locker's message is returned and nothing is
            // saved.
            if (!locker.requestLock("采购计划", 3000)) {
                rm.setMessage(locker.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            // Only these five fields are copied from each posted row; any other field in the JSON
            // is ignored.
            String[] myArray = new String[]{"OrdIt_", "PartCode_", "NeedNum_", "ReqNum_", "TransNum_"};
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", tbNo);
            // fromDB tells the service whether transfer quantities apply, matching what the sheet
            // displayed.
            dataIn.head().setValue("fromDB", fromDB);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current(), myArray);
            }
            ServiceSign svr =
                    ManufactureServices.TAppMakePlan.updateNeedNum.callLocal(this, dataIn);
            // ResultMessage defaults to a failed result; it is set true only when the service
            // succeeds.
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
        }
        return new JsonPage(this).setData(rm);
    }

    // 导入BOM
    public IPage importBOM() {
        // Imports the BOM for the sheet's order, using tbNo and fromDB left in the sheet's buffer,
        // and reports the outcome through that buffer's message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {
            DataRow headIn = DataRow.of("TBNo_", buff.getString("tbNo"), "fromDB", buff.getBoolean("fromDB"));
            // The service is taken from the Spring context and called directly rather than through
            // a service sign.
            DataSet svr = ((SvrMakeListBatchAppend) SpringBean.get(SvrMakeListBatchAppend.class)).execute(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("BOM导入成功！"));
            }
            return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
        }
    }

    /**
     * Adds basket items to the order recorded in the material basket slot by modifyPur, then
     * recounts its rows so the basket number stays in step.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try {
            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            String tbNo = shop.read(TBType.MB).getTbNo();

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", tbNo);
            // Each basket record becomes a detail row with its part code and quantity as the need
            // quantity.
            for (ShopRecord item : items) {
                dataIn.append();
                dataIn.setValue("PartCode_", item.getPartCode());
                dataIn.setValue("NeedNum_", item.getNum());
                dataIn.post();
            }

            ServiceSign svr1 = ManufactureServices.TAppMakePlan.appendMakeList.callLocal(this, dataIn);
            if (svr1.isFail()) {
                sh.addMessage(svr1.message());
                return;
            }

            // Re-reads the order's material rows only to count them; that count is reported and
            // written back to the basket slot.
            ServiceSign svr2 = ManufactureServices.TAppSubscribeDetail.search.callLocal(this, DataRow.of("OrdNo_", tbNo));
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }

            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            sh.setNum(svr2.dataOut().size());
            shop.write(TBType.MB, tbNo, svr2.dataOut().size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 删除单身数据
    public IPage deleteMakeList() {
        // Removes one material row identified by the sheet's order number and the part and order
        // line from the request, then returns to the sheet with the outcome.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmPurPlan.class.getSimpleName() + ".modifyPur")) {
            DataRow headIn = new DataRow();
            headIn.setValue("OrdNo_", buff.getString("tbNo"));
            headIn.setValue("PartCode_", getRequest().getParameter("partCode"));
            headIn.setValue("OrdIt_", getRequest().getParameter("ordIt"));
            ServiceSign svr =
                    ManufactureServices.TAppMakePlan.deleteMakeList.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
        }
    }

    // 更新是否已转采购标识
    public IPage updatePurFlag() {
        // Sets the purchasing status of the ticked rows to the value in opera, then returns to the
        // sheet with the result.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmPurPlan.class.getSimpleName() + ".modifyPur")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要标识的商品！"));
                return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
            }
            String status = getRequest().getParameter("opera");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", buff.getString("tbNo"));
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("PartCode_", item.split("`")[0]);
                // Every item must split into at least three parts to yield an order line; one
                // short item aborts the batch before the service is called, so none of the rows
                // change.
                if (item.split("`").length < 3) {
                    buff.setValue("msg", Lang.as("单序不允许为空！"));
                    return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
                }
                dataIn.setValue("OrdIt_", item.split("`")[2]);
                dataIn.setValue("PurStatus_", status);
            }
            ServiceSign svr =
                    ManufactureServices.TAppMakePlan.updatePurFlag.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("操作成功！"));
            }
            return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
        }
    }

    // 更新是否已结案表标识
    public IPage updateFinish() {
        // Sets the finish status of the ticked rows to the value in opera, using the part code and
        // order line from each checkbox value.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmPurPlan.class.getSimpleName() + ".modifyPur")) {
            String[] items = getRequest().getParameterValues("items");
            // 判断是否有选择需标识的商品
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要标识的商品！"));
                return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
            }
            String status = getRequest().getParameter("opera");

            DataSet dataIn = new DataSet();
            // Here the order number goes in the head under TBNo_.
            dataIn.head().setValue("TBNo_", buff.getString("tbNo"));
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("PartCode_", item.split("`")[0]);
                dataIn.setValue("OrdIt_", item.split("`")[2]);
                dataIn.setValue("Finish_", status);
            }
            ServiceSign svr =
                    ManufactureServices.TAppMakePlan.updateFinish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("操作成功！"));
            }
            return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
        }
    }

    // 采购材料生成调拨单
    public IPage createAH() {
        // Creates transfer documents for the ticked parts into the inbound warehouse stored by
        // modifyPur, then reports links to each created document.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {

            // This URL keeps the posted tbNo and is used only when no inbound warehouse is stored.
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("TFrmPurPlan.modifyPur").putParam("tbNo", getRequest().getParameter("tbNo"));

            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要生成调拨单的商品！"));
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            }
            // Set by modifyPur only when fromDB and the order has rows; without it no transfer is
            // attempted.
            String tarWHCode = buff.getString("tarWHCode");
            if (Utils.isEmpty(tarWHCode)) {
                buff.setValue("msg", Lang.as("未找到调入仓别！"));
                return new RedirectPage(this, urlRecord.getUrl());
            }
            // The receive/dispatch category comes from form2's hidden RDCode field.
            String RDCode = getRequest().getParameter("RDCode");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", buff.getString("tbNo"));
            dataIn.head().setValue("tarWHCode", tarWHCode);
            dataIn.head().setValue("RDCode", RDCode);
            // Only the part code is taken from each checkbox value; quantities are left to the
            // service.
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("PartCode_", item.split("`")[0]);
            }

            ServiceSign svr =
                    ManufactureServices.TAppSubscribeDetail.createAH.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            }

            // Each created document number becomes a link to the transfer editor in a new tab,
            // stored as the sheet's message.
            StringBuffer msg = new StringBuffer(Lang.as("生成订单成功，订单单号为："));
            DataSet dataOut = svr.dataOut();
            for (DataRow rs : dataOut) {
                String tbNo = rs.getString("TBNo_");
                msg.append(String.format("<a href=\"TFrmTranAH.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            }
            buff.setValue("msg", msg.toString());

            return new RedirectPage(this, "TFrmPurPlan.modifyPur");
        }
    }

    // 生成采购单&生产订单&采购申请单
    public IPage createPur() {
        // Sends the ticked rows to the shopping-cart service, which returns the generated request,
        // production or outsourcing documents; their numbers become links in the sheet's message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmPurPlan.class.getSimpleName() + ".modifyPur")) {

            String[] items = getRequest().getParameterValues("items");

            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要生成采购单的商品！"));
                return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
            }

            String deptCode = getRequest().getParameter("deptCode");
            // For these two company numbers a department is required, the same numbers whose
            // footer button opens the department dialog.
            if ("164003".equals(getCorpNo()) || "184022".equals(getCorpNo())) {
                if (deptCode == null || "".equals(deptCode)) {
                    buff.setValue("msg", Lang.as("部门不允许为空！"));
                    return new RedirectPage(this, "TFrmPurPlan.modifyPur");
                }
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", buff.getString("tbNo")).setValue("DeptCode_", deptCode);
            for (String item : items) {
                String[] args = item.split("`");
                // Exactly three parts are required; a part code containing a backtick yields more
                // parts and is rejected with the special-character message.
                if (args.length != 3) {
                    buff.setValue("msg", Lang.as("料号中有特殊字符或调用错误"));
                    return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
                }
                // The request quantity part must be numeric, since it is parsed and summed below.
                if (Utils.isNotNumeric(args[1])) {
                    buff.setValue("msg", Lang.as("请购数量必须是数字类型"));
                    return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
                }
                // 如果料号存在则增加请购数量，处理领料不够时生产单有两个料号领到不足的情况
                if(dataIn.locate("PartCode_", args[0])){
                    // Rows for the same part are merged by adding their quantities: "A`5`1" and
                    // "A`3`2" give one row for A with ReqNum_ 8; the order line is not sent.
                    dataIn.setValue("ReqNum_", dataIn.getDouble("ReqNum_") + Double.parseDouble(args[1]));
                }else{
                    dataIn.append();
                    dataIn.setValue("PartCode_", args[0]);
                    dataIn.setValue("ReqNum_", args[1]);
                }
            }
            // 上传购物篮
            ServiceSign svr = TradeServices.TAppTranDA.AppendShopingCar.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuffer msg = new StringBuffer(Lang.as("生成订单成功，订单单号为："));
                DataSet dataOut = svr.dataOut();
                for (DataRow rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    // Result numbers starting with the DA type open the approval page, MK the
                    // production order editor, and any other the outsourcing order editor.
                    if (tbNo.startsWith(TBType.DA.name())) {
                        msg.append(String.format("<a href=\"TFrmApprovalDA?TBNo_=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                    } else if (tbNo.startsWith(TBType.MK.name())) {
                        msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                    } else {
                        msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                    }
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
        }
    }

    // 增加商品
    @Override
    public IPage selectProduct() throws TBNotSupportException {
        // Delegates to the shared product selection page registered for this form.
        return SelectPageFactory.get(this, "TFrmPurPlan.selectProduct").exec();
    }

    // 表格自定义
    public IPage setCustomGrid() {
        // The owner page ties the saved layout to the "TFrmPurPlan.modifyPur" key that modifyPur
        // loads through the column manager.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath(TFrmPurPlan.class.getSimpleName(), Lang.as("采购计划"));
        page.addMenuPath("TFrmPurPlan.modifyPur", Lang.as("修改"));
        page.setOwnerPage("TFrmPurPlan.modifyPur");
        page.setAction("TFrmPurPlan.setCustomGrid");
        page.call();
        return page;
    }


    // 生成委外
    public IPage createDB() {
        // Splits the sheet's order for outsourcing: every detail line of the order is sent with
        // the supplier to the split service, which returns the possible new split order and the
        // outsourcing orders.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmPurPlan.class.getSimpleName());
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     TFrmPurPlan.class.getSimpleName() + ".modifyPur")) {
            String supCode = getRequest().getParameter("supCode");
            String tbNo = buff2.getString("tbNo");

            // Without a buffered order number the message goes to the list page's buffer and the
            // user returns there, since the sheet has no order to show.
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，请重新查询！"));
                return new RedirectPage(this, TFrmPurPlan.class.getSimpleName());
            }

            // A missing supplier is reported on the sheet without any service call.
            if (Utils.isEmpty(supCode)) {
                buff2.setValue("msg", Lang.as("供应商不能为空！"));
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("SupCode_", supCode);
            dataIn.head().setValue("isDB", true);

            // Downloads the order to collect its detail line numbers; on failure the callback
            // stores the service message in the sheet's buffer.
            ServiceSign svr = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail(message -> buff2.setValue("msg", svr.message()))) {
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            }
            // Every downloaded line number becomes a detail row, so the whole order is sent for
            // splitting.
            while (svr.dataOut().fetch()) {
                dataIn.append();
                dataIn.setValue("It_", svr.dataOut().getInt("It_"));
            }

            ServiceSign svr2 = TradeServices.TAppTranOD.splitMKDetail.callLocal(this, dataIn);
            if (svr2.isFail(message -> buff2.setValue("msg", message))) {
                return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
            }

            StringBuffer msg = new StringBuffer();
            // A non-empty head TBNo_ means a split order was created; an OD prefix links to the
            // sales order editor, anything else to the production order editor.
            String mkNo = svr2.dataOut().head().getString("TBNo_");
            if (!Utils.isEmpty(mkNo)) {
                msg.append(Lang.as("订单已拆单并生成委外采购订单，单号："));
                String tb = mkNo.startsWith(TBType.OD.name()) ? TBType.OD.name() : TBType.MK.name();
                msg.append(String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", tb, mkNo, mkNo));
            } else {
                msg.append(Lang.as("订单已生成委外采购订单，单号："));
            }

            DataSet dataOut = svr2.dataOut();
            // Each returned DBNo_ becomes a link to its outsourcing order editor in a new tab.
            for (DataRow rs : dataOut) {
                String dbNo = rs.getString("DBNo_");
                msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", dbNo, dbNo));
            }
            buff2.setValue("msg", msg.toString());
            return new RedirectPage(this, TFrmPurPlan.class.getSimpleName() + ".modifyPur");
        }
    }

    // 材料替换
    public IPage replacePart() {
        // 初始化界面
        UICustomPage jspPage = new UICustomPage(this);
        // Replacement page opened from the shortage tab of the sheet: same header as
        // replacePartCode, but candidates come from the material replacement service for this
        // order line, and it names itself as the page replace returns to on failure.
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPurPlan.modifyPur", Lang.as("修改"));
        header.setPageTitle(Lang.as("材料替换"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前料号可替换的材料进行替换"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("替换"), "javascript:submitForm('form2')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmPurPlan.class.getSimpleName() + ".replacePart")) {
            // 引用公共脚本
            jspPage.addScriptFile("js/make/TFrmSubscribeDetail.js");
            // 移动端光标自动定位功能
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // Values come from the request or this page's own buffer, which is also where replace
            // writes its failure message.
            String partCode = jspPage.getValue(buff, "partCode");
            String ordNo = jspPage.getValue(buff, "ordNo");
            String ordIt = jspPage.getValue(buff, "ordIt");

            ServiceSign svr1 =
                    ManufactureServices.TAppSubscribeDetail.search.callLocal(this, DataRow.of("OrdNo_", ordNo, "PartCode_", partCode, "OrdIt_", ordIt));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            DataSet data = svr1.dataOut();
            // 查询工单单信息
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("订单单号"), "OrdNo_").setReadonly(true);
            if(EnableMakelistbByIt.isOn(this)) {
                new StringField(search, Lang.as("订单单序"), "OrdIt_").setReadonly(true);
            }
            new StringField(search, Lang.as("主商品编号"), "Code_").setReadonly(true);
            new StringField(search, Lang.as("品名规格"), "Desc_").setReadonly(true);
            new StringField(search, Lang.as("需求数量"), "NeedNum_").setReadonly(true);
            new StringField(search, Lang.as("已领数量"), "TakeNum_").setReadonly(true);
            new StringField(search, Lang.as("可替换数量"), "ReNum_").setReadonly(true);

            search.current().setValue("OrdNo_", ordNo);
            search.current().setValue("Code_", partCode);
            search.current().setValue("OrdIt_", ordIt);
            search
                    .current()
                    .setValue("Desc_",
                            data.getString("Desc_") + " " + data.getString("Spec_"));
            search.current().setValue("NeedNum_", data.getDouble("NeedNum_"));
            search.current().setValue("TakeNum_", data.getDouble("TakeNum_"));
            // Replaceable quantity is need minus taken, as on replacePartCode.
            search
                    .current()
                    .setValue("ReNum_",
                            data.getDouble("NeedNum_") - data.getDouble("TakeNum_"));

            search.getButtons();
            search.readAll();

            // 查询替换商品信息
            ServiceSign svr = PdmServices.SvrMaterialReplace.searchReplacePart.callLocal(this, DataRow.of("PartCode_", partCode, "OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmPurPlan.replace");
            form2.addHidden("partCode", partCode);
            form2.addHidden("ordNo", ordNo);
            form2.addHidden("ordIt", ordIt);
            // replace sends failures back to this page and successes to the sheet.
            form2.addHidden("redirectPage", "TFrmPurPlan.replacePart");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            // 序
            AbstractField it = new ItField(grid);
            // 选择
            StringField fdSelect =
                    new StringField(grid, Lang.as("选择"), "select", 2);
            fdSelect.setAlign("center").setShortName("");
            // The checkbox value holds only the replacement part, so replace uses its "0" default
            // quantity for each ticked row.
            fdSelect.createText((record, html) -> {
                html.print(
                        "<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("RePartCode_"));
            });

            // 品牌
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
            // 料号类别
            StringField col2 = new StringField(grid, Lang.as("类别"), "Class", 6);
            // Prints only the non-empty class levels, joined with dashes.
            col2.createText(((record, html) -> {
                if (!Utils.isEmpty(record.getString("Class3_"))) {
                    html.print("%s-%s-%s", record.getString("Class1_"),
                            record.getString("Class2_"), record.getString("Class3_"));
                } else if (!Utils.isEmpty(record.getString("Class2_"))) {
                    html.print("%s-%s", record.getString("Class1_"),
                            record.getString("Class2_"));
                } else {
                    html.print("%s", record.getString("Class1_"));
                }
            }));
            // 替换商品编号
            new StringField(grid, "RePartCode_", "RePartCode_");
            // 品名规格
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "RePartCode_");
            // 单位
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
            // 当前库存
            DoubleField col6 = new DoubleField(grid, Lang.as("当前库存"), "Stock_");

            // 替换数量
            DoubleField col5 = new DoubleField(grid, Lang.as("替换数量"), "ReplaceNum_");
            col5.setReadonly(false);
            // The editable quantity uses the grid's edit hook, unlike replacePartCode's own
            // quantity script.
            col5.getEditor().setOnUpdate("onGridEdit(this)");

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            // Shows the message replace left for this page, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Escapes the five HTML-special characters; null is returned as null. The ampersand is
     * replaced first so the entities added afterwards are not escaped again, for example "a<b"
     * becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Delegates dispatch of the named function to the base class's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
