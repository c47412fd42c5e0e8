// Stand-in for the platform's TBNoNotFindException: checked error raised when no document has the given number.
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

public class TBNoNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public TBNoNotFindException(String tbNo) {
        super(String.format("单据编号 %s 不存在", tbNo));
    }
}
