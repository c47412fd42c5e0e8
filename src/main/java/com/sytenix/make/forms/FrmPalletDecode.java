/*
 * Turns a scanned pallet QR code into a redirect. The `code` request parameter is sent to the QR
 * download API, whose `data_` JSON provides company, work number, pallet code and a target URL.
 * The user is redirected to that URL with `wkNo` and `palletCode` appended. Processing stops with
 * a page message if the QR company is not the current user's company or is missing from the
 * company cache.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Scope("prototype")
@Webform(module = "my", name = "外箱码解析器", group = MenuGroupEnum.日常操作)
@Permission
@Component
public class FrmPalletDecode extends CustomForm {

    private static final Logger log = LoggerFactory.getLogger(FrmPalletDecode.class);

    @Autowired
    private OurInfoList ourList;

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        String code = getRequest().getParameter("code");
        DataSet dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of(
                "code_", code
        ));
        // A failed download puts the API message on the page and in the log, then returns without
        // redirecting.
        if (dataQR.isFail(jspPage::setMessage)) {
            log.error(dataQR.message());
            return jspPage;
        }

        // The payload arrives as a JSON string in `data_` and must be parsed before reading pallet
        // fields.
        DataRow data = new DataRow().setJson(dataQR.getString("data_"));
        String corpNo = data.getString("corp_no_");
        String wkNo = data.getString("wk_no_");
        String palletCode = data.getString("pallet_code_");
        String palletUrl = data.getString("pallet_url_");

        // Comparing against the session company comes first, so a foreign code never reaches the
        // cache lookup.
        if (!corpNo.equals(getCorpNo())) {
            jspPage.setMessage(Lang.as("单据绑定的公司与当前用户公司不一致"));
            return jspPage;
        }

        Optional<OurInfoEntity> optional = ourList.get(corpNo);
        if (optional.isEmpty()) {
            jspPage.setMessage(Lang.as("无效的二维码信息，二维码帐套不存在"));
            return jspPage;
        }

        // The base address is taken from `pallet_url_` in the payload, with the work number and
        // pallet code added as query parameters.
        UrlRecord.Builder builder = UrlRecord.builder(palletUrl)
                .put("wkNo", wkNo)
                .put("palletCode", palletCode);

        String url = builder.build().getUrl();

        return new RedirectPage(this, url);

    }

    /**
     * Non-`execute` function calls use the base form's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
