package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope(value = "prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    /**
     * Adds the selected order lines to the report sheet whose number is held in the modify buffer.
     * Lines already on the sheet are skipped and listed in the reply. A failed lookup stops the
     * run before anything is saved.
     */
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try {
            // The modify buffer supplies tbNo and deptCode. The searchODToOP buffer supplies the
            // showAll choice made on the selection page.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
                 MemoryBuffer bomBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.searchODToOP")
            ) {
                try (BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
                    String tbNo = jspPage.getValue(buff, "tbNo");
                    StringBuilder msg = new StringBuilder();
                    DataSet dsOP = obj.open(tbNo);
                    // 添加选中的商品
                    String[] products = (String[]) getRequest().getAttribute("products");
                    // An empty showAll is not sent, so the service applies its own default.
                    String showAll = bomBuff.getString("showAll");
                    String[] sourceFields =
                            {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
                    String[] targetFields =
                            {"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
                    // The sheet's own ManageNo_ wins. Only when it is empty is it taken from the
                    // first returned line that has one.
                    String manageNo = dsOP.head().getString("ManageNo_");
                    for (String item : products) {
                        String ordNo = "";
                        String ordIt = "";
                        String procCode = "";
                        // Each product is "ordNo=ordIt=procCode". Missing trailing parts stay "",
                        // so "OD001=3" gives ordNo "OD001", ordIt "3" and no process code.
                        String[] items2 = item.split("=");
                        if (items2.length > 2) {
                            procCode = items2[2];
                        }
                        if (items2.length > 1) {
                            ordIt = items2[1];
                        }
                        if (items2.length > 0) {
                            ordNo = items2[0];
                        }

                        // The same order, line and process may be added twice only when
                        // CorpConfig.enableOPFields is on. Otherwise the line is skipped and
                        // reported.
                        if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)
                                && !CorpConfig.enableOPFields(this)
                        ) {
                            msg.append(String.format(Lang.as("%s 单序 %s 制程 %s 已经存在，不允许添加！"), ordNo, ordIt, procCode)
                                    + "<br/>");
                            continue;
                        }
                        // 按订单号和序号查询待报工数据
                        DataRow headIn = new DataRow().setValue("TBNo_", ordNo).setValue("It_", ordIt);
                        // An empty process code is left out of the request rather than sent as "".
                        if (!"".equals(procCode)) {
                            headIn.setValue("ProcCode_", procCode);
                        }
                        headIn.setValue("DeptCode_", buff.getString("deptCode"));
                        if (!"".equals(showAll)) {
                            headIn.setValue("ShowAll", showAll);
                        }
                        ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                        // Returning here skips obj.modify(), so rows appended earlier in this loop
                        // are not saved and the result is never set to true.
                        if (svr.isFail()) {
                            sh.addMessage(svr.message());
                            return;
                        }
                        DataSet data = svr.dataOut();
                        if (data.current().hasValue("ManageNo_") && Utils.isEmpty(manageNo)) {
                            manageNo = data.getString("ManageNo_");
                        }
                        dsOP.append();
                        // Source TBNo_/It_ land in OrdNo_/OrdIt_, so each sheet line points back
                        // to its order line.
                        dsOP.copyRecord(data.current(), sourceFields, targetFields);
                        dsOP.setValue("CorpNo_", getCorpNo());
                        dsOP.setValue("TBNo_", tbNo);
                        dsOP.setValue("TB_", TBType.OP.name());
                        // Line numbers follow position in the sheet, so the third row gets It_ 3.
                        dsOP.setValue("It_", dsOP.recNo());
                        dsOP.setValue("Final_", false);
                        dsOP.setValue("Num_", 0);
                        dsOP.setValue("SrcapNum_", 0);
                        if (dsOP.isNull("ProcCode_"))
                            dsOP.setValue("ProcCode_", "");
                        if (dsOP.isNull("OriUP_"))
                            dsOP.setValue("OriUP_", 0);
                        // Num_ was just set to 0, so the default OutNum_ is 0. The two corp
                        // numbers and the plugin below override it, and the plugin is applied
                        // last, so it wins when both match.
                        dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));
                        if ("204017".equals(getCorpNo()) || "204020".equals(getCorpNo())) {
                            dsOP.setValue("OutNum_", data.getDouble("MakeNum_"));
                            dsOP.head().setValue("CheckToBA", true);
                        }
                        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                            // Quantity still to report is ordered minus finished, e.g. Num_ 100
                            // and FinishNum 60 give OutNum_ 40.
                            dsOP.setValue("OutNum_", data.getDouble("Num_") - data.getDouble("FinishNum"));
                        }

                        // Must come after OutNum_ is final. OriUP_ 2.5 with OutNum_ 40 gives
                        // Amount_ 100.
                        dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
                        // A zero rate would make the division below fail, so it falls back to 1.
                        if (dsOP.getDouble("Rate1_") == 0)
                            dsOP.setValue("Rate1_", 1);
                        // Num_ is 0 here, so Num1_ starts at 0 whatever the rate.
                        dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
                        dsOP.setValue("Num2_", data.getDouble("Num2_"));
                        dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
                        dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
                        dsOP.setValue("Technician_", data.getString("Technician_"));
                        // Line department and receiving department always copy the sheet head, not
                        // the service result.
                        dsOP.setValue("DeptCode_", dsOP.head().getString("DeptCode_"));
                        dsOP.setValue("TakeDept_", dsOP.head().getString("TakeDept_"));
                    }
                    // Written once after the loop so every added line shares the same management
                    // number.
                    dsOP.head().setValue("ManageNo_", manageNo);
                    // One save covers all appended rows. On failure nothing is reported as added.
                    if (!obj.modify()) {
                        sh.addMessage(obj.getMessage());
                        return;
                    }
                    // 返回结果
                    if (!"".equals(msg.toString()))
                        sh.addMessage(msg + Lang.as("添加成功!"));
                    else
                        sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                    // Counts the whole sheet, including lines that were there before this call.
                    sh.setResult(true);
                    sh.setNum(dsOP.size());
                    ((ShoppingImpl) Application.getBean(this, ShoppingImpl.class)).write(TBType.OP, tbNo, dsOP.size());
                }
            }
        } catch (Exception e) {
            // Any exception ends up only as a message to the caller; nothing is rethrown.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Progress query for reported work. The form defaults to the first day of the current month
     * through today, Status_ "-2" and at most 500 records.
     */
    public IPage searchOPProcess() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");

        // 加入菜单列表
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
        header.setPageTitle(Lang.as("报工进度查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmBOMDayProduce.searchOPProcess");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.searchOPProcess")) {
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmBOMDayProduce.searchOPProcess");
            search.templateId(this.getClass().getSimpleName() + "searchOPProcess_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString(Lang.as("订单单号"), "OrdNo_"));
            search.addBlock(style.getDate(Lang.as("单号起始"), "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getDate(Lang.as("单号截止"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getCodeName(Lang.as("部门名称"), "DeptCode_", "showDepartmentDialog"));
            search.addBlock(style.getString(Lang.as("商品搜索"), "SearchText_"));
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(style.getString(Lang.as("报工单号"), "TBNo_"));
            search.addBlock(style.getBoolean(Lang.as("只查未完成订单"), "Diff"));
            search.addBlock(style.getSubmitButton());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // 点击查询按钮或翻页后执行
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchOPProcess.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // The "unfinished only" filter is applied here on the returned rows. A row is
                // dropped once MKFinish_ is above 0 or nothing is left to report (DiffNum_ <= 0).
                if (headIn.hasValue("Diff")) {
                    while (dataOut.fetch()) {
                        if (dataOut.getInt("MKFinish_") > 0 || dataOut.getDouble("DiffNum_") <= 0)
                            dataOut.delete();
                    }
                }
                // Resets the cursor after the filter loop so rendering starts at the first row.
                dataOut.first();

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    {
                        VuiBlock310101 block = new VuiBlock310101(chunk);
                        block.slot0(chunkStyle.getIt());
                        block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                        block.slot2(chunkStyle.getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmBOMDayProduce.detailOP");
                            url.putParam("deptCode", dataOut.getString("DeptCode_"));
                            url.putParam("tbNo", dataOut.getString("OrdNo_"));
                            url.putParam("it", dataOut.getString("OrdIt_"));
                            return url.getUrl();
                        }).text(Lang.as("明细")));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getString(Lang.as("订单单号"), "OrdNo_").url(() -> {
                            UrlRecord url = new UrlRecord();
                            // Orders whose number starts with "OD" open the OD form. All others
                            // open the MK form.
                            if (TBType.OD.name().equals(dataOut.getString("OrdNo_").substring(0, 2)))
                                url.setSite("TFrmTranOD.modify");
                            else
                                url.setSite("TFrmTranMK.modify");
                            url.putParam("tbNo", dataOut.getString("OrdNo_"));
                            return url.getUrl();
                        }));
                        block.slot1(chunkStyle.getString(Lang.as("序"), "OrdIt_"));
                        block.slot2(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getNumber(Lang.as("排产数"), "MakeNum_"));
                        block.slot1(chunkStyle.getString(Lang.as("报工单位"), "DeptName"));
                        block.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getNumber(Lang.as("转入数量"), "Num_"));
                        block.slot1(chunkStyle.getNumber(Lang.as("合格数量"), "OutNum_"));
                        block.slot2(chunkStyle.getNumber(Lang.as("报废数量"), "SrcapNum_"));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getNumber(Lang.as("差异数量"), "DiffNum_"));
                        block.slot1(chunkStyle.getNumber(Lang.as("件数"), "Num1_"));
                        if (CorpConfig.enableOPFields(this)) {
                            block.slot2(chunkStyle.getNumber(Lang.as("不良数"), "DefectiveNum_"));
                            VuiBlock1201 block2 = new VuiBlock1201(chunk);
                            block2.slot0(chunkStyle2.getCustomString(Lang.as("不良率"), "DefectiveRate_",
                                    () -> dataOut.getDouble("DefectiveRate_", -2)
                                            + "%")
                            );
                        } else {
                            // Without the defect fields the third slot stays empty, so the width
                            // goes to the first two.
                            block.ratio(1, 2, 0);
                        }
                    }
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    ItField col0 = new ItField(grid);
                    //超链接订单单号
                    AbstractField col1 = new StringField(grid, Lang.as("订单单号"), "OrdNo_", 6).setShortName("");
                    col1.createUrl((record, url) -> {
                        if (TBType.OD.name().equals(record.getString("OrdNo_").substring(0, 2)))
                            url.setSite("TFrmTranOD.modify");
                        else
                            url.setSite("TFrmTranMK.modify");
                        url.putParam("tbNo", record.getString("OrdNo_"));
                    });
                    StringField col2 = new StringField(grid, Lang.as("序"), "OrdIt_", 2);
                    //英文名称规格
                    AbstractField col16 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
                    col16.createText((record, html) -> {
                        if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                            html.print(record.getString("EnDesc_") + "，" + record.getString("EnSpec_"));
                        } else {
                            html.print(record.getString("EnDesc_"));
                        }
                    });
                    StringField col2_1 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                    // 报工单位
                    StringField col15 = new StringField(grid, Lang.as("报工单位"), "DeptName", 6);
                    // 品名规格
                    DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                    DoubleField col5 = new DoubleField(grid, Lang.as("排产数"), "MakeNum_", 3);
                    DoubleField col50 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
                    DoubleField col6 = new DoubleField(grid, Lang.as("转入数量"), "Num_", 3);
                    DoubleField col7 = new DoubleField(grid, Lang.as("合格数量"), "OutNum_", 3);
                    DoubleField col8 = new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_", 3);
                    DoubleField col9 = new DoubleField(grid, Lang.as("差异数量"), "DiffNum_", 3);
                    DoubleField col10 = new DoubleField(grid, Lang.as("报废率"), "SrcapRate_", 4);
                    col10.createText((record, html) -> {
                        html.println(record.getDouble("SrcapRate_") + "%");
                    });
                    AbstractField col11 = null;
                    if (CorpConfig.enableOPFields(this)) {
                        // Defect columns are added only when CorpConfig.enableOPFields is on.
                        col5 = new DoubleField(grid, Lang.as("不良数"), "DefectiveNum_", 3);
                        col11 = new DoubleField(grid, Lang.as("不良率"), "DefectiveRate_", 3);
                        col11.createText((record, html) -> {
                            html.println(record.getDouble("DefectiveRate_") + "%");
                        });
                    }
                    OperaField opera2 = new OperaField(grid);
                    opera2.setWidth(3);
                    opera2.setField("opera2");
                    opera2.setValue(Lang.as("明细"));
                    opera2.setShortName("");
                    // Opens the detail view for this order line and department in its own named
                    // target.
                    opera2.createUrl((record, url) -> {
                        url.setSite("TFrmBOMDayProduce.detailOP");
                        url.putParam("deptCode", record.getString("DeptCode_"));
                        url.putParam("tbNo", record.getString("OrdNo_"));
                        url.putParam("it", record.getString("OrdIt_"));
                        url.setTarget("TFrmBOMDayProduce.detailOP");
                    });
                    // The second grid line carries the remark under each row. Cell 0 is an empty
                    // spacer, and the remark spans all other columns.
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "_blank");
                    new StringField(line1, Lang.as("备注"), "Remark_");
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    // 判断是否显示此行
                    grid.setBeforeOutput(line -> {
                        // The remark line is shown only when Remark_ is not empty.
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });

                    List<AbstractField> items = new ArrayList<>();
                    items.add(col16);
                    // 使用表格自定义功能
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The last argument is true only when the query returned rows.
                    gcm.loadFromMongo("TFrmBOMDayProduce.searchOPProcess", items, grid.dataSet().size() > 0);
                }

                // 导出excel页面
                UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
                UrlRecord url = section1.addUrl();
                url.setName(Lang.as("导出Excel"));
                url.setSite("TFrmBOMDayProduce.exportOPProcess");
                // The service id and export key go along so the export page can refer to this
                // query's result.
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                // 表格自定义页面
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url2 = section.addUrl();
                url2.setName(Lang.as("表格自定义"))
                        .setSite("TFrmBOMDayProduce.setSearchCustomGrid");

                UISheetLine section2 = new UISheetLine(toolbar);
                // Totals are summed over dataOut after the unfinished filter, so they match the
                // rows shown.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OutNum_", "SrcapNum_");
                sum.run();
                UIComponent line2 = new UIComponent(section2);
                new StrongItem(line2).setName(Lang.as("转入数量")).setValue(sum.getDouble("Num_"));
                UIComponent line3 = new UIComponent(section2);
                new StrongItem(line3).setName(Lang.as("合格数量")).setValue(sum.getDouble("OutNum_"));
                UIComponent line4 = new UIComponent(section2);
                new StrongItem(line4).setName(Lang.as("报废数量")).setValue(sum.getDouble("SrcapNum_"));
            }
            // A message left in the buffer is shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

}
