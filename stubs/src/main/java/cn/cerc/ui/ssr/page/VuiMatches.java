// Stand-in for the framework's page pattern of a plugin: a regular expression over "FormName.method".
package cn.cerc.ui.ssr.page;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface VuiMatches {
    String value();
}
