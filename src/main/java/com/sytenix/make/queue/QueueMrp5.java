/*
 * Builds the material-requirement figures for one batch purchase-request number and then creates
 * the order material lists it needs. execute requires the request head, then walks the request's
 * summary rows in order, looks up each part's MRP figures, and keeps a running per-part balance in
 * a scratch DataSet so a part that appears several times is charged against what earlier rows
 * left. Each summary row is posted with its MRP quantities and a request quantity chosen by the
 * message's mode. Each distinct work-order number found in the request body then gets its material
 * list appended, and those lines are marked as needing no purchase. Finally the head's calculation
 * status is set to finished.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.make.entity.TranNaBEntity;
import com.sytenix.make.queue.data.QueueMrp1Data;
import com.sytenix.make.services.MakeList_updatePurFlag;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.service.SvrMakeListBatchAppend;
import site.diteng.common.ord.entity.TranNaHEntity;
import site.diteng.common.ord.entity.TranNaTotalEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.stock.bo.GetMrpNum;

// 根据申购汇总表产生订单用料表
@Component
@Description("根据申购汇总表产生订单用料表")
public class QueueMrp5 extends AbstractObjectQueue<QueueMrp1Data> {

    @Override
    public Class<QueueMrp1Data> getClazz() {
        return QueueMrp1Data.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueMrp1Data entity, MessageProps props) {
        boolean result = true;

        // A missing head aborts the message with an exception before any summary row is touched.
        var mrpHead = EntityOne.open(handle, TranNaHEntity.class, entity.getTbNo());
        if (mrpHead.isEmpty()) {
            throw new RuntimeException(String.format(Lang.as("找不到批次申请单号：%s"), entity.getTbNo()));
        }

        var mrp = new GetMrpNum(handle);
        var total = EntityMany.open(handle, TranNaTotalEntity.class, entity.getTbNo());
        try {
            DataSet dataSet = new DataSet();
            for (var item : total) {
                var rs = mrp.lookup(item.getPart_code_());
                var row = new DataRow();
                row.copyValues(rs);
                // The copied row carries this row's need on top of the stored plan quantity, so
                // getBalanceNum and getReqNum below see the new demand; rs itself is left
                // unchanged.
                row.setValue("PlanNum_", item.getNeed_num_() + row.getDouble("PlanNum_"));

                // 累计补货需求
                if (dataSet.locate("PartCode_", item.getPart_code_())) {
                    // A part seen before draws on the balance carried in the scratch row, which
                    // locate has just made current. For example, with 5 left and a need of 8 the
                    // balance becomes -3 and the MRP request is 3; with 10 left it becomes 2 and
                    // the request is 0.
                    dataSet.setValue("BalanceNum_", Utils.roundTo(dataSet.getDouble("BalanceNum_") - item.getNeed_num_(), -4));
                    item.setMrp_req_num_(dataSet.getDouble("BalanceNum_") < 0 ? dataSet.getDouble("BalanceNum_") * -1 : 0);
                } else {
                    // On a part's first occurrence the balance and request come from GetMrpNum,
                    // the balance rounded to four decimals. append leaves the new scratch row
                    // current for the reads that follow.
                    var balanceNum = Utils.roundTo(mrp.getBalanceNum(row), -4);
                    dataSet.append();
                    dataSet.setValue("PartCode_", item.getPart_code_());
                    dataSet.setValue("BalanceNum_", balanceNum);
                    item.setMrp_req_num_(mrp.getReqNum(row));
                }
                item.setMrp_pur_num_(rs.getDouble("PurNum_"));
                item.setMrp_ord_num_(rs.getDouble("OrdNum_"));
                item.setMrp_plan_num_(rs.getDouble("PlanNum_") + item.getNeed_num_());
                item.setMrp_make_num_(rs.getDouble("MakeNum_"));
                item.setMrp_warn_num_(rs.getDouble("WarnNum_"));
                item.setMrp_max_stock_(rs.getDouble("MaxStock_"));
                item.setMrp_balance_num_(dataSet.getDouble("BalanceNum_"));

                // Adding the request back means later rows for the same part start from the
                // replenished balance: in the -3 example the carried balance becomes 0.
                dataSet.setValue("BalanceNum_", dataSet.getDouble("BalanceNum_") + item.getMrp_req_num_());

                double reqNum = item.getNeed_num_();
                // In MRP mode the request quantity is the computed shortfall; in any other mode it
                // is the raw need.
                if (entity.getMode() ==  TranNaHEntity.NaMode.按MRP量计算){
                    reqNum = item.getMrp_req_num_();
                }
                item.setReq_num_(reqNum);
                item.post();
            }
        } catch (PartNotFindException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // A work order listed on several body rows is processed only once.
        List<String> ordNos = EntityMany.open(handle, TranNaBEntity.class, entity.getTbNo()).stream().map(item -> item.getMk_no_()).distinct().toList();
        for (String ordNo : ordNos) {
            SvrMakeListBatchAppend svrMakeListBatchAppend = SpringBean.get(SvrMakeListBatchAppend.class);
            MakeList_updatePurFlag makeListUpdatePurFlag = SpringBean.get(MakeList_updatePurFlag.class);
            makeListUpdatePurFlag.setSession(handle.getSession());
            try {
                // The material list must be appended first, because the loop that follows reads
                // its lines back to build the purchase-flag update.
                svrMakeListBatchAppend.execute(handle, DataRow.of("TBNo_", ordNo));
                var entityM = EntityMany.open(handle, Makelistb.class, ordNo);
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("OrdNo_", ordNo);
                for (var makelistb : entityM) {
                    dataIn.append();
                    dataIn.setValue("PartCode_", makelistb.getPartCode_());
                    dataIn.setValue("OrdIt_", makelistb.getOrdIt_());
                    dataIn.setValue("PurStatus_", Makelistb.PurStatusEnum.无需采购);
                }
                makeListUpdatePurFlag.execute(dataIn);
            } catch (DataException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        // The finished status is written only after every work order succeeds; any exception above
        // leaves the head unchanged.
        mrpHead.update(item -> item.setCalculate_status_(TranNaHEntity.CalculateStatus.已完成));
        return result;
    }

}
