/*
 * Serves the web pages for handling nonconforming-product documents of the BH document type. It
 * covers a filtered list, creating a document, editing its head and body lines, changing its
 * status and workflow signing, importing effective inspection records as body lines, deleting
 * lines, saving edits posted as JSON from page script, PDF export and handing a print job to
 * FrmSendPrint. appendHead creates a head through the service and redirects to modify with the new
 * number. saveData, deleteBody and batchAppend read the document number from the same
 * "FrmTranBH.modify" buffer that modify uses, so they depend on the edit page having been opened
 * first. Messages cross redirects through the "msg" key of the target page's MemoryBuffer, and
 * each page shows that message once and then clears it.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.qc.reports.TranSTD_BH24_A4_01_Report;
import com.sytenix.qc.service.SvrTranBH;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.QCManageServices;
import site.diteng.common.sign.TradeServices;

/*
 * 不合格品处理单
 * */
@Webform(module = "FrmQCManage", name = "不合格品处理单", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
@Permission("qc.base.manage")
public class FrmTranBH extends CustomForm implements IFilesUpload {

    /**
     * Builds the list page. A search form is bound to the "FrmTranBH" buffer, its filter row goes
     * to SvrTranBH.search, and the result is drawn as chunks on a phone or as a grid otherwise.
     * Any message that appendHead or batchAppend left in the buffer is then shown.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        // The footer button routes to appendHead, which creates a document and opens it in modify.
        footer.addButton(Lang.as("新增单据"), "FrmTranBH.appendHead");
        // appendHead and batchAppend write "msg" into this same user buffer, and the end of this
        // method reads it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // The filter row starts empty. Defaults are set on it below, before loadConfig and
            // readAll, so those later steps can replace them.
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            // LinkedHashMap keeps insertion order, so the options appear as listed. The empty key
            // stands for all documents and "-2" for the option labelled as valid documents.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", Lang.as("所有单据"));
            statusMap.put("-2", Lang.as("有效单据"));
            statusMap.put("0", Lang.as("草稿状态"));
            statusMap.put("1", Lang.as("生效状态"));
            statusMap.put("-1", Lang.as("作废状态"));

            // 是否启用工作流
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.BH.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // The signing status is offered only when workflow is enabled for the BH document
            // type.
            if (workFlowEnabled) {
                statusMap.put("2", Lang.as("签核状态"));
            }
            // The status select is wrapped in the custom search-button block, and its chosen key
            // ends up in status_ of the filter row.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("单据状态"), "status_").toMap(statusMap)));

            search.addBlock(style.getDateRange(Lang.as("日期范围"), "start_date_", "end_date_"));
            // Both ends of the date range default to today, so an unfiltered first visit lists
            // only today's documents.
            search.dataRow().setValue("start_date_", new FastDate());
            search.dataRow().setValue("end_date_", new FastDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole filter row (status_, start_date_, end_date_) is passed as the search
            // input.
            ServiceSign svr = QCManageServices.SvrTranBH.search.callLocal(this, search.dataRow());
            // On failure only the error is shown. Any pending buffer message stays unread until
            // the next successful load.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            // 主要内容
            UIForm form1 = new UIForm(jspPage.getContent());
            // Phones get a stacked chunk layout and other clients get a multi-column grid. Both
            // read the same dataOut fields.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form1);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    // The lambda reads dataOut's current record each time it is called, so it
                    // relies on the chunk moving dataOut's cursor row by row while rendering.
                    block1.slot1(chunkCommonStyle.getTBNo(dataOut, "", "tb_no_", "status_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranBH.modify").putParam("tbNo", dataOut.getString("tb_no_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    // An empty create_user_ yields an empty string, so no link is drawn. Otherwise
                    // the name links to the UserInfo page in a new tab.
                    block1.slot0(chunkCommonStyle.getCustomRowString(Lang.as("建档人员"), "create_user_", () -> {
                        UIUrl url = new UIUrl(null);
                        String userCode = dataOut.getString("create_user_");
                        if (Utils.isEmpty(userCode)) {
                            return "";
                        }
                        url.setText(dataOut.getString("create_name_"));
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        url.setTarget("_blank");
                        return url.toString();
                    }));
                    // Same rule as the creator slot, applied to the last updater.
                    block1.slot1(chunkCommonStyle.getCustomRowString(Lang.as("更新人员"), "update_user_", () -> {
                        UIUrl url = new UIUrl(null);
                        String userCode = dataOut.getString("update_user_");
                        if (Utils.isEmpty(userCode)) {
                            return "";
                        }
                        url.setText(dataOut.getString("update_name_"));
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        url.setTarget("_blank");
                        return url.toString();
                    }));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "tb_date_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getRowString(Lang.as("建档时间"), "create_time_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getRowString(Lang.as("更新时间"), "update_time_"));
                }
            } else {
                // The desktop grid puts these seven columns on its master line. The
                // document-number column links each row to modify with its tb_no_.
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                new ItField(grid).setWidth(1);
                new TBNoField(grid, Lang.as("单据编号"), "tb_no_", "status_")
                        .createUrl((ds, url) -> url.setSite("FrmTranBH.modify").putParam("tbNo", ds.getString("tb_no_")));
                new DateField(grid, Lang.as("单据日期"), "tb_date_");
                new UserField(grid, Lang.as("建档人员"), "create_user_", "create_name_");
                new DateTimeField(grid, Lang.as("建档时间"), "create_time_");
                new UserField(grid, Lang.as("更新人员"), "update_user_", "update_name_");
                new DateTimeField(grid, Lang.as("更新时间"), "update_time_");

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "remark_");

                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, Lang.as("签核进度"), "check_record_");

                grid.setBeforeOutput(line -> {
                    line1.setVisible(!"".equals(line.dataSet().getString("remark_")));
                    line2.setVisible(!"".equals(line.dataSet().getString("check_record_")));
                });
                // 附加行的第二格合并其余所有列
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // With the seven master columns created above, size() - 1 gives 6. The blank first
                // cell plus a second cell spanning six covers the full width.
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // 读取缓存并做出提示
            String msg = buff.getString("msg");
            // The message is shown once and then cleared in the buffer, so a refresh does not
            // repeat it.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Creates an empty document head through the service. The two buffers let the result reach
     * whichever page the redirect lands on: a failure goes back to the list, a success goes on to
     * modify.
     */
    public IPage appendHead() throws ServiceExecuteException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH.modify")
        ) {
            ServiceSign svr = QCManageServices.SvrTranBH.appendHead.callLocal(this);
            if (svr.isFail()) {
                // The list page reads and clears this message after the redirect.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranBH");
            }
            DataRow dataOut = svr.getHeadOutElseThrow();
            String tbNo = dataOut.getString("tb_no_");
            // Written to the modify buffer because modify is the page that will display it.
            buff2.setValue("msg", Lang.as("新增成功"));
            // The new number travels as the tbNo query parameter, which modify reads through
            // getValue.
            return new RedirectPage(this, String.format("FrmTranBH.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Edit and view page for one document. It loads the document, applies any status button that
     * was submitted, then chooses buttons and editability by the resulting status (0 editable,
     * anything else read-only). It adds the body grid, the workflow controls and the attachment
     * link.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));
        header.addLeftMenu("FrmTranBH", Lang.as("不合格品处理单"));

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolBar = jspPage.getToolBar();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH.modify")) {
            // getValue is given the modify buffer. An empty result stops the page here, and the
            // empty value is what the %s in the message receives.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                return jspPage;
            }

            // 读取单据数据
            ServiceSign svr = QCManageServices.SvrTranBH.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            // Failure to load the document shows only the error. No toolbar, form or grid is
            // built.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            // dataOut holds the head (status_, tb_no_ and so on) and one record per body line
            // keyed by it_.
            DataSet dataOut = svr.dataOut();

            // 打印单据
            UISheetUrl section2 = new UISheetUrl(toolBar);
            // The print link carries the status as loaded here. sendPrint re-reads the stored
            // status anyway and uses that instead.
            section2.setCaption("打印报表");
            section2.addUrl().setSite("FrmTranBH.sendPrint")
                    .putParam("status", dataOut.head().getString("status_"))
                    .putParam("tbNo", tbNo)
                    .putParam("class", "TExportTranBH")
                    .putParam("printClassName", "TRptTranBH")
                    .putParam("type", "TranBH")
                    .setName(Lang.as("打印不合格品处理单"));

            // The head form is bound to the modify buffer. Its values are set from dataOut.head()
            // only after the status handling below.
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The hidden Status_ field is filled with the final status after submit handling.
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "tb_date_");
            new StringField(search, Lang.as("管理编号"), "manage_no_");
            new StringField(search, Lang.as("备注"), "remark_");
            new StringField(search, Lang.as("建档人员"), "create_name_").setReadonly(true);
            new StringField(search, Lang.as("建档时间"), "create_time_").setReadonly(true);

            // 动态按钮，需要外连js文件支持
            ButtonField button = new ButtonField(search.getButtons(), Lang.as("保存"), "submit", "save");
            // The save button is a plain button, not a submit. The page script functions receive
            // the saveData route and post the edits there, with a separate function for phones.
            if (this.getClient().isPhone()) {
                button.setType("button").setOnclick("saveTran_phone('FrmTranBH.saveData',this)");
            } else {
                button.setType("button").setOnclick("saveTran('FrmTranBH.saveData',this)");
            }
            // The status buttons submit their value as the new status: "1" for effective and "-1"
            // for void. Void goes through cancelAlter first.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // Revoke sends "2" when the document is in signing (status 2), which triggers the
            // workflow revoke below. In every other case it sends "0", which is a plain status
            // update back to draft.
            if (dataOut.head().getInt("status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // readAll returns the button that submitted the form, or null on a plain page load.
            // Its data is the target status.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                // Status 2 means revoking from signing. On success the local head is set to draft
                // (0), so this same response already shows the editable page.
                if (updateStatus == 2) {
                    ServiceSign svr2 = CrmServices.SvrTranKS.updateFlowH_B.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        dataOut.head().setValue("status_", 0);
                    }
                } else {
                    // For 1, -1 or 0 the status service is called. If its head returns WorkFlow_,
                    // the document went to signing instead of changing directly, and the page
                    // redirects so that it reloads the new state.
                    ServiceSign svr2 = QCManageServices.SvrTranBH.updateStatus.callLocal(this, DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranBH.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                            // Without workflow, the status in memory is updated to the requested
                            // value. For example, pressing effective sets 1, so the page below
                            // renders read-only.
                            dataOut.head().setValue("status_", updateStatus);
                        }
                    }
                }
            }
            // The head is copied into the form only after submit handling, so the form reflects
            // any status just changed.
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("status_");
            search.current().setValue("Status_", status);

            // 动态提示信息载入
            jspPage.addScriptFile("js/qcManage/FrmTranBH.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // The page script receives the status, the corp number and the autosave interval for
            // this user.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s,%s);", status, getCorpNo());
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            /*
              审核备注输入框
             */
            jspPage.appendContent(html -> {
                // A hidden dialog for entering a signing remark. Its confirm button submits to
                // FrmTranBH.check.
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranBH.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 生效后修改只能查看
            UICustomPage page = DitengCommon.workFlowAltert(jspPage, buff);
            // When workFlowAltert returns a page, that page replaces the whole edit page.
            if (page != null)
                return page;
            // Draft (0) is the only editable state. It gets the import button and loses revoke.
            // Effective and signing keep only revoke, and void loses every status button.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改不合格品处理单"));
                footer.addButton(Lang.as("导入质检单"), "FrmTranBH.importQC");
                // 草稿状态去掉撤销按钮
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看不合格品处理单"));
                search.getButtons().remove(button);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                // 作废状态去掉撤销按钮
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 自定义表体
            UIForm form = new UIForm(jspPage.getContent());
            // The body form's id is deleteBody, and the hidden workflow fields below belong to it.
            form.setId("deleteBody");
            // 签核提交所需的隐藏字段
            form.addHidden("isAgree", "");
            // check reads isAgree, flowRemark, flowIt and flowTBNo by these names from the
            // request.
            form.addHidden("flowRemark", "");
            form.addHidden("flowIt", "");
            form.addHidden("flowTBNo", "");
            // One grid row per body line. Each editable column becomes read-only once status is
            // not 0.
            DataGrid grid = jspPage.createGrid(form, dataOut);
            StringField it = new StringField(grid, Lang.as("序"), "it_", 1);
            it.setAlign("center");
            // A zero-width part_code_ column whose field name, like that of num_, is passed to
            // selectLotNo when the lot number cell is clicked.
            AbstractField col4 = new StringField(grid, "", "part_code_", 0).setReadonly(status != 0);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
            col1.setDescField("desc_");
            col1.setSpecField("spec_");
            AbstractField col2 = new StringField(grid, Lang.as("批号"), "lot_no_", 6).setReadonly(status != 0);
            AbstractField col3 = new DoubleField(grid, Lang.as("数量"), "num_").setReadonly(status != 0);
            // The lot cell's click handler gets the field names of the quantity and part code
            // columns, for example selectLotNo(this,'num_','part_code_').
            col2.setOnclick(String.format("selectLotNo(this,'%s','%s')", col3.getField(), col4.getField()));
            new StringField(grid, Lang.as("处理意见"), "suggestion_", 6).setReadonly(status != 0);
            new StringField(grid, Lang.as("摘要"), "subject_", 6).setReadonly(status != 0);

            // 添加按钮
            OperaField fdDelete = null;
            // Row deletion is offered only on drafts. The link calls deleteRowAlter with the
            // deleteBody route, the row's it_, the status and the corp number.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((record2, url) -> {
                    url.setSite(String.format("javascript:deleteRowAlter('FrmTranBH.deleteBody',%s, '%s', '%s')",
                            record2.getInt("it_"), status, getCorpNo()));
                });
            }
            // Toggles the element whose id is built from the record number, for example 'tr3_1'
            // for record 3.
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            opera2.createUrl((record2, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record2.dataSet().recNo()));
            });

            // Per-row remark sub-line. Its first cell is blank and its second cell is the remark_
            // input.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            StringField col12 = new StringField(line1, Lang.as("备注"), "remark_", 2);
            // The remark is editable only on drafts, like the other body fields.
            col12.setReadonly(status != 0);
            // 备注格合并其余所有列
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 明细表备注
            if (!this.getClient().isPhone())
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));

            /*
              获取工作流
             */
            String flowIt = this.getRequest().getParameter("flowIt");
            // Signing state (2) loads the workflow CSS and the signature script, and adds the
            // workflow buttons routed to check. flowIt is null when the request did not carry it.
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, form, "FrmTranBH.check");
            }
            // Adds the attachment link to the toolbar unless the document is void.
            initLinkOpera(jspPage, dataOut, footer);

            // 读取缓存并做出提示
            String msg = buff.getString("msg");
            // Shows once, then clears, any message left by appendHead, check, sendPrint or a
            // send-for-signing redirect.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Handles the signing dialog's submit. It reads the hidden fields from the request, builds one
     * workflow row and calls SvrMyWorkFlow.check. Every outcome redirects back to modify, with
     * messages passed through the modify buffer.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH.modify")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");
            // Only a refusal ("0") needs a remark. It redirects back with flowIt so that the
            // workflow buttons are built again.
            if ("0".equals(isAgree)) {
                if (remark == null || "".equals(remark)) {
                    buff.setValue("msg", Lang.as("请输入拒签备注！"));
                    return new RedirectPage(this, String.format("FrmTranBH.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }
            // The data set has a single row holding the document number and the workflow step.
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // Only "0" counts as refusal. Any other value, including a missing parameter, is sent
            // as agreement. TB_ is the first two characters of the number, so a number starting
            // with "BH" gives "BH".
            dataIn.head().setValue("IsAgree_", "0".equals(isAgree) ? false : true)
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            // On failure the redirect keeps flowIt so the user can retry the same step.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranBH.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // On success work_flow_ is set in the modify buffer and the redirect carries only
            // tbNo.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranBH.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Deletes one body line for an asynchronous page-script call. A ResultMessage goes straight to
     * the response, and null is returned so no page is rendered.
     */
    public IPage deleteBody() throws IOException {
        String it = getRequest().getParameter("it");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH.modify")) {
            ResultMessage rm = new ResultMessage();
            // The document number comes from the modify buffer, not from the request. Only it_ is
            // supplied by the caller.
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                rm.setMessage(String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                // setResult(true) is used on every path here, so the message text carries the
                // outcome.
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            if (Utils.isEmpty(it)) {
                rm.setMessage(Lang.as("单序不允许为空"));
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            // Both values are passed as strings exactly as received, and the service decides
            // whether the line exists.
            ServiceSign svr = QCManageServices.SvrTranBH.deleteBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage(Lang.as("删除成功"));
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Saves edits posted as JSON in the "data" parameter, and replies with a ResultMessage instead
     * of a page. The head is taken whole, but only five fields per body line are applied onto the
     * stored document. Nothing is saved unless every posted line matches an existing it_.
     */
    public IPage saveData() throws IOException {
        // 返回结果集
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH.modify");) {
            //校验单头数据
            String tbNo = dataSet.head().getString("tb_no_");
            // Validation failures print the message without setResult, so only a successful save
            // reports true.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // The date must match four digits, two digits, two digits joined by hyphens. A
            // one-digit month or day fails, and the pattern does not check that the date is real.
            if (!dataSet.head().getString("tb_date_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage(Lang.as("单据日期格式有误，请按yyyy-MM-dd格式修改！"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // 取出单据数据
            ServiceSign svr = QCManageServices.SvrTranBH.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            // The stored document is reloaded so that fields not present in the posted data keep
            // their stored values.
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            // Every posted head value is copied over the stored head.
            dataOut.head().copyValues(dataSet.head());

            // Only these five body fields are taken from the posted lines. part_code_ and the
            // other stored fields cannot be changed by this call.
            String[] fields = {"lot_no_", "num_", "subject_", "remark_", "suggestion_"};
            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), fields);
            }
            // The merged data set, with the stored head and lines and the posted values applied,
            // is sent to the modify service.
            ServiceSign svr2 = QCManageServices.SvrTranBH.modify.callLocal(this, dataOut);
            if (svr2.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr2.message());
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * 关联业务
     *
     * @param jspPage jsp页面
     * @param dataOut 单据数据
     * @param footer  页面底部
     */
    private void initLinkOpera(UICustomPage jspPage, DataSet dataOut, UIFooter footer) {
        // The attachment link goes on the toolbar. footer is accepted but not used here.
        UIToolbar toolBar = jspPage.getToolBar();
        // 关联业务
        int status = dataOut.head().getInt("status_");
        String tbNo = dataOut.head().getString("tb_no_");
        UISheetUrl section = new UISheetUrl(toolBar);
        // Void documents (-1) get no attachment link. Any other status opens uploadFile in a new
        // tab with the number and status.
        if (status != -1) {
            // 相关文件
            section.addUrl().setName(Lang.as("夹带附档"))
                    .setSite("FrmTranBH.uploadFile")
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status))
                    .setTarget("_blank");
        }
    }

    // 导入质检单
    public IPage importQC() throws DataException {
        // Lists inspection records to be added to the current document. Checked rows post to
        // batchAppend, which writes its result to this page's buffer.
        UICustomPage jspPage = new UICustomPage(this);
        // 页面头部
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("导入质检单"));
        header.addLeftMenu("FrmTranBH.modify", Lang.as("修改不合格品处理单"));

        // 页面底部
        UIFooter footer = jspPage.getFooter();
        // Select-all targets the checkbox name used in each row below.
        footer.setCheckAllTargetId("checkBoxName");
        // Submits form2, whose action is batchAppend.
        footer.addButton(Lang.as("增加"), "javascript:submitForm('form2')");
        jspPage.addScriptCode(html -> html.print("trCheck();"));

        // batchAppend writes its result message into this buffer before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH.importQC")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            new DateField(search, Lang.as("起始日期"), "start_date_");
            //-- 默认起始日期
            search.current().setValue("start_date_", new FastDate());
            //-- 添加“截止日期”的字段
            new DateField(search, Lang.as("截止日期"), "end_date_");
            // 默认截止日期
            search.current().setValue("end_date_", new FastDate());
            // The search button submits the form, which readAll below reads.
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // 仅查询生效状态的单据
            search.current().setValue("status_", 1);
            // 入库质检
            search.current().setValue("type_", QCCheckRegisterHEntity.QCCheckRegisterType.入库检验);
            // status_, type_, src_no_ and do_no_ have no input fields on this form. They act as
            // fixed conditions passed to SvrTranQC.search with the two dates.
            search.current().setValue("src_no_", TBType.AB.name());
            search.current().setValue("do_no_", null);

            // readAll runs after the defaults are set, so submitted dates can replace today's
            // date.
            search.readAll();

            // 读取质检单数据
            ServiceSign svr = QCManageServices.SvrTranQC.search.callLocal(this, search.current());
            // On failure only the error is shown, and any pending buffer message stays unread.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            // The grid's form posts to batchAppend, which reads the checked values.
            form.setAction("FrmTranBH.batchAppend");
            DataGrid grid = jspPage.createGrid(form, dataOut);

            // Each checkbox carries the inspection record's tb_no_. batchAppend receives the
            // checked ones as values of checkBoxName.
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
            fdSelect.setAlign("center").setShortName("").createText((record1, html) -> {
                html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s'/>", record1.getString("tb_no_"));
            });
            new ItField(grid);
            // The link target for each inspection number is built by the entity's buildUrl from
            // the row.
            new StringField(grid, Lang.as("单据编号"), "tb_no_", 6).createUrl((ds, url) -> QCCheckRegisterHEntity.QCCheckRegisterType.buildUrl(ds, url));
            new DateField(grid, Lang.as("单据日期"), "tb_date_");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
            col1.setDescField("desc_");
            col1.setSpecField("spec_");
            new StringField(grid, Lang.as("批号"), "lot_no_", 5);
            new DoubleField(grid, Lang.as("不合格数量"), "fail_num_");
            // The radio options come from every value of the reject enum.
            new RadioField(grid, Lang.as("检验结果"), "reject_", 5).add(QCCheckRegisterHEntity.QCCheckRegisterReject.values());
            new TBLinkField(grid, Lang.as("来源单号"), "src_no_");

            // Shows once, then clears, the result left by batchAppend.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds checked inspection records to the document being edited. It uses the modify buffer for
     * the number, the importQC buffer for results and the list buffer for a missing number.
     */
    public IPage batchAppend() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH.importQC");
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH")) {

            // 接收值
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // No selection sends the user back to the import page with a prompt.
            if (items == null || items.length == 0) {
                buff2.setValue("msg", Lang.as("请选择要导入的质检明细！"));
                return new RedirectPage(this, "FrmTranBH.importQC");
            }
            // Without a number in the modify buffer there is no target document, so the user goes
            // back to the list with the message.
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff3.setValue("msg", String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                return new RedirectPage(this, "FrmTranBH");
            }

            // The head holds the target number, with one row per checked inspection number in
            // qc_no_.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("tb_no_", tbNo);
            for (String item : items) {
                dataIn.append().setValue("qc_no_", item);
            }
            ServiceSign svr = QCManageServices.SvrTranBH.batchAppend.callLocal(this, dataIn);
            // Success or failure, the message goes to the import page's buffer and the user
            // returns there to continue.
            buff2.setValue("msg", svr.isFail() ? svr.message() : Lang.as("批量导入成功"));
            return new RedirectPage(this, "FrmTranBH.importQC");
        }
    }

    /**
     * Streams a PDF for the document named by the tbNo parameter. The data comes straight from the
     * SvrTranBH bean rather than through a service call.
     */
    public void exportPdf_STD_BH24_A4_01() throws IOException, DocumentException, DataValidateException, TBNoNotFindException {
        String tbNo = getRequest().getParameter("tbNo");
        // 读取单据
        DataSet dataOut = SpringBean.get(SvrTranBH.class).getReportData(this, DataRow.of("tb_no_", tbNo));
        // When the data set reports failure, a PDF containing only the failure message is written
        // instead of the report.
        if (!dataOut.isFail()) {
            TranSTD_BH24_A4_01_Report export = new TranSTD_BH24_A4_01_Report(getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(dataOut.message());
        }
    }

    /**
     * 发送打印 <br>
     *
     * @return 转向页面
     */
    public IPage sendPrint() {
        // This buffer passes the print job to the FrmSendPrint page, which the method redirects to
        // at the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {

            // Every early exit returns to this modify URL, with the reason written to the modify
            // buffer.
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranBH.modify?tbNo=%s", tbNo);

            // 以单据实际状态为准
            ServiceSign svrStatus = QCManageServices.SvrTranBH.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            // If the document cannot be loaded, nothing is written to the print buffer.
            if (svrStatus.isFail()) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH.modify")) {
                    buff2.setValue("msg", svrStatus.message());
                }
                return new RedirectPage(this, url);
            }
            // The status is taken from the stored document, not from the request's status
            // parameter.
            String status = svrStatus.dataOut().head().getString("status_");

            // Only drafts (0) are checked. When report security is on, a draft is always refused.
            // Otherwise the BH type's AllowDraftPrint_ option decides, and any non-draft status
            // skips both checks.
            if ("0".equals(status)) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBH.modify")) {
                    // 如果打开打印权限，则一定是确认单据才可以打印
                    if (EnableReportSecurity.isOn(this)) {
                        buff2.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }

                    // 检查是否允许草稿单打印
                    TAppTBOptions list = SpringBean.get(TAppTBOptions.class);
                    DataSet dataOut = list.GetAllowDraftPrint(this, DataRow.of("TB_", TBType.BH.name()));
                    if (dataOut.isFail()) {
                        buff2.setValue("msg", dataOut.message());
                        return new RedirectPage(this, url);
                    }
                    if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                        buff2.setValue("msg", Lang.as("当前单别草稿单不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }

            // These values describe the print job for FrmSendPrint: the document, the report
            // class, the BH type, the table and the URL to return to.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BH.name());
            buff.setValue("tableName", "t_unqualified_part_h");
            buff.setValue("lastUrl", url);

            // The params JSON uses the printClassName value as a key mapped to type. With modify's
            // link this gives "TRptTranBH":"TranBH", alongside className "TExportTranBH".
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            // The stored status goes into the params, matching the status checked above.
            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }

        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Function-code dispatch is left entirely to the base class's callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
