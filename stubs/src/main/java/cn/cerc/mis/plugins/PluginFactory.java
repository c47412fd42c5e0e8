// Stand-in for the platform's plugin lookup: the Spring beans of a plugin interface that serve the current company.
package cn.cerc.mis.plugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.ConfigReader;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;

/**
 * Which companies a plugin bean serves is a setting, "plugin.Name=corpNo,corpNo", Name being the simple name of
 * the bean's class or of a class or interface it extends (e.g. plugin.Customer_JiangShan for every plugin that
 * implements that customer mark). Without such a setting a plugin serves no company, and a mark is off.
 */
public class PluginFactory {

    /**
     * Whether the customisation marked by the class (e.g. a customer mark) is on for the handle's company: the
     * mark itself is set for the company, or a bean of that type serves it.
     */
    public static boolean enabled(IHandle handle, Class<?> clazz) {
        if (serves(handle, clazz))
            return true;
        for (Object bean : SpringBean.context().getBeansOfType(clazz).values()) {
            if (serves(handle, bean.getClass()))
                return true;
        }
        return false;
    }

    public static <T extends Plugin> List<T> getPlugins(IHandle handle, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        for (T bean : SpringBean.context().getBeansOfType(clazz).values()) {
            if (serves(handle, bean.getClass()))
                result.add(bean);
        }
        return result;
    }

    public static <T extends Plugin> Optional<T> getPlugin(IHandle handle, Class<T> clazz) {
        return getPlugins(handle, clazz).stream().findFirst();
    }

    private static boolean serves(IHandle handle, Class<?> clazz) {
        if (clazz == null || clazz == Object.class)
            return false;
        String corps = ConfigReader.instance().getProperty("plugin." + clazz.getSimpleName(), "");
        if (Arrays.stream(corps.split(",")).map(String::trim).anyMatch(corp -> corp.equals(handle.getCorpNo())))
            return true;
        for (Class<?> item : clazz.getInterfaces()) {
            if (serves(handle, item))
                return true;
        }
        return serves(handle, clazz.getSuperclass());
    }
}
