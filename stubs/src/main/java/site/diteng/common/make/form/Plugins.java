// Stand-in for the platform's form extension points: hands a page part to the customer plugins of the form and function, i.e. the plugin beans serving the company that implement an interface named Plugin_<Form>_<func> and have a method <func>_attach<Kind> taking these arguments.
package site.diteng.common.make.form;

import java.lang.reflect.Method;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

public class Plugins {

    public static void attachDataTotal(IHandle form, Object section, Object dataOut, String funcCode) {
        attach(form, funcCode, "DataTotal", section, dataOut);
    }

    public static void attachPrint(IHandle form, Object section, Object svr, String funcCode) {
        attach(form, funcCode, "Print", section, svr);
    }

    public static void attachPrint(IHandle form, Object section, String tbNo, Object export, Object data,
            String funcCode) {
        attach(form, funcCode, "Print", section, tbNo, export, data);
    }

    public static void attachMenu(IHandle form, Object section, String funcCode) {
        attach(form, funcCode, "Menu", section);
    }

    public static void attachFooter(IHandle form, Object footer, String funcCode) {
        attach(form, funcCode, "Footer", footer);
    }

    public static void attachImport(IHandle form, Object section, Object data, String funcCode) {
        attach(form, funcCode, "Import", section, data);
    }

    private static void attach(IHandle form, String funcCode, String kind, Object... args) {
        String name = "Plugin_" + form.getClass().getSimpleName() + "_" + funcCode;
        for (Plugin plugin : PluginFactory.getPlugins(form, Plugin.class)) {
            if (!implementsNamed(plugin.getClass(), name))
                continue;
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(funcCode + "_attach" + kind)
                        && method.getParameterCount() == args.length) {
                    try {
                        method.invoke(plugin, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
    }

    private static boolean implementsNamed(Class<?> clazz, String name) {
        if (clazz == null)
            return false;
        for (Class<?> item : clazz.getInterfaces())
            if (item.getSimpleName().equals(name) || implementsNamed(item, name))
                return true;
        return implementsNamed(clazz.getSuperclass(), name);
    }
}
