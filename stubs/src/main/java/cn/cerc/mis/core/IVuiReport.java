// Stand-in for the framework's data card service: a service whose output rows a card shows; its columns come from an entity.
package cn.cerc.mis.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.persistence.Column;

public interface IVuiReport {

    /** The entity's fields (code -> the name of its @Column, else the code), in declaration order. */
    static Map<String, String> buildFields(Class<?> clazz) {
        Map<String, String> items = new LinkedHashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            Column column = field.getAnnotation(Column.class);
            String name = column != null && !column.name().isEmpty() ? column.name() : field.getName();
            items.put(field.getName(), name);
        }
        return items;
    }
}
