package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope gives each request its own instance, so fields are not shared between users.
 */
@Webform(module = "TOut", name = "委外入库单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAA extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    // 专用条码扫码录入
    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // The buffer key matches the redirect target, so the page it redirects to can read msg,
        // warn and success.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.securityCode")) {
            // 接收参数
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String partCode = jspPage.getValue(buff, "partCode");
            String abNo = jspPage.getValue(buff, "tbNo");
            String abIt = jspPage.getValue(buff, "it");
            // 只扫了外箱号，需要提示再扫条码
            if (!Utils.isEmpty(outBoxCode) && Utils.isEmpty(securityCode)) {
                buff.setValue("msg", Lang.as("外箱箱号扫描成功！"));
                return new RedirectPage(this, "TFrmTranAA.securityCode");
            }
            // 如果为网址，解析专用条码
            if (securityCode.startsWith("http")) {
                // When the scan is a link, only its "c" query parameter is used as the code.
                securityCode = (String) TotalSecurityEntity.getQueryParams(securityCode).get("c");
            }
            ServiceSign svr;
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            headIn.setValue("OutBoxCode_", outBoxCode);
            headIn.setValue("PartCode_", partCode);
            // Only additions are tied to a receipt number and item. Deletion goes by barcode, box
            // and part.
            if (num > 0) {
                headIn.setValue("ABNo_", abNo);
                headIn.setValue("ABIt_", abIt);
                svr = ManufactureServices.TAppTranAA.appendSecurityAB.callLocal(this, headIn);
            } else {
                svr = ManufactureServices.TAppTranAA.deleteSecurityAB.callLocal(this, headIn);
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
            }
            return new RedirectPage(this, "TFrmTranAA.securityCode");
        }
    }

    // 专用条码删除
    public IPage deleteSecurityAB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.securityCode")) {
            String securityCode = getRequest().getParameter("securityCode");
            String partCode = getRequest().getParameter("partCode");
            LocalService svr = new LocalService(this, ManufactureServices.TAppTranAA.deleteSecurityAB.id());
            // Failure puts the service message on the scan page and marks it as a warning.
            if (!svr.exec("SecurityCode_", securityCode, "PartCode_", partCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmTranAA.securityCode");
        }
    }

    // 把已扫描到的条码更新进入库单中
    private void appendToAB(double num, String barcode) throws WorkingException {
        // This uses the modify page's buffer, so tbNo is the document currently being edited.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify");
             TranAARecord obj = new TranAARecord(this)) {
            String abNo = buff.getString("tbNo");
            // The sign of the scanned quantity is kept here because num is overwritten below with
            // the line's accumulated total. Only this original sign decides whether the barcode
            // link is saved or deleted.
            double oldNum = num;
            LocalService svr1 = new LocalService(this, ManufactureServices.SvrPartBarcode.searchBarcode.id());
            if (!svr1.exec("Barcode_", barcode)) {
                throw new WorkingException(svr1.message());
            }
            String purNo = svr1.dataOut().getString("TBNo_");
            int purIt = svr1.dataOut().getInt("It_");
            String partCode = svr1.dataOut().getString("PartCode_");
            LocalService svr2 = new LocalService(this, ManufactureServices.SvrPartBarcode.checkBarcode.id());
            // A positive scan needs this check to pass. A negative (return) scan needs it to fail,
            // because a passing check means the barcode has not been scanned yet.
            if (!svr2.exec("Barcode_", barcode)) {
                if (num > 0) {
                    throw new WorkingException(svr2.message());
                }
                //负数通过
            } else {
                if (num < 0) {
                    throw new WorkingException(Lang.as("该条码还未扫描过，不允许做退回扫描！"));
                }
            }
            DataSet dsAB = obj.open(abNo);
            String supCode = dsAB.head().getString("SupCode_");
            // This array and targetFields are read in step by position, so they must keep the same
            // length and order. The order's TBNo_/It_ become PurNo_/PurIt_ on the receipt line.
            String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "CWCode_", "Remark_"};
            String[] targetFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "CWCode_", "Remark_"};
            ServiceSign svr3 = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, DataRow.of("SupCode_", supCode, "TBNo_", purNo, "It_", purIt, "PartCode_", partCode));
            if (svr3.isFail()) {
                throw new WorkingException(svr3.message());
            }
            DataSet data = svr3.dataOut();
            if (data.eof()) {
                throw new WorkingException(Lang.as("未找到该条码对应的订单记录，无法添加！"));
            }
            // A line with the same part, order number and order item takes the scanned quantity on
            // top of what it already has. For example, 5 plus a scan of 1 gives 6, and 5 plus a
            // scan of -1 gives 4.
            if (dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, purNo, purIt)) {
                dsAB.edit();
                num += dsAB.getDouble("Num_");
                dsAB.setValue("Num_", num);
                // 重新计算金额
                dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
            } else {
                dsAB.append();
                dsAB.copyRecord(data.current(), sourceFields, targetFields);
                // A new line is numbered by its record position in the document.
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("TBNo_", abNo);
                dsAB.setValue("Num_", num);
                // 是否赠送，赠送不计算金额
                dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                dsAB.setValue("OriAmount_", dsAB.getBoolean("IsFree_") ? 0 : dsAB.getDouble("Num_") * dsAB.getDouble("OriUP_"));
                // 重新计算Num1
                if (dsAB.getDouble("Rate1_") != 0) {
                    dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                } else {
                    dsAB.setValue("Num1_", 0);
                }
                dsAB.setValue("Final_", false);
            }
            //如果用户录入的数量 > 未结数量
            if (dsAB.getDouble("Num_") > data.getDouble("NotFNum")) {
                dsAB.edit();
                dsAB.setValue("Num_", data.getDouble("NotFNum"));
            }
            // 委外入库 数量小于等于0 删除该物件
            if (dsAB.getInt("Num_") <= 0) {
                dsAB.delete();

            }
            // The document is saved before the barcode link is written, so a failed save leaves
            // the link untouched.
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            //条码关联单号
            DataRow headIn = DataRow.of("TBNo_", purNo, "It_", purIt, "Barcode_", barcode, "ABNo_", abNo);
            ServiceSign svr4;
            if (oldNum > 0) {
                svr4 = ManufactureServices.SvrPartBarcode.saveBarcode.callLocal(this, headIn);
            } else {
                svr4 = ManufactureServices.SvrPartBarcode.deleteTranBarcode.callLocal(this, headIn);
            }
            if (svr4.isFail()) {
                throw new WorkingException(svr4.message());
            }
            // 购物车累加数量
            ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
            // The cart is given the number of lines in the document, not the total quantity.
            shopping.write(TBType.AA, abNo, dsAB.size());
        }
    }

    // 委外入库单结账
    public IPage accounts() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/TFrmTranAB.js");
        UIHeader header = jspPage.getHeader();
        // 添加导航菜单
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("委外入库单结账"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("现金付款金额必须输入，若为0，则全部记入应付账款！"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('accFrom','modify')");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify");
             TranAARecord obj = new TranAARecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dataSet = obj.open(tbNo);
            // Only an empty string stops the run here.
            DataValidateException.stopRun(Lang.as("委外入库单单号未找到，请确认是否存在！"), "".equals(tbNo));
            DataRow head = dataSet.head();
            // 存在币别明细表，才校验币别
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            if (isOrderMenu && !currency.equals(defCurrency)) {
                buff.setValue("msg", Lang.as("当前单据币别不是默认币别，不允许结账！"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAA.accounts");
            search.setId("accFrom");
            search.setRecord(head);
            new StringField(search, Lang.as("本单金额"), "TOriAmount_").setReadonly(true);
            DoubleField PayAmount = new DoubleField(search, Lang.as("现金付款"), "PayAmount_");
            PayAmount.setOninput("payAmount(this);");
            DoubleField GiveAmount = new DoubleField(search, Lang.as("找零金额"), "GiveAmount_");
            search.readAll();
            String submit = getRequest().getParameter("opera");
            // Values are saved only when the form is posted with opera=modify. Otherwise the page
            // is just shown.
            if ("modify".equals(submit)) {
                head.setValue("PayAmount_", PayAmount.getDouble());
                head.setValue("GiveAmount_", GiveAmount.getDouble());
                // Cash actually received is payment minus change. For example, 100 paid with 20
                // change gives 80.
                head.setValue("CashAmount_", PayAmount.getDouble() - GiveAmount.getDouble());
                obj.modify();
                buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
        }
        return jspPage;
    }

    // 显示单据的签核记录
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode((html) -> html.print("$('header').hide();"));
        String tbNo = this.getRequest().getParameter("TBNo");
        // Either a missing or an empty number ends the page with a message.
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入委外入库单号！"));
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // A head with no fields means the service returned no sign-off record.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("委外入库单号：%s"), tbNo));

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

    // 审核
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // Only "0" counts as a refusal, and a refusal needs a remark. Any other value,
            // including none, is treated as agreement.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                // Redirecting with flowIt returns the user to the same sign-off step.
                return new RedirectPage(this, String.format("TFrmTranAA.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head();
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // TB_ is the first two characters of the document number, so tbNo must be at least two
            // characters long.
            headIn.setValue("TB_", tbNo.substring(0, 2));
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAA.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // Flags the modify page that a sign-off was just made.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranAA.modify?tbNo=" + tbNo);
        }
    }

    // 单据影音文件-跳转页面
    public IPage uploadFile() throws Exception {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("TPur", Lang.as("进货管理"));
        build.addMenuPath("TFrmTranAA", Lang.as("委外入库单"));
        build.addMenuPath("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        build.setFormId("TFrmTranAA");
        // Security is enabled on the jump, upload and delete paths alike, so the same form id is
        // checked the same way in each.
        build.enableSecurity(true);
        build.setPhotograph(false);
        return build.execute();
    }

    // 单据影音文件-上传文件的操作
    public IPage upload() throws IOException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmTranAA");
        build.enableSecurity(true);
        return build.upload();
    }

    // 单据影音文件-删除文件的操作
    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmTranAA");
        build.enableSecurity(true);
        return build.deleteFile();
    }
}
