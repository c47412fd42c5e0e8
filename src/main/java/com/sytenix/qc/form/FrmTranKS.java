/*
 * Serves the customer complaint registration document: listing, creating, editing, status changes,
 * sign-off, body questions, cause-and-improvement notes and attachments, all through
 * CrmServices.SvrTranKS and a few shared services. Creating a document takes three requests:
 * appendStep1 sends the user to a customer picker, appendStep2 caches the chosen customer and
 * sends them to a product picker, and appendHead creates the head and redirects to modify. State
 * between requests lives only in per-user MemoryBuffers named FrmTranKS, FrmTranKS.appendHead,
 * FrmTranKS.modify and FrmTranKS.showCauseImprove, which hold the current tbNo and it and a
 * one-shot msg. Each page method reads msg, shows it and clears it. saveData and deleteBody print
 * a ResultMessage to the response and return null instead of a page.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.doc.utils.TBFileShowUtils;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.entity.WorkflowHeadEntity;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered in module FrmQCManage behind permission qc.base.manage. Prototype scope gives each
 * lookup a fresh instance, and the class declares no fields, so nothing is carried on the object
 * between requests; every cross-request value goes through the user-scoped buffers.
 */
@Webform(module = "FrmQCManage", group = MenuGroupEnum.日常操作, name = "客诉登记表")
@Permission("qc.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-01-23")
public class FrmTranKS extends CustomForm {

