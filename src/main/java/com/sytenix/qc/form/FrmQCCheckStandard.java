/*
 * Serves the pages for keeping product inspection standards: a search list, a create form, an edit
 * page with an editable grid of inspection items, and a spreadsheet import whose results can be
 * downloaded. Data work goes through locally called services, mostly SvrQCCheckStandard, and
 * per-user state is kept in MemoryBuffer entries named after each method path. append puts a
 * one-shot success message in the modify buffer and redirects to modify with the new no_. modify
 * renders the header and body; its save button posts JSON to saveData, which reads no_ back from a
 * buffer of that same modify name. importExcel passes each uploaded file to excelAppend, which
 * stores success and failure rows in the importExcel buffer for resultExport to write back out as
 * spreadsheets.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISelect;
import cn.cerc.ui.vcl.UIText;

import com.sytenix.qc.entity.QCCheckCodeEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import jxl.write.WriteException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.other.UploadView;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.qc.entity.QCCategoryCodeEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.QCManageServices;

/**
 * Prototype scope makes Spring create a fresh instance per lookup, so fields would not carry over
 * between requests; the class keeps none and relies on MemoryBuffer for per-user state.
 */
@Webform(module = "FrmQCManage", name = "商品送检标准设置", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
@Permission("qc.base.manage")
@LastModified(name = "李明", date = "2023-10-12")
public class FrmQCCheckStandard extends CustomForm {
    /**
     * Builds the list page: search criteria come in through a VuiForm backed by the user's buffer,
     * the chosen product class path is split into class1_ to class3_, and the search service
     * result is shown as cards on phones or as a grid elsewhere.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("商品送检标准设置"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("商品送检标准设置"));

        UISheetUrl section2 = toolbar.getSheet(UISheetUrl.class);
        UrlRecord url1 = section2.addUrl();
        url1.setName(Lang.as("导入检验标准"));
        url1.setSite("FrmQCCheckStandard.importExcel");
        UIFooter footer = page.getFooter();
        // The two footer buttons open the same append page; the usePartClass parameter decides
        // whether it asks for a single product or for a product class.
        footer.addButton(Lang.as("增加(按商品)"), "FrmQCCheckStandard.append?usePartClass=false");
        footer.addButton(Lang.as("增加(按类别)"), "FrmQCCheckStandard.append?usePartClass=true");
        // The buffer is keyed by the user code and this form's name and is handed to the form, so
        // each user's criteria are kept apart from other users'.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmQCCheckStandard")) {
            // Defaults before any submit: maxRecord 500 caps the result size, and qc_category_ "0"
            // selects the tab of the first QCCategoryCodeType constant, because the tab map below
            // is keyed by ordinal.
            DataRow headIn = new DataRow();
            headIn.setValue("maxRecord", 500);
            headIn.setValue("qc_category_", "0");
            VuiForm form = new VuiForm(page.getContent());
            form.action("FrmQCCheckStandard");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            int display;
            // The optional criteria are hidden by default on phones and selectable on other
            // clients; each client also gets its own template id.
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // Tab keys are enum ordinals as text and values are constant names, so the submitted
            // qc_category_ is an ordinal string such as "0", not a name.
            Map<String, String> map = new HashMap<>();
            for (QCCategoryCodeEntity.QCCategoryCodeType type : QCCategoryCodeEntity.QCCategoryCodeType.values()) {
                map.put(String.valueOf(type.ordinal()), type.name());
            }
            SsrFormStyleDefault style = form.defaultStyle();
            // Product class is read-only and filled only by showProductClassDialog; the value it
            // yields is a path joined by "->", which is split below.
            form.addBlock(style.getString(Lang.as("商品类别"), "part_class_")
                    .dialog("showProductClassDialog")
                            .readonly(true)
            );
            form.addBlock(style.getCodeName(Lang.as("对象名称"), "obj_code_", "showObjDialog")).display(display);
            form.addBlock(style.getCodeName(Lang.as("检验方案"), "category_code_", DialogConfig.showQCCategoryCodeDialog())).display(display);
            form.addBlock(style.getCodeName(Lang.as("检验人员"), "check_user_", DialogConfig.showUserDialog())).display(display);
            form.addBlock(new SsrFormStyleExtends().getSearchTabs("qc_category_", "search_text_", "maxRecord")).toMap(map);
            form.loadConfig(this);
            // headIn is the form's data row, so values read here are what the class split and the
            // search call see next.
            form.readAll(getRequest(), "submit");
            // The cases have no break, so deeper paths also fill the shallower levels: "A->B->C"
            // sets class3_=C, class2_=B and class1_=A, while "A->B" sets only class2_ and class1_.
            // An empty part_class_ splits into one empty element, giving class1_ an empty value; a
            // path of four or more levels sets none of them.
            String[] partClass = headIn.getString("part_class_").split("->");
            switch (partClass.length) {
                case 3:
                    headIn.setValue("class3_", partClass[2]);
                case 2:
                    headIn.setValue("class2_", partClass[1]);
                case 1:
                    headIn.setValue("class1_", partClass[0]);
                    break;
                default:
                    break;
            }

            // form.dataRow() is headIn, so the service receives the criteria together with the
            // class fields; on failure the service message replaces the list.
            ServiceSign checkStandard = QCManageServices.SvrQCCheckStandard.search.callLocal(this, form.dataRow());
            if (checkStandard.isFail())
                return page.setMessage(checkStandard.dataOut().message());
            if (this.getClient().isPhone()) {
                DataSet dataOut = checkStandard.dataOut();
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();

                // Card layout for phones; the third slot opens the modify page for the record's
                // no_.
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(style4.getIt());
                block11.slot1(style4.getRowString(Lang.as("商品类别"), "partClass"));
                block11.slot2(style4.getOpera(() -> UrlRecord.builder("FrmQCCheckStandard.modify").put("no_", dataOut.getString("no_")).build().getUrl()));
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style4.getRowString(Lang.as("商品名称"), "descSpec"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style4.getRowString(Lang.as("对象名称"), "obj_name_"));
                block3.slot1(style4.getRowString(Lang.as("送检单据"), "tb_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(style4.getRowString(Lang.as("检验方案"), "category_name_"));
                block4.slot1(style4.getRowString(Lang.as("检验人员"), "check_name_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style4.getRowBoolean(Lang.as("启用否"), "enable_"));

            } else {
                // Grid layout for other clients; partClass, descSpec-style product text and the
                // name columns come from the search result rather than from the codes typed into
                // the criteria.
                DataGrid grid = page.createGrid(page.getContent(), checkStandard.dataOut());
                new ItField(grid);
                new StringField(grid, Lang.as("商品类别"), "partClass", 6);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
                col1.setDescField("desc_");
                col1.setSpecField("spec_");
                new StringField(grid, Lang.as("对象名称"), "obj_name_", 4);
                new StringField(grid, Lang.as("送检单据"), "tb_", 4);
                new StringField(grid, Lang.as("检验方案"), "category_name_", 4);
                new StringField(grid, Lang.as("检验类型"), "qc_category_name", 4);
                new StringField(grid, Lang.as("检验人员"), "check_name_", 4);
                new BooleanField(grid, Lang.as("启用否"), "enable_", 2);
                // The operation column builds a link per row to modify, carrying that row's no_ so
                // the edit page knows which standard to load.
                OperaField opera = new OperaField(grid, Lang.as("操作"), 4);
                opera.createText((ds, html) -> {
                    String url = UrlRecord.builder("FrmQCCheckStandard.modify")
                            .put("no_", ds.getString("no_"))
                            .build().getUrl();
                    html.print("<a href='%s'>%s</a>", url, Lang.as("详情"));

                });
            }

        }
        return page;
    }

    /**
     * Edit page for one standard: the header comes from the search service by no_, the inspection
     * items from searchBody, and the save button sends both to saveData as JSON through a
     * client-side saveTran call.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/qcManage/FrmQCCheckPlan.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQCCheckStandard.modify")) {
            // no_ is resolved through the buffer named FrmQCCheckStandard.modify; saveData reads
            // no_ from a buffer of that same name, so saving is tied to the record last opened on
            // this page.
            String no = jspPage.getValue(buff, "no_");
            // The same search service as the list is reused with only no_, and the header form
            // takes the first row of the result.
            ServiceSign svr = QCManageServices.SvrQCCheckStandard.search.callLocal(this, DataRow.of("no_", no));
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();
            UIFormHorizontal search = jspPage.createSearch();
            search.setSearchTitle(Lang.as("修改"));

            search.setRecord(dataOut.current());
            // Class levels stay on the form as hidden fields so they travel with the header data
            // without being shown.
            new StringField(search, Lang.as("大类"), "class1_").setHidden(true);
            new StringField(search, Lang.as("中类"), "class2_").setHidden(true);
            new StringField(search, Lang.as("系列"), "class3_").setHidden(true);
            new StringField(search, Lang.as("商品类别"), "partClass").setReadonly(true);
            new StringField(search, Lang.as("商品名称"), "descSpec").setReadonly(true);
            new CodeNameField(search, Lang.as("对象名称"), "obj_code_").setNameField("obj_name_").setDialog("showObjDialog");
            new OptionField(search, Lang.as("送检单别"), "tb_").copyValues(QCCheckRegisterHEntity.QCCheckRegisterType.getCheckList());
            CodeNameField fdCategory = new CodeNameField(search, Lang.as("检验方案"), "category_code_").setNameField("category_name_");
            fdCategory.setDialog("showQCCategoryCodeDialog");
            new OptionField(search, Lang.as("检验类型"), "qc_category_").copyValues(QCCategoryCodeEntity.QCCategoryCodeType.values());
            new CodeNameField(search, Lang.as("检验人员"), "check_user_").setNameField("check_name_")
                    .setDialog(DialogConfig.showUserDialog());
            new CodeNameField(search, Lang.as("制程"), "proc_code_").setNameField("proc_name_").setDialog(DialogConfig.showBOMProcessDialogDialog());
            new StringField(search, Lang.as("检验设备"), "check_equipment_");
            new StringField(search, Lang.as("检验标准"), "check_standard_");
            new BooleanField(search, Lang.as("启用否"), "enable_");
            // The button is of type button, so it does not submit the form itself; its onclick
            // names saveData as the target, with a separate handler for phones.
            ButtonField button = new ButtonField(search.getButtons(), Lang.as("保存"), "submit", "save");
            if (this.getClient().isPhone())
                button.setType("button").setOnclick("saveTran_phone('FrmQCCheckStandard.saveData',this)");
            else
                button.setType("button").setOnclick("saveTran('FrmQCCheckStandard.saveData',this)");
            search.readAll();

            // 商品检验标准设置的明细
            ServiceSign svr2 = QCManageServices.SvrQCCheckStandard.searchBody.callLocal(this, DataRow.of("no_", no));
            if (svr2.isFail())
                return jspPage.setMessage(svr2.message());
            // The grid sits inside a UIForm so the editable cells of each row are inputs of that
            // form.
            UIForm form = new UIForm(jspPage.getContent());
            DataGrid grid = jspPage.createGrid(form, svr2.dataOut());
            ItField itField = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("检验项目"), "check_code_");
            // The item name links to the inspection item's own edit page in a new tab, keyed by
            // check_code_.
            AbstractField col2 = new StringField(grid, Lang.as("检验项目"), "check_name_", 5)
                    .createUrl((ds, url) -> {
                        url.setSite("FrmQCCheckCode.modify").putParam("code_", ds.getString("check_code_"))
                                .setTarget("_blank");
                    });
            // setReadonly(false) turns these cells into inputs; saveData copies proc_code_,
            // step_code_, device_type_, standard_value_, float_up_, float_down_ and judge_type_
            // back from them.
            AbstractField col9_1 = new StringField(grid, Lang.as("制程代码"), "proc_code_").setReadonly(false);
            AbstractField col9 = new StringField(grid, Lang.as("制程名称"), "proc_name_", 4).setReadonly(false);
            col9.setShortName(Lang.as("制程"));
            AbstractField col8_1 = new StringField(grid, Lang.as("工序代码"), "step_code_").setReadonly(false);
            AbstractField col8 = new StringField(grid, Lang.as("工序名称"), "step_name_", 5).setReadonly(false);
            col8.setShortName(Lang.as("工序"));
            // Clicking the step cell calls selectWorkStep with the comma-separated target fields
            // step_code_, proc_code_ and proc_name_, plus the proc_code_ input value read by
            // jQuery from the same table row.
            col8.setOnclick(String.format(
                    "selectWorkStep(this,'%s,%s,%s',$(this).closest('tr').find('input[name=%s]').val())",
                    col8_1.getField(), col9_1.getField(), col9.getField(), col9_1.getField()));

            // Clicking the process cell calls selectProcessAndClearStep with the process code
            // field and both step fields of the row.
            col9.setOnclick(String.format("selectProcessAndClearStep(this,'%s','%s','%s')",
                    col9_1.getField(), col8_1.getField(), col8.getField()));

            AbstractField col7 = new StringField(grid, Lang.as("设备类型"), "device_type_", 5).setReadonly(false)
                    .setOnclick("showQCDeviceDialog(this)");

            AbstractField col3 = new StringField(grid, Lang.as("标准值"), "standard_value_", 6).setReadonly(false);
            AbstractField col4 = new StringField(grid, Lang.as("判定方式"), "judge_type_", 6);
            // Judge type is rendered per row as a select built from JudgeTypeEnum with the stored
            // value preselected; the onChange attribute, set through setCssProperty, calls
            // tableOnChanged.
            col4.createText((ds, html) -> {
                UISelect select = new UISelect(null);
                select.setName("judge_type_");
                select.setCssProperty("onChange", "tableOnChanged(this)");
                select.setOptions(QCCheckCodeEntity.JudgeTypeEnum.values());
                select.setSelected(ds.getString("judge_type_"));
                html.print(select.toString());
            });
            AbstractField col5 = new StringField(grid, Lang.as("浮动下限（-）"), "float_down_", 6).setReadonly(false);
            AbstractField col6 = new StringField(grid, Lang.as("浮动上限（+）"), "float_up_", 6).setReadonly(false);
            new StringField(grid, Lang.as("工序代码"), "device_code_").setReadonly(false);
            // One-shot message: append writes its success text into this buffer before redirecting
            // here; it is cleared after display so a reload does not show it again.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // On phones the grid is laid out as four lines per record instead of one wide row.
            if (this.isPhone()) {
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col2, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Save endpoint for the edit page: the posted data parameter is DataSet JSON whose head is the
     * edited header and whose rows are the grid lines. The answer is a ResultMessage printed to
     * the response, and null is returned so no page is rendered.
     */
    public IPage saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        DataRow head = dataSet.head();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQCCheckStandard.modify")) {

            // The record key comes from the modify buffer, not from the posted data; an empty key
            // stops the save before anything is written.
            String no = buff.getString("no_");

            if (Utils.isEmpty(no)) {
                rm.setMessage(Lang.as("no_不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // A category code is required before the header or body is written.
            String categoryCode = head.getString("category_code_");
            if (Utils.isEmpty(categoryCode)) {
                rm.setMessage(Lang.as("品管类别不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // Overwriting no_ in the posted head makes the header update target the record held in
            // the buffer.
            dataSet.head().setValue("no_", no);

            // The header is written first; the body is loaded and saved only after this call
            // succeeds.
            ServiceSign svr = QCManageServices.SvrQCCheckStandard.modify.callLocal(this, dataSet.head());
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            // Stored body rows are loaded as the base, so columns the grid does not post keep
            // their stored values.
            ServiceSign svr2 = QCManageServices.SvrQCCheckStandard.searchBody.callLocal(this, DataRow.of("no_", no));
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr2.dataOut();
            dataSet.first();

            // Merge by check_code_: an unknown code appends the whole posted row, a known one
            // copies only the listed fields. For example, a posted row A01 with standard_value_ 10
            // overwrites that value on the stored A01 row and leaves its check_name_ untouched.
            String[] fields = {"standard_value_", "float_up_", "float_down_", "judge_type_", "step_code_", "proc_code_", "device_type_"};
            while (dataSet.fetch()) {
                if (!dataOut.locate("check_code_", dataSet.getString("check_code_"))) {
                    dataOut.append().copyRecord(dataSet.current());
                } else {
                    dataOut.copyRecord(dataSet.current(), fields);
                }

                // After locate or append the current dataOut row is the merged one; an emptied
                // step or process name clears the matching code on it, even if the code cell still
                // holds text.
                if (Utils.isEmpty(dataSet.getString("step_name_"))) {
                    dataOut.setValue("step_code_", "");
                }
                if (Utils.isEmpty(dataSet.getString("proc_name_"))) {
                    dataOut.setValue("proc_code_", "");
                }

            }

            // The whole merged set goes to modifyBody; on success the result is flagged true and
            // its data set to "reload" for the client script.
            ServiceSign svr3 = QCManageServices.SvrQCCheckStandard.modifyBody.callLocal(this, dataOut);
            if (svr3.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
                rm.setData("reload");
            } else {
                rm.setMessage(svr3.message());
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Create form: a plain visit renders the form, and a request carrying the opera parameter
     * validates and saves it through the append service.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmQCCheckStandard.class.getSimpleName(), Lang.as("商品送检标准设置"));
        header.setPageTitle(Lang.as("新增"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品送检标准设置"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmQCCheckStandard.append")) {

            // Boolean.valueOf yields true only for "true" in any letter case; a missing or other
            // value gives false, so the per-product variant is the default.
            boolean usePartClass = Boolean.valueOf(jspPage.getValue(buff, "usePartClass"));

            UIFormVertical form = jspPage.createForm();
            // The record comes from the buffer, so after a failed save the redirect back here
            // shows what the user entered.
            form.setRecord(buff.getRecord());
            form.setAction("FrmQCCheckStandard.append");
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // Only one key field is shown: part_class_ through the class dialog, or part_code_
            // through the product dialog.
            if (usePartClass) {
                AbstractField fdPartClass = new StringField(form, Lang.as("商品类别"), "part_class_");
                fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
                fdPartClass.setReadonly(true);
                fdPartClass.setDialog("showProductClassDialog");
            } else {
                AbstractField col1 = new CodeNameField(form, Lang.as("商品名称"), "part_code_").setNameField("part_name_");
                col1.setDialog(DialogConfig.showProductDialog());
                col1.setReadonly(true).setPlaceholder(Lang.as("请选择商品"));
            }
            AbstractField col2 = new CodeNameField(form, Lang.as("对象名称"), "obj_code_").setNameField("obj_name_");
            col2.setDialog("showObjDialog");
            col2.setReadonly(true).setPlaceholder(Lang.as("请选择对象"));

            new OptionField(form, Lang.as("送检单别"), "tb_").copyValues(QCCheckRegisterHEntity.QCCheckRegisterType.getCheckList());
            AbstractField col4 = new CodeNameField(form, Lang.as("品管类别"), "category_code_").setNameField("category_name_");
            col4.setDialog("showQCCategoryCodeDialog");
            col4.setReadonly(true).setPlaceholder(Lang.as("请选择品管类别"));
            AbstractField col5 = new CodeNameField(form, Lang.as("检验人员"), "check_user_").setNameField("check_name_");
            col5.setDialog(DialogConfig.showUserDialog());
            col5.setReadonly(true).setPlaceholder(Lang.as("请选择检验人员"));
            new StringField(form, Lang.as("检验设备"), "check_equipment_");
            new StringField(form, Lang.as("检验标准"), "check_standard_");
            form.readAll();

            // The opera parameter separates a save from a plain display of the form.
            String submit = getRequest().getParameter("opera");
            if (Utils.isNotEmpty(submit)) {

                DataRow head = form.current();
                // Same fall-through split as in execute: "A->B" sets class2_=B and class1_=A.
                String[] partClass = head.getString("part_class_").split("->");
                switch (partClass.length) {
                    case 3:
                        head.setValue("class3_", partClass[2]);
                    case 2:
                        head.setValue("class2_", partClass[1]);
                    case 1:
                        head.setValue("class1_", partClass[0]);
                        break;
                    default:
                        break;
                }
                // usePartClass tells the service whether the standard is keyed by product or by
                // class.
                head.setValue("usePartClass", usePartClass);
                ServiceSign svr = QCManageServices.SvrQCCheckStandard.append.callLocal(this, head);
                if (svr.isFail()) {
                    // On failure every header field and the message are copied to the buffer, and
                    // the redirect back refills the form from it.
                    head.getFields().forEach(key ->
                            buff.setValue(key.code(), head.getValue(key.code()))
                    );
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmQCCheckStandard.append");
                } else {
                    // On success the buffer is cleared so the next create starts empty, and the
                    // message is put in the modify buffer, where modify shows it once.
                    buff.clear();
                    try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQCCheckStandard.modify")) {
                        buff1.setValue("msg", Lang.as("新增成功！"));
                    }
                    return new RedirectPage(this, "FrmQCCheckStandard.modify").put("no_", svr.dataOut().getString("no_"));
                }
            }
            // The stored message is shown once and then blanked.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Import page: a help sheet lists valid order types, an upload view takes files, and the
     * submit parameter chooses between downloading the template and importing the uploaded files.
     */
    public IPage importExcel() {
        var page = new UICustomPage(this);
        UIToolbar toolBar = page.getToolBar();
        UISheetHelp section = toolBar.getSheet(UISheetHelp.class);

        // The same order type map both fills the help lines and checks tb_ in excelAppend, so only
        // codes listed here pass the import.
        Map<String, String> checkList = QCCheckRegisterHEntity.QCCheckRegisterType.getCheckList();

        section.addLine(Lang.as("单别请按照下面对照填写"));
        for (String key : checkList.keySet()) {
            section.addLine("%s：%s", key, checkList.get(key));
        }
        UploadView upload = new UploadView(page.getContent());
        upload.setSearchTitle(Lang.as("附件上传"));
        new UploadField(upload, Lang.as("附件"), MultipartFiles.MultipartFileEnum.file1).setMultiple(true);
        new ButtonField(upload.getButtons(), Lang.as("下载模板"), "submit", "download");
        new ButtonField(upload.getButtons(), Lang.as("上传"), "submit", "upload");

        // 上传按钮
        var submit = getRequest().getParameter("submit");
        if (Utils.isNotEmpty(submit)) {
            try {
                ImportExcel imp = new ImportExcel(getRequest(), getResponse());
                // The template id is shared with resultExport, so exported results use the same
                // columns as the template.
                imp.setTemplateId("FrmQCCheckStandard.importExcel");
                imp.init(this);

                // 下载模板
                if ("download".equals(submit)) {
                    imp.exportTemplate();
                    return null;
                }
                // 进行导入操作
                else if ("upload".equals(submit)) {
                    // An empty result set means no file was chosen, and the page returns with a
                    // prompt instead of importing.
                    var dset = imp.dataSet();
                    // 如果数据为空，提示用户上传文件
                    if (dset.eof()) {
                        page.setMessage(Lang.as("请先选择需要导入的文件！"));
                        return page;
                    }
                    // 对导入的数据进行处理
                    while (dset.fetch()) {
                        // Each uploaded file is parsed and imported on its own; each excelAppend
                        // call replaces the stored success and fail sets, so resultExport returns
                        // those of the last file handled.
                        this.excelAppend(imp.readFileData(dset.current()), page.getContent());
                    }
                }
            } catch (ColumnValidateException err) {
                // Row and column in the exception are zero-based and shown one-based: row 0,
                // column 2 reads as row 1, column 3.
                new UIText(page.getContent()).setText(String.format("<p>%s</p>",
                        String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            } catch (Exception e) {
                new UIText(page.getContent()).setText(String.format("<p>%s</p>", e.getMessage()));
            }
        }
        return page;
    }

    /**
     * Imports one parsed sheet: rows are grouped into standards, each group is checked and created
     * as a header through append, and its rows become body items paired with the check plan. The
     * messages and rows for success and failure are rendered and stored for download.
     */
    private void excelAppend(DataSet data, UIComponent component) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQCCheckStandard.importExcel")) {
            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            // 记录成功数据
            DataSet success = new DataSet();
            DataSet fail = new DataSet();

            // Rows sharing part_code_, obj_code_ and tb_ form one standard, joined by a backquote
            // key; the LinkedHashMap keeps groups in order of first appearance, and rows need not
            // be adjacent to join a group.
            Map<String, DataSet> dataMap = new LinkedHashMap<>();

            data.first();
            while (data.fetch()) {
                String partCode = data.getString("part_code_");
                String objCode = data.getString("obj_code_");
                String tb = data.getString("tb_");
                String key = String.join("`", List.of(partCode, objCode, tb));
                DataSet dataSet = dataMap.get(key);
                if (dataSet == null)
                    dataSet = new DataSet();
                dataSet.append().copyRecord(data.current());
                // index_ is the row's recNo in the sheet, counted from 1, and is used in every
                // message.
                dataSet.setValue("index_", data.recNo());

                dataMap.put(key, dataSet);
            }

            for (String key : dataMap.keySet()) {
                DataRow headIn = new DataRow();
                String failMsg = "";
                DataSet dataSet = dataMap.get(key);
                dataSet.first();
                // The message range spans the first and last index of the group: rows 2, 3 and 6
                // with the same key are reported as "2-6".
                String beginIndex = dataSet.records().get(0).getString("index_");
                String endIndex = dataSet.records().get(dataSet.size() - 1).getString("index_");
                // 处理商品信息
                String partCode = dataSet.getString("part_code_");
                // 处理对象信息
                String objCode = dataSet.getString("obj_code_");
                // 客户信息缓存
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                // 供应商信息缓存
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                // 部门信息缓存
                BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);

                // An empty object code skips the existence check. Codes starting with C are looked
                // up as customers, those starting with S as suppliers, and any other as
                // departments.
                if (Utils.isNotEmpty(objCode)) {
                    if (objCode.startsWith("C")) {
                        Optional<CusInfoEntity> cusInfoOptional = cusList.get(objCode);
                        if (cusInfoOptional.isEmpty()) {
                            msgMap.get("fail").add(String.format(Lang.as("序号 %s-%s 的商品送检标准导入失败，原因：对象代码不存在"), beginIndex, endIndex));
                            fail.appendDataSet(dataSet);
                            continue;
                        }
                    } else if (objCode.startsWith("S")) {
                        Optional<SupInfoEntity> supInfoOptional = supList.get(objCode);
                        if (supInfoOptional.isEmpty()) {
                            msgMap.get("fail").add(String.format(Lang.as("序号 %s-%s 的商品送检标准导入失败，原因：对象代码不存在"), beginIndex, endIndex));
                            fail.appendDataSet(dataSet);
                            continue;
                        }
                    } else {
                        Optional<DeptEntity> deptOptional = deptList.get(objCode);
                        if (deptOptional.isEmpty()) {
                            msgMap.get("fail").add(String.format(Lang.as("序号 %s-%s 的商品送检标准导入失败，原因：对象代码不存在"), beginIndex, endIndex));
                            fail.appendDataSet(dataSet);
                            continue;
                        }
                    }
                }
                String tb = dataSet.getString("tb_");
                Map<String, String> tbList = QCCheckRegisterHEntity.QCCheckRegisterType.getCheckList();

                String checkUser = dataSet.getString("check_user_");

                // 品管代码
                String categoryCode = dataSet.getString("category_code_");
                // The check plan for the category supplies the inspection items that are later
                // paired with the group's rows; a failed lookup or an empty plan rejects the whole
                // group.
                ServiceSign checkPlanSvr = QCManageServices.SvrQCCheckPlan.search.callLocal(this, DataRow.of("category_code_", categoryCode));

                if (checkPlanSvr.isFail()) {
                    msgMap.get("fail").add(String.format(Lang.as("序号 %s-%s 的商品送检标准导入失败，原因：%s"), beginIndex, endIndex, checkPlanSvr.message()));
                    fail.appendDataSet(dataSet);
                    continue;
                }
                DataSet checkPlanData = checkPlanSvr.dataOut();
                if (checkPlanData.eof()) {
                    msgMap.get("fail").add(String.format(Lang.as("序号 %s-%s 的商品送检标准导入失败，原因：品管代码不存在"), beginIndex, endIndex));
                    fail.appendDataSet(dataSet);
                    continue;
                }

                // These checks use the group's first row, where first() left the cursor, and only
                // the first failing check sets failMsg.
                if (Utils.isEmpty(partCode)) {
                    failMsg = Lang.as("商品料号不能为空");
                } else if (Utils.isEmpty(tb)) {
                    failMsg = Lang.as("送检单别不能为空");
                } else if (tbList.get(tb) == null) {
                    failMsg = Lang.as("送检单别错误");
                } else if (Utils.isEmpty(checkUser)) {
                    failMsg = Lang.as("检验人员不能为空");
                } else if (Utils.isEmpty(categoryCode)) {
                    failMsg = Lang.as("品管代码不能为空");
                }

                // Every row of the group, the first included, must carry the same check_user_ and
                // category_code_ as the first row; the first mismatch sets failMsg and stops the
                // scan.
                while (dataSet.fetch()) {
                    String checkUser2 = dataSet.getString("check_user_");
                    if (!checkUser2.equals(checkUser)) {
                        failMsg = Lang.as("检验人员不一致");
                        break;
                    }
                    String categoryCode2 = dataSet.getString("category_code_");
                    if (!categoryCode2.equals(categoryCode)) {
                        failMsg = Lang.as("品管代码不一致");
                        break;
                    }
                }

                // A set failMsg rejects the whole group, and all its rows go to the fail set.
                if (Utils.isNotEmpty(failMsg)) {
                    msgMap.get("fail").add(String.format(Lang.as("序号 %s-%s 的商品送检标准导入失败，原因：%s"), beginIndex, endIndex, failMsg));
                    fail.appendDataSet(dataSet);
                } else {
                    // The header copies the group's first row, and the grouped values are then
                    // set on top of it.
                    headIn.copyValues(dataSet.records().get(0));
                    headIn.setValue("usePartClass", false);
                    headIn.setValue("part_code_", partCode);
                    headIn.setValue("obj_code_", objCode);
                    headIn.setValue("tb_", tb);
                    headIn.setValue("check_user_", checkUser);
                    headIn.setValue("category_code_", categoryCode);
                    // Creating the header returns the new no_, which every body row below uses.
                    ServiceSign svr = QCManageServices.SvrQCCheckStandard.append.callLocal(this, headIn);
                    if (svr.isFail()) {
                        msgMap.get("fail").add(String.format(Lang.as("序号 %s-%s 的商品送检标准导入失败，原因：%s"), beginIndex, endIndex, svr.message()));
                        fail.appendDataSet(dataSet);
                    } else {
                        // The group counts as a success once its header exists; a body item that
                        // fails later adds a message and its row to fail, while the group stays in
                        // success.
                        msgMap.get("success").add(String.format(Lang.as("序号 %s-%s 的商品送检标准导入成功！"), beginIndex, endIndex));
                        success.appendDataSet(dataSet);

                        String no = svr.dataOut().getString("no_");
                        dataSet.first();
                        while (dataSet.fetch()) {
                            // Rows pair with plan items by position: with three plan items and
                            // five rows, rows 4 and 5 create nothing; with two rows, the third
                            // plan item gets no body line.
                            if (dataSet.recNo() <= checkPlanData.size()) {
                                DataRow dataRow = new DataRow();

                                DataRow checkPlanRow = checkPlanData.records().get(dataSet.recNo() - 1);
                                dataRow.setValue("no_", no);
                                dataRow.setValue("part_code_", partCode);
                                dataRow.setValue("category_code_", categoryCode);
                                dataRow.setValue("check_code_", checkPlanRow.getString("check_code_"));

                                // Optional columns are copied only when the cell has a value, so
                                // an empty cell leaves the field out of the body row.
                                if (dataSet.current().hasValue("step_code_")) {
                                    dataRow.setValue("step_code_", dataSet.getString("step_code_"));
                                }
                                if (dataSet.current().hasValue("device_type_")) {
                                    dataRow.setValue("device_type_", dataSet.getString("device_type_"));
                                }
                                if (dataSet.current().hasValue("standard_value_")) {
                                    dataRow.setValue("standard_value_", dataSet.getString("standard_value_"));
                                }
                                if (dataSet.current().hasValue("float_up_")) {
                                    dataRow.setValue("float_up_", dataSet.getString("float_up_"));
                                }
                                if (dataSet.current().hasValue("float_down_")) {
                                    dataRow.setValue("float_down_", dataSet.getString("float_down_"));
                                }
                                if (dataSet.current().hasValue("judge_type_")) {
                                    // Cell text that does not exactly match a JudgeTypeEnum
                                    // constant name falls back to the default judge type.
                                    String judgeText = dataSet.getString("judge_type_");
                                    QCCheckCodeEntity.JudgeTypeEnum judgeType = Arrays.stream(QCCheckCodeEntity.JudgeTypeEnum.values())
                                            .filter(item -> item.name().equals(judgeText)).findFirst().orElse(null);
                                    dataRow.setValue("judge_type_", judgeType != null ? judgeType : QCCheckCodeEntity.JudgeTypeEnum.平均值判定);
                                }
                                ServiceSign checkStandard = QCManageServices.SvrQCCheckStandard.appendBody.callLocal(this, dataRow);
                                if (checkStandard.isFail()) {
                                    // A body failure is reported with that single row's index_,
                                    // and only that row is added to fail.
                                    msgMap.get("fail").add(String.format(Lang.as("序号 %s 的商品检验项目导入失败，原因：%s"), dataSet.getString("index_"), checkStandard.message()));
                                    fail.append().copyRecord(dataSet.current());
                                }
                            }
                        }

                    }

                }
            }


            // Links call resultExport with type success or fail, and the read-only text areas list
            // the collected messages one per line.
            new UIText(component).setText(String.format("<p>%s" + "<a href='FrmQCCheckStandard.resultExport?type=success'>%s</a>" + "</p>",
                    Lang.as("导入成功:"), Lang.as("点击下载导入成功的送检资料")));

            new UIText(component).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("success")) + "</textarea>");
            new UIText(component).setText(String.format("<p>%s" + "<a href='FrmQCCheckStandard.resultExport?type=fail'>%s</a>" + "</p>",
                    Lang.as("导入失败:"), Lang.as("点击下载导入失败的送检资料")));
            new UIText(component).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("fail")) + "</textarea>");
            // Both sets are stored as JSON under the keys success and fail, which resultExport
            // reads by its type parameter.
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
        }
    }

    /**
     * Joins the messages with newlines, with no leading or trailing separator; an empty list gives
     * an empty string.
     */
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            if (item.length() > 0) {
                item.append("\n").append(str);
            } else {
                item.append(str);
            }
        }
        return item.toString();
    }

    /**
     * Writes the success or fail rows stored by the last import back out through the import
     * template; the type parameter picks which buffer key is read.
     */
    public void resultExport() throws WriteException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmQCCheckStandard.importExcel")) {
            String type = getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmQCCheckStandard.importExcel");
            imp.init(this);
            DataSet dataOut = new DataSet();
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            imp.exportTemplate();
        }
    }

    /**
     * Passes every function id unchanged to callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
