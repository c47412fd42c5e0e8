// Stand-in for the platform's kanban form: a board of the data cards (services marked @CardGroup) of a module.
package site.diteng.common.my.forms.ui;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Description;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.other.CardGroup;

public abstract class KanbanForm extends CustomForm {

    /** The board of manufacturing: the cards of the TMake group. */
    protected boolean isManufacturing() {
        return false;
    }

    /** The card group shown: TMake for manufacturing, else the module of the form. */
    public String getCardGroup() {
        if (isManufacturing())
            return "TMake";
        Webform webform = getClass().getAnnotation(Webform.class);
        return webform != null ? webform.module() : pageCode();
    }

    /** Each card of the group: its title and its rows in a table, or the message of its failure. */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(pageTitle());
        ApplicationContext context = SpringBean.context();
        String group = getCardGroup();
        for (String beanName : context.getBeanNamesForAnnotation(CardGroup.class)) {
            Class<?> clazz = context.getType(beanName);
            CardGroup card = clazz == null ? null : clazz.getAnnotation(CardGroup.class);
            if (card == null || !group.equals(card.value()))
                continue;
            Description description = clazz.getAnnotation(Description.class);
            String title = description != null ? description.value() : clazz.getSimpleName();
            ServiceSign svr = new ServiceSign(clazz.getSimpleName()).callLocal(this, new DataSet());
            StringBuilder sb = new StringBuilder("<div class=\"module-group\"><h3>" + UIComponent.escape(title) + "</h3>");
            if (svr.isFail())
                sb.append("<div>").append(UIComponent.escape(svr.message())).append("</div>");
            else
                table(sb, svr.dataOut());
            sb.append("</div>");
            page.appendContent(html -> html.print(sb.toString()));
        }
        return page;
    }

    private static void table(StringBuilder sb, DataSet dataSet) {
        sb.append("<table><tr>");
        for (String code : dataSet.fields().names())
            sb.append("<th>").append(UIComponent.escape(name(dataSet, code))).append("</th>");
        sb.append("</tr>");
        for (DataRow row : dataSet) {
            sb.append("<tr>");
            for (String code : dataSet.fields().names())
                sb.append("<td>").append(UIComponent.escape(row.getString(code))).append("</td>");
            sb.append("</tr>");
        }
        sb.append("</table>");
    }

    private static String name(DataSet dataSet, String code) {
        String name = dataSet.fields().get(code).name();
        return name == null || name.isEmpty() ? code : name;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
