// Stand-in for the stock module's purchase receipt note service (RN, t_pur_receipt_h / t_pur_receipt_b, boxes in t_proday_detail): a receipt line with its purchase order line for a goods receipt (AA/AB), the boxes it hands on, and the line given back when the receipt drops it.
package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Component
public class SvrTranRN implements IService {

    /**
     * Receipt note line tb_no_/it_ as its purchase order line (PurB/PurH): TBNo_, It_, the order's part, prices,
     * warehouse and currency, the note's quantity as NotFNum and its amount at the order price; none when missing or
     * already taken by a goods receipt.
     */
    public DataSet searchRNToAB(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Rate1_,b.Unit1_,b.GoodUP_,b.Discount_,b.OriUP_,");
        ds.add("b.UPControl_,b.SpareNum_,r.num_ as NotFNum,b.CWCode_,b.Remark_,b.BoxOriUP_,r.num_*b.OriUP_ as OriAmount_,");
        ds.add("h.Currency_ from %s r", "t_pur_receipt_b");
        ds.add("inner join %s b on b.CorpNo_=r.corp_no_ and b.TBNo_=r.src_no_ and b.It_=r.src_it_", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        ds.addWhere().eq("r.corp_no_", handle.getCorpNo()).eq("r.tb_no_", headIn.getString("tb_no_"))
                .eq("r.it_", headIn.getInt("it_")).eq("r.ab_no_", "").build();
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * The note lines of dataIn (tb_no_, it_) go into goods receipt TBNo_ of the head: their boxes are copied to it
     * (replacing those it had for the same order line) and the lines name it (ab_no_).
     */
    public DataSet appendProdayDetail(IHandle handle, DataSet dataIn) {
        String abNo = dataIn.head().getString("TBNo_");
        for (DataRow item : dataIn) {
            MysqlQuery line = new MysqlQuery(handle);
            line.add("select * from %s", "t_pur_receipt_b");
            line.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", item.getString("tb_no_"))
                    .eq("it_", item.getInt("it_")).build();
            line.open();
            if (line.eof())
                return new DataSet().setMessage(String.format("采购暂收单 %s-%s 不存在", item.getString("tb_no_"),
                        item.getString("it_")));
            MysqlQuery boxes = new MysqlQuery(handle);
            boxes.add("select * from %s", "t_proday_detail");
            boxes.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", java.util.List.of(abNo, line.getString("tb_no_")))
                    .eq("OrdNo_", line.getString("src_no_")).eq("OrdIt_", line.getInt("src_it_")).build();
            boxes.open();
            DataSet source = new DataSet();
            while (!boxes.eof()) {
                if (abNo.equals(boxes.getString("TBNo_")))
                    boxes.delete();
                else {
                    source.append().current().copyValues(boxes.current());
                    boxes.next();
                }
            }
            for (DataRow box : source) {
                boxes.append();
                for (String field : box.fields().names())
                    if (!"UID_".equals(field))
                        boxes.setValue(field, box.getValue(field));
                boxes.setValue("TBNo_", abNo).setValue("AppUser_", handle.getUserCode()).setValue("AppDate_", new Datetime());
                boxes.post();
            }
            line.edit();
            line.setValue("ab_no_", abNo);
            line.post();
        }
        return new DataSet().setOk();
    }

    /** Goods receipt TBNo_ dropped its line of order line PurNo_/PurIt_: the note lines it took are free again. */
    public DataSet updateBodyByABDelete(IHandle handle, DataRow headIn) {
        MysqlQuery line = new MysqlQuery(handle);
        line.add("select * from %s", "t_pur_receipt_b");
        line.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ab_no_", headIn.getString("TBNo_"))
                .eq("src_no_", headIn.getString("PurNo_")).eq("src_it_", headIn.getInt("PurIt_")).build();
        line.open();
        while (line.fetch()) {
            line.edit();
            line.setValue("ab_no_", "");
            line.post();
        }
        return new DataSet().setOk();
    }
}
