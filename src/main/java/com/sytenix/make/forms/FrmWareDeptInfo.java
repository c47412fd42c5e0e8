/*
 * Turns a scanned QR code into a redirect, and renders a mobile page that shows one asset's
 * details. execute sends the request's "code" parameter to the QR-code service. If that call
 * fails, it logs the message and redirects to "install". Otherwise it parses the JSON in the
 * result's data_ field and redirects to that record's actual_url_. detail is a separate entry
 * point: it reads AssetNo_ from the request, loads the asset through the local finance service and
 * writes its fields as text lines into a sheet card.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIText;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetCard;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Webform(module = "pa", name = "资产信息", group = MenuGroupEnum.其它工具)
@Permission("guest")
@Component
@Scope("prototype")
public class FrmWareDeptInfo extends AbstractForm {
    private final static Logger log = LoggerFactory.getLogger(FrmWareDeptInfo.class);

    /**
     * Nothing is rendered here; every path ends in a RedirectPage, whether the QR lookup succeeds
     * or fails.
     */
    public IPage execute() throws Exception {
        // 二维码的信息
        String code = getRequest().getParameter("code");
        // 查询二维码的信息
        DataSet svr = CspServer.target(ApiQRCode.class).scanCodeNoJudgment(this, DataRow.of("code_", code));
        // A failed lookup is logged only on the server side, and the user is sent to "install"
        // without seeing the service's message.
        if (svr.isFail()) {
            log.error(svr.message());
            return new RedirectPage(this, "install");
        }
        // The service returns the decoded payload as a JSON string in data_, so it is parsed into
        // a DataRow before any field is read.
        DataRow data = new DataRow().setJson(svr.getString("data_"));
        String assetNo = data.getString("AssetNo_");
        if (Utils.isEmpty(assetNo)) {
            assetNo = "install";
        }
        if (isPhone(getRequest())) {
            assetNo += "&device=phone";
        }
        // The redirect target comes straight from the QR record, so the record itself decides the
        // destination page.
        String actualUrl = data.getString("actual_url_");
        return new RedirectPage(this, actualUrl);
    }

    /**
     * Static, so every form instance shares one list, filled once when the class loads. Each entry
     * is lower-cased so it can be compared with the lower-cased User-Agent in isPhone.
     */
    public static final List<String> MOBILE_CLIENTS = new ArrayList<>();

    static {
        MOBILE_CLIENTS.add("apicloud".toLowerCase());
        MOBILE_CLIENTS.add("/AppleWebKit.*Mobile.*/".toLowerCase());
        MOBILE_CLIENTS.add("Mobile".toLowerCase());
        MOBILE_CLIENTS.add("Android".toLowerCase());
        MOBILE_CLIENTS.add("Adr".toLowerCase());
        MOBILE_CLIENTS.add("iPhone".toLowerCase());
        MOBILE_CLIENTS.add("iPad".toLowerCase());
        MOBILE_CLIENTS.add("MicroMessenger".toLowerCase());
        MOBILE_CLIENTS.add("alipayclient".toLowerCase());
    }

    /**
     * A missing or empty User-Agent counts as a phone. Otherwise the check is a case-insensitive
     * substring test: "Mozilla/5.0 (Linux; Android 12)" becomes "...android 12)", which contains
     * "android", so the result is true.
     */
    public boolean isPhone(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        if (Utils.isEmpty(userAgent)) {
            return true;
        }
        String agent = userAgent.toLowerCase();
        return MOBILE_CLIENTS.stream().anyMatch(agent::contains);
    }

    /**************************************** 以下是手机端 *****************************************/
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置标题及左侧菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmWorkPlan", Lang.as("部门资产查询"));
        header.setPageTitle(Lang.as("资产信息"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 页面标题
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("资产详情"));

        //导入专用的css
        jspPage.addCssFile("css/sheetCard.css");
        // 数据
        String assetNo = getRequest().getParameter("AssetNo_");
        // Without an asset number there is nothing to query, so the page returns early with only
        // the header, toolbar and this message.
        if (Utils.isEmpty(assetNo)) {
            jspPage.setMessage(Lang.as("资产单号不允许为空！"));
            return jspPage;
        }

        DataSet dataOut = new DataSet();
        // callLocal runs the finance service in-process with the asset number as its only input.
        // On failure, the service's own message is shown instead of the card.
        ServiceSign svr = FinanceServices.SvrWareDept.getWareDept.callLocal(this, DataRow.of("AssetNo_", assetNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        dataOut = svr.dataOut();

        UISheetCard section1 = new UISheetCard(jspPage.getDocument().getContent());
        section1.setCaption(Lang.as("资产信息"));
        new UIText(section1).setText(String.format(Lang.as("资产编号：%s"), assetNo));
        new UIText(section1).setText(String.format(Lang.as("部门：%s"), dataOut.getString("DeptName_")));
        new UIText(section1).setText(String.format(Lang.as("单位：%s"), dataOut.getString("Unit_")));
        new UIText(section1).setText(String.format(Lang.as("资产类别：%s"), dataOut.getString("ClassName_")));
        new UIText(section1).setText(String.format(Lang.as("资产名称：%s"), dataOut.getString("WareName_")));
        new UIText(section1).setText(String.format(Lang.as("规格：%s"), dataOut.getString("WareSpec_")));
        // The out date is appended only when OutDate_ is non-empty. With no out date, the line is
        // the in date followed by a trailing space and nothing else.
        new UIText(section1).setText(String.format(Lang.as("入库时间：%s %s"), dataOut.getFastDate("InDate_"), Utils.isEmpty(dataOut.getString("OutDate_")) ? "" : (Lang.as("领用时间：") + dataOut.getFastDate("OutDate_"))));
        new UIText(section1).setText(String.format(Lang.as("总折旧月份：%s"), dataOut.getInt("TotalDeprecationMonth_")));
        new UIText(section1).setText(String.format(Lang.as("已折旧月份：%s"), dataOut.getInt("DeprecationMonth_")));

        return jspPage;
    }

    /**
     * Dispatch of named functions, such as detail, is left entirely to the default handler.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
