/*
 * Shows a production efficiency report for one production center over a date range, as stacked
 * cards on a phone and as a grid elsewhere, with an Excel export link. execute loads the company's
 * production centers into tab buttons and puts the first center and the current month into the
 * search row as defaults. It reads the submitted request into that row, passes it to
 * SvrProductionEfficiency.search and renders the rows that come back. The same row seeds a
 * ServiceExport, whose service name and export key go on the toolbar link to export, and export
 * hands the job to ExportExcelQueue.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import com.sytenix.make.services.SvrMakeCenter;
import com.sytenix.make.services.SvrProductionEfficiency;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * Spring prototype scope gives every lookup of this form a new instance, so one request's page
 * state is not carried into the next.
 */
@Webform(module = "TMake", name = "生产效率统计表", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmProductionEfficiency extends CustomForm {

    /**
     * Used only to list the production centers shown as tabs.
     */
    @Autowired
    private SvrMakeCenter center;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("生产中心根据时间进行统计生产效率"));

        // The try-with-resources closes the per-user buffer named after this class on every exit,
        // including the early return when the query fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmProductionEfficiency.class.getSimpleName())) {
            DataRow headIn = new DataRow();
            // 获取生产中心数据
            DataSet deptSet = center.getMakeCenter(this, DataRow.of("corp_no_", getCorpNo())).elseThrow();
            // A LinkedHashMap keeps the tabs in the order the service returned them, which is also
            // the order used to pick the default.
            LinkedHashMap<String, String> depts = new LinkedHashMap<>();
            // 默认选中第一个生产中心
            if (deptSet.size() > 0) {
                deptSet
                        .forEach(row -> {
                            // Only the first row sets the default, because later rows find the
                            // value already present; with centers A then B the default is A and
                            // the tabs read A, B.
                            if (!headIn.hasValue("oneDeptCode")) {
                                headIn.setValue("oneDeptCode", row.getString("Code_"));
                            }
                            depts.put(row.getString("Code_"), row.getString("Name_"));
                        });
            } else {
                // With no centers there is a single placeholder tab keyed "0", and the default is
                // 0, so the row still carries a center code.
                depts.put("0", Lang.as("未设置生产中心"));
                headIn.setValue("oneDeptCode", 0);
            }
            // The defaults run from the first to the last day of the current month and are in the
            // row before readAll runs.
            headIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            headIn.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(getClass().getSimpleName());
            search.dataRow(headIn);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Off the phone, the PC template replaces the id set on the line above.
            if (!isPhone())
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getTabsButton("oneDeptCode")).toMap(depts);
            // 日期范围选择
            search.addBlock(style.getDateRange(Lang.as("日期范围"),
                            "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true)
            ).display(0);
            // 部门选择
            SsrBlock deptBlock = search.addBlock(style.getCodeName(Lang.as("部门名称"), "DeptCode_",
                                    DialogConfig.showDepartmentDialog())
                            .placeholder(Lang.as("点击选择获取部门"))
            );
            // Config loading and readAll come after every block is added, so the submitted values
            // are read into the finished form before the dialog option and the query use them.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");
            // 自定义部门选择处理
            deptBlock.option("_dialog", String.format("showDepartmentDialog('DeptCode_,DeptCode__name', '%s')", escapeJsString(search.dataRow().getString("oneDeptCode"))));

            // 服务查询获取数据
            DataSet dataOut = SpringBean.get(SvrProductionEfficiency.class).search(this, headIn);
            // On failure, only the service message is shown; no export link, grid or cards are
            // built.
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }

            // 设置导出url
            ServiceExport exp = new ServiceExport(this, search.dataRow());
            exp.setService(SvrProductionEfficiency.class.getSimpleName() + ".search");
            UISheetExportUrl urls = new UISheetExportUrl(toolbar);
            UrlRecord url = urls.addUrl();
            url.setName(Lang.as("导出文件"));
            // The link calls export on this form; the exportKey parameter pairs the request with
            // this ServiceExport.
            url.setSite("FrmProductionEfficiency.export");
            url.putParam("service", exp.getService());
            url.putParam("exportKey", exp.getExportKey());

            // On a phone, each record becomes a chunk of two-slot rows: index and date, center and
            // department, the two classes, quantity and standard hours, then actual hours and
            // efficiency.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                // 块-序号
                block11.slot0(chunkStyle.getIt());
                // 块-日期
                block11.slot1(chunkStyle.getRowString(Lang.as("日期"), "Date_"));

                VuiBlock2101 layoutRow00 = new VuiBlock2101(chunk);
                layoutRow00.slot0(chunkStyle.getRowString(Lang.as("生产中心"), "OneDeptCodeName"));
                layoutRow00.slot1(chunkStyle.getRowString(Lang.as("生产部门"), "DeptName_"));

                VuiBlock2101 layoutRow1 = new VuiBlock2101(chunk);
                layoutRow1.slot0(chunkStyle.getRowString(Lang.as("大类"), "Class1_"));
                layoutRow1.slot1(chunkStyle.getRowString(Lang.as("中类"), "Class2_"));

                VuiBlock2101 layoutRow2 = new VuiBlock2101(chunk);
                layoutRow2.slot0(chunkStyle.getRowNumber(Lang.as("生产数量"), "MakeNum_"));
                layoutRow2.slot1(chunkStyle.getRowNumber(Lang.as("标准工时"), "StdHour_"));

                VuiBlock2101 layoutRow3 = new VuiBlock2101(chunk);
                layoutRow3.slot0(chunkStyle.getRowNumber(Lang.as("生产工时"), "ActuralHour_"));
                layoutRow3.slot1(chunkStyle.getRowNumber(Lang.as("生产效率"), "Efficiency_"));
            } else {
                // Off the phone, each record is one grid row, with the four numeric columns
                // right-aligned.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style3 = grid.defaultStyle();
                grid.addBlock(style3.getIt());
                grid.addBlock(style3.getDate(Lang.as("日期"), "Date_"));
                grid.addBlock(style3.getString(Lang.as("生产中心"), "OneDeptCodeName", 6));
                grid.addBlock(style3.getString(Lang.as("生产部门"), "DeptName_", 6));
                grid.addBlock(style3.getString(Lang.as("大类"), "Class1_", 4));
                grid.addBlock(style3.getString(Lang.as("中类"), "Class2_", 4));
                grid.addBlock(style3.getNumber(Lang.as("生产数量"), "MakeNum_", 4).align(AlginEnum.right));
                grid.addBlock(style3.getNumber(Lang.as("标准工时"), "StdHour_", 4).align(AlginEnum.right));
                grid.addBlock(style3.getNumber(Lang.as("生产工时"), "ActuralHour_", 4).align(AlginEnum.right));
                grid.addBlock(style3.getNumber(Lang.as("生产效率"), "Efficiency_", 4).align(AlginEnum.right));

                // 配置
                ImageConfig img = SpringBean.get(ImageConfig.class);
                // Every grid template gets the template-config icon before the saved grid
                // configuration is loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", img.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }
        }
        return jspPage;
    }

    // 导出Excel文件
    public IPage export() throws WorkingException {
        // The class name plus ".export" is passed as both arguments to the export queue.
        return new ExportExcelQueue(this).export(FrmProductionEfficiency.class.getSimpleName() + ".export", FrmProductionEfficiency.class.getSimpleName() + ".export");
    }

    /**
     * This builds the department code that is quoted inside the showDepartmentDialog script; a
     * null input gives an empty string.
     */
    private static String escapeJsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Every function name goes to the base class's callDefault, so CustomForm decides which method
     * of this form runs.
     */
    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }
}
