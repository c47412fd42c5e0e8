package com.sytenix.make.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.make.reports.TranBOMDPReport;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableABQualityManage;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;

@Webform(module="TMake", name="生产报工单", group=MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    /**
     * 保存 生产报工单(生效)
     */
    public IPage check() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('#button1').click(function() { ");
            html.print("showMsg('%s');", Lang.as("系统正在处理您的请求..."));
            html.print("});");
        });

        // This buffer is shared with the modify page. Messages written to "msg" here are what that
        // page shows after each redirect.
        try (MemoryBuffer formBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = jspPage.getValue(formBuff, "tbNo");
            String submit = getRequest().getParameter("submit");
            // An empty document number means the cached form has no document to activate.
            if ("".equals(tbNo)) {
                formBuff.setValue("msg", Lang.as("缓存出错，报工单号不存在！"));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }

            // Check=true makes the download service return only the lines whose input quantity
            // plus already-input quantity exceeds the production quantity.
            DataRow headIn = DataRow.of("TBNo_", tbNo, "Check", true);
            ServiceSign callLocal = ManufactureServices.TAppODToTB.download.callLocal(this, headIn);
            if (callLocal.isFail()) {
                formBuff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }

            DataSet dataOut = callLocal.dataOut();
            // The first pass has no submit parameter, and any flagged rows lead to a warning. The
            // footer button posts submit=true, which skips the warning and goes straight to
            // activation. With no flagged rows, activation also happens at once.
            if (!dataOut.eof() && (submit == null || "".equals(submit))) {
                // 插件前端检测提示
                Optional<Plugin_TFrmBOMDayProcuce_check> pluginsOne = PluginFactory.getPlugin(this, Plugin_TFrmBOMDayProcuce_check.class);
                // When this plugin is enabled, the warning becomes a hard stop. The user is sent
                // back with the line numbers and has no button to confirm and activate anyway.
                if (pluginsOne.isPresent()) {
                    StringBuilder msg = new StringBuilder();
                    // Every line number is followed by a comma, so the message ends with a
                    // trailing comma.
                    while (dataOut.fetch()) {
                        msg.append(dataOut.getString("It_")).append(",");
                    }
                    formBuff.setValue("msg", String.format(Lang.as("序 %s 投产数量+已投数量已大于生产数量，请确认！"), msg.toString()));
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify");
                }

                UIHeader header = jspPage.getHeader();
                header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
                header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
                header.setPageTitle(Lang.as("生效检测"));

                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("生效"), "TFrmBOMDayProduce.check?submit=true");

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(String.format(Lang.as("系统检测到您这张报工单 %s 有如下几项的 投产数量 + 已投数量 大于 生产数量，请确认！"), tbNo));
                section.addLine(Lang.as("确认无误后，您可以点击左下方生效按钮，继续生效此报工单，也可以点击左上方修改生产报工单的链接返回修改！"));

                // The piece count stays editable only when package-number input is turned on.
                boolean showNum1 = EnablePackageNumInput.isOn(this);

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                //序
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center").setShortName("");

                //品名规格
                AbstractField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");

                //单位
                AbstractField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

                //制程名称
                StringField col3 = new StringField(grid, Lang.as("制程名称"), "ProcName_", 4);

                //派工数量
                AbstractField col4 = new DoubleField(grid, Lang.as("派工"), "MakeNum", 3)
                        .setShortName(Lang.as("派工数量"));

                //已投数量
                AbstractField col5 = new DoubleField(grid, Lang.as("已投"), "OutNumTotal", 3)
                        .setShortName(Lang.as("已投数量"));

                //件数
                DoubleField col6 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
                col6.setReadonly(!showNum1);

                //投产数量
                DoubleField col7 = new DoubleField(grid, Lang.as("投产"), "Num_", 3);
                col7.setShortName(Lang.as("投产数量"));

                //合格数量
                DoubleField col8 = new DoubleField(grid, Lang.as("合格"), "OutNum_", 3);
                col8.setShortName(Lang.as("合格数量"));

                //报废数量
                DoubleField col9 = new DoubleField(grid, Lang.as("报废"), "SrcapNum_", 3);
                col9.setShortName(Lang.as("报废数量"));

                //加工单价
                DoubleField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
                col10.setShortName(Lang.as("加工单价"));
                // For this one corporation code, the unit price column is shown read-only.
                if ("131033".equals(getCorpNo())) {
                    col10.setReadonly(true);
                }

                //金额
                DoubleField col11 = new DoubleField(grid, Lang.as("金额"), "Amount_", 3);

                //状态
                RadioField col12 = new RadioField(grid, Lang.as("状态"), "ToBA_", 3);
                col12.add(Lang.as("未领"), Lang.as("已领"))
                        .setShortName(Lang.as("领料状态"));

                // ---- 品质管理A/B ---- begin
                String value = ((EnableABQualityManage) Application.getBean(EnableABQualityManage.class)).getValue(this);
                // The option value is a comma-separated list of quality states, and an empty value
                // turns the column off.
                boolean isQualityManage = (!"".equals(value));
                if (isQualityManage){
                    StringField col13 = new StringField(grid, Lang.as("品质状况"), "Quality_", 5);
                    col13.createText((record, html) ->{
                        String quality = record.getString("Quality_");
                        // An empty Quality_ falls back to the first configured state. split on a
                        // non-empty string always yields at least one element, so arr[0] exists.
                        if ("".equals(quality)){
                            String[] arr = value.split(",");
                            html.print(arr[0]);
                        }else{
                            html.print(quality);
                        }
                    });
                }
                // ---- 品质管理A/B ---- end


                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10, col11).setTable(true);
                    grid.addLine().addItem(col12).setTable(true);
                }
                return jspPage;
            } else {
                // 检测无误，更改状态为1（已生效）
                DataRow headIn2 = DataRow.of("TBNo_", tbNo, "Status_", 1);
                ServiceSign callLocal2 = ManufactureServices.TAppODToTB.update_status.callLocal(this, headIn2);
                if (callLocal2.isFail()) {
                    formBuff.setValue("msg", String.format(Lang.as("单据生效失败，原因：%s"), callLocal2.message()));
                } else {
                    // WorkFlow_ means the document was sent for approval instead of taking effect.
                    // This path returns before the success message and auto-print are set.
                    if (callLocal2.dataOut().head().hasValue("WorkFlow_")) {
                        jspPage.setMessage(Lang.as("单据送签成功！"));
                        return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
                    }

                    formBuff.setValue("msg", Lang.as("单据生效成功！"));
                    String bcNo = callLocal2.dataOut().head().getString("BCNo_");
                    // BCNo_ may hold several comma-separated sales numbers, and each becomes its
                    // own link. The last character is dropped to remove the trailing comma. The
                    // string is non-empty here, so at least one link exists.
                    if (!"".equals(bcNo)) {
                        String[] bcNos = bcNo.split(",");
                        StringBuilder strs = new StringBuilder();
                        for (String str : bcNos) {
                            strs.append(String.format("<a href=\"TFrmTranBC.modify?tbNo=%s\" " +
                                    "target=\"_blank\">%s</a>", str, str)).append(",");
                        }
                        formBuff.setValue("msg", Lang.as("单据生效成功！并生成销售单：") +
                                strs.substring(0, strs.length() - 1));
                    }

                    // 自动打印报工单
                    if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                        //查看是否开启了操作记录单自动打印
                        DataRow headIn3 = DataRow.of("TB_", TBType.OP.name());
                        ServiceSign callLocal3 = AdminServices.TAppTBOptions.Download.callLocal(this, headIn3);
                        // A failed options call only appends to the message. The AutoPrint_ check
                        // below still runs.
                        if (callLocal3.isFail()) {
                            formBuff.setValue("msg", String.format(formBuff.getString("msg") +
                                    Lang.as(" 自动打印失败：%s"), callLocal3.dataOut().message()));
                        }
                        if (callLocal3.dataOut().head().getBoolean("AutoPrint_")) {
                            UrlRecord printUrl = new UrlRecord();
                            printUrl.setSite("TFrmBOMDayProduce.sendPrint");
                            printUrl.putParam("tbNo", tbNo);
                            printUrl.putParam("status", "1");
                            printUrl.putParam("class", "TExportTranOP");
                            printUrl.putParam("printClassName", "TRptTranOP");
                            return new RedirectPage(this, printUrl.getUrl());
                        }
                    }
                }
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify");
        }
    }

    /**
     * 导出到 PDF
     *
     * @return 页面对象
     * @throws DocumentException
     * @throws IOException
     */
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        // The report data is written straight to the response as a PDF. On failure, the service
        // message is rendered as a PDF instead. Both cases return null because nothing else is
        // rendered.
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMDPReport export = new TranBOMDPReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * 发送打印
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
                MemoryBuffer formBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo);
            String name = Lang.as("生产报工单内容");
            String lastUrl = getRequest().getParameter("lastUrl");
            String lastName = getRequest().getParameter("lastName");
            // A caller-supplied return URL is used only if it is non-empty and local. Otherwise
            // the user returns to this document's modify page.
            if (Utils.isNotEmpty(lastUrl) && isLocalUrl(lastUrl)) {
                url = lastUrl;
            }
            if (Utils.isNotEmpty(lastName)) {
                name = lastName;
            }

            // 草稿单据是否允许打印
            if ("0".equals(status)) {
                if (EnableReportSecurity.isOn(this)) {
                    formBuff.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }
                // Without report security, draft printing depends on the OP document type's
                // AllowDraftPrint_ option.
                LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                svr.dataIn().head().setValue("TB_", TBType.OP.name());
                if (!svr.exec()) {
                    formBuff.setValue("msg", svr.message());
                    return new RedirectPage(this, url);
                }
                if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                    formBuff.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }
            }

            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                formBuff.setValue("msg", Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
                return new RedirectPage(this, url);
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.OP.name());
            buff.setValue("tableName", "ProDayH");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", name);

            // Detail printing needs a list of UIDs. The normal path takes the rows the user
            // ticked, and at least one must be ticked. With label=true, every boxed-detail row of
            // the document is printed instead, and an empty result is refused.
            if ("TRptTranOPDetail".equals(printClassName)) {
                if (!"true".equals(getRequest().getParameter("label"))) {
                    String[] checkBox = getRequest().getParameterValues("checkBoxName");
                    if (checkBox == null || checkBox.length == 0) {
                        formBuff.setValue("msg", Lang.as("请先勾选需要打印的明细"));
                        return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
                    }
                    StringBuilder uids = new StringBuilder();
                    for (String uid : checkBox) {
                        uids.append(uid).append(",");
                    }
                    // Both branches have ensured at least one UID, so removing the trailing comma
                    // leaves a non-empty list.
                    buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
                } else {
                    ServiceSign callLocal = ManufactureServices.TAppODToTB.searchProdayDetail.callLocal(this,
                            DataRow.of("TBNo_", tbNo));
                    if (callLocal.isFail()) {
                        formBuff.setValue("msg", callLocal.dataOut().message());
                        return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo));
                    }
                    DataSet dataOut = callLocal.dataOut();
                    if (dataOut.eof()) {
                        formBuff.setValue("msg", Lang.as("分箱数据为空，打印失败，请核查！"));
                        return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo));
                    }
                    StringBuilder uids = new StringBuilder();
                    while (dataOut.fetch()) {
                        uids.append(dataOut.getString("UID_")).append(",");
                    }
                    buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
                }
            }

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name itself becomes a key with an empty value, beside the fixed
            // keys.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        // FrmSendPrint reads the command, document, print class and params from the "FrmSendPrint"
        // buffer filled above.
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Accepts only relative targets for the return link. Bytes 0x00-0x20 are stripped first, so a
     * link hidden behind spaces or control characters is still caught. Values starting with "//",
     * "\" or "/\" are rejected.
     */
    private static boolean isLocalUrl(String url) {
        String value = url.replaceAll("[\\x00-\\x20]", "");
        if (value.startsWith("//") || value.startsWith("\\") || value.startsWith("/\\"))
            return false;
        int end = value.length();
        for (char c : "/?#".toCharArray()) {
            int i = value.indexOf(c);
            if (i >= 0 && i < end)
                end = i;
        }
        return value.substring(0, end).indexOf(':') < 0;
    }

    public interface Plugin_TFrmBOMDayProduce_execute extends Plugin {
        void execute_attachMenu(UISheetUrl sheetUrl);

        void execute_attachFooter(UIFooter footer, boolean readonly);
    }

    public interface Plugin_TFrmBOMDayProduce_modify extends Plugin {
        void modify_attachFooter(CustomModifyDocument doc, UIFooter footer, DataRow headIn);

        void modify_attachUrl(IHandle handle, UISheetUrl sheetUrl, DataSet dataSet);

        void modify_attachPrint(UISheetUrl sheetUrl, DataRow headRow, String printClassName, ExportFile exportFile);

        void modify_attachHead(UIFormHorizontal vector, StringField tbNo);

        Collection<? extends AbstractField> modify_attachGrid(IForm form, DataGrid grid);

        void modify_addDeleteButton(int isPhone, boolean isOpen, DataGrid grid, OperaField opera);
    }

    public interface Plugin_TFrmBOMDayProduct_appendStep1 extends Plugin {
        String appendStep1_getRedirectPage(String tbNo);
    }

    public interface Plugin_TFrmBOMDayProduce_appendToOP extends Plugin {
        ServiceSign appendToOP_getService(ServiceSign callLocal);
    }

    /**
     * This interface has no methods. Whether it is present is the only thing check() tests, to
     * decide between the confirm page and a hard stop.
     */
    public interface Plugin_TFrmBOMDayProcuce_check extends Plugin {
    }

    public interface Plugin_TFrmBOMDayProduce_prodayDetail extends Plugin {
        void prodayDetail_attachSearch(IForm form, UIFormSearch searchForm);

        List<AbstractField> prodayDetail_attachGrid(DataGrid grid, int customScreen);

        void prodayDetail_cusPhoneField(List<AbstractField> cusPhoneHead);
    }

    public interface Plugin_TFrmBOMDayProduce_scanQrcode extends Plugin{

        /**
         * By default the scanned work-plan number is passed through unchanged.
         */
        default String scanQrcode_checkWPNo(IHandle handle, String wpNo) throws DataException {
            return wpNo;
        }

        /**
         * By default no extra fields are attached.
         */
        default void scanQrcode_attachField(IHandle handler, DataSet dsOP){
        }
    }

}
