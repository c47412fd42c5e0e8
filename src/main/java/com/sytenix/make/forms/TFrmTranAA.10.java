package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;

@Permission("purchase.stock.in")
@Scope("prototype")
@Component
@Webform(module = "TOut", group = MenuGroupEnum.日常操作, name = "委外入库单")
public class TFrmTranAA extends CustomForm implements ShoppingForm {


    /**
     * 发送打印
     *
     * @return
     */
    public IPage sendPrintBarcode() {

        // The buffer is keyed by user and "FrmSendPrint", so the redirect target at the end reads
        // these values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            String type = getRequest().getParameter("type");
            // Only type "idCode" selects the in-box print class with type idCode1. Any other
            // value, including a missing one, selects the out-box class with idCode3.
            if ("idCode".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                type = "idCode1";
            } else {
                buff.setValue("printClassName", "TRptOutBoxBarcode");
                type = "idCode3";
            }
            // 创建ObjectMapper实例
            ObjectMapper mapper = new ObjectMapper();
            // 创建一个空的ObjectNode对象
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            // The key is the print class name itself, mapped to the chosen type.
            params.put(buff.getString("printClassName"), type);
            params.put("type", type);
            params.put("className", getRequest().getParameter("class"));
            // code is sent with a "List:" prefix. The raw code is also kept separately in
            // codeAndNum.
            params.put("code", "List" + ":" + getRequest().getParameter("code"));
            // 将ObjectNode转换成JSON字符串
            String jsonStr = params.toString();
            buff.setValue("params", jsonStr);
            buff.setValue("lastUrl", "TFrmTranAA.printPartBarCode");
            buff.setValue("codeAndNum", getRequest().getParameter("code"));
            buff.setValue("codes", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

/**
 *  委外单条码扫描
 * @return
 */
    public IPage scanBarcode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("条码扫描"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("通过条码扫描添加入库产品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAA.scanBarcode")) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                // num goes through jsString because it is placed inside a single-quoted script
                // argument.
                html.println("page_main('%s');", jsString(num));
                html.println("clearNearHidden();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmTranAA.scanGoods");
            form.setId("form1");

            StringField col2 = new StringField(form, Lang.as("条码"), "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));

            StringField col3 = new StringField(form, Lang.as("入库"), "num1");
            col3.setHtmType("radio").setValue("1");
            StringField col4 = new StringField(form, Lang.as("退回"), "num2");
            col4.setHtmType("radio").setValue("-1");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The sound flags are cleared once they are emitted, so a result plays only on the
            // first render after a scan.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> {
                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }
            return jspPage;
        }
    }

