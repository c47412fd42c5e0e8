/*
 * Message payload carrying a wkNo, an opNum amount and an integer status, set through the
 * three-argument constructor or through the setters.
 */
package com.sytenix.make.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

/**
 * 
 * 同步生产用点数
 *
 */
public class QueueMakePlanUpdateOPData extends CustomMessageData {
    private String wkNo;
    private double opNum;
    private int status;

    /**
     * The no-argument constructor leaves wkNo null and opNum and status at 0; this class adds no
     * validate check, so such a message is not rejected here.
     */
    public QueueMakePlanUpdateOPData() {
    }

    public QueueMakePlanUpdateOPData(String wkNo, double opNum, int status) {
        super();
        this.wkNo = wkNo;
        this.opNum = opNum;
        this.status = status;
    }

    public String getWkNo() {
        return wkNo;
    }

    public void setWkNo(String wkNo) {
        this.wkNo = wkNo;
    }

    public double getOpNum() {
        return opNum;
    }

    public void setOpNum(double opNum) {
        this.opNum = opNum;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
