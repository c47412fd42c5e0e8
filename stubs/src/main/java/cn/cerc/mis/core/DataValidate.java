// Stand-in for the platform's input rule: the head field (value) of the service input must not be empty.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DataValidate {
    /** The head field that must have a value. */
    String value();

    /** The field's caption, used in the default message "name 不允许为空". */
    String name() default "";

    /** The message given when the field is empty; when blank the default message is used. */
    String message() default "";
}
