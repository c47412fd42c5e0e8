// Stand-in for the platform's MariaDB access: a connection pool from the settings, one connection per
// thread while a transaction is open, and the columns and keys of each table.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.mariadb.jdbc.MariaDbPoolDataSource;

import cn.cerc.db.core.ConfigReader;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

public final class MysqlDatabase {
    private static MariaDbPoolDataSource pool;
    private static final ThreadLocal<Connection> txConnection = new ThreadLocal<>();
    private static final ThreadLocal<Integer> txDepth = ThreadLocal.withInitial(() -> 0);
    private static final Map<String, TableInfo> tables = new ConcurrentHashMap<>();

    /** Columns of a table (case-insensitive, in their stored spelling) and its key columns. */
    public record TableInfo(String name, Map<String, String> columns, List<String> keys, String autoIncrement) {
    }

    @FunctionalInterface
    public interface SqlWork<T> {
        T run(Connection conn) throws SQLException;
    }

    private MysqlDatabase() {
    }

    public static String url() {
        ConfigReader config = ConfigReader.instance();
        return config.getProperty("db.url", "jdbc:mariadb://localhost:3307/sytenix");
    }

    private static synchronized MariaDbPoolDataSource pool() throws SQLException {
        if (pool == null) {
            ConfigReader config = ConfigReader.instance();
            String user = config.getProperty("db.user", "root");
            String password = config.getProperty("db.password", "");
            pool = new MariaDbPoolDataSource(url() + (url().contains("?") ? "&" : "?") + "user=" + user
                    + (password.isEmpty() ? "" : "&password=" + password) + "&maxPoolSize=20");
        }
        return pool;
    }

    public static <T> T run(SqlWork<T> work) {
        try {
            Connection tx = txConnection.get();
            if (tx != null)
                return work.run(tx);
            try (Connection conn = pool().getConnection()) {
                return work.run(conn);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    static void begin() {
        try {
            if (txDepth.get() == 0) {
                Connection conn = pool().getConnection();
                conn.setAutoCommit(false);
                txConnection.set(conn);
            }
            txDepth.set(txDepth.get() + 1);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Ends one level of transaction; the outermost level commits or rolls back and frees the connection. */
    static void end(boolean commit) {
        int depth = txDepth.get() - 1;
        txDepth.set(depth);
        Connection conn = txConnection.get();
        if (depth > 0 || conn == null)
            return;
        txConnection.remove();
        try (conn) {
            if (commit)
                conn.commit();
            else
                conn.rollback();
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static Object toParam(Object value) {
        if (value instanceof FastDate d)
            return d.isEmpty() ? null : java.sql.Date.valueOf(d.asLocalDate());
        if (value instanceof Datetime d)
            return d.isEmpty() ? null : java.sql.Timestamp.valueOf(d.asLocalDateTime());
        if (value instanceof Enum<?> e)
            return e.ordinal();
        return value;
    }

    public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++)
            ps.setObject(i + 1, toParam(params.get(i)));
    }

    public static Object readValue(ResultSet rs, ResultSetMetaData meta, int col) throws SQLException {
        Object value = rs.getObject(col);
        if (value instanceof java.math.BigDecimal bd)
            return meta.getScale(col) == 0 && bd.scale() <= 0 && bd.abs().compareTo(java.math.BigDecimal.valueOf(Long.MAX_VALUE)) < 0
                    ? (Object) bd.longValue() : (Object) bd.doubleValue();
        if (value instanceof byte[] bytes && meta.getColumnType(col) != java.sql.Types.BIT)
            return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        return value;
    }

    /** Runs a select and hands each row to the consumer. */
    public static void query(String sql, List<Object> params, java.util.function.Consumer<DataRow> consumer,
            java.util.function.Supplier<DataRow> factory) {
        query(sql, params, consumer, factory, null);
    }

    /** As above; columns (when given) receives each column label first, so that an empty result knows its fields. */
    public static void query(String sql, List<Object> params, java.util.function.Consumer<DataRow> consumer,
            java.util.function.Supplier<DataRow> factory, java.util.function.Consumer<String> columns) {
        run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    int count = meta.getColumnCount();
                    if (columns != null)
                        for (int i = 1; i <= count; i++)
                            columns.accept(meta.getColumnLabel(i));
                    // a label that the select repeats keeps its first column's value, as reading by label does
                    boolean[] repeated = new boolean[count + 1];
                    java.util.Set<String> labels = new java.util.HashSet<>();
                    for (int i = 1; i <= count; i++)
                        repeated[i] = !labels.add(meta.getColumnLabel(i));
                    while (rs.next()) {
                        DataRow row = factory.get();
                        for (int i = 1; i <= count; i++)
                            if (!repeated[i])
                                row.setValue(meta.getColumnLabel(i), readValue(rs, meta, i));
                        consumer.accept(row);
                    }
                }
            }
            return null;
        });
    }

    /** Runs an insert, update, delete or other command; returns the rows changed. */
    public static int execute(String sql, List<Object> params) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    /** Runs an insert and returns the generated key, or 0. */
    public static long insert(String sql, List<Object> params) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                bind(ps, params);
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            }
        });
    }

    public static TableInfo table(String table) {
        String key = table.toLowerCase();
        TableInfo info = tables.get(key);
        if (info != null)
            return info;
        info = run(conn -> {
            Map<String, String> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String auto = null;
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("select * from `" + table.replace("`", "") + "` where 1=0")) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columns.put(meta.getColumnName(i), meta.getColumnName(i));
                    if (meta.isAutoIncrement(i))
                        auto = meta.getColumnName(i);
                }
            }
            List<String> keys = new ArrayList<>();
            DatabaseMetaData dbMeta = conn.getMetaData();
            try (ResultSet rs = dbMeta.getPrimaryKeys(conn.getCatalog(), null, table.toLowerCase())) {
                while (rs.next())
                    keys.add(rs.getString("COLUMN_NAME"));
            }
            return new TableInfo(table, columns, keys, auto);
        });
        tables.put(key, info);
        return info;
    }
}