    public IPage scanGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // This buffer key is shared with scanBarcode. Values written here are read and reset there
        // after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAA.scanBarcode")) {
            // The count defaults to 1 when missing or non-numeric. The radios on the scan page
            // send 1 for stock-in and -1 for return.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            try {
                String barcode = jspPage.getValue(buff, "Barcode_");
                if ("".equals(barcode)) {
                    throw new DataValidateException(Lang.as("条码不允许为空！"));
                }
                appendToAB(num, barcode);
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                buff.setValue("warn", true);
            }
            return new RedirectPage(this, "TFrmTranAA.scanBarcode");
        }
    }

    /**
     * 防伪码扫描
     *
     * @return
     */
    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码扫描"));
        UIFooter footer = jspPage.getFooter();
        // The help lines appear only on desktop clients.
        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("扫描：通过扫描增加防伪码"));
            help.addLine(Lang.as("退回：通过扫描减少防伪码"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAA.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_init('%s');", jsString(num));
                html.println("clearNearHidden();");
                // This hides the right-hand main menu section on this page.
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");

            });
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranAA.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);

            // 下载防伪码记录
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("PartCode_", partCode);
            svr.dataIn().head().setValue("Sort_", true);
            // On failure this returns before the warn check further down. warn stays true in the
            // buffer and the sound plays on the next render of this page.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                buff.setValue("warn", true);
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 指定帐套需要显示外箱箱码
            if ("212025".equals(getCorpNo())) {
                StringField col = new StringField(form, Lang.as("外箱箱码"), "OutBoxCode_");
                col.setOnclick("this.select()");
            }

            StringField col1 = new StringField(form, Lang.as("防伪码"), "SecurityCode_");
            col1.setOnclick("this.select()");

            // With no downloaded records, the stored last code is cleared so "上次扫描" shows empty.
            if (dataOut.eof()) {
                buff.setValue("SecurityCode_", "");
            }

            StringField col = new StringField(form, Lang.as("上次扫描"), "ABLastSecurityCode");
            col.setReadonly(true);
            form.current().setValue(col.getField(), jspPage.getValue(buff, "SecurityCode_"));

            StringField col2 = new StringField(form, Lang.as("扫描"), "num1");
            col2.setHtmType("radio").setValue("1");

            StringField col3 = new StringField(form, Lang.as("退回"), "num2");
            col3.setHtmType("radio").setValue("-1");

            // status must be an integer string; an empty or non-numeric value makes parseInt
            // throw. Status 1 makes the page read-only: the code field is locked, num is disabled
            // and the delete column below is left out.
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }

            ButtonField btn = new ButtonField(form.getButtons(), Lang.as("确定"), "submit", "search");
            btn.setHidden(true);

            if (!dataOut.eof()) {
                // dataGrid
                AbstractField fdCol = new StringField(form, Lang.as("已扫笔数"), "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                // A page size of 1000 keeps a normal scan list on one page.
                grid.getPages().setPageSize(1000);

                ItField col0 = new ItField(grid);

                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col4.setShortName("");

                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

                StringField col6 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);

                StringField col9 = null;
                // 指定帐套需要显示外箱箱码
                if ("212025".equals(getCorpNo())) {
                    col9 = new StringField(grid, Lang.as("外箱箱码"), "OutBoxCode_", 6);
                }

                StringField col7 = new StringField(grid, Lang.as("委外入库单号"), "TBNo_", 6);

                StringField col8 = new StringField(grid, Lang.as("单序"), "It_", 3);

                // opera stays null when status is 1, and the delete link is never built.
                OperaField opera = null;
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue(Lang.as("删除")).setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAA.deleteSecurityAB");
                        // The delete link carries both the security code and the part code of the
                        // row.
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                        url.putParam("partCode", record.getString("PartCode_"));
                    });
                }
                // These explicit grid lines are built only for phones.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);

                    if ("212025".equals(getCorpNo())) {
                        grid.addLine().addItem(col9).setTable(true);
                    }
                }

                if (!getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    // The export link passes the service name and export key of the download call
                    // above, plus the order number and line.
                    url.setSite("TFrmTranAA.exportSecurityCode")
                            .putParam("service", svr.service())
                            .putParam("exportKey", svr.getExportKey())
                            .putParam("tbNo", tbNo)
                            .putParam("it", it);
                    footer.addButton(Lang.as("导出到Excel"),
                            String.format("javascript:exportExcel('%s')", url.getUrl()));
                }
            }

            // Excel import is offered only when status is exactly "0" and only on desktop. Other
            // non-1 statuses still get the delete column but no import.
            if ("0".equals(status) && !getClient().isPhone()) {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranAA.importSecurityCode")
                        .putParam("tbNo", tbNo).putParam("it", it)
                        .putParam("partCode", partCode);
                footer.addButton(Lang.as("从Excel导入"), url.getUrl());
            }
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> {
                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }

            // The message is read after the page is built, shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exportSecurityCode() throws WorkingException {
        // The export is queued with the securityCode page as the return target and the TFrmTranTB
        // export template.
        return new ExportExcelQueue(this).export("TFrmTranAA.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    /**
     * 导入防伪码
     *
     * @return
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */

    public IPage importSecurityCode()
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA.securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("从Excel导入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：导入文件模板需与导出的文件一致！"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // tbNo, it and partCode are posted back as hidden fields so the multipart submit keeps the
        // target row in the import head.
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("it", getRequest().getParameter("it"));
        form.addHidden("partCode", getRequest().getParameter("partCode"));

        new UIText(form).setText(String.format("<p style=\"margin:1em 1em 1em 1em\">%s</p>",
                Lang.as("请选择要上传的excel文件：")));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('%s');", Lang.as("系统正在导入您的商品资料..."));
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");// 模板ID
            imp.init(this);
            // 取主档数据
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            String it = imp.dataSet().head().getString("it");
            String partCode = imp.dataSet().head().getString("partCode");
            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
            } else {
                DataSet data = imp.readFileData(dataSet.current());
                excelAppend(data, tbNo, it, partCode);
            }
            // This uses the same buffer key that securityCode reads. The page shows the message
            // once after the redirect and then clears it.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAA.securityCode")) {
                buff.setValue("msg", Lang.as("导入完成！"));
                return new RedirectPage(this, "TFrmTranAA.securityCode");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    private static String jsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '.' || c == '_')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private void excelAppend(DataSet data, String tbNo, String it, String partCode) throws WorkingException {
        // The cursor is reset before the fetch loop walks the imported rows.
        data.first();
        while (data.fetch()) {
            // One service call per spreadsheet row. The first failing row throws, and rows already
            // appended before it are not undone here.
            ServiceSign svr = ManufactureServices.TAppTranAA.appendSecurityAB.callLocal(this, DataRow
                    .of("SecurityCode_", data.getString("SecurityCode_"), "PartCode_", partCode, "ABNo_", tbNo, "ABIt_",
                            it));
            if (svr.isFail())
                throw new WorkingException(svr.message());
        }
    }
}
