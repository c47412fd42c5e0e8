// Stand-in for the platform's MariaDB query: a DataSet filled by its SQL, whose appended, edited and
// deleted rows are written back to the table that the SQL reads from.
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class MysqlQuery extends SqlQuery implements IHandle {
    private static final long serialVersionUID = 1L;
    private static final Pattern FROM = Pattern.compile("(?is)\\bfrom\\s+`?([A-Za-z0-9_$.]+)`?");
    private final transient IHandle handle;
    private final SqlText sqlText = new SqlText();
    private final transient Map<DataRow, Map<String, Object>> origins = new IdentityHashMap<>();
    private String table;
    private String versionField;
    private boolean active;
    private boolean batchSave;
    private final transient List<DataRow> pending = new ArrayList<>();

    public MysqlQuery(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    @Override
    public ISession getSession() {
        return handle == null ? null : handle.getSession();
    }

    @Override
    public void setSession(ISession session) {
        handle.setSession(session);
    }

    /** With batch save on, post() only marks the row; save() writes the marked rows. */
    public MysqlQuery setBatchSave(boolean batchSave) {
        this.batchSave = batchSave;
        return this;
    }

    public boolean batchSave() {
        return batchSave;
    }

    /** Writes the rows posted while batch save was on. */
    public MysqlQuery save() {
        List<DataRow> rows = new ArrayList<>(pending);
        pending.clear();
        for (DataRow row : rows)
            if (records().contains(row))
                save(row);
        return this;
    }

    public MysqlQuery add(String sql) {
        sqlText.add(sql);
        return this;
    }

    public MysqlQuery add(String format, Object... args) {
        sqlText.add(format, args);
        return this;
    }

    public SqlText sqlText() {
        return sqlText;
    }

    public SqlWhere addWhere() {
        return new SqlWhere(sqlText);
    }

    public SqlWhere addWhere(DataRow dataRow) {
        return new SqlWhere(sqlText, dataRow);
    }

    public MysqlQuery setMaximum(int maximum) {
        sqlText.setMaximum(maximum);
        return this;
    }

    public MysqlQuery setOffset(int offset) {
        sqlText.setOffset(offset);
        return this;
    }

    public String getCommandText() {
        return sqlText.text();
    }

    public boolean active() {
        return active;
    }

    /** The table that rows are written to: named by the first "from" of the SQL unless set. */
    public String table() {
        if (table == null) {
            Matcher m = FROM.matcher(sqlText.text());
            if (m.find())
                table = m.group(1);
        }
        return table;
    }

    public MysqlQuery setTable(String table) {
        this.table = table;
        return this;
    }

    /** The column that counts the row's versions: an update must find the version it read and adds one. */
    public MysqlQuery setVersionField(String versionField) {
        this.versionField = versionField;
        return this;
    }

    public String versionField() {
        return versionField;
    }

    public MysqlQuery open() {
        load();
        setReadonly(false);
        return this;
    }

    public MysqlQuery openReadonly() {
        load();
        setReadonly(true);
        return this;
    }

    private void load() {
        super.clear();
        origins.clear();
        pending.clear();
        String sql = sqlText.getCommand();
        MysqlDatabase.query(sql, sqlText.params(), row -> origins.put(row, new HashMap<>(row.items())),
                this::newRow, column -> fields().add(column));
        active = true;
        setOk();
        first();
    }

    private DataRow newRow() {
        return createDataRow();
    }

    /** Runs the SQL text as a command (insert, update, delete); returns the rows changed. */
    public int execute() {
        return MysqlDatabase.execute(sqlText.text(), sqlText.params());
    }

    @Override
    public MysqlQuery clear() {
        super.clear();
        origins.clear();
        pending.clear();
        sqlText.clear();
        table = null;
        active = false;
        return this;
    }

    @Override
    public MysqlQuery post() {
        DataRow row = current();
        if (row == null || readonly() || !storage())
            return this;
        if (batchSave) {
            if (!pending.contains(row))
                pending.add(row);
            return this;
        }
        save(row);
        return this;
    }

    /** Writes the row to the table: an insert for a new row, an update of its changed columns otherwise. */
    void save(DataRow row) {
        MysqlDatabase.TableInfo info = MysqlDatabase.table(table());
        Map<String, Object> origin = origins.get(row);
        if (origin == null) {
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> e : row.items().entrySet()) {
                String column = info.columns().get(e.getKey());
                if (column == null || MysqlDatabase.toParam(e.getValue()) == null)
                    continue;
                // a new row gets its number from the database, also when it was copied from another row
                if (column.equalsIgnoreCase(info.autoIncrement()))
                    continue;
                names.add("`" + column + "`");
                values.add(e.getValue());
            }
            String sql = String.format("insert into `%s` (%s) values (%s)", info.name(), String.join(",", names),
                    String.join(",", java.util.Collections.nCopies(names.size(), "?")));
            long id = MysqlDatabase.insert(sql, values);
            if (info.autoIncrement() != null && id > 0)
                row.setValue(fieldOf(row, info.autoIncrement()), id);
        } else {
            List<String> sets = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            String version = versionField == null ? null : info.columns().get(versionField);
            for (Map.Entry<String, Object> e : row.items().entrySet()) {
                String column = info.columns().get(e.getKey());
                if (column == null || column.equals(version) || same(origin.get(e.getKey()), e.getValue()))
                    continue;
                sets.add("`" + column + "`=?");
                values.add(e.getValue());
            }
            if (sets.isEmpty())
                return;
            long nextVersion = 0;
            if (version != null) {
                nextVersion = row.getLong(fieldOf(row, version)) + 1;
                sets.add("`" + version + "`=?");
                values.add(nextVersion);
            }
            List<String> keys = keyWhere(info, origin, values);
            if (version != null && row.getValue(fieldOf(row, version)) == null)
                keys.add("`" + version + "` is null");
            else if (version != null) {
                keys.add("`" + version + "`=?");
                values.add(row.getLong(fieldOf(row, version)));
            }
            int count = MysqlDatabase.execute(String.format("update `%s` set %s where %s", info.name(),
                    String.join(",", sets), whereText(info, keys)), values);
            if (version != null) {
                if (count == 0)
                    throw new RuntimeException(String.format("%s: the row was changed by someone else (version %s)",
                            info.name(), row.getString(fieldOf(row, version))));
                row.setValue(fieldOf(row, version), nextVersion);
            }
        }
        origins.put(row, new HashMap<>(row.items()));
    }

    private static String fieldOf(DataRow row, String column) {
        for (String f : row.items().keySet())
            if (f.equalsIgnoreCase(column))
                return f;
        return column;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof cn.cerc.db.core.Datetime x && b instanceof cn.cerc.db.core.Datetime y)
            return x.compareTo(y) == 0;
        if (a instanceof Number x && b instanceof Number y)
            return x.doubleValue() == y.doubleValue();
        if (a != null && b != null && !a.getClass().equals(b.getClass()))
            return a.toString().equals(b.toString());
        return Objects.equals(a, b);
    }

    /** Conditions that find the row as it was read: by UID_, else the primary key, else every column. */
    private static List<String> keyWhere(MysqlDatabase.TableInfo info, Map<String, Object> origin, List<Object> values) {
        List<String> keys = new ArrayList<>();
        String uid = info.columns().get("UID_");
        if (uid != null && valueOf(origin, uid) != null)
            keys.add(uid);
        else if (!info.keys().isEmpty() && info.keys().stream().allMatch(k -> valueOf(origin, k) != null))
            keys.addAll(info.keys());
        else
            for (String f : origin.keySet())
                if (info.columns().containsKey(f) && origin.get(f) != null)
                    keys.add(info.columns().get(f));
        List<String> parts = new ArrayList<>();
        for (String k : keys) {
            parts.add("`" + k + "`=?");
            values.add(valueOf(origin, k));
        }
        return parts;
    }

    private static String whereText(MysqlDatabase.TableInfo info, List<String> parts) {
        boolean unique = info.columns().containsKey("UID_") || !info.keys().isEmpty();
        return String.join(" and ", parts) + (unique ? "" : " limit 1");
    }

    private static Object valueOf(Map<String, Object> origin, String column) {
        for (Map.Entry<String, Object> e : origin.entrySet())
            if (e.getKey().equalsIgnoreCase(column))
                return e.getValue();
        return null;
    }

    @Override
    public MysqlQuery delete() {
        DataRow row = current();
        if (row != null && !readonly() && storage()) {
            Map<String, Object> origin = origins.remove(row);
            if (origin != null) {
                MysqlDatabase.TableInfo info = MysqlDatabase.table(table());
                List<Object> values = new ArrayList<>();
                String where = whereText(info, keyWhere(info, origin, values));
                MysqlDatabase.execute(String.format("delete from `%s` where %s", info.name(), where), values);
            }
        }
        super.delete();
        return this;
    }
}
