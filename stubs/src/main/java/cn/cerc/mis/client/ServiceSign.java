// Stand-in for the platform's service sign: names a service bean and method ("Bean.method") and calls it in process.
package cn.cerc.mis.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;

/**
 * A sign held in a static field names the service; callLocal returns a new sign that carries the input,
 * the output and the handle of that call. The id is "Bean.method", Bean being the simple class name of the
 * service (or its Spring name); an id without a method names a CustomEntityService, whose execute is called.
 */
public class ServiceSign {
    private static final Logger log = LoggerFactory.getLogger(ServiceSign.class);
    private final String id;
    private IHandle handle;
    private DataSet dataIn;
    private DataSet dataOut;
    private String exportKey;

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public ServiceSign callLocal(IHandle handle) {
        return callLocal(handle, new DataSet());
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet dataIn = new DataSet();
        if (headIn != null)
            dataIn.head().copyValues(headIn);
        return callLocal(handle, dataIn);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.handle = handle;
        result.dataIn = dataIn == null ? new DataSet() : dataIn;
        result.dataOut = call(handle, id, result.dataIn);
        return result;
    }

    /**
     * Calls the service for another company (the token is a handle acting for it). That company's server is
     * this program, so the call runs here with the token as the handle.
     */
    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callLocal(token, headIn);
    }

    public boolean isOk() {
        return dataOut != null && dataOut.isOk();
    }

    public boolean isFail() {
        return !isOk();
    }

    /** True when the call failed; the message is then handed to the consumer (e.g. a page's setMessage). */
    public boolean isFail(Consumer<String> onFail) {
        if (isOk())
            return false;
        onFail.accept(message());
        return true;
    }

    public String message() {
        return dataOut == null ? "" : dataOut.message();
    }

    public DataSet dataIn() {
        if (dataIn == null)
            dataIn = new DataSet();
        return dataIn;
    }

    public DataSet dataOut() {
        if (dataOut == null)
            dataOut = new DataSet();
        return dataOut;
    }

    /** The output of a call that went well; a failed call throws with its message. */
    public DataSet elseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return dataOut;
    }

    /** True when the call went well; a failed call throws with its message. */
    public boolean isOkElseThrow() throws ServiceExecuteException {
        elseThrow();
        return true;
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        return elseThrow().head();
    }

    /**
     * Keeps the input of this call in the user's ExportKey buffer (field "data") and returns the key, so that
     * an export can repeat the same call with new ServiceSign(service).callLocal(handle, dataIn).
     */
    public String getExportKey() {
        if (exportKey == null)
            exportKey = ServiceExport.save(handle, dataIn());
        return exportKey;
    }

    /** Prints the sign fields of a service class, one per public service method, for a *Services class. */
    public static void buildSourceCode(Class<?> clazz) {
        String name = clazz.getSimpleName();
        StringBuilder sb = new StringBuilder();
        sb.append("    public static class ").append(name).append(" {\n");
        Arrays.stream(clazz.getDeclaredMethods())
                .filter(m -> Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()))
                .filter(m -> isServiceMethod(m))
                .map(Method::getName).distinct().sorted(Comparator.naturalOrder())
                .forEach(m -> sb.append(String.format(
                        "        public static final ServiceSign %s = new ServiceSign(\"%s.%s\");\n", m, name, m)));
        sb.append("    }\n");
        System.out.println(sb);
    }

    private static boolean isServiceMethod(Method method) {
        Class<?>[] params = method.getParameterTypes();
        Class<?> result = method.getReturnType();
        if (result != DataSet.class && result != boolean.class)
            return false;
        if (params.length == 0)
            return CustomService.class.isAssignableFrom(method.getDeclaringClass());
        return params.length == 2 && params[0] == IHandle.class
                && (params[1] == DataRow.class || params[1] == DataSet.class);
    }

    /** Finds the bean and method named by id, checks the input rules and runs it; the result says how it went. */
    static DataSet call(IHandle handle, String id, DataSet dataIn) {
        int dot = id.lastIndexOf('.');
        String beanId = dot < 0 ? id : id.substring(0, dot);
        String methodName = dot < 0 ? "execute" : id.substring(dot + 1);
        if (SpringBean.context() == null)
            return fail("服务 " + id + " 不可用：程序尚未启动");
        String beanName = Application.findBeanName(beanId);
        if (beanName == null)
            return fail("服务 " + id + " 不存在：找不到 " + beanId);
        Object bean = SpringBean.context().getBean(beanName);
        Method method = findMethod(bean.getClass(), methodName);
        if (method == null)
            return fail("服务 " + id + " 不存在：" + beanId + " 没有方法 " + methodName);
        method.trySetAccessible();
        String invalid = validate(method, dataIn.head());
        if (invalid != null)
            return fail(invalid);
        try {
            Object result;
            Class<?>[] params = method.getParameterTypes();
            if (bean instanceof CustomService service) {
                service.setSession(handle.getSession());
                service.setDataIn(dataIn);
            }
            if (params.length == 0) {
                result = method.invoke(bean);
            } else if (params[1] == DataRow.class) {
                result = method.invoke(bean, handle, dataIn.head());
            } else {
                result = method.invoke(bean, handle, dataIn);
            }
            if (result instanceof DataSet ds)
                return ds;
            if (result instanceof Boolean ok) {
                DataSet out = bean instanceof CustomService service && params.length == 0 ? service.dataOut()
                        : new DataSet();
                return ok ? out.setOk() : out.setError();
            }
            return fail("服务 " + id + " 没有返回结果");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            if (!(cause instanceof DataException || cause instanceof ServiceExecuteException))
                log.error("service {} failed: {}", id, cause.getMessage(), cause);
            return fail(cause.getMessage() == null ? cause.toString() : cause.getMessage());
        } catch (IllegalAccessException e) {
            return fail("服务 " + id + " 不可调用：" + e.getMessage());
        }
    }

    /** The public method of that name taking nothing (CustomService), or a handle and a DataRow or DataSet. */
    private static Method findMethod(Class<?> clazz, String name) {
        Method found = null;
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(name) || Modifier.isStatic(method.getModifiers()))
                continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length == 0 && CustomService.class.isAssignableFrom(clazz))
                return method;
            if (found == null && params.length == 2 && params[0].isAssignableFrom(IHandle.class)
                    && (params[1] == DataRow.class || params[1] == DataSet.class))
                found = method;
        }
        return found;
    }

    /** The message of the first @DataValidate rule whose head field is empty, or null when all pass. */
    public static String validate(Method method, DataRow head) {
        DataValidates rules = method.getAnnotation(DataValidates.class);
        DataValidate rule = method.getAnnotation(DataValidate.class);
        DataValidate[] items = rules != null ? rules.value() : rule != null ? new DataValidate[] { rule }
                : new DataValidate[0];
        for (DataValidate item : items) {
            if (head.hasValue(item.value()))
                continue;
            if (!item.message().isEmpty())
                return item.message();
            return (item.name().isEmpty() ? item.value() : item.name()) + " 不允许为空";
        }
        return null;
    }

    private static DataSet fail(String message) {
        return new DataSet().setMessage(message).setError();
    }

    @Override
    public String toString() {
        return id;
    }
}
