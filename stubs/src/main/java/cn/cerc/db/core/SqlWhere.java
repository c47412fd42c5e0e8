// Stand-in for the platform's where-clause builder: conditions with ? marks, joined by and/or, in groups.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds a where clause as a tree of groups. Each group keeps items, either a condition text with
 * its list of values or a child group, and a matching join word: " or " when the group's or flag
 * is set, otherwise " and ", while OR() always adds " or ". Child groups share the root's SqlText
 * and use their parent's DataRow when they have none of their own. eq(field) looks up the name
 * after the first dot and adds nothing when the row has no value; eq with a null value becomes "is
 * null", and an empty in() list becomes 1=0. Values pass through param, which turns enums into
 * their ordinal, booleans into 1 or 0 and an empty Datetime into null. render walks the items
 * depth first, skips empty groups, brackets the others, gathers values in ? order and drops the
 * join before the first part written. build appends "where ..." to the root SqlText only when
 * there is some text; toString puts the values inline as literals.
 */
public class SqlWhere {
    public enum LinkOptionEnum {
        All, Left, Right
    }

    private final SqlText sqlText;
    private final SqlWhere parent;
    private DataRow dataRow;
    private final List<Object> items = new ArrayList<>();
    private final List<String> joins = new ArrayList<>();
    private boolean or;

    public SqlWhere() {
        this(new SqlText(), null, null);
    }

    public SqlWhere(SqlText sqlText) {
        this(sqlText, null, null);
    }

    public SqlWhere(SqlText sqlText, DataRow dataRow) {
        this(sqlText, null, dataRow);
    }

    private SqlWhere(SqlText sqlText, SqlWhere parent, DataRow dataRow) {
        this.sqlText = sqlText;
        this.parent = parent;
        this.dataRow = dataRow;
    }

    public static SqlWhere create(Class<?> entityClass) {
        return new SqlWhere(new SqlText(entityClass));
    }

    /** A where on the entity's table, limited to the handle's company when its key starts with the company. */
    public static SqlWhere create(IHandle handle, Class<?> entityClass) {
        SqlWhere where = create(entityClass);
        EntityKey key = entityClass.getAnnotation(EntityKey.class);
        if (key != null && key.corpNo() && key.fields().length > 0)
            where.eq(key.fields()[0], handle.getCorpNo());
        return where;
    }

    public SqlText sqlText() {
        return root().sqlText;
    }

