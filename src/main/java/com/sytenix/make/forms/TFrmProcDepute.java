/*
 * Serves the processing-quotation document: a searchable list, a multi-step flow for creating a
 * document, an edit page, and actions for saving, deleting, adding products, importing Excel,
 * checking before the document takes effect, changing status and printing. The list is built in
 * execute. Creation passes through appendStep1, appendStep2 and appendHead, then opens modify.
 * Most edit-page actions read the document number (tbNo) from a per-user MemoryBuffer keyed by
 * "TFrmProcDepute.modify", and they write their result messages back into that same buffer. Data
 * is loaded and stored through the TAppProcDepute download, modify and update_status services.
 * Only documents with status 0 may be edited, and check moves a document to status 1.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.make.reports.TranSTD_CE24_A4_01_Report;
import com.sytenix.make.services.TAppProcDepute;
import com.sytenix.make.utils.StatusMessage;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.make.form.CorpConfig;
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
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

/**
 * The class is registered as a web form under module TMake and guarded by the same permission code
 * that execute and deleteBody check. Spring's prototype scope gives each lookup its own instance.
 * The ShoppingForm interface is the route by which the product picker hands its selections back
 * through appendBody.
 */
@Webform(module = "TMake", name = "加工报价单", group = MenuGroupEnum.日常操作)
@Permission("make.stdcost.other")
@Component
@Scope("prototype")
public class TFrmProcDepute extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page. It fills a search row with defaults, lets the saved and submitted
     * search values overlay them, and passes that row to Search_ProcDepute. The resulting rows are
     * shown as a card chunk on phones or as a grid elsewhere.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("加工报价单"));

        UIFooter footer = jspPage.getFooter();
        // The "add document" button appears only when the passport for "make.stdcost.other" allows
        // appending, so users without that right never reach appendStep1 from this page.
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "TFrmProcDepute.appendStep1");
        }
        // This buffer is keyed by user and "TFrmProcDepute". The search form keeps its conditions
        // in it, and appendHead writes its failure message into it. Try-with-resources closes it
        // on every return path, including the early return when the search fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmProcDepute" })) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // The defaults set both dates to today, so a first visit lists only today's documents.
            // Status_ starts as "-2" and maxRecord as 500. Values read back from the request by
            // readAll may replace any of these.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("TFrmProcDepute");
            // Phones start with the optional search blocks hidden, while other clients get a
            // selectable display. Each client type also gets its own template id, so saved search
            // layouts stay separate.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // 修改查询步骤样式
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString(Lang.as("报价单号"), "TBNo_"), "maxRecord"));
            // The date range only accepts input shaped like yyyy-MM-dd, for example 2-digit
            // months, which matches the placeholder used on the edit page.
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));

            search.addBlock(style.getCodeName(Lang.as("部门名称"), "DeptCode_", new String[] { "showDepartmentDialog" }));
            // The filter by document creator is offered only when the ShowAllCus option is on for
            // this user. When it is off, the search row carries no AppUser_ condition from this
            // form.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(
                        style.getCodeName(Lang.as("制单人员"), "AppUser_", new String[] { DialogConfig.showUserDialog() }))
                        .display(display);
            }

            search.addBlock(style.getCodeName(Lang.as("制程查询"), "Proc_",
                    new String[] { "showBOMProcessDialogDialog" })).display(display);
            search.addBlock(StatusField.get("Status_"));

            // The configuration is loaded and the request read after every block has been added.
            // The row the service receives is therefore the defaults overlaid with saved and
            // submitted values.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_ProcDepute.callLocal(this, search.dataRow());
            // When the search fails, the page is returned carrying only the service message and no
            // list. The buffer is still closed by the enclosing try.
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
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                {
                    // 样式一：
                    VuiBlock2101 noBlock = new VuiBlock2101(chunk);
                    noBlock.slot0(chunkStyle.getIt());
                    // The link supplier reads TBNo_ from dataOut's current record at the moment it
                    // is called. Each card's link therefore points to whichever row the chunk is
                    // rendering, for example a row with TBNo_ CE001 gives the modify page with
                    // tbNo=CE001.
                    noBlock.slot1(commonStyle.getTBNo(dataOut, Lang.as("报价单号："), "TBNo_", "Status_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmProcDepute.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                    VuiBlock2101 dateDeptBlock = new VuiBlock2101(chunk);
                    dateDeptBlock.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
                    dateDeptBlock.slot1(chunkStyle.getRowString(Lang.as("部门简称"), "DeptName_"));

                    VuiBlock2101 procManageBlock = new VuiBlock2101(chunk);
                    procManageBlock.slot0(chunkStyle.getRowString(Lang.as("制程简称"), "ProcName_"));
                    procManageBlock.slot1(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));

                    VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                    remarkBlock.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The number column links each grid row to the edit page. Its tbNo parameter is
                // taken from that row's own record.
                AbstractField col1 = new TBNoField(grid, Lang.as("报价单号"), "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmProcDepute.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new StringField(grid, Lang.as("部门简称"), "DeptName_", 6);
                new StringField(grid, Lang.as("制程简称"), "ProcName_", 4);
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new StringField(grid, Lang.as("备注"), "Remark_", 6);
            }
            // The toolbar adds a help line and a link to the separate query page TSchProcDepute.
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("用于加工报价的登记、修改"));
            UISheetUrl sheet1 = new UISheetUrl(toolbar);
            UrlRecord url = sheet1.addUrl();
            url.setSite("TSchProcDepute");
            url.setName(Lang.as("加工报价查询"));
        }
        return jspPage;
    }

    /**
     * Builds the edit page for one document through an anonymous CustomModifyDocument. The
     * overridden hooks supply the scripts, head fields, grid columns, footer, totals, toolbar
     * links, print link and buffer updates. The service names set at the end tell build.execute
     * where to download, save and change status.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 返回按钮
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProcDepute", Lang.as("加工报价单"));
        header.setPageTitle(Lang.as("修改加工报价单"));
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp sheet1 = new UISheetHelp(toolBar);
        sheet1.addLine(Lang.as("合格系数为质量系数（合格），让步系数为质量系数（让步接受），不合格系数为质量系数（不合格）"));
        sheet1.addLine(Lang.as("商品可以有多个产能系数，可以点复制将商品向下复制一行"));
        // The corporate repeat-check setting is read once here and handed to the client three
        // times: in page_main, in copyBody and in the callback after a delete. All three therefore
        // run with the same value.
        boolean CheckProcUPRepeat = CorpConfig.checkProcUPRepeat(this);

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                // The document status from the head is passed to page_main. Only status 0 is
                // editable in the grid below, so the script receives the same state that decides
                // read-only columns. initTran gets the user's auto-save interval in seconds.
                this.jspPage.addScriptFile("js/make/cd/TFrmProcDepute_modify-1.js");
                int status = search.current().getInt("Status_");
                this.jspPage.addScriptCode(html -> {
                    html.println("page_main(%s, %s);", status, CheckProcUPRepeat);
                    html.println("trCheck();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                // Depute_ is kept as a hidden field, so the value is on the form without being
                // shown to the user.
                new StringField(search, "", "Depute_").setHidden(true);
                new StringField(search, Lang.as("报价单号"), "TBNo_").setReadonly(true);
                new StringField(search, Lang.as("部门名称"), "DeptName_").setReadonly(true);
                new StringField(search, Lang.as("制程名称"), "ProcName_").setReadonly(true);
                new DateField(search, Lang.as("单据日期"), "TBDate_") //
                        .setDialog(DialogConfig.showDateDialog()) //
                        .setPlaceholder("yyyy-MM-dd") //
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                // Tax type and tax rate are shown, read-only, only when the document head has
                // Depute_ set. The same flag decides whether the tax-inclusive price column
                // exists.
                boolean depute = super.dataOut().head().getBoolean("Depute_");
                if (depute) {
                    new OptionField(search, Lang.as("税别"), "TaxType_") //
                            .put("0", Lang.as("零税")) //
                            .put("1", Lang.as("应税外加")) //
                            .put("2", Lang.as("应税内含")) //
                            .setReadonly(true);
                    new StringField(search, Lang.as("税率"), "TaxRate_").setReadonly(true);
                }
                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                new StringField(search, Lang.as("备注"), "Remark_");
                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {

                boolean depute = super.dataOut().head().getBoolean("Depute_");

                final StringField fdIt = new StringField(grid, Lang.as("序"), "It_", 2);
                fdIt.setAlign("center");
                fdIt.setShortName("");
                final AbstractField fdCode = new StringField(grid, Lang.as("商品编号"), "PartCode_", 4);
                final AbstractField fdPartSpec = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                fdPartSpec.setShortName("");
                final StringField fdUnit = new StringField(grid, Lang.as("单位"), "Unit_", 3);

                final DoubleField fdOriUP = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
                // Each editable column is read-only unless status is 0. check sets status 1 when a
                // document takes effect, which is what locks the lines. Edits fire onGridEdit so
                // the client can react to the change.
                fdOriUP.setReadonly(status != 0);
                fdOriUP.getEditor().setOnUpdate("onGridEdit(this)");

                if (depute) {
                    final DoubleField fdTaxUp = new DoubleField(grid, Lang.as("含税价"), "TaxUP_", 3);
                    fdTaxUp.setReadonly(status != 0);
                    fdTaxUp.getEditor().setOnUpdate("onGridEdit(this)");
                }

                // The minimum and maximum batch columns are always created. They are given a width
                // and the status-based edit rule only when SupplyQuotationGrade is on; otherwise
                // they keep the field's default settings.
                final DoubleField fdMinNum = new DoubleField(grid, Lang.as("最小批量"), "MinNum_", 0);
                final DoubleField fdMaxNum = new DoubleField(grid, Lang.as("最大批量"), "MaxNum_", 0);
                if (SupplyQuotationGrade.isOn(this)) {
                    fdMaxNum.setReadonly(status != 0).setWidth(4);
                    fdMinNum.setReadonly(status != 0).setWidth(4);
                }

                final DoubleField qualityA = new DoubleField(grid, Lang.as("合格系数"), "QualityA_");
                final DoubleField qualityB = new DoubleField(grid, Lang.as("让步系数"), "QualityB_");
                final DoubleField qualityC = new DoubleField(grid, Lang.as("不合格系数"), "QualityC_");

                // The text column opens setFlowCapacity on click to edit the capacity factor as a
                // range. The three numeric FlowCapacity_, FlowStart_ and FlowEnd_ columns hold the
                // values that saveData copies back.
                final StringField flowText = new StringField(grid, Lang.as("产能系数（起始-结束：系数）"), "FlowCapacity", 6);
                flowText.setOnclick("setFlowCapacity(this)");
                flowText.setReadonly(status != 0);

                final DoubleField flowCapacity = new DoubleField(grid, Lang.as("产能系数"), "FlowCapacity_", 0);
                final DoubleField flowStart = new DoubleField(grid, Lang.as("产能系数（起始值）"), "FlowStart_", 0);
                final DoubleField flowEnd = new DoubleField(grid, Lang.as("产能系数（结束值）"), "FlowEnd_", 0);

                qualityA.setReadonly(status != 0);
                qualityA.getEditor().setOnUpdate("onGridEdit(this)");
                qualityB.setReadonly(status != 0);
                qualityB.getEditor().setOnUpdate("onGridEdit(this)");
                qualityC.setReadonly(status != 0);
                qualityC.getEditor().setOnUpdate("onGridEdit(this)");

                flowCapacity.setReadonly(status != 0);
                flowStart.setReadonly(status != 0);
                flowEnd.setReadonly(status != 0);

                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.setShortName("");
                // The remark switch toggles the element whose id is built from the current record
                // number. For example, record 3 produces displaySwitchID('tr3_1').
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                OperaField fdCopy = new OperaField(grid);
                fdCopy.setWidth(3).setField("opera3");
                fdCopy.setValue(Lang.as("复制")).setName(Lang.as("复制"));
                fdCopy.setShortName("");
                // The copy link hands status and the repeat-check setting to copyBody, so a copied
                // row follows the same rules as page_main.
                fdCopy.createUrl((row, url) -> {
                    url.setSite("#");
                    url.setOnclick(String.format("copyBody(this,%s,%s)", status, CheckProcUPRepeat));
                });

                // 删除
                fdDelete.createUrl((record, url) -> {
                    // The delete link posts the row's It_ to deleteBody and then re-runs
                    // page_main. For example, It_ 5 at status 0 with the check on gives
                    // deleteAlter('TFrmProcDepute.deleteBody',5,'', () => page_main(0,true)).
                    url.setSite(String.format(
                            "javascript:deleteAlter('TFrmProcDepute.deleteBody',%s,'', () => page_main(%s,%s))",
                            record.getInt("It_"), status, CheckProcUPRepeat));
                });
                // The delete column is added to the grid only for status 0, so documents that have
                // taken effect show no delete action.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField beizhu = new StringField(line1, Lang.as("备注"), "Remark_", 6);
                beizhu.setReadonly(status != 0);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // On phones the layout is built explicitly as stacked lines. The delete field sits
                // beside the item only while status is 0, and the batch line appears only when
                // SupplyQuotationGrade is on.
                if (TFrmProcDepute.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(fdIt, fdPartSpec, fdDelete);
                    } else {
                        grid.addLine().addItem(fdIt, fdPartSpec);
                    }
                    grid.addLine().addItem(fdUnit, fdOriUP).setTable(true); // table: 标题与内容在同一行
                    if (SupplyQuotationGrade.isOn(this)) {
                        grid.addLine().addItem(fdMinNum, fdMaxNum).setTable(true);
                    }
                    grid.addLine().addItem(beizhu).setTable(true);
                } else {
                    // On other clients the column layout comes from GridColumnsManager under the
                    // key "TFrmProcDepute.modify", which is the same key setCustomGrid edits. The
                    // part code field is passed as the item list, together with whether status is
                    // 0.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(fdCode);
                    // A row's remark line is hidden when Remark_ is an empty string, so only rows
                    // that actually carry a remark show the extra line.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmProcDepute.modify", items, status == 0);
                }
                // This hook returns null instead of an extra operation field.
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // The "add" button appears only for status 0. It opens selectProduct with this
                // document's tbNo, and the chosen products arrive later through appendBody.
                if (status == 0) {
                    String tbNo = super.dataOut().head().getString("TBNo_");
                    footer.addButton(Lang.as("增加"), "TFrmProcDepute.selectProduct?tbNo=" + tbNo);
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {

            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // The total is a plain sum of OriUP_ over every body row, with no quantity
                // weighting. For example, unit prices 2.5 and 4 give 6.5. Calling first() resets
                // the cursor before the fetch loop.
                double numCounter = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    numCounter += dataOut.getDouble("OriUP_");
                }
                new StrongItem(section).setName(Lang.as("单价合计")).setValue(numCounter).setId("totalOriUP");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // The export link is always offered. Import and grid customisation are offered
                // only at status 0, and customisation is skipped on phones.
                UISheetExportUrl sheet1 = new UISheetExportUrl(toolbar);
                UrlRecord url = sheet1.addUrl();
                url.setName(Lang.as("批次导出商品"));
                url.setSite("TFrmProcDepute.exportExcel");
                url.putParam("service", this.getServiceDownload());
                url.putParam("exportKey", this.getServiceDownloadExportKey());
                // Status is read again from the head here, so these links follow the stored
                // document state rather than any value on the form.
                int status = dataOut.head().getInt("Status_");
                if (status == 0) {
                    UISheetUrl sheet2 = new UISheetUrl(toolbar);
                    UrlRecord importExcel = sheet2.addUrl();
                    importExcel.setName(Lang.as("批次导入商品"));
                    importExcel.setSite("TFrmProcDepute.importExcel");
                    if (!TFrmProcDepute.this.getClient().isPhone()) {
                        sheet2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmProcDepute.setCustomGrid");
                    }
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export1) {

            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // The print links are added to the page toolbar captured from modify rather than
                // to the section argument. The status, tbNo, class, printClassName and type
                // parameters are what sendPrint later reads.
                UISheetUrl sheet3 = new UISheetUrl(toolBar);
                sheet3.setCaption("打印报表");
                sheet3.addUrl().setSite("TFrmProcDepute.sendPrint") //
                        .putParam("status", head.getString("Status_")) //
                        .putParam("tbNo", tbNo) //
                        .putParam("class", "TExportTranCE") //
                        .putParam("printClassName", "TRptTranCE") //
                        .putParam("type", "TranCE") //
                        .setName(Lang.as("打印加工报价单"));
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                // Draft documents (status 0) are registered with the shopping helper under type CE
                // together with their current row count; any other status removes the entry.
                // Depute_ is copied into the user's modify buffer, which is where importExcel
                // reads it to decide on the tax-inclusive column.
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0)
                    shop.write(TBType.CE, tbNo, dataOut.size());
                else
                    shop.delete(TBType.CE, tbNo);
                // 更新用户会话缓存
                buff.setValue("Depute_", dataOut.head().getBoolean("Depute_"));
            }
        };
        // These ids and service names drive build.execute. download loads the document, modify
        // saves it and update_status changes its state, and they match the services that saveData,
        // check and excelModify call directly.
        build.setFormId("TFrmProcDepute");
        build.setFormName(Lang.as("加工报价单"));
        build.setServiceDownload("TAppProcDepute.download");
        build.setServiceModify("TAppProcDepute.modify");
        build.setServiceUpdateStatus("TAppProcDepute.update_status");
        return build.execute();
    }

    /**
     * Queues an Excel export tied to the modify page and this action id, and returns the page that
     * the queue produces.
     */
    public IPage exportExcel() throws WorkingException {
        ExportExcelQueue excelQueue = new ExportExcelQueue(this);
        return excelQueue.export("TFrmProcDepute.modify", "TFrmProcDepute.exportExcel");
    }

    /**
     * Writes a PDF straight to the response. On success the report class renders the data from
     * getReportData for the requested tbNo; on failure the service message is written as the PDF
     * content instead.
     */
    public void exportPdf_STD_CE24_A4_01() throws IOException, DocumentException, DataValidateException, TBNoNotFindException {
        var tbNo = getRequest().getParameter("tbNo");
        DataSet dataOut = SpringBean.get(TAppProcDepute.class)
                .getReportData(this, DataRow.of("TBNo_", tbNo));
        if (!dataOut.isFail()) {
            TranSTD_CE24_A4_01_Report export = new TranSTD_CE24_A4_01_Report(getResponse());
            export.export(dataOut);
        } else {
            // 输出错误提示
            var export = new ExportPdf(this, getResponse());
            export.export(dataOut.message());
        }
    }

    // 送交打印
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmSendPrint" })) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmProcDepute.modify?tbNo=%s", tbNo);
            // The status parameter is compared as text with the ordinal of the not-yet-effective
            // state. Any other value, including a missing parameter, skips both gates.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "TFrmProcDepute.modify" })) {
                    // When report security is on, draft printing is refused outright. Otherwise
                    // the document-type option AllowDraftPrint_ for type CE decides, and a failure
                    // to read that option also refuses.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    DataSet dataOut = SpringBean.get(TAppTBOptions.class).GetAllowDraftPrint(this,
                            DataRow.of("TB_", TBType.CE.name()));
                    if (dataOut.isFail()) {
                        buff1.setValue("msg", dataOut.message());
                        return new RedirectPage(this, url);
                    }
                    if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单别草稿单不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }
            // These values describe the print job for FrmSendPrint. lastUrl lets that page return
            // to this document.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            // 普通单据
            buff.setValue("tb", TBType.CE.name());
            buff.setValue("tableName", "ProcDeputeH");
            buff.setValue("lastUrl", url);

            // The params JSON repeats the request values. The printClassName value becomes a key
            // whose value is the type, so printClassName=TRptTranCE with type=TranCE adds
            // "TRptTranCE":"TranCE". Note that exportKey is read from the request parameter "key".
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 生效检测
    public IPage check() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptCode(html -> {
            html.print("$('#button1').click(function() { ");
            html.print("showMsg('%s');", Lang.as("系统正在处理您的请求..."));
            html.print("});");
        });
        RedirectPage result = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmProcDepute.modify" })) {
            // tbNo comes from the modify buffer. An empty value means no document is known, so the
            // user is sent back to modify with a cache error.
            String tbNo = page.getValue(buff, "tbNo");
            String submit = getRequest().getParameter("submit");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，报价单号不存在！"));
                return new RedirectPage(this, "TFrmProcDepute.modify");
            }

            ServiceSign svr = ManufactureServices.TAppProcDepute.checkTBNo.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmProcDepute.modify");
            }
            DataSet dataOut = svr.dataOut();
            // A page is shown only when there are rows and submit is absent or empty. For example,
            // a first visit that finds two earlier quotes shows the list, and pressing the button
            // calls back with submit=true, which goes straight to the update.
            if (!dataOut.eof() && (submit == null || "".equals(submit))) {
                /** 设置 page 标题 */
                // 返回按钮
                UIHeader header = page.getHeader();
                header.addLeftMenu("TFrmProcDepute", Lang.as("加工报价单"));
                header.addLeftMenu("TFrmProcDepute.modify", Lang.as("修改加工报价单"));
                header.setPageTitle(Lang.as("生效检测"));
                /** 设置 footer 功能条 */
                UIFooter footer = page.getFooter();
                footer.addButton(Lang.as("生效"), "TFrmProcDepute.check?submit=true");
                /** 设置 header 部分 */
                UIToolbar toolbar = page.getToolBar(this);
                UISheetHelp sheet1 = new UISheetHelp(toolbar);
                sheet1.addLine(String.format(Lang.as("系统检测到您这张报价单 %s 有如下几项之前已经有登记过报价单，请确认！"), tbNo));
                sheet1.addLine(Lang.as(
                        "确认无误后，您可以点击左下方生效按钮，继续生效此报价单，也可以点击左上方修改加工报价单的链接返回修改！"));
                /** 设置 line 部分 */
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                ItField fdIt = new ItField(grid);
                AbstractField fdTBNo = new StringField(grid, Lang.as("单号"), "TBNo_", 6);
                AbstractField fdIt1 = new StringField(grid, Lang.as("单序"), "It_", 3);
                DescSpecField fdPartCode = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                fdPartCode.setShortName("");
                AbstractField fdUnit = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                AbstractField fdOriUP = new StringField(grid, Lang.as("价格"), "OriUP_", 3);
                AbstractField fdTBNos = new StringField(grid, Lang.as("报价单号-序"), "TBNos", 12);
                // Only phones get an explicit line layout. Other clients render the grid with the
                // fields in the order they were created.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(fdIt, fdPartCode);
                    grid.addLine().addItem(fdTBNo, fdIt1).setTable(true);
                    grid.addLine().addItem(fdUnit, fdOriUP).setTable(true);
                    grid.addLine().addItem(fdTBNos).setTable(true);
                }
                result = null;
            } else {
                // Status 1 is requested through update_status. The outcome is stored as a message
                // for the modify page rather than shown here.
                ServiceSign svr1 = ManufactureServices.TAppProcDepute.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", 1));
                if (svr1.isFail())
                    buff.setValue("msg", String.format(Lang.as("单据生效失败，原因：%s"), svr1.message()));
                else
                    buff.setValue("msg", Lang.as("单据生效成功！"));
                result = new RedirectPage(this, "TFrmProcDepute.modify");
            }
        }
        // The choice between redirect and page is made after the buffer block, so the buffer is
        // closed before either is returned.
        if (result != null)
            return result;
        else
            return page;
    }

    /**
     * Opens the column customisation page for the modify grid. The owner page key matches the one
     * GridColumnsManager loads in initBodyFields.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmProcDepute", Lang.as("加工报价单"));
        page.addMenuPath("TFrmProcDepute.modify", Lang.as("修改加工报价单"));
        page.setOwnerPage("TFrmProcDepute.modify");
        page.setAction("TFrmProcDepute.setCustomGrid");
        page.call();
        return page;

    }

    /**
     * Saves edits posted by the edit page's script and writes a ResultMessage to the response
     * instead of returning a page. The posted JSON is merged into a fresh download of the stored
     * document and then sent to the modify service.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmProcDepute.modify" })) {
            tbNo = buff.getString("tbNo");
            // An empty tbNo in the buffer stops the save before any service call, and the message
            // is printed as the response.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        LocalService svr = new LocalService(this, "TAppProcDepute.download");
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            rm.setMessage(svr.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr.dataOut();
        // The submitted head values are laid over the downloaded head. Head fields that the client
        // did not send keep their stored values.
        dataOut.head().copyValues(dataSet.head());

        //// 加入至 Body 中
        FieldDefs defs = new FieldDefs();
        for (var code : Arrays.asList("It_", "PartCode_", "OriUP_", "MinNum_", "MaxNum_", "Remark_", "TaxUP_", "QualityA_", "QualityB_", "QualityC_", "FlowCapacity_", "FlowStart_", "FlowEnd_")) {
            defs.add(code);
        }
        dataSet.first();
        while (dataSet.fetch()) {
            var ds = dataOut;
            if (ds.locate("It_", dataSet.getInt("It_"))) {
                ds.copyRecord(dataSet.current(), defs);
            } else {
                ds.append().copyRecord(dataSet.current(), defs);
                ds.setValue("Final_", false);
            }
        }

        // The whole merged document is saved in one modify call. Success and failure both reach
        // the client as a printed ResultMessage.
        ServiceSign svr1 = ManufactureServices.TAppProcDepute.modify.callLocal(this, dataOut);
        if (svr1.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr1.message());
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Deletes one body line identified by the "it" parameter from the document whose tbNo is in
     * the modify buffer. stopRun throws when tbNo is empty, so open and delete are never reached
     * without a number.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        this.getRequest().setAttribute("ps", new PassportRecord(this, "make.stdcost.other"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmProcDepute.modify" });
                TFrmProcDeputeRecord obj = new TFrmProcDeputeRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String str = getRequest().getParameter("it");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到加工报价单号！"), "".equals(tbNo));
            obj.open(tbNo);
            if (!obj.delete(str))
                rm.setMessage(obj.getMessage());
            else
                rm.setMessage(Lang.as("删除成功！"));
        }
        // Result is set to true whichever branch ran, so the caller learns the outcome from the
        // message text.
        rm.setResult(true);
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * First step of creating a document. It configures the department picker's buffer so that the
     * choice goes to appendStep2, then redirects to that picker.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "SelectDeptInfo" })) {
            buff.setValue("selectTarget", "TFrmProcDepute.appendStep2");
            buff.setValue("proirPage", "TFrmDeptInfo");
            buff.setValue("selectTitle", Lang.as("选择部门"));
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Second step. The chosen deptCode is stored where appendHead reads it, and the process picker
     * is configured to return to appendHead.
     */
    public IPage appendStep2() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmProcDepute.appendHead" })) {
            buff.setValue("deptCode", getRequest().getParameter("deptCode"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "SelectProcess" })) {
            buff.setValue("selectTarget", "TFrmProcDepute.appendHead");
            buff.setValue("proirPage", "TFrmProcDepute.appendStep1");
            buff.setValue("selectTitle", Lang.as("选择制程"));
        }
        return new RedirectPage(this, "SelectProcess");
    }

    /**
     * Creates the document head from the stored department, the chosen procCode and today's date,
     * with type CE, status 0 and Final_ false. On failure the message goes to the list page's
     * buffer and the user returns to the list. On success the number that append filled into the
     * head is used to open modify.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmProcDepute.appendHead" })) {
            try (MemoryBuffer buffSelect = new MemoryBuffer(BufferType.getUserForm,
                    new String[] { getUserCode(), "TFrmProcDepute" });
                    TFrmProcDeputeRecord obj = new TFrmProcDeputeRecord(this)) {
                String procCode = getRequest().getParameter("procCode");
                DataRow head = obj.dataSet.head();
                head.setValue("TB_", TBType.CE.name());
                head.setValue("Status_", 0);
                head.setValue("ProcCode_", procCode);
                head.setValue("Final_", false);
                head.setValue("DeptCode_", buff.getString("deptCode"));
                head.setValue("TBDate_", new FastDate());
                if (!obj.append()) {
                    buffSelect.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmProcDepute");
                }
                String tbNo = obj.dataSet.head().getString("TBNo_");
                return new RedirectPage(this, String.format("TFrmProcDepute.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * Opens the product picker registered for this action. Its selections are delivered to
     * appendBody through the ShoppingForm contract.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmProcDepute.selectProduct");
        return gather.exec();
    }

    /**
     * Adds picked products to the document in the buffer. Each part's data comes from
     * SelectProduct. When SupplyQuotationGrade is off, a part that is already listed stops the
     * whole batch. A single modify saves all the new rows. Any early return skips that save, so
     * none of the batch is stored, and exceptions are turned into picker messages.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> records) throws IOException {
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[] { getUserCode(), "TFrmProcDepute.modify" });
                    TFrmProcDeputeRecord obj = new TFrmProcDeputeRecord(this)) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                // An empty or missing tbNo means the edit page's buffer has expired. The picker is
                // told to reopen the document instead of guessing a target.
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage(Lang.as("当前加工报价单缓存已失效，请您重新打开加工报价单进行商品添加！"));
                    return;
                }

                // 获取加工报价单
                DataSet dsProc = obj.open(tbNo);
                boolean depute = dsProc.head().getBoolean("Depute_");
                int taxType = dsProc.head().getInt("TaxType_");
                double taxRate = dsProc.head().getDouble("TaxRate_");
                // 查询商品
                for (ShopRecord item : records) {
                    String partCode = item.getPartCode();
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                            DataRow.of("PartCode_", partCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet data = svr.dataOut();

                    // 由开关控制是否检查报价品项重复
                    if (!SupplyQuotationGrade.isOn(this)) {
                        // Only when the grade option is off is a repeated part refused. locate
                        // leaves the cursor on the existing row, so the message shows that row's
                        // description and specification.
                        if (dsProc.locate("PartCode_", partCode)) {
                            String msg = Lang.as("品名规格【%s,%s】的物料已在清单中");
                            sh.addMessage(String.format(msg, dsProc.getString("Desc_"), dsProc.getString("Spec_")));
                            return;
                        }
                    }

                    dsProc.append();
                    dsProc.copyRecord(data.current(), "Desc_", "Spec_", "OriUP_", "Unit_");
                    // It_ takes the new row's record number. For example, with three rows already
                    // present the appended row becomes record 4 and gets It_ 4.
                    dsProc.setValue("It_", dsProc.recNo());
                    if (depute) {
                        // For documents with Depute_ set, tax type 0 copies the price unchanged.
                        // Any other tax type applies the rate: OriUP_ 100 with TaxRate_ 0.13 gives
                        // TaxUP_ 113.
                        if (taxType == 0) {
                            dsProc.setValue("TaxUP_", dsProc.getDouble("OriUP_"));
                        } else {
                            var value2 = dsProc.getDouble("OriUP_") * (1 + taxRate);
                            dsProc.setValue("TaxUP_", value2);
                        }
                    }
                    dsProc.setValue("TBNo_", tbNo);
                    dsProc.setValue("PartCode_", partCode);
                    // 系数
                    dsProc.setValue("QualityA_", 1);
                    dsProc.setValue("QualityB_", 1);
                    dsProc.setValue("QualityC_", 1);
                    dsProc.setValue("Final_", false);
                }

                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsProc.size());
                // After a successful save, the shopping entry is refreshed with the new row count,
                // matching what updateBuffer writes for drafts.
                Application.getBean(this, ShoppingImpl.class).write(TBType.CE, tbNo, dsProc.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Changes status to the requested value and prints a JSON reply. It contains a "status" flag
     * and an entry keyed by tbNo, holding either the failure reason or the text that StatusMessage
     * maps to the new status.
     */
    public void updatStatus() throws IOException {
        String status = getRequest().getParameter("status");
        String tbNo = getRequest().getParameter("tbNo");
        StatusMessage msg = new StatusMessage();
        ServiceSign svr = ManufactureServices.TAppProcDepute.update_status.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Status_", status));
        if (svr.isFail()) {
            msg.add("status", false);
            msg.add(tbNo, Lang.as("更新失败，原因：") + svr.message());
        } else {
            msg.add("status", true);
            msg.add(tbNo, msg.getStatus().get(status));
        }
        this.getResponse().getWriter().print(msg.getJSON());
    }

    /**
     * Shows the Excel upload form and handles its two buttons. Template columns are extended for
     * tax-inclusive price when the buffered Depute_ is true, and for batch limits when
     * SupplyQuotationGrade is on. Errors are written onto the form, and a successful import
     * redirects to modify.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader menus = jspPage.getHeader();
        menus.addLeftMenu("TFrmProcDepute", Lang.as("加工报价单"));
        menus.addLeftMenu("TFrmProcDepute.modify", Lang.as("修改加工报价单"));
        menus.setPageTitle(Lang.as("从Excel文件导入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheet1 = new UISheetHelp(toolbar);
        sheet1.addLine(Lang.as("从excel导入加工报价明细"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：当加工报价单记录为空时，才允许从Excel导入！")));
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
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[] { getUserCode(), "TFrmProcDepute.modify" })) {
                ImportExcel imp = new ImportExcel(getRequest(), getResponse());
                imp.setTemplateId("TFrmProcDepute.importExcel");
                imp.init(this);
                // Depute_ is read from the modify buffer as written by updateBuffer, so the
                // template matches the document that was last opened.
                if (buff.getBoolean("Depute_")) {
                    ImportNumberColumn col1 = new ImportNumberColumn();
                    col1.setCode("TaxUP_");
                    col1.setName(Lang.as("含税价"));
                    imp.getTemplate().getColumns().add(col1);
                }
                // 由开关控制模板中是否含有最小最大批量
                if (SupplyQuotationGrade.isOn(this)) {
                    ImportNumberColumn col1 = new ImportNumberColumn();
                    col1.setCode("MinNum_");
                    col1.setName(Lang.as("最小批量"));
                    ImportNumberColumn col2 = new ImportNumberColumn();
                    col2.setCode("MaxNum_");
                    col2.setName(Lang.as("最大批量"));
                    imp.getTemplate().getColumns().add(col1);
                    imp.getTemplate().getColumns().add(col2);
                }

                // The two button ids double as request flags. "exportTemplate" downloads the
                // template and returns null because the response has already been written;
                // "importFile" processes the upload.
                if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                    imp.exportTemplate();
                    return null;
                } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                    DataSet dataSrc = imp.dataSet();
                    // An empty upload dataset means no file was chosen, and the page is returned
                    // with a prompt.
                    if (dataSrc.eof()) {
                        jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                        return jspPage;
                    }
                    String tbNo = jspPage.getValue(buff, "tbNo");
                    // Each row of the upload dataset is read into its own DataSet and saved by a
                    // separate excelModify call. If a later one throws, earlier ones stay saved
                    // and the error appears on the form.
                    while (dataSrc.fetch()) {
                        DataSet data = imp.readFileData(dataSrc.current());
                        excelModify(data, tbNo);
                    }
                    buff.setValue("msg", Lang.as("批次导入商品修改成功！"));
                    return new RedirectPage(this, "TFrmProcDepute.modify");
                }
            }
        } catch (ColumnValidateException err) {
            // Column numbers are shown one-based. For example, getCol 0 on row 4 is reported as
            // row 4, column 1.
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Merges one sheet's rows into the stored document and saves it. The document is downloaded,
     * then head and body are copied into a new dataset. Each sheet row is checked for a non-empty,
     * existing part code, matched by PartCode_ or appended, and filled. Any validation or service
     * failure throws DataValidateException before or instead of the save.
     */
    private void excelModify(DataSet dataSet, String tbNo) throws DataValidateException {
        ServiceSign svr = ManufactureServices.TAppProcDepute.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(svr.dataOut().head());
        dataIn.appendDataSet(svr.dataOut());
        // The head tax rate is applied whenever one price has to be derived from the other,
        // regardless of tax type.
        double taxRate = dataIn.head().getDouble("TaxRate_");

        dataSet.first();
        while (dataSet.fetch()) {
            // 校验：商品编号不允许为空
            if ("".equals(dataSet.getString("PartCode_")))
                throw new DataValidateException(Lang.as("商品编号不允许为空！"));

            // 校验：商品编号是否存在
            EntityOne.open(this, PartinfoEntity.class, dataSet.getString("PartCode_")) //
                    .isEmptyThrow(
                            () -> new DataValidateException(String.format(Lang.as("商品编号 %s 不存在，请检查是否填写正确"),
                                    dataSet.getString("PartCode_"))));

            // 找出要导入对应商品数据
            if (dataIn.locate("PartCode_", dataSet.getString("PartCode_")))
                dataIn.edit();
            else {
                // Unmatched parts become new rows. A part that appears twice in the sheet is
                // located on the second pass, so its later values overwrite the first.
                dataIn.append();
                dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
            }
            // 基础数据
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            // It_ is reset to the row's record number for both matched and new rows. For example,
            // a part appended after four rows gets It_ 5.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);

            double oriUP = dataSet.getDouble("OriUP_");
            double taxUP = dataSet.getDouble("TaxUP_");
            // When only one price is given, the other is derived and rounded to four decimals
            // through "0.####". For example, OriUP_ 10 at rate 0.13 gives TaxUP_ 11.3, and TaxUP_
            // 10 gives OriUP_ 8.8496. If both prices or neither are given, the sheet values are
            // stored as they are.
            if (oriUP != 0 && taxUP == 0) {
                dataIn.setValue("OriUP_", oriUP);
                double taxUP2 = oriUP * (1 + taxRate);
                dataIn.setValue("TaxUP_", Utils.formatFloat("0.####", taxUP2));
            } else if (taxUP != 0 && oriUP == 0) {
                double oriUP2 = taxUP / (1 + taxRate);
                dataIn.setValue("OriUP_", Utils.formatFloat("0.####", oriUP2));
                dataIn.setValue("TaxUP_", taxUP);
            } else {
                dataIn.setValue("OriUP_", oriUP);
                dataIn.setValue("TaxUP_", taxUP);
            }
            // Optional columns overwrite stored values only when the sheet row has them, so a
            // sheet without batch, quality or capacity columns leaves those values unchanged.
            if (dataSet.current().hasValue("MinNum_"))
                dataIn.setValue("MinNum_", dataSet.getDouble("MinNum_"));
            if (dataSet.current().hasValue("MaxNum_"))
                dataIn.setValue("MaxNum_", dataSet.getDouble("MaxNum_"));

            if (dataSet.current().hasValue("QualityA_"))
                dataIn.setValue("QualityA_", dataSet.getDouble("QualityA_"));
            if (dataSet.current().hasValue("QualityB_"))
                dataIn.setValue("QualityB_", dataSet.getDouble("QualityB_"));
            if (dataSet.current().hasValue("QualityC_"))
                dataIn.setValue("QualityC_", dataSet.getDouble("QualityC_"));

            if (dataSet.current().hasValue("FlowStart_"))
                dataIn.setValue("FlowStart_", dataSet.getDouble("FlowStart_"));
            if (dataSet.current().hasValue("FlowEnd_"))
                dataIn.setValue("FlowEnd_", dataSet.getDouble("FlowEnd_"));
            if (dataSet.current().hasValue("FlowCapacity_"))
                dataIn.setValue("FlowCapacity_", dataSet.getDouble("FlowCapacity_"));
        }
        // The merged document is saved in one modify call. A failure is rethrown so importExcel
        // can show it on the form.
        ServiceSign svr1 = ManufactureServices.TAppProcDepute.modify.callLocal(this, dataIn);
        if (svr1.isFail()) {
            throw new DataValidateException(svr1.message());
        }
    }

    /**
     * Passes the function id to the inherited default dispatcher and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
