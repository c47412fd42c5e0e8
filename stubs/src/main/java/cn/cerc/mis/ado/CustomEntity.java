// Stand-in for the platform's entity base: a table row as an object, with hooks run before insert and update.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

public class CustomEntity {
    private transient EntityHome<?> entityHome;

    /** Runs before the entity is inserted. */
    public void onInsertPost(IHandle handle) {
    }

    /** Runs before the entity's changes are written. */
    public void onUpdatePost(IHandle handle) {
    }

    public void setEntityHome(EntityHome<?> entityHome) {
        this.entityHome = entityHome;
    }

    public EntityHome<?> getEntityHome() {
        return entityHome;
    }

    /** The 1-based position of this entity's row in the EntityOne or EntityMany it came from, -1 when not stored. */
    public int findRecNo() {
        return entityHome == null ? -1 : entityHome.findRecNo(this);
    }

    /** Writes this entity through the EntityOne or EntityMany it came from. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void post() {
        if (entityHome == null)
            throw new IllegalStateException("entity is not attached to an EntityOne or EntityMany");
        ((EntityHome) entityHome).post(this);
    }
}
