// Stand-in for the platform's field description: name, remark and the default value of a column.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.TYPE, ElementType.METHOD })
public @interface Describe {
    String name() default "";

    String remark() default "";

    String def() default "";

    int width() default 0;

    boolean visible() default true;
}
