/*
 * Serves the pages and form actions for entering, editing, auditing, copying and exporting
 * per-employee piecework records. Every data change goes to the manufacturing work-piece services,
 * called locally with DataRow or DataSet inputs. The main list page builds a search form, runs the
 * search service and renders an editable grid. Its buttons post the checked record UIDs to audit,
 * unaudit, delete, copy, date-update and report-generation actions. Each of those actions stores a
 * result message in the user's "FrmWorkPiece" memory buffer and redirects back, so the list shows
 * the message once. Adding records is a wizard: appendStep1 to appendStep3 carry the worker,
 * process and step codes forward in the ".append" buffer, a selection page lists candidates, and
 * append or appendWK creates the records. Excel import runs row by row through importExecute,
 * which resolves employee names and steps into codes.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportStringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableWorkPieceToOP;
import site.diteng.common.admin.services.options.corp.StepQuotationGrade;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so no field carries request
 * state. Anything that must survive between requests is kept in MemoryBuffer entries keyed by the
 * user code and a page key, such as "FrmWorkPiece", "FrmWorkPiece.append" or
 * "FrmWorkPiece.modify".
 */
@Webform(module = "TMake", name = "员工计件录入", group = MenuGroupEnum.选购菜单)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmWorkPiece extends CustomForm implements IimportExcel {

    /**
     * Supplies the search-icon image URL used by every lookup link in the popups that execute
     * writes into the page.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Extension points for the main list page. execute calls execute_attachSearch after the
     * standard search blocks and before the hidden process field and the saved config are loaded.
     * It calls execute_attachFooter after the "增加记录" button and before the delete button, so
     * plugin buttons sit between those two.
     */
    public interface Plugin_FrmWorkPiece_execute extends Plugin {
        void execute_attachFooter(UIFooter footer);

        void execute_attachSearch(VuiForm search, SsrFormStyleDefault formStyle);
    }

    /**
     * Extension points for selectMK, for both the phone layout and the desktop layout.
     */
    public interface Plugin_FrmWorkPiece_selectMK extends Plugin {

        // 插入查询条件
        void selectMK_attachHeadIn(DataRow headIn);

        // 生产/销售订单 > 服务返回表格 > 自定义样式 > 電腦端
        void selectMK_attachGrid(DataGrid grid);

        // 生产/销售订单 > 服务返回表格 > 自定义样式 > 手机端
        void selectMK_attachGrid_phone(VuiChunk chunk);
    }

    /**
     * Builds the main list in a fixed order: page shell and scripts, the three hidden popups, then
     * the search form, which is read from the request before the search service runs. After that
     * come the footer actions, which depend on the audit filter, the grid columns, the totals, the
     * toolbar links and the saved column layout. A failed search returns the page early with only
     * the service message and no grid.
     */
    @Override
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("员工计件录入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("员工每日生产计件管理"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        // Fetched once and used twice, for search blocks and for footer buttons.
        var pluginsList = PluginFactory.getPlugins(this, Plugin_FrmWorkPiece_execute.class);
        // The passport for "make.stdcost.other" decides whether the wage column can be edited. On
        // unaudited rows, a user without this right sees StepWage_ as read-only even though the
        // other columns stay editable.
        var ps = new PassportRecord(this, "make.stdcost.other");
        boolean isModifyStepWage = ps.isFinish();
        // This buffer is shared with the action methods. They write "msg" into it before
        // redirecting here, and the search form keeps its last criteria in it.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "FrmWorkPiece"})) {
            // 脚本
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/make/mk/FrmWorkPiece-9.js");
            // The autosave interval comes from the user's TranAutoSave option and is handed to the
            // page script together with the save action name.
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
                // 自动保存
                String autoSave = TranAutoSave.getSecond(this);
                html.println("updateDataAutoSave('FrmWorkPiece.save','%s');", autoSave);
                html.println("setFocusSelect('SearchText_,TBNo_');");
            });

            // 复制计件弹窗
            jspPage.appendContent(html -> {
                // Copy popup. The hidden fields of form2 named workerCode, procCode and stepCode
                // are the request parameters that copyWorkPiece reads. The placeholder text tells
                // the user that fields left unselected keep the original values of the copied
                // records.
                html.println("<div id='copyWorkPiece' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='HCode' type='hidden' name='HCode' />", Lang.as("员工："));
                html.println("<input id='HName' name='HName' readonly='readonly' placeholder='%s'/>",
                        Lang.as("不选择将默认原值"));
                html.println(
                        "<input id='NewHCode' type='hidden' name='NewHCode' oninput='workerList()'/>");
                html.println("<input id='NewHName' type='hidden' name='NewHName'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showWorker('NewHCode,NewHName')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 0'>");
                html.println("%s<input id='ProcCode' type='hidden' name='ProcCode' />", Lang.as("制程："));
                html.println("<input id='ProcName' name='ProcName' readonly='readonly' placeholder='%s'/>",
                        Lang.as("不选择将默认原值"));
                html.println("<span>");
                html.println(
                        "<a href=\"javascript:showStepDialog('StepCode,StepName,ProcCode,ProcName', 'true')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("%s<input id='StepCode' type='hidden' name='StepCode' />", Lang.as("工序："));
                html.println("<input id='StepName' name='StepName' readonly='readonly' placeholder='%s'/>",
                        Lang.as("不选择将默认原值"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitWorkPiece()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // 生成报工单弹窗
            jspPage.appendContent(html -> {
                // Report-generation popup. WorkType offers 0, 1 and 2, with 1 preselected.
                // appendToOP treats "2" as the final process, which is the only type allowed to
                // have no target department.
                html.println("<div id='appendToOP' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='TBDate' name='TBDate' readonly='readonly' placeholder='%s'",
                        Lang.as("报工日期："), Lang.as("请选择报工日期"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('TBDate')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div>");
                html.println("%s<input id='DeptCode' type='hidden' name='DeptCode' />", Lang.as("报工部门："));
                html.println("<input id='DeptName' name='DeptName' readonly='readonly' placeholder='%s'",
                        Lang.as("请选择报工部门"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('DeptCode,DeptName')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 0'>");
                html.println("%s<input id='TakeDept' type='hidden' name='TakeDept' />", Lang.as("转至部门："));
                html.println("<input id='TakeName' name='TakeName' readonly='readonly' placeholder='%s'",
                        Lang.as("请选择转至部门"));
                html.print("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('TakeDept,TakeName')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("%s<select id='WorkType' name='WorkType' style='width:13em'>", Lang.as("类　　别："));
                html.println("<option value='0'>%s</option>", Lang.as("初始登记"));
                html.println("<option value='1' selected='selected'>%s</option>", Lang.as("制程移转"));
                html.println("<option value='2'>%s</option>", Lang.as("最终制程"));
                html.println("</select>");
                html.println("</div>");
                html.println("<div>");
                html.println("%s<input id='WHCode' name='WHCode' readonly='readonly' placeholder='%s'", Lang.as("仓　　别："),
                        Lang.as("请选择仓别"));
                html.print("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showWHCodeDialog('WHCode')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAppendToOP()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // 更新日期
            jspPage.appendContent(html -> {
                // Date popup whose chosen date reaches modifyDateList as the workDate parameter.
                html.println("<div id='modifyDateList' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='WorkDate' name='WorkDate' readonly='readonly' placeholder='%s'/>",
                        Lang.as("日期："), Lang.as("点击选择日期"));
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('WorkDate')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitWorkDate()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // 60 * 60 * 24 * 3 is 259,200, which is three days when counted in seconds.
            buff.setExpires(60 * 60 * 24 * 3L);

            // 查询条件
            var search = new VuiForm(jspPage.getContent());
            // Seed values for a first visit: today for both ends of the date range, unaudited
            // records only, and report status "0" (not generated).
            var dataIn = new DataRow();
            dataIn.setValue("DateFrom_", new FastDate()) //
                    .setValue("DateTo_", new FastDate()) //
                    .setValue("Final_", "false") //
                    .setValue("ToOP_", "0") // 报工状态（未生成）
            ;
            // Blocks given this display value start hidden on a phone and are shown selectively on
            // a desktop. The template id also switches to the desktop variant there.
            int display;
            search.action("FrmWorkPiece").buffer(buff).dataRow(dataIn).strict(false);
            display = ViewDisplay.默认隐藏.ordinal(); // 不可见
            search.templateId(getClass().getSimpleName() + "_execute_search"); // 默认模板id
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal(); // 可见
                search.templateId(getClass().getSimpleName() + "_execute_search_pc"); // 電腦模板id
            }
            var formStyle = search.defaultStyle();
            // 搜索框加按钮
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            // 制程选择
            var items = new LinkedHashMap<String, String>();
            // A LinkedHashMap keeps insertion order, so the empty-code "全部" entry stays first and
            // the processes follow in the order the service returned them.
            items.put("", Lang.as("全部"));
            // Throws WorkingException when the process service fails, which aborts execute before
            // any grid is built.
            this.getProcessList(items);
            search.addBlock(formStyle.getString(Lang.as("制程选择"), "ProcCode_").toMap(items)).display(display);

            search.addBlock(formStyle //
                    .getDateRange(Lang.as("日期范围"), "DateFrom_", "DateTo_") //
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));

            // 所属部门
            search.addBlock(formStyle //
                    .getCodeName(Lang.as("所属部门"), "DeptCode_", "showDepartmentDialog") //
                    .placeholder(Lang.as("请点击选择获取部门"))).display(display);
            // 员工名称
            search.addBlock(formStyle //
                    .getCodeName(Lang.as("员工名称"), "WorkerCode_", "showWorker") //
                    .placeholder(Lang.as("请点击选择获取员工")));

            search.addBlock(formStyle.getString(Lang.as("订单编号"), "TBNo_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("订序"), "It_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("审核状态"), "Final_") //
                    .toMap("false", Lang.as("未审核")).toMap("true", Lang.as("已审核"))).display(display);
            search.addBlock(formStyle.getString(Lang.as("转单状态"), "ToOP_") //
                    .toMap("", Lang.as("请选择")).toMap("0", Lang.as("未生成")) //
                    .toMap("1", Lang.as("已生成")).toMap("2", Lang.as("不需生成"))).display(display);
            // 添加插件 条件
            pluginsList.forEach(item -> {
                item.execute_attachSearch(search, formStyle);
            });
            // Declared as a hidden block and reset to empty in both the row and the buffer before
            // loadConfig and readAll. The saved buffer therefore cannot restore an old value, and
            // only a value posted with this request can set it.
            search.addBlock(formStyle.getHiddenField("auiProcCode_", "auiProcCode_"));
            search.dataRow().setValue("auiProcCode_", "");
            search.buffer().setValue("auiProcCode_", "");

            // 加载配置
            search.loadConfig(this);
            // 读取查询条件
            search.readAll(getRequest(), "submit");

            // The repair-aware search is used only when the criteria row holds a show_status_
            // value. The chosen service's id and export key are later put on the update-wage and
            // export links, so those actions rerun the same query.
            ServiceSign svr = search.dataRow().hasValue("show_status_")
                    ? ManufactureServices.SvrWorkPiece.searchFromRepair
                    : ManufactureServices.SvrWorkPiece.search;
            // callLocal returns a ServiceSign that carries the result, so svr is reassigned and
            // its id() and getExportKey() refer to this call.
            svr = svr.callLocal(this, search.dataRow());
            // 若调用错误时，显示错误信息
            if (svr.isFail()) {
                // Returning here skips the grid, footer and message flash, so a pending "msg" in
                // the buffer stays for the next successful load.
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // form2 carries the checked rows plus these hidden fields. copyWorkPiece, appendToOP
            // and modifyDateList read them by exactly these names, and every checkbox posts its
            // row's UID_ as checkBoxName.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            acform.addHidden("workerCode", "");
            acform.addHidden("procCode", "");
            acform.addHidden("stepCode", "");
            acform.addHidden("deptCode", "");
            acform.addHidden("takeDept", "");
            acform.addHidden("workType", "");
            acform.addHidden("whCode", "");
            acform.addHidden("tbDate", "");
            acform.addHidden("workDate", "");
            // The Final_ filter drives both the footer and the editors. When listing audited rows,
            // form2 submits to unaudit and the report button may appear. Otherwise form2 submits
            // to audit and a save button is added. The same flag makes the editable columns
            // read-only.
            boolean fnl = search.dataRow().getBoolean("Final_");
            if (fnl) {
                acform.setAction("FrmWorkPiece.unaudit");
                footer.addButton(Lang.as("撤销"), String.format("javascript:submitForm('%s')", acform.getId()));
                // 生成报工单
                if (EnableWorkPieceToOP.isOn(this)) {
                    // Only shown for audited rows and only when the corporation enables turning
                    // piecework into report documents.
                    footer.addButton(Lang.as("生成报工单"), "javascript:appendToOP();");
                }
            } else {
                acform.setAction("FrmWorkPiece.audit");
                footer.addButton(Lang.as("审核"), String.format("javascript:submitForm('%s')", acform.getId()));
                footer.addButton(Lang.as("保存"), "javascript:updateData('FrmWorkPiece.save')");
            }
            // The copy and add buttons appear in both modes. The delete button is added last and
            // posts form2 to deleteList, whatever action the form currently has.
            footer.addButton(Lang.as("复制"), "javascript:copyWorkPiece();");// 复制计件
            footer.addButton(Lang.as("增加记录"), "FrmWorkPiece.appendStep1");
            pluginsList.forEach(item -> item.execute_attachFooter(footer));
            footer.addButton(Lang.as("删除"), "javascript:submitForm('form2','','FrmWorkPiece.deleteList');");

            // 显示内容
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            // 系统配置判断是否显示扫一扫与扫码模块功能
            if (EnableScanWPQRCode.isOn(this)) {
                // When QR scanning is enabled, a phone gets a scan button, while a desktop gets a
                // barcode input with id "wpNo" attached to the footer.
                if (this.getClient().isPhone()) {
                    footer.addButton(Lang.as("扫一扫"), "javascript:scanQrcode();");
                } else {
                    // 添加扫描二维码
                    var bs = new BarcodeScan();
                    bs.setOwner(footer);
                    bs.setId("wpNo");
                    bs.setPlaceholder(Lang.as("请扫描派工二维码"));
                }
            }

            // Every row's checkbox shares the id and name "checkBoxName", which the footer's
            // check-all targets. The value is the record UID_, which is what the action methods
            // collect.
            AbstractField selctField = new StringField(grid, Lang.as("选择"), "checkbox", 2) //
                    .createText((record, html) -> {
                        html.print(
                                "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                                record.getString("UID_"));
                    }).setAlign("center").setShortName("");
            var it = new ItField(grid);
            it.setShortName("");
            // Adds the UID_ value to each row with an empty title.
            new StringField(grid, "", "UID_");

            // Only the date part of WorkDate_ is printed. Clicking opens the date picker unless
            // the list shows audited rows, in which case the column is read-only.
            AbstractField dateField = new StringField(grid, Lang.as("日期"), "WorkDate_", 5) //
                    .createText((record, html) -> {
                        String workDate = record.getFastDate("WorkDate_").getDate();
                        html.print(workDate);
                    }).setReadonly(fnl).setOnclick("selectDate(this)").setShortName(" ");
            // 审核日期
            if (CorpConfig.workPieceFnlDate(this)) {
                // The audit-date column appears only when the corporation config turns it on. Its
                // cells stay blank unless the list is filtered to audited rows.
                new StringField(grid, Lang.as("审核日期"), "FnlDate", 5) //
                        .createText((record, html) -> {
                            String fnlDate = record.getFastDate("FnlDate").getDate();
                            html.print(fnl ? fnlDate : "");
                        }).setReadonly(true);
            }
            StringField col20 = new StringField(grid, Lang.as("派工单号"), "WKNo_", 10);
            // Builds "order-item" text and links it to the order page when the first two
            // characters of TBNo_ are letters only. For example, "XY0001" with It_ "3" shows
            // "XY0001-3" as a link with type "XY". With It_ "0" it shows just "XY0001", and a
            // number starting with digits is printed without a link.
            AbstractField tbField = new StringField(grid, Lang.as("订单"), "TBNo_", 10) //
                    .createText((ds, html) -> {
                        // 获取单别与订单号组合
                        String tbNo = ds.getString("TBNo_");
                        // 切割出订单号中单别
                        String tb = Utils.copy(tbNo, 1, 2);
                        // 获取订序
                        String It = ds.getString("It_");
                        // 若是信息异常则仅显示订单号
                        String value = String.format("%s%s", tbNo, "0".equals(It) ? "" : ("-" + It));
                        // 若是找到正确的单别
                        if (tb.matches("[a-zA-Z]+")) {
                            var url = new UIUrl();
                            TBLinkField.buildUrl(url, TBType.of(tb));
                            url.putParam("tbNo", tbNo).setTarget("_blank");
                            value = String.format("<a href='%s' target='%s'>%s</a>", url.getHref(), url.getTarget(),
                                    value);
                        }
                        html.print(value);
                    });
            StringField col8 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            AbstractField desc = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setWidth(8) //
                    .setShortName(Lang.as("品名规格"));
            DoubleField makeNum = new DoubleField(grid, Lang.as("订数"), "MakeNum_", 3);
            var col14 = new DoubleField(grid, Lang.as("已完成"), "InNum_");
            // Zero-width code columns sit next to the visible name columns. The pickers receive
            // the code field names so they can fill both values of a row.
            StringField col1 = new StringField(grid, Lang.as("员工代码"), "HCode_", 0);
            col1.setReadonly(fnl);
            StringField col2 = new StringField(grid, Lang.as("姓名"), "WorkderName_", 4);
            col2.setReadonly(fnl).setShortName("");
            // The name cell opens the worker picker and is told which code column to update.
            col2.setOnclick(String.format("selectWorker(this, '%s')", col1.getField()));
            StringField col3 = new StringField(grid, Lang.as("制程代码"), "ProcCode_", 0);
            col3.setReadonly(fnl);
            StringField col4 = new StringField(grid, Lang.as("制程"), "ProcName_", 3);
            col4.setReadonly(fnl);
            StringField col5 = new StringField(grid, Lang.as("工序代码"), "StepCode_", 0);
            col5.setReadonly(fnl);
            StringField col6 = new StringField(grid, Lang.as("工序"), "StepName_", 5);
            col6.setReadonly(fnl);
            // Process name and step name open the same picker with all four field names, so
            // choosing a step also sets its process code and name.
            col4.setOnclick(String.format("selectProcStep(this, '%s', '%s', '%s', '%s')", col3.getField(),
                    col4.getField(), col5.getField(), col6.getField()));
            col6.setOnclick(String.format("selectProcStep(this, '%s', '%s', '%s', '%s')", col3.getField(),
                    col4.getField(), col5.getField(), col6.getField()));
            DoubleField rate1 = new DoubleField(grid, Lang.as("包装"), "Rate1_", 4);
            rate1.setReadonly(fnl);
            // 特定客户显示已计件数
            if (StdCommon.CUSTOMER_HengWang(this)) {
                // The already-counted column is added only when the StdCommon customer check for
                // this corporation passes.
                new DoubleField(grid, Lang.as("已计件"), "FinishNum");
            }
            DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col7.setReadonly(fnl);
            // The editors for Num_, SrcapNum_, StepTimes_, StepWage_ and FinishPartRate_ all call
            // the onTotal script when they change. The toolbar totals below carry the ids
            // totalNum, totalSrcapNum and totalAmount.
            col7.getEditor().setOnUpdate("onTotal(this)");
            DoubleField col9 = new DoubleField(grid, Lang.as("报废"), "SrcapNum_", 4);
            col9.setReadonly(fnl);
            col9.getEditor().setOnUpdate("onTotal(this)");
            DoubleField col16 = new DoubleField(grid, Lang.as("次数"), "StepTimes_", 3);
            col16.setReadonly(fnl);
            col16.getEditor().setOnUpdate("onTotal(this)");
            DoubleField col10 = new DoubleField(grid, Lang.as("工价"), "StepWage_", 4);
            // Wage stays read-only on unaudited rows for users whose "make.stdcost.other" passport
            // check did not pass.
            col10.setReadonly(fnl || !isModifyStepWage);
            col10.getEditor().setOnUpdate("onTotal(this)");
            // 工时
            if ("194005".equals(this.getCorpNo())) {
                // The work-hour column is added only for the corporation number tested here.
                // modify and export test the same number.
                var workHour = new DoubleField(grid, Lang.as("工时"), "WorkHour_", 4);
                workHour.setReadonly(fnl);
            }
            DoubleField col11 = new DoubleField(grid, Lang.as("成品率"), "FinishPartRate_", 4);
            col11.setReadonly(fnl);
            col11.getEditor().setOnUpdate("onTotal(this)");
            DoubleField col17 = new DoubleField(grid, Lang.as("金额"), "Amount_", 3);
            BooleanField col18 = new BooleanField(grid, Lang.as("审核"), "Final_", 3);
            // The radio labels are indexed 0, 1 and 2, matching the ToOP_ codes used by the search
            // filter and by modify.
            RadioField col19 = new RadioField(grid, Lang.as("转单"), "ToOP_", 3).//
                    add(new String[]{Lang.as("未转"), Lang.as("已转"), Lang.as("不需转")});

            StringField col13 = new StringField(grid, Lang.as("订单备注"), "Remark", 5);
            StringField col15 = new StringField(grid, Lang.as("结案时间"), "FinishDate", 5);
            // Second grid line per record: an empty cell, then the remark cell.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
            col12.setReadonly(fnl);
            // The remark cell spans the master line's field count minus one, as counted at this
            // point. For example, with 24 master fields the remark spans 23 columns after the
            // blank cell.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 内容
            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("内容"));
            // Links each row to modify with its UID_. modify takes the uid through getValue, so
            // the value is also kept in the ".modify" buffer for later redirects.
            opera.createUrl((record, url) -> {
                String uid = record.getString("UID_");
                url.setSite("FrmWorkPiece.modify");
                url.putParam("uid", uid);
            });
            // On phones the fields are regrouped into separate lines. The zero-width code columns
            // are not placed in these lines.
            if (this.getClient().isPhone()) {
                // 手机端分行显示
                grid.addLine().addItem(new AbstractField[]{
                        it, selctField, col2, dateField,
                });
                grid.addLine().addItem(new AbstractField[]{
                        col20, tbField,
                }).setTable(true);
                grid.addLine().addItem(new AbstractField[]{desc}).setTable(true); // 需要自己的一行
                grid.addLine().addItem(new AbstractField[]{
                        col8, makeNum,
                }).setTable(true);
                grid.addLine().addItem(new AbstractField[]{
                        col4, col6,
                }).setTable(true);
                grid.addLine().addItem(new AbstractField[]{
                        col7, col9,
                }).setTable(true);
                grid.addLine().addItem(new AbstractField[]{
                        col16, col10,
                }).setTable(true);
                grid.addLine().addItem(new AbstractField[]{
                        col11, col17,
                }).setTable(true);
                grid.addLine().addItem(new AbstractField[]{
                        col18, col19,
                }).setTable(true);
            }
            // Totals cover every row the service returned in dataOut. The amount is rounded to two
            // decimals, so 1234.5678 shows as 1234.57.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField(new String[]{"Num_", "SrcapNum_", "Amount_"});
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_")).setId("totalNum");
            new StrongItem(section2).setName(Lang.as("报废")).setValue(sum.getDouble("SrcapNum_")).setId("totalSrcapNum");
            new StrongItem(section2).setName(Lang.as("金额")).setValue(Utils.roundTo(sum.getDouble("Amount_"), -2))
                    .setId("totalAmount");

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName(Lang.as("表格自定义")).setSite("FrmWorkPiece.setCustomGrid");
            // Passes the search service id and export key so updateWage can reload the same
            // criteria and rerun the same search.
            section3.addUrl().setName(Lang.as("更新工价")).setSite("FrmWorkPiece.updateWage").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            section3.addUrl().setName(Lang.as("更新日期")).setSite("javascript:modifyDateList();");
            section3.addUrl().setName(Lang.as("导入员工计件")).setSite("FrmWorkPiece.importExcel");
            // Lets plugins add their own import links to the same toolbar section.
            Plugins.attachImport(this, section3, null, "execute");

            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            section4.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmWorkPiece.export").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 可选显示栏位
            List<AbstractField> item = new ArrayList<>();
            // Columns the user may show or hide. GridColumnsManager applies the layout saved under
            // "FrmWorkPiece", and the third argument tells it whether the grid has any rows.
            item.add(col8);
            item.add(col13);
            item.add(col14);
            item.add(col15);
            item.add(col16);
            // 添加表格管理器
            GridColumnsManager gcm = new GridColumnsManager(this, grid);
            gcm.loadFromMongo("FrmWorkPiece", item, (grid.dataSet().size() > 0));

            // Flash-message pattern: a message left by a redirecting action is shown once and then
            // cleared from the buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Picks a separate export template for the corporation number that also gets the work-hour
     * column. A different corporation number adds an "isExport" flag to the export's head input
     * before queuing.
     */
    public IPage export() throws WorkingException {
        String templateId = "FrmWorkPiece.export";
        if ("194005".equals(this.getCorpNo())) {
            templateId = "FrmWorkPiece.export_194005";
        }

        var excelQueue = new ExportExcelQueue(this);
        if ("224005".equals(getCorpNo())) {
            excelQueue.headIn("isExport", true);
        }
        return excelQueue.export("FrmWorkPiece", templateId);
    }

    // 特殊保存功能
    public IPage save() throws IOException {
        // Handles the grid's autosave and save calls and writes a ResultMessage straight to the
        // response. It returns null so no page is rendered. Validation is all or nothing: one
        // badly formatted date rejects the whole batch before the service is called.
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The "data" parameter is a JSON DataSet of the edited rows. An empty set means nothing
        // changed and is rejected with a message.
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return null;
        }
        DataSet dataIn = new DataSet();
        // Moves the cursor back to the start so the fetch loop visits every row from the first.
        dataSet.first();
        while (dataSet.fetch()) {
            // Requires four-digit year, two-digit month and two-digit day. A single-digit month or
            // day fails this check.
            if (!dataSet.getString("WorkDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                // 如果格式对不上，就不执行任何操作
                result.setMessage(Lang.as("日期格式有误，请按yyyy-MM-dd格式修改！"));
                getResponse().getWriter().print(result);
                return null;
            }
            dataIn.append();
            // Only these fields are passed to the service, so any other column in the posted JSON
            // is ignored.
            dataIn.copyRecord(dataSet.current(), new String[]{"_it_", "UID_", "WorkDate_", "Num_", "StepWage_", "Remark_",
                    "HCode_", "ProcCode_", "StepCode_", "SrcapNum_", "FinishPartRate_", "Rate1_", "StepTimes_", "WorkHour_"});
        }
        ServiceSign svr = ManufactureServices.SvrWorkPiece.save.callLocal(this, dataIn);
        if (svr.isOk()) {
            // On success the service's own "msg" wins, and the generic "保存成功" text is used only
            // when that is empty.
            String msg = svr.dataOut().head().getString("msg");
            result.setResult(true);
            result.setMessage(Utils.isEmpty(msg) ? Lang.as("保存成功") : msg);
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
        return null;
    }

    // 添加 - 选择第1步：选择员工
    public IPage appendStep1() {

        // 清空缓存
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmWorkPiece" + ".append"})) {
            // Clears the wizard buffer so the worker, process, step and repair flag from an
            // earlier run cannot leak into this one.
            buff.clear();
        }
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "SelectStaff"})) {
            // The staff picker reads its title and its next target from this buffer. appendStep2
            // then receives the chosen workerCode.
            buff.setValue("selectTitle", Lang.as("第1步：选择员工"));
            buff.setValue("selectTarget", "FrmWorkPiece" + ".appendStep2");
        }
        return new RedirectPage(this, "SelectStaff");
    }

    // 添加 - 选择第2步：选择工序
    public IPage appendStep2() throws DataValidateException {

        // 获取员工编号
        String workerCode = getRequest().getParameter("workerCode");
        // A missing or empty worker code throws DataValidateException and stops the wizard.
        if (workerCode == null || "".equals(workerCode)) {
            throw new DataValidateException(Lang.as("员工编号不允许为空"));
        }
        // 缓存员工编号
        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{
                this.getUserCode(), "FrmWorkPiece" + ".append"
        })) {
            // The worker code is kept for append and appendWK, which read it back from the same
            // buffer.
            buff.setValue("workerCode", workerCode);
        }
        // 选择工序
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "SelectWorkStep"})) {
            buff.setValue("selectTitle", Lang.as("第2步：选择工序"));
            buff.setValue("selectTarget", "FrmWorkPiece" + ".appendStep3");
        }
        // 调到选择工序页
        return new RedirectPage(this, "SelectWorkStep");
    }

    // 添加 - 选择第3步：选择订单或派工单
    public IPage appendStep3() throws DataValidateException {

        // 获取制程代码
        String procCode = getRequest().getParameter("procCode");
        // Both codes are required. Either one missing throws before anything is cached.
        if (procCode == null || "".equals(procCode)) {
            throw new DataValidateException(Lang.as("制程代码不允许为空"));
        }
        // 获取工序代码
        String stepCode = getRequest().getParameter("stepCode");
        if (stepCode == null || "".equals(stepCode)) {
            throw new DataValidateException(Lang.as("工序代码不允许为空"));
        }

        // 缓存制程代码
        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{
                this.getUserCode(), "FrmWorkPiece" + ".append"
        })) {
            buff.setValue("procCode", procCode);
            buff.setValue("stepCode", stepCode);
        }

        // Chooses the next page. selectMK is used when step quotation grading is off and the
        // corporation is not the one tested here. Otherwise selectWK is used. The title is chosen
        // by the same condition, so the two always agree.
        boolean stepQuotationGrade = StepQuotationGrade.isOn(this);
        String url = !stepQuotationGrade && !"224005".equals(this.getCorpNo()) ? "FrmWorkPiece" + ".selectMK"
                : "FrmWorkPiece" + ".selectWK";
        String selectTitle =
                !stepQuotationGrade && !"224005".equals(this.getCorpNo()) ? Lang.as("第3步：选择订单")
                        : Lang.as("第3步：选择派工单");

        // 跳转到选择生产/销售订单页
        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{
                this.getUserCode(), url
        })) {
            // Configures the chosen selection page through its own buffer, keyed by the page's
            // URL. procCode is copied there because those pages read it from their own buffer.
            buff.setValue("selectTitle", selectTitle);
            buff.setValue("selectTarget", "FrmWorkPiece" + ".append");
            buff.setValue("procCode", procCode);
        }
        // 调到选择生产/销售订单页
        return new RedirectPage(this, url);
    }

    // 选择派工单
    public IPage selectWK() {
        // Lists dispatch orders that belong to the wizard's process. The query runs only after a
        // submit or page change, and the checked dispatch numbers are posted to appendWK.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("选择派工单加入员工计件"));
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("员工计件录入")).setSite("FrmWorkPiece");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{
                this.getUserCode(), "FrmWorkPiece" + ".selectWK"
        })) {
            // 259,200 seconds, i.e. three days, as on the main page.
            buff.setExpires(60 * 60 * 24 * 3L);
            header.setPageTitle(buff.getString("selectTitle"));
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            // Defaults to the 30 days up to today. The range is required and must match
            // yyyy-MM-dd.
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -30))
                    .setValue("TBDate_To", new FastDate());
            search.action("FrmWorkPiece.selectWK").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal(); // 不可见
            search.templateId(getClass().getSimpleName() + "_selectWK_search"); // 默认模板id
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal(); // 可见
                search.templateId(getClass().getSimpleName() + "_selectWK_search_pc"); // 電腦模板id
            }
            var formStyle = search.defaultStyle();
            // 搜索框加按钮
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")//
                    .placeholder("yyyy-MM-dd") // 设置placeholder
                    .pattern("\\d{4}-\\d{2}-\\d{2}")//
                    .required(true)
            );
            // The process name is shown read-only. It is looked up from the cached process
            // entities using the code that appendStep3 stored in this buffer.
            var procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            String procCode = jspPage.getValue(buff, "procCode");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            search.addBlock(formStyle.getString(Lang.as("制程名称"), "ProcName")//
                    .readonly(true)//
                    .placeholder(" "));
            // Set on both the row and the buffer so the read-only name survives the readAll that
            // follows.
            dataIn.setValue("ProcName", procName);
            search.buffer().setValue("ProcName", procName);
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(formStyle.getString(Lang.as("派工单号"), "WKNo_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");

            // The first visit shows only the search form. A pageno parameter keeps paging through
            // results working without pressing submit again.
            if (((submit != null) && !"".equals(submit)) || ((pageno != null) && !"".equals(pageno))) {
                // SearchWK tells the service to return only orders that have a dispatch number.
                // The service then receives the search criteria together with the process code.
                var headIn = new DataRow() //
                        .setValue("ProcCode_", procCode) //
                        // 提取进行查询时的标识，此服务将只返回带有派工单号的生产、销售订单
                        .setValue("SearchWK", true);
                headIn.copyValues(search.dataRow());
                // 创建服务对象
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                // 若调用错误时，显示错误信息
                if (svr.isFail()) {
                    // An early return on failure also skips the message flash below.
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // 显示内容
                DataSet dataOut = svr.dataOut();
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("append");
                // Both layouts post checked dispatch numbers, named checkBoxName, to appendWK.
                acform.setAction("FrmWorkPiece.appendWK");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s')", acform.getId()));
                if (this.getClient().isPhone()) { // 若是手机时，则显示成簡易模式
                    var chunk = new VuiChunk(acform);
                    chunk.dataSet(dataOut).strict(false);

                    var blockStyle = chunk.defaultStyle();
                    var chunkStyle = new SsrChunkStyleCommon();
                    // 商品  logo        商品编号
                    // 单据日期                         订单号
                    // 生产交期         派工单号        单位
                    // 订单数量         派工数量
                    var block5 = new VuiBlock2101(chunk);
                    // The phone checkbox carries WKNo_, the same value as the desktop checkbox.
                    block5.slot0(blockStyle.getCheckboxIt("checkBoxName", "WKNo_"));
                    block5.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    var block11 = new VuiBlock2101(chunk);
                    block11.slot0(blockStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
                    block11.slot1(chunkStyle.getTBLinkField(Lang.as("订单号"), "TBNo_", "It_").row());
                    var block21 = new VuiBlock2101(chunk);
                    block21.slot0(blockStyle.getRowString(Lang.as("生产交期"), "OutDate_"));
                    block21.slot1(blockStyle.getRowString(Lang.as("派工单号"), "WKNo_"));
                    var block31 = new VuiBlock3201(chunk);
                    block31.slot0(blockStyle.getString(Lang.as("单位"), "Unit_"));
                    block31.slot1(blockStyle.getNumber(Lang.as("订单数量"), "Num_"));
                    block31.slot2(blockStyle.getNumber(Lang.as("派工数量"), "WKNum_"));

                } else {
                    DataGrid grid = jspPage.createGrid(acform, dataOut);

                    AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                    // The checkbox value is the dispatch number, which appendWK sends as WKNo_ for
                    // each selected row.
                    select.createText((record, html) -> {
                        String wkNo = record.getString("WKNo_");
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", wkNo);
                    });
                    var it = new ItField(grid);
                    var tbDate = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                    var tbField = new TBLinkField(grid, Lang.as("订单号"), "TBNo_", "It_");
                    var wkNo = new StringField(grid, Lang.as("派工单号"), "WKNo_", 5);
                    var descSpec = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    var unit = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    var outDate = new DateField(grid, Lang.as("生产交期"), "OutDate_");
                    var num = new DoubleField(grid, Lang.as("订单数量"), "Num_");
                    var wkNum = new DoubleField(grid, Lang.as("派工数量"), "WKNum_");

                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 返工返修单 选择
     */
    public IPage selectRepair() {
        // Lists audited repair documents for the wizard's worker entry and posts the checked lines
        // to appendWK, the same action used by selectWK.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("选择返工返修单加入员工计件"));
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("员工计件录入")).setSite("FrmWorkPiece");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{
                this.getUserCode(), "FrmWorkPiece" + ".selectRepair"
        });
             //方便复用
             var buff2 = new MemoryBuffer(BufferType.getUserForm, new String[]{
                     this.getUserCode(), "FrmWorkPiece" + ".append"
             })) {
            buff.setExpires(60 * 60 * 24 * 3L);
            // Marks the wizard as a repair run so appendWK calls the repair service and redirects
            // back here. The flag stays set until appendStep1 clears the ".append" buffer.
            buff2.setValue("repair", true);
            header.setPageTitle(Lang.as("选择返修返工单"));
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            // 查询条件
            var search = jspPage.createSearch(buff);
            search.setAction("FrmWorkPiece.selectRepair");
            var fdDateFrom = new DateField(search, Lang.as("起始日期"), "start_date_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd"); // 设置placeholder
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Default range is the 30 days up to today. Both ends are required and
            // pattern-checked.
            search.current().setValue(fdDateFrom.getField(), new Datetime().inc(Datetime.DateType.Day, -30));
            var fdDateTo = new DateField(search, Lang.as("截止日期"), "end_date_");
            fdDateTo.setPlaceholder("yyyy-MM-dd"); // 设置placeholder
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");// 正則表達式
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            // The process, step and worker fields are read-only and can only be filled through
            // their picker dialogs.
            var procCode = new CodeNameField(search, Lang.as("制程名称"), "ProcCode_");
            procCode.setDialog("showBOMProcessDialogDialog");
            procCode.setReadonly(true);
            var stepCode = new CodeNameField(search, Lang.as("工序名称"), "stepCode");
            stepCode.setDialog("showStepDialog", new String[]{"test"});
            stepCode.setReadonly(true);
            var workCode = new CodeNameField(search, Lang.as("员工姓名"), "workCode");
            workCode.setDialog("showWorker");
            workCode.setNameField("workName");
            workCode.setReadonly(true);
            var fdSearchText = new StringField(search, Lang.as("查询条件"), "search_text_");
            fdSearchText.setAutofocus(true);
            //复选框
            var fdShow = new BooleanField(search, Lang.as("只显示未计件"), "show_");
            // Defaults to showing only lines not yet counted as piecework.
            search.current().setValue(fdShow.getField(), true);

            // 动作
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // 读取查询条件
            search.readAll();

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");

            // Like selectWK, the query runs only on submit or when paging.
            if (((submit != null) && !"".equals(submit)) || ((pageno != null) && !"".equals(pageno))) {
                var headIn = new DataRow();
                headIn.copyValues(search.current());
                // Forces final_ to true after copying the criteria, so this value takes precedence
                // over any posted one.
                headIn.setValue("final_", true);

                ServiceSign svr = ManufactureServices.SvrRepairInformation.searchBody.callLocal(this, headIn);
                // 若调用错误时，显示错误信息
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // 显示内容
                DataSet dataOut = svr.dataOut();
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("append");
                acform.setAction("FrmWorkPiece.appendWK");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s')", acform.getId()));
                var grid = jspPage.createGrid(acform, dataOut);

                var select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // The value joins re_no_ and it_ with a backtick. appendWK forwards the whole
                    // string unchanged as WKNo_, so the repair service receives both parts in one
                    // field.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>", record.getString("re_no_"), record.getString("it_"));
                });
                var it = new ItField(grid);
                var fdDate = new DateField(grid, Lang.as("单据日期"), "tb_date_");
                // Shows re_it_ but links to the repair document by re_no_.
                var fdReNo = new StringField(grid, Lang.as("返工单号"), "re_it_", 5).createUrl((ds, url) -> url.setSite("FrmRepairInformation.modify").putParam("reNo", ds.getString("re_no_")));
                var partName = new StringField(grid, Lang.as("产品名称"), "part_name_", 6);
                var workName = new StringField(grid, Lang.as("工序名称"), "work_name_", 5);
                var operatorName = new StringField(grid, Lang.as("操作员"), "operator_name_", 6);
                var fdNum = new DoubleField(grid, Lang.as("数量"), "num_");
                var fdOriUp = new DoubleField(grid, Lang.as("单价"), "ori_up_");
                var amount = new DoubleField(grid, Lang.as("金额"), "amount_");

            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 添加派工单
     */
    public IPage appendWK() {
        // Creates piecework from checked dispatch numbers or repair lines. It uses the worker,
        // process and step cached by the wizard, and the repair flag picks both the service and
        // the page to return to.
        var jspPage = new JspPage(this);
        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{
                this.getUserCode(), "FrmWorkPiece" + ".append"
        })) {

            boolean repair = buff.getBoolean("repair");
            // The result message is written to the buffer of the page being returned to, because
            // that page reads "msg" from its own buffer.
            String redirectPage = repair ? "FrmWorkPiece" +
                    ".selectRepair" : "FrmWorkPiece" + ".selectWK";

            try (var buff2 = new MemoryBuffer(BufferType.getUserForm, new String[]{
                    this.getUserCode(), redirectPage
            })) {
                String procCode = jspPage.getValue(buff, "procCode");
                String workerCode = jspPage.getValue(buff, "workerCode");
                String stepCode = jspPage.getValue(buff, "stepCode");
                // 取出选择的单号
                String[] checkBoxes = getRequest().getParameterValues("checkBoxName");
                // getParameterValues returns null when no checkbox was ticked, so nothing is sent
                // to the service.
                if (checkBoxes == null) {
                    // 未选择时提示需要选择
                    buff2.setValue("msg", Lang.as("请选择需要登记的商品"));
                    return new RedirectPage(this, redirectPage);
                }
                var dataIn = new DataSet();
                // The head carries the wizard selections. Each body row holds one checked value
                // under WKNo_.
                dataIn.head() //
                        .setValue("ProcCode_", procCode) //
                        .setValue("StepCode_", stepCode) //
                        .setValue("WorkerCode_", workerCode);

                for (String checkBox : checkBoxes) {
                    dataIn.append();
                    dataIn.setValue("WKNo_", checkBox);
                }
                // For repair runs, the "re_no_`it_" strings are sent as WKNo_ to the repair append
                // service.
                ServiceSign svr = repair ? ManufactureServices.SvrWorkPiece.appendFromRE : ManufactureServices.SvrWorkPiece.appendFromWK;
                svr = svr.callLocal(this, dataIn);
                // 处理回馈讯息
                buff2.setValue("msg", svr.isOk() ? Lang.as("商品计件记录已生成") : svr.message());
            }
            // 选择完成后后退
            return new RedirectPage(this, redirectPage);
        }
    }

    /**
     * 本次计件（生产订销单）
     */
    public IPage selectMK() {
        // Lists production and sales order items for the wizard's process and posts the checked
        // items to append. The query service can be swapped by TFrmBOMDayProduce plugins, and
        // plugins of this class may add criteria and columns.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("选择生产订单，销售订单的商品"));
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("员工计件录入")).setSite("FrmWorkPiece");
        // The link to the page for adding products without an order is offered only to the
        // corporation number tested here.
        if ("224005".equals(this.getCorpNo())) {
            section2.addUrl().setName("添加产品(不关联订单)").setSite("FrmWorkPiece.selectMK2");
        }
        var pluginsList = PluginFactory.getPlugins(this, TFrmBOMDayProduce.Plugin_TFrmBOMDayProduce_appendToOP.class);
        var workPiecePluginsList = PluginFactory.getPlugins(this, Plugin_FrmWorkPiece_selectMK.class);

        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{
                this.getUserCode(), "FrmWorkPiece" + ".selectMK"
        })) {
            buff.setExpires(60 * 60 * 24 * 3L);
            header.setPageTitle(buff.getString("selectTitle"));
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("clearNearHidden();");
                html.println("setFocusSelect('SearchText_,TBNo_,ManageNo_');");
            });
            // 查询条件
            var search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -30))
                    .setValue("TBDate_To", new FastDate());
            search.action("FrmWorkPiece.selectMK").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal(); // 不可见
            search.templateId(getClass().getSimpleName() + "_selectMK_search"); // 默认模板id
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal(); // 可见
                search.templateId(getClass().getSimpleName() + "_selectMK_search_pc"); // 電腦模板id
            }
            var formStyle = search.defaultStyle();
            // 搜索框加按钮
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")//
                    .placeholder("yyyy-MM-dd") // 设置placeholder
                    .pattern("\\d{4}-\\d{2}-\\d{2}")//
                    .required(true)
            );
            // Resolves the display name from the process code that appendStep3 cached in this
            // page's buffer.
            var procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            String procCode = jspPage.getValue(buff, "procCode");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            search.addBlock(formStyle.getString(Lang.as("制程名称"), "ProcName")//
                    .readonly(true)//
                    .placeholder(" "));
            dataIn.setValue("ProcName", procName);
            search.buffer().setValue("ProcName", procName);
            // selectMK2 learns the process code through its own buffer. StepCode_ is taken from
            // the wizard buffer and seeded into the criteria row.
            try (var buff2 = new MemoryBuffer(BufferType.getUserForm, new String[]{
                    this.getUserCode(), "FrmWorkPiece" + ".selectMK2"
            }); var buff3 = new MemoryBuffer(BufferType.getUserForm, new String[]{
                    this.getUserCode(), "FrmWorkPiece" + ".append"
            })) {
                buff2.setValue("procCode", procCode);
                dataIn.setValue("StepCode_", buff3.getString("stepCode"));
            }
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            // The option to hide items already fed beyond the production quantity appears only
            // when the corporation config enables it.
            if (CorpConfig.workPieceShowNotFinishMK(this)) {
                search.addBlock(formStyle.getBoolean(Lang.as("已投大于生产数量不显示"), "NotFinish"));
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");

            // As on the other selection pages, the query runs only on submit or paging.
            if (((submit != null) && !"".equals(submit)) || ((pageno != null) && !"".equals(pageno))) {
                var headIn = new DataRow().setValue("ProcCode_", procCode);
                headIn.copyValues(search.dataRow());
                // For the corporation number tested here, the query is limited to unfinished
                // production orders.
                if ("164003".equals(getCorpNo())) {
                    // 生产订单为未完时才可获取
                    headIn.setValue("MKFinish_", 0);
                }
                // 添加插件
                workPiecePluginsList.forEach(item -> {
                    item.selectMK_attachHeadIn(headIn);
                });
                // Each plugin receives the service chosen so far and returns the one to use, so
                // with several plugins the last one's result is called.
                ServiceSign sign = ManufactureServices.TAppODToTB.SearchODToOP;
                for (var plugins : pluginsList) {
                    // 通过插件来控制服务
                    sign = plugins.appendToOP_getService(sign);
                }
                ServiceSign svr = sign.callLocal(this, headIn);
                // 若调用错误时，显示错误信息
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // 显示内容
                DataSet dataOut = svr.dataOut();
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("append");
                // Both layouts post "TBNo_`It_`PartCode_" strings, which append splits on the
                // backtick.
                acform.setAction("FrmWorkPiece.append");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s')", acform.getId()));
                if (this.getClient().isPhone()) { // 若是手机时，则显示成簡易模式
                    var chunk = new VuiChunk(acform);
                    chunk.dataSet(dataOut).strict(false);

                    var blockStyle = chunk.defaultStyle();
                    var chunkStyle = new SsrChunkStyleCommon();
                    // 商品  logo        商品编号
                    // 单据日期                         订单号
                    // 生产交期                          单位
                    // 订单数量          生产数量   已投数量
                    var block4 = new VuiBlock2101(chunk);
                    // The value supplier reads the current row of dataOut, so it relies on the
                    // chunk moving dataOut's cursor onto each record as it renders.
                    block4.slot0(blockStyle.getCheckboxIt("checkBoxName", () -> {
                        return String.format("%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"), dataOut.getString("PartCode_"));
                    }));
                    block4.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    var block11 = new VuiBlock2101(chunk);
                    block11.slot0(blockStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
                    block11.slot1(chunkStyle.getTBLinkField(Lang.as("订单"), "TBNo_", "It_").row());
                    var block21 = new VuiBlock2101(chunk);
                    block21.slot0(blockStyle.getRowString(Lang.as("生产交期"), "OutDate_"));
                    block21.slot1(blockStyle.getRowString(Lang.as("单位"), "Unit_"));

                    var block31 = new VuiBlock3201(chunk);
                    block31.slot0(blockStyle.getNumber(Lang.as("订单数量"), "Num_"));
                    block31.slot1(blockStyle.getNumber(Lang.as("生产数量"), "MakeNum_"));
                    block31.slot2(blockStyle.getNumber(Lang.as("已投数量"), "FinishNum"));
                    workPiecePluginsList.forEach(item -> {
                        item.selectMK_attachGrid_phone(chunk);
                    });
                } else {
                    DataGrid grid = jspPage.createGrid(acform, dataOut);

                    AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                    select.createText((record, html) -> {
                        String tbNo = record.getString("TBNo_");
                        String it = record.getString("It_");
                        String partCode = record.getString("PartCode_");
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>", tbNo, it, partCode);
                    });
                    var it = new ItField(grid);
                    var tbDate = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                    var tbField = new TBLinkField(grid, Lang.as("订单"), "TBNo_", "It_");
                    var descSpec = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    var unit = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    var outDate = new DateField(grid, Lang.as("生产交期"), "OutDate_");
                    var num = new DoubleField(grid, Lang.as("订单数量"), "Num_");
                    var makeNum = new DoubleField(grid, Lang.as("生产数量"), "MakeNum_");
                    var finishNum = new DoubleField(grid, Lang.as("已投数量"), "FinishNum");
                    workPiecePluginsList.forEach(item -> {
                        item.selectMK_attachGrid(grid);
                    });
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 添加
    public IPage selectMK2() {
        // Lists part stock for adding products that are not linked to an order. It uses the
        // process code that selectMK stored in this page's buffer and posts to append.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("选择生产订单，销售订单的商品"));
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("员工计件录入")).setSite("FrmWorkPiece");
        section2.addUrl().setName(Lang.as("添加产品(关联订单)")).setSite("FrmWorkPiece.selectMK");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{
                this.getUserCode(), "FrmWorkPiece" + ".selectMK2"
        })) {
            buff.setExpires(60 * 60 * 24 * 3L);
            header.setPageTitle(buff.getString("selectTitle"));
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("clearNearHidden();");
                html.println("setFocusSelect('SearchText_,TBNo_,ManageNo_');");
            });
            // 查询条件
            var search = jspPage.createSearch(buff);
            search.setAction("FrmWorkPiece.selectMK2");

            var fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);

            var procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            String procCode = jspPage.getValue(buff, "procCode");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            var fdProcCode = new StringField(search, Lang.as("制程名称"), "ProcName");
            fdProcCode.setReadonly(true);
            search.current().setValue(fdProcCode.getField(), procName);
            // Kept in both the current row and the buffer so the read-only process name stays
            // visible after readAll.
            search.getBuffer().setValue(fdProcCode.getField(), procName);
            // 动作
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // 读取查询条件
            search.readAll();

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");

            if (((submit != null) && !"".equals(submit)) || ((pageno != null) && !"".equals(pageno))) {
                // The stock download service receives the process code and the search text.
                var headIn = new DataRow().setValue("ProcCode_", procCode);
                headIn.copyValues(search.current());
                ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
                // 若调用错误时，显示错误信息
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // 显示内容
                DataSet dataOut = svr.dataOut();
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("append");
                // Posts the same three-part value format as selectMK, so append handles both
                // pages. append redirects to selectMK afterwards.
                acform.setAction("FrmWorkPiece.append");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s')", acform.getId()));
                var grid = jspPage.createGrid(acform, dataOut);

                var select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    String tbNo = record.getString("TBNo_");
                    String it = record.getString("It_");
                    // The part code here comes from Code_, whereas selectMK uses PartCode_.
                    String partCode = record.getString("Code_");
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>", tbNo, it, partCode);
                });
                var it = new ItField(grid);
                var descSpec = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                var partCode = new StringField(grid, Lang.as("商品编号"), "Code_", 3);
                var unit = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                var stock = new DoubleField(grid, Lang.as("虚拟存量"), "VirtualStock_");
                var ordNum = new DoubleField(grid, Lang.as("待出货量"), "OrdNum_");
                var purNum = new DoubleField(grid, Lang.as("待进货量"), "PurNum_");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 由单号获取默认信息
    public IPage getDefaultInfo() throws IOException {
        // Writes the default-info DataSet for the given order number directly to the response and
        // returns null, so no page is rendered.
        String tbno = getRequest().getParameter("tbno");
        ServiceSign svr = ManufactureServices.SvrWorkPiece.defaultInfo.callLocal(this, DataRow.of("TBNo_", tbno));
        DataSet dataOut = svr.dataOut();
        getResponse().getWriter().print(dataOut);
        return null;
    }

    public IPage scanQrcodeAppend() {
        // Creates one piecework record from scanned values. Num_ is passed as the raw parameter
        // string, and the outcome is flashed on the main list through its buffer.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmWorkPiece"})) {
            String tbno = getRequest().getParameter("tbno");
            String hCode = getRequest().getParameter("hCode");
            String procCode = getRequest().getParameter("procCode");
            String stepCode = getRequest().getParameter("stepCode");
            String num = getRequest().getParameter("num");
            DataRow headIn = new DataRow() //
                    .setValue("TBNo_", tbno) //
                    .setValue("HCode_", hCode) //
                    .setValue("ProcCode_", procCode) //
                    .setValue("StepCode_", stepCode) //
                    .setValue("Num_", num);
            ServiceSign svr = ManufactureServices.SvrWorkPiece.scanQrcodeAppend.callLocal(this, headIn);
            buff.setValue("msg", svr.isOk() ? Lang.as("商品计件记录生成成功") : svr.message());
        }
        return new RedirectPage(this, "FrmWorkPiece");
    }

    public IPage append() {
        // Turns checked "order`item`part" values into a DataSet and calls the append service,
        // using the worker, process and step cached in the wizard buffer. The result is always
        // flashed on selectMK and the user is returned there.
        var jspPage = new JspPage(this);
        //方便复用
        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{
                this.getUserCode(), "FrmWorkPiece" + ".append"
        });
             var buff2 = new MemoryBuffer(BufferType.getUserForm, new String[]{
                     this.getUserCode(), "FrmWorkPiece" + ".selectMK"
             })) {
            String procCode = jspPage.getValue(buff, "procCode");
            String workerCode = jspPage.getValue(buff, "workerCode");
            String stepCode = jspPage.getValue(buff, "stepCode");
            // 取出选择的订单单号
            String[] checkBoxes = getRequest().getParameterValues("checkBoxName");
            // With no selection, a message is left and the user goes back to selectMK without
            // calling the service.
            if (checkBoxes == null) {
                // 未选择订单时提示需要选择订单
                buff2.setValue("msg", Lang.as("请选择需要登记的商品"));
                return new RedirectPage(this, "FrmWorkPiece" + ".selectMK");

            }
            var dataIn = new DataSet();
            dataIn.head() //
                    .setValue("ProcCode_", procCode) //
                    .setValue("StepCode_", stepCode) //
                    .setValue("WorkerCode_", workerCode);

            for (var checkBox : checkBoxes) {
                dataIn.append();
                // Example: "XY0001`2`P-100" becomes TBNo_ "XY0001", It_ "2" and PartCode_ "P-100".
                // Each value must hold at least three backtick-separated parts.
                var words = checkBox.split("`");
                String tbNo = words[0];
                dataIn.setValue("TBNo_", tbNo);
                String it = words[1];
                dataIn.setValue("It_", it);
                String partCode = words[2];
                dataIn.setValue("PartCode_", partCode);
            }
            // The head holds the shared wizard values, and each body row holds one order item.
            ServiceSign svr = ManufactureServices.SvrWorkPiece.append.callLocal(this, dataIn);
            // 处理回馈讯息
            buff2.setValue("msg", svr.isOk() ? Lang.as("商品计件记录已生成") : svr.message());
            // 选择完成后后退
            return new RedirectPage(this, "FrmWorkPiece" + ".selectMK");
        }
    }

    // 修改
    public IPage modify() {
        // Edits one record. The uid comes from the request or, after a redirect, from the
        // ".modify" buffer. The form posts back to this same method, which saves when the "opera"
        // parameter is present and then redirects to itself so the message shows on a fresh load.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWorkPiece", Lang.as("员工计件录入"));
        header.setPageTitle(Lang.as("计件审核"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("已审核的记录下不允许删除"));

        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{
                this.getUserCode(), "FrmWorkPiece" + ".modify"
        })) {
            String uid = jspPage.getValue(buff, "uid");
            // On failure the page shows only the message and builds no form.
            ServiceSign svr = ManufactureServices.SvrWorkPiece.download.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow record = svr.dataOut().head();
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmWorkPiece.modify");
            form.setId("append");
            form.setRecord(record);

            // 底侧按钮
            UIFooter footer = jspPage.getFooter();

            // Audited records get read-only fields and no save or delete actions. The date is then
            // shown as plain text instead of a date editor.
            boolean fnl = record.getBoolean("Final_");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            if (!fnl) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
                section2.addUrl().setName(Lang.as("删除")).setSite("FrmWorkPiece" + ".delete").putParam("uid", uid);
            }

            new StringField(form, Lang.as("员工"), "WorkerName_").setReadonly(true);
            new StringField(form, Lang.as("工序"), "StepName_").setReadonly(true);
            if (fnl) {
                new StringField(form, Lang.as("日期"), "WorkDate_").setReadonly(true).//
                        createText((rs, html) -> {
                            html.println(rs.getFastDate("WorkDate_").getDate());
                        });
            } else {
                // Unaudited records must keep a yyyy-MM-dd date, as in save.
                var fdWorkDate = new DateField(form, Lang.as("日期"), "WorkDate_");
                fdWorkDate.setRequired(true);
                fdWorkDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            }

            // Several fields ask for autofocus. Each selects its content on click for quick
            // overwriting.
            var fdRate1 = new DoubleField(form, Lang.as("包装数"), "Rate1_");
            fdRate1.setAutofocus(true);
            fdRate1.setOnclick("this.select();");
            fdRate1.setPlaceholder(Lang.as("请输入包装数"));
            fdRate1.setReadonly(fnl);

            var fdNum = new DoubleField(form, Lang.as("数量"), "Num_");
            fdNum.setAutofocus(true);
            fdNum.setOnclick("this.select();");
            fdNum.setPlaceholder(Lang.as("请输入数量"));
            fdNum.setReadonly(fnl);

            var fdSrcapNum = new DoubleField(form, Lang.as("报废"), "SrcapNum_");
            fdSrcapNum.setAutofocus(true);
            fdSrcapNum.setOnclick("this.select();");
            fdSrcapNum.setPlaceholder(Lang.as("请输入报废数量"));
            fdSrcapNum.setReadonly(fnl);

            var fdStepWage = new DoubleField(form, Lang.as("工价"), "StepWage_");
            fdStepWage.setOnclick("this.select();");
            fdStepWage.setPlaceholder(Lang.as("请输入工价"));
            fdStepWage.setReadonly(fnl);

            var fdFinishPartRate = new DoubleField(form, Lang.as("成品率"), "FinishPartRate_");
            fdFinishPartRate.setOnclick("this.select();");
            fdFinishPartRate.setPlaceholder(Lang.as("请输入成品率"));
            fdFinishPartRate.setReadonly(fnl);

            var fdRemark = new StringField(form, Lang.as("备注"), "Remark_");
            fdRemark.setReadonly(fnl);

            // The codes 0, 1 and 2 match the grid's radio labels and the search filter.
            var fdToOP = new OptionField(form, Lang.as("转单状态"), "ToOP_");
            fdToOP.put("0", Lang.as("未生成"));
            fdToOP.put("1", Lang.as("已生成"));
            fdToOP.put("2", Lang.as("不需生成"));
            fdToOP.setReadonly(fnl);

            new DoubleField(form, Lang.as("次数"), "StepTimes_").setReadonly(fnl);
            if ("194005".equals(this.getCorpNo())) {
                new DoubleField(form, Lang.as("工时"), "WorkHour_").setReadonly(fnl);
            }
            // Audit-trail and report-number fields are always read-only.
            new StringField(form, Lang.as("报工单号"), "OPNo_").setReadonly(true);
            new StringField(form, Lang.as("建档人员"), "AppName_").setReadonly(true);
            new StringField(form, Lang.as("建档日期"), "AppDate_").setReadonly(true);
            new StringField(form, Lang.as("更新人员"), "UpdateName_").setReadonly(true);
            new StringField(form, Lang.as("更新日期"), "UpdateDate_").setReadonly(true);
            // Must run after all fields exist so the posted values are read into the record.
            form.readAll();

            // 提交保存
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // UID_ is set first and the form values are copied after it, so the service
                // receives the record key together with every edited field.
                var headIn = new DataRow().setValue("UID_", uid);
                headIn.copyValues(form.current());
                svr = ManufactureServices.SvrWorkPiece.modify.callLocal(this, headIn);
                buff.setValue("msg", svr.isOk() ? Lang.as("保存成功") : svr.message());
                //跳转回到本界面
                return new RedirectPage(this, "FrmWorkPiece.modify");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the record opened in modify, using the uid stored in the ".modify" buffer. A failure
     * goes back to modify with the message, and success goes to the list with a message in the
     * list buffer.
     */
    public IPage delete() {
        var jspPage = new JspPage(this);

        try (var buff1 = new MemoryBuffer(
                BufferType.getUserForm, new String[]{
                        this.getUserCode(), "FrmWorkPiece"
                }
        ); var buff2 = new MemoryBuffer(BufferType.getUserForm, new String[]{
                this.getUserCode(), "FrmWorkPiece" + ".modify"
        })) {
            String uid = jspPage.getValue(buff2, "uid");
            ServiceSign svr = ManufactureServices.SvrWorkPiece.delete.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWorkPiece" + ".modify");
            } else {
                buff1.setValue("msg", Lang.as("删除成功"));
                return new RedirectPage(this, "FrmWorkPiece");
            }
        }
    }

    // 删除列表
    public IPage deleteList() {
        // Deletes every checked UID in one service call and returns to the list, which shows the
        // result.
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmWorkPiece"})) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // Covers both a null array and an empty one.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要删除的订单！"));
                return new RedirectPage(this, "FrmWorkPiece");
            }
            // 删除列表
            DataSet dataSet = new DataSet();
            for (String item : items)
                dataSet.append().setValue("UID_", item);
            // One body row per UID. Whether this is all or nothing is decided by the service.
            ServiceSign svr = ManufactureServices.SvrWorkPiece.deleteList.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        // 提交当前页，跳转到本页
        return new RedirectPage(this, "FrmWorkPiece");
    }

    // 审核
    public IPage audit() {
        // Audits every checked UID in one call, and the message reports success or the service
        // error.
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmWorkPiece"})) {
            String[] uids = getRequest().getParameterValues("checkBoxName");
            if (uids == null || uids.length == 0) {
                buff.setValue("msg", Lang.as("请选择要审核的记录"));
                return new RedirectPage(this, "FrmWorkPiece");
            }
            var dataIn = new DataSet();
            for (var uid : uids) {
                dataIn.append();
                dataIn.setValue("UID_", uid);
            }
            ServiceSign svr = ManufactureServices.SvrWorkPiece.audit.callLocal(this, dataIn);
            buff.setValue("msg", svr.isOk() ? Lang.as("审核成功") : svr.message());
        }
        // 提交当前页，跳回主页
        return new RedirectPage(this, "FrmWorkPiece");
    }

    // 撤销
    public IPage unaudit() {
        // Reverses audit for the checked UIDs, mirroring audit.
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmWorkPiece"})) {
            String[] uids = getRequest().getParameterValues("checkBoxName");
            if (uids == null || uids.length == 0) {
                buff.setValue("msg", Lang.as("请选择要撤销的记录"));
                return new RedirectPage(this, "FrmWorkPiece");
            }
            var dataIn = new DataSet();
            for (var uid : uids) {
                dataIn.append();
                dataIn.setValue("UID_", uid);
            }
            ServiceSign svr = ManufactureServices.SvrWorkPiece.unaudit.callLocal(this, dataIn);
            buff.setValue("msg", svr.isOk() ? Lang.as("撤销成功") : svr.message());
        }
        // 提交当前页，跳回主页
        return new RedirectPage(this, "FrmWorkPiece");
    }

    // 复制计件
    public IPage copyWorkPiece() {
        // Copies the checked records to other workers or another process and step. The values come
        // from form2's hidden fields, and blank ones are left for the service to handle.
        String[] uids = getRequest().getParameterValues("checkBoxName");
        String workerCode = getRequest().getParameter("workerCode");
        String procCode = getRequest().getParameter("procCode");
        String stepCode = getRequest().getParameter("stepCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmWorkPiece"})) {
            if (uids == null || uids.length == 0) {
                buff.setValue("msg", Lang.as("请选择要撤销的记录"));
                return new RedirectPage(this, "FrmWorkPiece");
            }
            // 是否存在重复的员工
            List<String> list = Arrays.asList(workerCode.split("`"));
            // workerCode may hold several codes joined by backticks. A repeated code is rejected:
            // "A`B`A" gives 3 entries but only 2 distinct ones.
            if (list.size() != new HashSet<>(list).size()) {
                buff.setValue("msg", Lang.as("存在重复的员工"));
                return new RedirectPage(this, "FrmWorkPiece");
            }

            var dataIn = new DataSet();
            // HCode_ is sent as the whole backtick-joined string, not split per worker.
            dataIn.head().setValue("ProcCode_", procCode).setValue("StepCode_", stepCode).setValue("HCode_", workerCode);
            for (var uid : uids) {
                dataIn.append();
                dataIn.setValue("UID_", uid);
            }
            ServiceSign svr = ManufactureServices.SvrWorkPiece.copyWorkPiece.callLocal(this, dataIn);
            buff.setValue("msg", svr.isOk() ? Lang.as("复制成功") : svr.message());
        }
        // 提交当前页，跳回主页
        return new RedirectPage(this, "FrmWorkPiece");
    }

    // 生成报工单
    public IPage appendToOP() {
        // Creates a report document from checked audited records, then calls the status update
        // with Status_ 1 on the new report. The checks below run in order and stop at the first
        // failure, each one leaving its own message.
        String[] uids = getRequest().getParameterValues("checkBoxName");
        String deptCode = getRequest().getParameter("deptCode");
        String takeDept = getRequest().getParameter("takeDept");
        String workType = getRequest().getParameter("workType");
        String whCode = getRequest().getParameter("whCode");
        String tbDate = getRequest().getParameter("tbDate");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmWorkPiece"})) {
            if (uids == null || uids.length == 0) {
                buff.setValue("msg", Lang.as("请选择要生成报工单的记录"));
                return new RedirectPage(this, "FrmWorkPiece");
            }
            if (deptCode == null || "".equals(deptCode)) {
                buff.setValue("msg", Lang.as("报工部门不允许为空！"));
                return new RedirectPage(this, "FrmWorkPiece");
            }
            if (tbDate == null || "".equals(tbDate)) {
                buff.setValue("msg", Lang.as("报工日期不允许为空！"));
                return new RedirectPage(this, "FrmWorkPiece");
            }
            // A target department is required unless WorkType is "2", the final process. Example:
            // type "1" with an empty target is rejected, while type "2" with an empty target
            // passes.
            if (!"2".equals(workType) && (takeDept == null || "".equals(takeDept))) {
                buff.setValue("msg", Lang.as("非最终制程，转出部门不允许为空！"));
                return new RedirectPage(this, "FrmWorkPiece");
            }
            // When takeDept is null, equals returns false, so a final-process report without a
            // target passes this check.
            if (deptCode.equals(takeDept)) {
                buff.setValue("msg", Lang.as("报工部门与转出部门不允许相同"));
                return new RedirectPage(this, "FrmWorkPiece");
            }
            // An empty warehouse falls back to the user's default outbound warehouse. If that is
            // also empty, the corporation's default warehouse is used.
            if (whCode == null || "".equals(whCode)) {
                String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
                whCode = "".equals(localWHCode) ? DefaultCWCode.getString(this) : localWHCode;
            }

            var dataIn = new DataSet();
            dataIn.head() //
                    .setValue("DeptCode_", deptCode) //
                    .setValue("TakeDept_", takeDept) //
                    .setValue("WorkType_", workType) //
                    .setValue("WHCode_", whCode).setValue("TBDate_", tbDate);
            for (var uid : uids) {
                dataIn.append();
                dataIn.setValue("UID_", uid);
            }
            ServiceSign svr = ManufactureServices.SvrWorkPiece.appendToOP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWorkPiece");
            }
            // The new report number is embedded as an HTML link in the flash message, which is
            // output as part of the page message.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            String url = String
                    .format("<a href=\"TFrmBOMDayProduce.modify?tbNo=%s\" target=\"_blank\">%s</a>", tbNo, tbNo);
            // Runs only after creation succeeded. If this step fails, the report exists but the
            // message says it did not take effect and gives the reason.
            ServiceSign svr2 = ManufactureServices.TAppODToTB.update_status
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
            if (svr2.isFail()) {
                buff.setValue("msg", String.format(Lang.as("报工单 %s 生效失败，失败原因：%s"), url, svr2.message()));
            } else {
                buff.setValue("msg", String.format(Lang.as("已成功生成报工单，报工单号：%s"), url));
            }
        }
        // 提交当前页，跳回主页
        return new RedirectPage(this, "FrmWorkPiece");
    }

    // 更新日期
    public IPage modifyDateList() {
        // Moves the checked records to one date. The date is checked before the selection, so a
        // missing date is reported even when nothing is checked.
        String[] uids = getRequest().getParameterValues("checkBoxName");
        String workDate = getRequest().getParameter("workDate");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmWorkPiece"})) {
            if (workDate == null || "".equals(workDate)) {
                buff.setValue("msg", Lang.as("日期不允许为空！"));
                return new RedirectPage(this, "FrmWorkPiece");
            }
            if (uids == null || uids.length == 0) {
                buff.setValue("msg", Lang.as("请选择要更新的记录"));
                return new RedirectPage(this, "FrmWorkPiece");
            }

            var dataIn = new DataSet();
            // The date is sent once in the head under "workDate", and the body holds only the
            // UIDs.
            dataIn.head().setValue("workDate", workDate);
            for (var uid : uids) {
                dataIn.append();
                dataIn.setValue("UID_", uid);
            }
            ServiceSign svr = ManufactureServices.SvrWorkPiece.modifyDateList.callLocal(this, dataIn);
            buff.setValue("msg", svr.isOk() ? Lang.as("更新成功") : svr.message());
        }
        // 提交当前页，跳回主页
        return new RedirectPage(this, "FrmWorkPiece");
    }

    // 由商品编号+工序代码+包装数量+数量，获取工序工价
    public IPage getStepWage() {
        // Ajax helper that returns the wage for a part, step, pack count and quantity as JSON.
        String partCode = getRequest().getParameter("partCode");
        String stepCode = getRequest().getParameter("stepCode");
        // Unparsable or missing numbers become 0 instead of failing.
        double rate1 = Utils.strToDoubleDef(getRequest().getParameter("rate1"), 0);
        double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 0);
        var dataIn = new DataRow().setValue("StepCode_", stepCode).setValue("PartCode_", partCode) //
                .setValue("Rate1_", rate1).setValue("Num_", num);
        // Stays 0 when the service fails, so the caller gets 0 rather than an error.
        double stepWage = 0;
        ServiceSign svr = ManufactureServices.SvrWorkPiece.getStepWage.callLocal(this, dataIn);
        if (svr.isOk()) {
            stepWage = svr.dataOut().head().getDouble("StepWage_");
        }
        return new JsonPage(this).setData(stepWage);
    }

    /**
     * Re-applies wages to every record matched by the list's last search. It reloads the criteria
     * saved under the export key, reruns the same service, collects each returned UID and passes
     * them all to the wage update.
     */
    public IPage updateWage() {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmWorkPiece"}); var buffSearch = new MemoryBuffer(SystemBuffer.User.ExportKey, new String[]{getUserCode(), exportKey});) {
            // 获取搜索记录
            var dataIn = new DataSet();
            // The saved criteria are read as JSON from the ExportKey buffer that the list's search
            // service filled.
            dataIn.setJson(buffSearch.getString("data"));
            // 获取选中的记录
            ServiceSign sign = ManufactureServices.SvrWorkPiece.searchFromRepair.id().equals(service)
                    ? ManufactureServices.SvrWorkPiece.searchFromRepair
                    : ManufactureServices.SvrWorkPiece.search;
            // The service is picked by comparing ids, so a repair-aware search is rerun as a
            // repair-aware search.
            var svr = sign.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWorkPiece");
            }
            DataSet dataOut = svr.dataOut();
            var dataIn2 = new DataSet();
            // dataOut is freshly returned, so fetch starts at the first row and every row's UID is
            // collected.
            while (dataOut.fetch()) {
                dataIn2.append();
                dataIn2.setValue("UID_", dataOut.getString("UID_"));
            }
            // 更新工价
            svr = ManufactureServices.SvrWorkPiece.updateWage.callLocal(this, dataIn2);
            if (svr.isFail()) {
                // On failure the message is taken from the service's dataOut.
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("更新工价完成！"));
            }
            // 提交当前页，跳转到初始页
            return new RedirectPage(this, "FrmWorkPiece");
        }
    }

    // 表格自定义
    public IPage setCustomGrid() {
        // Opens the shared column-layout editor for this list. Its owner page "FrmWorkPiece"
        // matches the key that execute passes to GridColumnsManager.
        var page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("FrmWorkPiece", Lang.as("员工计件录入"));
        page.setOwnerPage("FrmWorkPiece");
        page.setAction("FrmWorkPiece.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Fills the map with process code-to-name pairs in service order. Any failure becomes a
     * WorkingException for the caller.
     */
    private void getProcessList(Map<String, String> items) throws WorkingException {
        ServiceSign svr = PdmServices.SvrWorkStep.getProcess.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataSet = svr.dataOut();
        // Duplicate codes overwrite the earlier name in the map.
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            String name = dataSet.getString("Name_");
            items.put(code, name);
        }
    }

    /**
     * Excel import page with a template built at run time. It adds a process column and one column
     * per enabled step of the user's default report process. The same request serves the page,
     * template download and import, depending on which button flag arrives.
     */
    public IPage importWorkPiece() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.setPageTitle(Lang.as("从Excel文件导入"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        // A multipart form is required because the file input uploads the workbook.
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：对应工序栏位请填员工编号"));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        var btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        var btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        // The script only shows a "please wait" note when the import button is clicked. The import
        // itself happens on the server when the form posts.
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('%s');", Lang.as("系统正在导入您的数据...."));
            html.print("});");
        });
        var box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmWorkPlanDetail.importPWorkPiece");
            imp.init(this);

            // The default process comes from the user option "BAOPDefaultProcCode". An empty
            // result stops the import with a message telling the user to set it.
            var optionDataOut = ((ApiUserOption) CspServer.target(ApiUserOption.class)).getOptionValue(this,
                    DataRow.of("Code_", "BAOPDefaultProcCode", "UserCode_", getUserCode()));
            if (optionDataOut.isFail()) {
                throw new WorkingException(optionDataOut.message());
            }
            if (optionDataOut.eof()) {
                throw new WorkingException(Lang.as("未设置领料\\报工默认制程"));
            }
            String procCode = optionDataOut.getString("Value_");
            // 添加栏位对应的制程代码
            var col = new ImportStringColumn();
            // Process code column appended after the base template columns.
            col.setCode("ProcCode_");
            col.setName(Lang.as("制程代码"));
            imp.getTemplate().getColumns().add(col);

            // Only enabled steps of that process become columns. A process without any enabled
            // step stops the import.
            var svr = PdmServices.SvrWorkStep.search.callLocal(this,
                    DataRow.of("ProcCode_", procCode, "Disable_", false));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            if (svr.dataOut().eof()) {
                throw new WorkingException(String.format(Lang.as("制程 %s 的工序为空"), procCode));
            }
            var dsOut = svr.dataOut();
            // The cursor is reset so the loop visits every step from the first.
            dsOut.first();
            while (dsOut.fetch()) {
                var col2 = new ImportStringColumn();
                // Step columns are coded "StepCode_" plus the record position, so the codes follow
                // the order the steps were returned in.
                col2.setCode("StepCode_" + dsOut.recNo());
                col2.setName(dsOut.getString("StepName_"));

                imp.getTemplate().getColumns().add(col2);
            }
            // With this plugin enabled, a remark column is inserted at index 7, which shifts the
            // later columns one place to the right.
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                var col3 = new ImportStringColumn();
                col3.setCode("Remark_");
                col3.setName(Lang.as("备注"));

                imp.getTemplate().getColumns().add(7, col3);
            }
            // The button ids arrive as "true" head values. A template download writes the workbook
            // to the response, so null is returned.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                var dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Every uploaded file is read, and each data row is sent with the step list as
                    // JSON under "stepDs", so the service can map the step columns.
                    while (dset.fetch()) {
                        var data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            var current = data.current();
                            current.setValue("stepDs", dsOut.json());
                            // Each row is handled separately. One failure adds a line with its row
                            // number and reason, and the other rows still continue.
                            try {
                                ManufactureServices.SvrWorkPiece.importWorkPiece.callLocal(this, data.current())
                                        .isOkElseThrow();
                                new UIText(form).setText(
                                        "<p>" + String.format(Lang.as("第%d行导入成功！"), data.recNo()) + "</p>");
                            } catch (Exception e) {
                                new UIText(form).setText("<p>"
                                        + String.format(Lang.as("第%d行导入失败，失败原因：%s") + "</p>", data.recNo(), e.getMessage()));
                            }
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Column positions are zero-based, so one is added for display. Example: col 2 is
            // reported as column 3.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), (err.getCol() + 1), err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }

        return jspPage;
    }

    /**
     * Action dispatch goes straight to the default handler.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    // 计件导入
    public IPage importExcel() throws Exception {
        // The generic import page with fixed columns. Each row is handed to importExecute through
        // the IimportExcel contract.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        page.addColumn("WorkDate_", Lang.as("计件日期"));
        page.addColumn("WKNo_", Lang.as("派工单号"));
        page.addColumn("HName_", Lang.as("计件员工"));
        page.addColumn("StepCode_", Lang.as("计件工序"));
        page.addColumn("Num_", Lang.as("数量"));
        page.addColumn("StepWage_", Lang.as("单价"));
        page.addColumn("Remark_", Lang.as("备注"));
        return page.show();
    }

    /**
     * Nothing needs preparing before the rows are processed.
     */
    @Override
    public void importBefore(IHandle sender) throws Exception {

    }

    /**
     * Validates and resolves one imported row, then creates it through the service. The checks run
     * in order and return at the first failure, with 0 as the UID. Names are turned into codes:
     * HName_ becomes HCode_, and StepCode_ is matched by code or name and also sets ProcCode_.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        if (!current.hasValue("WorkDate_")) {
            return new ImportResult(false, 0, Lang.as("计件日期没有填写，请完善后再导入！"));
        }
        if (!current.hasValue("WKNo_")) {
            return new ImportResult(false, 0, Lang.as("派工单号没有填写，请完善后再导入！"));
        }
        if (!current.hasValue("HName_")) {
            return new ImportResult(false, 0, Lang.as("计件员工没有填写，请完善后再导入！"));
        }
        if (!current.hasValue("StepCode_")) {
            return new ImportResult(false, 0, Lang.as("计件工序没有填写，请完善后再导入！"));
        }
        if (!current.hasValue("Num_")) {
           return new ImportResult(false, 0, Lang.as("数量没有填写，请完善后再导入！"));
        }
        // Num_ is required and must be numeric, while StepWage_ may be blank but must be numeric
        // when present.
        if (!Utils.isNumeric(current.getString("Num_"))) {
            return new ImportResult(false, 0, Lang.as("数量 %s 不是数字，请检查后再导入！"),current.getString("Num_"));
        }
        if (current.hasValue("StepWage_") && !Utils.isNumeric(current.getString("StepWage_"))) {
            return new ImportResult(false, 0, Lang.as("单价 %s 不是数字，请检查后再导入！"),current.getString("StepWage_"));
        }
        // A date that cannot be parsed yields an empty Datetime and is rejected along with its
        // original text.
        if (current.getDatetime("WorkDate_").isEmpty()) {
            return new ImportResult(false, 0, Lang.as("计件日期 %s 格式不正常，请检查后再导入！"),current.getString("WorkDate_"));
        }

        // 如果当前派工单不存在，则不允许登记
        String wkNo = current.getString("WKNo_");
        // The dispatch number must exist as a work plan record.
        if (EntityOne
                .open(handle, WorkplanEntity.class, new String[] { wkNo }).isEmpty()) {
            return new ImportResult(false, 0, Lang.as("派工单 %s 不存在，请检查后再导入！"),wkNo);
        }
        // 查找对应的员工代码
        String hName = current.getString("HName_");
        // Employees are matched by exact name. No match fails, and more than one match fails with
        // their mobile numbers so the user can tell them apart.
        Set<PhrEntity> findMany = EntityQuery.findMany(handle, PhrEntity.class,
                (Consumer<SqlWhere>) where -> {
                    where.eq("Name_", hName);
                });
        // 如果没有找到任何员工
        if (Utils.isEmpty(findMany)) {
            return new ImportResult(false, 0, Lang.as("员工 %s 不存在，请检查后再导入！"),hName);
        }
        // 如果有很多相同的员工
        if (findMany.size() > 1) {
            // Example: two employees with the same name give a message listing their two mobiles
            // separated by a comma.
            String phoneInfo = findMany.stream().map(item -> item.getMobile_()).collect(Collectors.joining(","));
            return new ImportResult(false, 0, Lang.as("员工 %s 存在同名的档案 ，档案的手机号分别为：%s，请调整后再导入！"),hName,phoneInfo);

        }
        // At this point exactly one employee matched, so its code becomes HCode_.
        current.setValue("HCode_", findMany.stream().findFirst().get().getCode_());
        // 查找对应的工序
        String stepCode = current.getString("StepCode_");
        // Matches the given value against either the step code or the step name, and the first
        // match found is used.
        var workStep = EntityOne.open(handle, WorkStepEntity.class, //
                (SqlWhere where) -> {
                    where.AND().eq("StepCode_", stepCode)//
                            .or().eq("StepName_", stepCode);
                });
        if (workStep.isEmpty()) {
            return new ImportResult(false, 0, Lang.as("计件工序 %s 不存在，请检查后再导入！"),stepCode);
        }
        WorkStepEntity stepEntity = workStep.get();
        // Replaces a step name with its real code and adds the step's process code before the row
        // is sent.
        current.setValue("ProcCode_", stepEntity.getProcCode_());
        current.setValue("StepCode_", stepEntity.getStepCode_());
        // 开始导入
        ServiceSign svr = ManufactureServices.SvrWorkPiece.importExcel.callLocal(handle, current);
        // A service failure is reported from its dataOut message and flagged through fail().
        if (svr.isFail()) {
            return new ImportResult(false, 0, svr.dataOut().message()).fail();
        }
        DataSet dataOut = svr.dataOut();
        // The service's result flag is copied onto the row. The returned ImportResult carries that
        // flag, the new UID_ and the service message.
        current.setValue("result", dataOut.getBoolean("result"));
        return new ImportResult(dataOut.getBoolean("result"), dataOut.getInt("UID_"), dataOut.getString("msg"));
    }

    /**
     * Nothing to do after all rows are imported.
     */
    @Override
    public void importAfter(IHandle sender, DataSet masterDs, ImportFileEntity fileEntity, ResultMessage message)
            throws Exception {
    }
}
