// Stand-in for the framework's marker of controls that every configurable page may use.
package cn.cerc.ui.ssr.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface VuiCommonComponent {
}
