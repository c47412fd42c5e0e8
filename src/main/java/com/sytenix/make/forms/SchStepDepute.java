/*
 * Builds a page that searches process quotation detail lines by date range, product text,
 * department, operator, process, quotation number, status and disable state, lists them with a
 * checkbox per line, and totals the price column. The checked lines are posted to upDisable as
 * "TBNo`It" strings. upDisable calls the update service, stores a result message in the per-user
 * buffer "SchStepDepute", and redirects back; execute then shows that message once and clears it.
 * detail builds a second page whose process columns are created at run time from the list returned
 * by the wages service. Each page's export link sends the service id and export key to its
 * matching export handler.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Registers the page in the TMake module's management reports menu under the "make.stdcost.other"
 * permission; prototype scope makes Spring create a new instance for each lookup.
 */
@Webform(module = "TMake", name = "工序报价查询", group = MenuGroupEnum.管理报表)
@Permission("make.stdcost.other")
@Component
@Scope("prototype")
public class SchStepDepute extends CustomForm {

    /**
     * Builds the header, help, footer buttons and search form, then calls searchStepDeputeBDetail
     * with the search row. If the call fails, it returns the page with only the error message;
     * otherwise it adds the grid, plugin menu, export link, price total and any pending message
     * left by upDisable.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStepDepute", Lang.as("工序报价单"));
        header.setPageTitle(Lang.as("工序报价查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("工序报价查询"));
        section.addLine(Lang.as("可针对单项商品进行勾选批次停用或启用，停用后此笔工序报价则无法再使用"));

        // 底部批次停用、启用按钮
        UIFooter footer = jspPage.getFooter();
        // Check-all targets the id "checkBoxName", which is the id given to every row checkbox
        // rendered in the grid below.
        footer.setCheckAllTargetId("checkBoxName");
        // Both buttons submit form2, the grid form that holds the checkboxes, to
        // SchStepDepute.upDisable and differ only in the '1' or '0' argument; upDisable treats "1"
        // as disabling and any other value as enabling.
        footer.addButton(Lang.as("停用"), "javascript:submitForm('form2', '1', 'SchStepDepute.upDisable');");
        footer.addButton(Lang.as("启用"), "javascript:submitForm('form2', '0', 'SchStepDepute.upDisable');");

        // The buffer key (user code plus "SchStepDepute") is the same one upDisable writes its
        // message to, so the message survives the redirect and is read near the end of this
        // method; try-with-resources closes the buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SchStepDepute")) {
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            // 创建 SearchForm
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("SchStepDepute");
            // 开始日期
            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Today's date is set before readAll, so it serves as the default until a submitted or
            // buffered value replaces it; the end date below does the same.
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            // 截止日期
            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            // 商品查询关键字
            StringField fdSearchText = new StringField(search, Lang.as("商品查询"), "SearchText_");
            fdSearchText.setAutofocus(true);
            // 部门名称
            CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("部门名称"), "DeptCode_");
            fdDeptCode.setPlaceholder(Lang.as("请点击获取部门名称"));
            fdDeptCode.setDialog("showDepartmentDialog");
            // 制单人员
            boolean showAllCus = ShowAllCus.isOn(this);
            AbstractField fdAppUser = null;
            if (showAllCus) {
                fdAppUser = new CodeNameField(search, Lang.as("制单人员"), "AppUser_");
                fdAppUser.setPlaceholder(Lang.as("请点击获取制单人员"));
                fdAppUser.setDialog(DialogConfig.showUserDialog());
            }
            // 工序名称
            CodeNameField fdProcCode = new CodeNameField(search, Lang.as("工序查询"), "StepCode_");
            fdProcCode.setPlaceholder(Lang.as("请点击获取工序名称"));
            fdProcCode.setDialog("showStepDialog", "false");
            // 报价单号
            new StringField(search, Lang.as("报价单号"), "TBNo_");
            // 状态
            StatusField fdStatus = new StatusField(search, "Status_");
            search.current().setValue(fdStatus.getField(), "-2");
            // 使用状态
            OptionField fdDisable = new OptionField(search, Lang.as("使用状态"), "Disable_");
            // The empty key, labelled as all, places no restriction on disable state, while "0"
            // and "1" pick enabled or disabled lines, matching the values upDisable writes.
            fdDisable.put("", Lang.as("所有"));
            fdDisable.put("0", Lang.as("未停用"));
            fdDisable.put("1", Lang.as("已停用"));
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            // Caps the rows the service returns at 500 unless the user enters another number; the
            // value reaches the service as part of search.current().
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // Runs after every search field has been declared, so the row passed to the service
            // carries values for all of them.
            search.readAll();

            // 服务请求
            ServiceSign svr = ManufactureServices.SvrStepDepute.searchStepDeputeBDetail.callLocal(this,
                    search.current());
            // Returning here skips the grid, export link, totals and the buffered message, so a
            // message from upDisable stays in the buffer until a later successful search shows it.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form1 = new UIForm(jspPage.getContent());
            // The id "form2" is the target named in the footer buttons' submitForm calls, which is
            // how the row checkboxes reach upDisable.
            form1.setId("form2");

            DataGrid grid = jspPage.createGrid(form1, dataOut);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                    .setShortName("");
            // Each checkbox value joins the quotation number and line number with a backtick, e.g.
            // "AB001`3"; upDisable splits on that backtick to rebuild TBNo_ and It_.
            select.createText((record, html) -> {
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"));
            });
            ItField it = new ItField(grid);
            AbstractField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            AbstractField col2 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 6);
            AbstractField col3 = new StringField(grid, Lang.as("工序名称"), "StepName_", 4);
            AbstractField col4 = new TBLinkField(grid, Lang.as("报价单号-序"), "TBNo_", "It_").setWidth(7);
            DescSpecField col5 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col5.setShortName("");
            AbstractField col6 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            AbstractField col7 = new DoubleField(grid, Lang.as("价格"), "OriUP_");
            BooleanField col8 = new BooleanField(grid, Lang.as("确认否"), "Final_", 4);
            col8.setBooleanText(Lang.as("已确认"), Lang.as("未确认"));
            BooleanField col10 = new BooleanField(grid, Lang.as("停用否"), "Disable_", 4);
            col10.setBooleanText(Lang.as("已停用"), Lang.as("未停用"));
            AbstractField col9 = new StringField(grid, Lang.as("备注"), "Remark_", 6);

            // Only phone clients get this explicit grouping of columns into lines, with the
            // checkbox, line number, product and unit on the first line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col5, col6);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col10, col9).setTable(true);
            }

            // 插件菜单
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            // Each registered plugin may add menu items to the export sheet before the Excel link
            // is added. The link passes this search's service id and export key to
            // SchStepDepute.export.
            PluginFactory.getPlugins(this, Plugin_SchStepDepute_execute.class)
                    .forEach(plugin -> plugin.execute_attachMenu(section1));
            // 导出
            section1.addUrl().setName(Lang.as("导出到Excel")).setSite("SchStepDepute.export")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // Sums OriUP_ over every returned row; for example, prices 2.5, 4 and 1.5 give a price
            // total of 8.0 in the summary sheet.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriUP_").run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            UIComponent line1 = new UIComponent(section2);
            new StrongItem(line1).setName(Lang.as("价格合计"))
                    .setValue(sum.getDouble("OriUP_"));

            // 检查并显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Reads the "opera" flag and the posted checkbox values. With nothing checked, it stores a
     * prompt and redirects without calling the service. Otherwise it sends one row per line, with
     * the flag in the head, to updateDisable. Every path ends in a redirect to SchStepDepute,
     * which shows the stored message.
     */
    public IPage upDisable() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SchStepDepute")) {
            String disable = getRequest().getParameter("opera");
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细"));
                return new RedirectPage(this, "SchStepDepute");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("Disable_", disable);
            for (String item : items) {
                dataIn.append();
                // Expects the "TBNo`It" form written by execute's checkboxes: "AB001`3" yields
                // TBNo_ "AB001" and It_ "3".
                dataIn.setValue("TBNo_", item.split("`")[0]);
                dataIn.setValue("It_", item.split("`")[1]);
            }

