// Stand-in for the platform's manufacturing helpers: department stock of a month (DeptStock) and the check that no draft transfer (AH, TranC2H/TranC2B) of the order still holds the parts.
package site.diteng.common.make.utils;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.TBType;

public class ManufactureTools {

    public static double getDeptStock(IHandle handle, String yearMonth, String partCode, String deptCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Stock_ from %s", "DeptStock");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", yearMonth).eq("PartCode_", partCode)
                .eq("DeptCode_", deptCode).build();
        ds.openReadonly();
        return ds.eof() ? 0 : ds.getDouble("Stock_");
    }

    public static void checkManageNo(IHandle handle, String ordNo, List<String> partCodes)
            throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBNo_,b.PartCode_ from %s h", "TranC2H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AH.name()).eq("h.ManageNo_", ordNo)
                .eq("h.Status_", 0).in("b.PartCode_", partCodes).build();
        ds.openReadonly();
        if (ds.eof())
            return;
        Set<String> tbNos = new TreeSet<>();
        for (DataRow row : ds)
            tbNos.add(row.getString("TBNo_"));
        throw new DataValidateException(String.format(Lang.as("订单 %s 的商品存在未确认的调拨单 %s，请先处理！"), ordNo,
                String.join(",", tbNos)));
    }
}