    /** The row whose values eq(field) and the like take. */
    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow != null ? dataRow : parent != null ? parent.dataRow() : null;
    }

    private SqlWhere root() {
        return parent == null ? this : parent.root();
    }

    private SqlWhere addItem(String sql, List<Object> values) {
        joins.add(or ? " or " : " and ");
        items.add(new Object[] { sql, values });
        return this;
    }

    private SqlWhere addItem(String sql, Object value) {
        List<Object> values = new ArrayList<>();
        values.add(value);
        return addItem(sql, values);
    }

    static Object param(Object value) {
        if (value instanceof Enum<?> e)
            return e.ordinal();
        if (value instanceof Boolean b)
            return b ? 1 : 0;
        if (value instanceof Datetime d)
            return d.isEmpty() ? null : d.toString();
        return value;
    }

    private Object fromRow(String field) {
        DataRow row = dataRow();
        String name = field.contains(".") ? field.substring(field.indexOf('.') + 1) : field;
        return row == null ? null : row.getValue(name);
    }

    private boolean rowHas(String field) {
        DataRow row = dataRow();
        String name = field.contains(".") ? field.substring(field.indexOf('.') + 1) : field;
        return row != null && row.hasValue(name);
    }

    public SqlWhere eq(String field, Object value) {
        if (value == null)
            return addItem(field + " is null", new ArrayList<>());
        return addItem(field + "=?", param(value));
    }

    /** Adds field=value with the value of the same field in the row given to addWhere, when it has one. */
    public SqlWhere eq(String field) {
        return rowHas(field) ? eq(field, fromRow(field)) : this;
    }

    public SqlWhere neq(String field, Object value) {
        if (value == null)
            return addItem(field + " is not null", new ArrayList<>());
        return addItem(field + "<>?", param(value));
    }

    public SqlWhere gt(String field, Object value) {
        return addItem(field + ">?", param(value));
    }

    public SqlWhere gte(String field, Object value) {
        return addItem(field + ">=?", param(value));
    }

    public SqlWhere lt(String field, Object value) {
        return addItem(field + "<?", param(value));
    }

    public SqlWhere lte(String field, Object value) {
        return addItem(field + "<=?", param(value));
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String text = value == null ? "" : value;
        String pattern = switch (option) {
        case All -> "%" + text + "%";
        case Left -> "%" + text;
        case Right -> text + "%";
        };
        // a field given as "(concat(a,b)" opens a bracket of the caller's; close it after the field
        if (field.startsWith("(") && count(field, '(') > count(field, ')'))
            field = field + ")";
        return addItem(field + " like ?", pattern);
    }

    public SqlWhere like(String field, String value) {
        return like(field, value, LinkOptionEnum.Right);
    }

    private static int count(String text, char c) {
        return (int) text.chars().filter(ch -> ch == c).count();
    }

    public SqlWhere between(String field, Object from, Object to) {
        List<Object> values = new ArrayList<>();
        values.add(param(from));
        values.add(param(to));
        return addItem(field + " between ? and ?", values);
    }

    public SqlWhere in(String field, Collection<?> values) {
        if (values == null || values.isEmpty())
            return addItem("1=0", new ArrayList<>());
        List<Object> list = new ArrayList<>();
        for (Object v : values)
            list.add(param(v));
        return addItem(field + " in (" + String.join(",", java.util.Collections.nCopies(list.size(), "?")) + ")",
                list);
    }

    public SqlWhere in(String field, Object[] values) {
        return in(field, java.util.Arrays.asList(values));
    }

    public SqlWhere in(String field, String sql) {
        return addItem(field + " in (" + sql + ")", new ArrayList<>());
    }

    /** (f1,f2,...) in ((v1,v2,...),...): the fields together hold one of the groups of values. */
    public SqlWhere inGroup(List<String> fields, List<Object[]> groups) {
        if (groups == null || groups.isEmpty())
            return addItem("1=0", new ArrayList<>());
        List<Object> list = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        String one = "(" + String.join(",", java.util.Collections.nCopies(fields.size(), "?")) + ")";
        for (Object[] group : groups) {
            marks.add(one);
            for (Object v : group)
                list.add(param(v));
        }
        return addItem("(" + String.join(",", fields) + ") in (" + String.join(",", marks) + ")", list);
    }

    public SqlWhere isNull(String field, boolean value) {
        return addItem(field + (value ? " is null" : " is not null"), new ArrayList<>());
    }

    public SqlWhere exists(String sql) {
        return addItem("exists(" + sql + ")", new ArrayList<>());
    }

    /** Adds a condition written in SQL. */
    public SqlWhere add(String sql) {
        return addItem(sql, new ArrayList<>());
    }

    /** From here on this group joins its conditions with or. */
    public SqlWhere or() {
        this.or = true;
        return this;
    }

    /** From here on this group joins its conditions with and. */
    public SqlWhere and() {
        this.or = false;
        return this;
    }

    /** Opens a bracketed group joined to this one with and. */
    public SqlWhere AND() {
        SqlWhere child = new SqlWhere(sqlText, this, null);
        joins.add(or ? " or " : " and ");
        items.add(child);
        return child;
    }

    /** Opens a bracketed group joined to this one with or. */
    public SqlWhere OR() {
        SqlWhere child = new SqlWhere(sqlText, this, null);
        joins.add(" or ");
        items.add(child);
        return child;
    }

    public int size() {
        return items.size();
    }

    @SuppressWarnings("unchecked")
    private String render(List<Object> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            String part;
            if (item instanceof SqlWhere child) {
                List<Object> sub = new ArrayList<>();
                part = child.render(sub);
                if (part.isEmpty())
                    continue;
                part = "(" + part + ")";
                values.addAll(sub);
            } else {
                Object[] pair = (Object[]) item;
                part = (String) pair[0];
                values.addAll((List<Object>) pair[1]);
            }
            if (sb.length() > 0)
                sb.append(joins.get(i));
            sb.append(part);
        }
        return sb.toString();
    }

    /** The conditions as text with ? marks, and their values added to the list. */
    public String getText(List<Object> values) {
        return root().render(values);
    }

    /** Writes "where ..." (when there is a condition) into the SQL text and returns it. */
    public SqlText build() {
        SqlWhere root = root();
        List<Object> values = new ArrayList<>();
        String text = root.render(values);
        if (!text.isEmpty())
            root.sqlText.addParams("where " + text, values);
        return root.sqlText;
    }

    @Override
    public String toString() {
        List<Object> values = new ArrayList<>();
        String text = root().render(values);
        for (Object v : values) {
            String literal = v == null ? "null"
                    : v instanceof Number ? v.toString() : "'" + Utils.safeString(v.toString()) + "'";
            text = text.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(literal));
        }
        return text;
    }
}
