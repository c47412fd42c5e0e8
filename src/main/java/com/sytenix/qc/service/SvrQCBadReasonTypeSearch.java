/*
 * Lists bad-reason categories through EntityQuery.findDataSet, and the optional head fields add
 * conditions in the callback.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import com.sytenix.qc.entity.QCBadReasonTypeEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("查询不良原因分类")
public class SvrQCBadReasonTypeSearch
        extends CustomEntityService<SvrQCBadReasonTypeSearch.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        @Column(name = "分类代码", nullable = true)
        String code_;

        @Column(name = "分类名称", nullable = true)
        String name_;

        @Column(name = "使用状态", nullable = true)
        Boolean enable_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // The callback receives the where builder; each supplied field adds one condition joined
        // with AND.
        DataSet dataOut = EntityQuery
                .findDataSet(handle, QCBadReasonTypeEntity.class, where -> {
                    // A null head adds no condition here.
                    if (headIn != null) {
                        // Code must match exactly, while name uses a like match.
                        if (Utils.isNotEmpty(headIn.code_))
                            where.eq("code_", headIn.code_);
                        if (Utils.isNotEmpty(headIn.name_))
                            where.like("name_", headIn.name_, SqlWhere.LinkOptionEnum.All);
                        // Because only null is skipped, false finds disabled categories and true
                        // finds enabled ones.
                        if (headIn.enable_ != null)
                            where.eq("enable_", headIn.enable_);
                    }
                });

        return dataOut.setOk();
    }

}
