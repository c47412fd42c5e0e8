package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.stock.entity.LotNoDetailEntity;

/**
 * Lot numbers of goods received (入库) by a receipt document, kept in t_lotno_detail.
 */
@Component
@Scope("prototype")
public class LotNo_AB extends Handle {

    /** Whether the part is managed by lot number (PartInfo.UseLotNumber_); an unknown part is an error. */
    public boolean isUseLotNo(IHandle handle, String partCode) throws PartNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UseLotNumber_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        query.openReadonly();
        if (query.eof())
            throw new PartNotFindException(partCode);
        return query.getBoolean("UseLotNumber_");
    }

    /**
     * Books num of partCode into lot lotNo for document tbNo. A second call for the same document,
     * part, lot and warehouse adds to the first.
     */
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String remark, FastDate productionDate) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_lotno_detail");
        ds.addWhere()
                .eq("CorpNo_", getCorpNo())
                .eq("TBNo_", tbNo)
                .eq("PartCode_", partCode)
                .eq("LotNo_", lotNo)
                .eq("CWCode_", cwCode)
                .eq("Type_", LotNoDetailEntity.LotNoTypeEnum.入库.ordinal())
                .build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("TBNo_", tbNo);
            ds.setValue("PartCode_", partCode);
            ds.setValue("LotNo_", lotNo);
            ds.setValue("CWCode_", cwCode);
            ds.setValue("Type_", LotNoDetailEntity.LotNoTypeEnum.入库.ordinal());
            ds.setValue("Num_", 0);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
        } else {
            ds.edit();
        }
        ds.setValue("TBDate_", tbDate);
        ds.setValue("ProductionDate_", productionDate);
        ds.setValue("Num_", ds.getDouble("Num_") + num);
        ds.setValue("Remark_", remark);
        ds.setValue("Final_", true);
        ds.post();
    }
}
