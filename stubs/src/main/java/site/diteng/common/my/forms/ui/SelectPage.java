// Stand-in for the platform's product picker of a document: search parts, tick them with quantities, add them as lines.
package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;

/**
 * Works in two posts against the same pageCode. The first shows up to 200 parts of the user's
 * corporation, ordered by code, with an optional price column. The second, with opera=append,
 * reads each ticked code's quantity (1 when blank) and passes the list to the form's appendBody
 * when the form is a ShoppingForm. It then stores the outcome message in the user's form buffer
 * under the owner page and redirects there.
 */
public class SelectPage {
    private final IForm form;
    private final String pageCode;
    private boolean showPrice;

    public SelectPage(IForm form, String pageCode) {
        this.form = form;
        this.pageCode = pageCode;
    }

    /** The document screen the parts go to: FormName.modify, else the form's own modify screen (modifyPur). */
    public String getOwnerPage() {
        TreeSet<String> screens = new TreeSet<>();
        for (Method method : form.getClass().getMethods())
            if (method.getName().startsWith("modify") && method.getParameterCount() == 0
                    && IPage.class.isAssignableFrom(method.getReturnType()))
                screens.add(method.getName());
        // For example, with only modifyPur and modifySale and no plain modify, the TreeSet gives
        // modifyPur, so a pageCode of "FrmA.selectProduct" yields "FrmA.modifyPur".
        String screen = screens.isEmpty() || screens.contains("modify") ? "modify" : screens.first();
        return pageCode.split("\\.")[0] + "." + screen;
    }

    public SelectPage setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
        return this;
    }

    /**
     * Without opera=append: the parts matching SearchText_ (code, name or spec) with a check box (items) and a
     * quantity (num_code). With it: the ticked parts go to the form's appendBody, and the document screen shows
     * the result. params are field/value pairs kept on the page as hidden inputs.
     */
    public IPage exec(Object... params) {
        JspPageDialog page = new JspPageDialog(form);
        page.addMenuPath(getOwnerPage(), "返回单据");
        page.getHeader().setPageTitle("选择商品");
        if ("append".equals(form.getRequest().getParameter("opera")))
            return append(page);
        String text = form.getRequest().getParameter("SearchText_");
        String search = text == null ? "" : text.trim();
        List<DataRow> parts = new ArrayList<>();
        MysqlDatabase.query("select Code_,Desc_,Spec_,Unit_" + (showPrice ? ",InUP_" : "")
                + " from PartInfo where CorpNo_=? and (Code_ like ? or Desc_ like ? or Spec_ like ?) order by Code_ limit 200",
                List.of(form.getCorpNo(), "%" + search + "%", "%" + search + "%", "%" + search + "%"), parts::add,
                DataRow::new);
        boolean price = showPrice;
        page.appendContent(html -> {
            html.print("<form method=\"post\" action=\"" + UIComponent.escape(pageCode) + "\">");
            html.print("<label>查询条件</label><input type=\"text\" name=\"SearchText_\" value=\""
                    + UIComponent.escape(search) + "\" autofocus> <button type=\"submit\">查询</button></form>");
            html.print("<form method=\"post\" id=\"selectForm\" action=\"" + UIComponent.escape(pageCode) + "\">");
            html.print("<input type=\"hidden\" name=\"opera\" value=\"append\">");
            for (int i = 0; i + 1 < params.length; i += 2)
                html.print("<input type=\"hidden\" name=\"" + UIComponent.escape(params[i]) + "\" value=\""
                        + UIComponent.escape(params[i + 1]) + "\">");
            html.print("<table><tr><th></th><th>料号</th><th>品名</th><th>规格</th><th>单位</th>"
                    + (price ? "<th>单价</th>" : "") + "<th>数量</th></tr>");
            for (DataRow row : parts) {
                String code = UIComponent.escape(row.getString("Code_"));
                html.print("<tr><td><input type=\"checkbox\" name=\"items\" value=\"" + code + "\"></td><td>" + code
                        + "</td><td>" + UIComponent.escape(row.getString("Desc_")) + "</td><td>"
                        + UIComponent.escape(row.getString("Spec_")) + "</td><td>"
                        + UIComponent.escape(row.getString("Unit_")) + "</td>"
                        + (price ? "<td>" + UIComponent.escape(row.getString("InUP_")) + "</td>" : "")
                        + "<td><input type=\"number\" step=\"any\" name=\"num_" + code + "\" value=\"1\" style=\"width:6em\"></td></tr>");
            }
            html.print("</table></form>");
        });
        page.getFooter().setCheckAllTargetId("items");
        page.getFooter().addButton("加入单据", "javascript:submitForm('selectForm')");
        return page;
    }

    private IPage append(JspPageDialog page) {
        String[] codes = form.getRequest().getParameterValues("items");
        List<ShopRecord> items = new ArrayList<>();
        if (codes != null) {
            for (String code : codes) {
                String num = form.getRequest().getParameter("num_" + code);
                double value = num == null || num.isBlank() ? 1 : Double.parseDouble(num);
                items.add(new ShopRecord(code, value));
            }
        }
        ShoppingHandle sh = new ShoppingHandle();
        String msg;
        if (items.isEmpty())
            msg = "请选择需要加入单据的商品";
        else if (form instanceof ShoppingForm receiver) {
            try {
                receiver.appendBody(page, sh, items);
            } catch (IOException e) {
                sh.addMessage(e.getMessage());
            }
            msg = sh.getMessages().isEmpty() ? String.format("已加入 %s 个商品", items.size())
                    : String.join("<br>", sh.getMessages());
        } else
            msg = "此单据不接受商品";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), getOwnerPage())) {
            buff.setValue("msg", msg);
        }
        return new RedirectPage(form, getOwnerPage());
    }
}
