/*
 * Message payload for QueueGenerateQC, carrying the source rows to register, the register type
 * written into new heads, and a status. Status 0 makes the queue create or update register heads
 * from the rows; any other value is written onto the matching heads.
 */
package com.sytenix.qc.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.queue.CustomMessageData;

import java.util.List;

import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

@LastModified(name = "王明", date = "2023-10-27")
public class GenerateQCData extends CustomMessageData {
    /**
     * Each row supplies src_no_, part_code_ and lot_no_ to match a head, plus quantities and codes
     * for a new one.
     */
    private List<DataRow> dataIn;
    private QCCheckRegisterHEntity.QCCheckRegisterType type;
    private int status;

    public List<DataRow> getDataIn() {
        return dataIn;
    }

    public void setDataIn(List<DataRow> dataIn) {
        this.dataIn = dataIn;
    }

    public QCCheckRegisterHEntity.QCCheckRegisterType getType() {
        return type;
    }

    public void setType(QCCheckRegisterHEntity.QCCheckRegisterType type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
