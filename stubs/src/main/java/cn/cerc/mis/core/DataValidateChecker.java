// Stand-in for the platform's enforcement of @DataValidate on services that a form calls directly:
// service beans whose methods take (IHandle, DataRow|DataSet) are wrapped so that the rules run first.
package cn.cerc.mis.core;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

@Component
public class DataValidateChecker implements BeanPostProcessor {

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (!(bean instanceof IService) || !hasRules(bean.getClass()))
            return bean;
        ProxyFactory factory = new ProxyFactory(bean);
        factory.setProxyTargetClass(true);
        factory.addAdvice((MethodInterceptor) invocation -> {
            Method method = invocation.getMethod();
            Object[] args = invocation.getArguments();
            DataRow head = args.length == 2 && args[0] instanceof IHandle ? headOf(args[1]) : null;
            String message = head == null ? null : ServiceSign.validate(bean.getClass().getMethod(method.getName(),
                    method.getParameterTypes()), head);
            if (message == null)
                return invocation.proceed();
            if (DataSet.class.isAssignableFrom(method.getReturnType()))
                return new DataSet().setMessage(message).setError();
            throw new DataValidateException(message);
        });
        return factory.getProxy();
    }

    private static DataRow headOf(Object arg) {
        if (arg instanceof DataRow row)
            return row;
        if (arg instanceof DataSet ds)
            return ds.head();
        return null;
    }

    private static boolean hasRules(Class<?> clazz) {
        for (Method method : clazz.getMethods())
            if (method.isAnnotationPresent(DataValidate.class) || method.isAnnotationPresent(DataValidates.class))
                return true;
        return false;
    }
}
