// Stand-in for the platform's shopping cart address: hands the lines ticked on a picker page (products) to the document form's appendBody.
package site.diteng.common.ord.other;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.page.JspPageDialog;

@Component
@Scope("prototype")
public class FrmShopping extends CustomForm {

    /** form: the document form (FrmTranRW ...), products: the ticked values; answers {result, num, msg}. */
    public IPage appendBody() throws IOException {
        JsonPage page = new JsonPage(this);
        String[] products = getRequest().getParameterValues("products");
        Object bean = Application.getBean(this, getRequest().getParameter("form"));
        if (!(bean instanceof ShoppingForm receiver))
            return page.put("result", false).put("msg", "此单据不接受商品");
        if (products == null || products.length == 0)
            return page.put("result", false).put("msg", "请先选择要加入的项目");
        CustomForm form = (CustomForm) receiver;
        form.setRequest(getRequest());
        form.setResponse(getResponse());
        // the receivers read the ticked values from the request
        getRequest().setAttribute("products", products);
        List<ShopRecord> items = new ArrayList<>();
        for (String product : products)
            items.add(new ShopRecord(product, 1));
        ShoppingHandle sh = new ShoppingHandle();
        receiver.appendBody(new JspPageDialog(form), sh, items);
        return page.put("result", sh.getResult()).put("num", sh.getNum())
                .put("msg", String.join("<br>", sh.getMessages()));
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
