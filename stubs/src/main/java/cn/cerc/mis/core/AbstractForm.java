// Stand-in for the framework's base form: keeps session, request and response, and calls a screen method by name.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import cn.cerc.db.core.ISession;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class AbstractForm implements IForm {
    private ISession session;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private AppClient client;

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public void setRequest(HttpServletRequest request) {
        this.request = request;
        this.client = null;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    @Override
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public AppClient getClient() {
        if (client == null)
            client = new AppClient(request);
        return client;
    }

    public boolean isPhone() {
        return getClient().isPhone();
    }

    /** The screen the form shows when no method is named. */
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * Invokes the public no-argument method funcId ("execute" when empty) and, when it gives an IPage,
     * returns that page's execute(). A missing method throws NoSuchMethodException.
     */
    public String callDefault(String funcId) throws Exception {
        String name = funcId == null || funcId.isEmpty() ? "execute" : funcId;
        Method method = getClass().getMethod(name);
        if (Modifier.isStatic(method.getModifiers()))
            throw new NoSuchMethodException(name);
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception ex)
                throw ex;
            throw e;
        }
        if (result instanceof IPage page)
            return page.execute();
        return result == null ? null : String.valueOf(result);
    }

    @Override
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }
}
