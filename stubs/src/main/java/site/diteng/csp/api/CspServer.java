// Stand-in for the platform's central server: the central server is not here, so target(ApiX.class) hands out the local replacement of that API (the Spring bean that implements it, or its ApiXLocal class), which does the same work.
package site.diteng.csp.api;

import java.util.Map;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.SpringBean;

public final class CspServer {

    private CspServer() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T target(Class<T> clazz) {
        ApplicationContext context = SpringBean.context();
        if (context != null) {
            Map<String, T> beans = context.getBeansOfType(clazz);
            if (!beans.isEmpty())
                return beans.values().iterator().next();
        }
        try {
            return (T) Class.forName(clazz.getName() + "Local").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no local replacement of " + clazz.getName(), e);
        }
    }

    /** The row a call sends: its first record, or its head when it has none. */
    static cn.cerc.db.core.DataRow firstRow(cn.cerc.db.core.DataSet dataIn) {
        if (dataIn == null)
            return new cn.cerc.db.core.DataRow();
        return dataIn.size() > 0 ? dataIn.getRow(0) : dataIn.head();
    }
}
