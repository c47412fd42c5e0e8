// Stand-in for the platform's sub-menu entry of a form method: caption, order and parent entry.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Submenu {
    int order() default 0;

    String subname();

    String parent() default "";
}
