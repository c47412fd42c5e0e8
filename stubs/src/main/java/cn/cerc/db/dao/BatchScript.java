// Stand-in for the platform's SQL script: text added piece by piece, statements ended by addSemicolon,
// run one after another by exec.
package cn.cerc.db.dao;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;

public class BatchScript {
    private final IHandle handle;
    private final List<String> statements = new ArrayList<>();
    private StringBuilder current = new StringBuilder();

    public BatchScript(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    public BatchScript add(String text) {
        if (current.length() > 0)
            current.append(' ');
        current.append(text);
        return this;
    }

    public BatchScript add(String format, Object... args) {
        return add(args.length == 0 ? format : String.format(format, args));
    }

    /** Ends the statement being written; what is added next starts a new one. */
    public BatchScript addSemicolon() {
        if (current.toString().trim().length() > 0)
            statements.add(current.toString());
        current = new StringBuilder();
        return this;
    }

    public BatchScript clean() {
        statements.clear();
        current = new StringBuilder();
        return this;
    }

    public int size() {
        return statements.size() + (current.toString().trim().isEmpty() ? 0 : 1);
    }

    public List<String> getItems() {
        List<String> items = new ArrayList<>(statements);
        if (!current.toString().trim().isEmpty())
            items.add(current.toString());
        return items;
    }

    /** Runs the statements in order (in the thread's transaction when one is open). */
    public BatchScript exec() {
        for (String sql : getItems())
            MysqlDatabase.execute(sql, List.of());
        return this;
    }

    @Override
    public String toString() {
        return String.join(";\n", getItems());
    }
}
