/*
 * Builds the pages that generate, browse, delete, import and print per-unit serial barcodes for
 * production order lines (TBType.MK) and purchase order lines (TBType.DA). Each list or detail
 * page reads its filters through a VuiForm tied to a per-user MemoryBuffer. It calls a
 * SvrPartBarcode service and renders the rows as a grid, or as card blocks on phones. Action
 * methods store a one-shot "msg" in the buffer of the page they redirect to, and that page shows
 * it once and clears it. Printing is two steps: sendBatchPrint fills the "FrmSendPrint" buffer,
 * and printPDF or printPDF_PB04 later read those values back to build the PDF.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.make.queue.QueueCreateBarcode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Form registered under the TMake module and guarded by the make.plan.manage permission. It is a
 * prototype-scoped bean, so each request gets its own instance and state does not leak between
 * users. It also implements IimportExcel, so the same class supplies the Excel import page and the
 * per-row import logic for serial numbers.
 */
@Webform(module = "TMake", name = "商品防伪码生成", group = MenuGroupEnum.选购菜单)
@Permission("make.plan.manage")
@Description("根据排产数量生成商品唯一序列号")
@Component
@Scope("prototype")
public class FrmPartBarcode extends CustomForm implements IimportExcel {
    /**
     * Used only when printPDF logs a PDF export failure before rethrowing it.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmPartBarcode.class);

    /**
     * Production-order list page. The footer buttons post the checked rows ("checkBoxName" values)
     * to createBarcode or sendBatchPrint, or open importExcel. The search runs
     * SvrPartBarcode.searchOD, and a failure returns the page early with only the service message.
     * The "FrmPartBarcode" buffer opened here is the same one createBarcode writes its "msg" into,
     * so a message left by that action appears here after the redirect.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码生成"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("生成序列号"), "javascript:updateStatus('FrmPartBarcode.createBarcode');");
        footer.addButton(Lang.as("导入序列号"), "FrmPartBarcode.importExcel");
        footer.addButton(Lang.as("批量打印"), "javascript:submitForm('form2', '1', 'FrmPartBarcode.sendBatchPrint');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("根据生产单号+序以及排产数量生成商品唯一序列号"));

        // The buffer stays open for the whole page build, so the search form can restore the
        // previous filters and the trailing message check can clear "msg" before the buffer
        // closes.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartBarcode")) {

            jspPage.addScriptFile("js/FrmPartBarcode-1.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // Both ends of the date range default to today. These defaults only apply when neither
            // the request nor the buffer supplies values, since readAll runs afterwards.
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new FastDate().getDate());
            dataIn.setValue("TBDate_To", new FastDate().getDate());

            search.action("FrmPartBarcode").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the secondary filters (order number, serial number) stay collapsed by
            // default and a phone template is used. On other clients they become selectable and
            // the "_pc" template id is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true)));
            search.addBlock(
                    formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd"));

            search.addBlock(formStyle.getString(Lang.as("订单编号"), "TBNo_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("序列号"), "Barcode_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));

            search.loadConfig(this);
            // readAll merges the submitted request values into search.dataRow(), which is then
            // passed as the service input. Any field the user changes therefore overrides the
            // dates set above.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = ManufactureServices.SvrPartBarcode.searchOD.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // The hidden "tb" field carries the order type MK with the checked rows. createBarcode
            // reads it back as the "TB_" value of each queued job, and sendBatchPrint stores it as
            // "TB_" for printing.
            form2.addHidden("tb", TBType.MK.name());

            // 手机模式
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block3 = new VuiBlock310101(chunk);
                block3.slot0(blockStyle.getCheckboxIt("checkBoxName",
                        () -> String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"))));
                block3.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());

                // The detail link is built per row, so it opens FrmPartBarcode.detail for that
                // row's tbNo and it.
                block3.slot2(blockStyle
                        .getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmPartBarcode.detail");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            return url.getUrl();
                        })
                        .text(Lang.as("明细")));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getTBLinkField(Lang.as("订单编号"), "TBNo_").row());
                block11.slot1(blockStyle.getRowString(Lang.as("订序"), "It_"));
                block11.ratio(2, 1);

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getRowString(Lang.as("单位"), "Unit_"));
                block21.slot1(blockStyle.getRowNumber(Lang.as("排产数量"), "MakeNum_"));
                block21.ratio(2, 1);

                VuiBlock2101 block31 = new VuiBlock2101(chunk);
                block31.slot0(blockStyle.getRowBoolean(Lang.as("生成否"), "IsCreate").trueText(Lang.as("已生成"))
                        .falseText(Lang.as("未生成")));
                block31.slot1(blockStyle.getRowBoolean(Lang.as("打印否"), "IsPrint").trueText(Lang.as("已打印"))
                        .falseText(Lang.as("未打印")));
                block31.ratio(2, 1);

                VuiBlock1101 block = new VuiBlock1101(chunk);
                block.slot0(blockStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
            } else {
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                new ItField(grid);
                // Desktop-layout checkbox column. It uses the same name and the same "TBNo_`It_"
                // value format as the phone card, so the backend actions handle both layouts the
                // same way.
                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                fdSelect.createText((row, html) -> {
                    String ordNo = row.getString("TBNo_");
                    String ordIt = row.getString("It_");
                    html.print(
                            "<input type=\"checkbox\" name=\"checkBoxName\" id=\"checkBoxName\" value=\"%s`%s\"/>",
                            ordNo, ordIt);
                });

                // 訂單編號
                new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
                // 订序
                new StringField(grid, Lang.as("订序"), "It_", 3);
                // 品名规格
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                // 单位
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                // 排产数量
                new DoubleField(grid, Lang.as("排产数量"), "MakeNum_");
                // 生成否
                BooleanField col6 = new BooleanField(grid, Lang.as("生成否"), "IsCreate", 4);
                // The generated flag shows as "已生成" or "未生成" instead of a raw boolean. The printed
                // flag below does the same.
                col6.setBooleanText(Lang.as("已生成"), Lang.as("未生成"));
                // 打印否
                BooleanField col7 = new BooleanField(grid, Lang.as("打印否"), "IsPrint", 4);
                col7.setBooleanText(Lang.as("已打印"), Lang.as("未打印"));
                // 管理編號
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);

                // 查看明細
                {
                    // Each row gets a link to the detail page, with that row's order number and
                    // line as the tbNo/it parameters.
                    OperaField opera = new OperaField(grid);
                    opera.setShortName("").setName(Lang.as("查看")).setValue(Lang.as("明细"));
                    opera.createUrl((row, link) -> {
                        link.setSite("FrmPartBarcode.detail");
                        link.putParam("tbNo", row.getString("TBNo_"));
                        link.putParam("it", row.getString("It_"));
                    });
                }

                // 备注
                AbstractGridLine line = grid.getLine(1);
                // Second grid line per record: an empty leading cell followed by the remark.
                new StringField(line, "", "_blank");
                new StringField(line, Lang.as("备注"), "Remark_");
                // The remark cell spans every master column except the first. For example, if the
                // master line holds 11 fields, the remark spans 10, so it lines up under the row
                // it belongs to.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // One-shot message: any text left by an earlier action is shown, then reset to "" so a
            // later refresh does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Serial-number detail page for one production order line. It records the line in the
     * "FrmPartBarcode.detail" buffer under "TBNo_"/"It_", and deleteBarcode reads those same keys
     * back, so this page must have run before a delete is issued. Rows come from
     * SvrPartBarcode.search. The help lines say that the 1# and 2# print counts refer to the 70*40
     * and 102*76 label sizes.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartBarcode", Lang.as("商品防伪码生成"));
        header.setPageTitle(Lang.as("序列号明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("根据生产单号+序查询序列号明细以及打印"));
        section.addLine(Lang.as("1#印数指小条码70*40规格印数"));
        section.addLine(Lang.as("2#印数指大条码102*76规格印数"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartBarcode.detail")) {

            jspPage.addScriptFile("js/FrmPartBarcode-1.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            // Order number and line are taken from the "tbNo"/"it" values that the list page's
            // detail link passes in, looked up through the page buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmPartBarcode.detail").buffer(buff).dataRow(dataIn).strict(false);

            search.templateId(this.getClass().getSimpleName() + "_detail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("订单编号"), "TBNo_")));
            search.addBlock(formStyle.getString(Lang.as("订序"), "It_"));

            // Both the form's input row and its buffer are seeded with the selected line. The
            // search therefore starts on this line, and the "TBNo_"/"It_" keys are there for
            // deleteBarcode.
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            search.buffer().setValue("TBNo_", tbNo).setValue("It_", it);
            search.addBlock(formStyle.getString(Lang.as("序列号"), "Barcode_"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // search.dataRow() holds the seeded order/line plus any user edits after readAll. The
            // detail rows, and the head flag IsPrint, both come from this call.
            ServiceSign svr = ManufactureServices.SvrPartBarcode.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 删除序列号按钮
            boolean isPrint = dataOut.head().getBoolean("IsPrint"); // 已被打印
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url1 = section1.addUrl();
            // If the result head says the serials were already printed, the delete link goes
            // through a client-side confirmDelete prompt. Otherwise it goes straight to
            // deleteBarcode.
            String delete = isPrint ? "javaScript:confirmDelete('FrmPartBarcode.deleteBarcode');"
                    : "FrmPartBarcode.deleteBarcode";
            url1.setSite(delete).setName(Lang.as("删除序列号"));

            // The print-report link appears only when at least one serial row exists. It sends no
            // checkBoxName values, so sendBatchPrint stores an empty "tbNos" and printPDF takes
            // its single-line branch with this tbNo/it and type MK.
            if (dataOut.size() > 0) {
                // 打印所有防伪码
                UrlRecord urlPrint = section1.addUrl();
                urlPrint.setSite("FrmPartBarcode.sendBatchPrint").setName(Lang.as("打印报表"));
                urlPrint.putParam("tbNo", search.dataRow().getString("TBNo_"));
                urlPrint.putParam("it", search.dataRow().getString("It_"));
                urlPrint.putParam("tb", TBType.MK.name());
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            AbstractField col0 = new ItField(grid);
            // 订单编号
            TBLinkField col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_", "It_");
            // 品名规格
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            // 单位
            AbstractField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            // 序列号
            AbstractField col5 = new StringField(grid, Lang.as("序列号"), "Barcode_", 10);
            // 1#印數
            AbstractField col7 = new DoubleField(grid, Lang.as("1#印数"), "SmallPrintTimes_", 4);
            // 2#印數
            AbstractField col8 = new DoubleField(grid, Lang.as("2#印数"), "BigPrintTimes_", 4);
            // 防伪码印数
            AbstractField col10 = new DoubleField(grid, Lang.as("防伪码印数"), "SecurityPrintTimes_", 5);
            // 派工單號
            StringField col12 = new StringField(grid, Lang.as("派工单号"), "wk_no_", 6);
            // The dispatch-number cell becomes a link to that work plan's serial list, opened in a
            // new tab, only when the row has a non-empty wk_no_. Empty values stay plain text.
            col12.createUrl((dataRow, url) -> {
                String wkNo = dataRow.getString("wk_no_");
                if (Utils.isNotEmpty(wkNo)) {
                    url.setSite("FrmWorkPlanDetail.serialList").putParam("wkNo", wkNo);
                    url.setTarget("_blank");
                }
            });
            // 報工單號
            TBLinkField col9 = new TBLinkField(grid, Lang.as("报工单号"), "OPNo_");
            // 出庫單號
            TBLinkField col11 = new TBLinkField(grid, Lang.as("出库单号"), "BCNo_");
            // 掃描時間
            new DateTimeField(grid, Lang.as("扫描时间"), "ScanTime_");
            // 是否掃描
            BooleanField col6 = new BooleanField(grid, Lang.as("扫描否"), "IsScan", 4);
            col6.setBooleanText(Lang.as("已扫描"), Lang.as("未扫描"));

            // Phone layout regroups the columns into stacked lines. The first line holds the
            // sequence and item description, and later lines pair related fields as small tables.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col0, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col10, col9).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            }

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries this query's service id and export key, so detailExport can
            // rebuild the same result set for the Excel export.
            section2.addUrl().setName(Lang.as("导出防伪码明细"))
                    .setSite("FrmPartBarcode.detailExport")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue, which queues the Excel job under the
     * FrmPartBarcode.detailExport key instead of writing the file during this request.
     */
    public IPage detailExport() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("export", "export")
                .export("FrmPartBarcode", "FrmPartBarcode.detailExport");
    }

    /**
     * Queues barcode generation for every checked production line and redirects back to the list.
     * With nothing checked, getParameterValues returns null and only a prompt message is stored.
     * The jobs run in the background, so the stored message only confirms that the request was
     * sent.
     */
    public IPage createBarcode() {
        String tb = this.getRequest().getParameter("tb");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartBarcode")) {
            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            if (tbNos == null) {
                buff.setValue("msg", Lang.as("请先勾选需要生成序列号的订单！"));
                return new RedirectPage(this, "FrmPartBarcode");
            }
            // All per-line jobs go into one MessageGroup. Nothing is sent until group.start() runs
            // after the loop, so every checked line is part of the same batch.
            QueueCreateBarcode queue = SpringBean.get(QueueCreateBarcode.class);
            MessageGroup group = new MessageGroup(this, Lang.as("生产订单批量生成商品条码"));

            for (String item : tbNos) {
                // Splits a checkbox value such as "MK001`3" into order "MK001" and line "3". A
                // value without a backtick would make index 1 out of range.
                String tbNo = item.split("`")[0];
                String it = item.split("`")[1];
                group.addItem(queue.getToLocal(this, DataRow.of("TB_", tb, "TBNo_", tbNo, "It_", it)));
            }
            group.start();
            buff.setValue("msg", Lang.as("批量生成序列号 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！"));
            return new RedirectPage(this, "FrmPartBarcode");
        }
    }

    /**
     * Deletes the serials of the line last shown on the detail page. Order and line come from the
     * "FrmPartBarcode.detail" buffer keys that detail wrote. Success or failure is only recorded
     * as "msg" in that buffer, and the redirect back to detail displays it.
     */
    public IPage deleteBarcode() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartBarcode.detail")) {
            String tbNo = jspPage.getValue(buff, "TBNo_");
            String it = jspPage.getValue(buff, "It_");

            ServiceSign svr = ManufactureServices.SvrPartBarcode.deleteBarcode
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("序列号已删除"));
            }
            return new RedirectPage(this, "FrmPartBarcode.detail");
        }
    }

    /**
     * 打印防伪码二維碼
     *
     * @throws IOException
     * @throws DocumentException
     * @throws WorkingException
     */
    public void printPDF() throws IOException, DocumentException, WorkingException {
        // Builds and streams a barcode PDF from values sendBatchPrint put in the "FrmSendPrint"
        // buffer. An empty "tbNos" means a single line (tbNo/it). Otherwise it holds
        // comma-separated "order`line" entries. The request's "type" picks small, big or the
        // anti-counterfeit layout. Any service failure throws WorkingException before any PDF
        // output starts.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmSendPrint")) {
            String tb = buff.getString("TB_");
            String tbNo = buff.getString("tbNo");
            String it = buff.getString("it");
            String tbNos = buff.getString("tbNos");
            // "small" and "big" select the barcode label sizes. Any other value, including null,
            // falls through to the anti-counterfeit template below.
            String type = getRequest().getParameter("type"); // 打印類型:small/big，其余为防伪码
            String fastPrint = getRequest().getParameter("fastPrint");

            DataSet dataSet = new DataSet();
            boolean isBeyond = false;
            if (tbNos.isEmpty()) {
                ServiceSign svr = ManufactureServices.SvrPartBarcode.getBarcodeData
                        .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "Type", type, "TB_", tb));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }

                String remark = svr.dataOut().getString("Remark_");
                // Remarks longer than 16 characters mark the batch as overflowing. For example, a
                // 20-character remark with type "big" switches to the PartBarcodeTemplateBig2
                // layout.
                if (remark.length() > 16) {
                    isBeyond = true;
                }

                // The single-line result is appended to the combined data set, and its print
                // counters are bumped when fast printing is requested.
                dataSet.appendDataSet(svr.dataOut());
                updatePrintTimes(fastPrint, tbNo, it, type);

            } else {
                // Batch mode: for example, "MK001`3,MK002`1" becomes two entries, each split on
                // the backtick into order and line.
                String[] split = tbNos.split(",");

                // 批量打印
                for (String item : split) {
                    String[] arr = item.split("`");

                    ServiceSign svr = ManufactureServices.SvrPartBarcode.getBarcodeData
                            .callLocal(this, DataRow.of("TBNo_", arr[0], "It_", arr[1], "Type", type, "TB_", tb));
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }

                    // The remark is only inspected when the service returned a row. Once any line
                    // exceeds 16 characters, isBeyond stays true for the whole batch.
                    if (!svr.dataOut().eof()) {
                        String remark = svr.dataOut().getString("Remark_");
                        if (remark.length() > 16) {
                            isBeyond = true;
                        }
                    }

                    // Every line's rows are appended into one data set, so a single PDF covers all
                    // selected lines. Print counts are only updated for lines that returned rows.
                    dataSet.appendDataSet(svr.dataOut());
                    if (!svr.dataOut().eof()) {
                        updatePrintTimes(fastPrint, arr[0], arr[1], type);
                    }
                }
            }

            ExportPdf export = new ExportPdf(this, getResponse());
            // Small labels use a separate template for purchase orders (TB_ equal to DA).
            // Production orders use the default small template.
            if ("small".equals(type)) {
                if (tb.equals(TBType.DA.name())) {
                    export.setTemplateId("PartBarcodeTemplateDA");
                } else {
                    export.setTemplateId("PartBarcodeTemplate");
                }

            } else if ("big".equals(type)) {
                // The default big template is set first and then replaced by the wider-remark
                // variant when any remark exceeded 16 characters.
                export.setTemplateId("PartBarcodeTemplateBig");
                if (isBeyond) {
                    export.setTemplateId("PartBarcodeTemplateBig2");
                }
            } else {
                export.setTemplateId("PartSecurityTemplate");
            }

            // The template renders the combined data set of all processed lines.
            export.getTemplate().setDataSet(dataSet);
            // Export failures are logged and rethrown here. Print counts updated above are not
            // rolled back.
            try {
                export.export();
            } catch (IOException | DocumentException e) {
                log.error("{}", e.getMessage(), e);
                throw e;
            }
        }
    }

    /**
     * 打印PB04防伪码二維碼
     *
     * @throws IOException
     * @throws DocumentException
     * @throws WorkingException
     */
    public void printPDF_PB04() throws IOException, DocumentException, WorkingException {
        // Variant of printPDF that reads the same "FrmSendPrint" buffer values and follows the
        // same single or batch paths. It does no remark-length check and always renders the
        // PartSecurityTemplate_PB04 layout. Export exceptions propagate directly, without the
        // logging done in printPDF.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmSendPrint")) {
            String tb = buff.getString("TB_");
            String tbNo = buff.getString("tbNo");
            String it = buff.getString("it");
            String tbNos = buff.getString("tbNos");
            String type = getRequest().getParameter("type"); // 打印類型
            String fastPrint = getRequest().getParameter("fastPrint");

            DataSet dataSet = new DataSet();
            if (tbNos.isEmpty()) {

                ServiceSign svr = ManufactureServices.SvrPartBarcode.getBarcodeData
                        .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "Type", type, "TB_", tb));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }

                dataSet.appendDataSet(svr.dataOut());
                // Print counts for the single line are updated before the PDF is produced.
                updatePrintTimes(fastPrint, tbNo, it, type);

            } else {
                String[] split = tbNos.split(",");

                // 批量打印
                for (String item : split) {
                    String[] arr = item.split("`");

                    ServiceSign svr = ManufactureServices.SvrPartBarcode.getBarcodeData
                            .callLocal(this, DataRow.of("TBNo_", arr[0], "It_", arr[1], "Type", type, "TB_", tb));
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }

                    // Rows from each batch line are concatenated. Counts are bumped only for lines
                    // that returned data.
                    dataSet.appendDataSet(svr.dataOut());
                    if (!svr.dataOut().eof()) {
                        updatePrintTimes(fastPrint, arr[0], arr[1], type);
                    }
                }
            }

            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("PartSecurityTemplate_PB04");

            export.getTemplate().setDataSet(dataSet);
            export.export();
        }
    }

    /**
     * Records what to print in the per-user "FrmSendPrint" buffer and redirects to FrmSendPrint.
     * printClassName and lastUrl tell that page which form to print with and where to return to.
     * It is reached from two places: list pages post checked rows, which are joined with commas
     * into "tbNos", and detail pages pass tbNo/it/tb with no checkboxes, which leaves "tbNos"
     * empty.
     */
    public IPage sendBatchPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            String tb = getRequest().getParameter("tb");

            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", "FrmPartBarcode");
            buff.setValue("tbNo", tbNo);
            buff.setValue("it", it);
            // The order type from the request is stored as "TB_", which printPDF reads to choose
            // the DA small template and passes to the service. The lowercase "tb" key is set to
            // "".
            buff.setValue("TB_", tb);
            buff.setValue("tb", "");

            if (tbNos != null) { // 从列表中批量打印的标识
                // For example, checked values "MK001`3" and "MK002`1" are stored as
                // "MK001`3,MK002`1", which printPDF splits back on "," and then "`".
                buff.setValue("tbNos", String.join(",", tbNos));
            } else { // 从明细单个序列号批量打印
                buff.setValue("tbNos", "");
            }
            buff.setValue("lastUrl", "FrmPartBarcode.detail");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Purchase-order list page, the DA counterpart of execute. It searches SvrPartBarcode.searchDA
     * with a default of today's dates and Finish_ "0" (unfinished). It offers generation through
     * createBarcodeDA and printing through sendBatchPrint, and its messages live in the
     * "FrmPartBarcode.searchDA" buffer that createBarcodeDA writes to.
     */
    public IPage searchDA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDA", Lang.as("采购订单"));
        header.setPageTitle(Lang.as("采购条码维护"));

        setName(Lang.as("采购订单"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("生成条码"), "javascript:updateStatus('FrmPartBarcode.createBarcodeDA');");
        footer.addButton(Lang.as("批量打印"), "javascript:submitForm('form2', '1', 'FrmPartBarcode.sendBatchPrint');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("根据采购单号+序以及采购数量生成商品唯一条码"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmPartBarcode.searchDA")) {

            jspPage.addScriptFile("js/FrmPartBarcode-1.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new FastDate().getDate());
            dataIn.setValue("TBDate_To", new FastDate().getDate());
            // The completion filter starts at "0" (未完成). The options below map "" to all states,
            // "1" to finished and "2" to closed.
            dataIn.setValue("Finish_", "0");
            search.action("FrmPartBarcode.searchDA").buffer(buff).dataRow(dataIn).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchDA_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchDA_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true)));

            search.addBlock(
                    formStyle.getDateRange(Lang.as("起始日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}"));

            search.addBlock(formStyle.getString(Lang.as("订单编号"), "TBNo_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("条码搜索"), "Barcode_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("是否完成"), "Finish_")
                    .toMap("", Lang.as("全部状态")).toMap("0", Lang.as("未完成")).toMap("1", Lang.as("已完成"))
                    .toMap("2", Lang.as("已结案")));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = ManufactureServices.SvrPartBarcode.searchDA.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // The hidden "tb" value DA tags posted selections as purchase lines. createBarcodeDA
            // passes it on to each job, and printPDF uses it to choose the DA small template.
            form2.addHidden("tb", TBType.DA.name());

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 序号
            AbstractField it = new ItField(grid);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            // Checkbox value format is the same as on the production list ("purchaseNo`line"), so
            // createBarcodeDA and printPDF can split it on the backtick.
            fdSelect.createText((row, html) -> {
                String purNo = row.getString("TBNo_");
                String purIt = row.getString("It_");
                html.print(
                        "<input type=\"checkbox\" name=\"checkBoxName\" id=\"checkBoxName\" value=\"%s`%s\"/>",
                        purNo, purIt);
            });
            // 采购单号
            TBLinkField col1 = new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
            // 采序
            StringField col2 = new StringField(grid, Lang.as("采序"), "It_", 3);
            // 品名规格
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            // 单位
            AbstractField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            // 采购数量
            AbstractField col5 = new DoubleField(grid, Lang.as("采购数量"), "Num_");
            // 生成否
            BooleanField col6 = new BooleanField(grid, Lang.as("生成否"), "IsCreate", 4);
            col6.setBooleanText(Lang.as("已生成"), Lang.as("未生成"));
            // 打印否
            BooleanField col7 = new BooleanField(grid, Lang.as("打印否"), "IsPrint", 4);
            col7.setBooleanText(Lang.as("已打印"), Lang.as("未打印"));
            // 管理編號
            AbstractField col8 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            // 查看明細
            OperaField opera = new OperaField(grid);
            {
                opera.setShortName("").setName(Lang.as("查看")).setValue(Lang.as("明细"));
                // Row links open the purchase-line detail page with that row's number and line as
                // tbNo/it.
                opera.createUrl((row, link) -> {
                    link.setSite("FrmPartBarcode.detailDA");
                    link.putParam("tbNo", row.getString("TBNo_"));
                    link.putParam("it", row.getString("It_"));
                });
            }

            // 备注
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "_blank");
            new StringField(line, Lang.as("备注"), "Remark_");
            // The remark row spans all master columns but the first, matching the layout on the
            // production list.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 手机模式
            if (this.getClient().isPhone()) {
                // On phones the grid is regrouped into stacked lines. The first line keeps
                // sequence, checkbox, description and detail link together.
                grid.addLine().addItem(it, fdSelect, col3, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            } else {
                // 备注为空时隐藏备注行
                grid.setBeforeOutput(dataGridLine -> {
                    // Runs before each remark line is output. The line is hidden when the current
                    // record's Remark_ is empty, so blank remarks take no vertical space on
                    // desktop.
                    dataGridLine.setVisible(!"".equals(dataGridLine.dataSet().getString("Remark_")));
                });
            }

            // Shows and then clears the one-shot message left by createBarcodeDA.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Barcode detail page for one purchase line, the DA counterpart of detail. It seeds
     * "TBNo_"/"It_" into the "FrmPartBarcode.detailDA" buffer for deleteBarcodeDA and queries
     * SvrPartBarcode.searchDADetail.
     */
    public IPage detailDA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDA", Lang.as("采购订单"));
        header.addLeftMenu("FrmPartBarcode.searchDA", Lang.as("采购条码维护"));
        header.setPageTitle(Lang.as("条码明细"));

        setName(Lang.as("采购订单"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("根据采购单号+序以及采购数量生成商品唯一条码"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartBarcode.detailDA")) {

            jspPage.addScriptFile("js/FrmPartBarcode-1.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmPartBarcode.detailDA").buffer(buff).dataRow(dataIn).strict(false);

            search.templateId(this.getClass().getSimpleName() + "_detailDA_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("采购单号"), "TBNo_")));
            search.addBlock(formStyle.getString(Lang.as("采序"), "It_"));

            // Seeding both the input row and the buffer makes the first search show the chosen
            // line and leaves the keys deleteBarcodeDA reads.
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            search.buffer().setValue("TBNo_", tbNo).setValue("It_", it);
            search.addBlock(formStyle.getString(Lang.as("条码查询"), "Barcode_"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = ManufactureServices.SvrPartBarcode.searchDADetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 删除条码按钮
            boolean isPrint = dataOut.head().getBoolean("IsPrint"); // 已被打印
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url1 = section1.addUrl();
            // As on the production detail page, already-printed barcodes get a confirmation prompt
            // before the delete runs.
            String url = isPrint ? "javaScript:confirmDelete('FrmPartBarcode.deleteBarcodeDA');"
                    : "FrmPartBarcode.deleteBarcodeDA";
            url1.setSite(url).setName(Lang.as("删除条码"));

            // The print link appears only when barcodes exist. It passes tb DA, so printPDF later
            // uses the DA template for small labels.
            if (dataOut.size() > 0) {
                // 打印所有条码
                UrlRecord urlPrint = section1.addUrl();
                urlPrint.setSite("FrmPartBarcode.sendBatchPrint").setName(Lang.as("打印报表"));
                urlPrint.putParam("tbNo", search.dataRow().getString("TBNo_"));
                urlPrint.putParam("it", search.dataRow().getString("It_"));
                urlPrint.putParam("tb", TBType.DA.name());
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            AbstractField col0 = new ItField(grid);
            // 采购单号
            TBLinkField col1 = new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
            // 采序
            StringField col2 = new StringField(grid, Lang.as("采序"), "It_", 3);
            // 品名规格
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            // 单位
            AbstractField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            // 条码
            AbstractField col5 = new StringField(grid, Lang.as("条码"), "Barcode_", 4);
            // 進貨單號
            TBLinkField col7 = new TBLinkField(grid, Lang.as("进货单号"), "ABNo_");
            // 是否掃描
            BooleanField col6 = new BooleanField(grid, Lang.as("扫描否"), "IsScan", 4);
            col6.setBooleanText(Lang.as("已扫描"), Lang.as("未扫描"));

            // Phone layout pairs related columns into small tables under a sequence/description
            // line.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col0, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // Shows and then clears the message deleteBarcodeDA left in this page's buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Same flow as createBarcode for purchase lines. It uses the "FrmPartBarcode.searchDA" buffer,
     * so its prompt or confirmation appears on the purchase list after the redirect.
     */
    public IPage createBarcodeDA() {
        String tb = this.getRequest().getParameter("tb");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartBarcode.searchDA")) {

            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            if (tbNos == null) {
                buff.setValue("msg", Lang.as("请先勾选需要生成条码的记录！"));
                return new RedirectPage(this, "FrmPartBarcode.searchDA");
            }
            QueueCreateBarcode queue = SpringBean.get(QueueCreateBarcode.class);
            MessageGroup group = new MessageGroup(this, Lang.as("采购订单批量生成商品条码"));

            for (String item : tbNos) {
                // Each "purchaseNo`line" value is split into its two parts, and one job per line
                // is added to the group.
                String tbNo = item.split("`")[0];
                String it = item.split("`")[1];
                group.addItem(queue.getToLocal(this, DataRow.of("TB_", tb, "TBNo_", tbNo, "It_", it)));
            }
            group.start();
            buff.setValue("msg", Lang.as("批量生成序列号 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！"));
            return new RedirectPage(this, "FrmPartBarcode.searchDA");
        }
    }

    /**
     * Deletes the barcodes of the purchase line last shown on detailDA. It reads "TBNo_"/"It_"
     * from that page's buffer and calls the same deleteBarcode service the production flow uses,
     * without passing an order type.
     */
    public IPage deleteBarcodeDA() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartBarcode.detailDA")) {

            String tbNo = jspPage.getValue(buff, "TBNo_");
            String it = jspPage.getValue(buff, "It_");

            ServiceSign svr = ManufactureServices.SvrPartBarcode.deleteBarcode
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("条码已删除"));
            }
            return new RedirectPage(this, "FrmPartBarcode.detailDA");
        }
    }

    /**
     * Bumps print counters only when fastPrint is exactly "true"; null or any other value skips
     * the service call. A failed SvrPartBarcode.printTimes call throws WorkingException, which
     * stops the remaining batch lines and the PDF export.
     */
    private void updatePrintTimes(String fastPrint, String tbNo, String it, String type) throws WorkingException {
        if ("true".equals(fastPrint)) {
            LocalService svr2 = new LocalService(this, "SvrPartBarcode.printTimes");
            if (!svr2.exec("OrdNo_", tbNo, "OrdIt_", it, "Type_", type)) {
                throw new WorkingException(svr2.message());
            }
        }
    }

    /**
     * Function dispatch is left entirely to the default handling in the base class.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Opens the generic Excel import page for this menu. The three declared columns become the
     * "tbNo", "it" and "barcode" keys that importExecute reads from each row.
     */
    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        page.setPageTitle(Lang.as("序列号导入"));
        page.addColumn("tbNo", Lang.as("单号*"));
        page.addColumn("it", Lang.as("单序*"));
        page.addColumn("barcode", Lang.as("序列号*"));
        return page.show();
    }

    /**
     * No preparation step runs before the rows are processed.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    /**
     * Imports one spreadsheet row as a production-order serial. Each field is trimmed, and the row
     * is rejected if any field is empty or the barcode is over 20 characters (a 21-character value
     * fails, a 20-character one passes). Order type MK is always used. The row succeeds only when
     * SvrPartBarcode.importBarcode succeeds and returns a row, whose UID_ is reported back.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        String tbNo = current.getString("tbNo").trim();
        String it = current.getString("it").trim();
        String barcode = current.getString("barcode").trim();

        if (tbNo.isEmpty()) {
            return ImportResult.fail(Lang.as("单号不能为空！"));
        }
        if (it.isEmpty()) {
            return ImportResult.fail(Lang.as("单序不能为空！"));
        }
        if (barcode.isEmpty()) {
            return ImportResult.fail(Lang.as("序列号不能为空！"));
        }

        if (barcode.length() > 20) {
            return ImportResult.fail(Lang.as("序列号太长了，不能超过20位！"));
        }

        DataRow headIn = new DataRow();
        headIn.setValue("TBNo_", tbNo);
        headIn.setValue("It_", it);
        headIn.setValue("TB_", TBType.MK.name());
        headIn.setValue("Barcode_", barcode);

        ServiceSign svr = ManufactureServices.SvrPartBarcode.importBarcode.callLocal(handle, headIn);
        if (svr.isFail()) {
            return ImportResult.fail(svr.message());
        }

        DataSet dataOut = svr.dataOut();
        // A successful service call that returns no row is still treated as a failed import.
        if (dataOut.eof()) {
            return ImportResult.fail(Lang.as("导入失败！"));
        }

        return ImportResult.succeed(dataOut.getInt("UID_"), Lang.as("导入成功！"));
    }

    /**
     * No summary or cleanup step runs after all rows are imported.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity sourceFile, ResultMessage result)
            throws Exception {
    }
}
