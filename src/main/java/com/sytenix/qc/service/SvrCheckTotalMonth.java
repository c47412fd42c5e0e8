/*
 * Reads monthly inspection totals for a year-month range and adds part description, specification,
 * good rate and defect rate to each row. Rows come from a single entity query and are walked once.
 * A row is removed when the caller asks only for rows with a positive inspected total and its
 * total is zero. Part details are looked up in a batch cache, and missing parts fall back to the
 * part code as their description.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import com.sytenix.qc.entity.QCCheckTotalEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.PartinfoEntity;

@Component
@Description("查询按月统计良品率、不良品率和合格率")
public class SvrCheckTotalMonth extends
        CustomEntityService<
                SvrCheckTotalMonth.HeadInEntity,
                EmptyEntity,
                EmptyEntity,
                SvrCheckTotalMonth.DataOutEntity> {

    @Override
    protected DataSet process(IHandle handle,
                              HeadInEntity headIn,
                              List<EmptyEntity> bodyIn) throws DataException {
        // The between filter on ym_ includes both start_ym_ and end_ym_.
        DataSet ds = EntityQuery.findDataSet(handle, QCCheckTotalEntity.class, where ->
                where.between("ym_", headIn.start_ym_, headIn.end_ym_))
                .disableStorage();
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        while (ds.fetch()) {
            double goodNum = ds.getDouble("good_num_");
            double defectNum = ds.getDouble("defect_num_");
            // Total inspected is good plus defective, e.g. 45 + 5 = 50.
            double total = goodNum + defectNum;
            // 是否大于0，不是进行删除
            if (Boolean.TRUE.equals(headIn.gtZero) && total <= 0) {
                // The row is removed from the result, and the loop moves on to the next row.
                ds.delete();
                continue;
            }
            String partCode = ds.getString("part_code_");
            Optional<PartinfoEntity> partInfo = partList.get(partCode);
            if (partInfo.isPresent()) {
                ds.setValue("Desc_", partInfo.get().getDesc_());
                String spec = partInfo.get().getSpec_();
                if (!Utils.isEmpty(spec))
                    ds.setValue("Spec_", spec);
            } else {
                // Unknown parts show the part code itself as description and get no Spec_.
                ds.setValue("Desc_", partCode);
            }
            // With 45 good and 5 defective, good_rate_ is 90 and defect_rate_ is 10. The zero
            // checks set both rates to 0 on a zero-total row instead of dividing 0 by 0.
            ds.setValue("good_rate_", goodNum == 0 ? 0 : Utils.roundTo(goodNum / total * 100, -2));
            ds.setValue("defect_rate_", defectNum == 0 ? 0 : Utils.roundTo(defectNum / total * 100, -2));
            ds.setValue("total", total);
        }
        return ds.setOk();
    }

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "起始年月", nullable = false)
        Integer start_ym_;
        @Column(name = "截止年月", nullable = false)
        Integer end_ym_;
        /**
         * Optional filter: only Boolean.TRUE drops rows without inspections.
         */
        @Column(name = "检测数量大于0")
        Boolean gtZero;
    }

    /**
     * Declares only part of the returned columns; Desc_, Spec_, total and the other stored fields
     * are added to rows at run time.
     */
    public static class DataOutEntity extends CustomEntity {
        @Column(name = "年月", length = 6, nullable = false)
        private Integer ym_;
        @Column(name = "料号", length = 18, nullable = false)
        private String part_code_;
        @Column(name = "良品率（%）", precision = 18, scale = 4, nullable = false)
        private Double good_rate_;
        @Column(name = "不良品率（%）", precision = 18, scale = 4, nullable = false)
        private Double defect_rate_;
    }
}
