/*
 * Serves the production work report (document type OP) pages: a searchable list, an edit page for
 * one report, and side pages that add lines from dispatch work, orders, a previous department's
 * reports, scrap history, barcodes, QR codes and lot numbers. Further pages keep box (lot) rows,
 * create transfer, picking and follow-up reports, handle sign-off, make a report effective and
 * print it. Each handler builds UI components or writes a JSON reply itself, and reaches data
 * through local calls to ManufactureServices.TAppODToTB and related services or through
 * BOMDayProduceRecord's open, append and modify. Requests are linked by per-user MemoryBuffer
 * objects keyed by form name; the edit page's buffer, TFrmBOMDayProduce.modify, carries tbNo,
 * deptCode, status and msg, so most actions expect a report number there, leave a msg, redirect,
 * and let the target page show it once and clear it. Nested plugin interfaces let customer modules
 * add menus, buttons, columns and print links, or swap services.
 */
package com.sytenix.make.forms;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.make.entity.LotNoInfoManager;
import com.sytenix.make.reports.TranBOMDPReport;
import com.sytenix.qc.QcCommon;
import com.sytenix.stock.forms.IqcCreateTB;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableABQualityManage;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.AllowScanBarcodeToOP;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.LineDepartment;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.OPDefaultMachineHead;
import site.diteng.common.admin.services.options.user.OPDefaultTakeDept;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.utils.ManufactureTools;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.other.UIComboBox;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.ColumnDefine;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.QCManageServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

/**
 * Registers the form under the TMake module with permission make.process.record. Prototype scope
 * makes Spring create a new instance on every lookup of this bean, so the injected user list and
 * image configuration are the only fields, and all request data lives in locals, buffers and the
 * document objects built per call.
 */
