/*
 * Lists, adds and edits the part codes attached to products, calling SvrMakePartItem for every
 * read and write. execute filters by one search text and shows the result as card blocks on phones
 * or as a grid elsewhere, and each row links to modify with partCode and itemCode. append and
 * modify draw a form that posts back to the same page, and check the opera request parameter to
 * decide whether to save. Each page keeps a per-user MemoryBuffer under its own key, which carries
 * values across redirects and holds a msg that is shown once on the next render.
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
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;

import com.sytenix.make.services.SvrMakePartItem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;

/**
 * Access needs the make.base.data permission, and prototype scope makes Spring create a new
 * instance each time this bean is requested.
 */
@Webform(module = "TMake", name = "商品部件码维护", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class FrmMakePartItem extends CustomForm {

    /**
     * Every service call here takes this form and a DataRow and returns a DataSet; a failed result
     * replaces the page with its message.
     */
    @Autowired
    private SvrMakePartItem mgr;

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("增加"), "FrmMakePartItem.append");

        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine("商品部件码管理");

        // The buffer is keyed by user code and form name, so search state and pending messages are
        // kept per user; try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakePartItem")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("search");
            search.setId("search");
            search.setSearchTitle(Lang.as("查询条件"));
            page.setSearchWaitingId(search.getId());
            new StringField(search, Lang.as("查询条件"), "search_text_")
                    .setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // After readAll, search.current() holds the search_text_ condition that is passed to
            // the service.
            search.readAll();
            DataRow headIn = search.current();
            DataSet dataSet = mgr.search(this, headIn);
            if (dataSet.isFail()) {
                return page.setMessage(dataSet.message());
            }
            // Phones get three card blocks per row instead of a grid: sequence number, product
            // name and edit link; part name and part code; step name.
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataSet).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock3101 block1 = new VuiBlock3101(chunk);
                block1.slot0(blockStyle.getIt());
                // 设置标题
                block1.slot1(blockStyle
                        .getRowString(Lang.as("商品名称"), "desc_spec_")
                        .hideTitle(true));
                // 修改链接
                block1.slot2(blockStyle.getOpera(() -> {
                    // The link reads dataSet's current row rather than a passed record, and
                    // carries both keys that modify needs to load one part code.
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmMakePartItem.modify");
                    url.putParam("partCode", dataSet.getString("part_code_"));
                    url.putParam("itemCode", dataSet.getString("item_code_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle
                        .getRowString(Lang.as("部件名称"), "item_name_"));
                block2.slot1(blockStyle
                        .getRowString(Lang.as("部件代码"), "item_code_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(blockStyle
                        .getRowString(Lang.as("工序名称"), "step_name_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                new ItField(grid)
                        .setName(Lang.as("序"));
                new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
                new StringField(grid, Lang.as("部件名称"), "item_name_", 6);
                new StringField(grid, Lang.as("部件条码"), "item_code_", 6);
                new StringField(grid, Lang.as("使用工序"), "step_name_", 6);
                // The edit link carries the same two keys as the phone view, taken from the grid's
                // record.
                new OperaField(grid)
                        .createUrl((record, url) -> {
                            url.setSite("FrmMakePartItem.modify");
                            url.putParam("partCode", record.getString("part_code_"));
                            url.putParam("itemCode", record.getString("item_code_"));
                        });
            }

            // A message left in this buffer is shown once and then blanked, so a refresh does not
            // repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * On a post with opera set to append or continue, saves through the service. Save redirects to
     * the edit page, while Save & Continue reopens a blank form with the product code prefilled.
     */
    public IPage append() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.header();
        header.setPageTitle(Lang.as("增加商品部件码"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmMakePartItem.appendStep01")) {
            UIFormVertical form = page.createForm();
            form.setAction("FrmMakePartItem.append");
            // The product code is prefilled from the buffer value written by Save & Continue
            // below, so several parts can be added to one product in a row.
            String partCode = page.getValue(buff, "part_code_");
            new StringField(form, Lang.as("商品编码"), "part_code_")
                    .setValue(partCode)
                    .setRequired(true)
                    .setShowStar(true);
            new StringField(form, Lang.as("部件名称"), "item_name_")
                    .setRequired(true)
                    .setShowStar(true);
            new StringField(form, Lang.as("部件条码"), "item_code_")
                    .setRequired(true)
                    .setShowStar(true);
            new CodeNameField(form, Lang.as("流转工序"), "step_code_")
                    .setNameField("step_name_")
                    .setRequired(true)
                    .setShowStar(true)
                    .setDialog(DialogConfig.showStepDialog());
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','append')", form.getId()));
            footer.addButton(Lang.as("保存&继续"),
                    String.format("javascript:submitForm('%s','continue')", form.getId()));

            // The accepted values match the second argument that each footer button passes to
            // submitForm; any other value, including none, only renders the form.
            String submit = getRequest().getParameter("opera");
            if ("append".equals(submit) || "continue".equals(submit)) {
                DataRow headIn = form.current();
                DataSet dataOut = mgr.append(this, headIn);
                if (dataOut.isFail()) {
                    return page.setMessage(dataOut.message());
                }
                // 按保存则跳转到修改页面
                if ("append".equals(submit)) {
                    // Clearing the buffer drops the remembered product code, so the next add
                    // starts blank.
                    buff.clear();
                    String itemCode = headIn.getString("item_code_");
                    return new RedirectPage(this,
                            String.format("FrmMakePartItem.modify?partCode=%s&itemCode=%s", partCode, itemCode));
                } else {
                    // The redirect has no query string, so the just-saved product code reaches the
                    // next form only through the buffer.
                    buff.setValue("part_code_", headIn.getString("part_code_"));
                    // 按保存继续则跳转到当前页面继续添加
                    return new RedirectPage(this, String.format("FrmMakePartItem.append"));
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
     * Loads one part code by partCode and itemCode, lets the user change its name, product and
     * step, and saves when opera is modify.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.header();
        header.setPageTitle(Lang.as("修改商品部件码"));

        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine("1、变更商品编号可将部件码移转到其他商品");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmMakePartItem.modify")) {
            // Keys are read through page.getValue with this buffer; after a save the redirect has
            // no query string, so reloading the record depends on the product code stored below.
            String partCode = page.getValue(buff, "partCode");
            String itemCode = page.getValue(buff, "itemCode");
            DataSet dataOut = mgr.download(this, DataRow.of("part_code_", partCode, "item_code_", itemCode));
            if (dataOut.isFail()) {
                return page.setMessage(dataOut.message());
            }

            UIFormVertical form = page.createForm();
            form.setAction("FrmMakePartItem.modify");
            // The stored record is copied into the form row before the fields are declared and
            // readAll runs, so the fields start from saved values, including the read-only
            // desc_spec_.
            form.current().copyValues(dataOut.current());

            new StringField(form, Lang.as("部件条码"), "item_code_")
                    .setReadonly(true);
            new StringField(form, Lang.as("部件名称"), "item_name_")
                    .setRequired(true)
                    .setShowStar(true);
            new StringField(form, Lang.as("商品名称"), "desc_spec_")
                    .setReadonly(true);
            // The product code stays editable: changing it moves this part code to another
            // product, as the toolbar note says.
            new StringField(form, Lang.as("商品编码"), "part_code_")
                    .setRequired(true)
                    .setShowStar(true);
            new CodeNameField(form, Lang.as("流转工序"), "step_code_")
                    .setNameField("step_name_")
                    .setRequired(true)
                    .setShowStar(true)
                    .setDialog(DialogConfig.showStepDialog());
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','modify')", form.getId()));

            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                DataRow headIn = form.current();
                DataSet dataSet = mgr.modify(this, headIn);
                if (dataSet.isFail()) {
                    return page.setMessage(dataSet.message());
                } else {
                    // The product code may have just changed, so the new value is remembered for
                    // the reload; redirecting after the post makes a refresh reload the page
                    // instead of resubmitting.
                    buff.setValue("partCode", headIn.getString("part_code_"));
                    buff.setValue("msg", "保存成功");
                    return new RedirectPage(this, "FrmMakePartItem.modify");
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
     * funcId is handed unchanged to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
