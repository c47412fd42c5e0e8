package com.sytenix.make.entity;

import cn.cerc.mis.queue.CustomMessageData;

/**
 * Message of QueueSalaryCalculate: the work report to price, and whether its salary is posted
 * (status 1) or reversed (status 0).
 */
public class SalaryCalculateEntity extends CustomMessageData {
    private String tbNo;
    private int status;

    public String getTbNo() {
        return tbNo;
    }

    public SalaryCalculateEntity setTbNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public SalaryCalculateEntity setStatus(int status) {
        this.status = status;
        return this;
    }
}
