/*
 * Updates one bad-reason category, found by its code. Only the fields supplied in the request are
 * changed, and the updated record is returned.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.qc.entity.QCBadReasonTypeEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("修改不良原因分类")
public class SvrQCBadReasonTypeModify
        extends CustomEntityService<SvrQCBadReasonTypeModify.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "分类代码", nullable = false)
        String code_;

        @Column(name = "分类名称", nullable = true)
        String name_;

        @Column(name = "使用状态", nullable = true)
        Boolean enable_;

        @Column(name = "备注", nullable = true)
        String remark_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        // code_ is required. An unknown code throws before any change is made, and update then
        // writes the changed fields.
        EntityOne<QCBadReasonTypeEntity> one = EntityOne
                .open(handle, QCBadReasonTypeEntity.class, headIn.code_)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("未找到不良原因类别")))
                .update(item -> {
                    // An empty name or remark keeps the stored value, so this service cannot clear
                    // the remark.
                    if (Utils.isNotEmpty(headIn.name_))
                        item.setName_(headIn.name_);
                    if (Utils.isNotEmpty(headIn.remark_))
                        item.setRemark_(headIn.remark_);
                    // A null check rather than an empty check, so false is applied and can disable
                    // the category.
                    if (headIn.enable_ != null)
                        item.setEnable_(headIn.enable_);
                });

        // Returns the record's dataset after the update, so the caller sees the stored values.
        return one.dataSet().setOk();
    }
}