    /**
     * Builds the list page: a search form (document number, date range, status), a call to
     * SvrTranKS.search with the form's row, then a grid on desktop or stacked blocks on phone. It
     * ends by showing any pending msg left in the FrmTranKS buffer, for example by a failed
     * appendHead.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("客诉登记表"));

        UIFooter footer = jspPage.getFooter();
        // The footer button starts the creation flow at appendStep1 rather than opening an empty
        // editor, because a document cannot be created without a customer and a product.
        footer.addButton(Lang.as("新增单据"), "FrmTranKS.appendStep1");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranKS")) {

            // The form is bound to the FrmTranKS buffer and to a fresh DataRow. strict(false) lets
            // the row accept fields that no block declares.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            // 取得排版样式
            SsrFormStyleDefault style = search.defaultStyle();
            // 有浏览记录后记录规定好唯一的 Id
            search.templateId(this.getClass().getSimpleName() + "_" + "execute_search");

            // 自定义查询按钮域
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style
                    .getString(Lang.as("单据编号"), "tb_no_")));

            // 日期范围
            search.addBlock(style
                    .getDateRange(Lang.as("日期范围"), "start_date_", "end_date_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // Both ends default to today before loadConfig and readAll run below, so a submitted
            // or remembered range replaces these defaults; a first visit therefore lists only
            // today's documents.
            search.dataRow().setValue("start_date_", new FastDate());
            search.dataRow().setValue("end_date_", new FastDate());

            // 状态
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            // Keys are sent unchanged as status_ to the search service. The empty key applies no
            // status filter, and -2 is a separate choice from the single statuses 0, 1 and -1.
            statusMap.put("", Lang.as("所有单据"));
            statusMap.put("-2", Lang.as("有效单据"));
            statusMap.put("0", Lang.as("草稿状态"));
            statusMap.put("1", Lang.as("生效状态"));
            statusMap.put("-1", Lang.as("作废状态"));
            // 判断是否有开启流程
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.KS.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // The sign status 2 is offered only when workflow is enabled for TB type KS; otherwise
            // users cannot filter on a status that documents of this type never reach.
            if (workFlowEnabled)
                statusMap.put("2", Lang.as("签核状态"));
            search.addBlock(style
                    .getString(Lang.as("单据状态"), "status_")
                    .toMap(statusMap));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search runs after readAll, so it sees the submitted criteria. On failure the
            // page carries only the message and no grid is built.
            ServiceSign svr = CrmServices.SvrTranKS.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            UIForm form = new UIForm(jspPage.getContent());
            DataSet dataOut = svr.dataOut();
            // Desktop gets a DataGrid with extra sub-lines; phone gets a VuiChunk of fixed blocks
            // over the same dataOut.
            if (!this.getClient().isPhone()) {
                DataGrid grid = jspPage.createGrid(form, svr.dataOut());
                ItField col0 = new ItField(grid);
                // 单据编号
                TBNoField col1 = new TBNoField(grid, Lang.as("单据编号"), "tb_no_", "status_");
                // Each document number links to modify with its own tb_no_ as tbNo, which is how
                // modify knows which document to load.
                col1.createUrl((ds, url) -> {
                    url.setSite("FrmTranKS.modify").putParam("tbNo", ds.getString("tb_no_"));
                });

                new DateField(grid, Lang.as("单据日期"), "tb_date_");

                new DescSpecField(grid, Lang.as("商品名称"), "descSpec");

                // 客户简称
                CusField col3 = new CusField(grid, Lang.as("客户简称"), "cus_code_", "cus_name_");

                // 销售批号
                new StringField(grid, Lang.as("销售批号"), "lot_no_");

                // 处理期限
                new DateField(grid, Lang.as("处理期限"), "expire_time_");

                // 处理状态
                new RadioField(grid, Lang.as("处理状态"), "handle_status_", 5)
                        .add(CustomerComplaintHEntity.HandleStatusEnum.values())
                        .setAlign("center");

                // 原因
                new StringField(grid, Lang.as("不良原因"), "cause_");

                // 处理方案
                RadioField col7 = new RadioField(grid, Lang.as("处理方案"), "plan_", 5)
                        .add("", "")
                        .add(CustomerComplaintHEntity.CustomerComplaintPlanEnum.values());
                col7.setAlign("center");

                // 内容
                OperaField col8 = new OperaField(grid)
                        .setValue(Lang.as("内容"));
                col8.createUrl((ds, url) -> url.setSite("FrmTranKS.modify")
                        .putParam("tbNo", ds.getString("tb_no_")));

                // 第一行
                AbstractGridLine line1 = grid.getLine(1);
                // The blank field fills the first cell so the remark lines up under the data
                // columns; line2 follows the same layout for check_record_.
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "remark_");

                // 第二行
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, Lang.as("签核进度"), "check_record_");

                // Runs per row before output. line1 and line2 are shared objects, so visibility is
                // reset on every row: a row with an empty remark_ hides line1 even if the previous
                // row showed it.
                grid.setBeforeOutput((line) -> {
                    line1.setVisible(!"".equals(line.dataSet().getString("remark_")));
                    line2.setVisible(!"".equals(line.dataSet().getString("check_record_")));
                });
                // Cell 1 spans every master column but one. With the 11 fields created above on
                // the master line, the remark cell spans 10 columns next to the blank cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            } else {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                // 单据编号、状态
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getIt());
                // The URL supplier reads tb_no_ from dataOut's current record at render time, so
                // the link follows the record being drawn, not a value captured here.
                block11.slot1(chunkCommonStyle.getTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranKS.modify").putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));

                // 商品编号、名称
                VuiBlock1101 block12 = new VuiBlock1101(chunk);
                block12.slot0(chunkCommonStyle.getDescSpecField(dataOut, Lang.as("商品名称："), "descSpec", "descSpec"));

                // 客户编号，名称
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // Renders the customer name as a link to CusInfo for that cus_code_, opened in a
                // new window.
                block2.slot0(chunkCommonStyle.getCustomRowString(Lang.as("客户简称"), "cus_code_", () -> {
                    UIUrl url = new UIUrl(null);
                    url.setText(dataOut.getString("cus_name_"));
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("cus_code_"));
                    url.setTarget("_blank");
                    return url.toString();
                }));

                // 单据日期、处理期限
                VuiBlock2201 block41 = new VuiBlock2201(chunk);
                block41.slot0(chunkStyle.getString(Lang.as("单据日期"), "tb_date_"));
                block41.slot1(chunkStyle.getString(Lang.as("处理期限"), "expire_time_"));

                // 处理状态、处理方案
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber(Lang.as("处理状态"), "handle_status_")
                        .toList(CustomerComplaintHEntity.HandleStatusEnum.values()));
                block3.slot1(chunkStyle.getRowNumber(Lang.as("处理方案"), "plan_")
                        .toList(CustomerComplaintHEntity.CustomerComplaintPlanEnum.values()));
            }


            // One-shot message: shown once, then cleared so a refresh does not show it again.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 客户
    public IPage appendStep1() {
        // Writes the customer picker's settings into its own SelectCusInfo buffer: selectTarget
        // points to appendStep2, proirPage to the list, and salesMode is 0. The buffer is closed
        // before the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0"); // 非销售模式
            buff.setValue("selectTarget", "FrmTranKS.appendStep2");
            buff.setValue("proirPage", "FrmTranKS");
            buff.setValue("selectTitle", Lang.as("选择客户"));
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * Middle step of creation. It prepares the product picker to return to appendHead (or back to
     * appendStep1), then caches the code request parameter as cusCode in the FrmTranKS.appendHead
     * buffer, because the product picker request will not carry it.
     */
    public IPage appendStep2() {
        // 选择商品后通知回调
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("SelectProduct_byPage"))) {
            buff.setValue("selectTarget", "FrmTranKS.appendHead");
            buff.setValue("proirPage", "FrmTranKS.appendStep1");
            buff.setValue("selectTitle", Lang.as("选择商品"));
        }

        // 缓存上一页面的客户
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("FrmTranKS.appendHead"))) {
            buff.setValue("cusCode", getRequest().getParameter("code"));
        }

        return new RedirectPage(this, "SelectProduct_byPage");
    }

    /**
     * Final creation step: joins the partCode request parameter with the cusCode cached by
     * appendStep2 and calls SvrTranKS.appendHead. On failure the message goes to the FrmTranKS
     * buffer and the user returns to the list, where execute shows it. On success the message goes
     * to the FrmTranKS.modify buffer and the redirect opens the new tbNo.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("FrmTranKS.appendHead"));
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     String.format("FrmTranKS"));
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     String.format("FrmTranKS.modify"));
        ) {
            // 获取上一个页面选的商品编码传值
            String partCode = getRequest().getParameter("partCode");
            String cusCode = buff.getString("cusCode");
            ServiceSign svr = CrmServices.SvrTranKS.appendHead
                    .callLocal(this, DataRow.of("part_code_", partCode, "cus_code_", cusCode));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranKS");
            }
            String tbNo = svr.dataOut().head().getString("tbNo");
            buff3.setValue("msg", Lang.as("新增成功"));
            return new RedirectPage(this,
                    String.format("FrmTranKS.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Editor and viewer for one document. It resolves tbNo, downloads it, applies any status
     * button the user clicked, and only then reads status_, which decides the title, which buttons
     * remain, whether body rows are editable or deletable, the workflow controls and the
     * attachment link. The buffer is closed in finally, so every early return also releases it.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));
        header.addLeftMenu("FrmTranKS", Lang.as("客诉登记表"));

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolBar = jspPage.getToolBar();

        // 获取缓存
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranKS.modify");

        try {
            // tbNo comes from the request or, when absent, from the FrmTranKS.modify buffer, which
            // appendBody, deleteBody and the redirects back here rely on. The error text is
            // formatted with the empty value.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                return jspPage;
            }

            // 加载数据
            ServiceSign svr = CrmServices.SvrTranKS.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // 主视图
            UIFormHorizontal search = jspPage.createSearch(buff);

            // The hidden Status_ field carries the current status into the page for the page
            // scripts; its value is set after setRecord further down.
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("客诉单号"), "tb_no_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "tb_date_");
            // Product and customer are fixed once the document exists: both are read-only and can
            // only be chosen during creation.
            AbstractField col1 = new CodeNameField(search, Lang.as("商品名称"), "part_code_")
                    .setNameField("part_name_");
            col1.setDialog(DialogConfig.showProductDialog());
            col1.setReadonly(true);
            CodeNameField col2 = new CodeNameField(search, Lang.as("客户名称"), "cus_code_")
                    .setNameField("cus_name_");
            col2.setDialog(DialogConfig.showCusDialog());
            col2.setReadonly(true);
            new StringField(search, Lang.as("销售批号"), "lot_no_");
            new DateField(search, Lang.as("处理期限"), "expire_time_");
            new OptionField(search, Lang.as("处理状态"), "handle_status_")
                    .copyValues(CustomerComplaintHEntity.HandleStatusEnum.values());
            new OptionField(search, Lang.as("处理方案"), "plan_").put("", Lang.as("（空）"))
                    .copyValues(CustomerComplaintHEntity.CustomerComplaintPlanEnum.values());

            CodeNameField col3 = new CodeNameField(search, Lang.as("消息推送人员"), "push_user_")
                    .setNameField("push_name_");
            col3.setDialog("showUsersDialog");
            CodeNameField col4 = new CodeNameField(search, Lang.as("不良原因"), "cause_")
                    .setNameField("cause_name_");
            col4.setDialog("showQCBadReasonDialog");

            new StringField(search, Lang.as("备注"), "remark_");
            new StringField(search, Lang.as("来源单号"), "src_no_");

            // The save button is a plain button, not a submit. Its script sends the form to
            // FrmTranKS.saveData, which answers with a ResultMessage instead of a page; phone and
            // desktop use different script functions.
            ButtonField button = new ButtonField(search.getButtons(), Lang.as("保存"), "submit", "save");
            if (this.getClient().isPhone()) {
                button.setType("button").setOnclick("saveTran_phone('FrmTranKS.saveData',this)");
            } else {
                button.setType("button").setOnclick("saveTran('FrmTranKS.saveData',this)");

            }
            // The submitted value of each status button is the target status: 1 makes the document
            // effective, -1 voids it after the cancelAlter confirmation, and revoke carries 2 when
            // the document is in sign status and 0 otherwise.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            if (dataOut.head().getInt("status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the clicked button or null. Its data is parsed as the target status.
            // For example, revoking a document in status 2 sends 2, which calls updateFlowH_B and
            // then sets the local status to 0. Any other value goes to updateStatus.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == 2) {
                    ServiceSign svr2 = CrmServices.SvrTranKS.updateFlowH_B.callLocal(this,
                            DataRow.of("tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));

                        // 刷新前端状态码，按钮样式
                        dataOut.head().setValue("status_", 0);
                    }
                } else {
                    ServiceSign svr2 = CrmServices.SvrTranKS.updateStatus.callLocal(this,
                            DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        // A WorkFlow_ value in the reply means the change started a sign-off. The
                        // message is stored and the page reloads with tbNo, so the document is
                        // downloaded again in its new state rather than being patched locally.
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranKS.modify").put("tbNo", tbNo);
                        }
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        // 刷新前端状态码，按钮样式
                        dataOut.head().setValue("status_", updateStatus);
                    }
                }
            }

            // Must come after the status handling above, so the form shows the possibly updated
            // head.
            search.setRecord(dataOut.head());

            int status = dataOut.head().getInt("status_");
            search.current().setValue("Status_", status);

            jspPage.addScriptFile("js/crm/FrmTranKS.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // The page scripts receive the status and corporation number, and initTran gets the
            // user's auto-save interval from TranAutoSave.
            jspPage.addScriptCode((html) -> {
                html.println("page_main(%s,%s);", status, getCorpNo());
                html.println("initTran('%s');", TranAutoSave.getSecond(this));

            });
            // Hidden dialog markup for a sign-off remark; its confirm button submits to
            // FrmTranKS.check.
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranKS.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // When workFlowAltert returns a page, that page is returned instead of this one;
            // finally still closes the buffer.
            UICustomPage workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (workFlowPage != null)
                return workFlowPage;

            // Draft (0) keeps save, effective and void but drops revoke. Every other status drops
            // save, effective and void; void (-1) also drops revoke, so revoke remains only for
            // statuses such as 1 and 2.
            if (status == 0) {
                // 未生效
                footer.addButton(Lang.as("新增问题"), "javascript:showQuestion()");
                header.setPageTitle(Lang.as("修改客诉登记表"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看客诉登记表"));
                search.getButtons().remove(button);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // Attachment links for tbNo. When at least one file exists, the body form is wrapped
            // in a tbList group box.
            MyOss myOss = new MyOss(this);
            DataSet partFile = myOss.getFileLinkList(tbNo, true);

            UIForm form;
            if (!partFile.eof()) {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("tbList");
                form = new UIForm(box);
            } else {
                form = new UIForm(jspPage.getContent());
            }
            // The form id and these hidden inputs carry the names that check reads from the
            // request: isAgree, flowRemark, flowIt and flowTBNo.
            form.setId("deleteBody");
            form.addHidden("isAgree", "");
            form.addHidden("flowRemark", "");
            form.addHidden("flowIt", "");
            form.addHidden("flowTBNo", "");
            // 内容
            DataGrid grid = jspPage.createGrid(form, dataOut);
            StringField it = new StringField(grid, Lang.as("序"), "it_", 1);
            it.setAlign("center");
            // 问题
            new StringField(grid, Lang.as("问题"), "question_", 10)
                    .setReadonly(status != 0);

            // 查看原因及改善措施
            OperaField col10 = new OperaField(grid);
            col10.setField("showCauseImprove").setValue(Lang.as("查看原因分析以及改善措施"));
            col10.setShortName("");
            // Each body row links to showCauseImprove with the document number and the row's it_.
            col10.createUrl((ds, url) -> url.setSite("FrmTranKS.showCauseImprove").putParam("tbNo", ds.getString("tb_no_"))
                    .putParam("it", ds.getString("it_")));

            OperaField fdDelete = null;
            // Rows can be deleted only while the document is a draft. The link is a script call
            // with it_, the status and the corporation number, and it posts to deleteBody.
            if (status == 0) {
                // 删除
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((ds, url) ->
                        url.setSite(String.format("javascript:deleteRowAlter('FrmTranKS.deleteBody',%s, '%s', '%s')",
                                ds.getInt("it_"), status, this.getCorpNo())));
            }

            // 展示TB_NO所对应的附档的文件
            TBFileShowUtils tbFileShowUtils = new TBFileShowUtils(this, jspPage, this.getClass().getSimpleName());
            tbFileShowUtils.fileShow(this.getClient().isPhone(), partFile);

            // flowIt comes from the request (check redirects here with it). Sign-off buttons and
            // the signature script are added only while the status is 2.
            String flowIt = getRequest().getParameter("flowIt");
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, form, "FrmTranKS.check");
            }

            UISheetUrl section = new UISheetUrl(toolBar);
            // Voided documents get no attachment link. Otherwise uploadFile opens in a new window
            // with tbNo and the status.
            if (status != -1) {
                section.addUrl()
                        .setName(Lang.as("夹带附档"))
                        .setSite("FrmTranKS.uploadFile")
                        .putParam("tbNo", tbNo)
                        .putParam("status", String.valueOf(status))
                        .setTarget("_blank");
            }

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * Handles the script save from modify. It parses the data parameter as a JSON DataSet, with
     * head fields tb_no_ and tb_date_ and body rows keyed by it_. Every outcome prints one
     * ResultMessage and returns null, so no page is rendered.
     */
    public IPage saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String data = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(data);

        // 获取缓存
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranKS.modify");
        try {
            String tbNo = dataSet.head().getString("tb_no_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            // The pattern checks digit counts only: a single-digit month fails, but an
            // out-of-range month with two digits passes on to the service.
            if (!dataSet.head().getString("tb_date_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage(Lang.as("单据日期格式有误，请按yyyy-MM-dd格式修改！"));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // The stored document is downloaded first and the posted head is copied over it, so
            // head fields the client did not send keep their stored values.
            ServiceSign svr = CrmServices.SvrTranKS.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().copyValues(dataSet.head());

            FieldDefs defs = new FieldDefs();
            // Only it_ and question_ are copied from posted rows, so any other body columns stay
            // as stored.
            for (String code : Arrays.asList("it_", "question_")) {
                defs.add(code);
            }
            ServiceSign svr2 = null;
            dataSet.first();
            while (dataSet.fetch()) {
                // Each posted row must match a stored row by it_. One unknown it_ aborts the whole
                // save, and modify is never called.
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            // 修改
            svr2 = CrmServices.SvrTranKS.modify.callLocal(this, dataOut);
            // result is set to true only when modify succeeds; failure leaves it unset and passes
            // on the service message.
            if (svr2.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr2.message());
            }

        } finally {
            buff.close();
        }

        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Records an agree or reject decision on a sign-off step. The four values come from the hidden
     * inputs that modify adds to the body form. A reject (isAgree "0") without a remark returns to
     * modify with the same tbNo and flowIt and a message.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranKS.modify")) {
            //  接道前端页面传值
            String remark = this.getRequest().getParameter("flowRemark");

            String isAgree = this.getRequest().getParameter("isAgree");

            String tbNo = this.getRequest().getParameter("flowTBNo");

            String it = this.getRequest().getParameter("flowIt");

            if ("0".equals(isAgree)) {
                if (remark == null || "".equals(remark)) {
                    buff.setValue("msg", Lang.as("请输入拒签备注！"));
                    return new RedirectPage(this, String.format("FrmTranKS.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }

            // The document number and step go in a body row, and the decision, remark and TB
            // prefix go in the head. TB_ is the first two characters of tbNo, so a tbNo beginning
            // AB gives AB; a null tbNo or one shorter than two characters throws here.
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // Any isAgree other than "0", including a missing one, counts as agreement.
            dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranKS.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // On success work_flow_ is set in the FrmTranKS.modify buffer, which modify passes to
            // workFlowAltert, and the redirect drops flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranKS.modify?tbNo=" + tbNo);
        }
    }

    // 表身新增问题
    public IPage appendBody() {
        // Adds a body question. It depends on tbNo already being in the FrmTranKS.modify buffer
        // rather than in the request. Every path leaves its outcome in msg and redirects, so
        // modify shows the result once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranKS.modify")) {

            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                return new RedirectPage(this, "FrmTranKS");
            }

            String question = this.getRequest().getParameter("question");
            if (Utils.isEmpty(question)) {
                buff.setValue("msg", Lang.as("问题不能为空"));
                return new RedirectPage(this, "FrmTranKS.modify");
            }

            ServiceSign svr = CrmServices.SvrTranKS.appendBody.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "question_", question));

            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("新增成功!"));
            return new RedirectPage(this, "FrmTranKS.modify");
        }
    }

    // 表身删除问题
    public IPage deleteBody() throws IOException {
        // Called by the deleteRowAlter script and answers with a ResultMessage, not a page. result
        // is true on every path, including errors, so the client can tell success from failure
        // only by the message text.
        String it = this.getRequest().getParameter("it");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranKS.modify")) {
            ResultMessage rm = new ResultMessage();

            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                rm.setMessage(String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                rm.setResult(true);
                this.getResponse().getWriter().print(rm);
                return null;
            }

            if (Utils.isEmpty(it)) {
                rm.setMessage(Lang.as("单序不允许为空"));
                rm.setResult(true);
                this.getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign svr = CrmServices.SvrTranKS.deleteBody.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "it_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage(Lang.as("删除成功"));
            }
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    // 展示原因分析以及改善措施
    public IPage showCauseImprove() {
        // Shows one body row's question and its list of cause-and-improvement entries, saves them
        // through modifyBody, and allows adding entries only while a pending sign-off exists for
        // the document. tbNo and it come from the request or the FrmTranKS.showCauseImprove
        // buffer, which appendCauseImprove reads.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("添加原因分析以及改善措施"));
        header.addLeftMenu("FrmTranKS.modify", Lang.as("修改客诉登记单"));
        // 获取缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranKS.showCauseImprove")) {
            // 先从请求参数取值，如果为空就查缓存
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("单据编号不允许为空"));
            }

            String it = jspPage.getValue(buff, "it");
            if (Utils.isEmpty(it)) {
                return jspPage.setMessage(Lang.as("单序不允许为空"));
            }

            ServiceSign svr = CrmServices.SvrTranKS.downloadBody.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "it_", it));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // 除最后一行外，其余原因分析设为只读
            jspPage.addScriptFile("js/crm/FrmTranKS.js");
            jspPage.addScriptCode((html) -> {
                html.print("$(`td [name='val_']:not(:last)`).prop('readonly',true);");
            });

            UIFormHorizontal search = jspPage.createSearch();
            DataRow row = svr.dataOut().current();
            // Entries are stored as one string joined by triple backticks. For example a```b gives
            // two rows, a and b, and an empty value gives a single empty row.
            String[] causeImproves = row.getString("cause_improve_").split("```");
            search.setRecord(row);
            // 问题描述
            new TextAreaField(search, Lang.as("问题"), "question_").setReadonly(true);

            // 原因分析以及改善措施
            StringField causeImprove = new StringField(search, "", "cause_improve_");
            causeImprove.setHidden(true);

            new ButtonField(search.getButtons(), Lang.as("保存"), "submit", "save");
            // After a save the page redirects to itself, so the result message appears on a fresh
            // GET and a refresh does not post again.
            ButtonField submit = search.readAll();
            if (submit != null) {
                ServiceSign svr2 = CrmServices.SvrTranKS.modifyBody.callLocal(this,
                        search.current());
                buff.setValue("msg", svr2.isFail() ? svr2.message() : Lang.as("修改成功"));
                return new RedirectPage(this, "FrmTranKS.showCauseImprove");
            }

            UIForm form = new UIForm(jspPage.getContent());
            DataSet dataOut = new DataSet();
            for (String causeImprove1 : causeImproves) {
                dataOut.append().setValue("val_", causeImprove1.trim());
            }

            DataGrid grid = jspPage.createGrid(form, dataOut);
            new ItField(grid);
            StringField col2 = new StringField(grid, Lang.as("原因分析以及改善措施"), "val_", 10);
            col2.getEditor().setOnUpdate("onGridEdit(this)");

            // Looks for a workflow record for this tbNo whose Status_ is the ordinal of the
            // pending-sign enum constant. flowIt is taken from the first record found and stays
            // null when the call fails or returns nothing.
            ServiceSign svr4 = TradeServices.SvrMyWorkFlow.search
                    .callLocal(this, DataRow.of("Status_", WorkflowHeadEntity.WorkFlowStatusEnum.待签核.ordinal(),
                            "TBNo_", tbNo));
            String flowIt = null;
            if (svr4.isOk()) {
                if (!svr4.dataOut().eof())
                    flowIt = svr4.dataOut().getString("It_");
            }

            // Editing and the add button appear only while such a pending record exists; otherwise
            // the entries are shown as read-only.
            if (!Utils.isEmpty(flowIt)) {
                col2.setReadonly(false);
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("新增"), "FrmTranKS.appendCauseImprove");
            }

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 添加原因分析以及改善
    public IPage appendCauseImprove() {
        // Adds one entry by downloading the row and sending its cause_improve_ back with a
        // triple-backtick separator appended. tbNo and it must already be in the
        // FrmTranKS.showCauseImprove buffer, and every path redirects back with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranKS.showCauseImprove")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("单据编号不允许为空"));
                return new RedirectPage(this, "FrmTranKS.showCauseImprove");
            }

            String it = buff.getString("it");
            if (Utils.isEmpty(it)) {
                buff.setValue("msg", Lang.as("单序不允许为空"));
                return new RedirectPage(this, "FrmTranKS.showCauseImprove");
            }

            ServiceSign svr = CrmServices.SvrTranKS.downloadBody.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "it_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranKS.showCauseImprove");
            }

            ServiceSign svr2 = CrmServices.SvrTranKS.modifyBody.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "it_", it, "cause_improve_", svr.dataOut().getString("cause_improve_") + "```"));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "FrmTranKS.showCauseImprove");
            }

            buff.setValue("msg", Lang.as("新增成功"));
            return new RedirectPage(this, "FrmTranKS.showCauseImprove");
        }
    }

    /**
     * The attachment pages are handled by the FrmUploadAnnex bean. The menu path sets the
     * breadcrumb, and the form id FrmTranKS is set here, in upload and in deleteFile, so all three
     * work on the same files.
     */
    public IPage uploadFile() throws Exception {
        FrmUploadAnnex uploadAnnex = (FrmUploadAnnex) Application.getBean(this, FrmUploadAnnex.class);
        uploadAnnex.addMenuPath("Crm", Lang.as("客户管理"));
        uploadAnnex.addMenuPath("FrmTranKS", Lang.as("客诉登记单"));
        uploadAnnex.addMenuPath("FrmTranKS.modify", Lang.as("修改客诉登记单"));
        uploadAnnex.setFormId("FrmTranKS");
        uploadAnnex.setPhotograph(false);
        return uploadAnnex.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex uploadAnnex = (FrmUploadAnnex) Application.getBean(this, FrmUploadAnnex.class);
        uploadAnnex.setFormId("FrmTranKS");
        return uploadAnnex.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex uploadAnnex = (FrmUploadAnnex) Application.getBean(this, FrmUploadAnnex.class);
        uploadAnnex.setFormId("FrmTranKS");
        return uploadAnnex.deleteFile();
    }

    /**
     * Dispatch of a function id goes straight to the default handling in the parent class.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
