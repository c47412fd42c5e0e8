/*
 * Web form for registering inspection equipment. execute lists equipment filtered by department
 * and search text, append creates a record, modify edits one and delete removes one, and each
 * passes its data to SvrQCEquipment as a DataSet. The list is drawn as stacked blocks on phones
 * and as a grid on PCs, and every row links to modify by its code_. Per-user MemoryBuffer entries
 * carry state between requests: the one keyed FrmQCEquipment.modify holds the current code and the
 * msg left by append, modify or a failed delete, while the one keyed FrmQCEquipment holds the msg
 * left by a successful delete. Each msg is blanked once it has been shown.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetException;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.sytenix.qc.service.SvrQCEquipment;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * Spring prototype scope gives a new instance on each lookup. Access needs the qc.base.manage
 * permission, the same one FrmQCManage uses.
 */
@Webform(module = "FrmQCManage", name = "检验设备登记", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
@Permission("qc.base.manage")
public class FrmQCEquipment extends CustomForm {
    /**
     * Serves search, download, append, modify and delete. Every call except append is unwrapped
     * with elseThrow.
     */
    @Autowired
    private SvrQCEquipment svrQCEquipment;

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/sys/FrmSystemMenu.js");
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine(Lang.as("检验设备登记"));
        page.getFooter().addButton(Lang.as("增加"), "FrmQCEquipment.append");

        // The buffer is handed to the search form and read again for msg at the end, so both steps
        // must stay inside this try.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmQCEquipment")) {
            VuiForm search = new VuiForm(page.getContent());
            search.action("FrmQCEquipment") //
                    .buffer(buff) //
                    .dataRow(new DataRow()) //
                    .strict(false);
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The PC template id replaces the one set just before it, so which layout is used
            // depends only on isPhone().
            search.templateId(this.getClass().getSimpleName() + "execute_search");
            if (!isPhone())
                search.templateId(this.getClass().getSimpleName() + "execute_search_pc");
            search.addBlock(formStyle.getCodeName(Lang.as("使用部门"), "dept_code_", DialogConfig.showDepartmentDialog()));
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            // All blocks and the config are added before readAll, so every field exists when
            // request values are read into the form's DataRow.
            search.readAll(this.getRequest(), "submit");

            DataRow headIn = search.dataRow();
            // The whole search row goes to the service as a one-row DataSet. elseThrow turns a
            // failed search into an exception instead of an empty list.
            DataSet dataSet = svrQCEquipment.search(this, headIn.toDataSet()).elseThrow();
            // 判断手机或PC展示数据
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataSet).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getIt());
                // 设备编号
                block2.slot1(blockStyle.getRowString(Lang.as("设备编号"), "code_").url(() -> {
                    // The lambda runs when the link is drawn and reads code_ from the dataSet's
                    // current record. For example, code E001 gives FrmQCEquipment.modify with
                    // code=E001.
                    UrlRecord url = new UrlRecord().setSite("FrmQCEquipment.modify") //
                            .putParam("code", dataSet.getString("code_"));
                    return url.getUrl();
                }).hideTitle(true));
                // 设备名称
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("设备名称"), "name_"));
                // 部门
                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getString(Lang.as("使用部门"), "dept_name_"));
                block21.slot1(blockStyle.getString(Lang.as("使用人员"), "user_name_"));
                // 适用工序
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getString(Lang.as("适用工序"), "step_name_"));
                block3.slot1(blockStyle.getString(Lang.as("扫描设备码"), "scan_code_"));
                // 设备类型
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getBoolean(Lang.as("自动化操作"), "automatic_"));
                block4.slot1(blockStyle.getString(Lang.as("设备类型代码"), "type_"));
                // com口
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(blockStyle.getString(Lang.as("COM口"), "com_"));
                block5.slot1(blockStyle.getNumber(Lang.as("波特率"), "baud_rate_"));

                // 备注
                VuiBlock1101 block99 = new VuiBlock1101(chunk);
                block99.slot0(blockStyle.getRowString(Lang.as("备注"), "remark_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                new ItField(grid);
                new StringField(grid, Lang.as("使用部门"), "dept_name_", 6);
                new StringField(grid, Lang.as("设备编号"), "code_", 4);
                new StringField(grid, Lang.as("设备名称"), "name_", 6);
                new StringField(grid, Lang.as("设备类型"), "type_", 6);
                new StringField(grid, Lang.as("使用人员"), "user_name_", 4);
                new StringField(grid, Lang.as("适用工序"), "step_name_", 4);
                new StringField(grid, Lang.as("扫描设备码"), "scan_code_", 6);
                new StringField(grid, Lang.as("COM口"), "com_", 4);
                new DoubleField(grid, Lang.as("波特率"), "baud_rate_");
                new BooleanField(grid, Lang.as("自动化操作"), "automatic_", 5);
                new StringField(grid, Lang.as("备注"), "remark_", 10);
                // Gives the PC grid the same per-row link to modify as the phone layout.
                new OperaField(grid).createUrl((record, url) -> {
                    url.setSite("FrmQCEquipment.modify");
                    url.putParam("code", record.getString("code_"));
                });
            }

            // A pending message, such as the one delete leaves after success, is shown once and
            // then blanked so a reload does not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    // 增加检验设备
    public IPage append() throws DataSetException, DataQueryException {
        // With no opera parameter it only shows the empty form. Otherwise it saves through the
        // service and redirects to modify for the new record's code.
        UICustomPage jspPage = new UICustomPage(this);

        // 基础样式
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加设备"));

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine(Lang.as("增加检验设备信息，设备编号可不输入，系统会自动生成"));

        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmQCEquipment.append");
        UIFooter footer = jspPage.getFooter();
        // The button submits the form with 'append' as its operation, the value the opera check
        // below looks for.
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

        // Uses the FrmQCEquipment.modify buffer rather than the list's, because the success msg is
        // meant for the modify page this method redirects to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmQCEquipment.modify")) {
            new StringField(form, Lang.as("设备名称"), "name_").setRequired(true).setShowStar(true);
            new StringField(form, Lang.as("设备类型"), "type_").setRequired(true).setShowStar(true);
            new StringField(form, Lang.as("设备编号"), "code_");
            new CodeNameField(form, Lang.as("使用人员"), "user_code_").setNameField("user_name_")
                    .setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true).setRequired(true).setShowStar(true);
            new CodeNameField(form, Lang.as("使用部门"), "dept_code_").setNameField("dept_name_")
                    .setDialog(DialogConfig.showDepartmentDialog());
            new CodeNameField(form, Lang.as("适用工序"), "step_code_").setNameField("step_name_")
                    .setDialog(DialogConfig.showStepDialog(), "true");
            new StringField(form, Lang.as("COM口"), "com_");
            new DoubleField(form, Lang.as("波特率"), "baud_rate_");
            new BooleanField(form, Lang.as("自动化操作"), "automatic_");
            new StringField(form, Lang.as("备注"), "remark_");
            // Fills form.current() from the request. On the first display this leaves the row
            // empty.
            form.readAll();
            {
                String submit = this.getRequest().getParameter("opera");
                // No opera means the first display: return the blank form without saving.
                if (submit == null || "".equals(submit)) {
                    return jspPage;
                } else {
                    DataSet dataSet;
                    try {
                        dataSet = svrQCEquipment.append(this, form.current().toDataSet());
                    } catch (DataQueryException e) {
                        // A DataQueryException becomes a failed DataSet, so both kinds of failure
                        // reach the same message display and the form is returned with the user's
                        // input.
                        dataSet = new DataSet().setMessage(e.getMessage()).setError();
                    }
                    if (dataSet.isFail()) {
                        jspPage.setMessage(dataSet.message());
                        return jspPage;
                    }
                    // The code comes from the service result, not the form, because the entered
                    // code may be blank. For example, blank input with a generated code X
                    // redirects to modify?code=X.
                    String code = dataSet.head().getString("code_");

                    buff.setValue("msg", Lang.as("添加成功"));
                    return new RedirectPage(this, String.format("FrmQCEquipment.modify?code=%s", code));
                }
            }
        }
    }

    // 修改检验设备信息
    public IPage modify() throws DataSetException, DataQueryException {
        // Loads one record by code into an editable form. On submit it saves and redirects back to
        // itself, so the saved msg appears on the next display.
        UICustomPage jspPage = new UICustomPage(this);

        // 基础样式
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改设备"));

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine(Lang.as("修改检验设备信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmQCEquipment.modify")) {
            // The code is read through getValue with the FrmQCEquipment.modify buffer. The
            // redirects back to this page carry no code and depend on that lookup.
            String code = jspPage.getValue(buff, "code");
            if (Utils.isEmpty(code)) {
                return jspPage.setMessage("设备编码不允许为空");
            }
            // elseThrow raises on a failed download instead of showing an empty form.
            DataSet dataSet = svrQCEquipment.download(this, code).elseThrow();

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmQCEquipment.modify");
            // Stored values are copied into the form row before the fields are added and before
            // readAll, so the fields open showing the record.
            form.current().copyValues(dataSet.current());
            {
                new StringField(form, Lang.as("设备名称"), "name_").setRequired(true).setShowStar(true);
                new StringField(form, Lang.as("设备类型"), "type_").setShowStar(true);
                new CodeNameField(form, Lang.as("使用人员"), "user_code_").setNameField("user_name_")
                        .setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true).setRequired(true).setShowStar(true);
                new CodeNameField(form, Lang.as("使用部门"), "dept_code_").setNameField("dept_name_")
                        .setDialog(DialogConfig.showDepartmentDialog());
                new CodeNameField(form, Lang.as("适用工序"), "step_code_").setNameField("step_name_")
                        .setDialog(DialogConfig.showStepDialog(), "true");
                new StringField(form, Lang.as("COM口"), "com_");
                new DoubleField(form, Lang.as("波特率"), "baud_rate_");
                new StringField(form, Lang.as("扫描设备码"), "scan_code_");
                new BooleanField(form, Lang.as("自动化操作"), "automatic_");
                new StringField(form, Lang.as("备注"), "remark_");

                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
                // Delete is a plain link that carries the code as a query parameter, which delete
                // reads directly from the request.
                footer.addButton(Lang.as("删除"), String.format("FrmQCEquipment.delete?code=%s", code));
            }

            form.readAll();
            {
                String submit = this.getRequest().getParameter("opera");
                // A non-empty opera means the save button submitted the form. Without it the page
                // only displays.
                if (submit != null && !"".equals(submit)) {
                    DataSet modify = svrQCEquipment.modify(this, form.current().toDataSet()).elseThrow();
                    if (modify.isFail()) {
                        return jspPage.setMessage(modify.message());
                    }
                    buff.setValue("msg", "修改成功");
                    // The redirect has no code and depends on the buffer for it. The msg set just
                    // before is shown once on that display.
                    return new RedirectPage(this, "FrmQCEquipment.modify");
                } else {
                    // On a plain display, a msg left by append, modify or a failed delete is shown
                    // once and then cleared.
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
            }
        }
        return jspPage;
    }

    /**
     * Deletes the equipment named by the code request parameter. A failure returns to modify with
     * its message, and success returns to the list.
     */
    public IPage delete() throws DataSetException, DataQueryException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmQCEquipment.modify")) {
            // 操作主键对象
            String code = this.getRequest().getParameter("code");
            if (Utils.isEmpty(code)) {
                // An empty code leaves its message in the modify buffer and redirects there
                // instead of calling the service.
                buff.setValue("msg", "code 不允许为空");
                return new RedirectPage(this, "FrmQCEquipment.modify");
            }

            // The key is sent as a one-row DataSet whose code_ holds the request's code.
            DataSet dataSet = svrQCEquipment.delete(this, DataRow.of("code_", code).toDataSet()).elseThrow();
            if (dataSet.isFail()) {
                buff.setValue("msg", dataSet.message());
                return new RedirectPage(this, "FrmQCEquipment.modify");
            } else {
                // On success the msg goes into the list's FrmQCEquipment buffer instead, because
                // the list is where the user lands. This inner buffer closes before the outer one.
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmQCEquipment")) {
                    buff1.setValue("msg", "删除成功");
                    return new RedirectPage(this, "FrmQCEquipment");
                }
            }
        }
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
