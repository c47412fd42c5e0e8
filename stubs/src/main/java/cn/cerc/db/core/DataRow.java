// Stand-in for the platform's record: named values in field order, alone or as a row of a DataSet.
package cn.cerc.db.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

public class DataRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> items = new LinkedHashMap<>();
    private transient FieldDefs fields;
    private transient DataSet dataSet;
    private boolean modified;

    public DataRow() {
        this.fields = new FieldDefs();
    }

    public DataRow(FieldDefs fields) {
        this.fields = fields;
    }

    DataRow(DataSet dataSet, FieldDefs fields) {
        this.dataSet = dataSet;
        this.fields = fields;
    }

    public static DataRow of(Object... args) {
        if (args.length % 2 != 0)
            throw new IllegalArgumentException("DataRow.of needs field and value pairs");
        DataRow row = new DataRow();
        for (int i = 0; i < args.length; i += 2)
            row.setValue((String) args[i], args[i + 1]);
        return row;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public FieldDefs fields() {
        return fields;
    }

    /** The fields that hold a value in this row. */
    public java.util.Set<FieldMeta> getFields() {
        java.util.Set<FieldMeta> result = new java.util.LinkedHashSet<>();
        for (String name : items.keySet())
            result.add(fields.exists(name) ? fields.get(name) : new FieldMeta(name));
        return result;
    }

    public Map<String, Object> items() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public boolean isModify() {
        return modified;
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    public DataRow setValue(String field, Object value) {
        if (field == null || field.isEmpty())
            throw new IllegalArgumentException("field is empty");
        if (value instanceof Timestamp ts)
            value = new Datetime(ts);
        else if (value instanceof java.sql.Date d)
            value = new FastDate(d);
        else if (value instanceof LocalDateTime ldt)
            value = new Datetime(ldt);
        else if (value instanceof LocalDate ld)
            value = new FastDate(ld.atStartOfDay());
        else if (value instanceof BigInteger bi)
            value = bi.longValue();
        fields.add(field);
        Object old = items.put(field, value);
        if (old == null ? value != null : !old.equals(value))
            modified = true;
        return this;
    }

    public DataRow setField(String field, Object value) {
        return setValue(field, value);
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    public boolean exists(String field) {
        return items.containsKey(field);
    }

    public boolean has(String field) {
        return exists(field);
    }

    public boolean hasValue(String field) {
        Object value = items.get(field);
        return value != null && !"".equals(value.toString());
    }

    public DataRow remove(String field) {
        items.remove(field);
        return this;
    }

    public DataRow clear() {
        items.clear();
        return this;
    }

    public String getString(String field) {
        return asString(items.get(field));
    }

    public String getText(String field) {
        return getString(field);
    }

    static String asString(Object value) {
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
                return String.valueOf((long) d);
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        if (value instanceof BigDecimal bd)
            return bd.stripTrailingZeros().toPlainString();
        if (value instanceof Enum<?> e)
            return String.valueOf(e.ordinal());
        if (value instanceof Boolean b)
            return b ? "true" : "false";
        return value.toString();
    }

    public double getDouble(String field) {
        Object value = items.get(field);
        if (value == null)
            return 0;
        if (value instanceof Number n)
            return n.doubleValue();
        if (value instanceof Boolean b)
            return b ? 1 : 0;
        String s = value.toString().trim();
        if (s.isEmpty())
            return 0;
        try {
            return Double.parseDouble(s.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getDouble(String field, int scale) {
        return Utils.roundTo(getDouble(field), scale);
    }

    public int getInt(String field) {
        Object value = items.get(field);
        if (value instanceof Integer i)
            return i;
        if (value instanceof Number n)
            return (int) Math.round(n.doubleValue());
        if (value instanceof Enum<?> e)
            return e.ordinal();
        return (int) Math.round(getDouble(field));
    }

    public long getLong(String field) {
        Object value = items.get(field);
        if (value instanceof Number n && !(value instanceof Double || value instanceof Float || value instanceof BigDecimal))
            return n.longValue();
        return Math.round(getDouble(field));
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = items.get(field);
        if (value instanceof BigDecimal bd)
            return bd;
        return BigDecimal.valueOf(getDouble(field));
    }

    public boolean getBoolean(String field) {
        Object value = items.get(field);
        if (value == null)
            return false;
        if (value instanceof Boolean b)
            return b;
        if (value instanceof Number n)
            return n.doubleValue() != 0;
        String s = value.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "on".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    public Datetime getDatetime(String field) {
        Object value = items.get(field);
        if (value instanceof Datetime d)
            return new Datetime(d);
        if (value instanceof Date d)
            return new Datetime(d);
        if (value == null || "".equals(value.toString()))
            return Datetime.zero();
        return new Datetime(value.toString());
    }

    public FastDate getFastDate(String field) {
        Object value = items.get(field);
        if (value instanceof Datetime d)
            return d.toFastDate();
        if (value instanceof Date d)
            return new FastDate(d);
        if (value == null || "".equals(value.toString()))
            return new FastDate(Datetime.EMPTY);
        return new FastDate(value.toString());
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        Object value = items.get(field);
        T[] list = clazz.getEnumConstants();
        if (value == null || "".equals(value.toString()))
            return list[0];
        if (clazz.isInstance(value))
            return clazz.cast(value);
        if (value instanceof Number n)
            return list[n.intValue()];
        String s = value.toString();
        if (s.matches("-?\\d+"))
            return list[Integer.parseInt(s)];
        return Enum.valueOf(clazz, s);
    }

    public DataRow copyValues(DataRow source) {
        if (source != null)
            source.items.forEach(this::setValue);
        return this;
    }

    public DataRow copyValues(DataRow source, String... fields) {
        if (fields.length == 0)
            return copyValues(source);
        for (String field : fields)
            setValue(field, source.getValue(field));
        return this;
    }

    /** Copies the source's values of the given fields. */
    public DataRow copyValues(DataRow source, FieldDefs defs) {
        for (String field : defs.names())
            setValue(field, source.getValue(field));
        return this;
    }

    /** A data set with these values as its head (what services read) and as its one record. */
    public DataSet toDataSet() {
        DataSet ds = new DataSet();
        ds.head().copyValues(this);
        ds.append().current().copyValues(this);
        return ds;
    }

    /** Copies the values onto the fields of a new object of the given class (entities and records). */
    public <T> T asEntity(Class<T> clazz) {
        try {
            T obj = clazz.getDeclaredConstructor().newInstance();
            saveToEntity(obj);
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public <T> T asRecord(Class<T> clazz) {
        return asEntity(clazz);
    }

    public void saveToEntity(Object obj) {
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !items.containsKey(f.getName()))
                    continue;
                f.setAccessible(true);
                try {
                    f.set(obj, convert(items.get(f.getName()), f.getType(), f.getName()));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Reads the non-static fields of an object into this row. */
    public DataRow loadFromEntity(Object obj) {
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()))
                    continue;
                f.setAccessible(true);
                try {
                    setValue(f.getName(), f.get(obj));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return this;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    Object convert(Object value, Class<?> type, String field) {
        if (type == String.class)
            return value == null ? null : asString(value);
        if (type == Integer.class || type == int.class)
            return value == null && type == Integer.class ? null : getInt(field);
        if (type == Long.class || type == long.class)
            return value == null && type == Long.class ? null : getLong(field);
        if (type == Double.class || type == double.class)
            return value == null && type == Double.class ? null : getDouble(field);
        if (type == Float.class || type == float.class)
            return value == null && type == Float.class ? null : (float) getDouble(field);
        if (type == Boolean.class || type == boolean.class)
            return value == null && type == Boolean.class ? null : getBoolean(field);
        if (type == BigDecimal.class)
            return value == null ? null : getBigDecimal(field);
        if (type == FastDate.class)
            return value == null ? null : getFastDate(field);
        if (type == Datetime.class)
            return value == null ? null : getDatetime(field);
        if (type.isEnum())
            return value == null ? null : getEnum(field, (Class) type);
        return value;
    }

    public String json() {
        return JsonCodec.rowToJson(this);
    }

    public DataRow setJson(String json) {
        items.clear();
        if (json == null || json.isBlank())
            return this;
        JsonCodec.readRow(this, JsonCodec.parse(json));
        return this;
    }

    void readJson(JsonNode node) {
        JsonCodec.readRow(this, node);
    }

    @Override
    public String toString() {
        return json();
    }
}
