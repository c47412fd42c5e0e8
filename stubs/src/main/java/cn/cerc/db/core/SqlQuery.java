// Stand-in for the platform's data set filled by an SQL command (MysqlQuery is the one kind here).
package cn.cerc.db.core;

public abstract class SqlQuery extends DataSet {
    private static final long serialVersionUID = 1L;

    public abstract SqlText sqlText();

    public abstract SqlQuery open();

    public abstract SqlQuery openReadonly();
}
