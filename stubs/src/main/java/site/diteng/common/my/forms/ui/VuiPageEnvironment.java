// Stand-in for the platform's configurable page of a form: runs the page's plugins and shows the page with what they attach.
package site.diteng.common.my.forms.ui;

import java.util.Map;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.page.VuiEnvironment;
import cn.cerc.ui.ssr.source.VuiListSupplier;
import cn.cerc.ui.ssr.source.VuiMapSupplier;
import site.diteng.common.my.forms.ui.parts.UISheetLine;

public abstract class VuiPageEnvironment extends VuiEnvironment {
    private final IForm form;

    protected VuiPageEnvironment(IForm form, String method) {
        super(form.getId() + "." + method);
        this.form = form;
        install(form);
    }

    public IForm getForm() {
        return form;
    }

    /** The page of the form: its title, and the option lists the plugins attached, one sheet each. */
    public IPage getPage() {
        UICustomPage page = new UICustomPage(form);
        for (String key : getSuppliers().keySet()) {
            String[] parts = key.split(":", 2);
            Class<?> clazz = VuiListSupplier.class.getSimpleName().equals(parts[0]) ? VuiListSupplier.class
                    : VuiMapSupplier.class;
            Map<String, String> data = getData(clazz, parts[1]);
            if (data == null)
                continue;
            UISheetLine sheet = new UISheetLine(page.getToolBar());
            sheet.setCaption(parts[1]);
            data.forEach((code, name) -> sheet.addLine(UIComponent.escape(code) + "：" + UIComponent.escape(name)));
        }
        return page;
    }
}
