// Stand-in for the platform's TBNotSupportException: checked error raised when the document type is not supported here.
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

public class TBNotSupportException extends DataException {
    private static final long serialVersionUID = 1L;

    public TBNotSupportException(String message) {
        super(message);
    }
}
