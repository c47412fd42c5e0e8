/*
 * Builds the production summary report page. execute shows a customer, date, class and number
 * search form whose values persist in a per-user memory buffer. On a submit or paging request it
 * calls the local make-summary search service and renders a grid, adding one numeric column per
 * batch listed in the result head's "set" value. It then adds export and print links that carry
 * the service id and export key. printPDF and printPart read the saved query back from the
 * export-key buffer, rerun a service, number the rows and fill head fields for customer,
 * organisation and printing user before streaming a report. export queues an Excel export that
 * replays page 1 of this form.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.make.reports.TranMakeSummaryPartReport;
import com.sytenix.make.reports.TranMakeSummaryReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * 生产汇总表
 *
 */

@Webform(module = "TMake", name = "生产汇总表", group = MenuGroupEnum.选购菜单)
@Permission("make.plan.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmMakeSummary extends CustomForm {
    /**
     * Supplies the printing user's display name for both print methods.
     */
    @Autowired
    private UserList userList;
    
    @Override
    public IPage execute() throws Exception {
        // 基础属性
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产汇总表"));
        // 工具列
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("汇总商品生产任务数，并打印生产汇总表"));
        section.addLine(Lang.as("需指定客户进行查询"));
        section.addLine(Lang.as("起始日期与截止日期间隔最多30天"));
        
        // The buffer is keyed by user and form name. It keeps search values between requests along
        // with a one-time msg, and it is closed when execute leaves this block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeSummary")) {
            jspPage.addScriptCode(html -> html.println("Application.overallRefresh=true;"));
            // 让所有被缩写的字体自动展开
            jspPage.addScriptCode(html -> {
                html.println("$.each($(\".dbgrid th\"), function () {");
                html.println("    if ($(this).text().indexOf(\"...\") != -1) {");
                html.println("        $(this).attr(\"title\", $(this).attr(\"onclick\").split(\"'\")[1]);");
                html.println("    }");
                html.println("});");
            });
            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Both dates default to today before the saved configuration and request values are
            // applied by loadConfig and readAll.
            dataIn.setValue("DateFrom_", new FastDate()).setValue("DateTo_", new FastDate());
            search.action("FrmMakeSummary").buffer(buff).dataRow(dataIn).strict(false);
            // 根据是否为手机端决定查询表单的模板与单据编号的显隐
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 创建查询表单识别模块
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getCodeName(Lang.as("搜索客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()})
                            .placeholder(Lang.as("请点击选择获取客户"))));

            search.addBlock(formStyle.getDateRange(Lang.as("起始日期"), "DateFrom_", "DateTo_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass")
                    .dialog(new String[]{"showProductClassDialog"})
                    .placeholder(Lang.as("请点击选择大类")));
            search.addBlock(formStyle.getString(Lang.as("单据编号"), "TBNo_"))
                    .display(display);
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            
            // This flag is true only for these two corporation numbers. It adds the material
            // search field here and the material grid column below.
            boolean isCustom = "204017".equals(getCorpNo()) || "204020".equals(getCorpNo());
            if (isCustom) {
                search.addBlock(formStyle.getString(Lang.as("材质"), "PartType_"));
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 搜索产品类别的动态配置
            String[] partClass = search.dataRow().getString("partClass").split("->");
            // 提交查询信息
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // The search also runs for paging requests that carry pageno without submit.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                DataRow headIn = new DataRow();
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
                ServiceSign svr = ManufactureServices.SvrMakeSummary.search.callLocal(this, headIn);
                // On failure the page is returned with the message only, without the grid or the
                // export and print links.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                // 动态显示批号与不动显示批号 
                ItField it = new ItField(grid);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col3 = null;// 材质单独一行 为了合并单元格居中
                if (isCustom) {
                    col3 = new StringField(grid, Lang.as("材质"), "PartType_", 5);
                }
                DoubleField col4 = new DoubleField(grid, Lang.as("库存"), "Stock_");
                DoubleField col2 = new DoubleField(grid, Lang.as("生产数量"), "Num_");
                List<DoubleField> cols = new ArrayList<>();

                // For example, "[AB12345678`d1`r1,X1`d2]" gives columns keyed AB12345678 and X1.
                // The field code always uses the untruncated name. On non-phone clients a title
                // longer than 8 characters is shortened, so AB12345678 is titled "AB...678".
                String str = dataOut.head().getString("set").replace("[", "").replace("]", "");
                String[] set = str.split(",");
                for (String manageNo : set) {
                    String name = manageNo.split("`")[0].trim();
                    // 批号显示 删除中间的，只展示 2 位前缀和 3位后缀
                    if (name.length() > 8 && !getClient().isPhone()) {
                        name = name.substring(0, 2) + "..." + name.substring(name.length() - 3);
                    }
                    if (!Utils.isEmpty(name)) {
                        DoubleField col = new DoubleField(grid, name, manageNo.split("`")[0].trim(), 5);
                        cols.add(col);
                    }
                }

                // 为了便于手机查看数据，对表格数据单独进行处理
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    for (int i = 0; i < cols.size(); i++) {
                        DoubleField firstCol = cols.get(i);
                        if (++i == cols.size()) {
                            grid.addLine().addItem(firstCol).setTable(true);
                        } else  {
                            grid.addLine().addItem(firstCol, cols.get(i)).setTable(true);
                        }
                    }
                }
                
                // 导出到Excel文件
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                // The export key lets the export and print actions reload this search's saved
                // input from the user's export-key buffer.
                section2.addUrl()
                        .setSite("FrmMakeSummary.export")
                        .setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());
                // 打印PDF报表
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption(Lang.as("打印报表"));
                // The page parameter selects the layout, A3_H, A3_V or A4, which printPDF passes
                // to the summary report.
                section3.addUrl()
                        .setSite("FrmMakeSummary.printPDF").setName(Lang.as("打印生产汇总表(A3_横向)"))
                        .setTarget("_blank").putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey())
                        .putParam("page", "A3_H");
                section3.addUrl()
                        .setSite("FrmMakeSummary.printPDF").setName(Lang.as("打印生产汇总表(A3_纵向)"))
                        .setTarget("_blank").putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey())
                        .putParam("page", "A3_V");
                section3.addUrl()
                        .setSite("FrmMakeSummary.printPDF").setName(Lang.as("打印生产汇总表(A4)"))
                        .setTarget("_blank").putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey())
                        .putParam("page", "A4");
                // 打印套打报表
                Plugins.attachPrint(this, section3, svr, "execute");
            }
            
            // Shows the buffered message once, then clears it so it does not appear again on the
            // next request.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
    
    /**
     * Prints the part-level summary using the query saved under the request's exportKey, through
     * the getPartData service.
     */
    public void printPart() throws IOException, DocumentException, UserNotFindException, ServiceExecuteException, WorkingException{
        String exportKey = getRequest().getParameter("exportKey");
        DataSet dataIn = new DataSet();
        // The dataset is cleared and then loaded from the buffer's data JSON, so it holds exactly
        // the saved search input.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }
        ServiceSign svr = ManufactureServices.SvrMakeSummary.getPartData.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        // Rows are numbered from recNo. Issue is overwritten on every row, so it ends up holding
        // the last row's ManageNo_.
        while (dataOut.fetch()) {
            dataOut.setValue("It_", dataOut.recNo());
            dataOut.setValue("ZeroShowNull", true);
            dataOut.head().setValue("Issue", dataOut.getString("ManageNo_"));
        }
        // 客户名称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The customer short name is looked up from the CusCode_ in the input head that the
        // service actually used.
        dataOut.head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, svr.dataIn().head().getString("CusCode_")));
        // 当前打印机构
        ReportOptions app = new ReportOptions(this);
        dataOut.head().setValue("CorpName_", app.getCorpName());
        // 当前打印人
        dataOut.head().setValue("AppUser_", userList.getName(getUserCode()));

        TranMakeSummaryPartReport export = new TranMakeSummaryPartReport(getResponse());
        export.export(dataOut);
    }

    /**
     * Reruns whichever service id the link carried, using the input saved under exportKey, and
     * streams the report for the requested page layout.
     */
    public void printPDF() throws IOException, DocumentException, UserNotFindException, ServiceExecuteException, WorkingException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String page = getRequest().getParameter("page");
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            dataOut.setValue("It_", dataOut.recNo());
            dataOut.setValue("ZeroShowNull", true);
        }

        //PDF展示的批号
        //拼接的格式：批号`出货日期`备注
        //判断批号中是否包含"~"分隔符
        Set<String> set = new LinkedHashSet<>();
        String str = dataOut.head().getString("set").replace("[", "").replace("]", "");
        String[] arr = str.split(",");
        for (String item : arr) {
            // Blank items, such as the one produced by an empty "[]" list, are skipped.
            if (item.trim().isEmpty())
                continue;
            String[] array = item.split("`");
            String manageNo = array[0];
            String outDate = array[1];
            String remark = "";
            if(array.length > 2) remark = array[2];
            //里面含有"~"分隔符,则批号一栏只展示"~"以前的内容，在最下方加上"批次：批号"
            if (manageNo.contains("~")) {
                // 以 "~" 分隔字符串
                String poNo = manageNo.split("~")[0];
                String issue = manageNo.split("~")[1];
                dataOut.head().setValue("Issue", issue);
                set.add(poNo + "`" + outDate + "`" + remark);
            } else {
                set.add(manageNo + "`" + outDate + "`" + remark);
            }
        }
        // The head's "set" text is replaced with the rebuilt Set object for the report.
        dataOut.head().setValue("set", set);

        // 客户名称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, svr.dataIn().head().getString("CusCode_")));
        // 当前打印机构
        ReportOptions app = new ReportOptions(this);
        dataOut.head().setValue("CorpName_", app.getCorpName());
        // 当前打印人
        dataOut.head().setValue("AppUser_", userList.getName(getUserCode()));

        TranMakeSummaryReport export = new TranMakeSummaryReport(getResponse(), page);
        export.export(dataOut);
    }
    
    /**
     * Queues an Excel export that replays this form at page 1 and is served through the
     * FrmMakeSummary.export entry.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmMakeSummary?pageno=1", "FrmMakeSummary", "FrmMakeSummary.export");
    }

    /**
     * Dispatches named functions through the base form's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
