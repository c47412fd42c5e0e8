// Stand-in for the platform's purchase price reader: the price of a part on a purchase order (PurB.OriUP_), or the part's base purchase price (PartInfo.InUP_).
package site.diteng.common.pdm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class TSupPrice {
    private final IHandle handle;

    public TSupPrice(IHandle handle) {
        this.handle = handle;
    }

    public double getPrice(String purNo, String partCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select OriUP_ from %s", "PurB");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", purNo).eq("PartCode_", partCode).build();
        ds.setMaximum(1);
        ds.openReadonly();
        return ds.eof() ? getPrice(partCode) : ds.getDouble("OriUP_");
    }

    public double getPrice(String partCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select InUP_ from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        ds.openReadonly();
        return ds.eof() ? 0 : ds.getDouble("InUP_");
    }
}
