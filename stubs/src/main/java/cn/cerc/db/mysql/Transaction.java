// Stand-in for the platform's transaction: the thread's queries share one connection until commit or close.
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;

public class Transaction implements AutoCloseable {
    private boolean active = true;
    private boolean committed;

    public Transaction(IHandle handle) {
        MysqlDatabase.begin();
    }

    public boolean commit() {
        if (active) {
            active = false;
            committed = true;
            MysqlDatabase.end(true);
        }
        return true;
    }

    public boolean isActive() {
        return active;
    }

    public boolean committed() {
        return committed;
    }

    @Override
    public void close() {
        if (active) {
            active = false;
            MysqlDatabase.end(false);
        }
    }
}
