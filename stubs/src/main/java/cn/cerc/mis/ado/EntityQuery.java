// Stand-in for the platform's read-only entity queries: one entity by key, several by key or
// conditions, a DataSet, or a BatchCache that finds entities by key on demand and keeps them.
package cn.cerc.mis.ado;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public final class EntityQuery {
    private EntityQuery() {
    }

    private static MysqlQuery read(IHandle handle, SqlText sql) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sqlText().addParams(sql.text(), sql.params());
        if (sql.maximum() >= 0)
            query.setMaximum(sql.maximum());
        return query.openReadonly();
    }

    private static <T> Set<T> entities(EntityHelper<T> helper, DataSet dataSet) {
        Set<T> result = new LinkedHashSet<>();
        for (DataRow row : dataSet.records())
            result.add(helper.readRow(row, helper.newEntity()));
        return result;
    }

    public static <T> Optional<T> findOne(IHandle handle, Class<T> clazz, String... values) {
        EntityHelper<T> helper = EntityHelper.get(clazz);
        MysqlQuery query = read(handle, helper.selectByKey(handle, values).setMaximum(1));
        return query.isEmpty() ? Optional.empty()
                : Optional.of(helper.readRow(query.records().get(0), helper.newEntity()));
    }

    public static <T> Optional<T> findOne(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        EntityHelper<T> helper = EntityHelper.get(clazz);
        MysqlQuery query = read(handle, helper.selectByWhere(handle, action).setMaximum(1));
        return query.isEmpty() ? Optional.empty()
                : Optional.of(helper.readRow(query.records().get(0), helper.newEntity()));
    }

    public static <T> Set<T> findMany(IHandle handle, Class<T> clazz, String... values) {
        EntityHelper<T> helper = EntityHelper.get(clazz);
        return entities(helper, read(handle, helper.selectByKey(handle, values)));
    }

    public static <T> Set<T> findMany(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        EntityHelper<T> helper = EntityHelper.get(clazz);
        return entities(helper, read(handle, helper.selectByWhere(handle, action)));
    }

    public static <T> Set<T> findMany(IHandle handle, Class<T> clazz, SqlText sql) {
        return entities(EntityHelper.get(clazz), read(handle, sql));
    }

    public static <T> DataSet findDataSet(IHandle handle, Class<T> clazz, String... values) {
        return read(handle, EntityHelper.get(clazz).selectByKey(handle, values));
    }

    public static <T> DataSet findDataSet(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        return read(handle, EntityHelper.get(clazz).selectByWhere(handle, action));
    }

    public static <T> DataSet findDataSet(IHandle handle, Class<T> clazz, SqlText sql) {
        return read(handle, sql);
    }

    /** A cache that finds each entity by its key values (as for findOne) the first time it is asked for. */
    public static <T> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(keys -> findOne(handle, clazz, keys));
    }
}
