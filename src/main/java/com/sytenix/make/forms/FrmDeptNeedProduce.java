/*
 * Builds a report of order lines that a department still has to report production on, and turns
 * the lines a user ticks into a new production report. execute builds the search form. Only on
 * submit or paging does it call the SvrDeptNeedProduce search service, or searchAllOrder for
 * certain corp and department pairs. The results are listed as a phone chunk or a PC grid, with
 * one checkbox per line. Each checkbox carries "order`item`process", which appendToOP splits back
 * into detail rows for the appendToOP service. Both methods open the same per-user MemoryBuffer:
 * appendToOP writes its outcome under "msg" and redirects, and execute shows that message once and
 * then clears it.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.LineDepartment;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产任务查询", group = MenuGroupEnum.管理报表)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class FrmDeptNeedProduce extends CustomForm {
    /**
     * Four department codes. For the two corp numbers checked in execute, these codes send the
     * query to searchAllOrder instead of search.
     */
    private static final String Dept_一车间开料 = "100500041001";
    private static final String Dept_一车间包装 = "100500041013";
    private static final String Dept_二车间开料 = "100500051001";
    private static final String Dept_二车间包装 = "100500051013";

    /**
     * Supplies the search icon used by the two picker links in the hidden popup.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产任务查询"));
        // 页脚
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // The button calls appendToOP() in the page script added below; the popup built next
        // collects the target department, work type and warehouse.
        footer.addButton(Lang.as("生成报工单"), "javascript:appendToOP();");
        // 说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("按部门查询需要报工的明细"));

        // Buffer keyed by user code and this form's name. The search form is bound to it, and
        // appendToOP reopens the same key to read the department and to leave a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDeptNeedProduce")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            jspPage.addScriptFile("js/make/op/FrmDeptNeedProduce.js");
            jspPage.appendContent(html -> {
                // The popup markup starts hidden (display: none). Its TakeDept, WorkType and
                // WHCode inputs are named differently from the takeDept, workType and whCode
                // hidden fields of form2, which are the names appendToOP reads.
                html.println("<div id='appendToOP' style='display: none;'>");

                html.println("<div style='margin:0.2em 0 0 0'>");
                html.println("%s<input id='TakeDept' type='hidden' name='TakeDept' />",
                        Lang.as("转至部门："));
                html.println("<input id='TakeName' name='TakeName' readonly='readonly' placeholder='%s'",
                        Lang.as("请选择转至部门"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('TakeDept,TakeName')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin:0.2em 0 0 -1.9em'>");
                html.println("%s<select id='WorkType' name='WorkType' style='width:13em'>",
                        Lang.as("类　　别："));
                // appendToOP treats value 2 as the final process, where no target department is
                // required; 1 is preselected.
                html.println("<option value='0'>%s</option>", Lang.as("初始登记"));
                html.println("<option value='1' selected='selected'>%s</option>", Lang.as("制程移转"));
                html.println("<option value='2'>%s</option>", Lang.as("最终制程"));
                html.println("</select>");
                html.println("</div>");

                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("%s<input id='WHCode' name='WHCode' readonly='readonly' placeholder='%s'",
                        Lang.as("仓　　别："), Lang.as("请选择仓别"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('WHCode')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAppendToOP()'>%s</button>", Lang.as("确认"));
                html.println("</div>");

                html.println("</div>");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The default report range runs from the first day of the month six months before the
            // current one up to today. These defaults sit in the row before readAll runs further
            // down.
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate());

            search.action("FrmDeptNeedProduce").buffer(buff).dataRow(dataIn).strict(false);

            // On phones, blocks given this display value start hidden and the mobile template is
            // used; on PC they become selectable and the _pc template replaces it.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 商品搜索文本框
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品搜索"), "SearchText_")));

            search.addBlock(formStyle.getDateRange(Lang.as("报工起始"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));
            search.addBlock(formStyle.getCodeName(Lang.as("报工部门"),
                    "DeptCode_", "showDepartmentDialog")
                    .placeholder(Lang.as("请点击获取部门")));
            // The user's line department prefills the department picker, and its name is looked up
            // through the batch entity cache keyed by that code.
            String deptCode = Application.getBean(LineDepartment.class).getValue(this);
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);

            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("DeptCode__name", deptName);
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_")).display(display);
            // 制程
            search.addBlock(formStyle.getCodeName(Lang.as("制程名称"), "ProcCode_", "showBOMProcessDialogDialog")
                    .field("ProcCode_,ProcName_").placeholder(Lang.as("请点击获取制程")));

            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass")
                    .dialog("showProductClassDialog")
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true)).display(display);
            // 管理编号
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true));
            // 定制管理  材质 和 工艺 查询
            boolean isCustom = "204017".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo());
            // For these two corp numbers only, the material and craft search fields appear here,
            // and the material column or row appears in the results.
            if (isCustom) {
                search.addBlock(formStyle.getString(Lang.as("材质"), "PartType_"));
                search.addBlock(formStyle.getString(Lang.as("工艺"), "Remark_"));
            }
            // 只查未完成单据
            search.addBlock(formStyle.getBoolean(Lang.as("只查未完成单据"), "MKFinish_"));
            // Set after the block is added but before readAll, so the unfinished-only filter
            // starts ticked.
            dataIn.setValue("MKFinish_", true);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // A class path such as "A->B->C" splits into up to three levels for Class1_ to
            // Class3_. An empty value still yields one element, so Class1_ is then set to an empty
            // string.
            String[] partClass = search.dataRow().getString("partClass").split("->");

            // 提交查询或翻页时才查询
            if ((getRequest().getParameter("submit") != null) ||
                    (getRequest().getParameter("pageno") != null)) {

                // 查询报工清单
                DataRow headIn = new DataRow();
                // Copies every search value first, then adds the class levels as separate fields.
                headIn.copyValues(search.dataRow());
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
                ServiceSign svr = null;
                // For these corp numbers, a department equal to any of the four constants uses
                // searchAllOrder. Every other department, and every other corp, uses search.
                if ("204020".equals(this.getCorpNo()) || "204017".equals(this.getCorpNo())) {
                    String dept = search.dataRow().getString("DeptCode_");
                    boolean isAllOrder = dept.equals(Dept_一车间开料)
                            || dept.equals(Dept_一车间包装)
                            || dept.equals(Dept_二车间开料)
                            || dept.equals(Dept_二车间包装);
                    svr = isAllOrder ? ManufactureServices.SvrDeptNeedProduce.searchAllOrder.callLocal(this, headIn)
                            : ManufactureServices.SvrDeptNeedProduce.search.callLocal(this, headIn);
                } else {
                    svr = ManufactureServices.SvrDeptNeedProduce.search.callLocal(this, headIn);
                }
                // On failure the service message is shown and the page returns early, so the
                // buffered msg check at the end is skipped for this request.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // form2 wraps the results so the checkboxes and the three hidden fields submit
                // together. The hidden fields start empty and carry the names appendToOP reads.
                UIForm acForm = new UIForm(jspPage.getContent());
                acForm.setId("form2");
                acForm.addHidden("takeDept", "");
                acForm.addHidden("workType", "");
                acForm.addHidden("whCode", "");
                if (this.isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault style = chunk.defaultStyle();
                    SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                    VuiBlock2101 line1 = new VuiBlock2101(chunk);
                    // The value joins order number, item and process code with backticks, the same
                    // layout as the PC checkbox, so appendToOP can split lines from either view.
                    line1.slot0(style.getCheckboxIt("checkBoxName", () -> String.join("`", dataOut.getString("OrdNo_"),
                            dataOut.getString("OrdIt_"), dataOut.getString("ProcCode_"))));
                    line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());

                    VuiBlock2101 line2 = new VuiBlock2101(chunk);
                    line2.slot0(styleCommon.getTBLinkField(Lang.as("订单单号"), "OrdNo_", "OrdIt_").row());
                    line2.slot1(styleCommon.getCustomRowString(Lang.as("订单日期"), "TBDate_", () -> dataOut.getDatetime("TBDate_").getDate()));

                    VuiBlock2101 line3 = new VuiBlock2101(chunk);
                    line3.slot0(style.getRowString(Lang.as("管理编号"), "ManageNo_"));
                    // 材质
                    if (isCustom) {
                        line3.slot1(style.getRowString(Lang.as("材质"), "PartType_"));
                    }

                    VuiBlock2101 line4 = new VuiBlock2101(chunk);
                    line4.slot0(style.getRowString(Lang.as("单位"), "Unit_"));
                    line4.slot1(style.getRowString(Lang.as("制程"), "ProcName_"));

                    VuiBlock2101 line5 = new VuiBlock2101(chunk);
                    line5.slot0(style.getRowNumber(Lang.as("转入数量"), "InNum_"));
                    line5.slot1(style.getRowNumber(Lang.as("转出数量"), "OutNum_"));

                    VuiBlock2101 line6 = new VuiBlock2101(chunk);
                    line6.slot0(style.getRowNumber(Lang.as("生产数量"), "MakeNum_"));
                    line6.slot1(style.getRowNumber(Lang.as("加工单价"), "OriUP_"));

                } else {
                    DataGrid grid = jspPage.createGrid(acForm, dataOut);
                    // Raw checkbox column whose value is "order`item`process", for example
                    // "OD01`3`P05"; the shared name checkBoxName is what the footer's check-all
                    // targets.
                    AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center")
                            .setShortName("");
                    select.createText((record, html) -> {
                        String ordNo = record.getString("OrdNo_");
                        String it = record.getString("OrdIt_");
                        html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                                ordNo, it, record.getString("ProcCode_"));
                    });

                    new ItField(grid);
                    new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_", "OrdIt_");
                    new DateField(grid, Lang.as("订单日期"), "TBDate_");
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    // 定制管理  材质 显示
                    if (isCustom) {
                        new StringField(grid, Lang.as("材质"), "PartType_", 5);
                    }
                    new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    new StringField(grid, Lang.as("制程"), "ProcName_", 5);
                    new DoubleField(grid, Lang.as("生产数量"), "MakeNum_", 4);
                    new DoubleField(grid, Lang.as("转入数量"), "InNum_", 4);
                    new DoubleField(grid, Lang.as("转出数量"), "OutNum_", 4);
                    new DoubleField(grid, Lang.as("加工单价"), "OriUP_", 4);

                    // A second line under each record shows craft (PRemark) and remark, with the
                    // blank cell sitting under the first column.
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "_blank");
                    new StringField(line1, Lang.as("工艺"), "PRemark");
                    new StringField(line1, Lang.as("备注"), "Remark_");
                    // Cell 1 spans 5 and cell 2 spans n − 6 of the n master fields, so with the
                    // blank cell's single column the line totals n. With 12 master fields, which
                    // is the non-custom layout, the remark spans 6.
                    line1.getCell(1).setColSpan(5);

                    line1.getCell(2).setColSpan(grid.getMasterLine().getFields().size() - 6);

                    grid.setBeforeOutput(line -> {
                        // 备注和工艺分别占一行，当它们都为空的时候，备注和工艺这一行需要隐藏，不然很浪费空间。
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_"))
                                || !"".equals(line.dataSet().getString("PRemark")));
                    });
                }
            }
            // Runs on plain visits too. It shows whatever appendToOP or its checks left under
            // "msg", then blanks it so the message appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates a production report from the ticked lines. Every path, whether it fails a check,
     * fails in the service or succeeds, stores a message under "msg" and redirects back to
     * execute.
     */
    public IPage appendToOP() {
        String[] items = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDeptNeedProduce")) {
            // With nothing ticked, the service is never called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要生成报工单的明细"));
                return new RedirectPage(this, FrmDeptNeedProduce.class.getSimpleName());
            }

            // The report department is read from the buffer the search form is bound to, not from
            // this request; a missing or empty value stops here.
            String deptCode = buff.getString("DeptCode_");
            String takeDept = getRequest().getParameter("takeDept");
            String workType = getRequest().getParameter("workType");
            String whCode = getRequest().getParameter("whCode");

            if (deptCode == null || "".equals(deptCode)) {
                buff.setValue("msg", Lang.as("报工部门不允许为空！"));
                return new RedirectPage(this, FrmDeptNeedProduce.class.getSimpleName());
            }

            // Any work type other than "2" needs a target department; with "2", takeDept may be
            // empty.
            if (!"2".equals(workType) && (takeDept == null || "".equals(takeDept))) {
                buff.setValue("msg", Lang.as("非最终制程，转出部门不允许为空！"));
                return new RedirectPage(this, FrmDeptNeedProduce.class.getSimpleName());
            }

            // Warehouse fallback: the user's LocalDefaultWHOut value first, and when that is
            // empty, the corp's DefaultCWCode.
            if (whCode == null || "".equals(whCode)) {
                String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
                whCode = "".equals(localWHCode) ? DefaultCWCode.getString(this) : localWHCode;
            }

            // The head holds the settings shared by all lines; each ticked line becomes one body
            // record.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("DeptCode_", deptCode)
                    .setValue("TakeDept_", takeDept)
                    .setValue("WorkType_", workType)
                    .setValue("WHCode_", whCode);

            for (String item : items) {
                // String.split drops trailing empty strings, so "OD01`3`", which has no process
                // code, gives two elements; the length check then stores an empty ProcCode_.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("OrdNo_", arr[0]);
                dataIn.setValue("OrdIt_", arr[1]);
                if (arr.length > 2) {
                    dataIn.setValue("ProcCode_", arr[2]);
                } else {
                    dataIn.setValue("ProcCode_", "");
                }
            }
            ServiceSign svrAppend = ManufactureServices.SvrDeptNeedProduce.appendToOP.callLocal(this, dataIn);
            if (svrAppend.isFail()) {
                buff.setValue("msg", svrAppend.message());
            } else {
                // The success message embeds an HTML link that opens the new report's modify page
                // in a new tab; execute later passes that message to setMessage.
                String tbNo = svrAppend.dataOut().head().getString("TBNo_");
                String url = String.format("<a href=\"TFrmBOMDayProduce.modify?tbNo=%s\" target=\"_blank\">%s</a>",
                        tbNo, tbNo);
                buff.setValue("msg", String.format(Lang.as("已成功生成报工单，报工单号：%s"), url));
            }
        }
        return new RedirectPage(this, FrmDeptNeedProduce.class.getSimpleName());
    }

    /**
     * Hands every function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
