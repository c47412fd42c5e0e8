/*
 * Expands production-order lines into material requirement rows. addBARecord walks cdsTmp from its
 * first record and runs one BOM query per line against the final BOM of that line's product. For
 * each material found, it appends a row to dataOut that carries the order line's fields alongside
 * the material's own.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Lists what order lines need to be picked: for every line of cdsTmp (TBNo_, It_, PartCode_,
 * MakeNum_, ...) one row per material of the part's final BOM (BOMB/BOML1, type blank or MBOM),
 * with the required quantity MakeNum_ x AssNum_ / BaseNum_ x (1 + LoseRate_) + FixedLoss_.
 */
public class TranBA_batchCreate extends Handle {

    public TranBA_batchCreate(IHandle handle) {
        super(handle);
    }

    /** With partCode given, only rows of that material are listed. */
    public void addBARecord(MysqlQuery cdsTmp, DataSet dataOut, String partCode) {
        // One query object serves every order line; clear() drops the previous line's SQL before
        // the query is rebuilt.
        MysqlQuery bom = new MysqlQuery(this);
        // Rewinds cdsTmp so the pass starts at its first line, wherever the caller left the
        // cursor.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            double makeNum = cdsTmp.getDouble("MakeNum_");
            bom.clear();
            bom.add("select l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,");
            bom.add("p.Desc_,p.Spec_,p.Unit_ from %s l1", "BOML1");
            bom.add("inner join %s b on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOMB");
            bom.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
            var where = bom.addWhere()
                    .eq("b.CorpNo_", getCorpNo())
                    .eq("b.PartCode_", cdsTmp.getString("PartCode_"))
                    .eq("b.Final_", true);
            if (!Utils.isEmpty(partCode))
                where.eq("l1.PartCode_", partCode);
            where.AND().or().eq("l1.BomType_", "").eq("l1.BomType_", "MBOM");
            where.build();
            bom.openReadonly();
            while (bom.fetch()) {
                // A BaseNum_ of zero counts as 1, which keeps the division defined.
                double baseNum = bom.getDouble("BaseNum_") == 0 ? 1 : bom.getDouble("BaseNum_");
                // Example: MakeNum_ 100, AssNum_ 2, BaseNum_ 0 (taken as 1), LoseRate_ 0.05 and
                // FixedLoss_ 3 give 100 x 2 / 1 x 1.05 + 3 = 213.
                double num = makeNum * bom.getDouble("AssNum_") / baseNum * (1 + bom.getDouble("LoseRate_"))
                        + bom.getDouble("FixedLoss_");
                // Rows are appended to whatever dataOut already holds; a product without a final
                // BOM adds none.
                dataOut.append();
                dataOut.setValue("OrdNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("OrdIt_", cdsTmp.getInt("It_"));
                dataOut.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
                dataOut.setValue("CusCode_", cdsTmp.getString("CusCode_"));
                dataOut.setValue("CusName_", cdsTmp.getString("CusName_"));
                dataOut.setValue("OutDate_", cdsTmp.getFastDate("OutDate_"));
                dataOut.setValue("ProductCode_", cdsTmp.getString("PartCode_"));
                dataOut.setValue("MakeNum_", makeNum);
                dataOut.setValue("PartCode_", bom.getString("PartCode_"));
                dataOut.setValue("Desc_", bom.getString("Desc_"));
                dataOut.setValue("Spec_", bom.getString("Spec_"));
                dataOut.setValue("Unit_", bom.getString("Unit_"));
                dataOut.setValue("Num_", Utils.roundTo(num, -4));
            }
        }
    }
}
