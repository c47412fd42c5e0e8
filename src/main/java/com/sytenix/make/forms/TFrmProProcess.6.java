package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Production progress form. It provides order material detail, picked-quantity detail, and online
 * output value for unfinished orders, plus Excel exports, batch printing and plugin-based prints.
 */
@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class TFrmProProcess extends CustomForm {

    /**
     * Shows required against picked materials for one order, with amount totals and an Excel
     * export. The order number is read through a buffer scoped to the current user and this page.
     */
    public IPage analysisDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.addLeftMenu("TFrmProProcess.makeListAnalysis", Lang.as("订单用料分析"));
        header.setPageTitle(Lang.as("领料明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess.analysisDetail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ServiceSign svr = ManufactureServices.TAppODToTB.searchAnalysisDetail.callLocal(this, DataRow.of("OrdNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            StringField col0 = null;
            // col0 exists only for this corp number and stays null otherwise. The phone layout
            // repeats the same check, so a null field is never added to a line.
            if ("194005".equals(getCorpNo())) {
                col0 = new StringField(grid, Lang.as("品名规格"), "Code_", 10);
                col0.createText((record, html) -> html.print("<a href=\"PartInfo?code=%s\">%s</a>  %s",
                        record.getString("Code_"),
                        record.getString("PDesc"),
                        record.getString("PSpec")));
            }
            // The order-line column appears only when the option is on. The takeDetail link still
            // sends OrdIt_ from the row either way.
            if (EnableMakelistbByIt.isOn(this))
                new StringField(grid, Lang.as("订序"), "OrdIt_", 3).setAlign("center");
            StringField col11 = new StringField(grid, Lang.as("料品编号"), "PartCode_", 4);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("材料名称"), "PartCode_");
            col1.setShortName("");
            DoubleField col10 = new DoubleField(grid, Lang.as("账面库存"), "Stock_", 4);
            DoubleField col2 = new DoubleField(grid, Lang.as("需求数量"), "NeedNum_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("已领数量"), "TakeNum_", 4);
            // The link carries the order number, part code and order line, which takeDetail passes
            // to its service as OrdNo_, PartCode_ and OrdIt_.
            col3.createUrl((record, url) -> {
                url.setSite("TFrmProProcess.takeDetail");
                url.putParam("partCode", record.getString("PartCode_"));
                url.putParam("ordNo", tbNo);
                url.putParam("ordIt", record.getString("OrdIt_"));
            });
            DoubleField col4 = new DoubleField(grid, Lang.as("差异数量"), "DiffNum_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("成本单价"), "CostUP_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "CostAmount_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("领料金额"), "BAAmount_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("差异金额"), "DiffAmount_", 4);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("订单领料明细，单号：%s"), tbNo);

            // The totals are summed over every returned row. "Required amount" is the sum of
            // CostAmount_.
            double amount = 0.0, baAmount = 0.0, diffAmount = 0.0;
            dataOut.first();
            while (dataOut.fetch()) {
                amount += dataOut.getDouble("CostAmount_");
                baAmount += dataOut.getDouble("BAAmount_");
                diffAmount += dataOut.getDouble("DiffAmount_");
            }
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("需求金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("领料金额")).setValue(baAmount);
            new StrongItem(section2).setName(Lang.as("差异金额")).setValue(diffAmount);

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link passes this call's service id and export key, so the export runs
            // against the same query.
            section3.addUrl().setSite("TFrmProProcess.exportAnalysisDetail").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Only phone clients get the stacked multi-line layout. Other clients keep the grid's
            // default single-row columns.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col11, col1);
                grid.addLine().addItem(col10, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                if ("194005".equals(getCorpNo()))
                    grid.addLine().addItem(col0);
            }
            return jspPage;
        }
    }

    public IPage exportAnalysisDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmProProcess.analysisDetail", "TFrmProProcess.exportAnalysisDetail");
    }

    /**
     * Lists the picking documents behind one part's picked quantity. The order number, order line
     * and part code come from the request and are null when absent.
     */
    public IPage takeDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.addLeftMenu("TFrmProProcess.makeListAnalysis", Lang.as("订单用料分析"));
        header.addLeftMenu("TFrmProProcess.analysisDetail", Lang.as("领料明细"));
        header.setPageTitle(Lang.as("已领明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("已领数量明细"));

        String ordNo = getRequest().getParameter("ordNo");
        String ordIt = getRequest().getParameter("ordIt");
        String partCode = getRequest().getParameter("partCode");
        ServiceSign svr = ManufactureServices.TAppODToTB.takeDetail.callLocal(this, DataRow.of("OrdNo_", ordNo, "PartCode_", partCode, "OrdIt_", ordIt));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        AbstractField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, Lang.as("领料单号"), "TBNo_");
        StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");
        DoubleField col5 = new DoubleField(grid, Lang.as("领料数量"), "Num_", 3);
        StringField col6 = new StringField(grid, Lang.as("部门"), "DeptName_", 3);

        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6).setTable(true);
        }
        return jspPage;
    }

    /**
     * Search page for unfinished order items, showing outstanding quantity and value at factory
     * price.
     */
    public IPage notFinishAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("在线产值分析"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询未完成订单商品在线产值"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess.notFinishAnalysis")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Default filters are at most 500 records and dates from the first day of the month
            // four months back up to today. A visit on any day in June starts the range on Feb 1.
            dataIn.setValue("MaxRecord_", 500)
                    .setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate());
            search.action("TFrmProProcess.notFinishAnalysis").buffer(buff)
                    .dataRow(dataIn).strict(false);

            // On phone the optional blocks start hidden. Elsewhere the user can choose to show
            // them. Phone and PC use different template ids, so each layout keeps its own saved
            // configuration.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_notFinishAnalysis_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_notFinishAnalysis_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true)
                    .maxRecord("MaxRecord_"));
            search.addBlock(formStyle
                    .getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));

            search.addBlock(formStyle
                    .getDateRange(Lang.as("交期范围"), "OutDate_From", "OutDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(display);
            search.addBlock(formStyle
                    .getCodeName(Lang.as("部门名称"), "DeptCode_", "showDepartmentDialog")
                    .placeholder(Lang.as("请点击获取生产部门")))
                    .display(display);
            search.addBlock(formStyle
                    .getString(Lang.as("商品类别"), "partClass")
                    .placeholder(Lang.as("请点击选择大类"))
                    .dialog("showProductClassDialog")
                    .readonly(true))
                    .display(display);

            search.addBlock(formStyle
                    .getString(Lang.as("订单编号"), "TBNo_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // The query runs only when the request carries a non-empty submit or pageno. A bare
            // visit shows just the search form. The export URL adds pageno=1 so that it passes
            // this check.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // MKFinish_ is set after copying the form values, so the service is always asked
                // for unfinished rows whatever the form holds.
                headIn.setValue("MKFinish_", 0);
                // partClass holds up to three levels joined by "->", mapped in order to
                // Class1_..Class3_. An empty value splits to one empty element, so Class1_ is then
                // set to an empty string.
                String[] partClass = search.dataRow().getString("partClass").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                ServiceSign svr = ManufactureServices.TAppODToTB.SearchProPeocessOld.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_", "It_");
                StringField col2 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                DoubleField col4 = new DoubleField(grid, Lang.as("订单数"), "Num_");
                DoubleField col5 = new DoubleField(grid, Lang.as("入库数"), "ADNum_");
                DoubleField col6 = new DoubleField(grid, Lang.as("欠交数"), "NotFNum");
                DoubleField col7 = new DoubleField(grid, Lang.as("出厂价"), "OutUP_");
                DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "OutUPAmount");
                // This is the second line under each order row, holding a blank first cell and a
                // read-only remark.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank_");
                new StringField(line1, Lang.as("备注"), "Remark_", 2).setReadonly(true);

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                } else {
                    // the remark line is shown only when the row has a remark
                    grid.setBeforeOutput(line -> {
                        String remark = line.dataSet().getString("Remark_");
                        line.setVisible(!"".equals(remark));
                    });
                    // Column 1 of the remark line spans every master column but one, because
                    // column 0 holds the blank_ placeholder. With 10 master fields, the remark
                    // spans 9 and sits under all but the first column.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                // This footer shows the totals of NotFNum and OutUPAmount over all returned rows.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("OutUPAmount", "NotFNum").run();
                new StrongItem(section3).setName(Lang.as("欠交数量")).setValue(sum.getDouble("NotFNum"));
                new StrongItem(section3).setName(Lang.as("金额")).setValue(sum.getDouble("OutUPAmount"));

                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                section2.addUrl().setSite("TFrmProProcess.exportNotFinish").setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());

            }

            // A pending message is shown once, then cleared so it does not show again on the next
            // load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage exportNotFinish() throws WorkingException {
        // The first URL includes pageno=1 so the re-request passes the submit/pageno check and
        // runs the query.
        return new ExportExcelQueue(this).export("TFrmProProcess.notFinishAnalysis?pageno=1",
                "TFrmProProcess.notFinishAnalysis", "TFrmProProcess.exportNotFinish");
    }

    public IPage exportPiecework() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmProProcess?pageno=1",
                "TFrmProProcess", "TFrmProProcess.exportPiecework");
    }

    public IPage sendBatchPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            // If no row was ticked, the message is stored in the TFrmProProcess buffer and the
            // user is sent back to page 1 of the list.
            String[] tbNos = getRequest().getParameterValues("tbNos");
            if (tbNos == null) {
                buff2.setValue("msg", Lang.as("请先勾选需要打印的记录！"));
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }

            // These values are written before the buffers close at the end of the try block, so
            // they are stored before the redirect to FrmSendPrint.
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", "TFrmProProcess");
            buff.setValue("tbNos", tbNos);
            buff.setValue("tb", "");
            buff.setValue("lastUrl", "TFrmProProcess");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage printMKDetail() throws Exception {
        // Printing is delegated to a plugin. With no plugin found for this form, the method
        // returns null.
        Optional<Plugin_TFrmProProcess_printMKDetail> pluginsOne = PluginFactory.getPlugin(this, Plugin_TFrmProProcess_printMKDetail.class);
        if (pluginsOne.isPresent())
            return pluginsOne.get().printMKDetail_execute(this);
        return null;
    }

    public IPage printProcTask() throws Exception {
        Optional<Plugin_TFrmProProcess_printProcTask> pluginsOne = PluginFactory.getPlugin(this, Plugin_TFrmProProcess_printProcTask.class);
        if (pluginsOne.isPresent())
            return pluginsOne.get().printProcTask_execute(this);
        return null;
    }

    /**
     * A plugin implementing this builds the whole page for printMKDetail from the calling form.
     */
    public interface Plugin_TFrmProProcess_printMKDetail extends Plugin {
        public IPage printMKDetail_execute(CustomForm form) throws Exception;
    }

    /**
     * A plugin implementing this builds the whole page for printProcTask from the calling form.
     */
    public interface Plugin_TFrmProProcess_printProcTask extends Plugin {
        public IPage printProcTask_execute(CustomForm form) throws Exception;
    }
}
