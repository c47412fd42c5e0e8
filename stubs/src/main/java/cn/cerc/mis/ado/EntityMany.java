// Stand-in for the platform's multi-entity access: the rows of an entity's table found by the first
// key fields (or by conditions), seen as entities that can be inserted, updated and deleted.
package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class EntityMany<T> extends EntityHome<T> implements Iterable<T> {

    public EntityMany(IHandle handle, Class<T> clazz, SqlText sql) {
        super(handle, clazz, sql);
    }

    /** Opens the rows whose first key fields hold the values (the company first when the key has it). */
    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, String... values) {
        EntityMany<T> result = new EntityMany<>(handle, clazz, EntityHelper.get(clazz).selectByKey(handle, values));
        result.setKeyValues(values);
        return result;
    }

    /** Opens the rows that meet the conditions (limited to the handle's company when the key has it). */
    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        return new EntityMany<>(handle, clazz, EntityHelper.get(clazz).selectByWhere(handle, action));
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        return new EntityMany<>(handle, clazz, sql);
    }

    public T get(int index) {
        return entityOf(query.records().get(index));
    }

    public List<T> toList() {
        List<T> list = new ArrayList<>();
        for (DataRow row : query.records())
            list.add(entityOf(row));
        return list;
    }

    public Stream<T> stream() {
        return toList().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return toList().iterator();
    }

    /** A new entity filled by the action, inserted and returned. */
    public T insert(Consumer<T> action) {
        T entity = newEntity();
        action.accept(entity);
        insertEntity(entity);
        return entity;
    }

    /** Inserts the entities. */
    public EntityMany<T> insert(Collection<T> items) {
        for (T entity : items)
            insertEntity(entity);
        return this;
    }

    /** Changes every entity and writes it; returns how many. */
    public int updateAll(Consumer<T> action) {
        List<T> list = toList();
        for (T entity : list) {
            action.accept(entity);
            post(entity);
        }
        return list.size();
    }

    /** Deletes every row; returns how many. */
    public int deleteAll() {
        List<DataRow> list = new ArrayList<>(query.records());
        for (DataRow row : list)
            deleteRow(row);
        return list.size();
    }

    /** The entities keyed by the getter's value, in row order (a later entity with the same key wins). */
    public <K> LinkedHashMap<K, T> map(Function<T, K> getter) {
        LinkedHashMap<K, T> result = new LinkedHashMap<>();
        for (T entity : toList())
            result.put(getter.apply(entity), entity);
        return result;
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    /** Deletes the rows whose entity meets the test; returns how many. */
    public int deleteIf(Predicate<T> test) {
        int count = 0;
        for (DataRow row : new ArrayList<>(query.records()))
            if (test.test(entityOf(row))) {
                deleteRow(row);
                count++;
            }
        return count;
    }

    /** Deletes the row of the entity. */
    public void delete(T entity) {
        for (DataRow row : new ArrayList<>(query.records()))
            if (entityOf(row) == entity) {
                deleteRow(row);
                return;
            }
    }
}
