/*
 * Serves the batch purchase-request document pages: a searchable list, a detail page for one
 * document, picking production orders to add as lines, importing weekly or monthly production
 * plans, saving edits, changing status and closing, plus an MRP summary page that can turn the
 * results into orders. Every data read and write goes through the TradeServices.SvrTranNA service
 * calls; this class only builds pages, collects request input and redirects. Pages share state
 * through per-user MemoryBuffer entries named "FrmTranNA", "FrmTranNA.modify",
 * "FrmTranNA.selectMK" and "FrmTranNA.totalInfo". The document number sits under "tbNo" and
 * one-shot messages sit under "msg", which the next page shows once and then clears. The MRP run
 * is queued as a five-stage MessageGroup whose project name ties the summary page to its latest
 * run.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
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
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.make.entity.MakePlanEntity;
import com.sytenix.make.queue.QueueMrp1;
import com.sytenix.make.queue.QueueMrp2;
import com.sytenix.make.queue.QueueMrp3;
import com.sytenix.make.queue.QueueMrp4;
import com.sytenix.make.queue.QueueMrp5;
import com.sytenix.make.queue.data.QueueMrp1Data;
import com.sytenix.make.queue.data.QueueMrp3Data;
import com.sytenix.make.services.SvrTranNA;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.entity.TranNaHEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form in the TMake module under the daily-operations menu and guarded by the
 * make.purchase.manage permission. Prototype scope gives each Spring lookup a new instance.
 */
@Webform(module = "TMake", name = "批次申购单", group = MenuGroupEnum.日常操作)
@Permission("make.purchase.manage")
@Component
@Scope("prototype")
public class FrmTranNA extends CustomForm {

