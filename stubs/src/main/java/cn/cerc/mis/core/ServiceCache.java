// Stand-in for the platform's result cache of a service: the result of the same input is kept for expire seconds.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ServiceCache {
    long expire() default 60;

    ServiceCacheLevel level() default ServiceCacheLevel.user;
}
