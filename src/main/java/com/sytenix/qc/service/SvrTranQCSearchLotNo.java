/*
 * Lists lot-number details linked to a QC header's source document, adding part description, spec
 * and remaining quantity. The first two characters of src_no_ choose the lookup. For OP, AD stock
 * documents managed by that source number with status 1 are collected, and lot details for the
 * part across them are fetched. For AB, lot details are matched directly on part, lot number and
 * source number. An empty or one-character source number, any other type, or no matches gives an
 * empty successful result.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

@Component
@Description("查看质检单批号")
public class SvrTranQCSearchLotNo
        extends CustomEntityService<SvrTranQCSearchLotNo.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "单据编号", nullable = false)
        String tb_no_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        QCCheckRegisterHEntity headEntity = EntityQuery.findOne(handle, QCCheckRegisterHEntity.class, headIn.tb_no_)
                .orElseThrow(() -> new TBNoNotFindException(headIn.tb_no_));
        String srcNo = headEntity.getSrc_no_();
        DataSet dataOut = new DataSet();
        // At least two characters are needed to carry the type prefix taken below.
        if (Utils.isEmpty(srcNo) || !(srcNo.length() >= 2)) {
            return dataOut.setOk();
        }
        // Only OP and AB produce a set; every other type maps to null and ends at the emptiness
        // check.
        Set<LotNoDetailEntity> lotNoSet = switch (TBType.of(srcNo.substring(0, 2))) {
            case OP -> handleOP(handle, headEntity);
            case AB -> handleAB(handle, headEntity);
            default -> null;
        };
        if (Utils.isEmpty(lotNoSet)) {
            return dataOut.setOk();
        }
        // The part lookup always uses the header's part code. So a missing part throws
        // PartNotFindException only when at least one lot row exists.
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        for (LotNoDetailEntity entity : lotNoSet) {
            // createDataRow makes the new row current, so the following dataOut.setValue calls
            // write into it.
            dataOut.createDataRow().loadFromEntity(entity);
            // 品名/规格
            PartinfoEntity partInfo = partList.get(headEntity.getPart_code_())
                    .orElseThrow(() -> new PartNotFindException(headEntity.getPart_code_()));
            dataOut.setValue("Desc_", partInfo.getDesc_());
            dataOut.setValue("Spec_", partInfo.getSpec_());

            // 计算剩余数量
            dataOut.setValue("UnuseNum_", entity.getNum_() - entity.getUsedNum_());
            dataOut.setValue("Num", 0);
        }
        return dataOut.setOk();
    }

    private Set<LotNoDetailEntity> handleAB(IHandle handle, QCCheckRegisterHEntity headEntity) {
        // Without a lot number on the header there is nothing to match, and the result is empty.
        if (Utils.isEmpty(headEntity.getLot_no_())) {
            return null;
        }
        return EntityQuery.findMany(handle, LotNoDetailEntity.class, ((SqlWhere where) -> {
            where.eq("PartCode_", headEntity.getPart_code_()).eq("LotNo_", headEntity.getLot_no_()).eq("TBNo_",
                    headEntity.getSrc_no_());
        }));
    }

    private Set<LotNoDetailEntity> handleOP(IHandle handle, QCCheckRegisterHEntity headEntity) {
        EntityMany<Tranc2hEntity> many = EntityMany.open(handle, Tranc2hEntity.class, (SqlWhere where) -> where
                .eq("TB_", TBType.AD.name()).eq("ManageNo_", headEntity.getSrc_no_()).eq("Status_", 1));
        // Keying by TBNo_ gives the distinct AD document numbers.
        var tbNos = many.map(Tranc2hEntity::getTBNo_).keySet();
        // When no AD documents match, the method returns before the in() query, so it never runs
        // with an empty list.
        if (Utils.isEmpty(tbNos)) {
            return null;
        }
        Set<LotNoDetailEntity> result = EntityQuery.findMany(handle, LotNoDetailEntity.class,
                (SqlWhere where) -> where.eq("PartCode_", headEntity.getPart_code_()).in("TBNo_", tbNos));
        return result;
    }
}
