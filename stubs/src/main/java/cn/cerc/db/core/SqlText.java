// Stand-in for the platform's SQL command text, with the values of its ? marks and a row limit.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jakarta.persistence.Table;

public class SqlText {
    private final StringBuilder text = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    private int maximum = -1;
    private int offset = 0;
    // true while the text is only the "select * from" that the entity constructor put there
    private boolean entityDefault;

    public SqlText() {
    }

    public SqlText(String text) {
        this.text.append(text);
    }

    public SqlText(String format, Object... args) {
        this.text.append(args.length == 0 ? format : String.format(format, args));
    }

    public SqlText(Class<?> entityClass) {
        this.text.append("select * from ").append(tableOf(entityClass));
        this.entityDefault = true;
    }

    public static String tableOf(Class<?> entityClass) {
        Table table = entityClass.getAnnotation(Table.class);
        return table != null && !table.name().isEmpty() ? table.name() : entityClass.getSimpleName();
    }

    public SqlText add(String sql) {
        // a select of the caller's own replaces the entity's default one
        if (entityDefault && sql.trim().toLowerCase().startsWith("select "))
            text.setLength(0);
        entityDefault = false;
        if (text.length() > 0)
            text.append(' ');
        text.append(sql);
        return this;
    }

    public SqlText add(String format, Object... args) {
        return add(args.length == 0 ? format : String.format(format, args));
    }

    /** Appends text whose ? marks take the given values. */
    public SqlText addParams(String sql, List<Object> values) {
        add(sql);
        params.addAll(values);
        return this;
    }

    public SqlWhere addWhere() {
        return new SqlWhere(this);
    }

    public SqlWhere addWhere(DataRow dataRow) {
        return new SqlWhere(this, dataRow);
    }

    public String text() {
        return text.toString();
    }

    public List<Object> params() {
        return Collections.unmodifiableList(params);
    }

    public SqlText clear() {
        text.setLength(0);
        params.clear();
        return this;
    }

    public int maximum() {
        return maximum;
    }

    public SqlText setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public int offset() {
        return offset;
    }

    public SqlText setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    /** The command with its limit clause (a negative maximum means no limit). */
    public String getCommand() {
        String sql = text.toString().trim();
        if (maximum >= 0 && sql.toLowerCase().startsWith("select") && !sql.toLowerCase().matches("(?s).*\\slimit\\s+\\d+(\\s*,\\s*\\d+)?\\s*$"))
            sql = sql + (offset > 0 ? " limit " + offset + "," + maximum : " limit " + maximum);
        return sql;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
