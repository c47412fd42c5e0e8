/*
 * Reports each production line's daily output rate for the ten days before today, and drills down
 * into one line's report entries for one day. execute fills tabs with manufacturing departments
 * from PdmServices.TAppDept.Download and reads the submitted search row. It then overwrites the
 * row's date range and builds one grid column per field of the result's head, where each cell
 * holds JSON for that day. A cell whose rate is not "0" links to detail with the line code and
 * date. detail fetches that line's entries and recomputes standard hours and the output rate from
 * the entry rows and the head's available hours.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.sytenix.make.services.SvrProductionEfficiency;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

/**
 * Spring prototype scope gives every lookup of this form a new instance.
 */
@Webform(module = "TMake", name = "生产产出率统计", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmProductionOutput extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("统计每一条生产线最近10天每天的产出率"));
        section.addLine(Lang.as("产出率=每条线当天的所有商品报工数量*标准工时/每条线每天的可用工时"));

        // This buffer name differs from the one detail uses, so values stored for the two pages
        // stay apart.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProductionOutput")) {
            DataRow current = new DataRow();
            // 获取生产中心数据
            DataSet deptSet = PdmServices.TAppDept.Download.callLocal(this,
                    DataRow.of("MakeDept_", true))
                    .dataOut();
            // Insertion order is kept, so the tabs follow the service's order and the first
            // department becomes the default.
            Map<String, String> map = new LinkedHashMap<>();
            // 默认选中第一个生产中心
            if (deptSet.size() > 0) {
                deptSet
                        .forEach(item -> {
                            // Only the first department sets the default, because later items find
                            // oneDeptCode already set.
                            if (!current.hasValue("oneDeptCode"))
                                current.setValue("oneDeptCode", item.getString("Code_"));
                            map.put(item.getString("Code_"), item.getString("Name_"));
                        });
            } else {
                // With no departments there is a single placeholder tab keyed "0", and the default
                // is 0.
                map.put("0", Lang.as("未设置生产中心"));
                current.setValue("oneDeptCode", 0);
            }
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(getClass().getSimpleName());
            search.dataRow(current);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone())
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getTabsButton("oneDeptCode")).toMap(map);
            // 部门选择
            search.addBlock(style.getCodeName(Lang.as("部门名称"), "DeptCode_",
                            DialogConfig.showDepartmentDialog(), "", "16"
                    ).placeholder(Lang.as("点击选择获取部门"))
            );

            search.loadConfig(this);
            search.strict(false);
            // Only the tab and department fields come from the request; the dates are added
            // afterwards.
            search.readAll(getRequest(), "submit");

            // 服务查询获取数据
            DataRow headIn = search.dataRow();
            // The dates are set after readAll, so a request cannot change them: the range runs
            // from today minus ten to yesterday, which is ten days counted inclusively, and today
            // is left out.
            headIn.setValue("DateFrom", new Datetime().inc(Datetime.DateType.Day, -10).getDate());
            headIn.setValue("DateTo", new Datetime().inc(Datetime.DateType.Day, -1).getDate());
            // search.dataRow() is the row that just received the dates, so the service sees the
            // fixed ten-day range.
            DataSet dataOut = SpringBean.get(SvrProductionEfficiency.class).searchProcOutPut(this, search.dataRow());
            // On failure, only the service message is shown and no grid is built.
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            // Every row starts with its index and line name; dept_code_ is read only to build the
            // links.
            new StringField(grid, Lang.as("生产线别"), "dept_name_", 5);
            DataRow dataRow = dataOut.head();
            // The head's fields define the day columns: each field code is both the column title
            // and the record field read for that cell.
            dataRow.fields().forEach(mate -> {
                StringField pros = new StringField(grid, mate.code(), mate.code(), 4);
                pros.setAlign("center").createText((record, html) -> {
                    // 每个日期列存放当天产出信息的json
                    String json = record.getString(mate.code());
                    // Each cell is parsed from JSON to get that day's out_rate_ and date_.
                    DataRow row = new DataRow().setJson(json);

                    // 产出率不为0时链接到明细
                    if (!"0".equals(row.getString("out_rate_"))) {
                        // deptCode and date are the names detail reads back below.
                        html.print("<a href=\"FrmProductionOutput.detail?deptCode=%s&date=%s\">%s</a>",
                                record.getString("dept_code_"), row.getString("date_"), row.getString("out_rate_"));
                    } else {
                        html.print("0");
                    }
                });
            });
        }
        return jspPage;
    }

    // 明细查询
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmProductionOutput.class.getSimpleName(), Lang.as("生产产出率统计"));
        header.setPageTitle(Lang.as("产出明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("查询生产线别每日的产出明细"));
        help.setHideDocument(true);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProductionOutput.detail")) {
            // Both values come through getValue with this page's buffer, which is where the link
            // parameters from execute arrive.
            String deptCode = jspPage.getValue(buff, "deptCode");
            String date = jspPage.getValue(buff, "date");

            DataSet dataOut = SpringBean.get(SvrProductionEfficiency.class).searchProcOutputDetail(this, DataRow.of("DeptCode_", deptCode, "Date_", date));
            if (dataOut.isFail())
                return jspPage.setMessage(dataOut.message());

            // Standard hours are summed as quantity times hours per row; rows of 10 × 0.5 and 4 ×
            // 2 give 13.
            double totalStdHour = dataOut.records().stream().mapToDouble(item -> item.getDouble("OutNum_") * item.getDouble("StdHour_")).sum();

            UISheetHelp sheet = new UISheetHelp(toolbar);
            sheet.setHideDocument(true);
            sheet.setCaption(Lang.as("生产信息"));
            sheet.addLine(Lang.as("线别：%s"), dataOut.head().getString("DeptName_"));
            sheet.addLine(Lang.as("日期：%s"), date);
            // The header lines read single values from the result's head, while the standard hours
            // come from the records.
            sheet.addLine(Lang.as("上班时数：%s"), Utils.formatFloat("#.#", dataOut.head().getDouble("work_times_")));
            sheet.addLine(Lang.as("人机数：%s"), dataOut.head().getInt("person_num_"));
            sheet.addLine(Lang.as("生产系数：%s"), dataOut.head().getInt("coefficient_"));
            sheet.addLine(Lang.as("标准工时：%s"), Utils.ceil(totalStdHour));
            sheet.addLine(Lang.as("可用工时：%s"), dataOut.head().getInt("totalTimes"));
            // The rate divides by the head's available hours as a double: 13 over 16 gives 0.8125,
            // and a zero total gives Infinity, or NaN when the sum is also zero.
            double rate = totalStdHour / dataOut.head().getDouble("totalTimes");
            // The rate is scaled to a percentage, so 0.8125 becomes 81.25 before Utils.roundTo and
            // the "#.#" format, followed by "%".
            sheet.addLine(Lang.as("产出率：%s"), Utils.formatFloat("#.#", Utils.roundTo(rate * 100, -1)) + "%");

            // 表格信息
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // 内容
            TBLinkField col1 = new TBLinkField(grid, Lang.as("报工单号"), "TBNo_", "It_");
            StringField col2 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            TBLinkField col5 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_", "OrdIt_");
            StringField col6 = new StringField(grid, Lang.as("派工单号"), "WPNo_", 5);
            DoubleField col7 = new DoubleField(grid, Lang.as("转出数量"), "OutNum_");
            DoubleField col8 = new DoubleField(grid, Lang.as("标准工时"), "StdHour_");
            // Only the phone branch groups the columns into lines: index with the part description
            // first, then table lines of two columns each, with standard hours alone last.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String func) throws Exception {
        // Every function name goes to callDefault, so CustomForm decides whether execute or detail
        // runs.
        return super.callDefault(func);
    }
}
