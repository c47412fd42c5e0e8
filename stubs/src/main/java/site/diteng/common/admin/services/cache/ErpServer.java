// Stand-in for the platform's access to the ERP of another company: all companies share this database here, so target(ApiX.class, corpNo) answers the local replacement of that API, run as company corpNo.
package site.diteng.common.admin.services.cache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.csp.api.CspServer;

public final class ErpServer {

    private ErpServer() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T target(Class<T> clazz, String corpNo) {
        T local = CspServer.target(clazz);
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz }, (proxy, method, args) -> {
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof IHandle handle)
                        args[i] = new RemoteToken(handle, corpNo);
                }
            }
            try {
                return method.invoke(local, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
