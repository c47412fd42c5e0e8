package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.OPDefaultMachineHead;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    /**
     * 导入派工单数据
     *
     * @throws IOException
     */
    public void importFromWP() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        // The modify buffer holds the open record's tbNo and deptCode. The importWP buffer holds
        // showAll and redirectPage. All three resources close when the method returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOMDayProduce.class.getSimpleName() + ".modify");
             MemoryBuffer bomBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOMDayProduce.class.getSimpleName() + ".importWP");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a cached record number the record cannot be opened, so the client is asked
            // to reopen it.
            if (Utils.isEmpty(tbNo)) {
                map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            StringBuilder msg = new StringBuilder();
            //打开工单数据(每次打开都刷新最新的数据)
            DataSet dsOP = obj.open(tbNo);
            FastDate tbDate = dsOP.head().getFastDate("TBDate_");
            String[] products = getRequest().getParameterValues("products");
            String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            // The form posts no products parameter when nothing is selected.
            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            //获取人员参数
            String defalutStaffCode = BomStaffCode.value(this);
            String machineHead = OPDefaultMachineHead.value(this);
            //开始引入派工单数据
            for (String item : products) {
                String ordNo = "", ordIt = "", procCode = "", wkNo = "";
                // Each submitted item is "ordNo=ordIt=procCode=wkNo". Trailing parts that are
                // missing stay "". Example: "OD1=3=P01=WK9" gives ordNo OD1, ordIt 3, procCode P01
                // and wkNo WK9.
                String[] items2 = item.split("=");
                if (items2.length > 3) {
                    wkNo = items2[3];//派工单号
                }
                if (items2.length > 2) {
                    procCode = items2[2];//制程代码
                }
                if (items2.length > 1) {
                    ordIt = items2[1];//订单序号
                }
                if (items2.length > 0) {
                    ordNo = items2[0];//订单号
                }
                //服务:ManufactureServices.TAppODToTB.SearchODToOP 用于提取订单数据拉单 -> 此处改用派工单查询
                DataRow headIn = new DataRow()
                        .setValue("TBNo_", ordNo)
                        .setValue("It_", ordIt)
                        .setValue("ProcCode_", procCode)
                        .setValue("WKNo_", wkNo)//派工单号
                        .setValue("DeptCode_", buff.getString("deptCode"));//报工部门
                //只要有值，即返回所有数据
                if (!"".equals(bomBuff.getString("showAll"))) {
                    headIn.setValue("ShowAll", bomBuff.getString("showAll"));
                }
                headIn.setValue("SearchWK", true);
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                // A failed or empty lookup for any item answers at once and skips modify(). Rows
                // appended for earlier items in the same request are therefore not saved.
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet data = svr.dataOut();
                if (data.eof()) {
                    map.put("msg", Lang.as("未查询到派工记录，无法添加，请重新查询！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                //如果单据明细已包含此记录
                if (dsOP.locate("WPNo_;ProcCode_", wkNo, procCode)) {
                    msg.append(String.format(Lang.as("派工单号%s已经添加，不允许重复添加！"), wkNo) + "<br/>");
                } else {
                    // Whole days from the dispatch date WKDate_ to this report's TBDate_. If the
                    // report is dated on or before the dispatch date, diff is zero or negative,
                    // the Sunday loop does not run, and the overdue days end up clamped to 0.
                    int diff = tbDate.subtract(Datetime.DateType.Day, data.getFastDate("WKDate_"));//计算拉单日期与派工日期差
                    int produceDay = data.getInt("DeliveryCycle_");//排程生产天数(天数间隔)
                    int sunDayCount = 0;
                    // Counts Sundays in the days after the dispatch date, up to and including the
                    // report date. The dispatch date itself is excluded. Example: dispatch on
                    // Monday the 1st and report on Thursday the 11th gives diff 10 and one Sunday
                    // (the 7th). With 3 scheduled production days, overDays = 10 - 3 - 1 = 6.
                    for (int i = 1; i <= diff; i++) {
                        String day = getWeekOfDate(data.getFastDate("WKDate_").inc(Datetime.DateType.Day, i).asBaseDate());
                        // Both sides go through Lang.as, so the comparison holds in whatever
                        // language is active. Changing the label text on only one side would stop
                        // Sundays being counted.
                        if (Lang.as("星期日").equals(day)) {
                            sunDayCount ++;
                        }
                    }
                    //超期天数 = 拉单日期 - 派工日期 - 排程生产天数 - 星期天个数
                    int overDays = diff - produceDay - sunDayCount;
                    dsOP.append();
                    // Fields are copied by position: source TBNo_ and It_ land in OrdNo_ and
                    // OrdIt_. Both arrays must stay the same length and in matching order.
                    dsOP.copyRecord(data.current(), sourceFields, targetFields);
                    dsOP.setValue("CorpNo_", this.getCorpNo());
                    dsOP.setValue("TBNo_", tbNo);
                    // The line number is the row's position in the record after the append.
                    dsOP.setValue("It_", dsOP.recNo());
                    //明细
                    dsOP.setValue("Final_", false);//完工
                    dsOP.setValue("Num_", 0);//入货量
                    dsOP.setValue("SrcapNum_", 0);//报废量
                    dsOP.setValue("OutNum_", 0);//合格数量
                    // Only for these two account sets is the dispatched quantity taken as the
                    // qualified count, and CheckToBA is set on the head.
                    if ("204017".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo())) {
                        //这两个帐套将派工数量归入合格数
                        dsOP.setValue("OutNum_", data.getDouble("WKNum_"));
                        dsOP.head().setValue("CheckToBA", true);
                    }
                    if(dsOP.isNull("ProcCode_")){dsOP.setValue("ProcCode_", "");}//制程
                    if(dsOP.isNull("OriUP_")){dsOP.setValue("OriUP_", 0);}//单价
                    dsOP.setValue("Amount_", 0);//金额
                    // A zero rate is replaced by 1 so that the Num1_ division below never divides
                    // by zero. Num_ was just set to 0, so Num1_ starts at 0.
                    if (dsOP.getDouble("Rate1_") == 0) {
                        dsOP.setValue("Rate1_", 1);//换算率
                    }
                    dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));//入货量(换算)
                    dsOP.setValue("Num2_", data.getDouble("Num2_"));//标准工时
                    //派工信息
                    dsOP.setValue("MachineNo_", data.getString("MachineNo_"));//机台
                    dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));//作业人员
                    dsOP.setValue("Technician_", data.getString("Technician_"));//监督人员
                    //报工：报工信息
                    dsOP.setValue("WPNo_", wkNo);//派工单号
                    // A negative overdue value, meaning the work finished within the schedule, is
                    // stored as 0.
                    dsOP.setValue("OverDays_", overDays < 0 ? 0 : overDays);//超期天数
                    dsOP.setValue("StaffCodes_", defalutStaffCode);//配置参数作业人员
                    dsOP.setValue("MachineHead_", machineHead);//配置参数机台负责人
                    //head 主表信息
                    dsOP.setValue("DeptCode_", dsOP.head().getString("DeptCode_"));
                    dsOP.setValue("TakeDept_", dsOP.head().getString("TakeDept_"));
                }
            }
            // The record is saved once, after all items have been processed. If saving fails, the
            // record's own message is returned and nothing else is reported.
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // Skipped duplicates are listed before the success text.
            if (!"".equals(msg.toString())) {
                map.put("msg", msg + Lang.as("添加成功！"));
            } else {
                map.put("msg", Lang.as("添加成功！"));
            }
            // The shopping record for OP is updated with the current line count of the record.
            Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo, dsOP.size());
            map.put("num", dsOP.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            // The redirect target is used once and then cleared from the buffer.
            if (bomBuff.hasValue("redirectPage")) {
                map.put("url", bomBuff.getString("redirectPage"));
                bomBuff.setValue("redirectPage", "");
            }
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    /**
     * Calendar.DAY_OF_WEEK runs 1..7 starting on Sunday, so subtracting 1 gives indexes 0..6 into
     * weekDays, with Sunday at 0. The day is computed in the JVM's default time zone.
     */
    private String getWeekOfDate(Date date) {
        String[] weekDays = {Lang.as("星期日"), Lang.as("星期一"), Lang.as("星期二"), Lang.as("星期三"), Lang.as("星期四"), Lang.as("星期五"), Lang.as("星期六")};
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekDays[w];
    }

    /**
     * Lists earlier report lines of the current reporting department. Checked rows are posted as
     * products so they can be imported for scrap and negative-quantity entry.
     */
    public IPage importSrcap() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        header.setPageTitle(Lang.as("报废录入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入"),
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', '%s'))", TBType.OP.name(), TBType.OP.name(),
                        "chkPartCode"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询本报工部门历史报工明细，导入报工单，录入报废数量与负数合格数量"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOMDayProduce.class.getSimpleName() + ".importSrcap");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOMDayProduce.class.getSimpleName() + ".modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // The department comes from the modify buffer. It is used both as the search filter
            // and inside each checkbox value.
            String deptCode = jspPage.getValue(modifyBuff, "deptCode");
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action(TFrmBOMDayProduce.class.getSimpleName() + ".importSrcap");
            search.buffer(buff).dataRow(dataIn).strict(false);

            // On phones the order-number field is hidden by default. On other clients it is shown
            // as selectable, and a PC-specific template is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_importSrcap_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importSrcap_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_")));
            search.addBlock(formStyle.getString(Lang.as("报工部门"), "DeptName").readonly(true));
            search.dataRow().setValue("DeptName", deptName);
            search.buffer().setValue("DeptName", deptName);
            //日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("报工起始"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(0);

            // The defaults cover the last seven days up to today. They are placed on dataIn before
            // readAll.
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            dataIn.setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_")).display(display);


            //选择制程名称
            search.addBlock(formStyle.getCodeName(Lang.as("制程名称"), "ProcCode_", "showBOMProcessDialogDialog").field("ProcCode_,ProcName_"))
                    .display(0);


            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            String submit = this.getRequest().getParameter("submit");
            String pageNo = this.getRequest().getParameter("pageno");

            // The service is queried only on a submit or a page change, so the first visit shows
            // only the search form.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                //按报工部门查询历史报工明细
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                headIn.setValue("DeptCode_", deptCode);
                ServiceSign svr = ManufactureServices.TAppODToTB.searchDeptOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    String ordNo = record.getString("OrdNo_");
                    String it1 = record.getString("OrdIt_");
                    // This value format is parsed by importSrcapData. The separator and field
                    // order must match the split there.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s\"/>",
                            ordNo, it1, record.getString("ProcCode_"), deptCode);
                });
                ItField it = new ItField(grid);
                TBLinkField col0 = new TBLinkField(grid, Lang.as("报工单号"), "TBNo_", "It_");
                DateField col1 = new DateField(grid, Lang.as("报工日期"), "TBDate_");
                //明细
                DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField colx = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                DoubleField col4 = new DoubleField(grid, Lang.as("合格数量"), "OutNum_");
                DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                //派工信息
                StringField col6 = new StringField(grid, Lang.as("作业员"), "WatchStaffName_", 4);//作业员

                // Grid lines are arranged explicitly only for phone clients.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col2);
                    grid.addLine().addItem(col0, col1).setTable(true);
                    grid.addLine().addItem(col3, colx).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
            }
        }
        return jspPage;
    }

    /**
     * Imports the lines chosen on the importSrcap page into the open report record. The steps are
     * the same as importFromWP, but there is no dispatch lookup and no overdue calculation.
     */
    public void importSrcapData() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOMDayProduce.class.getSimpleName() + ".modify")) {
            try (BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                StringBuilder msg = new StringBuilder();
                //打开工单数据(每次打开都刷新最新的数据)
                DataSet dsOP = obj.open(tbNo);
                String[] products = getRequest().getParameterValues("products");
                // Positional copy as above, except that the source MakeUP_ becomes the line's
                // OriUP_ unit price.
                String[] sourceFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "MakeUP_", "Rate1_", "Remark_"};
                String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
                if (products == null) {
                    map.put("msg", Lang.as("提交的数据为空！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                //开始引入订单数据
                for (String item : products) {
                    // Each item must have four backtick-separated parts, in the order written by
                    // the checkbox in importSrcap. With fewer parts, the array access throws.
                    String[] items2 = item.split("`");
                    String ordNo = items2[0];
                    String ordIt = items2[1];
                    String procCode = items2[2];
                    String deptCode = items2[3];
                    //如果单据明细已包含此记录
                    if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {
                        msg.append(String.format(Lang.as("%s 单序 %s 制程 %s 已经存在，不允许添加！"), ordNo, ordIt, procCode) + "<br/>");
                    } else {
                        DataRow headIn = new DataRow()
                                .setValue("OrdNo_", ordNo)
                                .setValue("OrdIt_", ordIt)
                                .setValue("ProcCode_", procCode)
                                .setValue("DeptCode_", deptCode);
                        // A failure answers at once. Lines appended earlier in this request are
                        // not saved.
                        ServiceSign svr = ManufactureServices.TAppODToTB.searchDeptOP.callLocal(this, headIn);
                        if (svr.isFail()) {
                            map.put("msg", svr.message());
                            getResponse().getWriter().print(JsonTool.toJson(map));
                            return;
                        }
                        DataSet data = svr.dataOut();
                        dsOP.append();
                        dsOP.copyRecord(data.current(), sourceFields, targetFields);
                        dsOP.setValue("CorpNo_", this.getCorpNo());
                        dsOP.setValue("TBNo_", tbNo);
                        dsOP.setValue("TB_", TBType.OP.name());
                        dsOP.setValue("It_", dsOP.recNo());
                        //明细
                        dsOP.setValue("Final_", false);//完工
                        dsOP.setValue("Num_", 0);//入货量
                        dsOP.setValue("SrcapNum_", 0);//报废量
                        dsOP.setValue("OutNum_", 0);//合格数量
                        if (dsOP.isNull("ProcCode_")) {
                            dsOP.setValue("ProcCode_", "");//制程
                        }
                        if (dsOP.isNull("OriUP_")) {
                            dsOP.setValue("OriUP_", 0);//单价
                        }
                        dsOP.setValue("Amount_", 0);//金额
                        if (dsOP.getDouble("Rate1_") == 0) {
                            dsOP.setValue("Rate1_", 1);//换算率
                        }
                        dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));//入货量(换算)
                        dsOP.setValue("Num2_", data.getDouble("Num2_"));//标准工时
                        //派工信息
                        dsOP.setValue("MachineNo_", data.getString("MachineNo_"));//机台
                        dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));//作业人员
                        dsOP.setValue("Technician_", data.getString("Technician_"));//监督人员
                    }
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg + Lang.as("添加成功！"));
                } else {
                    map.put("msg", Lang.as("添加成功！"));
                }
                Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo, dsOP.size());
                map.put("num", dsOP.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }
}
