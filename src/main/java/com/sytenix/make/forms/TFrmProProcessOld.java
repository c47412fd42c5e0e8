/*
 * Renders an older production progress report and the actions behind it. execute builds a search
 * panel, queries the manufacturing service only when the request carries submit or pageno, and
 * lists order lines with checkboxes, quantities and links to drill-down pages. Each row's checkbox
 * packs order number, line and part code joined by backticks, which update and splitMK split back
 * apart. update closes or reopens the selected lines and splitMK moves lines of one order into a
 * new order; both leave their outcome as msg in a per-user memory buffer and redirect to execute,
 * which shows it once and clears it. The detail actions each call their own service for one order
 * line and show the records with totals.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the page under the TMake module behind the make.plan.manage permission; the prototype
 * scope makes Spring create a fresh instance for each lookup.
 */
@Webform(module = "TMake", name = "生产进度表（旧）", group = MenuGroupEnum.选购菜单)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class TFrmProProcessOld extends CustomForm {
    /**
     * Supplies the search icon URL printed beside the due-date input of the split dialog built in
     * execute.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the page on every request but runs the query only when submit or pageno is non-empty,
     * so a first visit shows the search panel with its defaults and no grid.
     */
    @Override
    public IPage execute() {
        // The header, footer, toolbar and content below all hang off this one page object, which
        // is returned at the end or early on a service failure.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产进度表(旧)"));

        UIFooter footer = jspPage.getFooter();
        // The select-all box targets checkboxes named tbNos, the name every grid row's checkbox
        // uses; the first two buttons pass 2 and 0 to switchAction, the same values update later
        // compares newStatus against to pick its success message.
        footer.setCheckAllTargetId("tbNos");
        footer.addButton(Lang.as("单项结案"), "javascript:switchAction(2)");
        footer.addButton(Lang.as("单项反结案"), "javascript:switchAction(0)");
        footer.addButton(Lang.as("拆分订单"), "javascript:splitMK();");

        // This per-user buffer, keyed by the class name, is shared with update and splitMK, which
        // write msg into it before redirecting here; try-with-resources closes it once the page is
        // built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcessOld")) {
            jspPage.addScriptFile("js/make/report/TFrmProProcess.js");
            // These load-time calls rely on functions from the script file added just above.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // Hidden split dialog; its inputs are named ReceiveDate_ and SplitRemark, while
            // splitMK reads the parameters receiveDate and splitRemark, which match form2's hidden
            // fields instead.
            jspPage.appendContent(html -> {
                html.println("<div id='splitMK' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='ReceiveDate_' name='ReceiveDate_'", Lang.as("订单交期："));
                html.println("placeholder='yyyy-MM-dd' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('ReceiveDate_')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("%s<input id='SplitRemark' name='SplitRemark'", Lang.as("拆分备注："));
                html.println("placeholder='%s' required />", Lang.as("请输入拆分备注"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitMK()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // Hidden closing dialog that posts straight to update; its hidden tbNo, newStatus and
            // checkboxName start empty or 0 and are exactly the parameters update checks, so they
            // must be filled before submitting or update returns with a message.
            jspPage.appendContent(html -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"TFrmProProcessOld.update\">");
                html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("  <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");
                html.println("  <div>%s", Lang.as("备注："));
                html.println(
                        "  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"%s\" required/>",
                        Lang.as("备注不允许为空"));
                html.println("  </div>");
                html.println("  <div style=\"margin: 0.5em;\">");
                html.println("       <button name=\"submit\">%s</button>", Lang.as("确认"));
                html.println("       <button type=\"button\" id=\"cancel\">%s</button>", Lang.as("取消"));
                html.println("   </div>");
                html.println("  </form>");
                html.println("</div>");
            });

            // 添加查询面板
            var search = new VuiForm(jspPage.getContent());
            // First-visit defaults: both dates today, at most 500 rows, status 1, and Finish_ -2,
            // which the closing-state options label as all states and which the query then leaves
            // out.
            var row = new DataRow();
            row.setValue("dateFrom", new FastDate()).setValue("dateTo", new FastDate())
                    .setValue("maxRecord",500).setValue("status", "1").setValue("Finish_", "-2");
            search.action("TFrmProProcessOld").buffer(buff).dataRow(row)
                    .strict(false);

            // Phones get the extra filter blocks hidden by default and the plain template id;
            // other clients switch to selectable display and a template id ending in _pc.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton()
                    .field("searchText").autofocus(true)
                    .maxRecord("maxRecord"));
            search.addBlock(formStyle
                    .getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle
                    .getCodeName(Lang.as("搜索客户"), "cusCode", DialogConfig
                            .showCusDialog())
                    .placeholder(Lang.as("请点击选择获取客户")))
                    .display(display);
            search.addBlock(formStyle
                    .getCodeName(Lang.as("部门名称"), "DeptCode_", "showDepartmentDialog")
                    .placeholder(Lang.as("请点击获取生产部门")))
                    .display(display);
            search.addBlock(formStyle
                    .getString(Lang.as("商品类别"), "partClass").readonly(true)
                    .dialog("showProductClassDialog")
                    .placeholder(Lang.as("请点击选择大类")));
            search.addBlock(formStyle
                    .getString(Lang.as("订单编号"), "TBNo_"))
                    .display(display);
            // These options match the MKFinish_ codes the grid renders later: 0 not finished, 1
            // finished, 2 closed, while -2 means no filter.
            search.addBlock(formStyle
                    .getString(Lang.as("结案状态"), "Finish_")
                    .toMap("-2", Lang.as("全部状态"))
                    .toMap("0", Lang.as("未完成"))
                    .toMap("1", Lang.as("已完成"))
                    .toMap("2", Lang.as("已结案")))
                    .display(display);
            search.addBlock(StatusField.get("status"))
                    .display(display);

            // 根据读入的配置加载面板
            search.loadConfig(this);

            // 根据面板内容，加载服务
            search.readAll(getRequest(), "submit");
            // Read after readAll has taken the request values, so the query uses what the user
            // submitted rather than only the defaults set above.
            int status = search.dataRow().getInt("status");
            int finish = search.dataRow().getInt("Finish_");
            String cusCode = search.dataRow().getString("cusCode");
            String searchText = search.dataRow().getString("searchText");
            // The category arrives as a path joined by ->, e.g. 'A->B' splits into ['A','B'] and
            // fills Class1_ and Class2_; an empty string still splits into one empty element, so
            // Class1_ is then sent empty.
            String[] partClass = search.dataRow().getString("partClass").split("->");

            // 查询内容
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询生产订单，销售订单的生产情况，结案备注可在【查看操作日志】菜单中查询"));

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // submit comes from the search button and pageno from paging and from the export URL
            // TFrmProProcessOld?pageno=1, so an export replays this same search.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                DataRow dataIn = new DataRow();
                dataIn.setValue("Status_", status);
                dataIn.setValue("TBNo_", search.dataRow().getString("TBNo_"));
                dataIn.setValue("TBDate_From", search.dataRow().getString("dateFrom"));
                dataIn.setValue("TBDate_To", search.dataRow().getString("dateTo"));
                dataIn.setValue("MaxRecord_", search.dataRow().getInt("maxRecord"));
                dataIn.setValue("DeptCode_", search.dataRow().getString("DeptCode_"));
                // Optional filters are added only when set, so for all states or blank inputs the
                // service gets no MKFinish_, CusCode_ or SearchText_ key at all.
                if (finish != -2) {
                    dataIn.setValue("MKFinish_", finish);
                }
                if (!("".equals(cusCode))) {
                    dataIn.setValue("CusCode_", cusCode);
                }
                if (!("".equals(searchText))) {
                    dataIn.setValue("SearchText_", searchText);
                }
                if (partClass.length > 0) {
                    dataIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    dataIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    dataIn.setValue("Class3_", partClass[2]);
                }
                // On failure the page returns early with the service message, no grid and no
                // export link.
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchProPeocessOld.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // form2 wraps the grid, so its submission carries the checked rows together with
                // the two hidden values splitMK reads.
                var form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("receiveDate", "");
                form2.addHidden("splitRemark", "");

                // createGrid binds dataOut, so every column defined below reads the current record
                // of that data set.
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                var col0 = new CustomField(grid, Lang.as("选择"), 3);
                col0.setShortName("");
                col0.setAlign("center");
                col0.createText((record, html) -> {
                    html.print(
                            "<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"), record.getString("It_"), record.getString("PartCode_"));
                });
                // Row number column, placed beside the checkbox in the phone layout.
                var col0_0 = new ItField(grid);

                var col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
                var col18 = new StringField(grid, Lang.as("单序"), "It_", 3);

                var col17 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);

                var col2 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                var col5 = new DoubleField(grid, Lang.as("订单数"), "Num_", 4);
                var col6 = new DoubleField(grid, Lang.as("派工数"), "PlanNum_", 4);
                // The link is set only for a positive quantity; it passes order number and line as
                // tbNo and it, which the detail actions refuse when missing or empty.
                col6.createUrl((record, link) -> {
                    if (record.getDouble("PlanNum_") > 0) {
                        link.setSite("TFrmProProcessOld.detailPlan");
                        link.putParam("tbNo", record.getString("TBNo_"));
                        link.putParam("it", record.getString("It_"));
                        link.setTarget("_blank");
                    }
                });

                var col7 = new DoubleField(grid, Lang.as("入库数"), "ADNum_", 4);
                col7.createUrl((record, link) -> {
                    if (record.getDouble("ADNum_") > 0) {
                        link.setSite("TFrmProProcessOld.detailAD");
                        link.putParam("tbNo", record.getString("TBNo_"));
                        link.putParam("it", record.getString("It_"));
                        link.setTarget("_blank");
                    }
                });

                var col19 = new DoubleField(grid, Lang.as("报废数"), "SrcapNum_", 4);
                col19.createUrl((record, link) -> {
                    if (record.getDouble("SrcapNum_") > 0) {
                        link.setSite("TFrmProProcessOld.detailSrcap");
                        link.putParam("tbNo", record.getString("TBNo_"));
                        link.putParam("it", record.getString("It_"));
                        link.setTarget("_blank");
                    }
                });

                var col14 = new DoubleField(grid, Lang.as("欠交数"), "NotFNum", 4);

                var col11 = new DoubleField(grid, Lang.as("当前库存"), "Stock_", 4);
                var col8 = new DateField(grid, Lang.as("生产交期"), "MakeDate_");
                var col9 = new DateField(grid, Lang.as("领料日期"), "BADate_");
                // This column holds a date, so the pick link depends on the date being present
                // instead of on a quantity.
                col9.createUrl((record, link) -> {
                    if ((!"".equals(record.getString("BADate_")))) {
                        link.setSite("TFrmProProcessOld.detailBA");
                        link.putParam("tbNo", record.getString("TBNo_"));
                        link.putParam("it", record.getString("It_"));
                        link.setTarget("_blank");
                    }
                });
                var col10 = new StringField(grid, Lang.as("结案否"), "MKFinish_", 4);
                col10.setAlign("center");
                // Codes 0, 1 and 2 get their labels, with 0 shown in red; any other code is
                // printed as its number.
                col10.createText((record, html) -> {
                    int mkFinish = record.getInt("MKFinish_");
                    switch (mkFinish) {
                        case 0:
                            html.print("<font style=\"color: red;\">%s</font>", Lang.as("未完成"));
                            break;
                        case 1:
                            html.print(Lang.as("已完成"));
                            break;
                        case 2:
                            html.print(Lang.as("已结案"));
                            break;
                        default:
                            html.print("" + mkFinish);
                            break;
                    }
                });
                var headLine = grid.getLine(1);
                new StringField(headLine, "", "blank_");
                new StringField(headLine, Lang.as("单身备注"), "Remark_", 2).setReadonly(true);

                {
                    // 折叠项
                    var expender = new ExpendField(grid, Lang.as("更多"), "", 3);
                    expender.setShortName("");
                    var opera2 = new OperaField(grid, Lang.as("备注"), 3);
                    opera2.setValue(Lang.as("备注"));
                    // The anchor embeds the record number, e.g. record 4 gives
                    // displaySwitchID('tr4_1'), so each row toggles its own element.
                    opera2.createText((record, html) -> {
                        var anchor = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>",
                                record.dataSet().recNo(), Lang.as("备注"));
                        html.print(anchor);
                    });

                    var col4 = new StringField(grid.getExpender(), Lang.as("单位"), "Unit_");
                    var col12 = new StringField(grid.getExpender(), Lang.as("部门名称"), "DeptName_");
                    StringField col13 = null;
                    // On phones the expander shows the line remark, since the remark line's span
                    // and visibility are only configured for other clients; those see the header
                    // remark here instead.
                    if (this.getClient().isPhone()) {
                        col13 = new StringField(grid.getExpender(), Lang.as("单身备注"), "Remark_");
                    } else {
                        col13 = new StringField(grid.getExpender(), Lang.as("单头备注"), "RemarkH_");
                    }
                    var col16 = new DateField(grid.getExpender(), Lang.as("订单交期"), "OutDate_");
                    var col15 = new DoubleField(grid.getExpender(), Lang.as("出库数量"), "OutNum_", 4);
                    col15.createUrl((record, link) -> {
                        if (record.getDouble("OutNum_") > 0) {
                            link.setSite("TFrmProProcessOld.detailOut");
                            link.putParam("tbNo", record.getString("TBNo_"));
                            link.putParam("it", record.getString("It_"));
                        }
                    });
                    // The phone layout places fields line by line, mostly two per table row; the
                    // other branch keeps the grid's default column order.
                    if (this.getClient().isPhone()) {
                        grid.addLine().addItem(col0, col0_0, col3, expender);
                        grid.addLine().addItem(col1, col18, col17);
                        grid.addLine().addItem(col2, col5).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                        grid.addLine().addItem(col14, col19).setTable(true);
                        grid.addLine().addItem(col8, col9).setTable(true);
                        grid.addLine().addItem(col10, col11).setTable(true);
                        grid.addLine().addItem(col12, col15).setTable(true).setExpender(expender);
                        grid.addLine().addItem(col4, col16).setTable(true).setExpender(expender);
                        grid.addLine().addItem(col13).setTable(true).setExpender(expender);
                    } else {
                        // Hides a line whose current record has an empty Remark_, so remark lines
                        // only take space when there is text.
                        grid.setBeforeOutput(line -> {
                            var remark = line.dataSet().getString("Remark_");
                            line.setVisible(!"".equals(remark));
                        });
                        // The remark cell spans every master column but one, leaving room for the
                        // blank first cell; with 18 master fields the span is 17.
                        headLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
                UrlRecord url = section1.addUrl();
                url.setName(Lang.as("导出Excel"));
                url.setSite("TFrmProProcessOld.export");
                // The service id and export key come from this query's call, tying the export to
                // the same search.
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.addUrl().setName(Lang.as("查看变更日志")).setSite("TSchViewUserLogs.searchTBChangeLog").setTarget("_blank");
            }
        
            // A message left by update or splitMK is shown once and then cleared, so reloading
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue with the page URL TFrmProProcessOld?pageno=1; pageno is
     * what makes execute run its query, and the service id and key come from the export link built
     * there.
     */
    public IPage export() throws WorkingException {
        var export = new ExportExcelQueue(this);
        return export.export("TFrmProProcessOld?pageno=1", "TFrmProProcessOld", "TFrmProProcessOld.export");
    }

    /**
     * Closes (newStatus 2) or reopens (0) the selected lines: tbNo is a comma-joined list of
     * packed row keys, e.g. 'A1`3`P9,A1`4`P7' becomes two rows for update_finish, each with the
     * new status in Value and the shared remark.
     */
    public IPage update() {
        String chk = getRequest().getParameter("checkboxName");
        // getParameter gives null when tbNo is absent, so the posting form has to include this
        // field; the closing dialog built in execute does.
        String[] tbNos = getRequest().getParameter("tbNo").split(",");
        var newStatus = getRequest().getParameter("newStatus");
        var finishRemark = getRequest().getParameter("finishRemark");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcessOld")) {
            // checkboxName is the selection guard: empty or missing means nothing was picked, and
            // the user is sent back with a message before any service call.
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", Lang.as("您未选中需结案的订单明细，请选中后再结案！"));
                return new RedirectPage(this, "TFrmProProcessOld");
            }
            // A blank remark is sent back the same way, with its own message.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", Lang.as("您没有输入结案备注，请输入后再结案！"));
                return new RedirectPage(this, "TFrmProProcessOld");
            }
            DataSet dataIn = new DataSet();
            if (tbNos != null && tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    // Each element must hold the three backtick-separated parts written by the
                    // grid checkbox, read as order number, line and part code.
                    var arr = tbNo.split("`");
                    dataIn.append();
                    dataIn.setValue("TBNo_", arr[0]).setValue("It_", arr[1]).setValue("PartCode_", arr[2])
                            .setValue("Value", newStatus)
                            .setValue("FinishRemark_", finishRemark);
                }
            }
            // On failure the service message is stored for execute to show; on success the message
            // depends on newStatus, and any value other than 2 or 0 leaves no message.
            ServiceSign svr = ManufactureServices.TAppODToTB.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmProProcessOld");
            }
            // These are the two values the footer buttons pass to switchAction.
            if (newStatus != null && "2".equals(newStatus)) {
                buff.setValue("msg", Lang.as("单项结案，执行完成！"));
            }
            if (newStatus != null && "0".equals(newStatus)) {
                buff.setValue("msg", Lang.as("单项反结案，执行完成！"));
            }
        }
        return new RedirectPage(this, "TFrmProProcessOld");
    }

    //拆分生产单
    public IPage splitMK() {
        // Moves the checked lines of one order into a new order with the given due date; every
        // checked row must share the same order number.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcessOld")) {
            // tbNos repeats once per checked box, giving one packed key per selected row.
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要拆分的订单记录！"));
                return new RedirectPage(this, "TFrmProProcessOld");
            }
            String receiveDate = getRequest().getParameter("receiveDate");
            if (receiveDate == null || "".equals(receiveDate)) {
                buff.setValue("msg", Lang.as("订单交期为空，不允许进行拆分！"));
                // This redirect adds submit=true so the report reruns its search on return; the
                // other failure paths go back to the plain page.
                return new RedirectPage(this, "TFrmProProcessOld?submit=true");
            }
            // The split remark is passed on as sent, even when empty.
            String remark = getRequest().getParameter("splitRemark");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ReceiveDate_", receiveDate);
            dataIn.head().setValue("Remark_", remark);
            // oldTbNo starts empty so the first row always passes; each later row must match the
            // one before, e.g. A1 then A1 passes, A1 then B2 stops with a message before any
            // service call.
            String oldTbNo = "";
            for (var item : items) {
                var arr = item.split("`");
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", Lang.as("请选择同一生产订单的明细进行拆分！"));
                    return new RedirectPage(this, "TFrmProProcessOld");
                }
                // The head holds the order number, the same for every row by the check above; each
                // detail row carries only its line number It_.
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }
            // Both outcomes of a successful call store a message; only its wording depends on the
            // returned order number.
            ServiceSign svr = TradeServices.TAppTranOD.splitMKDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // The new order number is read from the head of the service output.
                String tbNo = svr.dataOut().head().getString("TBNo_");
                String msg = "";
                // A returned number becomes a link to that order's edit page; an empty one means
                // only the due date was changed.
                if (!"".equals(tbNo)) {
                    String url = String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                    msg = String.format(Lang.as("拆分订单成功，单号为：%s "), url);
                } else {
                    msg = Lang.as("订单交期变更完成");
                }
                buff.setValue("msg", msg);
            }
        }
        return new RedirectPage(this, "TFrmProProcessOld");
    }

    // 生产领料明细
    public IPage detailBA() throws DataValidateException {
        // Shows the pick records for one order line, with the summed picked quantity in the
        // toolbar.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcessOld", Lang.as("生产进度表(旧)"));
        header.setPageTitle(Lang.as("领料明细"));

        // 接收参数
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        // Each pair of stopRun calls checks for null and then for empty, with the same message,
        // before the service is called.
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);
        // 调用服务
        DataRow dataIn = new DataRow();
        // TB_ tells SearchDetail which document kind to return; detailAD calls the same service
        // with AD instead of BA.
        dataIn.setValue("TB_", TBType.BA.name());
        dataIn.setValue("TBNo_", tbNo);
        dataIn.setValue("It_", it);
        // The service is called with kind, order number and line; a failure shows its message on a
        // page with no grid.
        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this, dataIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        // 添加表格
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        var col1 = new TBLinkField(grid, Lang.as("领料单号"), "TBNo_");
        var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");
        var col8 = new DoubleField(grid, Lang.as("应领数量"), "NeedNum_", 4);
        var col5 = new DoubleField(grid, Lang.as("已领数量"), "Num_", 4);
        var col9 = new DoubleField(grid, Lang.as("超领数量"), "OutstripNum", 4);
        var col6 = new StringField(grid, Lang.as("部门代码"), "DeptCode_", 4);
        var col7 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 4);
        // Only phones get an explicit line layout; other clients show the fields in the order they
        // were created.
        if (getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col8).setTable(true);
            grid.addLine().addItem(col5, col9).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        }
        // 添加工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("领料明细列表！"));
        // 数据合计
        double totalNum = 0;
        // first() then fetch() visits every row; e.g. Num_ values 5 and 3 total 8, and an empty
        // result shows 0.
        for (dataOut.first(); dataOut.fetch(); ) {
            totalNum += dataOut.getDouble("Num_");
        }
        UISheetLine section2 = new UISheetLine(toolbar);
        section2.setCaption(Lang.as("数据合计"));
        var num = new StrongItem(section2);
        num.setName(Lang.as("数量")).setValue(totalNum);

        // 添加按钮
        UISheetUrl section3 = new UISheetUrl(toolbar);
        UrlRecord url = section3.addUrl();
        url.setName(Lang.as("生产领料单"));
        // Points to the pick document list without parameters.
        url.setSite("TFrmTranBA");
        return jspPage;
    }

    // 生产入库明细
    public IPage detailAD() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcessOld", Lang.as("生产进度表(旧)"));
        header.setPageTitle(Lang.as("入库明细"));

        // 接收参数
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");

        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);

        // 调用服务
        DataRow dataIn = new DataRow();
        dataIn.setValue("TB_", TBType.AD.name());
        dataIn.setValue("TBNo_", tbNo);
        dataIn.setValue("It_", it);
        // Same service as detailBA, told by TB_ to return receipt documents.
        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this, dataIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        // 添加表格
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        // 第一列：入库单号
        var col1 = new TBLinkField(grid, Lang.as("入库单号"), "TBNo_");
        var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");
        var col5 = new DoubleField(grid, Lang.as("入库数量"), "Num_", 4);
        var col6 = new StringField(grid, Lang.as("部门代码"), "DeptCode_", 4);
        var col7 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 4);
        // 手机版布局
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        }
        // 添加工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("入库明细列表！"));
        // 添加按钮
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName(Lang.as("完工入库单"));
        url.setSite("TFrmTranAD");
        return jspPage;
    }

    // 生产派工明细
    public IPage detailPlan() throws DataValidateException {
        // Shows the dispatch lines for one order line, keyed by OrdNo_ and OrdIt_ instead of the
        // TB_ selector SearchDetail uses.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcessOld", Lang.as("生产进度表(旧)"));
        header.setPageTitle(Lang.as("派工明细"));

        // 接收参数
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");

        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);

        // 调用服务
        DataRow dataIn = new DataRow().setValue("OrdNo_", tbNo).setValue("OrdIt_", it);
        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailPlan.callLocal(this, dataIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        // 添加表格
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        // 第一列：订单单号
        var col1 = new StringField(grid, Lang.as("订单单号"), "OrdNo_", 6);
        // The link target depends on the number's prefix: MK numbers open the production order
        // editor, OD numbers the sales order editor, and any other prefix gets no target.
        col1.createUrl((record, link) -> {
            var ordNo = record.getString("OrdNo_");
            if (ordNo.startsWith(TBType.MK.name())) {
                // 查看生产订单
                link.setSite("TFrmTranMK.modify");
                link.putParam("tbNo", ordNo);
            }
            if (ordNo.startsWith(TBType.OD.name())) {
                // 查看销售订单
                link.setSite("TFrmTranOD.modify");
                link.putParam("tbNo", ordNo);
            }
        });
        var col2 = new StringField(grid, Lang.as("订单单序"), "OrdIt_", 3);
        var col3 = new StringField(grid, Lang.as("派工单序"), "It_", 3);
        var col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col4.setShortName("");
        var col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col5.setAlign("center");
        var col6 = new DoubleField(grid, Lang.as("派工数量"), "Num_", 4);
        // 手机版布局
        if (getClient().isPhone()) {
            grid.addLine().addItem(col4);
            grid.addLine().addItem(col1).setTable(true);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
        }
        // 添加工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("派工明细列表！"));
        // 数据合计
        double totalNum = 0;
        // Totals the dispatched Num_ the same way detailBA totals picked quantity.
        for (dataOut.first(); dataOut.fetch(); ) {
            totalNum += dataOut.getDouble("Num_");
        }
        UISheetLine section2 = new UISheetLine(toolbar);
        section2.setCaption(Lang.as("数据合计"));
        var num = new StrongItem(section2);
        num.setName(Lang.as("数量")).setValue(totalNum);
        // 添加按钮
        UISheetUrl section3 = new UISheetUrl(toolbar);
        // Both order lists are offered, since the prefix check above shows a dispatch can refer to
        // either kind of order.
        UrlRecord url = section3.addUrl();
        url.setName(Lang.as("生产订单"));
        url.setSite("TFrmTranMK");
        var url1 = section3.addUrl();
        url1.setName(Lang.as("销售订单"));
        url1.setSite("TFrmTranOD");
        return jspPage;
    }

    // 生产出库明细
    public IPage detailOut() throws DataValidateException {
        // Shows the shipment lines for one order line, reached from the outbound quantity in the
        // report's expander.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcessOld", Lang.as("生产进度表(旧)"));
        header.setPageTitle(Lang.as("出货明细"));

        // 接收参数
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");

        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, it);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", it);

        // 调用服务
        DataRow dataIn = new DataRow().setValue("OrdNo_", tbNo).setValue("OrdIt_", it);
        // Keyed like detailPlan, by OrdNo_ and OrdIt_.
        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this, dataIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        // 添加表格
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        // 第一列：出库单号
        var col1 = new TBLinkField(grid, Lang.as("出库单号"), "TBNo_");
        var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");
        var col5 = new DoubleField(grid, Lang.as("出库数量"), "Num_", 4);
        // 添加三组数据
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        // 添加工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("出库明细列表！"));
        // 添加按钮
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName(Lang.as("销售单"));
        url.setSite("TFrmTranBC");
        return jspPage;
    }

    // 加载明细报废
    public IPage detailSrcap() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcessOld", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("报废明细"));
        // Reads tbNo and it through getValue with a buffer keyed to this action name, separate
        // from the report's own buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcessOld.detailSrcap")) {
            var ordNo = jspPage.getValue(buff, "tbNo");
            var ordIt = jspPage.getValue(buff, "it");
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("商品报废明细"));
            section.addLine(Lang.as("订单号：") + ordNo);
            section.addLine(Lang.as("订序：") + ordIt);
            // DataRow.of takes alternating keys and values, here OrdNo_ and OrdIt_.
            ServiceSign svr = ManufactureServices.TAppODToTB.getSrcapDetail.callLocal(this, DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("报工单号"), "TBNo_", 5);
            // Every report number links to the daily production form's edit page.
            col1.createUrl((record, link) -> {
                link.setSite("TFrmBOMDayProduce.modify");
                link.putParam("tbNo", record.getString("TBNo_"));
            });
            var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col2.setAlign("center");
            var col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            var col5 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            var col6 = new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
            var col7 = new DoubleField(grid, Lang.as("转出数量"), "OutNum_", 4);
            var col8 = new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);
            new StringField(grid.getLine(1), "", "_blank");
            new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(true);
            // Here the span equals the full master field count, whereas execute subtracts one.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            } else {
                // Hides a line whose current record has an empty Remark_, as in execute.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
            // 添加数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // After run(), SumRecord holds the totals of the three quantity fields over dataOut;
            // e.g. Num_ 10 and 6 give 16.
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "OutNum_", "SrcapNum_").run();
            new StrongItem(section2).setName(Lang.as("投产数量"))
                    .setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("转出数量"))
                    .setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName(Lang.as("报废数量"))
                    .setValue(sum.getDouble("SrcapNum_"));
        }
        return jspPage;
    }

    // 加载明细报工
    public IPage detailOP() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmProProcessOld", Lang.as("生产进度表(旧)"));
        header.setPageTitle(Lang.as("报工明细"));

        // Reads procCode, tbNo and it through a buffer keyed TFrmProProcessOld.detail, so a
        // process code narrows the records besides the order line.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcessOld.detail")) {

            var procCode = page.getValue(buff, "procCode");
            var ordNo = page.getValue(buff, "tbNo");
            var ordIt = page.getValue(buff, "it");

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("商品报工单明细"));
            section.addLine(Lang.as("订单号：") + ordNo);
            section.addLine(Lang.as("订序：") + ordIt);

            // On failure the page returns with the help lines already added but no grid.
            ServiceSign svr = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this,
                    DataRow.of("ProcCode_", procCode, "OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }

            // 添加表格
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col2.setAlign("center");
            var col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            var col5 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            var col6 = new DoubleField(grid, Lang.as("投产数量"), "Num_", 4);
            var col7 = new DoubleField(grid, Lang.as("转出数量"), "OutNum_", 4);
            var col8 = new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 4);

            var opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注"));
            opera2.setShortName("");
            // The link embeds the record number, e.g. record 2 gives displaySwitchID('tr2_1'),
            // like the remark link in execute.
            opera2.createUrl((record, link) -> {
                link.setSite(String.format("javascript:displaySwitchID('tr%d_1')",
                        record.dataSet().recNo()));
            });

            new StringField(grid.getLine(1), "", "_blank");
            new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(true);
            // The remark cell spans the full master field count, as in detailSrcap.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2, col5);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            } else {
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
            // 添加数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // Totals the same three quantity fields as detailSrcap.
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "OutNum_", "SrcapNum_").run();
            new StrongItem(section2).setName(Lang.as("投产数量"))
                    .setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("转出数量"))
                    .setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName(Lang.as("报废数量"))
                    .setValue(sum.getDouble("SrcapNum_"));

        }
        return page;
    }

    /**
     * Passes every function id to callDefault with no cases of its own.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
