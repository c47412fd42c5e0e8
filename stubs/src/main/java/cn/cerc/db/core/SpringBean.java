// Stand-in for the platform's access to the Spring context that the start created.
package cn.cerc.db.core;

import org.springframework.context.ApplicationContext;

public final class SpringBean {
    private static ApplicationContext context;

    private SpringBean() {
    }

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext context() {
        return context;
    }

    public static <T> T get(Class<T> clazz) {
        return context.getBean(clazz);
    }

    public static <T> T get(String beanId, Class<T> clazz) {
        return context.getBean(beanId, clazz);
    }
}
