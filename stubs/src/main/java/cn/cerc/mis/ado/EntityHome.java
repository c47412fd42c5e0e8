// Stand-in for the platform's shared part of EntityOne and EntityMany: the rows of an entity's table
// read into a MysqlQuery, each row seen as an entity; inserts and updates run the entity's hooks first.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.mysql.MysqlQuery;

public abstract class EntityHome<T> implements IHandle {
    protected final IHandle handle;
    protected final Class<T> clazz;
    protected final EntityHelper<T> helper;
    protected final MysqlQuery query;
    private final Map<DataRow, T> entities = new IdentityHashMap<>();
    private final Map<Object, DataRow> rows = new IdentityHashMap<>();
    private String[] keyValues = new String[0];

    protected EntityHome(IHandle handle, Class<T> clazz, SqlText sql) {
        this.handle = handle;
        this.clazz = clazz;
        this.helper = EntityHelper.get(clazz);
        this.query = new MysqlQuery(handle);
        this.query.sqlText().addParams(sql.text(), sql.params());
        if (sql.maximum() >= 0)
            this.query.setMaximum(sql.maximum());
        this.query.setTable(helper.table());
        if (helper.versionField() != null)
            this.query.setVersionField(helper.versionField().getName());
        this.query.open();
    }

    /** The key values the rows were opened by; a new entity takes them for its key fields left empty. */
    protected void setKeyValues(String... values) {
        this.keyValues = helper.keyValues(handle, values);
    }

    @Override
    public ISession getSession() {
        return handle.getSession();
    }

    @Override
    public void setSession(ISession session) {
        handle.setSession(session);
    }

    public Class<T> getEntityClass() {
        return clazz;
    }

    public EntityHelper<T> helper() {
        return helper;
    }

    /** The rows as read and written (a MysqlQuery on the entity's table). */
    public MysqlQuery dataSet() {
        return query;
    }

    public int size() {
        return query.size();
    }

    public boolean isEmpty() {
        return query.size() == 0;
    }

    public boolean isPresent() {
        return query.size() > 0;
    }

    /** The entity of a row; the same object each time for the same row. */
    protected T entityOf(DataRow row) {
        T entity = entities.get(row);
        if (entity == null) {
            entity = helper.readRow(row, helper.newEntity());
            attach(entity, row);
        }
        return entity;
    }

    private void attach(T entity, DataRow row) {
        if (row != null) {
            entities.put(row, entity);
            rows.put(entity, row);
        }
        if (entity instanceof CustomEntity ce)
            ce.setEntityHome(this);
    }

    /** A new entity of this table, not yet stored; post() inserts it. */
    public T newEntity() {
        T entity = helper.newEntity();
        attach(entity, null);
        return entity;
    }

    /** Inserts a new entity or writes the changes of one read here; the entity's hook runs first. */
    public T post(T entity) {
        DataRow row = rows.get(entity);
        if (row == null)
            row = rowOfId(entity);
        if (row == null || !query.records().contains(row))
            insertEntity(entity);
        else
            updateEntity(entity, row);
        return entity;
    }

    /** The row read here whose id equals the (detached) entity's id, e.g. an entity made with DataRow.asEntity. */
    private DataRow rowOfId(T entity) {
        Field id = helper.idField();
        Object value = id == null ? null : helper.getValue(entity, id);
        if (value == null)
            return null;
        for (DataRow item : query.records())
            if (String.valueOf(value).equals(item.getString(id.getName())))
                return item;
        return null;
    }

    protected void insertEntity(T entity) {
        String[] keyFields = helper.keyFields();
        for (int i = 0; i < keyValues.length && i < keyFields.length; i++) {
            for (Field f : helper.fields())
                if (f.getName().equals(keyFields[i]) && helper.getValue(entity, f) == null)
                    helper.setValue(entity, f, keyValues[i]);
        }
        if (entity instanceof CustomEntity ce)
            ce.onInsertPost(handle);
        Field version = helper.versionField();
        if (version != null && helper.getValue(entity, version) == null)
            helper.setValue(entity, version, 0);
        query.append();
        DataRow row = query.current();
        helper.writeRow(entity, row);
        query.post();
        helper.readRow(row, entity);
        attach(entity, row);
    }

    protected void updateEntity(T entity, DataRow row) {
        if (entity instanceof CustomEntity ce)
            ce.onUpdatePost(handle);
        query.setRecNo(indexOf(row) + 1);
        helper.writeRow(entity, row);
        query.post();
        helper.readRow(row, entity);
    }

    protected void deleteRow(DataRow row) {
        query.setRecNo(indexOf(row) + 1);
        query.delete();
        T entity = entities.remove(row);
        if (entity != null)
            rows.remove(entity);
    }

    int findRecNo(Object entity) {
        DataRow row = rows.get(entity);
        return row == null ? -1 : indexOf(row) + 1;
    }

    private int indexOf(DataRow row) {
        var records = query.records();
        for (int i = 0; i < records.size(); i++)
            if (records.get(i) == row)
                return i;
        throw new IllegalStateException("row is not in the data set");
    }
}
