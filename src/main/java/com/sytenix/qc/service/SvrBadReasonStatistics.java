/*
 * Totals check registrations per bad reason code. It first requires that at least one bad reason
 * exists for the given code. It then sums check, pass and fail counts of registrations that have
 * status 1 and a non-empty reason code, grouped by reason, under optional type, date and reason
 * filters. Each grouped row is copied into a new set with the reason's name attached.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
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
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCategoryCodeEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

/**
 * 查询不良品统计
 */
@Component
@Description("查询不良品统计")
@LastModified(name = "李明", date = "2023-11-09")
public class SvrBadReasonStatistics extends
        CustomEntityService<SvrBadReasonStatistics.HeadInEntity,
                EmptyEntity, EmptyEntity, SvrBadReasonStatistics.DataOutEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "原因编码", nullable = true)
        String code_;

        @Column(name = "商品名称", nullable = true)
        String part_code_;

        @Column(name = "检验代码")
        String type_;

        @Column(name = "起始日期")
        String start_date_;

        @Column(name = "截止日期")
        String end_date_;
    }

    public static class DataOutEntity extends CustomEntity {
        @Column(name = "原因代码")
        String reason_code_;

        @Column(name = "不良原因")
        String reason_name_;

        @Column(name = "检测数量")
        Double check_num_;

        @Column(name = "不合格数量")
        Double fail_num_;

        @Column(name = "合格数量")
        Double pass_num_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataSet = new DataSet();
        // Collects the codes of defined bad reasons, restricted to code_ when one is given; the
        // set is only checked for emptiness.
        Set<String> codes = EntityQuery.findMany(handle, QCBadReasonEntity.class, where -> {
            if (headIn != null && !Utils.isEmpty(headIn.code_)) {
                where.eq("code_", headIn.code_);
            }
        }).stream()
                .map(item -> item.getCode_())
                .collect(Collectors.toSet());

        // With no matching reason defined, the query is not run and a DataQueryException is raised
        // instead.
        if(Utils.isEmpty(codes)){
            throw new DataQueryException(Lang.as("您没有设置不良品原因，请先设置不良品"));
        }

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.reason_code_,sum(h.check_num_) as check_num_,sum(h.pass_num_) as pass_num_,");
        query.add("sum(h.fail_num_) as fail_num_");
        query.add("from %s h", "qc_check_registerh");
        // The inner join keeps only registrations whose standard_no_ names a check standard of the
        // same corp.
        query.add("inner join %s q on h.corp_no_=q.corp_no_ and h.standard_no_=q.no_", "qc_check_standard");
        SqlWhere where = query.addWhere()
                .eq("h.corp_no_", handle.getCorpNo())
                .eq("h.status_", 1)
                .isNull("h.reason_code_", false)
                .neq("h.reason_code_","");
        // A type_ that is not a number falls back to -1 and skips the filter. Otherwise it is an
        // index into the QCCategoryCodeType values; for example, 0 selects the first category,
        // which getTypeByCategory maps to a register type.
        int type = Utils.strToIntDef(headIn.type_, -1);
        if (!Utils.isEmpty(headIn.type_) && type >= 0) {
            where.eq("h.type_", QCCheckRegisterHEntity.QCCheckRegisterType
                    .getTypeByCategory(QCCategoryCodeEntity.QCCategoryCodeType.values()[type]));
        }
        // The date filter applies only when start_date_ is given, and it uses end_date_ as the
        // upper bound.
        if (!Utils.isEmpty(headIn.start_date_)) {
            where.between("h.tb_date_", headIn.start_date_, headIn.end_date_);
        }
        if (!Utils.isEmpty(headIn.code_)) {
            where.eq("h.reason_code_", headIn.code_);
        }
        where.build();
        // Grouping by reason_code_ gives one output row per reason, with sums over all matching
        // registrations of that reason.
        query.add("group by h.reason_code_");
        query.openReadonly();
        BatchCache<QCBadReasonEntity> reasonList = EntityQuery.findBatch(handle, QCBadReasonEntity.class);
        while (query.fetch()) {
            final String reasonCode = query.getString("reason_code_");
            dataSet.append();
            // Only the four listed fields are copied from the query row.
            dataSet.copyRecord(query.current(), "pass_num_", "fail_num_", "check_num_", "reason_code_");
            dataSet.setValue("reason_name_", reasonList.getOrDefault(QCBadReasonEntity::getName_, reasonCode));
        }
        return dataSet.setOk();
    }
}
