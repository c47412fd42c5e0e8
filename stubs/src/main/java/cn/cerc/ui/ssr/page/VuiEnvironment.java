// Stand-in for the framework's environment of a configurable page: runs the matching plugins and keeps the data they attach.
package cn.cerc.ui.ssr.page;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.ssr.source.VuiListSupplier;
import cn.cerc.ui.ssr.source.VuiMapSupplier;

public class VuiEnvironment {
    private final Map<String, Object> suppliers = new LinkedHashMap<>();
    private String pageCode;

    public VuiEnvironment() {
    }

    public VuiEnvironment(String pageCode) {
        this.pageCode = pageCode;
    }

    public String getPageCode() {
        return pageCode;
    }

    public VuiEnvironment setPageCode(String pageCode) {
        this.pageCode = pageCode;
        return this;
    }

    private static String key(Class<?> clazz, String title) {
        return clazz.getSimpleName() + ":" + title;
    }

    public VuiEnvironment attachData(Class<?> clazz, String title, Map<String, String> data) {
        suppliers.put(key(clazz, title),
                clazz == VuiListSupplier.class ? new VuiListSupplier(data.values()) : new VuiMapSupplier(data));
        return this;
    }

    public VuiEnvironment attachData(Class<?> clazz, String title, Enum<?>[] data) {
        suppliers.put(key(clazz, title),
                clazz == VuiListSupplier.class ? new VuiListSupplier(data) : new VuiMapSupplier(data));
        return this;
    }

    /** The data attached under the title for that supplier kind, as key -> text; null when none. */
    public Map<String, String> getData(Class<?> clazz, String title) {
        Object supplier = suppliers.get(key(clazz, title));
        if (supplier instanceof VuiMapSupplier map)
            return map.items();
        if (supplier instanceof VuiListSupplier list)
            return list.toMap();
        return null;
    }

    public Map<String, Object> getSuppliers() {
        return suppliers;
    }

    /** Runs every IVuiPlugins bean whose @VuiMatches matches the page code ("FormName.method"). */
    public VuiEnvironment install(IForm form) {
        ApplicationContext context = SpringBean.context();
        if (context == null || pageCode == null)
            return this;
        for (IVuiPlugins plugin : context.getBeansOfType(IVuiPlugins.class).values()) {
            VuiMatches matches = plugin.getClass().getAnnotation(VuiMatches.class);
            if (matches == null || pageCode.matches(matches.value()))
                plugin.install(this, form);
        }
        return this;
    }
}