    /**
     * Used only by totalInfo, to find the latest queued MRP group for a document by its project
     * name and see whether that run has finished.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;

    /**
     * Builds the list page. It fills default search values, lets the buffer and the request
     * override them, queries the service, and then renders the results as phone cards or as a
     * desktop grid.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("批次申购单"));

        UIToolbar toolBar = jspPage.getToolBar();

        {
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine(Lang.as("维护批次申购单，用于处理制令单批次将需求用量计算出来"));
        }

        UIFooter footer = jspPage.getFooter();

        // The add button appears only for users who hold append rights on make.purchase.manage. It
        // leads to appendHead, which creates a header and redirects into modify.
        PassportRecord ps = new PassportRecord(this, "make.purchase.manage");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加"), "FrmTranNA.appendHead");
        }
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        jspPage.addScriptCode(html -> html.print("trCheck();"));
        // 记录传入的参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmTranNA.class.getSimpleName())) {

            // 设置查询条件初始化值
            DataRow dataRow = new DataRow();
            // The default date range is the current calendar month, from its first day to its last
            // day.
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            dataRow.setValue("status_", "-2");
            // These values are only starting points. The form is bound to the user's buffer and
            // reads the submitted request later, so the values the service finally gets are in
            // search.dataRow() after readAll.
            dataRow.setValue("MaxRecord_", 500);

            // 搜索框
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(FrmTranNA.class.getSimpleName());
            // Phones start with the extra filters hidden and use the plain template. Other clients
            // show the filters as selectable and use the "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmTranNA.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmTranNA.class.getSimpleName() + "_execute_search_pc");
            }
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(display);
            search.addBlock(
                            style.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To").required(true).placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(display);
            var fdStatus = style.getString(Lang.as("单据状态"), "status_");
            fdStatus.toMap(TBStatusEnum.statusMap);
            search.addBlock(fdStatus).display(display);
            var fdMode = style.getString(Lang.as("结案状态"), "finish_");
            // An empty key offers an all-states choice. Each NaFinish constant is then keyed by
            // its ordinal as a string, for example the first constant becomes "0". This matches
            // the stored finish_ values, because updateFinish also sends ordinals.
            fdMode.toMap("", Lang.as("所有状态"));
            for (var item : TranNaHEntity.NaFinish.values()) {
                fdMode.toMap("" + item.ordinal(), item.name());
            }
            search.addBlock(fdMode).display(display);

            search.loadConfig(this);
            search.strict(false);
            // Reads the posted search fields into the form's dataRow. strict(false) is set just
            // before this call.
            search.readAll(getRequest(), "submit");

            // 数据库查询
            var svr = TradeServices.SvrTranNA.search.callLocal(this, search.dataRow());
            // On a service failure the page shows only the error message, with no result list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phones get card-style chunks and other clients get a DataGrid. Both are fed the same
            // dataOut.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var style2 = chunk.defaultStyle();
                var style5 = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(style2.getIt());
                // The link lambda takes no record argument. It reads tb_no_ from whichever record
                // dataOut is positioned on when the URL is built, and links to modify with that
                // number as tbNo.
                block1.slot1(style5.getTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranNA.modify");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));
                var block2 = new VuiBlock2101(chunk);
                block2.slot0(style2.getRowString(Lang.as("单据日期"), "tb_date_"));
                block2.slot1(style2.getRowString(Lang.as("管理编号"), "manage_no_"));
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(style2.getRowNumber(Lang.as("计算模式"), "mode_").toList(TranNaHEntity.NaMode.values()));
                block3.slot1(style2.getRowNumber(Lang.as("结案状态"), "finish_").toList(TranNaHEntity.NaFinish.values()));
                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style2.getRowString(Lang.as("备注"), "remark_"));
                var block5 = new VuiBlock2101(chunk);
                block5.slot0(style2.getRowString(Lang.as("更新人员"), "update_name"));
                block5.slot1(style2.getRowString(Lang.as("更新时间"), "update_date_"));
                var block6 = new VuiBlock2101(chunk);
                block6.slot0(style2.getRowString(Lang.as("建档人员"), "create_name"));
                block6.slot1(style2.getRowString(Lang.as("建档时间"), "create_date_"));
            } else {
                var form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                var grid = new DataGrid(form2);
                grid.setDataSet(dataOut);
                {
                    new ItField(grid);
                    AbstractField col1 = new TBNoFieldNew(grid, Lang.as("单据编号"), "tb_no_", "status_");
                    // The URL is built from dataOut's current record, not from the record argument
                    // passed in. This yields the right number only while the grid moves dataOut's
                    // cursor as it renders each row.
                    col1.createUrl((record, url) -> {
                        url.setSite("FrmTranNA.modify");
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                    });
                    new DateField(grid, Lang.as("单据日期"), "tb_date_");
                    // The mode and finish columns use the NaMode and NaFinish constants to turn
                    // the stored numbers into readable labels.
                    new RadioField(grid, Lang.as("计算模式"), "mode_", 4).add(TranNaHEntity.NaMode.values());
                    new RadioField(grid, Lang.as("结案状态"), "finish_", 4).add(TranNaHEntity.NaFinish.values());
                    new StringField(grid, Lang.as("管理编号"), "manage_no_", 6);
                    new StringField(grid, Lang.as("备注"), "remark_", 10);
                    new StringField(grid, Lang.as("更新人员"), "update_name");
                    new DateField(grid, Lang.as("更新时间"), "update_date_", 10);
                    new StringField(grid, Lang.as("建档人员"), "create_name", 6);
                    new DateField(grid, Lang.as("建档时间"), "create_date_");

                    // A second line under each row shows the sign-off progress text. The
                    // before-output hook hides that line whenever CheckRecord is empty.
                    var line2 = grid.getLine(1);
                    new StringField(line2, "", "blank");
                    new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("CheckRecord"))));

                    // The progress cell spans as many columns as the master line has fields, so it
                    // fills the row width below the main cells.
                    line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                }
            }
            // Shows a message left by another action, such as a failed appendHead, and then clears
            // it so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds the detail page for the document whose number is held in the "FrmTranNA.modify"
     * buffer. It also applies a status change when one of the status buttons was submitted, and it
     * decides which buttons and links fit the current status and closed state.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranNA", Lang.as("批次申购单"));
        header.setPageTitle(Lang.as("内容"));

        UIToolbar toolBar = jspPage.getToolBar();
        {
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine(Lang.as("维护批次申购单内容"));
        }

        // This buffer is not opened in a try-with-resources block. The finally block below closes
        // it on every return path.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.modify");

        try {
            // tbNo is read against the modify buffer. deleteBody, saveData, selectMK, updateFinish
            // and importMakePlan later read it back from this same buffer, so this page has to
            // have been opened for a document first.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的批次申购单号！"));
                return jspPage;
            }
            // 连接到后台服务，获取单据内容
            var svr = TradeServices.SvrTranNA.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId(search.getId());
            search.setAction("FrmTranNA.modify");
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle(Lang.as("单据内容"));

            new StringField(search, Lang.as("单据状态"), "status_").setHidden(true);
            new StringField(search, Lang.as("单据单号"), "tb_no_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "tb_date_");
            // The production centre is shown read-only. Its name comes from dept_name_ and the
            // department picker dialog is attached.
            new CodeNameField(search, Lang.as("生产中心"), "dept_code_").setNameField("dept_name_").setDialog(DialogConfig.showDepartmentDialog()).setReadonly(true);
            new OptionField(search, Lang.as("计算模式"), "mode_").copyValues(TranNaHEntity.NaMode.values());
            new OptionField(search, Lang.as("结案状态"), "finish_").copyValues(TranNaHEntity.NaFinish.values());
            new StringField(search, Lang.as("管理编号"), "manage_no_");
            new StringField(search, Lang.as("备注"), "remark_");
            new OptionField(search, Lang.as("计算状态"), "calculate_status_")
                    .copyValues(TranNaHEntity.CalculateStatus.values())
                    .setReadonly(true);
            new BooleanField(search, Lang.as("多级展开"), "multistage_");
            new StringField(search, Lang.as("计算结果"), "calculate_result_")
                    .setReadonly(true);
            new UserField(search, Lang.as("更新人员"), "update_user_", "update_name_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "create_user_", "create_name_").setReadonly(true);

            // Every status button uses the name "status" and carries its target status ordinal as
            // data. The save button is the exception: it carries "save" and acts only through its
            // saveTran script, calling saveData over JSON.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranNA.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "" + TBStatusEnum.已生效.ordinal());
            bt1.setOnclick("updateStatus()");
            // Cancel is also a plain button. Its cancelAlter script handles the action instead of
            // a direct form post.
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "" + TBStatusEnum.已作废.ordinal());
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // Revoke targets one of two states. A document already sent for signing gets the
            // sent-for-signing ordinal, which asks the service to withdraw the signing. Any other
            // document gets the not-yet-effective ordinal, which asks the service to revert it.
            if (dataOut.head().getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "" + TBStatusEnum.已送签.ordinal());
                bt3.setOnclick("updateStatus()");
                bt3.setCSSClass_phone("revoke");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "" + TBStatusEnum.未生效.ordinal());
            }
            bt3.setCSSClass_phone("revoke");

            // readAll returns the button that submitted the form, or null on a plain page load.
            // Its data is the target status as an int, and together with tbNo it goes to
            // update_status.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                var svr2 = TradeServices.SvrTranNA.update_status.callLocal(this,
                        DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                if (svr2.isFail()) {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                } else if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                    buff.setValue("msg", Lang.as("单据送签成功！"));
                    return new RedirectPage(this, "FrmTranNA.modify").put("tbNo", tbNo);
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    // This sets the new status only on the earlier copy. The document is
                    // downloaded again right below, and that fresh copy replaces it.
                    dataOut.head().setValue("status_", updateStatus);
                }
            }

            // 连接到后台服务，获取单据内容
            {
                // Reloading after any status change makes the head, the status-based buttons and
                // the script below reflect what the server stored.
                var svr2 = TradeServices.SvrTranNA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                }
                dataOut = svr2.dataOut();
            }
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("status_");
            // These extra values go onto the search form's current record next to status_. Status_
            // carries the numeric status and TB_ carries the TBType.NA name.
            search.current().setValue("Status_", status);
            search.current().setValue("TB_", TBType.NA.name());
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                // page_main gets the status to lock or unlock inputs. initTran gets the user's
                // auto-save interval from TranAutoSave.
                html.println("page_main(%s);", status);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // Any status other than 0 makes all inputs read-only and disables selects and
            // checkboxes. At status 0 only rows whose opera_type_ is 0 have their ass_num_,
            // select_ and remark_ inputs locked. The header row is skipped by checking for th
            // cells.
            jspPage.addScriptFunction(h -> h.println("""
                    function page_main(status) {
                        if (status != 0) {
                            $("form input").attr("readonly", true);
                            $("form select").attr("disabled", true);
                            $("[type='checkbox']").attr("disabled", true);
                            $("content form:first-of-type span img").remove();
                        } else {
                            $.each($(".dbgrid tr"), function() {
                                if ($(this).find("th").length == 0) {
                                    var row = new GridRow(this);
                                    if (row.get("opera_type_") == 0) {
                                        row.getCell("ass_num_").find("input").attr("readonly", "readonly");
                                        row.getCell("select_").find("input").attr("disabled", "disabled");
                                        row.getCell("remark_").find("input").attr("readonly", "readonly");
                                    }
                                }
                            });
                        }
                    }
                    """
            ));

            // 检查单据是否处于作废等不正常当中
            var workFlowAltert = DitengCommon.workFlowAltert(jspPage, buff);
            // When the document is in an abnormal workflow state, such as voided, the helper
            // returns a page of its own, and that page replaces this one.
            if (workFlowAltert != null) {
                return workFlowAltert;
            }

            UIFooter footer = jspPage.getFooter();
            // A not-yet-effective document can still be edited. Revoke is removed, and add,
            // import-weekly-plan and import-monthly-plan buttons are added.
            if (status == TBStatusEnum.未生效.ordinal()) {
                search.getButtons().remove(bt3);
                footer.addButton(Lang.as("增加"), "FrmTranNA.selectMK");
                // The plan level goes out as an ordinal in the query string: B级 for the weekly
                // plan and C级 for the monthly plan. importMakePlan passes it to the service
                // unchanged.
                footer.addButton(Lang.as("导入生产周计划"), "FrmTranNA.importMakePlan?level=" + MakePlanEntity.PlanLevel.B级.ordinal());
                footer.addButton(Lang.as("导入生产月计划"), "FrmTranNA.importMakePlan?level=" + MakePlanEntity.PlanLevel.C级.ordinal());
            } else {
                // Any other status removes save, effective and cancel. A voided document also
                // loses revoke. A document still marked 未结案 gets a close button that sends the 已结案
                // ordinal to updateFinish.
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废.ordinal()) {
                    search.getButtons().remove(bt3);
                }
                if (dataOut.head().getInt("finish_") == TranNaHEntity.NaFinish.未结案.ordinal()) {
                    footer.addButton(Lang.as("结案"), "FrmTranNA.updateFinish?finish=" + TranNaHEntity.NaFinish.已结案.ordinal());
                }
            }

            //计算并查看汇总明细
            UISheetUrl section = new UISheetUrl(toolBar);
            // The MRP summary link is offered only for effective documents. It passes tbNo so that
            // totalInfo can store it in its own buffer.
            if (status == TBStatusEnum.已生效.ordinal()) {
                section.addUrl().setSite("FrmTranNA.totalInfo?tbNo=" + tbNo).setName(Lang.as("计算并查看汇总明细"));
            }

            {
                var acform = new UIForm(jspPage.getContent());
                acform.setId("deleteBody");
                acform.setAction("FrmTranNA.deleteBody");
                var grid = jspPage.createGrid(acform, dataOut);
                // A page size of 10000 keeps all lines on one page.
                grid.getPages().setPageSize(10000);
                StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
                it.setAlign("center");
                it.setShortName("");
                AbstractField col1 = new StringField(grid, Lang.as("制令单号"), "mk_no_", 6);
                AbstractField col2 = new StringField(grid, Lang.as("制序"), "mk_it_", 2);
                AbstractField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                AbstractField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                AbstractField col6 = new DoubleField(grid, Lang.as("数量"), "MakeNum_");
                AbstractField col7 = new DoubleField(grid, Lang.as("已计算次数"), "cal_num_");
                AbstractField col9 = new DateField(grid, Lang.as("生产交期"), "OutDate_");
                OperaField fdDelete = null;
                // The delete link exists only while the document is not yet effective. For it_ 3
                // at status 0 the link becomes
                // javascript:deleteAlter('FrmTranNA.deleteBody',3,'',()=>page_main(0)), so the row
                // locks are applied again after the delete.
                if (status == TBStatusEnum.未生效.ordinal()) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete");
                    fdDelete.setValue(Lang.as("删除"));
                    fdDelete.setShortName("");
                    fdDelete.createUrl((r, url) -> {
                        var str = String.format("%s,'',()=>page_main(%s)", r.getInt("it_"), status);
                        url.setSite(String.format("javascript:deleteAlter('FrmTranNA.deleteBody',%s)", str));
                    });
                }
                if (getClient().isPhone()) {
                    // This is the phone card layout. fdDelete is null here whenever the document
                    // is past the not-yet-effective state.
                    grid.addLine().addItem(it, col4, fdDelete);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col9).setTable(true);
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            // Closing here covers every return inside the try block, including the redirect after
            // signing and the early error returns.
            buff.close();
        }
        return jspPage;
    }

    /**
     * Starts a fresh MRP run for the document held in the totalInfo buffer and redirects back to
     * the summary page. There the new group shows as in progress until all its items are done.
     */
    @SuppressWarnings("resource")
    public IPage recalculate() throws DataQueryException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.totalInfo")) {
            String tbNo = buff.getString("tbNo");
            // The project name has to be built exactly as totalInfo builds it, the localized MRP
            // label followed by tbNo and the corporation number in parentheses, so that
            // getLatestGroup finds this run.
            String project = String.format("%s%s(%s)", Lang.as("MRP计算"), tbNo, getCorpNo());
            startMrpCacl(tbNo, project);
            buff.setValue("msg", Lang.as("已发送重新计算指令，请耐心等候！"));
            return new RedirectPage(this, "FrmTranNA.totalInfo");
        }
    }

    /**
     * Sends the finish value from the request, an NaFinish ordinal as text, for the document held
     * in the modify buffer. The result message goes into that buffer and the modify page shows it
     * after the redirect.
     */
    public IPage updateFinish() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.modify")) {
            String finish = getRequest().getParameter("finish");
            var svr = TradeServices.SvrTranNA.updateFinish.callLocal(this, DataRow.of("tb_no_", buff.getString("tbNo"), "finish_", finish));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("状态更新成功"));
            }
            return new RedirectPage(this, "FrmTranNA.modify");
        }
    }

    /**
     * Asks the service to create an empty document header. On success the page redirects into
     * modify with the new number. On failure the message goes into the list page's buffer, where
     * execute shows it.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA")) {
            var svr = TradeServices.SvrTranNA.append.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranNA");
            }
            var tbNo = svr.dataOut().head().getString("tb_no_");
            return new RedirectPage(this, "FrmTranNA.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Handles the delete link's script call. It removes one line, chosen by the "it" parameter,
     * from the document held in the modify buffer, and answers with a JSON result flag and message
     * instead of a page.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // stopRun throws DataValidateException when the buffer has no document number, so no
            // delete is attempted without one.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到单号！"), "".equals(tbNo));

            String it = getRequest().getParameter("it");
            var svr = TradeServices.SvrTranNA.deleteBody.callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        return jsonPage;
    }

    /**
     * Lists production orders that can be added to the current document. Checked rows are posted
     * to appendBody.
     */
    public IPage selectMK() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranNA.modify", Lang.as("单据内容"));
        header.setPageTitle(Lang.as("选择生产订单"));
        jspPage.addScriptCode(html -> html.println("trCheck();"));
        UIToolbar toolBar = jspPage.getToolBar();
        {
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine(Lang.as("选择制令单，导入到批次申购单中"));
            section.addLine(Lang.as("订单经过排产之后才可以选择"));
        }
        UIFooter footer = jspPage.getFooter();
        // The footer's check-all toggles every checkbox named checkBoxName. The add button submits
        // form2, and form2 posts to appendBody.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 设置查询条件初始化值
            DataRow dataRow = new DataRow();
            dataRow.setValue("date_from", new Datetime().getDate());
            // The default due-date window runs from today to the last day of the month two months
            // ahead.
            dataRow.setValue("date_to", new Datetime().inc(Datetime.DateType.Month, 2).toMonthEof().getDate());
            dataRow.setValue("max_record_", 500);
            // The document number goes into the search row, so the service receives it with the
            // filters.
            dataRow.setValue("tbNo", tbNo);

            // 搜索框
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(FrmTranNA.class.getSimpleName() + ".selectMK");
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmTranNA.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmTranNA.class.getSimpleName() + "_execute_search_pc");
            }
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_").maxRecord("max_record_"));
            search.addBlock(style
            .getDateRange(Lang.as("交期时间"),"date_from","date_to")
            .required(true).placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"))
            .display(display);

            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // 数据库查询
            var svr = TradeServices.SvrTranNA.selectMK.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            var dataOut = svr.dataOut();

            {
                var form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.setAction(FrmTranNA.class.getSimpleName() + ".appendBody");
                // tbNo travels as a hidden field, because appendBody reads it from the request
                // rather than from a buffer.
                form2.addHidden("tbNo", tbNo);
                var grid = jspPage.createGrid(form2, dataOut);
                grid.getPages().setPageSize(500);
                var it = new ItField(grid);
                var fdSelect = new CustomField(grid, Lang.as("选择"), 2);
                fdSelect.setAlign("center").setShortName("");
                fdSelect.createText((record, html) -> {
                    // Each checkbox value joins the order number and its line with a backtick, for
                    // example MK01`2. appendBody splits on that character.
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", record.getString("mk_no_"), record.getString("mk_it_"));
                });

                AbstractField col1 = new StringField(grid, Lang.as("制令单号"), "mk_no_", 6);
                AbstractField col2 = new StringField(grid, Lang.as("制序"), "mk_it_", 2);
                AbstractField col3 = new StringField(grid, Lang.as("品名规格"), "PartCode_", 6);
                var col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                AbstractField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                AbstractField col6 = new StringField(grid, Lang.as("数量"), "Num_", 2);
                AbstractField col7 = new StringField(grid, Lang.as("订单单号"), "ordNo", 2);
                AbstractField col9 = new DateField(grid, Lang.as("预交货期"), "OutDate_");

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, fdSelect, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col9).setTable(true);
                }
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Imports a weekly or monthly production plan, chosen by the level parameter, into the
     * document held in the modify buffer. The outcome always goes back to modify as a buffered
     * message.
     */
    public IPage importMakePlan() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.modify")) {
            String level = getRequest().getParameter("level");
            var svr = TradeServices.SvrTranNA.createNAByMakePlan.callLocal(this,
                    DataRow.of("level_", level, "na_no_", buff.getString("tbNo")));
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("导入完成！"));
        }
        return new RedirectPage(this, FrmTranNA.class.getSimpleName() + ".modify");
    }

    /**
     * Adds the checked production-order lines to the document named by the hidden tbNo field. All
     * messages are written to the modify buffer, which both selectMK and modify read and clear.
     */
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.selectMK");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing checked the user goes back to the selection page with a prompt, and the
            // service is not called.
            if (items == null || items.length == 0) {
                buffM.setValue("msg", Lang.as("请先勾明细"));
                return new RedirectPage(this, "FrmTranNA.selectMK").put("tbNo", tbNo);
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("tb_no_", tbNo);
            for (String item : items) {
                // Each value has to split into exactly two parts. MK01`2 gives mk_no_ MK01 and
                // mk_it_ 2. A value with no backtick, or with more than one, aborts the whole
                // batch before anything is sent.
                String[] mkItem = item.split("`");
                if (mkItem.length != 2) {
                    buffM.setValue("msg", Lang.as("请先勾的明细异常，请重新选择"));
                    return new RedirectPage(this, FrmTranNA.class.getSimpleName() + ".selectMK").put("tbNo", tbNo);
                }
                dataIn.append();
                dataIn.setValue("mk_no_", mkItem[0]);
                dataIn.setValue("mk_it_", mkItem[1]);
            }
            var svr = TradeServices.SvrTranNA.appendBody.callLocal(this, dataIn);
            if (svr.isFail()) {
                buffM.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, FrmTranNA.class.getSimpleName() + ".selectMK").put("tbNo", tbNo);
            }
            buffM.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "FrmTranNA.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Receives the edited document as JSON in the data parameter, merges it with the stored copy
     * and saves it. It answers with a JSON result, not a page.
     */
    public IPage saveData() {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);

        String target = getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                return jsonPage;
            }
            var svr1 = TradeServices.SvrTranNA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail(msg -> rm.setMessage(msg))) {
                return jsonPage;
            }
            var dataOut = svr1.dataOut();

            // When the client sends no multistage_ flag, the head is given an explicit false so
            // the save stores the flag as off.
            if (!dataSet.head().hasValue("multistage_")) {
                dataSet.head().setValue("multistage_", false);
            }
            // 准备向服务送去的资料
            DataSet dataIn = new DataSet();
            // The stored head is copied first and the client head second, so fields the client
            // sends win and every other field keeps its stored value.
            dataIn.head().copyValues(dataOut.head());
            dataIn.head().copyValues(dataSet.head());
            // Only it_, ass_num_, select_ and remark_ are taken from each posted line. A line
            // whose it_ is not in the stored document stops the save and reports that number, and
            // nothing is sent.
            String[] defs = new String[] { "it_", "ass_num_", "select_", "remark_" };
            for (dataSet.first(); dataSet.fetch(); ) {
                if (dataOut.locate("it_", dataSet.getInt("it_"))) {
                    dataIn.append().copyRecord(dataSet.current(), defs);
                } else {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    return jsonPage;
                }
            }
            // 保存单据内容
            var svr = TradeServices.SvrTranNA.save.callLocal(this, dataIn);
            if (svr.isFail(msg -> rm.setMessage(msg))) {
                return jsonPage;
            }
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        return jsonPage;
    }

    /**
     * Shows the MRP summary for the document in the totalInfo buffer. It first makes sure an MRP
     * run has been queued and has finished. It can also turn selected request quantities into
     * orders through turnFA before it reloads the summary.
     */
    @SuppressWarnings("resource")
    public IPage totalInfo() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranNA", Lang.as("批次申购单"));
        header.addLeftMenu("FrmTranNA.modify", Lang.as("内容"));
        header.setPageTitle(Lang.as("汇总信息"));

        UIToolbar toolBar = jspPage.getToolBar();
        {
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine(Lang.as("批次计算汇总页面"));
        }

        // The totalInfo buffer holds this page's tbNo and messages. The modify buffer is used only
        // to carry the missing-number error back to the detail page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.totalInfo")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    buff2.setValue("msg", Lang.as("缓存出错，找不到要修改的批次申购单号！"));
                    return new RedirectPage(this, "FrmTranNA.modify");
                }

                //判断单号是否可编辑
                boolean editStatus = false;
                {
                    var svr1 = TradeServices.SvrTranNA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (svr1.isFail()) {
                        jspPage.setMessage(svr1.dataOut().message());
                        return jspPage;
                    } else {
                        // Editing, recalculation and order conversion are allowed only while
                        // finish_ is 未结案.
                        editStatus = svr1.dataOut().head().getEnum("finish_", TranNaHEntity.NaFinish.class) == TranNaHEntity.NaFinish.未结案;
                    }
                }

                // The script text is a format string. The two %s slots take the localized success
                // messages, and each %% becomes a literal percent sign in the CSS values. The copy
                // functions skip rows that already have fa_no_ set, fill req_num_ with the
                // suggested or required quantity, and mark the row as edited. Their loop starts at
                // index 1 on desktop to skip the header row.
                jspPage.addScriptFunction(html -> html.println("""
                        function copyReqNumToReqNum_(corpNo) {
                            showMsg('');
                            var rows;
                            var i = 1;
                            if (isPhone()) {
                                rows = $('.scrollArea li');
                                i = 0;
                            } else {
                                rows = $('.dbgrid tr');
                            }
                            for (i; i < rows.length; i++) {
                                var row = new GridRow(rows[i]);
                                if(row.get('fa_no_')){
                                    continue;
                                }
                                $(rows[i]).find('input[name=req_num_]').val(row.get('mrp_req_num_'));
                                $(rows[i]).attr('role', 'edit');
                                $(rows[i]).find('input[name=req_num_]').attr('role', 'edit');
                            }
                            showMsg('%s');
                        }

                        function copyNeedNumToReqNum_(corpNo) {
                            showMsg('');
                            var rows;
                            var i = 1;
                            if (isPhone()) {
                                rows = $('.scrollArea li');
                                i = 0;
                            } else {
                                rows = $('.dbgrid tr');
                            }
                            for (i; i < rows.length; i++) {
                                var row = new GridRow(rows[i]);
                                if(row.get('fa_no_')){
                                    continue;
                                }
                                $(rows[i]).find('input[name=req_num_]').val(row.get('need_num_'));
                                $(rows[i]).attr('role', 'edit');
                                $(rows[i]).find('input[name=req_num_]').attr('role', 'edit');
                            }
                            showMsg('%s');
                        }
                        function submitNA() {
                            var data = JSON.stringify(tableGetData('dbgrid').getJSON()).replace(new RegExp("null", "gm"),'""');
                            $('#data').val(data);
                            var maskDiv = $("<div/>").css({
                                "opacity": "0.5",
                                "background-color": "#cecece",
                                "height": "100%%",
                                "opacity": "0.3",
                                "position": "absolute",
                                "top": "0",
                                "z-index": "200",
                                "width": "100%%"
                            });
                            var messageDiv = $(
                            `<div><img src="${getStaticFile("images/loading.gif")}"/>${Lang.as("系统正在处理您的请求，请稍等...")}</div>`).css(
                                {
                                    "color": "red",
                                    "left": "35%%",
                                    "position": "absolute",
                                    "top": "50%%",
                                    "z-index": "100"
                                });
                            $("body").append(maskDiv, messageDiv);
                            submitForm('totalInfo','save');
                        }
                        """,
                        Lang.as("建议采购复制到请购数量,操作成功！"), Lang.as("需求数量复制到请购数量,操作成功！")));

                //判断MRP计算是否正在进行 ,若MRP计算正在进行则则需等待，否则需要重新计算
                String project = String.format("%s%s(%s)", Lang.as("MRP计算"), tbNo, getCorpNo());
                // A run is found by its project name. If its done count is below its total, for
                // example 3 of 7, the queue progress page is returned. If no run exists and the
                // document is still open, a run is started and its progress is shown. Otherwise,
                // when the run is finished or the document is closed, the page goes on to the
                // summary.
                Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.getLatestGroup(project);
                if (groupRecordOpt.isPresent()) {
                    SqlmqGroupData data = groupRecordOpt.get();
                    if (data.getTotalNum() != data.getDoneNum())
                        return SpringBean.get(QueueGroupPage.class).execute(jspPage, groupRecordOpt.get());
                } else if (editStatus) {
                    startMrpCacl(tbNo, project);
                    return SpringBean.get(QueueGroupPage.class).execute(jspPage, project);
                }

                //一键转单逻辑处理
                String opera = getRequest().getParameter("opera");
                if (!Utils.isEmpty(opera)) {
                    String val = getRequest().getParameter("data");
                    DataSet dataSet = new DataSet().setJson(val);
                    // The grid JSON has no document number, so tbNo is written into its head
                    // before the call.
                    dataSet.head().setValue("tb_no_", tbNo);
                    var svr1 = TradeServices.SvrTranNA.turnFA.callLocal(this, dataSet);
                    if (svr1.isFail()) {
                        buff.setValue("msg", svr1.message());
                    } else {
                        buff.setValue("msg", Lang.as("生成成功！"));
                    }
                }

                // The summary is queried after any conversion, so rows that were just converted
                // show their new fa_no_.
                var svr = TradeServices.SvrTranNA.totalInfo.callLocal(this, DataRow.of("tb_no_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                {
                    var acform = new UIForm(jspPage.getContent());
                    acform.setId("totalInfo");
                    acform.setAction("FrmTranNA.totalInfo");
                    // The loaded rows are embedded as JSON in a hidden data field. submitNA
                    // replaces that field with the grid's current values before it posts.
                    acform.addHidden("data", dataOut.json());
                    UIFooter footer = jspPage.getFooter();
                    // The recalculate link, the convert-to-order button and both copy shortcuts
                    // appear only while the document is open.
                    if (editStatus) {
                        // 重新计算
                        UISheetUrl section = new UISheetUrl(toolBar);
                        section.addUrl().setSite("FrmTranNA.recalculate").setName(Lang.as("重新计算"));

                        footer.addButton(Lang.as("转订单"),
                                String.format("javascript:submitNA()",
                                        acform.getId()));

                        // 将建议采购复制到请购数量
                        section = new UISheetUrl(toolBar);
                        // The corporation number is passed to the copy functions as their
                        // argument.
                        section.addUrl()
                                .setName(Lang.as("建议采购->请购数量"))
                                .setSite("javascript:copyReqNumToReqNum_('%s')", getCorpNo())
                                .setTitle(Lang.as("将建议采购栏位的值赋到请购数量栏位的值"));

                        // 将需求数量复制到请购数量
                        section.addUrl()
                                .setName(Lang.as("需求数量->请购数量"))
                                .setSite("javascript:copyNeedNumToReqNum_('%s')", getCorpNo())
                                .setTitle(Lang.as("将需求数量栏位的值赋到请购数量栏位的值"));
                    }

                    {
                        var grid = jspPage.createGrid(acform, dataOut);
                        grid.getPages().setPageSize(10000);
                        {
                            var it = new ItField(grid);
                            new StringField(grid, Lang.as("编号"), "UID_");
                            AbstractField col1 = new StringField(grid, Lang.as("单据类型"), "tb", 4);
                            AbstractField col2 = new StringField(grid, Lang.as("供应商/部门"), "name", 4);
                            AbstractField col8 = new StringField(grid, Lang.as("交期"), "out_date_", 4);
                            AbstractField col3 = new StringField(grid, Lang.as("品名规格"), "part_code_", 6);
                            var col4 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_").setShortName("");
                            AbstractField col12 = new StringField(grid, Lang.as("商品类别"), "Class_", 6);
                            // The category text joins Class1_ with Class2_ and Class3_, using "-",
                            // and adds each of those only when it is not empty. For example A, B
                            // and an empty third class give A-B.
                            col12.createText((record, html) -> {
                                String partClass1 = record.getString("Class1_");
                                if (Utils.isNotEmpty(record.getString("Class2_"))) {
                                    partClass1 += "-" + record.getString("Class2_");
                                }
                                if (Utils.isNotEmpty(record.getString("Class3_"))) {
                                    partClass1 += "-" + record.getString("Class3_");
                                }
                                html.print(partClass1);
                            });

                            AbstractField col11 = new StringField(grid, Lang.as("商品来源"), "PartSource_", 4);
                            AbstractField col5 = new StringField(grid, Lang.as("需求数量"), "need_num_", 2);
                            AbstractField col10 = new StringField(grid, Lang.as("平衡量"), "mrp_balance_num_", 2);
                            AbstractField col9 = new StringField(grid, Lang.as("建议数量"), "mrp_req_num_", 2);
                            // The request quantity is the one editable column. It becomes
                            // read-only once the document is closed.
                            AbstractField col6 = new StringField(grid, Lang.as("请购数量"), "req_num_", 2).setReadonly(!editStatus);
                            AbstractField col7 = new TBLinkField(grid, Lang.as("已转单号"), "fa_no_");

                            // This is the phone card layout of the summary fields.
                            if (getClient().isPhone()) {
                                grid.addLine().addItem(it, col4);
                                grid.addLine().addItem(col1, col2).setTable(true);
                                grid.addLine().addItem(col3, col5).setTable(true);
                                grid.addLine().addItem(col8, col9).setTable(true);
                                grid.addLine().addItem(col6, col7).setTable(true);
                                grid.addLine().addItem(col10, col11).setTable(true);
                            }
                        }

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
    }


    /**
     * Queues the MRP calculation as one MessageGroup named by project. next() is called between
     * stages, so the items form five groups in order: Mrp1, Mrp2, one Mrp3 item per document line,
     * Mrp4, and Mrp5. A document with 3 lines therefore queues 7 items. start() runs last, after
     * every item has been added.
     */
    private void startMrpCacl(String tbNo, String project) throws DataQueryException {
        DataSet dataOut = SpringBean.get(SvrTranNA.class).download(this, DataRow.of("tb_no_", tbNo));
        QueueMrp1Data data = new QueueMrp1Data();
        data.setTbNo(tbNo);
        // The document's calculation mode goes to the shared stage data that Mrp1, Mrp2, Mrp4 and
        // Mrp5 receive.
        data.setMode(dataOut.head().getEnum("mode_", TranNaHEntity.NaMode.class));
        // The session token is attached so the queued work runs on behalf of the current session.
        data.setToken(this.getSession().getToken());
        MessageGroup group = new MessageGroup(this, project);
        group.setOption("order", tbNo);
        group.addItem(SpringBean.get(QueueMrp1.class).getToLocal(this, data));
        group.next();
        group.addItem(SpringBean.get(QueueMrp2.class).getToLocal(this, data));
        group.next();
        // Each line's Mrp3 item carries tbNo, the line number, the production order and its line,
        // the part code, and the head's multistage_ flag. That flag is the same for every line.
        for (DataRow row : dataOut) {
            QueueMrp3Data itemData = new QueueMrp3Data(
                    tbNo,
                    row.getInt("it_"),
                    row.getString("mk_no_"),
                    row.getInt("mk_it_"),
                    row.getString("PartCode_"),
                    dataOut.head().getBoolean("multistage_")
            );
            itemData.setToken(this.getSession().getToken());
            group.addItem(SpringBean.get(QueueMrp3.class).getToLocal(this, itemData));
        }
        group.next();
        group.addItem(SpringBean.get(QueueMrp4.class).getToLocal(this, data));
        group.next();
        group.addItem(SpringBean.get(QueueMrp5.class).getToLocal(this, data));
        group.start();
    }


    /**
     * Delegates every function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
