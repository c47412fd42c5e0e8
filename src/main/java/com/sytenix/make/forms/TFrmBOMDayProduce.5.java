package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import java.util.Arrays;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.user.AllowScanBarcodeToOP;
import site.diteng.common.admin.services.options.user.LineDepartment;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.OPDefaultTakeDept;
import site.diteng.common.make.utils.ManufactureTools;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.sign.ManufactureServices;

/**
 * Web form for production work reports. Handlers write JSON results straight to the response and
 * return null, or redirect; state between steps is kept in per-user MemoryBuffers keyed by page
 * name.
 */
@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    /**
     * Plugins get the page appendStep1 would redirect to and return the page to use instead; with
     * several plugins, each receives the previous one's result.
     */
    public interface Plugin_TFrmBOMDayProduct_appendStep1 extends Plugin {
        String appendStep1_getRedirectPage(String page);
    }

    /**
     * Saves edited body rows. The record is downloaded fresh from TAppODToTB.download and only the
     * allowed fields are overlaid from the posted JSON. Any failed check prints a message and
     * stops before Modify, so a bad row leaves the whole report unsaved.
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
            LocalService svr1 = new LocalService(this, "TAppODToTB.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Head values posted by the page overwrite the downloaded head.
            dataOut.head().copyValues(dataSet.head());

            // 修改相应的字段
            FieldDefs defs = new FieldDefs();
            // Only these fields are copied as they are. The numeric fields in row1 are validated
            // first and written separately as doubles.
            for (String code : Arrays.asList("It_", "ProcCode_", "Remark_", "Quality_", "QCRetNum_", "Kilograms_",
                    "Num2_", "WatchStaff_", "MachineNo_", "Technician_", "DefectiveNum_", "OverDays_", "StaffCodes_",
                    "TakeDept_", "LineDept_", "WorkTime_", "WorkNum_", "CWCode_", "DefaultCW_"))
                defs.add(code);

            dataSet.first();
            // Field code to display label. Its fields are the list checked for numeric input, and
            // the label names the field in the error text.
            DataRow row1 = DataRow.of("Num_", Lang.as("投产数量"), "OutNum_", Lang.as("合格数量"), "SrcapNum_",
                    Lang.as("报废数量"), "OriUP_", Lang.as("加工单价"), "Amount_", Lang.as("金额"), "Rate1_", Lang.as("包装量"),
                    "Num1_", Lang.as("件数"));
            while (dataSet.fetch()) {
                // A default location over 30 characters rejects the whole save, and the message
                // names the row by It_.
                if (dataSet.getString("DefaultCW_").length() > 30) {
                    rm.setMessage(
                            String.format(Lang.as("序%s【默认储位】栏位长度大于30个字符，请检查！"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Posted rows are matched to stored rows by It_. An It_ missing from the stored
                // record aborts the save, so this path cannot add rows.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                // Runs before the numeric check, but a failed check returns before Modify, so
                // nothing from this row is saved.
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
                // Safe to read as doubles only because every field here passed the numeric check
                // above.
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("OutNum_", dataSet.getDouble("OutNum_"));
                dataOut.setValue("SrcapNum_", dataSet.getDouble("SrcapNum_"));
                dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                dataOut.setValue("Amount_", dataSet.getDouble("Amount_"));
                dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                // ReworkNum_ is taken from the page only for this corp number; other corps keep
                // the downloaded value.
                if ("224005".equals(getCorpNo())) {
                    dataOut.setValue("ReworkNum_", dataSet.getDouble("ReworkNum_"));
                }
                // A cleared line name also clears its code, since WatchStaff_ was already copied
                // from the page in the step above.
                if ("".equals(dataSet.getString("WatchStaffName_"))) {
                    dataOut.setValue("WatchStaff_", "");
                }
                // With this customer plugin, a blank staff name clears StaffCodes_. A non-blank
                // name keeps the posted codes only when they are non-empty.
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

            // Sends every row of the record, not only the changed ones.
            ServiceSign svr = ManufactureServices.TAppODToTB.Modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setData("reload");
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // Runs after the reply is printed and whether or not Modify succeeded.
            buff.setValue("deptCode", dataOut.head().getString("DeptCode_"));
        }
        return null;
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmBOMDayProduce", Lang.as("生产报工单"));
        page.setOwnerPage("TFrmBOMDayProduce");
        page.setAction("TFrmBOMDayProduce.setExecuteCustomGrid");
        page.call();
        return page;
    }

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
     * Deletes the body row named by the "it" parameter, then saves the record. If no row matches,
     * the record is still saved unchanged.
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
            // The result flag is set on both paths; the outcome is carried by the message text.
            rm.setResult(true);
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        header.setPageTitle(Lang.as("单身内容"));
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean allowScan = AllowScanBarcodeToOP.isOn(this);
        // initFields sets dataOut, which initRight reads, so initRight relies on the fields being
        // built first.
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
                dataOut = record.dataSet();
                form.addGroup(Lang.as("基本信息"));
                new StringField(form, Lang.as("派工单号"), "WPNo_").setReadonly(true);
                new DoubleField(form, Lang.as("生产数量"), "MakeNum").setReadonly(true);
                new DoubleField(form, Lang.as("在制数量"), "DeptNum_").setReadonly(true);
                // DeptNum_ is recalculated as department stock for the year-month of the head's
                // TBDate_. This replaces any stored value on display.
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
                // Unit price is read-only for this corp number only.
                if ("131033".equals(TFrmBOMDayProduce.this.getCorpNo())) {
                    col4.setReadonly(true);
                }
                // 包装量
                new DoubleField(form, Lang.as("包装量"), "Rate1_", 4).setReadonly(true);
                // Piece count is editable only when package number input is switched on.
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
                fdTake.setDialog(DialogConfig.showDepartmentDialog(), "",
                        PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) ? "16" : "12");

                CodeNameField fdLine = new CodeNameField(form, Lang.as("转至线别"), "LineDept_");
                fdLine.setNameField("LineTypeName_");
                fdLine.setReadonly(true);
                // The line dialog is filtered by the chosen target department TakeDept_.
                fdLine.setDialog("selectDept", "TakeDept_");

                form.addGroup(Lang.as("其它信息"));
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    // Spec is appended after a full-width comma only when present, e.g.
                    // "Desc，Spec". Otherwise only Desc_ is shown.
                    if (!"".equals(sepc))
                        descSpec = descSpec + "，" + sepc;
                    html.println(descSpec);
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

            @Override
            public void beforePost(DataSet dataIn) {
            }

            // 处理业务右侧栏位控件
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section0 = new UISheetHelp(toolbar);
                section0.addLine(Lang.as("请依照实际情况填写"));

                int workType = dataOut.head().getInt("WorkType_");
                // WorkType_ 2 is also the value appendHead uses when no default target department
                // is set.
                if (workType == 2) {
                    section0.addLine(Lang.as("当前报工单为最终制程报工"));
                }
            }

        }.build(jspPage, this, "TFrmBOMDayProduce", "TAppODToTB.download", "TAppODToTB.Modify");
    }

    /**
     * Same delete as deleteBody, but the message is left under "msg" in the modify page's buffer
     * and the user is redirected there.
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
     * Starts a new report. The appendHead buffer is cleared first so values from an earlier append
     * do not carry over, then refilled with defaults.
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
        // With no line department configured, the user goes to department selection, which is told
        // to return to appendHead. Plugins may change the target page.
        if ("".equals(deptCode)) {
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
     * Creates the report head from buffered defaults and opens it for editing. On failure, the
     * user goes back to the list with the message stored in that page's buffer.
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
            // Defaults to 2 and becomes 1 when a default target department is configured. This
            // decides whether the body shows the warehouse field.
            headIn.setValue("WorkType_", 2);
            String defTakeDept = OPDefaultTakeDept.value(this);
            if (!Utils.isEmpty(defTakeDept)) {
                headIn.setValue("TakeDept_", defTakeDept);
                headIn.setValue("WorkType_", 1);
            }
            headIn.setValue("WHCode_", whCode);
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("CostCorpNo_", corpCode);
            // On failure, no report number exists, so the user returns to the list rather than to
            // the modify page.
            if (!obj.append()) {
                buffSelect.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
            // The number is read back from the head after a successful append and passed to the
            // modify page in the URL.
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo));
        }
    }
}
