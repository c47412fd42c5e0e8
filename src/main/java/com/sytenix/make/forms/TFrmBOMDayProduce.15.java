package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.QCManageServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    // 签核处理
    public IPage examine() {
        // Messages go into the buffer keyed by the modify page, because every exit from this
        // method redirects there and that page shows them.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // A refusal ("0") must carry a remark. Any other isAgree value, including a missing
            // one, counts as agreement on line 76.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                // On a validation failure, flowIt goes back with tbNo so the user returns to the
                // same flow step.
                return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // TB_ is the first two characters of the document number, so tbNo must be present and
            // at least two characters long, or substring throws.
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // Reusing a signature needs a number of days. Without one the request is bounced
                // before the service is called.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // 只有在同意的条件下检查合法性
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            var svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("签核处理完成！"));
                // After success the redirect drops flowIt, so the page reopens on the document
                // rather than on the flow step.
                return new RedirectPage(this, "TFrmBOMDayProduce.modify?tbNo=" + tbNo);
            }
            return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
        }
    }

    // 显示审核内容
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);

        // The header is hidden so the record can be shown embedded inside another page.
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        // 审核功能
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入生产单号！"));
            return jspPage;
        }
        var svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        // A head with no fields means the service found no sign-off record for this document.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }

        section.setCaption(Lang.as("签核信息"));
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("生产报工单号：%s"), tbNo, Utils.isEmpty(cdsTranH.getString("Data_"))));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");

        return jspPage;
    }

    public record Proc(String code, String name) {
    }

    /**
     * Reads the user's default process from the BAOPDefaultProcCode user option and resolves its
     * display name.
     */
    private Proc getProcCode() throws ServiceExecuteException {
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        DataSet ds = CspServer.target(ApiUserOption.class).getOptionValue(this,
                DataRow.of("UserCode_", getUserCode(), "Code_", BAOPDefaultProcCode.class.getSimpleName()));
        // A failed option lookup is rethrown as ServiceExecuteException instead of falling back to
        // a default.
        if (ds.isFail())
            throw new ServiceExecuteException(ds.message());
        // With no option row the code is empty. If the code is not in the process cache, the name
        // falls back to the code itself.
        String code = ds.eof() ? "" : ds.getString("Value_");
        return new Proc(code, procBatch.getOrDefault(BomProcessEntity::getName_, code));
    }

    public IPage scanLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
        header.setPageTitle(Lang.as("扫描批号"));
        UIFooter footer = jspPage.getFooter();

        if (getClient().isPhone()) {
            footer.addButton(Lang.as("保存"), "javascript:saveTran_phone('TFrmBOMDayProduce.saveLotNoNum',this)");
        } else {
            footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmBOMDayProduce.saveLotNoNum')");
        }
        footer.addButton(Lang.as("生效"), "TFrmBOMDayProduce.scanLotNo?submit=true");

        if (getClient().isPhone()) {
            footer.addButton(Lang.as("扫一扫"), "javascript:scanAppendLotNo('TFrmBOMDayProduce.appendLotNoDetail');");
        }

        // Document number and status come from the modify page's buffer. This page's own search
        // fields and messages live in its own buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify"); MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(),
                "TFrmBOMDayProduce.scanLotNo")) {

            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");

            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("报工单号不允许为空"));
                return jspPage;
            }
            String value = jspPage.getValue(buff, "status");
            if (Utils.isEmpty(value)) {
                jspPage.setMessage(Lang.as("单据状态不允许为空"));
                return jspPage;
            }
            // status must be numeric. Non-numeric text throws NumberFormatException here.
            int status = Integer.parseInt(value);
            UIFormHorizontal search = jspPage.createSearch(buffS);
            search.setAction("TFrmBOMDayProduce.appendLotNoDetail");

            new StringField(search, Lang.as("批号条码"), "barcode")
                    .setPlaceholder(Lang.as("请使用采集器扫描批号条码"))
                    .setAutofocus(true);

            new CodeNameField(search, Lang.as("制程"), "ProcCode_").setDialog("showBOMProcessDialogDialog");
            // The process picked on the last scan is kept in this page's buffer so it stays
            // selected between scans.
            String procCode = buffS.getString("ProcCode_");

            BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(this, BomProcessEntity.class);
            search.current().setValue("ProcCode__name",
                    processList.getOrDefault(BomProcessEntity::getName_, procCode));

            new ButtonField(search.getButtons(), Lang.as("确定"), "submit", "search");
            search.readAll();

            String submit = getRequest().getParameter("submit");
            // Submitting sets the document status to 1. A failure message goes into this page's
            // buffer and the user stays here; a success message goes into the modify page's buffer
            // and the user goes there.
            if (submit != null && "true".equals(submit)) {
                // 单据生效
                var svr = ManufactureServices.TAppODToTB.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
                if (svr.isFail()) {
                    buffS.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
                } else {
                    buff.setValue("msg", Lang.as("单据生效成功！"));
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
                }
            }

            // 列出查询出的表格
            var svr2 = ManufactureServices.TAppODToTB.searchProdayDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            DataSet dataSet2 = svr2.dataOut();
            DataGrid grid2 = new DataGrid(jspPage.getContent());
            grid2.setDataSet(dataSet2);
            ItField it = new ItField(grid2);
            DescSpecField col1 = new DescSpecField(grid2, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");

            // Width 0 keeps UID_ in the row data without showing a visible column.
            StringField col3 = new StringField(grid2, "", "UID_", 0);

            StringField col2 = new StringField(grid2, Lang.as("批号"), "LotNo_", 4);
            DoubleField col5 = new DoubleField(grid2, Lang.as("数量"), "Num_");
            col5.setReadonly(false);

            OperaField opera = null;
            // Rows can be deleted only while the document status is 0. At any other status there
            // is no delete column.
            if (status == 0) {
                opera = new OperaField(grid2);
                opera.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmBOMDayProduce.deleteDetailItem");
                    url.putParam("uid", record.getString("UID_")).putParam("sourcePage", "TFrmBOMDayProduce.scanLotNo");
                });
            }

            if (getClient().isPhone()) {
                // On phones each quantity is an editable input. data-num_ carries Stock,
                // PartCode_, LotNo_ and CWCode_ as JSON, so the script can identify the row.
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)'/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("Stock", record.getString("Stock"));
                    map.put("PartCode_", record.getString("PartCode_"));
                    map.put("LotNo_", record.getString("LotNo_"));
                    map.put("CWCode_", record.getString("CWCode_"));
                    html.println(input, col5.getField(), htmlAttr(record.getString(col5.getField())),
                            htmlAttr(JsonTool.toJson(map)));
                });
                grid2.addLine().addItem(it, col1, opera);
                grid2.addLine().addItem(col2, col5).setTable(true);

                // The hidden input id joins the record number and field name, e.g. record 3 gives
                // "3UID_", so each row's UID stays distinct.
                String hideInput = "<input id='%s' type='text' role='%s' value='%s' style='display: none;' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                String col3Field = col3.getField();
                col3.createText((ds, html) -> {
                    html.print(hideInput, ds.dataSet().recNo() + col3Field, col3Field, ds.getInt(col3Field));
                });
                grid2.addLine().addItem(col3);
            }

            // The message is cleared after it is shown, so it appears only once.
            if (!"".equals(buffS.getString("msg"))) {
                jspPage.setMessage(buffS.getString("msg"));
                buffS.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Escapes text for a single- or double-quoted HTML attribute. Null becomes "".
     */
    private static String htmlAttr(String text) {
        if (text == null)
            return "";
        // "&" must be replaced first, or the "&" inside entities added later would be escaped
        // again. For example, a<'b becomes a&lt;&#39;b.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    public IPage appendLotNoDetail() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.scanLotNo");
                MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = buffM.getString("tbNo");
            // 获取扫描出来的批号
            String barcode = getRequest().getParameter("barcode");

            // 制程
            String procCode = getRequest().getParameter("ProcCode_");
            // The chosen process is saved before any validation, so it survives every redirect
            // back to the scan page.
            buff.setValue("ProcCode_", procCode);

            // 判断条码是网址则只获取最后的部分
            if (barcode != null && barcode.contains("http")) {
                if (barcode.indexOf("lotNoInfo") == -1) {
                    buff.setValue("msg", Lang.as("您扫描的二维码不是批号二维码，请重新扫描"));
                    // A code that is not a lot-number code goes to the updateLotNo page, not back
                    // to the scan page.
                    return new RedirectPage(this, "TFrmBOMDayProduce.updateLotNo");
                }
                barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
            }

            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("报工单号不允许为空"));
                return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
            }

            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
            }

            // The service result message, or the success text, is shown by the scan page after the
            // redirect.
            var svr2 = ManufactureServices.TAppODToTB.appendLotNoDetail.callLocal(this, DataRow.of("LotNo_", barcode,
                    "TBNo_", tbNo, "ProcCode_", procCode));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("添加批号成功"));
            }

            return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
        }
    }

    /**
     * Answers the save request by writing a ResultMessage directly to the response instead of
     * returning a page.
     */
    public void saveLotNoNum() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // Empty or missing JSON is rejected without calling the service. result stays false.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            // The document number is taken from the modify page's buffer, not from the request.
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);

            dataSet.first();
            // Each submitted row becomes one detail row carrying only Num_ and UID_. UID_ is read
            // as a double.
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.setValue("Num_", dataSet.getDouble("Num_"));
                dataIn.setValue("UID_", dataSet.getDouble("UID_"));
            }

            var svr = ManufactureServices.TAppODToTB.saveLotNoNum.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    public IPage scanQrcodeToCheck() {
        String wpNo = getRequest().getParameter("wpNo");

        // This buffer is keyed by the main form, which is the redirect target for both the failure
        // and the "not found" message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce")) {
            ServiceSign svr = QCManageServices.SvrTranQC.search.callLocal(this, DataRow.of("src_nos_", wpNo));
            DataSet dataOut = svr.dataOut();
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMDayProduce");
            } else {
                // When the service returns several inspection records, only the current one is
                // used to build the target URL.
                if (!dataOut.eof()) {
                    return new RedirectPage(this,
                            QCCheckRegisterHEntity.QCCheckRegisterType.buildUrl(dataOut.current(), new UIUrl()).getHref());
                }
                buff.setValue("msg", Lang.as("该派工单不存在质检单"));
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
        }
    }
}
