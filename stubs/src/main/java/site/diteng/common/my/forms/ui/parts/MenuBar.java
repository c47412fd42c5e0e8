// Stand-in for the platform's menu bar bean: the HTML of a form's menu path (its module, then the form), as the page header shows it.
package site.diteng.common.my.forms.ui.parts;

import org.springframework.stereotype.Component;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.mvc.IMenuBar;
import site.diteng.common.my.forms.ui.ModuleForm;

@Component
public class MenuBar implements IMenuBar {

    @Override
    public String buildMenusBar(IForm form) {
        StringBuilder html = new StringBuilder("<span class=\"menus\">");
        Webform webform = form.getClass().getAnnotation(Webform.class);
        if (webform != null) {
            String module = webform.module();
            String name = module.isEmpty() ? null : ModuleForm.getFormName(module);
            if (name != null && !module.equals(form.getId()))
                html.append(new UrlRecord(module, name).toHtml());
            html.append(new UrlRecord(form.getId(), webform.name()).toHtml());
        }
        return html.append("</span>").toString();
    }
}
