/*
 * Serves a page where an operator links scanned outer-box codes and production serial numbers to a
 * pallet of one dispatch order (wkNo), sets the pallet's capacity and sends the pallet label to a
 * remote printer. The default execute builds the form and grid and handles the modify and print
 * submissions. appendCode and deleteCode add or remove pallet link rows and then redirect back to
 * execute, and export_std_pdf streams the pallet report as a PDF. All of these share a per-user
 * MemoryBuffer keyed by this class name, so execute must have set wkNo before scans are accepted.
 * detail shows a given pallet using only request parameters.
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
import com.sytenix.make.entity.MakePalletInfoEntity;
import com.sytenix.make.entity.MakePalletLinkEntity;
import com.sytenix.make.entity.MakeRepairEntity;
import com.sytenix.make.entity.MakeSerialInfoEntity;
import com.sytenix.make.entity.MakeSerialScanEntity;
import com.sytenix.make.reports.Report_Pallet_Std_QRCode;
import com.sytenix.make.services.SvrPalletCode;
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
 * Prototype scope makes the container build a fresh form instance for each lookup instead of
 * sharing one across requests.
 */
@Component
@Webform(module = "TMake", name = "打印栈板码", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmPalletCode extends CustomForm {

    /**
     * Resolves the company name from getCorpNo; the print branch uses it as the report title in
     * both the print request and the saved last-report record.
     */
    @Autowired
    private OurInfoList ourList;

    /**
     * Works in a fixed order: resolve wkNo, load the dispatch header, make sure an open pallet
     * exists, build the capacity, printer and report selectors, render the linked rows with
     * totals, then handle an opera=modify or opera=print submission, and finally show buffered
     * messages and one-shot flags. Validation failures after the form is built still return the
     * page with its fields plus a message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/report/FrmScanStepInfo.js");
        page.addScriptCode(html -> html.print("initHeartbeat(0);"));

        // 设置标题栏
        UIHeader header = page.getHeader();
        header.setPageTitle("打印栈板码");

        // 设置帮助信息
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp sheetHelp = toolbar.getSheetHelp();
        sheetHelp.addLine("1、扫描外箱码或生产序列号自动导入商品数量");

        // The buffer is opened in try-with-resources so it is closed on every early return as
        // well. appendCode, deleteCode and export_std_pdf open the same buffer key and leave wkNo,
        // palletCode, msg, warn, highlight, click_print and redirect for this method to read.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPalletCode.class.getSimpleName())) {
            // 获取派工单号并搜索
            String parameter = getRequest().getParameter("wkNo");
            // A wkNo parameter that differs from the buffered one clears the whole buffer, so the
            // cached pallet, selections and messages of the previous order are not carried over.
            // Example: the buffer holds WK1 and the request brings wkNo=WK2, so palletCode is
            // dropped and a pallet for WK2 is looked up below.
            if (Utils.isNotEmpty(parameter)) {
                String wkNo = buff.getString("wkNo");
                if (!parameter.equals(wkNo))
                    buff.clear();
            }
            // The buffer is passed in as well as the request because redirects from the other
            // handlers carry no wkNo parameter. An empty result stops the page before any database
            // work.
            String wkNo = page.getValue(buff, "wkNo");
            if (Utils.isEmpty(wkNo))
                return page.setMessage(Lang.as("派工单号不允许为空"));

            // 标题栏左侧挂件
            String stepInfo = UrlRecord.builder("FrmWorkPlanInfo").put("tbNo", wkNo).build().getUrl();
            // Links the header back to the work plan information page for the same order.
            header.addLeftMenu(stepInfo, "派工信息");

            // 创建表单
            UIFormVertical form = page.createForm();
            // The form posts back to this class, so Save and Print submissions reach execute
            // again.
            form.setAction(FrmPalletCode.class.getSimpleName());
            // elseThrow turns a failed service call into an exception. A successful but empty
            // result is reported as a message instead.
            DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this, DataRow
                    .of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
            if (dataOut.eof()) {
                page.setMessage(Lang.as("未找到派工单相关记录"));
                return page;
            }

            // 定义表单内容
            new StringField(form, "派工单号", "WKNo_").setValue(wkNo).setReadonly(true);
            new StringField(form, "派工日期", "TBDate_")
                    .setValue(dataOut.getFastDate("TBDate_").getDate())
                    .setReadonly(true);
            new StringField(form, Lang.as("派工部门"), "DeptName").setValue(dataOut.getString("DeptName")).setReadonly(true);
            WPProcDetailEntity.WorkPlanStatusEnum status = dataOut.getEnum("WKStatus",
                    WPProcDetailEntity.WorkPlanStatusEnum.class);
            new StringField(form, Lang.as("生产状态"), "WKStatus").setValue(status.name()).setReadonly(true);
            // The order number is shown as OrdNo_ and OrdIt_ joined by a hyphen.
            new StringField(form, Lang.as("订单号"), "OrdNo_")
                    .setValue(dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_"))
                    .setReadonly(true);
            new StringField(form, Lang.as("品名规格"), "DescSpec")
                    .setValue(dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_"))
                    .setReadonly(true);
            // The dispatched quantity is formatted with the #.## pattern, so at most two decimals
            // are shown.
            new StringField(form, Lang.as("派工数量"), "Num_")
                    .setValue(Utils.formatFloat("#.##", dataOut.getDouble("Num_"))).setReadonly(true);

            // 获取栈板码信息，存在且没打印过使用，不存在则创建新的
            String partCode = dataOut.getString("PartCode_");
            // palletCode stays cached in the buffer between requests. The pallet table is
            // consulted only when the cache is empty, so the same open pallet is reused until a
            // print or an order change replaces or clears it.
            String palletCode = buff.getString("palletCode");
            if (Utils.isEmpty(palletCode)) {
                // 查询栈板码
                EntityMany<MakePalletInfoEntity> many = EntityMany.open(this, MakePalletInfoEntity.class,
                        q -> q.eq("wk_no_", wkNo));
                // A pallet of this order whose print_times_ is 0 counts as the open pallet;
                // findFirst takes the first such row the stream yields.
                MakePalletInfoEntity palletInfoEntity = many.stream()
                        .filter(item -> item.getPrint_times_() == 0).findFirst().orElse(null);
                if (palletInfoEntity == null) {
                    // 最大项数
                    int lastIt = many.stream()
                            .mapToInt(MakePalletInfoEntity::getIt_).max().orElse(0);
                    int nextIt = lastIt + 1;
                    palletCode = wkNo + "-P" + buildPalletCode(lastIt + 1);

                    // 获取最大板载量
                    int palletNum = dataOut.getInt("BoxNum_"); //默认装箱数
                    // 从品号扩展编辑表获取板载量
                    Optional<PartinfoExtendEntity> extendOpt = EntityQuery.findOne(this, PartinfoExtendEntity.class, partCode);
                    if (extendOpt.isPresent()) {
                        PartinfoExtendEntity extend = extendOpt.get();
                        if (extend.getPallet_num_() > 0) {
                            // The value passes through Double to int, so any fractional part is
                            // dropped; 12.9 becomes 12.
                            palletNum = Double.valueOf(extend.getPallet_num_()).intValue();
                        }
                    }

                    // 从上一笔获取板载量
                    if (lastIt > 0) {
                        // Rebuilds the previous pallet's code with the same numbering rule, so
                        // this lookup finds only pallets whose codes came from buildPalletCode.
                        String lastCode = wkNo + "-P" + buildPalletCode(lastIt);
                        EntityOne<MakePalletInfoEntity> lastEntity = EntityOne.open(this, MakePalletInfoEntity.class, lastCode);
                        if (lastEntity.isPresent()) {
                            palletNum = lastEntity.get().getQuantity_();
                        }
                    }

                    // 构建新的栈板码
                    String insertPalletCode = palletCode;
                    int quantity = palletNum;
                    // orElseInsert writes a row only when no row with this code exists, so an
                    // existing record with the same code is left unchanged.
                    EntityOne.open(this, MakePalletInfoEntity.class, palletCode)
                            .orElseInsert(item -> {
                                item.setWk_no_(wkNo);
                                item.setPallet_code_(insertPalletCode);
                                item.setIt_(nextIt);
                                item.setPart_code_(partCode);
                                item.setQuantity_(quantity);
                                item.setPrint_times_(0);
                            });
                } else
                    palletCode = palletInfoEntity.getPallet_code_();

                // Caches the chosen code so later requests and appendCode work on this pallet
                // without repeating the lookup.
                buff.setValue("palletCode", palletCode);
            }

            // 栈板码
            new StringField(form, Lang.as("栈板码"), "PalletCode_").setValue(palletCode).setReadonly(true);
            // The record is read again on every request, so capacity and print count reflect
            // changes made by the other handlers. If the cached code no longer has a record, the
            // page asks to be reopened and does not recreate it.
            EntityOne<MakePalletInfoEntity> palletInfoEntity = EntityOne.open(this, MakePalletInfoEntity.class, palletCode);
            if (palletInfoEntity.isEmpty())
                return page.setMessage(Lang.as("栈板码信息异常，请重新打开页面"));

            // 板载数量
            MakePalletInfoEntity palletInfo = palletInfoEntity.get();
            // The number input and the pattern [1-9]\d*$ ask the browser for a positive integer.
            // The submission branch below checks again for an empty value or a value of 0 or less.
            new StringField(form, Lang.as("板载数量"), "quantity_")
                    .setHtmType("number")
                    .setPattern("[1-9]\\d*$")
                    .setValue(String.valueOf(palletInfo.getQuantity_()));

            // 获取设备信息
            OptionFieldCustomize fdMachineCode = null;
            // The printer selector appears only when the print service returns at least one
            // machine.
            DataSet machineData = CspServer.target(ApiSendPrint.class).getMachineData(this, null);
            if (!machineData.eof()) {
                fdMachineCode = new OptionFieldCustomize(form, Lang.as("打印设备"), "machineCode");
                while (machineData.fetch()) {
                    // Each option value packs MachineCode_ and PrintName_ joined by a backtick.
                    // The print branch splits on that character and needs both parts.
                    String value = machineData.getString("MachineCode_") + "`" + machineData.getString("PrintName_");
                    String content = machineData.getString("MachineName_") + ": " + machineData.getString("PrintName_");
                    fdMachineCode.put(value, content);
                }

                // 从缓存中如果有打印机就先使用
                String def = Application.getBean(this, RemoteMacinePrinter.class).getValue(this);
                if (!Utils.isEmpty(def))
                    form.current().setValue(fdMachineCode.getField(), def);
            }

            // 获取报表列表
            DataSet reportData = CspServer.target(ApiSendPrint.class)
                    .searchReport(this, DataRow.of("Class_", "TRptPalletCode", "ClientID_", getClient().getId()));
            if (reportData.isFail()) {
                page.setMessage(reportData.message());
                return page;
            }

            // 当前报表条码打印机
            OptionFieldCustomize fdReportList = null;
            if (!reportData.eof()) {
                // 当前报表条码打印机使用前一笔
                String deviceName = reportData.getString("DeviceName_");
                if (fdMachineCode != null) {
                    form.current().setValue(fdMachineCode.getField(), reportData.getString("MachineNo_") + "`" + deviceName);
                }

                // 报表列表
                fdReportList = new OptionFieldCustomize(form, Lang.as("打印报表"), "reportFile");
                while (reportData.fetch()) {
                    // Each option value holds UID_, FileType_, Code_, FileName_ and FileMD5_
                    // joined by backticks, in that order. The print branch reads them by index 0
                    // to 4, and index 1 equal to "1" marks a PDF report.
                    String reportV = String.format("%s`%s`%s`%s`%s",
                            reportData.getString("UID_"),
                            reportData.getString("FileType_"),
                            reportData.getString("Code_"),
                            reportData.getString("FileName_"),
                            reportData.getString("FileMD5_"),
                            reportData.getString("ReportName_"));
                    String reportName = reportData.getString("ReportName_");
                    fdReportList.put(reportV, reportName);
                }
            }

            // 恢复选择设备信息
            String machineValue = page.getValue(buff, "machineCode");
            if (Utils.isNotEmpty(machineValue) && fdMachineCode != null && fdMachineCode.containKey(machineValue))
                form.current().setValue(fdMachineCode.getField(), machineValue);
            // 恢复选择报表信息
            String reportValue = page.getValue(buff, "reportFile");
            if (Utils.isNotEmpty(reportValue) && fdReportList != null && fdReportList.containKey(reportValue))
                form.current().setValue(fdReportList.getField(), reportValue);
            form.readAll();

            // 显示扫码的箱体记录
            DataSet dataSet = EntityMany.open(this, MakePalletLinkEntity.class, palletCode).dataSet();
            dataSet.setSort("UID_");
            if (dataSet.size() > 0) {
                dataSet.setReadonly(false);
                // box_num_ is summed before the total row is appended, so the total does not count
                // itself.
                SumRecord sum = new SumRecord(dataSet);
                sum.addField("box_num_");
                sum.run();
                double itemSum = 0;
                dataSet.first();
                while (dataSet.fetch()) {
                    String boxOwn = dataSet.getString("box_code_");
                    // A code containing a dot is treated as a serial number and contributes its
                    // num_. Any other code is treated as an outer box and contributes the sum of
                    // box_num_ over its box link rows. A row whose source record is missing gets
                    // no item_num_ and adds nothing. Example: a serial with num_ 1 and a box whose
                    // links hold 10 and 10 give 1 and 20, so the total is 21.
                    if (boxOwn.contains(".")) {
                        EntityOne<MakeSerialInfoEntity> serialEntity = EntityOne.open(this, MakeSerialInfoEntity.class, boxOwn);
                        if (serialEntity.isPresent()) {
                            MakeSerialInfoEntity serialInfo = serialEntity.get();
                            double num = serialInfo.getNum_();
                            itemSum += num;
                            dataSet.setValue("item_num_", num);
                        }
                    } else {
                        EntityOne<MakeBoxInfoEntity> boxEntity = EntityOne.open(this, MakeBoxInfoEntity.class, boxOwn);
                        if (boxEntity.isPresent()) {
                            double num = EntityMany.open(this, MakeBoxLinkEntity.class, boxOwn).stream().mapToDouble(MakeBoxLinkEntity::getBox_num_).sum();
                            itemSum += num;
                            dataSet.setValue("item_num_", num);
                        }
                    }
                }
                // The total row carries the localized label in box_code_. The renderers below
                // compare against the same Lang.as text to skip the type and the delete link for
                // that row.
                dataSet.append();
                dataSet.setValue("box_code_", Lang.as("合计"));
                dataSet.setValue("box_num_", sum.getDouble("box_num_"));
                dataSet.setValue("item_num_", itemSum);
            }

            // 显示产品信息
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataSet).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                // 外箱码栏
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(blockStyle.getIt());
                line1.slot1(blockStyle.getRowString(Lang.as("外箱码"), "box_code_").hideTitle(true));
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(blockStyle.getRowString(Lang.as("装箱数量"), "box_num_"));
                line2.slot1(blockStyle.getRowString(Lang.as("扫码时间"), "create_time_"));
                // The link is computed at render time from the dataset's current row; the total
                // row gets an empty string.
                line2.slot1(chunkStyle.getCustomString("", "opera1", () -> {
                    String boxCode = dataSet.getString("box_code_");
                    if (Lang.as("合计").equals(boxCode))
                        return "";
                    UIUrl url = new UIUrl().setText(Lang.as("删除"));
                    // Delete links pass the row's pallet code and box code, which deleteCode uses
                    // as the link row's key.
                    url.setSite("FrmPalletCode.deleteCode").putParam("palletCode", dataSet.getString("pallet_code_")).putParam("boxCode", boxCode);
                    return url.toString();
                }));
            } else {
                // highlight holds the last code scanned by appendCode. It is read here before
                // being cleared near the end of execute, so the scanned row is marked on one page
                // view only.
                String highlight = buff.getString("highlight");
                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                new ItField(grid);
                new StringField(grid, Lang.as("箱体码"), "box_code_", 6);
                new StringField(grid, Lang.as("箱体类型"), "box_type_", 6).createText((row, html) -> {
                    String boxCode = row.getString("box_code_");
                    if (!Lang.as("合计").equals(boxCode)) {
                        // The box type is shown by its enum constant name. The total row has no
                        // type and prints an empty cell.
                        MakePalletLinkEntity.BoxTypeEnum boxType = row.getEnum("box_type_",
                                MakePalletLinkEntity.BoxTypeEnum.class);
                        html.println(boxType.name());
                    } else
                        html.println("");
                });
                new StringField(grid, Lang.as("装箱数量"), "box_num_", 4);
                new StringField(grid, Lang.as("商品数量"), "item_num_", 4);
                new StringField(grid, Lang.as("扫码时间"), "create_time_", 6);
                // jsString escapes the code before it is placed inside the single-quoted
                // JavaScript argument.
                page.addScriptCode(html -> html.print("initTrBgColor('box_code_', '%s');", jsString(highlight)));
                new OperaField(grid).setValue("删除").createText((row, html) -> {
                    String boxCode = row.getString("box_code_");
                    if (!Lang.as("合计").equals(boxCode)) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmPalletCode.deleteCode");
                        url.putParam("palletCode", row.getString("pallet_code_"));
                        url.putParam("boxCode", boxCode);
                        html.print("<a href='%s'>删除</a>", url.getUrl());
                    } else
                        html.println("");
                });
                new UIDiv(page.getContent()).setText(Lang.as("扫序列号"));

                // 扫码表单
                UIForm scanForm = new UIForm(page.getContent());
                scanForm.setId("form3");
                scanForm.setAction("FrmPalletCode.appendCode");
                new StringField(scanForm, Lang.as("扫码"), "qrcode");
                // initCodeEvent is bound to the qrcode field; the footer's "prepare scan" button
                // focuses the same field id.
                page.addScriptCode(html -> html.print("initCodeEvent('qrcode');"));
            }

            // 工具导航栏
            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("准备扫码"), "javascript:focusScan('qrcode')");
            // Save and Print call submitForm with 'modify' and 'print', the same values checked
            // against the opera parameter below.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            footer.addButton(Lang.as("打印"), String.format("javascript:submitForm('%s','print')", form.getId())).setId("print");

            // 处理修改和打印
            String submit = getRequest().getParameter("opera");
            // This branch runs only after the page is fully built, so a validation failure still
            // returns the complete form together with the message.
            if ("modify".equals(submit) || "print".equals(submit)) {
                String palletNumStr = getRequest().getParameter("quantity_");
                if (Utils.isEmpty(palletNumStr)) {
                    page.addScriptCode(html -> html.print("playWarnVoice();"));
                    return page.setMessage(Lang.as("板载量不允许为空"));
                }

                // Text that is not an integer makes parseInt throw. A value of 0 or less is
                // rejected with a warning sound.
                int quantity = Integer.parseInt(palletNumStr);
                if (quantity <= 0) {
                    page.addScriptCode(html -> html.print("playWarnVoice();"));
                    return page.setMessage(Lang.as("板载量必须大于0"));
                }

                // 处理修改板载量
                if ("modify".equals(submit)) {
                    // Saves the capacity and redirects. The success message travels through the
                    // buffer because the redirect starts a new request.
                    palletInfoEntity.update(item -> item.setQuantity_(quantity));
                    buff.setValue("msg", "保存成功");
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }

                // 处理打印
                if ("print".equals(submit)) {
                    // Printing requires at least one linked box or serial on this pallet.
                    int size = EntityMany.open(this, MakePalletLinkEntity.class, palletCode).size();
                    if (size <= 0) {
                        page.addScriptCode(html -> html.print("playWarnVoice();"));
                        return page.setMessage(Lang.as("先扫码再打印"));
                    }

                    // 板载量不能小于实际扫码总量
                    if (size > quantity) {
                        palletInfoEntity.update(item -> item.setQuantity_(quantity));
                        buff.setValue("msg", Lang.as("扫码数量大于板载数量"));
                        buff.setValue("warn", true);
                        return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                    }

                    // Splits the chosen printer into code and name and the chosen report into its
                    // parts. An empty selection splits into a single element and is caught by the
                    // length checks.
                    String[] machineCode = page.getValue(buff, "machineCode").split("`");
                    String[] reportArray = page.getValue(buff, "reportFile").split("`");
                    if (machineCode.length < 2 || reportArray.length < 5) {
                        page.addScriptCode(html -> html.print("playWarnVoice();"));
                        return page.setMessage(Lang.as("请选择打印设备和打印报表"));
                    }
                    boolean isPDF = "1".equals(reportArray[1]);
                    String printData = "";
                    // For a PDF report the print data is a URL to the report class with reportNum
                    // 1. Each other returned field becomes a parameter, taking the buffered value
                    // of the same name when it is non-empty and the service value otherwise. If
                    // the service returns no row, printData stays empty.
                    if (isPDF) {
                        DataSet reportUrlData = CspServer.target(ApiSendPrint.class)
                                .getReportUrl(this, DataRow.of("UID_", reportArray[0], "tb", "pallet"));
                        if (!reportUrlData.eof()) {
                            UrlRecord reportUrl = new UrlRecord();
                            reportUrl.setSite(reportUrlData.getString("Class_"));
                            reportUrl.putParam("reportNum", "1");
                            int fSize = reportUrlData.fields().names().size();
                            for (int i = 0; i < fSize; i++) {
                                String fieldName = reportUrlData.fields().names().get(i);
                                if (!"Class_".equals(fieldName)) {
                                    if (!"".equals(buff.getString(fieldName)))
                                        reportUrl.putParam(fieldName, buff.getString(fieldName));
                                    else
                                        reportUrl.putParam(fieldName, reportUrlData.getString(fieldName));
                                }
                            }
                            printData = reportUrl.getUrl();
                        }
                    } else {
                        // Non-PDF reports receive the pallet report rows for this order and pallet
                        // as JSON.
                        printData = SpringBean.get(SvrPalletCode.class)
                                .getReportData(this, DataRow.of("wk_no_", wkNo, "pallet_code_", palletCode).toDataSet()).json();
                    }

                    // 保存报表打印数据
                    DataRow headIn = new DataRow();
                    headIn.setValue("PrintData_", printData);
                    headIn.setValue("RptClass_", "TRptOuterBoxCode");
                    headIn.setValue("MachineCode_", machineCode[0]);
                    headIn.setValue("RptCode_", reportArray[2]);
                    headIn.setValue("RptTitle_", ourList.getName(getCorpNo()));
                    headIn.setValue("RptNum_", 1);
                    headIn.setValue("FileName_", reportArray[3]);
                    headIn.setValue("RptLineHeight_", 1);
                    headIn.setValue("PrintName_", machineCode[1]);
                    headIn.setValue("TBNo_", wkNo);
                    headIn.setValue("IsView_", false);
                    headIn.setValue("IsPDF_", isPDF);
                    headIn.setValue("FileMD5_", reportArray[4]);
                    SpringBean.get(SvrRemotePrint.class).saveReportData(this, headIn);

                    // 保存报表最后一次数据
                    CspServer.target(ApiReport.class)
                            .SaveLastReport(this, DataRow.of(
                                    "ReportFile_", reportArray[3],
                                    "RptHead_", ourList.getName(getCorpNo()),
                                    "RptCode_", reportArray[2],
                                    "MachineNo_", machineCode[0],
                                    "DeviceName_", machineCode[1],
                                    "LineHeight_", 1,
                                    "WebID_", getClient().getId())
                                    .toDataSet());
                    buff.setValue("msg", "栈板码打印成功");

                    // 记录打印次数
                    palletInfoEntity.update(item -> {
                        item.setQuantity_(quantity);
                        item.setPrint_times_(item.getPrint_times_() + 1);
                    });

                    // 创建新一笔栈板码信息
                    EntityMany<MakePalletInfoEntity> infoMany = EntityMany.open(this, MakePalletInfoEntity.class, q -> q.eq("wk_no_", wkNo));
                    int nextIt = infoMany.stream().mapToInt(MakePalletInfoEntity::getIt_).max().orElse(0) + 1;
                    String nextPallet = wkNo + "-P" + buildPalletCode(nextIt);
                    EntityOne.open(this, MakePalletInfoEntity.class, nextPallet)
                            .orElseInsert(item -> {
                                item.setWk_no_(wkNo);
                                item.setPallet_code_(nextPallet);
                                item.setIt_(nextIt);
                                item.setPart_code_(partCode);
                                item.setQuantity_(quantity);
                                item.setPrint_times_(0);
                            });
                    buff.setValue("palletCode", nextPallet);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }
            }

            // 显示消息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 处理警告
            boolean warn = buff.getBoolean("warn");
            if (warn) {
                page.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", "");
            }

            // 清除高亮
            buff.setValue("highlight", "");
            // appendCode sets click_print when the linked count reaches capacity. The script
            // clicks the Print button once, and the flag is reset so the click does not repeat.
            boolean click_print = buff.getBoolean("click_print");
            if (click_print) {
                page.addScriptCode(html -> html.print("triggerIdClick('print');"));
                buff.setValue("click_print", false);
            }
            // export_std_pdf sets redirect. The next execute then redirects once to reload the
            // page and resets the flag first, so the reload does not loop.
            boolean redirect = buff.getBoolean("redirect");
            if (!redirect)
                return page;
            else {
                buff.setValue("redirect", false);
                return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
            }
        }
    }

    /**
     * Writes the pallet report straight into the response as a PDF, or a plain-text message when
     * wkNo or palletCode is missing. It returns null because the response body is already written.
     * Afterwards it sets the buffered redirect flag, so the next execute reloads the page once.
     */
    public IPage export_std_pdf() throws DocumentException, IOException, WorkingException, BeansException, DataSetException, DataValidateException, PartNotFindException {
        String wkNo = getRequest().getParameter("wkNo");
        if (Utils.isEmpty(wkNo)) {
            PrintWriter writer = this.getResponse().getWriter();
            writer.print("派工单不允许为空");
            return null;
        }

        String palletCode = getRequest().getParameter("palletCode");
        if (Utils.isEmpty(palletCode)) {
            PrintWriter writer = this.getResponse().getWriter();
            writer.print("板载码不允许为空");
            return null;
        }

        // 导出栈板码报表
        DataSet dataOut = SpringBean.get(SvrPalletCode.class)
                .getReportData(this, DataRow.of("wk_no_", wkNo, "pallet_code_", palletCode).toDataSet())
                .elseThrow();
        // Successful rows go to the QR-code pallet layout; otherwise the message text is rendered
        // as a PDF through ExportPdf.
        if (dataOut.isOk()) {
            Report_Pallet_Std_QRCode export = new Report_Pallet_Std_QRCode(getResponse());
            export.export(dataOut);
        } else {
            // 导出错误信息
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(dataOut.message());
        }

        // Only the redirect flag is touched here; wkNo and palletCode come from the request, not
        // from the buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPalletCode.class.getSimpleName())) {
            buff.setValue("redirect", true); // 执行刷新跳转
        }
        return null;
    }

    /**
     * Handles one scanned code. It takes the text after "i.", resolves it through the QR code
     * service, and then either switches to another dispatch order or links a serial number or an
     * outer box to the buffered pallet. Every rejection stores msg and warn in the buffer and
     * redirects to execute, which shows them. A successful link sets highlight, and click_print
     * when the linked count equals capacity.
     */
    public IPage appendCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPalletCode.class.getSimpleName())) {
            // 检查派工单号与栈板码
            String wkNo = buff.getString("wkNo");
            if (Utils.isEmpty(wkNo)) {
                buff.setValue("msg", Lang.as("派工单号不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
            }

            String palletCode = buff.getString("palletCode");
            if (Utils.isEmpty(palletCode)) {
                buff.setValue("msg", Lang.as("栈板码不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
            }

            // 获取扫码结果
            String qrcode = getRequest().getParameter("qrcode");

            // 获取最新板载量
            EntityOne<MakePalletInfoEntity> infoEntity = EntityOne.open(this, MakePalletInfoEntity.class, palletCode);
            if (infoEntity.isEmpty()) {
                buff.setValue("msg", String.format(Lang.as("%s 栈板码信息不存在"), palletCode));
                buff.setValue("warn", true);
                return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
            }
            MakePalletInfoEntity info = infoEntity.get();
            // Capacity is read before the new link is inserted and compared with the count taken
            // after the insert.
            int quantity = info.getQuantity_();

            // 从扫码结果中获取i.后面全部字符串
            int index = qrcode.indexOf("i.");
            if (index == -1) {
                buff.setValue("msg", Lang.as("无效条码"));
                buff.setValue("warn", true);
                return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
            }
            String code = qrcode.substring(index + 2, qrcode.length());
            // The service returns the decoded payload as JSON in data_, which is parsed into a row
            // below.
            DataSet dataSet = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
            if (dataSet.isFail()) {
                buff.setValue("msg", dataSet.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
            }

            // 开始解析条码是否和同一张派工单的箱码或序列号
            DataRow dataRow = new DataRow().setJson(dataSet.getString("data_"));
            // A payload with tbNo is a dispatch-order code and must start with WK. Scanning the
            // current order is rejected as a duplicate. Scanning another existing order clears the
            // buffer and reopens execute on that order. A WK code without a work plan record falls
            // through to the box and serial handling.
            String tbNo = dataRow.getString("tbNo");

            // 处理派工单
            if (Utils.isNotEmpty(tbNo)) {
                if (!tbNo.startsWith("WK")) {
                    buff.setValue("msg", Lang.as("无效条码"));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }
                EntityOne<WorkplanEntity> workOne = EntityOne.open(this, WorkplanEntity.class, tbNo);
                if (workOne.isPresent()) {
                    if (wkNo.equals(tbNo)) {
                        buff.setValue("msg", Lang.as("派工单号重复"));
                        buff.setValue("warn", true);
                        return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                    } else {
                        // After the buffer is cleared the new order travels only in the redirect
                        // URL, and execute starts a fresh pallet lookup for it.
                        buff.clear();
                        return new RedirectPage(this, FrmPalletCode.class.getSimpleName() + "?wkNo=" + tbNo);
                    }
                }
            }

            // 处理外箱码或序列号
            String serialNo = dataRow.getString("tb_no_");
            if (Utils.isNotEmpty(serialNo)) {
                String corpNo = dataRow.getString("corp_no_");
                if (!corpNo.equals(this.getCorpNo())) {
                    buff.setValue("msg", Lang.as("单据绑定的公司与当前用户公司不一致"));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }
                if (!serialNo.contains(".")) {
                    buff.setValue("msg", Lang.as("无效条码"));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }

                // 箱码类型
                MakePalletLinkEntity.BoxTypeEnum boxType = MakePalletLinkEntity.BoxTypeEnum.内箱码;

                // 获取生产序列号信息
                EntityOne<MakeSerialInfoEntity> serialEntity = EntityOne.open(this, MakeSerialInfoEntity.class, serialNo);
                // The serial must exist, belong to this order, have no repair record that is
                // waiting or in progress, and have no scan record flagged as a defect. Each
                // failing check returns before anything is written.
                if (serialEntity.isEmpty()) {
                    buff.setValue("msg", String.format(Lang.as("%s 生产序列号信息不存在"), serialNo));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }
                MakeSerialInfoEntity serialInfo = serialEntity.get();

                // 序列号对应派工单号
                if (!wkNo.equals(serialInfo.getWk_no_())) {
                    buff.setValue("msg", String.format(Lang.as("%s 生产序列号与派工单号不匹配"), serialNo));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }

                // 获取生产数量
                double boxNum = serialInfo.getNum_();
                // highlight is set before the remaining checks, so a later duplicate rejection
                // still marks the already linked row.
                buff.setValue("highlight", serialNo);

                // 序列号是否处于维修状态
                Optional<MakeRepairEntity> repair = EntityMany.open(this, MakeRepairEntity.class,
                                q -> q.eq("make_sn_", serialNo))
                        .stream().filter(item ->
                                item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.待维修)
                                        || item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.维修中))
                        .findFirst();
                if (repair.isPresent()) {
                    buff.setValue("msg", String.format(Lang.as("%s 生产序列号处于维修状态"), serialNo));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }

                // 序列号是否在序列号扫描档中被标记为 FAIL
                Optional<MakeSerialScanEntity> defectOpt = EntityMany.open(this, MakeSerialScanEntity.class,
                                q -> q.eq("serial_no_", serialNo))
                        .stream().filter(MakeSerialScanEntity::getDefect_).findFirst();
                if (defectOpt.isPresent()) {
                    buff.setValue("msg", String.format(Lang.as("%s 生产工序标记为 FAIL"), serialNo));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }

                // 查询栈板链接数据
                EntityOne<MakePalletLinkEntity> linkEntity = EntityOne.open(this, MakePalletLinkEntity.class, palletCode, serialNo);
                if (linkEntity.isPresent()) {
                    buff.setValue("msg", String.format(Lang.as("%s 箱体码重复"), serialNo));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }
                // The serial's num_ becomes the link's box_num_, which execute totals in the
                // quantity column.
                linkEntity.orElseInsert(item -> {
                    item.setPallet_code_(palletCode);
                    item.setBox_type_(boxType);
                    item.setBox_code_(serialNo);
                    item.setBox_num_(boxNum);
                });
            } else {
                // Without tb_no_ the payload is treated as an outer box, and its box_code_ must
                // contain "-B".
                String boxCode = dataRow.getString("box_code_");
                if (!boxCode.contains("-B")) {
                    buff.setValue("msg", Lang.as("无效条码"));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }
                // highlight is set before the existence and order checks, so a duplicate rejection
                // below still marks the existing row.
                buff.setValue("highlight", boxCode);

                // 箱码类型
                MakePalletLinkEntity.BoxTypeEnum boxType = MakePalletLinkEntity.BoxTypeEnum.外箱码;

                // 获取外箱码信息
                EntityOne<MakeBoxInfoEntity> boxEntity = EntityOne.open(this, MakeBoxInfoEntity.class, boxCode);
                if (boxEntity.isEmpty()) {
                    buff.setValue("msg", String.format(Lang.as("%s 外箱码信息不存在"), boxCode));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }
                MakeBoxInfoEntity boxInfo = boxEntity.get();

                // 外箱码对应派工单号
                if (!wkNo.equals(boxInfo.getWk_no_())) {
                    buff.setValue("msg", String.format(Lang.as("%s 外箱码与派工单号不匹配"), boxCode));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }

                // 获取生产数量
                double boxNum = boxInfo.getQuantity_();

                // 查询栈板链接数据
                EntityOne<MakePalletLinkEntity> linkEntity = EntityOne.open(this, MakePalletLinkEntity.class, palletCode, boxCode);
                if (linkEntity.isPresent()) {
                    buff.setValue("msg", String.format(Lang.as("%s 箱体码重复"), boxCode));
                    buff.setValue("warn", true);
                    return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
                }
                linkEntity.orElseInsert(item -> {
                    item.setPallet_code_(palletCode);
                    item.setBox_type_(boxType);
                    item.setBox_code_(boxCode);
                    item.setBox_num_(boxNum);
                });
            }

            // 查询扫码箱体数量是否超过板载量
            int size = EntityMany.open(this, MakePalletLinkEntity.class, palletCode).size();
            if (size > quantity) {
                buff.setValue("msg", Lang.as("超过板载数量"));
                buff.setValue("warn", true);
                return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
            } else if (size == quantity) {
                buff.setValue("click_print", true); // 自动触发打印按钮
            }
        }
        return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
    }

    /**
     * Removes one link row identified by the palletCode and boxCode parameters from execute's
     * delete links, then redirects back. If the row is not found it redirects without a message.
     */
    public IPage deleteCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPalletCode.class.getSimpleName())) {
            String palletCode = getRequest().getParameter("palletCode");
            if (Utils.isEmpty(palletCode)) {
                buff.setValue("msg", Lang.as("栈板码不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
            }
            String boxCode = getRequest().getParameter("boxCode");
            if (Utils.isEmpty(boxCode)) {
                buff.setValue("msg", Lang.as("外箱码不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
            }
            EntityOne<MakePalletLinkEntity> linkEntity = EntityOne.open(this, MakePalletLinkEntity.class, palletCode, boxCode);
            if (linkEntity.isEmpty())
                return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
            // The message is buffered before the delete, so it is already set when the redirect
            // shows the page.
            buff.setValue("msg", "删除成功");
            linkEntity.delete();
        }
        return new RedirectPage(this, FrmPalletCode.class.getSimpleName());
    }

    /**
     * Shows one pallet for the wkNo and palletCode given in the request: the order header,
     * capacity and linked rows with totals. It uses no buffer, and has no printer or report
     * selectors, scan form, delete links or submit handling.
     */
    public IPage detail() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("打印栈板码");
        UIToolbar toolbar = page.getToolBar();

        UISheetHelp sheetHelp = toolbar.getSheetHelp();
        sheetHelp.addLine("1、扫描外箱码或生产序列号自动导入商品数量");

        // Both keys come only from the request, so this view does not depend on the buffered
        // pallet of the current user.
        String wkNo = getRequest().getParameter("wkNo");
        if (Utils.isEmpty(wkNo)) {
            return page.setMessage(Lang.as("派工单不允许为空"));
        }

        String palletCode = getRequest().getParameter("palletCode");
        if (Utils.isEmpty(palletCode)) {
            return page.setMessage(Lang.as("栈板码不允许为空"));
        }

        // 标题栏左侧挂件
        String stepInfo = UrlRecord.builder("FrmWorkPlanInfo").put("tbNo", wkNo).build().getUrl();
        header.addLeftMenu(stepInfo, "派工信息");

        // 创建表单
        UIFormVertical form = page.createForm();
        form.setAction(FrmPalletCode.class.getSimpleName());
        DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this, DataRow
                .of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
        if (dataOut.eof()) {
            page.setMessage(Lang.as("未找到派工单相关记录"));
            return page;
        }

        // 定义表单内容
        new StringField(form, "派工单号", "WKNo_").setValue(wkNo).setReadonly(true);
        new StringField(form, "派工日期", "TBDate_").setValue(dataOut.getFastDate("TBDate_").getDate()).setReadonly(true);
        new StringField(form, Lang.as("派工部门"), "DeptName").setValue(dataOut.getString("DeptName")).setReadonly(true);
        WPProcDetailEntity.WorkPlanStatusEnum status = dataOut.getEnum("WKStatus",
                WPProcDetailEntity.WorkPlanStatusEnum.class);
        new StringField(form, Lang.as("生产状态"), "WKStatus").setValue(status.name()).setReadonly(true);
        new StringField(form, Lang.as("订单号"), "OrdNo_")
                .setValue(dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_")).setReadonly(true);
        new StringField(form, Lang.as("品名规格"), "DescSpec")
                .setValue(dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_")).setReadonly(true);
        new StringField(form, Lang.as("派工数量"), "Num_")
                .setValue(Utils.formatFloat("#.##", dataOut.getDouble("Num_"))).setReadonly(true);
        new StringField(form, Lang.as("栈板码"), "PalletCode_").setValue(palletCode).setReadonly(true);
        EntityOne<MakePalletInfoEntity> palletInfoEntity = EntityOne.open(this, MakePalletInfoEntity.class, palletCode);
        // An unknown pallet code ends the page with a message and no grid.
        if (palletInfoEntity.isEmpty())
            return page.setMessage(Lang.as("栈板码信息异常，请重新打开页面"));

        // 板载数量
        MakePalletInfoEntity palletInfo = palletInfoEntity.get();
        new StringField(form, Lang.as("板载数量"), "quantity_")
                .setHtmType("number")
                .setPattern("[1-9]\\d*$")
                .setValue(String.valueOf(palletInfo.getQuantity_()));

        // 显示扫码的箱体记录
        DataSet dataSet = EntityMany.open(this, MakePalletLinkEntity.class, palletCode).dataSet();
        dataSet.setSort("UID_");
        if (dataSet.size() > 0) {
            dataSet.setReadonly(false);
            SumRecord sum = new SumRecord(dataSet);
            sum.addField("box_num_");
            sum.run();
            double itemSum = 0;
            dataSet.first();
            while (dataSet.fetch()) {
                String boxOwn = dataSet.getString("box_code_");
                if (boxOwn.contains(".")) {
                    EntityOne<MakeSerialInfoEntity> serialEntity = EntityOne.open(this, MakeSerialInfoEntity.class, boxOwn);
                    if (serialEntity.isPresent()) {
                        MakeSerialInfoEntity serialInfo = serialEntity.get();
                        double num = serialInfo.getNum_();
                        itemSum += num;
                        dataSet.setValue("item_num_", num);
                    }
                } else {
                    EntityOne<MakeBoxInfoEntity> boxEntity = EntityOne.open(this, MakeBoxInfoEntity.class, boxOwn);
                    if (boxEntity.isPresent()) {
                        double num = EntityMany.open(this, MakeBoxLinkEntity.class, boxOwn).stream().mapToDouble(MakeBoxLinkEntity::getBox_num_).sum();
                        itemSum += num;
                        dataSet.setValue("item_num_", num);
                    }
                }
            }
            dataSet.append();
            dataSet.setValue("box_code_", Lang.as("合计"));
            dataSet.setValue("box_num_", sum.getDouble("box_num_"));
            dataSet.setValue("item_num_", itemSum);
        }

        // 显示产品信息
        if (isPhone()) {
            VuiChunk chunk = new VuiChunk(page.getContent());
            chunk.dataSet(dataSet).strict(false);
            SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

            // 外箱码栏
            VuiBlock2101 line1 = new VuiBlock2101(chunk);
            line1.slot0(blockStyle.getIt());
            line1.slot1(blockStyle.getRowString(Lang.as("外箱码"), "box_code_").hideTitle(true));
            VuiBlock2101 line2 = new VuiBlock2101(chunk);
            line2.slot0(blockStyle.getRowString(Lang.as("装箱数量"), "box_num_"));
            line2.slot1(blockStyle.getRowString(Lang.as("扫码时间"), "create_time_"));
        } else {
            DataGrid grid = page.createGrid(page.getContent(), dataSet);
            new ItField(grid);
            new StringField(grid, Lang.as("箱体码"), "box_code_", 6);
            new StringField(grid, Lang.as("箱体类型"), "box_type_", 6).createText((row, html) -> {
                String boxCode = row.getString("box_code_");
                if (!Lang.as("合计").equals(boxCode)) {
                    MakePalletLinkEntity.BoxTypeEnum boxType = row.getEnum("box_type_",
                            MakePalletLinkEntity.BoxTypeEnum.class);
                    html.println(boxType.name());
                } else
                    html.println("");
            });
            new StringField(grid, Lang.as("装箱数量"), "box_num_", 4);
            new StringField(grid, Lang.as("商品数量"), "item_num_", 4);
            new StringField(grid, Lang.as("扫码时间"), "create_time_", 6);
        }
        return page;
    }

    // 转换为 JavaScript 单引号字符串内容
    private static String jsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '.' || ch == '_')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    // 栈板码生成规则：工单号-P001，002，003，依次递增
    // 序号超过999则变成1000，1001。。。
    private String buildPalletCode(int it) {
        if (it < 10) {
            return String.format("%03d", it);
        } else if (it < 100) {
            return String.format("%03d", it);
        } else {
            return String.valueOf(it);
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
