// Stand-in for the platform's UserNotFindException: checked error raised when no user has the given code.
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

public class UserNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public UserNotFindException(String message) {
        super(message);
    }
}
