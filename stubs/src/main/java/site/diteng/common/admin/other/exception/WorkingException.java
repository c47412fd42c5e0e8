// Stand-in for the platform's WorkingException: checked error raised when a business rule stopped the work; the message says why.
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

public class WorkingException extends DataException {
    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        super(message);
    }
}
