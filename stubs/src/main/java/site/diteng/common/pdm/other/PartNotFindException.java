// Stand-in for the platform's PartNotFindException: checked error raised when a part code has no record.
package site.diteng.common.pdm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class PartNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public PartNotFindException(String code) {
        super(String.format(Lang.as("商品代码 %s 不存在"), code));
    }
}
