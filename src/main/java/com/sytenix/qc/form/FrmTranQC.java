/*
 * Serves the pages and AJAX endpoints for one kind of quality-inspection registration document,
 * with the kind fixed by the subclass through getType(). execute lists documents and links each to
 * modify. modify shows one document's header and check-item rows and routes edits to saveData,
 * deleteBody, resetCheckCode, appendBody and the status buttons. modifyValue, appendValue,
 * saveValue and deleteValue edit the individual readings that each row keeps as
 * valueN/nameN/remarkN keys in its value_ JSON. createAH and createAHByLotNo build stock transfer
 * documents from an inspected document. The handlers share state through per-user MemoryBuffers
 * named from pageCode() plus an action suffix: tbNo and it are kept there between requests, and a
 * "msg" written before a redirect is shown once and cleared by the target page.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckRegisterBEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.TStringList;
import site.diteng.common.custom.plugin.Plugin_FrmTranQC_modify;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.sign.QCManageServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.other.CWCode_Recoder;

@LastModified(main = "李明", name = "李明", date = "2024-02-23")
public abstract class FrmTranQC extends CustomForm {

    /**
     * Turns the user codes stored in the nameN reading keys into display names, in the modify
     * grid's reading column and in getDataOut.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the search icon drawn beside the two warehouse inputs of the hidden transfer panel
     * that modify renders.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the list page: default filters, the search form, the SvrTranQC.search call and a grid
     * whose rows link to modify and copy; a pending one-shot message is shown last.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(pageTitle());

        UIToolbar toolBar = jspPage.getToolBar();

        // 自定义表格
        UISheetUrl section = new UISheetUrl(toolBar);
        // Opens setCustomGrid, which saves its column layout under pageCode(), the same key the
        // grid below loads with loadFromMongo.
        section.addUrl().setSite("%s.setCustomGrid", pageCode()).setName(Lang.as("表格自定义"));

        // The user's buffer under the bare class name; copy, appendBody, appendHead and
        // appendStep2 leave their "msg" here before redirecting to this page, and it is read and
        // cleared at the end of this block.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName())) {
            // 建立查询条件
            var dataRow = new DataRow();
            // Defaults used until the user submits the form: this subclass's type, status_ "-2",
            // and the current month from its first day to its last day.
            dataRow.setValue("type_", this.getType());
            dataRow.setValue("status_", "-2");
            dataRow.setValue("start_date_", new FastDate().toMonthBof());
            dataRow.setValue("end_date_", new FastDate().toMonthEof().toFastDate());

            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).strict(false);
            var style = search.defaultStyle();
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "execute_search");
            // Desktop clients use a separate template id, and the blocks marked with display
            // become selectable rather than hidden by default as they are on phones.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "execute_search_pc");
            }
            // The document-number input is wrapped as the custom search button block, so it is the
            // field shown first in the form.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("单据编号"), "tb_no_")));
            search.addBlock(style.getDate(Lang.as("起始日期"), "start_date_").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.addBlock(style.getDate(Lang.as("截止日期"), "end_date_").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.addBlock(style.getCodeName(Lang.as("商品名称"), "part_code_", DialogConfig.showProductDialog())).display(display);
            search.addBlock(StatusField.get("status_"));
            search.addBlock(style.getString(Lang.as("来源单号"), "src_no_")).display(display);
            search.addBlock(style.getString(Lang.as("管理编号"), "manage_no_"));
            search.addBlock(style.getCodeName(Lang.as("制单人员"), "create_user_", DialogConfig.showUserDialog())).display(display);
            search.addBlock(style.getString(Lang.as("商品类别"), "part_class").readonly(true).dialog("showProductClassDialog")).display(display);
            // Applies saved form settings for this page, after all blocks exist so that each one
            // can be matched.
            search.loadConfig(this);

            // 读取查询表单参数
            search.readAll(getRequest(), "submit", "search");

            // 根据查询条件获取数据
            var svr = QCManageServices.SvrTranQC.search.callLocal(this, dataRow);
            // On a service failure the page shows only the message, with no grid.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // 根据查询数据生成表格
            var form1 = new UIForm(jspPage.getContent());
            var grid = jspPage.createGrid(form1, svr.dataOut());

            // 序号列
            var itField = new ItField(grid);

            // 定义表格字段
            var col1 = new TBNoField(grid, Lang.as("单据编号"), "tb_no_", "status_")
                    .createUrl((ds, url) -> {
                        url.setSite(String.format("%s.modify", this.getClass().getSimpleName()))
                                .putParam("tbNo", ds.getString("tb_no_"));
                    });

            var col2 = new DateField(grid, Lang.as("单据日期"), "tb_date_");

            var col3 = new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
            col3.setDescField("desc_");
            col3.setSpecField("spec_");

            var col4 = new CodeNameField(grid, Lang.as("测试人员"), "check_user_")
                    .setDialog(DialogConfig.showstaffSupDialog());

            var col5 = new StringField(grid, Lang.as("检测方案"), "category_name_", 4);

            var col6 = new StringField(grid, Lang.as("检验批号"), "lot_no_", 4);

            var col7 = new StringField(grid, Lang.as("管理编号"), "manage_no_", 4);

            var col8 = new DoubleField(grid, Lang.as("检测数量"), "check_num_");

            var col9 = new DoubleField(grid, Lang.as("合格数量"), "pass_num_");

            var col10 = new DoubleField(grid, Lang.as("不合格数量"), "fail_num_");

            var col11 = new TBLinkField(grid, Lang.as("来源单号"), "src_no_");

            var col12 = new StringField(grid, Lang.as("来源单序"), "src_it_", 4);
            col12.setAlign("center");

            // Each row gets a copy link; copy() clones the document through the service and
            // returns here with its message.
            var copy = new OperaField(grid);
            copy.setValue(Lang.as("复制")).createUrl((ds, url) -> {
                url.setSite("%s.copy", pageCode()).putParam("tbNo", ds.getString("tb_no_"));
            });

            // Phones stack the columns two per line as small tables; on desktop the columns stay
            // as created and the column manager below arranges them.
            if (getClient().isPhone()) {
                grid.addLine().addItem(itField);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
            }

            // 加载自定义栏位
            var gcm = new GridColumnsManager(this, grid);
            // col12 and the copy column are handed to the column manager in a separate list
            // alongside the grid's own columns; the true flag is passed as is.
            List<AbstractField> list = new ArrayList<>();
            list.add(col12);
            list.add(copy);
            gcm.loadFromMongo(pageCode(), list, true);

            // Shows a message queued by another handler once, then blanks it so a refresh does not
            // show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Column-customisation page for the list grid; the owner page is pageCode(), matching the key
     * execute passes to loadFromMongo, and the action posts back to this method.
     */
    public IPage setCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("FrmQCManage", Lang.as("品检管理"));
        page.addMenuPath(pageCode(), pageTitle());
        page.setOwnerPage(pageCode());
        page.setAction(String.format("%s.setCustomGrid", pageCode()));
        page.call();
        return page;
    }

    /**
     * Shows one document for editing or viewing, depending on status_. It also handles the status
     * buttons posted back to it, adds the hidden transfer panel, and adds the plugin, attachment
     * and print links.
     */
    public IPage modify() throws ServiceExecuteException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();

        // Keeps the read-only partCode field in step with what is typed into part_code_.
        jspPage.addScriptCode(html -> {
            html.println("$('#part_code_').on('input',function(){");
            html.println("    $('#partCode').val($(this).val()); ");
            html.println("});");
        });
        header.setPageTitle(Lang.as("修改检验登记表"));

        var toolBar = jspPage.getToolBar();

        //表格自定义
        var section = new UISheetUrl(toolBar);

        // Plugins are collected before the page is built and are called near the end to attach
        // their own toolbar links.
        List<Plugin_FrmTranQC_modify> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmTranQC_modify.class);

        section.addUrl().setName(Lang.as("表格自定义"))
                .setSite(String.format("%s.setModifyCustomGrid", pageCode()));

        // Opened without try-with-resources because of the many early returns; the finally block
        // closes it on every path.
        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("%s.modify", pageCode()));
        try {
            // 取得待要修改的单号
            var tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                return jspPage;
            }
            //查询单据
            var svr = QCManageServices.SvrTranQC.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            var dataOut = svr.dataOut();
            // 缓存检测方案代码
            buff.setValue("categoryCode", dataOut.head().getString("category_code_"));

            var search = jspPage.createSearch(buff);
            search.setRecord(dataOut.head());
            var partCode = dataOut.head().getString("part_code_");
            // partCode is a display-only copy of the stored part code, because part_code_ itself
            // can be changed through the product dialog.
            search.current().setValue("partCode", partCode);
            search.setSearchTitle(Lang.as("修改"));
            var fdTbNo = new StringField(search, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            var fdPartCode = new StringField(search, Lang.as("商品料号"), "partCode").setReadonly(true);
            var fdPartCode_1 = new CodeNameField(search, Lang.as("商品名称"), "part_code_");
            fdPartCode_1.setNameField("part_name_");
            fdPartCode_1.setDialog(DialogConfig.showProductDialog());
            var fdTbDate = new DateField(search, Lang.as("单据日期"), "tb_date_");
            // Only 入库检验 documents get the inspection-type selector.
            if (this.getType() == QCCheckRegisterHEntity.QCCheckRegisterType.入库检验) {
                var fdInspectType = new OptionField(search, Lang.as("检验类别"), "inspect_type_");
                fdInspectType.copyValues(QCCheckRegisterHEntity.InspectTypeEnum.values());
            }
            var fdUserCode = new CodeNameField(search, Lang.as("检验人员"), "check_user_");
            fdUserCode.setNameField("check_name_");
            fdUserCode.setDialog(DialogConfig.showUserDialog());
            var fdCategoryCode = new CodeNameField(search, Lang.as("检测方案"), "category_code_");
            fdCategoryCode.setNameField("category_name_");
            fdCategoryCode.setDialog("showQCCategoryCodeDialog");
            var fdLotNo = new StringField(search, Lang.as("检验批号"), "lot_no_");
            fdLotNo.setDialog("showLotNoSelectDialog", "lot_num_", "part_code_");
            var fdLotNum=new DoubleField(search, Lang.as("批号数量"), "lot_num_");
            var fdCheckNum = new DoubleField(search, Lang.as("检测数量"), "check_num_");
            var fdReject = new OptionField(search, Lang.as("检测等级"), "reject_");
            fdReject.put("", Lang.as("（空）"));
            fdReject.copyValues(QCCheckRegisterHEntity.QCCheckRegisterReject.values());
            // Each inspection type has its own list of allowed results, so result_ offers a
            // different option set per type; every set starts with an empty choice.
            if (this.getType() == QCCheckRegisterHEntity.QCCheckRegisterType.派工检验) {
                var fd10 = new OptionField(search, Lang.as("检测结果"), "result_");
                fd10.put("", Lang.as("（空）"));
                fd10.copyValues(QCCheckRegisterHEntity.QCResult.getWT());
            } else if (this.getType() == QCCheckRegisterHEntity.QCCheckRegisterType.入库检验) {
                var fd11 = new OptionField(search, Lang.as("检测结果"), "result_");
                fd11.put("", Lang.as("（空）"));
                fd11.copyValues(QCCheckRegisterHEntity.QCResult.getInStock());
            } else if (this.getType() == QCCheckRegisterHEntity.QCCheckRegisterType.出库检验) {
                var fd12 = new OptionField(search, Lang.as("检测结果"), "result_");
                fd12.put("", Lang.as("（空）"));
                fd12.copyValues(QCCheckRegisterHEntity.QCResult.getOutStock());
            } else if (this.getType() == QCCheckRegisterHEntity.QCCheckRegisterType.完工检验) {
                var fd13 = new OptionField(search, Lang.as("检测结果"), "result_");
                fd13.put("", Lang.as("（空）"));
                fd13.copyValues(QCCheckRegisterHEntity.QCResult.getStock());
            }
            var fdReason = new CodeNameField(search, Lang.as("不良原因"), "reason_code_");
            fdReason.setDialog("showQCBadReasonDialog", "category_code_");
            fdReason.setNameField("reason_name_");
            var fdPassNum = new DoubleField(search, Lang.as("合格数量"), "pass_num_");
            // Editing either quantity runs the page script autoCalculateNum so the other count can
            // be recalculated on the client.
            fdPassNum.setOninput("autoCalculateNum(this);");
            var fdFailNum = new DoubleField(search, Lang.as("不合格数量"), "fail_num_");
            fdFailNum.setOninput("autoCalculateNum(this);");
            // Supplier, sample level and temperature/humidity fields exist only for 入库检验
            // documents; the supplier cannot be edited here.
            if (this.getType() == QCCheckRegisterHEntity.QCCheckRegisterType.入库检验) {
                var fdSupName = new CodeNameField(search, Lang.as("厂商简称"), "sup_code_");
                fdSupName.setReadonly(true);
                fdSupName.setNameField("sup_name_");
                fdSupName.setDialog(DialogConfig.showSupDialog());
                var fdSampleLevel = new StringField(search, Lang.as("样品等级"), "sample_level_");
                var fdHumiture = new StringField(search, Lang.as("温湿度"), "humiture_");
            }
            var fdProcName = new StringField(search, Lang.as("制程"), "proc_name_").setReadonly(true);
            var fdManageNo = new StringField(search, Lang.as("管理编号"), "manage_no_");
            var fdRemark = new StringField(search, Lang.as("备注"), "remark_");
            var fdSrcNo = new StringField(search, Lang.as("来源单号"), "src_no_").setReadonly(true);
            //保存
            var bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            if (getClient().isPhone()) {
                bt0.setType("button").setOnclick(String.format("saveTran_phone('%s.saveData',this)", pageCode()));
            } else {
                bt0.setType("button").setOnclick(String.format("saveTran('%s.saveData',this)", pageCode()));
            }
            // 生效
            var bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            //作废
            var bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            //撤销
            ButtonField bt3;
            // The revoke button sends 2 when the document's current status is 2 and 0 otherwise.
            if (dataOut.head().getInt("status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 读取页面数据
            ButtonField submit = search.readAll();
            if (submit != null) {
                var status = Integer.parseInt(submit.getData());
                var svr2 = QCManageServices.SvrTranQC.updateStatus
                        .callLocal(this, DataRow.of("status_", status, "tb_no_", tbNo));
                if (svr2.isFail()) {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    // Updates the in-memory header on success so the title, buttons and links
                    // below follow the new status without a second download.
                    dataOut.head().setValue("status_", status);
                }
            }

            // 判断属性为是否适用批号，用于下面按钮显示调拨！
            var svr3 = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode));
            if (svr3.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            // 是否启用批号
            var useLotNo = svr3.dataOut().getBoolean("UseLotNumber_");
            // With lot numbers enabled the panel's confirm button goes to selectLotNum to pick
            // quantities per lot; otherwise it goes straight to createAH.
            String siteUrl = String.format("%s.%s", this.pageCode(), useLotNo ? "selectLotNum" : "createAH");

            // Binds the header again so the fields show the status written above.
            search.setRecord(dataOut.head());
            var status = dataOut.head().getInt("status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/qcManage/FrmTranQC.js");
            jspPage.addScriptCode(html -> {
                // Passes the current status and company number to the page script, then starts
                // auto-save with the configured interval.
                html.println("page_main(%s,%s);", status, getCorpNo());
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // Hidden transfer panel with source warehouse, target warehouse and quantity inputs;
            // the confirm button calls submitAH with the URL chosen above.
            jspPage.appendContent(html -> {
                html.println("<div id='appendAH' style='display: none;'>");
                html.println("<div>");
                html.println("<label for='SrcWHCode'>%s</label><input type='text' id='SrcWHCode'", Lang.as("调出仓别："));
                html.println("placeholder='%s' readonly='readonly'/>", Lang.as("点击选择调出仓别"));
                html.println("<span>");
                html.println("<a href=\"javascript:%s('SrcWHCode')\">", DialogConfig.showPartStockDialog());
                html.println("<img src='%s'></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin-bottom: 0.5rem;'>");
                html.println("<label for='TarWHCode'>%s</label><input type='text' id='TarWHCode'", Lang.as("调入仓别："));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("点击选择调入仓别"));
                html.println("<span>");
                html.println("<a href=\"javascript:%s('TarWHCode')\">", DialogConfig.showPartStockDialog());
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div>");
                html.println("<label for='Num' style='display: inline-block;min-width: 3.8em;text-align: right;'>%s", Lang.as("数量："));
                html.println("</label><input type='number' id='Num'/>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAH(\"%s\")'>%s</button>", siteUrl, Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 根据单据状态调整标题与按钮
            if (status == 0) {
                header.setPageTitle(Lang.as("修改检验登记表"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看检验登记表"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // Body grid built over the same dataset whose head fills the form above, one line per
            // check item.
            var form1 = new UIForm(jspPage.getContent());
            var grid = new DataGrid(form1);
            grid.setDataSet(dataOut);

            AbstractField it = new StringField(grid, Lang.as("序"), "it_", 2).setShortName("")
                    .setAlign("center");

            var col16 = new StringField(grid, Lang.as("制程"), "proc_name_", 4);

            var col14 = new StringField(grid, Lang.as("工序"), "step_name_", 4);

            // The check item name opens that item's definition in a new window through
            // check_code_.
            var col1 = new StringField(grid, Lang.as("检验项目"), "check_name_", 4)
                    .setShortName("").createUrl((ds, url) -> {
                        url.setSite("FrmQCCheckCode.modify")
                                .putParam("code_", ds.getString("check_code_"))
                                .setTarget("_blank");
                    });

            var col2 = new StringField(grid, Lang.as("单位"), "unit_", 3);

            var col8 = new StringField(grid, Lang.as("检验设备"), "device_", 6);

            var col9 = new StringField(grid, Lang.as("检验标准"), "standard_", 6);
            // Appends the tolerance to the standard text. With standard 10, down 9.5 and up 10.5
            // it prints "10（9.5 - 10.5）"; with only down 9.5 it prints "10 | [9.5 - /]"; with
            // neither it prints just the standard.
            col9.createText((rd, html) -> {
                var standard = rd.getString("standard_");
                var down = rd.getString("float_down_");
                var up = rd.getString("float_up_");

                if (!Utils.isEmpty(down) && !Utils.isEmpty(up)) {
                    html.println("%s（%s - %s）", standard, down, up);
                } else if (!Utils.isEmpty(down) && Utils.isEmpty(up)) {
                    html.println("%s | [%s - /]", standard, down);
                } else if (Utils.isEmpty(down) && !Utils.isEmpty(up)) {
                    html.println("%s | [/ - %s]", standard, up);
                } else {
                    html.println(standard);
                }
            });

            var col3 = new StringField(grid, Lang.as("标准值"), "standard_value_", 4);

            // Entry columns in this grid are read-only unless the status is 0.
            AbstractField col6 = new StringField(grid, Lang.as("检验值"), "avg_value_", 4).setReadonly(status != 0);

            // Shows a row's readings from its value_ JSON: each valueN key is joined with the name
            // for nameN and the text of remarkN. For example
            // {"value1":"3.2","name1":"u1","remark1":"ok"} becomes "3.2,<name of u1>,ok".
            var col4 = new StringField(grid, Lang.as("检验记录"), "value", 6);
            var isPhone = getClient().isPhone();
            col4.createText((rd, html) -> {
                var json = rd.getString("value_");
                DataRow row = new DataRow().setJson(json);
                var sl = new TStringList();
                var n = 1;
                // Link to modifyValue for this row; it carries tbNo and it in the query so that
                // page can store them in its own buffer.
                var tempUrl = String.format(" / <a href=\"%s.modifyValue?tbNo=%s&it=%s\">更多</a>",
                        pageCode(), tbNo, rd.getString("it_"));
                // Fields come in HashSet order, and n counts every field, not only valueN ones, so
                // the desktop link is appended only when the first field visited is a valueN key.
                for (var obj : (HashSet<FieldMeta>) row.getFields()) {
                    var code = obj.code();
                    if (code.startsWith("value")) {
                        var srcTag = code.substring(5);
                        var nameTag = "name" + srcTag;
                        var remarkTag = "remark" + srcTag;
                        // Every part is escaped before being written, because readings, names and
                        // remarks are free text placed straight into the cell HTML.
                        var temp = escapeHtml(row.getString(code));
                        if (row.hasValue(nameTag)) {
                            temp = String.join(",", temp, escapeHtml(userList.getName(row.getString(nameTag))));
                        }
                        if (row.hasValue(remarkTag)) {
                            temp = String.join(",", temp, escapeHtml(row.getString(remarkTag)));
                        }
                        if (n == 1 && !isPhone) {
                            temp += tempUrl;
                        }
                        sl.add(temp);
                    }
                    n++;
                }
                // Phones join the readings with a full-width semicolon and always add the link at
                // the end; desktop puts one reading per line.
                if (isPhone) {
                    sl.setDelimiter("；");
                    html.print(sl.getDelimitedText() + tempUrl);
                } else {
                    sl.setDelimiter("<br>");
                    html.print(sl.getDelimitedText());
                }
            });

            var col5 = new BooleanField(grid, Lang.as("必填否"), "required_", 4);
            col5.setBooleanText(Lang.as("必填"), Lang.as("非必填"));

            var col13 = new StringField(grid, Lang.as("判定方式"), "judge_type_name_", 4);

            AbstractField col15 = new DoubleField(grid, Lang.as("不合格数"), "fail_num_", 4)
                    .setReadonly(status != 0);

            // Colours only results that exactly match the translated pass or fail text; any other
            // value, blank included, prints nothing.
            var col12 = new StringField(grid, Lang.as("检验结果"), "result_", 5).createText((rd, html) -> {
                String result = rd.getString("result_");
                if (Lang.as("合格").equals(result))
                    html.print("<font style='color: green;'>%s<font>", Lang.as("合格"));
                else if (Lang.as("不合格").equals(result))
                    html.print("<font style='color: red;'>%s<font>", Lang.as("不合格"));
            });
            col12.setAlign("center");

            var opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            opera2.createUrl((rd, url) -> {
                // Shows or hides this record's second grid line, the remark line, whose id is
                // built from the record number.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", rd.dataSet().recNo()));
            });

            OperaField fdDelete = null;
            // Delete links and the reset button exist only while the document is editable; the
            // delete script is given the row's it_ and posts it to deleteBody.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((rd, url) -> {
                    url.setSite(String.format("javascript:deleteRowAlter('%s.deleteBody',%s, '%s', '%s')",
                            pageCode(), rd.getInt("it_"), status, getCorpNo()));
                });

                // 重置检验项目
                var urlReset = new UIUrl()
                        .setSite(String.format("%s.resetCheckCode", pageCode()))
                        .putParam("tbNo", dataOut.head().getString("tb_no_"))
                        .putParam("standardNo", dataOut.head().getString("standard_no_"));
                jspPage.getFooter().addButton(Lang.as("重置检验项目"), urlReset.getHref());
            }

            // Second line of each record: a blank first cell, then the remark spanning the rest.
            // With 12 fields on the master line the remark cell spans 11 columns.
            var line1 = grid.getLine(1);
            AbstractField col0 = new StringField(line1, "", "_blank");
            AbstractField col7 = new StringField(line1, Lang.as("备注"), "remark_", 2).setReadonly(status != 0);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdDelete);
                grid.addLine().addItem(col2, col14).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col12, col15).setTable(true);
                grid.addLine().addItem(col16, col4);
                grid.addLine().addItem(col7);
            } else {
                // On desktop the remark line of a record is hidden while remark_ is empty.
                grid.setBeforeOutput((line) -> {
                    line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
                var list = new ArrayList<AbstractField>();
                list.add(col13);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Uses the same "<pageCode>.modify" key as setModifyCustomGrid; the last argument
                // says whether the body has any rows.
                gcm.loadFromMongo(String.format("%s.modify", this.pageCode()), list, grid.dataSet().size() > 0);
            }

            // 附加调拨功能
            UISheetUrl secSpan = new UISheetUrl(toolBar);
            var cwCode = svr3.dataOut().getString("CWCode_");
            var srcNo = dataOut.head().getString("src_no_");
            // A transfer link appears only for an active (status 1) 入库检验 document whose source
            // number is longer than two characters and whose two-character prefix does not map to
            // RN.
            if (!Utils.isEmpty(srcNo) && (srcNo.length() > 2)) {
                if ((status == 1) && (this.getType() == QCCheckRegisterHEntity.QCCheckRegisterType.入库检验)) {
                    TBType tb = TBType.of(srcNo.substring(0, 2));
                    if (tb != TBType.RN) {
                        // The part's default warehouse code is passed to appendAH, the script that
                        // opens the hidden panel.
                        secSpan.addUrl().setSite(String.format("javascript:appendAH('%s')", cwCode))
                                .setName(Lang.as("调拨"));
                    }
                }
            }

            // Voided documents (status -1) get no attachment link; otherwise the current status
            // goes along to the upload page.
            if (status != -1) {
                section.addUrl(NumBadgeItem.get(jspPage, Lang.as("夹带附档"),
                        String.format("%s.uploadFile", this.pageCode()), tbNo))
                        .putParam("status", String.valueOf(status));
            }

            /* 增加其他附加功能 */
            pluginsList.forEach((plugin) -> {
                plugin.modify_attachUrl(dataOut, this.pageCode(), secSpan, cwCode);
            });
            // 打印单据
            secSpan.addUrl().setName(Lang.as("打印单据"))
                    .setSite(String.format("%s.sendPrint", pageCode()))
                    .putParam("service", svr.id())
                    .putParam("key", svr.getExportKey())
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status))
                    .putParam("class", "TExportTranQC")
                    .putParam("printClassName", "TRptTranQC");

            // Shows and clears a message left in the modify buffer by saveData's neighbours,
            // resetCheckCode, appendBody, appendHead or createAH.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * AJAX endpoint for the Save button: merges posted edits into a freshly downloaded document
     * and saves it through SvrTranQC.modify. The reply is the ResultMessage printed to the
     * response, so the method returns null.
     */
    public IPage saveData() throws IOException {
        var rm = new ResultMessage();
        // The posted JSON holds the edited header in head() and one record per edited body row.
        var val = this.getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);
        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.pageCode() + ".modify");
        try {
            var tbNo = dataSet.head().getString("tb_no_");
            // Rejects a post whose header tb_no_ is an empty string before any service call.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            //读取单据
            var svr = QCManageServices.SvrTranQC.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            var dataOut = svr.dataOut();
            // Posted header values overwrite the stored ones, so header fields the client did not
            // send keep their stored values.
            dataOut.head().copyValues(dataSet.head());
            //提交单据
            var defs = new FieldDefs();
            for (var item : Arrays.asList("it_", "unit_", "avg_value_", "device_", "remark_", "fail_num_")) {
                defs.add(item);
            }
            dataSet.first();
            // Each posted row is matched by it_. One unmatched row aborts the whole save, so
            // nothing is written when any row is missing.
            while (dataSet.fetch()) {
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            //执行保存
            var modifySvr = QCManageServices.SvrTranQC.modify.callLocal(this, dataOut);
            // On success the data "reload" is returned with the message so the client script can
            // refresh.
            if (modifySvr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
                rm.setData("reload");
            } else {
                rm.setMessage(modifySvr.message());
            }
        } finally {
            buff.close();
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Column-customisation page for the body grid; it saves under "<pageCode>.modify", the key
     * modify loads on desktop.
     */
    public IPage setModifyCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("FrmQCManage", Lang.as("品检管理"));
        page.addMenuPath(String.format("%s.modify", this.pageCode()), Lang.as("修改"));
        page.setOwnerPage(String.format("%s.modify", this.pageCode()));
        page.setAction(String.format("%s.setModifyCustomGrid", this.pageCode()));
        page.call();
        return page;
    }

    /**
     * Re-creates the check items of a document by calling the appendBody service with only tb_no_
     * and standard_no_, then returns to modify with the outcome as its one-shot message.
     */
    public IPage resetCheckCode() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), this.getClass().getSimpleName() + ".modify")) {
            var tbNo = this.getRequest().getParameter("tbNo");
            var standardNo = this.getRequest().getParameter("standardNo");
            var svr = QCManageServices.SvrTranQC.appendBody
                    .callLocal(this, DataRow.of("tb_no_", tbNo, "standard_no_", standardNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("重置成功！"));
            }
        }

        // The redirect carries no tbNo, so modify falls back to the tbNo already kept in its
        // buffer.
        return new RedirectPage(this, String.format("%s.modify", this.getClass().getSimpleName()));
    }

    /**
     * Appends the check items ticked on the selection page to the current document, one body row
     * per item, then returns to modify.
     */
    public IPage appendBody() {
        // 取得待要修改的单号
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("%s.modify", pageCode()))) {
            var tbNo = buff.getString("tbNo");
            // Without a current document there is no modify page to return to, so the error goes
            // to the list page's buffer and the user lands on the list.
            if (Utils.isEmpty(tbNo)) {
                var buffMode = new MemoryBuffer(BufferType.getUserForm, getUserCode(), pageCode());
                try {
                    buffMode.setValue("msg", String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                } finally {
                    buffMode.close();
                }
                return new RedirectPage(this, pageCode());
            }
            // partCode and categoryCode are read from the "<pageCode>.selectCheckCode" buffer, the
            // one the selection page uses; errors about them are reported on modify.
            try (var buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("%s.selectCheckCode", pageCode()))) {
                var partCode = buff1.getString("partCode");
                if (Utils.isEmpty(partCode)) {
                    buff.setValue("msg", Lang.as("料号不允许为空"));
                    return new RedirectPage(this, String.format("%s.modify", pageCode()));
                }
                var categoryCode = buff1.getString("categoryCode");
                if (Utils.isEmpty(categoryCode)) {
                    buff.setValue("msg", Lang.as("品管类别不允许为空"));
                    return new RedirectPage(this, String.format("%s.modify", pageCode()));
                }

                //追加单身
                var checkBoxName = this.getRequest().getParameterValues("checkBoxName");
                // Nothing ticked sends the user back to the selection page with the message in
                // that page's buffer.
                if (Utils.isEmpty(checkBoxName)) {
                    buff1.setValue("msg", Lang.as("请选择检验项目"));
                    return new RedirectPage(this, String.format("%s.selectCheckCode", pageCode()));
                }

                //组合单身参数值
                var dataIn = new DataSet();
                dataIn.head().setValue("tb_no_", tbNo)
                        .setValue("part_code_", partCode)
                        .setValue("category_code_", categoryCode);
                // Each checked code becomes its own row; the head carries the document, part and
                // category shared by all of them.
                for (var item : checkBoxName) {
                    dataIn.append().setValue("check_code_", item);
                }
                //执行服务
                var svr = QCManageServices.SvrTranQC.appendBody.callLocal(this, dataIn);
                // A service failure also goes back to the selection page so the choice can be
                // corrected.
                if (svr.isFail()) {
                    buff1.setValue("msg", svr.message());
                    return new RedirectPage(this, String.format("%s.selectCheckCode", pageCode()));
                }
                buff.setValue("msg", Lang.as("新增成功"));
                return new RedirectPage(this, String.format("%s.modify", pageCode()));
            }
        }
    }

    /**
     * Starts a new document: configures the shared product picker to call appendHead on selection
     * and keeps the tb request parameter in the modify buffer for appendHead or appendStep2.
     */
    public IPage appendStep1() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("SelectProduct_byPage"));
             var buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName() + ".modify")) {
            buff.setValue("selectTarget", String.format("%s.appendHead", this.pageCode()));
            buff.setValue("selectTitle", Lang.as("选择商品"));
            buff.setValue("proirPage", this.pageCode());
            var tb = this.getRequest().getParameter("tb");
            buff1.setValue("tb", tb);
        }
        // Both buffers are closed by the try block before the redirect, so the values above are
        // stored when the picker page reads them.
        return new RedirectPage(this, "SelectProduct_byPage");
    }

    /**
     * Called by the product picker: creates a new document header of this subclass's type for the
     * chosen part and supplier, with inspection type 样品检验.
     */
    public IPage appendHead() {
        var partCode = this.getRequest().getParameter("partCode");
        var supCode = this.getRequest().getParameter("supCode");
        var type = this.getType();

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName());
             var buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName() + ".modify")) {
            var tb = buff1.getString("tb");
            var svr = QCManageServices.SvrTranQC.appendHead.callLocal(this, DataRow.of("part_code_", partCode,
                    "type_", type, "src_tb_", tb, "inspect_type_", QCCheckRegisterHEntity.InspectTypeEnum.样品检验, "sup_code_", supCode));

            // The message is read before the check because a successful call may still return
            // text, which is shown on modify.
            String message = svr.message();
            if (svr.isFail()) {
                buff.setValue("msg", message);
                return new RedirectPage(this, this.getClass().getSimpleName());
            }
            // A non-empty message from a successful call is queued for modify; a failure is
            // reported on the list page.
            if (!Utils.isEmpty(message)) {
                buff1.setValue("msg", message);
            }
            // The redirect names the new document explicitly, so modify shows it rather than the
            // tbNo left in its buffer.
            return new RedirectPage(this, String.format("%s.modify", this.getClass().getSimpleName()))
                    .put("tbNo", svr.dataOut().getString("tb_no_"));
        }
    }

    // 定义删除单身
    public IPage deleteBody() throws IOException {
        var rm = new ResultMessage();
        var it = this.getRequest().getParameter("it");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("%s.modify", pageCode()))) {
            // 取得待要修改的单号
            var tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                rm.setMessage(String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                // result is set to true on every reply here, including these errors; the outcome
                // is carried only by the message text.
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

            var svr = QCManageServices.SvrTranQC.deleteBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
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
     * Lot-number search page for starting a document from stock: lists lot details and links each
     * one to appendStep2.
     */
    public IPage appendLotNo() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择批号"));
        header.addLeftMenu(this.pageCode(), this.pageTitle());

        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), String.format("%s.appendLotNo", pageCode()))) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            var style = search.defaultStyle();
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_appendLotNo_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_appendLotNo_search_pc");
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("品名"), "Desc_")));
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "startDate_", "endDate_")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Both ends of the date range default to today; submitted values overwrite them in
            // readAll below.
            search.dataRow().setValue("startDate_", new FastDate());
            search.dataRow().setValue("endDate_", new FastDate());
            search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog(DialogConfig.showProductClassDialog()).readonly(true)
                    .placeholder(Lang.as("请点击选择大类")));
            search.addBlock(style.getString(Lang.as("规格"), "Spec_")).display(display);
            search.addBlock(style.getString(Lang.as("批号"), "LotNo_")).display(display);

            // 查询仓别列表
            LinkedHashMap<String, String> cWCodeMap = new LinkedHashMap<>();
            // The warehouse selector starts with the empty-code "all warehouses" entry from
            // getAllCW, followed by every warehouse code.
            List<CWCode_Recoder> CWCode_list = getAllCW();
            for (CWCode_Recoder list : CWCode_list) {
                cWCodeMap.put(list.getCode(), list.getName());
            }
            search.addBlock(style.getString(Lang.as("分仓查询"), "CWCode_").toMap(cWCodeMap)).display(display);
            search.loadConfig(this);
            // 读取查询表单参数
            search.readAll(getRequest(), "submit");

            // The lot query takes the search row as is, including an empty CWCode_ when all
            // warehouses are chosen.
            ServiceSign svr = StockServices.SvrLotNo.lotNodetailed.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            var form1 = new UIForm(jspPage.getContent());
            form1.addHidden("sourcePage", String.format("%s.appendLotNo", pageCode()));
            var grid = jspPage.createGrid(form1, svr.dataOut());

            // 序号列
            var itField = new ItField(grid);

            // 商品代码/名称/规格
            var col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");

            // 批号
            var col2 = new StringField(grid, Lang.as("批号"), "LotNo_", 4);

            // 数量
            var col3 = new StringField(grid, Lang.as("数量"), "Num_", 2);

            // 单位
            var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);

            // 仓别
            var col5 = new StringField(grid, Lang.as("仓别"), "CWCode_", 2);

            // 选择
            var col6 = new OperaField(grid).setValue(Lang.as("选择")).createUrl((ds, url) -> {
                // Selecting a lot passes its number, part code and quantity to appendStep2.
                url.setSite(String.format("%s.appendStep2", pageCode()))
                        .putParam("lotNo", ds.getString("LotNo_"))
                        .putParam("partCode", ds.getString("PartCode_"))
                        .putParam("lotNum", ds.getString("Num_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(itField);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Creates a new document header from a lot chosen on appendLotNo, carrying lot number and lot
     * quantity instead of the supplier and inspection type used by appendHead.
     */
    public IPage appendStep2() {
        var partCode = this.getRequest().getParameter("partCode");
        var lotNo = this.getRequest().getParameter("lotNo");
        var lotNum = this.getRequest().getParameter("lotNum");
        var type = this.getType();

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName());
             var buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName() + ".modify")) {
            // tb is the value appendStep1 saved in the modify buffer; it is sent to the service as
            // src_tb_.
            var tb = buff1.getString("tb");
            var svr = QCManageServices.SvrTranQC.appendHead.callLocal(this, DataRow.of("part_code_", partCode,
                    "type_", type, "src_tb_", tb, "lot_no_", lotNo, "lot_num_", lotNum));

            String message = svr.message();
            if (svr.isFail()) {
                buff.setValue("msg", message);
                return new RedirectPage(this, this.getClass().getSimpleName());
            }
            // As in appendHead, text returned with a successful call goes to modify, while a
            // failure returns to the list page.
            if (!Utils.isEmpty(message)) {
                buff1.setValue("msg", message);
            }
            return new RedirectPage(this, String.format("%s.modify", this.getClass().getSimpleName()))
                    .put("tbNo", svr.dataOut().getString("tb_no_"));
        }
    }

    /**
     * Warehouse options for appendLotNo. An empty-code "all warehouses" entry comes first, then
     * one entry per CWCode_ row using the code as its name; a service failure is thrown as
     * WorkingException.
     */
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item = new CWCode_Recoder("", Lang.as("所有仓别"));
        items.add(item);
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // Only an entry whose code is empty is ever marked selected.
            if("".equals(ds.getString("CWCode_"))){
                item.setSelected("".equals(item.getCode()));
            }
            items.add(item);
        }
        return items;
    }

    // 复制单据
    public IPage copy() {
        var tbNo = this.getRequest().getParameter("tbNo");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.pageCode())) {
            var svr = QCManageServices.SvrTranQC.copy.callLocal(this, DataRow.of("tb_no_", tbNo));
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("复制成功"));
            return new RedirectPage(this, pageCode());
        }
    }

    //打印
    public IPage sendPrint() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint");
             var buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.pageCode() + ".modify")) {
            var status = getRequest().getParameter("status");
            var tbNo = getRequest().getParameter("tbNo");
            var url = String.format("%s.modify?tbNo=%s", pageCode(), tbNo);
            var printClassName = getRequest().getParameter("printClassName");
            // Without a print class the job is not queued; the user goes back to modify with a
            // message asking to click the print link again.
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg", Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
                return new RedirectPage(this, url);
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.QC.name());
            buff.setValue("tableName", "qc_check_registerh");
            buff.setValue("lastUrl", url);
            //值
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The print class name is sent as a key with an empty value, next to the service id,
            // export key, document, status and export class.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Page for the readings of one check item: lists its valueN/nameN/remarkN entries, allows
     * adding, editing and deleting them while the row is not final, and shows every check item of
     * the document as a side menu with its reading count.
     */
    public IPage modifyValue() {
        UICustomPage jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("填写检验值"));
        header.addLeftMenu(String.format("%s.modify", this.pageCode()), String.format(Lang.as("修改%s"), this.pageTitle()));

        jspPage.addScriptFile("js/qcManage/FrmTranQC.js");
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptCode((html) -> {
            html.println("$('#value').keydown(function(e){if (e.which == 13) appendValue('%s');});", this.pageCode());
            html.println("$('#value').focus();");
        });

        UIFooter footer = jspPage.getFooter();

        UISheetUrl section1 = new UISheetUrl(jspPage.getToolBar());
        section1.setCaption(Lang.as("检验项目"));

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("%s.modifyValue", pageCode()))) {
            // 取得待要修改的单号
            var tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到单据编号"));
            }
            //取得单序
            var it = jspPage.getValue(buff, "it");
            if (Utils.isEmpty(it)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到单序"));
            }
            //读取单身
            var svr = QCManageServices.SvrTranQC.downloadBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            // value_ holds a row's readings as a JSON object with keys such as value1, name1 and
            // remark1.
            var headOut = svr.dataOut().head();
            var dataRow = new DataRow().setJson(headOut.getString("value_"));
            //取得最大序号
            var maxIndex = dataRow.fields().names().stream().filter((item) -> item.startsWith("value"))
                    .mapToInt((item) -> Integer.valueOf(item.substring(5)))
                    .max().orElse(0);
            var isFinal = headOut.getBoolean("final_");
            // A final row accepts no new readings, and its value and remark columns are read-only
            // below.
            if (!isFinal) {
                new UIText(footer.getOperation()).setText("&nbsp;" + Lang.as("检验值："));
                new UIInputText().setId("value").setOwner(footer.getOperation());
                footer.addButton(Lang.as("增加"), String.format("javascript:appendValue('%s')", this.pageCode()));
            }
            //读取主档
            svr = QCManageServices.SvrTranQC.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet bodyList = svr.dataOut();
            // The next-item link appears while it is below the number of body rows: viewing it 2
            // of 3 rows links to it 3.
            if (Integer.parseInt(it) < svr.dataOut().size()) {
                footer.addButton(Lang.as("检验下一条"), String.format("%s.modifyValue?tbNo=%s&it=%s", pageCode(), tbNo, Integer.parseInt(it) + 1));
            }

            jspPage.addScriptCode((html) -> {
                // 自动保存
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                //计算检验值的平均值
                html.print("$('table [name=\"value\"],table [name=\"remark\"]').on(\"input\", function() {");
                // 检验值或备注输入时，触发平均值的重新计算
                html.print("$(\"form [name='avg_value_']\").trigger('input')");
                html.print("});");
                // page_main2 receives the highest index so the script knows the next free reading
                // number.
                html.println("page_main2(%s);", maxIndex);
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setRecord(headOut);
            search.setSearchTitle(Lang.as("检验内容"));
            new StringField(search, Lang.as("检验项目"), "check_name_").setReadonly(true);
            new StringField(search, Lang.as("单位"), "unit_").setReadonly(true);
            new StringField(search, Lang.as("标准值"), "standard_value_").setReadonly(true);
            new DoubleField(search, Lang.as("平均值"), "avg_value_").setReadonly(true);
            new StringField(search, Lang.as("浮动下限"), "float_down_").setReadonly(true);
            new StringField(search, Lang.as("浮动上限"), "float_up_").setReadonly(true);
            new OptionField(search, Lang.as("判定方式"), "judge_type_")
                    .copyValues(QCCheckCodeEntity.JudgeTypeEnum.values()).setReadonly(true);
            new StringField(search, Lang.as("检验结果"), "result_").setReadonly(true);
            new DoubleField(search, Lang.as("合格数量"), "pass_num_");
            var bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            if (getClient().isPhone()) {
                bt0.setType("button").setOnclick(String.format("saveTran_phone('%s.saveValue',this)", pageCode()));
            } else {
                bt0.setType("button").setOnclick(String.format("saveTran('%s.saveValue',this)", pageCode()));
            }
            search.readAll();

            // Readings as one record each, numbered by their stored index; the same builder is
            // used by saveValue and deleteValue so the it numbers match.
            var dataOut = getDataOut(dataRow, maxIndex);

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it2 = new StringField(grid, Lang.as("序"), "it", 2).setAlign("center").setShortName("");
            var col1 = new StringField(grid, Lang.as("检验值"), "value", 5);
            col1.setReadonly(isFinal);
            var col2 = new StringField(grid, Lang.as("检验人员"), "name", 5);
            var col3 = new StringField(grid, Lang.as("备注"), "remark", 5);
            col3.setReadonly(isFinal);

            AbstractField col4 = null;
            if (!isFinal) {
                col4 = new OperaField(grid).setShortName("").setValue(Lang.as("删除"));
                col4.createUrl((rd, url) -> {
                    url.setSite("javascript:deleteAlter('%s.deleteValue',%s)", pageCode(), rd.getInt("it"));
                });
            }

            // On phones the value and remark cells are inputs whose data attribute carries the
            // reading number as JSON, used by onGridEdit_phone.
            if (isPhone()) {
                col1.createText((rd, html) -> {
                    var temp = "<input type='text' role='value' value='%s' data-value='%s' style='width: 20em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    html.println(temp, escapeHtml(rd.getString("value")), DataRow.of("it", rd.getString("it")).toString());
                });
                col3.createText((rd, html) -> {
                    var temp = "<input type='text' role='remark' value='%s' data-remark='%s' style='width: 20em;margin-left: 1em;' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    html.println(temp, escapeHtml(rd.getString("remark")), DataRow.of("it", rd.getString("it")).toString());
                });
                grid.addLine().addItem(it2, col2, col4);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            //生成左边导航条
            while (bodyList.fetch()) {
                var urlIt = bodyList.getString("it_");
                svr = QCManageServices.SvrTranQC.downloadBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", urlIt));
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                var outHead = svr.dataOut().head();
                var outDs = new DataRow().setJson(outHead.getString("value_"));
                int lastNum = outDs.fields().names().stream().filter((item) -> item.startsWith("value"))
                        .mapToInt((item) -> Integer.valueOf(item.substring(5)))
                        .max().orElse(0);
                var body = getDataOut(outDs, lastNum);
                var bodyCount = body.size();
                // A single reading with an empty value counts as none, so an item with only a
                // blank entry shows (0).
                if (body.size() == 1 && Utils.isEmpty(body.getString("value"))) {
                    bodyCount = 0;
                }
                var url = section1.addUrl();
                url.setSite(String.format("%s.modifyValue?tbNo=%s&it=%s", pageCode(), tbNo, urlIt))
                        .setName(String.format("%s(%d)", bodyList.getString("check_name_"), bodyCount));
                // The item currently being edited is marked with the id sectionActive.
                if (urlIt.equals(it)) {
                    url.setId("sectionActive");
                }
            }
            return jspPage;
        }
    }

    /**
     * Adds the reading typed in the footer to the current row through the service, using the tbNo
     * and it kept by modifyValue, then reloads that page with the outcome message.
     */
    public IPage appendValue() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("%s.modifyValue", pageCode()))) {
            var tbNo = buff.getString("tbNo");
            var it = buff.getString("it");
            var value = this.getRequest().getParameter("value");

            var svr = QCManageServices.SvrTranQC.appendValue
                    .callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it, "value_", value));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("%s.modifyValue", this.pageCode()));
            }
            buff.setValue("msg", Lang.as("增加成功"));

            return new RedirectPage(this, String.format("%s.modifyValue", this.pageCode()));
        }
    }

    /**
     * AJAX endpoint for Save on modifyValue: rebuilds the stored readings, overwrites value and
     * remark from the post, and writes them back through modifyValue.
     */
    public IPage saveValue() throws IOException {
        var rm = new ResultMessage();
        var val = this.getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), String.format("%s.modifyValue", pageCode()))) {
            var tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            //取得单序
            var it = buff.getString("it");
            if (Utils.isEmpty(it)) {
                rm.setMessage(Lang.as("单序不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            //取得单身资料
            var svr = QCManageServices.SvrTranQC.downloadBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
            // Starts from the stored readings rather than the post, so readings the client did not
            // send are kept.
            var value = new DataRow().setJson(svr.dataOut().head().getString("value_"));
            var maxIndex = value.fields().names().stream().filter((item) -> item.startsWith("value"))
                    .mapToInt((item) -> Integer.valueOf(item.substring(5)))
                    .max().orElse(0);
            var dataOut = getDataOut(value, maxIndex);
            dataOut.head().setValue("tb_no_", tbNo)
                    .setValue("it_", it);
            // pass_num_ is changed only when the client sent it.
            if (dataSet.head().hasValue("pass_num_")) {
                dataOut.head().setValue("pass_num_", dataSet.head().getValue("pass_num_"));
            }

            //提交单据
            var defs = new String[]{"it", "value", "remark"};
            // Each posted reading is matched by it; one unknown number aborts the save before the
            // service is called.
            while (dataSet.fetch()) {
                if (!dataOut.locate("it", dataSet.getInt("it"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            var svr2 = QCManageServices.SvrTranQC.modifyValue.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("修改成功"));
                rm.setData("reload");
            }
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * AJAX endpoint for deleting one reading: rebuilds the readings, removes the one whose it
     * equals the it parameter, renumbers the rest and saves them through modifyValue.
     */
    public IPage deleteValue() throws IOException {
        var deleteIt = this.getRequest().getParameter("it");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("%s.modifyValue", pageCode()))) {
            var rm = new ResultMessage();
            // 取得待要修改的单号
            var tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                rm.setMessage(String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            var it = buff.getString("it");
            if (Utils.isEmpty(it)) {
                rm.setMessage(Lang.as("单序不允许为空"));
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            var svr = QCManageServices.SvrTranQC.downloadBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
            var outHead = svr.dataOut().head();
            var inHead = new DataRow().setJson(outHead.getString("value_"));
            var maxIndex = inHead.fields().names().stream().filter((item) -> item.startsWith("value"))
                    .mapToInt((item) -> Integer.valueOf(item.substring(5)))
                    .max().orElse(0);
            var dataOut = getDataOut(inHead, maxIndex);
            // The stored pass_num_ is sent back with the readings, so deleting a reading does not
            // change it.
            dataOut.head().setValue("tb_no_", tbNo)
                    .setValue("it_", it).setValue("pass_num_", outHead.getDouble("pass_num_"));

            // 删除指定的检验值
            if (dataOut.locate("it", deleteIt)) {
                dataOut.delete();
            }

            // 重新编排序号
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("it", dataOut.recNo());
            }

            //重新提交单据
            var svr2 = QCManageServices.SvrTranQC.modifyValue.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功"));
                rm.setData("reload");
                // Runs only after the readings are saved, removing the matching record from
                // qc_make_sn_check.
                deleteMakeCheck(tbNo, it, deleteIt);
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Removes from qc_make_sn_check the record tied to a deleted reading. The body row's UID_
     * selects its records, and the record whose 1-based position equals deleteIt is deleted; a
     * missing header or body row ends the method with nothing removed.
     */
    private void deleteMakeCheck(String qcNo, String bodyIt, String deleteIt) {
        EntityOne<QCCheckRegisterHEntity> checkHead = EntityOne.open(this, QCCheckRegisterHEntity.class, qcNo);
        if (checkHead.isEmpty()) {
            return;
        }

        EntityOne<QCCheckRegisterBEntity> checkBody = EntityOne.open(this, QCCheckRegisterBEntity.class, qcNo, bodyIt);
        if (checkBody.isEmpty()) {
            return;
        }
        int bid = checkBody.get().getUID_();

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "qc_make_sn_check");
        query.add("where corp_no_='%s' and bid_=%s", this.getCorpNo(), bid);
        query.open();
        while (query.fetch()) {
            if (deleteIt.equals(String.valueOf(query.recNo()))) {
                query.delete();
            }
        }
    }

    /**
     * Null becomes an empty string; & is replaced first so the entities added afterwards are not
     * escaped again. For example a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Turns a value_ row into one record per reading index from 1 to maxIndex with it, value,
     * display name and remark. An index with none of valueN, nameN or remarkN is skipped, so keys
     * value1 and value3 give records with it 1 and 3, and a maxIndex of 0 gives an empty set.
     */
    private DataSet getDataOut(DataRow dataRow, int maxIndex) {
        DataSet dataOut = new DataSet();
        for (int i = 1; i <= maxIndex; i++) {
            var valueField = "value" + i;
            var nameField = "name" + i;
            var remakeField = "remark" + i;
            if (!dataRow.exists(valueField) && !dataRow.exists(nameField) && !dataRow.exists(remakeField)) {
                continue;
            }
            dataOut.append();
            dataOut.setValue("it", i);
            dataOut.setValue("value", dataRow.getString(valueField));
            // The stored user code is replaced by its display name here, so the name column holds
            // names, not codes.
            dataOut.setValue("name", userList.getName(dataRow.getString(nameField)));
            dataOut.setValue("remark", dataRow.getString(remakeField));
        }
        return dataOut;
    }

    /**
     * Read-only list of the lot numbers tied to the document whose tbNo is kept in this page's
     * buffer.
     */
    public IPage searchLotNo() {
        var jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("查看批号"));
        header.addLeftMenu(String.format("%s.modify", this.pageCode()), String.format(Lang.as("修改%s"), this.pageTitle()));

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("%s.searchLotNo", pageCode()))) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            var svr = QCManageServices.SvrTranQC.searchLotNo.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            var dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
            var col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            var col3 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
            var col4 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            var col5 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            var col6 = new RadioField(grid, Lang.as("类型"), "Type_", 2);
            col6.add(LotNoDetailEntity.LotNoTypeEnum.values());
            var col7 = new DoubleField(grid, Lang.as("数量"), "Num_");

            if (this.isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Lets the user enter a transfer quantity per lot of the current document; the footer button
     * posts the grid to createAHByLotNo.
     */
    public IPage selectLotNum() {
        var jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.addLeftMenu(String.format("%s.modify", this.pageCode()), String.format(Lang.as("查看%s"), this.pageTitle()));
        header.setPageTitle(Lang.as("选择批号数量"));

        var footer = jspPage.getFooter();
        jspPage.addScriptFile("js/modifyDocument-7.js");

        footer.addButton(Lang.as("生成调拨单"), String.format("javascript:saveTran('%s.createAHByLotNo')", this.pageCode()));

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("%s.selectLotNum", pageCode()))) {
            try (var buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.pageCode() + ".modify")) {
                // 取得待要调拨的入库仓别
                var tarWHCode = jspPage.getValue(buff, "tarWHCode");
                // 取得待要修改的单号
                var tbNo = buff1.getString("tbNo");
                //读取单据中的批号
                var svr = QCManageServices.SvrTranQC.searchLotNo.callLocal(this, DataRow.of("tb_no_", tbNo));
                if (svr.isFail(jspPage::setMessage)) {
                    return jspPage;
                }

                var dataOut = svr.dataOut();
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                AbstractField it = new ItField(grid);
                var col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                var col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                var col3 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                var col4 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                var col5 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                var col8 = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
                var col6 = new RadioField(grid, Lang.as("类型"), "Type_", 2);
                col6.add(LotNoDetailEntity.LotNoTypeEnum.values());
                var col7 = new DoubleField(grid, Lang.as("批号数量"), "UnuseNum_");
                var col9 = new DoubleField(grid, Lang.as("数量"), "Num");
                // Num is the only editable column; createAHByLotNo skips any row whose Num is zero
                // or less.
                col9.setReadonly(false);

                if (this.isPhone()) {
                    grid.addLine().addItem(it, col1, col2);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col9).setTable(true);
                }
            }
        }

        return jspPage;
    }

    /**
     * Creates one stock transfer document for the inspected part from the panel's source
     * warehouse, target warehouse and quantity, then returns to modify with a link to it.
     */
    public IPage createAH() {
        var srcWHCode = this.getRequest().getParameter("srcWHCode");
        var tarWHCode = this.getRequest().getParameter("tarWHCode");
        Double num = Double.valueOf(this.getRequest().getParameter("num"));

        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), String.format("%s.modify", pageCode()))) {
            var tbNo = buff.getString("tbNo");
            // 1.生成单头
            DataSet dataIn = createHead(srcWHCode, tarWHCode, tbNo);
            ServiceSign svr = QCManageServices.SvrTranQC.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("%s.modify", this.pageCode())).put("tbNo", tbNo);
            }
            var dsQC = svr.dataOut().head();
            var partCode = dsQC.getString("part_code_");
            var tarWH = EntityQuery.findOne(this, StockCWListEntity.class, tarWHCode);
            // Transit days come from the target warehouse record and default to 0 when no such
            // warehouse is found.
            var wayDays = tarWH.map(StockCWListEntity::getWayDays_).orElse(0);

            // Copied by position: Code_ from the product lookup goes to PartCode_, and the other
            // names stay the same.
            var sourceFields = new String[]{"Code_", "Desc_", "Spec_",
                    "Unit_", "Unit1_", "Rate1_", "Stock_", "OriUP_"};
            var targetFields = new String[]{"PartCode_", "Desc_", "Spec_",
                    "Unit_", "Unit1_", "Rate1_", "Stock_", "OriUP_"};
            ServiceSign svr2 = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                    DataRow.of("PartCode_", partCode, "CWCode_", srcWHCode, "TB_", TBType.AH.name()));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, String.format("%s.modify", this.pageCode())).put("tbNo", tbNo);
            }

            DataSet dataSource = svr2.dataOut();
            dataIn.append();
            dataIn.copyRecord(dataSource.current(), sourceFields, targetFields);
            dataIn.setValue("CorpNo_", this.getCorpNo());
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Num_", num);
            dataIn.setValue("SrcCWCode_", srcWHCode);
            dataIn.setValue("TarCWCode_", tarWHCode);
            dataIn.setValue("Remark_", "");
            dataIn.setValue("Final_", false);
            // A zero conversion rate is treated as 1, which keeps the Num1_ division below from
            // dividing by zero.
            if (dataIn.getDouble("Rate1_") == 0)
                dataIn.setValue("Rate1_", 1);
            dataIn.setValue("WayDays_", wayDays);
            // Quantity in the second unit: 24 with Rate1_ 12 gives Num1_ 2.
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
            // 2.生成单据
            ServiceSign svr3 = StockServices.TAppTranAH.modify.callLocal(this, dataIn);
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, String.format("%s.modify", this.pageCode())).put("tbNo", tbNo);
            }
            String ahNo = svr3.dataOut().head().getString("TBNo_");
            // On success the message embeds a link to the new transfer document, shown when modify
            // reloads.
            buff.setValue("msg", String.format("%s<a href='TFrmTranAH.modify?tbNo=%s'>%s</a>",
                    Lang.as("生成调拨单成功："), ahNo, ahNo));
            return new RedirectPage(this, String.format("%s.modify", this.pageCode())).put("tbNo", tbNo);
        }
    }

    /**
     * AJAX endpoint for selectLotNum: builds one transfer document with a row per lot that has a
     * positive quantity, looking up each lot's stock details first.
     */
    public IPage createAHByLotNo() throws IOException {
        var rm = new ResultMessage();
        var val = this.getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), String.format("%s.selectLotNum", pageCode()))) {
            try (var buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), String.format("%s.modify", pageCode()))) {
                var tbNo = buff2.getString("tbNo");
                if ("".equals(tbNo)) {
                    rm.setMessage(Lang.as("单号不能为空"));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // 读取检验单
                var svr2 = QCManageServices.SvrTranQC.download.callLocal(this, DataRow.of("tb_no_", tbNo));
                if (svr2.isFail()) {
                    rm.setMessage(svr2.message());
                    getResponse().getWriter().print(rm);
                    return null;
                }
                var tarWHCode = buff.getString("tarWHCode");
                var dsQC = svr2.dataOut().head();

                // Copied by position, so the lot record's TBNo_ goes to PostCode_ and Code_ to
                // PartCode_; the transfer's own TBNo_ is set afterwards.
                var sourceFields = new String[]{"Code_", "Desc_", "Spec_",
                        "Unit_", "Rate1_", "Stock", "TBNo_", "LotNo_"};
                var targetFields = new String[]{"PartCode_", "Desc_", "Spec_",
                        "Unit_", "Rate1_", "Stock_", "PostCode_", "LotNo_"};
                var partCode = dsQC.getString("part_code_");
                // 1.生成单头
                var srcWHCode = dataSet.getString("CWCode_");
                DataSet dataIn = createHead(srcWHCode, tarWHCode, tbNo);
                //2.生成单身
                while (dataSet.fetch()) {
                    var num = dataSet.getDouble("Num");
                    if (num <= 0) {
                        continue;
                    }
                    var lotNo = dataSet.getString("LotNo_");
                    var cwCode = dataSet.getString("CWCode_");
                    var svr = StockServices.SvrLotNo.importLotNo.callLocal(this,
                            DataRow.of("PartCode_", partCode,
                                    "LotNo", lotNo, "CWCode_",
                                    cwCode, "Stock", "Stock"));
                    // A failed lookup for any lot aborts the whole transfer before anything is
                    // saved.
                    if (svr.isFail()) {
                        rm.setMessage(svr.message());
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                    DataSet dsLot = svr.dataOut();

                    dataIn.append();
                    dataIn.copyRecord(dsLot.current(), sourceFields, targetFields);
                    dataIn.setValue("CorpNo_", this.getCorpNo());
                    dataIn.setValue("TBNo_", tbNo);
                    dataIn.setValue("It_", dataIn.recNo());
                    dataIn.setValue("Num_", num);
                    dataIn.setValue("SrcCWCode_", cwCode);
                    dataIn.setValue("TarCWCode_", tarWHCode);
                    dataIn.setValue("Remark_", "");
                    dataIn.setValue("Final_", false);
                    if (dataIn.getDouble("Rate1_") == 0)
                        dataIn.setValue("Rate1_", 1);
                    dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
                }
                // When every posted row had a quantity of zero or less nothing was appended, and
                // no service call is made.
                if (dataIn.eof()) {
                    rm.setMessage(Lang.as("没有需要生成的调拨单的明细"));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // 3.生成单据
                ServiceSign svr3 = StockServices.TAppTranAH.modify.callLocal(this, dataIn);
                if (svr3.isFail()) {
                    rm.setMessage(svr3.message());
                    getResponse().getWriter().print(rm);
                    return null;
                }
                String ahNo = svr3.dataOut().head().getString("TBNo_");
                rm.setMessage(String.format("%s<a href='TFrmTranAH.modify?tbNo=%s'>%s</a>",
                        Lang.as("生成调拨单成功："), ahNo, ahNo));
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Opens the shared attachment page under this form's id, with a menu path back to modify.
     */
    public IPage uploadFile() throws Exception {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.addMenuPath(String.format("%s.modify", this.pageCode()), Lang.as("修改检验登记表"));
        annex.setFormId(this.pageCode());
        return annex.execute();
    }

    /**
     * Upload and delete are delegated to the shared attachment form, scoped by pageCode() so each
     * subclass keeps its own attachments.
     */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex annex = (FrmUploadAnnex) Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId(this.pageCode());
        return annex.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex annex = (FrmUploadAnnex) Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId(this.pageCode());
        return annex.deleteFile();
    }

    /**
     * 创建调拨单单头
     */
    private DataSet createHead(String srcWHCode, String tarWHCode, String qcNo) {
        DataSet dataIn = new DataSet();
        DataRow headIn = dataIn.head();
        // New transfers are dated today, not final, at status "0", with the inspection document
        // number in Remark_ as the link back to it.
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("SrcWHCode_", srcWHCode);
        headIn.setValue("TarWHCode_", tarWHCode);
        headIn.setValue("Final_", false);
        headIn.setValue("Status_", "0");
        headIn.setValue("Remark_", qcNo);
        return dataIn;
    }

    /**
     * Supplied by each subclass; it selects the documents listed, the result options offered, the
     * type-only fields and the transfer link, and the page title.
     */
    public abstract QCCheckRegisterHEntity.QCCheckRegisterType getType();

    /**
     * The simple class name is the base of every buffer key and page URL here, such as
     * "<pageCode>.modify".
     */
    public String pageCode() {
        return this.getClass().getSimpleName();
    }

    /**
     * Uses the first two characters of the type's enum name: 入库检验 gives 入库 followed by the
     * translated title text.
     */
    public String pageTitle() {
        return getType().name().substring(0, 2) + Lang.as("检验登记表");
    }
}
