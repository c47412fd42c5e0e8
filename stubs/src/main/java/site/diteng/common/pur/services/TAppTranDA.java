// Stand-in for the trade module's purchase order service: turns the chosen materials of an order (head OrdNo_, lines PartCode_ and ReqNum_) into purchase orders (DA, PurH/PurB), one per supplier of the part, and marks the order's material lines (MakeListB) as transferred; gives a part with the supplier's price and the open order lines for receipts.
package site.diteng.common.pur.services;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.IService;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.CorpOption;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.services.TAppPartStock;

@Component
public class TAppTranDA implements IService {


    /**
     * A part for a receipt line of supplier SupCode_: names, units, the supplier's price (SupProductPrice, else
     * PartInfo.InUP_) as GoodUP_/OriUP_ (Discount_ 1) and the default warehouse DefaultCW_.
     */
    public DataSet SelectProduct(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("PartCode_");
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,UPControl_,CWCode_,Used_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        part.openReadonly();
        if (part.eof() || part.getInt("Used_") == 2)
            return new DataSet().setMessage(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
        var price = new site.diteng.common.scm.utils.GetSupProductPrice(handle, headIn.getString("SupCode_"));
        price.prepare(partCode);
        double up = price.of(partCode).orGetCDPrice(1).get();
        DataSet dataOut = new DataSet();
        dataOut.append();
        dataOut.setValue("Code_", partCode).setValue("Desc_", part.getString("Desc_")).setValue("Spec_", part.getString("Spec_"));
        dataOut.setValue("Unit_", part.getString("Unit_")).setValue("Unit1_", part.getString("BoxUnit_"));
        dataOut.setValue("Rate1_", part.getDouble("BoxNum_") == 0 ? 1 : part.getDouble("BoxNum_"));
        dataOut.setValue("UPControl_", part.getInt("UPControl_")).setValue("DefaultCW_", part.getString("CWCode_"));
        dataOut.setValue("GoodUP_", up).setValue("OriUP_", up).setValue("Discount_", 1);
        dataOut.setValue("CWCode_", Utils.isEmpty(headIn.getString("CWCode_")) ? part.getString("CWCode_") : headIn.getString("CWCode_"));
        return dataOut.setOk();
    }

    /**
     * The open lines (NotFNum = Num_ - InNum_ above 0) of the confirmed purchase (TB_ DA) or outsourcing (DB)
     * orders of supplier SupCode_, by number (DA* for all), line (It_, PartCode_), date range, manage number, name,
     * spec and search text of the part.
     */
    public DataSet Search_DAToAA(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.*,h.TBDate_,h.ManageNo_,h.Currency_,h.RecCode_,s.ShortName_ as RecName_,b.Num_-b.InNum_ as NotFNum,");
        ds.add("o.ManageNo_ as ODManageNo_ from %s b", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        ds.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.RecCode_", "supinfo");
        ds.add("left join %s o on o.CorpNo_=b.CorpNo_ and o.TBNo_=b.ODNo_", "OrdH");
        ds.add("left join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        var where = ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.SupCode_", headIn.getString("SupCode_"))
                .eq("h.Status_", 1).eq("b.Finish_", 0);
        if (headIn.hasValue("TB_"))
            where.eq("h.TB_", headIn.getString("TB_"));
        String tbNo = headIn.getString("TBNo_");
        if (tbNo.endsWith("*"))
            where.like("h.TBNo_", tbNo.substring(0, tbNo.length() - 1));
        else if (!tbNo.isEmpty())
            where.eq("h.TBNo_", tbNo);
        if (headIn.hasValue("It_"))
            where.eq("b.It_", headIn.getInt("It_"));
        if (headIn.hasValue("PartCode_"))
            where.eq("b.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        for (String field : new String[] { "ManageNo_", "Desc_", "Spec_" })
            if (headIn.hasValue(field))
                where.like((field.equals("ManageNo_") ? "h." : "b.") + field, headIn.getString(field),
                        cn.cerc.db.core.SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("SearchText_"))
            TAppPartStock.addSearch(where, "pi", headIn.getString("SearchText_"));
        where.add("b.Num_>b.InNum_");
        where.build();
        ds.add("order by h.TBNo_,b.It_");
        ds.openReadonly();
        return ds.setState(1);
    }

    /** Out: one row per new purchase order (TBNo_). */
    public DataSet AppendShopingCar(IHandle handle, DataSet dataIn) throws DataException {
        String ordNo = dataIn.head().getString("OrdNo_");
        if (dataIn.eof())
            throw new WorkingException(Lang.as("请选择要生成采购单的商品！"));
        String whCode = CorpOption.read(handle, "DefaultCWCode", "");
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            CreatePur pur = new CreatePur(handle);
            UpdateManager um = new UpdateManager(handle);
            um.addBook(new StockTotalBook());
            Map<String, DaStore> stores = new LinkedHashMap<>();
            for (DataRow row : dataIn) {
                String partCode = row.getString("PartCode_");
                double num = row.getDouble("ReqNum_");
                if (num <= 0)
                    throw new WorkingException(String.format(Lang.as("商品编号 %s 的请购数量必须大于0！"), partCode));
                MysqlQuery part = new MysqlQuery(handle);
                part.add("select SupCode_,LastSupCode_,InUP_ from %s", "PartInfo");
                part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
                part.openReadonly();
                if (part.eof())
                    throw new WorkingException(String.format(Lang.as(" %s 商品编号不存在,禁止作业！"), partCode));
                String supCode = Utils.isEmpty(part.getString("SupCode_")) ? part.getString("LastSupCode_")
                        : part.getString("SupCode_");
                if (Utils.isEmpty(supCode))
                    throw new WorkingException(
                            String.format(Lang.as("商品编号 %s 没有找到可下单的供应商，作业停止！"), partCode));
                DaStore store = stores.get(supCode);
                if (store == null) {
                    store = SpringBean.get(DaStore.class);
                    store.setSession(handle.getSession());
                    String daNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
                    store.open(daNo);
                    pur.appendPurH(store.getQuery(0), daNo, supCode, ordNo, whCode);
                    stores.put(supCode, store);
                    dataOut.append().setValue("TBNo_", daNo);
                }
                pur.appendPurB(store.getQuery(1), um, store.getQuery(0).getString("TBNo_"), partCode, num,
                        part.getDouble("InUP_"), false, new FastDate(), "", whCode, ordNo, 0, true);

                MysqlQuery item = new MysqlQuery(handle);
                item.add("select * from %s", "MakeListB");
                item.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("OrdNo_", ordNo).eq("PartCode_", partCode).build();
                item.open();
                while (item.fetch()) {
                    item.edit();
                    item.setValue("TransNum_", item.getDouble("TransNum_") + num);
                    item.setValue("PurStatus_", 1);
                    item.post();
                    num = 0;
                }
            }
            for (DaStore store : stores.values())
                store.save();
            um.execute();
            tx.commit();
        }
        return dataOut.setOk();
    }
}
