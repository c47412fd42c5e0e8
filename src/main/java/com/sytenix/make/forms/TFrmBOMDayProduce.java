package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.qc.QcCommon;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.admin.services.options.user.LineDepartment;
import site.diteng.common.admin.services.options.user.OPDefaultTakeDept;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.ColumnDefine;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    @Autowired
    private UserList userList;
    @Autowired
    private ImageConfig imageConfig;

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
            section1.addUrl().setName(Lang.as("报工进度查询")).setSite("TFrmBOMDayProduce.searchOPProcess");
        }
        // 加载各项插件的菜单项
        List<Plugin_TFrmBOMDayProduce_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmBOMDayProduce_execute.class);
        // Plugin menu items are added for every user, before the permission check.
        pluginsList.forEach(plugin -> plugin.execute_attachMenu(section1));

        // PC端自定义表格功能
        if (!getClient().isPhone()) {
            // Grid customisation only exists on PC, since the phone renders a chunk view without
            // GridColumnsManager.
            section1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmBOMDayProduce.setExecuteCustomGrid");
        }

        //底部选择
        UIFooter footer = jspPage.getFooter();
        // All footer buttons in this block, including plugin footers, appear only for users with
        // append permission.
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        // 新增
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"),
                    "TFrmBOMDayProduce.appendStep1");
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            // The argument order of this call must match scanQrcode in the loaded script. The
            // first argument is always empty.
            if (getClient().isPhone() && EnableScanWPQRCode.isOn(this)) {
                BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                String procCode = BAOPDefaultProcCode.value(this);
                String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);

                BatchCache<DeptEntity> dl = EntityQuery.findBatch(this, DeptEntity.class);
                String deptCode = LineDepartment.value(this);
                String deptName = dl.getOrDefault(DeptEntity::getName_, deptCode);
                String takeDeptCode = OPDefaultTakeDept.value(this);
                String takeDeptName = dl.getOrDefault(DeptEntity::getName_, takeDeptCode);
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
                footer.addButton(Lang.as("质检扫描"),"javascript:scanQrcodeToCheck()");
            }

            // Plugins receive the phone flag, so they can choose which buttons to add on each
            // client.
            pluginsList.forEach(item -> item.execute_attachFooter(footer, isPhone()));

            // 手机端添加入库核对
            if (getClient().isPhone() && PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                footer.addButton(Lang.as("入库核对"), "javascript:checkScan()");
        }
        // The barcode scanner is attached on PC for this customer whether or not the user can
        // append.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && !getClient().isPhone()) {
            BarcodeScan bs = new BarcodeScan();
            bs.setOwner(footer);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOMDayProduce.class.getSimpleName())) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();"); // 去掉工单号附近的隐藏字段
            });

            // These are only initial values. Values loaded from the buffer and the request in
            // readAll replace them.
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
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            // 用于默认隐藏字段
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            search.addBlock(style.getString(Lang.as("报工单号"), "TBNo_"));
            // The date range is mandatory and must match yyyy-MM-dd. display(0) keeps it always
            // visible.
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).display(0);
            search.addBlock(style.getCodeName(Lang.as("报工单位"), "DeptCode_", new String[]{"showDepartmentDialog"}));
            search.addBlock(style.getCodeName(Lang.as("转至部门"), "TakeDept_", new String[]{"showDepartmentDialog"})).display(display);

            //查询操作员对话框
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()}));
                // When this option is on, the creator filter starts as the current user until the
                // user changes it.
                search.dataRow().setValue("AppUser_", getUserCode());
                search.dataRow().setValue("AppUser__name", userList.getName(getUserCode()));
                search.addBlock(style.getCodeName(Lang.as("更新人员"), "UpdateUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            }
            SsrBlock statusField = search.addBlock(StatusField.get("Status_"));
            // getHeadOutElseThrow throws if the option service fails, which aborts the whole page
            // rather than defaulting to no workflow.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.OP.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // 是否开启了工作流
            if (workFlowEnabled) {
                // Adds status value "2" to the filter only when workflow is enabled for OP
                // documents.
                statusField.toMap("2", Lang.as("签核状态"));
            }

            // The saved configuration is loaded before the request is read, so submitted values
            // take precedence.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            // The service gets a copy, so the TakeDept override below never reaches the search row
            // or the saved form values.
            headIn.copyValues(search.dataRow());
            if ("18402016".equals(getUserCode())) {
                headIn.setValue("TakeDept", "100500011004");//工件标识特殊处理数据
            }

            // On failure the page returns with only the message. The grid and export links are not
            // built, and the buffer is still closed by try-with-resources.
            ServiceSign svr = ManufactureServices.TAppODToTB.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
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
                // The link reads TBNo_ from dataOut's current record, which is the row being
                // rendered.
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
                // WorkType_ is numeric and indexes this list, so 0, 1 and 2 map to these labels in
                // order.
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
                // The labels must stay in the same order as the phone list above, so both views
                // show the same meaning for each value.
                col8.add(new String[]{Lang.as("初始登记"), Lang.as("制程移转"), Lang.as("最终制程")});
                new StringField(grid, Lang.as("仓别"), "WHCode_", 4);
                //附件数量(自定义)
                DoubleField col15 = new DoubleField(grid, Lang.as("附件数量"), "AnnexNum_");
                //转完否可以编辑
                if ("18402016".equals(getUserCode())) {
                    var col11 = new RadioField(grid, Lang.as("转完否"), "Process_", 4);
                    col11.add(new String[]{Lang.as("未转完"), Lang.as("部分转完"), Lang.as("已转完")});
                }
                //第四行
                DateTimeField col10 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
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
                    // Customer-specific product text is placed on grid line 2 with its own span.
                    AbstractGridLine line = grid.getLine(2);
                    new StringField(line, "", "blank");
                    new StringField(line, Lang.as("成品"), "Products");
                    line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                // 以下是通过mongodb获取自定义表格列的显示或者隐藏---日期时间+更新人员(自定义列)
                List<AbstractField> items = new ArrayList<>();
                // Only these four columns can be toggled through the custom grid settings. Any
                // other column is always shown.
                items.add(col10);
                items.add(col13);
                items.add(col14);
                items.add(col15);
                //mongodb路径
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The last argument is true only when the search returned at least one row.
                gcm.loadFromMongo(TFrmBOMDayProduce.class.getSimpleName(), items, grid.dataSet().size() > 0);

                // A line whose fields include Remark_ is shown only when the remark is non-empty.
                // Every other line passed here is shown only when CheckRecord is non-empty.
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
                for (ColumnDefine col : gcm.getDefines()) {
                    if (!col.isVisible()) i++;
                }
                // Cell 1 of the remark line spans the master line's width minus i. For example, 14
                // master fields with one hidden custom column gives 14 - 3 = 11. This must run
                // after loadFromMongo, because column visibility is only known after that call.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - i);
                // The sign-off line spans the full master width and is not adjusted for hidden
                // columns.
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("导出所有的报工单明细")).setSite("TFrmBOMDayProduce.exportDetail");
            // Each export link carries the search service id and export key, so exports reuse this
            // query's result.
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
            // The message is shown once and then cleared from the per-user buffer, so it does not
            // appear again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Only this export names a download service. The other two use the ExportExcelQueue default.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(ManufactureServices.TAppODToTB.download)
                .export(TFrmBOMDayProduce.class.getSimpleName(), "TFrmBOMDayProduce.exportDetail");
    }

    public IPage exportDetailNew() throws WorkingException {
        return new ExportExcelQueue(this)
                .export(TFrmBOMDayProduce.class.getSimpleName(), "TFrmBOMDayProduce.exportDetailNew");
    }

    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this)
                .export(TFrmBOMDayProduce.class.getSimpleName(), "TFrmBOMDayProduce.exportExcel");
    }

    /**
     * Plugins hook into execute. execute_attachMenu is called for every user, while
     * execute_attachFooter is called only when the user may append.
     */
    public interface Plugin_TFrmBOMDayProduce_execute extends Plugin {

        void execute_attachMenu(UISheetUrl menu);

        void execute_attachFooter(UIFooter footer, boolean phone);

    }
}
