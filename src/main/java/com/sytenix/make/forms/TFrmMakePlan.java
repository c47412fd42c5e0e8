/*
 * Runs the production scheduling screens for customer and production orders. execute lists orders
 * through a search form and offers batch actions: batchMake, updateDept, and the mergeMK/merge
 * pair. modifyMake shows one order's lines; from there the user posts to updateMakeNum,
 * updateMakeStatus, updateMakeDate, updateMakePlan, createDA, createDB, createNA and autoMRP.
 * Pages pass state through per-user MemoryBuffer entries keyed by the class name plus a suffix: an
 * action writes a "msg" entry and redirects, and the landing page shows that message once and
 * clears it. Plugins can add footer buttons, toolbar links and grid columns.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;

import com.sytenix.make.services.SvrTranNA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableAutoMRP;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.other.UIComboBox;
import site.diteng.common.my.forms.ui.parts.UIDialogForm;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.utils.MRPAutoLocker;

//生产排产计划
@Webform(module = "TMake", name = "生产排产计划", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class TFrmMakePlan extends CustomForm {
    /**
     * Supplies the search-icon image URL that is embedded in every department and supplier picker
     * dialog built below.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the order list page. Search values come from defaults, the saved buffer and the
     * request, and are turned into a query for the search_od service. The results render as cards
     * on phones or as a paged grid otherwise. Any pending flash message and the toolbar links are
     * added last. When the service fails, the page returns early with only the error message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产排产计划"));
        // The plugin list is fetched once and used twice. It attaches footer buttons here, before
        // the result view is built, and toolbar links at the end, once the service result is
        // known. The number of footer buttons later decides whether rows get selection checkboxes.
        List<Plugin_TFrmMakePlan_execute> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TFrmMakePlan_execute.class);
        UIFooter footer = jspPage.getFooter();
        pluginsList.forEach(plugin -> plugin.execute_attachFooter(footer));

        // Per-user buffer shared with updateDept, batchMake and the success branch of autoMRP.
        // Those methods write their outcome under "msg", and this page reads and clears it further
        // down.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName())) {
            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // Hidden dialog for entering a management number. Its confirm button runs the page
            // script's submitMK, and form2 carries a hidden manageNo field, which is the parameter
            // batchMake reads.
            jspPage.appendContent(html -> {
                html.println("<div id='updateMK' style='display: none;'>");
                html.println("<div>");
                html.println("<br/>");
                html.println("%s<input id='NewManageNo_' name='NewManageNo_' placeholder='%s' />",
                        Lang.as("管理编号："), Lang.as("请输入管理编号"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='updateMKMsg'></p>");
                html.println("<button onclick='submitMK();'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // Hidden department picker. showDepartmentDialog fills the code into workDept and the
            // name into workDeptName. The hidden actionDept input names this class's updateDept
            // action as the target.
            jspPage.appendContent(html -> {
                html.println("<div id='updateDept' style='display: none;'>");
                html.println("<div>");
                html.println("<br/>");
                html.println("<input type='hidden' id='workDept' name='workDept'/>");
                html.println("<input type='hidden' id='actionDept' name='actionDept' value='%s.updateDept'/>",
                        TFrmMakePlan.class.getSimpleName());
                html.println("%s<input id='workDeptName' name='workDeptName'", Lang.as("部门："));
                html.println("readonly='readonly' placeholder='%s' style=\"width:10rem;\"/>",
                        Lang.as("点击选择获取部门"));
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
            // 前端筛选条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // Defaults apply when neither the request nor the buffer holds a value. Up to 500
            // records are loaded, the dates run from the first day of the current month to today,
            // Process_ and ToDA_ are "-1" (all), and ToMK_ "0" preselects the pending tab. For
            // example, opened mid-month, DateFrom_ is the 1st of that month and DateTo_ is today.
            DataRow dataIn = new DataRow();
            dataIn.setValue("MaxRecord_", 500);
            dataIn.setValue("DateFrom_", new FastDate().toMonthBof());
            dataIn.setValue("DateTo_", new FastDate());
            dataIn.setValue("Process_", "-1");
            dataIn.setValue("ToMK_", "0");
            dataIn.setValue("ToDA_", "-1");
            search.buffer(buff);
            search.dataRow(dataIn);
            search.strict(false);
            // Optional filter blocks are hidden by default on phones and user-selectable
            // elsewhere. A separate template id per device keeps the phone and PC search layouts
            // saved apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // Tab values: "" all, "0" pending, "1" scheduled, "2" not needed. Unlike the other
            // filters, ToMK_ is always sent to the service, so the empty "all" value is passed as
            // an empty string rather than left out.
            search.addBlock(formStyle.getTabsButton("ToMK_")).toMap("",Lang.as("全部排产")).toMap("0",Lang.as("待排产")).toMap("1",Lang.as("已排产")).toMap("2",Lang.as("不需排产"));
            search.addBlock(formStyle.getString(Lang.as("订货单号"), "TBNo_"));
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "DateFrom_", "DateTo_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")
                    .required(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getCodeName(Lang.as("订货客户"),
                    "CusCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("请点击获取客户"))).display(display);
            // "-1" means no filter and is dropped from the query. "3" selects orders not yet fully
            // shipped, alongside waiting (0) and partly shipped (1).
            search.addBlock(formStyle.getString(Lang.as("出货进度"), "Process_")
                    .toMap("-1", Lang.as("所有状态"))
                    .toMap("0", Lang.as("等待出货"))
                    .toMap("1", Lang.as("部分出货"))
                    .toMap("3", Lang.as("未出货完成"))).display(display);
            search.addBlock(formStyle.getString(Lang.as("采购状态"), "ToDA_")
                    .toMap("-1", Lang.as("所有状态"))
                    .toMap("0", Lang.as("待采购"))
                    .toMap("1", Lang.as("已采购"))
                    .toMap("2", Lang.as("不需采购"))).display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("部门名称"),
                    "DeptCode_", "showDepartmentDialog").placeholder(Lang.as("请点击获取部门"))).display(display);
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                search.addBlock(formStyle.getString(Lang.as("查询条件"), "searchText"));
            }
            search.addBlock(formStyle.getNumber(Lang.as("载入笔数"), "MaxRecord_"));
            search.loadConfig(this);
            // True only when the request carried a submit or search parameter. This lets the "no
            // data found" message appear after an explicit query but not on the first, default
            // load.
            boolean button = search.readAll(getRequest(), "submit", "search");
            FastDate dateFrom = search.dataRow().getFastDate("DateFrom_");
            FastDate dateTo = search.dataRow().getFastDate("DateTo_");

            String tbNo = search.dataRow().getString("TBNo_");
            String cusCode = search.dataRow().getString("CusCode_");
            String deptCode = search.dataRow().getString("DeptCode_");
            String manageNo = search.dataRow().getString("ManageNo_");
            // Numeric filters are read as ints, so the default "-1" becomes -1 and fails the ">=
            // 0" tests below.
            int maxRecord = search.dataRow().getInt("MaxRecord_");
            int process = search.dataRow().getInt("Process_");
            String toMK = search.dataRow().getString("ToMK_");
            int toDA = search.dataRow().getInt("ToDA_");
            // 查询数据
            DataRow headIn = new DataRow()
                    .setValue("TBDate_From", dateFrom)
                    .setValue("TBDate_To", dateTo)
                    .setValue("MaxRecord_", maxRecord)
                    .setValue("Status_", 1)
                    .setValue("MakePlan", true)
                    .setValue("searchText",search.dataRow().getString("searchText"));
            // Status_ 1 and MakePlan true are fixed for every query, while the date range, record
            // limit and free-text condition are always passed. Example: ToMK_ "1", Process_ -1 and
            // an empty customer send ToMK_=1 with no Process_ or CusCode_ keys.
            headIn.setValue("ToMK_", toMK);
            // Filters are added only when they hold a real choice. Negative status codes and empty
            // strings are left out, so the service applies no condition for them.
            if (process >= 0)
                headIn.setValue("Process_", process);
            if (toDA >= 0)
                headIn.setValue("ToDA_", toDA);
            if (!"".equals(deptCode))
                headIn.setValue("DeptCode_", deptCode);
            if (!"".equals(manageNo))
                headIn.setValue("ManageNo_", manageNo);

            if (!"".equals(cusCode))
                headIn.setValue("CusCode_", cusCode);

            if (!"".equals(tbNo)) {
                headIn.setValue("TBNo_",tbNo);
            }
            // On failure the page returns with just the message, so neither the result view nor
            // the toolbar is built, and the plugins' attachUrl is not called.
            ServiceSign svr = TradeServices.TAppTranOD.search_od.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Newest order date first; orders on the same date are ordered by descending number.
            dataOut.setSort(new String[]{"TBDate_ DESC", "TBNo_ DESC"});

            // 显示数据
            UIForm form2 = new UIForm(jspPage.getContent());
            // The form posts to batchMake. Its hidden manageNo and workDeptCode are the parameters
            // read by batchMake and updateDept, and the checked "items" inputs carry the TBNo_ of
            // each selected row.
            form2.setId("form2");
            form2.addHidden("manageNo", "");
            form2.addHidden("workDeptCode", "");
            form2.setAction("TFrmMakePlan.batchMake");
            // Phones get one card per order built from blocks; other clients get the DataGrid in
            // the else branch. Both read the same dataOut.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                // A selection checkbox, valued with the order number, appears only when some
                // plugin added a footer button. Otherwise the slot shows the plain row number.
                if(footer.getButtons().size()>0){
                    block4.slot0(chunkStyle.getCheckboxIt("items", () -> dataOut.getString("TBNo_")));
                }else{
                    block4.slot0(chunkStyle.getIt());
                }
                // Order link: rows whose TB_ equals the OD type open the customer order editor,
                // and every other type opens the production order editor.
                block4.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    if (TBType.OD.name().equals(dataOut.getString("TB_")))
                        url.setSite("TFrmTranOD.modify");
                    else
                        url.setSite("TFrmTranMK.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"));
                block11.slot1(chunkStyle.getString(Lang.as("客户简称"), "CusName").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return url.getUrl();
                }));
                List<String> list = new ArrayList<>();
                list.add(Lang.as("等待出货"));
                list.add(Lang.as("部分出货"));
                list.add(Lang.as("未出货完成"));
                block11.slot2(chunkStyle.getNumber(Lang.as("出货进度"), "Process_").toList(list));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                // Labels follow the ToMK_ codes 0 pending, 1 scheduled, 2 not needed, the same
                // codes used by the search tabs.
                List<String> ToMK_list = new ArrayList<>();
                ToMK_list.add(Lang.as("待排产"));
                ToMK_list.add(Lang.as("已排产"));
                ToMK_list.add(Lang.as("不需排产"));
                // Tapping the scheduling status opens modifyMake for that order, which is where
                // its lines are scheduled.
                block21.slot0(chunkStyle.getNumber(Lang.as("排产"), "ToMK_").toList(ToMK_list).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmMakePlan.modifyMake");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                List<String> ToDA_list = new ArrayList<>();
                ToDA_list.add(Lang.as("待采购"));
                ToDA_list.add(Lang.as("已采购"));
                ToDA_list.add(Lang.as("不需采购"));
                block21.slot1(chunkStyle.getNumber(Lang.as("采购"), "ToDA_").toList(ToDA_list).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPurPlan.modifyPur");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                List<String> ToWK_list = new ArrayList<>();
                ToWK_list.add(Lang.as("待派工"));
                ToWK_list.add(Lang.as("已派工"));
                ToWK_list.add(Lang.as("不需派工"));
                // Lines with ToWK_ 0 go to the page listing unassigned work, with redirectPage
                // naming this form so that page can come back here. Any other value opens the work
                // plan detail for the order.
                block21.slot2(chunkStyle.getNumber(Lang.as("派工"), "ToWK_").toList(ToWK_list).url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (dataOut.getInt("ToWK_") == 0) {
                        url.setSite("FrmWorkPlanDetail.searchAllNotWork");
                        url.putParam("TBNo_", dataOut.getString("TBNo_"));
                        url.putParam("redirectPage", TFrmMakePlan.class.getSimpleName());
                    } else {
                        url.setSite("FrmWorkPlanDetail");
                        url.putParam("TBNo_", dataOut.getString("TBNo_"));
                    }
                    return url.getUrl();
                }));
                
                
                VuiBlock3201 block31 = new VuiBlock3201(chunk);
                block31.slot0(chunkStyle.getString(Lang.as("部门名称"),"DeptName"));
                block31.slot1(chunkStyle.getString(Lang.as("管理编号"),"ManageNo_"));
                // Shown only when the corporation's auto-MRP option is on. Codes 0–3 become
                // labels, with 2 in green and 3 in red. Any other code falls through with html
                // still holding the raw number; for example, 5 is shown as "5".
                if (EnableAutoMRP.isOn(this)) {
                    block31.slot2(chunkStyle2.getCustomString(Lang.as("自动MRP"), "AutoMRPStatus_", () -> {
                        int mkFinish = dataOut.getInt("AutoMRPStatus_");
                        String html = mkFinish + "";
                        switch (mkFinish) {
                            case 0 -> html = Lang.as("未执行");
                            case 1 -> html = Lang.as("执行中");
                            case 2 ->
                                    html = String.format("<font style=\"color: #18de51;\">%s</font>", Lang.as("已执行"));
                            case 3 ->
                                    html = String.format("<font style=\"color: red;\">%s</font>", Lang.as("执行失败"));
                        }
                        return html;
                    }));
                    // With auto-MRP on, the third slot of block31 is already taken, so the
                    // customer-specific model, spec and colour fields get their own rows. The
                    // requirement texts share a 1:2 row.
                    if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                        VuiBlock3201 block41 = new VuiBlock3201(chunk);
                        block41.slot0(chunkStyle.getString(Lang.as("型号"), "PartModel_"));
                        block41.slot1(chunkStyle.getString(Lang.as("规格"), "ConfigGG_"));
                        block41.slot2(chunkStyle.getString(Lang.as("皮色"), "ConfigML_"));
                        VuiBlock2201 block5 = new VuiBlock2201(chunk);
                        block5.slot0(chunkStyle.getString(Lang.as("特定要求"), "ConfigTDYQ_"));
                        block5.slot1(chunkStyle.getString(Lang.as("生产要求"), "ConfigSCYQ_"));
                        block5.ratio(1, 2);
                    }
                } else {
                    // Without auto-MRP, the model field fills the free third slot and the rest
                    // move to following rows. When no such customer plugin is active, block31 gets
                    // a zero share for its unused third slot.
                    if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                        block31.slot2(chunkStyle.getString(Lang.as("型号"), "PartModel_"));
                        VuiBlock3201 block41 = new VuiBlock3201(chunk);
                        block41.slot0(chunkStyle.getString(Lang.as("规格"), "ConfigGG_"));
                        block41.slot1(chunkStyle.getString(Lang.as("皮色"), "ConfigML_"));
                        block41.slot2(chunkStyle.getString(Lang.as("特定要求"), "ConfigTDYQ_"));
                        VuiBlock1101 block5 = new VuiBlock1101(chunk);
                        block5.slot0(chunkStyle.getRowString(Lang.as("生产要求"), "ConfigSCYQ_"));
                    } else
                    block31.ratio(1, 2, 0);
                }
            } else {
                // The grid shows 200 rows per page, although up to MaxRecord_ rows are loaded.
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                grid.getPages().setPageSize(200);

                AbstractField fdSelect = null;
                if(footer.getButtons().size()>0) {
                    // Same rule as the phone cards: the checkbox column exists only when footer
                    // buttons exist, and each box posts the row's TBNo_ as "items".
                    fdSelect = new StringField(grid, Lang.as("选择"), "select", 2).setAlign("center").setShortName("");
                    fdSelect.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", record.getString("TBNo_"));
                    });
                }
                new ItField(grid);
                // Uses the same OD-or-production rule as the phone cards to pick the editor page
                // for the order number link.
                AbstractField col1 = new TBNoField(grid, Lang.as("订货单号"), "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    if (TBType.OD.name().equals(record.getString("TB_")))
                        url.setSite("TFrmTranOD.modify");
                    else
                        url.setSite("TFrmTranMK.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("订单日期"), "TBDate_").setShortName("");
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
                new StringField(grid, Lang.as("部门名称"), "DeptName", 4);
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                new DateField(grid, Lang.as("订单交期"), "OutDate_").setAlign("center");
                RadioField col4 = new RadioField(grid, Lang.as("出货进度"), "Process_", 6);
                col4.add(Lang.as("等待出货"),
                        Lang.as("部分出货"),
                        Lang.as("未出货完成")
                ).setAlign("center");
                StringField col10 = null;
                // Same status rendering as the phone card. The default branch prints any code
                // outside 0–3 as its number.
                if (EnableAutoMRP.isOn(this)) {
                    col10 = new StringField(grid, Lang.as("自动MRP"), "AutoMRPStatus_", 6);
                    col10.setAlign("center");
                    col10.createText((record, html) -> {
                        int mkFinish = record.getInt("AutoMRPStatus_");
                        switch (mkFinish) {
                            case 0 -> html.print(Lang.as("未执行"));
                            case 1 -> html.print(Lang.as("执行中"));
                            case 2 ->
                                    html.print("<font style=\"color: #18de51;\">%s</font>", Lang.as("已执行"));
                            case 3 ->
                                    html.print("<font style=\"color: red;\">%s</font>", Lang.as("执行失败"));
                            default -> html.print(mkFinish + "");
                        }
                    });
                }
                // Scheduling column; clicking it opens modifyMake for the row's order. The radio
                // labels map codes 0, 1, 2 in the order given.
                RadioField col5 = new RadioField(grid, Lang.as("排产"), "ToMK_", 4);
                col5.add(Lang.as("待排产"), Lang.as("已排产"), Lang.as("不需排产")).setAlign("center");
                col5.createUrl((record, url) -> {
                    url.setSite("TFrmMakePlan.modifyMake");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                RadioField col6 = new RadioField(grid, Lang.as("采购"), "ToDA_", 4);
                col6.add(Lang.as("待采购"), Lang.as("已采购"), Lang.as("不需采购")).setAlign("center");
                col6.createUrl((record, url) -> {
                    url.setSite("TFrmPurPlan.modifyPur");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                RadioField col7 = new RadioField(grid, Lang.as("派工"), "ToWK_", 4);
                col7.add(Lang.as("待派工"), Lang.as("已派工"), Lang.as("不需派工")).setAlign("center");
                col7.createUrl((record, url) -> {
                    if (record.getInt("ToWK_") == 0) {
                        url.setSite("FrmWorkPlanDetail.searchAllNotWork");
                        url.putParam("TBNo_", record.getString("TBNo_"));
                        url.putParam("redirectPage", TFrmMakePlan.class.getSimpleName());
                    } else {
                        url.setSite("FrmWorkPlanDetail");
                        url.putParam("TBNo_", record.getString("TBNo_"));
                    }

                });
                // The remark column, plus the customer-specific columns when that plugin is
                // active, go into "items". These are the columns GridColumnsManager may show or
                // hide from the user's saved layout.
                AbstractField col20 = new StringField(grid, Lang.as("备注"), "Remark_", 5);
                List<AbstractField> items = new ArrayList<>();
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    items.add(new StringField(grid, Lang.as("型号"), "PartModel_", 4));
                    items.add(new StringField(grid, Lang.as("规格"), "ConfigGG_", 4));
                    items.add(new StringField(grid, Lang.as("皮色"), "ConfigML_", 4));
                    items.add(new StringField(grid, Lang.as("特定要求"), "ConfigTDYQ_", 8));
                    items.add(new StringField(grid, Lang.as("生产要求"), "ConfigSCYQ_", 8));
                }
                // Adds a second output line under each record. A blank first cell is followed by
                // the "Products" text, which spans the rest of the row.
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, Lang.as("成品"), "Products");
                // The span is the master line's column count minus one, taken after every master
                // column has been added. With 14 master columns, for example, the products cell
                // spans 13.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                items.add(col20);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Applies the saved column layout stored under this class's name. That is the same
                // key that setExecuteCustomGrid edits through its owner page. The last argument is
                // true only when the result has rows.
                gcm.loadFromMongo(TFrmMakePlan.class.getSimpleName(), items, grid.dataSet().size() > 0);
                // Before each record is written, the products line is hidden when that record's
                // Products value is empty, so orders without products take a single line.
                grid.setBeforeOutput(outputLine -> outputLine.setVisible(!"".equals(line.dataSet().getString("Products"))));
                
            }
            // Shown only when an explicit query returned nothing; an empty first load stays
            // silent.
            if ((dataOut.eof() && button))
                jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));

            // One-shot message from an earlier action. It is cleared after display, so refreshing
            // the page does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 快码
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Quick links for the toolbar. The "table customisation" entry opens
            // setExecuteCustomGrid for this grid's column layout.
            PageHelp.get(toolbar, TFrmMakePlan.class.getSimpleName());
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmTranOD").setName(Lang.as("销售订单"));
            section.addUrl().setSite("TFrmTranMK").setName(Lang.as("生产订单"));
            section.addUrl().setSite("TFrmMakePlan.setExecuteCustomGrid").setName(Lang.as("表格自定义"));
            // Plugins receive the successful search result so they can build links from it.
            pluginsList.forEach(item -> {
                item.execute_attachUrl(section, svr);
            });
        }
        return jspPage;
    }

    /**
     * Changes the department of the checked orders and always redirects back to the list, with the
     * outcome stored as the list buffer's flash message. Each "items" value is an order number;
     * the new department code is sent unchanged in the dataset head.
     */
    public IPage updateDept() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName())) {

            String[] items = getRequest().getParameterValues("items");
            String newDeptCode = getRequest().getParameter("workDeptCode");


            // check
            if (items == null || items.length == 0) {
                // With nothing checked, no service call is made; only the prompt is stored before
                // the redirect.
                buff.setValue("msg", Lang.as("请选择要更改部门的记录！"));
                return new RedirectPage(this, TFrmMakePlan.class.getSimpleName());
            }

            // One row per checked order, with duplicates kept as submitted. The department code
            // travels once in the head.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("DeptCode_", newDeptCode);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("TBNo_", item);
            }

            ServiceSign svr = TradeServices.TAppTranOD.updateDept.callLocal(
                    this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("操作成功！"));
            }
        }
        return new RedirectPage(this, TFrmMakePlan.class.getSimpleName());
    }

    //生产合单
    public IPage mergeMK(){
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmMakePlan.class.getSimpleName(), Lang.as("生产排产计划"));
        header.setPageTitle(Lang.as("合并生产订单"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询生产明细并勾选合并到一张生产订单中"));

        UIFooter footer = jspPage.getFooter();
        // The check-all box toggles the "items" checkboxes, and the merge button runs the page
        // script's mergeMK function.
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("合并"),"javascript:mergeMK();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmMakePlan.class.getSimpleName() + ".mergeMK")) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
            });

            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");

            // Hidden dialog that collects a department (the code goes into newDeptCode) and a new
            // management number for the merged order.
            jspPage.appendContent(html -> {
                html.println("<div id='updateMK' style='display: none;'>");
                html.println("<div>");
                html.println("<br/>");
                html.println("<input type='hidden' id='newDeptCode' name='newDeptCode'/>");
                html.println("%s<input id='newDeptName' name='newDeptName'", Lang.as("部门名称："));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("请点击选择部门"));
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('newDeptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style=\"margin-left:-1.3em;\">");
                html.println("%s<input id='NewManageNo_' name='NewManageNo_' placeholder='%s' />",
                        Lang.as("管理编号："), Lang.as("请输入管理编号"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='updateMKMsg'></p>");
                html.println("<button onclick='submitMK();'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            VuiForm search = new VuiForm(jspPage.getContent());

            // Defaults: both dates are today, and the product category starts at the semi-finished
            // class label.
            DataRow dataIn = new DataRow();
            dataIn.setValue("DateFrom_", new FastDate());
            dataIn.setValue("DateTo_", new FastDate());
            dataIn.setValue("partClass", Lang.as("半成品类"));
            search.action(TFrmMakePlan.class.getSimpleName()+".mergeMK");
            search.buffer(buff);
            search.dataRow(dataIn);
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_mergeMK_search");


            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("订货单号"), "TBNo_")));
            search.addBlock(formStyle.getDateRange(Lang.as("单号起始"), "DateFrom_", "DateTo_")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.addBlock(formStyle.getCodeName(Lang.as("订货客户"), "CusCode_",
                     DialogConfig.showCusDialog()).placeholder(Lang.as("请点击获取客户")));
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass").dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类")).readonly(true));

            search.loadConfig(this);

            search.readAll(getRequest(), "submit");

            // The category path is stored as levels joined by "->". For example, "A->B" gives
            // Class1_ "A" and Class2_ "B". An empty value splits into one empty element, so
            // Class1_ is then sent as "".
            String[] partClass = search.dataRow().getString("partClass").split("->");
            String submit=getRequest().getParameter("submit");
            String pageNo=getRequest().getParameter("pageno");
            // The query runs only on an explicit submit or when paging; a bare visit shows just
            // the search form.
            if (!Utils.isEmpty(submit)||!Utils.isEmpty(pageNo)) {
                DataRow headIn = new DataRow();
                // All search fields are copied, including the raw partClass text, and the split
                // category levels are then added as separate keys.
                headIn.copyValues(search.dataRow());
                if (partClass.length > 0)
                    headIn.setValue("Class1_", partClass[0]);
                if (partClass.length > 1)
                    headIn.setValue("Class2_", partClass[1]);
                if (partClass.length > 2)
                    headIn.setValue("Class3_", partClass[2]);

                // 查询可合并的生产明细
                ServiceSign svr = ManufactureServices.TAppMakePlan.searchMergeMKDetails.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setId("form2");
                form1.addHidden("manageNo", "");
                form1.addHidden("deptCode", "");
                form1.setAction("TFrmMakePlan.merge");

                DataGrid grid = jspPage.createGrid(form1, dataOut);
                // A large page size keeps almost every mergeable line on one page, so the
                // check-all box covers them.
                grid.getPages().setPageSize(3500);

                // Each checkbox value is "orderNo`line", joined by a backtick. merge splits on
                // that character to recover the order numbers.
                AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    String ordNo = record.getString("TBNo_");
                    String it1 = record.getString("It_");
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>", ordNo, it1);
                });
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("订单单号"), "TBNo_", "It_");

                StringField col2 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "MakeNum_", 4);
                StringField col6 = new StringField(grid, Lang.as("采购订单"), "DANos_", 0);

                // On phones the columns are regrouped into stacked lines: selection with
                // description, then number pairs, then the purchase order numbers.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[]{select, it, col3});
                    grid.addLine().addItem(new AbstractField[]{col1, col2}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
                }
            }
            //给出提示信息
            String msg = jspPage.getValue(buff, "msg");
            // Shows and clears the message left by merge in the shared ".mergeMK" buffer.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Merges the checked lines' orders into a new production order. Every outcome, success or not,
     * redirects to mergeMK with a message in that page's buffer.
     */
    public IPage merge(){
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmMakePlan.class.getSimpleName()+".mergeMK")) {
        String[] items = getRequest().getParameterValues("items");

        // check
        if (items == null || items.length == 0) {
            // Checks run in order: at least one line, then a management number, then a customer,
            // then at least two distinct orders. The first failing check stores its prompt and
            // redirects.
            buff.setValue("msg", Lang.as("请先勾选需要批次排产的订单"));
            return new RedirectPage(this, TFrmMakePlan.class.getSimpleName()+".mergeMK");
        }
            String manageNo = getRequest().getParameter("manageNo");

            // check
            if (Utils.isEmpty(manageNo)) {
                buff.setValue("msg", Lang.as("请填写管理编号"));
                return new RedirectPage(this, TFrmMakePlan.class.getSimpleName()+".mergeMK");
            }

            // The customer is taken from the ".mergeMK" buffer, which also holds mergeMK's search
            // form values. The merge therefore uses the customer of the last search, not a request
            // parameter.
            String cusCode = buff.getString("CusCode_");
            if(Utils.isEmpty(cusCode)){
                buff.setValue("msg", Lang.as("客户代码为空，请重新查询"));
                return new RedirectPage(this, TFrmMakePlan.class.getSimpleName()+".mergeMK");
            }
            // Only order numbers are kept, with duplicates collapsed. For example, "OD1`1",
            // "OD1`2", "OD2`1" give {OD1, OD2} and pass the check. "OD1`1", "OD1`2" give {OD1} and
            // are rejected, because a merge needs at least two orders.
            Set<String> set = new HashSet<>();
            for(String it:items){
                String[] tbNoIt=it.split("`");
                set.add(tbNoIt[0]);
            }
            if(set.size()<=1) {
                buff.setValue("msg", Lang.as("请勾选两张单以上的明细进行合并！"));
                return new RedirectPage(this, TFrmMakePlan.class.getSimpleName()+".mergeMK");
            }

            String deptCode = getRequest().getParameter("deptCode");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ManageNo_", manageNo);
            dataIn.head().setValue("CusCode_", cusCode);
            dataIn.head().setValue("DeptCode_", deptCode);
            for (String tbNo : set) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
            }

            ServiceSign svr = ManufactureServices.TAppMakePlan.mergeMK.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // The service returns the new production order numbers as one comma-separated
                // TBNo_. Each becomes a link to the production order editor in the message.
                StringBuffer msg = new StringBuffer(Lang.as("已合并到新的生产订单：")) ;
                String[] mkNos = (svr.dataOut().head().getString("TBNo_")).split(",");
                for(String mkNo:mkNos){
                    msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a>，", mkNo, mkNo));
                }

                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, TFrmMakePlan.class.getSimpleName()+".mergeMK");
        }
    }


    // 批次排产
    public IPage batchMake() {

        // Schedules every checked order at once with the management number from form2, which may
        // be absent. Purchase orders returned by the service are listed as links in the list
        // page's flash message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName())) {
            String manageNo = getRequest().getParameter("manageNo");

            String[] items = getRequest().getParameterValues("items");

            // check
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要批次排产的订单"));
                return new RedirectPage(this, TFrmMakePlan.class.getSimpleName());
            }

            // Each checked value is an order number, one row apiece. The management number goes in
            // the head.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ManageNo_", manageNo);
            for (String tbNo : items) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
            }
            ServiceSign svr = ManufactureServices.TAppMakePlan.batchMake.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuilder msg = new StringBuilder();
                msg.append(Lang.as("批次排产完成！"));
                DataSet dataOut = svr.dataOut();
                // The "and generated purchase orders" phrase is added only when the service
                // returned at least one row.
                if (!dataOut.eof()) {
                    msg.append(Lang.as("并生成采购单："));
                }
                for (DataRow rs : dataOut) {
                    String daNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", daNo, daNo));
                }

                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, TFrmMakePlan.class.getSimpleName());
        }
    }

    /**
     * 生产排产-表格自定义
     */
    public IPage setExecuteCustomGrid() {
        // Column-layout editor for the list grid. Its owner page key matches the key that execute
        // passes to loadFromMongo, so saved changes apply there.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath(TFrmMakePlan.class.getSimpleName(), Lang.as("生产排产计划"));
        page.setOwnerPage(TFrmMakePlan.class.getSimpleName());
        page.setAction(TFrmMakePlan.class.getSimpleName() + ".setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 修改
    public IPage modifyMake() {
        // Detail page for one order's lines. The user filters lines by suggested and ordered
        // quantity, edits make quantities, and starts follow-up documents. The order number comes
        // from the request or from the ".modifyMake" buffer, which updateMakeNum and
        // updateMakeDate later read.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmMakePlan.class.getSimpleName(), Lang.as("生产排产计划"));
        header.setPageTitle(Lang.as("修改"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        // The save button exists only off phones. For the two listed corporation codes it opens
        // the saveData department dialog first; for all others it posts the grid straight to
        // updateMakeNum. Phone users save lines one at a time through updateMakePlan.
        if (!getClient().isPhone()) {
            if ("164003".equals(getCorpNo()) || "184022".equals(getCorpNo())) {
                footer.addButton(Lang.as("保存"), "javascript:saveData()");
            } else {
                footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmMakePlan.updateMakeNum')");
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {

            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                html.println("removeSearchAsync();");

                html.print("trCheck();");
                html.print("trPosition();");

                // After rendering, every data row whose ToMK_ cell shows the translated
                // "scheduled" label gets a read-only make-quantity input. The label is compared as
                // text, so both sides must use the same translation.
                html.println("$('.dbgrid tr:gt(0)').each(function(){");
                html.println("    var row = new GridRow(this);");
                html.println("    if('%s' == row.get('ToMK_'))", Lang.as("已排产"));
                html.println("        row.getCell('MakeNum_').find('input').attr('readonly', true);");
                html.println("});");

                // When the URL carries tbNo, every line is preselected.
                html.println("if(getUrlParam('tbNo')) {");
                html.println("$('#selectAll').prop('checked', true);");
                html.println("selectItems('items');");
                html.println("}");
            });

            // Read before the search form so that the hidden field, the toolbar links and the
            // createNA call all use the same order number.
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 修改生产订单交期
            UIDialogForm dialogForm1 = new UIDialogForm(jspPage.getContent());
            // Dialog whose date is posted as makeDate to updateMakeDate. That action takes the
            // order number from the buffer, not from this form.
            dialogForm1.setAction("TFrmMakePlan.updateMakeDate");
            dialogForm1.setId("udpateMakeDate");
            new DateField(dialogForm1, Lang.as("生产交期"), "makeDate");

            // 保存对话框
            jspPage.appendContent(html -> {
                // Department chooser for the corporations whose save goes through saveData. The
                // chosen code is written into the "deptCode" field, which updateMakeNum reads as a
                // parameter.
                html.println("<div id='saveData' style='display: none;'>");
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
                html.println("<button onclick='submitData()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // Supplier chooser for outsourcing. submitCreateDB posts to createDB, which reads the
            // supplier code from the "opera" parameter.
            jspPage.appendContent(html -> {
                html.println("<div id='createDB' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");

                html.println("<input type='hidden' id='newSupCode' name='newSupCode'/>");
                html.println("%s<input id='newSupName' name='newSupName'", Lang.as("供应商名称："));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("请点击选择供应商"));
                html.println("<span>");
                html.println("<a href=\"javascript:showSupDialog('newSupCode,newSupName','1')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitCreateDB(\"TFrmMakePlan.createDB\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            List<Plugin_TFrmMakePlan_modifyMake> pluginList = PluginFactory.getPlugins(this, Plugin_TFrmMakePlan_modifyMake.class);

            // 前端筛选条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // Quantity filter codes: "-1" all, "1" greater than zero, "0" equal to zero.
            DataRow dataIn = new DataRow();
            dataIn.setValue("reqNum", "-1").setValue("makeNum", "-1");
            search.action("TFrmMakePlan.modifyMake");
            search.buffer(buff);
            search.dataRow(dataIn);
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_modifyMake_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("生产单号"), "tbNo").required(true)));
            // Read-only header fields are shown only for the listed corporation codes. They are
            // filled from the query result below, not from the user.
            if("214007".equals(getCorpNo()))
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_").readonly(true));
            search.addBlock(formStyle.getString(Lang.as("生产交期"), "MakeDate_").readonly(true));
            search.addBlock(formStyle.getString(Lang.as("建议生产"), "reqNum")
                    .toMap("-1", Lang.as("所有"))
                    .toMap("1", Lang.as("大于0"))
                    .toMap("0", Lang.as("等于0")));
            search.addBlock(formStyle.getString(Lang.as("制令数量"), "makeNum")
                    .toMap("-1", Lang.as("所有"))
                    .toMap("1", Lang.as("大于0"))
                    .toMap("0", Lang.as("等于0")));
            if ("164003".equals(getCorpNo()))
                search.addBlock(formStyle.getString(Lang.as("生产部门"), "DeptName_").readonly(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The search form is already built, so with no order number the page shows it together
            // with the message.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入此页面"));
                return jspPage;
            }

            // 查询生产计划数据
            ServiceSign svr = TradeServices.TAppTranOD.search_ODPlan.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // tb starts as the OD type. It decides whether the OD-only actions (MRP, purchase,
            // outsourcing, batch purchase request, status combo) are offered.
            String tb = TBType.OD.name();
            DataSet dataOut = svr.dataOut();
            // Header-like values are taken from the current row only when a row exists, which
            // prevents reads on an empty result.
            boolean isPresent = dataOut.currentRow().isPresent();
            if (isPresent && dataOut.current().hasValue("MakeDate_"))
                search.dataRow().setValue("MakeDate_", dataOut.getFastDate("MakeDate_").getDate());
            if (isPresent && dataOut.current().hasValue("PurDate_"))
                search.dataRow().setValue("PurDate_", dataOut.getFastDate("PurDate_").getDate());
            if ("164003".equals(getCorpNo())) {
                if (isPresent && dataOut.current().hasValue("DeptName_")) {
                    search.dataRow().setValue("DeptName_", dataOut.getString("DeptName_"));
                }
            }
            if (isPresent && dataOut.current().hasValue("ManageNo_") &&  "214007".equals(getCorpNo())) {
                search.dataRow().setValue("ManageNo_", dataOut.getString("ManageNo_"));
            }

            // Filtering happens after the service returns, by deleting rows. With "0", rows with
            // nonzero ReqNum_ go; any other value except "-1" removes rows where ReqNum_ is 0.
            // Example: reqNum "1" keeps a line with ReqNum_ 5 and drops one with 0.
            String reqType = search.dataRow().getString("reqNum");
            String makeType = search.dataRow().getString("makeNum");
            dataOut.first();
            if (!"-1".equals(reqType)) {
                if ("0".equals(reqType)) {
                    while (dataOut.fetch()) {
                        if (dataOut.getDouble("ReqNum_") != 0)
                            dataOut.delete();
                    }
                } else {
                    while (dataOut.fetch()) {
                        if (dataOut.getDouble("ReqNum_") == 0)
                            dataOut.delete();
                    }
                }
            }
            // The cursor is rewound before the second filter, and make quantities are filtered by
            // the same rules.
            dataOut.first();
            if (!"-1".equals(makeType)) {
                if ("0".equals(makeType)) {
                    while (dataOut.fetch()) {
                        if (dataOut.getDouble("MakeNum_") != 0)
                            dataOut.delete();
                    }
                } else {
                    while (dataOut.fetch()) {
                        if (dataOut.getDouble("MakeNum_") == 0)
                            dataOut.delete();
                    }
                }
            }
            // The order type is taken from the row under the cursor, if any; otherwise the OD
            // default stays.
            if (!dataOut.eof())
                tb = dataOut.getString("TB_");

            // Posts checked line numbers to updateMakeStatus, together with the order number and a
            // department code the dialogs may fill.
            UIForm aForm = new UIForm(jspPage.getContent());
            aForm.setId("form2");
            aForm.setAction("TFrmMakePlan.updateMakeStatus");
            aForm.addHidden("tbNo", jspPage.getValue(buff, "tbNo"));
            aForm.addHidden("deptCode", "");

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(aForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // The phone card's operation link opens updateMakePlan for that single line. That
                // page is the phone's way to edit quantities.
                VuiBlock310101 block4 = new VuiBlock310101(chunk);
                block4.slot0(chunkStyle.getCheckboxIt("items", () -> dataOut.getString("It_")));
                block4.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                block4.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmMakePlan.updateMakePlan");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    url.putParam("it", dataOut.getString("It_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                block11.slot1(chunkStyle.getNumber(Lang.as("当前库存"), "Stock_"));
                block11.slot2(chunkStyle.getNumber(Lang.as("建议生产"), "ReqNum_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfoMRP");
                    url.putParam("code", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getNumber(Lang.as("订单数量"), "Num_"));
                block21.slot1(chunkStyle.getNumber(Lang.as("制令数量"), "MakeNum_"));
                List<String> toMK_list = new ArrayList<>();
                toMK_list.add(Lang.as("未排产"));
                toMK_list.add(Lang.as("已排产"));
                toMK_list.add(Lang.as("不需排产"));
                block21.slot2(chunkStyle.getNumber(Lang.as("排产状态"), "ToMK_").toList(toMK_list));

                VuiBlock3201 block31 = new VuiBlock3201(chunk);
                List<String> mkFinish_list = new ArrayList<>();
                mkFinish_list.add(Lang.as("未完成"));
                mkFinish_list.add(Lang.as("已完成"));
                mkFinish_list.add(Lang.as("已结案"));
                block31.slot0(chunkStyle.getNumber(Lang.as("结案状态"), "MKFinish_").toList(mkFinish_list));
                block31.slot1(chunkStyle.getNumber(Lang.as("已出数量"), "OutNum_"));
                if("184022".equals(getCorpNo())) {
                    block31.slot2(chunkStyle2.getPartClassField());
                } else
                block31.ratio(1, 2, 0);
            } else {
                DataGrid grid = new DataGrid(aForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A very large page size keeps all of the order's lines on one page, so the row
                // script and the check-all box reach every line.
                grid.getPages().setPageSize(10000);

                // Each checkbox posts the line number It_ as "items". The order number travels
                // separately in the hidden tbNo field.
                AbstractField fdSelect = new StringField(grid, Lang.as("选择"), "select", 2).setAlign("center").setShortName("").setReadonly(true);
                fdSelect.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", record.getString("It_"));
                });

                new ItField(grid);
                new StringField(grid, Lang.as("订单序号"), "It_");
                new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");

                AbstractField col12 = null;
                // Category column for one corporation code only. Non-empty levels are joined with
                // "-"; for example, Class1_ "A", Class2_ "", Class3_ "C" print "A-C".
                if ("184022".equals(getCorpNo())) {
                    col12 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                    col12.createText((record, html) -> {
                        String partClass1 = record.getString("Class1_");
                        if (!"".equals(record.getString("Class2_"))) {
                            partClass1 = partClass1 + "-" + record.getString("Class2_");
                        }
                        if (!"".equals(record.getString("Class3_"))) {
                            partClass1 = partClass1 + "-" + record.getString("Class3_");
                        }
                        html.print(partClass1);
                    });
                }

                // Image column when the corporation enables part images; rows without an image URL
                // print nothing.
                if (CorpConfig.showPartImage(this)) {
                    AbstractField col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                    col17.createText((record, html) -> {
                        String url = record.getString("ImgUrl_");
                        if (!"".equals(url)) {
                            UIImage image = new UIImage();
                            image.setSrc(url).setWidth("100").setHeight("100");
                            image.output(html);
                        } else
                            html.print("");
                    });
                }
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                new StringField(grid, Lang.as("单位"), "Unit_", 2).setShortName("");
                new DoubleField(grid, Lang.as("当前库存"), "Stock_", 3);
                new DoubleField(grid, Lang.as("订单数量"), "Num_", 3);
                new DoubleField(grid, Lang.as("已出数量"), "OutNum_", 3);
                // Plugin columns are inserted between the shipped quantity and the suggested
                // quantity.
                pluginList.forEach(plugin -> plugin.modifyMake_addGridColumn(grid));

                AbstractField col6 = new DoubleField(grid, Lang.as("建议生产"), "ReqNum_", 3);
                col6.createUrl((record, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", record.getString("PartCode_"));
                });
                AbstractField col7 = new DoubleField(grid, Lang.as("制令数量"), "MakeNum_", 5);
                // The make quantity is the only editable grid cell. The row script then locks it
                // again on lines already scheduled.
                col7.setReadonly(false);

                RadioField col9 = new RadioField(grid, Lang.as("排产状态"), "ToMK_", 3);
                col9.add(Lang.as("未排产"), Lang.as("已排产"), Lang.as("不需排产"));

                BooleanField col15 = new BooleanField(grid, Lang.as("转采购"), "to_da_", 3);

                RadioField col10 = new RadioField(grid, Lang.as("结案状态"), "MKFinish_", 3);
                col10.add(Lang.as("未完成"),
                        Lang.as("已完成"),
                        Lang.as("已结案"));

                RadioField col14 = new RadioField(grid, Lang.as("商品来源"), "PartSource_", 4);
                col14.add(PartinfoEntity.PartSourceEnum.values());
                AbstractField opera = new OperaField(grid).setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmMakePlan.updateMakePlan");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                });
                StringField col13 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
                col13.setReadonly(true);
                // Remark, source and to-purchase are the optional columns. The layout key ends in
                // ".modifyMake" to match setCustomGrid's owner page.
                List<AbstractField> items = List.of(col13, col14, col15);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(TFrmMakePlan.class.getSimpleName() + ".modifyMake", items,true);
            }

            // 帮助信息
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp sheetHelp = new UISheetHelp(toolbar);
            sheetHelp.addLine(Lang.as("在此对销售订单进行库存审查，并确认其是否要进行排入生产，以及排产的数量是多少"));
            sheetHelp.addLine(Lang.as("点击“转采购单”链接，会把订单中外购产品按建议生产数量生成采购订单"));

            String naMsg = "";
            // NATimes above -1 means at least one batch purchase request was made, and the shown
            // count is NATimes plus one. Example: NATimes 0 warns that one request has been made.
            if(dataOut.head().getInt("NATimes") > -1){
                naMsg = String.format(Lang.as("此订单已进行 %s 次批次申购，若不按建议申购量进行作业，请注意防止重复采购！"), dataOut.head().getInt("NATimes") + 1);
                sheetHelp.addLine("<span style=\"color:red\">%s</span>", naMsg);
            }

            // 作业
            UISheetUrl section = new UISheetUrl(toolbar);
            // The purchase plan opens in a new tab for the same order.
            section.addUrl().setName(Lang.as("采购计划")).setSite("TFrmPurPlan.modifyPur?tbNo=" + tbNo).setTarget("_blank");
            section.addUrl().setName(Lang.as("建议生产->制令数量"))
                    .setSite("javascript:copyReqNumToMakeNum()")
                    .setTitle(Lang.as("将建议生产栏位的值赋到制令数量栏位的值"));
            section.addUrl().setName(Lang.as("设置交期")).setSite("javascript:udpateMakeDate()");
            // Automatic MRP is offered only when the corporation option is on and the order is of
            // OD type.
            if (EnableAutoMRP.isOn(this) && TBType.OD.name().equals(tb)) {
                section.addUrl().setName(Lang.as("执行MRP自动计算")).setSite("TFrmMakePlan.autoMRP").putParam("tbNo", tbNo);
            }
            if (TBType.OD.name().equals(tb)) {
                pluginList.forEach(plugin -> plugin.modifyMake_addSheetUrl(section, tbNo));
            }
            if (!getClient().isPhone()) {
                section.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmMakePlan.setCustomGrid");
            }
            if (TBType.OD.name().equals(tb)) {
                section.addUrl().setName(Lang.as("转采购单")).setSite("TFrmMakePlan.createDA").putParam("tbNo", tbNo)
                        .setTitle(Lang.as("将订单中的外购产品按建议生产转采购订单"));
                if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    section.addUrl().setName(Lang.as("转委外单")).setSite("javascript:createDB()");
                }
                if(dataOut.head().getInt("NATimes") > -1){
                    // The warning for the next request counts NATimes plus two. Example: NATimes 0
                    // says this would be the 2nd request. When no request has been made, naMsg
                    // stays empty.
                    naMsg = String.format(Lang.as("此次申购已是第 %s 次进行，若您不按建议申购量进行，请一定注意要防止重复作业！"), dataOut.head().getInt("NATimes") + 2);
                }
                // The order number passes through jsText before it is placed inside the javascript
                // call's quoted argument.
                section.addUrl().setName(Lang.as("转批次申购单")).setSite("javascript:createNA('TFrmMakePlan.createNA','%s','%s')", jsText(tbNo),naMsg);
            }

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setSite("TFrmMakePlan.exportExcel");
            url1.setName(Lang.as("导出Excel"));
            // The export link carries the id and export key of the search_ODPlan call that filled
            // this page.
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            if (TBType.OD.name().equals(tb)) {
                // 设置关键资料
                UIComboBox comboBox = new UIComboBox(footer);
                // Bulk status chooser for OD orders. Options carry codes 1 (produce the order
                // quantity), 2 (no production) and 0 (pending); the empty value is only the
                // prompt.
                comboBox.add("", Lang.as("标识为:"));
                comboBox.add("1", "&nbsp;&nbsp;" + Lang.as("按订单量生产"));
                comboBox.add("2", "&nbsp;&nbsp;" + Lang.as("不需要生产"));
                comboBox.add("0", "&nbsp;&nbsp;" + Lang.as("待排产"));
                comboBox.setId("comboBox1");
                comboBox.setChangeScript(true);
            }
            //给出提示信息
            String msg = jspPage.getValue(buff, "msg");
            // Shows and clears the message left by actions that redirect back to this page.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Turns the order's bought-in and customer-supplied items into purchase orders. Each created
     * number becomes a link in the ".modifyMake" flash message, and the method always redirects
     * there.
     */
    public IPage createDA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
            String tbNo = getRequest().getParameter("tbNo");

            ServiceSign svr = ManufactureServices.TAppMakePlan.createDA.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (!svr.isOk()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuffer msg = new StringBuffer(Lang.as("外购产品、客供件已生成采购订单，单号："));
                DataSet dataOut = svr.dataOut();
                for (DataRow rs : dataOut) {
                    String daNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", daNo, daNo));
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, TFrmMakePlan.class.getSimpleName() + ".modifyMake");
        }
    }


    /**
     * Splits the checked lines into outsourcing. It checks the selection, the supplier (read from
     * "opera") and the order number, in that order, then calls splitMKDetail with isDB set. Every
     * outcome redirects to modifyMake with a message.
     */
    public IPage createDB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
            String[] items = getRequest().getParameterValues("items");
            String supCode = getRequest().getParameter("opera");
            String tbNo = getRequest().getParameter("tbNo");

            // check
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要转委外的记录！"));
                return new RedirectPage(this, TFrmMakePlan.class.getSimpleName() + ".modifyMake");
            }
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商不能为空！"));
                return new RedirectPage(this, TFrmMakePlan.class.getSimpleName() + ".modifyMake");
            }
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("单号不能为空！"));
                return new RedirectPage(this, TFrmMakePlan.class.getSimpleName() + ".modifyMake");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("SupCode_", supCode);
            dataIn.head().setValue("isDB", true);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("It_", item);
            }

            ServiceSign svr = TradeServices.TAppTranOD.splitMKDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                // The failure text is taken from the returned dataset's message, not from the
                // service sign.
                buff.setValue("msg", svr.dataOut().message());
            } else {
                StringBuffer msg = new StringBuffer();
                String mkNo = svr.dataOut().head().getString("TBNo_");
                // A non-empty head TBNo_ is the order split off. Its prefix picks the editor, so
                // "OD…" links to the OD page and anything else to the MK page. The outsourcing
                // numbers then come from each row's DBNo_.
                if (!Utils.isEmpty(mkNo)) {
                    msg.append(Lang.as("订单已拆单并生成委外采购订单，单号："));
                    String tb = mkNo.startsWith(TBType.OD.name()) ? TBType.OD.name() : TBType.MK.name();
                    msg.append(String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", tb, mkNo, mkNo));
                } else {
                    msg.append(Lang.as("订单已生成委外采购订单，单号："));
                }
                DataSet dataOut = svr.dataOut();
                for (DataRow rs : dataOut) {
                    String dbNo = rs.getString("DBNo_");
                    msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", dbNo, dbNo));
                }
                buff.setValue("msg", msg.toString());
            }

            return new RedirectPage(this, TFrmMakePlan.class.getSimpleName() + ".modifyMake");
        }
    }


    /**
     * Runs the named local service that turns the order's scheduled lines into a production order.
     * The outcome goes to the ".modifyMake" buffer before redirecting there.
     */
    public IPage createMK() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
            String tbNo = getRequest().getParameter("tbNo");

            LocalService svr = new LocalService(this, "TAppODToTB.createMKByODIt");
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format(Lang.as("该单 %s 已排产商品已转MK单进行生产！"), tbNo));
            }
            return new RedirectPage(this, TFrmMakePlan.class.getSimpleName() + ".modifyMake");
        }
    }

    /**
     * Requests automatic MRP for one order. A failure is reported back on modifyMake through its
     * buffer. A success is written into the list page's buffer and redirects to the list, since
     * the calculation finishes later and the user is notified by message.
     */
    public IPage autoMRP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(), TFrmMakePlan.class.getSimpleName())) {
            String tbNo  = getRequest().getParameter("tbNo");

            ServiceSign svr = TradeServices.TAppTranOD.autoMRP.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, TFrmMakePlan.class.getSimpleName() + ".modifyMake");
            } else {
                buffSearch.setValue("msg", Lang.as("MRP自动计算申请已发送，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！"));
                return new RedirectPage(this, TFrmMakePlan.class.getSimpleName());
            }
        }
    }

    /**
     * JSON save endpoint for the modifyMake grid. "data" holds the edited rows, and the order
     * number comes only from the ".modifyMake" buffer. When the buffer holds no order number, the
     * error is written straight to the response and null is returned; in all other cases the
     * result goes back as a JsonPage.
     */
    public Object updateMakeNum() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        String deptCode = getRequest().getParameter("deptCode");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // All saves for one corporation share the same lock key. Concurrent quantity updates
        // therefore run one at a time, and a request not granted the lock within the 3000 wait
        // returns the locker's message.
        try (Locker locker = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "DA")) {
            // 加锁，避免并发更新用料数量
            if (!locker.requestLock("更新用料数量", 3000)) {
                rm.setMessage(locker.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // Only the make quantity and line number are copied from each submitted row. ToMK_ is
            // forced to 1, so saving a quantity also marks the line as scheduled.
            FieldDefs defs = new FieldDefs();
            defs.add("MakeNum_");
            defs.add("It_");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // A department is sent only when the save dialog supplied a non-empty code.
            if (deptCode != null && !"".equals(deptCode)) {
                dataIn.head().setValue("DeptCode_", deptCode);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current(), defs);
                dataIn.setValue("ToMK_", 1);
            }

            ServiceSign svr = ManufactureServices.TAppMakePlan.updateMakeNum.callLocal(
                    this, dataIn);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
        }
        return new JsonPage(this).setData(rm);
    }

    // 单身内容页面
    public IPage updateMakePlan() {
        // Form for editing a single order line, used mainly from phones. The order and line
        // numbers are kept in the ".updateMakePlan" buffer, the line is loaded through
        // search_ODPlan, and a posted form saves through updateMakeNum with ToMK_ set to 1.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmMakePlan.class.getSimpleName(), Lang.as("生产排产计划"));
        header.addLeftMenu(TFrmMakePlan.class.getSimpleName() + ".modifyMake", Lang.as("修改"));
        header.setPageTitle(Lang.as("内容"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".updateMakePlan")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");

            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.appendContent(html -> {
                html.println("<div id='saveData' style='display: none;'>");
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
                html.println("<button onclick='submitData_phone()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            if (!getClient().isPhone())
                jspPage.addScriptCode(html -> html.print("$('#MakeNum_').select();"));

            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入此页面"));
                return jspPage;
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("search");
            search.setAction("TFrmMakePlan.updateMakePlan");

            ServiceSign svr1 = TradeServices.TAppTranOD.search_ODPlan.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            if (dataOut.eof()) {
                // The order and line numbers are HTML-escaped before they are placed in the
                // message.
                jspPage.setMessage(String.format(Lang.as("没能找到单号%s，it=%s的单身数据"), htmlText(tbNo), htmlText(it)));
                return jspPage;
            }
            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            // The save button is offered only when the order's head Status_ is 0. The listed
            // corporation code saves through the department dialog, and the others submit the form
            // directly.
            if (dataOut.head().getInt("Status_") == 0) {
                if ("164003".equals(getCorpNo())) {
                    footer.addButton(Lang.as("保存"), "javascript:saveData()");
                } else
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));
            }

            search.setRecord(dataOut.current());

            new StringField(search, Lang.as("部门代码"), "deptCode").setHidden(true);
            new StringField(search, Lang.as("单据编号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("品名规格"), "descSpec").createText((record, html) -> {
                html.print(record.getString("Desc_"));
                if (!"".equals(record.getString("Spec_")))
                    html.print(",%s", record.getString("Spec_"));
            }).setReadonly(true);

            new DoubleField(search, Lang.as("最小安全库存"), "WarnNum_").setReadonly(true);
            new DoubleField(search, Lang.as("待出货量"), "OrdNum_").setReadonly(true);
            new DoubleField(search, Lang.as("待领料量"), "PlanNum_").setReadonly(true);
            new DoubleField(search, Lang.as("当前库存"), "Stock_").setReadonly(true);
            new DoubleField(search, Lang.as("待进货量"), "PurNum_").setReadonly(true);
            new DoubleField(search, Lang.as("待生产量"), "SumMakeNum_").setReadonly(true);
            new StringField(search, Lang.as("单位包装量"), "BoxNum_").setReadonly(true);
            new StringField(search, Lang.as("最大安全库存"), "MaxStock_").setReadonly(true);
            AbstractField col1 = new DoubleField(search, Lang.as("建议生产"), "ReqNum_").setReadonly(true);
            // The suggested-quantity label becomes a link to the part's MRP page.
            col1.setName(String.format("<a href='PartInfoMRP?code=%s'>%s</a>", dataOut.getString("PartCode_"), col1.getName()));
            // Lines already scheduled (ToMK_ 1) get a read-only make quantity.
            AbstractField col3 = new DoubleField(search, Lang.as("制令数量"), "MakeNum_").setOnclick("$(this).select()")
                    .setReadonly(search.current().getInt("ToMK_") == 1);
            if (getClient().isPhone()) {
                col3.setHtmType("number");
            }

            OptionField col2 = new OptionField(search, Lang.as("排产状态"), "ToMK_");
            col2.put("0", Lang.as("未排产"));
            col2.put("1", Lang.as("已排产"));
            col2.put("2", Lang.as("不需排产"));

            new StringField(search, Lang.as("备注信息"), "Remark_").setReadonly(true);

            // A non-null result means the form was posted. The posted values overwrite the loaded
            // line, which is then sent with the order's head values plus TBNo_.
            if (search.readAll() != null) {
                dataOut.copyRecord(search.current());
                DataSet dataIn = new DataSet();
                dataIn.head().copyValues(dataOut.head());
                dataIn.head().setValue("TBNo_", tbNo);
                dataIn.append().copyRecord(dataOut.current());
                dataIn.setValue("ToMK_", 1);
                ServiceSign svr2 = ManufactureServices.TAppMakePlan.updateMakeNum.callLocal(this, dataIn);
                if (svr2.isFail())
                    jspPage.setMessage(svr2.message());
                else {
                    jspPage.setMessage(Lang.as("保存成功!"));
                    // A successful save on a phone leaves the message for modifyMake and returns
                    // there with the order number. Other clients stay on this page with the
                    // message.
                    if (getClient().isPhone()) {
                        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
                            buff2.setValue("msg", Lang.as("保存成功!"));
                            return new RedirectPage(this, String.format("TFrmMakePlan.modifyMake?tbNo=%s", tbNo));
                        }
                    }
                }

            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, TFrmMakePlan.class.getSimpleName() + ".updateMakePlan");

            return jspPage;
        }
    }

    /**
     * Applies one scheduling status to every checked line. The status comes from "opera": ToMK0,
     * ToMK1 and ToMK2 set 0, 1 and 2. Any other value leaves ToMK_ unset on each row. The method
     * always redirects to modifyMake for the same order.
     */
    public IPage updateMakeStatus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {

            String[] items = getRequest().getParameterValues("items");
            String tbNo = getRequest().getParameter("tbNo");

            // 检查勾选项
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要标识的记录！"));
                return new RedirectPage(this, String.format("TFrmMakePlan.modifyMake?tbNo=%s", tbNo));
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);

            for (String item : items) {
                dataIn.append();
                dataIn.setValue("It_", item);
                if ("ToMK0".equals(getRequest().getParameter("opera"))) {
                    dataIn.setValue("ToMK_", 0);
                } else if ("ToMK1".equals(getRequest().getParameter("opera"))) {
                    dataIn.setValue("ToMK_", 1);
                } else if ("ToMK2".equals(getRequest().getParameter("opera"))) {
                    dataIn.setValue("ToMK_", 2);
                }
                dataIn.post();
            }

            ServiceSign svr = ManufactureServices.TAppMakePlan.updateMakeNum.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("更新成功！"));
            }
            return new RedirectPage(this, String.format("TFrmMakePlan.modifyMake?tbNo=%s", tbNo));
        }
    }

    //更新生产交期
    public IPage updateMakeDate() {
        // Sets the make delivery date for the order whose number the ".modifyMake" buffer holds.
        // The date string is passed to the service unchanged.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {

            String tbNo = buff.getString("tbNo");
            String makeDate = getRequest().getParameter("makeDate");
            ServiceSign svr = ManufactureServices.TAppMakePlan.updateMakeDate.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "MakeDate_",makeDate));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("更新成功！"));
            }
            return new RedirectPage(this, String.format("TFrmMakePlan.modifyMake?tbNo=%s", tbNo));
        }
    }

    /**
     * 生产排产-修改-表格自定义
     */
    public IPage setCustomGrid() {
        // Column-layout editor for the modifyMake grid. Its owner page key matches the
        // ".modifyMake" key used by that grid's loadFromMongo call.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath(TFrmMakePlan.class.getSimpleName(), Lang.as("生产排产计划"));
        page.addMenuPath(TFrmMakePlan.class.getSimpleName() + ".modifyMake", Lang.as("修改"));
        page.setOwnerPage(TFrmMakePlan.class.getSimpleName() + ".modifyMake");
        page.setAction(TFrmMakePlan.class.getSimpleName() + ".setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Totals the material needs of the checked orders. A failing service raises
     * ServiceExecuteException through elseThrow instead of showing a message.
     */
    public IPage totalMakeList() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmMakePlan.class.getSimpleName(), Lang.as("生产排产计划"));
        header.setPageTitle(Lang.as("用料汇总"));

        // 快码
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("显示勾选订单的订单用料汇总"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName())) {
            // Request selections win. When the request has none, as on a later reload, the set
            // stored in the list buffer under "items" is used.
            DataSet dataIn = getDataIn(buff, "items");
            ServiceSign svr = ManufactureServices.TAppMakePlan.searchTotalMake.callLocal(this, dataIn);
            DataSet dataSet = svr.elseThrow();

            // 显示用料汇总
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("商品类别"), "Class1_", 4);
            col1.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 = partClass1 + "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 = partClass1 + "-" + record.getString("Class3_");
                }
                html.print(partClass1);
            });
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
            StringField col6 = new StringField(grid, Lang.as("库存"), "Stock_", 4);
            StringField col7 = new StringField(grid, Lang.as("待领料量"), "PlanNum_", 4);
            StringField col8 = new StringField(grid, Lang.as("待进货量"), "PurNum_", 4);
            StringField col9 = new StringField(grid, Lang.as("安全上限"), "MaxStock_", 4);
            StringField col10 = new StringField(grid, Lang.as("安全下限"), "WarnNum_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("需求数量"), "NeedNum_", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("已领数量"), "TakeNum_", 4);

            // On phones the columns are grouped into stacked pairs; otherwise the grid keeps its
            // column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col2});
                grid.addLine().addItem(new AbstractField[]{col1, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col7, col8}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col9, col10}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            }

            // 快码
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of the totals service call.
            UrlRecord u1 = section2.addUrl().setSite("TFrmMakePlan.exportTotalList");
            u1.setName(Lang.as("导出到XLS"));
            u1.putParam("service", svr.id());
            u1.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }


    public IPage exportTotalList() throws WorkingException {
        // Queues an Excel export of the totals page under this action's name.
        return new ExportExcelQueue(this)
                .export("TFrmMakePlan.totalMakeList", "TFrmMakePlan.exportTotalList");
    }

    private static String jsText(String value) {
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch < 128 && Character.isLetterOrDigit(ch))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Ampersands are replaced first, so the entities produced by the later replacements are not
     * escaped twice. Example: a<b&c becomes a&lt;b&amp;c.
     */
    private static String htmlText(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Builds a dataset of order numbers from the named request parameter and saves it as JSON in
     * the buffer. When the parameter is absent, the previously saved JSON is loaded instead.
     * Example: items OD1 and OD2 give two rows and overwrite the saved set.
     */
    private DataSet getDataIn(MemoryBuffer buff, String key) {
        DataSet dataSet = new DataSet();
        String[] tbNos = getRequest().getParameterValues(key);
        if (tbNos == null) {
            String json = buff.getString(key);
            dataSet.setJson(json);
        } else {
            for (String tbNo : tbNos) {
                dataSet.append();
                dataSet.setValue("TBNo_", tbNo);
            }
            buff.setValue(key, dataSet.toString());
        }
        return dataSet;
    }

    /**
     * Queues an Excel export of this page, passing the request's tbNos into the export's head.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("tbNos", getRequest().getParameter("tbNos"))
                .export(TFrmMakePlan.class.getSimpleName(), "TFrmMakePlan.exportExcel");
    }

    /**
     * Creates a batch purchase request for the order through the SvrTranNA bean. Success opens the
     * new request's editor using its tb_no_; failure returns to modifyMake with the message.
     */
    public IPage createNA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
            String tbNo = getRequest().getParameter("tbNo");
            SvrTranNA sTranNA = (SvrTranNA) SpringBean.get(SvrTranNA.class);
            var svr = sTranNA.createNA(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, TFrmMakePlan.class.getSimpleName() + ".modifyMake");
            } else {
                var naNo = svr.head().getString("tb_no_");
                return new RedirectPage(this, "FrmTranNA.modify").put("tbNo", naNo);
            }
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * List page extension point. execute_attachFooter runs before the result view is built, so its
     * buttons decide whether rows get checkboxes. execute_attachUrl runs only after a successful
     * search, with that search's result.
     */
    public interface Plugin_TFrmMakePlan_execute extends Plugin {
        void execute_attachUrl(UISheetUrl section, ServiceSign svr);

        void execute_attachFooter(UIFooter footer);
    }

    /**
     * Detail page extension point. modifyMake_addGridColumn is called only for the non-phone grid.
     * modifyMake_addSheetUrl is called only when the order is of OD type.
     */
    public interface Plugin_TFrmMakePlan_modifyMake extends Plugin {
        void modifyMake_addGridColumn(DataGrid grid);

        void modifyMake_addSheetUrl(UISheetUrl section, String tbNo);
    }
}
