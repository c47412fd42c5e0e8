/*
 * Changes one existing QC check plan, found by category code plus check code, and returns an empty
 * OK data set. Only the input fields that carry a value are copied onto the stored plan, so a
 * caller sends just the fields it wants to change. If no plan matches the two codes, the call
 * fails before anything is written.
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
@Description("修改检验方案")
@LastModified(name = "李明", date = "2024-01-08")
public class SvrQCCheckPlanModify
        extends CustomEntityService<SvrQCCheckPlanModify.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Request header. The two non-nullable codes form the plan's key. Every other field is an
     * optional new value, and leaving it unset keeps the stored value.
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
        /**
         * Unlike its neighbours, this column only sets a display name and does not state
         * nullability. In the update below it is still treated as optional.
         */
        @Column(name = "必填否")
        public Boolean required_;
        @Column(nullable = true)
        public Boolean enable_;
        @Column(nullable = true)
        public String remark_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn)
            throws DataException {
        // Loads the single plan keyed by the two codes. The lookup must succeed before the update
        // runs, so a wrong key gives the "plan does not exist" error rather than a silent no-op.
        EntityOne
                .open(handle, QCCheckPlanEntity.class,
                        new String[] {headIn.category_code_, headIn.check_code_})
                // 判断该检验方案是否存在
                .isEmptyThrow(() ->
                        new DataQueryException(Lang.as("该检验方案不存在")))
                // 修改数据
                .update(item -> {
                    // Each field is checked for null on its own. Sending method_ alone changes
                    // only the method. A null can never be written through this service, so a
                    // stored value cannot be cleared here.
                    if (headIn.method_ != null) {
                        item.setMethod_(headIn.method_);
                    }
                    if (headIn.mode_ != null) {
                        item.setMode_(headIn.mode_);
                    }
                    if (headIn.standard_ != null) {
                        item.setStandard_(headIn.standard_);
                    }
                    if (headIn.num_ != null) {
                        item.setNum_(headIn.num_);
                    }
                    if (headIn.aql_ != null) {
                        item.setAql_(headIn.aql_);
                    }
                    // Text fields use Utils.isEmpty instead of a null check. An empty string
                    // counts as "not sent", so tool_ cannot be blanked through this service.
                    if (!Utils.isEmpty(headIn.tool_)) {
                        item.setTool_(headIn.tool_);
                    }
                    if (headIn.result_type_ != null) {
                        item.setResult_type_(headIn.result_type_);
                    }
                    if (headIn.scale_ != null) {
                        item.setScale_(headIn.scale_);
                    }
                    if (headIn.allow_up_ != null) {
                        item.setAllow_up_(headIn.allow_up_);
                    }
                    if (headIn.allow_down_ != null) {
                        item.setAllow_down_(headIn.allow_down_);
                    }
                    if (headIn.cri_ != null) {
                        item.setCri_(headIn.cri_);
                    }
                    if (headIn.maj_ != null) {
                        item.setMaj_(headIn.maj_);
                    }
                    if (headIn.min_ != null) {
                        item.setMin_(headIn.min_);
                    }
                    if (headIn.enable_ != null) {
                        item.setEnable_(headIn.enable_);
                    }
                    // required_ and enable_ are Boolean objects, not primitives, so that null can
                    // mean "leave unchanged" and stay distinct from false.
                    if (headIn.required_ != null) {
                        item.setRequired_(headIn.required_);
                    }
                    // Same rule as tool_: a blank remark leaves the stored remark as it was.
                    if (!Utils.isEmpty(headIn.remark_)) {
                        item.setRemark_(headIn.remark_);
                    }
                });

        // No plan data is echoed back. Success is signalled only by the OK state of an empty data
        // set.
        return new DataSet().setOk();
    }
}
