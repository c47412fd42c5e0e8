/*
 * Creates or refreshes a QC inspection register header from a work dispatch number. The local
 * make-plan download service is called, and its current row supplies part, customer, lot, source
 * number and quantities. If no header exists for that source, part and lot with a status other
 * than -1, SvrTranQC.appendHead creates one. Otherwise modifyHead updates only its check and lot
 * quantities. Either way the header's tb_no_ is returned in the head row.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.sign.ManufactureServices;

@Component
@Description("根据派工单号生成检验单")
public class SvrWkQCCheckStandard
        extends CustomEntityService<SvrWkQCCheckStandard.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "派工单号", nullable = true)
        private String tb_no_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        String wkNo = headIn.tb_no_;
        // isWorkPlanInfo is sent as true together with the dispatch number. A failure message from
        // the download is passed back unchanged.
        DataSet dataOut = ManufactureServices.TAppMakePlan.download
                .callLocal(handle, DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
        if (dataOut.isFail()) {
            return new DataSet().setMessage(dataOut.message());
        }
        // An empty download means the dispatch number matched nothing, and a message is returned.
        if (dataOut.size() == 0) {
            return new DataSet().setMessage(Lang.as("没有找到对应的派工单号"));
        }
        // Only the current row of the download is used.
        DataRow row = dataOut.current();
        DataSet dataSet = new DataSet();
        String partCode = row.getString("PartCode_");
        String objCode = row.getString("CusCode_");
        String tb = TBType.WK.name();
        String lotNo = row.getString("LotNo_");
        DataRow dataRow = DataRow.of("part_code_", partCode, "obj_code_", objCode, "add_standard_", true, "tb_",
                tb);
        dataSet.head().copyValues(dataRow);

        // 添加质检单
        String srcNo = row.getString("WKNo_");
        String srcIt = row.getString("It_");
        EntityOne<QCCheckRegisterHEntity> one = EntityOne.open(handle, QCCheckRegisterHEntity.class,
                where -> where.eq("src_no_", srcNo).eq("part_code_", partCode).eq("lot_no_", lotNo).neq("status_", -1));
        DataSet ds = new DataSet();
        if (one.isEmpty()) {
            // The type and inspection type are passed as enum ordinals. Reordering those enum
            // constants would change the stored numbers.
            DataSet qcDs = ((SvrTranQC) Application.getBean(SvrTranQC.class)).appendHead(handle,
                    DataRow.of("part_code_", partCode, "type_", QCCheckRegisterHEntity.QCCheckRegisterType.派工检验.ordinal(),
                            "src_no_", srcNo, "src_tb_", tb, "check_num_", row.getDouble("Num_"), "lot_no_", lotNo,
                            "lot_num_", row.getDouble("LotNum_"), "src_it_", srcIt, "obj_code_",
                            row.getString("CusCode_"), "inspect_type_", QCCheckRegisterHEntity.InspectTypeEnum.来料检验.ordinal(),
                            "sup_code_", row.getString("SupCode_")));
            if (qcDs.isFail()) {
                return ds.setMessage(qcDs.message());
            } else {
                // The number generated by appendHead is returned so the caller can open the new
                // header.
                ds.head().setValue("tb_no_", qcDs.getString("tb_no_"));
            }
        } else {
            // An existing header keeps its part and lot, which already matched the query; only
            // Num_ and LotNum_ are pushed to it.
            QCCheckRegisterHEntity head = one.get();
            ds.head().setValue("tb_no_", head.getTb_no_());
            ((SvrTranQC) Application.getBean(SvrTranQC.class)).modifyHead(handle, DataRow.of("tb_no_", head.getTb_no_(),
                    "check_num_", row.getDouble("Num_"), "lot_num_", row.getDouble("LotNum_")));
        }
        return ds.setOk();
    }

}
