/*
 * Decodes a work-plan QR code into a redirect to FrmWorkPlanInfo. A tbNo passed directly in the
 * request skips decoding entirely. Otherwise the "code" parameter is sent to the QR service's
 * download, the JSON in its data_ field is parsed, and that record's tbNo is forwarded. A failed
 * lookup or an empty number shows a message on a page instead of redirecting.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Component("wpInfo")
@Webform(module = "TMake", name = "派工单解码", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmWorkPlanDecorder extends CustomForm {
    private final static Logger log = LoggerFactory.getLogger(FrmWorkPlanDecorder.class);

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        String tbNo = getRequest().getParameter("tbNo");
        // tbNo takes precedence: if both tbNo and code are present, code is ignored and the QR
        // service is never called.
        if (Utils.isNotEmpty(tbNo)) {
            String url = UrlRecord.builder("FrmWorkPlanInfo").put("tbNo", tbNo).build().getUrl();
            return new RedirectPage(this, url);
        }

        // 二维码的信息
        String code = getRequest().getParameter("code");
        // 查询二维码的信息
        DataSet dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
        // The callback copies the failure message onto the page before it is logged, so the user
        // sees the same text.
        if (dataQR.isFail(jspPage::setMessage)) {
            log.error(dataQR.message());
            return jspPage;
        }

        DataRow data = new DataRow().setJson(dataQR.getString("data_"));
        var value = data.getString("tbNo");
        // An empty number in the decoded payload stops here, so no redirect is made to an info
        // page without a tbNo.
        if (Utils.isEmpty(value)) {
            jspPage.setMessage(Lang.as("派工单号不允许为空！"));
            return jspPage;
        }

        // Built the same way as the shortcut above, with the decoded number as the tbNo parameter;
        // for example, a payload tbNo of WP001 leads to FrmWorkPlanInfo with tbNo=WP001.
        String url = UrlRecord.builder("FrmWorkPlanInfo").put("tbNo", value).build().getUrl();
        return new RedirectPage(this, url);
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
