/*
 * Returns the detail rows of quality-check registrations for one defect reason code, each tagged
 * with that reason's display name. The rows can be narrowed further by check type, date range and
 * part code. The reason code must exist in the bad-reason table or the request fails before any
 * registration is read. After that, a read-only join of registration headers to check standards is
 * built, with fixed corp, status and reason filters and the optional filters added on top. Every
 * fetched row is copied into the result, with the name looked up through a batch cache.
 * HeadInEntity describes the accepted request fields and DataOutEntity the returned columns.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.qc.entity.QCBadReasonEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCategoryCodeEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

@Component
@Description("查询不良品统计明细")
public class SvrBadReasonStatisticsDetail extends CustomEntityService<SvrBadReasonStatisticsDetail.HeadInEntity, EmptyEntity, EmptyEntity, SvrBadReasonStatisticsDetail.DataOutEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataSet = new DataSet();

        // The set only serves as an existence check for the requested reason code; its contents
        // are not used afterwards.
        Set<String> codes = EntityQuery.findMany(handle, QCBadReasonEntity.class, (Consumer<SqlWhere>) sqlWhere -> sqlWhere.eq("code_", headIn.reason_code_))
                .stream()
                .map(QCBadReasonEntity::getCode_)
                .collect(Collectors.toSet());
        // An unknown or unmatched reason code ends the call with DataQueryException, so callers
        // get an error rather than an empty list.
        if (Utils.isEmpty(codes)) {
            throw new DataQueryException(Lang.as("您没有设置不良品原因，请先设置不良品"));
        }

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.tb_no_,h.reason_code_,h.lot_no_,h.pass_num_,h.fail_num_,h.check_num_,h.part_code_,");
        query.add("h.Desc_,h.Spec_,h.tb_date_,h.remark_");
        query.add("from %s h", "qc_check_registerh");
        // Inner join, so a registration whose standard_no_ has no standard row in the same corp is
        // left out of the result.
        query.add("inner join %s q on h.corp_no_=q.corp_no_ and h.standard_no_=q.no_", "qc_check_standard");
        // These three conditions are always applied; the optional filters below add to this same
        // where before it is built.
        SqlWhere where = query.addWhere()
                .eq("h.corp_no_", handle.getCorpNo())
                .eq("h.status_", 1)
                .eq("reason_code_", headIn.reason_code_);

        // 检验类型查询
        int type = Utils.strToIntDef(headIn.type_, -1);
        // A non-numeric type_ becomes -1 and skips the filter. A number is used as an index into
        // the QCCategoryCodeType values, and that category is mapped to a register type; for
        // example "0" selects the first declared category.
        if (!Utils.isEmpty(headIn.type_) && type >= 0) {
            where.eq("h.type_", QCCheckRegisterHEntity.QCCheckRegisterType.getTypeByCategory(QCCategoryCodeEntity.QCCategoryCodeType.values()[type]));
        }
        // 检验时间查询
        if (!Utils.isEmpty(headIn.start_date_)) {
            where.between("h.tb_date_", headIn.start_date_, headIn.end_date_);
        }
        // 商品查询
        if (!Utils.isEmpty(headIn.part_code_)) {
            where.eq("h.part_code_", headIn.part_code_);
        }
        where.build();
        // Runs after where.build(), so every collected condition is part of the SQL.
        query.openReadonly();

        // Names are resolved per row through this cache rather than by joining the reason table in
        // the SQL.
        BatchCache<QCBadReasonEntity> reasonList = EntityQuery.findBatch(handle, QCBadReasonEntity.class);
        while (query.fetch()) {
            String reasonCode = query.getString("reason_code_");
            dataSet.append();
            // append comes first so that copyRecord fills the new row; reason_name_ is then added
            // as an extra column.
            dataSet.copyRecord(query.current());
            dataSet.setValue("reason_code_", reasonCode);
            dataSet.setValue("reason_name_", reasonList.getOrDefault(QCBadReasonEntity::getName_, reasonCode));
        }
        // With no matching registrations the result is an empty data set that is still marked OK.
        return dataSet.setOk();
    }

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        /**
         * Only reason_code_ is always applied as a filter; each other field adds a condition only
         * when it is non-empty.
         */
        @Column(name = "原因编码", nullable = true)
        String reason_code_;
        @Column(name = "商品名称", nullable = true)
        String part_code_;
        @Column(name = "检验代码")
        String type_;
        @Column(name = "起始日期")
        String start_date_;
        @Column(name = "截止日期")
        String end_date_;
    }

    /**
     * Column layout of the returned rows; the quantity fields come straight from the registration
     * header.
     */
    public static class DataOutEntity extends CustomEntity {
        @Column(name = "原因代码")
        String reason_code_;
        @Column(name = "单据日期")
        String tb_date_;
        @Column(name = "不良原因")
        String reason_name_;
        @Column(name = "商品名称")
        String descSpec;
        @Column(name = "品名")
        String Desc_;
        @Column(name = "规格")
        String Spec_;
        @Column(name = "批号")
        String lot_no_;
        @Column(name = "检测数量")
        Double check_num_;
        @Column(name = "不合格数量")
        Double fail_num_;
        @Column(name = "合格数量")
        Double pass_num_;
    }
}
