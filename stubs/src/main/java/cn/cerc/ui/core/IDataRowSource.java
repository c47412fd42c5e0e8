// Stand-in for the framework's data binding: what a field asks (up its owner chain) for the row it shows and writes.
package cn.cerc.ui.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

public interface IDataRowSource {
    /** The row the fields render from and readAll writes into (for a grid: the record being written). */
    DataRow current();

    /** The records behind the source, when it has several (a grid, a chunk); else null. */
    default DataSet dataSet() {
        return null;
    }

    /** Fields whose readonly was not set render as text (true) or as inputs (false). */
    default boolean isReadonly() {
        return false;
    }
}
