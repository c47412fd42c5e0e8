/*
 * Message payload holding an order number and line, a date, a department code, a quantity and a
 * customer name, each read and written through a plain getter and setter pair.
 */
package com.sytenix.make.queue.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.queue.CustomMessageData;

public class MakePlanImportWKData2 extends CustomMessageData {

    /**
     * All fields are boxed types, so a value that is never set stays null rather than zero, and no
     * validate override checks them.
     */
    private String OrdNo_;
    private Integer OrdIt_;
    private Datetime TBDate_;
    private String DeptCode_;
    private Double Num_;
    private String CusName_;

    public String getCusName_() {
        return CusName_;
    }

    public void setCusName_(String cusName_) {
        CusName_ = cusName_;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String ordNo_) {
        OrdNo_ = ordNo_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer ordIt_) {
        OrdIt_ = ordIt_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime tBDate_) {
        TBDate_ = tBDate_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String deptCode_) {
        DeptCode_ = deptCode_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        Num_ = num_;
    }

}
