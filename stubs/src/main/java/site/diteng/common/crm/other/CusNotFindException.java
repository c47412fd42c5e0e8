// Stand-in for the platform's CusNotFindException: checked error raised when a customer code has no record.
package site.diteng.common.crm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class CusNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public CusNotFindException(String code) {
        super(String.format(Lang.as("客户代码 %s 不存在"), code));
    }
}
