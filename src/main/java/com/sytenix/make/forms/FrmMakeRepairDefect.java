/*
 * Serves the maintenance pages for repair defect records, each a code and a name, through the
 * injected SvrMakeRepairDefect service. execute lists the records that match a search text, as a
 * block list on phones or as a grid otherwise, and each row links to modify by its code under the
 * parameter causeCode. append posts a new code and name and, once the service accepts them,
 * redirects to modify for that code. modify loads one record, keeps its code read-only, saves the
 * name and redirects back to itself, passing a success message through a per-user memory buffer
 * that the next render shows once and then clears.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;

import com.sytenix.make.services.SvrMakeRepairDefect;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * Registered under module TMake behind the make.base.data permission; prototype scope gives each
 * lookup a new form instance.
 */
@Webform(module = "TMake", name = "不良现象维护", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class FrmMakeRepairDefect extends CustomForm {

    /**
     * Performs search, append, download and modify for defect records; each call returns a DataSet
     * whose isFail and message carry errors back to the page.
     */
    @Autowired
    private SvrMakeRepairDefect defect;

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().addLeftMenu("FrmMakeRepair", "生产维修管理");

        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("增加"), "FrmMakeRepairDefect.append");

        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine("常见不良现象管理");
        // The buffer is keyed by user code and this form's name, so search entries and the msg
        // value are kept per user and per page; try-with-resources closes it once the page is
        // built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeRepairDefect")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("search");
            search.setId("search");
            search.setSearchTitle(Lang.as("查询条件"));
            page.setSearchWaitingId(search.getId());
            new StringField(search, Lang.as("查询条件"), "search_text_").setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // Values must be read into the search row before search.current() is taken below, or
            // the service would get an empty filter.
            search.readAll();

            DataRow headIn = search.current();
            DataSet dataSet = defect.search(this, headIn);
            // A failed search shows only the service message and renders no list.
            if (dataSet.isFail()) {
                return page.setMessage(dataSet.message());
            }

            if (isPhone()) {
                // The opera link lambda reads defect_code_ from dataSet's current record, so it
                // gives the right code only while the chunk is rendering that row.
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataSet).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock3101 block1 = new VuiBlock3101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString(Lang.as("不良现象"), "defect_name_").hideTitle(true));
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmMakeRepairDefect.modify");
                    url.putParam("causeCode", dataSet.getString("defect_code_"));
                    return url.getUrl();
                }));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                new ItField(grid).setName(Lang.as("序"));
                new StringField(grid, Lang.as("不良代码"), "defect_code_", 4);
                new StringField(grid, Lang.as("不良现象"), "defect_name_", 6);
                // A row with defect_code_ D01, for example, links to FrmMakeRepairDefect.modify
                // with causeCode=D01, which modify uses as its lookup key.
                new OperaField(grid).createUrl((record, url) -> {
                    url.setSite("FrmMakeRepairDefect.modify");
                    url.putParam("causeCode", record.getString("defect_code_"));
                });
            }

            // 显示提示信息
            String msg = page.getValue(buff, "msg");
            // Shows a pending message once and clears it, so reloading the page does not repeat
            // it.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage append() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.header();
        header.setPageTitle(Lang.as("增加不良现象"));
        // The buffer key differs from the ones used by execute and modify, so a msg stored for
        // those pages does not show here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeRepairDefect.appendStep01")) {
            UIFormVertical form = page.createForm();
            form.setAction("FrmMakeRepairDefect.append");
            new StringField(form, Lang.as("不良代码"), "defect_code_").setRequired(true);
            new StringField(form, Lang.as("不良现象"), "defect_name_").setRequired(true);
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

            // The save button's submitForm call passes append, which is matched here; on a first
            // visit this value is absent, so only the empty form is drawn.
            String submit = getRequest().getParameter("opera");
            if ("append".equals(submit)) {
                DataRow headIn = form.current();

                // 新增数据
                DataSet dataOut = defect.append(this, headIn);
                // On failure the service message is shown and no redirect happens, so the user
                // stays on the add page.
                if (dataOut.isFail()) {
                    return page.setMessage(dataOut.message());
                }
                String causeCode = headIn.getString("defect_code_");
                // Opens the edit page for the new record; code D01, for example, gives
                // FrmMakeRepairDefect.modify?causeCode=D01.
                return new RedirectPage(this, String.format("FrmMakeRepairDefect.modify?causeCode=%s", causeCode));
            }

            // 显示提示信息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.header();
        header.setPageTitle(Lang.as("修改不良现象"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeRepairDefect.modify")) {
            // The redirect after a save carries no causeCode; the code is then read through
            // page.getValue with this page's buffer.
            String causeCode = page.getValue(buff, "causeCode");
            DataSet dataOut = defect.download(this, DataRow.of("defect_code_", causeCode));
            // If download fails, for example for an unknown code, only the error is shown and no
            // form is built.
            if (dataOut.isFail()) {
                return page.setMessage(dataOut.message());
            }

            UIFormVertical form = page.createForm();
            form.setAction("FrmMakeRepairDefect.modify");
            // Stored values are copied into the form row before the fields are declared and
            // readAll runs, so the form starts from the saved record and submitted values are
            // applied over it.
            form.current().copyValues(dataOut.current());
            // The code is the record's key and is shown read-only; only the name can be edited.
            new StringField(form, Lang.as("不良代码"), "defect_code_").setReadonly(true);
            new StringField(form, Lang.as("不良现象"), "defect_name_").setRequired(true);
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));

            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                DataRow headIn = form.current();

                DataSet dataSet = defect.modify(this, headIn);
                if (dataSet.isFail()) {
                    return page.setMessage(dataSet.message());
                }
                // The message is stored in this page's buffer before redirecting, so the reloaded
                // modify page shows it once through the block below; the redirect also keeps a
                // browser refresh from posting the save again.
                buff.setValue("msg", "保存成功");
                return new RedirectPage(this, "FrmMakeRepairDefect.modify");
            }

            // 显示提示信息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Routes any function id through the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
