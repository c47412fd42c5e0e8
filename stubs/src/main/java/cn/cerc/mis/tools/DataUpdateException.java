// Stand-in for the platform's error of a data update that could not be done.
package cn.cerc.mis.tools;

import cn.cerc.db.core.DataException;

public class DataUpdateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataUpdateException(String message) {
        super(message);
    }
}
