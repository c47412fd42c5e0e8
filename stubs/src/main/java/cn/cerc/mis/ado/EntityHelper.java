// Stand-in for the platform's entity description: table, key, id, version and the fields stored as columns.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Transient;
import jakarta.persistence.Version;

public final class EntityHelper<T> {
    private static final Map<Class<?>, EntityHelper<?>> items = new ConcurrentHashMap<>();
    private final Class<T> clazz;
    private final String table;
    private final List<Field> fields = new ArrayList<>();
    private final String[] keyFields;
    private final boolean corpNo;
    private Field idField;
    private Field versionField;
    private boolean generated;

    private EntityHelper(Class<T> clazz) {
        this.clazz = clazz;
        this.table = SqlText.tableOf(clazz);
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class && c != CustomEntity.class; c = c.getSuperclass())
            chain.add(0, c);
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(Transient.class)
                        || f.isSynthetic())
                    continue;
                f.setAccessible(true);
                fields.add(f);
                if (f.isAnnotationPresent(Id.class)) {
                    idField = f;
                    generated = f.isAnnotationPresent(GeneratedValue.class);
                }
                if (f.isAnnotationPresent(Version.class))
                    versionField = f;
            }
        }
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        if (key != null) {
            this.keyFields = key.fields();
            this.corpNo = key.corpNo();
        } else {
            this.keyFields = idField != null ? new String[] { idField.getName() } : new String[0];
            this.corpNo = false;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> EntityHelper<T> get(Class<T> clazz) {
        return (EntityHelper<T>) items.computeIfAbsent(clazz, EntityHelper::new);
    }

    public Class<T> clazz() {
        return clazz;
    }

    public String table() {
        return table;
    }

    public List<Field> fields() {
        return Collections.unmodifiableList(fields);
    }

    public String[] keyFields() {
        return keyFields.clone();
    }

    public boolean corpNo() {
        return corpNo;
    }

    public Field idField() {
        return idField;
    }

    public boolean generated() {
        return generated;
    }

    public Field versionField() {
        return versionField;
    }

    /**
     * The key values to look for: with corpNo the handle's company comes first unless the caller gave
     * every key field; fewer values than key fields match on the first fields only.
     */
    public String[] keyValues(IHandle handle, String... values) {
        if (corpNo && values.length < keyFields.length) {
            String[] result = new String[values.length + 1];
            result[0] = handle.getCorpNo();
            System.arraycopy(values, 0, result, 1, values.length);
            return result;
        }
        return values;
    }

    /** A select of the entity's table by its key values. */
    public SqlText selectByKey(IHandle handle, String... values) {
        String[] keys = keyValues(handle, values);
        if (keys.length > keyFields.length)
            throw new IllegalArgumentException(
                    String.format("%s: %d values for key fields %s", clazz.getSimpleName(), values.length,
                            String.join(",", keyFields)));
        SqlWhere where = SqlWhere.create(clazz);
        for (int i = 0; i < keys.length; i++)
            where.eq(keyFields[i], keys[i]);
        return where.build();
    }

    /** A select of the entity's table, limited to the company when the key starts with it, and the caller's conditions. */
    public SqlText selectByWhere(IHandle handle, java.util.function.Consumer<SqlWhere> action) {
        SqlWhere where = SqlWhere.create(handle, clazz);
        if (action != null)
            action.accept(where);
        return where.build();
    }

    public T newEntity() {
        try {
            var cons = clazz.getDeclaredConstructor();
            cons.setAccessible(true);
            return cons.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot create " + clazz.getName() + ": " + e.getMessage(), e);
        }
    }

    private static String nameIn(DataRow row, String field) {
        if (row.exists(field))
            return field;
        for (String name : row.items().keySet())
            if (name.equalsIgnoreCase(field))
                return name;
        return null;
    }

    /** Copies the row's columns onto the entity's fields of the same name (letter case aside). */
    public T readRow(DataRow row, T entity) {
        DataRow values = new DataRow();
        for (Field f : fields) {
            String name = nameIn(row, f.getName());
            if (name != null)
                values.setValue(f.getName(), row.getValue(name));
        }
        values.saveToEntity(entity);
        return entity;
    }

    /** Copies the entity's fields into the row, each under the row's spelling of the column. */
    public void writeRow(T entity, DataRow row) {
        for (Field f : fields) {
            String name = nameIn(row, f.getName());
            row.setValue(name != null ? name : f.getName(), getValue(entity, f));
        }
    }

    public Object getValue(T entity, Field field) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void setValue(T entity, Field field, Object value) {
        DataRow row = new DataRow();
        row.setValue(field.getName(), value);
        row.saveToEntity(entity);
    }

    public Object getValue(T entity, String fieldName) {
        for (Field f : fields)
            if (f.getName().equalsIgnoreCase(fieldName))
                return getValue(entity, f);
        return null;
    }
}
