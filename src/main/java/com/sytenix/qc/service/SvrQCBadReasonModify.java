/*
 * Updates the name, plan code and enabled flag of an existing bad reason looked up by code_. The
 * record must exist; otherwise a DataQueryException carrying the code is thrown and nothing
 * changes.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.qc.entity.QCBadReasonEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("修改不良原因")
@LastModified(name = "王明", date = "2023-11-07")
public class SvrQCBadReasonModify
        extends CustomEntityService<
        SvrQCBadReasonModify.HeadInEntity,
        EmptyEntity,
        EmptyEntity,
        EmptyEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Only name, category and enabled flag are written; the stored type code is left
        // untouched.
        EntityOne.open(handle, QCBadReasonEntity.class, headIn.code_)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("不存在 %s 原因编码"), headIn.code_))
                .update(item -> {
                    item.setName_(headIn.name_);
                    item.setCategory_code_(headIn.category_code_);
                    // A missing enable_ disables the reason rather than keeping its current state.
                    item.setEnable_(Optional.ofNullable(headIn.enable_).orElse(false));
                });

        return new DataSet()
                .setOk();
    }

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        /**
         * Key used to find the record, so this service cannot change it.
         */
        @Column(name = "原因编码", nullable = false)
        String code_;
        @Column(name = "不良原因", nullable = false)
        String name_;
        @Column(name = "检测方案代码", nullable = true)
        String category_code_;
        @Column(name = "启用否", nullable = true)
        Boolean enable_;
    }
}
