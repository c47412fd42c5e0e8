// Stand-in for the platform's error about data that a service looked for and did not find.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataQueryException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataQueryException(String message, Object... args) {
        super(args == null || args.length == 0 ? message : String.format(message, args));
    }
}
