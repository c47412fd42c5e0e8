/*
 * Serves the MRP plan pages: a searchable list of plans, creation of a new plan, an edit/view page
 * with header fields and a detail grid, and request handlers that save edits, import order lines
 * and delete lines. The page methods build the UI, and every read or write of plan data goes
 * through a TradeServices.SvrMrpBom service call (search, append, download, modify, update_status,
 * searchMK, searchMKorOD). The plan number moves between requests through the per-user memory
 * buffer named "FrmMrpBom.modify": modify, odAppendBody and deleteBody each fetch "tbNo" through
 * jspPage.getValue on that buffer, while saveData takes it from the posted JSON head. The plan's
 * status_ decides what can be edited: 0 allows editing, and any other value gives a read-only
 * view. Status 0 also keeps the plan in the shopping cart under TBType.MP, and any other status
 * removes it.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UISearchPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the page as a webform in module TPur, gated by the make.purchase.manage permission;
 * prototype scope makes Spring create a new instance for each lookup.
 */
@Webform(module = "TPur", name = "MRP计划", group = MenuGroupEnum.日常操作)
@Description("维护MRP计划，可进行查询、新增、修改、删除操作")
@Permission("make.purchase.manage")
@Component
@Scope("prototype")
public class FrmMrpBom extends CustomForm {

