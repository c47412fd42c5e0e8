/*
 * Serves the pages for maintaining inspection plans: a search list, a detail page per category, a
 * picker that adds check codes to a category, deletion of one check line, and a list and add form
 * for bad reasons tied to a category. Most pages come from Vui environments, while the hand-built
 * ones call QCManageServices locally and then redirect. Per-user memory buffers named after pages
 * carry state between requests. The detail page stores the current category code, which
 * selectCheck and appendBody later read back. Each page also shows, then clears, a one-shot msg
 * value that another handler set before redirecting.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.VuiAppendEnvironment;
import site.diteng.common.my.forms.ui.VuiModifyEnvironment;
import site.diteng.common.my.forms.ui.VuiSearchEnvironment;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.sign.QCManageServices;

@Webform(module = "FrmQCManage", name = "品检检验方案维护", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
@Permission("qc.base.manage")
@LastModified(name = "张三", date = "2023-09-28")
public class FrmQCCheckPlan extends CustomForm {

    /**
     * Default entry point; the search layout comes from the Vui environment, and the plugin class
     * matched on FrmQCCheckPlan.* attaches its lookup lists to it.
     */
    @Override
    public IPage execute() throws Exception {
        return new VuiSearchEnvironment(this).getPage();
    }

    public IPage append() throws Exception {
        return new VuiAppendEnvironment(this).getPage();
    }

    /**
     * The page is built before validation, and the request is rejected only when both
     * category_code_ and mode are missing. The category code is saved in the per-user detail
     * buffer so that selectCheck can link back to this page and appendBody knows which category to
     * add to.
     */
    public IPage detail() throws Exception {
        IPage page = new VuiModifyEnvironment(this).getPage();
        var categoryCode = getRequest().getParameter("category_code_");
        if (Utils.isEmpty(categoryCode) && Utils.isEmpty(getRequest().getParameter("mode"))) {
            throw new DataValidateException(Lang.as("类别代码不能为空"));
        }
        // Opened with try-with-resources so the buffer is closed once the values are written.
        try (var detailBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQCCheckPlan.detail")) {
            detailBuff.setValue("category_code_", categoryCode);
            // Only a UICustomPage can show the message; a msg left by appendBody or deleteBody is
            // shown once and then cleared, so a reload does not repeat it.
            if (page instanceof UICustomPage jspPage) {
                String msg = detailBuff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    detailBuff.setValue("msg", "");
                }
            }
        }
        return page;
    }

    /**
     * Lists check codes to pick for the current category; the script call trCheck() is added to
     * the page, and appendBody reads the chosen codes from the check_ parameters.
     */
    public IPage selectCheck() {
        IPage page = new VuiSearchEnvironment(this).getPage();

        if (page instanceof UICustomPage jspPage) {
            // 添加外部js
            jspPage.addScriptFile("js/qcManage/FrmQCCheckPlan.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            // 创建表头
            var head = jspPage.getHeader();
            // The back link rebuilds the detail URL from the buffered category code, e.g. category
            // A01 gives FrmQCCheckPlan.detail?category_code_=A01.
            try (var detailBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQCCheckPlan.detail");
                var selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQCCheckPlan.selectCheck")) {
                // 返回详情
                head.addLeftMenu(String.format("FrmQCCheckPlan.detail?category_code_=%s",
                        detailBuff.getString("category_code_")), Lang.as("返回详情"));
                // 显示提示信息
                String msg = jspPage.getValue(selectBuff, "msg");
                // Shows and clears a message left by a failed appendBody.
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    selectBuff.setValue("msg", "");
                }
            }
        }
        return page;
    }

    /**
     * Adds the selected check codes to the category held in the detail buffer rather than one from
     * the request, so detail must have been opened first. Each validation or service failure
     * stores a message in the selectCheck buffer and redirects back there; success stores a
     * message for detail and redirects to it.
     */
    public IPage appendBody() throws DataValidateException {
        var codes = getRequest().getParameterValues("check_");
        try (var detailBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQCCheckPlan.detail");
            var selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQCCheckPlan.selectCheck")) {
            var dataIn = new DataSet();
            String categoryCode = detailBuff.getString("category_code_");
            // 如果品检方案代码为空
            if (Utils.isEmpty(categoryCode)) {
                selectBuff.setValue("msg", Lang.as("类别代码不允许为空"));
                return new RedirectPage(this).setUrl("FrmQCCheckPlan.selectCheck");
            }
            if (Utils.isEmpty(codes)) {
                selectBuff.setValue("msg", Lang.as("请至少选择一个检验代码"));
                return new RedirectPage(this).setUrl("FrmQCCheckPlan.selectCheck");
            }
            // The head carries the category and each body row one check code, e.g. category A01
            // with C1 and C2 gives a head plus two rows for batchAppend.
            dataIn.head().setValue("category_code_", categoryCode);
            // A single blank entry aborts the whole batch before any service call, so codes [C1,
            // "", C2] redirect with an error and append none of them.
            for (var code : codes) {
                if (Utils.isEmpty(code)) {
                    selectBuff.setValue("msg", Lang.as("检验代码不允许为空"));
                    return new RedirectPage(this).setUrl("FrmQCCheckPlan.selectCheck");
                }
                dataIn.append().setValue("check_code_", code);
            }
            var svr = QCManageServices.SvrQCCheckPlan.batchAppend.callLocal(this, dataIn);
            // 新增失败返回选择页
            if (svr.isFail()) {
                selectBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmQCCheckPlan.selectCheck");
            }
            detailBuff.setValue("msg", Lang.as("新增成功"));
            // The category is passed in the URL so that detail's empty-code check passes.
            return new RedirectPage(this, String.format("FrmQCCheckPlan.detail?category_code_=%s", categoryCode));
        }
    }

    public IPage modifyBody() {
        return new VuiModifyEnvironment(this).getPage();
    }

    public IPage modifyQCCategory() {
        return new VuiModifyEnvironment(this).getPage();
    }

    /**
     * Deletes one check line of a category, taking both codes from the request. On failure the
     * message goes to the modifyBody buffer and the user returns to that line's modify page; on
     * success detail gets a one-shot message.
     */
    public IPage deleteBody() {
        var categoryCode = getRequest().getParameter("category_code_");
        var checkCode = getRequest().getParameter("check_code_");
        try (var detailBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQCCheckPlan.detail");
            var modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQCCheckPlan.modifyBody")) {
            var svr = QCManageServices.SvrQCCheckPlan.deleteBody.callLocal(this,
                    DataRow.of("category_code_", categoryCode, "check_code_", checkCode));
            // 删除失败返回修改页
            if (svr.isFail()) {
                modifyBuff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format(
                        "FrmQCCheckPlan.modifyBody?category_code_=%s&check_code_=%s", categoryCode, checkCode));
            }
            detailBuff.setValue("msg", Lang.as("删除成功"));
            return new RedirectPage(this, String.format("FrmQCCheckPlan.detail?category_code_=%s", categoryCode));
        }
    }

    /**
     * Lists the enabled bad reasons of one category in a hand-built grid. The add button passes
     * the code as categoryCode because appendBadReason reads that name, while the return links use
     * category_code_.
     */
    public IPage executeBadReason() throws Exception {
        var jspPage = new UICustomPage(this);
        var categoryCode = jspPage.getRequest().getParameter("category_code_");
        var header = jspPage.getHeader();
        // 判断categoryCode是否为空
        if (Utils.isEmpty(categoryCode)) {
            return jspPage.setMessage(Lang.as("品检方案代码不能为空"));
        }
        header.addLeftMenu("FrmQCCheckPlan.detail?category_code_=" + categoryCode, Lang.as("品检检验方案详情"));
        // 设置header的标题
        header.setPageTitle(Lang.as("不良原因维护"));
        // 创建表尾
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmQCCheckPlan.appendBadReason?categoryCode=" + categoryCode);
        // 服务查找数据
        var svr = QCManageServices.SvrQCBadReason.search.callLocal(this,
                DataRow.of("category_code_", categoryCode, "enable_", true));
        // A failed search shows only the message, without the grid.
        if (svr.isFail()) {
            return jspPage.setMessage(svr.message());
        }
        var dataOut = svr.dataOut();
        var form = new UIForm(jspPage.getContent());
        form.setId("form1");
        var grid = jspPage.createGrid(form, dataOut);
        // 定义其他的字段
        new ItField(grid);
        new StringField(grid, Lang.as("原因代码"), "code_", 3);
        new StringField(grid, Lang.as("不良原因"), "name_", 3);
        // 携带categoryCode_
        new StringField(grid, Lang.as("检测方案"), "category_name_", 4).createUrl((ds, url) -> {
            var code = ds.getString("category_code_");
            if (Utils.isEmpty(code)) {
                return;
            }
            url.setSite("FrmQCCheckPlan.modifyQCCategory");
            url.putParam("code_", code);
            url.setTarget("_blank");
        });
        new BooleanField(grid, Lang.as("启用否"), "enable_", 3);
        new StringField(grid, Lang.as("更新人员"), "update_name_", 4);
        new DateTimeField(grid, Lang.as("更新时间"), "update_time_", 7);
        new StringField(grid, Lang.as("创建人员"), "create_name_", 4);
        new DateTimeField(grid, Lang.as("创建时间"), "create_time_", 7);
        // The operation column links each row to modifyBadReason, passing the row's code_ as the
        // code parameter.
        var opera = new OperaField(grid).setShortName("");
        opera.createUrl((ds, url) -> {
            url.setSite("FrmQCCheckPlan.modifyBadReason");
            url.putParam("code", ds.getString("code_"));
        });
        return jspPage;
    }

    public IPage modifyBadReason() {
        IPage page = new VuiModifyEnvironment(this).getPage();
        return page;
    }

    /**
     * Shows and processes the bad-reason add form in one handler. When the request carries
     * opera=save, the append runs after the form has been filled; otherwise the empty form is
     * returned.
     */
    public IPage appendBadReason() {
        var jspPage = new UICustomPage(this);
        var form = jspPage.createForm();
        var categoryCode = jspPage.getRequest().getParameter("categoryCode");
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmQCCheckPlan.executeBadReason?category_code_=" + categoryCode, Lang.as("不良原因维护"));
        header.setPageTitle(Lang.as("新增"));
        jspPage.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", form.getId()));
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQCCheckPlan.executeBadReason")) {
            form.setCssClass("modify");
            // With no category code, a message is buffered for executeBadReason and the user is
            // redirected there.
            if (Utils.isEmpty(categoryCode)) {
                buff.setValue("msg", Lang.as("品检方案编号不能为空"));
                return new RedirectPage(this).setUrl("FrmQCCheckPlan.executeBadReason").put("category_code_",
                        categoryCode);
            }
            // The category is looked up only to show its name read-only; a failure stops before
            // any form field is built.
            var svr1 = QCManageServices.SvrQCCategoryBase.search.callLocal(this,
                    DataRow.of("code_", categoryCode));
            if (svr1.isFail()) {
                return jspPage.setMessage(svr1.message());
            }
            var svr2 = QCManageServices.SvrQCBadReasonType.search.callLocal(this,
                    DataRow.of("enable_", true));
            if (svr2.isFail()) {
                return jspPage.setMessage(svr2.message());
            }
            var dataOut = svr2.dataOut();
            // The options come from every enabled bad-reason type, with code_ as the value and
            // name_ as the label.
            var field = new OptionField(form, Lang.as("不良类别"), "type_code_");
            while (dataOut.fetch()) {
                field.put(dataOut.getString("code_"), dataOut.getString("name_"));
            }
            // 设置检测方案代码及名称
            form.dataSet().setValue("plannedName", svr1.dataOut().getString("name_"));
            form.dataSet().setValue("category_code_", categoryCode);
            new TextAreaField(form, Lang.as("*不良原因"), "name_");
            new StringField(form, Lang.as("检测方案"), "category_code_").setHidden(true);
            new StringField(form, Lang.as("检测方案"), "plannedName").setReadonly(true);
            // Copies posted values into the form's data set for the fields defined above, so it
            // has to follow their creation and precede the append.
            form.readAll();
            if ("save".equals(getRequest().getParameter("opera"))) {
                var svr = QCManageServices.SvrQCBadReason.append.callLocal(this, form.dataSet().current());
                // On failure the message is shown and the same form is returned, so the user's
                // input stays on screen.
                if (svr.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                return new RedirectPage(this).setUrl("FrmQCCheckPlan.executeBadReason").put("category_code_",
                        categoryCode);
            }
            return jspPage;
        }
    }

    /**
     * Dispatches the requested function id through the base class's default routing.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
