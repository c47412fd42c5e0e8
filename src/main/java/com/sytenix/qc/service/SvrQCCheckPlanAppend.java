/*
 * Adds one inspection plan, keyed by the pair of category code and check code. If a plan with that
 * pair already exists, the request fails. Otherwise a new entity is filled from the head and
 * inserted with enable_ set to true. Optional fields are copied only when supplied, so a field
 * left out keeps whatever value the new entity starts with.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.qc.entity.QCCheckPlanEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("新增检验方案")
@LastModified(name = "王明", date = "2023-10-08")
public class SvrQCCheckPlanAppend extends CustomEntityService<
        SvrQCCheckPlanAppend.HeadInEntity,
        EmptyEntity,
        EmptyEntity,
        EmptyEntity> {

    /**
     * Only category_code_ and check_code_ are required, and together they form the plan's key.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(nullable = false)
        public String category_code_;
        @Column(nullable = false)
        public String check_code_;
        @Column(nullable = true)
        public QCCheckPlanEntity.QCCheckPlanMethodEnum method_;
        @Column(nullable = true)
        public QCCheckPlanEntity.QCCheckPlanModeEnum mode_;
        @Column(nullable = true)
        public QCCheckPlanEntity.QCCheckPlanStandardEnum standard_;
        @Column(nullable = true)
        public Double num_;
        @Column(nullable = true)
        public Double aql_;
        @Column(nullable = true)
        public String tool_;
        @Column(nullable = true)
        public QCCheckPlanEntity.QCCheckPlanResultTypeEnum result_type_;
        @Column(nullable = true)
        public Double scale_;
        @Column(nullable = true)
        public Double allow_up_;
        @Column(nullable = true)
        public Double allow_down_;
        @Column(nullable = true)
        public Double cri_;
        @Column(nullable = true)
        public Double maj_;
        @Column(nullable = true)
        public Double min_;
        @Column(nullable = true)
        public String remark_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Both key parts are passed to open, so a plan counts as existing only when category and
        // check code both match; the same check code may still be added under another category.
        EntityOne.open(handle, QCCheckPlanEntity.class, headIn.category_code_, headIn.check_code_)
                .isPresentThrow(() -> new DataQueryException(Lang.as("检验方案已存在")))
                .orElseInsert(entity -> {
                    entity.setCategory_code_(headIn.category_code_);
                    entity.setCheck_code_(headIn.check_code_);
                    // Enum and number fields are copied whenever they are not null, so a value of
                    // 0.0 is stored, while a missing value is not.
                    if (headIn.method_ != null) {
                        entity.setMethod_(headIn.method_);
                    }
                    if (headIn.standard_ != null) {
                        entity.setStandard_(headIn.standard_);
                    }
                    if (headIn.mode_ != null) {
                        entity.setMode_(headIn.mode_);
                    }
                    if (headIn.num_ != null) {
                        entity.setNum_(headIn.num_);
                    }
                    if (headIn.aql_ != null) {
                        entity.setAql_(headIn.aql_);
                    }
                    // tool_ and remark_ use an emptiness test instead, so an empty string is
                    // skipped just like null.
                    if (!Utils.isEmpty(headIn.tool_)) {
                        entity.setTool_(headIn.tool_);
                    }
                    if (headIn.result_type_ != null) {
                        entity.setResult_type_(headIn.result_type_);
                    }
                    if (headIn.scale_ != null) {
                        entity.setScale_(headIn.scale_);
                    }
                    if (headIn.allow_up_ != null) {
                        entity.setAllow_up_(headIn.allow_up_);
                    }
                    if (headIn.allow_down_ != null) {
                        entity.setAllow_down_(headIn.allow_down_);
                    }
                    if (headIn.cri_ != null) {
                        entity.setCri_(headIn.cri_);
                    }
                    if (headIn.maj_ != null) {
                        entity.setMaj_(headIn.maj_);
                    }
                    if (headIn.min_ != null) {
                        entity.setMin_(headIn.min_);
                    }
                    if (!Utils.isEmpty(headIn.remark_)) {
                        entity.setRemark_(headIn.remark_);
                    }
                    // Each new plan starts enabled, whatever the request holds.
                    entity.setEnable_(true);
                });

        return new DataSet().setOk();
    }
}
