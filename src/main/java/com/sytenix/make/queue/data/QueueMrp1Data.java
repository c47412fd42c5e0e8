/*
 * Message payload pairing a document number tbNo with an NaMode; both start as null and are filled
 * only through the setters, since no other constructor exists.
 */
package com.sytenix.make.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

import site.diteng.common.ord.entity.TranNaHEntity.NaMode;

/**
 * MRP-1 展开所有BOM
 *
 */
public class QueueMrp1Data extends CustomMessageData {
    private String tbNo;
    private NaMode mode;

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public NaMode getMode() {
        return mode;
    }

    public void setMode(NaMode mode) {
        this.mode = mode;
    }

}
