/*
 * Serves the web pages for step quotation documents: a search list, a three-step creation flow, an
 * edit page, and row changes through save, delete, product selection and Excel import, plus export
 * and print. Selections and one-shot messages pass between requests through per-user MemoryBuffer
 * entries. Creation goes appendStep1 to the department picker, appendStep2, the work-step picker
 * and then appendHead, which redirects to modify. saveData, deleteBody, appendBody and excelModify
 * each reload the document through the download service, change its rows in memory and send the
 * whole document back through the modify service. saveData, deleteBody and appendBody take the
 * document number from the buffer keyed FrmStepDepute.modify; importExcel reads it there and hands
 * it to excelModify.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportNumberColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.make.reports.TranSTD_SD24_A4_01_Report;
import com.sytenix.make.services.SvrStepDepute;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.StepQuotationGrade;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope gives each bean lookup its own instance of this form. As a ShoppingForm it has
 * appendBody, which takes the list of selected ShopRecord items for the open document.
 */
@Description("工序报价单")
@Webform(module = "TMake", name = "工序报价单", group = MenuGroupEnum.选购菜单)
@Permission("make.stdcost.other")
@Component
@Scope("prototype")
public class FrmStepDepute extends CustomForm implements ShoppingForm {

    /**
     * 查询形成视图
     *
     * @return
     */
    public IPage execute() {
        // Builds the list page: a header, help text, a link to SchStepDepute, a search form, and a
        // result grid whose document numbers link to modify.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("工序报价单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 查询说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("用于工序报价的登记、修改"));

        // 新天新查询功能
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url1 = section2.addUrl();
        url1.setSite("SchStepDepute");
        url1.setName(Lang.as("工序报价查询"));

        UIFooter footer = jspPage.getFooter();
        // Uses the same permission code as the class annotation. The add-document button, which
        // starts the creation flow at appendStep1, appears only when this passport allows
        // appending.
        PassportRecord ps = new PassportRecord(this,
                "make.stdcost.other");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "FrmStepDepute.appendStep1");
        }

        // This per-user buffer keeps the search values between visits. It also carries the "msg"
        // that appendHead leaves on a failed create, which is shown once at the end of this
        // method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmStepDepute"})) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());

            // Default criteria: both date bounds are today, Status_ is "-2" and at most 500 rows
            // come back. These seed the form before loadConfig and readAll are applied.
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new FastDate()) //
                    .setValue("TBDate_To", new FastDate()) //
                    .setValue("Status_", "-2") //
                    .setValue("MaxRecord_", 500);
            search.action("FrmStepDepute").buffer(buff).dataRow(dataIn).strict(false);

            // Phones get the default-hidden display and the plain template. Other clients get the
            // choose-to-show display and a template id ending in "_pc", for example
            // "FrmStepDepute_execute_search_pc".
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            // The step-code picker is wrapped with the MaxRecord_ field into one custom
            // search-button block.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle
                            .getCodeName(Lang.as("工序查询"), "StepCode_",
                                    new String[]{"showStepDialog", "false"})
                            .placeholder(Lang.as("点击选择获取工序")),
                    "MaxRecord_"));
            search.addBlock(formStyle.getString(Lang.as("报价单号"), "TBNo_"));
            search.addBlock(formStyle
                    .getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            // Only the department block and the optional creator block take the display setting,
            // so on a phone they start hidden. The other blocks show on every client.
            search.addBlock(formStyle
                    .getCodeName(Lang.as("部门名称"), "DeptCode_",
                            new String[]{"showDepartmentDialog"})
                    .placeholder(Lang.as("点击选择获取部门")))
                    .display(display);

            // The creator filter is offered only when the user option ShowAllCus is on.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(formStyle
                        .getCodeName(Lang.as("制单人员"), "AppUser_",
                                new String[]{DialogConfig.showUserDialog()}))
                        .display(display);
            }

            search.addBlock(StatusField.get("Status_"));

            // All blocks must be added before readAll, which fills them from the request when
            // "submit" is present.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 执行查询
            ServiceSign svr = ManufactureServices.SvrStepDepute.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 创建表格
            DataSet dataOut = svr.dataOut();
            // The document number column links each row to FrmStepDepute.modify with a tbNo
            // parameter taken from that row's TBNo_.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField col1 = new TBNoField(grid, Lang.as("报价单号"), "TBNo_", "Status_").setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("FrmStepDepute.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");

            StringField col3 = new StringField(grid, Lang.as("部门简称"), "DeptName_", 6);
            StringField col4 = new StringField(grid, Lang.as("工序简称"), "StepName_", 4);
            StringField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            StringField col6 = new StringField(grid, Lang.as("备注"), "Remark_", 6);

            // Phones get a four-line card layout. On other clients the columns stay in the order
            // they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            // Shows the buffered message and then clears it, so a message left by appendHead
            // appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 修改单据
     *
     * @return
     * @throws WorkingException
     * @throws DataValidateException
     */
    public IPage modify() throws WorkingException, DataValidateException {
        // Builds the edit page by handing layout hooks to a CustomModifyDocument. The hooks mostly
        // key off the head's Status_, and value 0 means the document can still be edited.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStepDepute", Lang.as("工序报价单"));
        header.setPageTitle(Lang.as("修改工序报价单"));

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initScript(UIFormHorizontal search) {
                // Passes the document status to page_main and the TranAutoSave interval to
                // initTran in the page script.
                this.jspPage.addScriptFile("js/make/sd/FrmStepDepute_modify.js");
                int status = search.current().getInt("Status_");
                this.jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trCheck();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {

                // In the head, only the date, manage number and remark are editable. The number,
                // department, step and user fields are read-only.
                new StringField(search, Lang.as("报价单号"), "TBNo_").setReadonly(true);
                new StringField(search, Lang.as("部门名称"), "DeptName_").setReadonly(true);
                new StringField(search, Lang.as("工序名称"), "StepName_").setReadonly(true);
                new DateField(search, Lang.as("单据日期"), "TBDate_") //
                        .setDialog(DialogConfig.showDateDialog()) //
                        .setPlaceholder("yyyy-MM-dd") //
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                new StringField(search, Lang.as("备注"), "Remark_");
                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName") //
                        .setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName") //
                        .setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                // Builds the body columns. The unit price is editable only when status is 0.
                // MinNum_ and MaxNum_ are created with width 0, and they get width 4 and
                // draft-only editing only when StepQuotationGrade is on.
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                AbstractField col7 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 4);
                AbstractField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                DoubleField col3 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                col3.setReadonly(status != 0);
                // Each edit of the price cell calls onGridEdit in the page script.
                col3.getEditor().setOnUpdate("onGridEdit(this)");
                DoubleField col5 = new DoubleField(grid, Lang.as("最小批量"), "MinNum_", 0);
                DoubleField col6 = new DoubleField(grid, Lang.as("最大批量"), "MaxNum_", 0);
                if (StepQuotationGrade.isOn(this)) {
                    col6.setReadonly(status != 0).setWidth(4);
                    col5.setReadonly(status != 0).setWidth(4);
                }

                // The remark link toggles the row's hidden sub-line by id. For example, record
                // number 3 toggles "tr3_1".
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((record, url) -> url
                        .setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                // The delete column is added only for drafts. This happens before the colspan
                // below is computed, so the delete column is counted in it.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                // The second grid line holds the row remark after a blank cell. Its remark cell
                // spans as many columns as the master line has fields.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col4 = new StringField(line1, Lang.as("备注"), "Remark_", 6);
                col4.setReadonly(status != 0);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // The phone layout repeats the draft rule: the delete control is placed on the
                // first line only when status is 0.
                if (FrmStepDepute.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                } else {
                    // On other clients a remark sub-line is shown only when Remark_ is not empty.
                    // The grid is given to GridColumnsManager under the key FrmStepDepute.modify,
                    // with the PartCode_ column in the item list and the draft flag.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col7);
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("FrmStepDepute.modify", items, status == 0);
                }
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // The add button links to selectProduct with this document's number, and only
                // drafts get it.
                if (status == 0) {
                    footer.addButton(Lang.as("增加"), //
                            "FrmStepDepute.selectProduct?tbNo=" + dataOut().head().getString("TBNo_"));
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // 单价合计
                double totalOriUP = 0f;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalOriUP += dataOut.getDouble("OriUP_");
                }
                new StrongItem(section).setName(Lang.as("单价合计")).setValue(totalOriUP).setId("totalOriUP");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // The export link is always added. The import link is added only for drafts, and
                // the custom-grid link only for drafts on non-phone clients.
                UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
                UrlRecord url2 = section1.addUrl();
                url2.setName(Lang.as("批次导出商品"));
                url2.setSite("FrmStepDepute.exportExcel");
                url2.putParam("service", this.getServiceDownload());
                url2.putParam("exportKey", this.getServiceDownloadExportKey());
                int status = dataOut.head().getInt("Status_");
                if (status == 0) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    UrlRecord url3 = section2.addUrl();
                    url3.setName(Lang.as("批次导入商品"));
                    url3.setSite("FrmStepDepute.importExcel");
                    if (!FrmStepDepute.this.getClient().isPhone()) {
                        section2.addUrl().setName(Lang.as("表格自定义")) //
                                .setSite("FrmStepDepute.setCustomGrid");
                    }
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {

            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
            	
                // These parameters are the ones sendPrint reads: status, tbNo, class,
                // printClassName and type.
                section.addUrl().setSite("FrmStepDepute.sendPrint")
                        .putParam("status", head.getString("Status_")) 
                        .putParam("tbNo", tbNo)
                        .putParam("class", "TExportTranSD")
                        .putParam("printClassName", "TRptTranSD")
                        .putParam("type", "TranSD")
                        .setName(Lang.as("打印工序报价单"));
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                // Writes drafts into the shopping record under type SD with their row count, and
                // removes non-drafts from it. As a result only editable documents keep an entry.
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");

                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.SD, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.SD, tbNo);
                }
            }

        };
        // These service names drive the base page's download, save and status-change calls.
        build.setFormId("FrmStepDepute");
        build.setFormName(Lang.as("工序报价单"));
        build.setServiceDownload("SvrStepDepute.download");
        build.setServiceModify("SvrStepDepute.modify");
        build.setServiceUpdateStatus("SvrStepDepute.update_status");

        return build.execute();
    }

    public IPage setCustomGrid() {
        // Builds the column-customising page for the edit grid, with a breadcrumb path and
        // FrmStepDepute.modify as its owner page. The work is done in page.call.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("FrmStepDepute", Lang.as("工序报价单"));
        page.addMenuPath("FrmStepDepute.modify", Lang.as("修改工序报价单"));
        page.setOwnerPage("FrmStepDepute.modify");
        page.setAction("FrmStepDepute.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Saves edits posted as JSON in the "data" parameter. The result goes straight to the response
     * as a ResultMessage and the method returns null. The stored document is reloaded, and the
     * posted head and row values are copied over it before the single modify call.
     */
    public String saveData() throws IOException {

        ResultMessage rm = new ResultMessage();

        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmStepDepute.modify"})) {
            // Without a document number in the edit buffer, nothing is loaded or saved.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        LocalService svr1 = new LocalService(this, "SvrStepDepute.download");
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = svr1.dataOut();
        // Posted head values overwrite the downloaded head, so edited fields such as TBDate_ or
        // Remark_ take effect.
        dataOut.head().copyValues(dataSet.head());
        FieldDefs defs = new FieldDefs();
        // Only these row fields are copied from the posted rows. Any other field, such as
        // PartCode_ or Unit_, keeps its stored value.
        for (String code : Arrays.asList("It_", "OriUP_", "MinNum_", "MaxNum_", "Remark_", "TaxUP_")) {
            defs.add(code);
        }

        dataSet.first();
        while (dataSet.fetch()) {
            // A non-numeric price stops the whole save before the service call. For example, row
            // It_ 2 with OriUP_ "1 .5" is reported as row 2, and no row is written.
            if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                rm.setMessage(String.format(Lang.as("序%s【单价】栏位必须填写数字，请检查是否有空格或其它字符！"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // Posted rows are matched to stored rows by It_. A posted It_ with no stored match
            // also stops the save.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }
        // The whole document, head and every row, goes to the modify service in one call.
        ServiceSign svr = ManufactureServices.SvrStepDepute.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 删除单身
     *
     * @return
     * @throws IOException
     * @throws DataValidateException
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        // Deletes the body rows whose It_ values come in the repeated "it" request parameter. It
        // reloads the document and saves it back. Values with no matching row are skipped. With no
        // "it" parameter, the unchanged document is still sent to modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmStepDepute.modify"})) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            // A missing document number in the edit buffer raises a DataValidateException instead
            // of a message.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到工序报价单号！"), "".equals(tbNo));

            LocalService svr1 = new LocalService(this, "SvrStepDepute.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dataOut.locate("It_", it)) {
                        dataOut.delete();
                    }
                }
            }

            // The failure text from modify, or a success text, goes into the ResultMessage written
            // to the response.
            ServiceSign svr2 = ManufactureServices.SvrStepDepute.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 第一步，选择部门
     *
     * @return
     */
    public IPage appendStep1() {
        // First creation step. It tells the department picker to send its choice to appendStep2
        // and sets its back page and title, then redirects there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "SelectDeptInfo"})) {
            buff.setValue("selectTarget", "FrmStepDepute.appendStep2");
            buff.setValue("proirPage", "TFrmDeptInfo");
            buff.setValue("selectTitle", Lang.as("选择部门"));
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * 第二步，选择工序
     *
     * @return
     */
    public IPage appendStep2() {
        // Second step. It keeps the chosen deptCode from the request for appendHead, then points
        // the work-step picker at appendHead with appendStep1 as its back page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmStepDepute.appendHead"})) {
            buff.setValue("deptCode", this.getRequest().getParameter("deptCode"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "SelectWorkStep"})) {
            buff.setValue("selectTarget", "FrmStepDepute.appendHead");
            buff.setValue("proirPage", "FrmStepDepute.appendStep1");
            buff.setValue("selectTitle", Lang.as("选择工序"));
        }
        return new RedirectPage(this, "SelectWorkStep");
    }

    /**
     * 第三步，新增单据
     *
     * @return
     */
    public IPage appendHead() {
        // Final creation step. It combines the picked stepCode from the request with the deptCode
        // buffered in appendStep2 into a new draft head (Status_ 0, Final_ false, type SD, today's
        // date) and appends it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmStepDepute.appendHead"});
             MemoryBuffer buffSelect = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{this.getUserCode(), "FrmStepDepute"})) {
            String stepCode = this.getRequest().getParameter("stepCode");
            DataRow head = new DataRow()
                    .setValue("TB_", TBType.SD.name())
                    .setValue("Status_", 0)
                    .setValue("StepCode_", stepCode)
                    .setValue("Final_", false)
                    .setValue("DeptCode_", buff.getString("deptCode"))
                    .setValue("TBDate_", new FastDate());
            ServiceSign svr = ManufactureServices.SvrStepDepute.append.callLocal(this, head);
            if (svr.isFail()) {
                // A failed append leaves its message in the list page's buffer and returns to the
                // list, where execute shows it once.
                buffSelect.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmStepDepute");
            }

            // On success the new document number from the service opens the edit page.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmStepDepute.modify?tbNo=%s", tbNo));
        }
    }


    /**
     * 商品资料调用入口(选择商品)
     *
     * @return
     * @throws TBNotSupportException
     */
    public IPage selectProduct() throws TBNotSupportException {
        // The selection page is built by the factory for this action key, and the chosen products
        // are handled in appendBody.
        SelectPage gather = SelectPageFactory.get(this, "FrmStepDepute.selectProduct");
        return gather.exec();
    }

    /**
     * 循环增加单身资料
     *
     * @param jspPage JspPageDialog
     * @param sh      ShoppingHandle
     * @param items   List&lt;ShopRecord&gt;
     * @throws IOException IO异常
     */
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Adds the selected products as new body rows to the document whose number is in the edit
        // buffer, then saves the whole document once. Any exception, and any failed lookup or
        // save, becomes a message on the ShoppingHandle instead of being thrown.
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{this.getUserCode(), "FrmStepDepute.modify"})) {
                // 取出主表资料
                String tbNo = jspPage.getValue(buff, "tbNo");
                LocalService svr1 = new LocalService(this, "SvrStepDepute.download");
                svr1.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr1.exec()) {
                    sh.addMessage(svr1.message());
                    return;
                }

                DataSet dsStep = svr1.dataOut();
                for (ShopRecord item : items) // 增加记录
                {
                    String partCode = item.getPartCode();
                    // 获取商品与规格资料
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                            DataRow.of("PartCode_", partCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }

                    DataSet data = svr.dataOut();


                    // When StepQuotationGrade is off, a part already in the document stops the
                    // whole batch, and rows appended earlier in this loop are never saved. locate
                    // leaves the cursor on the matching row, which supplies Desc_ and Spec_ for
                    // the message.
                    if (!StepQuotationGrade.isOn(this) && dsStep.locate("PartCode_", partCode)) {
                        String msg = Lang.as("品名规格【%s,%s】的物料已在清单中");
                        sh.addMessage(String.format(msg, dsStep.getString("Desc_"), dsStep.getString("Spec_")));
                        return;
                    }
                    dsStep.append();
                    // Copies description, spec, price and unit from the product. It_ takes the new
                    // row's position, so a document with 3 rows gives its first added row It_ 4.
                    dsStep.copyRecord(data.current(), "Desc_", "Spec_", "OriUP_", "Unit_");
                    dsStep.setValue("It_", dsStep.recNo());
                    dsStep.setValue("TBNo_", tbNo);
                    dsStep.setValue("PartCode_", partCode);
                    dsStep.setValue("Final_", false);

                }

                ServiceSign svr = ManufactureServices.SvrStepDepute.modify.callLocal(this, dsStep);
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                // After a successful save, the handle reports the new row count, and the shopping
                // record is updated with it.
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsStep.size());
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.SD, tbNo, dsStep.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 3、导出EXCEL
    public IPage exportExcel() throws WorkingException {
        // Excel export is queued under the edit page key and this action name.
        return new ExportExcelQueue(this).export("FrmStepDepute.modify", "FrmStepDepute.exportExcel");
    }

    /**
     * 导出预览PDF
     *
     * @throws DataValidateException
     * @throws TBNoNotFindException
     */
    public void exportPdf_STD_SD24_A4_01() throws IOException, DocumentException, DataValidateException, TBNoNotFindException {
        // Streams a PDF for the requested tbNo. If fetching the report data fails, a PDF with the
        // failure message is written instead.
        String tbNo = this.getRequest().getParameter("tbNo");

        DataSet dataOut = SpringBean.get(SvrStepDepute.class).getReportData(this, DataRow.of("TBNo_", tbNo));

        if (!dataOut.isFail()) {
            TranSTD_SD24_A4_01_Report export = new TranSTD_SD24_A4_01_Report(this.getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(dataOut.message());
        }
    }

    // 设置打印传递的值

    public IPage sendPrint() {
        // Checks whether the document may be printed, then fills the FrmSendPrint buffer and
        // redirects there. Refusals go back to the edit page with a message left in its buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmSendPrint"})) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("FrmStepDepute.modify?tbNo=%s", tbNo);

            // 增加草稿单不允许打印检查
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        new String[]{this.getUserCode(), "FrmStepDepute.modify"})) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }

                    // Otherwise the SD document type's AllowDraftPrint_ option decides. A failed
                    // lookup is also reported as a refusal.
                    DataSet dataOut = SpringBean.get(TAppTBOptions.class).GetAllowDraftPrint(this,
                            DataRow.of("TB_", TBType.SD.name()));
                    if (dataOut.isFail()) {
                        buff1.setValue("msg", dataOut.message());
                        return new RedirectPage(this, url);
                    } else if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单别草稿单不允许打印"));
                        return new RedirectPage(this, url);
                    }

                }
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.SD.name());
            buff.setValue("tableName", "stepdeputeh");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The printClassName value becomes a key mapped to the type value. From the edit
            // page's print link, that gives "TRptTranSD" mapped to "TranSD".
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }

        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 导入Excel文件到工序报价其中
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        // Shows the upload form and handles its posts. Both the template download and the import
        // post to this same action, and they are told apart by which head field, exportTemplate or
        // importFile, carries "true".
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader menus = jspPage.getHeader();
        menus.addLeftMenu("FrmStepDepute", Lang.as("工序报价单"));
        menus.addLeftMenu("FrmStepDepute.modify", Lang.as("修改工序报价单"));
        menus.setPageTitle(Lang.as("从Excel文件导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从excel导入工序报价明细"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(
                String.format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));

        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：当工序报价单记录为空时，才允许从Excel导入！")));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        // 开始读取文件内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmStepDepute.modify"})) {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("FrmStepDepute.importExcel");
            imp.init(this);
            // With StepQuotationGrade on, MinNum_ and MaxNum_ are added as number columns to the
            // template. This affects both the downloaded template and how uploaded files are read.
            if (StepQuotationGrade.isOn(this)) {
                ImportNumberColumn col1 = new ImportNumberColumn();
                col1.setCode("MinNum_");
                col1.setName(Lang.as("最小批量"));
                ImportNumberColumn col2 = new ImportNumberColumn();
                col2.setCode("MaxNum_");
                col2.setName(Lang.as("最大批量"));
                imp.getTemplate().getColumns().add(col1);
                imp.getTemplate().getColumns().add(col2);
            }
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 导入文档
                DataSet dataSrc = imp.dataSet();
                // An empty import dataset means no file was chosen. The page returns with a prompt
                // and nothing is changed.
                if (dataSrc.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                    return jspPage;
                }
                String tbNo = jspPage.getValue(buff, "tbNo");

                // Each row of the import dataset is expanded by readFileData and merged by its own
                // excelModify call. Each call reloads the document, so later files see earlier
                // saves, and a failure keeps the saves already made.
                while (dataSrc.fetch()) {
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    excelModify(dataSet, tbNo);
                }

                // On success the message waits in the edit buffer, and the user is redirected to
                // the edit page.
                buff.setValue("msg", Lang.as("批次导入商品成功！"));
                return new RedirectPage(this, "FrmStepDepute.modify");
            }
        } catch (ColumnValidateException err) {
            // The exception's column index is shown plus one, so index 0 appears as column 1.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * 将excel文件内容写入到工序报价中
     *
     * @param dataSet
     * @param tbNo
     * @throws WorkingException
     * @throws DataValidateException
     */
    private void excelModify(DataSet dataSet, String tbNo) throws WorkingException, DataValidateException {

        // Merges one file's lines into the stored document and saves it with a single modify call.
        // Any exception before that call means none of this file's lines are saved.
        ServiceSign svr1 = ManufactureServices.SvrStepDepute.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        DataRow head1 = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();
        DataSet dataIn = new DataSet();
        // The working copy starts as the stored head plus all stored rows, so existing rows are
        // kept unless a line matches them.
        dataIn.head().copyValues(head1);
        dataIn.appendDataSet(dataOut1);
        boolean stepGrade = StepQuotationGrade.isOn(this);
        dataSet.first();
        while (dataSet.fetch()) {
            // A line with an empty PartCode_ stops this file's merge with a DataValidateException.
            if ("".equals(dataSet.getString("PartCode_"))) {
                throw new DataValidateException(Lang.as("商品编号不允许为空！"));
            }
            // With StepQuotationGrade off, a line whose part already exists edits that row.
            // Otherwise the line always becomes a new row. For example, with stored parts A and B
            // and file lines B and C, B is updated in row 2 and C becomes row 3. With the option
            // on, both become rows 3 and 4.
            if (dataIn.locate("PartCode_", dataSet.getString("PartCode_")) && !stepGrade) {
                dataIn.edit();
            } else {
                dataIn.append();
                dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
            }
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            dataIn.setValue("OriUP_", dataSet.getDouble("OriUP_"));
            // It_ is reset to the row's position, so an edited row takes the number of the place
            // where it sits.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
            // Batch limits are written only when the line carries them, so existing MinNum_ and
            // MaxNum_ stay when the columns are absent.
            if (dataSet.current().hasValue("MinNum_")) {
                dataIn.setValue("MinNum_", dataSet.getDouble("MinNum_"));
            }
            if (dataSet.current().hasValue("MaxNum_")) {
                dataIn.setValue("MaxNum_", dataSet.getDouble("MaxNum_"));
            }
        }

        ServiceSign svr2 = ManufactureServices.SvrStepDepute.modify.callLocal(this, dataIn);
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids are dispatched by the base class's default call handling.
        return super.callDefault(funcId);
    }

}
