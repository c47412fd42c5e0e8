// Stand-in for the platform's part stock service: parts with their stock figures (PartInfo, PartStock, StockNum), the warehouses (StockCWList) and the search text filter on parts.
package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.services.options.CorpOption;
import site.diteng.common.stock.bo.GetStockDetail;

@Component
public class TAppPartStock implements IService {

    /** Condition on the code, name, spec and bar code of parts (alias pi) that contain the text. */
    public static String AddSearch(String alias, String searchText) {
        String text = searchText.trim().replace("\\", "\\\\").replace("'", "''").replace("%", "\\%")
                .replace("_", "\\_");
        String like = "like '%" + text + "%'";
        return String.format("(%1$s.Code_ %2$s or %1$s.Desc_ %2$s or %1$s.Spec_ %2$s or %1$s.Barcode_ %2$s)", alias,
                like);
    }

    /** The condition of AddSearch on the where, the text given as a parameter. */
    public static void addSearch(SqlWhere where, String alias, String searchText) {
        String text = searchText.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        SqlWhere group = where.AND().or();
        for (String field : new String[] { "Code_", "Desc_", "Spec_", "Barcode_" })
            group.like(alias + "." + field, text, SqlWhere.LinkOptionEnum.All);
    }

    /** Parts with their stock figures, by Code_ or SearchText_ (Class1_ to Class3_ narrow the list). */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.UseLotNumber_,pi.Class1_,pi.Class2_,pi.Class3_,");
        ds.add("pi.CWCode_,pi.InUP_,ps.Stock_,ps.OrdNum_,ps.PurNum_,ps.MakeNum_,ps.PlanNum_,ps.AvaiStock_");
        ds.add("from %s pi", "PartInfo");
        ds.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        var where = ds.addWhere().eq("pi.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("Code_"))
            where.eq("pi.Code_", headIn.getString("Code_"));
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" })
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getString(field));
        if (headIn.hasValue("SearchText_"))
            addSearch(where, "pi", headIn.getString("SearchText_"));
        where.build();
        ds.add("order by pi.Code_");
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : ds) {
            dataOut.append().current().copyValues(row);
            // 虚拟存量 = 库存 + 待进货 + 在制 - 待出货
            dataOut.setValue("VirtualStock_", row.getDouble("Stock_") + row.getDouble("PurNum_")
                    + row.getDouble("MakeNum_") - row.getDouble("OrdNum_"));
        }
        dataOut.first();
        return dataOut.setOk();
    }

    /** One part for a document line: names, units, stock (of CWCode_ when given) and purchase price. */
    public DataSet SelectProduct(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("PartCode_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,pi.BoxNum_,pi.InUP_,pi.UPControl_,pi.CWCode_,");
        ds.add("pi.Used_,ps.Stock_ from %s pi", "PartInfo");
        ds.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        ds.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq("pi.Code_", partCode).build();
        ds.openReadonly();
        if (ds.eof() || ds.getInt("Used_") == 2)
            return new DataSet().setMessage(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
        DataSet dataOut = new DataSet();
        dataOut.append();
        dataOut.setValue("Code_", ds.getString("Code_"));
        dataOut.setValue("Desc_", ds.getString("Desc_"));
        dataOut.setValue("Spec_", ds.getString("Spec_"));
        dataOut.setValue("Unit_", ds.getString("Unit_"));
        dataOut.setValue("Unit1_", ds.getString("BoxUnit_"));
        dataOut.setValue("Rate1_", ds.getDouble("BoxNum_") == 0 ? 1 : ds.getDouble("BoxNum_"));
        dataOut.setValue("OriUP_", ds.getDouble("InUP_"));
        dataOut.setValue("UPControl_", ds.getInt("UPControl_"));
        dataOut.setValue("CWCode_", ds.getString("CWCode_"));
        if (headIn.hasValue("CWCode_"))
            dataOut.setValue("Stock_", GetStockDetail.getStockNum(handle, partCode, headIn.getString("CWCode_")));
        else
            dataOut.setValue("Stock_", ds.getDouble("Stock_"));
        return dataOut.setOk();
    }

    /** The company's warehouses, its default warehouse (company option DefaultCWCode) first. */
    public DataSet GetDfPartCWList(IHandle handle, DataRow headIn) {
        String defCW = CorpOption.read(handle, "DefaultCWCode", "");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "StockCWList");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        ds.add("order by CWCode_");
        ds.openReadonly();
        if (ds.eof())
            return new DataSet().setMessage(Lang.as("没有设置仓别"));
        DataSet dataOut = new DataSet();
        boolean found = !Utils.isEmpty(defCW) && ds.locate("CWCode_", defCW);
        if (found)
            dataOut.append().current().copyValues(ds.current());
        for (DataRow row : ds)
            if (!found || !row.getString("CWCode_").equals(defCW))
                dataOut.append().current().copyValues(row);
        dataOut.first();
        return dataOut.setOk();
    }

    /** Stock_ of the part (PartCode_) in the warehouse (CWCode_) this month. */
    public DataSet GetStockNum(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Stock_",
                GetStockDetail.getStockNum(handle, headIn.getString("PartCode_"), headIn.getString("CWCode_")));
        return dataOut.setOk();
    }
}
