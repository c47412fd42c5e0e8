/*
 * Message payload naming a production document by makeNo and line makeIt, with validation that
 * both are set.
 */
package com.sytenix.make.queue.data;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.queue.CustomMessageData;

/**
 * 
 * 生产计单转生产计划参数
 *
 */
public class QueueMakePlanData extends CustomMessageData {
    private String makeNo;
    private int makeIt;

    public QueueMakePlanData() {
    }

    public QueueMakePlanData(String makeNo, int makeIt) {
        this.makeNo = makeNo;
        this.makeIt = makeIt;
    }

    @Override
    public boolean validate() {
        // validate fails on an empty makeNo or on a makeIt of 0, so makeIt 0 returns false
        // whatever makeNo holds; otherwise the base check decides.
        if (Utils.isEmpty(makeNo)) {
            return false;
        }
        if (makeIt == 0) {
            return false;
        }
        return super.validate();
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

}
