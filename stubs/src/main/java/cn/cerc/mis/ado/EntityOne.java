// Stand-in for the platform's single-entity access: the row of an entity's table found by its key
// (or by conditions), read, inserted when missing, updated or deleted.
package cn.cerc.mis.ado;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class EntityOne<T> extends EntityHome<T> {

    public EntityOne(IHandle handle, Class<T> clazz, SqlText sql) {
        super(handle, clazz, sql);
    }

    /** Opens the row whose key fields hold the values (the company first, from the handle, when the key has it). */
    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        EntityOne<T> result = new EntityOne<>(handle, clazz, EntityHelper.get(clazz).selectByKey(handle, values));
        result.setKeyValues(values);
        return result;
    }

    /** Opens the first row that meets the conditions (limited to the handle's company when the key has it). */
    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        return new EntityOne<>(handle, clazz, EntityHelper.get(clazz).selectByWhere(handle, action));
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        return new EntityOne<>(handle, clazz, sql);
    }

    private DataRow row() {
        return query.size() > 0 ? query.records().get(0) : null;
    }

    /** The entity, or null when there is no such row. */
    public T get() {
        DataRow row = row();
        return row == null ? null : entityOf(row);
    }

    public Optional<T> getOptional() {
        return Optional.ofNullable(get());
    }

    public DataRow current() {
        return row();
    }

    public <X extends Throwable> T getElseThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return get();
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    /** The entity found, or else a new one filled by the action and inserted. */
    public T orElseInsert(Consumer<T> action) {
        if (isPresent())
            return get();
        T entity = newEntity();
        action.accept(entity);
        insertEntity(entity);
        return entity;
    }

    /** Changes the entity found (nothing when there is none) and writes it. */
    public EntityOne<T> update(Consumer<T> action) {
        if (isPresent()) {
            T entity = get();
            action.accept(entity);
            post(entity);
        }
        return this;
    }

    /** Deletes the row found; returns the entity as it was, or null. */
    public T delete() {
        DataRow row = row();
        if (row == null)
            return null;
        T entity = entityOf(row);
        deleteRow(row);
        return entity;
    }
}
