/*
 * Lists QC check plans, filtered by optional exact codes and an optional free-text search over
 * many plan columns. Each returned row is then given the category name and check name, looked up
 * from two batch caches keyed by the row's own codes. The resulting data set is returned directly,
 * so its columns are those of the plan table plus the two name columns.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckPlanEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCategoryCodeEntity;

@Component
@Description("查询检验方案")
@LastModified(name = "李明", date = "2023-10-08")
public class SvrQCCheckPlanSearch
        extends CustomEntityService<SvrQCCheckPlanSearch.HeadInEntity,
                                    EmptyEntity,
                                    EmptyEntity,
                                    SvrQCCheckPlanSearch.DataOutEntity> {

    /**
     * All filters are optional. A request with none of them set returns every plan.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(nullable = true)
        String category_code_;
        @Column(nullable = true)
        String check_code_;
        @Column(nullable = true)
        String search_text_;
        @Column(nullable = true)
        Boolean enable_;
    }

    /**
     * Shape of each output row. category_name_ and check_name_ do not come from the plan table;
     * process fills them in after the query.
     */
    public static class DataOutEntity extends CustomEntity {
        @Column(name = "类别代码", length = 4, nullable = false)
        String category_code_;
        @Column(name = "检验代码", length = 4, nullable = false)
        String check_code_;
        @Column(name = "检验方式", length = 6, nullable = false)
        QCCheckPlanEntity.QCCheckPlanMethodEnum method_;
        @Column(name = "检验模式", length = 11, nullable = false)
        QCCheckPlanEntity.QCCheckPlanModeEnum mode_;
        @Column(name = "检验水准", length = 6, nullable = false)
        QCCheckPlanEntity.QCCheckPlanStandardEnum standard_;
        @Column(name = "抽检数量", length = 6, nullable = false)
        Double num_;
        @Column(name = "AQL", length = 6)
        Double aql_;
        @Column(name = "检验工具", length = 6)
        String tool_;
        @Column(name = "结果类型", length = 6)
        QCCheckPlanEntity.QCCheckPlanResultTypeEnum result_type_;
        @Column(name = "标准尺寸", length = 6)
        Double scale_;
        @Column(name = "允许上限（+）", length = 6)
        Double allow_up_;
        @Column(name = "允许下限（-）", length = 6)
        Double allow_down_;
        @Column(name = "CRI", length = 6)
        Double cri_;
        @Column(name = "MAJ", length = 6)
        Double maj_;
        @Column(name = "MIN", length = 6)
        Double min_;
        @Column(name = "启用否", length = 1,nullable = false)
        Boolean enable_;
        @Column(name = "备注", length = 10)
        String remark_;
        @Column(name = "类别名称", length = 10)
        String category_name_;
        @Column(name = "检验名称", length = 10)
        String check_name_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn)
            throws DataException {
        // 查询检验方案
        DataSet ds = EntityQuery
                .findDataSet(handle, QCCheckPlanEntity.class, where -> {
                    // Exact-match filters are added only when a value is present. When both codes
                    // are given, the query narrows to a single plan.
                    if (!Utils.isEmpty(headIn.category_code_)) {
                        where.eq("category_code_", headIn.category_code_);
                    }
                    // When search text is also given, it opens a separate OR group of LIKE tests,
                    // which is ANDed onto the exact filters. Example: check_code_ "C1" with text
                    // "caliper" returns plans with code C1 whose category code, method, tool,
                    // remark or another listed column matches "caliper".
                    if (!Utils.isEmpty(headIn.check_code_)) {
                        where.eq("check_code_", headIn.check_code_);
                    }
                    // 查询文本
                    if (!Utils.isEmpty(headIn.search_text_)) {
                        where.AND().or()
                                .like("category_code_", headIn.search_text_,
                                        SqlWhere.LinkOptionEnum.All)
                                .like("check_code_", headIn.search_text_,
                                        SqlWhere.LinkOptionEnum.All)
                                .like("method_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                                .like("standard_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                                .like("aql_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                                .like("tool_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                                .like("result_type_", headIn.search_text_,
                                        SqlWhere.LinkOptionEnum.All)
                                .like("cri_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                                .like("maj_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                                .like("min_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                                .like("remark_", headIn.search_text_,
                                        SqlWhere.LinkOptionEnum.All);
                    }
                }).disableStorage();
        // 添加类别名称和检验名称
        BatchCache<QCCategoryCodeEntity> categoryList =
                EntityQuery.findBatch(handle, QCCategoryCodeEntity.class);
        // Both lookups are batch caches, so each code is resolved through the cache rather than by
        // a separate query written per row.
        BatchCache<QCCheckCodeEntity> checkList =
                EntityQuery.findBatch(handle, QCCheckCodeEntity.class);
        // For each row, the name column is filled by looking up that row's code in the matching
        // cache and reading getName_. getOrDefault covers codes that have no entry in the cache.
        ds.forEach(item -> {
            // 写入类别名称
            item.setValue("category_name_",
                    categoryList.getOrDefault(QCCategoryCodeEntity::getName_,
                            item.getString("category_code_")));
            // 写入检验名称
            item.setValue("check_name_", checkList
                    .getOrDefault(QCCheckCodeEntity::getName_, item.getString("check_code_")));
        });
        // The same data set that was queried and enriched is returned.
        return ds.setOk();
    }
}
