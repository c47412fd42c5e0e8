// Stand-in for the platform's query builder: a select, then conditions (field values, ranges, text
// search, raw SQL) joined with and, then grouping and order, opened as a MysqlQuery.
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;

public class BuildQuery {
    private final IHandle handle;
    private final List<String> selects = new ArrayList<>();
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();
    private String orderText;
    private String groupText;
    private int maximum = -1;
    private MysqlQuery dataSet;

    public BuildQuery(IHandle handle) {
        this.handle = handle;
    }

    private static Object param(Object value) {
        if (value instanceof Boolean b)
            return b ? 1 : 0;
        if (value instanceof Enum<?> e)
            return e.ordinal();
        return value;
    }

    /** field=value; an empty text adds no condition (callers pass search fields that may be blank). */
    public BuildQuery byField(String field, Object value) {
        if (value == null || value instanceof String text && text.isEmpty())
            return this;
        conditions.add(field + "=?");
        params.add(param(value));
        return this;
    }

    /** value true: the field holds a value (is not null); false: it is null. */
    public BuildQuery byNull(String field, boolean value) {
        conditions.add(field + (value ? " is not null" : " is null"));
        return this;
    }

    public BuildQuery byParam(String sql) {
        conditions.add("(" + sql + ")");
        return this;
    }

    public BuildQuery byBetween(String field, Object from, Object to) {
        conditions.add(field + " between ? and ?");
        params.add(param(from instanceof Datetime d ? d : from));
        params.add(param(to instanceof Datetime d ? d : to));
        return this;
    }

    /** Each word of the text (split at spaces) must stand in one of the fields. */
    public BuildQuery byLink(String[] fields, String text) {
        if (text == null || text.isBlank())
            return this;
        for (String word : text.trim().split("\\s+")) {
            List<String> parts = new ArrayList<>();
            for (String field : fields) {
                parts.add(field + " like ?");
                params.add("%" + word + "%");
            }
            conditions.add("(" + String.join(" or ", parts) + ")");
        }
        return this;
    }

    public BuildQuery byRange(String field, String[] values) {
        return byRange(field, Arrays.asList(values));
    }

    public BuildQuery byRange(String field, int[] values) {
        return byRange(field, Arrays.stream(values).boxed().toList());
    }

    public BuildQuery byRange(String field, List<?> values) {
        if (values.isEmpty()) {
            conditions.add("1=0");
            return this;
        }
        conditions.add(field + " in (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")");
        for (Object v : values)
            params.add(param(v));
        return this;
    }

    public BuildQuery add(String sql) {
        selects.add(sql);
        return this;
    }

    public BuildQuery add(String format, Object... args) {
        selects.add(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    public BuildQuery setOrderText(String orderText) {
        this.orderText = orderText;
        return this;
    }

    public BuildQuery setOrder(String orderText) {
        return setOrderText(orderText);
    }

    public BuildQuery setGroup(String groupText) {
        this.groupText = groupText;
        return this;
    }

    public String getOrderText() {
        return orderText;
    }

    public BuildQuery setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    /** The SQL with the values written in (callers embed it in other queries). */
    public String getCommandText() {
        String sql = commandText();
        StringBuilder sb = new StringBuilder();
        int p = 0;
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'' && (i == 0 || sql.charAt(i - 1) != '\\'))
                quoted = !quoted;
            if (c == '?' && !quoted && p < params.size())
                sb.append(literal(MysqlDatabase.toParam(params.get(p++))));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private static String literal(Object value) {
        if (value == null)
            return "null";
        if (value instanceof Number)
            return value.toString();
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'";
    }

    private String commandText() {
        StringBuilder sb = new StringBuilder(String.join(" ", selects));
        if (!conditions.isEmpty())
            sb.append(" where ").append(String.join(" and ", conditions));
        if (groupText != null && !groupText.isEmpty())
            sb.append(' ').append(groupText);
        if (orderText != null && !orderText.isEmpty())
            sb.append(' ').append(orderText);
        return sb.toString();
    }

    private MysqlQuery build() {
        dataSet = new MysqlQuery(handle);
        dataSet.sqlText().addParams(commandText(), params);
        dataSet.setMaximum(maximum);
        return dataSet;
    }

    public MysqlQuery open() {
        return build().open();
    }

    public MysqlQuery openReadonly() {
        return build().openReadonly();
    }

    public MysqlQuery dataSet() {
        return dataSet;
    }

    public SqlText sqlText() {
        return build().sqlText();
    }

    public BuildQuery clear() {
        selects.clear();
        conditions.clear();
        params.clear();
        orderText = null;
        groupText = null;
        dataSet = null;
        return this;
    }
}
