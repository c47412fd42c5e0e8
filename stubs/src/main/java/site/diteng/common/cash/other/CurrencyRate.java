// Stand-in for the platform's currency helper: the system currency, the company's currency (company option DefaultCurrency) and amounts rounded to a currency's decimals (CurrencyHead.Point_, else 2).
package site.diteng.common.cash.other;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import site.diteng.common.admin.services.options.CorpOption;
import site.diteng.common.cash.entity.CurrencyHeadEntity;

@Component
public class CurrencyRate {

    public String DefaultCurrency() {
        return "CNY";
    }

    public String getDefaultCurrency(IHandle handle) {
        String value = CorpOption.read(handle, "DefaultCurrency", "");
        return Utils.isEmpty(value) ? DefaultCurrency() : value;
    }

    public double formatAmount(IHandle handle, String currency, double amount) {
        int point = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency).map(CurrencyHeadEntity::getPoint_)
                .orElse(2);
        return Utils.roundTo(amount, -point);
    }
}
