// Stand-in for the platform's SupNotFindException: checked error raised when a supplier code has no record.
package site.diteng.common.scm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class SupNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public SupNotFindException(String code) {
        super(String.format(Lang.as("供应商代码 %s 不存在"), code));
    }
}