    /**
     * Builds the plan list. Search fields are collected into one DataRow, defaulted and then read
     * from the request, and that row is passed unchanged to the search service; each result row is
     * shown with its number linking to modify.
     */
    @Override
    public IPage execute() {
        UISearchPage jspPage = new UISearchPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("MRP计划"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmMrpBom.appendHead");

       // The buffer is keyed by user code and the simple class name "FrmMrpBom" and is handed to
       // the search form; try-with-resources closes it when the page is built.
       try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmMrpBom.class.getSimpleName())) {
               // 创建搜索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmMrpBom").buffer(buff).dataRow(new DataRow()).strict(false);
            // display only affects the remark block below: it stays at the 默认隐藏 ordinal on phones
            // and becomes 选择显示 on other clients.
            int display = ViewDisplay.默认隐藏.ordinal();
            // 默认模版
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Phones use template "FrmMrpBom_execute_search" and other clients
            // "FrmMrpBom_execute_search_pc".
            if (!isPhone()) {
                // pc端模版
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("计划单号"), "tbno_"), "MaxRecord_"));
            // The default of 500 travels to the search service in the same row as the other
            // criteria; all defaults here are written before loadConfig and readAll run at the end
            // of the block.
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(formStyle.getDateRange(Lang.as("单号起始"), "DateFrom_", "DateTo_")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The default range runs from the first day of the current month (toMonthBof) to
            // today; the block is required and must match the yyyy-MM-dd digit pattern.
            search.dataRow().setValue("DateFrom_", new FastDate().toMonthBof());
            search.dataRow().setValue("DateTo_", new FastDate());

            search.addBlock(formStyle.getString(Lang.as("管理编号"), "manage_no_"));
            search.addBlock(StatusField.get("status_"));
            // The status filter starts as the string "-2" unless the request or saved config
            // supplies another value.
            search.dataRow().setValue("status_", "-2");
            search.addBlock(formStyle.getString(Lang.as("备注"), "remark_")).display(display);

            search.loadConfig(this);// 加载自定义条件
            search.readAll(this.getRequest(), "submit");

            // On failure only the message is shown and no grid is built.
            ServiceSign svr = TradeServices.SvrMrpBom.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // The number column also receives status_, and its link opens FrmMrpBom.modify with
            // the row's tbno_ as the tbNo parameter.
            TBNoField col1 = new TBNoField(grid, Lang.as("单号"), "tbno_", "status_");
            col1.createUrl((record, url) -> {
                url.setSite("FrmMrpBom.modify");
                url.putParam("tbNo", record.getString("tbno_"));
            });
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "tbdate_");
            col2.setAlign("center").setShortName(Lang.as("单据日期"));
            StringField col3 = new StringField(grid, Lang.as("管理编号"), "manage_no_", 5);
            StringField col4 = new StringField(grid, Lang.as("备注"), "remark_", 5);
            StringField col5 = new StringField(grid, Lang.as("更新人员"), "update_Name", 5);
            DateField col6 = new DateField(grid, Lang.as("更新日期"), "update_date_");
            col6.setAlign("center").setShortName(Lang.as("更新日期"));

            // Phone layout packs the columns into four lines, the last three as table rows.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3, col2).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Creates an empty plan and jumps straight to its edit page; a failed append leaves the user
     * on a page that shows the service message.
     */
    public IPage appendHead() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmMrpBom.class.getSimpleName())) {
            
            // New plans start with status_ 0, the only status modify treats as editable, and
            // final_ false.
            ServiceSign svr = TradeServices.SvrMrpBom.append.callLocal(this, DataRow.of("corp_no_", getCorpNo(), "status_", 0,"final_",false));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            String tbno = svr.dataOut().head().getString("tbno_");
            // The number assigned by the append service becomes the tbNo parameter of the
            // redirect, e.g. a new tbno_ of MP001 gives "FrmMrpBom.modify?tbNo=MP001".
            return new RedirectPage(this, String.format("FrmMrpBom.modify?tbNo=%s", tbno));
        }
    }

    /**
     * Shows one plan for editing or viewing. It downloads the plan, builds the header form and its
     * status buttons, applies any submitted status change, downloads again, and then adjusts
     * buttons, title, grid editability and the cart entry from the fresh status_.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        // This buffer is not in a try-with-resources block, so the finally clause at the end
        // closes it; saveData, odAppendBody, deleteBody and searchMK open the same
        // "FrmMrpBom.modify" key.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBom.modify");
        try {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmMrpBom", Lang.as("MRP计划录入"));
            UISheetHelp sheetHelp = new UISheetHelp(jspPage.getToolBar());
            sheetHelp.addLine(Lang.as("可修改、查看MRP计划"));
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                // Without a number nothing can be downloaded, so the page returns with only this
                // message.
                return jspPage.setMessage(Lang.as("单号缓存为空，请重新进入此单据！"));
            }

            // This first download is used for its header status_, which picks the value sent by
            // the 撤销 button below.
            ServiceSign svr = TradeServices.SvrMrpBom.download.callLocal(this, DataRow.of("tbno_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 添加脚本
            jspPage.addScriptCode(html -> {
                html.println("function page_main(status) {");
                html.println("    if (status != 0) {");
                html.println("        $(\"form input\").attr(\"readonly\", true);");
                html.println("        $(\"form select\").attr(\"disabled\", true);");
                html.println("        $(\"[type='checkbox']\").attr(\"disabled\", true);");
                html.println("        $(\"content form:first-of-type span img\").remove();");
                html.println("    }");
                html.println("}");
            });
            
            // 表头栏位
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            new StringField(search, "Status_", "status_").setHidden(true);
            new StringField(search, Lang.as("计划单号"), "tbno_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "status_").setHidden(true);
            new DateField(search, Lang.as("单据日期"), "tbdate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new StringField(search, Lang.as("备注"), "remark_");
            new StringField(search, Lang.as("管理编号"), "manage_no_");
            new UserField(search, Lang.as("更新人员"), "update_user_", "update_Name").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "create_user_", "create_Name").setReadonly(true);
            // Save is a plain button whose click runs saveTran with 'FrmMrpBom.saveData', so edits
            // go through the saveData handler and not through the status-submit path below.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmMrpBom.saveData',this)");

            // Each status button carries its target status as data: 生效 sends 1 and 作废 sends -1.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3;
            // 撤销 sends 2 when the current status_ is 2 and 0 otherwise; for example a plan at
            // status 1 is reverted to 0.
            if (dataOut.head().getInt("status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }

            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the pressed status button or null; its data is parsed as the new
            // status and sent with the plan number to update_status, and the message names the
            // button, e.g. pressing 生效 sends status_ 1 and reports "单据生效成功！" on success.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                DataRow headIn = new DataRow();
                headIn.setValue("tbno_", tbNo);
                headIn.setValue("status_", updateStatus);
                ServiceSign svr2 = TradeServices.SvrMrpBom.update_status.callLocal(this, headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Downloading again after a possible status change makes the header, grid and status
            // below reflect what the service now holds, not the first download.
            ServiceSign svr3 = TradeServices.SvrMrpBom.download.callLocal(this, DataRow.of("tbno_", tbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            // This refreshed status drives the script call, the buttons kept, the title, which
            // grid columns are editable, and the cart entry.
            int status = dataOut.head().getInt("status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                // initTran receives the value from TranAutoSave.getSecond for the current user
                // options.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Status 0 keeps save, 生效 and 作废 and drops 撤销; any other status drops those three, and
            // status -1 also drops 撤销, so a voided plan shows no status buttons.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改MRP计划"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看MRP计划"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
                
                // Read-only views also get a toolbar link to the FrmMrpBomTotal page.
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetUrl sheetUrl = new UISheetUrl(toolbar);
                UrlRecord url1 = sheetUrl.addUrl();
                url1.setName(Lang.as("MRP计划汇总表"));
                url1.setSite("FrmMrpBomTotal");
            }
            
            // 表身栏位
            UIForm acform = new UIForm(jspPage.getDocument().getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmMrpBom.deleteBody");
        
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            it.setAlign("center");
            it.setShortName("");
            TBLinkField col1 = new TBLinkField(grid, Lang.as("制令单号"), "make_no_");
            StringField col2 = new StringField(grid, Lang.as("制令序"), "make_it_", 4);
            StringField col7 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col3.setDescField("desc_");
            col3.setSpecField("spec_");
            col3.setWidth(8);
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "unit_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "num_",3);
            // Only num_ and remark_ become editable at status 0, matching the line fields that
            // saveData copies back besides the it_ key.
            col5.setReadonly(status != 0);
            StringField col6 = new StringField(grid, Lang.as("备注"), "remark_", 6);
            col6.setReadonly(status != 0);

            OperaField fdDelete = null;
            // At status 0 the footer gains the import button to searchMK, and each line gets a
            // delete link that calls deleteAlter with that line's it_.
            if (status == 0) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("导入制令"), "FrmMrpBom.searchMK");
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");;
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmMrpBom.deleteBody',%s)",  record.getInt("it_")));
                });
            }
            
            // The cart entry for this plan holds its current line count while editable and is
            // removed once the plan leaves status 0.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.MP, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.MP, tbNo);
            }
            // 定义手机版栏位
            if (this.getClient().isPhone()) {
                 grid.addLine().addItem(it, col3);
                 grid.addLine().addItem(col1, col2).setTable(true);
                 grid.addLine().addItem(col7).setTable(true);
                 grid.addLine().addItem(col4, col5).setTable(true);
                 grid.addLine().addItem(col6).setTable(true);
           }
        } finally {
            buff.close();
        }
        return jspPage;
    }
    
    // 保存修改
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBom.modify")) {
            String tbNo = dataSet.head().getString("tbno_");
            // An empty number stops the save before any service call.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 日期格式
            if (!dataSet.head().getString("tbdate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage(Lang.as("单据日期格式有误，请按yyyy-MM-dd格式修改！"));
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr1 = TradeServices.SvrMrpBom.download.callLocal(this, DataRow.of("tbno_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // The downloaded plan serves as the base, so anything the client did not post keeps
            // its stored value.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            // Copying is limited to it_, num_ and remark_, so other columns in a posted line, such
            // as part_code_ or make_no_, cannot overwrite stored values.
            for (String code : Arrays.asList("it_", "num_","remark_")) {
                defs.add(code);
            }

            // locate moves dataOut onto the stored line with the same it_ so copyRecord writes
            // into it; a single unknown it_ aborts the whole save before modify is called.
            for (dataSet.first(); dataSet.fetch(); ) {
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            // The merged header and lines are saved together in one modify call, and only a
            // successful call sets the result to true.
            ServiceSign svr = TradeServices.SvrMrpBom.modify.callLocal(this, dataOut);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
            getResponse().getWriter().print(rm);
            return null;
       }
    }

    /**
     * Lists orders that can be imported into the plan. Checked rows carry their TBNo_ in
     * chkPartCode checkboxes, and the footer button hands them to the client-side shop_addTBNo
     * together with the OD and MP type names.
     */
    public IPage searchMK() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMrpBom", Lang.as("MRP计划单"));
        header.addLeftMenu("FrmMrpBom.modify", Lang.as("修改MRP计划单"));
        header.setPageTitle(Lang.as("查找订单"));
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择订单后再点击【加入订单明细按钮】"));
        // The "FrmMrpBom.searchMK" buffer backs this search form; the nested "FrmMrpBom.modify"
        // buffer is the one the edit page uses.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBom.searchMK")) {
       
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBom.modify");) {

                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                    html.print("clearNearHidden();");
                });
                // 搜索框
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("FrmMrpBom.searchMK").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_searchMK_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("订单单号"), "TBNo_").autofocus(true), "MaxRecord_"));
                // Defaults mirror the list page: at most 500 rows and a date range from the first
                // day of this month to today, set before readAll applies the request.
                search.dataRow().setValue("MaxRecord_", 500);
                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));
                search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
                search.dataRow().setValue("TBDate_To", new FastDate());
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                search.addBlock(formStyle.getCodeName(Lang.as("客户名称"), "CusCode_", DialogConfig.showCusDialog()));
                search.loadConfig(this); // 加载自定义条件
                search.readAll(getRequest(), "submit");
            
                // The search row goes to searchMKorOD; on failure only the message is shown.
                ServiceSign svr = TradeServices.SvrMrpBom.searchMKorOD.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataSet = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
                CustomField select = new CustomField(grid, Lang.as("选择"), 2);
                select.setShortName("");
                select.createText((record, html) -> {
                    html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\" />", record.getString("TBNo_")));
                });
                select.setAlign("center");
                ItField it = new ItField(grid);
                DateField col1 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
                col1.setWidth(3);
                col1.setShortName("");
                TBLinkField col2 = new TBLinkField(grid, Lang.as("订单单号 "), "TBNo_");
                col2.setAlign("center");
                StringField col10 = new StringField(grid, Lang.as("管理编号 "), "ManageNo_", 5);
                StringField col3 = new StringField(grid, Lang.as("客户名称 "), "CusName_", 5);
                DateField col4 = new DateField(grid, Lang.as("计划交期 "), "OutDate_");
                col4.setWidth(3);
                
                OperaField opera = new OperaField(grid);
                opera.setWidth(3);
                opera.setField("opera2");
                opera.setValue(Lang.as("备注"));
                opera.setName(Lang.as("备注"));
                opera.setShortName("");
                // The 备注 link toggles the row with id tr<recNo>_1, the record's second grid line;
                // for the third record it calls displaySwitchID('tr3_1').
                opera.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                // 备注栏散行
                new StringField(grid.getLine(1), "", "blank");
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("chkPartCode");
                footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.OD.name(), TBType.MP.name()));

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col10, col4).setTable(true);
                } else {
                    // On non-phone clients a line is only output when its record's Remark_ is not
                    // empty.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });  
                }
                return jspPage;
            }   
        }
    }
  
    /**
     * Adds the lines of the orders posted as "products" to the plan stored under tbNo and answers
     * with JSON holding msg, and on success also num and menu. An order already present as a
     * make_no_ is skipped with a note; otherwise its lines are fetched with searchMK and appended.
     * Everything is saved in one modify call at the end.
     */
    public IPage odAppendBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>(); // json对象
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBom.modify")) {
            try (MemoryBuffer bomBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBom.searchMK")) {
            
                String tbNo = jspPage.getValue(buff, "tbNo");
                String msg = ""; 
                
                ServiceSign svr1 = TradeServices.SvrMrpBom.download.callLocal(this, DataRow.of("tbno_", tbNo));  // 下载
                if (svr1.isFail()) {
                    map.put("msg", svr1.dataOut().message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                DataSet dsMP = svr1.dataOut();
              
                // 获取表单选中复选框的值
                String[] products = getRequest().getParameterValues("products");
                // When no checkbox was posted, the request ends with this prompt and nothing is
                // downloaded again or saved.
                if (products == null) {
                    map.put("msg", Lang.as("请选择想要加入单据明细的订单"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                
                for (String item : products) {
                    String ordNo = item;
                    // Skipped orders are collected in msg as "<number> 已经存在不允许添加！<br/>" lines, one
                    // per duplicate.
                    if (dsMP.locate("make_no_", ordNo)) {
                        msg += String.format("%s %s<br/>",ordNo, Lang.as("已经存在不允许添加！"));
                        continue;
                    }
                    ServiceSign svr = TradeServices.SvrMrpBom.searchMK.callLocal(this, DataRow.of("TBNo_", ordNo)); // 查询详情
                    // A failed lookup for any order ends the request before modify, so lines
                    // gathered for earlier orders are not saved either.
                    if (svr.isFail()) {
                        map.put("msg", svr.dataOut().message());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return null;
                    }
                    DataSet data = svr.dataOut();

                    // 插入数据到MP表
                    while(data.fetch()){
                        dsMP.append();
                        dsMP.setValue("tbno_", tbNo);
                        dsMP.setValue("it_", dsMP.recNo());
                        dsMP.setValue("make_no_", data.getString("TBNo_"));
                        dsMP.setValue("make_it_", data.getInt("It_"));
                        dsMP.setValue("part_code_", data.getString("PartCode_"));
                        dsMP.setValue("num_", data.getDouble("Num_"));
                        dsMP.setValue("desc_", data.getString("Desc_"));
                        dsMP.setValue("spec_", data.getString("Spec_"));
                        dsMP.setValue("unit_", data.getString("Unit_"));
                        dsMP.setValue("final_", false);
                        dsMP.setValue("status_", 0);
                    } 
                }
              
                // 保存修改
                ServiceSign svr = TradeServices.SvrMrpBom.modify.callLocal(this, dsMP);
                // On failure the message is printed to the response.
                if (svr.isFail()) {
                    map.put("msg", svr.dataOut().message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }

                // When any order was skipped the reply lists only the skipped ones, even if others
                // were added.
                if (!"".equals(msg)) {
                    map.put("msg", msg);
                } else {
                    map.put("msg", Lang.as("添加成功!"));
                }
                
                 // 修改购物车
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // The cart count is refreshed after a successful save, and the same line count and
                // a rebuilt menu bar are returned in the JSON.
                shop.write(TBType.MP, tbNo, dsMP.size()); //更新购物车
                map.put("num", dsMP.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
            return null;
        }
    } 

    /**
     * Deletes the lines whose it_ values are posted as "it" from the plan stored under tbNo, then
     * saves the remaining lines with modify and writes a ResultMessage. Numbers that match no line
     * are ignored, and without any "it" parameter the plan is saved unchanged.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBom.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = TradeServices.SvrMrpBom.download.callLocal(this, DataRow.of("tbno_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsMP = svr1.dataOut();

            // 获取单据明细行号
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // locate positions the cursor on the matching line so delete removes that
                    // line.
                    if (dsMP.locate("it_", it)) {
                        dsMP.delete();
                    }
                }
            }
            ServiceSign svr = TradeServices.SvrMrpBom.modify.callLocal(this, dsMP);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Hands the requested function code to the inherited callDefault.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault( funcCode);
    }
     
}
