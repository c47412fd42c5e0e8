// Stand-in for the platform's MongoDB query, over MariaDB (MongoDB is not available here): a collection
// is a table, a document a row, and a child data set is kept as its JSON text in a column.
package cn.cerc.db.mongo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class MongoQuery extends MysqlQuery {
    private static final long serialVersionUID = 1L;

    public MongoQuery(IHandle handle) {
        super(handle);
    }

    /** The child data set kept in the field of the current document (empty when it has none), or null without a document. */
    public DataSet getChildDataSet(String field) {
        DataRow row = current();
        if (row == null)
            return null;
        DataSet child = new DataSet();
        String json = row.getString(field);
        if (!json.isBlank())
            child.setJson(json);
        return child;
    }

    /** Keeps the child data set in the field of the current document. */
    public MongoQuery setChildDataSet(String field, DataSet child) {
        setValue(field, child == null ? null : child.json());
        return this;
    }
}
