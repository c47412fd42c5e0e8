// Stand-in for the platform's settings that reports of a user read: the company name printed on them and whether the user may see each kind of price (user options ShowInUP, ShowWholesaleUP, ShowOutUP, ShowBottomUP: the ordinal of UserPriceControlEnum, read/write by default).
package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.UserOption;

public class ReportOptions {
    private final IHandle handle;

    public ReportOptions(IHandle handle) {
        this.handle = handle;
    }

    public String getCorpName() {
        return SpringBean.get(OurInfoList.class).getName(handle.getCorpNo());
    }

    /** Purchase prices. */
    public UserPriceControlEnum getShowInUP() {
        return priceControl("ShowInUP");
    }

    /** Wholesale prices. */
    public UserPriceControlEnum getShowWholesaleUP() {
        return priceControl("ShowWholesaleUP");
    }

    /** Sales prices. */
    public UserPriceControlEnum getShowOutUP() {
        return priceControl("ShowOutUP");
    }

    /** Bottom (lowest) prices. */
    public UserPriceControlEnum getShowBottomUP() {
        return priceControl("ShowBottomUP");
    }

    private UserPriceControlEnum priceControl(String code) {
        String value = UserOption.read(handle, handle.getUserCode(), code,
                String.valueOf(UserPriceControlEnum.upReadWrite.ordinal()));
        int index = Utils.strToIntDef(value, UserPriceControlEnum.upReadWrite.ordinal());
        UserPriceControlEnum[] items = UserPriceControlEnum.values();
        return index >= 0 && index < items.length ? items[index] : UserPriceControlEnum.upReadWrite;
    }
}
