// Stand-in for the platform's marker of the SQL server that holds an entity's table.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SqlServer {
    SqlServerType type() default SqlServerType.Mysql;
}
