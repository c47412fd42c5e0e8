/*
 * Serves the production-order (MK) pages: a searchable list, conversion of unconverted sales-order
 * lines into production orders, an editor for one order's head and lines, and actions launched
 * from that editor. The editor actions cover adding lines, Excel import, workflow sign-off,
 * splitting, outsourcing, material requisition and printing. Each action calls a local service and
 * then either renders a page or stores a message and redirects. State passes between requests
 * through per-user MemoryBuffers keyed by the form name plus a suffix such as ".modify" or
 * ".changeODToMK". A "msg" written into a buffer is shown once by the page that owns that key and
 * then cleared. Several editor actions read the document number from the ".modify" buffer, so they
 * depend on modify having run first for the same user.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.redis.Locker;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIBottom;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.make.reports.PTNoticeMKReport;
import com.sytenix.make.reports.TranMKMaterialReport;
import com.sytenix.make.reports.TranMKReport;
import com.sytenix.make.services.SvrTranMK;
import com.sytenix.make.services.SvrTranNA;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWHManage;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.task.QueueCallMRPStock;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.UploadView;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.utils.MRPAutoLocker;
import site.diteng.trade.api.ApiTranOD;

/**
 * Registers the form under menu module TMake with permission make.plan.manage. Prototype scope
 * gives each Spring lookup a fresh instance. ShoppingForm is what makes appendBody the receiver
 * for products picked on the selectProduct page.
 */
