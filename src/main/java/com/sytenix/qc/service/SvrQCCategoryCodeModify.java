/*
 * Updates an existing inspection category, found by its code, changing only the fields the request
 * supplies. A missing code throws an error that names it. Text fields are skipped when null or
 * empty, and enum, numeric and flag fields when null. The response is an empty successful dataset,
 * not the updated record.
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

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCategoryCodeEntity;

/**
 * 修改品检类别编码
 */
@Component
@Description("修改品检类别编码")
@LastModified(name = "王明", date = "2023-09-28")
public class SvrQCCategoryCodeModify
        extends CustomEntityService<SvrQCCategoryCodeModify.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Only code_ is required; a null field leaves the stored value unchanged.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        // 品管代码
        @Column(name = "品管代码", length = 10, nullable = false)
        String code_;

        // 类别名称
        @Column(name = "名称", length = 20, nullable = true)
        String name_;

        // 检验标准
        @Column(name = "检验标准", length = 11, nullable = true)
        QCCategoryCodeEntity.QCCategoryCodeStandard standard_;

        // 检验类型
        @Column(name = "检验类型", length = 11, nullable = true)
        QCCategoryCodeEntity.QCCategoryCodeType type_;

        // 品管人员代码
        @Column(name = "品管人员", length = 10, nullable = true)
        String qc_user_;

        // AC
        @Column(name = "AC", precision = 18, scale = 4, nullable = true)
        Double ac_;

        // RE
        @Column(name = "RE", precision = 18, scale = 4, nullable = true)
        Double re_;

        // CRI
        @Column(name = "CRI", precision = 18, scale = 4, nullable = true)
        Double cri_;

        // MAJ
        @Column(name = "MAJ", precision = 18, scale = 4, nullable = true)
        Double maj_;

        // MIN
        @Column(name = "MIN", precision = 18, scale = 4, nullable = true)
        Double min_;

        // 使用状态
        @Column(name = "启用否", length = 1, nullable = true)
        private Boolean enable_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // The lookup throws before update runs, so an unknown code changes nothing.
        EntityOne.open(handle, QCCategoryCodeEntity.class, headIn.code_)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("类别编码 %s 不存在"), headIn.code_)))
                .update(item -> {
                    // Name and inspector use an empty check, so a blank string keeps the stored
                    // value.
                    if (!Utils.isEmpty(headIn.name_))
                        item.setName_(headIn.name_);
                    if (headIn.standard_ != null)
                        item.setStandard_(headIn.standard_);
                    if (headIn.type_ != null)
                        item.setType_(headIn.type_);
                    if (!Utils.isEmpty(headIn.qc_user_))
                        item.setQc_user_(headIn.qc_user_);
                    // The numeric fields use a null check, so 0.0 is written, but none of them can
                    // be reset to null through this service.
                    if (headIn.ac_ != null)
                        item.setAc_(headIn.ac_);
                    if (headIn.re_ != null)
                        item.setRe_(headIn.re_);
                    if (headIn.cri_ != null)
                        item.setCri_(headIn.cri_);
                    if (headIn.maj_ != null)
                        item.setMaj_(headIn.maj_);
                    if (headIn.min_ != null)
                        item.setMin_(headIn.min_);
                    // Passing false disables the category; passing null leaves the flag as stored.
                    if (headIn.enable_ != null)
                        item.setEnable_(headIn.enable_);
                });

        // Unlike the bad-reason type update, the updated record is not returned.
        return new DataSet().setOk();
    }
}
