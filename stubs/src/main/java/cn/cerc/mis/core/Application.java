// Stand-in for the platform's bean access: takes beans from the Spring context and hands a handle's session to them.
package cn.cerc.mis.core;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;

public class Application {
    private static final Map<String, String> beanNames = new HashMap<>();
    private static ApplicationContext indexed;

    public static <T> T getBean(Class<T> clazz) {
        return SpringBean.context().getBean(clazz);
    }

    /** The bean of that class; a bean that is a handle gets the session of the given handle. */
    public static <T> T getBean(IHandle handle, Class<T> clazz) {
        T bean = getBean(clazz);
        if (bean instanceof IHandle target && handle != null)
            target.setSession(handle.getSession());
        return bean;
    }

    /** The bean of that id (its Spring name, or the simple name of its class); null when there is none. */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(IHandle handle, String beanId) {
        String name = findBeanName(beanId);
        if (name == null)
            return null;
        T bean = (T) SpringBean.context().getBean(name);
        if (bean instanceof IHandle target && handle != null)
            target.setSession(handle.getSession());
        return bean;
    }

    /**
     * The Spring name of the bean whose name is beanId, or whose name Spring gives to a class of that
     * simple name, or whose class has that simple name; null when the context has none.
     */
    public static synchronized String findBeanName(String beanId) {
        ApplicationContext context = SpringBean.context();
        if (context == null || beanId == null || beanId.isEmpty())
            return null;
        if (context.containsBean(beanId))
            return beanId;
        String name = StringUtils.uncapitalizeAsProperty(beanId);
        if (context.containsBean(name))
            return name;
        if (indexed != context) {
            beanNames.clear();
            for (String item : context.getBeanDefinitionNames()) {
                Class<?> type = context.getType(item);
                if (type != null)
                    beanNames.putIfAbsent(type.getSimpleName(), item);
            }
            indexed = context;
        }
        return beanNames.get(beanId);
    }
}
