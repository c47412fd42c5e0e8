/*
 * Runs the packing station for one dispatch order: scanned production serial numbers are linked to
 * a numbered outer box, and a label is printed for that box. Every action shares one per-user
 * MemoryBuffer named after the form, which holds the current wkNo and boxCode, the chosen device
 * and report, and one-shot flags (msg, warn, highlight, click_print, redirect). execute renders
 * the page and handles the save and print posts, and appendCode, deleteCode and export_std_pdf
 * change that state. Each of them then redirects back to execute, which shows and clears the
 * flags. detail renders a read-only view from request parameters alone.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetException;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import com.itextpdf.text.DocumentException;
import com.sytenix.make.entity.MakeBoxInfoEntity;
import com.sytenix.make.entity.MakeBoxLinkEntity;
import com.sytenix.make.entity.MakeRepairEntity;
import com.sytenix.make.entity.MakeSerialInfoEntity;
import com.sytenix.make.entity.MakeSerialScanEntity;
import com.sytenix.make.reports.Report_Box_Std_QRCode;
import com.sytenix.make.services.SvrOuterBoxCode;
import com.sytenix.stock.entity.WPProcDetailEntity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Optional;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.SvrRemotePrint;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.user.RemoteMacinePrinter;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.other.OptionFieldCustomize;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.entity.PartinfoExtendEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.ApiReport;
import site.diteng.csp.api.ApiSendPrint;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so the per-request state held
 * through the CustomForm base is not shared between requests.
 */
