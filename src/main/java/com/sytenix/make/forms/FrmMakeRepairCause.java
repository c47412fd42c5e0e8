/*
 * Lists, adds and edits repair defect causes, each keyed by cause_code_ and named by cause_name_,
 * through SvrMakeRepairCause. execute searches by one text condition and shows phone cards or a
 * desktop grid, and each row links to modify with causeCode. append saves a new cause and
 * redirects to its edit page; modify loads one cause by code, allows only renaming, and redirects
 * back to itself with a success message. Each page uses its own per-user MemoryBuffer key, which
 * also holds a msg that is shown once.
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

import com.sytenix.make.services.SvrMakeRepairCause;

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
 * Uses the same make.base.data permission as FrmMakePartItem.
 */
@Webform(module = "TMake", name = "不良原因维护", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class FrmMakeRepairCause extends CustomForm {

    @Autowired
    private SvrMakeRepairCause cause;

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        // Adds a left-menu entry pointing back to the FrmMakeRepair page.
        page.getHeader().addLeftMenu("FrmMakeRepair", "生产维修管理");
        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("增加"), "FrmMakeRepairCause.append");

        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine("常见不良原因管理");

        // The buffer is keyed by user code and form name, so search state and messages stay per
        // user, and it is closed before the page returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeRepairCause")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("search");
            search.setId("search");
            search.setSearchTitle(Lang.as("查询条件"));
            page.setSearchWaitingId(search.getId());
            new StringField(search, Lang.as("查询条件"), "search_text_")
                    .setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            DataRow headIn = search.current();
            // A failed search replaces the whole page with the service message.
            DataSet dataSet = cause.search(this, headIn);
            if (dataSet.isFail()) {
                return page.setMessage(dataSet.message());
            }
            // On phones each cause becomes one card: sequence number, cause name as title, and
            // edit link.
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataSet).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock3101 block1 = new VuiBlock3101(chunk);
                block1.slot0(blockStyle.getIt());
                // 设置标题
                block1.slot1(blockStyle
                        .getRowString(Lang.as("不良原因"), "cause_name_")
                        .hideTitle(true));
                // 修改链接
                block1.slot2(blockStyle.getOpera(() -> {
                    // Built from dataSet's current row; causeCode is the only key that modify
                    // needs.
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmMakeRepairCause.modify");
                    url.putParam("causeCode", dataSet.getString("cause_code_"));
                    return url.getUrl();
                }));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                new ItField(grid)
                        .setName(Lang.as("序"));
                new StringField(grid, Lang.as("原因代码"), "cause_code_", 4);
                new StringField(grid, Lang.as("不良原因"), "cause_name_", 6);
                // The grid's edit link carries the same single key as the phone card.
                new OperaField(grid)
                        .createUrl((record, url) -> {
                            url.setSite("FrmMakeRepairCause.modify");
                            url.putParam("causeCode", record.getString("cause_code_"));
                        });
            }

            // A buffered message is shown once, then cleared so a refresh does not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Draws the add form and, on a post with opera=append, saves and redirects to the edit page of
     * the new cause. These fields are required but show no star, unlike the part-code form.
     */
    public IPage append() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.header();
        header.setPageTitle(Lang.as("增加不良原因"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmMakeRepairCause.appendStep01")) {
            UIFormVertical form = page.createForm();
            form.setAction("FrmMakeRepairCause.append");
            new StringField(form, Lang.as("原因代码"), "cause_code_").setRequired(true);
            new StringField(form, Lang.as("不良原因"), "cause_name_").setRequired(true);
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','append')", form.getId()));

            // Only the Save button's submitForm argument triggers a save; a plain load just
            // renders the empty form.
            String submit = getRequest().getParameter("opera");
            if ("append".equals(submit)) {
                DataRow headIn = form.current();
                DataSet dataOut = cause.append(this, headIn);
                if (dataOut.isFail()) {
                    return page.setMessage(dataOut.message());
                }
                // The code from the submitted row, not from the service result, identifies the
                // record on the edit page.
                String causeCode = headIn.getString("cause_code_");
                return new RedirectPage(this,
                        String.format("FrmMakeRepairCause.modify?causeCode=%s", causeCode));
            }

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Loads one cause, lets its name be changed, and on save redirects to itself with a success
     * message.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.header();
        header.setPageTitle(Lang.as("修改不良原因"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmMakeRepairCause.modify")) {
            // causeCode is read through page.getValue with this buffer; the redirect after saving
            // has no query string, so the reload depends on getting the code back this way.
            String causeCode = page.getValue(buff, "causeCode");
            DataSet dataOut = cause.download(this, DataRow.of("cause_code_", causeCode));
            if (dataOut.isFail()) {
                return page.setMessage(dataOut.message());
            }

            UIFormVertical form = page.createForm();
            form.setAction("FrmMakeRepairCause.modify");
            // Saved values are copied into the form row before readAll, so the fields start from
            // the stored record.
            form.current().copyValues(dataOut.current());

            // The code is read-only because it is the key used to load and save the record, so
            // only the name can change.
            new StringField(form, Lang.as("原因代码"), "cause_code_")
                    .setReadonly(true);
            new StringField(form, Lang.as("不良原因"), "cause_name_")
                    .setRequired(true);
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','modify')", form.getId()));

            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                DataRow headIn = form.current();
                DataSet dataSet = cause.modify(this, headIn);
                if (dataSet.isFail()) {
                    return page.setMessage(dataSet.message());
                } else {
                    // The success message goes into this page's buffer and is shown once after the
                    // redirect, which keeps a refresh from posting again.
                    buff.setValue("msg", "保存成功");
                    return new RedirectPage(this, "FrmMakeRepairCause.modify");
                }
            }

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * funcId is passed unchanged to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
