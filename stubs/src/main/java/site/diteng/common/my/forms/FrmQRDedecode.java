// Stand-in for the platform's scan page of a station (pad): a scanned QR code (its address .../i.<code>, or the code)
// opens the form that the code was made for, as /i.<code> does; a message a decoder left for it (buffer FrmQRDedecode of the user) shows once.
package site.diteng.common.my.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
public class FrmQRDedecode extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("扫码");
        String scan = getRequest().getParameter("scanInput");
        if (Utils.isNotEmpty(scan)) {
            String code = scan.trim().substring(scan.trim().lastIndexOf('/') + 1).replaceFirst("^i\\.", "");
            DataSet dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
            if (dataQR.isOk() && Utils.isNotEmpty(dataQR.getString("class_")))
                return new RedirectPage(this, dataQR.getString("class_")).put("code", code);
            page.setMessage(UIComponent.escape(dataQR.isFail() ? dataQR.message() : "二维码 " + code + " 没有对应的页面"));
            page.addScriptCode(html -> html.print("playWarnVoice();"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQRDedecode")) {
            if (Utils.isNotEmpty(buff.getString("msg"))) {
                page.setMessage(UIComponent.escape(buff.getString("msg")));
                if (buff.getBoolean("warn"))
                    page.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("msg", "");
                buff.setValue("warn", "");
            }
        }
        UIForm form = new UIForm(page.getContent());
        form.setId("scanForm");
        form.setAction("FrmQRDedecode");
        new UIInput(form).setName("scanInput");
        page.addScriptCode(html -> html.print("initPadScanInput('scanInput');initScanEvent();"));
        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