@Webform(module = "TMake", name = "生产制令单", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class TFrmTranMK extends CustomForm implements ShoppingForm, IFilesUpload {
    /**
     * Used only in appendHead, to turn a salesperson code taken from the customer record into a
     * display name.
     */
    @Autowired
    private UserList userList;

    /**
     * Used only by searchMKToDB, to supply the icon that opens the supplier picker.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the list page by filling a search row with defaults, letting the VuiForm merge
     * request and buffered values into it, and passing that row to the order search service. The
     * result renders as cards on phones and as a grid on desktop. Toolbar links lead to the other
     * entry points of this form. Any message a redirecting action left in the list buffer is shown
     * once.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产制令单"));

        // 插件
        var pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmTranMK_execute.class);

        // The Add button, which leads to appendHead, appears only when the passport grants append
        // rights on make.plan.manage.
        UIFooter footer = jspPage.getFooter();
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加"), "TFrmTranMK.appendHead");
        }

        // Uses the same buffer key that calAvaiStock, split, appendHead and importExcel use. A
        // message those actions store under "msg" therefore surfaces at the end of this method
        // after they redirect here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName())) {
            // ajax刷新页面信息
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 开始搜索
            DataRow dataRow = new DataRow();
            // The document-number filter defaults to the MK prefix followed by '*', so with no
            // input the search covers production orders only. The date range defaults to today on
            // both ends.
            dataRow.setValue("TBNo_", String.format("%s*", TBType.MK.name()));
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("TB_", TBType.MK.name());
            // Caps the number of rows the search service returns. The same field is wired to the
            // custom search button below, so the user can change the cap there.
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action("TFrmTranMK");
            search.strict(false);

            // Phones hide the optional blocks by default, while desktop shows them through the
            // selectable-display mode. Each device also gets its own template id, so a saved
            // search layout for one device does not apply to the other.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 可扩展的搜寻框
            var style = search.defaultStyle();
            // The custom search button combines the document-number text box with the MaxRecord_
            // field, so both are submitted together.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("制令单号"), "TBNo_"),
                    "MaxRecord_"));
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(0);
            search.addBlock(style.getCodeName(Lang.as("搜索客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()}));

            // 是否允许切换制单人员
            boolean showAllCus = ShowAllCus.isOn(this);
            // The filter for the person who created the order is offered only when the ShowAllCus
            // option is on for this user.
            if (showAllCus) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()}))
                        .display(display);
            }
            // The warehouse box is read-only, so it can be filled only through the stock dialog.
            search.addBlock(style.getString(Lang.as("仓别"), "WHCode_")
                    .dialog(new String[]{DialogConfig.showPartStockDialog()})
                    .readonly(true))
                    .display(display);
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getCodeName(Lang.as("部门名称"), "DeptCode_", new String[]{"showDepartmentDialog"}))
                    .display(display);
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(style.getString(Lang.as("生产类别"), "MakeTB_")
                    .toMap("", Lang.as("全部"))
                    .toMap(OrdHeadEntity.MakeTBEnum.map()))
                    .display(display);

            // Config is loaded before readAll, and readAll runs before the service call. The row
            // sent to the service is search.dataRow() after both steps, not the bare defaults
            // built above.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // On failure, the page returns with only the service message and no result area. The
            // toolbar and the buffered message are not added in that case.
            ServiceSign svr = TradeServices.TAppTranOD.search_od.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The phone layout shows one card per record. Each lambda reads dataOut's current
            // record when the card is rendered, which is how every card links to its own order or
            // customer.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                var style1 = chunk.defaultStyle();
                var s1 = new SsrChunkStyleCommon();
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(style1.getIt());
                    block.slot1(s1.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                        var url = new UrlRecord();
                        url.setSite("TFrmTranMK.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                }

                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(style1.getRowString(Lang.as("订单日期"), "TBDate_"));
                    block.slot1(style1.getRowString(Lang.as("客户简称"), "CusName").url("_blank", () -> {
                        var url = new UrlRecord();
                        url.setSite("CusInfo");
                        url.putParam("code", dataOut.getString("CusCode_"));
                        return url.getUrl();
                    }));
                }

                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(style1.getRowString(Lang.as("仓别"), "WHCode_"));
                }

                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(style1.getRowString(Lang.as("部门名称"), "DeptName"));
                    block.slot1(style1.getRowNumber(Lang.as("印数"), "PrintTimes_"));
                }

                {
                    var block = new VuiBlock2101(chunk);
                    block.slot1(style1.getRowNumber(Lang.as("总数量"), "MakeNums_"));
                }
            } else {
                // The desktop grid links the order-number column to modify, passing that row's
                // TBNo_ as tbNo.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoField col1 = new TBNoField(grid, Lang.as("制令单号"), "TBNo_", "Status_");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranMK.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("订单日期"), "TBDate_");
                new DateField(grid, Lang.as("生产交期"), "MakeDate_");
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
                new StringField(grid, Lang.as("仓别"), "WHCode_", 4);
                new StringField(grid, Lang.as("部门名称"), "DeptName", 6);
                // 扩展字段注入
                pluginsList.forEach(item -> item.execute_attachGrid(grid));

                // Plugin columns are attached just before this column. Their position in the grid
                // therefore sits between the department and total-quantity columns, and it depends
                // on the order of these calls.
                new DoubleField(grid, Lang.as("总数量"), "MakeNums_");
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                StringField col7 = new StringField(grid, Lang.as("印数"), "PrintTimes_", 3);
                col7.setAlign("center");
                DateTimeField col8 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);

                var line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, Lang.as("备注"), "Remark_");

                // 是否允许表格自定义
                List<AbstractField> items = new ArrayList<AbstractField>();
                // Only the update-time column is handed to the column manager as a user-adjustable
                // item. The last argument is true only when the search returned rows.
                items.add(col8);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranMK", items, (grid.dataSet().size() > 0 ? true : false));

                // 只有备注有内容时才输出本行
                grid.setBeforeOutput(line1 -> {
                    // The check on the field list limits the hiding rule to the line that holds
                    // Remark_. It leaves the master line alone and hides the remark row only when
                    // the remark is an empty string.
                    if (line1.getFields().toString().contains("Remark_")) {
                        line1.setVisible(!"".equals(line1.dataSet().getString("Remark_")));
                    }
                });

                // 跨列合并
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Toolbar help and links. The conversion page opens in a new tab, and the
            // completion-receipt and daily-report links go to other forms.
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("生产制令单"));

            UISheetUrl section = new UISheetUrl(toolbar);
            UrlRecord url;
            UrlRecord url1 = section.addUrl();
            url1.setName(Lang.as("订单转生产单"));
            url1.setSite("TFrmTranMK.changeODToMK");
            url1.setTarget("_blank");
            url = section.addUrl();
            url.setName(Lang.as("完工入库单"));
            url.setSite("TFrmTranAD");

            UrlRecord url2;
            url2 = section.addUrl();
            url2.setName(Lang.as("生产报工单"));
            url2.setSite("TFrmBOMDayProduce");
            if (!getClient().isPhone()) {
                section.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranMK.setExecuteCustomGrid");
            }
            // 需要finish权限
            if (SecurityPolice.check(this, "make.plan.manage", "finish")) {
                // The MRP and available-stock recompute link is shown only to users holding the
                // finish right on make.plan.manage.
                section.addUrl().setName(Lang.as("MRP量及可用库存回算")).setSite("TFrmTranMK.calAvaiStock");
            }

            section.addUrl().setName(Lang.as("生产订单导入")).setSite("TFrmTranMK.importExcel");

            // 扩展链接
            pluginsList.forEach(plugin -> plugin.execute_attachSheetUrl(section));

            // The message is read and then reset to an empty string, so a message from a previous
            // action displays on exactly one load of this page.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Queues the MRP-quantity and available-stock recompute as a message group with one item and
     * an empty parameter row. It does not wait for the job to finish. It stores an acknowledgment
     * in the list buffer and redirects to the list, which shows that text once.
     */
    public IPage calAvaiStock() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName())) {
            // 发送队列申请
            QueueCallMRPStock queue = SpringBean.get(QueueCallMRPStock.class);
            MessageGroup group = new MessageGroup(this, Lang.as("MRP量及可用库存回算"));
            group.addItem(queue.getToLocal(this, DataRow.of()));
            group.start();

            buff.setValue("msg", Lang.as("MRP量及可用库存回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！"));
            return new RedirectPage(this, TFrmTranMK.class.getSimpleName());
        }
    }

    // 订单转生产单
    public IPage changeODToMK() {
        // Lists sales-order lines that can be turned into production orders. Each selectable row
        // carries a checkbox named chkPartCode. The footer button posts form2 to createMK, and
        // createMK returns here with its result message in the buffer key that this page reads.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranMK.class.getSimpleName(), Lang.as("生产制令单"));
        header.setPageTitle(Lang.as("订单转生产单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("将未排产的销售订单转成生产单，进行分批次排产"));
        // 按钮
        UIFooter footer = jspPage.getFooter();
        // The footer's select-all targets the chkPartCode checkboxes, which are the same name
        // createMK reads from the request.
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("转生产单"), "javascript:submitForm('form2', '1', 'TFrmTranMK.createMK')");

        // The buffer key TFrmTranMK.changeODToMK is shared with createMK and is the channel for
        // the conversion result message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.changeODToMK")) {
            jspPage.addScriptFile("js/make/mk/TFrmTranMK_changeMK.js");
            // ajax刷新页面信息
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            // Defaults are sales orders (prefix OD plus '*'), today's date range and only lines
            // not fully converted ("false"). The suggested-quantity filter is on by default only
            // when the corp number equals the one literal compared here.
            row.setValue("TBNo_", "OD*")
                    .setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("MKNos_", "false")
                    .setValue("filterReqNum_", "231185".equals(getCorpNo())); // 仅指定帐套默认过滤，其他为false
            search.action("TFrmTranMK.changeODToMK").buffer(buff).dataRow(row).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 可扩展的搜寻框
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));

            search.addBlock(style.getString(Lang.as("订单单号"), "TBNo_"));
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true));
            search.addBlock(style.getCodeName(Lang.as("客户简称"), "CusCode_",
                    new String[]{DialogConfig.showCusDialog()})
                    .placeholder(Lang.as("点击选择获取客户")))
                    .display(display);
            // MKNos_ doubles as the conversion-state filter. "false" lists unconverted lines and
            // "true" lists converted ones, and the value also decides below whether a checkbox
            // column is drawn.
            search.addBlock(style.getString(Lang.as("转单状态"), "MKNos_")
                    .toMap("false", Lang.as("未转完"))
                    .toMap("true", Lang.as("已转完")));

            // The "produce more than" filter appears only for one specific corp number.
            if ("214011".equals(getCorpNo())) {
                search.addBlock(style.getString(Lang.as("生产大于"), "ReqNum")
                        .placeholder(Lang.as("请输入数字"))
                        .pattern("[0-9,.]*"))
                        .display(display);
            }

            search.addBlock(style.getBoolean(Lang.as("建议生产数量不为0"), "filterReqNum_"))
                    .display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(search.dataRow());
            // 待转生产
            dataIn.head().setValue("ToMK_", 0);
            // These flags are set after the search values are copied into the head, so request
            // input cannot override them. ToMK_ is 0, MakePlan is true, and Finish_ is always
            // true.
            dataIn.head().setValue("MakePlan", true);
            // 这里固定为TRUE
            dataIn.head().setValue("Finish_", true);

            ServiceSign svr = TradeServices.TAppTranOD.SearchODInfo.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The id "form2" must match the id used in the footer's submitForm call. Otherwise the
            // checked rows would not reach createMK.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut).strict(false);

                var style1 = chunk.defaultStyle();
                {
                    var block = new VuiBlock2101(chunk);
                    // Checkboxes appear only when the user is browsing unconverted lines.
                    // Converted lines get a plain row index and cannot be resubmitted from this
                    // page.
                    if ("false".equals(search.dataRow().getString("MKNos_"))) {
                        block.slot0(style1.getCheckboxIt("chkPartCode", () -> {
                            String ordNo = dataOut.getString("TBNo_");
                            String ordIt = dataOut.getString("It_");
                            return String.format("%s`%s`%s", ordNo, ordIt, dataOut.getString("RemainNum"));
                        }));
                    } else {
                        block.slot0(style1.getIt());
                    }
                    block.slot1(new SsrChunkStyleCommon().getDescSpecField(dataOut, "PartCode_").hideTitle());
                }
                {
                    var block = new VuiBlock1101(chunk);
                    block.slot0(style1.getRowString(Lang.as("订单单号"), "TBNo_").url(() -> {
                        var url = new UrlRecord();
                        url.setSite("TFrmTranOD.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                }
                {
                    var block = new VuiBlock3201(chunk);
                    block.slot0(style1.getString(Lang.as("订序"), "It_"));
                    block.slot1(style1.getString(Lang.as("单位"), "Unit_"));
                    block.slot2(style1.getNumber(Lang.as("包装量"), "BoxNum_"));
                }
                {
                    var block = new VuiBlock3201(chunk);
                    block.slot0(style1.getNumber(Lang.as("订单数量"), "Num_"));
                    block.slot1(style1.getNumber(Lang.as("已转数量"), "ODToMKNum_"));
                    block.slot2(style1.getNumber(Lang.as("库存"), "Stock_"));
                }
                {
                    var block = new VuiBlock1101(chunk);
                    block.slot0(style1.getRowString(Lang.as("生产单号"), "MKNos_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                // Rows per page is raised to 500, so select-all can cover up to 500 lines at once.
                grid.getPages().setPageSize(500);

                AbstractField dfSelect = null;
                if ("false".equals(search.dataRow().getString("MKNos_"))) {
                    dfSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                    // 生成复选框
                    dfSelect.createText((record, html) -> {
                        String ordNo = record.getString("TBNo_");
                        String ordIt = record.getString("It_");
                        // Same backtick format as the phone checkbox. The quantity part is
                        // RemainNum as it stands in the record when the row is rendered.
                        html.print("<input type=\"checkbox\" name=\"chkPartCode\" id=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                                ordNo, ordIt, record.getString("RemainNum"));
                    });
                }
                new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("订单单号"), "TBNo_", 6);
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranOD.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new StringField(grid, Lang.as("订序"), "It_", 3);
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("库存"), "Stock_");
                new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 3);
                new DoubleField(grid, Lang.as("订单数量"), "Num_", 3);
                // The suggested quantity links to the part's MRP page. It is also the column
                // offered to the column manager below.
                AbstractField dfReqNum = new DoubleField(grid, Lang.as("建议生产"), "ReqNum_", 3);
                dfReqNum.createUrl((record, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", record.getString("PartCode_"));
                });

                // The transfer quantity is the only editable cell. Its after-edit hook onGridEdit
                // is defined in the script file loaded at the top of this method.
                var col4 = new DoubleField(grid, Lang.as("转单数量"), "RemainNum", 3);
                col4.setReadonly(false);
                col4.getEditor().setOnUpdate("onGridEdit()"); // 设置编辑后事件，具体js 在 TFrmTranMK_changeMK.js
                new DoubleField(grid, Lang.as("已转数量"), "ODToMKNum_", 4);
                new StringField(grid, Lang.as("生产单号"), "MKNos_", 8);

                var line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, Lang.as("备注"), "Remark_", 2);
               // 跨列合并
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 是否允许表格自定义
                List<AbstractField> items = new ArrayList<AbstractField>();
                items.add(dfReqNum);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranMK.changeODToMK", items,
                        (grid.dataSet().size() > 0 ? true : false));

                // 只有备注有内容时才输出本行
                grid.setBeforeOutput(line1 -> {
                    // This rule hides every grid line whose record has an empty remark. Unlike the
                    // list page, it has no check on which line it is applied to.
                    line1.setVisible(!"".equals(line1.dataSet().getString("Remark_")));
                });
            }

            // Column customization and the "copy suggested quantity into transfer quantity" script
            // link are offered on desktop only, where the editable grid exists.
            if (!getClient().isPhone()) {
                var section2 = new UISheetUrl(toolbar);
                section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranMK.setCustomGrid");
                section2.addUrl().setName(Lang.as("建议生产->转单数量")).setSite("javascript:copyReqNum();");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 从订单生成生产制令单，由上面方法的 form2 提交
    public IPage createMK() {
        // Converts the checked sales-order lines into a production order. Whatever the outcome, it
        // redirects back to changeODToMK with a message in the shared buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.changeODToMK")) {
            String[] products = getRequest().getParameterValues("chkPartCode");
            // getParameterValues returns null when no checkbox was ticked. In that case the user
            // is sent back with a prompt and no service is called.
            if (products == null) {
                buff.setValue("msg", Lang.as("请先勾选需要转生产单的记录"));
                return new RedirectPage(this, "TFrmTranMK.changeODToMK");
            }
            // Takes a Redis lock named after MRPAutoLocker, with the key corp number plus "DA", so
            // conversions for one corp run one at a time. If the lock is not granted within the
            // requested wait, the locker's message is shown and nothing is created. The lock is
            // released when the try block exits.
            try (Locker locker = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "DA")) {
                if (!locker.requestLock("生产制令单", 3000)) {
                    buff.setValue("msg", locker.message());
                    return new RedirectPage(this, "TFrmTranMK.changeODToMK");
                }

                DataSet dataIn = new DataSet();
                // Each checkbox value becomes one input row. For example, "OD001`3`20" yields
                // TBNo_ OD001, It_ 3 and Num_ 20.
                for (String item : products) {
                    dataIn.append();
                    dataIn.setValue("TBNo_", item.split("`")[0]);
                    dataIn.setValue("It_", item.split("`")[1]);
                    dataIn.setValue("Num_", item.split("`")[2]);
                }
                // On success, the service's head carries MKNo_ of the new order. The message
                // embeds that number as a link to its modify page in a new tab.
                ServiceSign svr = TradeServices.TAppTranOD.createMKByOD.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    String mkNo = svr.dataOut().head().getString("MKNo_");
                    mkNo = String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ", mkNo, mkNo);
                    buff.setValue("msg", Lang.as("转生产单成功，单号为：") + mkNo);
                }
            }
            return new RedirectPage(this, "TFrmTranMK.changeODToMK");
        }
    }

    /**
     * Edits one production order through CustomModifyDocument. The anonymous subclass supplies
     * each part of the page (fields, grid columns, footer, links, print and export entries, buffer
     * updates), and the service names set at the end tell the builder how to download, save and
     * change status.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranMK.class.getSimpleName(), Lang.as("生产制令单"));
        header.setPageTitle(Lang.as("修改生产制令单"));

        // When per-line warehouses are enabled, the body grid gains a CWCode_ column on desktop.
        // The same flag is read in excelAppend, appendBody, saveData and modifyBody.
        var cwctrl = EnableTranDetailCW.isOn(this);
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/make/mk/TFrmTranMK_modify.js");
                // The document status and the autosave interval from TranAutoSave are passed into
                // the page scripts. page_main and initTran come from the two script files added
                // just above.
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
                new StringField(search, Lang.as("制令单号"), "TBNo_").setReadonly(true);
                new DateField(search, Lang.as("单据日期"), "TBDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}")
                        .setRequired(true);
                new CodeNameField(search, Lang.as("客户简称"), "CusCode_")
                        .setNameField("CusName_")
                        .setDialog(DialogConfig.showCusDialog())
                        .setReadonly(true);
                new CodeNameField(search, Lang.as("部门名称"), "DeptCode_").setNameField("DeptName_")
                        .setDialog("showDepartmentDialog")
                        .setReadonly(true);
                new CodeNameField(search, Lang.as("线别名称"), "LineCode_").setNameField("LineName_")
                        .setDialog(DialogConfig.showDepartmentDialog())
                        .setReadonly(true);
                new StringField(search, Lang.as("仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new DateField(search, Lang.as("生产交期"), "MakeDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                StringField fdManageNo = new StringField(search, Lang.as("管理编号"), "ManageNo_");
                // The management number becomes read-only once MakeToMK_ is true, except for the
                // one corp number excluded here, where it stays editable.
                if (!"214011".equals(getCorpNo())) {
                    fdManageNo.setReadonly(dataOut().head().getBoolean("MakeToMK_"));
                }
                new OptionField(search, Lang.as("生产类别"), "MakeTB_").copyValues(OrdHeadEntity.MakeTBEnum.map());
                new StringField(search, Lang.as("备注"), "Remark_");
                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

                StringField col3 = null;
                // The line warehouse column exists only with per-line warehouses and a non-phone
                // client. Its editor also submits PartCode_, so the selectCWCode handler knows
                // which part the row is for.
                if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                    col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                    col3.setOnclick("selectCWCode(this)");
                    col3.getEditor().getDataField().add("PartCode_");

                    // The column is editable only when warehouse control is per line (whcBody) and
                    // the document is a draft (status 0). In every other case setReadonly receives
                    // true.
                    boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0;
                    col3.setReadonly(!readonly);
                }

                DoubleField col4 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
                // Without warehouse management, the stock column is relabelled as current stock
                // instead of warehouse stock.
                if (!EnableWHManage.isOn(this)) {
                    col4.setName(Lang.as("当前库存"));
                }
                DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "MakeNum_", 4);
                col5.getEditor().setOnUpdate("onGridEdit()"); // 设置编辑后事件，具体js 在 TFrmTranMK_modify.js
                // Quantities are editable only in draft (status 0). The after-edit hook onGridEdit
                // is defined in TFrmTranMK_modify.js.
                col5.setReadonly(status != 0);

                // The "view" operation field is returned to the builder. The delete field the
                // builder passed in is added to the grid only while the document is a draft.
                OperaField opera = new OperaField(grid);
                opera.setName(Lang.as("查看"));
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                // The remark toggle targets the record's second table row by its record number.
                // For record 3, the link runs displaySwitchID('tr3_1').
                opera2.createUrl(((dataSet, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataSet.dataSet().recNo()))));

                new StringField(grid.getLine(1), "", "").createText((dataSet, html) -> {
                });
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(status != 0);
                // 跨列合并
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // Phones get a stacked layout of three lines per record. The operation and delete
                // fields appear only in draft, and col3 is null here whenever the warehouse column
                // was not created.
                if (TFrmTranMK.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, opera, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }
                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // In draft, the footer offers Add (selectProduct with this document number) to
                // users with append rights. The split button is offered only to the one corp
                // number checked here.
                if (status == 0) {
                    PassportRecord ps = new PassportRecord(this, "make.plan.manage");
                    if (ps.isAppend()) {
                        footer.addButton(Lang.as("增加"), "TFrmTranMK.selectProduct?tbNo=" + dataOut().head().getString("TBNo_"));
                    }

                    if ("194005".equals(getCorpNo())) {
                        footer.addButton(Lang.as("分单"), "TFrmTranMK.split?tbNo=" + dataOut().head().getString("TBNo_"));
                    }

                }
                //审核按钮
                if (status == 2) {
                    // Status 2 appears to be the signing stage. The workflow buttons use the
                    // flowIt and tbNo request parameters and submit to check.
                    String flowIt = getRequest().getParameter("flowIt");
                    String flowTBNo = getRequest().getParameter("tbNo");
                    WorkflowConfig.addWorkflowButton(this, flowTBNo, flowIt, footer, null, "TFrmTranMK.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护生产制令单"));
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Sums MakeNum_ over all body lines. The id totalNum gives the page scripts a
                // fixed element for the total.
                double totalNum = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("MakeNum_");
                }

                new StrongItem(section).setName(Lang.as("数量")).setValue(totalNum).setId("totalNum");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // Links depend on the head. Status 1 adds purchase plan, batch requisition
                // (createNA) and, unless the customer-specific plugin is enabled, outsourcing
                // (searchMKToDB). Status 2 adds the sign-off history dialog, and make type DB adds
                // the material-requisition action (createBA).
                DataRow head = dataOut.head();
                int status = head.getInt("Status_");
                String tbNo = head.getString("TBNo_");
                String makeTb = head.getString("MakeTB_");
                // 跳转
                UISheetUrl section3 = new UISheetUrl(toolbar);
                UrlRecord url1 = section3.addUrl();
                url1.setName(Lang.as("安全库存预警"));
                url1.setSite("TSchSafeStock");
                url1.putParam("tb", TBType.MK.name());
                url1.putParam("resultUrl", "TFrmTranMK.modify");
                url1.putParam("resultName", Lang.as("修改生产制令单"));
                url1.setTarget("_blank");

                UrlRecord url2 = section3.addUrl();
                url2.setName(Lang.as("排产计划"));
                url2.setSite("TFrmMakePlan");
                url2.setTarget("_blank");

                UrlRecord urlFixPartDescSpec = section3.addUrl().setName(Lang.as("更新商品资料品名规格")).setSite("TFrmTranMK.updateDescSpec");
                urlFixPartDescSpec.putParam("tbNo", tbNo);

                if (status == 1) {
                    UrlRecord url3 = section3.addUrl();
                    url3.setName(Lang.as("采购计划"));
                    url3.setSite("TFrmPurPlan.modifyPur");
                    url3.putParam("tbNo", tbNo);
                    url3.setTarget("_blank");

                    section3.addUrl().setName(Lang.as("转批次申购单")).setSite("TFrmTranMK.createNA").putParam("tbNo", tbNo);
                    // When this customer plugin is enabled, the outsourcing conversion link is
                    // left out.
                    boolean chk = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
                    if (!chk) {
                        section3.addUrl().setName(Lang.as("转委外采购")).setSite("TFrmTranMK.searchMKToDB").putParam("tbNo", tbNo);
                    }
                }
                UrlRecord importBatchExcel = section3.addUrl().setName(Lang.as("从Excel导入")).setSite("TFrmTranMK.importBatchExcel");
                importBatchExcel.putParam("tbNo", tbNo);

                if (status == 2) {
                    section3.addUrl().setName(Lang.as("查看签核记录"))
                            .setSite(String.format(
                                    "javascript:showIFrameDialog('生产制令单签核记录','TFrmTranMK.showFlowRecord?TBNo=%s')",
                                    tbNo));
                }
                if (makeTb.equals(OrdHeadEntity.MakeTBEnum.DB.name())) {
                    section3.addUrl().setName(Lang.as("生成委外领料单")).setSite("TFrmTranMK.createBA");
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                UrlRecord url1 = section.addUrl();
                url1.setName(Lang.as("导出订单明细"));
                url1.setSite("TFrmTranMK.exportDetail");
                url1.putParam("tbNo", tbNo);
                // The export link carries the builder's download service and export key, which
                // exportDetail hands on to the export queue.
                url1.putParam("service", getServiceDownload());
                url1.putParam("exportKey", getServiceDownloadExportKey());
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // Printing goes through sendPrint and passes the status along, so sendPrint can
                // enforce draft print rules. Plugin print entries are added only when status is
                // "1".
                var status = head.getString("Status_");
                UrlRecord url;
                url = section.addUrl();
                url.setName(Lang.as("打印生产通知单"));
                url.setSite("TFrmTranMK.sendPrint");
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());
                url.putParam("tbNo", tbNo);
                url.putParam("status", status);
                url.putParam("class", "TExportTranMK");
                url.putParam("printClassName", "TRptStockCWOD");

                if ("1".equals(status)) {
                    PluginFactory.getPlugins(this.getForm(), Plugin_TFrmTranMK_modify.class).forEach(item -> {
                        item.modify_attachPrint(section, tbNo, null, null);
                    });
                }
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                buff.setValue("cusCode", head.getString("CusCode_"));
                buff.setValue("cwCode", head.getString("WHCode_"));//仓库编号
                String tbNo = head.getString("TBNo_");
                // 记录最近浏览记录
                int status = head.getInt("Status_");
                var shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.MK, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.MK, tbNo);
                }
            }
        };

        // A hidden block holds the sign-off remark input and the confirm button. The button calls
        // submitCheck with the check endpoint, and the page scripts show the block when needed.
        jspPage.appendContent(html -> {
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
            html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
            html.println("</div>");
            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"TFrmTranMK.check\")'>%s</button>", Lang.as("确认"));
            html.println("</div>");
            html.println("</div>");
        });
        // Status changes and workflow status changes use the same update_status service. Download,
        // modify and status services are all named under TAppTranOD.
        build.setFormId("TFrmTranMK");
        build.setFormName(Lang.as("生产制令单"));
        build.setServiceDownload("TAppTranOD.download");
        build.setServiceModify("TAppTranOD_modify");
        build.setServiceUpdateStatus("TAppTranOD.update_status");
        build.setServiceWorkFlowStatus("TAppTranOD.update_status");
        build.execute();

        return jspPage;
    }

    /**
     * Handles a sign-off decision posted from the modify page. Validation failures and service
     * errors store a message in the ".modify" buffer and return to modify with the same flowIt, so
     * the workflow buttons are still shown. Success sets work_flow_ and returns without flowIt.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify")) {
            String remark = getRequest().getParameter("flowRemark");       //备注
            String isAgree = getRequest().getParameter("isAgree");         //签核结果
            String tbNo = getRequest().getParameter("flowTBNo");           //单号
            String it = getRequest().getParameter("flowIt");               //序号
            // Only the value "0" counts as a rejection, and a rejection needs a non-empty remark.
            // Any other isAgree value, including a missing one, is sent as agreement.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmTranMK.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // TB_ is taken from the first two characters of the document number. For example,
            // "MK…" gives "MK".
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));

            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");//签名过期时间
                String isReuse = getRequest().getParameter("isReuse");              //是否重复使用签名
                String sign = getRequest().getParameter("Signature_");              //签名图片
                String choose = getRequest().getParameter("choose");                //启用选择签名
                // With signatures enabled, reusing a signature requires the number of days it
                // stays valid, and an agreement ("1") requires a signature image. The four values
                // are then passed in the head to the workflow check service.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmTranMK.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmTranMK.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            var svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranMK.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranMK.modify?tbNo=" + tbNo);
        }
    }

    // 生产制令单签核记录
    public IPage showFlowRecord() {
        // Renders the sign-off history inside the iframe dialog opened from modify, so the page
        // header is hidden by script. It needs a TBNo parameter, and an empty download head is
        // reported as "no records".
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        String tbNo = getRequest().getParameter("TBNo");  //单号
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入生产制令单号！"));
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));

        UIComponent line1 = new UIComponent(section);
        // The document number, subject and remark pass through escapeHtml before they are placed
        // in the page text.
        new UIText(line1).setText(String.format(Lang.as("生产制令单号：%s"), escapeHtml(tbNo)));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");

        return jspPage;
    }

    // 转委外采购
    public IPage searchMKToDB() {
        // Lists the lines of one production order so that chosen lines can be turned into an
        // outsourcing purchase order. The document number comes through getValue on this page's
        // own buffer key, which createDB also reads.
        UICustomPage jspPage = new UICustomPage(this);
        // 表头，左菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranMK.class.getSimpleName() + ".modify", Lang.as("修改生产制令单"));
        header.setPageTitle(Lang.as("转委外采购"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择生产制令单明细生成委外采购订单"));

        // 按钮
        UIFooter footer = jspPage.getFooter();
        // Select-all targets the checkboxes named items, which is the parameter createDB reads.
        footer.setCheckAllTargetId("items");

        UIBottom button = footer.addButton();
        button.setCaption(Lang.as("生成委外订单"));
        button.setUrl("javascript:createDB();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName() + ".searchMKToDB")) {
            // ajax刷新页面信息
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");

            jspPage.appendContent(html -> {
                html.println("<div id='createDB' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("<input type='hidden' id='newSupCode' name='newSupCode'/>");
                html.println("%s<input id='newSupName' name='newSupName'", Lang.as("供应商名称："));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("请点击选择供应商"));
                html.println("<span>");
                html.println("<a href=\"javascript:showSupDialog('newSupCode,newSupName','1')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitCreateDB(\"TFrmTranMK.createDB\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            // 获取制令单是否已部分转委外，如是则直接带出其供应商
            ApiTranOD apiTranOD = SpringBean.get(ApiTranOD.class);
            // If part of this order was already outsourced, the service returns that supplier. The
            // button then submits form2 directly with that supplier code instead of asking the
            // user to pick one in the hidden dialog.
            DataSet toDBSupCode = apiTranOD.getMKToDBSupCode(this, DataRow.of("TBNo_", tbNo));
            if (toDBSupCode.isOk()) {
                button.setUrl(String.format("javascript:submitForm('form2', '%s');", toDBSupCode.head().getString("SupCode_")));
            }

            ServiceSign svr = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // The form posts to createDB. Each checkbox value is the line's It_, so only line
            // numbers are sent and createDB takes the document number from the buffer.
            form2.setAction("TFrmTranMK.createDB");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            // 生成复选框
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", record.getString("It_"));
            });

            TBLinkField col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
            StringField col2 = new StringField(grid, Lang.as("订序"), "It_", 3);
            DateField col3 = new DateField(grid, Lang.as("计划交期"), "OutDate_");
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("订单数量"), "MakeNum_", 4);

            // On phones, the columns are regrouped into four lines per record. Desktop keeps the
            // creation order of the columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Creates the outsourcing purchase order for the checked lines. Checks run in order (lines
     * chosen, supplier present, document number in the buffer), and each failure returns to
     * searchMKToDB with a message. The supplier code is read from the request parameter opera.
     */
    public IPage createDB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName() + ".searchMKToDB")) {
            String[] items = getRequest().getParameterValues("items");
            String supCode = getRequest().getParameter("opera");
            String tbNo = buff.getString("tbNo");

            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要转委外的记录！"));
                return new RedirectPage(this, "TFrmTranMK.searchMKToDB");
            }

            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商不能为空！"));
                return new RedirectPage(this, "TFrmTranMK.searchMKToDB");
            }

            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("单号不能为空！"));
                return new RedirectPage(this, "TFrmTranMK.searchMKToDB");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("SupCode_", supCode);
            dataIn.head().setValue("isDB", true);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("It_", item);
            }
            // isDB marks the split as an outsourcing split. On failure, the message comes from the
            // service's dataOut rather than from the sign itself.
            ServiceSign svr = TradeServices.TAppTranOD.splitMKDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                StringBuffer msg = new StringBuffer();
                String mkNo = svr.dataOut().head().getString("TBNo_");
                // A non-empty TBNo_ in the result head means the order was split into a new
                // document, and the link points to the OD or MK editor by prefix. For example,
                // "OD…" opens TFrmTranOD.modify and anything else opens TFrmTranMK.modify. Each
                // output row then adds a link to its DBNo_.
                if (!Utils.isEmpty(mkNo)) {
                    msg.append(Lang.as("订单已拆单并生成委外采购订单，单号："));
                    String tb = mkNo.startsWith(TBType.OD.name()) ? TBType.OD.name() : TBType.MK.name();
                    msg.append(String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", tb, mkNo, mkNo));
                } else {
                    msg.append(Lang.as("订单已生成委外采购订单，单号："));
                }

                DataSet dataOut = svr.dataOut();
                for (DataRow rs : dataOut) {
                    String dbNo = rs.getString("DBNo_");
                    msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", dbNo, dbNo));
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmTranMK.searchMKToDB");
        }
    }

    /**
     * Appends lines from uploaded Excel files to an existing order. The tbNo is carried in a
     * hidden field. A request flagged exportTemplate writes the template to the response and
     * returns null. A request flagged importFile feeds each file to excelAppend and then redirects
     * to modify for that document. Errors are printed inside the form, with the column shown
     * 1-based.
     */
    public IPage importBatchExcel() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranMK.class.getSimpleName(), Lang.as("生产制令单"));
        header.addLeftMenu(TFrmTranMK.class.getSimpleName() + ".modify", Lang.as("修改生产制令单"));
        header.setPageTitle(Lang.as("从Excel导入"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：导入生产制令单一次不能超过500笔"));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The buttons are built with no parent and attached with setOwner. Their ids double as the
        // flags that are tested in the import data set's head.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> 
            {
                html.print("$('button[name=%s]').click(function(){", btn2.getId());
                html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
                html.print("});");
            });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranMK.importBatchExcel");
            imp.init(this);

            // 下载excel模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            String tbNo = getRequest().getParameter("tbNo");
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // An empty data set means no file was uploaded, so the page returns with a prompt
                // and nothing is imported.
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                    return jspPage;
                }

                while (dataSet.fetch()) {
                    DataSet data = imp.readFileData(dataSet.current());
                    excelAppend(data, tbNo);
                }
                return new RedirectPage(this, TFrmTranMK.class.getSimpleName() + ".modify").put("tbNo", tbNo);
            }

        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Merges one file's rows into the order and saves it once at the end. A failed service call, a
     * missing head warehouse or an unknown product throws WorkingException before obj.modify runs,
     * so nothing from that file is saved.
     */
    private void excelAppend(DataSet data, String tbNo) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName() + ".modify");
             TranMKRecord obj = new TranMKRecord(this)) {
            DataSet dataMK = obj.open(tbNo);
            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                throw new WorkingException(svr2.message());
            }
            if (!svr2.dataOut().locate("CWCode_", dataMK.head().getString("WHCode_"))) {
                throw new WorkingException(Lang.as("仓别不存在"));
            }
            var cwctrl = EnableTranDetailCW.isOn(this);
            for (DataRow item : data.records()) {
                String partCode = item.getString("PartCode_");
                String remark = item.getString("Remark_");
                double num = item.getDouble("MakeNum_");
                // PartCode_ may carry a quantity after a comma. "A100,5" gives part A100 with
                // quantity 5, which overrides the MakeNum_ column. A non-numeric or non-positive
                // quantity such as "A100,0" becomes 1. Plain "A100" keeps the MakeNum_ column.
                String[] safeStock = partCode.split(",");
                if (safeStock.length > 1) {
                    num = Utils.strToDoubleDef(safeStock[1], 0d);
                    num = num <= 0 ? 1 : num;
                }
                if (safeStock.length > 0) {
                    partCode = safeStock[0];
                }
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", partCode));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                // The two arrays are matched by position. The product row's TBNo_ and It_ land in
                // CusPurNo_ and CusPurIt_, and the other fields keep their names.
                String[] sourceFields = new String[]{"Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "TBNo_", "It_", "Rate1_"};
                String[] targetFields = new String[]{"Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "CusPurNo_", "CusPurIt_", "Rate1_"};
                DataSet data1 = svr.dataOut();
                if (data1.eof()) {
                    throw new WorkingException(String.format(Lang.as("未找到商品 %s，请检查商品是否已停用!"), partCode));
                }
                // A part already on the order only has its quantity increased. Duplicate parts,
                // whether already on the order or repeated in the file, therefore merge into one
                // line.
                if (dataMK.locate("PartCode_", partCode)) {
                    dataMK.setValue("MakeNum_", dataMK.getDouble("MakeNum_") + num);
                } else {
                    dataMK.append();
                    dataMK.copyRecord(data1.current(), sourceFields, targetFields);
                    dataMK.setValue("MakeNum_", num);
                    dataMK.setValue("SpareNum_", 0);
                    dataMK.setValue("Discount_", 1);
                    dataMK.setValue("OriAmount_", 0);
                    dataMK.setValue("GoodUP_", 0);
                    dataMK.setValue("OriUP_", 0);
                    dataMK.setValue("InNum_", 0);
                    dataMK.setValue("It_", dataMK.recNo());
                    dataMK.setValue("TBNo_", tbNo);
                    dataMK.setValue("Final_", false);
                    dataMK.setValue("IsFree_", false);
                    dataMK.setValue("PartCode_", partCode);
                    dataMK.setValue("Remark_", remark);
                    // With per-line warehouses, the line takes the warehouse returned for the
                    // product. Otherwise it takes the head warehouse.
                    if (cwctrl) {
                        dataMK.setValue("CWCode_", data1.getString("CWCode_"));
                    } else {
                        dataMK.setValue("CWCode_", dataMK.head().getString("WHCode_"));
                    }
                    // The line due date is the document date plus three days. The current stock is
                    // always looked up in the head warehouse, even when the line warehouse
                    // differs.
                    dataMK.setValue("OutDate_", dataMK.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    dataMK.setValue("CurStock_", this.getStockNum(dataMK.head().getString("WHCode_"), partCode));
                }
            }

            // A successful save leaves "added" in the ".modify" buffer and updates the shopping
            // store's line count for this document.
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            } else {
                buff.setValue("msg", Lang.as("添加成功！"));
                Application.getBean(this, ShoppingImpl.class).write(TBType.MK, tbNo, dataMK.size());
            }
        }
    }

    /**
     * Splits the order through the splitMK service. On failure, the message goes to the ".modify"
     * buffer and the user returns to the editor. On success, the message goes to the list buffer
     * and the user lands on the list, because the original document has been split.
     */
    public IPage split() {
        try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName());
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName() + ".modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            ServiceSign svr = TradeServices.TAppTranOD.splitMK.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buffModify.setValue("msg", svr.message());
                return new RedirectPage(this, TFrmTranMK.class.getSimpleName() + ".modify");
            } else {
                buffSearch.setValue("msg", tbNo + Lang.as("已分单完成！"));
                return new RedirectPage(this, TFrmTranMK.class.getSimpleName());
            }
        }
    }

    //打印生产通知单
    public void printPTNotice() throws IOException, DocumentException {
        // Both print methods call the same service and differ only in IsMaterial. A failed call
        // still produces a PDF, one that shows the service message in place of the report.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranOD.getPTNoticeData");
        if (svr.exec(this, DataRow.of("TBNo_", tbNo, "IsMaterial", false)).isOk()) {
            var export = new PTNoticeMKReport(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    //打印领料单
    public void printMaterial() throws IOException, DocumentException {
        // With IsMaterial true, the service data is rendered as the material requisition report.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranOD.getPTNoticeData");
        if (svr.exec(this, DataRow.of("TBNo_", tbNo, "IsMaterial", true)).isOk()) {
            var export = new TranMKMaterialReport(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 接收表格保存后的抬头与明细json数据
    public String saveData() throws IOException {
        // Saves edits posted as JSON from the editable grid. The stored document is downloaded and
        // the posted head values are copied over it. For each posted line, only It_, MakeNum_,
        // Remark_ and, when enabled and present, CWCode_ are taken. The result is written as a
        // ResultMessage to the response, and the method returns null.
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName() + ".modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svr1 = new LocalService(this, "TAppTranOD.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());
            var cwctrl = EnableTranDetailCW.isOn(this);
            FieldDefs defs = new FieldDefs();
            // Restricting the copy to these field definitions keeps every other stored line field
            // unchanged, whatever the browser posts.
            for (String code : Arrays.asList("It_", "MakeNum_", "Remark_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }

            var svr = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            // The head warehouse is written to the buffer whether or not the save succeeded.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Deletes one line for the AJAX editor. The document number comes from the ".modify" buffer
     * through getValue and the line number from the request. The reply is a ResultMessage written
     * directly, not a page.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            DataRow headIn = new DataRow().setValue("TBNo_", tbNo).setValue("It_", it);
            ServiceSign svr = TradeServices.TAppTranOD.deleteBody.callLocal(this, headIn);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Edits a single line on its own page through BuildModifyRecord, using the download and modify
     * services named in the build call. The line warehouse field appears only with per-line
     * warehouses and is read-only apart from its dialog.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranMK.class.getSimpleName(), Lang.as("生产制令单"));
        header.addLeftMenu(TFrmTranMK.class.getSimpleName() + ".modify", Lang.as("修改生产制令单"));
        header.setPageTitle(Lang.as("修改生产制令单单身"));

        var cwctrl = EnableTranDetailCW.isOn(this);
        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/make/mk/TFrmTranMK_modifyBody.js");
                jspPage.addScriptCode(html -> html.println("page_main(%s);", headIn.getString("Status_")));
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    // Description and spec are joined with a full-width comma, and an empty spec
                    // leaves the description alone. "Bolt" with "M6" shows "Bolt，M6". The text is
                    // escaped before output.
                    if (!"".equals(sepc)) {
                        descSpec += "，" + sepc;
                    }
                    html.println(escapeHtml(descSpec));
                }).setReadonly(true);
                new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
                new DoubleField(form, Lang.as("数量"), "MakeNum_").setAutofocus(true).setOnclick("this.select()");

                if (cwctrl) {
                    new StringField(form, Lang.as("仓别"), "CWCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                }
                new DoubleField(form, Lang.as("仓存量"), "CurStock_", 4).setReadonly(true);
                new StringField(form, Lang.as("备注"), "Remark_");
                new StringField(form, Lang.as("订单单号"), "CusPurNo_").setReadonly(true);
                new StringField(form, Lang.as("订序"), "CusPurIt_").setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section0 = new UISheetHelp(toolbar);
                section0.addLine(Lang.as("请依照实际情况填写"));
            }


        }.build(jspPage, this, TFrmTranMK.class.getSimpleName(), "TAppTranOD.download", "TAppTranOD_modify");
    }

    /**
     * Same deletion as deleteBody, but for page navigation. It stores the outcome in the ".modify"
     * buffer and redirects to the editor.
     */
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            DataRow headIn = new DataRow().setValue("TBNo_", tbNo).setValue("It_", it);
            ServiceSign svr = TradeServices.TAppTranOD.deleteBody.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, TFrmTranMK.class.getSimpleName() + ".modify");
    }

    /**
     * 点击增加按钮转至此功能
     */
    public IPage appendHead() throws CusNotFindException, ServiceExecuteException {
        // Creates a new draft order and opens it in the editor. Any service or save failure leaves
        // a message in the list buffer and returns to the list.
        try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName());
             TranMKRecord obj = new TranMKRecord(this)) {
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            // The user's own default output warehouse wins unless it is blank after trimming. A
            // value of only spaces falls back to the corp default warehouse.
            String whCode = localWHCode.trim().isEmpty() ? DefaultCWCode.getString(this) : localWHCode;
            DataRow head = obj.dataSet.head();
            //2. 客户资料
            ServiceSign svr1 = CrmServices.TAppCusInfo.CusMKDefault.callLocal(this, DataRow.of("CusName_", Lang.as("生产客户")));
            // The default production customer supplies both the customer fields and the receiver
            // fields of the head.
            if (svr1.isFail()) {
                searchBuff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranMK");
            }
            String cusCode = svr1.dataOut().head().getString("CusCode_");
            head.setValue("CusCode_", cusCode);
            head.setValue("CusName_", svr1.dataOut().head().getString("CusName_"));
            head.setValue("RecCode_", svr1.dataOut().head().getString("CusCode_"));
            head.setValue("RecName_", svr1.dataOut().head().getString("CusName_"));
            //3. 获取部门信息
            ServiceSign svr2 = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                    DataRow.of("TB_", TBType.MK.name(), "TBName_", Lang.as("生产制令单")));
            // The department comes from the default configured for MK documents.
            if (svr2.isFail()) {
                searchBuff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranMK");
            }
            head.setValue("DeptCode_", svr2.dataOut().head().getValue("DeptCode_"));
            //4. 获取业务员信息
            head.setValue("SalesCode_", getUserCode());
            head.setValue("SellsName_", getSession().getUserName());
            // 业务员取自客户资料
            if (SalesValueByCusInfo.isOn(this)) {
                // With this option on, the salesperson comes from the customer record whenever it
                // has one. A customer missing from the batch query throws CusNotFindException,
                // which propagates out of the method.
                var cus = EntityQuery.findBatch(this, CusInfoEntity.class);
                var code = cus.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getSalesCode_();
                if (!Utils.isEmpty(code)) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", userList.getName(code));
                }
            }
            // The new head gets fixed defaults: status 0 (draft), today's date, CNY with exchange
            // rate 1, tax 0, payment type 1, and the Final_ and MakeToMK_ flags false.
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.MK.name());
            head.setValue("WHCode_", whCode);
            head.setValue("PayType_", 1);
            head.setValue("ExRate_", 1);
            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("Currency_", "CNY");
            head.setValue("Final_", false);
            head.setValue("MakeToMK_", false);

            // TBNo_ is read only after append succeeds, because append is what fills it in. It is
            // then used to open the editor.
            if (!obj.append()) {
                searchBuff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranMK");
            }

            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranMK.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * 查询并选择制令单需要的商品
     */
    public IPage selectProduct() throws TBNotSupportException {
        // The product picker reads cwCode from the buffer of its owner page. modify stored that
        // value in updateBuffer, so the picker starts filtered to the order's warehouse.
        var gather = SelectPageFactory.get(this, "TFrmTranMK.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Receives products chosen in the picker and merges them into the order, using the same
        // parsing, merging and defaults as excelAppend but without a remark. Each failure adds a
        // message to the handle and returns before obj.modify, so nothing is saved. The outer
        // catch turns thrown exceptions, such as a failed stock lookup, into handle messages.
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName() + ".modify");
                 TranMKRecord obj = new TranMKRecord(this)) {

                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dataMK = obj.open(tbNo);
                ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }
                if (!svr2.dataOut().locate("CWCode_", dataMK.head().getString("WHCode_"))) {
                    sh.addMessage(Lang.as("仓别不存在"));
                    return;
                }
                var cwctrl = EnableTranDetailCW.isOn(this);
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    double num = item.getNum();
                    String[] safeStock = partCode.split(",");
                    // Same comma rule as in excelAppend. "A100,5" adds 5 of A100, and a bad or
                    // non-positive quantity counts as 1.
                    if (safeStock.length > 1) {
                        num = Utils.strToDoubleDef(safeStock[1], 0d);
                        num = num <= 0 ? 1 : num;
                    }
                    if (safeStock.length > 0) {
                        partCode = safeStock[0];
                    }
                    ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", partCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    String[] sourceFields = new String[]{"Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "TBNo_", "It_", "Rate1_"};
                    String[] targetFields = new String[]{"Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "CusPurNo_", "CusPurIt_", "Rate1_"};
                    DataSet data = svr.dataOut();
                    if (data.eof()) {
                        sh.addMessage(String.format(Lang.as("未找到商品 %s，请检查商品是否已停用!"), partCode));
                        return;
                    }
                    if (dataMK.locate("PartCode_", partCode)) {
                        dataMK.setValue("MakeNum_", dataMK.getDouble("MakeNum_") + num);
                    } else {
                        dataMK.append();
                        dataMK.copyRecord(data.current(), sourceFields, targetFields);
                        dataMK.setValue("MakeNum_", num);
                        dataMK.setValue("SpareNum_", 0);
                        dataMK.setValue("Discount_", 1);
                        dataMK.setValue("OriAmount_", 0);
                        dataMK.setValue("GoodUP_", 0);
                        dataMK.setValue("OriUP_", 0);
                        dataMK.setValue("InNum_", 0);
                        dataMK.setValue("It_", dataMK.recNo());
                        dataMK.setValue("TBNo_", tbNo);
                        dataMK.setValue("Final_", false);
                        dataMK.setValue("IsFree_", false);
                        dataMK.setValue("PartCode_", partCode);
                        if (cwctrl) {
                            dataMK.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dataMK.setValue("CWCode_", dataMK.head().getString("WHCode_"));
                        }
                        dataMK.setValue("OutDate_", dataMK.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                        dataMK.setValue("CurStock_", this.getStockNum(dataMK.head().getString("WHCode_"), partCode));
                    }
                }

                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                } else {
                    sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                    // Only a successful save marks the handle as succeeded and reports the new
                    // line count, which is also written to the shopping store.
                    sh.setResult(true);
                    sh.setNum(dataMK.size());
                    Application.getBean(this, ShoppingImpl.class).write(TBType.MK, tbNo, dataMK.size());
                }
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 导出单身明细
    public IPage exportDetail() throws WorkingException {
        // Queues an Excel export of the editor's lines. The first key names the source page and
        // the second this export's template.
        return new ExportExcelQueue(this).export(
                "TFrmTranMK.modify",
                "TFrmTranMK.exportDetail"
        );
    }

    /**
     * Opens the column editor for the list grid. Its owner page matches the key execute passes to
     * loadFromMongo.
     */
    public IPage setExecuteCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath(TFrmTranMK.class.getSimpleName(), Lang.as("生产制令单"));
        page.setOwnerPage(TFrmTranMK.class.getSimpleName());
        page.setAction("TFrmTranMK.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Same for the conversion grid. The owner and key match the ones changeODToMK passes to
     * loadFromMongo.
     */
    public IPage setCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath(TFrmTranMK.class.getSimpleName(), Lang.as("生产制令单"));
        page.addMenuPath(TFrmTranMK.class.getSimpleName() + ".changeODToMK", Lang.as("订单转生产单"));
        page.setOwnerPage(TFrmTranMK.class.getSimpleName() + ".changeODToMK");
        page.setAction("TFrmTranMK.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    //获取商品库存
    private double getStockNum(String cwCode, String partCode) throws WorkingException {
        // Returns the head Stock_ of the part in the given warehouse, and throws WorkingException
        // if the lookup fails. This aborts excelAppend, and inside appendBody the exception
        // becomes a message.
        DataRow dataIn = new DataRow().setValue("PartCode_", partCode).setValue("CWCode_", cwCode);
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut().head().getDouble("Stock_");
    }

    // 导出pdf详情
    public IPage exportPdf() throws DocumentException, IOException {
        // Streams the order report as a PDF into the response and returns null. A failed data call
        // produces a PDF that shows the error message.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppStockCW.GetReportData5");
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranMKReport(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    // 批量更新品名规格
    public IPage updateDescSpec() {
        // Asks the service to refresh the description and spec of the buffered document's lines
        // from product data. An empty buffered number stops on this page; otherwise the result
        // message is buffered and the user returns to the editor.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), tbNo));
                return jspPage;
            }
            ServiceSign svr = TradeServices.TAppTranOD.updateDescSpec.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("品名规格更新成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranMK.modify");
    }

    // 打印
    public IPage sendPrint() {
        // Checks draft print rules, then hands a print request to FrmSendPrint through that page's
        // buffer. Drafts (status "0") are refused outright when report security is on; otherwise
        // they are refused unless the MK options allow draft printing. Refusals go to the
        // ".modify" buffer and back to the editor.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            var status = getRequest().getParameter("status");
            var tbNo = getRequest().getParameter("tbNo");
            var url = String.format("TFrmTranMK.modify?tbNo=%s", tbNo);

            // 草稿状态的单据打印管控
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName() + ".modify")) {
                    //判断全局参数 引用报表权限
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    var svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                    svr.dataIn().head().setValue("TB_", TBType.MK.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }
            // These buffer values tell FrmSendPrint what to print and where to send the user back.
            // lastUrl points to this order's editor.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.MK.name());
            buff.setValue("tableName", "OrdH");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("生产制令单内容"));
            // 构建打印参数的 JSON 字符串
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name itself becomes a key with an empty value. For example, the
            // value TRptStockCWOD adds "TRptStockCWOD":"" to the JSON next to service, exportKey,
            // tbNo, status and className.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    //生成委外领料单
    public IPage createBA() {
        // Creates the outsourcing material requisition for the document in the ".modify" buffer.
        // The outcome, with a link to the new document on success, is buffered for the editor.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到进货单单号！"));
                return new RedirectPage(this, "TFrmTranMK.modify");
            }
            ServiceSign svr = TradeServices.TAppTranOD.createBA.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                String BANo = svr.dataOut().getString("TBNo_");
                StringBuilder msg = new StringBuilder(Lang.as("领料单生成成功，单号为："));
                msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", BANo, BANo));
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmTranMK.modify");
        }
    }

    //生成批次申购单
    public IPage createNA() {
        // Unlike createBA, the document number comes from the request. The new requisition number
        // is read from the result head's tb_no_ and shown as a link to its summary page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            var svr = SpringBean.get(SvrTranNA.class).createNA(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuffer msg = new StringBuffer(Lang.as("已生成批次申购单，单号："));
                String naNo = svr.head().getString("tb_no_");
                msg.append(String.format("<a href=\"FrmTranNA.totalInfo?tbNo=%s\" target=\"_blank\">%s</a> ", naNo, naNo));
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmTranMK.modify");
        }
    }

    public IPage importExcel() {
        // Creates production orders from uploaded Excel files, one importMK call per file, with
        // the download and upload submit values choosing the action. Results and errors are shown
        // on this same page, not through a redirect. Row and column numbers in errors are shown
        // 1-based.
        UICustomPage page = new UICustomPage(this);
        UploadView upload = new UploadView(page.getContent());
        upload.setSearchTitle(Lang.as("附件上传"));
        new UploadField(upload, Lang.as("附件"), MultipartFiles.MultipartFileEnum.file1).setMultiple(true);

        var buttons = upload.getButtons();
        new ButtonField(buttons, Lang.as("下载模板"), "submit", "download");
        new ButtonField(buttons, Lang.as("上传"), "submit", "upload");

        try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranMK.class.getSimpleName())) {
            String submit = getRequest().getParameter("submit");
            if (Utils.isNotEmpty(submit)) {
                try {
                    ImportExcel imp = new ImportExcel(getRequest(), getResponse());
                    imp.setTemplateId("TFrmTranMK.importExcel");
                    imp.init(this);

                    // 下载excel模板
                    if ("download".equals(submit)) {
                        imp.exportTemplate();
                        return null;
                    } else if ("upload".equals(submit)) {
                        DataSet dset = imp.dataSet();
                        if (dset.eof()) {
                            page.setMessage(Lang.as("请先选择需要导入的文件！"));
                        } else {
                            while (dset.fetch()) {
                                DataSet data = imp.readFileData(dset.current());
                                SpringBean.get(SvrTranMK.class).importMK(this, data);
                            }
                            page.setMessage(Lang.as("导入成功"));
                        }
                    }
                } catch (ColumnValidateException err) {
                    new UIText(page.getContent()).setText(
                            String.format("<p>%s</p>",
                                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
                } catch (Exception e) {
                    new UIText(page.getContent()).setText(String.format("<p>%s</p>", e.getMessage()));
                }
            }

        }

        return page;
    }

    /**
     * json 直接调用此方法
     */
    @Override
    public String _call(String funcId) throws Exception {
        // Delegates every JSON-dispatched function id to the base class's default dispatcher.
        return super.callDefault(funcId);
    }

    /**
     * Extension points for the list page. Plugins add grid columns, placed before the
     * total-quantity column, and toolbar links.
     */
    public interface Plugin_TFrmTranMK_execute extends Plugin {

        void execute_attachGrid(DataGrid grid);

        void execute_attachSheetUrl(UISheetUrl section);
    }

    /**
     * Extension point for the editor's print section. It is called only for status "1" documents,
     * and this form always passes null for export and JSOrder.
     */
    public interface Plugin_TFrmTranMK_modify extends Plugin {
        void modify_attachPrint(UISheetUrl section, String tbNo, ExportFile export, String JSOrder);
    }
}
