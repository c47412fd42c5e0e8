/*
 * Lists customer complaint records in a date range, optionally for one cause, and prices each from
 * its sales detail line. Each complaint row with status 1 is matched to a TranB1B line by source
 * number and part code. Rows without a match are dropped, and matched rows take quantity, unit
 * price and amount from that line. When a lot number is given, lot detail replaces the quantity
 * and amount. Cause names and part descriptions are then attached from cached lookups, and the
 * edited complaint set is returned.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import com.sytenix.qc.entity.QCBadReasonEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.Tranb1bEntity;

/**
 * 查询客诉不良原因合计
 */
@Component
@Description("查询客诉不良原因合计")
@LastModified(name = "李明", date = "2023-11-21")
public class SvrBadReasonKS extends
        CustomEntityService<SvrBadReasonKS.HeadInEntity,
                EmptyEntity, EmptyEntity, SvrBadReasonKS.DataOutEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(nullable = false)
        FastDate start_date_;
        @Column(nullable = false)
        FastDate end_date_;
        @Column(nullable = true)
        String cause_;
    }

    /**
     * Declares the output columns; process also writes OriUP_, Desc_ and Spec_ into the returned
     * rows.
     */
    public static class DataOutEntity extends CustomEntity {
        @Column(name = "不良原因代码", length = 4, nullable = true)
        String cause_;

        @Column(name = "不良原因", length = 10, nullable = true)
        String cause_name_;

        @Column(name = "料号", length = 18, nullable = false)
        String part_code_;

        @Column(name = "销售批号", length = 30, nullable = true)
        String lot_no_;

        @Column(name = "数量", length = 6, nullable = false)
        Double Num_;

        @Column(name = "金额", length = 6, nullable = false)
        Double OriAmount_;

        @Column(name = "单据编号", length = 20, nullable = false)
        String tb_no_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet ds = EntityQuery.findDataSet(handle, CustomerComplaintHEntity.class, where -> {
            where.between("tb_date_", headIn.start_date_.toDayStart(), headIn.end_date_.toDayEnd());
            if(!Utils.isEmpty(headIn.cause_)){
                where.eq("cause_", headIn.cause_);
            }
            where.eq("status_", 1);
        }).disableStorage();

        // Loader keyed by the values given to get in order: part code, lot number, then document
        // number. It matches outgoing lot detail rows of the current corp.
        BatchCache<LotNoDetailEntity> lotList = new BatchCache<>(values -> {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "t_lotno_detail");
            query.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("PartCode_", values[0])
                    .eq("LotNo_", values[1])
                    .eq("TBNo_", values[2])
                    .eq("Type_", LotNoDetailEntity.LotNoTypeEnum.出库).build();
            query.openReadonly();
            return query.asEntity(LotNoDetailEntity.class);
        });

        // Loader keyed by document number and then part code, matching TranB1B lines of the
        // current corp.
        BatchCache<Tranb1bEntity> tranb1hList = new BatchCache<>(values -> {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "TranB1B");
            query.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", values[0])
                    .eq("PartCode_", values[1])
                    .build();
            query.openReadonly();
            return query.asEntity(Tranb1bEntity.class);
        });

        BatchCache<QCBadReasonEntity> reasonList = EntityQuery.findBatch(handle, QCBadReasonEntity.class);
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);

        while (ds.fetch()){
            String doNo = ds.getString("src_no_");
            String partCode = ds.getString("part_code_");
            // The complaint's src_no_ is used as the TranB1B document number.
            Optional<Tranb1bEntity> tranb1h = tranb1hList.get(doNo, partCode);
            if(tranb1h.isPresent()){
                Tranb1bEntity item = tranb1h.get();
                // OriUP_ is stored so the lot branch below can price the lot quantity.
                ds.setValue("OriUP_", item.getOriUP_());
                ds.setValue("Num_", item.getNum_());
                ds.setValue("OriAmount_", item.getOriAmount_());

                String lotNo = ds.getString("lot_no_");
                if(!Utils.isEmpty(lotNo)){
                    lotList.get(partCode, lotNo, doNo).ifPresent(item1 -> {
                        ds.setValue("Num_", item1.getNum_());
                        // The amount is the lot quantity times the sales unit price; for example,
                        // 4 units at 12.5 give 50.
                        double oriAmount = item1.getNum_() * ds.getDouble("OriUP_");
                        ds.setValue("OriAmount_", oriAmount);
                    });
                }
            }else {
                // A complaint without a matching sales line is removed from the result and skips
                // the name and part lookups.
                ds.delete();
                continue;
            }

            String cause = ds.getString("cause_");
            // cause_name_ comes from the bad reason cache, keyed by the complaint's cause code.
            ds.setValue("cause_name_", reasonList.getOrDefault(QCBadReasonEntity::getName_, cause));

            Optional<PartinfoEntity> partInfo = partList.get(partCode);
            if(partInfo.isPresent()){
                PartinfoEntity entity = partInfo.get();
                ds.setValue("Desc_", entity.getDesc_());
                // Spec_ is only written when the part has a non-empty spec.
                if(!Utils.isEmpty(entity.getSpec_())){
                    ds.setValue("Spec_", entity.getSpec_());
                }
            }else {
                // Without part info, the part code itself stands in as the description.
                ds.setValue("Desc_", partCode);
            }
        }

        return ds.setOk();
    }
}
