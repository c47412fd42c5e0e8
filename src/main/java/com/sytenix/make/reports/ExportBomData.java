/*
 * Message payload describing one BOM entry for export: the MRP document line and the production
 * line it belongs to, the part, its level, its quantity, its parent part and a customer code.
 * Values come through the nine-argument constructor or through the setters.
 */
package com.sytenix.make.reports;

import cn.cerc.mis.queue.CustomMessageData;

public class ExportBomData extends CustomMessageData {
    private String mrpNo;
    private int mrpIt;
    private String makeNo;
    private int makeIt;
    private String partCode;
    /**
     * level and num are stored exactly as given; nothing here checks that level agrees with
     * parentCode or that num is positive.
     */
    private int level;
    private double num;
    private String parentCode;
    private String cusCode;

    /**
     * The no-argument constructor leaves the strings null and the numbers at 0 until the setters
     * fill them.
     */
    public ExportBomData() {
    }

    /**
     * Parameter order matters: mrpNo, mrpIt, makeNo, makeIt, then partCode, level, num,
     * parentCode, cusCode; level and num sit side by side, so an int passed in the wrong slot
     * still compiles.
     */
    public ExportBomData(String mrpNo, int mrpIt, String makeNo, int makeIt, String partCode, int level, double num,
                         String parentCode, String cusCode) {
        this.mrpNo = mrpNo;
        this.mrpIt = mrpIt;
        this.makeNo = makeNo;
        this.makeIt = makeIt;
        this.partCode = partCode;
        this.level = level;
        this.num = num;
        this.parentCode = parentCode;
        this.cusCode = cusCode;
    }

    public String getMrpNo() {
        return mrpNo;
    }

    public void setMrpNo(String mrpNo) {
        this.mrpNo = mrpNo;
    }

    public int getMrpIt() {
        return mrpIt;
    }

    public void setMrpIt(int mrpIt) {
        this.mrpIt = mrpIt;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getParentCode() {
        return parentCode;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public double getNum() {
        return num;
    }

    public void setNum(double num) {
        this.num = num;
    }

    public String getMakeNo() {
        return makeNo;
    }

    public void setMakeNo(String makeNo) {
        this.makeNo = makeNo;
    }

    public int getMakeIt() {
        return makeIt;
    }

    public void setMakeIt(int makeIt) {
        this.makeIt = makeIt;
    }

    public String getCusCode() {
        return cusCode;
    }

    public void setCusCode(String cusCode) {
        this.cusCode = cusCode;
    }

}
