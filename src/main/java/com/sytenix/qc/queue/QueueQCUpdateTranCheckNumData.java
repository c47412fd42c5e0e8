package com.sytenix.qc.queue;

import cn.cerc.mis.queue.CustomMessageData;

public class QueueQCUpdateTranCheckNumData extends CustomMessageData {

    private String tbNo;
    /**
     * A value of 1 makes QueueQCUpdateTranCheckNum write the register's fail count to the source
     * line; any other value resets it.
     */
    private int status;

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
