/*
 * Message payload for QueueQCCheckDetail: tbNo names the register, date gives the year-month of
 * the monthly total row, and a status of 1 rebuilds details while any other value deletes them.
 */
package com.sytenix.qc.queue;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.queue.CustomMessageData;

@LastModified(name = "王明", date = "2023-11-02")
public class QCCheckDetailData extends CustomMessageData {

  /**
   * Only its year-month is used, as the total's lookup key and its ym_ value.
   */
  private FastDate date;
  private String tbNo;
  private int status;

  public String getTbNo() {
    return tbNo;
  }

  public void setTbNo(String tbNo) {
    this.tbNo = tbNo;
  }

  public FastDate getDate() {
    return date;
  }

  public void setDate(FastDate date) {
    this.date = date;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

}
