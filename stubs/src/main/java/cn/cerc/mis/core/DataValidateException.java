// Stand-in for the platform's error about invalid service input; stopRun throws it when a condition holds.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataValidateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataValidateException(String message) {
        super(message);
    }

    /** Throws with the message when stop is true; otherwise returns false. */
    public static boolean stopRun(String message, boolean stop) throws DataValidateException {
        if (stop)
            throw new DataValidateException(message);
        return false;
    }

    /** Throws with the message when the value equals the given one (e.g. null or ""); otherwise returns false. */
    public static boolean stopRun(String message, Object stopValue, Object value) throws DataValidateException {
        return stopRun(message, java.util.Objects.equals(stopValue, value));
    }
}
