package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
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
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    /**
     * Pairs a process code with its display name, read through code and name in importWP.
     */
    public record Proc(String code, String name) {}

    // 选择派工单
    public IPage importWP() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        header.setPageTitle(Lang.as("选择派工单"));

        UIFooter footer = jspPage.getFooter();
        // 选择复选框
        footer.setCheckAllTargetId("chkPartCode");

        footer.addButton(Lang.as("加入"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.WP.name(), TBType.OP.name()));
        // modify 返回
        footer.addButton(Lang.as("加入并返回"), String.format("javascript:shop_addTBNo(getParamsAddUrl('%s'))", "TFrmBOMDayProduce.modify"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("导入派工明细到报工单，计算逾期天数"));
        }
        {
            jspPage.addScriptFunction((outHtml) -> {
                outHtml.println("function getParamsAddUrl(url){");
                // Calls getParams with the same arguments as the plain "加入" button, so both
                // buttons send the same selection. This one also adds the url to return to.
                outHtml.println("var params = getParams('%s', '%s', 'chkPartCode');", TBType.WP.name(), TBType.OP.name());
                outHtml.println("params.url = url;");
                outHtml.println("return params;");
                outHtml.println("}");
            });
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmBOMDayProduce.setImportWPCustomGrid").setName(Lang.as("表格自定义"));
        }
        // Both buffers are closed when the request ends. modifyBuff is only read here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.importWP");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            //按钮功能
            {
                jspPage.addScriptCode((html) -> html.println("trCheck();"));
            }
            jspPage.getValue(buff, "redirectPage");
            // The department chosen on the document page decides how the process filter below is
            // set up.
            String deptCode = modifyBuff.getString("deptCode");

            var search = new VuiForm(jspPage.getContent());
            DataRow headIn = new DataRow();
            headIn.setValue("MKFinish_", true);// 默认不包含完结单据
            search.action("TFrmBOMDayProduce.importWP").buffer(buff).dataRow(headIn).strict(false);
            //手机端模板和配置
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_importWP_search");
            //电脑端模板和配置
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importWP_search_pc");
            }
            var formStyle = search.defaultStyle();
            //查询关键字
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            //查询项
            //单据日期
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            // The default range runs from seven days back through today. readAll can replace it
            // with submitted or buffered values.
            headIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            headIn.setValue("TBDate_To", new FastDate());
            //订单号
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_"));
            //交期日期
            search.addBlock(formStyle.getDateRange(Lang.as("交期日期"), "OutDate_From", "OutDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
            //适用客户
            search.addBlock(formStyle.getCodeName(Lang.as("适用客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()})).display(display);

            // 部门名称
            {
                search.addBlock(formStyle.getString(Lang.as("部门名称"), "DeptName_").readonly(true)).display(display);
            }
            {
                // One block binds both the process code and its name.
                ISupplierBlock ProcCode = formStyle.getCodeName(Lang.as("制程名称"), "ProcCode_", new String[]{"showBOMProcessDialogDialog"}).field("ProcCode_,ProcName_");
                if (!Utils.isEmpty(deptCode)) { // 部门有按制定制程号查询
                    var processList = EntityQuery.findBatch(this, BomProcessEntity.class);
                    var result = EntityQuery.findOne(this, DeptEntity.class, deptCode);
                    // If the department code matches no department, nothing is set and the process
                    // picker stays editable.
                    if (result.isPresent()) {
                        DeptEntity dept = result.get();
                        headIn.setValue("DeptCode_", deptCode);
                        // Written to the form buffer as well, so later submits and page changes
                        // keep the department and process.
                        buff.setValue("DeptCode_", deptCode);
                        headIn.setValue("DeptName_", dept.getName_());
                        buff.setValue("DeptName_", dept.getName_());
                        if (!Utils.isEmpty(dept.getProcCode_())) {
                            headIn.setValue("ProcCode_", dept.getProcCode_());
                            buff.setValue("ProcCode_", dept.getProcCode_());

                            // Looks up the display name of the department's process among the
                            // loaded processes.
                            String procName = processList.getOrDefault(BomProcessEntity::getName_, dept.getProcCode_());
                            headIn.setValue("ProcName_", procName);
                            buff.setValue("ProcName_", procName);
                            // Replaces the picker with a read-only name, so a department with its
                            // own process cannot be searched under another one.
                            ProcCode = formStyle.getString(Lang.as("制程名称"), "ProcName_").readonly(true);
                        }
                    }
                } else { // 其他生产部门
                    // Used when no department is chosen. Set only on headIn, not on the buffer, so
                    // it serves as a default on each load.
                    var code = getProcCode();
                    headIn.setValue("ProcCode_", code.code);
                    headIn.setValue("ProcName_", code.name);
                }
                search.addBlock(ProcCode).display(display);
            }
            //品名查询
            search.addBlock(formStyle.getString(Lang.as("品名查询"), "Desc_"));
            //规格查询
            search.addBlock(formStyle.getString(Lang.as("规格查询"), "Spec_"));
            //管理编号
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true));
            //派工单号
            search.addBlock(formStyle.getString(Lang.as("派工单号"), "WKNo_")).display(display);
            //查看全部订单
            search.addBlock(formStyle.getBoolean(Lang.as("查看所有订单"), "ShowAll")).display(display);
            //只查未完成单据
            search.addBlock(formStyle.getBoolean(Lang.as("只查未完成单据"), "MKFinish_")).display(display);

            //配置查询
            search.loadConfig(this);
            //读取窗口数据
            search.readAll(this.getRequest(), "submit");

            //判断窗口是否是查询提交状态
            String submit = this.getRequest().getParameter("submit");
            String vPageno = this.getRequest().getParameter("pageno");
            // The service is called only on a search submit or a page change. A plain visit
            // renders the search form alone.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(vPageno)) {
                // 获取窗口数据
                headIn = new DataRow();
                headIn.copyValues(search.dataRow());

                // DeptCode_ always comes from the modify page's buffer, not from the search form.
                // SearchWK is sent as true on every query from this page.
                headIn.setValue("DeptCode_", deptCode).setValue("SearchWK", true);
                ServiceSign callHandle = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                // On failure only the service message is shown, with no grid.
                if (callHandle.isFail()) {
                    jspPage.setMessage(callHandle.message());
                    return jspPage;
                }
                DataSet ds = callHandle.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);

                //勾选复选框
                AbstractField fdCheck = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                fdCheck.createText((ds2, html) -> {
                    // 单据号=序号=制程=派工单号
                    String TBNo = ds2.getString("TBNo_");
                    String It = ds2.getString("It_");
                    // Packs order number, line number, process code and work-plan number into one
                    // checkbox value joined with '=', in that order. For example, order A1, line
                    // 3, process P2 and plan W9 give "A1=3=P2=W9".
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s=%s=%s=%s\"/>", TBNo, It, ds2.getString("ProcCode_"), ds2.getString("WKNo_"));
                });
                //订单序号
                ItField fdIt = new ItField(grid);
                //派工单号
                StringField fdWKNo = new StringField(grid, Lang.as("派工单号"), "WKNo_", 5);
                fdWKNo.createUrl((ds2, url) -> {
                    url.setSite("TFrmWorkPlan.updateWorkNum").putParam("tbNo", ds2.getString("WKNo_"));
                });
                //订单单号
                TBLinkField fdTBNo = new TBLinkField(grid, Lang.as("订单单号"), "TBNo_", "It_");
                //管理编号
                StringField fdManageNo = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                //适用客户
                CusField fdCusName = new CusField(grid, Lang.as("客户名称"), "CusCode_", "CusName");
                //单号日期
                DateField fdTBDate = new DateField(grid, Lang.as("订单日期"), "TBDate_");
                //品名规格
                DescSpecField fdDescSpec = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                fdDescSpec.setShortName("");
                // 单位
                StringField fdUnit = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                //交期日期
                DateField fdOutDate = new DateField(grid, Lang.as("计划交期"), "OutDate_");
                //制程
                StringField fdProcName = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
                //生产数量
                DoubleField fdMakeNum = new DoubleField(grid, Lang.as("生产数量"), "MakeNum_", 4);
                // 加工单价
                DoubleField fdOriUP = new DoubleField(grid, Lang.as("加工单价"), "OriUP_", 4);
                //派工数量/已投
                AbstractField fdWKNum = new DoubleField(grid, Lang.as("派工数量"), "WKNum_", 3);
                // Not kept in a variable, so this column is absent from the phone layout built
                // below.
                new DoubleField(grid, Lang.as("已投"), "FinishNum", 3);
                //欠交
                AbstractField fdNopay = new DoubleField(grid, Lang.as("欠交"), "NoPay_", 3);
                //派工日期
                DateField fdWKDate = new DateField(grid, Lang.as("派工日期"), "WKDate_");

                //第二行
                AbstractGridLine masterLine2 = grid.getLine(1);
                //占位
                new StringField(masterLine2, "", "_blank");
                //备注
                new StringField(masterLine2, Lang.as("备注"), "Remark_");
                //设置整行跨列
                masterLine2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // Phones get fixed stacked lines. Other clients take their columns from the saved
                // per-user grid setup.
                if (getClient().isPhone()) { // 第一行
                    grid.addLine().addItem(fdCheck, fdIt, fdDescSpec);
                    // 第二行
                    grid.addLine().addItem(fdTBNo, fdManageNo).setTable(true);
                    // 第三行
                    grid.addLine().addItem(fdTBDate, fdUnit).setTable(true);
                    // 第四行
                    grid.addLine().addItem(fdOutDate, fdProcName).setTable(true);
                    // 第五行
                    grid.addLine().addItem(fdMakeNum, fdWKNum).setTable(true);
                    // 第六行
                    grid.addLine().addItem(fdOriUP, fdWKNo).setTable(true);
                    // 第七行
                    grid.addLine().addItem(fdWKDate, fdCusName).setTable(true);
                    // 第八行
                    grid.addLine().addItem(fdNopay).setTable(true);
                } else {
                    // Hides the remark line for rows whose Remark_ is empty.
                    grid.setBeforeOutput(dataRow -> dataRow.setVisible(!"".equals(dataRow.dataSet().getString("Remark_"))));
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The key must match the owner page set in setImportWPCustomGrid, or saved
                    // column choices will not be found here.
                    gcm.loadFromMongo("TFrmBOMDayProduce.importWP", List.of(fdNopay), true);
                }
            }
        }
        return jspPage;
    }

    /**
     * Page for choosing which columns the importWP grid shows.
     */
    public IPage setImportWPCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmBOMDayProduce", Lang.as("生产报工单"));
        page.addMenuPath("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        page.addMenuPath("TFrmBOMDayProduce.importWP", Lang.as("选择派工单"));
        // Must equal the key used by GridColumnsManager.loadFromMongo in importWP, so the columns
        // chosen here apply to that grid.
        page.setOwnerPage("TFrmBOMDayProduce.importWP");
        page.setAction("TFrmBOMDayProduce.setImportWPCustomGrid");
        page.call();
        return page;
    }
}
