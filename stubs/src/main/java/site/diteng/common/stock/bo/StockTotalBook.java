// Stand-in for the platform's stock total book: posts stock and MRP movements to the part's PartStock row (Stock_, OrdNum_, PlanNum_, MakeNum_, PurNum_, AvaiStock_), adding the row when the part has none.
package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.accounting.services.book.UpdateManager;

public class StockTotalBook implements UpdateManager.Book {
    private boolean updateLastDate;
    private boolean updateInUP;
    private boolean updateCostUP;

    public StockTotalBook setUpdateLastDate(boolean updateLastDate) {
        this.updateLastDate = updateLastDate;
        return this;
    }

    public void setUpdateInUP(boolean updateInUP) {
        this.updateInUP = updateInUP;
    }

    public void setUpdateCostUP(boolean updateCostUP) {
        this.updateCostUP = updateCostUP;
    }

    @Override
    public void update(IHandle handle, String bookMonth, Object data) throws DataException {
        if (data instanceof MrpNumStockData item) {
            MysqlQuery ds = open(handle, item.getPartCode());
            add(ds, "OrdNum_", item.getOrdNum());
            add(ds, "PlanNum_", item.getPlanNum());
            add(ds, "MakeNum_", item.getMakeNum());
            add(ds, "PurNum_", item.getPurNum());
            save(ds);
        } else if (data instanceof StockData item) {
            MysqlQuery ds = open(handle, item.getPartCode());
            add(ds, "Stock_", item.getStock());
            if (updateLastDate)
                ds.setValue("LastUpdate_", item.getDate() != null ? item.getDate() : new Datetime());
            save(ds);
            if ((updateInUP || updateCostUP) && item.getInNum() > 0) {
                MysqlQuery part = new MysqlQuery(handle);
                part.add("select * from %s", "PartInfo");
                part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", item.getPartCode()).build();
                part.open();
                if (!part.eof()) {
                    part.edit();
                    if (updateInUP)
                        part.setValue("InUP_", item.getInUP());
                    if (updateCostUP)
                        part.setValue("CostUP_", item.getInUP());
                    part.post();
                }
            }
        }
    }

    private MysqlQuery open(IHandle handle, String partCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "PartStock");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("Code_", partCode);
            for (String field : new String[] { "Stock_", "OrdNum_", "PlanNum_", "MakeNum_", "PurNum_" })
                ds.setValue(field, 0d);
        } else {
            ds.edit();
        }
        return ds;
    }

    private void add(MysqlQuery ds, String field, double value) {
        ds.setValue(field, ds.getDouble(field) + value);
    }

    private void save(MysqlQuery ds) {
        // 可用量 = 库存 - 订单未出货量 - 计划用量
        ds.setValue("AvaiStock_", ds.getDouble("Stock_") - ds.getDouble("OrdNum_") - ds.getDouble("PlanNum_"));
        ds.post();
    }
}
