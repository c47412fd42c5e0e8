/*
 * Builds the production shortage-estimate report in three request paths. execute turns the search
 * form's filters into a row for SvrMakeEstimate.search and lists the returned order lines, as
 * scrolling cards on a phone or as a paged grid on a desktop with an editable remark line under
 * each record. save takes the edited remarks posted as JSON and passes them to
 * SvrMakeEstimate.updateRemark, writing a ResultMessage straight to the response. detail, reached
 * from each order line's link, asks SvrMakeEstimate.detail for that line's materials and can
 * expand a material into its own sub-materials in nested rows. Each path keeps per-user values in
 * a MemoryBuffer named after the form or function.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Registered as a management report under module TMake and reachable only with the
 * make.plan.manage permission; prototype scope makes Spring create a new instance on each lookup,
 * so per-request state is not shared.
 */
@Webform(module = "TMake", name = "生产预估欠料", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmMakeEstimate extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产预估欠料"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询生产商品材料欠料情况"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:updateData('FrmMakeEstimate.save')");

        // The buffer is keyed by user code and form name, so search values persist per user
        // between visits; try-with-resources closes it on every exit, including the early return
        // after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeEstimate")) {
            jspPage.addScriptFile("js/make/report/FrmMakeEstimate.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });
            // Starting values for the search row: DateFrom is the first day of the current month,
            // DateTo is today, MKFinish_ "0" means unfinished only, and MaxRecord_ caps the rows
            // asked for at 500.
            DataRow dataRow = new DataRow();
            dataRow.setValue("DateFrom", new Datetime().toMonthBof().getDate());
            dataRow.setValue("DateTo", new FastDate());
            dataRow.setValue("MKFinish_", "0");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("FrmMakeEstimate");
            SsrFormStyleDefault style = search.defaultStyle();
            // The secondary filters are hidden by default on a phone and selectable on a PC, and
            // each device gets its own template id, so saved layouts do not collide.
            int display;
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // The date range is required and each date must match the yyyy-MM-dd pattern before
            // the form submits.
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "DateFrom", "DateTo").required(true).pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass").dialog(DialogConfig.showProductClassDialog()).readonly(true)).display(display);
            search.addBlock(style.getString(Lang.as("搜索客户"), "CusCode_").dialog(DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getString(Lang.as("订单编号"), "TBNo_")).display(display);
            // Close-state codes sent to the service: empty is all, "0" unfinished, "1" completed,
            // "2" closed.
            search.addBlock(style.getString(Lang.as("结案状态"), "MKFinish_")
                    .toMap("", Lang.as("全部结案状态"))
                    .toMap("0", Lang.as("未完成"))
                    .toMap("1", Lang.as("已完成"))
                    .toMap("2", Lang.as("已结案"))
            ).display(display);
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));
            // Picking-state codes: empty is all, "0" not picked, "1" picked.
            search.addBlock(style.getString(Lang.as("领料状态"), "ToBA_")
                    .toMap("", Lang.as("所有领料状态"))
                    .toMap("0", Lang.as("未领料"))
                    .toMap("1", Lang.as("已领料"))
            ).display(display);

            search.loadConfig(this);
            // Values are read only when the request carries the submit marker; headIn is a copy,
            // so the class fields added below do not leak back into the form's row.
            search.readAll(this.getRequest(), "submit");
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            {
                // The class dialog yields a path like "Metal->Steel"; splitting fills one level
                // per part, here Class1_=Metal and Class2_=Steel, while Class3_ stays unset
                // because only two parts exist.
                String[] partClass = headIn.getString("partClass").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
            }

            ServiceSign callRemote = ManufactureServices.SvrMakeEstimate.search.callLocal(this, headIn);
            // On failure the service message is shown and the page returns with the search form
            // but no result list.
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.message());
                return jspPage;
            }
            DataSet dataOut = callRemote.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                // Phone results load 50 rows at a time as the user scrolls.
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block2 = new VuiBlock310101(chunk);
                block2.slot0(chunkStyle.getIt());
                block2.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // TODO:如何点击展示备注框？
                block2.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmMakeEstimate.detail");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    url.putParam("it", dataOut.getString("It_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle2.getCustomString(Lang.as("订单单号"), "TBNo_", () -> {
                    // Links the order number to that order's detail page.
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");   // 跳转到查询订单详情
                }));
                block11.slot1(chunkStyle.getString(Lang.as("订序"), "It_"));
                block11.slot2(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle.getString(Lang.as("客户简称"), "CusName_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return url.getUrl();
                }));
                block4.slot1(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"));
                block4.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));

                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(chunkStyle.getNumber(Lang.as("排产数量"), "MakeNum_"));
                block5.slot1(chunkStyle.getNumber(Lang.as("派工数量"), "WorkNum_"));
                block5.slot2(chunkStyle2.getCustomString(Lang.as("领料状态"), "ToBA_", () -> {
                    // Only a ToBA_ value of 1 shows as picked; any other value shows as not
                    // picked.
                    return dataOut.getInt("ToBA_") == 1 ? Lang.as("已领料") : Lang.as("未领料");
                }));
            } else {
                // Desktop results are paged with flip pages; each record has a master line plus
                // the remark line set up below.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());

                // lineHead
                new ItField(grid);
                new TBLinkField(grid, Lang.as("订单单号"), "TBNo_");
                new StringField(grid, Lang.as("订序"), "It_", 3);
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                new DateField(grid, Lang.as("订单日期"), "TBDate_");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("排产数量"), "MakeNum_");
                new DoubleField(grid, Lang.as("派工数量"), "WorkNum_");
                StringField col9 = new StringField(grid, Lang.as("领料状态"), "ToBA_", 4);
                // Same picking rule as the phone view: 1 is picked, anything else is not picked.
                col9.createText(((record, html) ->
                        html.print(record.getInt("ToBA_") == 1 ? Lang.as("已领料") : Lang.as("未领料"))));
                // lineRemark
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank_");
                StringField colMark = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                colMark.setReadonly(false);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // Opens the materials detail for this record's order number and line.
                opera.createUrl((ds, html) -> {
                    html.setSite("FrmMakeEstimate.detail");
                    html.putParam("tbNo", ds.getString("TBNo_"));
                    html.putParam("it", ds.getString("It_"));
                });
                // Toggles the element with id tr<recNo>_1, which is the remark row of the clicked
                // record; the id pattern has to match what the grid and FrmMakeEstimate.js
                // produce.
                OperaField opera2 = new OperaField(grid, Lang.as("备注"), 3);
                opera2.setValue(Lang.as("备注"));
                opera2.createUrl((record, html) ->
                        html.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));
                // 初始化隐藏备注框
                grid.setBeforeOutput(line -> {
                    // Runs before each line is output: a line whose Remark_ is an empty string is
                    // hidden, so remark rows start collapsed unless text exists; a null remark
                    // does not equal "" and stays visible.
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
                // gridMasterLine
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            // A message left in the buffer under msg is shown once, then cleared so it does not
            // reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Handles the footer's updateData post and writes the JSON result directly to the response, so
     * it returns null instead of a page.
     */
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty posted set is refused with a message and the service is not called.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return null;
        }

        // Only TBNo_, It_ and Remark_ are copied per posted row, so any other posted fields never
        // reach updateRemark.
        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.setValue("TBNo_", dataSet.getString("TBNo_"));
            dataIn.setValue("It_", dataSet.getString("It_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
        }
        ServiceSign callRemote = ManufactureServices.SvrMakeEstimate.updateRemark.callLocal(this, dataIn);
        // result stays false unless the service succeeds; on failure the service's own message is
        // returned to the page script.
        if (callRemote.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(callRemote.message());
        }
        this.getResponse().getWriter().print(result);
        return null;
    }

    /**
     * Shows the material rows for one order line; the left menu leads back to the main report.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMakeEstimate", Lang.as("生产预估欠料"));
        header.setPageTitle(Lang.as("材料明细"));

        // A separate buffer for the detail path keeps tbNo and it, so a reload that lacks them can
        // still show the same order line.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeEstimate.detail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String pidParam = this.getRequest().getParameter("pid");
            // pid is accepted only as digit groups joined by hyphens, such as "3" or "3-2";
            // anything else becomes null and makes the row ids below start at top level.
            String pid = pidParam != null && pidParam.matches("[0-9]+(-[0-9]+)*") ? pidParam : null;
            // PartCode and Num arrive only from the "+" link built below, when a material is
            // expanded into its own sub-materials.
            String partCode = this.getRequest().getParameter("PartCode");
            String num = this.getRequest().getParameter("Num");

            jspPage.addScriptFile("js/make/report/FrmMakeEstimate.js");
            UIToolbar toolBar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine(Lang.as("订单编号：%s"), tbNo);
            section.addLine(Lang.as("订序：%s"), it);

            // The phone flag is passed along so the service can shape its output for the device.
            ServiceSign callRemote = ManufactureServices.SvrMakeEstimate.detail.callLocal(this, DataRow.of(
                    "TBNo_", tbNo,
                    "It_", it,
                    "PartCode_", partCode,
                    "Num_", num,
                    "isPhone", this.getClient().isPhone()
            ));
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.message());
                return jspPage;
            }

            DataRow headOut = callRemote.dataOut().head();
            section.addLine(Lang.as("品名规格：%s"), headOut.getString("DescSpec"));
            // By the help text, with 10 unpaid total demand, 5 needed by this order, 3 dispatched
            // and 4 in stock, the shortage is 10+5-3-4=8; with 20 in stock the result is -8 and is
            // shown as 0.
            section.addLine(Lang.as("未领总需求=已派工总需求-已领总数量"));
            section.addLine(Lang.as("欠料数量=未领总需求+本单需求-已派需求-账面库存，计算结果小于零将显示为零"));

            DataSet dataOut = callRemote.dataOut();
            AvailableStockOption availableStockOption = Application.getBean(AvailableStockOption.class);
            // The available-stock column appears only when the company option's value is exactly
            // "1".
            boolean available = "1".equals(availableStockOption.getValue(this));
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString(Lang.as("编号"), "It_"));
                block1.slot1(chunkStyle.getNumber(Lang.as("账面库存"), "Stock_"));
                block1.slot2(chunkStyle.getNumber(Lang.as("本单需求"), "NeedNum_"));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getNumber(Lang.as("派工需求"), "WPNeedNum_"));
                block2.slot1(chunkStyle.getNumber(Lang.as("已领数量"), "TakeNum_"));
                block2.slot2(chunkStyle.getNumber(Lang.as("差异数量"), "DiffNum_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getNumber(Lang.as("欠料数量"), "OweNum_"));
                if (available) {
                    block3.slot1(chunkStyle.getNumber(Lang.as("可用库存"), "AvaiStock_"));
                    // The two-slot block is re-proportioned only when the second slot is filled.
                    block3.ratio(1, 2);
                }

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getString(Lang.as("材料料号"), "PartCode_"));
                block4.slot1(chunkStyle.getNumber(Lang.as("未领总需求"), "TNum"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                OperaField col10 = new OperaField(grid);
                col10.setWidth(2);
                col10.setField("opera2");
                col10.setName("");
                // The callback runs per record and sets the shared column value: "+" when
                // IsPartCode_ has a value, otherwise empty, so a "+" from the previous record
                // never carries over.
                col10.createUrl((record, html) -> {
                    if (record.getString("IsPartCode_") != null && !"".equals(record.getString("IsPartCode_"))) {
                        col10.setValue("+");
                        // Num packs both demands as "need,dispatched", for example "5.0,3.0", and
                        // is read back as the Num parameter on the nested request.
                        String url = String.format("FrmMakeEstimate.detail?PartCode=%s&Num=%s",
                                record.getString("IsPartCode_"),
                                record.getDouble("NeedNum_") + "," + record.getDouble("WPNeedNum_"));
                        // The row id chains the parent path with this record's number: top-level
                        // row 2 gives "2", and row 1 inside it gives "2-1", which still passes the
                        // pid pattern at the next level.
                        String dIt = (pid == null ? "" : (pid + "-")) + record.dataSet().recNo();
                        html.setSite(String.format("javascript:showBillDetailed('%s','%s')", dIt, url))
                                .setCssStyle("font-size: 1.6rem");
                    } else
                        col10.setValue("");
                });
                new StringField(grid, Lang.as("编号"), "It_", 3);
                new StringField(grid, Lang.as("材料料号"), "PartCode_", 5);
                new DescSpecField(grid, Lang.as("材料名称"), "PartCode_");
                new DoubleField(grid, Lang.as("账面库存"), "Stock_");
                new DoubleField(grid, Lang.as("未领总需求"), "TNum");
                new DoubleField(grid, Lang.as("本单需求"), "NeedNum_");
                new DoubleField(grid, Lang.as("派工需求"), "WPNeedNum_");
                new DoubleField(grid, Lang.as("已领数量"), "TakeNum_");
                new DoubleField(grid, Lang.as("差异数量"), "DiffNum_");
                new DoubleField(grid, Lang.as("欠料数量"), "OweNum_");
                // Same option check as the phone view; without it the grid has no available-stock
                // column.
                if (available) {
                    new DoubleField(grid, Lang.as("可用库存"), "AvaiStock_");
                }
            }
            return jspPage;
        }
    }


    /**
     * Function codes such as save and detail are passed unchanged to the parent's default
     * dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
