/*
 * Keeps monthly work-in-process totals at process level. A prototype bean is filled through the
 * setters, and update() is then called once per booking. update() finds or creates the procstock
 * row for the document's month, adds the three quantities to it and recomputes Stock_ from the
 * opening stock and the totals.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Books a movement into the work-in-process stock of one process of a department (procstock, one
 * row per month, department, process and part). Quantities are added, so negative quantities
 * take back an earlier booking. A new month starts from the stock the last month ended with.
 */
@Component
@Scope("prototype")
public class UpdateProcStock extends Handle {
    private FastDate tbDate;
    private String deptCode;
    private String procCode;
    private String partCode;
    private double inNum;
    private double outNum;
    private double srcapNum;

    public void update() {
        // Without a department or a part, nothing is written; a call whose quantities are all zero
        // still creates or touches the month row.
        if (Utils.isEmpty(deptCode) || Utils.isEmpty(partCode))
            return;
        // A null process is stored and matched as an empty code.
        String proc = procCode == null ? "" : procCode;
        // The document month is used, or the current month when there is no date; it is kept as a
        // number so the earlier-month lookup can compare with lt.
        int ym = Integer.parseInt((tbDate != null ? tbDate : new FastDate()).getYearMonth());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "procstock");
        ds.addWhere()
                .eq("CorpNo_", getCorpNo())
                .eq("YM_", ym)
                .eq("DeptCode_", deptCode)
                .eq("ProcCode_", proc)
                .eq("PartCode_", partCode)
                .build();
        ds.open();
        if (ds.eof()) {
            MysqlQuery last = new MysqlQuery(this);
            last.add("select Stock_ from %s", "procstock");
            // Only the same department, process and part count; the newest earlier month wins
            // through the descending order and setMaximum(1).
            last.addWhere()
                    .eq("CorpNo_", getCorpNo())
                    .lt("YM_", ym)
                    .eq("DeptCode_", deptCode)
                    .eq("ProcCode_", proc)
                    .eq("PartCode_", partCode)
                    .build();
            last.add("order by YM_ desc");
            last.setMaximum(1);
            last.openReadonly();
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("YM_", ym);
            ds.setValue("DeptCode_", deptCode);
            ds.setValue("ProcCode_", proc);
            ds.setValue("PartCode_", partCode);
            // With no earlier month, the opening stock is 0.
            ds.setValue("Init_", last.eof() ? 0 : last.getDouble("Stock_"));
            ds.setValue("InNum_", 0);
            ds.setValue("OutNum_", 0);
            ds.setValue("SrcapNum_", 0);
        } else {
            ds.edit();
        }
        ds.setValue("InNum_", ds.getDouble("InNum_") + inNum);
        ds.setValue("OutNum_", ds.getDouble("OutNum_") + outNum);
        ds.setValue("SrcapNum_", ds.getDouble("SrcapNum_") + srcapNum);
        // Example: Init_ 40 plus InNum_ 25 minus OutNum_ 10 minus SrcapNum_ 0 gives Stock_ 55.
        ds.setValue("Stock_", ds.getDouble("Init_") + ds.getDouble("InNum_") - ds.getDouble("OutNum_")
                - ds.getDouble("SrcapNum_"));
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    public void setTBDate(FastDate tbDate) {
        this.tbDate = tbDate;
    }

    /**
     * Sets deptCode, which update() requires to be non-empty.
     */
    public void setDetpCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public void setInNum(double inNum) {
        this.inNum = inNum;
    }

    public void setOutNum(double outNum) {
        this.outNum = outNum;
    }

    public void setSrcapNum(double srcapNum) {
        this.srcapNum = srcapNum;
    }
}
