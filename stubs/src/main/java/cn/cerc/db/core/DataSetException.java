// Stand-in for the platform's error about a data set.
package cn.cerc.db.core;

public class DataSetException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataSetException(String message) {
        super(message);
    }

    public DataSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
