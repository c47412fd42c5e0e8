// Stand-in for the stock module's part replacement service: the alternate parts of a part (table partreplace), the parts to choose them from (PartInfo, PartStock), and the replacement of a material of an order (MakeListB) by its alternates, logged in t_part_replace_log.
package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.IService;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

@Component
public class SvrPartReplace implements IService {
    public static final String TABLE = "partreplace";

    /** The alternates of PartCode_ (Disable_ true: only those in use) with their names and stock. */
    public DataSet search(IHandle handle, DataRow headIn) {
        return replaceParts(handle, headIn.getString("PartCode_"), headIn.getBoolean("Disable_"));
    }

    static DataSet replaceParts(IHandle handle, String partCode, boolean inUseOnly) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select r.RePartCode_,p.Desc_,p.Spec_,p.Unit_,p.Desc_ as ReDesc_,p.Spec_ as ReSpec_,p.Unit_ as ReUnit_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,ifnull(s.Stock_,0) as Stock_,0 as ReplaceNum_ from %s r", TABLE);
        ds.add("inner join %s p on p.CorpNo_=r.CorpNo_ and p.Code_=r.RePartCode_", "PartInfo");
        ds.add("left join %s s on s.CorpNo_=r.CorpNo_ and s.Code_=r.RePartCode_", "PartStock");
        SqlWhere where = ds.addWhere().eq("r.CorpNo_", handle.getCorpNo()).eq("r.PartCode_", partCode);
        if (inUseOnly)
            where.eq("r.Disable_", false);
        where.build();
        ds.add("order by r.UID_");
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(ds);
        return dataOut.setOk();
    }

    /** Parts to choose alternates from: SearchText_, Desc_, Spec_, Brand_, PartClass_ (a->b->c), stock, maxRecord. */
    public DataSet searchPartinfo(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select p.Code_ as PartCode_,p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,");
        ds.add("ifnull(s.Stock_,0) as Stock_ from %s p", "PartInfo");
        ds.add("left join %s s on s.CorpNo_=p.CorpNo_ and s.Code_=p.Code_", "PartStock");
        SqlWhere where = ds.addWhere().eq("p.CorpNo_", handle.getCorpNo()).neq("p.Used_", 2);
        if (headIn.hasValue("SearchText_"))
            TAppPartStock.addSearch(where, "p", headIn.getString("SearchText_"));
        for (String field : new String[] { "Desc_", "Spec_", "Brand_" })
            if (headIn.hasValue(field))
                where.like("p." + field, headIn.getString(field), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("PartClass_")) {
            String[] classes = headIn.getString("PartClass_").split("->");
            for (int i = 0; i < classes.length && i < 3; i++)
                where.eq("p.Class" + (i + 1) + "_", classes[i]);
        }
        if (headIn.getBoolean("stock"))
            where.gt("s.Stock_", 0);
        where.build();
        ds.add("order by p.Code_");
        ds.setMaximum(headIn.hasValue("maxRecord") ? headIn.getInt("maxRecord") : 500);
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(ds);
        return dataOut.setOk();
    }

    /** Adds the lines' RePartCode_ as alternates of the head's PartCode_ (those already there are kept). */
    public DataSet appendReplacePartCode(IHandle handle, DataSet dataIn) throws DataException {
        String partCode = dataIn.head().getString("PartCode_");
        if (Utils.isEmpty(partCode))
            throw new WorkingException(Lang.as("主商品编号不允许为空！"));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).build();
        ds.open();
        for (DataRow row : dataIn) {
            String rePartCode = row.getString("RePartCode_");
            if (partCode.equals(rePartCode))
                throw new WorkingException(Lang.as("替换商品不能是主商品本身！"));
            if (ds.locate("RePartCode_", rePartCode))
                continue;
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("PartCode_", partCode);
            ds.setValue("RePartCode_", rePartCode);
            ds.setValue("Disable_", false);
            ds.setValue("AppUser_", handle.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
        return new DataSet().setOk();
    }

    /**
     * Replaces part of the need of material PartCode_ of order OrdNo_ (line OrdIt_) by the lines' alternates
     * (RePartCode_, ReplaceNum_): the main material's need goes down by their total (the material line is removed
     * when nothing is left and IsDelete_ is given), each alternate's need goes up; the planned stock (PlanNum_) of
     * both moves with the need.
     */
    public DataSet replacePart(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String ordNo = headIn.getString("OrdNo_");
        int ordIt = headIn.getInt("OrdIt_");
        String partCode = headIn.getString("PartCode_");
        double total = 0;
        for (DataRow row : dataIn) {
            if (row.getDouble("ReplaceNum_") <= 0)
                throw new WorkingException(String.format(Lang.as("替换商品 %s 的替换数量必须大于0！"), row.getString("RePartCode_")));
            total += row.getDouble("ReplaceNum_");
        }
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery main = open(handle, ordNo, ordIt, partCode);
            if (main.eof())
                throw new WorkingException(String.format(Lang.as("订单 %s 中没有材料 %s！"), ordNo, partCode));
            double rest = main.getDouble("NeedNum_") - main.getDouble("TakeNum_");
            if (total > rest)
                throw new WorkingException(String.format(Lang.as("替换数量 %s 不能大于可替换数量 %s！"), total, rest));
            if (headIn.getBoolean("IsDelete_") && main.getDouble("NeedNum_") - total <= 0
                    && main.getDouble("TakeNum_") == 0) {
                main.delete();
            } else {
                main.edit();
                main.setValue("NeedNum_", main.getDouble("NeedNum_") - total);
                main.post();
            }
            UpdateManager um = new UpdateManager(handle);
            um.addBook(new StockTotalBook());
            book(um, partCode, -total);
            for (DataRow row : dataIn) {
                String rePartCode = row.getString("RePartCode_");
                double num = row.getDouble("ReplaceNum_");
                MysqlQuery item = open(handle, ordNo, ordIt, rePartCode);
                if (item.eof()) {
                    item.append();
                    item.setValue("CorpNo_", handle.getCorpNo());
                    item.setValue("OrdNo_", ordNo);
                    item.setValue("OrdIt_", ordIt);
                    item.setValue("PartCode_", rePartCode);
                    item.setValue("TBDate_", new FastDate());
                    item.setValue("NeedNum_", num);
                    item.setValue("Final_", false);
                    item.setValue("Remark_", String.format(Lang.as("替换 %s"), partCode));
                    item.setValue("AppUser_", handle.getUserCode());
                    item.setValue("AppDate_", new Datetime());
                } else {
                    item.edit();
                    item.setValue("NeedNum_", item.getDouble("NeedNum_") + num);
                }
                item.post();
                book(um, rePartCode, num);
                MysqlQuery log = new MysqlQuery(handle);
                log.add("select * from %s", "t_part_replace_log");
                log.setMaximum(0);
                log.open();
                log.append();
                log.setValue("CorpNo_", handle.getCorpNo());
                log.setValue("ReplaceType_", 0);
                log.setValue("OrdNo_", ordNo);
                log.setValue("OrdIt_", ordIt);
                log.setValue("PartCode_", partCode);
                log.setValue("RePartCode_", rePartCode);
                log.setValue("Num_", num);
                log.post();
            }
            um.execute();
            tx.commit();
        }
        return new DataSet().setOk();
    }

    private static void book(UpdateManager um, String partCode, double planNum) {
        MrpNumStockData data = um.add(new MrpNumStockData());
        data.setDate(new FastDate());
        data.setPartCode(partCode);
        data.setPlanNum(planNum);
    }

    private MysqlQuery open(IHandle handle, String ordNo, int ordIt, String partCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "MakeListB");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("OrdNo_", ordNo).eq("OrdIt_", ordIt).eq("PartCode_", partCode)
                .build();
        ds.open();
        return ds;
    }
}
