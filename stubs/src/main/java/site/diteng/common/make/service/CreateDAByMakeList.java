// Stand-in for the platform's purchase request builder: turns the order's material lines that wait for purchase (MakeListB PurStatus_ 0 with ReqNum_) into purchase requests (DA), one per supplier of the part (PartInfo SupCode_, else LastSupCode_), and marks the lines as transferred.
package site.diteng.common.make.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.CorpOption;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.pur.services.CreatePur;
import site.diteng.common.pur.services.DaStore;
import site.diteng.common.stock.bo.StockTotalBook;

public class CreateDAByMakeList {
    private IHandle handle;
    private String tbNo;

    public void init(IHandle handle, String tbNo) {
        this.handle = handle;
        this.tbNo = tbNo;
    }

    public void createDA() throws DataException {
        MysqlQuery list = new MysqlQuery(handle);
        list.add("select m.*,p.SupCode_,p.LastSupCode_,p.InUP_ from %s m", "MakeListB");
        list.add("inner join %s p on p.CorpNo_=m.CorpNo_ and p.Code_=m.PartCode_", "PartInfo");
        list.addWhere().eq("m.CorpNo_", handle.getCorpNo()).eq("m.OrdNo_", tbNo).eq("m.PurStatus_", 0)
                .gt("m.ReqNum_", 0).build();
        list.add("order by p.SupCode_,p.LastSupCode_,m.PartCode_");
        list.openReadonly();
        if (list.eof())
            return;
        String whCode = CorpOption.read(handle, "DefaultCWCode", "");
        CreatePur pur = new CreatePur(handle);
        UpdateManager um = new UpdateManager(handle);
        um.addBook(new StockTotalBook());
        DaStore store = null;
        String lastSup = null;
        for (DataRow row : list) {
            String supCode = Utils.isEmpty(row.getString("SupCode_")) ? row.getString("LastSupCode_")
                    : row.getString("SupCode_");
            if (Utils.isEmpty(supCode))
                throw new WorkingException(
                        String.format(Lang.as("商品编号 %s 没有找到可下单的供应商，作业停止！"), row.getString("PartCode_")));
            if (!supCode.equals(lastSup)) {
                if (store != null)
                    store.save();
                store = SpringBean.get(DaStore.class);
                store.setSession(handle.getSession());
                String daNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
                store.open(daNo);
                pur.appendPurH(store.getQuery(0), daNo, supCode, tbNo, whCode);
                lastSup = supCode;
            }
            String cwCode = Utils.isEmpty(row.getString("CWCode_")) ? whCode : row.getString("CWCode_");
            pur.appendPurB(store.getQuery(1), um, store.getQuery(0).getString("TBNo_"), row.getString("PartCode_"),
                    row.getDouble("ReqNum_"), row.getDouble("InUP_"), false, new FastDate(), "", cwCode, tbNo,
                    row.getInt("OrdIt_"), true);

            MysqlQuery item = new MysqlQuery(handle);
            item.add("select * from %s", "MakeListB");
            item.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("OrdNo_", tbNo).eq("OrdIt_", row.getInt("OrdIt_"))
                    .eq("PartCode_", row.getString("PartCode_")).build();
            item.open();
            if (!item.eof()) {
                item.edit();
                item.setValue("TransNum_", item.getDouble("TransNum_") + row.getDouble("ReqNum_"));
                item.setValue("PurStatus_", 1);
                item.post();
            }
        }
        if (store != null)
            store.save();
        um.execute();
    }
}