@Component
@Webform(module = "TMake", name = "打印外箱码", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmOuterBoxCode extends CustomForm {

    /**
     * Supplies the company name by corp number, used as the printed report title and saved with
     * the last-used report.
     */
    @Autowired
    private OurInfoList ourList;

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        // The input length is only a starting capacity; escaped chars grow to six characters each.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Builds the numeric suffix of a box code. Values under 100 are zero-padded to three digits (7
     * gives "007", 42 gives "042"), and larger values are printed as they are (123 gives "123",
     * 1000 gives "1000"). Box codes are looked up by this exact text, so every caller must format
     * through this method.
     */
    private String buildBoxCode(int it) {
        if (it < 10) {
            return String.format("%03d", it);
        } else if (it < 100) {
            return String.format("%03d", it);
        } else {
            return String.valueOf(it);
        }
    }

    /**
     * Main page for a dispatch order. It syncs the buffer with the wkNo parameter, loads the
     * order, makes sure a current unprinted box record exists, and builds the form with device and
     * report choices plus the list of linked serials. It then handles a modify or print post, and
     * finally consumes the one-shot flags that the other actions left in the buffer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/report/FrmScanStepInfo.js");   // 心跳
        // Starts the heartbeat script loaded just above.
        page.addScriptCode(html -> html.print("initHeartbeat(0);"));

        UIHeader header = page.getHeader();
        header.setPageTitle("打印外箱码");

        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine("1、扫描生产序列号自动导入商品数量");

        // The buffer is keyed by user code and form name, so appendCode, deleteCode and
        // export_std_pdf open the same state. Try-with-resources closes it on every return path,
        // early returns included.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOuterBoxCode")) {
            // 优先处理url是否有新参数wkNo
            String parameter = getRequest().getParameter("wkNo");
            // A different wkNo arriving in the URL clears the whole buffer. Without this, the
            // previous order's boxCode, selections and messages would carry over; for example,
            // moving from WK001 to WK002 would keep scanning into WK001's box.
            if (Utils.isNotEmpty(parameter)) {
                String wkNo = buff.getString("wkNo");
                if (!parameter.equals(wkNo)) {
                    buff.clear();
                }
            }

            // 派工单號
            String wkNo = page.getValue(buff, "wkNo");
            // Every step below needs the order number, so the page stops here with only a message.
            if (Utils.isEmpty(wkNo)) {
                return page.setMessage(Lang.as("派工单号不允许为空"));
            }

            // Left menu link to the dispatch order's own info page.
            UrlRecord stepInfo = UrlRecord.builder("FrmWorkPlanInfo").put("tbNo", wkNo).build();
            header.addLeftMenu(stepInfo.getUrl(), "派工信息");

            // The form posts back to execute, which reads the opera parameter further down.
            UIFormVertical form1 = page.createForm();
            form1.setAction("FrmOuterBoxCode");

            // 获取工令详情，用于获取数量、商品等等
            DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this,
                    DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
            // elseThrow has already turned a failed service call into an exception; an empty
            // result only shows a message.
            if (dataOut.eof()) {
                page.setMessage(Lang.as("未找到派工单相关记录"));
                return page;
            }

            // 初始表单数据
            new StringField(form1, "派工单号", "WKNo_").setValue(wkNo).setReadonly(true);
            // The order fields are display-only. Only the quantity field and the two option lists
            // below can be changed.
            new StringField(form1, "派工日期", "TBDate_").setValue(dataOut.getFastDate("TBDate_").getDate()).setReadonly(true);
            new StringField(form1, Lang.as("派工部门"), "DeptName").setValue(dataOut.getString("DeptName")).setReadonly(true);
            // The status is shown by its enum constant name.
            WPProcDetailEntity.WorkPlanStatusEnum status = dataOut.getEnum("WKStatus", WPProcDetailEntity.WorkPlanStatusEnum.class);
            new StringField(form1, Lang.as("生产状态"), "WKStatus").setValue(status.name()).setReadonly(true);
            // Order number and order line are joined as "number-line".
            new StringField(form1, Lang.as("订单号"), "OrdNo_").setValue(dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_")).setReadonly(true);
            new StringField(form1, Lang.as("品名规格"), "DescSpec").setValue(dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_")).setReadonly(true);
            new StringField(form1, Lang.as("派工数量"), "Num_").setValue(Utils.formatFloat("#.##", dataOut.getDouble("Num_"))).setReadonly(true);

            // Kept for the box records created below and after printing.
            String partCode = dataOut.getString("PartCode_");

            // 外箱码
            String boxCode = buff.getString("boxCode");

            // With no box code in the buffer, the first unprinted box (print count 0) of this
            // order is reused. If none exists, a new box is created with the next sequence after
            // the highest printed one.
            if (Utils.isEmpty(boxCode)) {
                EntityMany<MakeBoxInfoEntity> infoEntityMany = EntityMany.open(this, MakeBoxInfoEntity.class,
                        sql -> sql.eq("wk_no_", wkNo));

                MakeBoxInfoEntity outBox = infoEntityMany.stream()
                        .filter(box -> box.getPrint_times_().equals(0)).findFirst().orElse(null);
                if (outBox == null) {
                    // Only printed boxes count here, so lastIt is 0 when nothing has been printed
                    // yet. With boxes 1 and 2 printed for order WK001, lastIt is 2, nextIt is 3,
                    // and the code becomes "WK001-B003".
                    int lastIt = infoEntityMany.stream().filter(box -> !box.getPrint_times_().equals(0))
                            .mapToInt(MakeBoxInfoEntity::getIt_).max().orElse(0);
                    int nextIt = lastIt + 1;
                    boxCode = wkNo + "-B" + buildBoxCode(nextIt);

                    // The box quantity defaults to the order's BoxNum_, is replaced by the part's
                    // extended box_num_ when that is above zero, and is replaced again by the
                    // previous box's quantity when a printed box exists. The precedence is
                    // therefore previous box, then part setting, then order.
                    int boxNum = dataOut.getInt("BoxNum_");
                    Optional<PartinfoExtendEntity> partinfoExtendEntity
                            = EntityQuery.findOne(this, PartinfoExtendEntity.class, partCode);
                    if (partinfoExtendEntity.isPresent()) {
                        PartinfoExtendEntity partinfoExtend = partinfoExtendEntity.get();
                        if (partinfoExtend.getBox_num_() > 0) {
                            boxNum = partinfoExtend.getBox_num_().intValue();
                        }
                    }
                    if (lastIt > 0) {
                        // 赋上一个外箱码的数量
                        String lastBoxCode = wkNo + "-B" + buildBoxCode(lastIt);
                        // The previous box is found by rebuilding its code from lastIt. This works
                        // only because every box code is made with the same wkNo + "-B" +
                        // buildBoxCode pattern.
                        EntityOne<MakeBoxInfoEntity> lastBoxInfo = EntityOne.open(this, MakeBoxInfoEntity.class, lastBoxCode);
                        if (lastBoxInfo.isPresent()) {
                            boxNum = lastBoxInfo.get().getQuantity_();
                        }
                    }
                    // Effectively final copies, so the insert lambda can capture them.
                    String box = boxCode;
                    int quantity = boxNum;
                    // orElseInsert writes a record only when no box with this code exists yet, so
                    // a repeat visit does not duplicate it.
                    EntityOne.open(this, MakeBoxInfoEntity.class, boxCode).orElseInsert(item -> {
                        item.setWk_no_(wkNo);
                        item.setBox_code_(box);
                        item.setIt_(nextIt);
                        item.setPart_code_(partCode);
                        item.setQuantity_(quantity);
                        item.setPrint_times_(0);
                    });
                } else {
                    boxCode = outBox.getBox_code_();
                }
                // Caching the code means later visits and appendCode all work on this same box
                // until a print moves the buffer on.
                buff.setValue("boxCode", boxCode);
            }

            // 外箱码
            new StringField(form1, Lang.as("外箱码"), "BoxCode_").setValue(boxCode).setReadonly(true);
            // The box is reloaded by the cached code. If that record is gone, the page asks the
            // user to reopen instead of continuing with a missing box.
            EntityOne<MakeBoxInfoEntity> boxInfoEntity = EntityOne.open(this, MakeBoxInfoEntity.class, boxCode);
            if (boxInfoEntity.isEmpty()) {
                return page.setMessage(Lang.as("外箱码信息异常，请重新打开页面"));
            }
            MakeBoxInfoEntity boxInfo = boxInfoEntity.get();
            // 装箱数量
            new StringField(form1, Lang.as("装箱数量"), "quantity_").setHtmType("number").setPattern("[1-9]\\d*$")
                    .setValue(String.valueOf(boxInfo.getQuantity_()));

            // 获取打印设备
            DataSet dataOut2 = ((ApiSendPrint) CspServer.target(ApiSendPrint.class)).getMachineData(this, null);
            // Stays null when the print service returns no devices; every later use checks for
            // null first.
            OptionFieldCustomize fdMachineCode = null;
            if (!dataOut2.eof()) {
                fdMachineCode = new OptionFieldCustomize(form1, Lang.as("打印设备"), "machineCode");
                while (dataOut2.fetch()) {
                    // The option value packs machine code and printer name as "code`printer". The
                    // print branch splits it back into exactly these two parts.
                    String value = dataOut2.getString("MachineCode_") + "`" + dataOut2.getString("PrintName_");
                    String content = dataOut2.getString("MachineName_") + ": " + dataOut2.getString("PrintName_");
                    fdMachineCode.put(value, content);
                }
                // 获取默认打印设备
                String def = Application.getBean(this, RemoteMacinePrinter.class).getValue(this);
                if (!Utils.isEmpty(def)) {
                    form1.current().setValue(fdMachineCode.getField(), def);
                }
            }

            // 获取代码对应的报表列表
            DataSet dataOut4 = ((ApiSendPrint) CspServer.target(ApiSendPrint.class)).searchReport(this, DataRow.of(
                    "Class_", "TRptOuterBoxCode",
                    "ClientID_", getClient().getId()));
            // A failed report lookup ends the page with the service message, before any report
            // options are built.
            if (dataOut4.isFail()) {
                page.setMessage(dataOut4.message());
                return page;
            }
            OptionFieldCustomize fdReportList = null;
            // When reports exist, the device stored on the first report row overrides the user
            // default set above.
            if (!dataOut4.eof()) {
                // 获取报表默认打印设备
                String deviceName = dataOut4.getString("DeviceName_");
                if (fdMachineCode != null) {
                    form1.current().setValue(fdMachineCode.getField(), dataOut4.getString("MachineNo_") + "`" + deviceName);
                }
                fdReportList = new OptionFieldCustomize(form1, Lang.as("打印报表"), "reportFile");
                while (dataOut4.fetch()) {
                    // Each report option value holds five backtick-separated parts: file UID, file
                    // type, report code, file name and file MD5. The print branch reads them as
                    // indexes 0 to 4.
                    String reportV = String.format("%s`%s`%s`%s`%s",
                            dataOut4.getString("UID_"),       // 报表文件ID
                            dataOut4.getString("FileType_"),  // 报表文件格式
                            dataOut4.getString("Code_"),      // 报表代码
                            dataOut4.getString("FileName_"),  // 实际文件名
                            dataOut4.getString("FileMD5_"),    // 实际文件的md5
                            dataOut4.getString("ReportName_")   // 报表名称
                    );
                    String reportName = dataOut4.getString("ReportName_");
                    fdReportList.put(reportV, reportName);
                }
            }
            // 从缓存获取已选的打印设备和报表
            String machineValue = page.getValue(buff, "machineCode");
            // A remembered device or report is applied only if it is still among the current
            // options, so a stale buffered value cannot be selected.
            if (Utils.isNotEmpty(machineValue) && fdMachineCode != null && fdMachineCode.containKey(machineValue)) {
                form1.current().setValue(fdMachineCode.getField(), machineValue);
            }

            String reportValue = page.getValue(buff, "reportFile");
            if (Utils.isNotEmpty(reportValue) && fdReportList != null && fdReportList.containKey(reportValue)) {
                form1.current().setValue(fdReportList.getField(), reportValue);
            }
            // Runs after every field and default above is in place, so it covers the quantity
            // field and both option lists.
            form1.readAll();

            // 外箱码关联的序列号清单
            EntityMany<MakeBoxLinkEntity> linkEntityMany = EntityMany.open(this, MakeBoxLinkEntity.class, boxCode);
            DataSet dataSet = linkEntityMany.dataSet();
            dataSet.setSort("UID_");
            // A total row is appended only when links exist. Its make_sn_ holds the localized
            // total label, which both renderers test for to skip the delete link. For example,
            // three links with inner quantities 10, 10 and 5 give a total of 25.
            if (dataSet.size() > 0) {
                // The dataset from the entity list must be made writable before the total row can
                // be appended.
                dataSet.setReadonly(false);
                SumRecord sum = new SumRecord(dataSet);
                sum.addField("box_num_");
                sum.run();
                dataSet.append();
                dataSet.setValue("make_sn_", Lang.as("合计"));
                dataSet.setValue("box_num_", sum.getDouble("box_num_"));
            }
            // The phone layout lists the links with delete links but has no scan field; only the
            // desktop branch adds the scan form.
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataSet).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(blockStyle.getIt());
                line1.slot1(blockStyle.getRowString(Lang.as("序列号"), "make_sn_").hideTitle(true));

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(blockStyle.getRowString(Lang.as("内箱数量"), "box_num_"));
                line2.slot1(blockStyle.getRowString(Lang.as("扫码时间"), "create_time_"));

                // The total row gets an empty cell, and every other row gets a delete link
                // carrying its box code and serial number for deleteCode.
                line2.slot1(chunkStyle.getCustomString("", "opera1", () -> {
                    String serialNo = dataSet.getString("make_sn_");
                    if (Lang.as("合计").equals(serialNo)) {
                        return "";
                    } else {
                        UIUrl url = new UIUrl().setText(Lang.as("删除"));
                        url.setSite("FrmOuterBoxCode.deleteCode")
                                .putParam("boxCode", dataSet.getString("box_code_"))
                                .putParam("serialNo", serialNo);

                        return url.toString();
                    }
                }));
            } else {
                // Serial number of the last scan, set by appendCode. It is cleared after this
                // render, so only the page right after a scan highlights it.
                String highlight = buff.getString("highlight");
                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                new ItField(grid);
                new StringField(grid, Lang.as("序列号"), "make_sn_", 6);
                new StringField(grid, Lang.as("内箱数量"), "box_num_", 4);
                new StringField(grid, Lang.as("扫码时间"), "create_time_", 6);
                // escapeJsString keeps a serial with quotes or spaces from breaking out of the
                // quoted script argument.
                page.addScriptCode((html) -> html.print("initTrBgColor('make_sn_', '%s');", new Object[]{escapeJsString(highlight)}));

                // The same delete link as the phone layout, written as an anchor. The total row
                // gets an empty cell.
                new OperaField(grid).setValue("删除").createText((row, html) -> {
                    String serialNo = row.getString("make_sn_");
                    if (Lang.as("合计").equals(serialNo)) {
                        html.println("");
                    } else {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmOuterBoxCode.deleteCode");
                        url.putParam("boxCode", row.getString("box_code_"));
                        url.putParam("serialNo", serialNo);
                        html.print("<a href='%s'>删除</a>", new Object[]{url.getUrl()});
                    }
                });

                // 序列号输入
                new UIDiv(page.getContent()).setText(Lang.as("扫序列号"));
                // A separate form posts the scanned text as qrcode to appendCode, so a scan never
                // submits the quantity or print fields of form1.
                UIForm form3 = new UIForm(page.getContent());
                form3.setId("form3");
                form3.setAction("FrmOuterBoxCode.appendCode");
                new StringField(form3, Lang.as("扫码"), "qrcode");
                page.addScriptCode(html -> html.print("initCodeEvent('qrcode');"));
            }
            // 页脚
            UIFooter footer = page.getFooter();
            // The 'modify' and 'print' names in the next two buttons match the opera values
            // checked below. The print button gets the id "print" so the click_print flag can
            // trigger it.
            footer.addButton(Lang.as("准备扫码"), "javascript:focusScan('qrcode')");
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','%s')", form1.getId(), "modify"));
            footer.addButton(Lang.as("打印"), String.format("javascript:submitForm('%s','%s')", form1.getId(), "print")).setId("print");

            // Only modify and print are handled here; any other or missing opera value just
            // renders the page.
            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit) || "print".equals(submit)) {
                // The checks run in order: empty, not an integer, not positive. Each one warns and
                // stops before any record is changed.
                String boxNumStr = getRequest().getParameter("quantity_");
                if (Utils.isEmpty(boxNumStr)) {
                    page.addScriptCode(html -> html.print("playWarnVoice();"));
                    return page.setMessage(Lang.as("包装量不允许为空"));
                }
                // Non-numeric text or values beyond the int range get a message. The client-side
                // pattern does not stop such values from being posted.
                int quantity;
                try {
                    quantity = Integer.parseInt(boxNumStr);
                } catch (NumberFormatException e) {
                    page.addScriptCode(html -> html.print("playWarnVoice();"));
                    return page.setMessage(Lang.as("包装量必须为整数"));
                }
                // For example, "0" parses but is rejected here, and "-3" is rejected the same way.
                if (quantity <= 0) {
                    page.addScriptCode(html -> html.print("playWarnVoice();"));
                    return page.setMessage(Lang.as("包装量必须大于0"));
                }
                // Save stores the quantity and redirects, so a browser refresh does not post
                // again; the message is shown by the next render.
                if ("modify".equals(submit)) {
                    boxInfoEntity.update(item -> item.setQuantity_(quantity));
                    buff.setValue("msg", "保存成功");
                    return new RedirectPage(this, "FrmOuterBoxCode");
                } else if ("print".equals(submit)) {
                    // The count is read fresh from the link table rather than the list built
                    // above. With no links printing is refused. With more links than the entered
                    // quantity (for example 6 scanned against 5), the quantity is saved and a
                    // warning is set, but nothing is printed.
                    int size = EntityMany.open(this, MakeBoxLinkEntity.class, boxCode).size();
                    if (size <= 0) {
                        page.addScriptCode(html -> html.print("playWarnVoice();"));
                        return page.setMessage(Lang.as("先扫码再打印"));
                    } else if (size > quantity) {
                        boxInfoEntity.update(item -> item.setQuantity_(quantity));
                        buff.setValue("msg", Lang.as("扫码数量大于装箱数量"));
                        buff.setValue("warn", true);
                        return new RedirectPage(this, "FrmOuterBoxCode");
                    }
                    // Both selections must hold the backtick layouts built above. machineCode
                    // needs two parts (code, printer name) and reportArray needs five. If no
                    // device or report was chosen, a message is shown instead.
                    String[] machineCode = page.getValue(buff, "machineCode").split("`");
                    String[] reportArray = page.getValue(buff, "reportFile").split("`");
                    if (machineCode.length < 2 || reportArray.length < 5) {
                        page.addScriptCode(html -> html.print("playWarnVoice();"));
                        return page.setMessage(Lang.as("请选择打印设备和打印报表"));
                    }

                    // File type "1" marks a PDF report, sent to the printer as a URL. Any other
                    // type is sent as JSON report data built by SvrOuterBoxCode.
                    boolean isPDF = "1".equals(reportArray[1]);
                    String printData = "";
                    if (isPDF) {
                        DataSet dataOut1 = ((ApiSendPrint) CspServer.target(ApiSendPrint.class)).getReportUrl(
                                this, DataRow.of("UID_", reportArray[0], "tb", "box"));
                        if (!dataOut1.eof()) {
                            // The URL targets the Class_ returned for the report and adds every
                            // other returned field as a parameter. A non-empty buffered value with
                            // the same field name replaces the report's own value.
                            UrlRecord url1 = new UrlRecord();
                            url1.setSite(dataOut1.getString("Class_"));
                            url1.putParam("reportNum", "1");
                            int fSize = dataOut1.fields().names().size();
                            for (int i = 0; i < fSize; i++) {
                                String fieldName = dataOut1.fields().names().get(i);
                                if ("Class_".equals(fieldName)) {
                                    continue;
                                }
                                if (!"".equals(buff.getString(fieldName))) {
                                    url1.putParam(fieldName, buff.getString(fieldName));
                                } else {
                                    url1.putParam(fieldName, dataOut1.getString(fieldName));
                                }
                            }
                            printData = url1.getUrl();
                        }
                    } else {
                        // 获取报表数据 rptPrg
                        printData = SpringBean.get(SvrOuterBoxCode.class).getReportData(this,
                                DataRow.of("wk_no_", wkNo, "box_code_", boxCode).toDataSet()).json();
                    }

                    // Print job header for SvrRemotePrint. machineCode[0] and [1] are device code
                    // and printer name; reportArray[2], [3] and [4] are report code, file name and
                    // MD5.
                    DataRow headIn = new DataRow();
                    headIn.setValue("PrintData_", printData);
                    headIn.setValue("RptClass_", "TRptOuterBoxCode"); // 报表类
                    headIn.setValue("MachineCode_", machineCode[0]);
                    headIn.setValue("RptCode_", reportArray[2]);
                    // The printed title is the current company's name.
                    headIn.setValue("RptTitle_", ourList.getName(getCorpNo()));
                    headIn.setValue("RptNum_", 1);
                    headIn.setValue("FileName_", reportArray[3]);
                    headIn.setValue("RptLineHeight_", 1);

                    headIn.setValue("PrintName_", machineCode[1]); // 打印机名
                    headIn.setValue("TBNo_", wkNo);                     // 单号
                    headIn.setValue("IsView_", false);   // 是否是预览

                    headIn.setValue("IsPDF_", isPDF); // 是否是pdf文件
                    headIn.setValue("FileMD5_", reportArray[4]);  // 实际文件的md5
                    SpringBean.get(SvrRemotePrint.class).saveReportData(this, headIn);

                    // 保存最近使用报表数据到远程服务器
                    ((ApiReport) CspServer.target(ApiReport.class)).SaveLastReport(this, DataRow.of(
                            "ReportFile_", reportArray[3],      // 实际文件名 使用FileName_
                            "RptHead_", ourList.getName(getCorpNo()),
                            "RptCode_", reportArray[2],
                            "MachineNo_", machineCode[0],
                            "DeviceName_", machineCode[1],
                            "LineHeight_", 1,
                            "WebID_", getClient().getId()
                    ).toDataSet());

                    // Set before the updates; it is shown by the render that follows the redirect.
                    buff.setValue("msg", "外箱码打印成功");

                    // Raising the print count takes this box out of the unprinted set searched
                    // when no box is cached, so it is never picked up again as the working box.
                    boxInfoEntity.update(item -> {
                        item.setQuantity_(quantity);
                        item.setPrint_times_(item.getPrint_times_() + 1);
                    });

                    // 新增另一个外箱码
                    EntityMany<MakeBoxInfoEntity> infoEntityMany = EntityMany
                            .open(this, MakeBoxInfoEntity.class, sql -> sql.eq("wk_no_", wkNo));

                    // Unlike the earlier search, this takes the maximum over all boxes of the
                    // order, printed or not. With boxes 1 to 3 it gives 4 and the code
                    // "WK001-B004".
                    int nextIt = infoEntityMany.stream().mapToInt(MakeBoxInfoEntity::getIt_).max()
                            .orElse(0) + 1;
                    String nextBox = wkNo + "-B" + buildBoxCode(nextIt);

                    // 新外箱沿用本次装箱数量
                    EntityOne.open(this, MakeBoxInfoEntity.class, nextBox).orElseInsert(item -> {
                        item.setWk_no_(wkNo);
                        item.setBox_code_(nextBox);
                        item.setIt_(nextIt);
                        item.setPart_code_(partCode);
                        item.setQuantity_(quantity);
                        item.setPrint_times_(0);
                    });

                    // Switching the buffered code makes the next render show the new, empty box.
                    buff.setValue("boxCode", nextBox);

                    return new RedirectPage(this, "FrmOuterBoxCode");
                }
            }

            // 如果有消息，显示消息
            String msg = page.getValue(buff, "msg");
            // msg is one-shot: it is shown once and cleared, so the message left by an action
            // appears only on the first render after it.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 触发报警声音
            boolean warn = buff.getBoolean("warn");
            // warn is also one-shot: it plays the warning sound once and is reset.
            if (warn) {
                page.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", "");
            }

            // 移除高亮
            buff.setValue("highlight", "");

            // appendCode sets click_print when the scan count reaches the box quantity. The script
            // then clicks the button with id "print", which posts opera=print, and the flag is
            // cleared so the click happens only once.
            boolean click_print = buff.getBoolean("click_print");
            if (click_print) {
                page.addScriptCode(html -> html.print("triggerIdClick('print');"));
                buff.setValue("click_print", false);
            }

            // export_std_pdf sets redirect; the next render redirects once more and clears it.
            // Otherwise the page is returned as built.
            boolean redirect = buff.getBoolean("redirect");
            if (!redirect) {
                return page;
            }
            buff.setValue("redirect", false);
            return new RedirectPage(this, "FrmOuterBoxCode");
        }
    }

    /**
     * Streams a PDF label for the box named by the wkNo and boxCode parameters. A missing
     * parameter is answered with plain text and null is returned, because the response has already
     * been written.
     */
    public IPage export_std_pdf() throws DocumentException, IOException, WorkingException, BeansException, DataSetException, DataValidateException, PartNotFindException {
        String wkNo = getRequest().getParameter("wkNo");
        if (Utils.isEmpty(wkNo)) {
            PrintWriter writer = getResponse().getWriter();
            writer.print("派工单不允许为空");
            return null;
        }

        String boxCode = getRequest().getParameter("boxCode");
        if (Utils.isEmpty(boxCode)) {
            PrintWriter writer = getResponse().getWriter();
            writer.print("外箱码不允许为空");
            return null;
        }

        DataSet dataOut = SpringBean.get(SvrOuterBoxCode.class)
                .getReportData(this, DataRow.of("wk_no_", wkNo, "box_code_", boxCode).toDataSet());
        // With report data, the QR-code box report writes the PDF. Without it, a PDF is written
        // that holds only the service's message.
        if (dataOut.isOk()) {
            Report_Box_Std_QRCode export = new Report_Box_Std_QRCode(getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(dataOut.message());
        }

        // Flags the next execute render to redirect once; see the check at the end of execute.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOuterBoxCode")) {
            buff.setValue("redirect", true);
        }
        return null;
    }

    /**
     * Handles one scan from form3. Every rejection stores a message and the warn flag and
     * redirects back to the page, so the message and sound come from execute's one-shot handling.
     * The order and the box are taken from the buffer, not the request.
     */
    public IPage appendCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOuterBoxCode")) {
            // 派工单號
            String wkNo = buff.getString("wkNo");
            if (Utils.isEmpty(wkNo)) {
                buff.setValue("msg", Lang.as("派工单号不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }

            // 扫码时 boxCode 不允许空
            String boxCode = buff.getString("boxCode");
            if (Utils.isEmpty(boxCode)) {
                buff.setValue("msg", Lang.as("外箱码不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }

            // 获取条码
            String qrcode = getRequest().getParameter("qrcode");
            // Only the text after the first "i." is treated as the code; for example "xxi.ABC12"
            // gives "ABC12". Text without "i." is rejected.
            int index = qrcode.indexOf("i.");
            if (index == -1) {
                buff.setValue("msg", Lang.as("无效条码"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }

            String code = qrcode.substring(index + 2, qrcode.length());

            // The QR service resolves the code to a record whose data_ field holds JSON with the
            // fields checked below.
            DataSet dataSet = ((ApiQRCode) CspServer.target(ApiQRCode.class)).download(this, DataRow.of("code_", code));
            if (dataSet.isFail()) {
                buff.setValue("msg", dataSet.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }
            DataRow dataRow = new DataRow().setJson(dataSet.getString("data_"));

            // A code that resolves to a dispatch order must start with "WK". An existing order
            // other than the current one clears the buffer and reloads the page on that order; the
            // current order gives a duplicate message. A tbNo with no matching order record falls
            // through to the serial checks.
            String tbNo = dataRow.getString("tbNo");
            // 判断是否是派工单号
            if (Utils.isNotEmpty(tbNo)) {
                if (!tbNo.startsWith("WK")) {
                    buff.setValue("msg", Lang.as("无效条码"));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, "FrmOuterBoxCode");
                }

                EntityOne<WorkplanEntity> workOne = EntityOne.open(this, WorkplanEntity.class, tbNo);
                if (workOne.isPresent()) {
                    if (wkNo.equals(tbNo)) {
                        buff.setValue("msg", Lang.as("派工单号重复"));
                        buff.setValue("warn", true);
                        return new RedirectPage(this, "FrmOuterBoxCode");
                    }

                    buff.clear();
                    return new RedirectPage(this, "FrmOuterBoxCode" + "?" + "wkNo=" + tbNo);
                }
            }

            // Otherwise the code must carry a serial number in tb_no_ that contains '.' and starts
            // with "WK".
            String serialNo = dataRow.getString("tb_no_");
            if (Utils.isEmpty(serialNo)) {
                buff.setValue("msg", Lang.as("无效条码"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }

            // 判断序列号格式
            if (!serialNo.contains(".")) {
                buff.setValue("msg", Lang.as("无效条码"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }
            if (!serialNo.startsWith("WK")) {
                buff.setValue("msg", Lang.as("无效条码"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }
            // 判断序列号所属公司
            String corpNo = dataRow.getString("corp_no_");
            // The serial's company, read from the QR data, must match the user's company.
            if (!corpNo.equals(this.getCorpNo())) {
                buff.setValue("msg", Lang.as("单据绑定的公司与当前用户公司不一致"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }

            EntityOne<MakeSerialInfoEntity> entityOne = EntityOne.open(this, MakeSerialInfoEntity.class, serialNo);
            if (entityOne.isEmpty()) {
                buff.setValue("msg", String.format(Lang.as("%s 生产序列号信息不存在"), serialNo));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }
            MakeSerialInfoEntity entity = entityOne.get();

            // 判断序列号绑定的生产计划
            if (!wkNo.equals(entity.getWk_no_())) {
                buff.setValue("msg", String.format(Lang.as("%s 生产序列号与派工单号不匹配"), serialNo));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }

            // 内箱数量
            Double boxNum = entity.getNum_();

            // 判断序列号是否处于维修中状态
            Optional<MakeRepairEntity> repair = EntityMany.open(this, MakeRepairEntity.class,
                    sql -> sql.eq("make_sn_", serialNo)).stream()
                    .filter(r -> r.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.待维修)
                            || r.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.维修中))
                    .findFirst();
            // Any repair record of this serial that is pending or in progress blocks packing.
            if (repair.isPresent()) {
                buff.setValue("msg", String.format(Lang.as("%s 生产序列号处于维修状态"), serialNo));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }
            // 判断序列号是否不良(生产工序不良情况)
            Optional<MakeSerialScanEntity> defectOpt = EntityMany.open(this, MakeSerialScanEntity.class,
                    sql -> sql.eq("serial_no_", serialNo)).stream()
                    .filter(MakeSerialScanEntity::getDefect_).findFirst();
            // Any process scan of this serial with the defect flag set blocks packing.
            if (defectOpt.isPresent()) {
                buff.setValue("msg", String.format(Lang.as("%s 生产工序标记为 FAIL"), serialNo));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }

            // 外箱码信息
            EntityOne<MakeBoxInfoEntity> infoEntity = EntityOne.open(this, MakeBoxInfoEntity.class, boxCode);
            // The buffered box must still exist, because its quantity limits the scan count.
            if (infoEntity.isEmpty()) {
                buff.setValue("msg", String.format(Lang.as("%s 外箱码信息不存在"), boxCode));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }
            MakeBoxInfoEntity info = infoEntity.get();
            int quantity = info.getQuantity_();

            // 本次扫码的高亮
            buff.setValue("highlight", serialNo);

            // 判断序列号不重复
            EntityOne<MakeBoxLinkEntity> linkEntity = EntityOne.open(this, MakeBoxLinkEntity.class, boxCode, serialNo);
            // The highlight was set just before, so a duplicate scan still highlights the row
            // already in the list. A link is keyed by box code and serial together.
            if (linkEntity.isPresent()) {
                buff.setValue("msg", String.format(Lang.as("%s 序列号重复"), serialNo));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }

            // The link stores the serial's own Num_ as its inner quantity, which the page sums in
            // the total row.
            linkEntity.orElseInsert(item -> {
                item.setBox_code_(boxCode);
                item.setMake_sn_(serialNo);
                item.setBox_num_(boxNum);
            });

            // The count includes the link just inserted. Over the limit, the link is kept and only
            // a warning is raised; at exactly the limit, printing is triggered. For example, with
            // quantity 5, the fifth scan gives size 5 and sets click_print, and a sixth gives size
            // 6 and warns.
            int size = EntityMany.open(this, MakeBoxLinkEntity.class, boxCode).size();
            // 超过最大数量时，提示异常
            if (size > quantity) {
                buff.setValue("msg", Lang.as("超过装箱数量"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }

            // 如果扫码数量达到要求，触发打印
            if (size == quantity) {
                buff.setValue("click_print", true);
            }
        }

        return new RedirectPage(this, "FrmOuterBoxCode");
    }

    /**
     * Removes one serial from a box, using the boxCode and serialNo parameters from the delete
     * links, not the buffered box. A link that no longer exists is skipped without any message.
     */
    public IPage deleteCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOuterBoxCode")) {
            // 序列号
            String serialNo = getRequest().getParameter("serialNo");
            if (Utils.isEmpty(serialNo)) {
                buff.setValue("msg", Lang.as("序列号不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }

            // 外箱码
            String boxCode = getRequest().getParameter("boxCode");
            if (Utils.isEmpty(boxCode)) {
                buff.setValue("msg", Lang.as("外箱码不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmOuterBoxCode");
            }

            EntityOne<MakeBoxLinkEntity> linkEntity = EntityOne.open(this, MakeBoxLinkEntity.class, boxCode, serialNo);
            if (linkEntity.isEmpty()) {
                return new RedirectPage(this, "FrmOuterBoxCode");
            }

            // Set before the delete; the next render of execute shows it once.
            buff.setValue("msg", "删除成功");
            linkEntity.delete();
        }

        return new RedirectPage(this, "FrmOuterBoxCode");
    }


    /**
     * Read-only view of one box given by the wkNo and boxCode parameters. It does not touch the
     * buffer, the quantity field is read-only, and there is no scan field or delete link; the form
     * buttons are also absent because no footer is built.
     */
    public IPage detail() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("打印外箱码");

        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine("1、扫描生产序列号自动导入商品数量");

        // 派工单号
        String wkNo = getRequest().getParameter("wkNo");
        if (Utils.isEmpty(wkNo)) {
            return page.setMessage(Lang.as("派工单不允许为空"));
        }

        // 外箱码
        String boxCode = getRequest().getParameter("boxCode");
        if (Utils.isEmpty(boxCode)) {
            return page.setMessage(Lang.as("外箱码不允许为空"));
        }

        UrlRecord stepInfo = UrlRecord.builder("FrmWorkPlanInfo").put("tbNo", wkNo).build();
        header.addLeftMenu(stepInfo.getUrl(), "派工信息");

        UIFormVertical form1 = page.createForm();
        form1.setAction("FrmOuterBoxCode");

        // 获取工令详情，用于获取数量、商品等等
        DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this,
                DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)
        ).elseThrow();
        if (dataOut.eof()) {
            page.setMessage(Lang.as("未找到派工单相关记录"));
            return page;
        }

        // 初始表单数据
        new StringField(form1, "派工单号", "WKNo_").setValue(wkNo).setReadonly(true);
        new StringField(form1, "派工日期", "TBDate_").setValue(dataOut.getFastDate("TBDate_").getDate()).setReadonly(true);
        new StringField(form1, Lang.as("派工部门"), "DeptName").setValue(dataOut.getString("DeptName")).setReadonly(true);
        WPProcDetailEntity.WorkPlanStatusEnum status = dataOut.getEnum("WKStatus", WPProcDetailEntity.WorkPlanStatusEnum.class);
        new StringField(form1, Lang.as("生产状态"), "WKStatus").setValue(status.name()).setReadonly(true);

        new StringField(form1, Lang.as("订单号"), "OrdNo_").setValue(dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_")).setReadonly(true);
        new StringField(form1, Lang.as("品名规格"), "DescSpec").setValue(dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_")).setReadonly(true);
        new StringField(form1, Lang.as("派工数量"), "Num_").setValue(Utils.formatFloat("#.##", dataOut.getDouble("Num_"))).setReadonly(true);

        // 外箱码
        new StringField(form1, Lang.as("外箱码"), "BoxCode_").setValue(boxCode).setReadonly(true);
        EntityOne<MakeBoxInfoEntity> boxInfoEntity = EntityOne.open(this, MakeBoxInfoEntity.class, boxCode);
        if (boxInfoEntity.isEmpty()) {
            return page.setMessage(Lang.as("外箱码信息异常，请重新打开页面"));
        }
        MakeBoxInfoEntity boxInfo = boxInfoEntity.get();
        // 装箱数量
        new StringField(form1, Lang.as("装箱数量"), "quantity_").setHtmType("number").setPattern("[1-9]\\d*$")
                .setValue(String.valueOf(boxInfo.getQuantity_()))
                .setReadonly(true);

        // 外箱码关联的序列号清单
        EntityMany<MakeBoxLinkEntity> linkEntityMany = EntityMany.open(this, MakeBoxLinkEntity.class, boxCode);
        DataSet dataSet = linkEntityMany.dataSet();
        dataSet.setSort("UID_");
        // The same total row as in execute, summing box_num_ over the links.
        if (dataSet.size() > 0) {
            dataSet.setReadonly(false);
            SumRecord sum = new SumRecord(dataSet);
            sum.addField("box_num_");
            sum.run();
            dataSet.append();
            dataSet.setValue("make_sn_", Lang.as("合计"));
            dataSet.setValue("box_num_", sum.getDouble("box_num_"));
        }
        if (isPhone()) {
            VuiChunk chunk = new VuiChunk(page.getContent());
            chunk.dataSet(dataSet).strict(false);
            SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

            VuiBlock2101 line1 = new VuiBlock2101(chunk);
            line1.slot0(blockStyle.getIt());
            line1.slot1(blockStyle.getRowString(Lang.as("序列号"), "make_sn_").hideTitle(true));
            VuiBlock2101 line2 = new VuiBlock2101(chunk);
            line2.slot0(blockStyle.getRowString(Lang.as("内箱数量"), "box_num_"));
            line2.slot1(blockStyle.getRowString(Lang.as("扫码时间"), "create_time_"));
        } else {
            DataGrid grid = page.createGrid(page.getContent(), dataSet);
            new ItField(grid);
            new StringField(grid, Lang.as("序列号"), "make_sn_", 6);
            new StringField(grid, Lang.as("内箱数量"), "box_num_", 4);
            new StringField(grid, Lang.as("扫码时间"), "create_time_", 6);
        }
        return page;
    }

    /**
     * Dispatches funcId through the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
