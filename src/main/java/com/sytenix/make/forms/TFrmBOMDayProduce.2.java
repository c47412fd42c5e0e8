package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.options.corp.EnableABQualityManage;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.AllowScanBarcodeToOP;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.stock.entity.TWHControl;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    @Autowired
    private ImageConfig imageConfig;

    /**
     * Extension points through which plugins add footer buttons, links, print entries, head
     * fields, grid columns and delete buttons to the modify page.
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

    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.setPageTitle(Lang.as("单据内容"));

        // ps is checked later, in initBottom, for append permission.
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        // When the request carries ticket=1, the ticket held in memory is pasted into this
        // document before the page is built, so the rendered body already includes the pasted
        // rows. A failure only sets a page message, and the document still loads.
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
        // Plugin flags and options are read once here. The anonymous document class below captures
        // them.
        boolean isJiangShan = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
        boolean is214021 = PluginFactory.enabled(this, CustomerList.OEM_214021.class);

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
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
                // The reporting-unit dialog is attached only while the body has no rows. After
                // rows exist, the department cannot be re-picked through the dialog.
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
                fdIndex.put("0", Lang.as("初始登记"));
                fdIndex.put("1", Lang.as("制程移转"));
                fdIndex.put("2", Lang.as("最终制程"));

                // The warehouse header field exists only for WorkType_ 2 (最终制程). It is read-only
                // and filled through the part-stock dialog.
                if (this.dataOut().head().getInt("WorkType_") == 2) {
                    AbstractField fdWHCode = new StringField(form, Lang.as("仓别"), "WHCode_");
                    fdWHCode.setPlaceholder(Lang.as("请点击获取仓别"));
                    fdWHCode.setDialog(DialogConfig.showPartStockDialog());
                    fdWHCode.setReadonly(true);
                }
                StringField workTime = new StringField(form, Lang.as("总工时"), "WorkTime_");

                // 插件
                pluginsList.forEach(item -> item.modify_attachHead(form, workTime));

                new StringField(form, Lang.as("管理编号"), "ManageNo_");
                new StringField(form, Lang.as("备注"), "Remark_");

                {//其他内容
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

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                new StringField(grid, "corpNo", "CorpNo_");

                AbstractField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col2.setShortName("");
                AbstractField col15 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                StringField col30 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
                // English name and spec are joined with a full-width comma, so EnDesc_ Bolt with
                // EnSpec_ M6 shows as "Bolt，M6". When the spec is empty, only the name is shown.
                col30.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                        html.print(escapeHtml(record.getString("EnDesc_") + "，" + record.getString("EnSpec_")));
                    } else {
                        html.print(escapeHtml(record.getString("EnDesc_")));
                    }
                });
                AbstractField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("包装量"), "Rate1_", 0);
                AbstractField col16 = new StringField(grid, Lang.as("制令单号"), "OrdNo_", 6);
                AbstractField col27 = new StringField(grid, Lang.as("制令序"), "OrdIt_", 3);

                StringField col29 = new StringField(grid, Lang.as("管理编号"), "ManageNo", 6);
                StringField col1_2 = new StringField(grid, Lang.as("制程代码"), "ProcCode_", 0);
                // Across this grid, fields are editable only at status 0.
                col1_2.setReadonly(status != 0);
                StringField col1 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);

                AbstractField col12 = new DoubleField(grid, Lang.as("派工数量"), "MakeNum", 3);
                new DoubleField(grid, Lang.as("已投"), "OutNumTotal", 3).setShortName(Lang.as("已投数量"));
                if ("224005".equals(this.getCorpNo())) {
                    DoubleField col13_1 = new DoubleField(grid, Lang.as("返工数量"), "ReworkNum_", 3);
                    col13_1.getEditor().setOnUpdate("onGridEdit()");
                    col13_1.setReadonly(status != 0).setShortName(Lang.as("返工数量"));
                }

                DoubleField col11 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
                col11.getEditor().setOnUpdate("onGridEdit()");
                // Piece count is editable only when the status is 0, barcode scanning is not
                // allowed, and package-number input is enabled.
                col11.setReadonly(status != 0 || allowScan || !showNum1);
                DoubleField col19 = null;
                DoubleField col20 = null;
                DoubleField col23 = null;
                StringField col24 = null;
                StringField col25 = null;
                StringField col26 = null;
                DoubleField col28 = null;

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
                    // The technician picker is given the field name of the hidden Technician_ code
                    // column.
                    col26.setOnclick(String.format("selectDepartment(this,'%s','Technician')", col25.getField()));
                    col26.setReadonly(status != 0);
                    col28 = new DoubleField(grid, Lang.as("不良数"), "DefectiveNum_", 4);
                    col28.setReadonly(status != 0);
                }

                StringField col31 = null;
                StringField col32 = null;
                StringField col33 = null;
                StringField col34 = null;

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
                // When barcode scanning is allowed, the qualified quantity cannot be typed in.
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
                // The production-input quantity is always read-only here, although it keeps the
                // onGridEdit hook.
                col4.setReadonly(true).setShortName(Lang.as("投产数量"));

                EnableABQualityManage enableABQualityManage = Application.getBean(EnableABQualityManage.class);
                String value = enableABQualityManage.getValue(this);
                // Quality management counts as on whenever the option value is not empty. The same
                // value is later passed to selectQualities and supplies the default quality text.
                boolean isQualityManage = !"".equals(value);
                DoubleField col40 = null;
                if (isQualityManage) {
                    col40 = new DoubleField(grid, Lang.as("验退数量"), "QCRetNum_", 4);
                    col40.setReadonly(status != 0);
                }
                AbstractField col8 = new DoubleField(grid, Lang.as("在制"), "DeptNum_", 3).setShortName(Lang.as("在制库存"));
                DoubleField col9 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                col9.getEditor().setOnUpdate("onGridEdit()");
                col9.setReadonly(status != 0).setShortName(Lang.as("加工单价"));
                if ("131033".equals(this.getCorpNo())) {// 此帐套的加工单价只可更新不可编辑
                    col9.setReadonly(true);
                }
                DoubleField col10 = new DoubleField(grid, Lang.as("金额"), "Amount_", 3);
                RadioField col14 = new RadioField(grid, Lang.as("状态"), "ToBA_", 3);
                col14.add(new String[]{Lang.as("未领"), Lang.as("已领")}).setShortName(Lang.as("领料状态"));
                if("214011".equals(this.getCorpNo())) {
                    // 增加逾期天数字段
                    DoubleField col18 = new DoubleField(grid, Lang.as("逾期天数"), "OverDays_", 4);
                    col18.setReadonly(status != 0);
                }
                if (isQualityManage) {
                    StringField col17 = new StringField(grid, Lang.as("品质状况"), "Quality_", 4);
                    col17.setOnclick(String.format("selectQualities('%s', this)", value));
                    col17.setReadonly(status != 0);
                    col17.createText((record, html) -> {
                        String quality = record.getString("Quality_");
                        if ("".equals(quality)) {
                            // When Quality_ is empty, the first entry of the comma-separated
                            // option value is shown, so "A,B" displays A. This column exists only
                            // when isQualityManage is true, so value is not empty here.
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
                    col45 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                    // The warehouse column is editable only when warehouse control is set at body
                    // level and the document status is 0. In every other case it is read-only.
                    boolean readonly = TWHControl.getWHControl(this)
                            == TWHControl.whcBody && status == 0;
                    col45.setOnclick("selectCWCode(this)");
                    // PartCode_ is added to the editor's data fields, so the row's part code
                    // travels with the warehouse cell for selectCWCode.
                    col45.getEditor().getDataField().add("PartCode_");
                    col45.setReadonly(!readonly);
                } else {
                    // Without body-level warehouses, or on a phone, CWCode_ is still created but
                    // has no selector.
                    col45 = new StringField(grid, Lang.as("仓别"), "CWCode_", 0);
                }
                AbstractField col47 = new StringField(grid, Lang.as("派工单号"), "WPNo_", 6);
                AbstractField col13 = new DoubleField(grid, Lang.as("完工数量"), "FinishNum", 4);

                List<AbstractField> list = new ArrayList<>();
                // 插件安装
                pluginsList.forEach(item -> {
                    Collection<? extends AbstractField> itemParts = item
                            .modify_attachGrid(this.jspPage.getForm(), grid);
                    list.addAll(itemParts);
                });
                // 删除按钮栏位
                pluginsList.forEach(item -> {
                    item.modify_addDeleteButton(status, allowScan, grid, fdDelete);
                });

                new StringField(grid, Lang.as("备注"), "Remark_", 20).setReadonly(status != 0);

                OperaField opera1 = new OperaField(grid);
                opera1.setField("opera1").setValue(Lang.as("内容")).setShortName("");
                opera1.createUrl((ds, url) -> {
                    url.setSite("TFrmBOMDayProduce.modifyBody");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                    url.putParam("it", ds.getString("It_"));
                });
                opera1.setStickyRow(AbstractField.StickyRow.right);

                OperaField opera3 = null;
                if (CorpConfig.showOPCopyOpera(this)) {
                    opera3 = new OperaField(grid);
                    opera3.setValue(Lang.as("复制")).setShortName("");
                    opera3.createUrl((record, url) -> {
                        // Only status 0 gives the copy link a target. For other statuses the URL
                        // is left without a site.
                        if (status == 0) {
                            url.setSite("TFrmBOMDayProduce.copyItem");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                        }
                    });
                }
                if (TFrmBOMDayProduce.this.getClient().isPhone()) {
                    col5.createText((record, html) -> {
                        String input1;
                        if (!allowScan) {
                            input1 = "<input type='text' role='OutNum_' value='%s' data-out_num_='%s'  style='width: 5em' " +
                                    "onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        } else {
                            input1 = "<input type='text' role='OutNum_' value='%s' data-out_num_='%s' readonly='readonly' style='width: 5em' " +
                                    "onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        }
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

                    col22.createText((record, html) -> {
                        String input = "<input type='text' id='%s' role='%s' value='%s' style='width: 7em'" +
                                " onclick=\"selectDepartment_phone(this,'%s','%s')\"/>";
                        // Element ids are the record number followed by the field name, for
                        // example 3WatchStaffName_, so each row's inputs have distinct ids. The
                        // hidden input that follows holds the line code next to the visible name.
                        html.println(input, record.dataSet().recNo() + col22.getField(), col22.getField(),
                                escapeHtml(record.getString(col22.getField())), col21.getField(), col21.getField());

                        String input2 = "<input type='text' id='%s' role='%s' value='%s' style='display: none;'/>";
                        html.println(input2, record.dataSet().recNo() + col21.getField(), col21.getField(),
                                escapeHtml(record.getString(col21.getField())));
                    });
                    // Phone staff pickers replace the plain cells only while the document is
                    // editable.
                    if ((isJiangShan || is214021) && status == 0) {
                        // col31 and col32 are created only when isJiangShan or is214021 is set.
                        // col33 and col34 are created only for isJiangShan. The null checks keep
                        // these editors tied to the columns that actually exist.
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
                                // The format string has eight placeholders. After id, role and
                                // value come the width in em (5), the JS function name, and its
                                // three arguments: the hidden code field twice, then "1".
                                html.print(input, ds.dataSet().recNo() + col34Field, col34Field, escapeHtml(ds.getString(col34Field)),
                                        5, "selectStaffCode_phone", col33Field, col33Field, "1");
                            });
                        }
                    }

                    col46.createText((record, html) -> {//默认储位
                        String input1 = "<input type='text' role='%s' value='%s' style='width: 5em' " +
                                "onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input1, col46.getField(), escapeHtml(record.getString(col46.getField())));
                    });

                    // Delete and copy appear on a row's first line only when the document is
                    // editable and barcode scanning is not allowed.
                    if (status == 0 && !allowScan) {
                        grid.addLine().addItem(it, col2, fdDelete, opera3, opera1);
                    } else {
                        grid.addLine().addItem(it, col2, opera1);
                    }
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col12, col13).setTable(true);
                    grid.addLine().addItem(col11, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col8, col14).setTable(true);

                    if (isJiangShan) {
                        grid.addLine().addItem(col29).setTable(true);
                        grid.addLine().addItem(col32).setTable(true);
                        grid.addLine().addItem(col34).setTable(true);
                    } else {
                        grid.addLine().addItem(col29).setTable(true);
                    }
                    // Plugin columns are laid out two per line. With five columns, lines hold
                    // items 0-1 and 2-3, and item 4 gets a line of its own that is not set as a
                    // table.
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
                    // On the desktop, columns are not placed by hand. This list goes to
                    // GridColumnsManager, which applies the layout stored under
                    // TFrmBOMDayProduce.modify. The third argument is true only while the document
                    // is editable (status 0).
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
                    // This is the same condition that created col19 to col28, so those fields are
                    // not null here.
                    if (CorpConfig.enableOPFields(this)) {
                        items.add(col19);
                        items.add(col20);
                        items.add(col23);
                        items.add(col24);
                        items.add(col25);
                        items.add(col26);
                        items.add(col28);
                    }
                    // col40 exists only under quality management.
                    if (col40 != null) {
                        items.add(col40);
                    }
                    items.add(col46);

                    // The remark line is shown only for rows whose Remark_ is not empty.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmBOMDayProduce.modify", items, status == 0);
                }
                return null;
            }

            @Override
            public void initScript(UIFormHorizontal form) {
                // The status is read from the form's current row and passed to page_main.
                int status = form.current().getInt("Status_");
                jspPage.addScriptFile("js/pur/TFrmBOMDayProdu_modify.js");
                jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce-4.js");
                jspPage.addScriptCode(html -> {
                    boolean supply = SupplyQuotationGrade.isOn(this);
                    html.println("Application.SupplyQuotationGrade=%s;", supply);
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trCheck();");
                    html.println("trPosition();");
                    // The auto-save interval from TranAutoSave is passed to initTran.
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
                jspPage.appendContent(html -> {
                    // This is the hidden sign-off remark box. Its confirm button submits to
                    // TFrmBOMDayProduce.examine.
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("%s<input id='checkRemark' name='checkRemark'",
                            Lang.as("签核备注："));
                    html.println("placeholder='%s' />",
                            Lang.as("在此输入签核备注"));
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"TFrmBOMDayProduce.examine\")'>%s</button>",
                            Lang.as("确认"));
                    html.println("</div>");
                    html.println("</div>");
                });
                // 领料部门与领料制程的输入框
                jspPage.appendContent(html -> {
                    // This is the hidden box for choosing the material-requisition department and
                    // process. Its hidden inputs newDeptCode and procCode hold the chosen codes
                    // for submitBA.
                    html.println("<div id='appendBA' style='display: none;'>");
                    html.println("<div>");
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

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                String flowIt = getRequest().getParameter("flowIt");
                String tbNo = getRequest().getParameter("tbNo");

                // Workflow buttons, routed to TFrmBOMDayProduce.examine, are added only at status
                // 2.
                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer,
                            null, "TFrmBOMDayProduce.examine");
                }
                int workType = dataOut().head().getInt("WorkType_");
                if (status == 0) {
                    // Rows can be added only by users with append permission, other than the one
                    // excluded user code. When barcode scanning is allowed on a final-process
                    // document (WorkType_ 2), the add button is left out; only that case gets the
                    // 条码扫描 link in initLinkOpera.
                    if (ps.isAppend() && !"18402016".equals(getUserCode())
                            && (!allowScan || workType != 2)) {
                        footer.addButton(Lang.as("增加"),
                                "TFrmBOMDayProduce.importWP");
                        if (EnableScanWPQRCode.isOn(this)) {
                            String procCode = BAOPDefaultProcCode.value(this);
                            if (TFrmBOMDayProduce.this.getClient().isPhone()) {
                                // With is214021, scanning opens the server page scanWKNo.
                                // Otherwise scanning runs in the browser through scanQrcode, and
                                // the default process name is looked up in the BomProcessEntity
                                // batch cache.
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
                // Plugin footer buttons are installed only for status 0 or 1. Each plugin receives
                // a row carrying tbNo and status.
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

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataSet) {
                // Totals are summed over every body row: amount, production input, qualified and
                // scrap quantities.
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

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataSet, MemoryBuffer buff) {
                int status = dataSet.head().getInt("Status_");
                int workType = dataSet.head().getInt("WorkType_");
                String tbNo = dataSet.head().getString("TBNo_");

                UISheetUrl section = new UISheetUrl(toolbar);
                // The sign-off record link exists only at status 2.
                if (status == 2) {
                    section.addUrl()
                            .setName(Lang.as("查看签核记录"))
                            .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
                // Editing and import links are offered only while the document status is 0.
                if (status == 0) {
                    section.addUrl().setName(Lang.as("更新加工单价"))
                            .setSite("TFrmBOMDayProduce.updateOriUP");
                    section.addUrl().setName(Lang.as("导入上部门报工明细"))
                            .setSite("TFrmBOMDayProduce.importFromDept");
                    // The barcode scan link is shown only for final-process documents when
                    // scanning is allowed. This matches the add button being hidden in that case.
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
                // Box-split maintenance is shown only for WorkType_ 2, and only when the
                // FrmPartLotNo menu is ordered.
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
                    CredentialTicket currentTicket = TicketFactory.create(dataSet.head().getString("TB_"));
                    CredentialTicket memoryTicket = TicketFactory.load(this);
                    currentTicket.setTBNo(tbNo);
                    // The ticket number is set on currentTicket before the comparison. The copy
                    // link therefore appears only when memory does not already hold this exact
                    // document. Paste is offered only on an editable document when memory holds a
                    // ticket.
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
                if (status == 1 && dataSet.head().getInt("Process_") != 2 &&
                        dataSet.head().getInt("Process_") != 2 && "18402016".equals(this.getUserCode())) {
                    section.addUrl().setName(Lang.as("生成报工单")).setSite("TFrmBOMDayProduce.createOP")
                            .putParam("tbNo", tbNo);
                }
                UrlRecord url2 = section.addUrl();
                url2.setName(Lang.as("表格自定义")).setSite("TFrmBOMDayProduce.setCustomGrid");
                // Attachments are reachable for every status except -1.
                if (status != -1) {
                    section.addUrl(NumBadgeItem.get(this.jspPage, Lang.as("夹带附档"),
                            "TFrmBOMDayProduce.uploadFile", tbNo)).putParam("status", String.valueOf(status));
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile exportFile) {
            }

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
                // The batch-label print link is built only for isJiangShan on a phone. It uses the
                // TRptTranOPDetail report with label=true.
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

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataSet) {
                DataRow head = dataSet.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");

                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // While the document is editable, the shopping entry for OP records this document
                // number with the body row count. Any other status removes the entry.
                if (status == 0) {
                    shop.write(TBType.OP, tbNo, dataSet.size());
                } else {
                    shop.delete(TBType.OP, tbNo);
                }
                // The header department is kept in the buffer under deptCode.
                buff.setValue("deptCode", head.getString("DeptCode_"));
            }
        };
        // All reads, saves and status changes of this document go through the TAppODToTB services.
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

}
