/*
 * Changes the purchase-transfer status (PurStatus_) of material lines in a production order's
 * material list and then recomputes the order header's ToDA_ summary flag. execute loads the OrdH
 * header and every MakeListB row of the order, applies the requested status change to each input
 * row inside one transaction, then counts statuses over all loaded rows to set ToDA_. Moving a
 * line from status 1 back to 0 is the guarded case: checkManageNo looks for purchase or production
 * orders already raised from this order and aborts if any exist. The isCheck flag, shared across
 * rows and across calls on the same instance, lets that lookup run only until it first finds
 * nothing.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;

@Component
@Scope("prototype")
public class MakeList_updatePurFlag extends Handle {
    /**
     * Starts true; checkManageNo turns it off once it finds no dependent orders, so later 1-to-0
     * changes on this instance skip the lookup.
     */
    private boolean isCheck = true;

    public MakeList_updatePurFlag() {
        super();
    }

    public MakeList_updatePurFlag(IHandle handle) {
        super(handle);
    }

    /**
     * Builds an error result that carries only a message, formatting it only when arguments are
     * given so a message containing a literal percent sign is not passed through String.format.
     */
    public DataSet fail(String msg, Object... args) {
        DataSet dataOut = new DataSet();
        if (args.length > 0) {
            dataOut.setMessage(String.format(msg, args));
        } else {
            dataOut.setMessage(msg);
        }
        return dataOut;
    }

    /**
     * Input head must carry OrdNo_, and each input row names a material line by PartCode_ and
     * OrdIt_ plus the wanted PurStatus_.
     */
    public DataSet execute(DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("生产订单编号不允许为空！"), !headIn.hasValue("OrdNo_"));
        DataValidateException.stopRun(Lang.as("要添加的内容为空！"), dataIn.size() == 0);

        var ordNo = headIn.getString("OrdNo_");
        MysqlQuery cdsOrdH = new MysqlQuery(this);
        cdsOrdH.add("select * from %s", "OrdH");
        cdsOrdH.add("where CorpNo_='%s'", getCorpNo());
        cdsOrdH.add("and TBNo_='%s'", Utils.safeString(ordNo));
        cdsOrdH.open();
        DataValidateException.stopRun(String.format(Lang.as("没有找到生产订单：%s"), ordNo), cdsOrdH.eof());

        // All material rows of the order are loaded, not just the requested ones, because the
        // ToDA_ summary below counts every row.
        MysqlQuery cdsList = new MysqlQuery(this);
        cdsList.add("select * from %s ", "MakeListB");
        cdsList.add("where CorpNo_='%s' and OrdNo_='%s'", getCorpNo(), Utils.safeString(ordNo));
        cdsList.open();
        try (Transaction tx = new Transaction(this)) {
            dataIn.first();
            while (dataIn.fetch()) {
                var partCode = dataIn.getString("PartCode_");
                var ordIt = dataIn.getInt("OrdIt_");
                // A missing line ends the call through fail; the transaction is not committed on
                // this path, nor on the disallowed-transition path below.
                if (!cdsList.locate("PartCode_;OrdIt_", partCode, ordIt)) {
                    return fail(Lang.as("订单用料表中，找不到：%s"), partCode);
                }
                //转采购状态
                int curStatus = cdsList.getInt("PurStatus_");
                int newStatus = dataIn.getInt("PurStatus_");
                if (curStatus == newStatus) {
                    continue;
                } else if (curStatus == 0 && newStatus == 2) {
                    // From 0 to 2 the requested quantity ReqNum_ is also reset to 0.
                    cdsList.edit();
                    cdsList.setValue("PurStatus_", newStatus);
                    cdsList.setValue("ReqNum_", 0);
                    cdsList.post();
                } else if (curStatus == 2 && newStatus == 0) {
                    cdsList.edit();
                    cdsList.setValue("PurStatus_", newStatus);
                    cdsList.post();
                } else if (curStatus == 1 && newStatus == 0) {
                    // Only the 1-to-0 change is checked against dependent orders, and the change
                    // is recorded in the history log before the row is edited.
                    if (isCheck) {
                        checkManageNo(ordNo);
                    }
                    //记录强行修改采购状态的历史
                    String content = String.format(Lang.as("将订单用料表中料号为%s的采购状态，强行由%s改为%s" +
                            ""), partCode, curStatus, newStatus);
                    HistoryLevel.Month3.append(this, content);
                    cdsList.edit();
                    cdsList.setValue("PurStatus_", newStatus);
                    cdsList.post();
                } else {
                    // Any other pair, such as 0 to 1 or 1 to 2, is refused.
                    return fail(Lang.as("不允许将转采购状态由 %s 改为 %s"), curStatus, newStatus);
                }
            }

            // Statuses are counted as strings across all rows, including ones not in the input.
            // ToDA_ is 0 if any row is still 0, else 1 if any is 1, else 2; for example statuses
            // 2, 1, 2 give ToDA_ 1.
            CountRecord cr = new CountRecord(cdsList)
                    .run(cds -> cds.getString("PurStatus_"));
            if (cr.getCount("0") > 0) {
                cdsOrdH.edit();
                cdsOrdH.setValue("ToDA_", 0);
                cdsOrdH.post();
            } else if (cr.getCount("1") > 0) {
                cdsOrdH.edit();
                cdsOrdH.setValue("ToDA_", 1);
                cdsOrdH.post();
            } else {
                cdsOrdH.edit();
                cdsOrdH.setValue("ToDA_", 2);
                cdsOrdH.post();
            }

            //提交
            tx.commit();
            // State 1 is set only after the commit, so a caller seeing state 1 knows both the line
            // and header edits were committed.
            return new DataSet().setState(1);
        }
    }

    /**
     * Collects document numbers from PurH, and from OrdH rows of type MK, whose MakeNo_ contains
     * the order number and whose Status_ is above -1. It throws with a linked list of them if any
     * are found.
     */
    private void checkManageNo(String ordNo) throws DataValidateException {
        DataSet dataSet = new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TBNo_ from %s", "PurH");
        // The match is a substring match, so an order number that is contained in a longer MakeNo_
        // also counts.
        ds.add("where CorpNo_='%s' and MakeNo_ like '%%%s%%' and Status_>-1",
                getCorpNo(), Utils.safeString(ordNo));
        ds.open();
        dataSet.appendDataSet(ds);

        ds.clear();
        ds.add("select TBNo_ from %s", "OrdH");
        ds.add("where CorpNo_='%s' and MakeNo_ like '%%%s%%' and TB_='%s' and Status_>-1",
                getCorpNo(), Utils.safeString(ordNo), TBType.MK.name());
        ds.open();
        dataSet.appendDataSet(ds);

        // Nothing found turns off further checks for this instance and returns normally.
        if (dataSet.eof()) {
            setCheck(false);
            return;
        }


        StringBuilder msg = new StringBuilder(Lang.as("该订单已生成如下订单，请先将订单作废再标识为待转采购："));
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");
            // Each number is linked to a page chosen by its prefix: DA, MK, or anything else.
            if (tbNo.startsWith(TBType.DA.name())) {
                msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            } else if (tbNo.startsWith(TBType.MK.name())) {
                msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            } else {
                msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            }
        }
        // Throwing here leaves execute before tx.commit, so no status change from this call is
        // committed.
        throw new DataValidateException(msg.toString());
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}