            // 服务请求
            ServiceSign svr = ManufactureServices.SvrStepDepute.updateDisable.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // Only "1" produces the disable-complete message; "0" or any other value produces
                // the enable-complete message.
                buff.setValue("msg", "1".equals(disable) ? Lang.as("批次停用完成！") : Lang.as("批次启用完成！"));
            }

            return new RedirectPage(this, "SchStepDepute");
        }
    }

    /**
     * Queues an Excel export under the key "SchStepDepute" with this handler's route, the same
     * route the execute page's export link points to.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("SchStepDepute", "SchStepDepute.export");
    }

    /**
     * Builds the wages detail page. It has its own buffer key, so its search values are kept apart
     * from execute's. Its grid has one numeric column per process, taken from the "set" entry in
     * the service result head.
     */
    public UIPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStepDepute", Lang.as("工序报价单"));
        header.addLeftMenu("SchStepDepute", Lang.as("工序报价查询"));
        header.setPageTitle(Lang.as("工价明细查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("工价明细查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SchStrpDepute.detail")) {
            // 创建 SearchForm
            UIFormHorizontal search = jspPage.createSearch(buff);

            // 开始日期
            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            // 截止日期
            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            // 商品查询关键字
            StringField fdSearchText = new StringField(search, Lang.as("商品查询"), "SearchText_");
            fdSearchText.setAutofocus(true);

            // 载入笔数
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // 服务请求
            ServiceSign svr = ManufactureServices.SvrStepDepute.searchWagesDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataRow head = svr.dataOut().head();
            // "set" holds a bracketed, comma-separated list of "code`name" items. For example,
            // "[S01`Cut, S02`Weld]" loses its brackets, splits into "S01`Cut" and " S02`Weld", and
            // yields columns captioned Cut and Weld that read fields S01 and S02.
            String listStr = head.getString("set");
            // 去除中括号
            String str = listStr.replace("[", "").replace("]", "");
            // 以逗号分割
            String[] list = str.split(",");

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            AbstractField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            // 工序动态栏位
            List<DoubleField> columnList = new ArrayList<>();

            // Empty items are skipped, so an empty list adds no process columns. Each remaining
            // item is trimmed and split on the backtick: the code becomes the grid field and the
            // name becomes the caption.
            for (String item : list) {
                if (!Utils.isEmpty(item)) {
                    item = item.trim();
                    String[] arr = item.split("`");
                    String stepCode = arr[0];
                    String stepName = arr[1];

                    DoubleField col = new DoubleField(grid, stepName, stepCode, 4);
                    columnList.add(col);
                }
            }

            // On phones the dynamic columns are laid out two per line, and an odd last column gets
            // a line of its own; with 5 columns the lines hold (0,1), (2,3) and (4).
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                for (int i = 0; i < columnList.size(); i += 2) {
                    if (i + 1 >= columnList.size()) {
                        grid.addLine().addItem(columnList.get(i)).setTable(true);
                    } else {
                        grid.addLine()
                                .addItem(
                                        columnList.get(i),
                                        columnList.get(i + 1))
                                .setTable(true);
                    }
                }
            }

            // 导出
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            // This link goes to exportWagesDetail, not export, and carries the wages service's id
            // and export key.
            section1.addUrl().setName(Lang.as("导出到Excel")).setSite("SchStepDepute.exportWagesDetail")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // 检查并显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Queues the wages detail export under the key "SchStepDepute.detail", separate from the
     * quotation list export.
     */
    public IPage exportWagesDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("SchStepDepute.detail", "SchStepDepute.exportWagesDetail");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Plugins implementing this interface are found by PluginFactory in execute and receive the
     * export sheet, so they can attach their own menu entries to it.
     */
    public interface Plugin_SchStepDepute_execute extends Plugin {
        public void execute_attachMenu(UISheetUrl sheet);
    }
}
