// Stand-in for the platform's entity key: the fields that find one row, and whether the first is the company.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityKey {
    String[] fields();

    boolean corpNo() default false;

    CacheLevelEnum cache() default CacheLevelEnum.Disabled;

    int expire() default 3600;

    boolean smallTable() default false;

    int version() default 0;
}