@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    /**
     * Looked up only by execute, to fill the creator filter's display name with the current user's
     * name when ShowAllCus is on.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the search icon URL written into the hand-built HTML dialogs of the edit page
     * (picking department and process) and of the transfer page (source and target warehouse).
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the report list. Toolbar links and footer buttons depend on device, append
     * permission, options and plugins. A search form keeps its values in this form's user buffer,
     * its row goes to TAppODToTB.Search, and the rows are shown as chunks on phones or as a grid
     * with user-chosen columns on PCs. The same service result supplies the id and export key for
     * the three export links, so an export repeats the search the user just ran.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产报工单"));
        // 动态添加自定义右侧功能页⾯
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 增加帮助按钮
        PageHelp.get(toolbar, "TFrmBOMDayProduce");
        // 加载脚本
        jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce-4.js");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        // 工件标识下的报工功能，取消掉报工进度查询功能
        if (!"18402016".equals(getUserCode())) {
            // The progress-query link is left out for user code 18402016; that user code also gets
            // special handling in the search, the grid, the edit page and several import pages.
            section1.addUrl().setName(Lang.as("报工进度查询")).setSite("TFrmBOMDayProduce.searchOPProcess");
        }
        // 加载各项插件的菜单项
        List<Plugin_TFrmBOMDayProduce_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmBOMDayProduce_execute.class);
        pluginsList.forEach(plugin -> plugin.execute_attachMenu(section1));

        // PC端自定义表格功能
        if (!getClient().isPhone()) {
            // Column customisation is offered only off phones, because only the PC branch below
            // builds a DataGrid whose columns GridColumnsManager controls; phones get a fixed
            // chunk layout.
            section1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmBOMDayProduce.setExecuteCustomGrid");
        }

        //底部选择
        UIFooter footer = jspPage.getFooter();
        // Append permission on make.process.record gates every footer button in the block below,
        // including the add button, both scan buttons, plugin buttons and the stock-in check
        // button; without it the list has no footer actions.
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        // 新增
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"),
                    "TFrmBOMDayProduce.appendStep1");
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            // Phone QR scanning needs EnableScanWPQRCode. It starts from the user's default
            // process, line department and receiving department, resolving their names through
            // batch caches of processes and departments so the script can show names without
            // another request.
            if (getClient().isPhone() && EnableScanWPQRCode.isOn(this)) {
                BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                String procCode = BAOPDefaultProcCode.value(this);
                String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);

                BatchCache<DeptEntity> dl = EntityQuery.findBatch(this, DeptEntity.class);
                String deptCode = LineDepartment.value(this);
                String deptName = dl.getOrDefault(DeptEntity::getName_, deptCode);
                String takeDeptCode = OPDefaultTakeDept.value(this);
                String takeDeptName = dl.getOrDefault(DeptEntity::getName_, takeDeptCode);
                // The first argument of scanQrcode is left empty here, while the edit page's scan
                // button puts the report number in that position; the scanQrcode handler creates a
                // new draft report when it receives no tbNo, using the department sent with the
                // scan.
                footer.addButton(Lang.as("扫一扫"), "javascript:scanQrcode('"
                        + "','" + procCode + "'"
                        + ",'" + procName + "'"
                        + ",'" + deptCode + "'"
                        + ",'" + deptName + "'"
                        + ",'" + takeDeptCode + "'"
                        + ",'" + takeDeptName + "'"
                        + ")");
            }
            // 质检提交
            if (getClient().isPhone() && QcCommon.autoSubmissionIPQC(this)) {
                // The QC scan button appears only on phones and only when QcCommon reports
                // automatic IPQC submission for this account; its script function shares its name
                // with the scanQrcodeToCheck handler.
                footer.addButton(Lang.as("质检扫描"),"javascript:scanQrcodeToCheck()");
            }

            // Plugins receive the footer and the device type so they can add buttons that suit
            // phones or PCs.
            pluginsList.forEach(item -> item.execute_attachFooter(footer, isPhone()));

            // 手机端添加入库核对
            if (getClient().isPhone() && PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                footer.addButton(Lang.as("入库核对"), "javascript:checkScan()");
        }
        // On PCs the Customer_JiangShan plugin adds a BarcodeScan component to the footer; unlike
        // the buttons above, this check does not depend on append permission.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && !getClient().isPhone()) {
            BarcodeScan bs = new BarcodeScan();
            bs.setOwner(footer);
        }

        // Buffer keyed by user code and the plain form name TFrmBOMDayProduce. scanQrcode,
        // selectProdayDetail, scanQrcodeToCheck and appendHead write their error messages under
        // msg in this same buffer before redirecting here, and the end of this block shows such a
        // message and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOMDayProduce.class.getSimpleName())) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();"); // 去掉工单号附近的隐藏字段
            });

            // Starting values for the search: today for both ends of the document date range,
            // status -2 and a 500-row limit. They sit in the row handed to the form, which also
            // receives the buffer and the request values further down.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());//默认单据开始时间为：当前日期
            dataRow.setValue("TBDate_To", new FastDate());//默认单据结束时间为：当前日期
            dataRow.setValue("Status_", "-2"); //设置默认显示状态
            dataRow.setValue("MaxRecord_", 500); //查询最大条数为500条

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmBOMDayProduce");
            // 常用查询项
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones start with optional search fields hidden and use the phone template id; PCs
            // switch both the display mode of the optional fields and the template id, so saved
            // layouts are kept apart per device type.
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            // 用于默认隐藏字段
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            search.addBlock(style.getString(Lang.as("报工单号"), "TBNo_"));
            // The document date range is mandatory and checked against a yyyy-MM-dd pattern;
            // display(0) is passed for it instead of the shared optional-field mode used by the
            // receiving department filter.
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).display(0);
            search.addBlock(style.getCodeName(Lang.as("报工单位"), "DeptCode_", new String[]{"showDepartmentDialog"}));
            search.addBlock(style.getCodeName(Lang.as("转至部门"), "TakeDept_", new String[]{"showDepartmentDialog"})).display(display);

            //查询操作员对话框
            boolean showAllCus = ShowAllCus.isOn(this);
            // With ShowAllCus on, creator and updater filters appear, and the creator filter
            // starts as the current user with code and name both filled, so by default the list
            // shows the user's own reports.
            if (showAllCus) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()}));
                search.dataRow().setValue("AppUser_", getUserCode());
                search.dataRow().setValue("AppUser__name", userList.getName(getUserCode()));
                search.addBlock(style.getCodeName(Lang.as("更新人员"), "UpdateUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            }
            SsrBlock statusField = search.addBlock(StatusField.get("Status_"));
            // The workflow flag comes from the OP document-type options. getHeadOutElseThrow
            // throws when the service fails, so an unavailable option service ends the whole list
            // page with an exception rather than a message.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.OP.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // 是否开启了工作流
            if (workFlowEnabled) {
                // Adds status value 2 to the status choices only when sign-off workflow is enabled
                // for OP documents; without workflow that status is not offered as a filter.
                statusField.toMap("2", Lang.as("签核状态"));
            }

            // Saved search configuration is loaded first, then readAll takes the values submitted
            // under the submit key into the form's row.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // A separate row is sent to the service, so the fixed TakeDept value added for user
            // 18402016 never enters the form's own row or its buffer.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            if ("18402016".equals(getUserCode())) {
                // For user 18402016 the service always receives this TakeDept value, whatever the
                // search form holds.
                headIn.setValue("TakeDept", "100500011004");//工件标识特殊处理数据
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.Search.callLocal(this, headIn);
            // On failure the page returns with only the search form and the service message; the
            // grid and the export links are not built because the export links need this call's id
            // and key.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phones render each row as stacked blocks; the PC branch builds a grid whose optional
            // columns the user can hide.
            if (getClient().isPhone()) {
                // 以下为手机界⾯
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                // 第一行单号、状态
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getIt());
                // The link supplier reads dataOut's current row when it is called, so the link
                // points at the row being rendered; it opens modify with tbNo.
                block3.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    var url = new UrlRecord();
                    url.setSite("TFrmBOMDayProduce.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block11.slot1(chunkStyle.getString(Lang.as("报工单位"), "DeptName"));
                block11.slot2(chunkStyle.getString(Lang.as("转至部门"), "TakeDeptName"));

                var block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getNumber(Lang.as("总工时"), "WorkTime_"));
                block21.slot1(chunkStyle.getNumber(Lang.as("印数"), "PrintTimes_"));
                block21.slot2(chunkStyle.getNumber(Lang.as("编制人数"), "PlanNum_"));

                var block31 = new VuiBlock3201(chunk);
                block31.slot0(chunkStyle.getNumber(Lang.as("作业人数"), "WorkNum_"));
                List<String> workTypeList = new ArrayList<>();
                workTypeList.add(Lang.as("初始登记"));
                workTypeList.add(Lang.as("制程移转"));
                workTypeList.add(Lang.as("最终制程"));
                // WorkType_ values 0, 1 and 2 are shown with these three labels, in the same order
                // as the OptionField codes on the edit page (initial registration, process
                // transfer, final process).
                block31.slot1(chunkStyle.getNumber(Lang.as("类别"), "WorkType_").toList(workTypeList));
                block31.slot2(chunkStyle.getString(Lang.as("仓别"), "WHCode_"));
                //以下两行
                var block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle2.getUserField(Lang.as("建档人员"), "AppUser_", "AppName"));
                block4.slot1(chunkStyle2.getUserField(Lang.as("更新人员"), "UpdateUser_", "UpdateName"));
                block4.ratio(1, 2);
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // 第一⾏
                var col1 = new TBNoField(grid, Lang.as("异动单号"), "TBNo_", "Status_");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmBOMDayProduce.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new StringField(grid, Lang.as("报工单位"), "DeptName", 6);
                new StringField(grid, Lang.as("转至部门"), "TakeDeptName", 6);
                // 第二⾏
                new DoubleField(grid, Lang.as("编制人数"), "PlanNum_", 4);
                new DoubleField(grid, Lang.as("作业人数"), "WorkNum_", 4);
                new DoubleField(grid, Lang.as("总工时"), "WorkTime_", 4);
                new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                //第三行
                var col8 = new RadioField(grid, Lang.as("类别"), "WorkType_", 4);
                col8.setAlign("center");
                // Same three work-type labels as the phone layout, in code order 0, 1, 2.
                col8.add(new String[]{Lang.as("初始登记"), Lang.as("制程移转"), Lang.as("最终制程")});
                new StringField(grid, Lang.as("仓别"), "WHCode_", 4);
                //附件数量(自定义)
                DoubleField col15 = new DoubleField(grid, Lang.as("附件数量"), "AnnexNum_");
                //转完否可以编辑
                if ("18402016".equals(getUserCode())) {
                    // Only user 18402016 sees the Process_ column with three transfer states; the
                    // attachment count column above is one of the optional columns listed further
                    // down.
                    var col11 = new RadioField(grid, Lang.as("转完否"), "Process_", 4);
                    col11.add(new String[]{Lang.as("未转完"), Lang.as("部分转完"), Lang.as("已转完")});
                }
                //第四行
                DateTimeField col10 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                // Update time, creator and updater are also optional columns handed to
                // GridColumnsManager below.
                UserField col13 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName");
                UserField col14 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName");
                //第五行
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                //第六行
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, Lang.as("签核记录"), "CheckRecord");

                //以下为客户订制
                if (StdCommon.CUSTOMER_HengWang(this)) {
                    AbstractGridLine line = grid.getLine(2);
                    new StringField(line, "", "blank");
                    new StringField(line, Lang.as("成品"), "Products");
                    line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                // 以下是通过mongodb获取自定义表格列的显示或者隐藏---日期时间+更新人员(自定义列)
                List<AbstractField> items = new ArrayList<>();
                // These four columns are the optional ones users may switch on or off in the
                // column settings; the third argument of loadFromMongo is true only when the
                // search returned at least one row.
                items.add(col10);
                items.add(col13);
                items.add(col14);
                items.add(col15);
                //mongodb路径
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Column settings are stored under the key TFrmBOMDayProduce, the same owner key
                // setExecuteCustomGrid edits.
                gcm.loadFromMongo(TFrmBOMDayProduce.class.getSimpleName(), items, grid.dataSet().size() > 0);

                // Each extra line is judged by its own field: a line whose field list mentions
                // Remark_ is shown only when the row has a remark, and any other extra line is
                // shown only when CheckRecord has text.
                grid.setBeforeOutput(line -> {
                    // 第五行、六行及备注、签核记录仅用于数据存在时的显示
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                //以下是没有显示的个数，改变需要colspan的个数问题
                int i = 2;
                // Remark colspan: i starts at 2 and grows by one for each column hidden by the
                // user's settings. With 14 master fields and one hidden column, i ends at 3 and
                // the remark cell spans 11 columns.
                for (ColumnDefine col : gcm.getDefines()) {
                    if (!col.isVisible()) i++;
                }
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - i);
                // The sign-off line spans the full master field count, with no deduction for
                // hidden columns.
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // Each export link carries the search service id and export key, so the export job can
            // rerun the same query and produce all rows, not just the displayed page.
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("导出所有的报工单明细")).setSite("TFrmBOMDayProduce.exportDetail");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());
            UrlRecord url3 = section2.addUrl();
            url3.setName(Lang.as("导出所有的报工单明细(新)")).setSite("TFrmBOMDayProduce.exportDetailNew");
            url3.putParam("service", svr.id());
            url3.putParam("exportKey", svr.getExportKey());
            UrlRecord url2 = section2.addUrl();
            url2.setName(Lang.as("导出所有的报工单清单")).setSite("TFrmBOMDayProduce.exportList");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());
            // A message left in this buffer by another handler is shown once and then cleared, so
            // reloading the list does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of report details for the list page, with TAppODToTB.download set as
     * the download service. The link built in execute adds the search service id and export key to
     * the request.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(ManufactureServices.TAppODToTB.download)
                .export(TFrmBOMDayProduce.class.getSimpleName(), "TFrmBOMDayProduce.exportDetail");
    }

    /**
     * Queues the newer detail export; unlike exportDetail, no download service is set on the
     * queue.
     */
    public IPage exportDetailNew() throws WorkingException {
        return new ExportExcelQueue(this)
                .export(TFrmBOMDayProduce.class.getSimpleName(), "TFrmBOMDayProduce.exportDetailNew");
    }

    /**
     * Queues the list export; the target name passed to the queue is TFrmBOMDayProduce.exportExcel
     * rather than this method's own name.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this)
                .export(TFrmBOMDayProduce.class.getSimpleName(), "TFrmBOMDayProduce.exportExcel");
    }

    /**
     * Extension point for the list page: execute calls execute_attachMenu for every plugin first,
     * and later execute_attachFooter, the footer hook only for users with append permission.
     */
    public interface Plugin_TFrmBOMDayProduce_execute extends Plugin {

        void execute_attachMenu(UISheetUrl menu);

        void execute_attachFooter(UIFooter footer, boolean phone);

    }

    /**
     * Extension point for the edit page; each hook is called from the matching override of the
     * CustomModifyDocument built in modify, with that override's form, section or grid.
     */
    public interface Plugin_TFrmBOMDayProduce_modify extends Plugin {
        // 底部按钮安装
        void modify_attachFooter(CustomModifyDocument form, UIFooter footer, DataRow head);

        // 链接安装事件
        void modify_attachUrl(IHandle handle, UISheetUrl section, DataSet dataSet);

        // 报表安装事件
        void modify_attachPrint(UISheetUrl section, DataRow head, String tbNo, ExportFile exportFile);

        // 头信息追加
        void modify_attachHead(UIFormHorizontal uiFormHorizontal, StringField workTime);

        // 明细列表追加
        Collection<? extends AbstractField> modify_attachGrid(IForm form, DataGrid dataGrid);

        // 增加删除按钮
        void modify_addDeleteButton(int status, boolean allowScan, DataGrid grid, OperaField fdDelete);
    }

    /**
     * Builds the edit page for one report by subclassing CustomModifyDocument. Its overrides
     * supply head fields, line columns, scripts, footer buttons, help, totals, links, print links
     * and buffer updates, and build.execute at the end drives them. Option flags and plugin lists
     * are read once here and captured by the overrides, so every hook sees the same values during
     * one request.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.setPageTitle(Lang.as("单据内容"));

        PassportRecord ps = new PassportRecord(this, "make.process.record");
        // When called with ticket=1, a copied credential ticket is pasted into this report through
        // TAppODToTB.copyTicket before the page is built; a failure becomes the page message, but
        // the page is still built.
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(), "TAppODToTB.copyTicket",
                        TBType.OP.name(), getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        // 是否启用件数输入
        boolean showNum1 = EnablePackageNumInput.isOn(this);

        // 是否允许用户登账时用条码扫描
        boolean allowScan = AllowScanBarcodeToOP.isOn(this);

        // 单身是否启用仓别
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        // 插件处理
        List<Plugin_TFrmBOMDayProduce_modify> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TFrmBOMDayProduce_modify.class);
        // Customer plugin flags used by several overrides: isJiangShan switches the department
        // dialog argument, adds staff and machine-head columns and a lot print link; is214021
        // changes the phone scan button and titles the staff column differently.
        boolean isJiangShan = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
        boolean is214021 = PluginFactory.enabled(this, CustomerList.OEM_214021.class);

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            // Head fields: number, date, reporting and receiving departments, hidden status, work
            // type, the warehouse for final-process reports, total hours, plugin fields,
            // management number, remark, and a folded group of logistics and staffing fields.
            @Override
            public void initHeadFields(UIFormHorizontal form) {

                new StringField(form, Lang.as("异动单号"), "TBNo_").setReadonly(true);
                new DateField(form, Lang.as("单号日期"), "TBDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                CodeNameField fdDeptCode = new CodeNameField(form, Lang.as("报工单位"), "DeptCode_");
                fdDeptCode.setNameField("DeptName_");
                fdDeptCode.setPlaceholder(Lang.as("请点击获取报工单位"));
                // The reporting department has a picker only while the report has no lines; once
                // lines exist the field has no dialog. The dialog's second argument is 16 when
                // isJiangShan is set and 12 otherwise, the same choice as for the receiving
                // department.
                if (dataOut().size() == 0) {
                    fdDeptCode.setDialog(DialogConfig.showDepartmentDialog(), new String[]{"", isJiangShan ? "16" : "12"});
                }

                CodeNameField fdTakeDept = new CodeNameField(form, Lang.as("转至部门"), "TakeDept_");
                fdTakeDept.setNameField("TakeDeptName_");
                fdTakeDept.setPlaceholder(Lang.as("请点击获取转至部门"));
                fdTakeDept.setDialog(DialogConfig.showDepartmentDialog(), new String[]{"", isJiangShan ? "16" : "12"});
                new StringField(form, Lang.as("单据状态"), "Status_").setHidden(true);

                OptionField fdIndex = new OptionField(form, Lang.as("类别"),
                        "WorkType_");
                // Work type codes 0, 1 and 2 are initial registration, process transfer and final
                // process; other handlers test for 2 to show warehouse fields or the barcode scan
                // link.
                fdIndex.put("0", Lang.as("初始登记"));
                fdIndex.put("1", Lang.as("制程移转"));
                fdIndex.put("2", Lang.as("最终制程"));

                // The warehouse field exists only for final-process reports (WorkType_ 2). It is
                // read-only but keeps the stock dialog.
                if (this.dataOut().head().getInt("WorkType_") == 2) {
                    AbstractField fdWHCode = new StringField(form, Lang.as("仓别"), "WHCode_");
                    fdWHCode.setPlaceholder(Lang.as("请点击获取仓别"));
                    fdWHCode.setDialog(DialogConfig.showPartStockDialog());
                    fdWHCode.setReadonly(true);
                }
                // The total-hours field is kept in a variable because each plugin's
                // modify_attachHead receives it along with the form.
                StringField workTime = new StringField(form, Lang.as("总工时"), "WorkTime_");

                // 插件
                pluginsList.forEach(item -> item.modify_attachHead(form, workTime));

                new StringField(form, Lang.as("管理编号"), "ManageNo_");
                new StringField(form, Lang.as("备注"), "Remark_");

                {//其他内容
                    // Expander field; the fields created on form.getExpender() are grouped under
                    // it, so logistics, staffing and audit fields stay folded by default.
                    new ExpendField(form, Lang.as("其他内容"), "other");
                    new StringField(form.getExpender(), Lang.as("物流公司"), "Logistics_").setDialog("showLogisticsDialog");
                    new StringField(form.getExpender(), Lang.as("快递单号"), "FastMail_");
                    new StringField(form.getExpender(), Lang.as("货运方式"), "FreightWay_");
                    new DoubleField(form.getExpender(), Lang.as("作业人数"), "WorkNum_");
                    new DoubleField(form.getExpender(), Lang.as("编制人数"), "PlanNum_");
                    new UserField(form.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                    new UserField(form.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
                }
            }

            // Creates the line columns. status is the document status, and every editable column
            // turns read-only unless status is 0 (draft). Phones get hand-built input HTML and an
            // explicit line layout; PCs hand the optional columns to GridColumnsManager. The
            // method returns null to the builder.
            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                // Company number column created without width; it carries CorpNo_ with each grid
                // row.
                new StringField(grid, "corpNo", "CorpNo_");

                // Name/spec and part code both read PartCode_: the first renders the description,
                // the second the raw code, which is one of the PC optional columns.
                AbstractField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col2.setShortName("");
                AbstractField col15 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                StringField col30 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
                // The English text joins EnDesc_ and EnSpec_ with a full-width comma when a spec
                // exists, so desc Bolt with spec M6 renders as Bolt，M6; without a spec only the
                // description is printed. Both are escaped for HTML.
                col30.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                        html.print(escapeHtml(record.getString("EnDesc_") + "，" + record.getString("EnSpec_")));
                    } else {
                        html.print(escapeHtml(record.getString("EnDesc_")));
                    }
                });
                AbstractField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                // Pack size Rate1_ is created with width 0, yet saveData still reads it from each
                // posted row and checks that it is numeric.
                new DoubleField(grid, Lang.as("包装量"), "Rate1_", 0);
                AbstractField col16 = new StringField(grid, Lang.as("制令单号"), "OrdNo_", 6);
                AbstractField col27 = new StringField(grid, Lang.as("制令序"), "OrdIt_", 3);

                StringField col29 = new StringField(grid, Lang.as("管理编号"), "ManageNo", 6);
                StringField col1_2 = new StringField(grid, Lang.as("制程代码"), "ProcCode_", 0);
                // The process code is editable only in drafts, like the other editable line
                // columns.
                col1_2.setReadonly(status != 0);
                StringField col1 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);

                AbstractField col12 = new DoubleField(grid, Lang.as("派工数量"), "MakeNum", 3);
                new DoubleField(grid, Lang.as("已投"), "OutNumTotal", 3).setShortName(Lang.as("已投数量"));
                // Company 224005 gets an editable rework quantity column that triggers onGridEdit;
                // saveData copies ReworkNum_ back only for the same company.
                if ("224005".equals(this.getCorpNo())) {
                    DoubleField col13_1 = new DoubleField(grid, Lang.as("返工数量"), "ReworkNum_", 3);
                    col13_1.getEditor().setOnUpdate("onGridEdit()");
                    col13_1.setReadonly(status != 0).setShortName(Lang.as("返工数量"));
                }

                DoubleField col11 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
                col11.getEditor().setOnUpdate("onGridEdit()");
                // Piece count Num1_ is editable only when all three hold: the report is a draft,
                // barcode scanning is off, and package-count input is enabled. With scanning on,
                // quantities come from appendToOP instead of typing.
                col11.setReadonly(status != 0 || allowScan || !showNum1);
                DoubleField col19 = null;
                DoubleField col20 = null;
                DoubleField col23 = null;
                StringField col24 = null;
                StringField col25 = null;
                StringField col26 = null;
                DoubleField col28 = null;

                // enableOPFields adds weight, sub-count, wire size, wire material, technician and
                // defect columns. The seven variables stay null otherwise, and the PC branch adds
                // them to the optional list only under the same test.
                if (CorpConfig.enableOPFields(this)) {
                    col19 = new DoubleField(grid, Lang.as("公斤"), "Kilograms_", 4);
                    col19.getEditor().setOnUpdate("onGridEdit()");
                    col19.setReadonly(status != 0);
                    col20 = new DoubleField(grid, Lang.as("小目"), "Num2_", 4);
                    col20.getEditor().setOnUpdate("onGridEdit()");
                    col20.setReadonly(status != 0);

                    col23 = new DoubleField(grid, Lang.as("线径"), "Volume_");
                    col24 = new StringField(grid, Lang.as("线材"), "MachineNo_", 4);
                    col24.setReadonly(status != 0);
                    col25 = new StringField(grid, Lang.as("技术员代码"), "Technician_", 0);
                    col25.setReadonly(status != 0);

                    col26 = new StringField(grid, Lang.as("技术员"), "TechnicianName_", 5);
                    // The technician picker receives the hidden code column's field name, so the
                    // chosen technician's code can be written into Technician_ while the visible
                    // column shows the name.
                    col26.setOnclick(String.format("selectDepartment(this,'%s','Technician')", col25.getField()));
                    col26.setReadonly(status != 0);
                    col28 = new DoubleField(grid, Lang.as("不良数"), "DefectiveNum_", 4);
                    col28.setReadonly(status != 0);
                }

                StringField col31 = null;
                StringField col32 = null;
                StringField col33 = null;
                StringField col34 = null;

                // Staff code and name columns exist only for the two customer plugins, with the
                // title chosen by isJiangShan; machine-head code and name columns exist only for
                // isJiangShan.
                if (isJiangShan || is214021) {
                    col31 = new StringField(grid, Lang.as("员工代码"), "StaffCodes_", 0);
                    String title = isJiangShan ? Lang.as("辅助人员") : Lang.as("报工人员");
                    col32 = new StringField(grid, title, "StaffCodesName_", 8);
                    col31.setReadonly(status != 0);
                    col32.setOnclick(String.format("selectStaffCode(this,'%s','StaffCodes_')", col31.getField()));
                    col32.setReadonly(status != 0);
                    if (isJiangShan) {
                        col33 = new StringField(grid, Lang.as("机台长代码"), "MachineHead_", 0);
                        col33.setReadonly(status != 0);
                        col34 = new StringField(grid, Lang.as("机台长"), "MachineHeadName_", 8);
                        col34.setReadonly(status != 0);
                        col34.setOnclick("selectStaff(this,'MachineHead_')");

                    }
                }
                StringField col46 = new StringField(grid, Lang.as("默认储位"), "DefaultCW_", 4);
                col46.setReadonly(status != 0);
                DoubleField col5 = new DoubleField(grid, Lang.as("合格"), "OutNum_", 4);
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(status != 0 || allowScan).setShortName(Lang.as("合格数量"));
                StringField col30_1 = new StringField(grid, Lang.as("生产数"), "MakeNum_", 4);
                if ("224005".equals(this.getCorpNo())) {
                    DoubleField col5_1 = new DoubleField(grid, Lang.as("欠交数量"), "NoPay_", 4);
                    col5_1.setReadonly(true).setShortName(Lang.as("欠交数量"));
                }
                DoubleField col6 = new DoubleField(grid, Lang.as("报废"), "SrcapNum_", 3);
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != 0).setShortName(Lang.as("报废数量"));
                DoubleField col4 = new DoubleField(grid, Lang.as("投产"), "Num_", 3);
                col4.getEditor().setOnUpdate("onGridEdit()");
                col4.setReadonly(true).setShortName(Lang.as("投产数量"));

                // EnableABQualityManage holds a comma-separated list of quality grades. An empty
                // value turns the feature off; otherwise it adds the QC return column here and the
                // Quality_ column further down.
                EnableABQualityManage enableABQualityManage = Application.getBean(EnableABQualityManage.class);
                String value = enableABQualityManage.getValue(this);
                boolean isQualityManage = !"".equals(value);
                DoubleField col40 = null;
                if (isQualityManage) {
                    col40 = new DoubleField(grid, Lang.as("验退数量"), "QCRetNum_", 4);
                    col40.setReadonly(status != 0);
                }
                // In-process stock DeptNum_ is display only; modifyBody recomputes it from
                // department stock for the report's month.
                AbstractField col8 = new DoubleField(grid, Lang.as("在制"), "DeptNum_", 3).setShortName(Lang.as("在制库存"));
                DoubleField col9 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                col9.getEditor().setOnUpdate("onGridEdit()");
                col9.setReadonly(status != 0).setShortName(Lang.as("加工单价"));
                if ("131033".equals(this.getCorpNo())) {// 此帐套的加工单价只可更新不可编辑
                    col9.setReadonly(true);
                }
                DoubleField col10 = new DoubleField(grid, Lang.as("金额"), "Amount_", 3);
                // Pick status ToBA_ shows two labels, not picked and picked, in index order.
                RadioField col14 = new RadioField(grid, Lang.as("状态"), "ToBA_", 3);
                col14.add(new String[]{Lang.as("未领"), Lang.as("已领")}).setShortName(Lang.as("领料状态"));
                // Company 214011 gets an editable overdue-days column; importFromWP fills
                // OverDays_ when lines come from dispatch work.
                if("214011".equals(this.getCorpNo())) {
                    // 增加逾期天数字段
                    DoubleField col18 = new DoubleField(grid, Lang.as("逾期天数"), "OverDays_", 4);
                    col18.setReadonly(status != 0);
                }
                if (isQualityManage) {
                    StringField col17 = new StringField(grid, Lang.as("品质状况"), "Quality_", 4);
                    // The quality picker receives the whole grade list. When a line has no
                    // Quality_ value the first grade is printed, so with the option A,B an empty
                    // Quality_ shows as A.
                    col17.setOnclick(String.format("selectQualities('%s', this)", value));
                    col17.setReadonly(status != 0);
                    col17.createText((record, html) -> {
                        String quality = record.getString("Quality_");
                        if ("".equals(quality)) {
                            String[] arr = value.split(",");
                            html.print(escapeHtml(arr[0]));
                        } else {
                            html.print(escapeHtml(quality));
                        }
                    });
                }
                StringField col18 = new StringField(grid, Lang.as("报工部门代码"), "DeptCode_");
                col18.setReadonly(status != 0);
                StringField col35 = new StringField(grid, Lang.as("报工部门"), "DeptName_", 4);
                col35.setReadonly(status != 0);
                // Department pickers pass the code column's field name so the selected code lands
                // there while the visible column shows the name; the two line pickers also pass
                // the department column name, DeptCode_ for the reporting line and TakeDept_ for
                // the receiving line.
                col35.setOnclick(String.format("selectDept(this,'%s')", col18.getField()));
                StringField col21 = new StringField(grid, Lang.as("报工线别代码"), "WatchStaff_");
                col21.setReadonly(status != 0);
                StringField col22 = new StringField(grid, Lang.as("报工线别"), "WatchStaffName_", 5);
                col22.setOnclick(String.format("selectDept(this,'%s','DeptCode_')", col21.getField()));

                col22.setReadonly(status != 0);
                StringField col38 = new StringField(grid, Lang.as("转至部门代码"), "TakeDept_", 4);
                col38.setReadonly(status != 0);
                StringField col39 = new StringField(grid, Lang.as("转至部门"), "TakeDeptName_", 4);
                col39.setReadonly(status != 0);
                col39.setOnclick(String.format("selectDept(this,'%s')", col38.getField()));
                StringField col36 = new StringField(grid, Lang.as("转至线别代码"), "LineDept_", 4);
                col36.setReadonly(status != 0);
                StringField col37 = new StringField(grid, Lang.as("转至线别"), "LineTypeName_", 4);
                col37.setOnclick(String.format("selectDept(this,'%s','TakeDept_')", col36.getField()));
                col37.setReadonly(status != 0);
                DoubleField col43 = new DoubleField(grid, Lang.as("总工时"), "WorkTime_");
                col43.setReadonly(status != 0);
                DoubleField col44 = new DoubleField(grid, Lang.as("作业人数"), "WorkNum_");
                col44.setReadonly(status != 0);
                BooleanField col42 = new BooleanField(grid, Lang.as("签收否"), "IsReceive_", 4);

                StringField col45;
                // 启用单身仓别且非手机端时可选仓别，否则仓别栏位不显示
                if (cwctrl && !this.jspPage.getForm().getClient().isPhone()) {
                    // Line warehouse is editable only off phones, with body warehouse control
                    // enabled, company control set to whcBody and the report in draft. The local
                    // readonly holds true exactly when the column may be edited, and setReadonly
                    // receives its negation; in every other case a zero-width CWCode_ column is
                    // created.
                    col45 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                    boolean readonly = TWHControl.getWHControl(this)
                            == TWHControl.whcBody && status == 0;
                    col45.setOnclick("selectCWCode(this)");
                    // PartCode_ is added to the editor's data fields so the editor carries the
                    // part code along with the warehouse code.
                    col45.getEditor().getDataField().add("PartCode_");
                    col45.setReadonly(!readonly);
                } else {
                    col45 = new StringField(grid, Lang.as("仓别"), "CWCode_", 0);
                }
                AbstractField col47 = new StringField(grid, Lang.as("派工单号"), "WPNo_", 6);
                AbstractField col13 = new DoubleField(grid, Lang.as("完工数量"), "FinishNum", 4);

                // Plugin columns are collected so the phone layout can pair them two per line and
                // the PC layout can list them among the optional columns.
                List<AbstractField> list = new ArrayList<>();
                // 插件安装
                pluginsList.forEach(item -> {
                    Collection<? extends AbstractField> itemParts = item
                            .modify_attachGrid(this.jspPage.getForm(), grid);
                    list.addAll(itemParts);
                });
                // 删除按钮栏位
                pluginsList.forEach(item -> {
                    // Each plugin decides on its own delete button from the status, the scanning
                    // mode, the grid and the fdDelete field passed in.
                    item.modify_addDeleteButton(status, allowScan, grid, fdDelete);
                });

                new StringField(grid, Lang.as("备注"), "Remark_", 20).setReadonly(status != 0);

                // The content link opens modifyBody for the row's document and line number; it
                // sticks to the right edge of the grid so it stays visible while scrolling.
                OperaField opera1 = new OperaField(grid);
                opera1.setField("opera1").setValue(Lang.as("内容")).setShortName("");
                opera1.createUrl((ds, url) -> {
                    url.setSite("TFrmBOMDayProduce.modifyBody");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                    url.putParam("it", ds.getString("It_"));
                });
                opera1.setStickyRow(AbstractField.StickyRow.right);

                OperaField opera3 = null;
                // The copy operation is added only when CorpConfig.showOPCopyOpera is on, and its
                // link target is filled only for drafts, so copyItem can be reached only while the
                // report can change.
                if (CorpConfig.showOPCopyOpera(this)) {
                    opera3 = new OperaField(grid);
                    opera3.setValue(Lang.as("复制")).setShortName("");
                    opera3.createUrl((record, url) -> {
                        if (status == 0) {
                            url.setSite("TFrmBOMDayProduce.copyItem");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                        }
                    });
                }
                // Phone editors are plain inputs whose role attribute names the field;
                // onGridEdit_phone handles input events and reads any row data carried in data
                // attributes.
                if (TFrmBOMDayProduce.this.getClient().isPhone()) {
                    col5.createText((record, html) -> {
                        String input1;
                        // With barcode scanning allowed, the qualified quantity input is
                        // read-only, because appendToOP maintains OutNum_ from the scans.
                        if (!allowScan) {
                            input1 = "<input type='text' role='OutNum_' value='%s' data-out_num_='%s'  style='width: 5em' " +
                                    "onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        } else {
                            input1 = "<input type='text' role='OutNum_' value='%s' data-out_num_='%s' readonly='readonly' style='width: 5em' " +
                                    "onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        }
                        // Fields carried with the quantity input: line number, process, pack size,
                        // price, remark and scrap, giving the phone script the row's context when
                        // OutNum_ changes.
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        map.put("ProcCode_", record.getString("ProcCode_"));
                        map.put("Rate1_", record.getString("Rate1_"));
                        map.put("OriUP_", record.getString("OriUP_"));
                        map.put("Remark_", record.getString("Remark_"));
                        map.put("SrcapNum_", record.getString("SrcapNum_"));
                        // The row map is turned into JSON and then escaped before it goes into the
                        // single-quoted data-out_num_ attribute. Its double quotes become &quot;
                        // and any single quote becomes &#39;, so the attribute stays intact for
                        // onGridEdit_phone.
                        html.println(input1, escapeHtml(record.getString(col5.getField())),
                                escapeHtml(JsonTool.toJson(map)));
                    });
                    // Piece count, amount and input quantity are rendered as spans with a role
                    // attribute: visible but not typed into, and the script can find them by role.
                    col11.createText((record, html) -> {
                        html.println("<span role='%s'>%s</span>", col11.getField(), escapeHtml(record.getString(col11.getField())));
                    });
                    col10.createText((record, html) -> {
                        html.println("<span role='%s'>%s</span>", col10.getField(), escapeHtml(record.getString(col10.getField())));
                    });
                    col4.createText((record, html) -> {
                        html.println("<span role='%s'>%s</span>", col4.getField(), escapeHtml(record.getString(col4.getField())));
                    });
                    col6.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' " +
                                "onclick='this.select()' " +
                                "oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col6.getField(), escapeHtml(record.getString(col6.getField())));
                    });

                    // Line picker pair: a visible name input whose id is the record number
                    // followed by the field name, and a hidden code input built the same way. On
                    // record 3 the ids are 3WatchStaffName_ and 3WatchStaff_, which lets
                    // selectDepartment_phone reach the hidden input of the same row.
                    col22.createText((record, html) -> {
                        String input = "<input type='text' id='%s' role='%s' value='%s' style='width: 7em'" +
                                " onclick=\"selectDepartment_phone(this,'%s','%s')\"/>";
                        html.println(input, record.dataSet().recNo() + col22.getField(), col22.getField(),
                                escapeHtml(record.getString(col22.getField())), col21.getField(), col21.getField());

                        String input2 = "<input type='text' id='%s' role='%s' value='%s' style='display: none;'/>";
                        html.println(input2, record.dataSet().recNo() + col21.getField(), col21.getField(),
                                escapeHtml(record.getString(col21.getField())));
                    });
                    // Staff inputs are editable on phones only for drafts under the two customer
                    // plugins; both variables are checked because they stay null when the columns
                    // were not created.
                    if ((isJiangShan || is214021) && status == 0) {
                        if (col32 != null && col31 != null) {
                            String col32Field = col32.getField();
                            String col31Field = col31.getField();
                            col32.createText((record, html) -> {
                                String input = "<input type='text' id='%s' role='%s' value='%s' style='width: 19em'\n" +
                                        "onclick=\"selectStaffCode_phone(this,'%s','%s')\"/>\n";
                                html.println(input, record.dataSet().recNo() + col32Field, col32Field, escapeHtml(record.getString(col32Field)),
                                        col31Field, col31Field);
                                String input2 = "<input type='text' id='%s' role='%s' value='%s' style='display: none;'/>";
                                html.println(input2, record.dataSet().recNo() + col31Field, col31Field, escapeHtml(record.getString(col31Field)));
                            });
                        }

                        // Machine head uses the same pairing as the line picker: a hidden
                        // MachineHead_ input and a visible name input whose onclick calls
                        // selectStaffCode_phone with width 5em, the code field twice and the extra
                        // argument 1.
                        if (col33 != null && col34 != null) {
                            String input = "<input id='%s' type='text' role='%s' value='%s'" +
                                    " style='width: %sem' onclick='%s(this,\"%s\",\"%s\",\"%s\")'" +
                                    " oninput='onGridEdit_phone(this)'/>\n";

                            String hideInput = "<input id='%s' type='text' role='%s' value='%s'" +
                                    " style='display: none;' onclick='this.select()' oninput='onGridEdit_phone(this)'/>\n";
                            String col33Field = col33.getField();
                            String col34Field = col34.getField();
                            // 机台长
                            col34.createText((ds, html) -> {
                                html.print(hideInput, ds.dataSet().recNo() + col33Field, col33Field, escapeHtml(ds.getString(col33Field)));
                                html.print(input, ds.dataSet().recNo() + col34Field, col34Field, escapeHtml(ds.getString(col34Field)),
                                        5, "selectStaffCode_phone", col33Field, col33Field, "1");
                            });
                        }
                    }

                    // The default storage location is typed directly; saveData refuses values
                    // longer than 30 characters and names the line in its message.
                    col46.createText((record, html) -> {//默认储位
                        String input1 = "<input type='text' role='%s' value='%s' style='width: 5em' " +
                                "onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input1, col46.getField(), escapeHtml(record.getString(col46.getField())));
                    });

                    // Delete and copy operations join the first phone line only for drafts without
                    // barcode scanning; otherwise the line shows only number, name and the content
                    // link.
                    if (status == 0 && !allowScan) {
                        grid.addLine().addItem(it, col2, fdDelete, opera3, opera1);
                    } else {
                        grid.addLine().addItem(it, col2, opera1);
                    }
                    // Fixed phone lines pair related values: process and unit, dispatched and
                    // finished, pieces and input, qualified and scrap, price and amount,
                    // in-process stock and pick status.
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col12, col13).setTable(true);
                    grid.addLine().addItem(col11, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col8, col14).setTable(true);

                    // The management number always gets its own line; isJiangShan adds lines for
                    // assisting staff and machine head after it.
                    if (isJiangShan) {
                        grid.addLine().addItem(col29).setTable(true);
                        grid.addLine().addItem(col32).setTable(true);
                        grid.addLine().addItem(col34).setTable(true);
                    } else {
                        grid.addLine().addItem(col29).setTable(true);
                    }
                    // Plugin columns fill lines two at a time, and an odd last one stands alone:
                    // with 5 columns the lines hold 0 and 1, 2 and 3, then 4 by itself.
                    for (int i = 0; i < list.size(); i += 2) {
                        if (i == list.size() - 1) {
                            grid.addLine().addItem(list.get(i));
                        } else {
                            grid.addLine().addItem(list.get(i), list.get(i + 1)).setTable(true);
                        }
                    }
                    grid.addLine().addItem(col30);
                    grid.addLine().addItem(col46);
                } else {
                    // PC optional columns: GridColumnsManager shows or hides each of these from
                    // the user's saved settings. Plugin columns follow, then machine-head,
                    // OP-field and QC-return columns under the conditions that created them, and
                    // finally the default storage location.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col15);
                    items.add(col16);
                    items.add(col27);
                    items.add(col21);
                    items.add(col22);
                    items.add(col31);
                    items.add(col32);
                    items.add(col29);
                    items.add(col30_1);
                    items.add(col30);
                    items.add(col18);
                    items.add(col35);
                    items.add(col36);
                    items.add(col37);
                    items.add(col38);
                    items.add(col39);
                    items.add(col42);
                    items.add(col43);
                    items.add(col44);
                    items.add(col45);
                    items.add(col47);
                    items.addAll(list);
                    if (isJiangShan) {
                        items.add(col33);
                        items.add(col34);
                    }
                    if (CorpConfig.enableOPFields(this)) {
                        items.add(col19);
                        items.add(col20);
                        items.add(col23);
                        items.add(col24);
                        items.add(col25);
                        items.add(col26);
                        items.add(col28);
                    }
                    if (col40 != null) {
                        items.add(col40);
                    }
                    items.add(col46);

                    // Extra lines render only for rows that have a remark.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // Settings are stored under TFrmBOMDayProduce.modify, the key setCustomGrid
                    // edits; the last argument is true only for drafts.
                    gcm.loadFromMongo("TFrmBOMDayProduce.modify", items, status == 0);
                }
                return null;
            }

            // Adds the edit page scripts and two hidden blocks: one for sign-off remarks that
            // posts to examine, one for choosing the picking department and process. page_main
            // receives the status, and initTran receives the auto-save interval from TranAutoSave.
            @Override
            public void initScript(UIFormHorizontal form) {
                // The status comes from the head row in the form and is passed to page_main, so
                // the script can tell a draft from other states.
                int status = form.current().getInt("Status_");
                jspPage.addScriptFile("js/pur/TFrmBOMDayProdu_modify.js");
                jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce-4.js");
                jspPage.addScriptCode(html -> {
                    // SupplyQuotationGrade is written into the page as a boolean before page_main
                    // runs.
                    boolean supply = SupplyQuotationGrade.isOn(this);
                    html.println("Application.SupplyQuotationGrade=%s;", supply);
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trCheck();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
                jspPage.appendContent(html -> {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("%s<input id='checkRemark' name='checkRemark'",
                            Lang.as("签核备注："));
                    html.println("placeholder='%s' />",
                            Lang.as("在此输入签核备注"));
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    // The confirm button passes TFrmBOMDayProduce.examine to submitCheck, so the
                    // remark ends up at the sign-off handler.
                    html.println("<button onclick='submitCheck(\"TFrmBOMDayProduce.examine\")'>%s</button>",
                            Lang.as("确认"));
                    html.println("</div>");
                    html.println("</div>");
                });
                // 领料部门与领料制程的输入框
                jspPage.appendContent(html -> {
                    html.println("<div id='appendBA' style='display: none;'>");
                    html.println("<div>");
                    // Hidden inputs keep the chosen codes while the visible read-only inputs show
                    // names; each dialog receives both ids separated by a comma.
                    html.println("<input type='hidden' id='newDeptCode' name='newDeptCode'/>");
                    html.println("%s<input type='text' id='newDeptCode_name'", Lang.as("领料部门："));
                    html.println("placeholder='%s' readonly='readonly'/>", Lang.as("点击选择领料部门"));
                    html.println("<span>");
                    html.println("<a href=\"javascript:showDepartmentDialog('newDeptCode,newDeptCode_name')\">");
                    html.println("<img src='%s'></a>", imageConfig.SEARCH_ICON());
                    html.println("</span>");
                    html.println("</div>");

                    html.println("<div>");
                    html.println("<input type='hidden' id='procCode' name='procCode'/>");
                    html.println("%s<input type='text' id='newProcName' name='newProcName'", Lang.as("领料制程："));
                    html.println("readonly='readonly' placeholder='%s' />", Lang.as("点击选择领料制程"));
                    html.println("<span>");
                    html.println("<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                    html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                    html.println("</span>");
                    html.println("</div>");

                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<button onclick='submitBA()'>%s</button>", Lang.as("确认"));
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            // Footer buttons by status: workflow buttons at status 2, add and scan buttons for
            // drafts, plugin buttons at status 0 or 1, and quick print on phones for the two
            // customer plugins. flowIt and tbNo come from the request, as the redirects from
            // examine provide them.
            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                String flowIt = getRequest().getParameter("flowIt");
                String tbNo = getRequest().getParameter("tbNo");

                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer,
                            null, "TFrmBOMDayProduce.examine");
                }
                int workType = dataOut().head().getInt("WorkType_");
                if (status == 0) {
                    // Add is hidden for user 18402016 and when barcode scanning is on for a
                    // final-process report; with scanning on and WorkType_ 2 the barcode scan link
                    // from initLinkOpera takes its place.
                    if (ps.isAppend() && !"18402016".equals(getUserCode())
                            && (!allowScan || workType != 2)) {
                        footer.addButton(Lang.as("增加"),
                                "TFrmBOMDayProduce.importWP");
                        if (EnableScanWPQRCode.isOn(this)) {
                            String procCode = BAOPDefaultProcCode.value(this);
                            if (TFrmBOMDayProduce.this.getClient().isPhone()) {
                                // For is214021 the phone scan opens the scanWKNo page with the
                                // report number and default process; other phones call the
                                // scanQrcode script with report number, process code and name,
                                // leaving the department slots empty so the report's own
                                // department is used.
                                if (is214021) {
                                    UrlRecord url = new UrlRecord();
                                    url.setSite("TFrmBOMDayProduce.scanWKNo");
                                    url.putParam("tbNo", dataOut().head().getString("TBNo_"))
                                            .putParam("procCode", procCode);
                                    String url2 = url.getUrl();
                                    footer.addButton(Lang.as("扫一扫"), url2);
                                } else {
                                    BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this,
                                            BomProcessEntity.class);
                                    String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                                    footer.addButton(Lang.as("扫一扫"),
                                            String.format("javascript:scanQrcode('%s','%s','%s','','','','')",
                                                    dataOut().head().getString("TBNo_"), procCode, procName));
                                }
                            }
                        }
                    }
                }
                if (status == 1 || status == 0) {
                    // 插件安装事件
                    DataRow dataRow = new DataRow();
                    dataRow.setValue("tbNo", dataOut().head().getString("TBNo_"));
                    dataRow.setValue("status", status);
                    pluginsList.forEach(item -> {
                        item.modify_attachFooter(this, footer, dataRow);
                    });
                }
                // 快印
                if (TFrmBOMDayProduce.this.isPhone() && (isJiangShan || is214021)) {
                    // Quick print sends the same sendPrint parameters as the print menu link, but
                    // takes the download service and export key from this document object.
                    UrlRecord url = new UrlRecord();
                    url.setName(Lang.as("快印"));
                    url.setSite("TFrmBOMDayProduce.sendPrint");
                    url.putParam("service", this.getServiceDownload());
                    url.putParam("key", this.getServiceDownloadExportKey());
                    url.putParam("tbNo", dataOut().head().getString("TBNo_"));
                    url.putParam("status", String.valueOf(status));
                    url.putParam("class", "TExportTranOP");
                    url.putParam("printClassName", "TRptTranOP");
                    footer.addButton(Lang.as("快印"), url.getUrl());
                }

            }

            // Help panel; the field abbreviation notes are skipped on phones, where columns show
            // their full titles.
            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataSet) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("修改生产报工单"));
                if (!this.jspPage.getForm().getClient().isPhone()) {
                    section.addLine(Lang.as("栏位简写说明："));
                    section.addLine(Lang.as("生产数量->生产 | 已报数量->已报"));
                    section.addLine(Lang.as("投产数量->投产 | 合格数量->合格"));
                    section.addLine(Lang.as("报废数量->报废 | 在制库存->在制"));
                    section.addLine(Lang.as("领料状态->状态 | 加工单价->单价"));
                }
                section.addLine(Lang.as("单身也有转至部门，在制库存的更改是取单身的转至部门"));
            }

            // Sums amount, input, qualified and scrap quantities over every line and shows them
            // with the ids totalAmount, totalNum, totalOutNum and totalSrcapNum, which page
            // scripts can address. first() is called so the loop covers all lines no matter where
            // the cursor was left.
            @Override
            public void initDataTotal(UISheetLine section, DataSet dataSet) {
                double totalAmount = 0.0;
                double totalNum = 0.0;
                double totalOutNum = 0.0;
                double totalSrcapNum = 0.0;
                dataSet.first();
                while (dataSet.fetch()) {
                    totalAmount = totalAmount + dataSet.getDouble("Amount_");
                    totalNum = totalNum + dataSet.getDouble("Num_");
                    totalOutNum = totalOutNum + dataSet.getDouble("OutNum_");
                    totalSrcapNum = totalSrcapNum + dataSet.getDouble("SrcapNum_");
                }

                UIComponent line1 = new UIComponent(section);
                new StrongItem(line1).setName(Lang.as("本单金额")).setValue(totalAmount).setId("totalAmount");
                new StrongItem(line1).setName(Lang.as("，投产数量")).setValue(totalNum).setId("totalNum");
                UIComponent line2 = new UIComponent(section);
                new StrongItem(line2).setName(Lang.as("合格数量")).setValue(totalOutNum).setId("totalOutNum");
                new StrongItem(line2).setName(Lang.as("，报废数量")).setValue(totalSrcapNum).setId("totalSrcapNum");
            }

            // Toolbar links by status and role: sign-off history for status 2; price update,
            // imports, scrap, QC submission and order import for drafts; box data for
            // final-process reports when the lot-number menu is ordered; plugin links; copy and
            // paste of the report through credential tickets; createOP for user 18402016; column
            // settings; and attachments unless voided.
            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataSet, MemoryBuffer buff) {
                int status = dataSet.head().getInt("Status_");
                int workType = dataSet.head().getInt("WorkType_");
                String tbNo = dataSet.head().getString("TBNo_");

                UISheetUrl section = new UISheetUrl(toolbar);
                if (status == 2) {
                    section.addUrl()
                            .setName(Lang.as("查看签核记录"))
                            .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
                if (status == 0) {
                    section.addUrl().setName(Lang.as("更新加工单价"))
                            .setSite("TFrmBOMDayProduce.updateOriUP");
                    section.addUrl().setName(Lang.as("导入上部门报工明细"))
                            .setSite("TFrmBOMDayProduce.importFromDept");
                    // The barcode scan link needs both a final-process report and the scan option;
                    // it pairs with the add button that initBottom hides in the same case.
                    if (workType == 2 && allowScan) {
                        section.addUrl().setName(Lang.as("条码扫描"))
                                .setSite("TFrmBOMDayProduce.scanBarcode");
                    }
                    section.addUrl().setName(Lang.as("报废录入"))
                            .setSite("TFrmBOMDayProduce.importSrcap");
                    section.addUrl().setSite("TFrmBOMDayProduce.submission")
                            .setName(Lang.as("送检")).putParam("tbNo", tbNo);
                    section.addUrl().setSite("TFrmBOMDayProduce.searchODToOP")
                            .setName(Lang.as("从订单导入"));
                }
                // Box data maintenance passes tbNo and status as parameters so prodayDetail can
                // read both.
                if (CusMenus.isOrderMenu(this, "FrmPartLotNo") && (workType == 2)) {
                    section.addUrl().setName(Lang.as("分箱数据维护"))
                            .setSite("TFrmBOMDayProduce.prodayDetail")
                            .putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
                }
                // 插件安装
                pluginsList.forEach(item -> {
                    item.modify_attachUrl(this, section, dataSet);
                });
                if (!"18402016".equals(this.getUserCode())) {
                    // The current report's ticket is compared with the one held in memory. The
                    // copy link appears only when they differ, and the paste link further needs a
                    // draft and a stored ticket; user 18402016 gets neither.
                    CredentialTicket currentTicket = TicketFactory.create(dataSet.head().getString("TB_"));
                    CredentialTicket memoryTicket = TicketFactory.load(this);
                    currentTicket.setTBNo(tbNo);
                    if (!currentTicket.equals(memoryTicket)) {
                        UrlRecord url1 = section.addUrl();
                        url1.setName(Lang.as("复制此单到内存"));
                        url1.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
                        // 追加粘贴链接
                        if (status == 0 && memoryTicket != null) {
                            UrlRecord url2 = section.addUrl();
                            url2.setName(Lang.as("粘贴"));
                            url2.setSite(memoryTicket.getPasteUrl("TFrmBOMDayProduce.modify", tbNo));
                        }
                    }
                }
                // createOP is offered to user 18402016 for effective reports (status 1) whose
                // Process_ is not 2.
                if (status == 1 && dataSet.head().getInt("Process_") != 2 &&
                        dataSet.head().getInt("Process_") != 2 && "18402016".equals(this.getUserCode())) {
                    section.addUrl().setName(Lang.as("生成报工单")).setSite("TFrmBOMDayProduce.createOP")
                            .putParam("tbNo", tbNo);
                }
                UrlRecord url2 = section.addUrl();
                url2.setName(Lang.as("表格自定义")).setSite("TFrmBOMDayProduce.setCustomGrid");
                // Attachment link with a badge count, for every status except voided (-1).
                if (status != -1) {
                    section.addUrl(NumBadgeItem.get(this.jspPage, Lang.as("夹带附档"),
                            "TFrmBOMDayProduce.uploadFile", tbNo)).putParam("status", String.valueOf(status));
                }
            }

            // No export links are added on the edit page.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile exportFile) {
            }

            // Print links: the main report always; a lot-label print for isJiangShan on phones,
            // which sets label=true so sendPrint gathers every box UID itself; then plugin links.
            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                String status = head.getString("Status_");
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("生产报工单"));
                url.setSite("TFrmBOMDayProduce.sendPrint");
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());
                url.putParam("tbNo", tbNo);
                url.putParam("status", status);
                url.putParam("class", "TExportTranOP");
                url.putParam("printClassName", "TRptTranOP");
                if (isJiangShan && TFrmBOMDayProduce.this.isPhone()) {
                    UrlRecord url2 = section.addUrl();
                    url2.setName(Lang.as("批号打印"));
                    url2.setSite("TFrmBOMDayProduce.sendPrint");
                    url2.putParam("service", export.getService());
                    url2.putParam("key", export.getKey());
                    url2.putParam("tbNo", tbNo);
                    url2.putParam("status", status);
                    url2.putParam("class", "TExportTranOP");
                    url2.putParam("printClassName", "TRptTranOPDetail");
                    url2.putParam("label", "true");
                }
                // 插件安装事件
                pluginsList.forEach(plugin -> {
                    plugin.modify_attachPrint(section, head, tbNo, export);
                });
            }

            // Keeps the shopping cart counter in step: a draft records its line count and any
            // other status removes the entry. The deptCode saved here, and again by saveData, is
            // what importWP, importFromWP, importSrcap, importFromDept, searchODToOP, appendBody
            // and appendToOP read as the reporting department.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataSet) {
                DataRow head = dataSet.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");

                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.OP, tbNo, dataSet.size());
                } else {
                    shop.delete(TBType.OP, tbNo);
                }
                buff.setValue("deptCode", head.getString("DeptCode_"));
            }
        };
        // Service names the builder uses for loading, saving, status change and workflow status;
        // they are set before execute runs the overrides.
        build.setFormId("TFrmBOMDayProduce");
        build.setFormName(Lang.as("生产报工单"));
        build.setServiceDownload("TAppODToTB.download");
        build.setServiceModify("TAppODToTB.Modify");
        build.setServiceUpdateStatus("TAppODToTB.update_status");
        build.setServiceWorkFlowStatus("TAppODToTB.updateFlowH_B");
        return build.execute();
    }

    /**
     * Escapes the five characters that can break out of HTML text or a quoted attribute. The
     * single quote matters because the phone editors build inputs with single-quoted attributes
     * such as value='%s'. For example, O'Neil becomes O&#39;Neil and a<b becomes a&lt;b. A null
     * input returns null.
     */
    private static String escapeHtml(String text) {
        // A null input returns before the builder is sized from its length.
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // 分箱维护页面的插件扩展点
    public interface Plugin_TFrmBOMDayProduce_prodayDetail extends Plugin {
        /**
         * Adds search fields to the box page; called after the read-only report number field is
         * created.
         */
        void prodayDetail_attachSearch(IForm form, UIFormSearch search);

        /**
         * Returns extra columns: on phones the first is paired with quantity and the rest go two
         * per line; on PCs they stay in creation order after quantity.
         */
        List<AbstractField> prodayDetail_attachGrid(DataGrid grid, int status);

        /**
         * Lets plugins give their columns phone input editors; called only for drafts on phones,
         * before the layout consumes the list.
         */
        void prodayDetail_cusPhoneField(List<AbstractField> colList);
    }

    // 提交审核
    public IPage submission() throws DataException {
        // Sends the report to inspection by delegating to IqcCreateTB with this form's simple name
        // and the tbNo parameter; the page returned is whatever frmSubmission builds.
        String tbNo = this.getRequest().getParameter("tbNo");
        IqcCreateTB svr = SpringBean.get(IqcCreateTB.class);
        return svr.frmSubmission(this, TFrmBOMDayProduce.class.getSimpleName(), tbNo);
    }

    /**
     * Column settings for the box grid; the owner key TFrmBOMDayProduce.prodayDetail matches the
     * key prodayDetail loads.
     */
    public IPage setExecuteProdayDetail() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmBOMDayProduce.prodayDetail", Lang.as("分箱数据维护"));
        page.setOwnerPage("TFrmBOMDayProduce.prodayDetail");
        page.setAction("TFrmBOMDayProduce.setExecuteProdayDetail");
        page.call();
        return page;
    }

    // 分箱维护
    public IPage prodayDetail() {
        // Box (lot) data page for one report. tbNo and status arrive through the edit page's
        // buffer; drafts get grade changes, save, effect, scanning and a cause dialog.
        // submit1=true makes the report effective instead of drawing the grid. Rows come from
        // searchProdayDetail and sit in form2, which posts the checked rows to sendPrint.
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        // 菜单帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护批号产品分箱数据信息"));

        // Uses the edit page's buffer, so selectProdayDetail, updateReject, copyDetailItem and
        // deleteDetailItem can leave tbNo, status or msg for this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            String value = page.getValue(buff, "status");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存异常，单号为空，请重新进入此页面！"));
                return page;
            }

            if (Utils.isEmpty(value)) {
                page.setMessage(Lang.as("缓存异常，单据状态为空，请重新进入此页面！"));
                return page;
            }
            // Integer.valueOf throws NumberFormatException for non-numeric text; a status of 0
            // means draft and unlocks the editing controls below.
            int status = Integer.valueOf(value);

            // 分箱维护页面审核按钮与保存按钮
            UIFooter footer = page.getFooter();
            if (status == 0) {
                footer.setCheckAllTargetId("checkBoxName");
                UIComboBox box = new UIComboBox(footer);
                // Grade codes 1 to 4 match the grade column's text further down, and the blank
                // first entry is the prompt; updateReject stores the code it receives as opera in
                // Reject_.
                box.add("", Lang.as("修改为:"));
                box.add("1", "&nbsp;&nbsp;" + Lang.as("合格"));
                box.add("2", "&nbsp;&nbsp;" + Lang.as("让步接收"));
                box.add("3", "&nbsp;&nbsp;" + Lang.as("不合格"));
                box.add("4", "&nbsp;&nbsp;" + Lang.as("废品"));
                box.setId("comboBox1");
                box.setChangeScript(true);

                if (getClient().isPhone()) {
                    footer.addButton(Lang.as("保存"),
                            "javascript:saveTran_phone('TFrmBOMDayProduce.saveProdayDetail',this)");
                } else {
                    footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmBOMDayProduce.saveProdayDetail')");
                }

                // Effect reloads this page with submit1=true; the branch further down sets status
                // 1 instead of drawing the grid.
                footer.addButton(Lang.as("生效"), "TFrmBOMDayProduce.prodayDetail?submit1=true");

                // 初始化手持枪扫描
                BarcodeScan bs = new BarcodeScan();
                if (!getClient().isPhone())
                    bs.setOwner(footer);

                // 扫描框自动选中，并启用自动保存
                page.addScriptCode(h -> {
                    // Selects the scanner box on load and on click, so each scan replaces the
                    // previous text; autosave posts to saveProdayDetail.
                    h.print("$('#%s').select();", bs.getId());
                    h.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                    h.println("initAutoSave('TFrmBOMDayProduce.saveProdayDetail');");
                });

                // 输入异常原因
                page.appendContent(h -> {
                    h.println("<div id='causeRemarkHtml' style='display: none;'>");
                    h.println("<div style='margin-top: 2em;'>");
                    h.println("%s<input id='causeRemark' name='causeRemark'", Lang.as("异常原因："));
                    h.println("placeholder='%s' />", Lang.as("在此输入异常原因"));
                    h.println("</div>");
                    h.println("<div style='margin: 1.5em;'>");
                    h.println("<p style='color:red;' id='causeMsg'></p>");
                    // The cause dialog's confirm passes TFrmBOMDayProduce.updateReject to
                    // causeRemark; updateReject reads the remark as cause with the chosen grade.
                    h.println("<button onclick='causeRemark(\"TFrmBOMDayProduce.updateReject\")'>%s</button>",
                            Lang.as("确认"));
                    h.println("</div>");
                    h.println("</div>");
                });
            }

            // 菜单上的信息
            UIHeader header = page.getHeader();
            header.addLeftMenu("TFrmBOMDayProduce.modify?tbNo=" + tbNo, Lang.as("修改报工单"));
            header.setPageTitle(Lang.as("分箱数据维护"));

            // 功能选单中的信息
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Label printing submits form2, which posts the checked boxes to sendPrint.
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("打印标签"));
            url1.setSite("javascript:submitForm('form2')");

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(h -> {
                h.println("trCheck();");
            });

            // 自定义功能对接
            List<Plugin_TFrmBOMDayProduce_prodayDetail> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_TFrmBOMDayProduce_prodayDetail.class);

            // 查询条件
            UIFormHorizontal search = page.createSearch(buff);
            StringField fdTBNo = new StringField(search, Lang.as("报工单号"), "TBNo_");
            fdTBNo.setReadonly(true);
            search.current().setValue("TBNo_", tbNo);
            pluginsList.forEach(item -> item.prodayDetail_attachSearch(this, search));

            // 生效逻辑
            String submit = this.getRequest().getParameter("submit1");
            // Effect branch: status 1 through update_status. A failure returns here with the
            // service message; success opens the edit page with a success message.
            if ((submit != null) && "true".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo).setValue("Status_", 1);
                ServiceSign svr = ManufactureServices.TAppODToTB.update_status.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
                }
                buff.setValue("msg", Lang.as("单据生效成功！"));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            // Loads the box rows for the report; a service failure shows the message without any
            // grid.
            ServiceSign svr = ManufactureServices.TAppODToTB.searchProdayDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // form2 wraps the grid so checked rows post as checkBoxName; sendPrint receives
            // printClassName TRptTranOPDetail without label=true and therefore prints the checked
            // rows, returning to this page through lastUrl and lastName.
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            form2.addHidden("tbNo", tbNo);
            form2.setAction("TFrmBOMDayProduce.sendPrint");
            form2.addHidden("status", "0");
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");
            form2.addHidden("cause", "");
            form2.addHidden("lastUrl", "TFrmBOMDayProduce.prodayDetail");
            form2.addHidden("lastName", Lang.as("分箱数据维护"));

            DataGrid grid = page.createGrid(form2, dataOut);

            // 选择
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center")
                    .setShortName("");
            // The checkbox value is UID and grade joined by a backquote, for example 57`2;
            // updateReject keeps only the part before the backquote.
            select.createText((ds, h) -> {
                h.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", ds.getString("UID_"),
                        ds.getString("Reject_"));
            });
            // 产品编号
            new StringField(grid, Lang.as("商品编号"), "PartCode_", 0);
            // UID_
            new StringField(grid, "UID_", "UID_", 0);
            // 序号
            ItField it = new ItField(grid);
            // 品名、规格
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("").setWidth(10);
            // 简述
            StringField col2 = new StringField(grid, Lang.as("描述"), "EnDesc_", 8);
            col2.setReadonly(status != 0);
            // 批号
            StringField col3 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
            // 数量
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            col4.setReadonly(status != 0);

            // 考虑到桌面要求其他自定义列排在数量后，手机排在备注前，所以做此处理
            List<AbstractField> colList = new ArrayList<AbstractField>();
            // Plugin columns are collected before the remark column is created, so on PCs they
            // follow quantity.
            pluginsList.forEach(item -> colList.addAll(item.prodayDetail_attachGrid(grid, status)));

            // 说明
            StringField col12 = new StringField(grid, Lang.as("备注"), "Remark_", 9);
            col12.setReadonly(status != 0);

            // 实际产品
            StringField col15 = new StringField(grid, "", "RealityPartCode_");
            col15.setReadonly(status != 0);
            StringField col14 = new StringField(grid, Lang.as("实际产品"), "RealityPartCode_Name_", 8);
            col14.setOnclick(String.format("selectPartCode1(this,'%s')", col14.getField()));
            col14.setReadonly(status != 0);

            AbstractField col11 = null;
            col11 = new OptionField(grid, Lang.as("等级"), "Reject_", 3);
            col11.setAlign("center");
            // Grade codes 1 to 4 map to the same four labels as the combo box; any other value,
            // including 0 for a row without a grade, prints nothing.
            col11.createText((ds, h) -> {
                int reject = ds.getInt("Reject_");
                switch (reject) {
                // 1   合格     2   让步接收     3   不合格    4  废品
                case 1:
                    h.print(Lang.as("合格"));
                    break;
                case 2:
                    h.print(Lang.as("让步接收"));
                    break;
                case 3:
                    h.print(Lang.as("不合格"));
                    break;
                case 4:
                    h.print(Lang.as("废品"));
                    break;
                default:
                    h.print("");
                }
            });

            // 复制删除
            OperaField opera1 = null;
            OperaField opera2 = null;
            // Copy and delete links by UID, only for drafts; both handlers return here with a
            // message in the edit page's buffer.
            if (status == 0) {
                opera1 = new OperaField(grid);
                opera1.setValue(Lang.as("复制")).setShortName("");
                opera1.createUrl((ds, h) -> {
                    h.setSite("TFrmBOMDayProduce.copyDetailItem");
                    h.putParam("uid", ds.getString("UID_"));
                });

                opera2 = new OperaField(grid);
                opera2.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                opera2.createUrl((ds, h) -> {
                    h.setSite("TFrmBOMDayProduce.deleteDetailItem");
                    h.putParam("uid", ds.getString("UID_"));
                });
            }

            if (getClient().isPhone()) {
                // 手机端可编辑时使用输入框
                if (status == 0) {
                    //设置输入框
                    col2.createText((ds, h) -> {
                        // Phone editors for description, quantity and remark exist only for
                        // drafts; other statuses show the plain values.
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        // The value attribute is single-quoted, so escapeAttr has to turn
                        // apostrophes into &#39; or the input markup breaks.
                        h.println(input, col2.getField(), escapeAttr(ds.getString(col2.getField())));
                    });
                    col4.createText((ds, h) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("UID_", ds.getString("UID_"));
                        // The JSON text contains double quotes and sits in a single-quoted data
                        // attribute, so it must be escaped. For example, {"UID_":"x"} becomes
                        // {&quot;UID_&quot;:&quot;x&quot;}.
                        h.println(input, col4.getField(), escapeAttr(ds.getString(col4.getField())),
                                escapeAttr(JsonTool.toJson(map)));
                    });
                    col12.createText((ds, h) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        h.println(input, col12.getField(), escapeAttr(ds.getString(col12.getField())));
                    });

                    // 设置插件自定义列编辑框
                    pluginsList.forEach(item -> item.prodayDetail_cusPhoneField(colList));

                    // 加入选择框、商品编码和操作选项
                    grid.addLine().addItem(new AbstractField[] { select, it, col1, opera1, opera2 });
                } else {
                    grid.addLine().addItem(new AbstractField[] { select, it, col1 });
                }
                grid.addLine().addItem(new AbstractField[] { col3, col11 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col2 }).setTable(true);
                // Quantity shares its line with the first plugin column; remove(0) takes that
                // column out of colList so the loop pairs the rest. With 4 plugin columns, column
                // 0 goes with quantity, then 1 and 2 share a line and 3 stands alone.
                if (colList.isEmpty()) {
                    grid.addLine().addItem(new AbstractField[] { col4 }).setTable(true);
                } else {
                    // 第一个自定义列与数量放在同一行
                    grid.addLine().addItem(new AbstractField[] { col4, colList.remove(0) }).setTable(true);
                    // 剩下的列，两列一行
                    for (int i = 0; i < colList.size(); i += 2) {
                        PhoneLine addLine = grid.addLine().setTable(true);
                        addLine.addItem(new AbstractField[] { colList.get(i) });
                        if (i + 1 < colList.size())
                            addLine.addItem(new AbstractField[] { colList.get(i + 1) });
                    }
                }
                grid.addLine().addItem(new AbstractField[] { col12 }).setTable(true);
            } else {
                // 桌面版表格字段自定义
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // PC columns follow the saved settings under TFrmBOMDayProduce.prodayDetail, with
                // no extra optional list.
                gcm.loadFromMongo("TFrmBOMDayProduce.prodayDetail", null, true);
            }

            // 表格自定义
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName(Lang.as("表格自定义"))
                    .setSite("TFrmBOMDayProduce.setExecuteProdayDetail");

            // 信息提示
            String msg = page.getValue(buff, "msg");// 生效时可能出现问题，把错误信息添加在buff里让他显示即可
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * Editor for which lot-number fields show after a scan and under which titles, stored through
     * LotNoInfoManager. Saving posts the whole grid as JSON in showColumns with opera=modify;
     * restoreDefault saves without reading posted rows. The grid is rebuilt afterwards from
     * loadLotNoInfo.
     */
    public IPage setLotNoShowInfo() {
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addScriptFile("js/ord/od/CustomGridPage.js");
        jspPage.addCssFile("css/CustomGridPage.css");
        UIHeader header = jspPage.getHeader();

        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("修改报工单"));
        header.setPageTitle(Lang.as("设置批号扫描显示信息"));

        jspPage.addScriptFunction(html -> {
            // lotPost marks every row after the header as edited so tableGetData collects all of
            // them, then writes the operation and the JSON into the hidden inputs and submits.
            html.println("function lotPost(opera) {");
            html.println("  $('tr:gt(0)').each(function(){$(this).attr('role','edit')});");
            html.println("    var dataSet = tableGetData('dbgrid');");
            html.println("    $(\"input[name=opera]\").val(opera);");
            html.println("    $(\"input[name=showColumns]\").val(JSON.stringify(dataSet.getJSON()));");
            html.println("    $(\"form\").submit();");
            html.println("}");
        });

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:lotPost('modify')");
        footer.addButton(Lang.as("恢复默认"),
                String.format("javascript:lotPost('restoreDefault')"));

        LotNoInfoManager lm = new LotNoInfoManager(this);
        String opera = this.getRequest().getParameter("opera");
        if ("modify".equals(opera)) {
            String data = this.getRequest().getParameter("showColumns");
            if (data != null && !"".equals(data)) {
                // Old definitions are cleared and deleted before the posted rows are added in grid
                // order, so the saved order follows the rows as arranged with the up and down
                // buttons.
                lm.getDefines().clear();
                lm.delete();

                DataSet dataSet = new DataSet();
                dataSet.setJson(data);
                while (dataSet.fetch()) {
                    lm.addItem(dataSet.getString("field_"), dataSet.getString("title_"), dataSet.getBoolean("show_"));
                }

                lm.saveToMongo();
                jspPage.setMessage(Lang.as("保存成功！"));
            }
        } else if ("restoreDefault".equals(opera)) {
            // Saves the manager as constructed, without any posted rows.
            lm.saveToMongo();
            jspPage.setMessage(Lang.as("重置成功！"));
        }

        UIForm form = new UIForm(jspPage.getContent());
        new UIInput(form).setName("showColumns").setHidden(true);
        new UIInput(form).setName("opera").setHidden(true);

        DataSet dataOut = new DataSet();
        // The grid is filled from loadLotNoInfo after any save, so it shows what was stored.
        lm.loadLotNoInfo().forEach(i -> {
            dataOut.append();
            dataOut.setValue("it_", i.getIt_());
            dataOut.setValue("field_", i.getField_());
            dataOut.setValue("title_", i.getTitle_());
            dataOut.setValue("show_", i.isShow_());
        });

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        // 显示项
        new StringField(grid, Lang.as("序号"), "it_", 2);
        new StringField(grid, Lang.as("字段"), "field_", 4);
        new StringField(grid, Lang.as("列名"), "title_", 4).setReadonly(false);
        new BooleanField(grid, Lang.as("显示"), "show_", 4).setReadonly(false);

        // 移动
        new OperaField(grid).createText((ds, h) -> {
            // Up and down buttons call the script functions upper and lower to move rows; nothing
            // is stored until Save.
            UIButton upper = new UIButton(null).setText(Lang.as("向上↑")).setOnclick("upper(this)");
            UIButton lower = new UIButton(null).setText(Lang.as("向下↓")).setOnclick("lower(this)");
            h.print("%s %s", upper.toString(), lower.toString());
        });
        return jspPage;
    }

    // 修改异常状态等级
    public IPage updateReject() {
        // Changes the grade of checked box rows. opera carries the grade code and cause the
        // remark; each checked value is split on the backquote and only the UID goes to
        // updateReject. With no selection no service is called. Every outcome returns to
        // prodayDetail, which shows the buffered message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            String reject = this.getRequest().getParameter("opera");
            String cause = this.getRequest().getParameter("cause");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要修改等级的明细"));
                return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
            }

            DataSet dataSet = new DataSet();
            // Grade and cause go in the head, so one call applies them to every listed UID.
            dataSet.head().setValue("Reject_", reject);
            dataSet.head().setValue("Cause_", cause);
            for (String item : items) {
                dataSet.append();
                dataSet.setValue("UID_", item.split("`")[0]);
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.updateReject.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("修改成功"));
            }

            return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
        }
    }

    /**
     * Escapes the five characters that can end or alter a quoted HTML attribute, so a value is
     * safe inside either single or double quotes. A null input returns null. Each character is
     * replaced exactly once, so text that already contains "&amp;" becomes "&amp;amp;". For
     * example, a'b<c becomes a&#39;b&lt;c.
     */
    private static String escapeAttr(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Saves edited box rows posted as JSON by the save button or autosave, and writes a
     * ResultMessage to the response instead of returning a page. An empty set is refused before
     * any service call; otherwise each row is copied into a new set whose head holds the report
     * number from the edit page's buffer.
     */
    public void saveProdayDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = buff.getString("tbNo");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.saveProdayDetail.callLocal(this,
                    dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else
                result.setMessage(svr.dataOut().message());
        }
        // The reply is written after the buffer is closed, whether the save succeeded or not;
        // result stays false unless the service reported success.
        getResponse().getWriter().print(result);
    }

    /**
     * Duplicates one box row by UID through copyProdayDetail and leaves the outcome in the edit
     * page's buffer for prodayDetail to show.
     */
    public IPage copyDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);

            ServiceSign svr = ManufactureServices.TAppODToTB.copyProdayDetail.callLocal(this,
                    headIn);
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", Lang.as("复制成功！"));
            return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
        }
    }

    /**
     * Deletes one box row by UID. prodayDetail links here without sourcePage; scanLotNo passes its
     * own page name, so the user returns to the page that made the call.
     */
    public IPage deleteDetailItem() {
        String sourcePage = getRequest().getParameter("sourcePage");

        // The message goes to the buffer the target page reads: a given page's own, or the modify
        // page's one that the detail page shows its messages from.
        String page = Utils.isEmpty(sourcePage) ? "TFrmBOMDayProduce.prodayDetail" : sourcePage;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                Utils.isEmpty(sourcePage) ? "TFrmBOMDayProduce.modify" : page)) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);

            ServiceSign svr = ManufactureServices.TAppODToTB.deleteProdayDetail.callLocal(this,
                    headIn);
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", Lang.as("删除成功！"));
            return new RedirectPage(this, page);
        }
    }

    /**
     * Copies one report line, given by the tbNo and it parameters, through the copyItem service
     * and returns to the edit page; the copy link exists only for drafts.
     */
    public IPage copyItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");

            ServiceSign svr = ManufactureServices.TAppODToTB.copyItem.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", Lang.as("复制成功！"));
            return new RedirectPage(this, "TFrmBOMDayProduce.modify");
        }
    }

    /**
     * Lists the report's box rows for a stock transfer. The hidden appendToAH block asks for
     * source and target warehouses, the source prefilled with the finished-goods label; checked
     * rows and both codes post to createTransferOrder.
     */
    public IPage transferOrder() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("修改报工单"));
        header.setPageTitle(Lang.as("生成调拨单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.appendContent(html -> {
                html.println("<div id='appendToAH' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("%s<input id='SrcWHCode' name='SrcWHCode' value='%s' readonly='readonly'",
                        Lang.as("调出仓别："), Lang.as("成品仓"));
                html.println("placeholder='%s' style='width:13em'/>", Lang.as("请选择调出仓别"));
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('SrcWHCode')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("%s<input id='TarWHCode' name='TarWHCode' readonly='readonly' placeholder='%s'", Lang.as("调入仓别："), Lang.as("请选择调入仓别"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('TarWHCode')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAppendToAH()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("注：勾选所需要生成调拨单的商品明细"));

            // Rows come from the transferOrder service for the report number held in the edit
            // page's buffer.
            ServiceSign svr = ManufactureServices.TAppODToTB.transferOrder.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmBOMDayProduce.createTransferOrder");
            form2.setId("form2");
            form2.addHidden("srcWHCode", "");
            form2.addHidden("tarWHCode", "");
            form2.addHidden("tbNo", buff.getString("tbNo"));
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox packs part code, quantity and lot number with backquotes, for
                // example P01`5.0`L7; an empty lot leaves a trailing backquote, which
                // createTransferOrder keeps.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>", record.getString("PartCode_"),
                        record.getDouble("Num_"), record.getString("LotNo_"));
            });

            // 序号
            ItField it = new ItField(grid);
            // 批号
            StringField lotNo = new StringField(grid, Lang.as("批号"), "LotNo_", 2);
            // 品名规格
            DescSpecField descField = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            descField.setShortName("");
            // 单位
            StringField unitField = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            // 数量
            DoubleField numField = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            // 等级
            OptionField rejectField = new OptionField(grid, Lang.as("等级"), "Reject_", 3);
            rejectField.setAlign("center");
            rejectField.createText((record, html) -> {
                int reject = record.getInt("Reject_");
                switch (reject) {
                    case 1:
                        html.print(Lang.as("合格"));
                        break;
                    case 2:
                        html.print(Lang.as("让步接收"));
                        break;
                    case 3:
                        html.print(Lang.as("不合格"));
                        break;
                    case 4:
                        html.print(Lang.as("废品"));
                        break;
                    default:
                        html.print("");
                        break;
                }
            });

            // Only phones get an explicit line layout; PCs show the grid's columns as created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, descField);
                grid.addLine().addItem(lotNo, unitField).setTable(true);
                grid.addLine().addItem(numField, rejectField).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("生成调拨单"), "javascript:appendToAH(false);");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates a transfer (AH) document from checked rows. A selection and both warehouse codes are
     * required, and any missing one returns to transferOrder with a message. The head carries both
     * warehouses and the report number as remark; success opens the new document in
     * TFrmTranAH.modify.
     */
    public IPage createTransferOrder() {
        String tbNo = getRequest().getParameter("tbNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("TFrmBOMDayProduce.transferOrder").putParam("tbNo", tbNo);

            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要生成的商品明细"));
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String srcWHCode = getRequest().getParameter("srcWHCode");
            if (Utils.isEmpty(srcWHCode)) {
                buff.setValue("msg", Lang.as("请选择调出仓别！"));
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String tarWHCode = getRequest().getParameter("tarWHCode");
            if (Utils.isEmpty(tarWHCode)) {
                buff.setValue("msg", Lang.as("请选择调入仓别！"));
                return new RedirectPage(this, urlRecord.getUrl());
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("SrcWHCode_", srcWHCode);
            dataIn.head().setValue("TarWHCode_", tarWHCode);
            dataIn.head().setValue("Remark_", tbNo);
            for (String item : items) {
                // 以 ` 进行拆分，保留空的批号
                String[] arr = item.split("`", -1);
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                // The quantity is stored from text such as 5.0, the form a Double takes when
                // printed into the checkbox value.
                dataIn.setValue("Num_", arr[1]);
                dataIn.setValue("LotNo_", arr[2]);
            }

            ServiceSign svr = ManufactureServices.TAppTranBA.createAH.callLocal(this, dataIn);
            if (!svr.isOk()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String tbNo1 = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmTranAH.modify").put("tbNo", tbNo1);
        }
    }

    /**
     * Creates a picking (BA) document from the report in the buffer, using the department and
     * process chosen in the appendBA dialog. On success the message holds a link that opens the
     * new document in a new tab; either way the edit page reopens for the same number.
     */
    public IPage createBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("单号为空，请重新进入此页面！"));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }

            String deptCode = getRequest().getParameter("deptCode");
            String procCode = getRequest().getParameter("procCode");

            ServiceSign svr = ManufactureServices.TAppODToTB.createBA.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "DeptCode_", deptCode, "ProcCode_", procCode));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                String baNo = svr.dataOut().head().getString("BANo_");
                buff.setValue("msg", String.format("%s<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a>", Lang.as("生成领料单成功，单号："), baNo, baNo));
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify?tbNo=" + tbNo);
        }
    }

    /**
     * For user 18402016: builds a new final-process draft (WorkType_ 2) from an effective report.
     * The new head takes the source's warehouse and uses its receiving department as reporting
     * department. Every line not marked Finish_ is copied with zero quantities, pack size 1 and
     * OPNo_/OPIt_ pointing back at the source line; on success the edit page opens on the new
     * number.
     */
    public IPage createOP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            String tbNo = getRequest().getParameter("tbNo");
            DataSet dataSet = obj.open(tbNo);
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TB_", TBType.OP.name()).setValue("CorpNo_", getCorpNo()).setValue("TBDate_", new FastDate())
                    .setValue("Status_", 0).setValue("Final_", false).setValue("PlanNum_", 0).setValue("WorkNum_", 0).setValue("PrintTimes_", 0).setValue("WorkTime_", 0).setValue("TAmount_", 0)
                    .setValue("WorkType_", 2).setValue("GetPrice", true)
                    .setValue("WHCode_", dataSet.head().getString("WHCode_"))
                    .setValue("DeptCode_", dataSet.head().getString("TakeDept_"));
            while (dataSet.fetch()) {
                // Finished lines are skipped, so a source whose lines are all finished is appended
                // with no lines.
                if (dataSet.getBoolean("Finish_")) {
                    continue;
                }
                dataIn.append();
                dataIn.copyRecord(dataSet.current(),
                        "It_", "CorpNo_", "ProcCode_", "PartCode_", "Remark_", "OrdNo_", "OrdIt_");
                dataIn.setValue("Final_", false);
                dataIn.setValue("Num_", 0);
                dataIn.setValue("Num1_", 0);
                dataIn.setValue("OutNum_", 0);
                dataIn.setValue("Amount_", 0);
                dataIn.setValue("SrcapNum_", 0);
                // Pack size is reset to 1, so piece count equals input until someone edits it.
                dataIn.setValue("Rate1_", 1);
                dataIn.setValue("OPNo_", tbNo);
                dataIn.setValue("OPIt_", dataSet.getInt("It_"));
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.Append.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            } else {
                buff.setValue("msg", Lang.as("已生成最终制程报工单"));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify?tbNo=" + svr.dataOut().head().getString("TBNo_"));
            }
        }
    }

    /**
     * Lets plugins replace the department-selection page appendStep1 redirects to; each plugin
     * receives the result of the one before.
     */
    public interface Plugin_TFrmBOMDayProduct_appendStep1 extends Plugin {
        String appendStep1_getRedirectPage(String page);
    }

    /**
     * Saves the edit grid posted as JSON and writes a ResultMessage instead of returning a page.
     * The stored report is downloaded first, and only a whitelist of line fields plus validated
     * numbers is copied from each posted row onto it, so unlisted fields keep their stored values.
     * The first failing check writes its message and returns without saving.
     */
    public String saveData() throws IOException, DataValidateException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // Download gives the full stored report; the posted head values are then copied over
            // its head.
            LocalService svr1 = new LocalService(this, "TAppODToTB.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());

            // 修改相应的字段
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "ProcCode_", "Remark_", "Quality_", "QCRetNum_", "Kilograms_",
                    "Num2_", "WatchStaff_", "MachineNo_", "Technician_", "DefectiveNum_", "OverDays_", "StaffCodes_",
                    "TakeDept_", "LineDept_", "WorkTime_", "WorkNum_", "CWCode_", "DefaultCW_"))
                defs.add(code);

            dataSet.first();
            // Field code to label map for the numeric check, the label naming the field in the
            // error. A Num_ value of abc yields 投产数量(abc) followed by the input-error text.
            DataRow row1 = DataRow.of("Num_", Lang.as("投产数量"), "OutNum_", Lang.as("合格数量"), "SrcapNum_",
                    Lang.as("报废数量"), "OriUP_", Lang.as("加工单价"), "Amount_", Lang.as("金额"), "Rate1_", Lang.as("包装量"),
                    "Num1_", Lang.as("件数"));
            while (dataSet.fetch()) {
                // A DefaultCW_ longer than 30 characters stops the save with a message naming the
                // line's It_.
                if (dataSet.getString("DefaultCW_").length() > 30) {
                    rm.setMessage(
                            String.format(Lang.as("序%s【默认储位】栏位长度大于30个字符，请检查！"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Posted lines are matched to stored ones by It_; a posted line missing from the
                // stored report stops the save.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                dataOut.copyRecord(dataSet.current(), defs);
                // 检查主要数字栏位内容
                for (FieldMeta item : row1.getFields()) {
                    if (Utils.isNotNumeric(dataSet.getString(item.code()))) {
                        rm.setMessage(row1.getString(item.code()) + "(" + dataSet.getString(item.code()) + ")"
                                + Lang.as("传入错误 请检查并输入数字"));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }
                // Numbers are written only after every one of them passed the numeric check for
                // this line.
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("OutNum_", dataSet.getDouble("OutNum_"));
                dataOut.setValue("SrcapNum_", dataSet.getDouble("SrcapNum_"));
                dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                dataOut.setValue("Amount_", dataSet.getDouble("Amount_"));
                dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                if ("224005".equals(getCorpNo())) {
                    dataOut.setValue("ReworkNum_", dataSet.getDouble("ReworkNum_"));
                }
                // An empty WatchStaffName_ empties WatchStaff_ as well, so clearing the visible
                // name also clears the stored line code.
                if ("".equals(dataSet.getString("WatchStaffName_"))) {
                    dataOut.setValue("WatchStaff_", "");
                }
                // For Customer_JiangShan: an empty staff name clears StaffCodes_, a name with
                // codes keeps the posted codes, and MachineHead_ is always taken from the post.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    String staffCodes = dataSet.getString("StaffCodes_");
                    if (Utils.isEmpty(dataSet.getString("StaffCodesName_"))) {
                        dataOut.setValue("StaffCodes_", "");
                    } else if (!Utils.isEmpty(dataSet.getString("StaffCodes_"))) {
                        dataOut.setValue("StaffCodes_", staffCodes);
                    }
                    dataOut.setValue("MachineHead_", dataSet.getString("MachineHead_"));
                }
            }

            // All lines go to Modify in one call; on success the reply data reload asks the page
            // to refresh.
            ServiceSign svr = ManufactureServices.TAppODToTB.Modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setData("reload");
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // deptCode is refreshed from the saved head for the import pages that read it.
            buff.setValue("deptCode", dataOut.head().getString("DeptCode_"));
        }
        return null;
    }

    /**
     * Column settings for the list grid; the owner key matches the key execute loads.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmBOMDayProduce", Lang.as("生产报工单"));
        page.setOwnerPage("TFrmBOMDayProduce");
        page.setAction("TFrmBOMDayProduce.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Column settings for the edit grid; the owner key matches the TFrmBOMDayProduce.modify key
     * used in initBodyFields.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmBOMDayProduce", Lang.as("生产报工单"));
        page.addMenuPath("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        page.setOwnerPage("TFrmBOMDayProduce.modify");
        page.setAction("TFrmBOMDayProduce.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Deletes one line by It_ from the report in the edit buffer and answers with a JSON
     * ResultMessage. A number not found leaves the lines unchanged, and obj.modify then saves the
     * report as it stands.
     */
    public IPage deleteBody() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
                BOMDayProduceRecord obj = new BOMDayProduceRecord(this);) {
            JspPageDialog jspPage = new JspPageDialog(this);
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dataSet = obj.open(tbNo);
            String it = getRequest().getParameter("it");
            if (dataSet.locate("It_", it))
                dataSet.delete();
            ResultMessage rm = new ResultMessage();
            if (!obj.modify())
                rm.setMessage(obj.getMessage());
            else
                rm.setMessage(Lang.as("删除成功！"));
            rm.setResult(true);
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Edit page for one line, built by BuildModifyRecord with the download and Modify services.
     * initFields stores the dataset in the anonymous class's dataOut field and initRight reads
     * WorkType_ from it, so initRight relies on initFields having run first.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        header.setPageTitle(Lang.as("单身内容"));
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean allowScan = AllowScanBarcodeToOP.isOn(this);
        return new BuildModifyRecord() {
            private DataSet dataOut;

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                // 引入js资源文件
                jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_modifyBody.js");
                // 自定义代码添加
                jspPage.addScriptCode(
                        html -> html.println("page_main(%s);", headIn.getString("Status_")));
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                // Keeps the line's dataset for initRight.
                dataOut = record.dataSet();
                form.addGroup(Lang.as("基本信息"));
                new StringField(form, Lang.as("派工单号"), "WPNo_").setReadonly(true);
                new DoubleField(form, Lang.as("生产数量"), "MakeNum").setReadonly(true);
                new DoubleField(form, Lang.as("在制数量"), "DeptNum_").setReadonly(true);
                // In-process stock is recalculated for the report month, part and line department
                // and written into the form, replacing the stored DeptNum_.
                double deptStock = ManufactureTools.getDeptStock(jspPage.getForm(),
                        record.dataSet().head().getFastDate("TBDate_").getYearMonth(), record.getString("PartCode_"),
                        record.getString("DeptCode_"));
                form.current().setValue("DeptNum_", deptStock);
                new DoubleField(form, Lang.as("合格数量"), "OutNum_", 4).setOninput("OutNum_oninput()")
                        .setOnclick("this.select()").setReadonly(allowScan).setAutofocus(true);
                new DoubleField(form, Lang.as("报废数量"), "SrcapNum_", 4).setOninput("SrcapNum_oninput()")
                        .setOnclick("this.select()");
                new DoubleField(form, Lang.as("作业人数"), "WorkNum_");
                new DoubleField(form, Lang.as("总工时"), "WorkTime_");
                AbstractField col4 = new DoubleField(form, Lang.as("加工单价"), "OriUP_", 4)
                        .setOninput("OriUP_oninput()").setOnclick("this.select()");
                // Company 131033 cannot type the unit price here either, matching the edit grid.
                if ("131033".equals(TFrmBOMDayProduce.this.getCorpNo())) {
                    col4.setReadonly(true);
                }
                // 包装量
                new DoubleField(form, Lang.as("包装量"), "Rate1_", 4).setReadonly(true);
                new DoubleField(form, Lang.as("件数"), "Num1_", 4).setOninput("Num1_oninput()").setOnclick("this.select()")
                        .setReadonly(!showNum1);
                new DoubleField(form, Lang.as("投产数量"), "Num_", 4).setReadonly(true);

                form.addGroup(Lang.as("部门信息"));
                new StringField(form, Lang.as("报工部门代码"), "DeptCode_").setHidden(true);
                new StringField(form, Lang.as("报工部门"), "DeptName_").setReadonly(true);
                CodeNameField col5 = new CodeNameField(form, Lang.as("报工线别"), "WatchStaff_");
                col5.setNameField("WatchStaffName_");
                col5.setDialog("selectDept", "DeptCode_");
                col5.setReadonly(true);
                CodeNameField fdTake = new CodeNameField(form, Lang.as("转至部门"), "TakeDept_");
                fdTake.setNameField("TakeDeptName_");
                fdTake.setReadonly(true);
                // The receiving department dialog gets 16 for Customer_JiangShan and 12 otherwise,
                // as on the head.
                fdTake.setDialog(DialogConfig.showDepartmentDialog(), "",
                        PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) ? "16" : "12");

                CodeNameField fdLine = new CodeNameField(form, Lang.as("转至线别"), "LineDept_");
                fdLine.setNameField("LineTypeName_");
                fdLine.setReadonly(true);
                fdLine.setDialog("selectDept", "TakeDept_");

                form.addGroup(Lang.as("其它信息"));
                // Description and spec are joined with a full-width comma when the spec is not
                // empty, then escaped.
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc))
                        descSpec = descSpec + "，" + sepc;
                    html.println(escapeHtml(descSpec));
                }).setReadonly(true);
                new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
                int workType = dataOut.head().getInt("WorkType_");
                new StringField(form, Lang.as("仓别"), "CWCode_").setDialog(DialogConfig.showPartStockDialog())
                        .setReadonly(true).setHidden(workType != 2); // 只有生产完工才显示
                CodeNameField col3 = new CodeNameField(form, Lang.as("制程名称"), "ProcCode_");
                col3.setNameField("ProcName_");
                col3.setReadonly(true);
                new DoubleField(form, Lang.as("金额"), "Amount_", 4).setReadonly(true);
                new StringField(form, Lang.as("备注"), "Remark_", 4);
                new StringField(form, Lang.as("订单单号"), "OrdNo_").setReadonly(true);
                new StringField(form, Lang.as("订单序"), "OrdIt_").setReadonly(true);
                new BooleanField(form, Lang.as("签收否"), "IsReceive_").setReadonly(true);
            }

            // No change to the posted data before saving.
            @Override
            public void beforePost(DataSet dataIn) {
            }

            // 处理业务右侧栏位控件
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section0 = new UISheetHelp(toolbar);
                section0.addLine(Lang.as("请依照实际情况填写"));

                // WorkType_ 2 adds a note that the report is a final-process report.
                int workType = dataOut.head().getInt("WorkType_");
                if (workType == 2) {
                    section0.addLine(Lang.as("当前报工单为最终制程报工"));
                }
            }

        }.build(jspPage, this, "TFrmBOMDayProduce", "TAppODToTB.download", "TAppODToTB.Modify");
    }

    /**
     * Same line deletion as deleteBody, for the full-page flow: the outcome goes to the edit
     * buffer's msg and the user is redirected to the edit page.
     */
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
                BOMDayProduceRecord obj = new BOMDayProduceRecord(this);) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dataSet = obj.open(tbNo);
            String it = getRequest().getParameter("it");
            if (dataSet.locate("It_", it))
                dataSet.delete();
            if (!obj.modify())
                buff.setValue("msg", obj.getMessage());
            else
                buff.setValue("msg", Lang.as("删除成功！"));
        }
        return new RedirectPage(this, "TFrmBOMDayProduce.modify");
    }

    /**
     * First step of a new report. The appendHead buffer is cleared in its own block, then reopened
     * to store the user's default warehouse and line department. Without a line department the
     * user is sent to department selection, told to continue at appendHead; otherwise appendHead
     * runs directly.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.appendHead")) {
            buff.clear();
        }

        String deptCode;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.appendHead")) {
            // 默认仓库
            String localWHCode = ((LocalDefaultWHIn) Application.getBean(LocalDefaultWHIn.class)).getValue(this);
            buff.setValue("localWH", localWHCode);

            deptCode = ((LineDepartment) Application.getBean(LineDepartment.class)).getValue(this);
            buff.setValue("deptCode", deptCode);
        }
        if ("".equals(deptCode)) {
            // SelectDeptInfo reads its target, previous page and title from its own buffer;
            // plugins may replace the page name, each receiving the previous result.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
                buff.setValue("selectTarget", "TFrmBOMDayProduce.appendHead");
                buff.setValue("proirPage", "TFrmBOMDayProduce");
                buff.setValue("selectTitle", Lang.as("选择部门"));
            }
            String pageUrl = "SelectDeptInfo";
            for (Plugin_TFrmBOMDayProduct_appendStep1 plugins : PluginFactory.getPlugins(this,
                    Plugin_TFrmBOMDayProduct_appendStep1.class))
                pageUrl = plugins.appendStep1_getRedirectPage(pageUrl);
            return new RedirectPage(this, pageUrl);
        }
        return new RedirectPage(this, "TFrmBOMDayProduce.appendHead");
    }

    /**
     * Creates the draft head and opens it. The warehouse falls back to the company default when
     * the user has none; work type is 2 (final process) unless a default receiving department
     * exists, which sets TakeDept_ and type 1. An append failure returns to the list with the
     * message in the list page's buffer.
     */
    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.appendHead");
                MemoryBuffer buffSelect = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce");
                BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            // 生成工单信息
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // corpCode fills CostCorpNo_ on the new head.
            String corpCode = jspPage.getValue(buff, "corpCode");
            // 未设置本地默认仓库时取公司默认仓别
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow headIn = obj.dataSet.head();
            headIn.setValue("TB_", TBType.OP.name());
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("Status_", 0);
            headIn.setValue("Final_", false);
            headIn.setValue("PlanNum_", 0);
            headIn.setValue("WorkNum_", 0);
            headIn.setValue("PrintTimes_", 0);
            headIn.setValue("WorkTime_", 0);
            headIn.setValue("TAmount_", 0);
            headIn.setValue("WorkType_", 2);
            String defTakeDept = OPDefaultTakeDept.value(this);
            if (!Utils.isEmpty(defTakeDept)) {
                headIn.setValue("TakeDept_", defTakeDept);
                headIn.setValue("WorkType_", 1);
            }
            headIn.setValue("WHCode_", whCode);
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("CostCorpNo_", corpCode);
            if (!obj.append()) {
                buffSelect.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Process code and name pair produced by getProcCode.
     */
    public record Proc(String code, String name) {}

    // 选择派工单
    public IPage importWP() throws ServiceExecuteException {
        // Search page for dispatch work to import. Checked rows carry order number, line, process
        // and dispatch number joined by =, and the footer buttons hand them to shop_addTBNo; the
        // second button also returns to the edit page. Defaults: last seven days, unfinished only,
        // and the reporting department's own process when one is configured.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        header.setPageTitle(Lang.as("选择派工单"));

        UIFooter footer = jspPage.getFooter();
        // 选择复选框
        footer.setCheckAllTargetId("chkPartCode");

        // Types WP and OP and the checkbox name chkPartCode are passed to getParams.
        footer.addButton(Lang.as("加入"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.WP.name(), TBType.OP.name()));
        // modify 返回
        footer.addButton(Lang.as("加入并返回"), String.format("javascript:shop_addTBNo(getParamsAddUrl('%s'))", "TFrmBOMDayProduce.modify"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("导入派工明细到报工单，计算逾期天数"));
        }
        {
            jspPage.addScriptFunction((outHtml) -> {
                // getParamsAddUrl adds the edit page as url, so the add-and-return button goes
                // back after importing.
                outHtml.println("function getParamsAddUrl(url){");
                outHtml.println("var params = getParams('%s', '%s', 'chkPartCode');", TBType.WP.name(), TBType.OP.name());
                outHtml.println("params.url = url;");
                outHtml.println("return params;");
                outHtml.println("}");
            });
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmBOMDayProduce.setImportWPCustomGrid").setName(Lang.as("表格自定义"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.importWP");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            //按钮功能
            {
                jspPage.addScriptCode((html) -> html.println("trCheck();"));
            }
            jspPage.getValue(buff, "redirectPage");
            // Reporting department saved by the edit page; it decides the process defaults below
            // and is forced into the search.
            String deptCode = modifyBuff.getString("deptCode");

            var search = new VuiForm(jspPage.getContent());
            DataRow headIn = new DataRow();
            headIn.setValue("MKFinish_", true);// 默认不包含完结单据
            search.action("TFrmBOMDayProduce.importWP").buffer(buff).dataRow(headIn).strict(false);
            //手机端模板和配置
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_importWP_search");
            //电脑端模板和配置
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importWP_search_pc");
            }
            var formStyle = search.defaultStyle();
            //查询关键字
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            //查询项
            //单据日期
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            // Default range is seven days back to today; the values go into the row already handed
            // to the form.
            headIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            headIn.setValue("TBDate_To", new FastDate());
            //订单号
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_"));
            //交期日期
            search.addBlock(formStyle.getDateRange(Lang.as("交期日期"), "OutDate_From", "OutDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
            //适用客户
            search.addBlock(formStyle.getCodeName(Lang.as("适用客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()})).display(display);

            // 部门名称
            {
                search.addBlock(formStyle.getString(Lang.as("部门名称"), "DeptName_").readonly(true)).display(display);
            }
            {
                ISupplierBlock ProcCode = formStyle.getCodeName(Lang.as("制程名称"), "ProcCode_", new String[]{"showBOMProcessDialogDialog"}).field("ProcCode_,ProcName_");
                if (!Utils.isEmpty(deptCode)) { // 部门有按制定制程号查询
                    var processList = EntityQuery.findBatch(this, BomProcessEntity.class);
                    var result = EntityQuery.findOne(this, DeptEntity.class, deptCode);
                    // When the department exists its name fills the read-only field; if it also
                    // has a process, the process is fixed and shown read-only instead of the
                    // dialog field.
                    if (result.isPresent()) {
                        DeptEntity dept = result.get();
                        headIn.setValue("DeptCode_", deptCode);
                        buff.setValue("DeptCode_", deptCode);
                        headIn.setValue("DeptName_", dept.getName_());
                        buff.setValue("DeptName_", dept.getName_());
                        if (!Utils.isEmpty(dept.getProcCode_())) {
                            headIn.setValue("ProcCode_", dept.getProcCode_());
                            buff.setValue("ProcCode_", dept.getProcCode_());

                            String procName = processList.getOrDefault(BomProcessEntity::getName_, dept.getProcCode_());
                            headIn.setValue("ProcName_", procName);
                            buff.setValue("ProcName_", procName);
                            ProcCode = formStyle.getString(Lang.as("制程名称"), "ProcName_").readonly(true);
                        }
                    }
                } else { // 其他生产部门
                    // Without a department the user's default process from getProcCode is preset,
                    // but the field stays selectable.
                    var code = getProcCode();
                    headIn.setValue("ProcCode_", code.code);
                    headIn.setValue("ProcName_", code.name);
                }
                search.addBlock(ProcCode).display(display);
            }
            //品名查询
            search.addBlock(formStyle.getString(Lang.as("品名查询"), "Desc_"));
            //规格查询
            search.addBlock(formStyle.getString(Lang.as("规格查询"), "Spec_"));
            //管理编号
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true));
            //派工单号
            search.addBlock(formStyle.getString(Lang.as("派工单号"), "WKNo_")).display(display);
            //查看全部订单
            search.addBlock(formStyle.getBoolean(Lang.as("查看所有订单"), "ShowAll")).display(display);
            //只查未完成单据
            search.addBlock(formStyle.getBoolean(Lang.as("只查未完成单据"), "MKFinish_")).display(display);

            //配置查询
            search.loadConfig(this);
            //读取窗口数据
            search.readAll(this.getRequest(), "submit");

            //判断窗口是否是查询提交状态
            String submit = this.getRequest().getParameter("submit");
            String vPageno = this.getRequest().getParameter("pageno");
            // Results are fetched only after a search submit or a page change, so the first visit
            // shows just the form.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(vPageno)) {
                // 获取窗口数据
                headIn = new DataRow();
                headIn.copyValues(search.dataRow());

                // The service always gets the edit page's department and SearchWK=true, as
                // importFromWP, scanQrcode and scanWKNo also send.
                headIn.setValue("DeptCode_", deptCode).setValue("SearchWK", true);
                ServiceSign callHandle = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                if (callHandle.isFail()) {
                    jspPage.setMessage(callHandle.message());
                    return jspPage;
                }
                DataSet ds = callHandle.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);

                //勾选复选框
                AbstractField fdCheck = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                fdCheck.createText((ds2, html) -> {
                    // 单据号=序号=制程=派工单号
                    String TBNo = ds2.getString("TBNo_");
                    String It = ds2.getString("It_");
                    // Value example: OD01=3=P10=WK05; importFromWP splits it on = in the same
                    // order.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s=%s=%s=%s\"/>", TBNo, It, ds2.getString("ProcCode_"), ds2.getString("WKNo_"));
                });
                //订单序号
                ItField fdIt = new ItField(grid);
                //派工单号
                StringField fdWKNo = new StringField(grid, Lang.as("派工单号"), "WKNo_", 5);
                fdWKNo.createUrl((ds2, url) -> {
                    // The dispatch number links to TFrmWorkPlan.updateWorkNum for that dispatch
                    // document.
                    url.setSite("TFrmWorkPlan.updateWorkNum").putParam("tbNo", ds2.getString("WKNo_"));
                });
                //订单单号
                TBLinkField fdTBNo = new TBLinkField(grid, Lang.as("订单单号"), "TBNo_", "It_");
                //管理编号
                StringField fdManageNo = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                //适用客户
                CusField fdCusName = new CusField(grid, Lang.as("客户名称"), "CusCode_", "CusName");
                //单号日期
                DateField fdTBDate = new DateField(grid, Lang.as("订单日期"), "TBDate_");
                //品名规格
                DescSpecField fdDescSpec = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                fdDescSpec.setShortName("");
                // 单位
                StringField fdUnit = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                //交期日期
                DateField fdOutDate = new DateField(grid, Lang.as("计划交期"), "OutDate_");
                //制程
                StringField fdProcName = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
                //生产数量
                DoubleField fdMakeNum = new DoubleField(grid, Lang.as("生产数量"), "MakeNum_", 4);
                // 加工单价
                DoubleField fdOriUP = new DoubleField(grid, Lang.as("加工单价"), "OriUP_", 4);
                //派工数量/已投
                AbstractField fdWKNum = new DoubleField(grid, Lang.as("派工数量"), "WKNum_", 3);
                new DoubleField(grid, Lang.as("已投"), "FinishNum", 3);
                //欠交
                AbstractField fdNopay = new DoubleField(grid, Lang.as("欠交"), "NoPay_", 3);
                //派工日期
                DateField fdWKDate = new DateField(grid, Lang.as("派工日期"), "WKDate_");

                //第二行
                AbstractGridLine masterLine2 = grid.getLine(1);
                //占位
                new StringField(masterLine2, "", "_blank");
                //备注
                new StringField(masterLine2, Lang.as("备注"), "Remark_");
                //设置整行跨列
                masterLine2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (getClient().isPhone()) { // 第一行
                    grid.addLine().addItem(fdCheck, fdIt, fdDescSpec);
                    // 第二行
                    grid.addLine().addItem(fdTBNo, fdManageNo).setTable(true);
                    // 第三行
                    grid.addLine().addItem(fdTBDate, fdUnit).setTable(true);
                    // 第四行
                    grid.addLine().addItem(fdOutDate, fdProcName).setTable(true);
                    // 第五行
                    grid.addLine().addItem(fdMakeNum, fdWKNum).setTable(true);
                    // 第六行
                    grid.addLine().addItem(fdOriUP, fdWKNo).setTable(true);
                    // 第七行
                    grid.addLine().addItem(fdWKDate, fdCusName).setTable(true);
                    // 第八行
                    grid.addLine().addItem(fdNopay).setTable(true);
                } else {
                    // On PCs the remark line shows only when there is a remark, and NoPay_ is the
                    // optional column.
                    grid.setBeforeOutput(dataRow -> dataRow.setVisible(!"".equals(dataRow.dataSet().getString("Remark_"))));
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmBOMDayProduce.importWP", List.of(fdNopay), true);
                }
            }
        }
        return jspPage;
    }

    /**
     * Column settings for the dispatch import grid; the owner key matches importWP's.
     */
    public IPage setImportWPCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmBOMDayProduce", Lang.as("生产报工单"));
        page.addMenuPath("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        page.addMenuPath("TFrmBOMDayProduce.importWP", Lang.as("选择派工单"));
        page.setOwnerPage("TFrmBOMDayProduce.importWP");
        page.setAction("TFrmBOMDayProduce.setImportWPCustomGrid");
        page.call();
        return page;
    }

    /**
     * 导入派工单数据
     *
     * @throws IOException
     */
    public void importFromWP() throws IOException {
        // Imports checked dispatch rows into the report in the edit buffer and answers with JSON
        // holding msg and, on success, num, menu and perhaps url. Each value is queried through
        // SearchODToOP with SearchWK, dispatch numbers already present for the same process are
        // skipped, and new lines get zero quantities and computed overdue days. Any service
        // failure or empty result stops before obj.modify, so rows appended earlier in the loop
        // are not saved.
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOMDayProduce.class.getSimpleName() + ".modify");
             MemoryBuffer bomBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOMDayProduce.class.getSimpleName() + ".importWP");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            StringBuilder msg = new StringBuilder();
            //打开工单数据(每次打开都刷新最新的数据)
            DataSet dsOP = obj.open(tbNo);
            FastDate tbDate = dsOP.head().getFastDate("TBDate_");
            String[] products = getRequest().getParameterValues("products");
            String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            //获取人员参数
            String defalutStaffCode = BomStaffCode.value(this);
            String machineHead = OPDefaultMachineHead.value(this);
            //开始引入派工单数据
            for (String item : products) {
                // Parts are taken only when present, so a value with fewer than four parts leaves
                // the rest empty; OD01=3 gives no process and no dispatch number.
                String ordNo = "", ordIt = "", procCode = "", wkNo = "";
                String[] items2 = item.split("=");
                if (items2.length > 3) {
                    wkNo = items2[3];//派工单号
                }
                if (items2.length > 2) {
                    procCode = items2[2];//制程代码
                }
                if (items2.length > 1) {
                    ordIt = items2[1];//订单序号
                }
                if (items2.length > 0) {
                    ordNo = items2[0];//订单号
                }
                //服务:ManufactureServices.TAppODToTB.SearchODToOP 用于提取订单数据拉单 -> 此处改用派工单查询
                DataRow headIn = new DataRow()
                        .setValue("TBNo_", ordNo)
                        .setValue("It_", ordIt)
                        .setValue("ProcCode_", procCode)
                        .setValue("WKNo_", wkNo)//派工单号
                        .setValue("DeptCode_", buff.getString("deptCode"));//报工部门
                //只要有值，即返回所有数据
                if (!"".equals(bomBuff.getString("showAll"))) {
                    // A non-empty showAll from the importWP buffer is passed on to the search.
                    headIn.setValue("ShowAll", bomBuff.getString("showAll"));
                }
                headIn.setValue("SearchWK", true);
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet data = svr.dataOut();
                if (data.eof()) {
                    map.put("msg", Lang.as("未查询到派工记录，无法添加，请重新查询！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                //如果单据明细已包含此记录
                if (dsOP.locate("WPNo_;ProcCode_", wkNo, procCode)) {
                    // Duplicates are found by dispatch number plus process; they are noted in the
                    // message and the loop moves on.
                    msg.append(String.format(Lang.as("派工单号%s已经添加，不允许重复添加！"), wkNo) + "<br/>");
                } else {
                    // Overdue days are the days from dispatch to report date, minus the scheduled
                    // cycle, minus Sundays in that span. Example: dispatched on a Monday, reported
                    // 9 days later, cycle 5: the days counted run from dispatch+1 to dispatch+9
                    // and include one Sunday, giving 9-5-1 = 3. A negative result is stored as 0.
                    int diff = tbDate.subtract(Datetime.DateType.Day, data.getFastDate("WKDate_"));//计算拉单日期与派工日期差
                    int produceDay = data.getInt("DeliveryCycle_");//排程生产天数(天数间隔)
                    int sunDayCount = 0;
                    for (int i = 1; i <= diff; i++) {
                        String day = getWeekOfDate(data.getFastDate("WKDate_").inc(Datetime.DateType.Day, i).asBaseDate());
                        if (Lang.as("星期日").equals(day)) {
                            sunDayCount ++;
                        }
                    }
                    //超期天数 = 拉单日期 - 派工日期 - 排程生产天数 - 星期天个数
                    int overDays = diff - produceDay - sunDayCount;
                    dsOP.append();
                    dsOP.copyRecord(data.current(), sourceFields, targetFields);
                    dsOP.setValue("CorpNo_", this.getCorpNo());
                    dsOP.setValue("TBNo_", tbNo);
                    // It_ takes the record number of the new row, so appended lines are numbered
                    // after the existing ones.
                    dsOP.setValue("It_", dsOP.recNo());
                    //明细
                    dsOP.setValue("Final_", false);//完工
                    dsOP.setValue("Num_", 0);//入货量
                    dsOP.setValue("SrcapNum_", 0);//报废量
                    dsOP.setValue("OutNum_", 0);//合格数量
                    if ("204017".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo())) {
                        //这两个帐套将派工数量归入合格数
                        dsOP.setValue("OutNum_", data.getDouble("WKNum_"));
                        dsOP.head().setValue("CheckToBA", true);
                    }
                    if(dsOP.isNull("ProcCode_")){dsOP.setValue("ProcCode_", "");}//制程
                    if(dsOP.isNull("OriUP_")){dsOP.setValue("OriUP_", 0);}//单价
                    dsOP.setValue("Amount_", 0);//金额
                    // A zero pack size becomes 1 so the piece-count division never divides by
                    // zero; with Num_ still 0 here, Num1_ is 0.
                    if (dsOP.getDouble("Rate1_") == 0) {
                        dsOP.setValue("Rate1_", 1);//换算率
                    }
                    dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));//入货量(换算)
                    dsOP.setValue("Num2_", data.getDouble("Num2_"));//标准工时
                    //派工信息
                    dsOP.setValue("MachineNo_", data.getString("MachineNo_"));//机台
                    dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));//作业人员
                    dsOP.setValue("Technician_", data.getString("Technician_"));//监督人员
                    //报工：报工信息
                    dsOP.setValue("WPNo_", wkNo);//派工单号
                    dsOP.setValue("OverDays_", overDays < 0 ? 0 : overDays);//超期天数
                    dsOP.setValue("StaffCodes_", defalutStaffCode);//配置参数作业人员
                    dsOP.setValue("MachineHead_", machineHead);//配置参数机台负责人
                    //head 主表信息
                    dsOP.setValue("DeptCode_", dsOP.head().getString("DeptCode_"));
                    dsOP.setValue("TakeDept_", dsOP.head().getString("TakeDept_"));
                }
            }
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            if (!"".equals(msg.toString())) {
                map.put("msg", msg + Lang.as("添加成功！"));
            } else {
                map.put("msg", Lang.as("添加成功！"));
            }
            // The cart count is refreshed with the new line total, and the menu bar is rebuilt for
            // the reply.
            Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo, dsOP.size());
            map.put("num", dsOP.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            // A stored redirectPage is sent back once as url and then cleared.
            if (bomBuff.hasValue("redirectPage")) {
                map.put("url", bomBuff.getString("redirectPage"));
                bomBuff.setValue("redirectPage", "");
            }
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    /**
     * Returns the localized weekday name. Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for
     * Saturday, so subtracting 1 indexes the array, and a Sunday gives index 0, the same Lang.as
     * text importFromWP compares with.
     */
    private String getWeekOfDate(Date date) {
        String[] weekDays = {Lang.as("星期日"), Lang.as("星期一"), Lang.as("星期二"), Lang.as("星期三"), Lang.as("星期四"), Lang.as("星期五"), Lang.as("星期六")};
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekDays[w];
    }

    /**
     * Search page over the reporting department's earlier reports, for bringing lines back to
     * enter scrap and negative qualified quantities. Checked rows carry order number, order line,
     * process and department joined by backquotes, read by importSrcapData. The department is
     * fixed to the edit page's and shown read-only.
     */
    public IPage importSrcap() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        header.setPageTitle(Lang.as("报废录入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入"),
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', '%s'))", TBType.OP.name(), TBType.OP.name(),
                        "chkPartCode"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询本报工部门历史报工明细，导入报工单，录入报废数量与负数合格数量"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOMDayProduce.class.getSimpleName() + ".importSrcap");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOMDayProduce.class.getSimpleName() + ".modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptCode = jspPage.getValue(modifyBuff, "deptCode");
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action(TFrmBOMDayProduce.class.getSimpleName() + ".importSrcap");
            search.buffer(buff).dataRow(dataIn).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_importSrcap_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importSrcap_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_")));
            search.addBlock(formStyle.getString(Lang.as("报工部门"), "DeptName").readonly(true));
            // The department name is written to both the form row and its buffer.
            search.dataRow().setValue("DeptName", deptName);
            search.buffer().setValue("DeptName", deptName);
            //日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("报工起始"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(0);

            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            dataIn.setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_")).display(display);


            //选择制程名称
            search.addBlock(formStyle.getCodeName(Lang.as("制程名称"), "ProcCode_", "showBOMProcessDialogDialog").field("ProcCode_,ProcName_"))
                    .display(0);


            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            String submit = this.getRequest().getParameter("submit");
            String pageNo = this.getRequest().getParameter("pageno");

            // Results appear only after a search submit or page change; on PCs the grid shows all
            // created columns without a custom layout.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                //按报工部门查询历史报工明细
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                headIn.setValue("DeptCode_", deptCode);
                ServiceSign svr = ManufactureServices.TAppODToTB.searchDeptOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    String ordNo = record.getString("OrdNo_");
                    String it1 = record.getString("OrdIt_");
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s\"/>",
                            ordNo, it1, record.getString("ProcCode_"), deptCode);
                });
                ItField it = new ItField(grid);
                TBLinkField col0 = new TBLinkField(grid, Lang.as("报工单号"), "TBNo_", "It_");
                DateField col1 = new DateField(grid, Lang.as("报工日期"), "TBDate_");
                //明细
                DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField colx = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                DoubleField col4 = new DoubleField(grid, Lang.as("合格数量"), "OutNum_");
                DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                //派工信息
                StringField col6 = new StringField(grid, Lang.as("作业员"), "WatchStaffName_", 4);//作业员

                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col2);
                    grid.addLine().addItem(col0, col1).setTable(true);
                    grid.addLine().addItem(col3, colx).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
            }
        }
        return jspPage;
    }

    /**
     * Adds lines for checked earlier reports and answers with JSON, like importFromWP. Each value
     * is split on backquotes into order number, order line, process and department; a line with
     * the same three keys is reported and skipped, otherwise searchDeptOP supplies the fields.
     * Lines start with zero input, scrap and qualified quantities for the user to fill.
     */
    public void importSrcapData() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOMDayProduce.class.getSimpleName() + ".modify")) {
            try (BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                StringBuilder msg = new StringBuilder();
                //打开工单数据(每次打开都刷新最新的数据)
                DataSet dsOP = obj.open(tbNo);
                String[] products = getRequest().getParameterValues("products");
                // Positional copy as above: the unit price of the reported line becomes the line's
                // OriUP_ unit price.
                String[] sourceFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
                String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
                if (products == null) {
                    map.put("msg", Lang.as("提交的数据为空！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                //开始引入订单数据
                for (String item : products) {
                    // Each value needs all four parts; a shorter value throws
                    // ArrayIndexOutOfBoundsException.
                    String[] items2 = item.split("`");
                    String ordNo = items2[0];
                    String ordIt = items2[1];
                    String procCode = items2[2];
                    String deptCode = items2[3];
                    //如果单据明细已包含此记录
                    if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {
                        msg.append(String.format(Lang.as("%s 单序 %s 制程 %s 已经存在，不允许添加！"), ordNo, ordIt, procCode) + "<br/>");
                    } else {
                        DataRow headIn = new DataRow()
                                .setValue("OrdNo_", ordNo)
                                .setValue("OrdIt_", ordIt)
                                .setValue("ProcCode_", procCode)
                                .setValue("DeptCode_", deptCode);
                        ServiceSign svr = ManufactureServices.TAppODToTB.searchDeptOP.callLocal(this, headIn);
                        if (svr.isFail()) {
                            map.put("msg", svr.message());
                            getResponse().getWriter().print(JsonTool.toJson(map));
                            return;
                        }
                        DataSet data = svr.dataOut();
                        dsOP.append();
                        // The result's current row is the copy source.
                        dsOP.copyRecord(data.current(), sourceFields, targetFields);
                        dsOP.setValue("CorpNo_", this.getCorpNo());
                        dsOP.setValue("TBNo_", tbNo);
                        dsOP.setValue("TB_", TBType.OP.name());
                        dsOP.setValue("It_", dsOP.recNo());
                        //明细
                        dsOP.setValue("Final_", false);//完工
                        dsOP.setValue("Num_", 0);//入货量
                        dsOP.setValue("SrcapNum_", 0);//报废量
                        dsOP.setValue("OutNum_", 0);//合格数量
                        if (dsOP.isNull("ProcCode_")) {
                            dsOP.setValue("ProcCode_", "");//制程
                        }
                        if (dsOP.isNull("OriUP_")) {
                            dsOP.setValue("OriUP_", 0);//单价
                        }
                        dsOP.setValue("Amount_", 0);//金额
                        if (dsOP.getDouble("Rate1_") == 0) {
                            dsOP.setValue("Rate1_", 1);//换算率
                        }
                        dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));//入货量(换算)
                        dsOP.setValue("Num2_", data.getDouble("Num2_"));//标准工时
                        //派工信息
                        dsOP.setValue("MachineNo_", data.getString("MachineNo_"));//机台
                        dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));//作业人员
                        dsOP.setValue("Technician_", data.getString("Technician_"));//监督人员
                    }
                }
                // A save failure answers with its message, and the lines appended in memory are
                // not stored.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg + Lang.as("添加成功！"));
                } else {
                    map.put("msg", Lang.as("添加成功！"));
                }
                Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo, dsOP.size());
                map.put("num", dsOP.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

  /**
   * 导入上部门记录到OP
   */
  public IPage importFromDept() throws ServiceExecuteException {
    // Search page for the previous department's reports of the same orders. The date range is
    // required and defaults to the last seven days; the department starts as the edit page's
    // reporting department, editable except for user 18402016, who sees it read-only with a hidden
    // code. The process starts at the user's default.
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
    header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
    header.setPageTitle(Lang.as("从上部门导入"));

    UIFooter footer = jspPage.getFooter();
    footer.setCheckAllTargetId("chkPartCode");
    footer.addButton(Lang.as("加入"), "javascript:shop_addTBNo(getParams('" + TBType.OD.name() + "', '"
      + TBType.OP.name() + "', 'chkPartCode'))");

    UIToolbar toolbar = jspPage.getToolBar(this);
    UISheetHelp section = new UISheetHelp(toolbar);
    section.addLine(Lang.as("选中上一个部门报工的产品明细加入报工单，报工部门与制程查询条件必须选择！"));

    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TFrmBOMDayProduce.importFromDept");
         MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
             "TFrmBOMDayProduce.modify")) {
      jspPage.addScriptCode((html) -> {
        html.println("trCheck();");
        html.println("trPosition();");
        html.println("clearNearHidden();");
      });
      // 获取单据头中的报工部门
      String deptCode = jspPage.getValue(modifyBuff, "deptCode");
      // 部门名称
      var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
      // Search values in this buffer are kept for 86400 seconds, one day.
      buff.setExpires(86400);

      VuiForm search = new VuiForm(jspPage.getContent());
      //  加载参数
      DataRow dataIn = new DataRow();
      // 默认为前一周
      dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
      dataIn.setValue("TBDate_To", new FastDate());
      //  设置基本属性
      search.action("TFrmBOMDayProduce.importFromDept").buffer(buff).dataRow(dataIn).strict(false);
      int display = ViewDisplay.默认隐藏.ordinal();
      search.templateId(this.getClass().getSimpleName() + "_importFromDept_search");
      if (!isPhone()) {
        display = ViewDisplay.选择显示.ordinal();
        search.templateId(this.getClass().getSimpleName() + "_importFromDept_search_pc");
      }
      // 增加内容
      SsrFormStyleDefault formStyle = search.defaultStyle();
      // 产品代码
      search.addBlock(formStyle.getSearchTextButton().field("SearchText_")
                               .title(Lang.as("请输入商品搜索")));
      search.addBlock(formStyle.getDateRange(Lang.as("报工日期"), "TBDate_From", "TBDate_To")
                               .pattern("\\d{4}-\\d{2}-\\d{2}")
                               .placeholder("yyyy-MM-dd")
                               .required(true));
      if (!"18402016".equals(getUserCode()))
        search
            .addBlock(formStyle.getCodeName(Lang.as("报工部门"), "DeptCode_", "showDepartmentDialog")
                               .placeholder(Lang.as("请点击获取部门")));
      else {
        search.addBlock(formStyle.getString(Lang.as("报工部门"), "DeptCode__name")
                                 .readonly(true));
        // The hidden field still submits DeptCode_, so the search carries the department.
        search.addBlock(formStyle.getHiddenField(Lang.as("报工部门_"), "DeptCode_"));
      }
      
      String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
      dataIn.setValue("DeptCode_", deptCode);
      dataIn.setValue("DeptCode__name", deptName);
      // Code and name go into both the row and the buffer.
      search.buffer().setValue("DeptCode_", deptCode);
      search.buffer().setValue("DeptCode__name", deptName);
      
      search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_"))
            .display(display);
      // 制程名称
      search
          .addBlock(formStyle
              .getCodeName(Lang.as("制程名称"), "ProcCode_", "showBOMProcessDialogDialog")
              .field("ProcCode_,ProcName_")
              .placeholder(Lang.as("请点击获取制程")))
          .display(0);
      Proc proc = getProcCode();
      dataIn.setValue("ProcCode_", proc.code);
      dataIn.setValue("ProcName_", proc.name);
      
      search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_")
                               .autofocus(true));
      // 只查未完成单据
      search.addBlock(formStyle.getBoolean(Lang.as("只查未完成单据"), "MKFinish_"))
            .display(display);

      // readAll returns whether the submit button was pressed; results are drawn on a submit or
      // when pageno is present.
      search.loadConfig(this);
      // 判断提交按钮是否有按下
      boolean button = search.readAll(getRequest(), "submit");
      // 判断是否有翻页
      if (button || getRequest().getParameter("pageno") != null) {
        // 查询上部门报工记录
        var svr = ManufactureServices.TAppODToTB.searchLastDept.callLocal(this, search.dataRow());
        if (svr.isFail()) {
          jspPage.setMessage(svr.message());
          return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 显示数据
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        // 选择
        AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
        // The checkbox ends with the department the service actually searched, read from
        // svr.dataIn(); importLastDept sends it back to searchLastDept.
        select.createText((items, h) -> {
          String ordNo = items.getString("OrdNo_");
          String it = items.getString("OrdIt_");
          h.print(
              "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s\"/>",
              ordNo, it, items.getString("ProcCode_"), svr.dataIn().head().getString("DeptCode_"));
        });
        // 序号
        ItField it = new ItField(grid);
        // 订单单号
        TBLinkField col1 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_", "OrdIt_");
        // User 18402016 sees order number and line as plain text, for example OD01-3, instead of a
        // link.
        if ("18402016".equals(getUserCode()))
          col1.createText((items, html) -> {
            html.println(items.getString("OrdNo_") + "-" + items.getString("OrdIt_"));
          });
        // 订单日期
        DateField col3 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
        // 品名规格
        DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col4.setShortName("");
        // 单位
        StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        // 制程
        StringField col7 = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
        // 生产数量
        DoubleField col8 = new DoubleField(grid, Lang.as("生产数量"), "MakeNum_", 4);
        // 转入数量
        DoubleField col6 = new DoubleField(grid, Lang.as("转入数量"), "InNum_", 4);
        // 合格数量
        DoubleField col10 = new DoubleField(grid, Lang.as("合格数量"), "OutNum_", 4);
        // 加工单价
        DoubleField col9 = new DoubleField(grid, Lang.as("加工单价"), "ProcUP_", 4);
        // 第二部分
        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "_blank");
        new StringField(line1, Lang.as("备注"), "Remark_");
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        if (getClient().isPhone()) {
          grid.addLine().addItem(select, it, col4);
          grid.addLine().addItem(col1, col3).setTable(true);
          grid.addLine().addItem(col5, col7).setTable(true);
          grid.addLine().addItem(col6, col10).setTable(true);
          grid.addLine().addItem(col8, col9).setTable(true);
        } else {
          // 有备注时才显示备注行
          grid.setBeforeOutput(line -> {
            line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
          });
        }

      }
    }
    return jspPage;
  }

  /**
   * Adds checked previous-department rows, each value split on backquotes into order, order line,
   * process and department and looked up again with searchLastDept. Duplicates by order, line and
   * process are refused unless enableOPFields is on, in which case the same order line may appear
   * twice. The reply always carries msg; num and menu only after a successful save.
   */
  public void importLastDept() throws IOException {
    JspPageDialog jspPage = new JspPageDialog(this);
    Map<String, Object> map = new HashMap<>();
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TFrmBOMDayProduce.modify")) {
      try (BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
        String tbNo = jspPage.getValue(buff, "tbNo");
        StringBuilder msg = new StringBuilder();
        // 打开报工单
        DataSet dsOP = obj.open(tbNo);
        // 获取商品
        String[] products = getRequest().getParameterValues("products");
        // Positional copy: the source's ProcUP_ becomes OriUP_ on the report line, and the other
        // names match.
        String[] sourceFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_",
            "ProcCode_", "ProcUP_", "Rate1_", "Remark_"};
        String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_",
            "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
        if (products == null) {
          map.put("msg", Lang.as("提交的数据为空！"));
          getResponse().getWriter().print(JsonTool.toJson(map));
          return;
        }
        for (String item : products) {
          // 订单单号`订单项次`制程编号`报工部门
          String[] items = item.split("`");
          String ordNo = items[0];
          String ordIt = items[1];
          String procCode = items[2];
          String deptCode = items[3];
          // 如果明细中已存在数据，则不在导入
          if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)
              && !CorpConfig.enableOPFields(this)) {
            msg.append(
                String.format(Lang.as("%s 单序 %s 制程 %s 已经存在，不允许添加！"), ordNo, ordIt, procCode)
                    + "<br/>");
          } else {
            // 根据订单单号、单序、制程与报工部门，从上部门获取报工产品信息
            DataRow headIn = new DataRow();
            headIn.setValue("OrdNo_", ordNo).setValue("OrdIt_", ordIt).setValue("ProcCode_", procCode)
                .setValue("DeptCode_", deptCode);
            var svr = ManufactureServices.TAppODToTB.searchLastDept.callLocal(this, headIn);
            if (svr.isFail()) {
              map.put("msg", svr.message());
              getResponse().getWriter().print(JsonTool.toJson(map));
              return;
            }
            DataSet data = svr.dataOut();
            dsOP.append();
            dsOP.copyRecord(data.current(), sourceFields, targetFields);
            dsOP.setValue("CorpNo_", getCorpNo());
            dsOP.setValue("TBNo_", tbNo);
            dsOP.setValue("TB_", TBType.OP.name());
            dsOP.setValue("It_", dsOP.recNo());
            dsOP.setValue("Final_", false);
            dsOP.setValue("Num_", 0);
            dsOP.setValue("SrcapNum_", 0);
            if (dsOP.isNull("ProcCode_"))
              dsOP.setValue("ProcCode_", "");
            if (dsOP.isNull("OriUP_"))
              dsOP.setValue("OriUP_", 0);
            // OutNum_ follows Num_, which is 0 here; companies 204017 and 204020 use the previous
            // department's MakeNum_ for both, so 120 gives Num_ and OutNum_ of 120.
            dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));
            // 指定帐套以上部门生产数量作报工数量
            if ("204017".equals(getCorpNo()) || "204020".equals(getCorpNo())) {
              dsOP.setValue("OutNum_", data.getDouble("MakeNum_"));
              dsOP.setValue("Num_", data.getDouble("MakeNum_"));
            }

            // Amount is unit price times qualified quantity, e.g. 0.5 x 120 = 60.
            dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
            if (dsOP.getDouble("Rate1_") == 0)
              dsOP.setValue("Rate1_", 1);
            dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
            // 仅指定用户记录上部门OP单号
            if ("18402016".equals(getUserCode())) {
              // 增加上部门OP单号
              dsOP.setValue("OPNo_", data.getString("TBNo_"));
              dsOP.setValue("OPIt_", data.getInt("It_"));
            }
            // 增加NUM2的产量系数
            dsOP.setValue("Num2_", data.getDouble("Num2_"));
            dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
            dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
            dsOP.setValue("Technician_", data.getString("Technician_"));
          }
        }
        if (obj.modify()) {
          if (!"".equals(msg.toString()))
            map.put("msg", msg + Lang.as("添加成功！"));
          else
            map.put("msg", Lang.as("添加成功！"));
          /* 同步关联数量 */
          Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo,
              dsOP.size());
          map.put("num", dsOP.size());
          map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
        } else
          map.put("msg", obj.getMessage());
        getResponse().getWriter().print(JsonTool.toJson(map));
      }
    }
  }
  
  /**
   * Scan page for final-process reports with barcode scanning. Its form posts to scanGoods, which
   * stores barcode, process, quantity and outcome in the scanBarcode buffer and redirects back
   * here. The warn and success flags make this page play one sound and then reset the flag.
   */
  public IPage scanBarcode() {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
    header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
    header.setPageTitle(Lang.as("条码扫描"));
    
    UIToolbar toolbar = jspPage.getToolBar(this);
    UISheetHelp section = new UISheetHelp(toolbar);
    section.addLine(Lang.as("通过条码扫描添加报工产品"));
    
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TFrmBOMDayProduce.scanBarcode")) {
      jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");
      
      String num = jspPage.getValue(buff, "num");
      jspPage.addScriptCode((html) -> {
        html.println("asyncSacn('content #form1');");
        // num goes through escapeJsString because it is placed inside a single-quoted script
        // string.
        html.println("page_main('%s');", escapeJsString(num));
        html.println("clearNearHidden();");
      });
      // 表单
      UIFormVertical form = jspPage.createForm();
      form.setAction("TFrmBOMDayProduce.scanGoods");
      form.setId("form1");
      // 制程
      CodeNameField col1 = new CodeNameField(form, Lang.as("制程名称"), "ProcCode_");
      col1.setNameField("ProcName_").setDialog("showBOMProcessDialogDialog");
      col1.setReadonly(true)
          .setPlaceholder(Lang.as("请点击选择制程"));
      form.current().setValue(col1.getField(), jspPage.getValue(buff, "ProcCode_"));
      form.current().setValue(col1.getNameField(), jspPage.getValue(buff, "ProcName_"));
      // 条码
      StringField col2 = new StringField(form, Lang.as("条码"), "Barcode_");
      col2.setAutofocus(true).setOnclick("this.select()");
      form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));
      // 入库/退回
      StringField col3 = new StringField(form, Lang.as("入库"), "num1");
      // Two radio inputs offer 1 for stock-in and -1 for return; scanGoods reads the quantity as
      // num, defaulting to 1.
      col3.setHtmType("radio").setValue("1");
      StringField col4 = new StringField(form, Lang.as("退回"), "num2");
      col4.setHtmType("radio").setValue("-1");
      
      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
      
      // 处理错误
      if (buff.getBoolean("warn")) {
        jspPage.addScriptCode((html) -> {
          html.print("playWarnVoice();");
        });
        
        buff.setValue("warn", false);
      }
      // 处理成功
      if (buff.getBoolean("success")) {
        jspPage.addScriptCode((html) -> {
          html.print("playSuccessVoice();");
        });
        
        buff.setValue("success", false);
      }
    }
    
    return jspPage;
  }
  
  /**
   * Handles one scan: reads quantity, barcode and process through the scanBarcode buffer, applies
   * them with appendToOP and records the message plus warn or success for scanBarcode. Any
   * exception, from the checks here or from appendToOP, becomes the message and sets warn.
   */
  public IPage scanGoods() {
    JspPageDialog jspPage = new JspPageDialog(this);
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TFrmBOMDayProduce.scanBarcode")) {
      // A missing or non-numeric num becomes 1, so a plain scan counts one piece.
      double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
      
      try {
        String barcode = jspPage.getValue(buff, "Barcode_");
        if ("".equals(barcode))
          throw new DataValidateException(Lang.as("条码不允许为空！"));
        
        jspPage.getValue(buff, "ProcName_");
        String procCode = jspPage.getValue(buff, "ProcCode_");
        if (procCode == null || "".equals(procCode))
          throw new DataValidateException(Lang.as("制程不允许为空！"));
        
        appendToOP(num, barcode, procCode);
        
        buff.setValue("msg", Lang.as("扫描成功！"));
        buff.setValue("success", true);
        
      } catch (Exception e) {
        buff.setValue("msg", e.getMessage());
        buff.setValue("warn", true);
      }
    }
    
    return new RedirectPage(this, "TFrmBOMDayProduce.scanBarcode");
  }

  private static String escapeJsString(String value) {
    if (value == null)
      return "";
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      if (Character.isLetterOrDigit(c) || c == '-' || c == '.' || c == '_')
        sb.append(c);
      else
        sb.append(String.format("\\u%04x", (int) c));
    }
    return sb.toString();
  }

    /**
     * Applies one scanned barcode to the report in the edit buffer. num > 0 adds to the matching
     * line and marks the barcode as used; num <= 0 takes the amount back and removes the barcode
     * record. The barcode resolves to an order and line, whose row from the order search, or a
     * plugin's replacement service, supplies new lines. Any failure throws WorkingException before
     * the report is saved.
     */
    private void appendToOP(double num, String barcode, String procCode) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify");
                BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            // 取得打开的报工单号
            String opNo = buff.getString("tbNo");
            // 保留原始数量，用于之后更新条码档
            double oldNum = num;
            // 根据条码档查找传入的条码所对应的定单、项,验证条码是否有效
            LocalService svr1 = new LocalService(this, "SvrPartBarcode.searchBarcode");
            if (!svr1.exec("Barcode_", barcode))
                throw new WorkingException(svr1.message());
            // 取得对应单头编号及项次
            String ordNo = svr1.dataOut().getString("TBNo_");
            int ordIt = svr1.dataOut().getInt("It_");
            // 验证当前条码是否可用
            LocalService svr2 = new LocalService(this, "SvrPartBarcode.checkBarcode");
            // Barcode checks: an unusable barcode may only be returned, and a usable one may not
            // be returned. Scanning a fresh code with -1 fails with the not-yet-scanned message;
            // scanning a used code with 1 fails with checkBarcode's message.
            if (!svr2.exec("Barcode_", barcode)) {
                // 条码不可用时，仅允许退回扫描（数量不大于0）
                if (num > 0)
                    throw new WorkingException(svr2.message());
            } else if (num < 0) // 退回模式，但条码尚未扫描过
                throw new WorkingException(Lang.as("该条码还未扫描过，不允许做退回扫描！"));
            // 更新报工计划
            DataSet dsOP = obj.open(opNo);
            // Voided reports (status -1) cannot take scans.
            if (dsOP.head().getInt("Status_") == -1)
                throw new WorkingException(String.format(Lang.as("报工单 %s 已作废，请重新打开一张草稿单扫描！"), opNo));
            String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "Rate1_", "Remark_"};
            String[] targetFields = {"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "Rate1_", "Remark_"};
            // Plugins may replace the search service in turn, each given the previous choice.
            ServiceSign sign = ManufactureServices.TAppODToTB.SearchODToOP;
            List<Plugin_TFrmBOMDayProduce_appendToOP> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmBOMDayProduce_appendToOP.class);
            for (Plugin_TFrmBOMDayProduce_appendToOP plugins : pluginsList) {
                sign = plugins.appendToOP_getService(sign);
            }
            ServiceSign svr3 = sign.callLocal(this,
                    DataRow.of("TBNo_", ordNo, "It_", ordIt, "ProcCode_", procCode, "DeptCode_", buff.getString("deptCode")));
            if (svr3.isFail())
                throw new WorkingException(svr3.message());
            DataSet data = svr3.dataOut();
            if (data.eof())
                throw new WorkingException(Lang.as("未找到该制程对应的订单记录，无法添加！"));
            //==============================检查报工单是否已有该数据
            if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {// 如果报工单里已存在该笔制令单及制程,则更新它
                dsOP.edit();
                // num now holds the running total and no longer the scanned amount, so the barcode
                // step below must use oldNum. Example: stored OutNum_ 10, scan 5, so OutNum_ is 15.
                num += dsOP.getDouble("OutNum_");
                dsOP.setValue("OutNum_", num);
                // Input is qualified plus scrap, and amount is price times input: OutNum_ 15,
                // scrap 1 and price 2 give Num_ 16 and Amount_ 32.
                dsOP.setValue("Num_", dsOP.getDouble("OutNum_") + dsOP.getDouble("SrcapNum_"));
                dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("Num_"));
            } else { // 如果该笔记录不存在, 则新增
                dsOP.append();
                dsOP.copyRecord(data.current(), sourceFields, targetFields);
                dsOP.setValue("CorpNo_", this.getCorpNo());
                dsOP.setValue("TBNo_", opNo);//报工单号
                dsOP.setValue("ProcCode_", procCode);//制程
                dsOP.setValue("TB_", TBType.OP.name());//单别
                dsOP.setValue("It_", dsOP.recNo());//项次
                dsOP.setValue("Final_", false);//是否已结束
                if (dsOP.isNull("ProcCode_"))
                    dsOP.setValue("ProcCode_", "");
                if (dsOP.isNull("OriUP_"))
                    dsOP.setValue("OriUP_", 0);//赋初始工价
                dsOP.setValue("OutNum_", num);//当前扫描数量
                dsOP.setValue("SrcapNum_", 0);
                dsOP.setValue("Num_", dsOP.getDouble("OutNum_") + dsOP.getDouble("SrcapNum_"));//当前数量为扫描数量+废品
                dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("Num_"));
                if (dsOP.getDouble("Rate1_") == 0)//换算率为0时
                    dsOP.setValue("Rate1_", 1);//给换算率赋1
            }
            // Piece count is recomputed after either branch.
            dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
            // A line whose qualified quantity falls to zero or below after a return is deleted,
            // and the head gets ScanBarcode=true.
            if (dsOP.getInt("OutNum_") <= 0) {
                dsOP.head().setValue("ScanBarcode", true);
                dsOP.delete();
            }

            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            // 更新条码档 Barcode
            DataRow headIn = DataRow.of("TBNo_", ordNo, "It_", ordIt, "Barcode_", barcode, "ProcCode_", procCode, "OPNo_", opNo);
            // oldNum is the scanned amount, so the sign of the scan, not the new total, decides
            // between saving and deleting the barcode record.
            if (oldNum > 0) {//保存条码
                ServiceSign svr4 = ManufactureServices.SvrPartBarcode.saveBarcode.callLocal(this, headIn);
                if (svr4.isFail())
                    throw new WorkingException(svr4.message());
            } else {//删除条码记录
                ServiceSign svr4 = ManufactureServices.SvrPartBarcode.deleteTranBarcode.callLocal(this, headIn);
                if (svr4.isFail())
                    throw new WorkingException(svr4.message());
            }
            // 更新 ShoppingCar 里的进度
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The cart count uses the line total after any deletion.
            shop.write(TBType.OP, opNo, dsOP.size());
        }
    }

    /**
     * Lets a plugin substitute the service appendToOP uses to find the order row for a barcode.
     */
    public interface Plugin_TFrmBOMDayProduce_appendToOP extends Plugin {
        ServiceSign appendToOP_getService(ServiceSign sender);
    }

    /**
     * 查询要下推到报工的订单列表
     *
     */
    public IPage searchODToOP() throws ServiceExecuteException {
        // 使用新的页面委处理
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        // Search page over orders whose process lines can be added to the report. Results use the
        // edit page's department, and a department with its own process fixes the process. Checked
        // values are order number, line and process joined by =, sent through addShopping('OP') to
        // appendBody. Company 204017 defaults to six months back and gets a barcode filter; 194005
        // starts with the unfinished-only box ticked by script.
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        header.setPageTitle(Lang.as("查找订单"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmBOMDayProduce.searchODToOP");

        // 其它处理
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入"), "javascript:addShopping('OP')");
        // 页面循环中要用到的数据准备
        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce" + ".searchODToOP");
                MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "TFrmBOMDayProduce" + ".modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");// 清除关联资料的隐藏控件

                if ("194005".equals(this.getCorpNo())) {
                    html.println("$('#MKFinish_').attr('checked', 'checked');");
                }
            });

            // Search values are kept for 24 hours (60*60*24 seconds).
            buff.setExpires(60 * 60 * 24L);
            boolean is204017 = "204017".equals(this.getCorpNo());

            // 取参数
            String deptCode = modifyBuff.getString("deptCode");

            // 搜索页的输入区定义
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmBOMDayProduce" + ".searchODToOP").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchODToOP_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchODToOP_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            if (is204017) {
                // For 204017 the start is the first day of the month six months back: from any day
                // in July the range starts on 1 January.
                dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof().getDate());
            }
            dataIn.setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_")).display(display);
            search.addBlock(formStyle.getDateRange(Lang.as("交期日期"), "OutDate_From", "OutDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"))
                    .display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("适用客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()})).display(display);

            search.addBlock(formStyle.getString(Lang.as("部门名称"), "DeptName_").readonly(true)).display(display);
            ISupplierBlock fdProc = formStyle.getCodeName(Lang.as("制程名称"), "ProcCode_", new String[]{"showBOMProcessDialogDialog"})
                    .field("ProcCode_,ProcName_");
            // 若有预设部门，就设定其关联的制程
            if (!Utils.isEmpty(deptCode)) {
                var processList = EntityQuery.findBatch(this, BomProcessEntity.class);
                var optional = EntityQuery.findOne(this, DeptEntity.class, deptCode);
                if (optional.isPresent()) {
                    DeptEntity item = optional.get();
                    // 预设部门代码和名称
                    dataIn.setValue("DeptCode_", deptCode);
                    buff.setValue("DeptCode_", deptCode);
                    dataIn.setValue("DeptName_", item.getName_());
                    buff.setValue("DeptName_", item.getName_());
                    // 预设制程代码和名称
                    if (!Utils.isEmpty(item.getProcCode_())) {
                        dataIn.setValue("ProcCode_", item.getProcCode_());
                        buff.setValue("ProcCode_", item.getProcCode_());
                        String procName = processList.getOrDefault(BomProcessEntity::getName_, item.getProcCode_());
                        dataIn.setValue("ProcName_", procName);
                        buff.setValue("ProcName_", procName);
                        // 变成唯读
                        fdProc = formStyle.getString(Lang.as("制程名称"), "ProcName_").readonly(true);
                    }
                }
            } else {
                Proc proc = this.getProcCode();
                dataIn.setValue("ProcCode_", proc.code());
                dataIn.setValue("ProcName_", proc.name());
            }
            search.addBlock(fdProc).display(display);

            search.addBlock(formStyle.getString(Lang.as("品名查询"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("规格查询"), "Spec_"));
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true));
            if (is204017) {
                search.addBlock(formStyle.getString(Lang.as("条码查询"), "Barcode_"));
            }
            search.addBlock(formStyle.getBoolean(Lang.as("只查未结案单据"), "MKFinish_")).display(display);
            search.addBlock(formStyle.getBoolean(Lang.as("已投大于生产数量不显示"), "NotFinish")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            if (getRequest().getParameter("submit") != null || getRequest().getParameter("pageno") != null) {
                // DeptCode_ is set before copyValues, so a department present in the search row
                // overrides it.
                DataRow headIn = new DataRow().setValue("DeptCode_", deptCode);
                headIn.copyValues(search.dataRow());
                // 调用微服务向导入索取数据
                var svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    // 第一行
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    // The phone checkbox value has the same three parts as the PC one, for example
                    // OD01=3=P10.
                    block4.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> {
                        return String.format("%s=%s=%s",
                                dataOut.getString("TBNo_"),
                                dataOut.getString("It_"),
                                dataOut.getString("ProcCode_"));
                    }));
                    block4.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    // 第二行
                    VuiBlock1101 block21 = new VuiBlock1101(chunk);
                    block21.slot0(chunkStyle2.getCustomRowString(Lang.as("订单单号"), "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                    // 第三行
                    VuiBlock3201 block11 = new VuiBlock3201(chunk);
                    block11.slot0(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                    block11.slot1(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"));
                    block11.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                    // 第四行
                    VuiBlock3201 block31 = new VuiBlock3201(chunk);
                    block31.slot0(chunkStyle.getString(Lang.as("计划交期"), "OutDate_"));
                    block31.slot1(chunkStyle.getString(Lang.as("制程"), "ProcName_"));
                    block31.slot2(chunkStyle.getNumber(Lang.as("生产数量"), "MakeNum_"));
                    // 第五行
                    VuiBlock3201 block41 = new VuiBlock3201(chunk);
                    block41.slot0(chunkStyle.getNumber(Lang.as("已投"), "FinishNum"));
                    block41.slot1(chunkStyle.getNumber(Lang.as("加工单价"), "OriUP_"));
                    // Companies 164003 and 184009 show a customer link, and 164003 also shows the
                    // order quantity; others give the third slot a ratio of 0.
                    if ("164003".equals(this.getCorpNo()) || "184009".equals(this.getCorpNo())) {
                        block41.slot2(chunkStyle.getString(Lang.as("客户简称"), "CusName").url("_blank", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("CusCode_"));
                            return url.getUrl();
                        }));
                        if ("164003".equals(this.getCorpNo())) {
                            VuiBlock1101 block5 = new VuiBlock1101(chunk);
                            block5.slot0(chunkStyle.getRowNumber(Lang.as("订单数量"), "Num_"));
                        }
                    } else {
                        block41.ratio(1, 2, 0);
                    }

                } else {
                    var grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                    AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    select.createText((record, html) -> {
                        String ordNo = record.getString("TBNo_");
                        String it = record.getString("It_");
                        html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s=%s=%s\"/>", ordNo, it, record.getString("ProcCode_"));
                    });
                    new ItField(grid);
                    new TBLinkField(grid, Lang.as("订单单号"), "TBNo_", "It_");
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                    new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
                    new DateField(grid, Lang.as("订单日期"), "TBDate_");
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    new DateField(grid, Lang.as("计划交期"), "OutDate_");

                    new StringField(grid, Lang.as("制程"), "ProcName_", 5);
                    if ("164003".equals(this.getCorpNo())) {
                        new DoubleField(grid, Lang.as("订单数量"), "Num_", 4);
                    }
                    new DoubleField(grid, Lang.as("生产数量"), "MakeNum_", 4);
                    new DoubleField(grid, Lang.as("已投"), "FinishNum", 3);
                    new DoubleField(grid, Lang.as("加工单价"), "OriUP_", 4);

                    if ("224005".equals(this.getCorpNo())) {
                        DoubleField col15 = new DoubleField(grid, Lang.as("欠交数量"), "NoPay_", 4);
                        col15.setReadonly(true).setShortName(Lang.as("欠交数量"));
                    }

                    AbstractGridLine line1 = grid.getLine(1);

                    new StringField(line1, "", "_blank");
                    new StringField(line1, Lang.as("备注"), "Remark_");
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmBOMDayProduce.searchODToOP", null, true);
                }
                // The column settings link appears only after a search.
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setSite("TFrmBOMDayProduce.setODCustomGrid")
                        .setName(Lang.as("表格自定义"));
            }
        }
        return jspPage;
    }

    public IPage setODCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmBOMDayProduce", Lang.as("生产报工单"));
        page.addMenuPath("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        page.addMenuPath("TFrmBOMDayProduce.searchODToOP", Lang.as("查找订单"));

        page.setOwnerPage("TFrmBOMDayProduce.searchODToOP");
        page.setAction("TFrmBOMDayProduce.setODCustomGrid");
        page.call();
        return page;
    }

    /**
     * ShoppingForm callback that adds checked order rows to the report in the edit buffer. Values
     * arrive as the request attribute products in the form order=line=process; each is searched
     * with SearchODToOP using the edit page's department and the showAll value from the
     * searchODToOP buffer. Results go to the ShoppingHandle, and any exception becomes its
     * message.
     */
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
                 MemoryBuffer bomBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.searchODToOP")
            ) {
                try (BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
                    String tbNo = jspPage.getValue(buff, "tbNo");
                    StringBuilder msg = new StringBuilder();
                    DataSet dsOP = obj.open(tbNo);
                    // 添加选中的商品
                    String[] products = (String[]) getRequest().getAttribute("products");
                    String showAll = bomBuff.getString("showAll");
                    String[] sourceFields =
                            {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
                    String[] targetFields =
                            {"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
                    // The head's management number is kept; when it is blank, the first result
                    // that has ManageNo_ supplies it.
                    String manageNo = dsOP.head().getString("ManageNo_");
                    for (String item : products) {
                        String ordNo = "";
                        String ordIt = "";
                        String procCode = "";
                        String[] items2 = item.split("=");
                        if (items2.length > 2) {
                            procCode = items2[2];
                        }
                        if (items2.length > 1) {
                            ordIt = items2[1];
                        }
                        if (items2.length > 0) {
                            ordNo = items2[0];
                        }

                        // A duplicate order line and process is skipped with a note unless
                        // enableOPFields allows repeats.
                        if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)
                                && !CorpConfig.enableOPFields(this)
                        ) {
                            msg.append(String.format(Lang.as("%s 单序 %s 制程 %s 已经存在，不允许添加！"), ordNo, ordIt, procCode)
                                    + "<br/>");
                            continue;
                        }
                        // 按订单号和序号查询待报工数据
                        DataRow headIn = new DataRow().setValue("TBNo_", ordNo).setValue("It_", ordIt);
                        // The process is added to the query only when the value has one.
                        if (!"".equals(procCode)) {
                            headIn.setValue("ProcCode_", procCode);
                        }
                        headIn.setValue("DeptCode_", buff.getString("deptCode"));
                        if (!"".equals(showAll)) {
                            headIn.setValue("ShowAll", showAll);
                        }
                        ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                        if (svr.isFail()) {
                            // A service failure ends the call before obj.modify, so none of the
                            // rows added during this call are saved.
                            sh.addMessage(svr.message());
                            return;
                        }
                        DataSet data = svr.dataOut();
                        if (data.current().hasValue("ManageNo_") && Utils.isEmpty(manageNo)) {
                            manageNo = data.getString("ManageNo_");
                        }
                        dsOP.append();
                        dsOP.copyRecord(data.current(), sourceFields, targetFields);
                        dsOP.setValue("CorpNo_", getCorpNo());
                        dsOP.setValue("TBNo_", tbNo);
                        dsOP.setValue("TB_", TBType.OP.name());
                        dsOP.setValue("It_", dsOP.recNo());
                        dsOP.setValue("Final_", false);
                        dsOP.setValue("Num_", 0);
                        dsOP.setValue("SrcapNum_", 0);
                        if (dsOP.isNull("ProcCode_"))
                            dsOP.setValue("ProcCode_", "");
                        if (dsOP.isNull("OriUP_"))
                            dsOP.setValue("OriUP_", 0);
                        // OutNum_ starts at Num_ (0). Companies 204017 and 204020 use MakeNum_ and
                        // set CheckToBA; the OEM_214021 plugin uses order quantity less finished,
                        // so Num_ 100 and FinishNum 30 give 70, and with price 2 the amount is
                        // 140.
                        dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));
                        if ("204017".equals(getCorpNo()) || "204020".equals(getCorpNo())) {
                            dsOP.setValue("OutNum_", data.getDouble("MakeNum_"));
                            dsOP.head().setValue("CheckToBA", true);
                        }
                        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                            dsOP.setValue("OutNum_", data.getDouble("Num_") - data.getDouble("FinishNum"));
                        }

                        dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
                        if (dsOP.getDouble("Rate1_") == 0)
                            dsOP.setValue("Rate1_", 1);
                        dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
                        dsOP.setValue("Num2_", data.getDouble("Num2_"));
                        dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
                        dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
                        dsOP.setValue("Technician_", data.getString("Technician_"));
                        dsOP.setValue("DeptCode_", dsOP.head().getString("DeptCode_"));
                        dsOP.setValue("TakeDept_", dsOP.head().getString("TakeDept_"));
                    }
                    // The chosen management number is written to the head before saving.
                    dsOP.head().setValue("ManageNo_", manageNo);
                    if (!obj.modify()) {
                        sh.addMessage(obj.getMessage());
                        return;
                    }
                    // 返回结果
                    if (!"".equals(msg.toString()))
                        sh.addMessage(msg + Lang.as("添加成功!"));
                    else
                        sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                    sh.setResult(true);
                    sh.setNum(dsOP.size());
                    ((ShoppingImpl) Application.getBean(this, ShoppingImpl.class)).write(TBType.OP, tbNo, dsOP.size());
                }
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Progress page per order line: input, qualified and scrap quantities from SearchOPProcess,
     * with a drill-down to detailOP. The date range defaults to the current month; Diff removes
     * finished or fully reported rows after the service returns. Results, export link and totals
     * appear only after a submit or page change.
     */
    public IPage searchOPProcess() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");

        // 加入菜单列表
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.setPageTitle(Lang.as("报工进度查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmBOMDayProduce.searchOPProcess");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.searchOPProcess")) {
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmBOMDayProduce.searchOPProcess");
            search.templateId(this.getClass().getSimpleName() + "searchOPProcess_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString(Lang.as("订单单号"), "OrdNo_"));
            search.addBlock(style.getDate(Lang.as("单号起始"), "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getDate(Lang.as("单号截止"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getCodeName(Lang.as("部门名称"), "DeptCode_", "showDepartmentDialog"));
            search.addBlock(style.getString(Lang.as("商品搜索"), "SearchText_"));
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(style.getString(Lang.as("报工单号"), "TBNo_"));
            search.addBlock(style.getBoolean(Lang.as("只查未完成订单"), "Diff"));
            search.addBlock(style.getSubmitButton());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // 点击查询按钮或翻页后执行
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchOPProcess.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // With Diff set, rows are deleted when the order is finished (MKFinish_ > 0) or
                // DiffNum_ is 0 or less, so a row with DiffNum_ 0 disappears; only the rows
                // returned by this call are filtered.
                if (headIn.hasValue("Diff")) {
                    while (dataOut.fetch()) {
                        if (dataOut.getInt("MKFinish_") > 0 || dataOut.getDouble("DiffNum_") <= 0)
                            dataOut.delete();
                    }
                }
                // Rewinds after the filter loop so the layout starts from the first row.
                dataOut.first();

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    {
                        VuiBlock310101 block = new VuiBlock310101(chunk);
                        block.slot0(chunkStyle.getIt());
                        block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                        block.slot2(chunkStyle.getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmBOMDayProduce.detailOP");
                            url.putParam("deptCode", dataOut.getString("DeptCode_"));
                            url.putParam("tbNo", dataOut.getString("OrdNo_"));
                            url.putParam("it", dataOut.getString("OrdIt_"));
                            return url.getUrl();
                        }).text(Lang.as("明细")));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getString(Lang.as("订单单号"), "OrdNo_").url(() -> {
                            UrlRecord url = new UrlRecord();
                            // The order link target depends on the number's first two letters: OD
                            // opens TFrmTranOD.modify, anything else TFrmTranMK.modify.
                            // substring(0, 2) needs at least two characters.
                            if (TBType.OD.name().equals(dataOut.getString("OrdNo_").substring(0, 2)))
                                url.setSite("TFrmTranOD.modify");
                            else
                                url.setSite("TFrmTranMK.modify");
                            url.putParam("tbNo", dataOut.getString("OrdNo_"));
                            return url.getUrl();
                        }));
                        block.slot1(chunkStyle.getString(Lang.as("序"), "OrdIt_"));
                        block.slot2(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getNumber(Lang.as("排产数"), "MakeNum_"));
                        block.slot1(chunkStyle.getString(Lang.as("报工单位"), "DeptName"));
                        block.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getNumber(Lang.as("转入数量"), "Num_"));
                        block.slot1(chunkStyle.getNumber(Lang.as("合格数量"), "OutNum_"));
                        block.slot2(chunkStyle.getNumber(Lang.as("报废数量"), "SrcapNum_"));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getNumber(Lang.as("差异数量"), "DiffNum_"));
                        block.slot1(chunkStyle.getNumber(Lang.as("件数"), "Num1_"));
                        if (CorpConfig.enableOPFields(this)) {
                            block.slot2(chunkStyle.getNumber(Lang.as("不良数"), "DefectiveNum_"));
                            VuiBlock1201 block2 = new VuiBlock1201(chunk);
                            block2.slot0(chunkStyle2.getCustomString(Lang.as("不良率"), "DefectiveRate_",
                                    () -> dataOut.getDouble("DefectiveRate_", -2)
                                            + "%")
                            );
                        } else {
                            block.ratio(1, 2, 0);
                        }
                    }
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    ItField col0 = new ItField(grid);
                    //超链接订单单号
                    AbstractField col1 = new StringField(grid, Lang.as("订单单号"), "OrdNo_", 6).setShortName("");
                    col1.createUrl((record, url) -> {
                        if (TBType.OD.name().equals(record.getString("OrdNo_").substring(0, 2)))
                            url.setSite("TFrmTranOD.modify");
                        else
                            url.setSite("TFrmTranMK.modify");
                        url.putParam("tbNo", record.getString("OrdNo_"));
                    });
                    StringField col2 = new StringField(grid, Lang.as("序"), "OrdIt_", 2);
                    //英文名称规格
                    AbstractField col16 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
                    col16.createText((record, html) -> {
                        if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                            html.print(escapeHtml(record.getString("EnDesc_") + "，" + record.getString("EnSpec_")));
                        } else {
                            html.print(escapeHtml(record.getString("EnDesc_")));
                        }
                    });
                    StringField col2_1 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                    // 报工单位
                    StringField col15 = new StringField(grid, Lang.as("报工单位"), "DeptName", 6);
                    // 品名规格
                    DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                    DoubleField col5 = new DoubleField(grid, Lang.as("排产数"), "MakeNum_", 3);
                    DoubleField col50 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
                    DoubleField col6 = new DoubleField(grid, Lang.as("转入数量"), "Num_", 3);
                    DoubleField col7 = new DoubleField(grid, Lang.as("合格数量"), "OutNum_", 3);
                    DoubleField col8 = new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 3);
                    DoubleField col9 = new DoubleField(grid, Lang.as("差异数量"), "DiffNum_", 3);
                    DoubleField col10 = new DoubleField(grid, Lang.as("报废率"), "SrcapRate_", 4);
                    col10.createText((record, html) -> {
                        html.println(record.getDouble("SrcapRate_") + "%");
                    });
                    AbstractField col11 = null;
                    // With enableOPFields, defect count and defect rate columns are added, the
                    // rate shown with a percent sign.
                    if (CorpConfig.enableOPFields(this)) {
                        col5 = new DoubleField(grid, Lang.as("不良数"), "DefectiveNum_", 3);
                        col11 = new DoubleField(grid, Lang.as("不良率"), "DefectiveRate_", 3);
                        col11.createText((record, html) -> {
                            html.println(record.getDouble("DefectiveRate_") + "%");
                        });
                    }
                    OperaField opera2 = new OperaField(grid);
                    opera2.setWidth(3);
                    opera2.setField("opera2");
                    opera2.setValue(Lang.as("明细"));
                    opera2.setShortName("");
                    opera2.createUrl((record, url) -> {
                        url.setSite("TFrmBOMDayProduce.detailOP");
                        url.putParam("deptCode", record.getString("DeptCode_"));
                        url.putParam("tbNo", record.getString("OrdNo_"));
                        url.putParam("it", record.getString("OrdIt_"));
                        url.setTarget("TFrmBOMDayProduce.detailOP");
                    });
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "_blank");
                    new StringField(line1, Lang.as("备注"), "Remark_");
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    // 判断是否显示此行
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });

                    List<AbstractField> items = new ArrayList<>();
                    items.add(col16);
                    // 使用表格自定义功能
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // Column settings key TFrmBOMDayProduce.searchOPProcess; the English name
                    // column is optional.
                    gcm.loadFromMongo("TFrmBOMDayProduce.searchOPProcess", items, grid.dataSet().size() > 0);
                }

                // 导出excel页面
                UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
                UrlRecord url = section1.addUrl();
                url.setName(Lang.as("导出Excel"));
                url.setSite("TFrmBOMDayProduce.exportOPProcess");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                // 表格自定义页面
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url2 = section.addUrl();
                url2.setName(Lang.as("表格自定义"))
                        .setSite("TFrmBOMDayProduce.setSearchCustomGrid");

                UISheetLine section2 = new UISheetLine(toolbar);
                // Totals sum the rows left after any Diff filtering.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OutNum_", "SrcapNum_");
                sum.run();
                UIComponent line2 = new UIComponent(section2);
                new StrongItem(line2).setName(Lang.as("转入数量")).setValue(sum.getDouble("Num_"));
                UIComponent line3 = new UIComponent(section2);
                new StrongItem(line3).setName(Lang.as("合格数量")).setValue(sum.getDouble("OutNum_"));
                UIComponent line4 = new UIComponent(section2);
                new StrongItem(line4).setName(Lang.as("报废数量")).setValue(sum.getDouble("SrcapNum_"));
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage setSearchCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmBOMDayProduce", Lang.as("生产报工单"));
        page.addMenuPath("TFrmBOMDayProduce.searchOPProcess", Lang.as("报工进度查询"));

        page.setOwnerPage("TFrmBOMDayProduce.searchOPProcess");
        page.setAction("TFrmBOMDayProduce.setSearchCustomGrid");
        page.call();
        return page;
    }

    /**
     * Export of the progress search: the page URL with pageno=1 goes to the queue together with
     * the page and export names.
     */
    public IPage exportOPProcess() throws WorkingException {
        return new ExportExcelQueue(this)
            .export("TFrmBOMDayProduce.searchOPProcess?pageno=1",
                "TFrmBOMDayProduce.searchOPProcess",
                "TFrmBOMDayProduce.exportOPProcess"
            );
    }

    /**
     * Detail lines behind one progress row, given by department, order number and order line; the
     * parameters come through the detailOP buffer.
     */
    public IPage detailOP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.addLeftMenu("TFrmBOMDayProduce.searchOPProcess", Lang.as("报工进度查询"));
        header.setPageTitle(Lang.as("报工进度明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
            "TFrmBOMDayProduce.detailOP")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("报工进度明细"));
            section.addLine(Lang.as("订单号：") + ordNo);
            section.addLine(Lang.as("订序：") + ordIt);

            DataRow headIn = DataRow.of("DeptCode", deptCode, "OrdNo_", ordNo, "OrdIt_", ordIt);
            ServiceSign svr = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            } else {
                // 生成明细信息
                DataSet dataOut = svr.dataOut();

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(chunkStyle.getString(Lang.as("单据编号"), "TBNo_").url(() -> {
                        var url = new UIUrl();
                        // The link type comes from the first two letters of the document number
                        // through TBType.of.
                        TBLinkField.buildUrl(url, TBType.of(dataOut.getString("TBNo_").substring(0, 2)));
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getHref();
                    }));
                    block1.slot1(chunkStyle.getString(Lang.as("单序"), "It_"));
                    block1.slot2(chunkStyle.getString(Lang.as("制程"), "ProcName_"));

                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getNumber(Lang.as("投产数量"), "Num_"));
                    block2.slot1(chunkStyle.getNumber(Lang.as("合格数量"), "OutNum_"));
                    block2.slot2(chunkStyle.getNumber(Lang.as("报废数量"), "SrcapNum_"));
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                    var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                    col2.setAlign("center");
                    new StringField(grid, Lang.as("报工单位"), "DeptName", 6);
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                    new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
                    new DoubleField(grid, Lang.as("合格数量"), "OutNum_", 4);
                    new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);
                    var opera2 = new OperaField(grid);
                    opera2.setWidth(3);
                    opera2.setField("opera2");
                    opera2.setValue(Lang.as("备注"));
                    opera2.setName(Lang.as("备注"));
                    opera2.setShortName("");
                    opera2.createUrl((record, url) -> {
                        // The remark toggle targets the id tr plus record number plus _1, so
                        // record 3 toggles tr3_1.
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });

                    new StringField(grid.getLine(1), "", "_blank");
                    var col = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
                    col.setReadonly(true);
                    grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                    // 备注为空时隐藏备注行
                    grid.setBeforeOutput((line) -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }
            }
            return jspPage;
        }
    }

    /**
     * Refreshes unit prices of every line in the report from the edit buffer. Each line asks
     * getProcUP with department, process, part, qualified quantity, dispatch quantity and order
     * line; a non-zero price replaces OriUP_ and recomputes Amount_ rounded to two decimals, while
     * zero keeps the old price. The first failure returns without saving any line.
     */
    public IPage updateOriUP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String tbNo = buff.getString("tbNo");
            // 下载报工单
            var svr1 = ManufactureServices.TAppODToTB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }
            DataSet dataOut = svr1.dataOut();
            var deptCode = dataOut.head().getString("DeptCode_");
            for (DataRow ds : dataOut) {
                var partCode = ds.getString("PartCode_");
                // 取制程单价
                DataRow headIn = new DataRow();
                headIn.setValue("DeptCode_", deptCode);
                headIn.setValue("ProcCode_", ds.getString("ProcCode_"));
                headIn.setValue("PartCode_", partCode);
                headIn.setValue("Num_", ds.getDouble("OutNum_"));
                headIn.setValue("MakeNum", ds.getDouble("MakeNum"));
                headIn.setValue("OrdNo_", ds.getString("OrdNo_"));
                headIn.setValue("OrdIt_", ds.getString("OrdIt_"));

                var svr3 = ManufactureServices.TAppODToTB.getProcUP.callLocal(this, headIn);
                if (svr3.isFail()) {
                    buff.setValue("msg", svr3.message());
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify");
                }
                double oriUP = svr3.dataOut().getDouble("OriUP_");
                if (oriUP != 0) {
                    ds.setValue("OriUP_", oriUP);
                    // Example: OutNum_ 12 at price 1.255 gives an amount of 15.06.
                    ds.setValue("Amount_", Utils.roundTo(ds.getDouble("OutNum_") * oriUP, -2));
                }
            }
            var svr2 = ManufactureServices.TAppODToTB.Modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify");
        }
    }

    /**
     * Price lookup for the page script: returns the getProcUP price as JSON, or 0 when the service
     * fails.
     */
    public IPage getOriUP() {
        var partCode = getRequest().getParameter("partCode");
        var deptCode = getRequest().getParameter("deptCode");
        var procCode = getRequest().getParameter("procCode");
        var num = getRequest().getParameter("num");
        var makeNum = getRequest().getParameter("makeNum");
        var ordNo = getRequest().getParameter("ordNo");
        var ordIt = getRequest().getParameter("OrdIt_");

        DataRow headIn = new DataRow();
        headIn.setValue("DeptCode_", deptCode)
                .setValue("ProcCode_", procCode)
                .setValue("PartCode_", partCode)
                .setValue("Num_", num)
                .setValue("MakeNum", makeNum)
                .setValue("OrdNo_", ordNo)
                .setValue("OrdIt_", ordIt);
        double oriUP = 0;

        var svr3 = ManufactureServices.TAppODToTB.getProcUP.callLocal(this, headIn);
        if (svr3.isOk()) {
            oriUP = svr3.dataOut().getDouble("OriUP_");
        }

        return new JsonPage(this).setData(oriUP);
    }

    /**
     * 保存 生产报工单(生效)
     */
    public IPage check() {
        // Makes the report effective, with a warning step. Download with Check=true returns the
        // lines whose input plus already-input exceeds the production quantity; if there are any
        // and submit is not set, the user sees them with an effect button that calls back with
        // submit=true. With no such lines, or after confirming, update_status sets status 1.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('#button1').click(function() { ");
            html.print("showMsg('%s');", Lang.as("系统正在处理您的请求..."));
            html.print("});");
        });

        try (MemoryBuffer formBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = jspPage.getValue(formBuff, "tbNo");
            String submit = getRequest().getParameter("submit");
            if ("".equals(tbNo)) {
                formBuff.setValue("msg", Lang.as("缓存出错，报工单号不存在！"));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }

            DataRow headIn = DataRow.of("TBNo_", tbNo, "Check", true);
            ServiceSign callLocal = ManufactureServices.TAppODToTB.download.callLocal(this, headIn);
            if (callLocal.isFail()) {
                formBuff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }

            DataSet dataOut = callLocal.dataOut();
            if (!dataOut.eof() && (submit == null || "".equals(submit))) {
                // 插件前端检测提示
                Optional<Plugin_TFrmBOMDayProcuce_check> pluginsOne = PluginFactory.getPlugin(this, Plugin_TFrmBOMDayProcuce_check.class);
                // A Plugin_TFrmBOMDayProcuce_check plugin replaces the warning page with a message
                // on the edit page listing the line numbers, such as 2,5, with a trailing comma.
                if (pluginsOne.isPresent()) {
                    StringBuilder msg = new StringBuilder();
                    while (dataOut.fetch()) {
                        msg.append(dataOut.getString("It_")).append(",");
                    }
                    formBuff.setValue("msg", String.format(Lang.as("序 %s 投产数量+已投数量已大于生产数量，请确认！"), msg.toString()));
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify");
                }

                UIHeader header = jspPage.getHeader();
                header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
                header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
                header.setPageTitle(Lang.as("生效检测"));

                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("生效"), "TFrmBOMDayProduce.check?submit=true");

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(String.format(Lang.as("系统检测到您这张报工单 %s 有如下几项的 投产数量 + 已投数量 大于 生产数量，请确认！"), tbNo));
                section.addLine(Lang.as("确认无误后，您可以点击左下方生效按钮，继续生效此报工单，也可以点击左上方修改生产报工单的链接返回修改！"));

                boolean showNum1 = EnablePackageNumInput.isOn(this);

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                //序
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center").setShortName("");

                //品名规格
                AbstractField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");

                //单位
                AbstractField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

                //制程名称
                StringField col3 = new StringField(grid, Lang.as("制程名称"), "ProcName_", 4);

                //派工数量
                AbstractField col4 = new DoubleField(grid, Lang.as("派工"), "MakeNum", 3)
                        .setShortName(Lang.as("派工数量"));

                //已投数量
                AbstractField col5 = new DoubleField(grid, Lang.as("已投"), "OutNumTotal", 3)
                        .setShortName(Lang.as("已投数量"));

                //件数
                DoubleField col6 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
                col6.setReadonly(!showNum1);

                //投产数量
                DoubleField col7 = new DoubleField(grid, Lang.as("投产"), "Num_", 3);
                col7.setShortName(Lang.as("投产数量"));

                //合格数量
                DoubleField col8 = new DoubleField(grid, Lang.as("合格"), "OutNum_", 3);
                col8.setShortName(Lang.as("合格数量"));

                //报废数量
                DoubleField col9 = new DoubleField(grid, Lang.as("报废"), "SrcapNum_", 3);
                col9.setShortName(Lang.as("报废数量"));

                //加工单价
                DoubleField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
                col10.setShortName(Lang.as("加工单价"));
                if ("131033".equals(getCorpNo())) {
                    col10.setReadonly(true);
                }

                //金额
                DoubleField col11 = new DoubleField(grid, Lang.as("金额"), "Amount_", 3);

                //状态
                RadioField col12 = new RadioField(grid, Lang.as("状态"), "ToBA_", 3);
                col12.add(Lang.as("未领"), Lang.as("已领"))
                        .setShortName(Lang.as("领料状态"));

                // ---- 品质管理A/B ---- begin
                String value = ((EnableABQualityManage) Application.getBean(EnableABQualityManage.class)).getValue(this);
                boolean isQualityManage = (!"".equals(value));
                if (isQualityManage){
                    StringField col13 = new StringField(grid, Lang.as("品质状况"), "Quality_", 5);
                    col13.createText((record, html) ->{
                        String quality = record.getString("Quality_");
                        if ("".equals(quality)){
                            String[] arr = value.split(",");
                            html.print(arr[0]);
                        }else{
                            html.print(quality);
                        }
                    });
                }
                // ---- 品质管理A/B ---- end


                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10, col11).setTable(true);
                    grid.addLine().addItem(col12).setTable(true);
                }
                return jspPage;
            } else {
                // 检测无误，更改状态为1（已生效）
                DataRow headIn2 = DataRow.of("TBNo_", tbNo, "Status_", 1);
                ServiceSign callLocal2 = ManufactureServices.TAppODToTB.update_status.callLocal(this, headIn2);
                if (callLocal2.isFail()) {
                    formBuff.setValue("msg", String.format(Lang.as("单据生效失败，原因：%s"), callLocal2.message()));
                } else {
                    // A WorkFlow_ value in the result means the report went to sign-off rather
                    // than becoming effective.
                    if (callLocal2.dataOut().head().hasValue("WorkFlow_")) {
                        formBuff.setValue("msg", Lang.as("单据送签成功！"));
                        return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
                    }

                    formBuff.setValue("msg", Lang.as("单据生效成功！"));
                    String bcNo = callLocal2.dataOut().head().getString("BCNo_");
                    // BCNo_ holds comma-separated sales document numbers; each becomes a link and
                    // the final comma is cut, so two numbers give two links separated by one
                    // comma.
                    if (!"".equals(bcNo)) {
                        String[] bcNos = bcNo.split(",");
                        StringBuilder strs = new StringBuilder();
                        for (String str : bcNos) {
                            strs.append(String.format("<a href=\"TFrmTranBC.modify?tbNo=%s\" " +
                                    "target=\"_blank\">%s</a>", str, str)).append(",");
                        }
                        formBuff.setValue("msg", Lang.as("单据生效成功！并生成销售单：") +
                                strs.substring(0, strs.length() - 1));
                    }

                    // 自动打印报工单
                    if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                        //查看是否开启了操作记录单自动打印
                        DataRow headIn3 = DataRow.of("TB_", TBType.OP.name());
                        // For OEM_214021 the OP table options decide whether to go straight to
                        // sendPrint with status 1.
                        ServiceSign callLocal3 = AdminServices.TAppTBOptions.Download.callLocal(this, headIn3);
                        if (callLocal3.isFail()) {
                            formBuff.setValue("msg", String.format(formBuff.getString("msg") +
                                    Lang.as(" 自动打印失败：%s"), callLocal3.dataOut().message()));
                        }
                        if (callLocal3.dataOut().head().getBoolean("AutoPrint_")) {
                            UrlRecord printUrl = new UrlRecord();
                            printUrl.setSite("TFrmBOMDayProduce.sendPrint");
                            printUrl.putParam("tbNo", tbNo);
                            printUrl.putParam("status", "1");
                            printUrl.putParam("class", "TExportTranOP");
                            printUrl.putParam("printClassName", "TRptTranOP");
                            return new RedirectPage(this, printUrl.getUrl());
                        }
                    }
                }
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify");
        }
    }

    /**
     * 导出到 PDF
     *
     * @return 页面对象
     * @throws DocumentException
     * @throws IOException
     */
    public IPage exportPdf() throws DocumentException, IOException {
        // Streams the report as PDF: TAppODToTB.GetReportData feeds TranBOMDPReport, or ExportPdf
        // renders the service error. The response is written directly, so null is returned.
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMDPReport export = new TranBOMDPReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * 发送打印
     */
    public IPage sendPrint() {
        // Prepares a print job for FrmSendPrint and redirects there. The return target and name
        // default to the edit page but can come from lastUrl and lastName, lastUrl only when
        // isLocalUrl accepts it. Draft printing is refused when report security is on or the OP
        // options forbid it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
                MemoryBuffer formBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo);
            String name = Lang.as("生产报工单内容");
            String lastUrl = getRequest().getParameter("lastUrl");
            String lastName = getRequest().getParameter("lastName");
            if (Utils.isNotEmpty(lastUrl) && isLocalUrl(lastUrl)) {
                url = lastUrl;
            }
            if (Utils.isNotEmpty(lastName)) {
                name = lastName;
            }

            // 草稿单据是否允许打印
            if ("0".equals(status)) {
                // With report security on, drafts never print; otherwise the table option
                // AllowDraftPrint_ decides.
                if (EnableReportSecurity.isOn(this)) {
                    formBuff.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }
                LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                svr.dataIn().head().setValue("TB_", TBType.OP.name());
                if (!svr.exec()) {
                    formBuff.setValue("msg", svr.message());
                    return new RedirectPage(this, url);
                }
                if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                    formBuff.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }
            }

            String printClassName = getRequest().getParameter("printClassName");
            // A print class name is required; every link in this class passes one.
            if (Utils.isEmpty(printClassName)) {
                formBuff.setValue("msg", Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
                return new RedirectPage(this, url);
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.OP.name());
            buff.setValue("tableName", "ProDayH");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", name);

            // Box-label printing needs UIDs: from prodayDetail's checked boxes when label is not
            // true, or every box row of the report when it is. UIDs are stored comma-joined, such
            // as 11,12, after cutting the final comma.
            if ("TRptTranOPDetail".equals(printClassName)) {
                if (!"true".equals(getRequest().getParameter("label"))) {
                    String[] checkBox = getRequest().getParameterValues("checkBoxName");
                    if (checkBox == null || checkBox.length == 0) {
                        formBuff.setValue("msg", Lang.as("请先勾选需要打印的明细"));
                        return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
                    }
                    StringBuilder uids = new StringBuilder();
                    for (String uid : checkBox) {
                        uids.append(uid).append(",");
                    }
                    buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
                } else {
                    ServiceSign callLocal = ManufactureServices.TAppODToTB.searchProdayDetail.callLocal(this,
                            DataRow.of("TBNo_", tbNo));
                    if (callLocal.isFail()) {
                        formBuff.setValue("msg", callLocal.dataOut().message());
                        return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo));
                    }
                    DataSet dataOut = callLocal.dataOut();
                    if (dataOut.eof()) {
                        formBuff.setValue("msg", Lang.as("分箱数据为空，打印失败，请核查！"));
                        return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo));
                    }
                    StringBuilder uids = new StringBuilder();
                    while (dataOut.fetch()) {
                        uids.append(dataOut.getString("UID_")).append(",");
                    }
                    buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
                }
            }

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name is also added as a key with an empty value.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Returns true only for relative targets. Spaces and control characters are dropped, values
     * starting with //, a backslash or / followed by a backslash are rejected, and the part before
     * the first /, ? or # must contain no colon. TFrmBOMDayProduce.prodayDetail passes,
     * javascript:x fails because its leading part has a colon, and a?b=c:d passes since its colon
     * comes after the ?.
     */
    private static boolean isLocalUrl(String url) {
        String value = url.replaceAll("[\\x00-\\x20]", "");
        if (value.startsWith("//") || value.startsWith("\\") || value.startsWith("/\\"))
            return false;
        int end = value.length();
        for (char c : "/?#".toCharArray()) {
            int i = value.indexOf(c);
            if (i >= 0 && i < end)
                end = i;
        }
        return value.substring(0, end).indexOf(':') < 0;
    }

    /**
     * Marker plugin: check only asks whether one exists.
     */
    public interface Plugin_TFrmBOMDayProcuce_check extends Plugin {
    }

    /**
     * Hooks for scanQrcode: checkWPNo may rewrite the dispatch number before lookup, and
     * attachField may fill extra fields on the new or updated line. Both default to no change.
     */
    public interface Plugin_TFrmBOMDayProduce_scanQrcode extends Plugin {
        default String scanQrcode_checkWPNo(IHandle handle, String wpNo) throws DataException {
            return wpNo;
        }

        default void scanQrcode_attachField(IHandle handle, DataSet dsOP) {
        }
    }

    /**
     * Adds a dispatch (WP) line by QR code. A barcode containing _, or one sent with onlyWpNo,
     * supplies the dispatch number, and order numbers (MK or OD prefix) jump to importWP instead.
     * Without a report number a new draft is created first. The dispatch plan gives order and
     * line, SearchODToOP finds the process row, and the line is appended or, for OEM_214021,
     * incremented.
     */
    public IPage scanQrcode() {
        try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this);) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String wpNo = this.getRequest().getParameter("wpNo");
            String deptCode = this.getRequest().getParameter("deptCode");
            String takeDept = this.getRequest().getParameter("takeDept");
            String procCode = this.getRequest().getParameter("procCode");
            String barcode = this.getRequest().getParameter("barcode");
            String onlyWpNo = this.getRequest().getParameter("onlyWpNo");

            if (!Utils.isEmpty(barcode)) {
                String[] split = barcode.split("_");
                // Example: WP01_D02 splits into dispatch WP01 and department D02, which must
                // exist; with onlyWpNo the default receiving department becomes the department. A
                // barcode without _ and without onlyWpNo is ignored, and the wpNo parameter
                // stands.
                if (split.length > 1 || !Utils.isEmpty(onlyWpNo)) {
                    wpNo = split[0];
                    //如果是MK或OD单号，跳转到导入派工单界面
                    if (wpNo.startsWith(TBType.MK.name()) || wpNo.startsWith(TBType.OD.name())) {
                        // The importWP search covers the last six months, looks for the scanned
                        // order and returns to the edit page afterwards.
                        FastDate endDate = new FastDate();
                        Datetime startDate = endDate.inc(Datetime.DateType.Month, -6);
                        procCode = BAOPDefaultProcCode.value(this);
                        UIUrl url = new UIUrl().setSite("TFrmBOMDayProduce.importWP")
                                .putParam("TBDate_From", startDate.toString()).putParam("TBDate_To", endDate.toString())
                                .putParam("TBNo_", wpNo).putParam("redirectPage", "TFrmBOMDayProduce.modify");
                        Optional<BomProcessEntity> optional = EntityQuery.findOne(this, BomProcessEntity.class, procCode);
                        if (optional.isPresent()) {
                            url.putParam("ProcCode_", procCode).putParam("ProcName_", optional.get().getName_());
                        }
                        return new RedirectPage(this, url.getHref());
                    }
                    if (Utils.isEmpty(wpNo)) {
                        buff.setValue("msg", Lang.as("派工单号为空，请核查！"));
                        return new RedirectPage(this, "TFrmBOMDayProduce");
                    }

                    //派工单二维码：制程取默认值，部门取自二维码或默认接收部门
                    takeDept = OPDefaultTakeDept.value(this);
                    procCode = BAOPDefaultProcCode.value(this);
                    if (!Utils.isEmpty(onlyWpNo)) {
                        deptCode = takeDept;
                    } else {
                        deptCode = split[1];
                        EntityOne<DeptEntity> open = EntityOne.open(this, DeptEntity.class, deptCode);
                        if (open.isEmpty()) {
                            buff.setValue("msg", Lang.as("报工部门不存在，请核查！"));
                            return new RedirectPage(this, "TFrmBOMDayProduce");
                        }
                    }
                }
            }

            // 如果没有报工单号，则依据部门代码自动生成单据
            if (Utils.isEmpty(tbNo)) {
                // Errors before a report exists go to the list page's buffer; later ones go to the
                // edit buffer together with the report number.
                if (Utils.isEmpty(deptCode)) {
                    buff.setValue("msg", Lang.as("报工部门不允许为空！"));
                    return new RedirectPage(this, "TFrmBOMDayProduce");
                }
                DataRow headIn = obj.dataSet.head();
                headIn.setValue("TB_", TBType.OP.name());
                headIn.setValue("CorpNo_", getCorpNo());
                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("Status_", 0);
                headIn.setValue("Final_", false);
                headIn.setValue("PlanNum_", 0);
                headIn.setValue("WorkNum_", 0);
                headIn.setValue("PrintTimes_", 0);
                headIn.setValue("WorkTime_", 0);
                headIn.setValue("TAmount_", 0);
                headIn.setValue("WHCode_", DefaultCWCode.getString(this));
                headIn.setValue("DeptCode_", deptCode);
                headIn.setValue("WorkType_", 2);
                if (!Utils.isEmpty(takeDept)) {
                    headIn.setValue("TakeDept_", takeDept);
                    headIn.setValue("WorkType_", 1);
                }
                //自动生成单据
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmBOMDayProduce");
                }
                tbNo = obj.dataSet.head().getString("TBNo_");
            }

            // 获取计划信息
            List<Plugin_TFrmBOMDayProduce_scanQrcode> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmBOMDayProduce_scanQrcode.class);
            DataSet dataWP;
            try {
                // Plugins rewrite the dispatch number in turn; any exception from them or from the
                // plan download goes back to the edit page as a message.
                for (Plugin_TFrmBOMDayProduce_scanQrcode item : pluginsList)
                    wpNo = item.scanQrcode_checkWPNo(this, wpNo);
                dataWP = ManufactureServices.TAppMakePlan.download
                        .callLocal(this, DataRow.of("TBNo_", wpNo))
                        .elseThrow();
            } catch (Exception e) {
                buffM.setValue("msg", e.getMessage());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }
            if (dataWP.eof()) {
                buffM.setValue("msg", String.format(Lang.as("没有找到派工单 %s 对应的记录，请检查此派工单是否已被删除"), wpNo));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }
            DataSet dsOP = obj.open(tbNo);

            // The opened report's department replaces the scanned one for the search.
            deptCode = dsOP.head().getString("DeptCode_");
            String ordNo = dataWP.getString("OrdNo_");
            int ordIt = dataWP.getInt("OrdIt_");
            DataRow record1 = new DataRow();
            record1.setValue("TBNo_", ordNo);
            record1.setValue("It_", ordIt);
            record1.setValue("ProcCode_", procCode);
            record1.setValue("DeptCode_", deptCode);
            record1.setValue("SearchWK", true);
            DataSet data = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, record1).elseThrow();
            if (data.eof()) {
                buffM.setValue("msg", Lang.as("派工单BOM制程清单中不存在当前制程"));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            final String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            final String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "ProcCode_", "OriUP_", "Rate1_", "Remark_"};

            // The duplicate check includes the dispatch number, so the same order line and process
            // from another dispatch becomes a separate line; OEM_214021 adds 1 to Num_ instead of
            // refusing.
            if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_;WPNo_", ordNo, ordIt, procCode, wpNo)) {
                if (!PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    buffM.setValue("msg", String.format(Lang.as("%s 单序 %s 制程 %s 派工单号 %s 已经存在，请扫描其它二维码！"), ordNo, ordIt, procCode, wpNo));
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
                }
                dsOP.setValue("Num_", dsOP.getDouble("Num_") + 1);
            } else {
                dsOP.append();
                dsOP.copyRecord(data.current(), sourceFields, targetFields);
                dsOP.setValue("CorpNo_", this.getCorpNo());
                dsOP.setValue("TBNo_", tbNo);
                dsOP.setValue("TB_", TBType.OP.name());
                dsOP.setValue("It_", dsOP.recNo());
                dsOP.setValue("Final_", false);
                dsOP.setValue("Num_", 0);
                dsOP.setValue("SrcapNum_", 0);
                if (dsOP.isNull("OriUP_"))
                    dsOP.setValue("OriUP_", 0);
                dsOP.setValue("WPNo_", wpNo);
                dsOP.setValue("Remark_", wpNo);
                dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
                dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
                dsOP.setValue("Technician_", data.getString("Technician_"));
            }

            // OutNum_ follows Num_, which is 0 for a new line; 204017 and 204020 take WKNum_ and
            // flag CheckToBA.
            dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));
            if ("204017".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo())) {// 指定帐套以派工数量作为产出数量
                dsOP.setValue("OutNum_", data.getDouble("WKNum_"));
                dsOP.head().setValue("CheckToBA", true);
            }

            dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
            if (dsOP.getDouble("Rate1_") == 0)
                dsOP.setValue("Rate1_", 1);
            dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));

            dsOP.setValue("Num2_", data.getDouble("Num2_"));

            // 处理插件字段数据
            pluginsList.forEach(plugin -> plugin.scanQrcode_attachField(this, dsOP));

            // 保存数据
            if (!obj.modify()) {
                buffM.setValue("msg", obj.getMessage());
            } else {
                buffM.setValue("msg", Lang.as("扫描添加完成！"));
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
        }
    }

    /* 扫描派工单二维码添加到报工单 */
    public IPage scanWKNo() {
        // Phone page that scans dispatch QR codes into the report given by tbNo, using the
        // procCode parameter. The first visit only draws the form; a submit processes the scan and
        // redraws with a message, adding a warning sound on error.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TWebScanBarcode.css");
        jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce-4.js");
        jspPage.addScriptCode(html -> html.println("asyncSacn('content #form1');"));
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine(Lang.as("扫描派工二维码添加产品"));

        String tbNo = this.getRequest().getParameter("tbNo");
        String procCode = this.getRequest().getParameter("procCode");

        UIDiv scanBox = new UIDiv(jspPage.getContent());
        scanBox.setCssClass("scanBox");
        UIForm form = new UIForm(scanBox);
        form.setId("form1");
        form.setAction("TFrmBOMDayProduce.scanWKNo");
        form.addHidden("tbNo", tbNo);
        form.addHidden("procCode", procCode);

        UIDiv barcodeDiv = new UIDiv(form);
        new UILabel(barcodeDiv).setFor("wpNo").setText(Lang.as("派工单："));
        UIInput barcodeInput = new UIInput(barcodeDiv);
        barcodeInput.setInputType("search");
        barcodeInput.setName("barcode");
        barcodeInput.setCssClass("barcode").setId("wpNo").setCssProperty("autocomplete", "off")
                .setCssProperty("onclick", "select()").setCssProperty("autofocus", "autofoucus");
        UIDiv free = new UIDiv(form);
        free.setCssClass("free");
        new UIButton(form).setName("submit").setText(Lang.as("确定")).setValue("submit").setCssClass("submit");

        if (this.getRequest().getParameter("submit") == null) {
            return jspPage;
        }

        try (BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            String result = this.getRequest().getParameter("barcode");
            // Only text containing wpInfo is accepted, and the dispatch number is everything after
            // the first '=', so wpInfo=WP01 gives WP01.
            if (result.indexOf("wpInfo") == -1)
                throw new DataValidateException(Lang.as("您扫描的二维码不是派工单二维码，请重新扫描"));
            String wpNo = result.substring(result.indexOf('=') + 1, result.length());
            if (Utils.isEmpty(wpNo))
                throw new DataValidateException(Lang.as("派工单号为空，请检查二维码是否正确，或重新扫描"));
            DataSet dataWP = ManufactureServices.TAppMakePlan.download
                    .callLocal(this, DataRow.of("TBNo_", wpNo))
                    .elseThrow();
            if (dataWP.eof())
                throw new WorkingException(Lang.as("派工单号不存在！"));
            DataSet dsOP = obj.open(tbNo);

            String deptCode = dsOP.head().getString("DeptCode_");
            String ordNo = dataWP.getString("OrdNo_");
            int ordIt = dataWP.getInt("OrdIt_");
            DataRow record = new DataRow();
            record.setValue("TBNo_", ordNo);
            record.setValue("It_", ordIt);
            record.setValue("ProcCode_", procCode);
            record.setValue("DeptCode_", deptCode);
            record.setValue("SearchWK", true);
            // 从派工单中查找出工序信息
            DataSet data = ManufactureServices.TAppODToTB.SearchODToOP
                    .callLocal(this, record)
                    .elseThrow();
            if (data.eof()) {
                // 若派工单中无此工序信息，退出
                jspPage.setMessage(Lang.as("派工单BOM制程清单中不存在当前制程"));
                return jspPage;
            }
            final String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            final String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            // A repeat scan of the same dispatch, order line and process adds 1 to Num_; a new
            // line starts at 1.
            if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_;WPNo_", ordNo, ordIt, procCode, wpNo)) {
                dsOP.setValue("Num_", dsOP.getDouble("Num_") + 1);
            } else {
                dsOP.append();
                dsOP.copyRecord(data.current(), sourceFields, targetFields);
                dsOP.setValue("CorpNo_", this.getCorpNo());
                dsOP.setValue("TBNo_", tbNo);
                dsOP.setValue("TB_", TBType.OP.name());
                dsOP.setValue("It_", dsOP.recNo());
                dsOP.setValue("Final_", false);
                dsOP.setValue("Num_", 1);
                dsOP.setValue("SrcapNum_", 0);
                if (dsOP.isNull("OriUP_"))
                    dsOP.setValue("OriUP_", 0);
                dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
                dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
                dsOP.setValue("Technician_", data.getString("Technician_"));
                dsOP.setValue("WPNo_", wpNo);
            }

            dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));
            dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
            if (dsOP.getDouble("Rate1_") == 0)
                dsOP.setValue("Rate1_", 1);
            dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));

            dsOP.setValue("Num2_", data.getDouble("Num2_"));

            // 避免创建超出的报工单
            double k = dsOP.getDouble("Num_") - data.getDouble("NoPay_");
            if (k > 0) {
                throw new DataValidateException(String.format(Lang.as("派工单 %s 投产数量+已投数量已大于生产数量，不允许添加！"), wpNo));
            }

            if (!obj.modify())
                throw new WorkingException(obj.getMessage());
            jspPage.setMessage(Lang.as("扫描添加完成！"));

            // 更新购物车数量
            ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
            shopping.write(TBType.OP, tbNo, dsOP.size());
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            jspPage.addScriptCode(html -> html.println("playWarnVoice();"));
        }
        return jspPage;
    }

    // 根据批号查询报工单明细
    public IPage selectProdayDetail() {
        // Opens box data by lot number: the lot's report number and status go into the edit
        // buffer, which prodayDetail reads. Errors return to the list with the message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");) {
            String barcode = this.getRequest().getParameter("barcode");
            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.selectProdayDetail.callLocal(this, DataRow.of("LotNo_", barcode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
            buffM.setValue("tbNo", svr.dataOut().getString("TBNo_"));
            buffM.setValue("status", svr.dataOut().getString("Status_"));
            return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
        }
    }

    // 签核处理
    public IPage examine() {
        // Records a sign-off decision. isAgree 0 means refuse and then needs a remark; the
        // document type is the first two letters of the number. With signatures enabled, reuse
        // needs an expiry and agreeing needs a signature. Success opens the report without flowIt;
        // failures return with flowIt so the sign buttons show again.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // 只有在同意的条件下检查合法性
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            var svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("签核处理完成！"));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify?tbNo=" + tbNo);
            }
            return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
        }
    }

    // 显示审核内容
    public IPage showFlowRecord() {
        // Shows the sign-off record for the TBNo parameter on a page without header; an empty head
        // means no record.
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        // 审核功能
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入生产单号！"));
            return jspPage;
        }
        var svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }

        section.setCaption(Lang.as("签核信息"));
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("生产报工单号：%s"), tbNo, Utils.isEmpty(cdsTranH.getString("Data_"))));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");

        return jspPage;
    }

    /**
     * Reads the user's default process code from the user option service and pairs it with its
     * name; no option row gives an empty code. A failing call throws ServiceExecuteException,
     * which the calling pages pass on.
     */
    private Proc getProcCode() throws ServiceExecuteException {
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        DataSet ds = CspServer.target(ApiUserOption.class).getOptionValue(this,
                DataRow.of("UserCode_", getUserCode(), "Code_", BAOPDefaultProcCode.class.getSimpleName()));
        if (ds.isFail())
            throw new ServiceExecuteException(ds.message());
        String code = ds.eof() ? "" : ds.getString("Value_");
        return new Proc(code, procBatch.getOrDefault(BomProcessEntity::getName_, code));
    }

    /**
     * Lot scanning page for the report in the edit buffer. Its search form posts barcode and
     * process to appendLotNoDetail; rows come from searchProdayDetail, with quantity inputs saved
     * by saveLotNoNum. submit=true makes the report effective instead of listing.
     */
    public IPage scanLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        header.setPageTitle(Lang.as("扫描批号"));
        UIFooter footer = jspPage.getFooter();

        if (getClient().isPhone()) {
            footer.addButton(Lang.as("保存"), "javascript:saveTran_phone('TFrmBOMDayProduce.saveLotNoNum',this)");
        } else {
            footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmBOMDayProduce.saveLotNoNum')");
        }
        footer.addButton(Lang.as("生效"), "TFrmBOMDayProduce.scanLotNo?submit=true");

        if (getClient().isPhone()) {
            footer.addButton(Lang.as("扫一扫"), "javascript:scanAppendLotNo('TFrmBOMDayProduce.appendLotNoDetail');");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify"); MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(),
                "TFrmBOMDayProduce.scanLotNo")) {

            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");

            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("报工单号不允许为空"));
                return jspPage;
            }
            String value = jspPage.getValue(buff, "status");
            if (Utils.isEmpty(value)) {
                jspPage.setMessage(Lang.as("单据状态不允许为空"));
                return jspPage;
            }
            int status = Integer.parseInt(value);
            UIFormHorizontal search = jspPage.createSearch(buffS);
            search.setAction("TFrmBOMDayProduce.appendLotNoDetail");

            new StringField(search, Lang.as("批号条码"), "barcode")
                    .setPlaceholder(Lang.as("请使用采集器扫描批号条码"))
                    .setAutofocus(true);

            new CodeNameField(search, Lang.as("制程"), "ProcCode_").setDialog("showBOMProcessDialogDialog");
            // The process kept by appendLotNoDetail in the scanLotNo buffer is shown with its
            // name, so the next scan reuses it.
            String procCode = buffS.getString("ProcCode_");

            BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(this, BomProcessEntity.class);
            search.current().setValue("ProcCode__name",
                    processList.getOrDefault(BomProcessEntity::getName_, procCode));

            new ButtonField(search.getButtons(), Lang.as("确定"), "submit", "search");
            search.readAll();

            String submit = getRequest().getParameter("submit");
            if (submit != null && "true".equals(submit)) {
                // 单据生效
                var svr = ManufactureServices.TAppODToTB.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
                if (svr.isFail()) {
                    buffS.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
                } else {
                    buff.setValue("msg", Lang.as("单据生效成功！"));
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
                }
            }

            // 列出查询出的表格
            var svr2 = ManufactureServices.TAppODToTB.searchProdayDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            DataSet dataSet2 = svr2.dataOut();
            DataGrid grid2 = new DataGrid(jspPage.getContent());
            grid2.setDataSet(dataSet2);
            ItField it = new ItField(grid2);
            DescSpecField col1 = new DescSpecField(grid2, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");

            StringField col3 = new StringField(grid2, "", "UID_", 0);

            StringField col2 = new StringField(grid2, Lang.as("批号"), "LotNo_", 4);
            DoubleField col5 = new DoubleField(grid2, Lang.as("数量"), "Num_");
            col5.setReadonly(false);

            OperaField opera = null;
            // Delete passes sourcePage, so deleteDetailItem returns here and leaves its message in
            // this page's buffer.
            if (status == 0) {
                opera = new OperaField(grid2);
                opera.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmBOMDayProduce.deleteDetailItem");
                    url.putParam("uid", record.getString("UID_")).putParam("sourcePage", "TFrmBOMDayProduce.scanLotNo");
                });
            }

            if (getClient().isPhone()) {
                // The quantity input carries stock, part, lot and location as JSON in data-num_,
                // escaped with htmlAttr.
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)'/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("Stock", record.getString("Stock"));
                    map.put("PartCode_", record.getString("PartCode_"));
                    map.put("LotNo_", record.getString("LotNo_"));
                    map.put("CWCode_", record.getString("CWCode_"));
                    html.println(input, col5.getField(), htmlAttr(record.getString(col5.getField())),
                            htmlAttr(JsonTool.toJson(map)));
                });
                grid2.addLine().addItem(it, col1, opera);
                grid2.addLine().addItem(col2, col5).setTable(true);

                String hideInput = "<input id='%s' type='text' role='%s' value='%s' style='display: none;' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                String col3Field = col3.getField();
                // Hidden UID input per row with id record number plus UID_, such as 2UID_; getInt
                // renders the UID as a number.
                col3.createText((ds, html) -> {
                    html.print(hideInput, ds.dataSet().recNo() + col3Field, col3Field, ds.getInt(col3Field));
                });
                grid2.addLine().addItem(col3);
            }

            // Messages left in the scanLotNo buffer by appendLotNoDetail, deleteDetailItem or a
            // failed effect are shown once and cleared.
            if (!"".equals(buffS.getString("msg"))) {
                jspPage.setMessage(buffS.getString("msg"));
                buffS.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Escapes text for an attribute value; unlike escapeAttr, null becomes an empty string.
     */
    private static String htmlAttr(String text) {
        if (text == null)
            return "";
        // "&" must be replaced first, or the "&" inside entities added later would be escaped
        // again. For example, a<'b becomes a&lt;&#39;b.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Adds a scanned lot to the report through appendLotNoDetail. Text containing http must also
     * contain lotNoInfo and is cut after the first '=', so text ending in lotNoInfo=L88 gives L88.
     * Every outcome returns to scanLotNo with a message.
     */
    public IPage appendLotNoDetail() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.scanLotNo");
                MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = buffM.getString("tbNo");
            // 获取扫描出来的批号
            String barcode = getRequest().getParameter("barcode");

            // 制程
            String procCode = getRequest().getParameter("ProcCode_");
            // The process is saved before any check, so even a failed scan keeps the chosen
            // process.
            buff.setValue("ProcCode_", procCode);

            // 判断条码是网址则只获取最后的部分
            if (barcode != null && barcode.contains("http")) {
                if (barcode.indexOf("lotNoInfo") == -1) {
                    buff.setValue("msg", Lang.as("您扫描的二维码不是批号二维码，请重新扫描"));
                    // A code that is not a lot-number code goes back to the scan page, which shows
                    // the message.
                    return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
                }
                barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
            }

            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("报工单号不允许为空"));
                return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
            }

            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
            }

            var svr2 = ManufactureServices.TAppODToTB.appendLotNoDetail.callLocal(this, DataRow.of("LotNo_", barcode,
                    "TBNo_", tbNo, "ProcCode_", procCode));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("添加批号成功"));
            }

            return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
        }
    }

    /**
     * Saves lot quantities posted as JSON and answers with a ResultMessage; each row contributes
     * Num_ and UID_ under the report number from the edit buffer. Empty input is refused without a
     * service call.
     */
    public void saveLotNoNum() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);

            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.setValue("Num_", dataSet.getDouble("Num_"));
                dataIn.setValue("UID_", dataSet.getDouble("UID_"));
            }

            var svr = ManufactureServices.TAppODToTB.saveLotNoNum.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Finds the QC record whose source is the dispatch number and opens the first match through
     * QCCheckRegisterType.buildUrl; no match or a failure returns to the list with a message.
     */
    public IPage scanQrcodeToCheck() {
        String wpNo = getRequest().getParameter("wpNo");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce")) {
            ServiceSign svr = QCManageServices.SvrTranQC.search.callLocal(this, DataRow.of("src_nos_", wpNo));
            DataSet dataOut = svr.dataOut();
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMDayProduce");
            } else {
                if (!dataOut.eof()) {
                    return new RedirectPage(this,
                            QCCheckRegisterHEntity.QCCheckRegisterType.buildUrl(dataOut.current(), new UIUrl()).getHref());
                }
                buff.setValue("msg", Lang.as("该派工单不存在质检单"));
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
        }
    }

   /**
    * 修改机台长、报工人员
    */
   public IPage modifyWorker() {
      // Changes assisting staff and machine head of one line. Number and line come through the
      // modifyWorker buffer, and the form starts from downloadBody's head. readAll returns the
      // pressed button or null, so the first visit shows the form and a save sends the form row to
      // modifyWorker.
      UICustomPage jspPage = new UICustomPage(this);
      UIHeader header = jspPage.getHeader();
      header.setPageTitle(Lang.as("修改报工人员"));
      header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("返回上一级"));
      try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
            "TFrmBOMDayProduce.modifyWorker")) {
         String tbNo = jspPage.getValue(buff, "tbNo");
         if (Utils.isEmpty(tbNo)) {
            return jspPage.setMessage(Lang.as("缓存出错，找不到单据编号"));
         }
         String it = jspPage.getValue(buff, "it");
         if (Utils.isEmpty(it)) {
            return jspPage.setMessage(Lang.as("缓存出错，找不到单序"));
         }

         ServiceSign svr = ManufactureServices.TAppODToTB.downloadBody.callLocal(this,
               DataRow.of("TBNo_", tbNo, "It_", it));
         if (svr.isFail()) {
            return jspPage.setMessage(svr.message());
         }
         DataSet dataOut = svr.dataOut();

         UIFormHorizontal search = jspPage.createSearch();
         search.setRecord(dataOut.head());
         new StringField(search, Lang.as("报工单号"), "TBNo_").setHidden(true);
         new StringField(search, Lang.as("报工单序"), "It_").setHidden(true);
         CodeNameField col1 = new CodeNameField(search, Lang.as("辅助人员"), "StaffCodes_");
         col1.setNameField("StaffCodesName_");
         col1.setDialog("showWorkers");

         CodeNameField col2 = new CodeNameField(search, Lang.as("机台长"), "MachineHead_");
         col2.setNameField("MachineHeadName_");
         col2.setDialog("showWorker");

         new ButtonField(search.getButtons(), Lang.as("保存"), "submit", "search");
         ButtonField submit = search.readAll();
         if (submit == null) {
            return jspPage;
         }
         ServiceSign svr2 = ManufactureServices.TAppODToTB.modifyWorker.callLocal(this, search.current());
         return jspPage.setMessage(svr2.isFail() ? svr2.message() : Lang.as("修改成功"));
      }
   }

   /**
    * 追加单身 step1
    */
   public IPage appendBodyStep1() {
      // Starts adding a copy of a line for another line department: department selection continues
      // at copyBody, returns to modifyBody, and begins with the given department.
      String deptCode = getRequest().getParameter("deptCode");
      String deptName = getRequest().getParameter("deptName");
      try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
         buff.setValue("selectTarget", "TFrmBOMDayProduce.copyBody");
         buff.setValue("proirPage", "TFrmBOMDayProduce.modifyBody");
         buff.setValue("selectTitle", Lang.as("选择部门"));
         buff.setValue("ACode_", deptCode);
         buff.setValue("ACode__name", deptName);
      }
      return new RedirectPage(this, "SelectDeptInfo");
   }

   /**
    * 追加单身
    */
   public IPage copyBody() {
      // Copies the current line (it from the edit buffer) to a new line for the chosen line
      // department. When a line with the same dispatch number already has that department, the
      // user is sent there instead. The copy keeps order, part, process, price and dispatch data,
      // resets quantities and amount, and takes staff and machine head from user options.
      String deptCode = getRequest().getParameter("deptCode");
      try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
            "TFrmBOMDayProduce.modify"); BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
         String tbNo = buff.getString("tbNo");
         int it = buff.getInt("it");

         DataSet dataIn = obj.open(tbNo);
         if (!dataIn.locate("It_", it)) {
            buff.setValue("msg", Lang.as("单身记录不存在"));
            return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
         }
         DataRow current = dataIn.current();
         // locate moves the cursor, but current was captured before it, so the copy source stays
         // the original line.
         if (dataIn.locate("WPNo_;WatchStaff_", current.getString("WPNo_"), deptCode)) {
            buff.setValue("msg", Lang.as("已为您自动跳转到线别相同的单身记录上"));
            return new RedirectPage(this, "TFrmBOMDayProduce.modifyBody").put("tbNo", tbNo).put("it",
                  dataIn.getString("It_"));
         }

         String[] targetFields = new String[] { "OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_",
               "ProcCode_", "OriUP_", "Rate1_", "Remark_", "Num2_", "MachineNo_", "Technician_", "WPNo_", "OverDays_",
               "DeptCode_" };
         dataIn.append();
         dataIn.copyRecord(current, targetFields);
         dataIn.setValue("CorpNo_", getCorpNo());
         dataIn.setValue("It_", dataIn.recNo());
         dataIn.setValue("Final_", false);
         dataIn.setValue("Num_", 0);
         dataIn.setValue("SrcapNum_", 0);
         dataIn.setValue("OutNum_", 0);
         if (dataIn.isNull("ProcCode_")) {
            dataIn.setValue("ProcCode_", "");
         }
         if (dataIn.isNull("OriUP_")) {
            dataIn.setValue("OriUP_", 0);
         }
         dataIn.setValue("Amount_", 0);
         if (dataIn.getDouble("Rate1_") == 0) {
            dataIn.setValue("Rate1_", 1);
         }
         dataIn.setValue("WatchStaff_", deptCode);
         // Num1_ is 0 because Num_ was reset.
         dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
         dataIn.setValue("StaffCodes_", BomStaffCode.value(this));
         dataIn.setValue("MachineHead_", OPDefaultMachineHead.value(this));
         dataIn.setValue("TakeDept_", dataIn.head().getString("TakeDept_"));
         if (!obj.modify()) {
            buff.setValue("msg", obj.getMessage());
            return new RedirectPage(this, "TFrmBOMDayProduce.modifyBody").put("tbNo", tbNo).put("it",
                  String.valueOf(it));
         }

         buff.setValue("msg", Lang.as("添加成功"));
         return new RedirectPage(this, "TFrmBOMDayProduce.modifyBody").put("tbNo", tbNo).put("it",
               dataIn.getString("It_"));
      }
   }

   /**
    * Photo uploads are handled by FrmUploadAnnex under this form's id.
    */
   @Override
   public void photographUpload() {
      FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
      build.setFormId("TFrmBOMDayProduce");
      build.photographUpload();
   }

   /**
    * Function ids are dispatched by the default handler.
    */
   @Override
   public String _call(String funcId) throws Exception {
      return super.callDefault(funcId);
   }
}
