// Stand-in for the platform's menu entry of a form: module, caption and menu group.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Webform {
    int id() default 0;

    String module();

    String name();

    MenuGroupEnum group() default MenuGroupEnum.日常操作;
}
