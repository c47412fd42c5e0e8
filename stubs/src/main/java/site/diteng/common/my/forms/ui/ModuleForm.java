// Stand-in for the platform's module entry form: lists the forms whose @Webform module is this module, by menu group.
package site.diteng.common.my.forms.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;

public abstract class ModuleForm extends CustomForm {

    /** The module's description, shown beside its forms. */
    public String getModuleReadme() {
        return "";
    }

    /** Codes of forms listed first, in this order; the others follow by name. */
    public void loadMenuOrder(List<String> menus) {
    }

    /** The module code: the module its @Webform names, else the form's code. */
    public String getModule() {
        Webform webform = getClass().getAnnotation(Webform.class);
        return webform != null && !webform.module().isEmpty() ? webform.module() : pageCode();
    }

    /** The forms of the module: the form beans whose @Webform module is this module, this one left out. */
    public List<Class<?>> getMenus() {
        List<Class<?>> items = new ArrayList<>();
        ApplicationContext context = SpringBean.context();
        if (context == null)
            return items;
        String module = getModule();
        for (String beanName : context.getBeanNamesForType(IForm.class)) {
            Class<?> clazz = context.getType(beanName);
            if (clazz == null || clazz == getClass())
                continue;
            Webform webform = clazz.getAnnotation(Webform.class);
            if (webform != null && module.equals(webform.module()))
                items.add(clazz);
        }
        List<String> order = new ArrayList<>();
        loadMenuOrder(order);
        items.sort(Comparator.<Class<?>>comparingInt(clazz -> {
            int index = order.indexOf(clazz.getSimpleName());
            return index < 0 ? Integer.MAX_VALUE : index;
        }).thenComparing(clazz -> clazz.getAnnotation(Webform.class).name()));
        return items;
    }

    /** The @Webform name of the form bean with that code, or null when there is none. */
    public static String getFormName(String formCode) {
        ApplicationContext context = SpringBean.context();
        if (context == null)
            return null;
        for (String beanName : context.getBeanNamesForType(IForm.class)) {
            Class<?> clazz = context.getType(beanName);
            if (clazz != null && clazz.getSimpleName().equals(formCode)) {
                Webform webform = clazz.getAnnotation(Webform.class);
                return webform != null ? webform.name() : formCode;
            }
        }
        return null;
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(pageTitle());
        String readme = getModuleReadme();
        if (readme != null && !readme.isEmpty()) {
            UISheetHelp help = page.getToolBar().getSheetHelp();
            help.addLine(readme);
        }
        Map<MenuGroupEnum, List<Class<?>>> groups = new LinkedHashMap<>();
        for (MenuGroupEnum group : MenuGroupEnum.values())
            groups.put(group, new ArrayList<>());
        for (Class<?> clazz : getMenus())
            groups.get(clazz.getAnnotation(Webform.class).group()).add(clazz);
        for (Map.Entry<MenuGroupEnum, List<Class<?>>> item : groups.entrySet()) {
            if (item.getValue().isEmpty())
                continue;
            UIComponent box = new UIComponent(page.getContent());
            box.setCssClass("module-group");
            new Html(box, "<h3>" + UIComponent.escape(item.getKey().name()) + "</h3>");
            for (Class<?> clazz : item.getValue()) {
                Webform webform = clazz.getAnnotation(Webform.class);
                new Html(box, new UrlRecord(clazz.getSimpleName(), UIComponent.escape(webform.name())).toHtml());
            }
        }
        return page;
    }

    private static class Html extends UIComponent {
        private final String text;

        Html(UIComponent owner, String text) {
            super(owner);
            this.text = text;
        }

        @Override
        public void output(cn.cerc.db.core.HtmlWriter html) {
            html.print(text);
        }
    }
}
