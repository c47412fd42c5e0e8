// Stand-in for the platform's decoder of document QR codes (serial labels, report documents): the code's data names the
// company (corp_no_), the document (tb_no_) and the page that opens it (tran_url_), which is opened with tbNo.
package site.diteng.common.my.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
public class FrmSpecialDecoder extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        DataSet dataQR = CspServer.target(ApiQRCode.class).download(this,
                DataRow.of("code_", getRequest().getParameter("code")));
        if (dataQR.isFail())
            return page.setMessage(UIComponent.escape(dataQR.message()));
        DataRow data = new DataRow().setJson(dataQR.getString("data_"));
        if (!getCorpNo().equals(data.getString("corp_no_")))
            return page.setMessage("单据绑定的公司与当前用户公司不一致");
        return new RedirectPage(this, data.getString("tran_url_")).put("tbNo", data.getString("tb_no_"));
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
