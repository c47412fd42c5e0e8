/*
 * Serves the pages for keeping each product's process route, meaning its ordered work steps with
 * standard time, bind-code quantity, notes and attachments. execute lists products through a
 * search service, and its content link opens modify for one part. modify reads partCode through
 * jspPage.getValue with the per-user ".modify" MemoryBuffer. saveData, selectWorkStep, appendBody,
 * deleteBody and copy then read partCode back from that buffer, so they depend on modify having
 * run for the part. Handlers that redirect leave a one-time "msg" in a buffer, and the target page
 * shows it and then clears it. importExcel and excelAppend send imported rows to a service and
 * park the results in the ".importExcel" buffer, where resultExport reads them.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.write.WriteException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

/**
 * Registered as a web form in the TMake module and gated by the make.base.data permission.
 * Prototype scope gives each request a new instance, and the class keeps no fields, so state
 * between requests lives only in the MemoryBuffers.
 */
@Webform(module = "TMake", name = "产品工艺流程设置", group = MenuGroupEnum.选购菜单)
@Component
@Scope("prototype")
@Permission("make.base.data")
@LastModified(name = "张三", date = "2023-12-11")
public class FrmTechnologicalProcess extends CustomForm {

    /**
     * Builds the product list. Search conditions persist in a per-user buffer named after the
     * class. The grid rows come from SvrTechnologicalProcess.search, and each row links to modify
     * with its Code_ as partCode.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("产品工艺流程设置"));

        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar();
        // These toolbar links lead to the work step maintenance form and to this form's Excel
        // import page.
        var section1 = new UISheetUrl(toolBar);
        section1.addUrl().setSite("FrmWorkStep")
                .setName(Lang.as("生产工序设置"));
        section1.addUrl().setSite("FrmTechnologicalProcess.importExcel")
                .setName(Lang.as("批次导入"));

        // The buffer key is the user code plus the class simple name, so each user's last search
        // conditions and any pending "msg" for this list survive between visits.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTechnologicalProcess.class.getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // MaxRecord_ starts at 500 rows. It is only a starting value: buffered or submitted
            // search values replace it through readAll.
            dataIn.setValue("MaxRecord_", 500);
            search.buffer(buff).dataRow(dataIn).strict(false);

            // On a phone the extra filters stay hidden by default, and on a PC the user can choose
            // to show them. The template id also differs, so phone and PC search layouts keep
            // separate configs.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()){
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(new String[]{DialogConfig.showBrandDialog()}));
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "Class_")
                    .dialog(new String[]{"showProductClassDialog"}));
            // show_status_ is sent as "" for every product, "1" for products with a process, or
            // "0" for products without one.
            search.addBlock(formStyle.getString(Lang.as("显示状态"), "show_status_")
                    .toMap("", Lang.as("全部"))
                    .toMap("1", Lang.as("显示有工艺流程"))
                    .toMap("0", Lang.as("显示没有工艺流程")))
                    .display(display);
            search.addBlock(formStyle.getBoolean(Lang.as("待生产数量不为0"), "FilterMakeNum_")).display(display);

            search.loadConfig(this);
            // The row is filled from the request only when the "submit" key is present; otherwise
            // it keeps the buffered or default values.
            search.readAll(getRequest(), "submit");
            // Class_ holds a category path joined by "->", and its parts go to Class1_ to Class3_.
            // For example "Metal->Sheet" sets Class1_ to "Metal" and Class2_ to "Sheet" and leaves
            // Class3_ alone. An empty Class_ splits into one empty element, so Class1_ becomes
            // empty.
            String[] partClass = search.dataRow().getString("Class_").split("->");
            if (partClass.length > 0) {
                search.dataRow().setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                search.dataRow().setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                search.dataRow().setValue("Class3_", partClass[2]);
            }

            // The whole search row goes to the service, including the split class levels and the
            // filter flags. A failure replaces the page body with the service message.
            var svr = ManufactureServices.SvrTechnologicalProcess.search.callLocal(this, search.dataRow());
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();

            // On a PC the grid shows its columns in creation order. The phone branch below
            // regroups them into stacked lines.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField itField = new ItField(grid);

            StringField col2 = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
            StringField col3 = new StringField(grid, Lang.as("商品类别"), "Class1_", 5);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("商品名称"), "Code_");
            col1.setDescField("Desc_");
            col1.setSpecField("Spec_");

            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("当前库存"), "Stock_");
            DoubleField col6 = new DoubleField(grid, Lang.as("待生产量"), "MakeNum_");

            // This column links to modify with the row's Code_ as partCode, and modify keeps that
            // code in its own buffer.
            AbstractField col7 = new OperaField(grid)
                    .setValue(Lang.as("内容"))
                    .createUrl((ds, url) -> {
                        url.setSite("FrmTechnologicalProcess.modify")
                                .putParam("partCode", ds.getString("Code_"));
                    });

            // The phone layout puts the row number, the name and the link first, then brand with
            // class, unit with stock, and finally the quantity waiting for production.
            if (getClient().isPhone()) {// 自定义一些手机显示栏位
                col7.setName("");// 手机模式下去除栏位名称
                grid.addLine().addItem(itField, col1, col7);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
            }
            // 消息显示
            String msg = buff.getString("msg");
            // The message is cleared right after it is shown, so a value stored by another handler
            // appears only once.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edit page for one part's process steps. It gets partCode and caches it in the ".modify"
     * buffer, then loads the part head and step rows through SvrTechnologicalProcess.download into
     * an editable grid. Edits are not sent by submitting a form: the Save button calls the
     * saveTran script, which posts the rows to saveData. It then lists any non-image attachments
     * of the part.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改产品工艺流程"));
        header.addLeftMenu("FrmTechnologicalProcess", Lang.as("产品工艺流程设置"));

        final UIToolbar toolbar = jspPage.getToolBar();
        var section1 = toolbar.getSheetHelp();
        section1.addLine("1、绑码数量大于0表示该工序必须绑码才能继续作业");
        section1.addLine("2、比如要求绑码数量为5，那么必须绑定5个客户码");

        UIFooter footer = jspPage.getFooter();
        // Opens selectWorkStep, which reads this page's partCode from the shared ".modify" buffer.
        footer.addButton(Lang.as("选择工序"), "FrmTechnologicalProcess.selectWorkStep");

        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTechnologicalProcess.class.getSimpleName()
                + ".modify")) {
            // Every later handler for this part reads partCode from this ".modify" buffer. If it
            // is empty here, no part was supplied, so the page stops with a message.
            String partCode = jspPage.getValue(buff, "partCode");
            if(Utils.isEmpty(partCode)){
                return jspPage.setMessage(Lang.as("缓存出错，找不到商品编码"));
            }

            UISheetUrl section = new UISheetUrl(toolBar);
            // The copyOtherPart script targets the copy handler, which treats its partCode request
            // parameter as the other part and takes the current part from the buffer.
            section.addUrl()
                    .setSite("javascript:copyOtherPart('FrmTechnologicalProcess.copy')")
                    .setName(Lang.as("复制工艺"));
            section.addUrl()
                    .setSite("PartInfo")
                    .setName("商品资料卡片")
                    .putParam("code", partCode);

            // The head of the result carries Code_, descSpec and fileSize, and the body rows are
            // the part's steps. The grid and the badge both read from it.
            var svr = ManufactureServices.SvrTechnologicalProcess.download
                    .callLocal(this, DataRow.of("part_code_", partCode));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            } else {
                DataSet dataOut = svr.dataOut();
                // The badge count is the head's fileSize. The upload link passes an empty
                // stepCode, which keeps it apart from the per-step attachment links in the grid,
                // where stepCode is the row's step code.
                NumBadgeItem numBadgeItem = new NumBadgeItem(
                        "fileNum", dataOut.head().getInt("fileSize"));
                numBadgeItem.setSite("TFrmPartImage.uploadFile")
                        .putParam("partCode", partCode)
                        .putParam("stepCode", "")
                        .setName(Lang.as("上传附件"));
                
                section.addUrl(numBadgeItem.addScriptCode(jspPage).setTarget("_brank"));

                // 主表资料
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setRecord(dataOut.head());
                search.setSearchTitle(Lang.as("商品信息"));
                new StringField(search, Lang.as("料号"), "Code_").setReadonly(true);// 品号
                new StringField(search, Lang.as("商品名称"), "descSpec").setReadonly(true);// 品名

                // 点击保存时将所有修改后的值提交给后端存储
                ButtonField button = new ButtonField(search.getButtons(), Lang.as("保存"), "submit", "save");
                if (getClient().isPhone()) {
                    button.setType("button").setOnclick("saveTran_phone('FrmTechnologicalProcess.saveData',this)");
                } else {
                    button.setType("button").setOnclick("saveTran('FrmTechnologicalProcess.saveData',this)");
                }
                search.readAll();
                jspPage.addScriptFile("js/make/FrmTechnologicalProcess.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");//拖拽排序
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=\"descSpec\"]').closest('li').css('width', '35rem');");
                });

                // 从文件库获取附件，去除主图与其它图片
                var myOss = new MyOss(this);
                // The file list is filtered in place. Rows whose key2_ is mainImages or
                // otherImages are deleted, so only other attachments reach the file list shown
                // further down.
                DataSet partFile = myOss.getFileLinkList(partCode, true);
                while(partFile.fetch()){
                    String fileType = partFile.getString("key2_");
                    if("mainImages".equals(fileType)
                            || "otherImages".equals(fileType)){
                        partFile.delete();
                    }
                }

                UIForm form = null;
                if(!partFile.eof()){
                    // 页面表格
                    UIDiv formDiv = new UIDiv(jspPage.getContent()).setCssClass("tbList");
                    form = new UIForm(formDiv);
                } else {
                    form = new UIForm(jspPage.getContent());
                }

                // The grid binds to the body rows of the download result. Creation order sets the
                // desktop column order.
                DataGrid grid = jspPage.createGrid(form, dataOut);

                // UID_ has zero width so each row keeps its identity. saveData forwards UID_, and
                // the delete link passes it as uid.
                StringField col8 = new StringField(grid, "", "UID_", 0);

                // it_ is the editable order number. The drag-sort script added above works on this
                // grid's rows.
                AbstractField col5 = new DoubleField(grid, Lang.as("次序"), "it_").setReadonly(false);
                StringField col1 = new StringField(grid, Lang.as("制程名称"), "proc_name_", 5);
                col1.setShortName("");//手机显示隐藏制程名称列
                // step_code_ has zero width but stays editable. The step name cell's
                // selectWorkStep script call receives this field's name.
                AbstractField col3 = new StringField(grid, "step_code_", "step_code_", 0).setReadonly(false);
                StringField col2 = new StringField(grid, Lang.as("工序"), "step_name_", 5);
                col2.setReadonly(false);
                // name:工序，需要存储的值：step_code_,:selectWorkStep是选择的名称
                col2.setOnclick(String.format("selectWorkStep(this,'%s')", col3.getField()));//实际存储value的值
                DoubleField col9 = new DoubleField(grid, Lang.as("标准工时(秒)"),"std_hour_");
                col9.setReadonly(false);

                // quantity_ is the bind-code count that the help lines above describe; 0 means no
                // binding is required.
                AbstractField col11 = new StringField(grid, Lang.as("绑码数量"), "quantity_", 4).setReadonly(false);
                AbstractField col6 = new StringField(grid, Lang.as("注意事项"), "description_", 10).setReadonly(false);
                AbstractField col4 = new BooleanField(grid, Lang.as("重点否"), "key_", 4).setReadonly(false);
                AbstractField col7 = new StringField(grid, Lang.as("备注"), "remark_", 12).setReadonly(false);


                // 操作栏
                OperaField fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
                fdDelete.setShortName("");//手机隐藏操作栏名称
                // The delete script gets the deleteBody address and the row UID_, and deleteBody
                // reads it back as the "uid" parameter.
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteTechnologicalProcess('FrmTechnologicalProcess.deleteBody','%s')", record.getString("UID_")));            });
                OperaField fdFile = new OperaField(grid);
                fdFile.setField("fdFile").setValue(Lang.as("附件"));
                fdFile.setShortName("");//手机隐藏操作栏名称
                // Attachments per step use the row's step_code_ as stepCode, which sets them apart
                // from the part-level upload link that sends an empty stepCode.
                fdFile.createUrl((record, url) -> {
                    url.setSite("TFrmPartImage.uploadFile")
                            .putParam("partCode", partCode).putParam("stepCode", record.getString("step_code_"))
                            .setTarget("_blank");//附件按钮
                });
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col5, col1, fdFile);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    String col8Field = col8.getField();
                    // In the phone layout UID_ is printed as a hidden span whose role is the field
                    // name, so each row still carries its UID without showing it.
                    col8.createText((ds, html) -> {
                        String input = "<span role='%s' style='display: none;'>%s</span>";
                        html.print(input, col8Field, ds.getString(col8Field));
                    });// 隐藏的UID
                    grid.addLine().addItem(col6);// 显示注意事项
                    grid.addLine().addItem(col7);// 显示备注
                    grid.addLine().addItem(col11);// 绑码数量
                }//手机模式下显示：次序，制程名称，附件，工序，重点否，注意事项，备注，绑码数量

                //附件跟随
                if (dataOut.head().getInt("fileSize") > 0) {
                    var filesList = new UIFilesList(jspPage.getContent(), "TFrmPartImage.upload",
                            new UrlRecord()
                                    .setSite("TFrmPartImage.uploadFile")
                                    .putParam("partCode", partCode)
                                    .getUrl());
                    filesList.setFormId("TFrmPartImage");
                    filesList.setPartFile(MultipartFiles.MultipartFileEnum.file3);
                    filesList.addHidden("partCode", partCode);
                    filesList.setDataSet(partFile);
                    filesList.getDonwloadUrl()
                            .setSite("TFrmPartImage.download")
                            .putParam("partCode", partCode);
                }

                // 消息显示
                String msg = buff.getString("msg");
                // This shows and clears messages left in the ".modify" buffer by saveData's
                // callers, appendBody, deleteBody and copy.
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 保存数据
    public IPage saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // 从缓存获取料号，料号不能为空
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTechnologicalProcess.class.getSimpleName()
                + ".modify")) {
            String partCode = buff.getString("partCode");
            if (Utils.isEmpty(partCode)) {
                rm.setMessage(Lang.as("料号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            } else {
                // 获取需要传入的参数
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("part_code_", partCode);

                final String[] fields = new String[]{"UID_", "key_", "old_step_code_",
                        "step_code_", "std_hour_", "quantity_", "description_", "remark_", "it_"};
                while (dataSet.fetch()) {
                    dataIn.append().copyRecord(dataSet.current(), fields);
                }
                // The service gets one body row per posted row, copied with copyRecord on the
                // listed fields, including old_step_code_ next to step_code_.
                var svr = ManufactureServices.SvrTechnologicalProcess.modify.callLocal(this, dataIn);
                if (svr.isOk()) {
                    rm.setResult(true);
                    rm.setMessage(Lang.as("保存成功！"));
                    // On success the result is set true and its data is "reload". The page scripts
                    // read these two values.
                    rm.setData("reload");//reload:刷新页面
                } else {
                    rm.setMessage(svr.message());
                }
                this.getResponse().getWriter().print(rm);
            }
            return null;
        }
    }

    /**
     * Step picker for the current part. It uses two buffers: ".modify" supplies partCode, and
     * ".selectWorkStep" holds this page's search conditions and the messages that appendBody
     * leaves on failure. Checked steps are posted as form2 to appendBody.
     */
    public IPage selectWorkStep() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择工序"));
        header.addLeftMenu("FrmTechnologicalProcess.modify", Lang.as("修改产品工艺流程"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("增加"), "javascript:submitForm('form2')");

        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });//添加勾选效果

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTechnologicalProcess.class.getSimpleName()
                + ".modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), FrmTechnologicalProcess.class.getSimpleName()
                    + ".selectWorkStep")) {

                String partCode = buff.getString("partCode");

                // The part is downloaded again only to show its code and name in the help lines.
                var svr1 = ManufactureServices.SvrTechnologicalProcess.download
                        .callLocal(this, DataRow.of("part_code_", partCode));
                if (svr1.isFail()) {
                    return jspPage.setMessage(svr1.message());
                }
                DataSet dataSet = svr1.dataOut();
                DataRow dataRow = dataSet.head();

                UIToolbar toolbar = jspPage.getToolBar();
                var section1 = toolbar.getSheetHelp();
                section1.addLine("成品料号：%s", dataRow.getString("Code_"));
                section1.addLine("商品名称：%s", dataRow.getString("descSpec"));

                // 获取查询条件
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow row = new DataRow();
                // Disable_ defaults to false, so the step search is limited to steps that are not
                // disabled.
                row.setValue("Disable_", false);
                search.buffer(buff2).dataRow(row).strict(false);
                
                search.templateId(getClass().getSimpleName() + "_selectWorkStep_search");
                var formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                var svr = PdmServices.SvrWorkStep.search.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                DataSet dataOut = svr.dataOut();

                // The footer's "add" button submits this form by its id, form2. Each checkbox is
                // named checkBoxName and carries the step's StepCode_, and the footer's check-all
                // also targets checkBoxName.
                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setId("form2");
                form1.setAction("FrmTechnologicalProcess.appendBody");
                DataGrid grid = jspPage.createGrid(form1, dataOut);

                final StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
                fdSelect.setAlign("center").setShortName("").createText((record, html) ->
                        html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s'/>",
                                record.getString("StepCode_")));

                ItField itField = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("制程"), "ProName_", 5);
                StringField col2 = new StringField(grid, Lang.as("工序代码"), "StepCode_", 5);
                AbstractField col3 = new StringField(grid, Lang.as("工序"), "StepName_", 5).setAlign("center");
                DoubleField col5 = new DoubleField(grid, Lang.as("标准工时(秒)"), "StdHour_");
                StringField col4 = new StringField(grid, Lang.as("备注"), "Remark_", 12);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, itField);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col5).setTable(true);
                    grid.addLine().addItem(col4);
                }

                String msg = buff2.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff2.setValue("msg", "");
                }

                return jspPage;
            }
        }
    }

    /**
     * Adds the checked steps to the part. It builds a DataSet with part_code_ in the head and one
     * step_code_ row per checked box; checking S01 and S02 gives two rows. On failure it stores
     * the message in the ".selectWorkStep" buffer and returns to the picker. On success it stores
     * "新增成功" in ".modify" and returns to the edit page.
     */
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTechnologicalProcess.class.getSimpleName()
                + ".modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), FrmTechnologicalProcess.class.getSimpleName()
                    + ".selectWorkStep")) {

                String partCode = buff.getString("partCode");
                if(Utils.isEmpty(partCode)){
                    buff.setValue("msg", Lang.as("缓存出错，找不到商品编码"));
                    return new RedirectPage(this, "FrmTechnologicalProcess");
                }

                // getParameterValues returns null when no box was checked. Both null and an empty
                // array send the user back with a prompt.
                String[] items = getRequest().getParameterValues("checkBoxName");
                if (items == null || items.length == 0) {
                    buff2.setValue("msg", Lang.as("请先勾选需要添加的记录"));
                    return new RedirectPage(this, "FrmTechnologicalProcess.selectWorkStep");
                }
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("part_code_", partCode);
                for (String item : items) {
                    dataIn.append();
                    dataIn.setValue("step_code_", item);
                }

                var svr = ManufactureServices.SvrTechnologicalProcess.appendBody
                        .callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff2.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmTechnologicalProcess.selectWorkStep");
                }
                buff.setValue("msg", Lang.as("新增成功"));
                return new RedirectPage(this, "FrmTechnologicalProcess.modify");
            }
        }
    }

    /**
     * Deletes one step row by the "uid" parameter that the grid's delete script sends. The part
     * code is only checked to make sure a part is open. Either the service message or a success
     * text goes to the ".modify" buffer, and modify shows it after the redirect.
     */
    public IPage deleteBody() {
        String uid = getRequest().getParameter("uid");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTechnologicalProcess.class.getSimpleName()
                + ".modify")) {
            String partCode = buff.getString("partCode");
            if(Utils.isEmpty(partCode)){
                buff.setValue("msg", Lang.as("缓存出错，找不到商品编码"));
                return new RedirectPage(this, "FrmTechnologicalProcess");
            }

            var svr = ManufactureServices.SvrTechnologicalProcess.deleteBody
                    .callLocal(this, DataRow.of("UID_", uid));

            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("删除成功"));
            return new RedirectPage(this, "FrmTechnologicalProcess.modify");
        }
    }

    /**
     * Copies a process between parts. The current part comes from the ".modify" buffer as
     * part_code_, and the requested partCode parameter is sent as copy_part_code_. The outcome
     * message is shown by modify after the redirect.
     */
    public IPage copy() {
        String copyPartCode = getRequest().getParameter("partCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, 
                getUserCode(), FrmTechnologicalProcess.class.getSimpleName()+ ".modify")) {
            String currentPartCode = buff.getString("partCode");
            var svr = ManufactureServices.SvrTechnologicalProcess.copy.callLocal(this, 
                    DataRow.of("part_code_", currentPartCode, "copy_part_code_", copyPartCode));
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("复制成功"));
            return new RedirectPage(this, "FrmTechnologicalProcess.modify");
        }
    }

    /**
     * Looks up the process of the part on a dispatch order. The order number is read via getValue
     * with its own buffer and also kept as WKNo_. queryPartByWKNo supplies the part code and name,
     * and the user's default process from getProcCode fills ProcCode_ and its display name. The
     * final search row goes to searchTechnologicalProcess.
     */
    public IPage searchByWKNo() throws ServiceExecuteException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmTechnologicalProcess", Lang.as("产品工艺流程设置"));
        header.setPageTitle(Lang.as("按派工单查询"));
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTechnologicalProcess.class.getSimpleName()
                + ".searchByWKNo")) {
            String wkNo = jspPage.getValue(buff, "wkNo");
            buff.setValue("WKNo_", wkNo);
            var svr = ManufactureServices.SvrTechnologicalProcess.queryPartByWKNo.callLocal(this, 
                    DataRow.of("WKNo_", wkNo));
            if(svr.isFail()){
                return jspPage.setMessage(svr.message());
            }

            // getHeadOutElseThrow throws when there is no head; a service failure was already
            // handled above.
            var dataRow = svr.getHeadOutElseThrow();
            var search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            var proc = getProcCode(this);
            dataIn.setValue("WKNo_", wkNo)
                    .setValue("ProcCode_", proc.code)
                    .setValue("ProcCode__name", proc.name)
                    .setValue("descSpec", dataRow.getString("part_name_"))
                    .setValue("part_code_", dataRow.getString("part_code_"));
            search.buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(getClass().getSimpleName() + "_searchByWKNo_search");
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("派工单号"), "WKNo_")));
            search.addBlock(formStyle.getCodeName(Lang.as("制程"), "ProcCode_", new String[]{"showBOMProcessDialogDialog"}));
            search.addBlock(formStyle.getString(Lang.as("商品名称"), "descSpec").readonly(true));
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");
            var svr2 = ManufactureServices.SvrTechnologicalProcess.searchTechnologicalProcess.callLocal(this, 
                    search.dataRow());
            if(svr2.isFail()){
                return jspPage.setMessage(svr2.message());
            }

            var dataOut = svr2.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var itField = new ItField(grid);
            var col2 = new StringField(grid, Lang.as("制程"), "proc_name_", 6);
            var col3 = new StringField(grid, Lang.as("工序"), "step_name_", 6);
            var col4 = new StringField(grid, Lang.as("注意事项"), "description_", 10);
            var col5 = new BooleanField(grid, Lang.as("重点否"), "key_", 3);
            // A second line per row shows the remark. Its cell spans every master column but the
            // first, which holds a blank. With the five fields created above on the master line,
            // the span is 4.
            var line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("备注"), "remark_");
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            if (getClient().isPhone()){
                grid.addLine().addItem(itField, col5).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4);
            } else {
                // On a PC the remark line is hidden for rows whose remark_ is an empty string, and
                // this is checked per row before output.
                grid.setBeforeOutput(dataSet -> {
                    line1.setVisible(!"".equals(dataSet.dataSet().getString("remark_")));
                });
            }            
        }
        return jspPage;
    }

    /**
     * Import page. It always builds the upload form, then lets ImportExcel read the request. An
     * exportTemplate flag of "true" streams the template and returns null. An importFile flag of
     * "true" needs append rights on make.base.data, then reads each uploaded entry and passes its
     * rows to excelAppend. Errors are written into the form as escaped text.
     */
    public IPage importExcel() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmTechnologicalProcess", Lang.as("产品工艺流程设置"));
        header.setPageTitle(Lang.as("导入资料"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("注：若工艺流程是重点，则请填写1，否则填0"));

        var form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("objType", getRequest().getParameter("objType"));

        var uiText2 = new UIText(form);
        uiText2.setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        jspPage.addScriptCode(html -> {
            html.println("$('.scrallAreaForm').css({'display':'block','height':'auto','flex':'none'});");
        });// 调整导入表单区域的显示样式

        var input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        var btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true")
                .setName(Lang.as("下载模版"))
                .setId("exportTemplate");
        var btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true")
                .setName(Lang.as("导入"))
                .setId("importFile");
        // A click on the import button only puts a "working" note into spanMsg; the upload itself
        // is the form post.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('%s');", Lang.as("系统正在导入您的数据...."));
            html.print("});");
        });
        var box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmTechnologicalProcess.importExcel");
            imp.init(this);

            // The header flag names match the button ids exportTemplate and importFile, each
            // sending "true" as its data.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                var ps = new PassportRecord(this, "make.base.data");
                // stopRun throws a DataValidateException when the condition is true, and the
                // generic catch below shows its message.
                DataValidateException.stopRun(Lang.as("您没有产品工艺流程新增的权限，不允许导入"), !ps.isAppend());
                DataSet dset = imp.dataSet();
                // An eof DataSet here means no file entry was uploaded.
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dset.fetch()) {
                        var data = imp.readFileData(dset.current());
                        excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column are zero-based, so they are shown plus one; row 0, column 2 reads as
            // row 1, column 3.
            var uiText = new UIText(form);
            uiText.setText(String.format("<p>%s</p>", escapeHtml(String.format(Lang.as("第%d行第%d列：%s"),
                    err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
        } catch (Exception e) {
            var uiText = new UIText(form);
            uiText.setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Sends each imported row to SvrTechnologicalProcess.importData. Successes and failures are
     * split into DataSets and message lists. Three result blocks are written to the form, and the
     * DataSets are stored as JSON under "success", "fail" and "ignore" for resultExport. The
     * buffer is cleared at the start of each call, so when several files are imported only the
     * last call's results stay available.
     */
    private void excelAppend(DataSet data, UIForm form) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTechnologicalProcess.class.getSimpleName()
                + ".importExcel");) {
            buff.clear();//每次导入前清空缓存
            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            msgMap.put("ignore", new ArrayList<>());//创建map分开存储提示信息

            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();
            data.first();
            while (data.fetch()) {
                var dataIn = new DataRow();
                // Each row is copied into a fresh DataRow, so the success message can read
                // part_code_, desc_, spec_ and step_name_ from the sent values.
                dataIn.copyValues(data.current());
                var svr = ManufactureServices.SvrTechnologicalProcess.importData
                        .callLocal(this, dataIn);

                if (svr.isFail()) {
                    // A failed row keeps its original record so it can be exported again with the
                    // service message listed next to it.
                    fail.append().copyRecord(data.current());
                    msgMap.get("fail").add(svr.message());
                    continue;
                }
                String msg = String.format(Lang.as("[%s,%s,%s,%s]导入成功！"),
                        dataIn.getString("part_code_"), dataIn.getString("desc_"),
                        dataIn.getString("spec_"), dataIn.getString("step_name_"));
                msgMap.get("success").add(msg);
                success.append().copyRecord(data.current());
            }
            var uiText = new UIText(form);
            // Each link passes a type that matches one of the buffer keys written below, which is
            // how resultExport picks a result set.
            uiText.setText(String.format("<p>%s<a href='FrmTechnologicalProcess.resultExport?type=success'>%s</a></p>"
                    , Lang.as("导入成功:"), Lang.as("点击下载导入成功的工艺流程")));
            // The messages are joined by newlines and escaped in getListString before they go into
            // the textarea.
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>"
                    + getListString(msgMap.get("success")) + "</textarea>");

            var uiText2 = new UIText(form);
            uiText2.setText(String.format("<p>%s<a href='FrmTechnologicalProcess.resultExport?type=fail'>%s</a></p>"
                    , Lang.as("导入失败:"), Lang.as("点击下载导入失败的工艺流程")));
            new UIText(form).setText("<textarea rows='5' style='width: 60%;color: red' readonly='readonly' class='improtArea'>"
                    + getListString(msgMap.get("fail")) + "</textarea>");

            var uiText3 = new UIText(form);
            uiText3.setText(String.format("<p>%s<a href='FrmTechnologicalProcess.resultExport?type=ignore'>%s</a></p>"
                    , Lang.as("重复导入忽略:"), Lang.as("点击下载忽略的工艺流程")));
            new UIText(form).setText("<textarea rows='5' style='width: 60%;color: red' readonly='readonly' class='improtArea'>"
                    + getListString(msgMap.get("ignore")) + "</textarea>");

            // The results are stored as JSON because the buffer holds strings; resultExport turns
            // them back into DataSets.
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

    // 导出导入结果：成功、失败、忽略
    public Object resultExport() throws WriteException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTechnologicalProcess.class.getSimpleName()
                + ".importExcel")) {
            String type = getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmTechnologicalProcess.importExcel");
            imp.init(this);

            DataSet dataOut = new DataSet();
            dataOut.setJson(buff.getString(type));

            imp.setDataSet(dataOut);
            imp.exportTemplate();
            return null;
        }
    }

    /**
     * Joins the entries with a newline between them and escapes each one. For example ["a<b", "c"]
     * gives "a&lt;b", a newline, then "c". An empty list gives "".
     */
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            if (item.length() > 0) {
                item.append("\n").append(escapeHtml(str));
            } else {
                item.append(escapeHtml(str));
            }
        }
        return item.toString();
    }

    /**
     * Escapes text for HTML content and attributes. The ampersand is replaced first, so the
     * entities added afterwards are not escaped again. For example, <a&b> becomes &lt;a&amp;b&gt;.
     * A null becomes the text "null".
     */
    private static String escapeHtml(String text) {
        return String.valueOf(text)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Pairs a process code with its display name.
     */
    public record Proc(String code, String name){}

    /**
     * Finds the user's default process. It reads the BAOPDefaultProcCode user option through
     * ApiUserOption, and when no row comes back the code is "". The name comes from the
     * BomProcessEntity batch and falls back to the code itself, so an unknown code such as "P9"
     * returns ("P9", "P9"). A failed option call throws ServiceExecuteException with the service
     * message.
     */
    public static Proc getProcCode(IHandle handle) throws ServiceExecuteException {
        var procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        var ds = CspServer.target(ApiUserOption.class).getOptionValue(handle, DataRow.of(
                "UserCode_", handle.getUserCode(),
                "Code_", BAOPDefaultProcCode.class.getSimpleName()
        ));
        if (ds.isFail()) {
            throw new ServiceExecuteException(ds.message());
        }
        var code = ds.eof() ? "" : ds.getString("Value_");
        return new Proc(code, procBatch.getOrDefault(BomProcessEntity::getName_, code));
    }

    /**
     * Hands any function code straight to callDefault on the parent form.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
