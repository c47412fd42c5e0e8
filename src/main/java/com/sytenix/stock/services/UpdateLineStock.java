/*
 * Keeps work-in-process bookings for one document line in two tables at once. A prototype bean is
 * configured through the setters, and then exec(), delete() or deleteAll() is called; all three
 * read the same fields. exec() first updates the department's month row in DeptStock, then adds to
 * the matching linestock row, creating that row with zero totals when it is missing. remove()
 * reads the linestock rows back, books their totals negated into DeptStock and deletes them, so
 * the running totals in linestock are what makes the take-back possible.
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
 * Books one document line into the work-in-process stock of a department (DeptStock, by month)
 * and of its production line (linestock, one row per document line, department and line).
 * Quantities are added, so a call with negative quantities takes back an earlier one; delete and
 * deleteAll take back everything a document line (or a whole document) booked.
 */
@Component
@Scope("prototype")
public class UpdateLineStock extends Handle {
    private String tbNo;
    private int it;
    private FastDate tbDate;
    private String deptCode;
    /**
     * Empty rather than null by default, and kept so by the setter, so rows without a production
     * line are stored and matched with an empty code.
     */
    private String lineCode = "";
    private String partCode;
    private double inNum;
    private double outNum;
    private double srcapNum;

    public void exec() {
        // Without a department or a part, nothing is booked in either table.
        if (Utils.isEmpty(deptCode) || Utils.isEmpty(partCode))
            return;
        // A call whose quantities are all zero writes nothing, so no empty rows are created.
        if (inNum == 0 && outNum == 0 && srcapNum == 0)
            return;
        // With no document date, the current date is used; it picks the DeptStock month and is
        // stored in date_.
        FastDate date = tbDate != null ? tbDate : new FastDate();
        updateDeptStock(date, deptCode, partCode, inNum, outNum, srcapNum);

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "linestock");
        ds.addWhere()
                .eq("corp_no_", getCorpNo())
                .eq("tb_no_", tbNo)
                .eq("tb_it_", it)
                .eq("dept_code_", deptCode)
                .eq("line_code_", lineCode)
                .eq("part_code_", partCode)
                .build();
        ds.open();
        boolean isNew = ds.eof();
        if (isNew) {
            ds.append();
            ds.setValue("corp_no_", getCorpNo());
            ds.setValue("tb_no_", tbNo);
            ds.setValue("tb_it_", it);
            ds.setValue("dept_code_", deptCode);
            ds.setValue("line_code_", lineCode);
            ds.setValue("part_code_", partCode);
            // Zeroed first so the additions below start from 0 on a new row.
            ds.setValue("in_num_", 0);
            ds.setValue("out_num_", 0);
            ds.setValue("srcap_num_", 0);
        } else {
            ds.edit();
        }
        // date_ is overwritten by every call, so remove() later takes back the whole totals in the
        // month of the date written last.
        ds.setValue("date_", date);
        ds.setValue("in_num_", ds.getDouble("in_num_") + inNum);
        ds.setValue("out_num_", ds.getDouble("out_num_") + outNum);
        ds.setValue("srcap_num_", ds.getDouble("srcap_num_") + srcapNum);
        // A line that has been taken back completely leaves no row behind.
        if (!isNew && ds.getDouble("in_num_") == 0 && ds.getDouble("out_num_") == 0
                && ds.getDouble("srcap_num_") == 0) {
            ds.delete();
        } else {
            ds.post();
        }
    }

    /** Takes back what document line tbNo-it booked. */
    public void delete() {
        remove(true);
    }

    /** Takes back what every line of document tbNo booked. */
    public void deleteAll() {
        remove(false);
    }

    private void remove(boolean oneLine) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "linestock");
        // Matches on the document only (and on the line when oneLine is set), so rows of every
        // department, line code and part are taken back.
        var where = ds.addWhere().eq("corp_no_", getCorpNo()).eq("tb_no_", tbNo);
        if (oneLine)
            where.eq("tb_it_", it);
        where.build();
        ds.open();
        // delete() removes the current record, so the loop ends when no row is left.
        while (!ds.eof()) {
            // The negated totals go into the month of the row's date_, under its department and
            // part; DeptStock has no place for the line code.
            updateDeptStock(ds.getFastDate("date_"), ds.getString("dept_code_"), ds.getString("part_code_"),
                    -ds.getDouble("in_num_"), -ds.getDouble("out_num_"), -ds.getDouble("srcap_num_"));
            ds.delete();
        }
    }

    // Month row of the department: a new month starts from the stock the last month ended with.
    private void updateDeptStock(FastDate date, String dept, String part, double in, double out, double srcap) {
        // YM_ is the number parsed from getYearMonth(); the earlier-month lookup compares these
        // numbers with lt and sorts them in descending order.
        int ym = Integer.parseInt(date.getYearMonth());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "DeptStock");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("YM_", ym).eq("DeptCode_", dept).eq("PartCode_", part).build();
        ds.open();
        if (ds.eof()) {
            MysqlQuery last = new MysqlQuery(this);
            last.add("select Stock_ from %s", "DeptStock");
            // Only the same department and part count; setMaximum(1) with the descending order
            // keeps the latest month before ym, however large the gap.
            last.addWhere().eq("CorpNo_", getCorpNo()).lt("YM_", ym).eq("DeptCode_", dept).eq("PartCode_", part).build();
            last.add("order by YM_ desc");
            last.setMaximum(1);
            last.openReadonly();
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("YM_", ym);
            ds.setValue("DeptCode_", dept);
            ds.setValue("PartCode_", part);
            // With no earlier month, the opening stock is 0.
            ds.setValue("Init_", last.eof() ? 0 : last.getDouble("Stock_"));
            ds.setValue("InNum_", 0);
            ds.setValue("OutNum_", 0);
            ds.setValue("SrcapNum_", 0);
        } else {
            ds.edit();
        }
        ds.setValue("InNum_", ds.getDouble("InNum_") + in);
        ds.setValue("OutNum_", ds.getDouble("OutNum_") + out);
        ds.setValue("SrcapNum_", ds.getDouble("SrcapNum_") + srcap);
        // Example: Init_ 50, InNum_ 30, OutNum_ 20 and SrcapNum_ 5 give Stock_ 55; Stock_ is
        // recomputed from the totals on every call.
        ds.setValue("Stock_", ds.getDouble("Init_") + ds.getDouble("InNum_") - ds.getDouble("OutNum_")
                - ds.getDouble("SrcapNum_"));
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public void setTBDate(FastDate tbDate) {
        this.tbDate = tbDate;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public void setLineCode(String lineCode) {
        // A null line code is stored as empty, matching the field's default.
        this.lineCode = lineCode == null ? "" : lineCode;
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
