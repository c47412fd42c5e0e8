// Stand-in for the platform's MRP reader: the stock figures of parts (PartStock with PartInfo.BoxNum_), the balance left after orders and plans, and the quantity still to be bought or made.
package site.diteng.common.stock.bo;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.pdm.other.PartNotFindException;

public class GetMrpNum {
    private static final String[] FIELDS = { "Stock_", "OrdNum_", "PlanNum_", "MakeNum_", "PurNum_", "WarnNum_",
            "MaxStock_" };
    private final IHandle handle;
    private final Map<String, DataRow> items = new HashMap<>();
    private final Set<String> pending = new LinkedHashSet<>();
    private boolean readBuff = true;

    public GetMrpNum(IHandle handle) {
        this.handle = handle;
    }

    /** Without the buffer every lookup reads the tables again. */
    public void setReadBuff(boolean readBuff) {
        this.readBuff = readBuff;
    }

    public void prepare(String partCode) {
        if (!items.containsKey(partCode))
            pending.add(partCode);
    }

    public DataRow lookup(String partCode) throws PartNotFindException {
        if (!readBuff || !items.containsKey(partCode)) {
            pending.add(partCode);
            load();
        }
        DataRow row = items.get(partCode);
        if (row == null)
            throw new PartNotFindException(partCode);
        return row;
    }

    private void load() {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select p.Code_,p.BoxNum_,s.Stock_,s.OrdNum_,s.PlanNum_,s.MakeNum_,s.PurNum_,s.WarnNum_,s.MaxStock_");
        ds.add("from %s p", "PartInfo");
        ds.add("left join %s s on s.CorpNo_=p.CorpNo_ and s.Code_=p.Code_", "PartStock");
        ds.addWhere().eq("p.CorpNo_", handle.getCorpNo()).in("p.Code_", pending).build();
        ds.openReadonly();
        for (DataRow src : ds) {
            DataRow row = new DataRow();
            row.setValue("PartCode_", src.getString("Code_"));
            row.setValue("BoxNum_", src.getDouble("BoxNum_"));
            for (String field : FIELDS)
                row.setValue(field, src.getDouble(field));
            items.put(src.getString("Code_"), row);
        }
        pending.clear();
    }

    /** 结余量 = 库存 + 在购量 + 在制量 - 订单量 - 计划用量 */
    public double getBalanceNum(DataRow row) {
        return row.getDouble("Stock_") + row.getDouble("PurNum_") + row.getDouble("MakeNum_")
                - row.getDouble("OrdNum_") - row.getDouble("PlanNum_");
    }

    public double getBalanceNum(String partCode) throws PartNotFindException {
        return getBalanceNum(lookup(partCode));
    }

    /** 需求量：结余低于安全库存时，补足到最高库存（未设最高库存时补足到安全库存），否则为 0 */
    public double getReqNum(DataRow row) {
        double balance = getBalanceNum(row);
        double warnNum = row.getDouble("WarnNum_");
        if (balance >= warnNum && balance >= 0)
            return 0;
        double target = Math.max(row.getDouble("MaxStock_"), Math.max(warnNum, 0));
        return target - balance;
    }

    public double getReqNum(String partCode) throws PartNotFindException {
        return getReqNum(lookup(partCode));
    }
}
