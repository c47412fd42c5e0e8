package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.DynamicDoubleField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class TFrmProProcess extends CustomForm {

    /**
     * 生产合格率统计
     *
     * @return 页面
     */
    public IPage proPassRate() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("生产合格率统计"));
        // The buffer is keyed by user and by this page, so search values persist between visits.
        // Try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmProProcess.proPassRate")) {
            // 搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            // The default range runs from the first day of the month four months back to today. A
            // request in month M starts at day one of month M-4. MaxRecord_ caps the result at 500
            // rows.
            row.setValue("TBDate_From",
                    new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate()).setValue("MaxRecord_", 500);

            search.action("TFrmProProcess.proPassRate").buffer(buff).dataRow(row).strict(false);
            // On a phone the optional search blocks start hidden. On other clients they start as
            // selectable and use the PC template.
            int hideData = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_proPassRate_search");
            if (!isPhone()) {
                hideData = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_proPassRate_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.addBlock(formStyle.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass").dialog("showProductClassDialog").readonly(true)).display(hideData);
            search.addBlock(formStyle.getCodeName(Lang.as("搜索客户"), "CusCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("请点击选择获取客户"))).display(hideData);
            search.addBlock(formStyle.getString(Lang.as("品名查询"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("规格查询"), "Spec_"));
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo"));
            search.addBlock(formStyle.getCodeName(Lang.as("报工部门"), "DeptCode_", "showDepartmentDialog").placeholder(Lang.as("请点击获取生产部门"))).display(hideData);

            // 启用该客户插件时，人员栏目显示为辅助人员
            String staffCodeTitle = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) ? Lang.as("辅助人员") : Lang.as("报工人员");

            search.addBlock(formStyle.getCodeName(staffCodeTitle, "StaffCode_", "showWorker")).display(hideData);

            search.addBlock(formStyle.getString(Lang.as("结案状态"), "MKFinish_").toMap("", Lang.as("全部状态")).toMap("0", Lang.as("未完成"))
                    .toMap("1", Lang.as("已完成")).toMap("2", Lang.as("已结案")).toMap("3", Lang.as("未完成+已完成")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The class picker value splits on "->" into up to three levels. For example "A->B"
            // sets Class1_=A and Class2_=B. An empty value still gives a single empty element, so
            // Class1_ is always set.
            String[] partClass = search.dataRow().getString("partClass").split("->");

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // Results are built only when the form was submitted or a page number was requested,
            // so paging reruns the query. A first visit shows only the search form.
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {
                // 查询结果
                DataRow dataIn = new DataRow();
                dataIn.copyValues(search.dataRow());
                if (partClass.length > 0) {
                    dataIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    dataIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    dataIn.setValue("Class3_", partClass[2]);
                }
                ServiceSign svr = ManufactureServices.TAppODToTB.searchProPassRate
                        .callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    // On service failure the page shows the message with only the search form, and
                    // the buffer keeps the previous searchField.
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // Only a successful query stores the exact service input, class levels included,
                // in the user's form buffer.
                buff.setValue("searchField", dataIn.toString());
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("receiveDate", "");
                form2.addHidden("splitRemark", "");
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
                col1.setWidth(8);
                StringField col2 = new StringField(grid, Lang.as("订序"), "It_", 3);
                CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_",
                        "CusName_");
                StringField col4 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 8);
                StringField col5 = new StringField(grid, Lang.as("报工部门"), "DeptName_", 6);
                StringField col6 = new StringField(grid, Lang.as("派工单号"), "WPNo_", 8);
                col6.createUrl((ds, url) -> {
                    url.setSite("TFrmWorkPlan.updateWorkNum");
                    url.putParam("tbNo", ds.getString("WPNo_"));
                    url.putParam("isMRToWK", "true");
                    url.setTarget("_blank");
                });
                StringField col7 = new StringField(grid, Lang.as("报工单号"), "PBNo", 8);
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmBOMDayProduce.modify");
                    url.putParam("tbNo", ds.getString("PBNo"));
                    url.setTarget("_blank");
                });
                DescSpecField col8 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col8.setShortName("");
                DoubleField col9 = new DoubleField(grid, Lang.as("订单数"), "Num_", 4);
                DoubleField col10 = new DoubleField(grid, Lang.as("派工数"), "PlanNum_", 4);
                List<DoubleField> cols = new ArrayList<>();
                // 工序列表，每项格式为 工序代码`工序名称
                String setText = dataOut.head().getString("set").replace("[", "").replace("]", "");
                String[] set = setText.split(",");
                for (String item : set) {
                    if (Utils.isEmpty(item)) {
                        continue;
                    }
                    String[] arr = item.trim().split("`");
                    String procCode = arr[0];
                    String procName = arr[1];
                    if (!Utils.isEmpty(procName)) {
                        // The process code serves as both the grid field name and the totals key,
                        // so each row of dataOut must carry a numeric field named after every
                        // listed code.
                        DynamicDoubleField col = new DynamicDoubleField(grid, procName, procCode, 4);
                        col.createUrl((record, url) -> {
                            url.setSite("TFrmProProcess.detailOP");
                            url.putParam("procCode", procCode);
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                            url.setTarget("_blank");
                        });
                        sum.addField(procCode);
                        cols.add(col);
                    }
                }
                DoubleField col11 = new DoubleField(grid, Lang.as("合格"), "Reject_1", 4);
                col11.createUrl((record, url) -> {
                    double rejectNum = record.getDouble("Reject_1");
                    // The detail link is emitted only for a positive quantity, so zero cells stay
                    // plain text. All four result columns open the same detail view with status 1.
                    if (rejectNum > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                DoubleField col12 = new DoubleField(grid, Lang.as("让步接收"), "Reject_2", 4);
                col12.createUrl((record, url) -> {
                    double rejectNum = record.getDouble("Reject_2");
                    if (rejectNum > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                DoubleField col13 = new DoubleField(grid, Lang.as("不合格"), "Reject_3", 4);
                col13.createUrl((record, url) -> {
                    double rejectNum = record.getDouble("Reject_3");
                    if (rejectNum > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                DoubleField col14 = new DoubleField(grid, Lang.as("废品"), "Reject_4", 4);
                col14.createUrl((record, url) -> {
                    double rejectNum = record.getDouble("Reject_4");
                    if (rejectNum > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                StringField col15 = new StringField(grid, staffCodeTitle, "StaffCodesName_", 4);
                DoubleField col16 = new DoubleField(grid, Lang.as("合格率(%)"), "Passrate", 4);

                StringField col17 = new StringField(grid, Lang.as("结案否"), "MKFinish_", 4);
                col17.setAlign("center");
                col17.createText((record, html) -> {
                    int mkFinish = record.getInt("MKFinish_");
                    // Only 0, 1 and 2 have labels here. Filter value 3 in the search is a combined
                    // filter, and any other stored value is printed as its number.
                    switch (mkFinish) {
                        case 0:
                            html.print("<font style=\"color: red;\">%s</font>", Lang.as("未完成"));
                            break;
                        case 1:
                            html.print("<font style=\"color: #18de51;\">%s</font>", Lang.as("已完成"));
                            break;
                        case 2:
                            html.print(Lang.as("已结案"));
                            break;
                        default:
                            html.print(mkFinish + "");
                            break;
                    }
                });

                // Explicit line layout is built only for phone clients. Other clients get the grid
                // with the columns in creation order.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    // 工序栏目两两一行
                    for (int i = 0; i < cols.size(); i++) {
                        DoubleField col_0 = cols.get(i);
                        i++;
                        if (i == cols.size()) {
                            grid.addLine().addItem(col_0).setTable(true);
                        } else {
                            grid.addLine().addItem(col_0, cols.get(i)).setTable(true);
                        }
                    }
                    grid.addLine().addItem(col8, col7).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);
                    grid.addLine().addItem(col13, col14).setTable(true);
                    grid.addLine().addItem(col15, col16).setTable(true);
                }
                // The reject fields join the process codes registered in the column loop. run()
                // must come after every addField so all of them are totalled.
                sum.addField("Reject_1", "Reject_2", "Reject_3", "Reject_4");
                sum.run();
                // This re-parses the same process list, so the totals appear in the same order as
                // the grid columns and skip the same nameless items.
                for (String item : set) {
                    if (Utils.isEmpty(item)) {
                        continue;
                    }
                    String[] arr = item.trim().split("`");
                    String procCode = arr[0];
                    String procName = arr[1];
                    if (!Utils.isEmpty(procName)) {
                        new StrongItem(section).setName(procName).setValue(sum.getDouble(procCode));
                    }
                }

                new StrongItem(section).setName(Lang.as("合格数")).setValue(sum.getDouble("Reject_1"));
                new StrongItem(section).setName(Lang.as("让步接收数")).setValue(sum.getDouble("Reject_2"));
                new StrongItem(section).setName(Lang.as("不合格数")).setValue(sum.getDouble("Reject_3"));
                new StrongItem(section).setName(Lang.as("废品数")).setValue(sum.getDouble("Reject_4"));
            }
            // A pending message is shown once and then cleared from the buffer, so a reload does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportWorkPlan() throws WorkingException {
        // The export runs through the queue, which is given the search service to rerun and this
        // export entry.
        return new ExportExcelQueue(this).export("TFrmProProcess.searchWorkPlan", "TFrmProProcess.exportWorkPlan");
    }

    /**
     * 修改结案日期
     *
     * @return 页面
     */
    public IPage updateFinishDate() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmProProcess")) {
            // Each selected value has the form "TBNo`It". For example "OD001`3" becomes
            // TBNo_=OD001 and It_=3. A value without a backtick throws at arr[1].
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要修改结案日期的订单记录！"));
                // Every outcome returns to the main page. The message travels through the buffer,
                // since a redirect cannot carry it.
                return new RedirectPage(this, "TFrmProProcess");
            }
            String finishDate = getRequest().getParameter("finishDate1");
            if (Utils.isEmpty(finishDate)) {
                buff.setValue("msg", Lang.as("结案日期为空，请选择结案日期！"));
                return new RedirectPage(this, "TFrmProProcess");
            }
            // 定义传入参数
            DataSet dataIn = new DataSet();
            // One finish date in the head applies to every selected order line.
            dataIn.head().setValue("FinishDate_", finishDate);
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }

            // 执行调用服务接口
            ServiceSign svr = ManufactureServices.TAppProProcess.updateFinishDate.callLocal(this, dataIn);
            // 返回的结果集
            if (svr.isFail()) {
                // The service message is passed on unchanged so the main page shows why the update
                // failed.
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("修改结案日期成功!"));
            }
        }
        return new RedirectPage(this, "TFrmProProcess");
    }

    /**
     * These are hook points that an enabled customer plugin can implement to add menus, footer
     * items, exports, totals and print links.
     */
    public interface Plugin_TFrmProProcess_execute extends Plugin {

        void execute_attachMenu(UISheetUrl menu);

        void execute_attachFooter(UIFooter footer);

        void execute_attachExport(IHandle handle, UISheetExportUrl exportUrl, ServiceSign svr);

        void execute_attachDataTotal(UISheetLine line, DataSet dataSet);

        void execute_attachPrint(UISheetUrl printUrl, ServiceSign svr);
    }

    /**
     * A plugin implementing this hook supplies the whole print page for the form.
     */
    public interface Plugin_TFrmProProcess_printProcTask extends Plugin {
        IPage printProcTask_execute(CustomForm form) throws Exception;
    }

    public interface Plugin_TFrmProProcess_printMKDetail extends Plugin {
        IPage printMKDetail_execute(CustomForm form) throws Exception;
    }


    /**
     * Dispatch falls back to the default handling in the base form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
