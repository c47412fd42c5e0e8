/*
 * Maintains bad-reason categories through three actions. execute lists every category from the QC
 * search service as phone cards or a grid, with a modify link per code_ and a footer button
 * leading to append. append and modify each build a vertical form and read the request into it.
 * They call their service only when the request has a non-empty opera parameter and a non-empty
 * name_; otherwise they just redisplay the form. append returns to the list on success, while
 * modify stays on its edit page.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.QCManageServices;

@Component
@Scope("prototype")
@Permission("qc.base.manage")
@Webform(module = "FrmQCManage", name = "不良原因类别维护", group = MenuGroupEnum.日常操作)
public class FrmQCBadReasonType extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("新增"), "FrmQCBadReasonType.append");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName())) {
            // No filter row is passed here, unlike in modify, which sends a code_ to load a single
            // category.
            ServiceSign svr = QCManageServices.SvrQCBadReasonType.search.callLocal(this);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getRowString(Lang.as("分类代码"), "code_"));
                block.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmQCBadReasonType.modify");
                    // The link carries the category code as code_, the parameter modify reads to
                    // load the record.
                    url.putParam("code_", dataOut.getString("code_"));
                    return url.getUrl();
                }).text(Lang.as("内容")));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("分类名称"), "name_"));
                // The shown text is derived from enable_: true gives 使用中 and false gives 已停用. The
                // supplier reads dataOut's current record.
                block2.slot1(commonStyle.getCustomRowString(Lang.as("使用状态"), "msg", () -> {
                    String title = Lang.as("使用中");
                    if (!dataOut.getBoolean("enable_")) {
                        title = Lang.as("已停用");
                    }
                    return title;
                }));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot1(chunkStyle.getRowString(Lang.as("备注"), "remark_"));
            } else {
                var form = new UIForm(jspPage.getContent());
                var grid = jspPage.createGrid(form, dataOut);
                new ItField(grid).setWidth(1);
                new StringField(grid, Lang.as("分类代码"), "code_", 3);
                new StringField(grid, Lang.as("分类名称"), "name_", 3);
                StringField enableField = new StringField(grid, Lang.as("使用状态"), "enable_", 3);
                // The desktop grid replaces the raw boolean in enable_ with the same two labels
                // used on phones.
                enableField.createText((record, html) -> {
                    if (record.getBoolean("enable_")) {
                        html.print(Lang.as("使用中"));
                    } else {
                        html.print(Lang.as("已停用"));
                    }
                });
                new StringField(grid, Lang.as("备注"), "remark_", 6);
                new OperaField(grid).createUrl((record, url) -> {
                    url.setSite("FrmQCBadReasonType.modify");
                    url.putParam("code_", record.getString("code_"));
                });
            }
        }
        return jspPage;
    }

    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmQCBadReasonType", Lang.as("不良原因类别维护"));
        header.setPageTitle(Lang.as("新增不良类别"));

        UIFormVertical form = jspPage.createForm();

        UIFooter footer = jspPage.getFooter();
        // The handler below acts only when the request's opera parameter is non-empty, so the save
        // action must supply it.
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

        form.setAction("FrmQCBadReasonType.append");
        new StringField(form, Lang.as("分类名称"), "name_");
        new StringField(form, Lang.as("备注"), "remark_");
        // readAll fills the form's row from the request. On the first visit the fields are empty
        // and nothing is saved, because opera is absent.
        form.readAll();

        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            // An empty name is rejected before the service is called, so a blank category is never
            // sent.
            if (Utils.isEmpty(form.dataSet().getString("name_"))) {
                return jspPage.setMessage(Lang.as("类别名称不能为空"));
            }
            // Only the current row (name_ and remark_) is sent; no code is entered on this form.
            ServiceSign svr = QCManageServices.SvrQCBadReasonType.append.callLocal(this, form.dataSet().current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            // After a successful save the browser is sent back to the list, so the new category
            // appears there.
            return new RedirectPage(this).setUrl("FrmQCBadReasonType");
        }
        return jspPage;
    }

    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // code_ comes from the link built in execute and is used both to load the record and as
        // the key sent back on save.
        String code = jspPage.getRequest().getParameter("code_");
        header.addLeftMenu("FrmQCBadReasonType", Lang.as("不良原因类别维护"));
        header.setPageTitle(Lang.as("修改不良类别"));

        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));
        form.setAction("FrmQCBadReasonType.modify");

        ServiceSign svr = QCManageServices.SvrQCBadReasonType.search.callLocal(this, DataRow.of("code_", code));
        if (svr.isFail()) {
            return jspPage.setMessage(svr.message());
        }
        var dataOut = svr.dataOut();
        // The loaded record is put into the form first, so readAll afterwards overlays only the
        // values present in the request.
        form.dataSet().appendDataSet(dataOut);

        var codeField = new StringField(form, Lang.as("分类代码"), "code_").setValue(code);
        // The code is kept as a hidden field so it travels back with the save submit without being
        // editable.
        codeField.setHidden(true);
        new StringField(form, Lang.as("分类名称"), "name_");
        new BooleanField(form, "", "enable_").setName(Lang.as("使用状态"));
        new StringField(form, Lang.as("备注"), "remark_");
        // Setting code_ directly on the row keeps the key present even if the request does not
        // carry it.
        form.dataSet().setValue("code_", code);
        form.readAll();

        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            if (Utils.isEmpty(form.dataSet().getString("name_"))) {
                return jspPage.setMessage(Lang.as("类别名称不能为空"));
            }
            // On success the method falls through and returns the edit page again rather than
            // redirecting to the list.
            ServiceSign submitSvr = QCManageServices.SvrQCBadReasonType.modify.callLocal(this, form.dataSet().current());
            if (submitSvr.isFail()) {
                return jspPage.setMessage(submitSvr.message());
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
