/*
 * Runs the dispatch-plan screens of a manufacturing module. The main list shows sales orders with
 * their shipping, scheduling, purchasing and dispatch state, and a per-order page lists its work
 * orders. A single work-order editor shows report and step progress. Further pages import
 * production lines, create work orders, preview materials and generate requisition documents. Page
 * methods build a header, grid or cards and footer from local service results, while action
 * methods read request parameters, call one service and redirect. Pages hand each other the order
 * number (key tbNo) and one-time messages (key msg) through per-user MemoryBuffer entries named
 * after the page that reads them.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sytenix.make.services.SvrMakePlanImportWK;
import com.sytenix.make.services.TAppMakePlan;
import com.sytenix.qc.QcCommon;
import com.sytenix.qc.service.SvrWorkStepProgress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.BAOrderPicking;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.QCManageServices;
import site.diteng.common.sign.TradeServices;

/**
 * Spring bean with prototype scope, so each lookup gets a fresh form instance. The site strings
 * used throughout, such as TFrmWorkPlan.batchMake or TFrmWorkPlan.modifyWork, name a public method
 * of this class after the dot, and _call at the end hands the function code to the default
 * dispatcher.
 */
@Webform(module = "TMake", name = "派工计划", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class TFrmWorkPlan extends CustomForm {
    
    /**
     * Supplies the search-icon image placed next to each read-only input in the hidden dialog
     * markup, which the user clicks to open a picker dialog.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the main list. It fills a search form with defaults, reads the request over them and
     * queries sales orders with the service. It renders the results as cards on a phone or as a
     * grid elsewhere inside form2, which posts selected orders to batchMake. Any message that
     * batchMake or etcMakeDetail left in the shared buffer is shown once.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("派工计划"));

        // The buffer name is the user code plus TFrmWorkPlan, the same name batchMake and
        // etcMakeDetail open, so their msg values show up here after their redirects. The
        // try-with-resources block closes the buffer once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan"})) {
            jspPage.addScriptFile("js/make/wk/TFrmWorkPlan-1.js");
            // These calls run page functions that are not defined in this class. The script file
            // added just above is loaded with the page for them.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // Hidden markup for the batch-dispatch dialog. The comma-separated argument
            // 'makeDeptCode,lineName' lists the ids that the department picker fills with the code
            // and the name. makeDeptCode matches a hidden field of form2 below, which batchMake
            // reads as the dispatch department.
            jspPage.appendContent(html -> {
                html.println("<div id='selectDept' style='display: none;'>");
                html.println("<ul>");
                html.println("<li>");
                html.println("%s<input id='lineName' name='lineName' readonly='readonly' placeholder='%s' />",
                        Lang.as("派工线别："), Lang.as("点击选择获取派工部门"));
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('makeDeptCode,lineName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</li>");
                html.println("<li>");
                // The launch-date input starts at today's date, matching the tbDate hidden field
                // that form2 also preloads with today.
                html.println("%s<input id='date' name='date' value='%s'", Lang.as("上线日期："), new FastDate());
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("点击选择获取上线时间"));
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('date')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("<br/>");
                html.println("</li>");
                html.println("<li>");
                html.println("%s<input id='newCWCode' name='newCWCode'", Lang.as("领料仓库："));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("点击选择仓库"));
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('newCWCode')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("<br/>");
                html.println("</li>");
                html.println("<li>");
                // The placeholder says that leaving the process empty imports all materials.
                // batchMake passes an empty procCode on to the service unchanged.
                html.println("%s<input id='newProcName' name='newProcName'", Lang.as("生产制程："));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("点击选择制程(不选导入全部材料)"));
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</li>");
                html.println("<li>");
                html.println("<button onclick='batchSubmit()'>%s</button>", Lang.as("确认"));
                html.println("</li>");
                html.println("</ul>");
                html.println("</div>");
            });

            // Defaults used until the request overrides them. The order-date range runs from the
            // first day of the current month to today, so on day 17 it covers days 1 to 17.
            // Process_ 3 selects "not fully shipped", ToWK_ 0 selects "awaiting dispatch", and at
            // most 500 records load.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof());// 当月第一天
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Process_", "3");
            dataRow.setValue("ToWK_", "0");
            dataRow.setValue("MaxRecord_", 500);
            
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false) ;
            search.dataRow(dataRow);
            search.action("TFrmWorkPlan");
            
            // On a phone the customer and department blocks start hidden and the phone template is
            // used. On other clients those blocks can be chosen for display and the PC template is
            // used. The date range passes 0 explicitly instead of this value.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle() ;
            
            // Tab values filter ToWK_: the empty string shows every dispatch state, "0" awaiting
            // dispatch and "1" dispatched.
            search.addBlock(style.getTabsButton("ToWK_"))
                .toMap("", Lang.as("全部派工"))
                .toMap("0",  Lang.as("待派工"))
                .toMap("1",  Lang.as("已派工"));
            
            search.addBlock(style.getString(Lang.as("订货单号"), "TBNo_")) ;
            
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")  //
                    .pattern("\\d{4}-\\d{2}-\\d{2}") //
                    .required(true))
                    .display(0);
            
            search.addBlock(style.getCodeName(Lang.as("订货客户"), "CusCode_", DialogConfig.showCusDialog()))
                .display(display);
            
            // The four codes 0 to 3 here must keep the same order as the ProcessList labels used
            // by the phone cards below, because both describe the same Process_ value.
            search.addBlock(style.getString(Lang.as("出货进度"), "Process_")
                    .toMap("0",  Lang.as("等待出货"))
                    .toMap("1",  Lang.as("部分出货"))
                    .toMap("2",  Lang.as("全部出货"))
                    .toMap("3",  Lang.as("未出货完成"))) ;
            
            search.addBlock(style.getCodeName(Lang.as("部门名称"), "DeptCode_", "showDepartmentDialog"))
                .display(display);
            
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_")) ;
            
            search.addBlock(style.getNumber(Lang.as("载入笔数"), "MaxRecord_")) ;
            
            // Blocks are all added before readAll, so the read fills every field from the
            // submitted request or the buffer. Anything added after this point would keep its
            // default.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The service input is the search row plus fixed filters. Status_ is 1, and ToMK_ is
            // 1, which is the scheduled label in the ToMK_ column below.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("Status_", 1);
            headIn.setValue("ToMK_", 1);

            // The extra ToDA filter of 3 is sent only when that customer plugin is enabled for the
            // current session.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                headIn.setValue("ToDA", 3);
            }

            // A single corporation number adds an MKFinish_ 0 filter to the order search.
            if ("194005".equals(getCorpNo())) {
                headIn.setValue("MKFinish_", 0);
            }
            // On failure the page returns with only the service message, so no grid, toolbar or
            // buffered message is rendered.
            ServiceSign svr = TradeServices.TAppTranOD.search_od.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Newest order dates come first, and within one date the higher order numbers come
            // first.
            dataOut.setSort(new String[] { "TBDate_ DESC", "TBNo_ DESC" });

            // form2 is the target of the batch-dispatch dialog. Its hidden department, warehouse
            // and process fields start empty and tbDate starts at today, and batchMake reads them
            // together with the checked items.
            UIForm form4 = new UIForm(jspPage.getContent());
            form4.setId("form2");
            form4.setAction("TFrmWorkPlan.batchMake");
            form4.addHidden("makeDeptCode", "");// 部门隐藏域
            form4.addHidden("tbDate", new FastDate().getDate()); // 上线时间隐藏域
            form4.addHidden("cwCode", "");// 仓别隐藏域
            form4.addHidden("procCode", "");// 制程代码隐藏域
            form4.addHidden("procName", "");// 制程名隐藏域

            // Phones get stacked card blocks and other clients get a DataGrid. Both layouts link
            // the order number, scheduling, purchasing and dispatch values to the same target
            // pages.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form4) ;
                chunk.dataSet(dataOut) ;
                chunk.strict(false) ;
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon() ;
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    // The URL lambda reads dataOut's current row, so it runs once per record while
                    // rendering. Orders of type OD open TFrmTranOD.modify and any other type opens
                    // TFrmTranMK.modify.
                    block.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                        UrlRecord url = new UrlRecord();
                        if (TBType.OD.name().equals(dataOut.getString("TB_"))) {
                            url.setSite("TFrmTranOD.modify");
                        } else {
                            url.setSite("TFrmTranMK.modify");
                        }
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"));
                    block.slot1(chunkStyle.getString(Lang.as("客户简称"), "CusName").url("_blank", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("CusInfo");
                        url.putParam("code", dataOut.getString("CusCode_"));
                        return url.getUrl();
                    }));
                    List<String> ProcessList = new ArrayList<>();
                    ProcessList.add(Lang.as("等待出货"));
                    ProcessList.add(Lang.as("部分出货"));
                    ProcessList.add(Lang.as("全部出货"));
                    ProcessList.add(Lang.as("未出货完成"));
                    block.slot2(chunkStyle.getNumber(Lang.as("出货进度"), "Process_").toList(ProcessList));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    // For ToMK_, ToDA_ and ToWK_ alike, list position 0, 1 and 2 stands for
                    // pending, done and not needed, the same order as the RadioField labels in the
                    // grid branch.
                    List<String> ToMK_List = new ArrayList<>();
                    ToMK_List.add(Lang.as("待排产"));
                    ToMK_List.add(Lang.as("已排产"));
                    ToMK_List.add(Lang.as("不需排产"));
                    block.slot0(chunkStyle.getNumber(Lang.as("排产"), "ToMK_").toList(ToMK_List).url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmMakePlan.modifyMake");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                    List<String> ToDA_List = new ArrayList<>();
                    ToDA_List.add(Lang.as("待采购"));
                    ToDA_List.add(Lang.as("已采购"));
                    ToDA_List.add(Lang.as("不需采购"));
                    block.slot1(chunkStyle.getNumber(Lang.as("采购"), "ToDA_").toList(ToDA_List).url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmPurPlan.modifyPur");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                    List<String> ToWK_List = new ArrayList<>();
                    ToWK_List.add(Lang.as("待派工"));
                    ToWK_List.add(Lang.as("已派工"));
                    ToWK_List.add(Lang.as("不需派工"));
                    // An undispatched order (ToWK_ 0) opens the list of lines still awaiting
                    // dispatch and passes this class's simple name as redirectPage so that page
                    // can come back here. Any other value opens the plain dispatch detail for the
                    // order.
                    block.slot2(chunkStyle.getNumber(Lang.as("派工"), "ToWK_").toList(ToWK_List).url(() -> {
                        UrlRecord url = new UrlRecord();
                        if (dataOut.getInt("ToWK_") == 0) {
                            url.setSite("FrmWorkPlanDetail.searchAllNotWork");
                            url.putParam("TBNo_", dataOut.getString("TBNo_"));
                            url.putParam("redirectPage", TFrmWorkPlan.class.getSimpleName());
                        } else {
                            url.setSite("FrmWorkPlanDetail");
                            url.putParam("TBNo_", dataOut.getString("TBNo_"));
                        }
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getString(Lang.as("部门名称"), "DeptName"));
                    block.slot1(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                    block.ratio(1, 2);
                }
            } else {
                // Grid branch. The columns repeat the phone card content, and each createUrl
                // callback receives the row being rendered as dataOut1.
                DataGrid grid = jspPage.createGrid(form4, dataOut);
                AbstractField col = new ItField(grid);

                col = new TBNoField(grid, Lang.as("订货单号"), "TBNo_", "Status_").setShortName("");
                // OD orders link to the sales-order editor and any other order type links to the
                // internal-order editor, keyed by tbNo.
                col.createUrl((dataOut1, url) -> {
                    if (TBType.OD.name().equals(dataOut1.getString("TB_"))) {
                        // 正常订单
                        url.setSite("TFrmTranOD.modify");
                    } else {
                        // 内销订单
                        url.setSite("TFrmTranMK.modify");
                    }
                    url.putParam("tbNo", dataOut1.getString("TBNo_"));
                });

                col = new DateField(grid, Lang.as("订单日期"), "TBDate_").setShortName("");
                col = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
                col = new StringField(grid, Lang.as("部门名称"), "DeptName", 4);
                col = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);

                // RadioField shows the label at the position given by Process_, so a value of 1
                // displays the "partial shipment" label.
                col = new RadioField(grid, Lang.as("出货进度"), "Process_", 5);
                ((RadioField) col).add(Lang.as("等待出货"), Lang.as("部分出货"), Lang.as("全部出货"), Lang.as("未出货完成"))
                        .setAlign("center");

                col = new RadioField(grid, Lang.as("排产"), "ToMK_", 3);
                ((RadioField) col).add(Lang.as("待排产"), Lang.as("已排产"), Lang.as("不需排产")).setAlign("center");
                col.createUrl((dataOut1, url) -> {
                    url.setSite("TFrmMakePlan.modifyMake");
                    url.putParam("tbNo", dataOut1.getString("TBNo_"));
                });

                col = new RadioField(grid, Lang.as("采购"), "ToDA_", 3);
                ((RadioField) col).add(Lang.as("待采购"), Lang.as("已采购"), Lang.as("不需采购")).setAlign("center");
                col.createUrl((dataOut1, url) -> {
                    url.setSite("TFrmPurPlan.modifyPur");
                    url.putParam("tbNo", dataOut1.getString("TBNo_"));
                });

                col = new RadioField(grid, Lang.as("派工"), "ToWK_", 3);
                ((RadioField) col).add(Lang.as("待派工"), Lang.as("已派工"), Lang.as("不需派工")).setAlign("center");
                col.createUrl((dataOut1, url) -> {
                    // Same split as the phone card: ToWK_ 0 goes to the pending-dispatch search
                    // with a way back here, and any other value goes to the detail list.
                    if (dataOut1.getInt("ToWK_") == 0) {
                        url.setSite("FrmWorkPlanDetail.searchAllNotWork");
                        url.putParam("TBNo_", dataOut1.getString("TBNo_"));
                        url.putParam("redirectPage", TFrmWorkPlan.class.getSimpleName());
                    } else {
                        url.setSite("FrmWorkPlanDetail");
                        url.putParam("TBNo_", dataOut1.getString("TBNo_"));
                    }
                });

                // Operation column whose link opens etcMakeDetail, the material-shortage analysis
                // for that order.
                col = new OperaField(grid);
                col.setWidth(4);
                col.setShortName("");
                col.setName(Lang.as("报表"));
                ((OperaField) col).setValue(Lang.as("欠料分析"));
                col.createUrl((dataOut1, url) -> {
                    url.setSite("TFrmWorkPlan.etcMakeDetail");
                    url.putParam("tbNo", dataOut1.getString("TBNo_"));
                });

                // 指定帐套显示成品字段
                if ("174012".equals(this.getCorpNo()) || "214007".equals(this.getCorpNo())
                        || "184021".equals(this.getCorpNo()) || "184009".equals(this.getCorpNo())
                        || StdCommon.CUSTOMER_HengWang(this)) {
                    // For the listed corporation numbers and one customer check, each row gets a
                    // second line that shows the finished products. The blank first cell sits
                    // under the row-number column, and cell 1 spans every remaining master column.
                    // With 12 master fields it spans 11.
                    AbstractGridLine line = grid.getLine(1);

                    col = new StringField(line, "", "blank");
                    col = new StringField(line, Lang.as("成品"), "Products");
                    line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                // Applies any column layout saved under this class name, which setCustomGrid
                // edits. onlyMe is true only when the grid has rows. The items list passed in
                // starts empty.
                List<AbstractField> items = new ArrayList<>();
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                boolean onlyMe = grid.dataSet().size() > 0;
                gcm.loadFromMongo(TFrmWorkPlan.class.getSimpleName(), items, onlyMe);            	
            }
            // Shows a message left by batchMake or etcMakeDetail, then clears it so a reload does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            
            // 底层工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmWorkPlan");
            {
                // Links to the related documents, plus the grid-customisation page whose layout
                // execute loads above.
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setSite("FrmWorkPlanDetail").setName(Lang.as("生产派工单"));
                section.addUrl().setSite("TFrmTranBA").setName(Lang.as("生产领料单"));
                section.addUrl().setSite("TFrmBOMDayProduce").setName(Lang.as("生产报工单"));
                section.addUrl().setSite("TFrmTranAD").setName(Lang.as("完工入库单"));
                section.addUrl().setSite("TFrmWorkPlan.setCustomGrid").setName(Lang.as("表格自定义"));
            }
        }
        return jspPage;
    }
    
    /**
     * Column-customisation page for the main grid. Setting the owner page to TFrmWorkPlan ties the
     * saved layout to the key that execute loads, and the action posts back to this method.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmWorkPlan", Lang.as("派工计划"));
        page.setOwnerPage("TFrmWorkPlan");
        page.setAction("TFrmWorkPlan.setCustomGrid");
        page.call();
        return page;
    }

    // 保存派工单备注及单价
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // After parsing, eof means the JSON held no rows, so nothing is sent to the service.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return null;
        }
        DataSet dataIn = new DataSet();
        dataSet.first();
        // Each row keeps WKNo_ and moves WPRemark into Remark_. OriUP_ is copied only when the row
        // carries it, so rows without a price send no OriUP_ field at all.
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), new String[] { "WKNo_" });
            dataIn.setValue("Remark_", dataSet.getString("WPRemark"));
            if (dataSet.current().hasValue("OriUP_")) {
                dataIn.setValue("OriUP_", dataSet.getDouble("OriUP_"));
            }
        }
        ServiceSign svr = ManufactureServices.TAppMakePlan.saveWorkPlanOriUP.callLocal(this, dataIn);
        if (!svr.isFail()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
        return null;
    }

    // 修改派工内容
    public IPage modifyWork() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.addLeftMenu("TFrmWorkPlan", Lang.as("派工计划"));
        header.setPageTitle(Lang.as("内容"));

        footer.setCheckAllTargetId("items");

        // The buffer name TFrmWorkPlan.modifyWork is shared with the action methods below and with
        // createWK and updateWorkNum. That is how they pass tbNo, msg, pass and items back to this
        // page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan.modifyWork"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            
            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("trPosition();");
            });
            // selectDept copies the hidden dialog's HTML into supHtml on the first call and
            // removes the original div, so the ids inside exist once, in the dialog. Later calls
            // reuse the cached copy.
            jspPage.addScriptFunction(html -> {
                html.println("var supHtml;");
                html.println("function selectDept() {");
                html.println("    if(!supHtml) {");
                html.println("        supHtml = $('#selectDept').html();");
                html.println("        $('#selectDept').remove();");
                html.println("    }");
                html.println("    var box = new MessageDialog('%s');", Lang.as("整单导入："));
                html.println("    box.content = supHtml;");
                html.println("    box.showButton = false;");
                html.println("    box.show();");
                html.println("}");
            });

            // The whole-order import form posts makeDeptCode and tbDate to importMake, which takes
            // the order number from the shared buffer and not from this form.
            jspPage.appendContent(html -> {
                html.println("<div id='selectDept' style='display: none;'>");
                html.println("<form method='post' action='TFrmWorkPlan.importMake'>");
                html.println("<div>");
                html.println("<input type='hidden' id='makeDeptCode' name='makeDeptCode'/>");
                html.println("%s<input id='lineName' name='lineName' readonly='readonly' placeholder='%s' style=\"width:10rem;\"/>",
                        Lang.as("派工线别："), Lang.as("点击选择获取派工部门"));
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('makeDeptCode,lineName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("<br/>");
                html.println("%s<input id='tbDate' name='tbDate' value='%s'", Lang.as("上线日期："), new FastDate());
                html.println("readonly='readonly' placeholder='%s' style=\"width:10rem;\"/>", Lang.as("点击选择获取上线时间"));
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('tbDate')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });
            
            // Requisition dialog. submitBA is given createBA as the action, and createBA reads
            // cwCode, procCode and procName from the hidden fields of form2 together with the
            // checked items.
            jspPage.appendContent(html -> {
                html.println("<div id='createBA' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='newCWCode' name='newCWCode'", Lang.as("领料仓库："));
                html.println("readonly='readonly' placeholder='%s' style=\"width:10rem;\"/>", Lang.as("点击选择仓库"));
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('newCWCode')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div>");
                html.println("%s<input id='newProcName' name='newProcName'", Lang.as("生产制程："));
                html.println("readonly='readonly' placeholder='%s' style=\"width:10rem;\"/>", Lang.as("点击选择制程(不选导入全部材料)"));
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitBA(\"TFrmWorkPlan.createBA\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            
            // deleteWork stores pass "0" when the chosen work orders have quality-inspection
            // records. Here the flag is cleared and isDeleteWork() asks the user to confirm. The
            // confirmed request then reaches deleteWork with pass true, and the check is skipped.
            if (QcCommon.autoSubmissionIPQC(this) && buff.hasValue("pass")) {
                buff.setValue("pass", "");
                jspPage.addScriptCode(html -> html.print("isDeleteWork()"));
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("MaxRecord_", 500);
            search.action("TFrmWorkPlan.modifyWork").buffer(buff).dataRow(dataIn).strict(false);
            
            search.templateId(this.getClass().getSimpleName() + "_execute_search") ;
            if (!isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc") ;
            }

            SsrFormStyleDefault formStyle = search.defaultStyle() ;
            
            {
                // Without an order number the page stops here with a message, before any service
                // call.
                if (Utils.isEmpty(tbNo)) {
                    jspPage.setMessage("派工单号不允许为空");
                    return jspPage;
                }
                
                // The order number is written into both the row and the buffer, so the read below
                // finds the current order in either place. The field is read-only on screen.
                search.dataRow().setValue("OrdNo_", tbNo);
                search.buffer().setValue("OrdNo_", tbNo);
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("生产单号"), "OrdNo_").readonly(true), 
                        "MaxRecord_"
                        ));
                // Optional filters for dispatch dates and department. The read-only 生产交期
                // (production due date) is filled from the service result after the read.
                search.addBlock(formStyle.getDateRange(Lang.as("派工日期"), "DateFrom_", "DateTo_").pattern("\\d{4}-\\d{2}-\\d{2}"));
                search.addBlock(formStyle.getCodeName(Lang.as("派工部门"), "DeptCode_", "showDepartmentDialog").placeholder(Lang.as("请点击获取部门")));
                if ("214007".equals(getCorpNo())) {
                    search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_").readonly(true));
                }
                search.addBlock(formStyle.getString(Lang.as("生产交期"), "MakeDate_").readonly(true));
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The download service returns the order's work orders as rows. Its head may carry
            // MakeDate_ and ManageNo_, which fill the read-only search fields.
            ServiceSign svr = ManufactureServices.TAppMakePlan.download.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            
            DataSet dataOut = svr.dataOut();
            DataRow dataHead = dataOut.head();
            // These values are set after readAll, so request input cannot replace them on screen.
            // ManageNo_ is shown only for the one corporation that gets that block.
            if (dataHead.hasValue("MakeDate_")) {
                search.dataRow().setValue("MakeDate_", dataHead.getFastDate("MakeDate_").getDate());
            }
            if (dataHead.hasValue("ManageNo_") && "214007".equals(getCorpNo())) {
                search.dataRow().setValue("ManageNo_", dataHead.getString("ManageNo_"));
            }

            // 加载派工明细
            UIForm acForm = new UIForm(jspPage.getContent());
            // The form's default action is deleteMakeList. The delete link and the requisition
            // button submit it to other actions through submitForm and submitFormCheck. Checkboxes
            // named items carry the work-order numbers.
            acForm.setId("form2");
            acForm.setAction("TFrmWorkPlan.deleteMakeList");// 删除派工计划
            acForm.addHidden("cwCode", "");// 仓别隐藏域
            acForm.addHidden("procCode", "");// 制程代码隐藏域
            acForm.addHidden("procName", "");// 制程名隐藏域
            acForm.addHidden("tbNos", "");// 派工单号隐藏域
            acForm.addHidden("url", "TFrmWorkPlan.modifyWork");

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm) ;
                chunk.dataSet(dataOut) ;
                chunk.strict(false) ;
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon() ;
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk); 
                    // The checkbox value is TBNo_, which in this data set is the work-order
                    // number. It is what deleteWorkPlanAll, deleteWork, createBA and
                    // searchBOMByProcess receive as items.
                    block.slot0(chunkStyle.getCheckboxIt("items", () -> dataOut.getString("TBNo_")));
                    block.slot1(chunkStyle.getString(Lang.as("派工单号"), "WKNo_").hideTitle(true).url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmWorkPlan.updateWorkNum");
                        url.putParam("tbNo", dataOut.getString("WKNo_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle2.getDescSpecField(dataOut, "PartCode_").row());
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle.getString(Lang.as("上线日期"), "TBDate_"));
                    block.slot1(chunkStyle.getString(Lang.as("派工部门"), "DeptName"));
                    block.slot2(chunkStyle.getString(Lang.as("制序"), "OrdIt_"));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("制令数量"), "MakeNum_")); 
                    block.slot1(chunkStyle.getNumber(Lang.as("已派数量"), "PlanNum_"));
                    // Clicking the dispatched quantity opens updateWorkNum for that work order and
                    // line to change Num_.
                    block.slot2(chunkStyle.getNumber(Lang.as("派工数量"), "Num_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmWorkPlan.updateWorkNum");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        url.putParam("it", dataOut.getString("It_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("印数"), "PrintTimes_")); 
                    block.slot1(chunkStyle2.getCustomString(Lang.as("领料单"), "ToBA_", () -> {
                        String text = "";
                        String baNo = dataOut.getString("BANo_");
                        // Values 0, 1 and 2 map to not created, created and not needed, and any
                        // other value is shown raw. When a requisition number exists the text
                        // becomes a link. For example ToBA_ 1 with BANo_ set shows "已生成" (created)
                        // linking to that requisition, with the number as its tooltip.
                        switch (dataOut.getInt("ToBA_")) {
                            case 0:
                                text = Lang.as("未生成");
                                break;
                            case 1:
                                text = Lang.as("已生成");
                                break;
                            case 2:
                                text = Lang.as("不需领料");
                                break;
                            default:
                                text = dataOut.getString("ToBA_");
                                break;
                        }
                        if (!"".equals(baNo)) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranBA.modify");
                            url.putParam("tbNo", baNo);
                            return String.format("<a href=\"%s\" target=\"_blank\" title=\"%s%s\">%s</a>", 
                                                    url.getUrl(), Lang.as("领料单号："), baNo, text);
                        }
                        return text;
                    }));
                    block.slot2(chunkStyle.getString(Lang.as("制程"), "ProcName_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(acForm, dataOut);

                // The PC checkbox column sends the same items values as the phone cards.
                AbstractField col = new CustomField(grid, Lang.as("选择"), 2);
                col.setAlign("center").setShortName("");
                ((CustomField) col).createText((ds, html) -> {
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", ds.getString("TBNo_"));
                });

                col = new ItField(grid);
                col = new StringField(grid, Lang.as("制序"), "OrdIt_", 2);
                col = new DateField(grid, Lang.as("上线日期"), "TBDate_").setShortName("").setWidth(4);
                col = new StringField(grid, Lang.as("派工单号"), "WKNo_", 4).setShortName("");
                col.createUrl((dataSet, url) -> {
                    url.setSite("TFrmWorkPlan.updateWorkNum");
                    url.putParam("tbNo", dataSet.getString("WKNo_"));
                });

                col = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col = new StringField(grid, Lang.as("派工部门"), "DeptName", 6);
                col = new StringField(grid, Lang.as("派工制程"), "ProcName_", 6);
                col = new DoubleField(grid, Lang.as("制令数量"), "MakeNum_", 3);
                col = new DoubleField(grid, Lang.as("已派数量"), "PlanNum_", 3);
                col = new DoubleField(grid, Lang.as("派工数量"), "Num_", 3);
                col.createUrl((ds, url) -> {
                    url.setSite("TFrmWorkPlan.updateWorkNum");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                    url.putParam("it", ds.getString("It_"));
                });
                col = new DoubleField(grid, Lang.as("已退数量"), "BackNum_", 3);
                col = new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 2);

                col = new RadioField(grid, Lang.as("领料单"), "ToBA_", 4);
                ((RadioField) col).add(Lang.as("未生成"), Lang.as("已生成"), Lang.as("不需领料"));
                // The link and tooltip are set only when a requisition number exists, so a row
                // without one shows the status as plain text.
                col.createUrl((ds, url) -> {
                    String baNo = ds.getString("BANo_");
                    if (!"".equals(baNo)) {
                        url.setSite("TFrmTranBA.modify");
                        url.putParam("tbNo", baNo);
                        url.setTitle(Lang.as("领料单号：") + baNo);
                    }
                });

                col = new OperaField(grid);
                ((OperaField) col).setField("opera2").setValue(Lang.as("备注")).setName(Lang.as("备注"))
                        .setShortName("");
                // The remark button toggles row tr{recNo}_1, the second grid line declared below.
                // Record 3 toggles tr3_1.
                col.createUrl((ds, url) -> {
                    url.setSite(
                            String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
                });

                // The second line holds the remark. It spans every master column except the first
                // blank cell and is shown only when WPRemark is not empty.
                AbstractGridLine line = grid.getLine(1);
                col = new StringField(line, "", "blank");
                col = new StringField(line, Lang.as("备注"), "WPRemark", 2);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput(ds -> {
                    ds.setVisible(!"".equals(ds.dataSet().getString("WPRemark")));
                });
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmWorkPlan.modifyWork");
            {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.setCaption(Lang.as("打印报表"));
                Plugins.attachPrint(this, section, null, null, null, "modifyWork");
            }
            
            // When the user has a shopping record of type MR, the footer only offers adding these
            // work orders to it. The normal add, print and requisition buttons, and the buffered
            // message, appear only without such a record.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            ShoppingRecord record1 = shop.read(TBType.MR);
            if (record1 != null && TBType.MR.name().equals(record1.getTb())) {
                footer.addButton(Lang.as("加入"), String.format("javascript:addWKToMR('%s')", TBType.MR.name()));
            } else {
                footer.addButton(Lang.as("增加"), String.format("TFrmWorkPlan.searchProcess?tbNo=%s", tbNo));
                footer.addButton(Lang.as("打印派工单"), "javascript:batchPrint('TFrmWorkPlan.sendPrint')");
                
                // The requisition button appears only when there are work orders. It sends the
                // checked items to searchBOMByProcess and names modifyWork as the page to return
                // to.
                if (!dataOut.eof()) {
                    boolean isBAop = BAOrderPicking.isOn(this);
                    // 未开启领料拣货功能时才可直接生成领料单
                    if (!isBAop) {
                        footer.addButton(Lang.as("生成领料单"),
                                "javascript:submitFormCheck('form2','items','create','TFrmWorkPlan" +
                                ".searchBOMByProcess?redirectPage=TFrmWorkPlan.modifyWork')");
                    }
                }
                
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", ""); // 仅显示一次
                }
            }
            {
                // 附加页签
                UISheetUrl section = new UISheetUrl(toolbar);

                // The first two characters of the order number pick the editor: a number beginning
                // with MK opens TFrmTranMK.modify.
                String tb = tbNo.substring(0, 2);
                section.addUrl().setName(Lang.as("打开订单")).setSite("TFrmTran%s.modify", tb).putParam("tbNo", tbNo);
                section.addUrl().setName(Lang.as("删除派工明细")).setSite("javascript:submitForm('form2', '', 'TFrmWorkPlan.deleteWorkPlanAll')");
            }
        }
        return jspPage;
    }

    // 删除勾选的派工明细
    public IPage deleteWorkPlanAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan.modifyWork"})) {
            String[] items = getRequest().getParameterValues("items");
            String ordNo = buff.getString("tbNo");
            if (Utils.isEmpty(items)) {
                buff.setValue("msg", Lang.as("需要删除的明细不允许为空！"));
                return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
            }
            if (Utils.isEmpty(ordNo)) {
                buff.setValue("msg", Lang.as("订单单号不允许为空，请重新操作！"));
                return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
            }
            
            // The service input carries the order number in the head and one TBNo_ row per checked
            // work order.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", ordNo);
            for (String tbNo : items) {
                dataIn.append().setValue("TBNo_", tbNo);
            }
            DataSet svr = SpringBean.get(TAppMakePlan.class).deleteWorkPlan(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
        }
    }

    // 设置派工数量
    public IPage updateWorkNum() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        String tbNo;

        // Callers that pass resultUrl get a single back link to it. Without resultUrl the
        // breadcrumb leads to the plan list and to the order's work-order page.
        String resultUrl = this.getRequest().getParameter("resultUrl");
        if (Utils.isEmpty(resultUrl)) {
            header.addLeftMenu("TFrmWorkPlan", Lang.as("派工计划"));
            header.addLeftMenu("TFrmWorkPlan.modifyWork", Lang.as("内容"));
        } else {
            header.addLeftMenu(resultUrl, Lang.as("返回上一级"));
        }
        header.setPageTitle(Lang.as("单据内容"));

        jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan.updateWorkNum", "modifyBody"})) {
            tbNo = jspPage.getValue(buff, "tbNo");
        }
        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setId("search");

        // Looking up by TBNo_ returns the work order's row. An empty result means the number is
        // stale, for example when the work order was deleted in another tab.
        ServiceSign svr = ManufactureServices.TAppMakePlan.download.callLocal(this, DataRow.of("TBNo_", tbNo));

        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        if (dataOut.eof()) {
            jspPage.setMessage(String.format(Lang.as("派工单 %s 不存在，请重新进入此页面！"), tbNo));
            return jspPage;
        }

        String partCode = dataOut.getString("PartCode_");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("订单指派生产部门，以及上线时间"));

        // locate makes the matching row current for setRecord. If it is not found, the method
        // skips everything below and ends with the final "no detail" message.
        if (dataOut.locate("TBNo_", tbNo)) {
            section1.addLine(Lang.as("产品名称：%s"), dataOut.getString("Desc_") + " " + dataOut.getString("Spec_"));

            // The form edits the current row in place. Only the dispatched quantity and the remark
            // are editable, and every other field is read-only.
            search.setRecord(dataOut.current());

            AbstractField fd = new StringField(search, Lang.as("派工单号"), "TBNo_");
            fd.setReadonly(true);

            CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("派工部门"), "DeptCode_");
            fdDeptCode.setPlaceholder(Lang.as("请点击获取派工部门"));
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setNameField("DeptName");
            fdDeptCode.setReadonly(true);

            CodeNameField fdProcess = new CodeNameField(search, Lang.as("派工制程"), "ProcCode_");
            fdProcess.setDialog(DialogConfig.showBOMProcessDialogDialog());
            fdProcess.setNameField("ProcName_");
            fdProcess.setReadonly(true);

            DoubleField fdWorkNum = new DoubleField(search, Lang.as("派工数量"), "Num_");

            DateField fdBeTime = new DateField(search, Lang.as("上线日期"), "TBDate_");
            fdBeTime.setReadonly(true);

            // The read-only requisition field prints a label for ToBA_ 0, 1 and 2 and prints
            // nothing for other values.
            AbstractField col2 = new StringField(search, Lang.as("领料单"), "ToBA").setReadonly(true);
            col2.createText((ds, html) -> {
                if (ds.getInt("ToBA_") == 0) {
                    html.print(Lang.as("未生成"));
                } else if (ds.getInt("ToBA_") == 1) {
                    html.print(Lang.as("已生成"));
                } else if (ds.getInt("ToBA_") == 2) {
                    html.print(Lang.as("不需领料"));
                }
            });

            fd = new DoubleField(search, Lang.as("批次号"), "LotNo_");
            fd.setReadonly(true);

            fd = new StringField(search, Lang.as("订单单号"), "OrdNo_");
            fd.setReadonly(true);

            fd = new DoubleField(search, Lang.as("订单单序"), "OrdIt_");
            fd.setReadonly(true);

            fd = new StringField(search, Lang.as("备注"), "WPRemark");

            // When opened with isMRToWK=true, the order number is written into modifyWork's buffer
            // so the back link opens the right order's work orders.
            try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{this.getUserCode(), "TFrmWorkPlan.modifyWork"})) {
                // 由 isMRToWK 参数进入时，将生产单号写回派工内容页的缓存
                boolean isMRToWK = Boolean.parseBoolean(this.getRequest().getParameter("isMRToWK"));
                if (isMRToWK) {
                    buffModify.setValue("tbNo", dataOut.getString("OrdNo_"));
                }
            }

            { // 链接
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setSite("FrmWorkPlanDetail.serialList").setName(Lang.as("查看生产序列号"))
                        .putParam("wkNo", tbNo).setTarget("_blank");
            }

            // Production reports filed against this work order. They fill the report grid and
            // decide whether deletion is offered.
            ServiceSign svr3 = ManufactureServices.TAppMakePlan.searchProday.callLocal(this, DataRow.of("WKNo_", tbNo));
            if (svr3.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut2 = svr3.dataOut();

            {// 获取工序进度
                // Step progress is requested with the part code in the head and one row holding
                // the work-order number.
                DataSet stepDataIn = new DataSet();
                stepDataIn.head().setValue("part_code_", partCode);
                stepDataIn.append().setValue("tb_no_", tbNo);
                DataSet stepPassDs = SpringBean.get(SvrWorkStepProgress.class).getStepProgress(this, stepDataIn);
                UIFooter footer = jspPage.getFooter();
                // Save and delete appear only while the head Status_ is 0. Delete also needs zero
                // production reports, so a work order with two reports shows only Save.
                if (dataOut.head().getInt("Status_") == 0) {
                    footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));
                    if (dataOut2.size() == 0) {
                        footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s','delete')", search.getId()));
                    }
                }

                if (isPhone()) {
                    // 报工明细
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut2);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    {
                        VuiBlock3101 block = new VuiBlock3101(chunk);
                        block.slot0(chunkStyle.getIt());
                        block.slot1(chunkStyle.getString(Lang.as("单据编号"), "TBIt_").hideTitle(true).url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmBOMDayProduce.modifyBody").putParam("tbNo", dataOut2.getString("TBNo_"))
                                    .putParam("it", dataOut2.getString("It_"));
                            return url.getUrl();
                        }));
                        block.slot2(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getString(Lang.as("报工部门"), "DeptName_"));
                        block.slot1(chunkStyle.getString(Lang.as("报工线别"), "WatchStaffName_"));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getString(Lang.as("转至部门"), "TakeDeptName_"));
                        block.slot1(chunkStyle.getString(Lang.as("转至线别"), "LineDeptName_"));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getNumber(Lang.as("报工数量"), "Num_"));
                        block.slot1(chunkStyle.getNumber(Lang.as("签收数量"), "ReceiveNum_"));
                    }

                    // 工序进度
                    new UIDiv(jspPage.getContent()).setText(Lang.as("工序进度"));

                    chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(stepPassDs);
                    chunk.strict(false);
                    chunkStyle = chunk.defaultStyle();
                    {
                        VuiBlock3101 block = new VuiBlock3101(chunk);
                        block.slot0(chunkStyle.getIt());
                        block.slot1(chunkStyle.getNumber(Lang.as("完成数"), "finish_num_"));
                        block.slot2(chunkStyle.getString(Lang.as("工序"), "StepName_"));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getNumber(Lang.as("检测"), "QualityInspection_").toList(WorkStepEntity.QualityInspectionEnum.values()));
                        block.slot1(chunkStyle.getNumber(Lang.as("更新类型"), "DataUpdate_"));
                    }
                    {
                        VuiBlock1101 block = new VuiBlock1101(chunk);
                        block.slot0(chunkStyle.getString(Lang.as("备注"), "remark_"));
                    }
                } else {
                    // 报工明细
                    new UIDiv(jspPage.getContent()).setText(Lang.as("报工明细"));

                    VuiGrid grid = new VuiGrid(jspPage.getContent());
                    grid.templateId(this.getId() + "updateWorkNum_grid");
                    grid.dataSet(dataOut2);
            
                    SsrGridStyleDefault style = grid.defaultStyle();
                    grid.addBlock(style.getIt());
                    grid.addBlock(style.getString(Lang.as("单据编号"), "TBIt_", 5).align(AlginEnum.center).url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmBOMDayProduce.modifyBody").putParam("tbNo", dataOut2.getString("TBNo_"))
                                .putParam("it", dataOut2.getString("It_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(style.getDate(Lang.as("单据日期"), "TBDate_"));
                    grid.addBlock(style.getString(Lang.as("报工部门"), "DeptName_", 5));
                    grid.addBlock(style.getString(Lang.as("报工线别"), "WatchStaffName_", 5));
                    grid.addBlock(style.getString(Lang.as("转至部门"), "TakeDeptName_", 5));
                    grid.addBlock(style.getString(Lang.as("转至线别"), "LineDeptName_", 5));
                    grid.addBlock(style.getNumber(Lang.as("报工数量"), "Num_", 4));
                    grid.addBlock(style.getNumber(Lang.as("签收数量"), "ReceiveNum_", 4));
                    grid.loadConfig(this);

                    // 工序进度
                    new UIDiv(jspPage.getContent()).setText(Lang.as("工序进度"));

                    VuiGrid grid2 = new VuiGrid(jspPage.getContent());
                    grid2.templateId(this.getId() + "work_step_grid");
                    grid2.dataSet(stepPassDs);
            
                    SsrGridStyleDefault style2 = grid2.defaultStyle();
                    grid2.addBlock(style2.getIt());
                    grid2.addBlock(style2.getNumber(Lang.as("完成数"), "finish_num_", 4).align(AlginEnum.right));
                    grid2.addBlock(style2.getString(Lang.as("工序"), "StepName_", 6));
                    // The inspection and update-type columns show enum labels for the stored
                    // numbers.
                    grid2.addBlock(style2.getNumber(Lang.as("检测"), "QualityInspection_", 4).
                            toList(WorkStepEntity.QualityInspectionEnum.values()));
                    grid2.addBlock(style2.getNumber(Lang.as("更新类型"), "DataUpdate_", 4).
                            toList(WorkStepEntity.DataUpdateEnum.values()));
                    grid2.addBlock(style2.getString(Lang.as("备注"), "remark_", 18));
                    grid2.loadConfig(this);
                }
            }

            // readAll returns the submitted operation, or null on a plain view. "modify" copies
            // the form values into the current row and saves it. Any other value is handled as a
            // delete request.
            String opera = search.readAll();
            if (opera != null) {
                if (opera.equals("modify")) {
                    // 修改派工数量
                    dataOut.copyRecord(search.current());
                    ServiceSign svr2 = ManufactureServices.TAppMakePlan.updateWorkNum.callLocal(this, dataOut.current());
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                    } else {
                        jspPage.setMessage(Lang.as("保存成功!"));
                    }
                } else {
                    // 派工单删除
                    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                            new String[]{this.getUserCode(), "TFrmWorkPlan.modifyWork"})) {
                        String pass = getRequest().getParameter("pass");
                        // Without pass, the method first looks for quality-inspection records
                        // whose source is this work order. If any exist, the page re-renders and
                        // runs isDeleteWork('search') to ask for confirmation, and the confirmed
                        // submit carries pass and skips this lookup.
                        if (Utils.isEmpty(pass)) {
                            // 检验派工单有没有被其他单子使用,例如巡检单.
                            ServiceSign svr2 = QCManageServices.SvrTranQC.search.callLocal(this, DataRow.of("src_nos_", tbNo));
                            if (svr2.isFail()) {
                                buff.setValue("msg", svr2.message());
                                return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
                            }
                            if (!svr2.dataOut().eof()) {
                                // 有数据弹出
                                jspPage.addScriptCode(html -> html.print("isDeleteWork('search')"));
                                return jspPage;
                            }
                        }

                        // The delete input holds the order number from the form in the head and
                        // one row with this work order. On success the method redirects to the
                        // order's work-order page with the message in its buffer.
                        DataSet dataIn = new DataSet();
                        String ordNo = search.current().getString("OrdNo_");
                        dataIn.head().setValue("OrdNo_", ordNo);
                        dataIn.append();
                        dataIn.setValue("TBNo_", tbNo);
                        ServiceSign svr2 = ManufactureServices.TAppMakePlan.deleteWorkPlan.callLocal(this, dataIn);
                        if (!svr2.isFail()) {
                            buff.setValue("msg", Lang.as("保存成功!"));
                            return new RedirectPage(this, "TFrmWorkPlan.modifyWork").put("tbNo", ordNo);
                        } else {
                            jspPage.setMessage(svr2.message());
                        }
                    }
                }
            }

            // Print links: a batch-print entry for this single work order through sendPrint, which
            // returns here through the url parameter, then the plugin print entries. A QR-code
            // export is added only when this server is not the master server.
            ExportFile export = new ExportFile(svr.id(), svr.getExportKey());
            if (export != null) {
                UISheetUrl section = new UISheetUrl(toolbar);

                section.setCaption(Lang.as("打印报表"));

                // 打印类型
                {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmWorkPlan.sendPrint");
                    url.putParam("url", "TFrmWorkPlan.updateWorkNum");
                    url.putParam("tbNos", dataOut.getString("TBNo_"));
                    section.addUrl(url).setName(Lang.as("打印派工单"));
                }

                Plugins.attachPrint(this, section, dataOut.getString("TBNo_"), export, null, "updateWorkNum");
                if (!SpringBean.get(ServerConfig.class).isServerMaster()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWorkPlanReport.exportPdf_WP_QRCodeNew");
                    url.putParam("reportNum", opera);
                    url.putParam("tb", "BA");
                    url.putParam("url", "TFrmWorkPlan.updateWorkNum");
                    url.putParam("tbNos", dataOut.getString("TBNo_"));
                    section.addUrl(url).setName(Lang.as("派工单二维码"));
                }
            }
            return jspPage;
        }
        jspPage.setMessage(String.format(Lang.as("没能找到tbNo=%s的单身数据"), tbNo));
        return jspPage;
    }

    /**
     * Imports the whole production order as work orders for one department and launch date. The
     * order number comes from the modifyWork buffer, the result goes to msg, and the method always
     * redirects back.
     */
    public IPage importMake() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan.modifyWork"})) {

            String makeDeptCode = getRequest().getParameter("makeDeptCode");
            String tbDate = getRequest().getParameter("tbDate");
            // Only an empty string is rejected here, so a missing parameter arrives as null and
            // goes to the service as is.
            if ("".equals(makeDeptCode)) {
                buff.setValue("msg", Lang.as("派工线别不允许为空！"));
                return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
            }
            if ("".equals(tbDate)) {
                buff.setValue("msg", Lang.as("上线日期不允许为空！"));
                return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
            }
            
            ServiceSign svr = ManufactureServices.TAppMakePlan.importMake
                    .callLocal(this, DataRow.of("OrdNo_", buff.getString("tbNo"), "DeptCode_",
                    makeDeptCode, "TBDate_", tbDate));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("生产订单导入成功！"));
            }
            return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
        }
    }

    // 待派工数据批次派工
    public IPage batchMake() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan"})) {

            String makeDeptCode = getRequest().getParameter("makeDeptCode");
            String tbDate = getRequest().getParameter("tbDate");
            String cwCode = getRequest().getParameter("cwCode");
            String procCode = getRequest().getParameter("procCode");
            String procName = getRequest().getParameter("procName");
            String[] items = getRequest().getParameterValues("items");// 订货单号
            if ("".equals(makeDeptCode)) {
                buff.setValue("msg", Lang.as("派工线别不允许为空！"));
                return new RedirectPage(this, "TFrmWorkPlan");
            }
            if ("".equals(tbDate)) {
                buff.setValue("msg", Lang.as("上线日期不允许为空！"));
                return new RedirectPage(this, "TFrmWorkPlan");
            }
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("单号不允许为空！"));
                return new RedirectPage(this, "TFrmWorkPlan");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CWCode_", cwCode).setValue("ProcCode_", procCode)
                    .setValue("ProcName_", procName).setValue("DeptCode_", makeDeptCode)
                    .setValue("TBDate_", tbDate);
            for (String tbNo : items) {
                dataIn.append().setValue("OrdNo_", tbNo);
            }

            ServiceSign svr;
            // 指定帐套使用专用服务
            if ("194005".equals(this.getCorpNo())) {
                svr = ManufactureServices.TAppTranBA.batchMake_194005.callLocal(this, dataIn);
            } else {
                svr = ManufactureServices.TAppTranBA.batchMake.callLocal(this, dataIn);
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("批次派工成功！"));
            }
            return new RedirectPage(this, "TFrmWorkPlan");
        }
    }

    // 位于"设定单身部门及日期"信息弹出窗中
    // 生产单导入至此单中，选定部门及时间后，会调用此处，进而增加至工单制令中
    public IPage appendWorkPlan() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan.modifyWork"});
             MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{this.getUserCode(), "TFrmWorkPlan.searchMake"});) {

            String[] items = getRequest().getParameterValues("items");// 子单号\派工数量
            String deptCode = getRequest().getParameter("deptCode");
            String tbDate = getRequest().getParameter("tbDate");
            String tbNo = buff.getString("tbNo");
            if (items == null || items.length == 0) {
                searchBuff.setValue("msg", Lang.as("请选择导入记录！"));
                return new RedirectPage(this, String.format("TFrmWorkPlan.searchMake?tbNo=%s", tbNo));
            }
            if (deptCode == null || "".equals(deptCode)) {
                searchBuff.setValue("msg", Lang.as("部门不允许为空！"));
                return new RedirectPage(this, String.format("TFrmWorkPlan.searchMake?tbNo=%s", tbNo));
            }
            if (tbDate == null || "".equals(tbDate)) {
                searchBuff.setValue("msg", Lang.as("日期不允许为空！"));
                return new RedirectPage(this, String.format("TFrmWorkPlan.searchMake?tbNo=%s", tbNo));
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", tbNo);
            for (String item : items) {
                if (item.split("`").length != 2) {
                    searchBuff.setValue("msg", String.format(Lang.as("单序 %s 数据有误，不允许导入"), item.split("`")[0]));
                    return new RedirectPage(this, String.format("TFrmWorkPlan.searchMake?tbNo=%s", tbNo));
                }
                dataIn.append();
                dataIn.setValue("OrdIt_", item.split("`")[0]);
                dataIn.setValue("DeptCode_", deptCode);
                dataIn.setValue("TBDate_", tbDate);
                // The quantity is taken from the quantity input and may be edited by the user, so
                // anything that is not a number stops the import and names the line and the value.
                if (!Utils.isNumeric(item.split("`")[1])) {
                    searchBuff.setValue("msg", String.format(Lang.as("单序 %s 派工数量 %s 不是数字，请输入数字!"), 
                                                                    dataIn.getString("OrdIt_"), item.split("`")[1]));
                    return new RedirectPage(this, String.format("TFrmWorkPlan.searchMake?tbNo=%s", tbNo));
                } else {
                    dataIn.setValue("Num_", item.split("`")[1]);
                }
            }

            ServiceSign svr = ManufactureServices.TAppMakePlan.appendWorkPlan.callLocal(this, dataIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("生产订单导入成功！"));
            }
            return new RedirectPage(this, String.format("TFrmWorkPlan.modifyWork?tbNo=%s", tbNo));
        }
    }

    /**
     * Deletes checked work orders. With automatic IPQC submission enabled it first checks for
     * linked quality-inspection records and, if any exist, asks for confirmation through
     * modifyWork before deleting.
     */
    public IPage deleteWork() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan.modifyWork"})) {

            String[] items = getRequest().getParameterValues("items");// items单号
            boolean pass = Boolean.parseBoolean(getRequest().getParameter("pass"));
            // pass, 在modifyWork中,用于判断是否有巡检状况
            if ((items == null || items.length == 0) && pass == false) {
                buff.setValue("msg", Lang.as("请选择要删除的商品！"));
                return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
            }
            // The checked numbers are cached so the confirmation round, which arrives with pass
            // true, still knows what to delete. Submitting W1 and W2 stores "W1,W2", and the split
            // below restores both.
            if (QcCommon.autoSubmissionIPQC(this)) {
                if (!Utils.isEmpty(items)) {
                    // 缓存勾选的单号, 确认后再次提交时使用
                    buff.setValue("items", String.join(",", items));
                }
                items = buff.getString("items").split(",");

                if (pass == false) {
                    ServiceSign svr = QCManageServices.SvrTranQC.search.callLocal(this, DataRow.of("src_nos_", String.join(",", items)));
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.message());
                        return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
                    }

                    if (!svr.dataOut().eof()) {
                        buff.setValue("pass", "0");
                        return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
                    }
                }
            }

            // The order number comes from the buffer that modifyWork uses. Each work order becomes
            // one posted TBNo_ row.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", buff.getString("tbNo"));
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("TBNo_", item);
                dataIn.post();
            }
            ServiceSign svr = ManufactureServices.TAppMakePlan.deleteWorkPlan.callLocal(this, dataIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
        }
    }

    /**
     * Generates requisitions for the checked work orders. The service chosen depends on whether a
     * warehouse was picked. The result lists each new requisition number as a link, and any
     * WarnMessage from the service is appended.
     */
    public IPage createBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan.modifyWork"})) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要生成领料单的记录！"));
                return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
            }

            String cwCode = getRequest().getParameter("cwCode");
            String procCode = getRequest().getParameter("procCode");
            String procName = getRequest().getParameter("procName");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ProcCode_", procCode);
            dataIn.head().setValue("ProcName_", procName);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("WKNo_", item);
            }
            ServiceSign svr;
            DataSet dataOut = new DataSet();
            // With a warehouse, CWCode_ goes into the head and the batch-append service uses it.
            // Without one, the variant that takes no warehouse is called. Either failure redirects
            // back with the service message.
            if (cwCode != null && !"".equals(cwCode)) {
                dataIn.head().setValue("CWCode_", cwCode);
                // 选择仓别，将仓别附加至领料单单头中
                svr = ManufactureServices.TAppTranBA_batchAppend.execute.callLocal(this, dataIn);
                if (!svr.isFail()) {
                    dataOut = svr.dataOut();
                } else {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
                }
            } else {
                // 未选择仓别时批量生成领料单
                svr = ManufactureServices.TAppTranBA_batchAppendNoCWCode.execute.callLocal(this, dataIn);
                if (!svr.isFail()) {
                    dataOut = svr.dataOut();
                } else {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
                }
            }

            StringBuilder msg = new StringBuilder(Lang.as("生成领料单成功，领料单号为："));
            for (DataRow rs : dataOut) {
                String tbNo = rs.getString("TBNo_");
                msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            }

            if (dataOut.head().hasValue("WarnMessage")) {
                msg.append(dataOut.head().getString("WarnMessage"));
            }

            buff.setValue("msg", msg.toString());

            return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
        }
    }

    /**
     * Lists the production lines of the buffered order so the user can choose quantities, a
     * department and a date, then submit to appendWorkPlan. The department and date inputs sit in
     * the footer, while form1 carries hidden deptCode and tbDate fields that appendWorkPlan reads.
     */
    public IPage searchMake() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();

        header.addLeftMenu("TFrmWorkPlan", Lang.as("派工计划"));
        header.addLeftMenu("TFrmWorkPlan.modifyWork", Lang.as("修改"));
        header.setPageTitle(Lang.as("导入生产订单"));

        footer.setCheckAllTargetId("items");

        jspPage.addScriptFunction(html -> html.println("function autoSaveIE(){};"));
        
        CodeNameField fdDeptCode = new CodeNameField(null, Lang.as("部门"), "deptCode");
        fdDeptCode.setPlaceholder(Lang.as("请点击获取部门"));
        fdDeptCode.setDialog("showDepartmentDialog");
        fdDeptCode.setReadonly(true);
        fdDeptCode.setOwner(footer);

        boolean isPhone = getClient().isPhone();
        if (isPhone) {
            UIText br = new UIText();
            br.setText("<br/>");
            br.setOwner(footer);
        }

        DateField date = new DateField(null, Lang.as("日期"), "date");
        date.setPlaceholder("yyyy-MM-dd");
        date.setPattern("\\d{4}-\\d{2}-\\d{2}");
        date.setValue(new FastDate().getDate());
        date.setReadonly(true);
        date.setOwner(footer);

        if (isPhone) {
            UIText nbsp = new UIText();
            nbsp.setText("&nbsp;&nbsp;");
            nbsp.setOwner(footer);
        }

        // 操作缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "TFrmWorkPlan.searchMake"})) {
            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("trPosition();");
                if (isPhone) {
                    html.println("$('footer[role=\"footer\"]').css('height','6.5em');");
                }
            });

            // 调用底层服务
            ServiceSign svr = ManufactureServices.TAppMakePlan.searchMake.callLocal(this, DataRow.of("OrdNo_", jspPage.getValue(buff, "tbNo")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form1");
            acForm.setAction("TFrmWorkPlan.appendWorkPlan");

            acForm.addHidden("deptCode", "");// 部门隐藏域
            acForm.addHidden("tbDate", "");// 日期隐藏域

            // 使用网格显示数据
            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            // A page size of 10000 keeps every line on one page, so a single submit can include
            // all checkboxes.
            grid.getPages().setPageSize(10000);
            AbstractField fdSelect = new StringField(grid, Lang.as("选择"), "select", 2).
                                    setAlign("center").setReadonly(true).setShortName("");
            fdSelect.createText((ds, html) -> {
                // The checkbox id is the line number and its value is "line`remaining", where
                // remaining is MakeNum_ minus PlanNum_ formatted with %f. MakeNum_ 150 and
                // PlanNum_ 30 give "3`120.000000".
                html.print("<input type=\"checkbox\" name=\"items\" id='%s' value='%s`%f'/>",
                        ds.getString("OrdIt_"), ds.getString("OrdIt_"), ds.getDouble("MakeNum_") - ds.getDouble("PlanNum_"));
            });

            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("生产单号"), "OrdNo_", 2);
            AbstractField col2 = new StringField(grid, Lang.as("单序"), "OrdIt_", 2);
            AbstractField col8 = null;
            if ("184009".equals(this.getCorpNo())) {
                col8 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                col8.createText((ds, html) -> {
                    String partClass1 = ds.getString("Class1_");
                    if (!"".equals(ds.getString("Class2_"))) {
                        partClass1 += "-" + ds.getString("Class2_");
                    }
                    if (!"".equals(ds.getString("Class3_"))) {
                        partClass1 += "-" + ds.getString("Class3_");
                    }
                    html.print(partClass1);
                });
            }
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            AbstractField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2).setShortName("");
            AbstractField col5 = new DoubleField(grid, Lang.as("制令数量"), "MakeNum_", 3);
            AbstractField col6 = new DoubleField(grid, Lang.as("已派数量"), "PlanNum_", 3);
            AbstractField col9 = new DoubleField(grid, Lang.as("已退数量"), "BackNum_", 3);
            AbstractField col7 = new DoubleField(grid, Lang.as("本次派工"), "WorkNum_", 3);
            // The quantity input calls updateCheckBox with the line number, which is also the id
            // of that row's checkbox.
            col7.createText((ds, html) -> {
                html.print("<input type=\"text\" value='%s' onclick='this.select()' oninput='updateCheckBox(this,\"%s\")'/>",
                        ds.getDouble("WorkNum_"), ds.getString("OrdIt_"));
            });

            // Phone rows are laid out as five lines. The product-class column exists only for one
            // corporation number and stays null for the rest.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col3, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6, col5).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                grid.addLine().addItem(col8);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmWorkPlan.searchMake");
            // The import button appears only when there is at least one line to import.
            if (!dataOut.eof()) {
                footer.addButton(Lang.as("导入"), "javascript:appendWorkPlan()");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", ""); // 仅显示一次
            }
        }
        return jspPage;
    }

    // 将查询到的派工明细打印
    public IPage sendPrint() {
        String url = getRequest().getParameter("url");// 接收url中参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmSendPrint"})) {
            try (MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), url})) {

                // 勾选的派工单号
                String tbNos = getRequest().getParameter("tbNos");

                if (tbNos == null || "".equals(tbNos)) {
                    buff3.setValue("msg", Lang.as("请选择再进行打印"));
                    return new RedirectPage(this, url);
                }

                // 此用户缓存并非实际存储内容，此处按键值对的方式将打印内容传入，FrmSendPrint再取出使用
                buff.setValue("tb", "BA"); // 生产领料单
                buff.setValue("command", "printFile");
                buff.setValue("printClassName", "TRptWorkPlan");
                buff.setValue("tbNos", tbNos);
                buff.setValue("tableName", "WorkPlan");
                buff.setValue("lastUrl", url);
                buff.setValue("lastName", Lang.as("派工内容"));

                // 获取数据
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode params = mapper.createObjectNode();

                // 常用
                params.put("service", "TAppMakePlan.download");
                params.put("exportKey", "");
                params.put("className", "TExportWorkPlan");

                // 批量打印
                params.put("printType", "batchPrintWK"); // 派工单,批量打印
                params.put("tbNo", tbNos); // 派工单号
                // 按打印类型
                buff.setValue("params", params.toString());
            }
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 获取此生产子单所有制程，选择后进行派工
    public IPage searchProcess() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();

        header.addLeftMenu("TFrmWorkPlan.modifyWork", Lang.as("派工单明细"));
        header.setPageTitle(Lang.as("增加派工单"));

        jspPage.addScriptFile("js/report/TFrmWorkPlanSearchProcess.js");
        jspPage.addScriptCode(html -> html.print("page_main();"));

        UIToolbar toolBar = jspPage.getToolBar();
        {
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine(Lang.as("修改查询条件里的上线日期，查询结果会统一改上线日期"));
            section.addLine(Lang.as("部门对应的制程可以在部门资料维护里设置"));
        }

        DoubleField fdWorkNum = new DoubleField(null, Lang.as("派工数量"), "WorkNum_");
        fdWorkNum.setValue("0");
        fdWorkNum.setOwner(footer);
        fdWorkNum.setOninput("onFormEdit(this)");

        DateField fdTBDate = new DateField(null, Lang.as("上线日期"), "TBDate_");
        fdTBDate.setValue(new FastDate().getDate());
        fdTBDate.setOwner(footer);
        fdTBDate.setOninput("onFormEdit(this)");

        if (isPhone()) {
            footer.addButton(Lang.as("生成派工单"),
                    "javascript:updateData_phone('TFrmWorkPlan.createWK','TFrmWorkPlan.modifyWork')");
        } else {
            footer.addButton(Lang.as("生成派工单"),
                    "javascript:updateData('TFrmWorkPlan.createWK','TFrmWorkPlan.modifyWork')");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan.searchProcess"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            UIFormHorizontal search = jspPage.createSearch(buff);
            // The date range defaults to the six months up to today. The order number is read-only
            // and written to both the row and the buffer before the read.
            DateField dateFrom = new DateField(search, Lang.as("起始日期"), "StartDate_");
            search.current().setValue("StartDate_", new FastDate().inc(Datetime.DateType.Month, -6));// 6个月前

            DateField dateTo = new DateField(search, Lang.as("截止日期"), "EndDate_");
            search.current().setValue("EndDate_", new FastDate());// 当前日期
            StringField fdOrdNo = new StringField(search, Lang.as("生产单号"), "OrdNo_");
            fdOrdNo.setReadonly(true);
            search.current().setValue("OrdNo_", tbNo);
            search.getBuffer().setValue("OrdNo_", tbNo);
            ButtonField fdSubmit = new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // 获取制令单下制程
            ServiceSign svr = ManufactureServices.TAppMakePlan.searchProcess.callLocal(this, search.current());
            if(svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // The default quantity is the smallest WorkNum_ among the rows, or 0 when there are
            // none. Rows with 50, 20 and 35 give 20.
            double workNum = dataOut.records().stream()
                    .mapToDouble(item -> item.getDouble("WorkNum_"))
                    .min().orElse(0);
            // 派工数量默认规则为： Min(待派工数量)，这样表里的全部能够批量派工
            jspPage.addScriptCode(html -> {
                html.print("$('#WorkNum_').val(%s);", workNum);
            });

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("TFrmWorkPlan.createWK");// 生成派工单

            DataGrid grid = jspPage.createGrid(form, dataOut);

            AbstractField it = new ItField(grid);
            AbstractField col1 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_");

            AbstractField col2 = new DoubleField(grid, Lang.as("订单单序"), "OrdIt_", 2);
            AbstractField col12 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);

            AbstractField col13 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");

            AbstractField col11 = new StringField(grid, Lang.as("制程代码"), "ProcCode_", 0);
            AbstractField col3 = new StringField(grid, Lang.as("制程"), "ProcName_", 5);

            AbstractField col4 = new StringField(grid, Lang.as("部门代码"), "DeptCode_", 0);
            col4.setReadonly(false);

            AbstractField col5 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 5);
            col5.setReadonly(false);
            ((StringField) col5).setOnclick("selectDept(this,'DeptCode_')");
            // The department editor also carries ProcCode_, so choosing a department for a row is
            // tied to that row's process.
            col5.getEditor().getDataField().add("ProcCode_");

            AbstractField col14 = new StringField(grid, Lang.as("订单交期"), "OutDate_", 5);
            AbstractField col6 = new DoubleField(grid, Lang.as("制令数量"), "MakeNum_", 2);
            AbstractField col7 = new DoubleField(grid, Lang.as("已派数量"), "PlanNum_", 2);
            AbstractField col8 = new DoubleField(grid, Lang.as("已退数量"), "BackNum_", 2);

            AbstractField col9 = new DoubleField(grid, Lang.as("本次派工"), "WorkNum_", 4);
            col9.setReadonly(false);

            AbstractField col10 = new StringField(grid, Lang.as("上线时间"), "TBDate_", 5);
            col10.setReadonly(false);
            ((StringField) col10).setOnclick("selectDate(this)");

            // On a phone each editable cell becomes a text input. The id is built from the record
            // number plus a suffix, and the role or name is the field name, so the phone edit
            // handlers can find the row and field.
            if (isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                ((StringField) col4).createText((ds, html) -> {
                    html.print("<input id='%s_1' type='text' name='%s' value='%s' style='width: 7em'/>",
                            ds.dataSet().recNo(), col4.getField(), ds.getString(col4.getField()));
                }); ((StringField) col5).createText((ds, html) -> {
                    DataRow row = new DataRow();
                    row.setValue("OrdNo_", ds.getString("OrdNo_"));
                    row.setValue("OrdIt_", ds.getString("OrdIt_"));
                    row.setValue("ProcCode_", ds.getString("ProcCode_"));
                    html.print("<input id='%s_2' type='text' role='%s' value='%s' data-%s='%s' data-proccode_='%s' onclick=\"selectDept(this,'DeptCode_')\" oninput='onGridEdit_phone(this)' style='width: 7em'/>",
                            ds.dataSet().recNo(), col5.getField().toLowerCase(), ds.getString(col5.getField()),
                            col5.getField().toLowerCase(), row.json(), ds.getString(col11.getField()));
                });
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                ((DoubleField)col9).createText((ds, html) -> {
                    html.print(
                            "<input id='%s_3' type='text' role='%s' value='%s' style='width: 5em' oninput='onGridEdit_phone(this)'>",
                            ds.dataSet().recNo(), col9.getField(), ds.getDouble(col9.getField()));
                });
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                ((StringField) col10).createText((ds, html) -> {
                    html.print(
                            "<input id='_%s_4' type='text' role='%s' value='%s' style='width: 7em' oninput='onGridEdit_phone(this)' onclick='selectDate(this)'>",
                            ds.dataSet().recNo(), col10.getField(), ds.getString(col10.getField()));
                });
                grid.addLine().addItem(col11, col10).setTable(true);
                grid.addLine().addItem(col14).setTable(true);
            }
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", ""); // 仅显示一次
            }
        }
        return jspPage;
    }

    // 生成派工单
    public IPage createWK() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan.searchProcess"});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{this.getUserCode(), "TFrmWorkPlan.modifyWork"})) {
            DataSet dataIn = new DataSet();
            String[] fields = new String[]{"OrdNo_", "OrdIt_", "ProcCode_", "TBDate_", "DeptCode_"};
            while (dataSet.fetch()) {
                // Rows without a department are skipped. If every row lacks one, the response
                // reports there is nothing to generate.
                if (dataSet.current().hasValue("DeptCode_")) {
                    dataIn.append().copyRecord(dataSet.current(), fields);
                    dataIn.setValue("Num_", dataSet.getDouble("WorkNum_"));
                }
            }

            if (dataIn.eof()) {
                rm.setMessage(Lang.as("当前没有可生成的记录"));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = SpringBean.get(SvrMakePlanImportWK.class).execute(this, dataIn);
            if (dataOut.isFail()) {
                rm.setMessage(dataOut.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            rm.setMessage("");
            StringBuffer msg = new StringBuffer();
            // An empty result means no outsourcing purchase orders were created. Otherwise each
            // DBNo_ is linked.
            if (dataOut.size() == 0) {
                msg.append(Lang.as("派工单已生成。"));
            } else {
                msg.append(Lang.as("派工单已生成，其中委外采购订单，单号："));
                for (DataRow rs : dataOut) {
                    String dbNo = rs.getString("DBNo_");
                    msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", dbNo,
                            dbNo));
                }
            }
            buff2.setValue("msg", msg);
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    // 按制程查询生产单据BOM
    public IPage searchBOMByProcess() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();

        header.setPageTitle(Lang.as("领料单预览"));

        jspPage.addScriptFile("js/report/TFrmWorkPlanSearchBOMByProcess.js");
        jspPage.addScriptCode(html -> {
            html.print("page_main();");
            html.print("trCheck();");
            html.print("$('input[name=\"checkBoxName\"]:checked').length == $('input[name=\"checkBoxName\"]').length?$('#selectAll').click():''\n");
        });

        // 表头输入部门
        CodeNameField fdDeptCode = new CodeNameField(null, Lang.as("部门"), "deptCode");
        jspPage.addScriptCode(html -> {
            html.print("$('#deptCode').val('');");
            html.print("$('#deptCode_name').val('');");
        });
        fdDeptCode.setPlaceholder(Lang.as("请点击获取部门"));
        fdDeptCode.setDialog("showDepartmentDialog");
        fdDeptCode.setReadonly(true);
        fdDeptCode.setOwner(footer);

        footer.addButton(Lang.as("生成领料申请单"), "javascript:submitForm('form2')");
        footer.setCheckAllTargetId("checkBoxName");

        UIToolbar toolBar = jspPage.getToolBar();
        {
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine(Lang.as("仓管员必填，需要在商品库别维护填写此栏位"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan.searchBOMByProcess"});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{this.getUserCode(), "TFrmWorkPlan.modifyWork"});
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{this.getUserCode(), "FrmWorkPlanDetail"});) {

            String[] items = getRequest().getParameterValues("items");
            // 从何处发起查询，生成领料单后，返回至该处
            String redirectPage = jspPage.getValue(buff, "redirectPage");
            // 设定返回使用
            header.addLeftMenu(redirectPage, Lang.as("返回"));
            // Without a return page the preview stops with a message, because generateBA and the
            // error path both redirect to it.
            if (Utils.isEmpty(redirectPage)) {
                return jspPage.setMessage(Lang.as("返回页面不能为空"));
            } else {
                // 上一个页面有提供要勾选的单子，设定缓存
                if (!Utils.isEmpty(items)) {
                    buff.setValue("wkNos", String.join(",", items));
                }
                // 这个值要么是上一个页面传入的，要么是刚刚点击查询传入的
                List<String> tbNos = Arrays.asList(jspPage.getValue(buff, "wkNos").split(","));
                // Splitting an empty wkNos gives one empty entry, so a lost cache produces this
                // message and never an empty query.
                if (tbNos.stream().anyMatch(item -> Utils.isEmpty(item))) {
                    return jspPage.setMessage(Lang.as("缓存出错了，找不到派工单号"));
                } else {
                    DataSet dataIn = new DataSet();
                    String procCode = getRequest().getParameter("searchProcCode");
                    // Each entry keeps only the part before the first backtick, so "WK01`x" sends
                    // WK01. Every row carries the same searched process code.
                    tbNos.forEach(item -> {
                        dataIn.append().setValue("TBNo_", item.split("`")[0])
                                .setValue("ProcCode_", procCode);
                    });

                    ServiceSign svr = ManufactureServices.TAppMakePlan.searchBOMByProcess.callLocal(this, dataIn);
                    // On failure the message is written to both callers' buffers, modifyWork and
                    // FrmWorkPlanDetail, before redirecting to whichever one started the preview.
                    if (svr.isFail(jspPage::setMessage)) {
                        buff2.setValue("msg", svr.message());
                        buff3.setValue("msg", svr.message());
                        return new RedirectPage(this, redirectPage);
                    }

                    DataSet dataOut = svr.dataOut();

                    UIForm form = new UIForm(jspPage.getContent());
                    form.setId("form2");
                    form.setAction("TFrmWorkPlan.generateBA");
                    form.addHidden("deptCode", "");
                    form.addHidden("redirectPage", redirectPage); // 返回路径
                    form.addHidden("searchProcCode", procCode); // 查询用的制程

                    DataGrid grid = jspPage.createGrid(form, dataOut);

                    // 默认每页显示5000条数据
                    grid.getPages().setPageSize(5000);

                    AbstractField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);

                    fdSelect.setAlign("center").setShortName("");
                    ((StringField) fdSelect).createText((ds, html) -> {
                        // The checkbox value packs seven backtick-separated fields in the order
                        // generateBA reads them. Rows that already have a process name start
                        // checked.
                        html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s`%s`%s`%s`%s`%s`%s' %s/>",
                                ds.getString("WKNo_"), ds.getString("PartCode_"), ds.getString("ProcCode_"),
                                ds.getString("CWCode_"), ds.getString("OrdNo_"), ds.getString("OrdIt_"),
                                ds.getString("ManageCode_"), Utils.isNotEmpty(ds.getString("ProcName_")) ? "checked" : "");
                    });
                    AbstractField it = new ItField(grid);
                    AbstractField col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                    AbstractField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    AbstractField col3 = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
                    AbstractField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    AbstractField col9 = new StringField(grid, Lang.as("仓管员代码"), "ManageCode_");
                    AbstractField col10 = new StringField(grid, Lang.as("仓管员"), "ManageName_", 4);

                    AbstractField col5 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                    col5.setReadonly(false);
                    ((StringField) col5).setOnclick("selectCWCode(this)");
                    // The warehouse editor also carries PartCode_, so a warehouse pick stays tied
                    // to the row's material.
                    col5.getEditor().getDataField().add("PartCode_");
                    ((StringField) col5).getEditor().setOnUpdate("onGridEdit()");

                    AbstractField col6 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_");
                    AbstractField col7 = new DoubleField(grid, Lang.as("数量"), "Num_");
                    AbstractField col8 = new TBLinkField(grid, Lang.as("派工单号"), "WKNo_");

                    if (isPhone()) {
                        grid.addLine().addItem(fdSelect, it, col1, col2);
                        grid.addLine().addItem(col3, col4).setTable(true);
                        ((StringField) col5).createText((ds, html) -> {
                            html.print("<input type='text' id='%s_1' role='%s' value='%s' style='width: 5em' onclick='selectCWCode(this)' oninput='onGridEdit_phone(this)' data-partcode_=\"%s\"/>",
                                    ds.dataSet().recNo(), col5.getField(), ds.getString(col5.getField()), ds.getString("PartCode_"));
                        });
                        ((DoubleField) col6).createText((ds, html) -> {
                            html.print("<span role='%s'>%s</span>", col6.getField(), ds.getString(col6.getField()));
                        });
                        grid.addLine().addItem(col5, col6).setTable(true);
                        grid.addLine().addItem(col7, col8).setTable(true);
                        ((StringField)col9).createText((ds, html) -> {
                            html.print("<span role='%s'>%s</span>", col9.getField(), ds.getString(col9.getField()));
                        });
                        ((StringField)col10).createText((ds, html) -> {
                            html.print("<span role='%s'>%s</span>", col10.getField(), ds.getString(col10.getField()));
                        });
                        grid.addLine().addItem(col9, col10).setTable(true);
                    }

                    String msg = buff.getString("msg");
                    if (!Utils.isEmpty(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", ""); // 仅显示一次
                    }
                }
            }
        }
        return jspPage;
    }


    // 生成领料单
    public IPage generateBA() {
        String[] items = getRequest().getParameterValues("checkBoxName");// 派工单号\物料\制程\仓别\订单单号\制序\仓管员
        String redirectPage = getRequest().getParameter("redirectPage");
        String deptCode = getRequest().getParameter("deptCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan.searchBOMByProcess"});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{this.getUserCode(), redirectPage});
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{this.getUserCode(), "TFrmWorkPlan.showBA"})) {

            double num = buff.getDouble("num");

            if (Utils.isEmpty(items)) {
                buff.setValue("msg", Lang.as("请先选择要勾选的记录"));
                return new RedirectPage(this, "TFrmWorkPlan.searchBOMByProcess");
            }

            String procCode = getRequest().getParameter("searchProcCode");
            DataSet dataIn = new DataSet();// 创建一个集合
            // A buffered num is added to the head only when it is above zero.
            if (num > 0) {
                dataIn.head().setValue("Num_", num);
            }

            for (String item : items) {

                String[] str = item.split("`");
                // Java's split drops trailing empty strings, so a value ending in an empty manager
                // code splits into six parts. It fails here, which is why the message points at
                // the warehouse manager.
                if (str.length != 7) {
                    buff.setValue("msg", Lang.as("传入参数个数有误，请确认【仓管员】是否有值"));
                    return new RedirectPage(this, "TFrmWorkPlan.searchBOMByProcess");
                }
                dataIn.append();
                dataIn.setValue("DeptCode_", deptCode);
                dataIn.setValue("WKNo_", str[0]);
                dataIn.setValue("PartCode_", str[1]);
                dataIn.setValue("ProcCode_", str[2]);
                dataIn.setValue("CWCode_", str[3]);
                dataIn.setValue("OrdNo_", str[4]);
                dataIn.setValue("OrdIt_", str[5]);
                if (Utils.isEmpty(str[6])) {
                    buff.setValue("msg", String.format(Lang.as("仓别 %s 没有仓管员不允许生成领料单"), str[3]));
                    return new RedirectPage(this, "TFrmWorkPlan.searchBOMByProcess");
                } else {
                    dataIn.setValue("ManageCode_", str[6]);
                }
                dataIn.setValue("SearchProcCode_", procCode);
            }

            ServiceSign svr = ManufactureServices.TAppMakePlan.generateBA.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmWorkPlan.searchBOMByProcess");
            }

            DataSet dataOut = svr.dataOut();

            // Phones return straight to the calling page with links. Other clients go to showBA
            // with the new numbers joined by commas, for example "B1,B2", along with the return
            // page.
            if (isPhone()) {
                StringBuilder msg = new StringBuilder(Lang.as("生成领料单成功，领料单号为："));
                for (DataRow rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                }
                buff2.setValue("msg", msg.toString());
                return new RedirectPage(this, redirectPage);
            } else {
                buff3.setValue("msg", Lang.as("生成领料单成功"));
                return new RedirectPage(this, "TFrmWorkPlan.showBA").put("tbNos", dataOut.records().stream()
                        .map(item -> item.getString("TBNo_")).collect(Collectors.joining(",")))
                        .put("redirectPage", redirectPage);
            }
        }
    }

    /**
     * Lists the requisitions whose numbers arrive as a comma-joined tbNos. The back link goes to
     * redirectPage, and the success message left by generateBA is shown once.
     */
    public IPage showBA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.setPageTitle(Lang.as("查看领料单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmWorkPlan.showBA"})) {
            String tbNos = jspPage.getValue(buff, "tbNos");
            String redirectPage = jspPage.getValue(buff, "redirectPage");
            header.addLeftMenu(redirectPage, Lang.as("返回"));
            ServiceSign svr = ManufactureServices.TAppTranBA_search.execute.callLocal(this, DataRow.of("tbNos", tbNos));
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);
            AbstractField col1 = new TBNoField(grid, Lang.as("领料单号"), "TBNo_", "Status_");
            ((TBNoField) col1).createUrl((ds, url) -> url.setSite("TFrmTranBA.modify").putParam("tbNo", ds.getString("TBNo_")));

            AbstractField col2 = new StringField(grid, Lang.as("单据日期"), "TBDate_", 4);
            AbstractField col3 = new StringField(grid, Lang.as("部门名称"), "DeptName", 4);

            AbstractField col8 = new StringField(grid, Lang.as("领料仓"), "WHCode_", 4);
            AbstractField col7 = new StringField(grid, Lang.as("仓管员"), "WHCodeManage", 4);

            AbstractField col4 = new DoubleField(grid, Lang.as("总数量"), "TNum_");
            AbstractField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            AbstractField col6 = new StringField(grid, Lang.as("备注"), "Remark_", 12);

            if (isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col8, col7).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", ""); // 仅显示一次
            }
        }
        return jspPage;
    }

    /**
     * Material-shortage analysis for one sales order taken from the main page's buffer. Every
     * planned line is checked against its bill of materials, results are merged per material code,
     * and the lowest fulfilment rate is shown in the toolbar.
     */
    public IPage etcMakeDetail() { // 欠料分析明细
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmWorkPlan", Lang.as("车间派工计划"));
        header.setPageTitle(Lang.as("欠料分析"));

        // 操作缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "TFrmWorkPlan"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("订单单号不允许为空！"));
                return jspPage;
            }
            ServiceSign svr1 = TradeServices.TAppTranOD.search_ODPlan.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut1 = svr1.dataOut();
            DataSet dataSet = new DataSet();
            // Each order line is checked separately with its part and production quantity. The
            // first failure leaves a message for the main list and redirects there.
            while (dataOut1.fetch()) {
                ServiceSign svr2 = ManufactureServices.TAppBOMDetec.detecEnough.callLocal(this, DataRow.of("TBNo_",
                        dataOut1.getString("TBNo_"), "PartCode_", dataOut1.getString("PartCode_"), "MakeNum_",
                        dataOut1.getDouble("MakeNum_")));
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmWorkPlan");
                }
                DataSet dataOut2 = svr2.dataOut();
                dataOut2.first();
                while (dataOut2.fetch()) {
                    // A material seen before is merged. Its MakeNum_ grows and NeedNum_ shrinks by
                    // the new production quantity, so a first line with MakeNum_ 10 and NeedNum_
                    // 40 followed by another with 5 gives 15 and 35. A new material is copied with
                    // its listed fields.
                    if (dataSet.locate("MKCode_", dataOut2.getString("MKCode_"))) {
                        dataSet.edit();
                        dataSet.setValue("MakeNum_", dataSet.getDouble("MakeNum_") + dataOut2.getDouble("MakeNum_"));
                        dataSet.setValue("NeedNum_", dataSet.getDouble("NeedNum_") - dataOut2.getDouble("MakeNum_"));
                    } else {
                        dataSet.append();
                        dataSet.copyRecord(dataOut2.current(), new String[]{"MKCode_", "Desc_", "Spec_", "StockNum_", "MakeNum_", "NeedNum_", "UseNum_", "Unit_", "FulfillRate_"});
                    }
                }
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

            AbstractField it = new ItField(grid);
            AbstractField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");

            AbstractField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            AbstractField col3 = new StringField(grid, Lang.as("物料单号"), "MKCode_", 5);
            AbstractField col4 = new DoubleField(grid, Lang.as("当前库存"), "StockNum_", 4);
            AbstractField col5 = new DoubleField(grid, Lang.as("计划用量"), "NeedNum_", 4);
            AbstractField col6 = new DoubleField(grid, Lang.as("可用库存"), "UseNum_", 4);
            AbstractField col7 = new DoubleField(grid, Lang.as("生产用量"), "MakeNum_", 4);
            AbstractField col8 = new DoubleField(grid, Lang.as("满足率"), "FulfillRate_", 4);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // The shown rate is the lowest FulfillRate_ found, capped at 1. Rates of 0.8, 1.2 and
            // 0.5 show 0.5, and if every rate is 1 or more the value stays 1.
            double minRate = 1;// 不要改为零，会影响到最小满足率的计算
            dataSet.first();
            while (dataSet.fetch()) {
                if (dataSet.getDouble("FulfillRate_") < minRate) {
                    minRate = dataSet.getDouble("FulfillRate_");
                }
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("欠料分析"));
                section.addLine(Lang.as("订单号：") + tbNo);
            }
            {
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据分析"));
                StrongItem strong = new StrongItem(section);
                strong.setName(Lang.as("最大满足率")).setValue(minRate);
            }
        }
        return jspPage;
    }

    /**
     * Dispatches the requested function code through the default mechanism, which reaches the
     * public page and action methods of this class.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
