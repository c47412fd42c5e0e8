/*
 * Builds a per-user web form that searches order material lines, shows them as a desktop grid or a
 * phone card list, and lets the user change their closing status or swap in replacement materials.
 * `execute` reads its search fields through a `MemoryBuffer` keyed by the user code and the class
 * name. It calls `ManufactureServices.TAppSubscribeDetail.search` only on submit or paging, then
 * renders the rows. Checkbox values post to `updateFinish`, and the shortage tab links each row to
 * `replacePart`, whose form posts to `replace`. The action methods report results by writing a
 * "msg" key into a buffer and redirecting, and the page they redirect to shows that message once
 * and then clears it.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

/**
 * Registered under module TMake with the make.plan.manage permission. Prototype scope makes Spring
 * create a new instance each time the bean is requested, so per-request state on the form is not
 * shared.
 */
@Webform(module = "TMake", name = "订单用料查询", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class TFrmSubscribeDetail extends CustomForm {

    /**
     * The ordinals of these constants are the tab keys ("0" for 全部, "1" for 欠料) that are stored in
     * searchTab and read back by getEnum, so reordering the constants changes what saved tab
     * values mean.
     */
    public enum MaterialStatusEnum {

        全部, 欠料
    }

    /**
     * Implementations are collected in execute and called only on the desktop path, after the
     * built-in grid columns exist and before the replace column and the saved column layout are
     * applied.
     */
    public interface Plugin_TFrmSubscribeDetail_execute extends Plugin {
        void execute_addGridColumn(IHandle handle, DataGrid grid);
    }

    /**
     * Builds the search form and the result list. Without a submit or a pageno parameter no
     * service is called, and the list renders from an empty DataSet.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 增加帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询订单用料表数据"));
        section.addLine(Lang.as("注：当订单为委外订单时，则当前库存显示的是委外仓库存"));

        UIFooter footer = jspPage.getFooter();
        // The target name matches the checkboxes rendered for both phone and desktop, and the name
        // updateFinish reads, so check-all selects exactly the rows that would be posted.
        footer.setCheckAllTargetId("checkBoxName");

        // Fetched once up front; only the desktop grid branch uses the list.
        List<Plugin_TFrmSubscribeDetail_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmSubscribeDetail_execute.class);

        //查询条件从缓存中读取
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmSubscribeDetail.class.getSimpleName())) {
            // The buffer opened by the try above uses the same user code and class-name key as
            // updateFinish and as buff2 in replace, which is how their "msg" values reach this
            // page.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.strict(false);
            form.dataRow(new DataRow());
            form.templateId(this.getClass().getSimpleName() + "_execute_search");

            SsrFormStyleDefault formStyle = form.defaultStyle();

            SsrFormStyleExtends formStyleCommon = new SsrFormStyleExtends();

            // 全部、欠料标签
            String searchTab = jspPage.getValue(buff, "searchTab");
            // A LinkedHashMap keeps insertion order, so the tabs render as 全部 then 欠料, keyed "0"
            // and "1".
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put(String.valueOf(MaterialStatusEnum.全部.ordinal()), MaterialStatusEnum.全部.name());
            map.put(String.valueOf(MaterialStatusEnum.欠料.ordinal()), MaterialStatusEnum.欠料.name());

            form.addBlock(formStyleCommon.getSearchTabs("searchTab", "SearchText_", "MaxRecord_")).toMap(map);
            // Defaults written to the row here are set before readAll runs further down.
            form.dataRow().setValue("MaxRecord_", 500);
            // With no stored tab the default is the int ordinal 0 (全部); otherwise the string read
            // from the buffer, for example "1", is kept as is.
            form.dataRow().setValue("searchTab", Utils.isEmpty(searchTab) ? MaterialStatusEnum.全部.ordinal() : searchTab);

            // 初始化查询条件域
            form.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_"));

            // The pattern accepts only a four-digit year, a two-digit month and a two-digit day
            // joined by hyphens.
            form.addBlock(formStyle.getDate(Lang.as("起始日期"), "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // The default range runs from the first day of the current month to its last day, set
            // on the line after the next field.
            form.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());

            form.addBlock(formStyle.getDate(Lang.as("截止日期"), "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            form.dataRow().setValue("TBDate_To", new FastDate().toMonthEof().getDate());

            // 商品大类
            form.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass").placeholder(Lang.as("请点击选择大类")).readonly(true).dialog(DialogConfig.showProductClassDialog()));
            form.addBlock(formStyle.getCodeName(Lang.as("客户查询"), "CusCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("请点击获取客户")));
            form.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            form.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()));

            // These Finish_ codes (empty for all, 0, 1, 2) also decide which footer button is
            // added below. They match the values the footer buttons send toward updateFinish.
            form.addBlock(formStyle.getString(Lang.as("结案状态"), "Finish_")
                    .toMap("", Lang.as("所有"))
                    .toMap("0", Lang.as("未结案"))
                    .toMap("1", Lang.as("自动结案"))
                    .toMap("2", Lang.as("手动结案")));

            // The saved configuration is loaded before readAll, so request values are read into an
            // already configured form.
            form.loadConfig(this);


            // submit is used together with the pageno parameter to decide whether the search
            // service runs at all.
            boolean submit = form.readAll(getRequest(), "submit");

            // 处理商品大类查询条件划分
            String[] partClass = form.dataRow().getString("partClass").split("->");
            // The class path is split on "->": "A->B" sets Class1_=A and Class2_=B and leaves
            // Class3_ unset. An empty value splits into one empty element, so Class1_ is set to
            // "". Copying into headIn keeps these service-only keys out of the form row.
            DataRow headIn = new DataRow();
            headIn.copyValues(form.dataRow());
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);


            // 已欠料则返回欠料的数据集合
            MaterialStatusEnum type = (MaterialStatusEnum) form.dataRow().getEnum("searchTab", MaterialStatusEnum.class);
            // Only the 欠料 tab adds IsShortage; the 全部 tab sends no shortage flag at all.
            if (type == MaterialStatusEnum.欠料) {
                headIn.setValue("IsShortage", true);
            }

            DataSet dataOut = new DataSet();

            // svr stays null unless the search below runs; the later uses of svr.id() sit under
            // the same submit-or-pageno condition.
            ServiceSign svr = null;
            String pageno = getRequest().getParameter("pageno");

            // A pageno parameter marks a paging request, which must rerun the search with the same
            // conditions even though submit is false.
            if (submit || pageno != null) {
                svr = ManufactureServices.TAppSubscribeDetail.search.callLocal(this, headIn);
                // On failure the page returns early with the message, so neither the grid nor the
                // footer buttons are built.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            // Filtering on 未结案 (0) offers a button that sets 手动结案 (2), and filtering on 手动结案
            // offers one that sets 未结案. The all filter and 自动结案 (1) get no button.
            if (headIn.hasValue("Finish_")) {
                if (headIn.getInt("Finish_") == 0) {
                    footer.addButton(Lang.as("手动结案"), "javascript:submitForm('form2','2','TFrmSubscribeDetail.updateFinish')");
                } else if (headIn.getInt("Finish_") == 2) {
                    footer.addButton(Lang.as("未结案"), "javascript:submitForm('form2','0','TFrmSubscribeDetail.updateFinish')");
                }
            }

            // 显示表格
            UIForm gridForm = new UIForm(jspPage.getContent());
            // The footer buttons submit "form2", so this id must stay in step with them for the
            // checked rows to be posted.
            gridForm.setId("form2");

            // 数据来自数据库时，当前库存取 DStock_
            boolean fromDB = dataOut.head().getBoolean("fromDB");

            // fromDB, read just above from the result head, chooses DStock_ over Stock_ for the
            // stock figure. Before any search the head is empty and the flag reads false.
            if (isPhone()) {
                // dataOut is assigned twice, so it is not effectively final and cannot be captured
                // by the lambdas below; this alias can be.
                DataSet dataSet2 = dataOut;
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                // The value is OrdNo_, PartCode_ and OrdIt_ joined by backticks, for example
                // "SO1`P100`3", which is the exact three-part format updateFinish splits.
                line1.slot0(style.getCheckboxIt("checkBoxName", () -> {
                    return String.join("`", dataSet2.getString("OrdNo_"), dataSet2.getString("PartCode_"), dataSet2.getString("OrdIt_"));
                }));
                line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // The replace link appears only on the 欠料 tab. It carries the row's part,
                // description, need, stock, order number and order line as URL parameters, which
                // replacePart reads through its buffer.
                if (type == MaterialStatusEnum.欠料) {
                    line1.slot2(style.getOpera(() -> {
                        return new UrlRecord()
                                .setSite("TFrmSubscribeDetail.replacePart")
                                .putParam("partCode", dataSet2.getString("PartCode_"))
                                .putParam("desc", dataSet2.getString("Desc_"))
                                .putParam("spec", dataSet2.getString("Spec_"))
                                .putParam("needNum", dataSet2.getString("NeedNum_"))
                                .putParam("stock", dataSet2.getString("Stock_"))
                                .putParam("ordNo", dataSet2.getString("OrdNo_"))
                                .putParam("ordIt", dataSet2.getString("OrdIt_"))
                                .getUrl();
                    }).text(Lang.as("替换")));
                }

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(styleCommon.getTBLinkField(Lang.as("订单单号"), "OrdNo_").row());
                line2.slot1(style.getRowString(Lang.as("管理编号"), "ManageNo_"));

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowString(Lang.as("单位"), "Unit_"));
                line3.slot1(style.getRowNumber(Lang.as("需求数量"), "NeedNum_"));

                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowString(Lang.as("商品料号"), "PartCode_"));
                line4.slot1(style.getRowNumber(Lang.as("平衡量"), "BalanceNum"));

                VuiBlock2101 line5 = new VuiBlock2101(chunk);
                line5.slot0(style.getRowNumber(Lang.as("已领数量"), "TakeNum_"));
                // The request quantity links to the purchase plan page for the same order number,
                // passed as tbNo.
                line5.slot1(style.getRowNumber(Lang.as("请购数量"), "ReqNum_").url(() -> String.format("TFrmPurPlan.modifyPur?tbNo=%s", dataSet2.getString("OrdNo_"))));

                VuiBlock2101 line6 = new VuiBlock2101(chunk);
                line6.slot0(style.getRowNumber(Lang.as("当前库存"), fromDB ? "DStock_" : "Stock_"));
                // toList shows the stored index 0, 1 or 2 as the matching label, in this order.
                line6.slot1(style.getRowNumber(Lang.as("采购状态"), "PurStatus_").toList(new String[]{Lang.as("待转采购"), Lang.as("已转采购"), Lang.as("不需采购")}));

                VuiBlock1101 line7 = new VuiBlock1101(chunk);
                line7.slot0(style.getRowNumber(Lang.as("结案状态"), "Finish_").toList(new String[]{Lang.as("未结案"), Lang.as("自动结案"), Lang.as("手动结案")}));
            } else {
                DataGrid grid = jspPage.createGrid(gridForm, dataOut);
                // Same backtick format as the phone checkbox, but OrdIt_ is printed through getInt
                // here.
                new StringField(grid, Lang.as("选择"), "select", 2)
                        .setAlign("center").setShortName("")
                        .createText((record, html) ->
                                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>", record.getString("OrdNo_"),
                                        record.getString("PartCode_"), record.getInt("OrdIt_")));
                new ItField(grid);
                new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_").setAlign("center");
                //启用了计划按序号计算后，需要显示订序
                if (EnableMakelistbByIt.isOn(this)) {
                    // The order-line column appears only when the EnableMakelistbByIt option is on
                    // for this handle.
                    new StringField(grid, Lang.as("订序"), "OrdIt_", 3);
                }
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new StringField(grid, Lang.as("商品料号"), "PartCode_", 6);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("单位"), "Unit_", 2);
                new DoubleField(grid, Lang.as("需求数量"), "NeedNum_");
                new DoubleField(grid, Lang.as("已领数量"), "TakeNum_");
                new DoubleField(grid, Lang.as("平衡量"), "BalanceNum");
                new DoubleField(grid, Lang.as("请购数量"), "ReqNum_").createUrl((ds, url) -> {
                    url.setSite("TFrmPurPlan.modifyPur");
                    url.putParam("tbNo", ds.getString("OrdNo_"));
                    url.setTarget("_blank");
                });
                // The column is bound to Stock_ for layout, but its text prints DStock_ instead
                // when the result came from the database.
                new DoubleField(grid, Lang.as("当前库存"), "Stock_").createText((row, html) -> {
                    html.println(row.getString(fromDB ? "DStock_" : "Stock_"));
                });
                // col9 and col10 are kept in variables because they are handed to
                // GridColumnsManager below as the default column list.
                DoubleField col9 = new DoubleField(grid, Lang.as("消呆数量"), "DullAdd_");
                DoubleField col10 = new DoubleField(grid, Lang.as("备用数量"), "DullDel_");
                new RadioField(grid, Lang.as("采购状态"), "PurStatus_", 5).add(Lang.as("待转采购"), Lang.as("已转采购"), Lang.as("不需采购"));
                new RadioField(grid, Lang.as("结案状态"), "Finish_", 5).add(Lang.as("未结案"), Lang.as("自动结案"), Lang.as("手动结案"));
                new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName");
                // Plugin columns are added right after this one, so they sit after the built-in
                // columns and before the replace column.
                new StringField(grid, Lang.as("建档时间"), "AppDate_", 8);

                // 插件增加自定义栏位
                pluginsList.forEach(item -> item.execute_addGridColumn(this, grid));

                // The desktop replace column mirrors the phone link: it appears only on the 欠料 tab
                // and sends the same seven parameters to replacePart.
                if (type == MaterialStatusEnum.欠料) {
                    new OperaField(grid).setShortName("").setValue(Lang.as("替换"))
                            .createUrl((ds, url) -> url
                                            .setSite("TFrmSubscribeDetail.replacePart")
                                            .putParam("partCode", ds.getString("PartCode_"))
                                            .putParam("desc", ds.getString("Desc_"))
                                            .putParam("spec", ds.getString("Spec_"))
                                            .putParam("needNum", ds.getString("NeedNum_"))
                                            .putParam("stock", ds.getString("Stock_"))
                                            .putParam("ordNo", ds.getString("OrdNo_"))
                                            .putParam("ordIt", ds.getString("OrdIt_"))
                            );
                }


                // Each record gets a second line with an empty cell followed by Remark_. The
                // remark cell spans the master field count minus one, so with 20 master fields it
                // spans 19. The count is taken after plugin and operation columns are added, so
                // they are included.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 表格中显示的列默认值
                List<AbstractField> items = new ArrayList<>();
                // These are the defaults passed to loadFromMongo below.
                items.add(col9);
                items.add(col10);

                // Only an exactly empty remark hides the second line; any other text shows it.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The layout is keyed by this class's simple name, the same owner name
                // setCustomGrid gives CustomGridPage.
                gcm.loadFromMongo(TFrmSubscribeDetail.class.getSimpleName(), items, true);


                if (submit || pageno != null) {
                    // These links are added only after a search, which guarantees svr is non-null
                    // for the export parameters.
                    UISheetUrl section3 = new UISheetUrl(toolbar);
                    section3.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmSubscribeDetail.setCustomGrid");

                    UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
                    // The export link passes the search service id and its export key so the
                    // export action can reproduce the same result.
                    section4.addUrl().setName(Lang.as("导出到Excel"))
                            .setSite("TFrmSubscribeDetail.export")
                            .putParam("service", svr.id())
                            .putParam("exportKey", svr.getExportKey());
                }
            }

            // The message is cleared after showing it, so a redirect message from updateFinish or
            // replace appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 表格自定义
     */
    public IPage setCustomGrid() {
        // The menu path and owner page tie this column-layout editor to the grid built in execute,
        // and the action points back to this same method.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmPurPlan", Lang.as("采购计划"));
        page.addMenuPath("TFrmSubscribeDetail", Lang.as("订单用料查询"));
        page.setOwnerPage("TFrmSubscribeDetail");
        page.setAction("TFrmSubscribeDetail.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * The queue is given this form name and this action; the link built in execute supplies the
     * service and exportKey parameters.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmSubscribeDetail", "TFrmSubscribeDetail.export");
    }

    /**
     * 更新结案状态
     */
    public IPage updateFinish() {
        // opera carries the new Finish_ code for every checked row; a failure or success message
        // goes into the shared buffer before redirecting to the search page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmSubscribeDetail.class.getSimpleName())) {
            String finish = this.getRequest().getParameter("opera");
            // 获取所有checkbox的值，是一个数组
            String[] items = this.getRequest().getParameterValues("checkBoxName");

            // getParameterValues returns null when no checkbox is posted, so nothing is sent to
            // the service in that case.
            if (items == null) {
                buff.setValue("msg", Lang.as("请先勾选需要执行此操作的记录"));
                return new RedirectPage(this, "TFrmSubscribeDetail");
            }

            DataSet dataIn = new DataSet();
            // One head value applies the same status to all rows that are appended below.
            dataIn.head().setValue("Finish_", finish);

            // 每项的格式为 OrdNo`PartCode`OrdIt
            for (String item : items) {
                // This assumes each value has three backtick-separated parts, as the execute
                // checkboxes produce; arr[2] is OrdIt_.
                String[] arr = item.split("`");
                dataIn.append();

                dataIn.setValue("OrdNo_", arr[0]);
                dataIn.setValue("PartCode_", arr[1]);
                dataIn.setValue("OrdIt_", arr[2]);
            }

            // Whether the call fails or succeeds, the method redirects. Only the message differs,
            // and execute shows it once.
            ServiceSign svr = ManufactureServices.TAppSubscribeDetail.updateFinish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("操作完成！"));
            }
            return new RedirectPage(this, "TFrmSubscribeDetail");
        }
    }

    /**
     * 弹出替代物料的查询信息
     */
    public IPage replacePart() {
        // Shows replacement candidates for one order material line. Its buffer key differs from
        // the main form's, so its parameters and messages do not mix with the search conditions.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("材料替换"));
        header.addLeftMenu("TFrmSubscribeDetail", Lang.as("订单用料查询"));
        UIFooter footer = jspPage.getFooter();
        // The script file is added so the grid editor's onGridEdit handler, set below, can run on
        // this page.
        jspPage.addScriptFile("js/make/TFrmSubscribeDetail.js");
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSubscribeDetail.replacePart")) {

            // These values come from the replace link in execute and are read through the buffer,
            // which is where replace later looks up ordNo, ordIt and partCode.
            String partCode = jspPage.getValue(buff, "partCode");
            String desc = jspPage.getValue(buff, "desc");
            String spec = jspPage.getValue(buff, "spec");
            String needNum = jspPage.getValue(buff, "needNum");
            String stock = jspPage.getValue(buff, "stock");
            String ordNo = jspPage.getValue(buff, "ordNo");
            String ordIt = jspPage.getValue(buff, "ordIt");

            UIFormVertical search = jspPage.createForm();
            new StringField(search, Lang.as("品名规格"), "descSpec").setReadonly(true);
            // With an empty spec only the description shows; otherwise it is "desc,spec".
            search.current().setValue("descSpec", Utils.isEmpty(spec) ? desc : String.join(",", desc, spec));
            new DoubleField(search, Lang.as("需求量"), "NeedNum_").setReadonly(true);
            search.current().setValue("NeedNum_", needNum);
            new DoubleField(search, Lang.as("库存量"), "Stock_").setReadonly(true);
            search.current().setValue("Stock_", stock);

            // Candidates are looked up for the part in the context of its order number and order
            // line.
            ServiceSign svr = PdmServices.SvrMaterialReplace.searchReplacePart.callLocal(this, DataRow.of("PartCode_", partCode, "OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svr.isFail()) {
                // On failure only the header and the read-only fields render, with no candidate
                // list and no replace button.
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form1");
            // Posting form1 sends the checked candidates to replace.
            form.setAction("TFrmSubscribeDetail.replace");

            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                // The phone checkbox is bound to RePartCode_ under the same name replace reads.
                line1.slot0(style.getCheckboxIt("checkBoxName", "RePartCode_"));
                line1.slot1(styleCommon.getDescSpecField(dataOut, "RePartCode_").hideTitle());

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("替换量"), "num_"));
                line2.slot1(style.getRowNumber(Lang.as("库存"), "Stock_"));

                VuiBlock1101 line3 = new VuiBlock1101(chunk);
                line3.slot0(style.getRowString(Lang.as("库存"), "Stock_"));
            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);
                // The checkbox value printed here is RePartCode_; replace treats anything after a
                // backtick in the posted value as the quantity and uses 0 when there is none.
                new StringField(grid, Lang.as("选择"), "checkbox", 3)
                        .setAlign("center").setShortName("")
                        .createText((record, html) -> html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s'/>",
                                record.getString("RePartCode_")));
                new ItField(grid);
                new DescSpecField(grid, Lang.as("品名规格"), "RePartCode_");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("库存"), "Stock_");

                // The replace quantity is the one editable column, and each change calls
                // onGridEdit.
                DoubleField col1 = new DoubleField(grid, Lang.as("替换量"), "num_");
                col1.setReadonly(false);
                col1.getEditor().setOnUpdate("onGridEdit(this)");

                // The replace button exists only on the desktop layout.
                footer.addButton(Lang.as("替换"), String.format("javascript:submitForm('%s')", form.getId()));

                // Failure messages written by replace are shown here once and cleared, but only on
                // the desktop layout.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Dispatches the requested function id through the default handler of the parent form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * 执行材料替换，并返回页面
     */
    public IPage replace() throws DataException {
        // The replacePart buffer holds the order context and receives failure messages. The main
        // buffer receives the success message, because success redirects to the search page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSubscribeDetail.replacePart");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSubscribeDetail")) {
            // 获取所有checkbox的值，是一个数组
            String[] items = this.getRequest().getParameterValues("checkBoxName");

            // With nothing checked, the user is sent back to the candidate page with a prompt.
            if (Utils.isEmpty(items)) {
                buff.setValue("msg", Lang.as("请先勾选要替换的材料"));
                return new RedirectPage(this, "TFrmSubscribeDetail.replacePart");
            }

            // The head identifies the original order line and part from values the candidate page
            // left in the buffer.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", buff.getString("ordNo"));
            dataIn.head().setValue("OrdIt_", buff.getString("ordIt"));
            dataIn.head().setValue("PartCode_", buff.getString("partCode"));

            double totalNum = 0;
            // Each value is split as code`quantity: items "M1`2" and "M2" give rows (M1, 2) and
            // (M2, 0), and totalNum 2.
            for (String item : items) {
                String[] parts = item.split("`");
                dataIn.append().setValue("RePartCode_", parts[0]);
                dataIn.setValue("ReplaceNum_", parts.length > 1 ? parts[1] : 0);
                totalNum += dataIn.getDouble("ReplaceNum_");
            }

            // The head carries the sum of all row quantities.
            dataIn.head().setValue("ReplaceNum_", totalNum);
            dataIn.head().setValue("IsDelete_", true);

            ServiceSign svr = StockServices.SvrPartReplace.replacePart.callLocal(this, dataIn);
            // A failure returns to the candidate page with its message. A success returns to the
            // search page, where execute shows "替换成功" once.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmSubscribeDetail.replacePart");

            } else {
                buff2.setValue("msg", Lang.as("替换成功"));
                return new RedirectPage(this, "TFrmSubscribeDetail");
            }
        }
    }

}
