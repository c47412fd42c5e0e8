// Stand-in for the platform's supplier price reader: the supplier's quotes of a part (table SupProductPrice: currency, unit, minimum quantity, price, outsourcing or not) and, failing those, the part's base purchase price (PartInfo.InUP_). The quote used is the one of the greatest minimum quantity not above the quantity.
package site.diteng.common.scm.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.cash.other.CurrencyRate;

public class GetSupProductPrice {
    private final IHandle handle;
    private final String supCode;
    private final Map<String, List<DataRow>> quotes = new HashMap<>();
    private final Map<String, Double> basePrices = new HashMap<>();

    public GetSupProductPrice(IHandle handle, String supCode) {
        this.handle = handle;
        this.supCode = supCode;
    }

    public void prepare(String partCode) {
        if (quotes.containsKey(partCode))
            return;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "SupProductPrice");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCode_", supCode).eq("PartCode_", partCode).build();
        ds.add("order by MinNum_ desc");
        ds.openReadonly();
        quotes.put(partCode, new ArrayList<>(ds.records()));

        MysqlQuery part = new MysqlQuery(handle);
        part.add("select InUP_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        part.openReadonly();
        basePrices.put(partCode, part.eof() ? null : part.getDouble("InUP_"));
    }

    public Price of(String partCode) {
        prepare(partCode);
        return new Price(partCode);
    }

    public class Price {
        private final String partCode;
        private Double value;

        private Price(String partCode) {
            this.partCode = partCode;
        }

        private DataRow find(String currency, double num, String unit, boolean isDB) {
            String cur = Utils.isEmpty(currency) ? new CurrencyRate().DefaultCurrency() : currency;
            for (DataRow row : quotes.get(partCode)) {
                String rowCur = Utils.isEmpty(row.getString("Currency_")) ? new CurrencyRate().DefaultCurrency()
                        : row.getString("Currency_");
                if (!rowCur.equals(cur) || row.getBoolean("IsDB_") != isDB)
                    continue;
                if (unit != null ? !unit.equals(row.getString("Unit_")) : !Utils.isEmpty(row.getString("Unit_")))
                    continue;
                if (row.getDouble("MinNum_") <= num)
                    return row;
            }
            return null;
        }

        private Price cd(String currency, double num, String unit, boolean isDB) {
            if (value == null) {
                DataRow row = find(currency, num, unit, isDB);
                if (row != null)
                    value = row.getDouble("OriUP_");
            }
            return this;
        }

        public Price orGetCDPrice(double num) {
            return cd(null, num, null, false);
        }

        public Price orGetCDPrice(double num, boolean isDB) {
            return cd(null, num, null, isDB);
        }

        public Price orGetCDPrice(double num, String unit) {
            return cd(null, num, unit, false);
        }

        public Price orGetCDPrice(double num, String unit, boolean isDB) {
            return cd(null, num, unit, isDB);
        }

        public Price orGetCDPrice(String currency, double num) {
            return cd(currency, num, null, false);
        }

        public Price orGetCDPrice(String currency, double num, boolean isDB) {
            return cd(currency, num, null, isDB);
        }

        public Price orGetCDPrice(String currency, double num, String unit) {
            return cd(currency, num, unit, false);
        }

        public Price orGetCDPrice(String currency, double num, String unit, boolean isDB) {
            return cd(currency, num, unit, isDB);
        }

        public Price orGetBasePrice() {
            if (value == null)
                value = basePrices.get(partCode);
            return this;
        }

        public double orElse(double other) {
            return value != null ? value : other;
        }

        public double get() {
            return orElse(0);
        }

        /** The list price of the supplier's first local-currency quote of the part, 0 when none. */
        public double getGoodPrice() {
            DataRow row = find(null, Double.MAX_VALUE, null, false);
            return row == null ? 0 : row.getDouble("GoodUP_");
        }
    }
}
